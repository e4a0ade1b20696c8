package com.brinelin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs that end the program run in a process of their own: the start, syncLicense
 * and techinfo over the user limit. The licence stand-in always refuses.
 */
public class SeparateProcessTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /** Runs mainClass with args in a new JVM pointed at the stand-ins; returns its output once it ends. */
    private static String run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-DCONFURL=http://127.0.0.1:8090/license/", "-Djwebsocket.port=8788",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        assertTrue("the program did not end", process.waitFor(40, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.exitValue());
        return output;
    }

    @Test
    public void mainStartsThenEndsInTheLicenceRefusal() throws Exception {
        String output = run("com.brinelin.server.SocketMainClass");
        assertTrue(output, output.contains("INFO  Reading Logger configuration file"));
        assertTrue(output, output.contains("ERROR BY LICENSE SYSTEM : [licence refused by the stand-in licence server] [1]"));
        String mac = SocketMainClass.getMac();
        Harness.portal("GET /license/search.php?mac=" + mac, "email=admin@example.com");
    }

    @Test
    public void syncLicenseTokenEndsInTheLicenceRefusal() throws Exception {
        String output = run("com.brinelin.server.TokenProcess", "{\"type\":\"syncLicense\",\"ip\":\"127.0.0.1\"}");
        assertTrue(output, output.contains("ERROR BY LICENSE SYSTEM : [licence refused by the stand-in licence server] [1]"));
    }

    @Test
    public void techinfoOverTheUserLimitEndsTheProgram() throws Exception {
        String output = run("com.brinelin.server.TokenProcess",
                "{\"type\":\"login\",\"ip\":\"127.0.0.1\",\"username\":\"1002\",\"admin\":\"n\"}",
                "{\"type\":\"techinfo\",\"ip\":\"127.0.0.1\",\"extension\":\"1002\",\"user\":\"10001\"}");
        assertTrue(output, output.contains("You have Reach Maximum Limit Of Users.."));
    }
}
