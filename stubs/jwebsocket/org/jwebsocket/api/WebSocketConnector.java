/*
 * Stand-in for the jWebSocket server library (not served by any registry here): a small working
 * replacement with only the members the connector calls. See README.
 */
package org.jwebsocket.api;

import java.util.UUID;

import org.java_websocket.WebSocket;

/** One client connection; the same object for the whole life of the connection. */
public class WebSocketConnector {

    private final WebSocket connection;
    private final String sessionId = UUID.randomUUID().toString();

    public WebSocketConnector(WebSocket connection) {
        this.connection = connection;
    }

    public WebSocket getConnection() {
        return connection;
    }

    public String getSessionId() {
        return sessionId;
    }
}
