/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.api;

/** A packet sent to a client: its text frame. */
public interface WebSocketPacket {

    String getString();
}
