package com.brinelin.server;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.brinelin.server.Harness.Client;

/** Base of the test classes that watch what reaches an admin client (extension 1001). */
public abstract class AdminClientTest {

    static Client admin;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        admin = Harness.loggedIn("1001", "y");
    }

    @AfterClass
    public static void stop() throws Exception {
        admin.closeBlocking();
    }
}
