package com.brinelin.server;

import org.junit.Test;

/** AddMember, RemoveMember, QueueMemberStatus and GetRealtimereport. */
public class QueueControlTest extends AdminClientTest {

    @Test
    public void addAndRemoveMemberChangeTheQueue() throws Exception {
        admin.token("AddMember", "queue", "600", "interfaces", " SIP/1004 ");
        Harness.action("ACTION QueueAdd", "queue=600", "interface=SIP/1004");
        admin.await("\"type\":\"addqueuemember\"", "\"Queue\":\"600\"", "\"msg\":\"Success\"");
        Harness.portal("action=queueAddAvaialble&queue=600", "interface=SIP%2F1004");

        admin.token("RemoveMember", "queue", "600", "interfaces", "SIP/1004");
        Harness.action("ACTION QueueRemove", "queue=600", "interface=SIP/1004");
        admin.await("\"type\":\"removequeuemember\"", "\"Queue\":\"600\"", "\"msg\":\"Success\"");
        Harness.portal("action=queueMemberRemoved&queue=600", "message=Success", "Interface=SIP%2F1004");
    }

    @Test
    public void managerErrorsReachTheClient() throws Exception {
        admin.token("AddMember", "queue", "999", "interfaces", "SIP/1004");
        admin.await("\"type\":\"addqueuemember\"", "\"Queue\":\"999\"", "\"msg\":\"Unable to add interface: No such queue\"");
        admin.token("RemoveMember", "queue", "600", "interfaces", "SIP/1003");
        admin.await("\"type\":\"removequeuemember\"", "\"msg\":\"Unable to remove interface: Not there\"");
        Harness.portal("action=queueMemberRemoved&queue=600", "Interface=SIP%2F1003");
        admin.token("QueueMemberStatus", "queue", "600", "interfaces", "SIP/1003", "status", "true");
        admin.await("\"type\":\"statuschanged\"", "\"Member\":\"SIP/1003\"", "\"msg\":\"Interface not found\"");
    }

    @Test
    public void queueMemberStatusPausesTheMember() throws Exception {
        admin.token("QueueMemberStatus", "queue", "500", "interfaces", "SIP/1001", "status", "true");
        Harness.action("ACTION QueuePause", "interface=SIP/1001", "queue=500", "paused=true");
        admin.await("\"type\":\"statuschanged\"", "\"Member\":\"SIP/1001\"", "\"msg\":\"Success\"", "\"status\":\"true\"");
        Harness.portal("action=queueMemberStatusChanged&queue=500&status=true", "message=Success", "Interface=SIP%2F1001");
        admin.token("QueueMemberStatus", "queue", "500", "interfaces", "SIP/1001", "status", "false");
        Harness.portal("action=queueMemberStatusChanged&queue=500&status=false", "Interface=SIP%2F1001");
    }

    @Test
    public void realtimeReportSendsQueueRowsThenStatusComplete() throws Exception {
        admin.token("GetRealtimereport", "extension", "1001", "typeRequest", "individual");
        admin.await("\"action\":\"QueueDetail\"", "\"queue\":\"500\"", "\"logged\":\"2\"", "\"ActionID\":\"individual\"");
        admin.await("\"action\":\"QueueDetailComplte\"");
        admin.await("\"action\":\"QueueParamEvent\"", "\"queue\":\"500\"", "\"strategy\":\"ringall\"");
        admin.await("\"action\":\"QueueMemberEvent\"", "\"queue\":\"500\"");
        admin.await("\"action\":\"QueueStatusCompleteEvent\"", "\"type\":\"individual\"");
        Harness.portal("action=queue&queue=500", "&li=2");
        Harness.portal("action=queueParam&queue=500");
        Harness.portal("action=queueMember&queue=500&member=1002", "location=Local/1002@from-queue/n");
    }
}
