/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketConnector;

/** What happened on one client connection. */
public class WebSocketServerEvent {

    private final WebSocketConnector connector;

    public WebSocketServerEvent(WebSocketConnector connector) {
        this.connector = connector;
    }

    public WebSocketConnector getConnector() {
        return connector;
    }

    /** The session of the connection: equal each time it is asked for. */
    public Object getSession() {
        return connector.getSessionId();
    }

    public String getSessionId() {
        return connector.getSessionId();
    }
}
