/*
 * Stand-in for the jWebSocket server library (not served by any registry here). See README.
 */
package org.jwebsocket.server;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.listener.WebSocketServerTokenEvent;
import org.jwebsocket.listener.WebSocketServerTokenListener;
import org.jwebsocket.token.Token;

/** A WebSocket server whose text frames are JSON tokens, handed to the listeners. */
public class TokenServer extends WebSocketServer {

    private final List<WebSocketServerTokenListener> listeners = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    public TokenServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /** Starts the server and returns once it listens; throws if it cannot. */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("token server did not start on " + getAddress(), failure);
        }
    }

    public void addListener(WebSocketServerTokenListener listener) {
        listeners.add(listener);
    }

    public void sendPacket(WebSocketConnector connector, WebSocketPacket packet) {
        connector.getConnection().send(packet.getString());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        WebSocketConnector connector = new WebSocketConnector(conn);
        conn.setAttachment(connector);
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processOpened(new WebSocketServerEvent(connector));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        WebSocketConnector connector = conn.getAttachment();
        Token token;
        try {
            token = new Token(new JSONObject(message));
        } catch (JSONException ex) {
            System.err.println("jWebSocket stand-in: not a JSON token: " + message);
            return;
        }
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processPacket(new WebSocketServerEvent(connector), new RawPacket(message));
            listener.processToken(new WebSocketServerTokenEvent(connector), token);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        WebSocketConnector connector = conn.getAttachment();
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processClosed(new WebSocketServerEvent(connector));
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
        System.err.println("jWebSocket stand-in: " + ex);
    }
}
