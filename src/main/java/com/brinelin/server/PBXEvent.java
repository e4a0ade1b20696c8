/*
 * Turns Asterisk manager events from one PBX, identified by ip, into calls on SocketMainClass
 * methods, passing ip with each. Blocks for queue events run only while SocketMainClass.QUEUE is
 * set, and several look up the PBX's ManagerConnection to send QueueSummary and QueueStatus
 * requests tagged "techupdate"; the replies come back as events handled in the same method. Calls
 * are tracked in SocketMainClass.CurrentPBXCall by unique ID. A Begin DialEvent stores a {phone,
 * extension, direction, channel} record, bridge events read and rewrite it, and the CDR block
 * reads and removes it, so the dial must come first for those lookups to succeed. The checks are
 * separate ifs, so an event matching several tested types runs each block.
 */
package com.brinelin.server;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.PJSipShowEndpointsAction;
import org.asteriskjava.manager.action.QueueStatusAction;
import org.asteriskjava.manager.action.QueueSummaryAction;
import org.asteriskjava.manager.event.AgentCalledEvent;
import org.asteriskjava.manager.event.AgentCompleteEvent;
import org.asteriskjava.manager.event.AgentConnectEvent;
import org.asteriskjava.manager.event.AgentRingNoAnswerEvent;
import org.asteriskjava.manager.event.AgiExecEndEvent;
import org.asteriskjava.manager.event.AgiExecEvent;
import org.asteriskjava.manager.event.AgiExecStartEvent;
import org.asteriskjava.manager.event.BridgeEnterEvent;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.CdrEvent;
import org.asteriskjava.manager.event.ConfbridgeJoinEvent;
import org.asteriskjava.manager.event.ConfbridgeLeaveEvent;
import org.asteriskjava.manager.event.ConnectEvent;
import org.asteriskjava.manager.event.ContactStatusEvent;
import org.asteriskjava.manager.event.DialBeginEvent;
import org.asteriskjava.manager.event.DialEvent;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.EndpointList;
import org.asteriskjava.manager.event.FullyBootedEvent;
import org.asteriskjava.manager.event.HangupEvent;
import org.asteriskjava.manager.event.JoinEvent;
import org.asteriskjava.manager.event.LeaveEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.NewExtenEvent;
import org.asteriskjava.manager.event.NewStateEvent;
import org.asteriskjava.manager.event.OriginateResponseEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;
import org.asteriskjava.manager.event.QueueCallerAbandonEvent;
import org.asteriskjava.manager.event.QueueCallerJoinEvent;
import org.asteriskjava.manager.event.QueueCallerLeaveEvent;
import org.asteriskjava.manager.event.QueueMemberAddedEvent;
import org.asteriskjava.manager.event.QueueMemberEvent;
import org.asteriskjava.manager.event.QueueMemberRemovedEvent;
import org.asteriskjava.manager.event.QueueParamsEvent;
import org.asteriskjava.manager.event.QueueSummaryCompleteEvent;
import org.asteriskjava.manager.event.QueueSummaryEvent;
import org.asteriskjava.manager.response.ManagerResponse;

public class PBXEvent implements ManagerEventListener {

    /**
     * PBX address sent with every notification and used as the key into
     * SocketMainClass.ManagerConnectionRepositry when a handler needs to send an action back to
     * the same PBX.
     */
    String ip;
    private String dbUserName;
    private String dbPassword;
    private String dbName;
    /**
     * Shared across events. It is reassigned from the repository by each handler that sends an
     * action, so it holds whichever connection was looked up last rather than one fixed at
     * construction.
     */
    private ManagerConnection status_managerconnection;

    /**
     * Only the address is copied from the configuration. Nothing else from PBXConfiguration is
     * read here.
     */
    public PBXEvent(PBXConfiguration sc) {
        this.ip = sc.getIp();

    }

    /**
     * Leaves ip null, so every later notification and connection lookup made by this instance uses
     * null as the PBX key.
     */
    public PBXEvent() {
    }

