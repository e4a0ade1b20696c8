package com.brinelin.server;

import java.util.ArrayList;
import java.util.List;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.response.CommandResponse;
import org.asteriskjava.manager.response.ManagerResponse;

//--------------------------------------
// Originates calls and spy, barge, whisper and voicemail sessions on an Asterisk server
//--------------------------------------
public class OriginateCall extends Thread {

    private ManagerConnection managerConnection;
    String Exten;
    String extensionNumber;
    String Context;
    String CallRecordID;
    String AsteriskIP;
    String Channel;
    SocketMainClass jws;
    String extensionNumbertemp;

    /**
     * Context selects the mode: spy, voicemail, barge, whisper, or otherwise a normal originate
     * with Context as the dialplan context.
     */
    public OriginateCall(String AsteriskIP, String Extension, String Exten, String CustomChannel, String CustomContext) {
        this.Exten = Exten;
        this.extensionNumber = Extension;
        this.AsteriskIP = AsteriskIP; //-> Asterisk IP is provided by COnstructor 
        this.Channel = CustomChannel;
        this.Context = CustomContext;
    }

//------------------------------------------
    // Main Asterik Java API of called Originate
//------------------------------------------
    @Override
    public void run() {
        try {
            // The connection is looked up by Asterisk IP. If none is stored, or a call with no
            // channel comes from an unregistered extension, ValidateConnection tells the client
            // and no action is sent.
            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(AsteriskIP); //-> Applying Managed Connection on ASterisk we created in PBXConnection
            if (!ValidateConnection()) {
                return;
            }
                if (Context.equalsIgnoreCase("spy")) { //-> Checking Context if Spy is recieved
                   List<String> list = new ArrayList<String>();
                    CommandAction action = new CommandAction();
                    // The CLI command is built as one text line. cliArgument keeps each value a
                    // single token, so a value cannot add words or options to the command.
                    action.setCommand("channel originate " + cliArgument(Exten) + " application ChanSpy " + cliArgument(Channel)); //-> Spy Syntax of ChanSpy Asterisk Console
                    System.err.println("Action For Spy :" + action);
                    CommandResponse response = (CommandResponse) managerConnection.sendAction(action); //-> Sendng Command to the managedConnection
                    list = response.getResult(); // -> Reciving Response from the asterisk After finishing request of the Spy
                } else if (Context.equalsIgnoreCase("voicemail")) { // Reading Voice mail List
                    List<String> list = new ArrayList<String>();
                    CommandAction action = new CommandAction();
                    action.setCommand("channel originate " + cliArgument(Exten) + " application VoiceMailMain " + cliArgument(extensionNumber));
                    System.err.println("Action For Voice Mail Listen :" + action);
                    CommandResponse response = (CommandResponse) managerConnection.sendAction(action);
                    System.err.println("response For Voice Mail Listen :" + response);
                    list = response.getResult();
                } else if (Context.equalsIgnoreCase("barge")) { // Spying and Speaking together
                    List<String> list = new ArrayList<String>();
                    CommandAction action = new CommandAction();
                    // ChanSpy option B lets the spying side talk to both parties of the spied
                    // channel.
                    action.setCommand("channel originate " + cliArgument(Exten) + " application ChanSpy " + cliArgument(Channel) + ",B");
                    CommandResponse response = (CommandResponse) managerConnection.sendAction(action);
                    list = response.getResult();
                } else if (Context.equalsIgnoreCase("whisper")) { // Spying and Whispering Together
                    List<String> list = new ArrayList<String>();
                  CommandAction action = new CommandAction();
                    // ChanSpy option w lets the spying side talk only to the spied channel.
                    action.setCommand("channel originate " + cliArgument(Exten) + " application ChanSpy " + cliArgument(Channel) + ",w");
                    CommandResponse response = (CommandResponse) managerConnection.sendAction(action);
                    list = response.getResult();
                } 
                else 
                { // Dialing USer through Another Number
                    SocketMainClass.LoggerClass.logging("INFO", "Asterisk server recive an instruction to dail."); // User dailing a phone number.
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction to dail a number : " + Exten + " for Extension : " + extensionNumber + "."); // User dailing a phone number.
                    OriginateAction originateAction; // Defining Originate Action
                    originateAction = new OriginateAction(); //-> Creating new Originate Action
                    // A null or blank channel falls back to SIP/<extension>, e.g. extension " 101"
                    // gives "SIP/101".
                    if (Channel != null) {
                        Channel = Channel.trim(); //-> Removing surrounding whitespace from the Channel
                    }
                    if (Channel == null || Channel.equals("")) {
                        Channel = "SIP/" + extensionNumber.trim();
                    }
                    originateAction.setChannel(Channel);   // Setting Trimmed CHannel to Asterisk BOardCast
                    // An empty Context leaves the context unset on the originate.
                    if (!Context.equalsIgnoreCase("") && Context != null) { // IF Context is anytthing entered for making a call with different Context so here it will match 
                        originateAction.setContext(Context);
                    }
                    // The double-underscore prefix makes the variable inherited by channels this
                    // one creates. The backslash keeps the semicolon inside the header value.
                    originateAction.setVariable("__SIPADDHEADER51=Call-Info: <sip:203.0.113.10>\\;answer-after=0"); // Adds a Call-Info SIP header asking the phone to auto answer
                    originateAction.setExten(Exten);  // As Selected extension If Yours is 5000 then 5000 gets into Exten
                    originateAction.setCallerId(extensionNumber); // NUmbr that Receiver User Recive in Call Entry
                    originateAction.setPriority(1); // Dialplan priority to start at
                    // The 30000 ms originate timeout is also the time to wait for the manager
                    // response.
                    originateAction.setTimeout(30000); // Timeout for the USer
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server Information binded to send for calling : " + originateAction.toString() + ".");
                    ManagerResponse originateResponse = managerConnection.sendAction(originateAction, originateAction.getTimeout().longValue()) ; // Sending Origination Action to the API 
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server response after dailing a number : " + Exten + " for Extension : " + extensionNumber + ". Response : " + originateResponse.getMessage());  // Reponse From the Asterisk		
                    SocketMainClass.LoggerClass.logging("INFO", "Call made.");  // Call published by Asterisk
                }
        } catch (Exception ex) {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server fail to make an call for a number : " + Exten + " form Extension : " + extensionNumber + ". Error Message : " + ex.getMessage());
        } finally {
            try {
                this.finalize();
            } catch (Throwable ex) {
            }
        }
    }

