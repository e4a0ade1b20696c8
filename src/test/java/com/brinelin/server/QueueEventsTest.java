package com.brinelin.server;

import org.junit.Test;

/** Queue events, with the queue module on, become portal posts and admin packets. */
public class QueueEventsTest extends AdminClientTest {

    @Test
    public void callerJoinAndLeaveRefreshTheQueue() throws Exception {
        Harness.asterisk.sendEvent("Event: QueueCallerJoin\nQueue: 500\nCallerIDNum: 9876543210\nChannel: SIP/trunk-00003000"
                + "\nUniqueid: 1700003000.1\nPosition: 1\nCount: 1");
        admin.await("\"action\":\"QueueJoin\"", "\"queue\":\"500\"", "\"caller\":\"9876543210\"", "\"uniqueid\":\"1700003000.1\"");
        Harness.portal("api.php?action=queue&extension=500&caller=9876543210", "unique_id=1700003000.1&status=Ringing");
        Harness.action("ACTION QueueSummary", "#techupdate", "queue=500");
        Harness.action("ACTION QueueStatus", "queue=500");
        // the completion of a "techupdate" summary is not reported
        Harness.assertNone(admin::packets, "QueueDetailComplte");

        Harness.asterisk.sendEvent("Event: QueueCallerLeave\nQueue: 500\nCallerIDNum: 9876543210\nChannel: SIP/trunk-00003000"
                + "\nUniqueid: 1700003000.1\nPosition: 1\nCount: 0");
        admin.await("\"action\":\"QueueLeave\"", "\"queue\":\"500\"", "\"uniqueid\":\"1700003000.1\"");
        Harness.portal("api.php?action=queue&extension=500&caller=9876543210", "unique_id=1700003000.1&status=Disconnected");
    }

    @Test
    public void memberAddedAndRemovedArePosted() throws Exception {
        String member = "\nQueue: 600\nMemberName: Agent 1003\nInterface: Local/1003@from-queue/n";
        Harness.asterisk.sendEvent("Event: QueueMemberAdded" + member + "\nMembership: dynamic\nPenalty: 0\nCallsTaken: 0\nStatus: 1\nPaused: 0");
        Harness.portal("action=queueAddAvaialble&queue=600", "name=Agent+1003&interface=Local%2F1003%40from-queue%2Fn");
        Harness.portal("action=queueMember&queue=600&member=Agent+1003", "QueueMembership=dynamic");
        Harness.asterisk.sendEvent("Event: QueueMemberRemoved" + member);
        Harness.portal("action=queueSubAvaialble&queue=600", "name=Agent+1003");
        Harness.portal("action=queueMemberRemoved&queue=600&member=Agent+1003", "Interface=Local/1003@from-queue/n");
        Harness.action("ACTION QueueSummary", "#techupdate", "queue=600");
    }

    @Test
    public void memberNameAndPauseReasonWithSpacesArePosted() throws Exception {
        Harness.asterisk.sendEvent("Event: QueueMember\nQueue: 600\nName: Agent 1003\nLocation: Local/1003@from-queue/n\nMembership: dynamic"
                + "\nPenalty: 0\nCallsTaken: 0\nInCall: 0\nStatus: 1\nPaused: 1\nPausedReason: On break");
        Harness.portal("action=queueMember&queue=600&member=1003", "membername=Agent+1003", "pause_reason=On+break");
    }

    @Test
    public void agentEventsArePosted() throws Exception {
        String call = "\nQueue: 500\nCallerIDNum: 9876543210\nChannel: SIP/trunk-00004000\nUniqueid: 1700004000.1";
        Harness.asterisk.sendEvent("Event: AgentCalled" + call + "\nAgentCalled: Local/1002@from-queue/n\nChannelStateDesc: Ring");
        Harness.portal("action=queueAgentCalled&queue=500&caller=9876543210&IP=127.0.0.1&member=1002&AgentsStatus=Ring", "interface=Local/1002@from-queue/n");
        Harness.asterisk.sendEvent("Event: AgentRingNoAnswer" + call + "\nMember: SIP/1003\nMemberName: 1003"
                + "\nDestChannel: SIP/1003-0000002a\nDestChannelState: 5\nRingTime: 15000");
        Harness.portal("action=agentNoAnswer&queue=500", "member_number=1003&ringtime=15000&unique=1700004000.1");
        Harness.asterisk.sendEvent("Event: AgentConnect" + call + "\nMember: Local/1002@from-queue/n\nHoldTime: 5\nRingTime: 3");
        Harness.portal("action=agentConnect&queue=500&caller=9876543210", "member_number=1002&member_name=1002&holtime=5&ringtime=3");
        Harness.asterisk.sendEvent("Event: AgentComplete" + call + "\nMember: Local/1002@from-queue/n\nReason: caller\nTalkTime: 40");
        Harness.portal("action=agentComplete&queue=500", "interface=Local/1002@from-queue/n&reason=caller&talktime=40");
        Harness.asterisk.sendEvent("Event: QueueCallerAbandon\nQueue: 500\nCallerIDNum: 5550000\nUniqueid: 1700004100.1\nHoldTime: 12");
        Harness.portal("action=abonedQueue&queue=500&caller=5550000", "holdtime=12&unique=1700004100.1");
    }

    @Test
    public void defaultQueueIsNotReported() throws Exception {
        Harness.asterisk.sendEvent("Event: QueueSummary\nQueue: default\nLoggedIn: 0\nAvailable: 0\nCallers: 0\nHoldTime: 0\nTalkTime: 0\nLongestHoldTime: 0");
        Harness.asterisk.sendEvent("Event: QueueParams\nQueue: defaultsales\nMax: 0\nStrategy: ringall\nCalls: 0\nHoldtime: 0\nCompleted: 0\nAbandoned: 0\nWeight: 0");
        Harness.assertNone(Harness.portal::requests, "queue=default");
    }

    @Test
    public void queueEventsWaitForTheQueueModule() throws Exception {
        SocketMainClass.QUEUE = false;
        try {
            Harness.asterisk.sendEvent("Event: QueueCallerAbandon\nQueue: 500\nCallerIDNum: 5550001\nUniqueid: 1700004200.1\nHoldTime: 1");
            Harness.assertNone(Harness.portal::requests, "caller=5550001");
        } finally {
            SocketMainClass.QUEUE = true;
        }
    }
}
