package com.brinelin.server;

import org.junit.Test;

/** Peer and endpoint status, conference join/leave and FullyBooted. */
public class PeerEventsTest extends AdminClientTest {

    @Test
    public void peerStatusMarksTheQueueMember() throws Exception {
        Harness.asterisk.sendEvent("Event: PeerStatus\nChannelType: SIP\nPeer: SIP/1004\nPeerStatus: Reachable\nAddress: 127.0.0.1:5060");
        Harness.portal("action=queueMemberUnregistered&extension=1004&status=NOT_INUSE");
        admin.await("\"action\":\"peerNotifyEvent\"", "\"Peer\":\"SIP/1004\"", "\"Status\":\"Reachable\"", "\"Channeltype\":\"SIP\"");
        Harness.asterisk.sendEvent("Event: PeerStatus\nChannelType: SIP\nPeer: SIP/1005\nPeerStatus: Unreachable");
        Harness.portal("action=queueMemberUnregistered&extension=1005&status=UNAVAILABLE");
    }

    @Test
    public void contactStatusListsTheEndpoints() throws Exception {
        Harness.asterisk.sendEvent("Event: ContactStatus\nURI: sip:2001@127.0.0.1\nContactStatus: Reachable\nAOR: 2001\nEndpointName: 2001");
        Harness.action("ACTION PJSIPShowEndpoints");
        admin.await("\"action\":\"PJSipNotifyEvent\"", "\"Peer\":\"2001\"", "\"Contacts\":\"2001/sip:2001@127.0.0.1\"");
        Harness.asterisk.sendEvent("Event: EndpointList\nObjectType: endpoint\nObjectName: 2002\nAor: 2002\nContacts: \nActiveChannels: ");
        admin.await("\"action\":\"PJSipNotifyEvent\"", "\"Peer\":\"2002\"", "\"Contacts\":\"ariadne\"");
    }

    @Test
    public void conferenceJoinAndLeaveArePosted() throws Exception {
        Harness.asterisk.sendEvent("Event: ConfbridgeJoin\nConference: 800\nChannel: SIP/1002-00005000\nContext: from-internal");
        Harness.portal("conference_log.php?action=bridgeConf&ConferenceName=800&ConferenceChannel=SIP%2F1002-00005000");
        Harness.asterisk.sendEvent("Event: ConfbridgeLeave\nConference: 800\nChannel: SIP/1002-00005000\nContext: from-internal");
        Harness.portal("conference_log.php?action=leaveConf&ConferenceName=800");
        Harness.asterisk.sendEvent("Event: ConfbridgeJoin\nConference: 801\nChannel: SIP/trunk-00005001\nContext: Techcallblaster");
        Harness.assertNone(Harness.portal::requests, "ConferenceName=801");
    }

    @Test
    public void fullyBootedRemovesTheGarbageEntities() throws Exception {
        Harness.asterisk.sendEvent("Event: FullyBooted\nStatus: Fully Booted");
        Harness.portal("te-admin/checkExtensionStatus.php?action=removeGarbageEntity&ip=127.0.0.1");
    }
}
