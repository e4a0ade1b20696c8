/*
 * Hangs up one active call on a given Asterisk server from its own thread. The constructor stores
 * the server IP, the extension and the call unique ID. run looks up the shared manager connection
 * for that IP and checks that it is present. It then finds the call by unique ID in the shared
 * current-call map and sends a HangupAction on the channel held in that call record. A missing
 * connection triggers a disconnect notification, an unknown unique ID is only logged, and any
 * exception is logged rather than propagated.
 */
package com.brinelin.server;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.HangupAction;
import org.asteriskjava.manager.response.ManagerResponse;

public class HangupCall extends Thread {

    String extensionNumber;
    /**
     * Key into SocketMainClass.CurrentPBXCall, and also reused as the AMI action ID of the hangup
     * request.
     */
    String CallUniqueID;
    String SynapseIP;
    private ManagerConnection managerConnection;

    public HangupCall(String SynapseIP, String Extension, String CallUniqueID) {
        this.extensionNumber = Extension; 
        this.SynapseIP = SynapseIP;
        this.CallUniqueID = CallUniqueID;
    }

    public void run() {
        try {
            SocketMainClass.LoggerClass.logging("INFO", "Asterisk server recive an instruction to Hangup an call .");
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction to Hangup an call for extension : " + this.extensionNumber + ".");
            
            // Read when the thread runs rather than in the constructor, so it reflects the
            // repository at that moment; a null result means no connection is held for this IP.
            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(this.SynapseIP);
           
            if (ValidateConnection()) {
                
                 if (SocketMainClass.CurrentPBXCall.containsKey(this.CallUniqueID)) {
                    
                    String [] data = SocketMainClass.CurrentPBXCall.get(this.CallUniqueID);
                    HangupAction hangupAction = new HangupAction();
                    // Index 3 of the stored call record is the channel name that gets hung up.
                    hangupAction.setChannel(data[3]);
                    hangupAction.setActionId(this.CallUniqueID);
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server Information binded to send for calling : " + hangupAction.toString() + ".");
                    // Waits up to 31000 ms for the reply; a timeout or I/O error lands in the
                    // catch below and is only logged.
                    ManagerResponse hangResponse = managerConnection.sendAction(hangupAction, 31000);
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server response after Hangup an call for extension " + this.extensionNumber + ". Response : " + hangResponse.getMessage());
                    SocketMainClass.LoggerClass.logging("INFO", "Call hangup.");
                }else{
                      SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server doesn't have call information for hangup call using UniqueID: "+this.CallUniqueID+",for Extension :  " + this.extensionNumber + ".");
                     
                 }
            }

        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server fail to HangUP call for Extension : " + this.extensionNumber + ". Error Message : " + ex.getMessage());
        } finally {
            try {
                this.finalize();
            } catch (Throwable ex) {
            }

        }
    }

  

    /**
     * Returns false when no connection was found, after passing this extension and server to
     * SocketMainClass.notifyDisconnect; a failure while notifying is logged and still returns
     * false.
     */
    private boolean ValidateConnection() {
        if (managerConnection == null) {

            SocketMainClass.LoggerClass.logging("WARNING", "Connection With Asterisk Server is not available while click to call done by USER/Asterisk : " + this.extensionNumber + "/" + this.SynapseIP);
            try {
                SocketMainClass.LoggerClass.logging("INFO", "Sending no Asterisk connection status.Asterisk IP :" + this.SynapseIP);
                SocketMainClass.notifyDisconnect(this.extensionNumber, this.SynapseIP);
                SocketMainClass.LoggerClass.logging("INFO", "Send no Asterisk connection status. Asterisk IP :" + this.SynapseIP);
            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Cannot send no Asterisk connection notification while click to call done by USER/Asterisk : " + this.extensionNumber+ "/"+this.SynapseIP+". Error Message : " + ex.getMessage());
            }
            return false;
        }
        SocketMainClass.LoggerClass.logging("INFO", "Connection With Asterisk Server is  available.");
        return true;

    }
}
