/*
 * Stand-in for the FastAGI side of an Asterisk server: it places one call on an AGI server as
 * Asterisk would, sending the agi_ environment of the call and answering each AGI command of
 * the script (channel variables and pressed keys come from its arguments). It writes one line
 * for every command received.
 *
 * Start: java -cp target/test-classes standin.FastAgiCaller [--port 5656] [--script IVRBlast.agi]
 *        [--accountcode Techcallblaster!17] [--keys 1,2] [--var campaign_type=SIMPLE_IVR ...]
 * GET DATA takes the next key of --keys; when none is left it times out, as on silence.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FastAgiCaller {

    /** Places the call and returns the commands received, one line each. */
    public static List<String> call(int port, String script, String accountCode, Map<String, String> variables, List<String> keys) throws IOException {
        List<String> commands = new ArrayList<>();
        LinkedList<String> keysLeft = new LinkedList<>(keys);
        String uniqueId = System.currentTimeMillis() / 1000 + ".1";
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String environment = "agi_network: yes\n"
                    + "agi_network_script: " + script + "\n"
                    + "agi_request: agi://127.0.0.1:" + port + "/" + script + "\n"
                    + "agi_channel: SIP/trunk-00000001\n"
                    + "agi_language: en\n"
                    + "agi_type: SIP\n"
                    + "agi_uniqueid: " + uniqueId + "\n"
                    + "agi_version: 18.20.0\n"
                    + "agi_callerid: 9876543210\n"
                    + "agi_calleridname: unknown\n"
                    + "agi_context: Techcallblaster\n"
                    + "agi_extension: s\n"
                    + "agi_priority: 1\n"
                    + "agi_enhanced: 0.0\n"
                    + "agi_accountcode: " + accountCode + "\n"
                    + "agi_threadid: 1\n\n";
            out.write(environment.getBytes(StandardCharsets.UTF_8));
            out.flush();
            String command;
            while ((command = in.readLine()) != null) {
                commands.add(command);
                System.out.println("AGI " + command);
                out.write((reply(command, variables, keysLeft) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
        return commands;
    }

    private static String reply(String command, Map<String, String> variables, LinkedList<String> keys) {
        String upper = command.toUpperCase();
        if (upper.startsWith("GET VARIABLE ")) {
            String name = command.substring("GET VARIABLE ".length()).trim().replace("\"", "");
            return variables.containsKey(name) ? "200 result=1 (" + variables.get(name) + ")" : "200 result=0";
        }
        if (upper.startsWith("SET VARIABLE ")) {
            String[] words = command.substring("SET VARIABLE ".length()).trim().split("\"\\s+\"", 2);
            variables.put(words[0].replace("\"", ""), words.length > 1 ? words[1].replace("\"", "") : "");
            return "200 result=1";
        }
        if (upper.startsWith("GET DATA ")) {
            return keys.isEmpty() ? "200 result= (timeout)" : "200 result=" + keys.removeFirst();
        }
        if (upper.startsWith("STREAM FILE ")) {
            return "200 result=0 endpos=8000";
        }
        if (upper.equals("HANGUP") || upper.startsWith("HANGUP ")) {
            return "200 result=1";
        }
        if (upper.equals("ANSWER") || upper.startsWith("EXEC ")) {
            return "200 result=0";
        }
        return "510 Invalid or unknown command";
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>();
        Map<String, String> variables = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--var")) {
                String[] pair = args[i + 1].split("=", 2);
                variables.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else {
                options.put(args[i], args[i + 1]);
            }
        }
        List<String> keys = new ArrayList<>();
        for (String key : options.getOrDefault("--keys", "").split(",")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        call(Integer.parseInt(options.getOrDefault("--port", "5656")), options.getOrDefault("--script", "IVRBlast.agi"),
                options.getOrDefault("--accountcode", "Techcallblaster!17"), variables, keys);
    }
}
