/*
 * Redirects a live Asterisk call to another extension on a background thread. run() checks that
 * the target is a single token and takes the manager connection for the server IP from a shared
 * repository. It then asks the server about the target as a SIP peer, an IAX2 peer and a PJSIP
 * endpoint in that order, stopping at the first answer whose text lacks "not found". It reads the
 * target's dialplan context from that answer, looks up the call's channel in the shared
 * current-call map by unique ID, and sends a Redirect action. Each outcome, including an
 * exception, ends in a log entry rather than a thrown error.
 */
package com.brinelin.server;

import java.util.ArrayList;
import java.util.List;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.CommandAction;
import org.asteriskjava.manager.action.RedirectAction;
import org.asteriskjava.manager.response.CommandResponse;
import org.asteriskjava.manager.response.ManagerResponse;

public class TransferCall extends Thread
{

    private ManagerConnection managerConnection;
    /**
     * Context is not set by the constructor; run() fills it from the peer lookup output before
     * building the redirect.
     */
    String extensionNumber, CallUniqueID, AsteriskIP, TransferTo, ChannelType, Context;

    /**
     * Extension only appears in log and console output; CallUniqueID must be a key of the
     * current-call map for the redirect to be sent.
     */
    public TransferCall(String AsteriskIP, String Extension, String CallUniqueID, String TransferTo, String ChannelType)
    {
        this.extensionNumber = Extension;
        this.AsteriskIP = AsteriskIP;
        this.CallUniqueID = CallUniqueID;
        this.TransferTo = TransferTo;
        this.ChannelType = ChannelType;
    }

