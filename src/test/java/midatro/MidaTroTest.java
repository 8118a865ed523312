/*
 * Tests midatro.MidaTro end to end by starting it as a separate JVM with the midatro.host system
 * property and judging each run by the last line it prints. Before a run, backup can write a
 * config file at a fixed path, and restore deletes that file after each test so the next test
 * starts without it. One test unpacks the newest 7z archive in /home/wd/escola and checks its SQL
 * dump. It also checks that no extra /tmp folders starting with wd- remain and that an unrelated
 * /tmp file is untouched. The other tests check the messages for incomplete or wrong credentials
 * and for unreachable or unknown hosts.
 */
package midatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.After;
import org.junit.Test;

// Runs against the hosts that stubs/hosts.sh sets up on this machine.
public class MidaTroTest {
  private static final File LOCAL3 = new File("/var/www/webdiario/inc/config.inc.php");

  @After
  public void restore() {
    LOCAL3.delete();
  }

  private static String config(String user, String pass, boolean port) {
    // The password is inserted raw, so callers pass their own quotes. The port flag decides
    // whether a MY_PORT line is written.
    return "// MY_HOST, 'localhost'\n" + (port ? "// MY_PORT, '3306'\n" : "")
        + "// MY_USER, '" + user + "'\n// MY_PASS, " + pass + "\n// MY_DB, 'escola'\n$DB2_DB = 'escola';\n";
  }

  private static String backup(String host, String local3) throws Exception {
    if (local3 != null) {
      LOCAL3.getParentFile().mkdirs();
      Files.writeString(LOCAL3.toPath(), local3);
    }
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
        "-Dmidatro.host=" + host, "-cp", System.getProperty("java.class.path"), "midatro.MidaTro").start();
    // Only standard output is read, until the stream closes. Trimming drops trailing newlines, so
    // the last element is the final printed line.
    String[] lines = new String(p.getInputStream().readAllBytes(), "UTF-8").trim().split("\n");
    return lines[lines.length - 1];
  }

  private static int tempFolders() {
    return new File("/tmp").list((d, n) -> n.startsWith("wd-")).length;
  }

  @Test
  public void backupReachesServer() throws Exception {
    Path other = Path.of("/tmp/wd-escola.sql");
    Files.writeString(other, "x");
    int folders = tempFolders();
    assertTrue(backup("127.0.0.1", null).startsWith("Fim do Backup"));
    // Picks the archive with the latest modification time; get() throws if no file matches.
    File newest = Arrays.stream(new File("/home/wd/escola").listFiles((d, n) -> n.matches("wd-escola-.*\\.sql\\.7z")))
        .max(Comparator.comparingLong(File::lastModified)).get();
    Process p = new ProcessBuilder("7zr", "x", "-so", newest.getPath()).start();
    String dump = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertTrue(dump.contains("CREATE TABLE `aluno`"));
    assertTrue(dump.contains("(1,'Ana Souza')") && dump.contains("(2,'Bruno Lima')"));
    assertEquals(folders, tempFolders());
    assertEquals("x", Files.readString(other));
    Files.delete(other);
  }

  @Test
  public void configInLocal3WinsAndIsChecked() throws Exception {
    // Correct credentials but no MY_PORT line still give the incomplete-config message.
    assertEquals("Problema ao recuperar dados do arquivo de configuração: complete o arquivo de configuração inc/config.inc.php",
        backup("127.0.0.1", config("wdapp", "'wd$app_pw'", false)));
    assertEquals("Erro ao efetuar backup, confira os dados do arquivo inc/config.inc.php",
        backup("127.0.0.1", config("wdapp", "'errada'", true)));
    // A double-quoted password and an empty one are both accepted.
    assertTrue(backup("127.0.0.1", config("wdapp", "\"wd$app_pw\"", true)).startsWith("Fim do Backup"));
    assertTrue(backup("127.0.0.1", config("wdnopass", "''", true)).startsWith("Fim do Backup"));
  }

  @Test
  public void unreachableOrUnknownServer() throws Exception {
    assertEquals("Erro de comunicação com o servidor: verifique o acesso à Internet e à VPN",
        backup("host.invalid", null));
    new ProcessBuilder("ssh-keygen", "-R", "127.0.0.2").start().waitFor();
    assertEquals("Erro ao efetuar upload, verifique o acesso à Internet e à VPN", backup("127.0.0.2", null));
  }
}
