import com.hp.ecs.ssh.SecureShellClient;

/** Logs in to an SSH server with a password, runs one command and prints its output. */
public class Example {
    public static void main(String[] args) throws Exception {
        // All five arguments are required; any other count prints the usage line and exits with
        // status 2.
        if (args.length != 5) {
            System.err.println("usage: Example HOST PORT USER PASSWORD COMMAND");
            System.exit(2);
        }
        SecureShellClient client = new SecureShellClient(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.print(client.execCMD(args[4]));
        client.disconnectSSHClient();
    }
}
