// Remplaçant de l'agent de logs, pour le test et l'exemple de ce projet : ce n'est pas l'agent réel.
// Il répond à chaque ligne reçue (un chemin de dossier) la liste triée des noms de ses entrées.
package agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationEncoder;
import org.apache.mina.filter.codec.textline.TextLineDecoder;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class AgentServer {

    public static void main(String[] args) throws Exception {
        char[] motDePasse = "changeit".toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            cles.load(in, motDePasse);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(cles, motDePasse);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("sslFilter", new SslFilter(context));
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(
                new ObjectSerializationEncoder(), new TextLineDecoder(StandardCharsets.UTF_8)));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                ArrayList<String> noms = new ArrayList<>();
                String[] entrees = new File((String) message).list();
                if (entrees != null) {
                    Collections.addAll(noms, entrees);
                    Collections.sort(noms);
                }
                session.write(noms);
            }
        });
        acceptor.bind(new InetSocketAddress(Integer.parseInt(args[0])));
        System.out.println("Agent de remplacement à l'écoute sur le port " + args[0]);
    }
}