    @Override
    public void run()
    {
        try
        {
            CommandAction action = new CommandAction();
            CommandResponse response;
            List<String> list = new ArrayList<String>();
            // Replaced by the split result once the context line is found; if no line matches,
            // peers[1] stays null and reading it throws into the catch below.
            String[] peers = new String[100];
            // Marker for the context line in SIP and IAX2 output; the PJSIP branch switches it to
            // lowercase before its command runs.
            String variableContext = "Context : ";

            // TransferTo is appended to CLI command text below, so a value with spaces or control
            // characters would add words to the command; such values are rejected before any
            // server call.
            if (!isSingleToken(TransferTo))
            {
                System.err.println("No Extension Found");
                SocketMainClass.LoggerClass.logging("ERROR", "No Such Extension Found On Asterisk While Transfer : " + TransferTo);
                return;
            }

            managerConnection = SocketMainClass.ManagerConnectionRepositry.get(AsteriskIP);

            boolean isFound = false;
            boolean flag = true;

            // Runs an Asterisk CLI command through the manager Command action; the result is the
            // output as a list of lines.
            action.setCommand("sip show peer " + TransferTo);
            response = (CommandResponse) managerConnection.sendAction(action);
            System.err.println("SIP Result : " + response.getResult().toString());

            // The line list is joined by toString, so "not found" in any line counts as a miss.
            if (response.getResult().toString().contains("not found"))
                isFound = false;
            else
                isFound = true;

            System.out.println("SIP the value is : " + isFound);

            if (isFound)
            {
                flag = true;
                list = response.getResult();
            }
            else
                flag = false;

            if (!isFound)
            {
                action.setCommand("iax2 show peer " + TransferTo);
                response = (CommandResponse) managerConnection.sendAction(action);
                System.err.println("IAX2 Result : " + response.getResult().toString());
                isFound = (response.getResult().toString().indexOf("not found") == -1) ? true : false;
                System.out.println("iax2 the value is : " + isFound);

                if (isFound)
                {
                    flag = true;
                    list = response.getResult();
                }
                else
                    flag = false;
            }

            if (!isFound)
            {
                // PJSIP output labels the field in lowercase, so the marker must change here or no
                // line would match below.
                variableContext = "context : ";
                action.setCommand("pjsip show endpoint " + TransferTo);
                response = (CommandResponse) managerConnection.sendAction(action);
                System.err.println("PJSIP Result : " + response.getResult().toString());
                isFound = (response.getResult().toString().indexOf("not found") == -1) ? true : false;
                System.out.println("pjsip the value is : " + isFound);

                if (isFound)
                {
                    flag = true;
                    list = response.getResult();
                }
                else
                    flag = false;
            }

            System.err.println("Before Transfering Call is Found Value : " + isFound);

            if (isFound)
            {
                // find the line holding the peer's context
                for (int i = 0; i < list.size(); i++)
                {
                    // Runs of two or more whitespace characters collapse to one space, so padded
                    // output like "Context      : default" matches "Context : ". Lines are
                    // rewritten in place, only up to the matching one.
                    list.set(i, list.get(i).replaceAll("\\s{2,}", " ").trim());
                    if (list.get(i).toString().contains(variableContext))
                    {
                        // Text after the marker lands in element 1: "Context : default" splits
                        // into "" and "default".
                        peers = list.get(i).toString().split(variableContext);
                        break;
                    }
                    System.out.println(list.get(i));
                }

                Context = peers[1].toString().trim();
                System.err.println(">>>>>>>>>>>" + Context);

                System.err.println(">>>>>>>>>>>" + Context);

                System.err.println("Data : " + SocketMainClass.CurrentPBXCall.get(CallUniqueID));
                SocketMainClass.LoggerClass.logging("INFO", "Asterisk server recive an instruction to Transfer an call .");
                SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server recive an instruction to Transfer an call for extension : " + this.extensionNumber + ".");

                // Without an entry for the unique ID there is no channel to move, so only a debug
                // line is logged.
                if (SocketMainClass.CurrentPBXCall.containsKey(this.CallUniqueID))
                {
                    String data[] = SocketMainClass.CurrentPBXCall.get(this.CallUniqueID);
                    RedirectAction redirectAction = new RedirectAction();
                    ManagerResponse transferResponse;

                    redirectAction.setActionId(this.CallUniqueID);
                    redirectAction.setContext(Context);
                    // Element 3 of the stored call data is the channel that gets moved.
                    redirectAction.setChannel(data[3]);

                    System.err.println("extensionNumber : " + this.extensionNumber);
                    System.err.println("AsteriskIP : " + this.AsteriskIP);
                    System.err.println("CallUniqueID : " + this.CallUniqueID);
                    System.err.println("TransferTo Number : " + this.TransferTo);
                    System.err.println("Context Of : " + this.TransferTo + " : " + Context);
                    System.err.println("Channel : " + data[3]);

                    redirectAction.setExten(TransferTo);
                    // Priority 1 makes the call enter the target extension at its first dialplan
                    // step within the found context.
                    redirectAction.setPriority(1);
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server Information binded to send for calling : " + redirectAction.toString() + ".");
                    // Blocks this thread up to 31000 ms for the server's reply.
                    transferResponse = managerConnection.sendAction(redirectAction, 31000);
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server response after Transfer an call for extension " + this.extensionNumber + ". Response : " + transferResponse.getMessage());
                    SocketMainClass.LoggerClass.logging("INFO", "Call hangup.");
                }
                else
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk server doesn't have call information for Transfer call using UniqueID: " + this.CallUniqueID + ",for Extension :  " + this.extensionNumber + ".");
            }
            else
            {
                System.err.println("No Extension Found");
                SocketMainClass.LoggerClass.logging("ERROR", "No Such Extension Found On Asterisk While Transfer : " + TransferTo);
            }
        }
        catch (Exception ex)
        {
            SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server fail to HangUP call for Extension : " + this.extensionNumber + ". Error Message : " + ex.getMessage());
        }
        finally
        {
            try
            {
                this.finalize();
            }
            catch (Throwable ex)
            {
            }
        }
    }

    /**
     * True only for a non-empty string with no whitespace or ISO control characters: "1002"
     * passes, while "10 02", "" and null fail.
     */
    private static boolean isSingleToken(String value)
    {
        if (value == null || value.isEmpty())
            return false;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c))
                return false;
        }
        return true;
    }
}
