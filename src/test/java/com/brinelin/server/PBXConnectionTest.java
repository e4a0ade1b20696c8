package com.brinelin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** PBXConnection logs in and publishes the connection for its ip; a refused login publishes none. */
public class PBXConnectionTest {

    private static final String HOST = "localhost";

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @After
    public void forget() {
        SocketMainClass.ManagerConnectionRepositry.remove(HOST);
    }

    @Test
    public void loginPublishesTheConnection() throws Exception {
        SocketMainClass.ManagerConnectionRepositry.put(HOST, null);
        new PBXConnection(HOST, SocketMainClass.techPortalURL, "admin", "amp111", 5038).run();
        assertNotNull(SocketMainClass.ManagerConnectionRepositry.get(HOST));
        assertEquals("ON|from-internal", new ExtensionStatus(SocketMainClass.ManagerConnectionRepositry.get(HOST), "1001").statuscheck());
        SocketMainClass.ManagerConnectionRepositry.get(HOST).logoff();
    }

    @Test
    public void refusedLoginPublishesNoConnection() throws Exception {
        SocketMainClass.ManagerConnectionRepositry.put(HOST, null);
        int actions = Harness.asterisk.actions().size();
        new PBXConnection(HOST, SocketMainClass.techPortalURL, "admin", "wrong", 5038).run();
        assertTrue(Harness.asterisk.actions().subList(actions, Harness.asterisk.actions().size()).stream().anyMatch(line -> line.startsWith("ACTION Login")));
        assertNull(SocketMainClass.ManagerConnectionRepositry.get(HOST));
        assertTrue(SocketMainClass.ManagerConnectionRepositry.containsKey(HOST));
    }
}
