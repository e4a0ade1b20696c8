/*
 * Turns Asterisk manager events into call notifications through static methods of SocketMainClass,
 * tagging each one with this listener's server ip. Dial, agent-called, bridge, hangup and CDR
 * events each work out an extension, a phone number and a direction from channel names, caller ids
 * and number lengths. The shared map SocketMainClass.CurrentSynapseCall, keyed by the call's
 * unique id, links these steps. A dial-begin or agent-called event writes the entry, bridge events
 * read it to send answering notices, and the CDR event removes it. A bridge event therefore only
 * produces a notice when it follows a recorded dial for the same unique id.
 */
package com.brinelin.server;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.AgentCalledEvent;
import org.asteriskjava.manager.event.BridgeEnterEvent;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.CdrEvent;
import org.asteriskjava.manager.event.ConnectEvent;
import org.asteriskjava.manager.event.DialBeginEvent;
import org.asteriskjava.manager.event.DialEvent;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.ManagerEvent;

public class SynapseEvent implements ManagerEventListener {

    /**
     * ip is passed as an argument to every notify call below, so the receiving side can tell which
     * server the event came from.
     */
    String ip;
    private String dbUserName;
    private String dbPassword;
    private String dbName;

    /**
     * Copies the four settings once, at construction; later changes to the configuration object
     * are not seen by this listener.
     */
    public SynapseEvent(SynapseConfiguration sc) {
        this.ip = sc.getIp();
        this.dbName = sc.getDbName();
        this.dbPassword = sc.getDbPassword();
        this.dbUserName = sc.getDbUserName();
    }

    /**
     * Leaves every field null, so notifications from an instance built this way carry a null ip.
     */
    public SynapseEvent() {

    }

    /**
     * The type checks are separate ifs, not else-ifs, so an event object that is an instance of
     * more than one listed type runs every matching block in this order.
     */
    @Override
    public void onManagerEvent(ManagerEvent event) {

        if (event instanceof AgentCalledEvent) {
            boolean flag = true;
            AgentCalledEvent agent_event = (AgentCalledEvent) event;

            // validation() returns "0" (compared case-insensitively) when the date check passes.
            // Here any other result only prints a message; the call below is still recorded and
            // notified.
            String result = SocketMainClass.validation();
            if (!result.equalsIgnoreCase("0")) {
                System.err.println("Value Of Date Validation variable is Flase Now");
                flag = false;
            }

            System.out.println("AgentCalled Event :" + agent_event);
            // Takes the text between the first "/" and the first "-" of the destination channel,
            // e.g. "SIP/1001-0000002a" gives "1001". A channel without "-" makes substring throw,
            // and only IOException is caught in this block, so that exception leaves
            // onManagerEvent.
            String Extension = agent_event.getDestinationChannel().substring(agent_event.getDestinationChannel().indexOf("/") + 1, agent_event.getDestinationChannel().indexOf("-"));
            String PhoneNumber = agent_event.getCallerIdNum();
            String Direction = "inbound";
            String TransferHangupCahnnel = agent_event.getDestinationChannel();

            try {
                // Record layout shared with the bridge and CDR handlers: index 0 phone number, 1
                // extension, 2 direction, 3 channel. A second event with the same unique id
                // replaces the earlier record.
                SocketMainClass.CurrentSynapseCall.put(agent_event.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, TransferHangupCahnnel});
                SocketMainClass.notifyCall(PhoneNumber, Extension, agent_event.getUniqueId(), ip, Direction);
            } catch (IOException ex) {
                System.out.println("Error in Notifycall  " + ex.getMessage());

            }
        }

