package com.brinelin.server;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.QueueStatusAction;
import org.asteriskjava.manager.action.QueueSummaryAction;

/**
 * Requests the queue summary and the queue status of the Asterisk server at AsteriskIP. The rows
 * arrive as events and PBXEvent reports them; once the status is complete the admin clients are
 * told, for the page named by typeRequest (all, individual or the live agent page).
 */
public class GetRealTimeReportFromPBX extends Thread {

    private ManagerConnection managerConnection;
    String AsteriskIP;
    String Extension;
    String typeRequest;

    public GetRealTimeReportFromPBX(String AsteriskIP, String Extension, String typeRequest) {
        this.AsteriskIP = AsteriskIP;
        this.Extension = Extension;
        this.typeRequest = typeRequest;
    }

    @Override
    public void run() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction for real time report : " + typeRequest + " by Extension : " + Extension);
            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(AsteriskIP);
            // The action id is not "techupdate", so PBXEvent reports the summary completion.
            QueueSummaryAction queueSummaryAction = new QueueSummaryAction();
            queueSummaryAction.setActionId(typeRequest);
            managerConnection.sendEventGeneratingAction(queueSummaryAction);
            QueueStatusAction queueStatusAction = new QueueStatusAction();
            queueStatusAction.setActionId(typeRequest);
            managerConnection.sendEventGeneratingAction(queueStatusAction);
            SocketMainClass.LoggerClass.logging("INFO", "Queue status complete for real time report : " + typeRequest);
            SocketMainClass.notifyQueueStatusCompleteEvent(AsteriskIP, typeRequest);
        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server fail to give real time report for Extension : " + Extension + ". Error Message : " + ex.getMessage());
        }
    }
}
