/*
 * Runs one queue-add request on its own thread. run looks up the manager connection that
 * SocketMainClass keeps for AsteriskIP, sends the add for the trimmed interface, and sends the
 * outcome back to the requesting connector. Any exception, whether from the lookup, the send or
 * the notification, is only logged, and the client then gets no reply.
 */
package com.brinelin.server;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.QueueAddAction;
import org.asteriskjava.manager.response.ManagerResponse;
import org.jwebsocket.api.WebSocketConnector;

/**
 * Adds an interface to a queue and tells the client that asked "Success" or the manager's message.
 */
public class AddMemberToQueue extends Thread {

    private ManagerConnection managerConnection;
    String AsteriskIP;
    String Queue;
    String Interface;
    WebSocketConnector Connector;

    public AddMemberToQueue(String AsteriskIP, String Queue, String Interface, WebSocketConnector connector) {
        this.AsteriskIP = AsteriskIP;
        this.Queue = Queue;
        this.Interface = Interface;
        this.Connector = connector;
    }

    @Override
    public void run() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction to Add Queue Member. Interface : " + Interface + ".For Queue : " + Queue);
            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(AsteriskIP);
            // The trimmed value replaces the field, so the action, the notification and the error
            // log all use it. Queue is sent as given.
            Interface = Interface.trim();
            ManagerResponse queueAddResponse = managerConnection.sendAction(new QueueAddAction(Queue, Interface));
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server queueAddResponse : " + Interface + "  for Queue : " + Queue + ". Response : " + queueAddResponse);
            // Only a response of exactly "Success" reports Success. Any other response passes on
            // the manager's own message text instead.
            String message = queueAddResponse.getResponse().contentEquals("Success") ? "Success" : queueAddResponse.getMessage();
            SocketMainClass.customNotification(Connector, "addqueuemember", Interface, Queue, message, null);
        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server recive an instruction to Add Queue Member " + Interface + ". Error Message : " + ex.getMessage());
        }
    }
}