        // Dial-begin events are only logged here; call detection is done in the DialEvent block
        // below.
        if (event instanceof DialBeginEvent) {
            DialBeginEvent dial_begin = (DialBeginEvent) event;
            SocketMainClass.LoggerClass.logging("ERROR", "Dial Begin Event : " + dial_begin);
            System.out.println("Dial Begin Event :" + dial_begin);

        }
        if (event instanceof DialEvent) {

            // Becomes false when date validation fails; then only a validation notice is sent instead of the call.
            boolean flag = true;
            DialEvent dial_event = (DialEvent) event;

            // Function declare in SocketMainClass file for validation of date check.
            String result = SocketMainClass.validation();
            if (!result.equalsIgnoreCase("0")) {
                System.err.println("Value Of Date Validation variable is Flase Now");

                flag = false;
            }

            SocketMainClass.LoggerClass.logging("ERROR", "DialEvent Event : " + dial_event);
            System.out.println("Dial Event :" + dial_event);

            // Only the "Begin" sub-event is acted on; other sub-events reach no further than the
            // log lines above.
            if (dial_event.getSubEvent().equals("Begin")) {
                // The dial string is reduced to a bare number: a "@domain" suffix is cut off, and
                // a string still holding "/" is replaced by the number part of the destination
                // channel.
                String DialedNumber = dial_event.getDialString();
                String CallerIdNum = null;
                if (DialedNumber.contains("@")) {
                    DialedNumber = DialedNumber.substring(0, DialedNumber.indexOf("@"));
                }

                if (DialedNumber.contains("/")) {
                    DialedNumber = dial_event.getDestination().substring(dial_event.getDestination().indexOf("/") + 1, dial_event.getDestination().indexOf("-"));
                }

                // A short dialed number (under 6 characters) is treated as an internal target, so
                // the event's caller id is taken as the other party. For longer numbers
                // CallerIdNum stays null and the fallback below applies.
                if (DialedNumber.length() < 6) {
                    CallerIdNum = dial_event.getCallerIdNum();
                }

                // Also reached when a short dial has no caller id. The calling extension is then
                // cut from the originating channel, e.g. "SIP/1002-00000010" gives "1002".
                if (CallerIdNum == null) {
                    CallerIdNum = dial_event.getChannel().substring(dial_event.getChannel().indexOf("/") + 1, dial_event.getChannel().indexOf("-"));
                }

                String Extension;
                String PhoneNumber;
                String Direction;
                String TransferHangupCahnnel;

                // The shorter number is taken as the extension. Dial "1001" with caller id
                // "9876543210": 4 < 10, so the call is inbound to 1001. Dial "9876543210@trunk":
                // it becomes "9876543210", CallerIdNum comes from channel "SIP/1001-…" as "1001",
                // and 10 >= 4 makes it outbound from 1001.
                if (DialedNumber.length() < CallerIdNum.length()) {
                    Extension = DialedNumber;
                    PhoneNumber = CallerIdNum;
                    Direction = "inbound";
                    TransferHangupCahnnel = dial_event.getSrc();
                } else {
                    Extension = CallerIdNum;
                    if (DialedNumber.contains("@")) {
                        if (dial_event.getDialString().contains("/")) {
                            DialedNumber = dial_event.getDialString().substring(0, dial_event.getDialString().indexOf("/"));
                        } else {
                            DialedNumber = dial_event.getDestination().substring(dial_event.getDestination().indexOf("/") + 1, dial_event.getDestination().indexOf("-"));
                        }

                    }

                    PhoneNumber = DialedNumber;
                    Direction = "outbound";
                    TransferHangupCahnnel = dial_event.getDestination();
                }
                System.err.println("Dial Event : " + "Extension : " + Extension + " PhoneNumber : " + PhoneNumber);

                SocketMainClass.LoggerClass.logging("DEBUG", "Sending information to  Asterisk Connector for " + Direction + " call.Data : Caller ID Number = " + PhoneNumber + " Extension :  " + Extension);
                // When date validation failed, only notifyValidation is sent, and nothing is put
                // in CurrentSynapseCall. Later bridge events for this id therefore send no
                // answering notice.
                if (!flag) {
                    try {
                        SocketMainClass.notifyValidation(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction);
                    } catch (IOException ex) {
                        Logger.getLogger(SynapseEvent.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    try {
                        // Both numbers under 5 characters means extension-to-extension. The
                        // direction becomes "internal" and is stored that way, and notifyCall is
                        // sent twice with the roles swapped so each side is notified as the
                        // extension.
                        if (PhoneNumber.length() < 5 && Extension.length() < 5) {

                            Direction = "internal";
                            SocketMainClass.CurrentSynapseCall.put(dial_event.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, TransferHangupCahnnel});
                            SocketMainClass.notifyCall(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction);
                            SocketMainClass.notifyCall(Extension, PhoneNumber, dial_event.getUniqueId(), ip, Direction);
                        } else {
                            SocketMainClass.CurrentSynapseCall.put(dial_event.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, TransferHangupCahnnel});
                            SocketMainClass.notifyCall(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction);
                        }
                    } catch (IOException ex) {
                        // The record was already put in the map before notifyCall failed, so later
                        // bridge and CDR handling still see it.
                        System.out.println("Error in Notifycall  " + ex.getMessage());
                    }
                }
            }

        }

