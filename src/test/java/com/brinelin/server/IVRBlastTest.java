package com.brinelin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.FastAgiCaller;

/** IVRBlast.agi over FastAGI, on the AGI server built as main builds it. */
public class IVRBlastTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static List<String> call(String listId, List<String> keys, String... variables) throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("audio_path_name", "ivr/welcome");
        values.put("path", "ivr/");
        values.put("campaign_id", "5");
        for (int i = 0; i + 1 < variables.length; i += 2) {
            values.put(variables[i], variables[i + 1]);
        }
        List<String> commands = FastAgiCaller.call(5656, "IVRBlast.agi", "Techcallblaster!" + listId, values, keys);
        assertEquals("ANSWER", commands.get(0));
        assertTrue(commands.toString(), commands.contains("HANGUP"));
        return commands;
    }

    private static long count(List<String> commands, String start) {
        return commands.stream().filter(command -> command.startsWith(start)).count();
    }

    @Test
    public void conferenceJoinsTheConferenceBridge() throws Exception {
        List<String> commands = call("30", Collections.emptyList(), "campaign_type", "conference", "conference_number", "800");
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.startsWith("EXEC") && command.toLowerCase().contains("confbridge") && command.contains("800")));
    }

    @Test
    public void simpleIvrPlaysTheAudio() throws Exception {
        List<String> commands = call("31", Collections.emptyList(), "campaign_type", "SIMPLE_IVR");
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.startsWith("STREAM FILE") && command.contains("ivr/welcome")));
    }

    @Test
    public void surveyStoresThePressedKey() throws Exception {
        List<String> commands = call("32", Arrays.asList("3"), "campaign_type", "SURVEY_IVR_BROADCAST");
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.contains("ivr/thank-you")));
        Harness.portal("voice_broadcast_log.php?action=updateVoiceBroadcastKey&list_id=32&campaign_id=5&key=3");
    }

    @Test
    public void surveySilentThreeTimesStoresNothing() throws Exception {
        List<String> commands = call("33", Collections.emptyList(), "campaign_type", "SURVEY_IVR_BROADCAST");
        assertEquals(commands.toString(), 3, count(commands, "GET DATA"));
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.contains("ivr/attemp-thankyou")));
        Harness.assertNone(Harness.portal::requests, "list_id=33");
    }

    @Test
    public void interactiveIvrDialsTheQueueOnTheRightKey() throws Exception {
        List<String> commands = call("34", Arrays.asList("1"), "campaign_type", "INTERACTIVE_IVR",
                "extensiontype", "queue", "extensionnumber", "500", "extensioncontext", "1");
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.startsWith("EXEC") && command.contains("Local/500@from-internal")));
        Harness.portal("updateVoiceBroadcastKey&list_id=34&campaign_id=5&key=1");
    }

    @Test
    public void interactiveIvrRetriesAfterAWrongKey() throws Exception {
        List<String> commands = call("35", Arrays.asList("9", "1"), "campaign_type", "INTERACTIVE_IVR",
                "extensiontype", "extension", "extensionnumber", "2001", "extensioncontext", "1");
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.startsWith("GET DATA") && command.contains("ivr/pbx-invalid")));
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.startsWith("EXEC") && command.contains("PJSIP/2001")));
        Harness.portal("updateVoiceBroadcastKey&list_id=35&campaign_id=5&key=1");
    }

    @Test
    public void interactiveIvrSilentTwiceSaysGoodbye() throws Exception {
        List<String> commands = call("36", Collections.emptyList(), "campaign_type", "INTERACTIVE_IVR",
                "extensiontype", "queue", "extensionnumber", "500", "extensioncontext", "1");
        assertEquals(commands.toString(), 2, count(commands, "GET DATA"));
        assertTrue(commands.toString(), commands.stream().anyMatch(command -> command.contains("ivr/invalid-good-bye")));
        assertEquals(0, count(commands, "EXEC"));
        Harness.portal("updateVoiceBroadcastKey&list_id=36&campaign_id=5&key=");
    }
}
