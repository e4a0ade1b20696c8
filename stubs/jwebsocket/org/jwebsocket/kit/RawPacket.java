/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketPacket;

public class RawPacket implements WebSocketPacket {

    private final String text;

    public RawPacket(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }
}
