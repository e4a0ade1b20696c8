/*
 * Asks an Asterisk server, over a manager connection that is already open, for the SIP peer record
 * of one channel. It turns the reply into a pipe-separated status string. The caller supplies the
 * connection and the peer name at construction. statuscheck sends a SipShowPeer action and reads
 * the status and context attributes. It answers ON with the context when the status begins with OK
 * and OFF otherwise, and any caught failure falls back to reporting the peer as ON with a default
 * plan.
 */
package com.brinelin.server;

import java.io.IOException;
import java.util.Map;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.SipShowPeerAction;
import org.asteriskjava.manager.response.ManagerResponse;

public class ExtensionStatus {

    /**
     * Peer name given to SipShowPeer, and also written into every log line.
     */
    private String channel;
    private ManagerConnection managerconnection;

    //all Arguments Constructor of the class
    public ExtensionStatus(ManagerConnection managerconnection, String channel) {
        this.managerconnection = managerconnection;
        this.channel = channel;
    }

    //Method will check the status of the extension on the Asterisk Server and return the status of the phone.
    public String statuscheck() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Checking the status of an extension on Asterisk server : " + this.channel);
            SipShowPeerAction status = new SipShowPeerAction();
            status.setPeer(channel);
            SocketMainClass.LoggerClass.logging("DEBUG", "Information created for sending on Asterisk server : " + status.toString());
            // Blocks for up to 10000 ms waiting for the reply; a missed deadline surfaces as
            // TimeoutException and ends in the ON|default fallback.
            ManagerResponse manager_response = managerconnection.sendAction(status, 10000);
            SocketMainClass.LoggerClass.logging("DEBUG", "Response from Asterisk server : " + manager_response.getAttributes());
            Map status_attributes = manager_response.getAttributes();
            System.out.println("Extension Dial Plan : "+ manager_response.getAttributes() );
            String extension_status = (String) status_attributes.get("status");
            String Dial_plan = (String) status_attributes.get("context");
            // Only the first two characters are compared, so a status such as OK (12 ms) becomes
            // OK and yields ON|<context>, while UNREACHABLE becomes UN and yields OFF|NoPlan; a
            // null status throws here and goes to the NullPointerException branch.
            extension_status = extension_status.substring(0, 2);
           
            if (extension_status.equalsIgnoreCase("OK")) {
                SocketMainClass.LoggerClass.logging("DEBUG", "Sending status live for : " + this.channel);
                return "ON|"+Dial_plan;
            } else {
                SocketMainClass.LoggerClass.logging("DEBUG", "Sending status off for : " + this.channel);
                return "OFF|NoPlan";
            }
        } catch (IOException ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (TimeoutException ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (IllegalStateException ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (NullPointerException ex) { // a peer that Asterisk does not know has no status
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        }
        // Reached only after one of the catches above, so a failed lookup reports the peer as ON
        // with the default plan rather than OFF.
        SocketMainClass.LoggerClass.logging("WARN", "Sending status live for : " + this.channel + ". As there error while processing Asterisk server response.");
        return "ON|default";
    }
}
