/*
 * Prints what MinaClient.connect returns for the host, port and folder given as arguments, then
 * disposes the client.
 */
import adri.logviewer.agent.client.MinaClient;

public class ListFolder {

    public static void main(String[] args) throws Exception {
        MinaClient client = new MinaClient();
        try {
            System.out.println(client.connect(args[0], Integer.parseInt(args[1]), args[2]));
        } finally {
            client.dispose();
        }
    }
}
