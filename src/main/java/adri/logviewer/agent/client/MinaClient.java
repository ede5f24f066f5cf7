/*
 * Opens a TLS connection to a server with Apache MINA, sends one folder name as a UTF-8 text line
 * and blocks until one serialized object comes back, which it returns. The constructor builds the
 * SSL filter and then the connector that puts it first in its filter chain. connect reuses that
 * connector, retrying every five seconds while connecting fails, and closes the session once it
 * returns or fails. dispose releases the connector when it is no longer needed.
 */
package adri.logviewer.agent.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationDecoder;
import org.apache.mina.filter.codec.textline.TextLineEncoder;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinaClient.class);
    private NioSocketConnector client;
    private SslFilter sslFilter;
    IoSession session;

    public MinaClient() {
        try {
            // The filter must exist before createClient runs, because createClient reads the
            // sslFilter field; reversing these calls would put null in the chain.
            setSslFilter(createSslFilter());
            setClient(createClient());
        } catch (Exception e) {
            // On failure the error is only logged and client stays null, so a later connect ends
            // in its generic exception.
            LOGGER.error("Création du client échoué.", e);
        }
    }

    public Object connect(String host, int port, String dossier) throws Exception {
        try {
            // nouvelle tentative toutes les 5 secondes tant que le serveur est injoignable
            while(true) {
                // Only RuntimeIoException, which getSession throws when the attempt failed, leads
                // to a retry; any other exception leaves the loop through the outer catch.
                try {
                    ConnectFuture future = getClient().connect(new InetSocketAddress(host, port));
                    future.awaitUninterruptibly();
                    setSession(future.getSession());
                    // Must be set before read(), which only works on sessions with read operations
                    // enabled.
                    getSession().getConfig().setUseReadOperation(true);
                    System.out.println("Connexion établie");
                    getSession().write(dossier);
                    ReadFuture read = getSession().read();
                    read.awaitUninterruptibly();
                    return read.getMessage();
                } catch ( RuntimeIoException e ) {
                    // Drops the half-open session at once, without flushing, before the next
                    // attempt.
                    if(getSession() != null) getSession().closeNow();
                    LOGGER.error("Connexion échouée. Tentative de reconnexion...");
                    Thread.sleep(5000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Connexion échouée", e);
          // The cause is kept only in the log, not in the thrown exception.
          throw new Exception("Connexion échouée");
        }finally {
            // Runs after a successful return too, letting queued writes flush before closing.
            if(getSession() != null) {
                getSession().closeOnFlush();
            }
        }
    }

    private NioSocketConnector getClient() {
        return client;
    }

    private void setClient(NioSocketConnector client) {
        this.client = client;
    }

    private SslFilter createSslFilter() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and random source.
        context.init(null, null, null);
        SslFilter ssl = new SslFilter(context);
        ssl.setUseClientMode(true);
        return ssl;
    }

    private SslFilter getSslFilter() {
        return sslFilter;
    }

    private void setSslFilter(SslFilter sslFilter) {
        this.sslFilter = sslFilter;
    }

    private IoSession getSession() {
        return session;
    }

    private void setSession(IoSession session) {
        this.session = session;
    }

    private NioSocketConnector createClient() throws IOException {
        NioSocketConnector client = new NioSocketConnector();
        client.setConnectTimeoutMillis(30000);
        // With a 30000 ms timeout checked every 5000 ms, a timeout can be noticed up to about five
        // seconds late.
        client.setConnectTimeoutCheckInterval(5000);
        // First in the chain, so the codec always sees decrypted bytes.
        client.getFilterChain().addFirst("sslFilter", getSslFilter());

        ObjectSerializationDecoder decoder = new ObjectSerializationDecoder();
        // Rejects serialized replies larger than 50000000 bytes.
        decoder.setMaxObjectSize(50000000);
        // Only classes matching these patterns may be deserialized.
        decoder.accept("java.lang.*", "java.util.*");
        // Outgoing messages are text lines; incoming ones are serialized objects.
        client.getFilterChain()
                .addLast("codec", new ProtocolCodecFilter(
                        new TextLineEncoder(Charset.forName("UTF-8")),
                        decoder));
        client.getFilterChain().addLast("logger", new LoggingFilter());

        client.setHandler(new MinaClientHandler());
        return client;
    }

    public void dispose() {
        // Does nothing when construction left the connector null.
        if(getClient() != null) {
            getClient().dispose();
        }
    }
}
