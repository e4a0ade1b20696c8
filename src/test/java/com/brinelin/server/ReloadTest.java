package com.brinelin.server;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.asteriskjava.manager.ManagerConnection;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brinelin.server.Harness.Client;

/** The techinfo token under the user limit, and NewPBXRequest. */
public class ReloadTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void techinfoUnderTheLimitSendsNothing() throws Exception {
        Client agent = Client.login("1005", "n");
        agent.token("techinfo", "extension", "1005", "user", "10000");
        Harness.assertNone(agent::packets, "maxUsers");
        assertTrue(agent.isOpen());
        agent.closeBlocking();
    }

    @Test
    public void newPBXRequestReadsTheServersAgainAndReconnects() throws Exception {
        ManagerConnection old = SocketMainClass.ManagerConnectionRepositry.get(Harness.IP);
        long logins = Harness.asterisk.actions().stream().filter(line -> line.startsWith("ACTION Login")).count();
        Client admin = Harness.loggedIn("1001", "y");
        SocketMainClass.ManagerConnectionRepositry.put("127.0.0.2", null); // a server that never connected
        admin.token("NewPBXRequest");
        Harness.action("ACTION Logoff");
        Harness.await(() -> Harness.asterisk.actions().stream().filter(line -> line.startsWith("ACTION Login")).count() > logins
                ? Arrays.asList("login") : new ArrayList<>(), "login");
        Harness.await(() -> {
            ManagerConnection now = SocketMainClass.ManagerConnectionRepositry.get(Harness.IP);
            return now != null && now != old ? Arrays.asList("reconnected") : new ArrayList<>();
        }, "reconnected");
        assertTrue(SocketMainClass.admin_map.isEmpty());
        assertTrue(SocketMainClass.Servers_map.containsKey(Harness.IP));
        admin.closeBlocking();
    }
}
