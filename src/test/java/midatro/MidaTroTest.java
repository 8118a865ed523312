package midatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.After;
import org.junit.Test;

// Runs against the hosts that stubs/hosts.sh sets up on this machine.
public class MidaTroTest {
  private static final File LOCAL3 = new File("/var/www/webdiario/inc/config.inc.php");
  private final PrintStream out = System.out;

  @After
  public void restore() {
    System.setOut(out);
    System.clearProperty("midatro.host");
    LOCAL3.delete();
  }

  private static String config(String user, String pass, boolean port) {
    return "// MY_HOST, 'localhost'\n" + (port ? "// MY_PORT, '3306'\n" : "")
        + "// MY_USER, '" + user + "'\n// MY_PASS, " + pass + "\n// MY_DB, 'escola'\n$DB2_DB = 'escola';\n";
  }

  private static String backup(String host, String local3) throws Exception {
    if (local3 != null) {
      LOCAL3.getParentFile().mkdirs();
      Files.writeString(LOCAL3.toPath(), local3);
    }
    System.setProperty("midatro.host", host);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    MidaTro.main(new String[0]);
    String[] lines = buffer.toString("UTF-8").trim().split("\n");
    return lines[lines.length - 1];
  }

  @Test
  public void backupReachesServer() throws Exception {
    assertTrue(backup("127.0.0.1", null).startsWith("Fim do Backup"));
    File newest = Arrays.stream(new File("/home/wd/escola").listFiles((d, n) -> n.matches("wd-escola-.*\\.sql\\.7z")))
        .max(Comparator.comparingLong(File::lastModified)).get();
    Process p = new ProcessBuilder("7zr", "x", "-so", newest.getPath()).start();
    String dump = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertTrue(dump.contains("CREATE TABLE `aluno`"));
    assertTrue(dump.contains("(1,'Ana Souza')") && dump.contains("(2,'Bruno Lima')"));
    assertFalse(new File("/tmp/wd-escola.sql").exists());
  }

  @Test
  public void configInLocal3WinsAndIsChecked() throws Exception {
    assertEquals("Problema ao recuperar dados do arquivo de configuração: complete o arquivo de configuração inc/config.inc.php",
        backup("127.0.0.1", config("wdapp", "'wdapp_pw'", false)));
    assertEquals("Erro ao efetuar backup, confira os dados do arquivo inc/config.inc.php",
        backup("127.0.0.1", config("wdapp", "'errada'", true)));
    assertTrue(backup("127.0.0.1", config("wdnopass", "''", true)).startsWith("Fim do Backup"));
  }

  @Test
  public void unreachableServer() throws Exception {
    assertEquals("Erro de comunicação com o servidor: verifique o acesso à Internet e à VPN",
        backup("host.invalid", null));
  }
}
