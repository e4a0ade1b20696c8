/*
 * Pauses or unpauses one queue member on its own thread. run sends the pause action through the
 * manager connection stored for AsteriskIP, then passes the outcome first to
 * SocketMainClass.queueMemberStatusChange and then to the requesting client. Because the calls run
 * in that order, an exception in the first leaves the client without its statuschanged reply.
 * Every exception is only logged.
 */
package com.brinelin.server;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.QueuePauseAction;
import org.asteriskjava.manager.response.ManagerResponse;
import org.jwebsocket.api.WebSocketConnector;

/**
 * Pauses (status "true") or unpauses a queue member, then reports the manager's answer to the
 * portal and to the client that asked.
 */
public class ChangeQueueMemberStatus extends Thread {

    private ManagerConnection managerConnection;
    String AsteriskIP;
    String Queue;
    String Interface;
    String Status;
    WebSocketConnector Connector;

    public ChangeQueueMemberStatus(String AsteriskIP, String Queue, String Interface, String Status, WebSocketConnector connector) {
        this.AsteriskIP = AsteriskIP;
        this.Queue = Queue;
        this.Interface = Interface;
        this.Status = Status;
        this.Connector = connector;
    }

    @Override
    public void run() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction to Queue Member Status Change. Interface : " + Interface + ".For Queue : " + Queue + " Status : " + Status);
            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(AsteriskIP);
            Interface = Interface.trim();
            // Only "true", ignoring case and surrounding spaces, pauses: " TRUE " gives true,
            // while "1", "yes", "" or any other text gives false and unpauses.
            boolean paused = Boolean.parseBoolean(Status.trim());
            // The interface comes before the queue here, the reverse of the QueueAddAction
            // argument order.
            QueuePauseAction pauseInterface = new QueuePauseAction(Interface, Queue, paused);
            ManagerResponse queuePauseResponse = managerConnection.sendAction(pauseInterface);
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server queuePauseResponse : " + Interface + "  for Queue : " + Queue + ". Response : " + queuePauseResponse);
            String message = queuePauseResponse.getResponse().contentEquals("Success") ? "Success" : queuePauseResponse.getMessage();
            SocketMainClass.queueMemberStatusChange(Queue, AsteriskIP, paused, message, Interface);
            // The client gets the Status text as received, not the parsed boolean.
            SocketMainClass.customNotification(Connector, "statuschanged", Interface, Queue, message, Status);
        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server recive an instruction to Queue Member Status Change " + Interface + ". Error Message : " + ex.getMessage());
        }
    }
}
