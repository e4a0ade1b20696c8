/*
 * Bridges two existing channels on the Asterisk server at AsteriskIP from a thread of its own. run
 * takes the stored manager connection, sends one bridge action with the source channel first, and
 * logs the result. The requesting client is not notified either way, and a failure shows only in
 * the ERROR log.
 */
package com.brinelin.server;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.BridgeAction;
import org.asteriskjava.manager.response.ManagerResponse;
import org.jwebsocket.api.WebSocketConnector;

/**
 * Answers a call by bridging the caller's channel with the agent's channel.
 */
public class AnswerCall extends Thread {

    private ManagerConnection managerConnection;
    String AsteriskIP;
    String SourceChannel;
    String DestinationChannel;
    WebSocketConnector Connector;

    public AnswerCall(String AsteriskIP, String SourceChannel, String DestinationChannel, WebSocketConnector connector) {
        this.AsteriskIP = AsteriskIP;
        this.SourceChannel = SourceChannel;
        this.DestinationChannel = DestinationChannel;
        this.Connector = connector;
    }

    @Override
    public void run() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction to Answer call. Channel : " + SourceChannel + " with : " + DestinationChannel);
            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(AsteriskIP);
            // The response is not checked, so a refused bridge is logged at INFO with the
            // manager's Response and Message just like a successful one.
            ManagerResponse bridgeResponse = managerConnection.sendAction(new BridgeAction(SourceChannel, DestinationChannel));
            SocketMainClass.LoggerClass.logging("INFO", "Call answered. Channel : " + SourceChannel + " with : " + DestinationChannel + ". Response : " + bridgeResponse.getResponse() + " " + bridgeResponse.getMessage());
        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server fail to Answer call for Channel : " + SourceChannel + ". Error Message : " + ex.getMessage());
        }
    }
}
