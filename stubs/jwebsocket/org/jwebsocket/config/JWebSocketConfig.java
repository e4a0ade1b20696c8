/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.config;

/** Settings: system properties jwebsocket.host (default 127.0.0.1) and jwebsocket.port (default 8787). */
public class JWebSocketConfig {

    static String host;
    static int port;

    public static void initForConsoleApp(String[] args) {
        host = System.getProperty("jwebsocket.host", "127.0.0.1");
        port = Integer.parseInt(System.getProperty("jwebsocket.port", "8787"));
    }

    public static String getHost() {
        return host;
    }

    public static int getPort() {
        return port;
    }
}