    // A CLI command argument must stay a single token of the command line
    private static String cliArgument(String value) {
        // A null value passes through unchanged, and string concatenation then writes "null" into
        // the command.
        if (value == null) {
            return value;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Whitespace, control characters and double quotes are rejected. The exception reaches
            // the catch in run, so the failure is logged and no command is sent. An empty string
            // passes.
            if (Character.isWhitespace(c) || Character.isISOControl(c) || c == '"') {
                throw new IllegalArgumentException("Invalid character in command argument");
            }
        }
        return value;
    }

    /**
     * Returns false and notifies when there is no manager connection for the IP. Otherwise it
     * resolves a "default" or null Context from the extension status entry. With no channel, the
     * entry must contain "ON|" for the call to proceed.
     */
    private boolean ValidateConnection() {
        if (managerConnection == null) { 
            SocketMainClass.LoggerClass.logging("WARNING", "Connection With Asterisk Server is not available while click to call done by USER/Asterisk : " + extensionNumber + "/" + AsteriskIP);
            try {
                SocketMainClass.LoggerClass.logging("INFO", "Sending no Asterisk connection status. Asterisk IP :" + AsteriskIP);
                SocketMainClass.notifyDisconnect(extensionNumber, AsteriskIP);
                SocketMainClass.LoggerClass.logging("INFO", "Send no Asterisk connection status. Asterisk IP :" + AsteriskIP);
            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Cannot send no Asterisk connection notification while click to call done by USER/Asterisk : " + extensionNumber + "/" + AsteriskIP + ". Error Message : " + ex.getMessage());
            }
            return false;
        } else {
            SocketMainClass.LoggerClass.logging("INFO", "Connection With Asterisk Server is  available.");
            SocketMainClass.LoggerClass.logging("INFO", "Checking status of extension :" + extensionNumber + " on Asterisk server : " + AsteriskIP);
            String DefaultContext = SocketMainClass.ExtensionStatusRepositry.get(AsteriskIP + "/" + extensionNumber);
            // The text after the first '|' is the default context, so "ON|from-internal" gives
            // "from-internal". An entry without '|' is used whole. A missing entry throws here.
            DefaultContext = DefaultContext.substring(DefaultContext.indexOf('|') + 1);
            if (Context == null || Context.equalsIgnoreCase("default")) {
                Context = DefaultContext.trim();
            }
            if (Channel == null) {
                if (SocketMainClass.ExtensionStatusRepositry.get(AsteriskIP + "/" + extensionNumber).contains("ON|")) {
                    return true;
                }
                SocketMainClass.LoggerClass.logging("WARNING", "Extension (" + extensionNumber + ") is not registered on Asterisk server : " + AsteriskIP);
                SocketMainClass.LoggerClass.logging("INFO", " Sending Notification to user/AsteriskIP :" + extensionNumber + "/" + AsteriskIP + " for not register Extension ");
                SocketMainClass.notRegisteredExtension(extensionNumber, AsteriskIP);
                SocketMainClass.LoggerClass.logging("INFO", " Sent notification for not register Extension ");
                return false;
            }
            return true;
        }
    }
}
