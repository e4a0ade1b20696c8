package com.brinelin.server;

import static org.junit.Assert.fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.asteriskjava.fastagi.AgiServerThread;
import org.asteriskjava.fastagi.DefaultAgiServer;
import org.asteriskjava.fastagi.SimpleMappingStrategy;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import standin.AsteriskStandIn;
import standin.HttpStandIn;

/**
 * Starts once per test run what main starts behind the licence check, with the stand-ins of
 * stubs/ as hosts: the portal, the Asterisk server of the asterisk_ip row, the token server and
 * the AGI server. The module flags are set as a licence answer sets them.
 */
final class Harness {

    static final String IP = "127.0.0.1";
    static HttpStandIn portal;
    static AsteriskStandIn asterisk;
    static SocketMainClass connector;

    static synchronized void start() throws Exception {
        if (connector == null) {
            portal = new HttpStandIn(8090);
            asterisk = new AsteriskStandIn(5038, "admin", "amp111", Arrays.asList(
                    "peer SIP 1001 from-internal OK (5 ms)",
                    "peer SIP 1002 sales OK (7 ms)",
                    "peer SIP 1003 from-internal UNREACHABLE",
                    "peer SIP 1004 from-internal OK (3 ms)",
                    "peer SIP 1005 from-internal OK (4 ms)",
                    "peer PJSIP 2001 from-pjsip Reachable",
                    "queue 500 SIP/1001 Local/1002@from-queue/n",
                    "queue 600"));
            SocketMainClass.LoggerClass.LoggerConfigure();
            connector = new SocketMainClass();
            String[] license = new SQLManipulation().getPortalLicense();
            SocketMainClass.techPortalURL = license[0];
            SocketMainClass.QUEUE = true;
            SocketMainClass.LIVEAGENT = true;
            SocketMainClass.CRMCALLLOG = true;
            connector.init();
            DefaultAgiServer server = new DefaultAgiServer();
            SimpleMappingStrategy strategy = new SimpleMappingStrategy();
            SocketMainClass.agiScript.put("IVRBlast.agi", new IVRBlast());
            strategy.setMappings(SocketMainClass.agiScript);
            server.setMappingStrategy(strategy);
            server.setPort(5656);
            new AgiServerThread(server).startup();
            for (String[] pbx : new SQLManipulation().ReadXMLFile("TechExtension")) {
                connector.start(pbx[0], license[0], pbx[1], pbx[2], Integer.parseInt(pbx[3]));
                SocketMainClass.Servers_map.put(pbx[0], connector);
            }
        }
        await(() -> SocketMainClass.ManagerConnectionRepositry.get(IP) == null ? new ArrayList<>() : Arrays.asList("connected"), "connected");
    }

    /** A client logged in as extension (admin "y" or "n"), once the connector holds it. */
    static Client loggedIn(String extension, String admin) throws Exception {
        Client client = Client.login(extension, admin);
        await(() -> new ArrayList<>(("y".equals(admin) ? SocketMainClass.admin_map : SocketMainClass.agent_map).keySet()), IP + "/" + extension);
        return client;
    }

    /** The Asterisk stand-in sends a Dial Begin event; waits until the connector stored the call. */
    static void dialBegin(String uniqueId, String channel, String callerIdNum, String destChannel, String dialString) throws InterruptedException {
        asterisk.sendEvent("Event: DialBegin\nChannel: " + channel + "\nCallerIDNum: " + callerIdNum + "\nUniqueid: " + uniqueId
                + "\nDestChannel: " + destChannel + "\nDestUniqueid: " + uniqueId + "9\nDialString: " + dialString);
        await(() -> new ArrayList<>(SocketMainClass.CurrentPBXCall.keySet()), uniqueId);
    }

    /** Waits up to 10 s for a line that holds every part, and returns it. */
    static String await(Supplier<List<String>> lines, String... parts) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String line : lines.get()) {
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        fail("no line with " + Arrays.toString(parts) + " in " + lines.get());
        return null;
    }

    /** Fails if a line that holds every part comes within one second. */
    static void assertNone(Supplier<List<String>> lines, String... parts) throws InterruptedException {
        Thread.sleep(1000);
        for (String line : lines.get()) {
            if (Arrays.stream(parts).allMatch(line::contains)) {
                fail("unexpected " + line);
            }
        }
    }

    static String portal(String... parts) throws InterruptedException {
        return await(portal::requests, parts);
    }

    static String action(String... parts) throws InterruptedException {
        return await(asterisk::actions, parts);
    }

    /** A CRM client on the token server: it keeps every packet it receives. */
    static class Client extends WebSocketClient {

        final List<String> packets = new ArrayList<>();

        Client() throws Exception {
            super(new URI("ws://127.0.0.1:" + System.getProperty("jwebsocket.port", "8787")));
            if (!connectBlocking()) {
                fail("no token server");
            }
        }

        /** A client logged in (login token) as extension, admin "y" or "n". */
        static Client login(String extension, String admin) throws Exception {
            Client client = new Client();
            client.token("login", "username", extension, "admin", admin);
            return client;
        }

        void token(String type, String... fields) {
            JSONObject token = new JSONObject().put("type", type).put("ip", IP);
            for (int i = 0; i + 1 < fields.length; i += 2) {
                token.put(fields[i], fields[i + 1]);
            }
            send(token.toString());
        }

        List<String> packets() {
            synchronized (packets) {
                return new ArrayList<>(packets);
            }
        }

        String await(String... parts) throws InterruptedException {
            return Harness.await(this::packets, parts);
        }

        @Override
        public void onMessage(String message) {
            synchronized (packets) {
                packets.add(message);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