    /**
     * Receives every manager event for this PBX and tests it against each event type in turn. Work
     * happens on the calling thread: connection lookups, blocking sendAction calls and the
     * one-second sleep after a member removal all run before the method returns.
     */
    @Override
    public void onManagerEvent(ManagerEvent event) {

        if (event instanceof NewExtenEvent) {

        } else if (event instanceof NewStateEvent) {

        }
        // Conference joins and leaves are forwarded with the conference name. Joins are printed
        // before the context filter, but leaves are printed only after they pass it.
        if (event instanceof ConfbridgeJoinEvent) {

            ConfbridgeJoinEvent confbridge = (ConfbridgeJoinEvent) event;
            String ConferenceName = confbridge.getConference();
            String ConferenceChannel = confbridge.getChannel();
            System.err.println("CONF BRIDGE nJOINT : " + confbridge);
            // Only joins whose context does not contain "Techcallblaster" reach
            // notifyBridgeConference. The test is a case-sensitive substring match on the whole
            // context string.
            if (!confbridge.getContext().contains("Techcallblaster")) {
                SocketMainClass.notifyBridgeConference(ConferenceName, ConferenceChannel, ip);
            }

        }
        if (event instanceof ConfbridgeLeaveEvent) {

            ConfbridgeLeaveEvent confleave = (ConfbridgeLeaveEvent) event;
            String ConferenceName = confleave.getConference();
            if (!confleave.getContext().contains("Techcallblaster")) {
                System.err.println("CONFLEAVE : " + confleave);
                SocketMainClass.notifyLeaveConference(ConferenceName, ip);
            }

        }
        // A caller entering a queue triggers a ringing notice, an optional call notice, and two
        // refresh requests for that one queue. The JoinEvent block below repeats this sequence for
        // the other join event type.
        if (event instanceof QueueCallerJoinEvent && SocketMainClass.QUEUE) {

            QueueCallerJoinEvent queueEvent = (QueueCallerJoinEvent) event; //here we are capturing the queue for new caller .  

            // Looked up per event so the actions below go to the PBX that raised the join. The
            // result is stored in the shared field.
            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX

            String Caller = queueEvent.getCallerIdNum();
            String Channel = queueEvent.getChannel();
            String QueueNumber = queueEvent.getQueue(); //this is the Queue Name
            String uniqueID = queueEvent.getUniqueId();
            SocketMainClass.notifyQueueRinging(QueueNumber, Caller, ip, uniqueID, Channel);

            QueueSummaryAction queueSummaryAction = new QueueSummaryAction();
            // The "techupdate" action id tags this as a refresh. The QueueSummaryCompleteEvent
            // block skips forwarding the completion of such requests, while the individual
            // QueueSummaryEvent replies still pass their action id on.
            queueSummaryAction.setActionId("techupdate");
            queueSummaryAction.setQueue(QueueNumber);

            QueueStatusAction queueStatusAction = new QueueStatusAction();
            queueStatusAction.setActionId("techupdate");
            queueStatusAction.setQueue(QueueNumber);

            /*
             * A short caller number is an extension: notify the call, then
             * request a fresh queue summary and queue status.
             */
            try {
                // A caller number shorter than seven characters, for example "2001" (length 4),
                // also produces a notifyCall with only the caller and ip filled and every other
                // argument empty. A ten-digit number such as "5551234567" skips this step.
                if (Caller.length() < 7) {
                    SocketMainClass.notifyCall("", Caller, "", ip, "", "", "", "");
                }
                // With asterisk-java, sendAction waits for the PBX response up to the connection's
                // default timeout. A timeout is caught and dropped without logging, and any other
                // listed failure is logged. Either way control moves on to the status request.
                status_managerconnection.sendAction(queueSummaryAction);
            } catch (IOException ex) {

                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The status request has its own try, so a failed summary request does not stop the
            // status request from being sent.
            try {
                status_managerconnection.sendAction(queueStatusAction);
            } catch (IOException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // This handles the other join event type with the same steps as the QueueCallerJoinEvent
        // block: ringing notice, a call notice for short caller numbers, then summary and status
        // requests tagged "techupdate".
        if (event instanceof JoinEvent && SocketMainClass.QUEUE) {

            JoinEvent queueEvent = (JoinEvent) event; //here we are capturing the queue for new caller .  

            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX

            String Caller = queueEvent.getCallerIdNum();
            String Channel = queueEvent.getChannel();
            String QueueNumber = queueEvent.getQueue(); //this is the Queue Name
            String uniqueID = queueEvent.getUniqueId();
            SocketMainClass.notifyQueueRinging(QueueNumber, Caller, ip, uniqueID, Channel);

            QueueSummaryAction queueSummaryAction = new QueueSummaryAction();
            queueSummaryAction.setActionId("techupdate");
            queueSummaryAction.setQueue(QueueNumber);

            QueueStatusAction queueStatusAction = new QueueStatusAction();
            queueStatusAction.setActionId("techupdate");
            queueStatusAction.setQueue(QueueNumber);

            /*
             * A short caller number is an extension: notify the call, then
             * request a fresh queue summary and queue status.
             */
            try {
                // The seven-character threshold matches the one in the block above. For example,
                // "2001" is notified as a call and "5551234567" is not.
                if (Caller.length() < 7) {
                    SocketMainClass.notifyCall("", Caller, "", ip, "", "", "", "");
                }
                status_managerconnection.sendAction(queueSummaryAction);
            } catch (IOException ex) {

                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                status_managerconnection.sendAction(queueStatusAction);
            } catch (IOException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // When a caller leaves a queue, a disconnect notice goes out first, followed by summary
        // and status refreshes for that queue. Unlike the join blocks, no notifyCall is made here.
        if (event instanceof LeaveEvent && SocketMainClass.QUEUE) { //here we are capturing the caller leaving the queue . 

            LeaveEvent queueEvent = (LeaveEvent) event;

            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX
            String QueueNumber = queueEvent.getQueue();
            String Caller = queueEvent.getCallerIdNum();
            String uniqueID = queueEvent.getUniqueId();
            String Channel = queueEvent.getChannel();
            SocketMainClass.notifyQueueDisconnect(QueueNumber, Caller, ip, uniqueID, Channel);

            QueueSummaryAction queueSummaryAction = new QueueSummaryAction();
            queueSummaryAction.setActionId("techupdate");
            queueSummaryAction.setQueue(QueueNumber);

            // Each of the two refresh requests has its own try, so a failure in one does not
            // prevent the other. A timeout is ignored silently, as in the join blocks.
            try {

                status_managerconnection.sendAction(queueSummaryAction);
            } catch (IOException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }

            QueueStatusAction queueStatusAction = new QueueStatusAction();
            queueStatusAction.setActionId("techupdate");
            queueStatusAction.setQueue(QueueNumber);

            try {
                status_managerconnection.sendAction(queueStatusAction);
            } catch (IOException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        // This mirrors the LeaveEvent block for the other leave event type: a disconnect notice,
        // then a "techupdate" summary request and a status request.
        if (event instanceof QueueCallerLeaveEvent && SocketMainClass.QUEUE) { //here we are capturing the caller leaving the queue . 

            QueueCallerLeaveEvent queueEvent = (QueueCallerLeaveEvent) event;
            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX
            String QueueNumber = queueEvent.getQueue();
            String Caller = queueEvent.getCallerIdNum();
            String uniqueID = queueEvent.getUniqueId();
            String Channel = queueEvent.getChannel();
            SocketMainClass.notifyQueueDisconnect(QueueNumber, Caller, ip, uniqueID, Channel);

            QueueSummaryAction queueSummaryAction = new QueueSummaryAction();
            queueSummaryAction.setActionId("techupdate");
            queueSummaryAction.setQueue(QueueNumber);

            try {

                status_managerconnection.sendAction(queueSummaryAction);
            } catch (IOException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }

            QueueStatusAction queueStatusAction = new QueueStatusAction();
            queueStatusAction.setActionId("techupdate");
            queueStatusAction.setQueue(QueueNumber);

            try {
                status_managerconnection.sendAction(queueStatusAction);
            } catch (IOException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Records a newly added queue member. It first updates the available-member set with
        // "add", then creates the member record. No refresh action is sent here, unlike the
        // removal block.
        if (event instanceof QueueMemberAddedEvent && SocketMainClass.QUEUE) { //here we are capturing the queue MEMBER .  

            QueueMemberAddedEvent queueEvent = (QueueMemberAddedEvent) event;
            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX
            System.err.println("QueueMemberAddedEvent Event : " + event);
            String QueueNumber = queueEvent.getQueue();
            String member_name = queueEvent.getMemberName();
            String interfaces = queueEvent.getInterface();
            // If the event carries no interface, the member name is cut from the location between
            // the first "/" and the first "@", and the whole location becomes the interface. For
            // example, "Local/2001@from-queue/n" gives member "2001".
            if (interfaces == null) {
                member_name = queueEvent.getLocation().substring(queueEvent.getLocation().indexOf("/") + 1, queueEvent.getLocation().indexOf("@"));
                interfaces = queueEvent.getLocation();
            }
            SocketMainClass.updateAvailableMember(QueueNumber, ip, "add", member_name, interfaces);
            int callsTaken = queueEvent.getCallsTaken();
            String membership = queueEvent.getMembership();
            String callerIdNumber = queueEvent.getCallerIdNum();
            int penalty = queueEvent.getPenalty();

            // The membership, calls taken, caller id and penalty come straight from the add event.
            // The member name and interface may come from the location fallback above.
            SocketMainClass.createQueueMember(ip, QueueNumber, member_name, interfaces, membership, callsTaken, callerIdNumber, penalty);
        }
        // Handles a member removal in this order: update the available-member set with "remove",
        // record the removal, send a "techupdate" summary request, then pause for one second
        // before returning.
        if (event instanceof QueueMemberRemovedEvent && SocketMainClass.QUEUE) { //here we are capturing the queue MEMBER .  

            QueueMemberRemovedEvent queueEvent = (QueueMemberRemovedEvent) event;
            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX
            String QueueNumber = queueEvent.getQueue();
            String member_name = queueEvent.getMemberName();
            String interfaces = queueEvent.getInterface();
            // Same location fallback as in the add block. A null interface is replaced by the full
            // location, and the member name is taken from between "/" and "@".
            if (interfaces == null) {
                member_name = queueEvent.getLocation().substring(queueEvent.getLocation().indexOf("/") + 1, queueEvent.getLocation().indexOf("@"));
                interfaces = queueEvent.getLocation();
            }

            SocketMainClass.updateAvailableMember(QueueNumber, ip, "remove", member_name, interfaces);

            QueueSummaryAction queueSummaryAction = new QueueSummaryAction();
            queueSummaryAction.setActionId("techupdate");
            queueSummaryAction.setQueue(QueueNumber);

            SocketMainClass.createQueueRemove(ip, QueueNumber, member_name, interfaces);
            try {

                status_managerconnection.sendAction(queueSummaryAction);
            } catch (IOException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (TimeoutException ex) {

            } catch (IllegalArgumentException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalStateException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }

            try {
                // TimeUnit.SECONDS.sleep holds this handler for the full second after the summary
                // request has been sent. An interrupt ends the wait early and is only logged.
                TimeUnit.SECONDS.sleep(1);  //wait for one second so you will be able to see the available number
            } catch (InterruptedException ex) {
                Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        // Forwards an agent being rung for a queue caller, together with the channel state
        // description and the agent's interface.
        if (event instanceof AgentCalledEvent && SocketMainClass.QUEUE) { //here we are capturing the queue MEMBER .  

            AgentCalledEvent agent_event = (AgentCalledEvent) event;
            System.err.println("Agent Called : " + agent_event);
            String queue = agent_event.getQueue();
            // The member name is the text between the first "/" and the first "@" of AgentCalled.
            // For example, "Local/2001@from-queue/n" gives "2001". When the event has no
            // interface, the full AgentCalled string is used as the interface.
            String membername = agent_event.getAgentCalled().substring(agent_event.getAgentCalled().indexOf("/") + 1, agent_event.getAgentCalled().indexOf("@"));
            String caller = agent_event.getCallerIdNum();
            String Channel = agent_event.getChannel();
            String ChannelState = agent_event.getChannelStateDesc();
            String inter = agent_event.getInterface();
            if (inter == null) {
                inter = agent_event.getAgentCalled();
            }
            SocketMainClass.notifyAgentCalled(queue, caller, membername, ip, ChannelState, inter);
        }
        // Forwards a queue call that was answered by an agent, including hold time and ring time.
        // queueMemberNumber and queueMemberName are passed as the same value.
        if (event instanceof AgentConnectEvent && SocketMainClass.QUEUE) { //here we are capturing the queue MEMBER .  

            AgentConnectEvent agentConnect = (AgentConnectEvent) event;
            System.err.println("Agent Connect : " + agentConnect);
            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX
            String queue = agentConnect.getQueue();
            String queueMemberNumber = agentConnect.getDestCallerIdNum();
            // If there is no destination caller id number, the member number is cut from Member
            // between "/" and "@". For example, "Local/2002@from-queue/n" gives "2002".
            if (queueMemberNumber == null) {
                queueMemberNumber = agentConnect.getMember().substring(agentConnect.getMember().indexOf("/") + 1, agentConnect.getMember().indexOf("@"));
            }

            String queueMemberName = queueMemberNumber;
            String Channel = agentConnect.getChannel();
            String interfacse = agentConnect.getInterface();
            String Caller = agentConnect.getCallerIdNum();
            String uniqueID = agentConnect.getUniqueId();
            long holdTime = agentConnect.getHoldTime();
            long ringtime = agentConnect.getRingtime();
            SocketMainClass.agentConnectEvent(queue, queueMemberNumber, ip, queueMemberName, Channel, Caller, uniqueID, holdTime, ringtime, interfacse);
        }

        // Forwards the end of an agent-handled queue call. The reason is passed as callHangupBy
        // and the talk time in seconds. When the interface is null, the member string is used as
        // the interface.
        if (event instanceof AgentCompleteEvent && SocketMainClass.QUEUE) { //here we are capturing the queue MEMBER .  

            AgentCompleteEvent agentcomplete = (AgentCompleteEvent) event;
            System.err.println("Agent ccomplete Event : " + agentcomplete);

            String queue = agentcomplete.getQueue();
            String interfacse = agentcomplete.getInterface();
            if (interfacse == null) {
                interfacse = agentcomplete.getMember();
            }
            String Channel = agentcomplete.getChannel();
            String Caller = agentcomplete.getCallerIdNum();
            String uniqueID = agentcomplete.getUniqueId();
            String callHangupBy = agentcomplete.getReason();
            long talktime = agentcomplete.getTalkTime();
            SocketMainClass.agentCompleteEvent(queue, Caller, ip, uniqueID, Channel, interfacse, callHangupBy, talktime);
        }
        // Forwards a caller abandoning a queue, with the hold time they had accumulated.
        if (event instanceof QueueCallerAbandonEvent && SocketMainClass.QUEUE) { //here we are capturing the caller abandoning the queue . 

            QueueCallerAbandonEvent agent_aboned = (QueueCallerAbandonEvent) event;
            System.err.println("Queue Aboned : " + agent_aboned);
            int holdtime = agent_aboned.getHoldTime();
            String queue = agent_aboned.getQueue();
            String unique = agent_aboned.getUniqueId();
            String caller = agent_aboned.getCallerIdNum();
            SocketMainClass.queueAboned(queue, caller, unique, ip, holdtime);
        }
        // Forwards a queue ring that the agent did not answer. The member string is sent both as
        // membername and as inter, and the number is derived separately from the destination
        // channel.
        if (event instanceof AgentRingNoAnswerEvent && SocketMainClass.QUEUE) { //here we are capturing the queue MEMBER . 

            AgentRingNoAnswerEvent agent_event = (AgentRingNoAnswerEvent) event;

            String queue = agent_event.getQueue();
            String membername = agent_event.getMember();

            String member_number = "";
            // With "@", the number lies between "/" and "@": "Local/2001@from-queue-0000001a;1"
            // gives "2001". Without it, the number lies between "/" and the first "-":
            // "PJSIP/2001-0000001a" gives "2001".
            if (agent_event.getDestChannel().contains("@")) {
                member_number = agent_event.getDestChannel().substring(agent_event.getDestChannel().indexOf("/") + 1, agent_event.getDestChannel().indexOf("@"));

            } else {
                member_number = agent_event.getDestChannel().substring(agent_event.getDestChannel().indexOf("/") + 1, agent_event.getDestChannel().indexOf("-"));

            }

            String caller = agent_event.getCallerIdNum();
            String Channel = agent_event.getChannel();
            String ChannelState = agent_event.getChannelStateDesc();
            String inter = agent_event.getMember();
            long ringTime = agent_event.getRingtime();

            String UniqieID = agent_event.getUniqueId();
            String destchannelState = agent_event.getDestChannelState();

            SocketMainClass.notifyAgentRingNoAnswerEvent(queue, ip, inter, membername, caller, Channel, ringTime, member_number,UniqieID, destchannelState);

        }
        // A contact status change only triggers a PJSIP endpoint listing with a 100 ms timeout.
        // The response is not read here. The endpoints arrive as EndpointList events and are handled
        // in the block below. A timeout is ignored without logging.
        if (event instanceof ContactStatusEvent) {
            ContactStatusEvent contacStatus = (ContactStatusEvent) event;
            status_managerconnection = SocketMainClass.ManagerConnectionRepositry.get(ip); // connection for this PBX
            ManagerResponse pjsipResponse;
            PJSipShowEndpointsAction pjsipAction = new PJSipShowEndpointsAction();
            pjsipAction.setActionId("1");
            try {
                try {
                    // The 100L argument uses the asterisk-java overload that takes a timeout in
                    // milliseconds, so this handler waits at most that long for the immediate
                    // response.
                    pjsipResponse = status_managerconnection.sendAction(pjsipAction, 100L);
                } catch (IOException ex) {
                    Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalStateException ex) {
                    Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
                }
            } catch (TimeoutException e) {

            }

        }
        // Queue member status rows are forwarded one at a time. Rows whose queue is named
        // "default" (any case) are skipped.
        if (event instanceof QueueMemberEvent && SocketMainClass.QUEUE) { //here we are capturing the queue MEMBER .

            QueueMemberEvent queList = (QueueMemberEvent) event; //here we are capturing the queue.
            String QueueNumber = queList.getQueue();
            if (!QueueNumber.equalsIgnoreCase("default")) {
                String Member = queList.getLocation();
                String Location = Member;

                // Member is reduced to a bare number while Location keeps the raw value.
                // "Local/2001@from-queue/n" gives "2001", and "PJSIP/2001" gives "2001" through
                // the split. A location with neither "@" nor "/" is passed through unchanged.
                if (Member.contains("@")) {
                    Member = Member.substring(Member.indexOf("/") + 1, Member.indexOf("@"));
                } else if (Member.contains("/")) {

                    String[] Members = Member.split("/");
                    Member = Members[1];

                }

                int calltaken = queList.getCallsTaken();
                String QueueMembership = queList.getMembership();
                int penalty = queList.getPenalty();
                String calleridnum = queList.getCallerIdNum();
                int incall = queList.getIncall();
                String membername = queList.getName();
                int status = queList.getStatus();
                boolean pause = queList.getPaused();
                String pauseReason = queList.getPausedreason();
                String actionID = queList.getActionId();
                SocketMainClass.notifyQueueMemberEvent(QueueNumber, ip, Member, calltaken, QueueMembership, penalty, calleridnum, incall, membername, status, Location, pause, pauseReason);

            }

        }
        // Forwards one queue's summary figures. These arrive in response to the "techupdate"
        // requests above or to other summary requests. The action id is passed along so the
        // receiver gets the tag, and the "default" queue is excluded.
        if (event instanceof QueueSummaryEvent && SocketMainClass.QUEUE) {

            QueueSummaryEvent queList = (QueueSummaryEvent) event; //here we are capturing the queue.

            String QueueNumber = queList.getQueue();
            int holdTime = queList.getHoldTime();
            int LongestholdTime = queList.getLongestHoldTime();
            int availabe = queList.getAvailable();
            int talkTime = queList.getTalkTime();
            int logged = queList.getLoggedIn();
            int callers = queList.getCallers();
            String actionID = queList.getActionId();
            if (!QueueNumber.equalsIgnoreCase("default")) {
                SocketMainClass.notifyQueueSummaryEvent(QueueNumber, ip, holdTime, availabe, talkTime, logged, callers, actionID, LongestholdTime);
            }
        }
        if (event instanceof QueueSummaryCompleteEvent && SocketMainClass.QUEUE) {

            QueueSummaryCompleteEvent queList = (QueueSummaryCompleteEvent) event; //here we are capturing the queue.

            // The completion notice goes out only when the action id is not "techupdate" (any
            // case). Refreshes triggered by joins, leaves and removals therefore deliver their
            // summary rows but no completion call.
            if (!queList.getActionId().equalsIgnoreCase("techupdate")) {
                SocketMainClass.notifyQueueCompleteEvent(ip);
            }
        }
        if (event instanceof QueueParamsEvent && SocketMainClass.QUEUE) {

            QueueParamsEvent queList = (QueueParamsEvent) event; //here we are capturing the queue.

            String QueueNumber = queList.getQueue();
            // This filter is a case-sensitive substring test, unlike the equalsIgnoreCase checks
            // in the two blocks above. "default" and "sales-default" are skipped here, but
            // "Default" is forwarded.
            if (!QueueNumber.contains("default")) {

                String actioID = queList.getActionId();
                int abonded = queList.getAbandoned();
                int max = queList.getMax();
                int weight = queList.getWeight();
                String stretegy = queList.getStrategy();
                double service_level_percentage = queList.getServiceLevelPerf();
                double service_level = queList.getServiceLevel();
                int completed = queList.getCompleted();
                SocketMainClass.notifyQueueParamEvent(QueueNumber, ip, abonded, max, weight, completed, stretegy, service_level_percentage, service_level);
            }
        }

        // A peer status change updates the availability of the matching queue member, then
        // forwards the full peer status. Any exception inside is printed to stdout and stops the
        // rest of the block, including notifyPeer.
        if (event instanceof PeerStatusEvent) {

            try {
                PeerStatusEvent peer_event = (PeerStatusEvent) event;
                String peer = peer_event.getPeer();

                String Status = peer_event.getPeerStatus();
                String address = peer_event.getAddress();
                String channeltype = peer_event.getChannelType();
                System.err.println("Status : " + Status + " Extension : " + peer);
                // The peer name is split on "/" and the second piece is used as the member key.
                // For example, "SIP/2001" gives "2001". A peer with no "/" throws at words[1] and
                // ends up in the catch below.
                String[] words = peer.split("/");

                // "Reachable" and "Registered" both map to NOT_INUSE. Every other status text,
                // such as "Unreachable" or "Unregistered", maps to UNAVAILABLE. The comparisons
                // are exact and case-sensitive.
                if (Status.contentEquals("Reachable")) {

                    SocketMainClass.unregisteredQueueMemberStatus(words[1], ip, "NOT_INUSE");

                } else if (Status.contentEquals("Registered")) {
                    SocketMainClass.unregisteredQueueMemberStatus(words[1], ip, "NOT_INUSE");

                } else {
                    SocketMainClass.unregisteredQueueMemberStatus(words[1], ip, "UNAVAILABLE");

                }
                SocketMainClass.notifyPeer(peer, Status, ip, address, channeltype);
            } catch (Exception ex) {
                System.out.println("Error in peerNotifyEvent  " + ex.getMessage());

            }
        }
        // Each PJSIP endpoint row, typically produced by the listing request sent on contact
        // status changes, is forwarded with its contacts and active channel count. Any exception
        // here is swallowed without output.
        if (event instanceof EndpointList) {

            try {
                EndpointList peer_event = (EndpointList) event;
                String PJSip = peer_event.getAor();
                String PJcontacts = peer_event.getContacts();
                // An empty contacts value is replaced with the literal "ariadne" before
                // forwarding, and rows with an empty AOR are not forwarded at all.
                if (PJcontacts.equalsIgnoreCase("")) {
                    PJcontacts = "ariadne";
                }
                String PJActiveChannels = peer_event.getActiveChannels();
                if (!PJSip.equalsIgnoreCase("")) {
                    SocketMainClass.notifyPJSip(PJSip, PJcontacts, ip, PJActiveChannels);
                }

            } catch (Exception e) {

            }
        }
        // Dial begin and AGI execution events are only printed. They carry no state into other
        // blocks.
        if (event instanceof DialBeginEvent) {

            DialBeginEvent dial_begin = (DialBeginEvent) event;
            System.out.println("Dial Begin Event :" + dial_begin);

        }
        if (event instanceof AgiExecStartEvent) {
            AgiExecStartEvent agistart = (AgiExecStartEvent) event;
            System.err.println("AGI Start:" + agistart);
        }
        if (event instanceof AgiExecEvent) {
            AgiExecEvent agistart = (AgiExecEvent) event;
            System.err.println("AgiExecEvent:" + agistart);
        }
        if (event instanceof AgiExecEndEvent) {
            AgiExecEndEvent agistart = (AgiExecEndEvent) event;
            System.err.println("AgiExecEndEvent:" + agistart);
        }

        // Works out the caller, the callee and the direction when a dial starts. It stores the
        // result in CurrentPBXCall under the event's unique ID and sends one or more notifyCall
        // messages. Only sub-event "Begin" is processed.
        if (event instanceof DialEvent) {
            DialEvent dial_event = (DialEvent) event;

            String SourceChannel= dial_event.getChannel();
            String ChannelDestination= dial_event.getDestChannel();
            boolean flag = true;

            if (dial_event.getSubEvent().equals("Begin")) {
                String Direction;
                String Extension;
                // DialedNumber is normalised step by step below, while forInternalUse keeps the
                // raw dial string, which may be null. The internal-call notifications at the end
                // check it.
                String DialedNumber = dial_event.getDialString();
                String forInternalUse= dial_event.getDialString();
                String TransferHangupCahnnel;
                String PhoneNumber;
                String CallerIdNum = null;
                // The start time is formatted as "yyyy-MM-dd HH:mm:ss" in the JVM default time
                // zone from the time the event was received. A new SimpleDateFormat is built per
                // event because that class is not thread-safe.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String StartTime= dateFormat.format(dial_event.getDateReceived());
                if (DialedNumber == null) {
                    // Without a dial string, the number is taken from the destination channel
                    // between the first "/" and the last "-". For example, "PJSIP/2001-0000002b"
                    // gives "2001".
                    DialedNumber = dial_event.getDestChannel().substring(dial_event.getDestChannel().indexOf("/") + 1, dial_event.getDestChannel().lastIndexOf("-"));
                }
                // Dials whose source channel is one of the "Local/FMPR" or "Local/FMGL" channels
                // produce no record and no notification.
                if (dial_event.getChannel().contains("Local/FMPR") || dial_event.getChannel().contains("Local/FMGL")) {

                } else {

                    /*Here we check if call is coming for followme PR --Proxy#followmepr-1@ext-findmefollow */
                    if (DialedNumber.contains("FMPR")) {
                        DialedNumber = DialedNumber.substring(DialedNumber.indexOf("-") + 1, DialedNumber.indexOf("@"));
                    }

                    /*Here we check if call is coming for followme GL --*98101@ext-local */
                    if (DialedNumber.contains("*")) {
                        // The trims below run in a fixed order. "*98101@ext-local" loses
                        // everything up to "*" to give "98101@ext-local", then the "@" suffix to
                        // give "98101". "PJSIP/5551234567@trunk" becomes "PJSIP/5551234567" and
                        // then "5551234567". A "sip:" style prefix is dropped at ":".
                        DialedNumber = DialedNumber.substring(DialedNumber.indexOf("*") + 1);
                    }
                    if (DialedNumber.contains("@")) {
                        DialedNumber = DialedNumber.substring(0, DialedNumber.indexOf("@"));
                    }
                    if (DialedNumber.contains("/")) {
                        DialedNumber = DialedNumber.substring(DialedNumber.indexOf("/") + 1);
                    }
                    if (DialedNumber.contains(":")) {
                        DialedNumber = DialedNumber.substring(DialedNumber.indexOf(":") + 1);
                    }

                    // The event's caller id is used only when the dialed number is shorter than
                    // eight characters, for example "2001". Otherwise, or if that value is null,
                    // the caller is cut from the source channel: "PJSIP/2001-00000031" gives
                    // "2001".
                    if (DialedNumber.length() < 8) {
                        CallerIdNum = dial_event.getCallerIdNum();
                    }
                    if (CallerIdNum == null) {
                        CallerIdNum = dial_event.getChannel().substring(dial_event.getChannel().indexOf("/") + 1, dial_event.getChannel().lastIndexOf("-"));
                    }

                    /*Here We are checking if Dialed Number if less than the Caller ID number.If it than inbound call which is for sure.*/
                    if (DialedNumber.length() < CallerIdNum.length()) {
                        Extension = DialedNumber;
                        PhoneNumber = CallerIdNum;
                        Direction = "inbound";
                        TransferHangupCahnnel = dial_event.getChannel();
                    } else {

                        /* We are here looking for Outbound Call.Here again we system
                         Dialed Number is supposed to less than Caller ID number
                         for inbound call.If it so than it is outbound
                         call */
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

                    System.err.println("Dial Event : Extension : " + Extension + " PhoneNumber : " + PhoneNumber);
                    System.err.println("Phone Length " + PhoneNumber.length() + "Extension Length " + Extension.length());
                    SocketMainClass.LoggerClass.logging("DEBUG", "Sending information to  Asterisk Connector for " + Direction + " call.Data : Caller ID Number = " + PhoneNumber + " Extension :  " + Extension);

                    if (flag) {
                        System.err.println("checking");

                    /* We are checking if Call is internal.If the Phone Lenght is at most 7 and 
                         Extension Length is at most 7,it is assumed that call is internal.*/
                        try {
                            // When both sides have at most seven characters, the call is recorded
                            // as internal. For example, with 2001 and 2002, notifyCall is sent
                            // twice with the roles swapped, so each extension sees the other as
                            // its caller. Both notices are skipped when the raw dial string was
                            // null.
                            if (PhoneNumber.length() <= 7 && Extension.length() <= 7) {
                                System.err.println("INTERNAL CALL : ");
                                System.err.println("Phone CALL : " + PhoneNumber);
                                System.err.println("Extension : " + Extension);
                                Direction = "internal";
                                SocketMainClass.CurrentPBXCall.put(dial_event.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, TransferHangupCahnnel});

                                //We are sending information to notify call function twice one for each extension
                                // This will simulate the app.so app will get calledidnum for both each extension number.
                                if(forInternalUse!=null){
                            SocketMainClass.notifyCall(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction,StartTime,SourceChannel, ChannelDestination);
                            SocketMainClass.notifyCall(Extension, PhoneNumber, dial_event.getUniqueId(), ip, Direction,StartTime,SourceChannel, ChannelDestination);
                                }
                            } /* Now we are checking if it for followme call for Gloable.*/ else if (dial_event.getDialString().contains("FMGL")) {
                                System.err.println("FMGL");
                                CallerIdNum = dial_event.getCallerIdNum();
                                PhoneNumber = CallerIdNum;
                                Direction = "inbound";
                                TransferHangupCahnnel = dial_event.getChannel();
                                DialedNumber = DialedNumber.split("@")[0]; // the "@" suffix is already cut above
                                String[] words = DialedNumber.split("-");
                                for (String w : words) {
                                    Extension = w;
                                    SocketMainClass.CurrentPBXCall.put(dial_event.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, TransferHangupCahnnel});

                                     SocketMainClass.notifyCall(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction,StartTime, SourceChannel, ChannelDestination);
                                }
                            } else {

                                // Only the first Begin seen for a unique ID creates the record and
                                // sends a notice. Later dial legs of the same call find the key
                                // and are only printed.
                                if (SocketMainClass.CurrentPBXCall.containsKey(dial_event.getUniqueId())) {
                                    System.out.println("Call Is Internal");
                                } else {
                                    System.err.println("External CALL : ");
                                    SocketMainClass.CurrentPBXCall.put(dial_event.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, TransferHangupCahnnel});
                                    SocketMainClass.notifyCall(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction,StartTime, SourceChannel, ChannelDestination);

                                }
                            }
                        } catch (IOException ex) {
                            System.out.println("Error in Notifycall  " + ex.getMessage());
                        }

                    } else {
                        try {
                            SocketMainClass.notifyValidation(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction);
                        } catch (IOException ex) {
                            Logger.getLogger(PBXEvent.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }

            }

        }

        // When the bridge is entered, the call is reported as answered using the record stored at
        // dial time. Blaster and dialer channels are marked connected from the account code. Any
        // exception is logged through LoggerClass.
        if (event instanceof BridgeEnterEvent) {

            /* Here we we when call has begin and media bridge is establish.
             */
            try {
                BridgeEnterEvent BridgeEnter = (BridgeEnterEvent) event;
                String PhoneNumber, Extension, Direction, Channel;

                if (SocketMainClass.CurrentPBXCall.containsKey(BridgeEnter.getUniqueId())) {//we check so that we never have dulicate call log
                    String data[] = SocketMainClass.CurrentPBXCall.get(BridgeEnter.getUniqueId());
                    PhoneNumber = data[0];
                    Extension = data[1];
                    Direction = data[2];
                    Channel = data[3];

                    if (Direction.equalsIgnoreCase("inbound")) {

                    }
                    // The answer notice is sent twice with roles swapped only when both numbers
                    // are shorter than five characters. This threshold is tighter than the seven
                    // used at dial time, so 20011 and 20012 are internal at dial but get a single
                    // notice here, with the record's channel replaced by the bridge channel.
                    if (PhoneNumber.length() < 5 && Extension.length() < 5) {
                        SocketMainClass.notifyAnswering(PhoneNumber, Extension, Direction, BridgeEnter.getUniqueId(), ip);
                        SocketMainClass.notifyAnswering(Extension, PhoneNumber, Direction, BridgeEnter.getUniqueId(), ip);
                    } else {
                        SocketMainClass.notifyAnswering(PhoneNumber, Extension, Direction, BridgeEnter.getUniqueId(), ip);
                        SocketMainClass.CurrentPBXCall.put(BridgeEnter.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, BridgeEnter.getChannel()});
                    }
                }
                if (BridgeEnter.getAccountCode().contains("Techcallblaster")) 
                {
                    String accountCode = BridgeEnter.getAccountCode();
                    // The list id is everything after the first "!" in the account code. For
                    // example, "Techcallblaster!42" gives "42" and "x!4!2" gives "4!2". A code
                    // without "!" fails at arrOfStr[1] and is logged by the catch below.
                    String[] arrOfStr = accountCode.split("!", 2);
                    String list_id = arrOfStr[1];
                    SocketMainClass.updateLiveCallStatusVB(list_id, "Connected");
                }
                // Same list-id extraction as the blaster case. The dialer update also receives the
                // channel that entered the bridge.
                if (BridgeEnter.getAccountCode().contains("TEDIALER")) 
                {
                    String accountCode = BridgeEnter.getAccountCode();
                    String[] arrOfStr = accountCode.split("!", 2);
                    System.err.println("Bridge Enter : "+BridgeEnter);
                    String list_id = arrOfStr[1];
                    Channel = BridgeEnter.getChannel();
                    SocketMainClass.updateLiveCallStatusDialer(list_id, "Connected",Channel);
                }

            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send call detail information to  Asterisk connector for outbound call. Error Message : " + ex.getMessage());
            }

        }
        // Handles the bridge event form that has a state field. Only "Link" bridges whose
        // uniqueId1 already has a record are handled. The record is rewritten, and then the answer
        // is notified.
        if (event instanceof BridgeEvent) {

            /* Here we we when call has begin and media bridge is establish.
             */
            try {
                BridgeEvent bridgeEvent = (BridgeEvent) event;
                System.err.println("Bridge Event : " + bridgeEvent);
                String PhoneNumber, Extension, Direction;

                if (SocketMainClass.CurrentPBXCall.containsKey(bridgeEvent.getUniqueId1()) && bridgeEvent.getBridgeState().equalsIgnoreCase("Link")) {//we check so that we never have dulicate call log
                    String data[] = SocketMainClass.CurrentPBXCall.get(bridgeEvent.getUniqueId1());
                    PhoneNumber = data[0];
                    Extension = data[1];
                    Direction = data[2];

                    // For inbound calls, the extension is replaced by the answering party taken
                    // from channel2 between "/" and "-" (for example, "SIP/2003-0000a1" gives
                    // "2003"), and channel1 is stored. Other directions keep their extension and
                    // store channel2.
                    if (Direction.equalsIgnoreCase("inbound")) {
                        Extension = bridgeEvent.getChannel2().substring(bridgeEvent.getChannel2().indexOf("/") + 1, bridgeEvent.getChannel2().indexOf("-"));
                    SocketMainClass.CurrentPBXCall.put(bridgeEvent.getUniqueId1(), new String[]{PhoneNumber, Extension, Direction, bridgeEvent.getChannel1()});
                    } else {
                     SocketMainClass.CurrentPBXCall.put(bridgeEvent.getUniqueId1(), new String[]{PhoneNumber, Extension, Direction, bridgeEvent.getChannel2()});
                    }

                    // Here, both numbers shorter than five characters also force the direction to
                    // "internal" before the two swapped notices. The stored record keeps its
                    // earlier direction.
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
        // A failed originate for a blaster or dialer call removes that list entry from its live
        // list. Any response other than the exact text "Failure" is ignored.
        if (event instanceof OriginateResponseEvent) {
            OriginateResponseEvent response= (OriginateResponseEvent) event;

            if (response.getActionId().contains("Techcallblaster")) 
            {

                if (response.getResponse().contentEquals("Failure")) 
                {
                    System.out.println("Originate Response : "+response);
                    String actionId = response.getActionId();
                    // The list id is the text after the first "!" of the action id, split in the
                    // same way as the account codes elsewhere in this method.
                    String[] arrOfStr = actionId.split("!", 2);
                    System.err.println("List ID : " + arrOfStr[1]);
                    String list_id = arrOfStr[1];
                    SocketMainClass.removeLiveCallFromList(list_id, ip);
                }

            }
            if (response.getActionId().contains("TEDIALER")) 
            {

                if (response.getResponse().contentEquals("Failure")) 
                {
                    System.out.println("Originate Response : "+response);
                    String actionId = response.getActionId();
                    String[] arrOfStr = actionId.split("!", 2);
                    System.err.println("List ID : " + arrOfStr[1]);
                    String list_id = arrOfStr[1];
                    SocketMainClass.removeLiveCallFromListDialer(list_id, ip);
                }

            }

        }
        if (event instanceof HangupEvent) {

            try {
                HangupEvent hangupEvent = (HangupEvent) event;
                System.err.println("hangup Event : " + event);
                // Each cause test is a substring match on the cause's string form, so for example
                // a cause of 34 passes through the "3" test. A failure is logged only when the
                // account code also contains "Techcallblaster".
                if ((hangupEvent.getCause().toString().contains("38") || hangupEvent.getCause().toString().contains("41") || hangupEvent.getCause().toString().contains("44") || hangupEvent.getCause().toString().contains("28") || hangupEvent.getCause().toString().contains("3")) && hangupEvent.getAccountCode().contains("Techcallblaster")) 
                {
                    System.err.println("HANGUP CAUSE "+ hangupEvent.getCause());
                    String accountCode = hangupEvent.getAccountCode();
                    String causeTxt = hangupEvent.getCauseTxt();
                    String[] arrOfStr = accountCode.split("!", 2);
                    System.err.println("List ID : " + arrOfStr[1]);
                    String list_id = arrOfStr[1];
                    String unique_id = hangupEvent.getLinkedId();
                    // Apart from the linked ID, the list id, the cause text and the disposition
                    // "FAILED", every field is sent as empty text or zero.
                    SocketMainClass.updateCallLogForBroadcast(unique_id, "", "", "", "","", "", 0, 0, "FAILED"	, ip, list_id, "", "", "", "", "",causeTxt );

                }

            } catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send call detail information to  Asterisk connector for outbound call. Error Message : " + ex.getMessage());
            }

        }
        /**
         * ****** Here We are catching all the CDR information.
         */
        if (event instanceof CdrEvent) {

            // Builds a call-log entry from a CDR. It picks a direction, extension and phone number
            // through a chain of rules, sends queue summaries for queue calls, and finally sends
            // notifyCdr and clears the call record. CDRs whose last application is "restcdr" are
            // skipped entirely.
            CdrEvent cdr = (CdrEvent) event;

            SocketMainClass.LoggerClass.logging("DEBUG", "CDR Event occured of Asterisk server.CDR : " + cdr.toString());
            try {
               if (!cdr.getLastApplication().equalsIgnoreCase("restcdr"))
               {
                System.err.println("CDR EVENT : " + event);
                String SourceNumer = cdr.getSrc();
                String Destination = cdr.getDestination();
                String callerid = cdr.getCallerId();
                String path = cdr.getDynamicProperties().get("recordingfile");
                if(callerid==null)
                {
                  callerid=""; 
                }
                else if(callerid.contains(" ")){
                   callerid = cdr.getCallerId().substring(cdr.getCallerId().indexOf("\"") + 1, cdr.getCallerId().indexOf("\" <"));
                }
                // Despite its name, callDuration holds the disposition. Duration is the billable
                // seconds only for "ANSWERED". A "NO ANSWER" or "BUSY" CDR reports 0 here, while
                // the total duration is still passed separately to notifyCdr.
                String callDuration=cdr.getDisposition().toString().trim();
                int Duration;
                if(callDuration.equalsIgnoreCase("ANSWERED"))
                {
                 Duration=cdr.getBillableSeconds();
                 System.err.println("Disposition Answer Finds......");
                }
                else
                {
                 Duration=0;
                 System.err.println("Disposition Not Answer Finds......");
                }

                // A source or destination of "s" is replaced by the number in the matching
                // channel, between "/" and the first "-". For example, "PJSIP/2001-0000004c" gives
                // "2001".
                if (SourceNumer != null) {
                    if (SourceNumer.equals("s")) {
                        SourceNumer = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                    }
                }

                if (Destination != null) {
                    if (Destination.equals("s")) {
                        Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                    }
                }
                String Direction, Extension, PhoneNumber;
                // Rules are tried in order: last application first (MeetMe, Queue, VoiceMail),
                // then destination context, then destination "s", then a comparison of number
                // lengths. A Queue CDR therefore never reaches the context tests.
                if(cdr.getLastApplication().equalsIgnoreCase("MeetMe")){
                  Direction = "Outbound";
                    SourceNumer = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                    Extension = SourceNumer;
                    PhoneNumber = cdr.getSrc();
                }
                else if (cdr.getLastApplication().equalsIgnoreCase("Queue")) {
                    Direction = "Inbound";
                    String interfaces = "";
                    if(cdr.getDestinationChannel().contentEquals(""))
                    {
                      interfaces = "";
                      Destination="";

                    }  
                    else if (cdr.getDestinationChannel().contains("-"))
                    {
                      Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                    }   
                    else
                    {
                      Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1);
                    }              

                    Extension = Destination;
                    PhoneNumber = cdr.getSrc();
                    if (Destination.contains("@")) {
                        Extension = Extension.substring(0, Extension.indexOf("@"));
                    }
                    String queue = cdr.getDestination(); //this is the Queue Name

                    String lastData = cdr.getLastData();

                    String stforqueuesummary = cdr.getStartTime();
                    String etforqueuesummary = cdr.getEndTime();
                    String atforqueuesummary = cdr.getAnswerTime();
                    String dispoforqueuesummary = cdr.getDisposition();
                    String callUniqieIDforqueuesummary = cdr.getUniqueId();
                    int billableSecondsforqueuesummary = cdr.getBillableSeconds();
                    int durationforqueuesummary = cdr.getDuration();
                    interfaces = cdr.getDestinationChannel();

                    System.err.println("After Fetching Details ");

                    // An empty destination channel means no member answered, so the disposition
                    // sent with the queue summary becomes "ABONED". Otherwise the interface is the
                    // part before the first "-": "PJSIP/2001-0000004c" gives "PJSIP/2001".
                    if (interfaces.contentEquals("")) {
                        interfaces = "";
                        dispoforqueuesummary="ABONED";
                    } else if (interfaces.contains("-")) {
                        String[] words = interfaces.split("-");
                        interfaces = words[0];
                    }

                    if (SocketMainClass.QUEUE) {
                        System.err.println("QUEUE CDR : " + cdr);

                        System.err.println("Before Changes Queue Number : " + queue);
                        System.err.println("interfaces : " + interfaces);
                        System.err.println("PhoneNumber : " + PhoneNumber);
                        System.err.println("ip : " + ip);
                        System.err.println("stforqueuesummary : " + stforqueuesummary);
                        System.err.println("etforqueuesummary : " + etforqueuesummary);
                        System.err.println("atforqueuesummary : " + atforqueuesummary);
                        System.err.println("dispoforqueuesummary : " + dispoforqueuesummary);
                        System.err.println("callUniqieIDforqueuesummary : " + callUniqieIDforqueuesummary);
                        System.err.println("billableSecondsforqueuesummary : " + billableSecondsforqueuesummary);
                        System.err.println("durationforqueuesummary : " + durationforqueuesummary);
                        System.err.println("path : " + path);
                        if(path == null)
                        {
                         path = "";   
                        }

                        // The queue summary is sent in addition to the general notifyCdr below,
                        // because this branch falls through to the common tail. Only in this
                        // branch is a null recording path turned into an empty string first.
                        SocketMainClass.notifyCDRForQueueSummary(queue, PhoneNumber,interfaces, ip,stforqueuesummary,etforqueuesummary,atforqueuesummary,dispoforqueuesummary,callUniqieIDforqueuesummary,billableSecondsforqueuesummary,durationforqueuesummary,path);

                    }
                } else if (cdr.getLastApplication().equalsIgnoreCase("VoiceMail")) {

                    Direction = "Inbound";
                    Destination = cdr.getDestination();
                    Extension = Destination;
                    PhoneNumber = cdr.getSrc();
                }  else if (cdr.getDestinationContext().equalsIgnoreCase("ext-group")) 
                {

                    Direction = "Inbound";
                    Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                    Extension = Destination;
                    PhoneNumber = cdr.getSrc();

                }  
                else if (cdr.getDestinationContext().equalsIgnoreCase("ext-local")) 
                {

                    Direction = "Inbound";
                    Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                    Extension = Destination;
                    PhoneNumber = cdr.getSrc();

                }  
                else if (cdr.getDestinationContext().contains("restrictedroute"))
                {
                    // The restricted-route context relies entirely on the dial-time record. If no
                    // record exists for the unique ID, data is null and the outer catch logs the
                    // error, dropping this CDR.
                    String data[] = SocketMainClass.CurrentPBXCall.get(cdr.getUniqueId());
                    PhoneNumber = data[0];
                    Extension = data[1];
                    Direction = data[2];
                    System.out.println("Phone Number : "+PhoneNumber);
                    System.out.println("Extension Number : "+Extension);
                    System.out.println("Phone Direction : "+Direction);
                }
                else if (cdr.getDestinationContext().equalsIgnoreCase("from-internal")) {
                    // The from-internal context reads the stored record first, even for blaster
                    // and dialer calls, so a missing record aborts before the account-code checks
                    // below. Those checks then override the direction as "Inbound", with phone =
                    // src and extension = destination.
                    String data[] = SocketMainClass.CurrentPBXCall.get(cdr.getUniqueId());
                    PhoneNumber = data[0];
                    Extension = data[1];
                    Direction = data[2];
                    System.out.println("Phone Number : "+PhoneNumber);
                    System.out.println("Extension Number : "+Extension);
                    System.out.println("Phone Direction : "+Direction);
                     if (cdr.getAccountCode().contains("Techcallblaster")) 
                {
                     Destination =cdr.getSrc();
                    PhoneNumber = Destination;
                    Extension=cdr.getDestination();
                    Direction="Inbound";
                    System.err.println("Techcallblaster found during CDR in AccountCode and getDestinationContext is from-internal");
                    String unique_id = cdr.getUniqueId();
                    String start_time = cdr.getStartTime();
                    String answer_time = cdr.getAnswerTime();
                    String end_time = cdr.getEndTime();
                    String accountCode = cdr.getAccountCode();
                    String[] arrOfStr = accountCode.split("!", 2);
                    System.err.println("ARRAY : "+arrOfStr.toString());
                    System.err.println("First Part : "+arrOfStr[0]);
                    System.err.println("seconf Part : "+arrOfStr[1]);
                    String list_id = arrOfStr[1];
                    String recording =""; 
                    if(cdr.getDynamicProperties().get("recordingfile")==null){ recording = ""; }else{ recording = cdr.getDynamicProperties().get("recordingfile"); }
                    String src = cdr.getSrc();
                    String destination = cdr.getDestination();
                    callerid = cdr.getCallerId();
                    int billableseconds = cdr.getBillableSeconds();
                    int duration = cdr.getDuration();
                    String disposition = cdr.getDisposition();
                    String lastdata = cdr.getLastData();
                    String lastapplication = cdr.getLastApplication();
                    String amaflag = cdr.getAmaFlags();
                    String channel= cdr.getChannel();

                    // Blaster call logs are written only when the last application is not "AGI".
                    // The full CDR fields, the list id from after the first "!" and an empty final
                    // argument are passed.
                    if(!lastapplication.equalsIgnoreCase("AGI"))
                {
                 SocketMainClass.updateCallLogForBroadcast(unique_id, start_time, answer_time, end_time,recording, src, callerid, billableseconds, duration, disposition, ip, list_id, destination,lastdata,lastapplication,amaflag,channel, "");   
                }
                }
                 else if (cdr.getAccountCode().contains("TEDIALER")) 
                {
                     Destination =cdr.getSrc();
                    PhoneNumber = Destination;
                    Extension=cdr.getDestination();
                    Direction="Inbound";
                    System.err.println("TEDIALER found during CDR in AccountCode and getDestinationContext is from-internal");
                    String unique_id = cdr.getUniqueId();
                    String start_time = cdr.getStartTime();
                    String answer_time = cdr.getAnswerTime();
                    String end_time = cdr.getEndTime();
                    String accountCode = cdr.getAccountCode();
                    String[] arrOfStr = accountCode.split("!", 2);
                    System.err.println("ARRAY : "+arrOfStr.toString());
                    System.err.println("First Part : "+arrOfStr[0]);
                    System.err.println("seconf Part : "+arrOfStr[1]);
                    String list_id = arrOfStr[1];
                    String recording =""; 
                    if(cdr.getDynamicProperties().get("recordingfile")==null){ recording = ""; }else{ recording = cdr.getDynamicProperties().get("recordingfile"); }
                    String src = cdr.getSrc();
                    String destination = cdr.getDestination();
                    callerid = cdr.getCallerId();
                    int billableseconds = cdr.getBillableSeconds();
                    int duration = cdr.getDuration();
                    String disposition = cdr.getDisposition();
                    String lastdata = cdr.getLastData();
                    String lastapplication = cdr.getLastApplication();
                    String amaflag = cdr.getAmaFlags();
                    String channel= cdr.getChannel();
                    // The dialer variant follows the same AGI exclusion and list-id rule, but
                    // calls updateCallLogForDialer, which takes no cause-text argument.
                    if(!lastapplication.equalsIgnoreCase("AGI"))
                    {
                     SocketMainClass.updateCallLogForDialer(unique_id, start_time, answer_time, end_time,recording, src, callerid, billableseconds, duration, disposition, ip, list_id, destination,lastdata,lastapplication,amaflag,channel);   
                    }
                }
                } else if (cdr.getDestination().equalsIgnoreCase("s")) {
                    /*
                     Here we are checking if CDR has destination equals to s.It
                     is seen that if destination is s ,it can be related to
                     following Me call for us.But we need to check other party
                     like external call and this to not interrrupt extension to
                     extension call..
                     */
                    /* Here we are retrieving data from hashmap and setting
                     PhoneNumber that is external number and Extension number.
                     */
                    String data[] = SocketMainClass.CurrentPBXCall.get(cdr.getUniqueId());
                    PhoneNumber = data[0];
                    Extension = data[1];
                    Direction = data[2];
                    System.out.println("Phone Number : "+PhoneNumber);
                    System.out.println("Extension Number : "+Extension);
                    System.out.println("Phone Direction : "+Direction);

                } else if (cdr.getDestinationContext().equalsIgnoreCase("followme-check")) {

                    // FMPR and FMGL followme destinations end the handler here. No notifyCdr is
                    // sent and the CurrentPBXCall entry is not removed, because removal only
                    // happens further down.
                    if (cdr.getDestination().equalsIgnoreCase("FMPR") || cdr.getDestination().equalsIgnoreCase("FMGL")) {
                        return;
                    } else {
                        String data[] = SocketMainClass.CurrentPBXCall.get(cdr.getUniqueId());
                        PhoneNumber = data[0];
                        Extension = data[1];
                        Direction = data[2];

                    }
                } 
                else if (cdr.getDestinationContext().equalsIgnoreCase("from-did-direct")) 
                {

                    Direction = "Inbound";
                    Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                    Extension = Destination;
                    PhoneNumber = cdr.getSrc();

                } 
                else if (cdr.getDestinationContext().equalsIgnoreCase("Techcallblaster")) 
                {
                    // Direction, phone and extension are set for every CDR in this context. The
                    // blaster call-log update runs only when the account code also contains
                    // "Techcallblaster" and the last application is not "AGI".
                    Destination =cdr.getSrc();
                    PhoneNumber = Destination;
                    Extension=cdr.getDestination();
                    Direction="Inbound";

                    if (cdr.getAccountCode().contains("Techcallblaster")) 
                {
                    String unique_id = cdr.getUniqueId();
                    String start_time = cdr.getStartTime();
                    String answer_time = cdr.getAnswerTime();
                    String end_time = cdr.getEndTime();
                    String accountCode = cdr.getAccountCode();
                    String[] arrOfStr = accountCode.split("!", 2);
                    System.err.println("ARRAY : "+arrOfStr.toString());
                    System.err.println("First Part : "+arrOfStr[0]);
                    System.err.println("seconf Part : "+arrOfStr[1]);
                    String list_id = arrOfStr[1];
                    String recording =""; 
                    if(cdr.getDynamicProperties().get("recordingfile")==null){ recording = ""; }else{ recording = cdr.getDynamicProperties().get("recordingfile"); }
                    String src = cdr.getSrc();
                    callerid = cdr.getCallerId();
                    String destination = cdr.getDestination();
                    int billableseconds = cdr.getBillableSeconds();
                    int duration = cdr.getDuration();
                    String disposition = cdr.getDisposition();
                    String lastdata = cdr.getLastData();
                    String lastapplication = cdr.getLastApplication();
                    String amaflag = cdr.getAmaFlags();
                    String channel= cdr.getChannel();

                    if(!lastapplication.equalsIgnoreCase("AGI"))
                {
                 SocketMainClass.updateCallLogForBroadcast(unique_id, start_time, answer_time, end_time,recording, src, callerid, billableseconds, duration, disposition, ip, list_id, destination,lastdata,lastapplication,amaflag,channel, "");   
                }
                }
                }
                else if (cdr.getDestinationContext().equalsIgnoreCase("TEDIALER")) 
                {
                    // This is the dialer counterpart of the Techcallblaster context branch, gated
                    // on "TEDIALER" in both the context and the account code.
                    Destination =cdr.getSrc();
                    PhoneNumber = Destination;
                    Extension=cdr.getDestination();
                    Direction="Inbound";

                    if (cdr.getAccountCode().contains("TEDIALER")) 
                {
                    String unique_id = cdr.getUniqueId();
                    String start_time = cdr.getStartTime();
                    String answer_time = cdr.getAnswerTime();
                    String end_time = cdr.getEndTime();
                    String accountCode = cdr.getAccountCode();
                    String[] arrOfStr = accountCode.split("!", 2);
                    System.err.println("ARRAY : "+arrOfStr.toString());
                    System.err.println("First Part : "+arrOfStr[0]);
                    System.err.println("seconf Part : "+arrOfStr[1]);
                    String list_id = arrOfStr[1];
                    String recording =""; 
                    if(cdr.getDynamicProperties().get("recordingfile")==null){ recording = ""; }else{ recording = cdr.getDynamicProperties().get("recordingfile"); }
                    String src = cdr.getSrc();
                    callerid = cdr.getCallerId();
                    String destination = cdr.getDestination();
                    int billableseconds = cdr.getBillableSeconds();
                    int duration = cdr.getDuration();
                    String disposition = cdr.getDisposition();
                    String lastdata = cdr.getLastData();
                    String lastapplication = cdr.getLastApplication();
                    String amaflag = cdr.getAmaFlags();
                    String channel= cdr.getChannel();

                    if(!lastapplication.equalsIgnoreCase("AGI"))
                {
                 SocketMainClass.updateCallLogForDialer(unique_id, start_time, answer_time, end_time,recording, src, callerid, billableseconds, duration, disposition, ip, list_id, destination,lastdata,lastapplication,amaflag,channel);   
                }
                }
                }
                else if (SourceNumer.length() == Destination.length()) {

                    String data[] = SocketMainClass.CurrentPBXCall.get(cdr.getUniqueId());

                    PhoneNumber = data[0];
                    Extension = data[1];
                    Direction = data[2];
                    System.out.println("Phone Number : "+PhoneNumber);
                    System.out.println("Extension Number : "+Extension);
                    System.out.println("Phone Direction : "+Direction);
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

                // A trailing "@context" is removed from whatever extension was chosen. For
                // example, "2001@from-queue" gives "2001".
                if (Extension.contains("@")) {
                    Extension = Extension.substring(0, Extension.indexOf("@"));
                }

                // Both sides shorter than five characters override any direction chosen above,
                // including a queue's "Inbound". For example, 2001 and 2002 are reported as
                // internal.
                if (Extension.length() < 5 && PhoneNumber.length() < 5) {
                    Direction = "internal";
                }

                try {
                    String data[] = null;
                    // The dial-time record is removed before notifyCdr, so later events with this
                    // unique ID no longer find it. A failure inside this try is logged without
                    // reaching the outer catch.
                    if (SocketMainClass.CurrentPBXCall.containsKey(cdr.getUniqueId())) {
                        data = SocketMainClass.CurrentPBXCall.get(cdr.getUniqueId());
                        SocketMainClass.CurrentPBXCall.remove(cdr.getUniqueId());
                    }
                    String disposition = cdr.getDisposition();
                    String aplication = cdr.getLastApplication();
                    SocketMainClass.LoggerClass.logging("ERROR", "Extension : "+Extension+ " PhoneNumber : "+PhoneNumber+"  Unique ID :  " + cdr.getUniqueId()+"  "+ip+"  "+Direction+"  "+cdr.getStartTime()+"  "+Duration+" ST   "+cdr.getStartTime()+" ET "+cdr.getEndTime()+"Disposition : "+disposition+"applcation : "+aplication+" callerid "+callerid+" AccountCode "+cdr.getAccountCode()+" Total Duration "+cdr.getDuration());

                    // Duration (billable seconds, or 0) and cdr.getDuration() (total seconds) are
                    // both passed. path is the raw recordingfile property, which only the queue
                    // branch replaced with an empty string when it was null.
                    SocketMainClass.notifyCdr(Extension, PhoneNumber, cdr.getUniqueId(), ip, Direction, cdr.getStartTime(),
                            Duration, aplication, cdr.getEndTime(), cdr.getAccountCode(), disposition,
                            cdr.getDuration(), cdr.getLastData(), cdr.getCallerId(), cdr.getChannel(), cdr.getAmaFlags(),path,cdr.getAnswerTime());

                } catch (Exception Ex) {
                    SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able call CDR Function To Make Call Log . Error Message : " + Ex.getMessage());
                }

                if (cdr.getLastApplication().equalsIgnoreCase("Queue") && SocketMainClass.QUEUE) {
                }
               }
            }
        catch (Exception ex) {
                SocketMainClass.LoggerClass.logging("ERROR", "Asterisk server was not able to send call detail information to  Asterisk connector for outbound call. Error Message : " + ex.getMessage());
            }
        } 
        // On a full boot of the PBX, asteriskBootEvent is called with this listener's ip. Connect
        // and disconnect events are only printed.
        if (event instanceof FullyBootedEvent) {
            System.out.println("Asterisk Booted Event logged : " + ip);
            SocketMainClass.asteriskBootEvent(ip);
        }

        if (event instanceof DisconnectEvent) {
            try {
                System.out.println("Asterisk Disconnected "+ip);
            } catch (Exception e) {
            }
        }
        if (event instanceof ConnectEvent) {
            try {
                System.out.println("Asterisk Connected "+ip);
            } catch (Exception e) {
            }
        }
    }
}
