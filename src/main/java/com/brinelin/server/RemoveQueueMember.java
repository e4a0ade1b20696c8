/*
 * Removes one member interface from an Asterisk queue, using the Manager connection stored for the
 * given Asterisk IP. It then reports the outcome to the requesting WebSocket connector through
 * SocketMainClass.
 */
package com.brinelin.server;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.QueueRemoveAction;
import org.asteriskjava.manager.response.ManagerResponse;
import org.jwebsocket.api.WebSocketConnector;

class RemoveQueueMember {

    private ManagerConnection managerConnection;
    String AsteriskIP;
    String Queue;
    String Interface;
    WebSocketConnector Connector;

    public RemoveQueueMember(String AsteriskIP, String Queue, String Interface, WebSocketConnector connector) {
        this.AsteriskIP=AsteriskIP;
        this.Queue=Queue;
        this.Interface=Interface;
        this.Connector=connector;
    }

  /**
   * This is not Thread.start: the class does not extend Thread, so the work runs synchronously on
   * the caller's thread. If no connection is stored for AsteriskIP, sendAction throws a
   * NullPointerException that is only logged, and the connector gets no notification.
   */
  void start() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction to Remove Queue. Interface : " + Interface + ".For Queue : " + Queue);
            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(AsteriskIP);
                // The trimmed interface is used both in the action and in both notifications.
                Interface = Interface.trim();
                QueueRemoveAction removeInterface = new QueueRemoveAction();
                removeInterface.setInterface(Interface);
                removeInterface.setQueue(Queue);
                ManagerResponse queueRemoveResponse = managerConnection.sendAction(removeInterface);
                SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server queueRemoveResponse : " + Interface + "  for Queue : " + Queue + ". Response : " + queueRemoveResponse);
                SocketMainClass.LoggerClass.logging("INFO", "Member Removed Done.");
                // This is a case-sensitive exact match. Any other response passes the server's
                // message text to both notifications instead of "Success".
                if(queueRemoveResponse.getResponse().contentEquals("Success"))
                {
                  SocketMainClass.queueMemberRemoved(Queue, AsteriskIP,"Success",Interface,Connector);
                  SocketMainClass.customNotification(Connector,"removequeuemember",Interface,Queue,"Success",null);
                }
                else
                {
                  SocketMainClass.queueMemberRemoved(Queue, AsteriskIP,queueRemoveResponse.getMessage(),Interface,Connector);
                  SocketMainClass.customNotification(Connector,"removequeuemember",Interface,Queue,queueRemoveResponse.getMessage(),null);
                }
             } 
        
        catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server recive an instruction to Queue Member Status Change " + Interface + ". Error Message : " + ex.getMessage());
        }
  }
}
