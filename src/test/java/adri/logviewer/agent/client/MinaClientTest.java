/*
 * Tests MinaClient against the stub agent. One test disposes a client first and expects connect to
 * fail with "Connexion échouée" within the timeout. The other calls connect before anything
 * listens on the port, starts the stub agent there a second later, and expects the folder's sorted
 * entry names.
 */
package adri.logviewer.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import agent.AgentServer;

public class MinaClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Binding port 0 lets the system pick a free port, and the socket is closed before returning
     * so that port can be bound again.
     */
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

    @Test
    public void connectReessaieJusquALAgentPuisRenvoieSaReponse() throws Exception {
        File dossier = temp.newFolder();
        new File(dossier, "b.log").createNewFile();
        new File(dossier, "a.log").createNewFile();
        // The trust store is the stub's own key store, so the handshake accepts its certificate;
        // the password matches the one the stub hard-codes.
        System.setProperty("javax.net.ssl.trustStore", "stubs/agent.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        int port = portLibre();
        CompletableFuture<Object> reponse = CompletableFuture.supplyAsync(() -> {
            try {
                return new MinaClient().connect("localhost", port, dossier.getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Gives the connect call time to run while nothing listens on the port yet.
        Thread.sleep(1000);
        AgentServer.main(new String[] {String.valueOf(port), "stubs/agent.p12"});
        // The files were created as b then a, so the expected order comes from the stub sorting
        // the names.
        assertEquals(Arrays.asList("a.log", "b.log"), reponse.get(30, TimeUnit.SECONDS));
    }
}
