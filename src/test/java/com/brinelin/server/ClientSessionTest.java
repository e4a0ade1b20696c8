package com.brinelin.server;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brinelin.server.Harness.Client;

/** Login/welcome, a second login, close, a closed socket, and login with no AMI connection. */
public class ClientSessionTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /**
     * Maps null to an empty list, so await keeps polling until the value appears.
     */
    private static List<String> present(String value) {
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    @Test
    public void agentAndAdminLoginReadTheExtensionStatus() throws Exception {
        Client agent = Harness.loggedIn("1002", "n");
        Harness.action("ACTION SIPShowPeer", "peer=1002");
        // The stored status joins state and context: peer 1002 is OK in sales, which gives
        // "ON|sales".
        Harness.await(() -> new ArrayList<>(SocketMainClass.ExtensionStatusRepositry.values()), "ON|sales");
        assertFalse(SocketMainClass.admin_map.containsKey("127.0.0.1/1002"));
        // a peer that SIPshowpeer does not know gets the status kept for errors
        Client unknown = Client.login("2001", "n");
        Harness.await(() -> present(SocketMainClass.ExtensionStatusRepositry.get("127.0.0.1/2001")), "ON|default");
        unknown.closeBlocking();

        // A welcome token with admin y is enough to enter admin_map.
        Client admin = new Client();
        admin.token("welcome", "username", "1001", "admin", "y");
        Harness.await(() -> new ArrayList<>(SocketMainClass.admin_map.keySet()), "127.0.0.1/1001");
        agent.closeBlocking();
        admin.closeBlocking();
    }

    @Test
    public void closeTokenRemovesTheAgent() throws Exception {
        Client agent = Client.login("1003", "n");
        // 1003 is UNREACHABLE in Harness.asterisk, so its stored status is "OFF|NoPlan".
        Harness.await(() -> present(SocketMainClass.ExtensionStatusRepositry.get("127.0.0.1/1003")), "OFF|NoPlan");
        agent.token("close", "username", "1003");
        Harness.await(() -> present(SocketMainClass.agent_map.containsKey("127.0.0.1/1003") ? null : "gone"), "gone");
        agent.closeBlocking();
    }

    @Test
    public void closedSocketAfterSecondLoginRemovesTheAgent() throws Exception {
        Client first = Harness.loggedIn("1004", "n");
        // The string form of the first entry is kept so the wait below can see it replaced by the
        // second login's entry.
        String before = SocketMainClass.agent_map.get("127.0.0.1/1004").toString();
        Client second = Client.login("1004", "n");
        Harness.await(() -> present(before.equals(String.valueOf(SocketMainClass.agent_map.get("127.0.0.1/1004"))) ? null : "readded"), "readded");
        second.await("\"action\":\"Refresh\"", "\"Session\":\"");
        second.closeBlocking();
        // Closing the newer socket removes the extension even though the first client is still
        // open.
        Harness.await(() -> present(SocketMainClass.agent_map.containsKey("127.0.0.1/1004") ? null : "gone"), "gone");
        first.closeBlocking();
    }

    @Test
    public void loginWithoutAmiConnectionGetsDisconnectEvent() throws Exception {
        String down = "127.0.0.2";
        Harness.connector.start(down, SocketMainClass.techPortalURL, "admin", "amp111", 1);
        SocketMainClass.Servers_map.put(down, Harness.connector);
        try {
            Thread.sleep(500);
            Client agent = new Client();
            agent.token("login", "ip", down, "username", "1002", "admin", "n");
            agent.await("\"action\":\"DisconnectEvent\"", "\"Extension\":\"1002\"");
            SocketMainClass.notifyDisconnect("ALL", down); // as PBXConnection tells of a lost server
            // The broadcast disconnect carries the caller id as the text "null".
            agent.await("\"action\":\"DisconnectEvent\"", "\"Extension\":\"1002\"", "\"CallerID\":\"null\"");
            assertNull(SocketMainClass.ManagerConnectionRepositry.get(down));
            agent.closeBlocking();
        } finally {
            SocketMainClass.Servers_map.remove(down);
            SocketMainClass.ManagerConnectionRepositry.remove(down);
        }
    }
}
