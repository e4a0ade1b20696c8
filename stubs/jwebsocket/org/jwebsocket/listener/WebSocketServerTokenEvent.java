/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.listener;

import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.kit.WebSocketServerEvent;

public class WebSocketServerTokenEvent extends WebSocketServerEvent {

    public WebSocketServerTokenEvent(WebSocketConnector connector) {
        super(connector);
    }
}