        if (event instanceof BridgeEnterEvent) {

            try {
                BridgeEnterEvent BridgeEnter = (BridgeEnterEvent) event;
                SocketMainClass.LoggerClass.logging("ERROR", "BridgeEnter Event : " + BridgeEnter);
                System.err.println("Bridge BridgeEnter : " + BridgeEnter);

                // Answering is only reported for calls recorded earlier by the dial or
                // agent-called handlers; unknown unique ids are ignored.
                if (SocketMainClass.CurrentSynapseCall.containsKey(BridgeEnter.getUniqueId())) {
                    String[] data = SocketMainClass.CurrentSynapseCall.get(BridgeEnter.getUniqueId());
                    String PhoneNumber = data[0];
                    String Extension = data[1];
                    String Direction = data[2];
                    System.out.println("Phone Number : " + PhoneNumber);
                    System.out.println("Extension Number : " + Extension);
                    System.out.println("Phone Direction : " + Direction);
                    // The stored direction is reused here. A pair of short numbers gets two
                    // answering notices with swapped roles, as in the dial handler.
                    if (PhoneNumber.length() < 5 && Extension.length() < 5) {

                        SocketMainClass.notifyAnswering(PhoneNumber, Extension, Direction, BridgeEnter.getUniqueId(), ip);
                        SocketMainClass.notifyAnswering(Extension, PhoneNumber, Direction, BridgeEnter.getUniqueId(), ip);
                    } else {
                        SocketMainClass.notifyAnswering(PhoneNumber, Extension, Direction, BridgeEnter.getUniqueId(), ip);
                    }

                }

            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send call detail information to  Asterisk connector for outbound call. Error Message : " + ex.getMessage());
            }

        }

        if (event instanceof BridgeEvent) {

            try {
                BridgeEvent bridgeEvent = (BridgeEvent) event;
                System.err.println("Bridge Link : " + bridgeEvent);

                // Only the "Link" state counts as answered. The lookup uses the first unique id of
                // the bridge, which is the id the dial handler stored under. getBridgeState()
                // returning null would throw and land in the catch below.
                if (SocketMainClass.CurrentSynapseCall.containsKey(bridgeEvent.getUniqueId1())
                        && bridgeEvent.getBridgeState().equalsIgnoreCase("Link")) {
                    String[] data = SocketMainClass.CurrentSynapseCall.get(bridgeEvent.getUniqueId1());
                    String PhoneNumber = data[0];
                    String Extension = data[1];
                    String Direction = data[2];
                    if (Direction.equalsIgnoreCase("inbound")) {
                        // For inbound calls the answering party may differ from the dialed one,
                        // for example when a group rings several phones. The extension is
                        // therefore re-read from the second bridged channel, e.g.
                        // "SIP/1003-0000001b" gives "1003".
                        Extension = bridgeEvent.getChannel2().substring(bridgeEvent.getChannel2().indexOf("/") + 1, bridgeEvent.getChannel2().indexOf("-"));

                    }
                    if (PhoneNumber.length() < 5 && Extension.length() < 5) {

                        Direction = "internal";
                        SocketMainClass.notifyAnswering(PhoneNumber, Extension, Direction, bridgeEvent.getUniqueId1(), ip);
                        SocketMainClass.notifyAnswering(Extension, PhoneNumber, Direction, bridgeEvent.getUniqueId1(), ip);
                    } else {
                        SocketMainClass.notifyAnswering(PhoneNumber, Extension, Direction, bridgeEvent.getUniqueId1(), ip);
                    }

                }

            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send call detail information to  Asterisk connector for outbound call. Error Message : " + ex.getMessage());
            }

        }

