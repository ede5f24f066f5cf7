package adri.logviewer.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

public class MinaClientTest {

    private static int portLibre() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test(timeout = 15000)
    public void connectApresDisposeEchoueSansReessayer() throws Exception {
        MinaClient client = new MinaClient();
        client.dispose();
        try {
            client.connect("localhost", portLibre(), "dossier");
            fail("connect aurait dû échouer");
        } catch (Exception e) {
            assertEquals("Connexion échouée", e.getMessage());
        }
    }
}
