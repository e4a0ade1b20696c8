/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.factory;

import java.net.InetSocketAddress;

import org.jwebsocket.config.JWebSocketConfig;
import org.jwebsocket.server.TokenServer;

/** Starts the one token server, "ts0", on the configured address. */
public class JWebSocketFactory {

    private static TokenServer tokenServer;

    public static void printCopyrightToConsole() {
        System.out.println("jWebSocket stand-in (stubs/jwebsocket) on Java-WebSocket");
    }

    public static void start() throws InterruptedException {
        tokenServer = new TokenServer(new InetSocketAddress(JWebSocketConfig.getHost(), JWebSocketConfig.getPort()));
        tokenServer.startAndWait();
    }

    public static Object getServer(String id) {
        return "ts0".equals(id) ? tokenServer : null;
    }
}