        if (event instanceof HangupEvent) {
            try {
                HangupEvent hangupEvent = (HangupEvent) event;

                System.out.println("Hangup Event :");
                // Only hangups whose cause value is 26 are reported; every other hangup is
                // ignored. This handler does not read or remove the CurrentSynapseCall entry.
                if (hangupEvent.getCause().toString().equalsIgnoreCase("26")) {
                    String PhoneNumber = "PickUp By Other";
                    // The placeholder text is overwritten at once by the connected-line number. If
                    // that number is null, the length check below throws and the catch logs the
                    // error.
                    PhoneNumber = hangupEvent.getConnectedLineNum();
                    String Extension = hangupEvent.getChannel().substring(hangupEvent.getChannel().indexOf("/") + 1, hangupEvent.getChannel().indexOf("-"));
                    String Direction = "inbound";
                    System.out.println("Hangup Event Notofy :" + Extension);
                    if (PhoneNumber.length() < 5 && Extension.length() < 5) {

                        Direction = "internal";
                        SocketMainClass.notifyHangup(PhoneNumber, Extension, Direction, hangupEvent.getUniqueId(), ip);
                        SocketMainClass.notifyHangup(Extension, PhoneNumber, Direction, hangupEvent.getUniqueId(), ip);
                    } else {
                        SocketMainClass.notifyHangup(PhoneNumber, Extension, Direction, hangupEvent.getUniqueId(), ip);
                    }

                }

            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send call detail information to  Asterisk connector for outbound call. Error Message : " + ex.getMessage());
            }

        }

