/*
 * Replays Asterisk manager events through Harness.asterisk and checks three outputs: packets to
 * the agent (1002) and the admin (1001), request lines the test portal received, and the call
 * table SocketMainClass.CurrentPBXCall. The inbound test walks one call through every stage in
 * order (dial, bridge enter, bridge link, CDR), since each stage needs the call that the earlier
 * ones stored.
 */
package com.brinelin.server;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brinelin.server.Harness.Client;

/** Call events from Asterisk become client packets and portal posts. */
public class CallEventsTest {

    private static Client agent;
    private static Client admin;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        agent = Harness.loggedIn("1002", "n");
        admin = Harness.loggedIn("1001", "y");
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.closeBlocking();
        admin.closeBlocking();
    }

    /**
     * Index 3 of the stored call array holds the channel the tests follow. "none" stands for a
     * call that is no longer stored, so await can wait for its removal.
     */
    private static String storedChannel(String uniqueId) {
        String[] call = SocketMainClass.CurrentPBXCall.get(uniqueId);
        return call == null ? "none" : call[3];
    }

    @Test
    public void inboundCallRingsConnectsAndEnds() throws Exception {
        String uid = "1700001000.1";
        Harness.dialBegin(uid, "SIP/trunk-00001000", "9876543210", "SIP/1002-00001001", "1002");
        agent.await("\"action\":\"DialEvent\"", "\"Extension\":\"1002\"", "\"PhoneNumber\":\"9876543210\"", "\"Direction\":\"inbound\"", "\"uniqueid\":\"" + uid + "\"");
        admin.await("\"action\":\"Ring\"", "\"Extension\":\"1002\"", "\"uniqueid\":\"" + uid + "\"");
        Harness.portal("api.php?action=createcall&extension=1002&source=9876543210&direction=inbound&unique_id=" + uid + "&status=dial&crm=yes");

        // Bridge enter on the agent's channel marks the call connected and stores that channel, as
        // the assertEquals below checks.
        Harness.asterisk.sendEvent("Event: BridgeEnter\nChannel: SIP/1002-00001001\nUniqueid: " + uid + "\nBridgeUniqueid: b1\nAccountCode: ");
        agent.await("\"action\":\"CONNECTED\"", "\"uniqueid\":\"" + uid + "\"");
        admin.await("\"action\":\"Connect\"", "\"uniqueid\":\"" + uid + "\"");
        Harness.portal("api.php?action=createcall&extension=1002&source=9876543210", "unique_id=" + uid + "&status=connected");
        assertEquals("SIP/1002-00001001", storedChannel(uid));

        // The link event swaps the stored channel for Channel1, the trunk side. Uniqueid2 is uid +
        // "9", the DestUniqueid that dialBegin gave the agent leg.
        Harness.asterisk.sendEvent("Event: Bridge\nBridgestate: Link\nBridgetype: core\nUniqueid1: " + uid
                + "\nUniqueid2: " + uid + "9\nChannel1: SIP/trunk-00001000\nChannel2: SIP/1002-00001001");
        Harness.await(() -> Arrays.asList(storedChannel(uid)), "SIP/trunk-00001000");

        // The CDR ends the call, and the expected portal values come from it: dispo from
        // Disposition ANSWERED, duration=25 from BillableSeconds, total_seconds=30 from Duration,
        // and path from recordingfile.
        Harness.asterisk.sendEvent("Event: Cdr\nAccountCode: \nSource: 9876543210\nDestination: 1002\nDestinationContext: from-internal"
                + "\nCallerID: \"Front Desk\" <9876543210>\nChannel: SIP/trunk-00001000\nDestinationChannel: SIP/1002-00001001"
                + "\nLastApplication: Dial\nLastData: SIP/1002\nStartTime: 2026-12-17 10:00:00\nAnswerTime: 2026-12-17 10:00:05"
                + "\nEndTime: 2026-12-17 10:00:30\nDuration: 30\nBillableSeconds: 25\nDisposition: ANSWERED\nAMAFlags: DOCUMENTATION"
                + "\nUniqueID: " + uid + "\nUserField: \nrecordingfile: in-1002.wav");
        agent.await("\"action\":\"HANGUP\"", "\"UniqueId\":\"" + uid + "\"", "\"Direction\":\"inbound\"");
        admin.await("\"action\":\"Down\"", "\"uniqueid\":\"" + uid + "\"");
        Harness.portal("api.php?action=createcall&extension=1002&source=9876543210&direction=inbound&unique_id=" + uid
                + "&status=disconnected&dispo=ANSWERED&duration=25", "&path=in-1002.wav", "&total_seconds=30");
        // After the CDR the call is dropped from the table.
        Harness.await(() -> Arrays.asList(storedChannel(uid)), "none");
    }

    @Test
    public void followMeGroupDialNotifiesEachExtension() throws Exception {
        String uid = "1700001700.1";
        // A Local follow-me channel whose dial string holds FMGL-1001-1002 must still reach
        // extension 1002 with a DialEvent.
        Harness.dialBegin(uid, "SIP/trunk-00001700", "9876543210", "Local/FMGL-1001-1002@ext-local-00001701;1", "FMGL-1001-1002@ext-local");
        agent.await("\"action\":\"DialEvent\"", "\"Extension\":\"1002\"", "\"PhoneNumber\":\"9876543210\"", "\"uniqueid\":\"" + uid + "\"");
    }

    @Test
    public void callEventsLeaveNoDatabaseConnectionOpen() throws Exception {
        // Counts the database user's server sessions before any event, then sends three Dial
        // Begins. The count must come back below before + 3: with before = 2 the test passes at 4
        // or fewer, which rules out one connection left open per event.
        int before = databaseConnections();
        for (int i = 1; i <= 3; i++) {
            // For i = 1 this gives unique id 1700001801.1, trunk 00001801 and caller 9876543211,
            // so each call is distinct.
            Harness.dialBegin("170000180" + i + ".1", "SIP/trunk-0000180" + i, "987654321" + i, "SIP/1002-0000181" + i, "1002");
            agent.await("\"PhoneNumber\":\"987654321" + i + "\"");
        }
        Harness.await(() -> Arrays.asList(databaseConnections() < before + 3 ? "closed" : "open"), "closed");
    }

    private static int databaseConnections() {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/techextension?user=techextension&password=DB_PASSWORD");
                ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'techextension'")) {
            rows.next();
            return rows.getInt(1);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Test
    public void internalCallNotifiesBothExtensions() throws Exception {
        String uid = "1700001500.1";
        // Both ends are extensions, so each is told of the other: 1002 sees 1001 as the number and
        // 1001 sees 1002, both marked internal.
        Harness.dialBegin(uid, "SIP/1001-00001500", "1001", "SIP/1002-00001501", "SIP/1002");
        agent.await("\"action\":\"DialEvent\"", "\"Extension\":\"1002\"", "\"PhoneNumber\":\"1001\"", "\"Direction\":\"internal\"");
        admin.await("\"action\":\"DialEvent\"", "\"Extension\":\"1001\"", "\"PhoneNumber\":\"1002\"", "\"Direction\":\"internal\"");
    }

    @Test
    public void failedBroadcastAndDialerCallsAreReported() throws Exception {
        // A hangup whose account code ends in "!17" is reported with list_id=17. It uses the
        // Linkedid 1700002000.1 rather than this channel's Uniqueid, and form-encodes the cause
        // text.
        Harness.asterisk.sendEvent("Event: Hangup\nChannel: SIP/trunk-00002000\nUniqueid: 1700002000.2\nLinkedid: 1700002000.1"
                + "\nCause: 3\nCause-txt: No route to destination\nAccountCode: Techcallblaster!17");
        Harness.portal("voice_broadcast_log.php?action=updatevoicecalllog&unique_id=1700002000.1", "disposition=FAILED", "&list_id=17&", "failcause=No+route+to+destination");

        // A failed originate is routed by the prefix before "!" in its action id. One prefix goes
        // to the broadcast log and the other to the conference log, and both remove that list's
        // live call.
        Harness.asterisk.sendEvent("Event: OriginateResponse\nActionID: portal#Techcallblaster!18\nResponse: Failure\nChannel: SIP/trunk/5550001\nReason: 0");
        Harness.portal("te-admin/voice_broadcast_log.php?action=removeLiveCallFromList&list_id=18");
        Harness.asterisk.sendEvent("Event: OriginateResponse\nActionID: portal#TEDIALER!19\nResponse: Failure\nChannel: SIP/trunk/5550002\nReason: 0");
        Harness.portal("conference_log.php?action=removeLiveCallFromList&list_id=19");

        // A successful originate must produce no portal request for list 20.
        Harness.asterisk.sendEvent("Event: OriginateResponse\nActionID: portal#Techcallblaster!20\nResponse: Success\nChannel: SIP/trunk/5550003\nReason: 4");
        Harness.assertNone(Harness.portal::requests, "list_id=20");
    }
}
