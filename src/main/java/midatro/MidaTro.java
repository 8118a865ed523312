/*
 * Backs up a MySQL database to a remote host from the command line. main picks a PHP config file
 * from four fixed paths, uses shell commands to check that sshpass, p7zip and the host are
 * available, then reads the connection fields from the config. It dumps the database with
 * mysqldump into a temporary folder and compresses it with 7zr. It then creates a folder on the
 * remote host over ssh and copies the archive there with scp, both through sshpass. Each checked
 * failure is thrown as an Exception whose message is printed before the process exits with status
 * 1.
 */
package midatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MidaTro {
  
  /**
   * Runs the text through /bin/sh -c so that pipes work, and returns the exit status. For a
   * pipeline this is the status of the last command.
   */
  private static int run(String command) throws Exception {
    String[] cmd = new String[] {"/bin/sh", "-c", command};
    Process p = Runtime.getRuntime().exec(cmd);
    int exit = p.waitFor();
    return exit;
  }

  /**
   * Starts the configured process and blocks until it ends, returning its exit status.
   */
  private static int run(ProcessBuilder command) throws Exception {
    return command.start().waitFor();
  }

  // retira os espaços e as aspas em volta de um valor do arquivo de configuração
  private static String valor(String campo) {
    // The backreference needs the same quote character at both ends, so `"abc"` gives abc while
    // `'abc"` keeps its quotes.
    return campo.trim().replaceAll("^(['\"])(.*)\\1$", "$2");
  }

  /**
   * Reads every line into a list. The reader is closed in finally even when a read throws.
   */
  private static List readLines(String pathname) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(pathname));
    List result = new ArrayList();
    try {
      String line = reader.readLine();
      while (line != null) {
        result.add(line);
        line = reader.readLine();
      }
    }
    finally {
      reader.close();
    }
    return result;
  }

  public static void main(String[] args) {
    String MY_USER = "";
    String MY_PASS = "";
    String MY_DB = "";
    String MY_HOST = "";
    String MY_PORT = "";
    String DB2_DB  = "";  
    String PROD = "academico";
    String DEV = "webdiario";
    String local1 = "/var/www/" + PROD + "/inc/config.inc.php";
    String local2 = "/var/www/html/" + PROD + "/inc/config.inc.php";
    String local3 = "/var/www/" + DEV + "/inc/config.inc.php";
    String local4 = "/var/www/html/" + DEV + "/inc/config.inc.php";
    // The host can be overridden with the system property midatro.host.
    String hostname = System.getProperty("midatro.host", "192.168.6.163");
    String home = "~";
    // With no zero padding, each field has only as many digits as its value needs.
    SimpleDateFormat ft = new SimpleDateFormat ("y-M-d-H-m");
    String hoje = ft.format(new Date());
    String username = "wd";
    String password = "CHANGE_ME";

    String configFile = local1;
    
    File f;
    try {
      // The checks chain, so the first existing path wins. If none exists, local4 is kept anyway
      // and readLines below throws, landing in the final catch.
      f=new File(configFile);
      if (!f.getAbsoluteFile().exists()) 
        configFile = local2;
      
      f=new File(configFile);
      if (!f.getAbsoluteFile().exists()) 
        configFile = local3;
      
      f=new File(configFile);
      if (!f.getAbsoluteFile().exists()) 
        configFile = local4;
    }
    catch (Exception e) { e.printStackTrace(); }
    
    try {
      // verifica se sshpass está instalado
      if (run("dpkg --get-selections | grep sshpass") > 0) {
        throw new Exception(
        "Pacote 'sshpass' não está instalado, favor instalar com o comando sudo apt-get install sshpass");
      }

      // verifica se p7zip está instalado
      if (run("dpkg --get-selections | grep p7zip") > 0) {
        throw new Exception(
        "Pacote 'p7zip' não está instalado, favor instalar com o comando sudo apt-get install p7zip");

      }    
      
      // verifica o acesso ao servidor
      if (run("ping -c 1 " + hostname) > 0) {
        throw new Exception(
        "Erro de comunicação com o servidor: verifique o acesso à Internet e à VPN");
      }

      // verifica as configurações
      for (Iterator it = readLines(configFile).iterator(); it.hasNext();) {
        String linha = (String)it.next();
        // Takes the text between the first and second comma, so for a line a,b,c the value is b.
        // The else-if order means a line is assigned to only the first name it contains.
        if (linha.contains("MY_USER"))
            MY_USER = linha.split(",")[1];
        else if (linha.contains("MY_PASS"))
            MY_PASS = linha.split(",")[1].trim();
        else if (linha.contains("MY_DB"))
            MY_DB = linha.split(",")[1];
        else if (linha.contains("MY_HOST"))
            MY_HOST = linha.split(",")[1];
        else if (linha.contains("MY_PORT"))
            MY_PORT = linha.split(",")[1];
        else if (linha.contains("DB2_DB"))
            DB2_DB = linha.split("=")[1];
      }

      // limpa os campos
      DB2_DB = DB2_DB.replaceAll("'","");
      // Example: a line like $DB2_DB = 'x'; gives " 'x';" after the split on "=", then x after
      // these three replacements.
      DB2_DB = DB2_DB.replaceAll(" ","");
      DB2_DB = DB2_DB.replaceAll(";","");
      
      // verifica se houve algum problema na obtenção dos dados de acesso 
      if ( MY_USER.equals("") || MY_PASS.equals("") || MY_DB.equals("")
        || MY_HOST.equals("") || MY_PORT.equals("") || DB2_DB.equals("") ) {
        throw new Exception("Problema ao recuperar dados do arquivo de " +
                            "configuração: complete o arquivo de configuração inc/config.inc.php");
      }
      
      // definição dos caminhos de backup
      String pasta = Files.createTempDirectory("wd-").toString();
      // With DB2_DB x, this gives <temp>/wd-x.sql, and the archive becomes
      // <temp>/wd-x-<hoje>.sql.7z.
      String backup_file = pasta + "/wd-" + DB2_DB + ".sql";
      String backup_compressed = pasta + "/wd-" + DB2_DB + "-" + hoje + ".sql.7z";
      
      // realiza backup do banco de dados e comprime
      System.out.println("WebDiario: Iniciando Backup Online...");
      System.out.println("    ...Efetuando backup do banco de dados...");
      ProcessBuilder commando = new ProcessBuilder("mysqldump", "--host", valor(MY_HOST),
          "--port", valor(MY_PORT), "-u" + valor(MY_USER), valor(MY_DB)).redirectOutput(new File(backup_file));
      // When the field contains two adjacent single quotes, MYSQL_PWD is not set, so mysqldump
      // runs with no password from the environment.
      if (!MY_PASS.contains("''"))                    
        commando.environment().put("MYSQL_PWD", valor(MY_PASS));

      if ( run(commando) > 0) {
        throw new Exception("Erro ao efetuar backup, confira os dados do arquivo inc/config.inc.php");
      }
      System.out.println("    ...Compactando backup...");
      // The archive command's stdout is sent to /dev/null to keep the console output to the
      // progress lines.
      if (run(new ProcessBuilder("7zr", "a", backup_compressed, backup_file).redirectOutput(new File("/dev/null"))) > 0) {
        throw new Exception("Erro ao compactar arquivo de backup");
      }
      
      // define o caminho remoto
      String backup_remoto = home + "/" + DB2_DB;

      // cria a pasta remota
      System.out.println("    ...Criando diretório de backup...");
      // The exit status is ignored, so a failed mkdir does not stop the run. The ~ stays outside
      // the quotes so the remote shell expands it.
      run(new ProcessBuilder("sshpass", "-p", password, "ssh", "-o", "StrictHostKeyChecking=yes", username + "@" + hostname, "mkdir " + home + "/'" + DB2_DB + "'"));

      // realiza o upload dos arquivos
      System.out.println("    ...Efetuando upload, aguarde...");
      // StrictHostKeyChecking=yes makes ssh and scp refuse a host that is not already in
      // known_hosts.
      if (run(new ProcessBuilder("sshpass", "-p", password, "scp", "-o", "StrictHostKeyChecking=yes", backup_compressed, username + "@" + hostname + ":" + backup_remoto)) > 0) {
        throw new Exception("Erro ao efetuar upload, verifique o acesso à Internet e à VPN");
      }

      // limpa o cache
      System.out.println("    ...Limpando cache...");
      // Removes the whole temporary folder, both the .sql dump and the .7z archive.
      run(new ProcessBuilder("rm", "-r", pasta));
          
      // escreve o fim
      System.out.println("Fim do Backup " + hoje + "!");
    }
    // imprime a mensagem de erro
    catch( Exception e ) {
      // Any exception from the steps above ends here, and the non-zero exit code lets callers
      // detect the failure.
      System.out.println("Erro na execução do backup... avise o administrador:");
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }
}