        if (event instanceof CdrEvent) {
            CdrEvent cdr = (CdrEvent) event;
            SocketMainClass.LoggerClass.logging("DEBUG", "CDR Event occured of Asterisk server.CDR : " + cdr.toString());

            SocketMainClass.validation();

            System.out.println("CDR EVENT : " + cdr.toString());
            try {

                // CDRs whose last application is "restcdr" are skipped entirely.
                if (!cdr.getLastApplication().equalsIgnoreCase("restcdr")) {
                    String SourceNumer = cdr.getSrc();
                    String Destination = cdr.getDestination();
                    String callerid = cdr.getCallerId();
                    // A caller id with a space is treated as quoted-name form, and only the name
                    // is kept: "\"Front Desk\" <1001>" gives "Front Desk". A spaced caller id
                    // without the "\" <" pattern throws, and the outer catch drops the whole CDR.
                    if (callerid.contains(" ")) {
                        callerid = cdr.getCallerId().substring(cdr.getCallerId().indexOf("\"") + 1, cdr.getCallerId().indexOf("\" <"));
                    }

                    // callDuration holds the disposition text, not a length. Only "ANSWERED" calls
                    // report billable seconds; every other disposition reports 0.
                    String callDuration = cdr.getDisposition().toString().trim();

                    int Duration;
                    if (callDuration.equalsIgnoreCase("ANSWERED")) {
                        Duration = cdr.getBillableSeconds();
                        System.err.println("Disposition Answer Finds......");
                    } else {
                        Duration = 0;
                        System.err.println("Disposition Not Answer Finds......");
                    }

                    if (SourceNumer != null) {
                        System.out.println("Source Number : " + SourceNumer);
                        // A source of "s" is a dialplan start extension rather than a number, so
                        // it is replaced by the number taken from the channel name. The same is
                        // done for the destination below.
                        if (SourceNumer.equals("s")) {
                            SourceNumer = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                        }
                    }

                    if (Destination != null) {
                        if (Destination.equals("s")) {
                            Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                        }
                    }

                    String Direction;
                    String Extension;
                    String PhoneNumber;
                    // Direction is decided by the first matching rule, in this order: MeetMe is
                    // outbound; Queue is inbound; the contexts ext-group, ext-local and
                    // from-did-direct are inbound; then number lengths decide. These values are
                    // capitalized, unlike the lowercase ones from live events.
                    if (cdr.getLastApplication().equalsIgnoreCase("MeetMe")) {
                        Direction = "Outbound";
                        SourceNumer = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                        Extension = SourceNumer;
                        PhoneNumber = cdr.getSrc();

                    } else if (cdr.getLastApplication().equalsIgnoreCase("Queue")) {
                        Direction = "Inbound";
                        Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                        Extension = Destination;
                        PhoneNumber = cdr.getSrc();
                        // Local queue-member channels can keep an "@context" part.
                        // "Local/1001@from-queue-0001;1" cuts to "1001@from" at the first "-", and
                        // this trims it to "1001".
                        if (Destination.contains("@")) {
                            Extension = Extension.substring(0, Extension.indexOf("@"));
                        }
                    } else if (cdr.getDestinationContext().equalsIgnoreCase("ext-group")) {
                        Direction = "Inbound";
                        Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                        Extension = Destination;
                        PhoneNumber = cdr.getSrc();
                    } else if (cdr.getDestinationContext().equalsIgnoreCase("ext-local")) {
                        Direction = "Inbound";
                        Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                        Extension = Destination;
                        PhoneNumber = cdr.getSrc();
                    } else if (cdr.getDestinationContext().equalsIgnoreCase("from-did-direct")) {
                        Direction = "Inbound";
                        Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                        Extension = Destination;
                        PhoneNumber = cdr.getSrc();
                    } else if (SourceNumer.length() == Destination.length()) {
                        Direction = "Outbound";
                        SourceNumer = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                        Extension = SourceNumer;
                        PhoneNumber = Destination;
                    } else if (SourceNumer.length() < Destination.length()) {
                        Direction = "Outbound";
                        SourceNumer = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                        Extension = SourceNumer;
                        PhoneNumber = Destination;
                    } else {

                        Direction = "Inbound";
                        Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                        Extension = Destination;
                        PhoneNumber = SourceNumer;
                    }

                    // Overrides every rule above: two numbers under 5 characters are reported as
                    // "internal".
                    if (Extension.length() < 5 && PhoneNumber.length() < 5) {
                        Direction = "internal";
                    }

                    SocketMainClass.LoggerClass.logging("DEBUG", "Sending information to  Asterisk Connector for" + Direction + "call detail report."
                            + SocketMainClass.CurrentSynapseCall);

                    String[] data = null;
                    try {

                        // The live-call record is removed once its CDR arrives, so bridge events
                        // after this point find nothing for this id. A CDR without a record is
                        // still sent.
                        if (SocketMainClass.CurrentSynapseCall.containsKey(cdr.getUniqueId())) {

                            data = (String[]) SocketMainClass.CurrentSynapseCall.get(cdr.getUniqueId());
                            SocketMainClass.CurrentSynapseCall.remove(cdr.getUniqueId());
                        }

                        // Only "NO ANSWER" is shortened to "No"; other dispositions such as "BUSY"
                        // or "FAILED" pass through unchanged.
                        String d = cdr.getDisposition();
                        if (d.equalsIgnoreCase("NO ANSWER")) {
                            d = "No";
                        }

                        SocketMainClass.LoggerClass.logging("ERROR", "Extension : " + Extension + " PhoneNumber : " +
                                PhoneNumber + "  Unique ID :  " + cdr.getUniqueId() + "  " + ip + "  " + Direction + "  " + cdr.getStartTime() + "  "
                                + Duration + " ST   " + cdr.getStartTime() + " ET " + cdr.getEndTime() + "Disposition : " + d);

                        System.err.println("Extension : " + Extension + " PhoneNumber : " + PhoneNumber + "  "
                                + "Unique ID :  " + cdr.getUniqueId() + "  " + ip + "  " + Direction + "  " + cdr.getStartTime() + "  "
                                + Duration + " ST   " + cdr.getStartTime() + " ET " + cdr.getEndTime() + "Disposition : " + d);
                        // Start time is passed twice, in the two positions the call lists it.
                        // Duration is 0 unless the call was answered.
                        SocketMainClass.notifyCdr(Extension, PhoneNumber, callerid, cdr.getUniqueId(), ip, Direction, cdr.getStartTime(), Duration, cdr.getStartTime(), cdr.getEndTime(), cdr.getAccountCode(), d);
                    } catch (Exception Ex) {
                        SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to get default Server . Error Message : " + Ex.getMessage());
                    }
                }

            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send call detail information to  Asterisk connector for outbound call. Error Message : " + ex.getMessage());
            }

        }
        // Disconnect handling only writes log lines; the messages mention sending to the
        // connector, but no notify call is made here.
        if (event instanceof DisconnectEvent) {
            try {
                DisconnectEvent diss_event = (DisconnectEvent) event;
                SocketMainClass.LoggerClass.logging("DEBUG", " Asterisk API get disconnected from  Asterisk server." + "Disconnect : " + diss_event.toString());
                SocketMainClass.LoggerClass.logging("DEBUG", "Sending information to  Asterisk Connector for  Asterisk API disconnect.");
                SocketMainClass.LoggerClass.logging("DEBUG", "Information sent to  Asterisk Connector for  Asterisk API disconnect.");
            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send API disconnect information to  Asterisk connector. Error Message : " + ex.getMessage());
            }
        }

        // Connect events only log the protocol identifier reported by the server.
        if (event instanceof ConnectEvent) {
            try {
                ConnectEvent diss_event = (ConnectEvent) event;
                SocketMainClass.LoggerClass.logging("DEBUG", " Asterisk API get Connect event from  Asterisk server." + "Connect : " + diss_event.getProtocolIdentifier());

            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send API disconnect information to  Asterisk connector. Error Message : " + ex.getMessage());
            }
        }

    }

}
