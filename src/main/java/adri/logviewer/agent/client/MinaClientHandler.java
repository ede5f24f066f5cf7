/*
 * A MINA session handler that only overrides exception handling, logging the error with its cause;
 * every other event keeps IoHandlerAdapter's defaults.
 */
package adri.logviewer.agent.client;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaClientHandler extends IoHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinaClientHandler.class);

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        LOGGER.error("Erreur sur la session", cause);
    }
}
