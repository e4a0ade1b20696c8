/*
 * Stand-in for an Asterisk server's manager interface (AMI), since Asterisk is not packaged for
 * this machine. It is no PBX: it keeps a peer table and a queue table, answers the actions the
 * connector sends, and sends the event blocks it is given to every logged-in client. It writes
 * one line for every action it receives.
 *
 * Start: java -cp target/test-classes standin.AsteriskStandIn [--port 5038] [--user admin]
 *        [--secret amp111] [--config FILE] [--events FILE]
 * The config file has one line per peer or queue:
 *   peer TECH NAME CONTEXT STATUS...   e.g. peer SIP 1001 from-internal OK (5 ms)
 *   queue NAME [MEMBER...]             e.g. queue 500 SIP/1001 Local/1002@from-queue/n
 * The events file holds event blocks ("Event: X" and its fields) separated by blank lines; they
 * are sent to each client after its login. Blocks typed on standard input go to every client.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

public class AsteriskStandIn {

    static class Peer {
        String tech, name, context, status;
    }

    static class Member {
        String location;
        boolean paused;
    }

    class Client {
        final Socket socket;
        final OutputStream out;
        String challenge;
        boolean loggedIn;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private final ServerSocket serverSocket;
    private final String user;
    private final String secret;
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final Map<String, List<Member>> queues = new LinkedHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private final List<String> loginEvents = new ArrayList<>();

    public AsteriskStandIn(int port, String user, String secret, List<String> config) throws IOException {
        this.user = user;
        this.secret = secret;
        for (String line : config) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("peer") && words.length >= 5) {
                Peer peer = new Peer();
                peer.tech = words[1].toUpperCase();
                peer.name = words[2];
                peer.context = words[3];
                peer.status = String.join(" ", Arrays.copyOfRange(words, 4, words.length));
                peers.put(peer.tech + "/" + peer.name, peer);
            } else if (words[0].equals("queue") && words.length >= 2) {
                List<Member> members = new ArrayList<>();
                for (int i = 2; i < words.length; i++) {
                    members.add(member(words[i]));
                }
                queues.put(words[1], members);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "ami-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Asterisk stand-in: AMI on 127.0.0.1:" + port);
    }

    private static Member member(String location) {
        Member member = new Member();
        member.location = location;
        return member;
    }

    /** The action lines received so far, each as "ACTION Name Field=value ...". */
    public List<String> actions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    /** Event blocks sent to each client right after its login. */
    public void addLoginEvents(List<String> blocks) {
        loginEvents.addAll(blocks);
    }

    /** Sends one event block ("Event: X\nKey: value\n...") to every logged-in client. */
    public void sendEvent(String block) {
        for (Client client : clients) {
            if (client.loggedIn) {
                try {
                    client.write(packet(block));
                } catch (IOException ex) {
                    clients.remove(client);
                }
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Client client : clients) {
            client.socket.close();
        }
    }

    private static String packet(String block) {
        return block.trim().replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n\r\n";
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "ami-stand-in-client");
                session.setDaemon(true);
                session.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            Client client = new Client(socket);
            clients.add(client);
            client.write("Asterisk Call Manager/5.0.1\r\n");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Map<String, String> fields = new LinkedHashMap<>();
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        fields.merge(line.substring(0, colon).trim(), line.substring(colon + 1).trim(), (a, b) -> a + "," + b);
                    }
                } else if (!fields.isEmpty()) {
                    if (!handle(client, fields)) {
                        break;
                    }
                    fields = new LinkedHashMap<>();
                }
            }
            clients.remove(client);
        } catch (IOException ex) {
            // the client went away
        }
    }

    private static String get(Map<String, String> fields, String key) {
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** A response block: Response, the ActionID echoed, then the key/value pairs. */
    private static String response(Map<String, String> fields, String response, String... pairs) {
        StringBuilder text = new StringBuilder("Response: " + response + "\r\n");
        if (get(fields, "ActionID") != null) {
            text.append("ActionID: ").append(get(fields, "ActionID")).append("\r\n");
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text.append(pairs[i]).append(": ").append(pairs[i + 1]).append("\r\n");
        }
        return text.append("\r\n").toString();
    }

    private static String event(Map<String, String> fields, String name, String... pairs) {
        String[] all = new String[pairs.length + 2];
        all[0] = "Event";
        all[1] = name;
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < all.length; i += 2) {
            text.append(all[i]).append(": ").append(all[i + 1]).append("\r\n");
            if (i == 0 && get(fields, "ActionID") != null) {
                text.append("ActionID: ").append(get(fields, "ActionID")).append("\r\n");
            }
        }
        return text.append("\r\n").toString();
    }

    /** Handles one action; false closes the connection. */
    private boolean handle(Client client, Map<String, String> fields) throws IOException {
        String name = String.valueOf(get(fields, "Action"));
        StringBuilder line = new StringBuilder("ACTION " + name);
        fields.forEach((key, value) -> {
            if (!key.equalsIgnoreCase("Action") && !key.equalsIgnoreCase("Key") && !key.equalsIgnoreCase("Secret")) {
                line.append(' ').append(key).append('=').append(value);
            }
        });
        synchronized (actions) {
            actions.add(line.toString());
        }
        System.out.println(line);

        String action = name.toLowerCase();
        if (!client.loggedIn && !Arrays.asList("challenge", "login", "logoff", "ping").contains(action)) {
            client.write(response(fields, "Error", "Message", "Permission denied"));
            return true;
        }
        switch (action) {
            case "challenge":
                client.challenge = String.valueOf(ThreadLocalRandom.current().nextInt(100000000, 999999999));
                client.write(response(fields, "Success", "Challenge", client.challenge));
                return true;
            case "login":
                String key = get(fields, "Key");
                boolean accepted = user.equals(get(fields, "Username"))
                        && (secret.equals(get(fields, "Secret"))
                        || (client.challenge != null && key != null && key.equalsIgnoreCase(md5(client.challenge + secret))));
                if (!accepted) {
                    client.write(response(fields, "Error", "Message", "Authentication failed"));
                    return false;
                }
                client.loggedIn = true;
                client.write(response(fields, "Success", "Message", "Authentication accepted"));
                for (String block : loginEvents) {
                    client.write(packet(block));
                }
                return true;
            case "logoff":
                client.write(response(fields, "Goodbye", "Message", "Thanks for all the fish."));
                return false;
            case "ping":
                client.write(response(fields, "Success", "Ping", "Pong"));
                return true;
            case "coresettings":
                client.write(response(fields, "Success", "AMIversion", "5.0.1", "AsteriskVersion", "18.20.0", "SystemName", "stand-in"));
                return true;
            case "command":
                command(client, fields);
                return true;
            case "sipshowpeer":
                Peer peer = peers.get("SIP/" + get(fields, "Peer"));
                client.write(peer == null
                        ? response(fields, "Error", "Message", "Peer " + get(fields, "Peer") + " not found.")
                        : response(fields, "Success", "Channeltype", "SIP", "ObjectName", peer.name, "Status", peer.status, "Context", peer.context));
                return true;
            case "originate":
                client.write(response(fields, "Success", "Message", "Originate successfully queued"));
                return true;
            case "hangup":
                client.write(response(fields, "Success", "Message", "Channel Hungup"));
                return true;
            case "redirect":
                client.write(response(fields, "Success", "Message", "Redirect successful"));
                return true;
            case "bridge":
                client.write(response(fields, "Success", "Message", "Channels have been bridged"));
                return true;
            case "queueadd":
            case "queueremove":
            case "queuepause":
                changeQueue(client, fields, action);
                return true;
            case "queuesummary":
            case "queuestatus":
                listQueues(client, fields, action);
                return true;
            case "pjsipshowendpoints":
                client.write(response(fields, "Success", "EventList", "start", "Message", "A listing of Endpoints follows, presented as EndpointList events"));
                int items = 0;
                for (Peer endpoint : peers.values()) {
                    if (endpoint.tech.equals("PJSIP")) {
                        items++;
                        client.write(event(fields, "EndpointList", "ObjectType", "endpoint", "ObjectName", endpoint.name,
                                "Transport", "", "Aor", endpoint.name, "Auths", endpoint.name, "OutboundAuths", "",
                                "Contacts", endpoint.status.startsWith("Unavail") ? "" : endpoint.name + "/sip:" + endpoint.name + "@127.0.0.1",
                                "DeviceState", endpoint.status.startsWith("Unavail") ? "Unavailable" : "Not in use", "ActiveChannels", ""));
                    }
                }
                client.write(event(fields, "EndpointListComplete", "EventList", "Complete", "ListItems", String.valueOf(items)));
                return true;
            default:
                client.write(response(fields, "Error", "Message", "Invalid/unknown command"));
                return true;
        }
    }

    private void command(Client client, Map<String, String> fields) throws IOException {
        String command = String.valueOf(get(fields, "Command")).trim();
        String[] words = command.split("\\s+");
        List<String> output = new ArrayList<>();
        if (command.equals("core show version")) {
            output.add("Asterisk 18.20.0 built by the stand-in");
        } else if (words.length == 4 && words[1].equals("show") && (words[0].equals("sip") || words[0].equals("iax2")) && words[2].equals("peer")) {
            Peer peer = peers.get(words[0].toUpperCase() + "/" + words[3]);
            if (peer == null) {
                output.add("Peer " + words[3] + " not found.");
            } else {
                output.add("  * Name       : " + peer.name);
                output.add("  Context      : " + peer.context);
                output.add("  Status       : " + peer.status);
            }
        } else if (words.length == 4 && command.startsWith("pjsip show endpoint ")) {
            Peer peer = peers.get("PJSIP/" + words[3]);
            if (peer == null) {
                output.add("Endpoint " + words[3] + " not found.");
            } else {
                output.add(" Endpoint:  " + peer.name + "    " + peer.status);
                output.add(" context                            : " + peer.context);
            }
        } else if (command.startsWith("channel originate ")) {
            output.add("");
        } else {
            output.add("No such command '" + command + "' (type 'core show help " + words[0] + "' for other possible commands)");
        }
        StringBuilder text = new StringBuilder(response(fields, "Success", "Message", "Command output follows"));
        text.setLength(text.length() - 2);
        for (String out : output) {
            text.append("Output: ").append(out).append("\r\n");
        }
        client.write(text.append("\r\n").toString());
    }

    private void changeQueue(Client client, Map<String, String> fields, String action) throws IOException {
        String queueName = get(fields, "Queue");
        String location = get(fields, "Interface");
        List<Member> members = queues.get(queueName);
        Member found = null;
        for (Member member : members == null ? new ArrayList<Member>() : members) {
            if (member.location.equals(location)) {
                found = member;
            }
        }
        String error = null;
        if (members == null && !(action.equals("queuepause") && queueName == null)) {
            error = action.equals("queuepause") ? "Interface not found" : "Unable to " + action.substring(5) + " interface: No such queue";
        } else if (action.equals("queueadd")) {
            if (found != null) {
                error = "Unable to add interface: Already there";
            } else {
                members.add(member(location));
            }
        } else if (action.equals("queueremove")) {
            if (found == null) {
                error = "Unable to remove interface: Not there";
            } else {
                members.remove(found);
            }
        } else {
            boolean paused = "true".equalsIgnoreCase(get(fields, "Paused"));
            List<String> pausedIn = new ArrayList<>();
            for (Map.Entry<String, List<Member>> queue : queues.entrySet()) {
                for (Member member : queue.getValue()) {
                    if (member.location.equals(location) && (queueName == null || queueName.equals(queue.getKey()))) {
                        member.paused = paused;
                        pausedIn.add(queue.getKey());
                    }
                }
            }
            if (pausedIn.isEmpty()) {
                error = "Interface not found";
            } else {
                client.write(response(fields, "Success", "Message", "Interface " + (paused ? "paused" : "unpaused") + " successfully"));
                for (String queue : pausedIn) {
                    sendEvent("Event: QueueMemberPause\nQueue: " + queue + "\nInterface: " + location + "\nMemberName: " + location + "\nPaused: " + (paused ? "1" : "0"));
                }
                return;
            }
        }
        if (error != null) {
            client.write(response(fields, "Error", "Message", error));
            return;
        }
        client.write(response(fields, "Success", "Message", action.equals("queueadd") ? "Added interface to queue" : "Removed interface from queue"));
        sendEvent("Event: " + (action.equals("queueadd") ? "QueueMemberAdded" : "QueueMemberRemoved") + "\nQueue: " + queueName
                + "\nMemberName: " + location + "\nInterface: " + location + "\nStateInterface: " + location
                + "\nMembership: dynamic\nPenalty: 0\nCallsTaken: 0\nStatus: 1\nPaused: 0");
    }

    private void listQueues(Client client, Map<String, String> fields, String action) throws IOException {
        String only = get(fields, "Queue");
        boolean summary = action.equals("queuesummary");
        client.write(response(fields, "Success", "EventList", "start", "Message", summary ? "Queue summary will follow" : "Queue status will follow"));
        int items = 0;
        for (Map.Entry<String, List<Member>> queue : queues.entrySet()) {
            if (only != null && !only.isEmpty() && !only.equals(queue.getKey())) {
                continue;
            }
            List<Member> members = queue.getValue();
            int available = 0;
            for (Member member : members) {
                available += member.paused ? 0 : 1;
            }
            items++;
            if (summary) {
                client.write(event(fields, "QueueSummary", "Queue", queue.getKey(), "LoggedIn", String.valueOf(members.size()),
                        "Available", String.valueOf(available), "Callers", "0", "HoldTime", "0", "TalkTime", "0", "LongestHoldTime", "0"));
                continue;
            }
            client.write(event(fields, "QueueParams", "Queue", queue.getKey(), "Max", "0", "Strategy", "ringall", "Calls", "0",
                    "Holdtime", "0", "TalkTime", "0", "Completed", "0", "Abandoned", "0", "ServiceLevel", "60",
                    "ServicelevelPerf", "0.0", "Weight", "0"));
            for (Member member : members) {
                items++;
                client.write(event(fields, "QueueMember", "Queue", queue.getKey(), "Name", member.location, "Location", member.location,
                        "StateInterface", member.location, "Membership", "dynamic", "Penalty", "0", "CallsTaken", "0",
                        "LastCall", "0", "InCall", "0", "Status", "1", "Paused", member.paused ? "1" : "0", "PausedReason", ""));
            }
        }
        client.write(event(fields, summary ? "QueueSummaryComplete" : "QueueStatusComplete", "EventList", "Complete", "ListItems", String.valueOf(items)));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Splits a text into its event blocks, separated by blank lines. */
    static List<String> blocks(String text) {
        List<String> blocks = new ArrayList<>();
        for (String block : text.replace("\r\n", "\n").split("\n\\s*\n")) {
            if (!block.trim().isEmpty()) {
                blocks.add(block.trim());
            }
        }
        return blocks;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        List<String> config = options.containsKey("--config") ? Files.readAllLines(Paths.get(options.get("--config"))) : new ArrayList<>();
        AsteriskStandIn asterisk = new AsteriskStandIn(Integer.parseInt(options.getOrDefault("--port", "5038")),
                options.getOrDefault("--user", "admin"), options.getOrDefault("--secret", "amp111"), config);
        if (options.containsKey("--events")) {
            asterisk.addLoginEvents(blocks(new String(Files.readAllBytes(Paths.get(options.get("--events"))), StandardCharsets.UTF_8)));
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        StringBuilder block = new StringBuilder();
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.trim().isEmpty()) {
                if (block.length() > 0) {
                    asterisk.sendEvent(block.toString());
                }
                block.setLength(0);
            } else {
                block.append(line).append('\n');
            }
        }
        if (block.length() > 0) {
            asterisk.sendEvent(block.toString());
        }
        // standard input closed: keep serving
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
