/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.listener;

import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.token.Token;

public interface WebSocketServerTokenListener {

    void processOpened(WebSocketServerEvent event);

    void processPacket(WebSocketServerEvent event, WebSocketPacket packet);

    void processToken(WebSocketServerTokenEvent event, Token token);

    void processClosed(WebSocketServerEvent event);
}
