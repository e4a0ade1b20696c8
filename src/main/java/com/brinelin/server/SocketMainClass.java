/*
 * Runs a connector between Asterisk PBX servers, browser clients on a jWebSocket token server, and
 * a web portal reached over HTTP. main checks a built-in date window and the host MAC address,
 * schedules two license tasks, normalises the portal URL, starts the token server through init and
 * a FastAGI server, then starts a PBXConnection for each configured PBX. processToken handles
 * client tokens and files clients in the static agent_map and admin_map under keys of the form
 * "ip/username"; processClosed and removeAgent take entries out again. The static notify and
 * update methods read those maps to push JSON packets through tokenserver, and start one
 * HTTPExecuteNResponse thread per portal request, so init must have run before any of them sends.
 */
package com.brinelin.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.asteriskjava.fastagi.AgiScript;
import org.asteriskjava.fastagi.AgiServerThread;
import org.asteriskjava.fastagi.DefaultAgiServer;
import org.asteriskjava.fastagi.SimpleMappingStrategy;
import org.asteriskjava.manager.ManagerConnection;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.config.JWebSocketConfig;
import org.jwebsocket.factory.JWebSocketFactory;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.listener.WebSocketServerTokenEvent;
import org.jwebsocket.listener.WebSocketServerTokenListener;
import org.jwebsocket.server.TokenServer;
import org.jwebsocket.token.Token;
import org.xml.sax.SAXException;

/**
 * Registered with the token server in init as its listener, so jWebSocket calls processOpened,
 * processToken and processClosed on that one instance; nearly all other state sits in static
 * fields shared with the static notify methods.
 */
public class SocketMainClass implements WebSocketServerTokenListener {

    private static Object getTokenServer() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Sends one LicenseSynchronized packet naming the PBX to the given connector only, not to
     * every client of that PBX.
     */
    static void notifyLicenseSynchronization(String PBX, WebSocketConnector Connector) {
        // The periodic synchronisation has no client to tell.
        if (Connector == null) {
            return;
        }
        String json = "{\"action\":\"LicenseSynchronized\",\"AsteriskIP\":\"" + PBX + "\"}";
        LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
        // Uses the static tokenserver, which holds a value only after init has looked it up.
        tokenserver.sendPacket(Connector, new RawPacket(json));
    }

    /**
     * Reports a queue member to the portal as query parameters on checkExtensionStatus.php with
     * action=queueMember, posting on a background thread; member_name is the only URL-encoded
     * value, so "Agent One" arrives as member=Agent+One while the other values go in as given.
     */
    static void createQueueMember(String PBX, String queue, String member_name, String interfaces, String membership, int callsTaken, String callerIdNumber, int penalty) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueMember&queue=" + queue + "&member=" + URLEncoder.encode(member_name, "UTF-8") + "&calltaken=" + callsTaken + "&QueueMembership=" + membership + "&penalty=" + penalty + "&calleridnum=" + callerIdNumber + "&location=" + interfaces;
            System.err.println("URL prepared for Queur Member Added Event : " + member_name + " >> " + callUpdateURL);
            // The request body stays empty: all data travels in the query string, and the JSON
            // content type is only a header.
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            // HTTPExecuteNResponse takes the queue in its extension slot and the PBX address as
            // its Asterisk IP; 'N' is the type every caller in this class passes.
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            // start() runs the POST on its own thread, so the caller returns at once and an HTTP
            // failure is only logged inside that thread, never seen here.
            CallLog.start();
        } catch (Exception ex) {
            // Only failures while building the request reach this catch, for example a null
            // member_name handed to URLEncoder.encode.
            LoggerClass.logging("ERROR", "Cannot create Queur Param update :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Tells the portal that a member left a queue with action=queueMemberRemoved, sending the PBX
     * address as IP and the interface as given; as in createQueueMember only the member name is
     * encoded.
     */
    static void createQueueRemove(String PBX, String QueueNumber, String member_name, String interfaces) {

        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueMemberRemoved&queue=" + QueueNumber + "&member=" + URLEncoder.encode(member_name, "UTF-8") + "&IP=" + PBX + "&Interface=" + interfaces;
            System.err.println("URL prepared for Queur Member Added Event : " + member_name + " >> " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, QueueNumber, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create Queur Param update :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Asks the voice broadcast log script under te-admin to drop the live call for list_id;
     * list_id is encoded, and PBX only goes to the worker thread, not into the URL.
     */
    static void removeLiveCallFromList(String list_id, String PBX) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/voice_broadcast_log.php?action=removeLiveCallFromList&list_id=" + URLEncoder.encode(list_id, "UTF-8");
            System.err.println("URL prepared for Remove Live VBCall :  " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, list_id, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create Queur Param update :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Same request as removeLiveCallFromList but sent to conference_log.php directly under the
     * portal root rather than under te-admin.
     */
    static void removeLiveCallFromListDialer(String list_id, String PBX) {
        try {
            String callUpdateURL = techPortalURL + "conference_log.php?action=removeLiveCallFromList&list_id=" + URLEncoder.encode(list_id, "UTF-8");
            System.err.println("URL prepared for Remove Live VBCall :  " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, list_id, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create Queur Param update :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Reports a conference bridge to conference_log.php with action=bridgeConf; both names are
     * URL-encoded, so a channel "SIP/101-0001" arrives as SIP%2F101-0001.
     */
    static void notifyBridgeConference(String ConferenceName, String ConferenceChannel, String ip) {
        try {
            String callUpdateURL = techPortalURL + "conference_log.php?action=bridgeConf&ConferenceName=" + URLEncoder.encode(ConferenceName, "UTF-8") + "&ConferenceChannel=" + URLEncoder.encode(ConferenceChannel, "UTF-8");
            System.err.println("URL prepared for bridgeConf :  " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            // The run method of the worker reads only the request, the type and crmURL, so the
            // empty strings change nothing in what is sent.
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyBridgeConference :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Reports leaving a conference with action=leaveConf; only the encoded conference name goes
     * into the query.
     */
    static void notifyLeaveConference(String ConferenceName, String ip) {
        try {
            String callUpdateURL = techPortalURL + "conference_log.php?action=leaveConf&ConferenceName=" + URLEncoder.encode(ConferenceName, "UTF-8");
            System.err.println("URL prepared for leaveConf :  " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create leaveConf :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Pushes a dialer live call's new status and channel to conference_log.php; all three values
     * are encoded, so a null among them throws inside encode and no request is started.
     */
    static void updateLiveCallStatusDialer(String list_id, String status, String channel) {
        try {
            String callUpdateURL = techPortalURL + "conference_log.php?action=updateLiveCallStatusForDialer&list_id=" + URLEncoder.encode(list_id, "UTF-8") + "&status=" + URLEncoder.encode(status, "UTF-8") + "&channel=" + URLEncoder.encode(channel, "UTF-8");
            System.err.println("VB Live Call Status Update : " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Creates or updates a dialer call log row on the portal from one CDR, sending all seventeen
     * fields as query parameters under action=updatecalllog.
     */
    static void updateCallLogForDialer(String unique_id, String start_time, String answer_time, String end_time, String recording, String src, String callerid, int billableseconds, int duration, String disposition, String ip, String list_id, String destination, String lastdata, String lastapplication, String amaflag, String channel) {
        try {
            // Each string parameter goes through URLEncoder while the two ints are appended as
            // decimal text; ip is sent under the name PBX. One null string stops the whole update,
            // because the NullPointerException from encode lands in the catch below.
            String callUpdateURL = techPortalURL + "conference_log.php?action=updatecalllog&unique_id=" + URLEncoder.encode(unique_id, "UTF-8") + "&start_time=" + URLEncoder.encode(start_time, "UTF-8") + "&answer_time=" + URLEncoder.encode(answer_time, "UTF-8") + "&end_time=" + URLEncoder.encode(end_time, "UTF-8") + "&recording=" + URLEncoder.encode(recording, "UTF-8") + "&src=" + URLEncoder.encode(src, "UTF-8") + "&callerid=" + URLEncoder.encode(callerid, "UTF-8") + "&billableseconds=" + billableseconds + "&duration=" + duration + "&disposition=" + URLEncoder.encode(disposition, "UTF-8") + "&PBX=" + URLEncoder.encode(ip, "UTF-8") + "&list_id=" + URLEncoder.encode(list_id, "UTF-8") + "&destination=" + URLEncoder.encode(destination, "UTF-8") + "&lastdata=" + URLEncoder.encode(lastdata, "UTF-8") + "&lastapplication=" + URLEncoder.encode(lastapplication, "UTF-8") + "&amaflag=" + URLEncoder.encode(amaflag, "UTF-8") + "&channel=" + URLEncoder.encode(channel, "UTF-8");
            System.err.println("Update/Create Call Log For Dialer: " + callUpdateURL);
            // The full URL goes both to stderr and to the debug log, so these logs carry every
            // call field.
            LoggerClass.logging("DEBUG", "Update/Create Call Log For Dialer: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create Update/Create Call Log For Dialer :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }
    /**
     * Empty argument array handed to JWebSocketConfig.initForConsoleApp in init; main's own
     * arguments are not passed on.
     */
    String args[] = {};
    /**
     * Token server found under the id "ts0" in init; every packet this class sends goes through
     * it, so a send before init would use null.
     */
    static TokenServer tokenserver;
    //Variable
    static Map<String, Object> agent_map = new HashMap();
    /**
     * Admin clients keyed "ip/username", each value a map holding "connector" and "sessoin";
     * agent_map just above uses the same key and value shape. Broadcast methods walk admin_map and
     * keep entries whose key text before the first slash equals the PBX address, ignoring case.
     */
    static Map<String, Object> admin_map = new HashMap();
    /**
     * Script name to AgiScript table that main hands to the FastAGI SimpleMappingStrategy; a
     * request for "IVRBlast.agi" is served by the IVRBlast instance put here.
     */
    public static Map<String, AgiScript> agiScript = new HashMap();
    public static Map<String, ManagerConnection> Manager_connection_WithIP = new HashMap();
    static Map<String, Boolean> NotifyDisconnectONLogin = new HashMap();
    /**
     * Configured PBX address to the SocketMainClass that started it; login tokens are accepted
     * only for addresses present as keys, and NewPBXRequest clears and refills it.
     */
    static Map Servers_map = new HashMap();
    /**
     * PBX address to its ManagerConnection. start stores null first, UpdatePBXConnection replaces
     * it later, and a null value tells addAgent that the PBX has no connection yet.
     */
    static Map<String, ManagerConnection> ManagerConnectionRepositry = new HashMap();
    /**
     * Latest extension status per "ip/username", written by addAgent and reAddAgent from
     * ExtensionStatus.statuscheck().
     */
    public static Map<String, String> ExtensionStatusRepositry = new HashMap();
    /**
     * Session id to connector, filled by processOpened and searched by sendMessage; as an instance
     * field it only holds entries on the instance registered as listener in init.
     */
    Map map = new HashMap();
    /**
     * Portal base URL read from the license row; main exits if it is empty and appends a slash
     * when missing, so every request here can add a path such as te-admin/... directly.
     */
    public static String techPortalURL;
    /**
     * MAC stored in the license row, passed to executeTicketUrl when a periodic check fails.
     */
    public static String MAC;
    public static ArrayList<String> dateStarted = null;
    /**
     * log4j logger used by LoggerClass; it stays null until LoggerConfigure or the constructor
     * sets it.
     */
    public static Logger mLog;
    public static XMLManipulation xmldoc;
    public static Map<String, String[]> CurrentPBXCall = new HashMap();
    /**
     * Base of the license server URL for ticket.php and search.php; the CONFURL system property,
     * when set, replaces the built-in default.
     */
    public static String CONFURL = System.getProperty("CONFURL", "http://license.acme.example:81/license/");
    /**
     * Module switches: QUEUE gates the portal post in notifyQueueRinging, CRMCALLLOG becomes
     * crm=yes or crm=no in call log requests, and all four are passed to validatePortalModules on
     * each periodic check.
     */
    public static boolean QUEUE; //QUEUE MODULE
    public static boolean LIVEAGENT; //LIVE AGENT PAGE
    public static boolean CRMCALLLOG; //CRM CALL LOG PAGE
    public static boolean SMSLOG; //SMS MODULE
    /**
     * Licensed counts passed to validatePortalLicense on each periodic check and written to the
     * logs when that check reports a mismatch.
     */
    public static String No_Of_User_In_Portal;
    public static String No_Of_Crm_In_Portal;
    public static String No_Of_Asterisk_In_Portal;
    /**
     * Address passed as the email parameter of executeTicketUrl when a license or module check
     * fails.
     */
    public static String EMAILOFADMIN;
    public static boolean TEVBFLAG;
    /**
     * Passed to validatePortalLicense together with the three counts and logged with them on a
     * mismatch.
     */
    public static String TEVBVALUE;

    //Constructore
    public SocketMainClass() {
        //Initialising Private variable and external jar files
        mLog = Logger.getLogger(SocketMainClass.class.getName());
        // Each construction resets the static mLog and xmldoc, so the instance that NewPBXRequest
        // creates replaces them as well.
        xmldoc = new XMLManipulation();

    }

    /**
     * Starts the jWebSocket engine and registers this object as listener of the token server
     * "ts0"; the two steps sit in separate try blocks, so a start failure is logged and the lookup
     * still runs.
     */
    public void init() throws IOException {

        try {
            LoggerClass.logging("INFO", "Creating instant of  Asterisk connector ");
            JWebSocketFactory.printCopyrightToConsole();
            JWebSocketConfig.initForConsoleApp(args);

            JWebSocketFactory.start();
            LoggerClass.logging("INFO", " Asterisk Connector started");

        } catch (Exception e) {
            LoggerClass.logging("ERROR", "Cannot start the server for CRM clients. Error Message : " + e.getMessage());
        }

        try {
            LoggerClass.logging("INFO", " Asterisk connector is adding watch to listen CRM client ");
            // A failed lookup or cast is only logged and leaves no listener registered, so no
            // client token would then reach processToken.
            tokenserver = (TokenServer) JWebSocketFactory.getServer("ts0");
            tokenserver.addListener(this);
            LoggerClass.logging("INFO", "Created watch with  Asterisk connector  to listen CRM clients ");
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create watch to listen CRM clients.Error Message : " + ex.getMessage());
        }
    }

    //Establish PBX Connection
    public void start(String IP, String URL, String PBXAPIUserName, String PBXAPIPassword, int port) {
        try {

            LoggerClass.logging("INFO", "Creating connection and adding watch to Asterisk server for events for IP : " + IP);
            PBXConnection pbxConnection = new PBXConnection(IP, URL, PBXAPIUserName, PBXAPIPassword, port);
            pbxConnection.start();
            // Registers the address with a null connection right after starting PBXConnection;
            // UpdatePBXConnection only replaces keys that already exist, so without this entry a
            // connection reported later would be dropped, and until then addAgent sees null.
            ManagerConnectionRepositry.put(IP, null);
            LoggerClass.logging("INFO", "Successfully created connection and Watch at: " + IP);

        } catch (Exception e) {
            LoggerClass.logging("ERROR", "Cannot  create connection and Watch at : " + IP + ". Error Message : " + e.getMessage());
        }
    }

    //Reconnect PBX Connection 
    public void ReconnectPBXConnection(String IP) {
        // Reads the connection to log off; NewPBXRequest calls this for every address before
        // clearing the repository.
        ManagerConnection oldConnection = ManagerConnectionRepositry.get(IP);
        try {

            if (oldConnection != null) { // a server that never connected has nothing to log off
                oldConnection.logoff();
            }

            System.out.println("Manager Logoff For " + IP + " Successfully");
            System.out.println("******************************************Disconnected*************************************");
        } catch (IllegalStateException ex) {
            // An IllegalStateException from logoff is printed and swallowed, so NewPBXRequest goes
            // on to the next address.
            System.out.println("Reconnect Error : " + ex.getMessage());

        }

    }

    /**
     * Stores a new manager connection only for addresses already registered by start; after
     * NewPBXRequest clears and rebuilds the repository, a connection for an address no longer
     * configured is ignored.
     */
    public static void UpdatePBXConnection(ManagerConnection newManagerConnection, String IP) {

        if (ManagerConnectionRepositry.containsKey(IP)) {

            ManagerConnectionRepositry.put(IP, newManagerConnection);

        }
    }

    /**
     * Prints a message for each bound of a built-in date window and returns the flag from the
     * comparison with the end bound, which runs last and assigns the flag in all three of its
     * cases: "1" after that day, "0" on or before it. A ParseException leaves "0".
     */
    public static String validation() {

        String flag = "0";

        try {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting and parsing back drops the time of day, so today is midnight of the
            // current date and can equal a parsed bound on that very day; with the time kept, the
            // equal branches could never match.
            Date today = sdf.parse(sdf.format(date));

            Date tillDate = sdf.parse("5017-01-20");
            Date startDate = sdf.parse("2015-10-05");
            if (today.compareTo(startDate) > 0) {
                System.out.println("Valid Lisence");
                flag = "0";
            } else if (today.compareTo(startDate) < 0) {
                System.err.println("Your Lisence is Expired..Please renew it From Acme Team");
                flag = "1";
            } else if (today.compareTo(startDate) == 0) {
                System.out.println("Date1 is equal to Date2");
                flag = "0";
            }

            if (today.compareTo(tillDate) > 0) {
                System.err.println("Your Lisence is Expired..Please renew it From Acme Team");
                flag = "1";
            } else if (today.compareTo(tillDate) < 0) {
                System.out.println("Valid Lisence");
                flag = "0";
            } else if (today.compareTo(tillDate) == 0) {
                System.out.println("Date1 is equal to Date2");
                flag = "0";
            }

        } catch (ParseException e) {
        }
        return flag;
    }

    /**
     * Pushes an Expired packet about a call to the one agent registered as "AsteriskIP/extention";
     * with no such agent only a warning is logged and nothing is sent.
     */
    public static void notifyValidation(String CallerID, String extention, String uniqueid, String AsteriskIP, String Direction) throws IOException {
        if (agent_map.containsKey(AsteriskIP + "/" + extention)) { // To check whether the user is register on a connector or not if not then donot send information to that agent

            try {
                System.out.println("Notify Expiration Problem");
                LoggerClass.logging("INFO", "Expiration Problem");
                Map<String, Object> client_info = new HashMap<>();
                client_info = (Map) agent_map.get(AsteriskIP + "/" + extention);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                String json = "{\"action\":\"Expired\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);
                LoggerClass.logging("INFO", "Information sent to extension : " + extention);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for new call. Error Message : " + ex.getMessage());
            }
        } else {
            LoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    /**
     * Finds a MAC address for this host in two steps: choose an address that is not loopback or
     * link-local, then read the hardware address of the interface that owns it and format it as
     * hyphen-separated hex pairs.
     */
    public static String getMac() {
        StringBuilder sb = new StringBuilder();
        String macs = "";
        String IFCONFIG = "";

        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && !(inetAddress.getHostAddress().toString().equals("127.0.0.1"))) {
                        IFCONFIG = inetAddress.getHostAddress().toString();
                        // The break leaves only the inner loop, so the outer loop keeps going and
                        // the last interface with a usable address wins; each interface
                        // contributes only its first such address.
                        break;

                    }
                }
            }
        } catch (SocketException ex) {

        }

        try {
            InetAddress ip;
            // With no usable address found, the local host address is used instead.
            if (IFCONFIG.isEmpty()) {
                ip = InetAddress.getLocalHost();
            } else {
                ip = InetAddress.getByName(IFCONFIG);
            }

            System.out.println("Current IP address : " + ip.getHostAddress());

            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            byte[] mac = network.getHardwareAddress();

            for (int i = 0; i < mac.length; i++) {
                // %02X prints each byte as two uppercase hex digits and a hyphen follows every
                // byte but the last, so bytes 0, 26, 43, 60, 77, 94 give "00-1A-2B-3C-4D-5E"; a
                // negative byte such as -1 prints as FF.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }

        } catch (UnknownHostException | SocketException e) {
        }

        // Lookup failures are swallowed above and leave the builder empty, so the result is then
        // an empty string, which main treats as fatal.
        return sb.toString();
    }
    
    /**
     * Opens a support ticket on the license server with a GET carrying email, message, portal URL
     * and MAC, of which only message is URL-encoded. Any failure prints a notice and ends the
     * whole process with exit code 0, so the null return after it is never reached.
     */
    public static HttpResponse executeTicketUrl(String email, String message, String portalUrl, String mac) throws UnsupportedEncodingException {

        String BASE_URL = CONFURL + "ticket.php?email=" + email + "&message=" + URLEncoder.encode(message, "UTF-8") + "&url=" + portalUrl + "&mac=" + mac;

        try {
            HttpClient client = new DefaultHttpClient();
            URI website = new URI(BASE_URL);
            HttpGet request = new HttpGet();
            request.setURI(website);

            HttpResponse response = client.execute(request);

            return response;
    
        } catch (Exception e) {
            System.out.print("Exception caught from server:-->" + e.getLocalizedMessage());
            System.out.println("No Network Found...");
            System.exit(0);
            return null;
        }
    }

    /**
     * Queries search.php on the license server for this MAC, portal URL and email; only the portal
     * URL is encoded, and as in executeTicketUrl any failure ends the process.
     */
    public static HttpResponse executeUrlLicense(String mac, String email, String portalURL) throws UnsupportedEncodingException {

        String BASE_URL = CONFURL + "search.php?mac=" + mac + "&url=" + URLEncoder.encode(portalURL, "UTF-8") + "&email=" + email;

        try {
            HttpClient client = new DefaultHttpClient();
            URI website = new URI(BASE_URL);
            HttpGet request = new HttpGet();
            request.setURI(website);

            HttpResponse response = client.execute(request);

            return response;
            
        } catch (Exception e) {
            System.out.print("Exception caught from server:-->" + e.getLocalizedMessage());
            System.out.println("No Network Found...");
            System.exit(0);
            return null;
        }
    }

    /**
     * Starts the connector in a fixed order: logging, the date window check, MAC registration, the
     * two periodic license tasks, reading the portal URL, the WebSocket server, the FastAGI server
     * and finally one PBX connection per configured server. Nested catches log failures; the
     * outermost catch is empty, so a failure in the first steps ends main without any trace.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, ParseException {

        try {

            // Configuring log4j comes first because LoggerClass.logging swallows the exception a
            // null mLog causes, so any earlier message would vanish.
            LoggerClass.LoggerConfigure();
            LoggerClass.logging("INFO", "Reading Logger configuration file");
            Date dateGet = null;

            DesEncrypter encrypterLiss = new DesEncrypter("CHANGE_ME_PASSPHRASE");

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.newDocumentBuilder();
            Date date = new Date();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Same step as in validation: format then parse to drop the time of day before
            // comparing with the bounds.
            Date today = sdf.parse(sdf.format(date));

            Date till1Date = sdf.parse("5017-01-10");
            Date start1Date = sdf.parse("2015-10-05");
            // Outside the window the program prints a notice, logs it and exits with status 0
            // before any server starts.
            if (today.compareTo(start1Date) < 0) {
                System.out.println("Your License is Expired,You Need to buy Lisence from Acme.");
                System.out.println("To Buy Lisence please make a request on support@acme.example");
                LoggerClass.logging("INFO", "License is Expired,Please contact support@acme.example");
                System.exit(0);
            }
            if (today.compareTo(till1Date) > 0) {
                System.out.println("Your License is Expired,You Need to buy Lisence from Acme.");
                System.out.println("To Buy Lisence please make a request on support@acme.example");
                LoggerClass.logging("INFO", "License is Expired,Please contact support@acme.example");
                System.exit(0);
            }

            try {
                SocketMainClass jw = new SocketMainClass();
                SQLManipulation sql = new SQLManipulation();
                String macAddress = getMac();
                // getMac returns an empty string when no hardware address could be read; the
                // connector then stops at once.
                if (macAddress.equalsIgnoreCase("")) {
                    LoggerClass.logging("ERROR", "Unable to find MAC Address Of System");
                    System.exit(0);
                    System.err.println("Unable to find MAC Address Of System");

                }
                // The MAC is written through SQLManipulation before the synchronisation task below
                // is scheduled, so even its first run, which has no delay, comes after this
                // update.
                sql.updateMac(macAddress);

                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                // SynchronizeLicense runs on the scheduler thread; its checked exceptions are
                // logged through java.util.logging, while an unchecked one escaping run would make
                // scheduleAtFixedRate suppress all later runs.
                Runnable periodicTask = new Runnable() {
                    public void run() {
                        try {
                            SynchronizeLicense sync = new SynchronizeLicense();
                            sync.start();

                        } catch (ClassNotFoundException ex) {
                            java.util.logging.Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (SQLException ex) {
                            java.util.logging.Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (UnsupportedEncodingException ex) {
                            java.util.logging.Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                };

                // No initial delay and an 8-minute period: runs at start, then about 8, 16 and 24
                // minutes later; a run longer than the period delays the next one rather than
                // overlapping it.
                executor.scheduleAtFixedRate(periodicTask, 0, 8, TimeUnit.MINUTES);
                // Placeholders that the PBX loop overwrites for each row; URL instead takes its
                // value from the license row just below.
                String IP = "IP";
                String URL = "";
                String ami_username = "";
                String ami_password = "";
                String port = "";
                String name = "";
                String no_of_user = "";

                //Reading Portal URL From Database
                LoggerClass.logging("INFO", "Reading License Information");
                // License row layout: index 0 portal URL, 1 MAC, 2 user count; techPortalURL
                // starts as the raw URL and is normalised further down.
                String[] LicenseProperties = sql.getPortalLicense();
                URL = LicenseProperties[0];
                MAC = LicenseProperties[1];
                no_of_user = LicenseProperties[2];
                techPortalURL = URL;

                ScheduledExecutorService executor_portal = Executors.newSingleThreadScheduledExecutor();
                // Periodic integrity check: the licensed counts and module flags in the static
                // fields are passed to validatePortalLicense and validatePortalModules; an empty
                // reply means the check passed, any other text is logged, sent as a ticket and
                // ends the process.
                Runnable periodicTasks = new Runnable() {
                    public void run() {
                        try {
                            SQLManipulation manipulateSql = new SQLManipulation();

                            try {
                                String response = manipulateSql.validatePortalLicense(No_Of_User_In_Portal, No_Of_Asterisk_In_Portal, No_Of_Crm_In_Portal,TEVBVALUE);
                                if (!response.contentEquals("")) {
                                    LoggerClass.logging("ERROR", "Illegal Modification in License: " + response);
                                    System.err.println("Illegal Modification in License: " + response);
                                    LoggerClass.logging("INFO", "No Of Valid USER : " + No_Of_User_In_Portal);
                                    LoggerClass.logging("INFO", "No Of Valid Asterisk Server : " + No_Of_Asterisk_In_Portal);
                                    LoggerClass.logging("INFO", "No Of Valid CRM Server : " + No_Of_Crm_In_Portal);
                                    LoggerClass.logging("INFO", "No Of ALLOWED VB CALLS  : " + TEVBVALUE);
                                     System.err.println("No Of Valid USER : " + No_Of_User_In_Portal);
                                    System.err.println("No Of Valid Asterisk Server : " + No_Of_Asterisk_In_Portal);
                                    System.err.println("No Of Valid CRM Server : " + No_Of_Crm_In_Portal);
                                     System.err.println("No Of ALLOWED VB CALLS : " + TEVBVALUE);
                                    // The ticket is sent before exit; executeTicketUrl itself
                                    // exits when its request fails, so the process stops in either
                                    // case.
                                    executeTicketUrl(EMAILOFADMIN, "Illegal Modification in License : "+response, techPortalURL, MAC);

                                    System.exit(0);
                                }
                                LoggerClass.logging("INFO", "License INFO Validated with Server");
                                System.err.println("License INFO Validated with Server");
                                // The module check runs only after the license check returned
                                // empty, since a mismatch above has already ended the process.
                                String responseModule = manipulateSql.validatePortalModules(SMSLOG, QUEUE, LIVEAGENT, CRMCALLLOG);
                                if (!responseModule.contentEquals("")) {
                                    executeTicketUrl(EMAILOFADMIN, "Illegal Modification in License : "+responseModule, techPortalURL, MAC);

                                    LoggerClass.logging("ERROR", "Illegal Modification in Module Table: " + responseModule);
                                    System.err.println("Illegal Modification in Module Table: " + responseModule);
                                    System.exit(0);
                                }
                                LoggerClass.logging("INFO", "Modules Validation is OK.");

                            } catch (Exception ex) {
                                java.util.logging.Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
                            }

                        } catch (ClassNotFoundException ex) {
                            // These two catches serve the SQLManipulation constructor, the only
                            // call outside the inner try whose checked exceptions can reach them.
                            LoggerClass.logging("ERROR", "CLASS NOT FOUNDEXCEPTION While Module Table Check : " + ex.getMessage());
                        } catch (SQLException ex) {
                            LoggerClass.logging("ERROR", "SQL EXCEPTION While Module Table Check : " + ex.getMessage());
                        }
                    }
                };

                // First run 20 seconds after scheduling, then every 120 seconds: at 20, 140, 260
                // seconds and so on.
                executor_portal.scheduleAtFixedRate(periodicTasks, 20, 120, TimeUnit.SECONDS);

                try {

                    // An empty portal URL stops the program, because every portal request would
                    // otherwise start with a bare relative path.
                    if (techPortalURL.equalsIgnoreCase("")) {
                        System.err.println("NO PORTAL URL IN DATABASE");
                        LoggerClass.logging("ERROR", "NO PORTAL URL IN DATABASE");
                        System.exit(0);
                    }
                    // Guarantees a trailing slash so concatenations such as techPortalURL +
                    // "api.php" form a path: a URL ending in "/portal" becomes "/portal/", and one
                    // already ending in a slash is kept as is.
                    if (techPortalURL.endsWith("/")) {
                        techPortalURL = techPortalURL;
                    } else {

                        techPortalURL = techPortalURL + "/";
                    }

                    //Start JWebSocket
                    //For CRM
                    LoggerClass.logging("INFO", "JWebSocket Going to Start...");
                    // The token server starts before any PBX connection, so tokenserver is set
                    // before the PBX code starts.
                    jw.init();

                    //IVR Blast
                    DefaultAgiServer server = new DefaultAgiServer();
                    // FastAGI requests are routed by script name through agiScript, so a request
                    // for IVRBlast.agi arriving on port 5656 is handed to IVRBlast.
                    SimpleMappingStrategy strategy = new SimpleMappingStrategy();
                    agiScript.put("IVRBlast.agi", new IVRBlast());
                    strategy.setMappings(agiScript);
                    server.setMappingStrategy(strategy);
                    server.setPort(5656);

                    AgiServerThread thread = new AgiServerThread(server);
                    // AgiServerThread runs the AGI server on its own thread, so startup returns
                    // and main goes on to the PBX list; the pool figures printed next are a
                    // snapshot taken right after startup.
                    thread.startup();
                    System.out.println("AGI Server started");
                    System.out.println("AGI Address : " + server.getAddress());
                    System.out.println("AGI Port : " + server.getPort());
                    System.out.println("AGI Pool Size : " + server.getPoolSize());
                    System.out.println("AGI Pool Active thread Count : " + server.getPoolActiveThreadCount());
                    System.out.println("AGI Pool Active Task Count : " + server.getPoolActiveTaskCount());

                    //Reading PBX Credeential File And Making Call For connection
                    String[][] PBXProperties = sql.ReadXMLFile("TechExtension");
                    // Each row holds address, AMI user name, AMI password and port, in that order.
                    int NoOfServers = PBXProperties.length;
                    for (int i = 0; i < NoOfServers; i++) {
                        try {
                            IP = PBXProperties[i][0];
                            ami_username = PBXProperties[i][1];
                            ami_password = PBXProperties[i][2];
                            port = PBXProperties[i][3];

                            int PORT;
                            // An empty port falls back to 5038; a non-numeric port throws
                            // NumberFormatException, caught for that row only, so the other
                            // servers still start.
                            if (port.isEmpty()) {
                                LoggerClass.logging("INFO", "NO PORT Mentioned In Configuration...Setting Default Port to 5038");
                                PORT = 5038;
                            } else {
                                PORT = Integer.parseInt(port);
                                LoggerClass.logging("INFO", "PORT For PBX is Set to : " + PORT);
                            }

                            LoggerClass.logging("DEBUG", "Asterisk IP : " + IP + " ami_username : " + ami_username + " port : " + PORT);
                            System.err.println("Asterisk IP : " + IP + " ami_username : " + ami_username + " port : " + PORT);
                            // The same jw instance starts every server and is stored for each
                            // address; login checks use only the keys of Servers_map.
                            jw.start(IP, URL, ami_username, ami_password, PORT);
                            Servers_map.put(IP, jw);
                            // i is zero-based, so the first of three servers logs "0 out of 3".
                            LoggerClass.logging("INFO", "COMPLETED Reading data for Asterisk  : " + i + " out of " + NoOfServers);

                        } catch (Exception ex) {
                            LoggerClass.logging("ERROR", "ERROR while Reading Asterisk Credentials From Database" + ex.getMessage());
                        }
                    }

                } catch (Exception e) {
                    LoggerClass.logging("ERROR", "Fail to start  Asterisk Connector. Error message : " + e.getMessage());
                }
            } catch (Exception ex) {
                System.out.println("ERROR : " + ex.getMessage());
                LoggerClass.logging("ERROR", "Fail to start  Asterisk Connector. Error message : " + ex.getMessage());
            }
        } catch (Exception e) {

        }
    }

    //Function for channel detail for online asterisk serevr Ip address
    public static void notifyChannel(List peer, String PBX) {
        // Sends the peer list, serialised by Gson, as a Channel packet to every admin whose key
        // names this PBX; a send failure for one admin is logged and the loop goes on.
        Iterator entries = admin_map.entrySet().iterator();

        Gson gson = new Gson();
        // Gson turns a List into a JSON array, which is inserted raw after "value":, so clients
        // receive structured data such as ["101","102"].
        String jsonPeerList = gson.toJson(peer);

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            // Keys are "ip/username" and element 0 of the split is the PBX address; with
            // equalsIgnoreCase, key "pbx1/alice" matches PBX "PBX1" too.
            String[] keyArray = key.toString().split("/");

            Map<String, Object> client_info = new HashMap<>();
            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];
            if (mapIP.equalsIgnoreCase(PBX)) {
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                try {
                    String json = "{\"action\":\"Channel\",\"value\":" + jsonPeerList + "}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Channel Error : " + ex.getMessage());
                }
            }
        }

    }

    //Function for queue detail for online asterisk serevr Ip address
    public static void notifyQueue(String Queue, String PBX) {
        // Broadcasts a Queue packet to the admins of this PBX. Gson turns the String into a
        // quoted, escaped JSON string, so QueueValue "600" arrives as the text "600", not as a
        // number or object.
        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();
        Gson gson = new Gson();
        String jsonQueue = gson.toJson(Queue);
        while (entries.hasNext()) {

            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String[] keyArray = key.toString().split("/");
            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {
                    String json = "{\"action\":\"Queue\",\"QueueValue\":" + jsonQueue + "}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }
            }
        }
    }

    //Function for particular queue detail
    public static void notifyParticularQueue(List Queue, String queueNumber, String PBX) {

        // Like notifyQueue but for one queue: the list becomes a JSON array under QueueValue and
        // queueNumber is added as a quoted queue field.
        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        Gson gson = new Gson();
        String jsonQueue = gson.toJson(Queue);

        while (entries.hasNext()) {

            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String[] keyArray = key.toString().split("/");
            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {
                    String json = "{\"action\":\"QueueSingle\",\"QueueValue\":" + jsonQueue + ",\"queue\":\"" + queueNumber + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Sends ExtensionStatus to the admins of this PBX. Extension and Status are written without
     * quotes, so Extension "101" and Status 0 yield "Extension":101,"Status":0, both read by
     * clients as JSON numbers.
     */
    public static void notifyExtensionStatus(String Extension, int Status, String PBX) {

        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String[] keyArray = key.toString().split("/");
            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {
                    String json = "{\"action\":\"ExtensionStatus\",\"Extension\":" + Extension + ",\"Status\":" + Status + "}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Sends a LIST packet to this PBX's admins; both peer and type pass through Gson, so each
     * arrives as a quoted JSON string, and type is replaced by its quoted form before the loop.
     */
    public static void notifyList(String peer, String type, String PBX) {
        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();
        Gson gson = new Gson();
        String jsonPeerList = gson.toJson(peer);
        type = gson.toJson(type);
        while (entries.hasNext()) {

            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    String json = "{\"action\":\"LIST\",\"value\":" + jsonPeerList + ",\"type\":" + type + "}";
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Asks the portal to clear entries for a PBX address through action=removeGarbageEntity; Event
     * only labels the log lines. There is no try block here, so an exception while building the
     * request reaches the caller.
     */
    static void removeGarbageEntity(String PBX, String Event) {
        String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=removeGarbageEntity&ip=" + PBX;
        System.err.println("Asterisk : " + Event + " : " + PBX + " : " + callUpdateURL);
        LoggerClass.logging("DEBUG", "Asterisk : " + Event + " : " + PBX + " : " + callUpdateURL);

        HttpPost httpObject = new HttpPost(callUpdateURL);
        httpObject.setHeader("Content-type", "application/json");
        HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", PBX, "", 'N');
        CallLog.start();
    }

    static void asteriskBootEvent(String ip) {
        removeGarbageEntity(ip, "connect");
    }

    /**
     * Sends a peerNotifyEvent with peer, status, address and channel type to each admin of this
     * PBX; every admin entry of another PBX adds a warning line to the log.
     */
    public static void notifyPeer(String peer, String Status, String PBX, String address, String channeltype) {
        LoggerClass.logging("INFO", " PBX connector recived Peer Event for : " + peer);
        LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");

        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");

                // The connector is read from agent_map under the admin's key; addAgent stores the
                // same client_info object in both maps, so for admins it registered this finds the
                // same connector.
                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    String json = "{\"action\":\"peerNotifyEvent\",\"Peer\":\"" + peer + "\",\"Status\":\"" + Status + "\",\"AsteriskIP\":\"" + PBX + "\",\"Address\":\"" + address + "\",\"Channeltype\":\"" + channeltype + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + peer);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }
    }

    /**
     * Does two things: posts the member's full state to the portal with action=queueMember, then
     * tells each admin of this PBX that the queue changed.
     */
    public static void notifyQueueMemberEvent(String queue, String PBX, String Member, int calltaken, String QueueMembership, int penalty, String calleridnum, int incall, String membername, int status, String location, boolean pause, String pausereason) {
        try {
            System.out.println("---NotifyQueueMemberEvent ----");

            // String.valueOf turns a null membername or pausereason into the text "null", so
            // encode never sees null; Member and the other values go in unencoded, and pause
            // appears as true or false.
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueMember&queue=" + queue + "&member=" + Member + "&calltaken=" + calltaken + "&QueueMembership=" + QueueMembership + "&penalty=" + penalty + "&calleridnum=" + calleridnum + "&incall=" + incall + "&membername=" + URLEncoder.encode(String.valueOf(membername), "UTF-8") + "&status=" + status + "&location=" + location + "&pause=" + pause + "&pause_reason=" + URLEncoder.encode(String.valueOf(pausereason), "UTF-8");
            System.out.println("URL prepared for Queur Member update: " + membername + " >> " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create Queur Param update :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification of queue param event.");

                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    // Only the queue name goes into the packet; the member details were sent to
                    // the portal above.
                    String json = "{\"action\":\"QueueMemberEvent\",\"queue\":\"" + queue + "\"}";

                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }

    }

    /**
     * Posts queue parameters to the portal with action=queueParam, then sends a QueueParamEvent to
     * the PBX's admins. Doubles are appended in Java's text form, so 85.5 appears as 85.5; the two
     * service values go only to the portal.
     */
    public static void notifyQueueParamEvent(String queue, String PBX, int abonded, int max, int weight, int completed, String strategy, double service_percentage, double service_level) {
        try {

            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueParam&queue=" + queue + "&max=" + max + "&aboned=" + abonded + "&weight=" + weight + "&completed=" + completed + "&strategy=" + strategy + "&service_percentage=" + service_percentage + "&service_level=" + service_level;
            System.err.println("URL prepared for Queur Param update: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for Queur Param update: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();

        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create Queur Param update :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification of queue param event.");

                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    // Every figure is quoted in this packet, so clients read max, aboned, weight
                    // and completed as strings.
                    String json = "{\"action\":\"QueueParamEvent\",\"queue\":\"" + queue + "\",\"max\":\"" + max + "\",\"aboned\":\"" + abonded + "\",\"weight\":\"" + weight + "\",\"completed\":\"" + completed + "\",\"strategy\":\"" + strategy + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }

    }

    /**
     * Sends QueueStatusCompleteEvent to this PBX's admins with a type taken from individual: "all"
     * and "individual" pass through, and anything else becomes "liveagentpage".
     */
    public static void notifyQueueStatusCompleteEvent(String PBX, String individual) {

        System.err.println("GOinG to Send For : " + individual);
        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");

                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {
                    String json;
                    // contentEquals is case-sensitive, so "ALL" fails both tests and the packet
                    // says liveagentpage.
                    if (individual.contentEquals("all")) {
                        json = "{\"action\":\"QueueStatusCompleteEvent\",\"type\":\"all\"}";
                    } else if (individual.contentEquals("individual")) {
                        json = "{\"action\":\"QueueStatusCompleteEvent\",\"type\":\"individual\"}";
                    } else {
                        json = "{\"action\":\"QueueStatusCompleteEvent\",\"type\":\"liveagentpage\"}";
                    }
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }

    }

    /**
     * Tells the portal that a member was added to or taken from a queue's available set: action
     * "add" maps to queueAddAvaialble and "remove" to queueSubAvaialble, with all four values
     * encoded.
     */
    public static void updateAvailableMember(String QueueNumber, String PBX, String action, String name, String interfaces) {
        String callUpdateURL = "";
        try {

            if (action.contentEquals("add")) {
                callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueAddAvaialble&queue=" + URLEncoder.encode(QueueNumber, "UTF-8") + "&ip=" + URLEncoder.encode(PBX, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") + "&interface=" + URLEncoder.encode(interfaces, "UTF-8");
            } else if (action.contentEquals("remove")) {
                callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueSubAvaialble&queue=" + URLEncoder.encode(QueueNumber, "UTF-8") + "&ip=" + URLEncoder.encode(PBX, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") + "&interface=" + URLEncoder.encode(interfaces, "UTF-8");
            }

            System.err.println("Update Available in Queue : " + callUpdateURL);
            LoggerClass.logging("DEBUG", "Update Available in Queue : " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, QueueNumber, PBX, "", 'N');
            CallLog.start();

        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Sends one customNotification packet to a single connector; the three known types produce the
     * same fields, only in a slightly different order. With any other type json stays "" and an
     * empty packet is sent.
     */
    public static void customNotification(WebSocketConnector connector, String type, String Interface, String QueueNumber, String message, String Status) {
        String json = "";
        if (type.contentEquals("statuschanged")) {
            json = "{\"action\":\"customNotification\",\"Member\":\"" + Interface + "\",\"Queue\":\"" + QueueNumber + "\",\"msg\":\"" + message + "\",\"status\":\"" + Status + "\",\"type\":\"" + type + "\"}";
        } else if (type.contentEquals("removequeuemember")) {
            json = "{\"action\":\"customNotification\",\"Member\":\"" + Interface + "\",\"Queue\":\"" + QueueNumber + "\",\"msg\":\"" + message + "\",\"type\":\"" + type + "\",\"status\":\"" + Status + "\"}";
        } else if (type.contentEquals("addqueuemember")) {
            json = "{\"action\":\"customNotification\",\"Member\":\"" + Interface + "\",\"Queue\":\"" + QueueNumber + "\",\"msg\":\"" + message + "\",\"type\":\"" + type + "\",\"status\":\"" + Status + "\"}";
        }
        LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
        WebSocketPacket wsPacket = new RawPacket(json);
        // There is no try here, so a send failure goes back to the caller.
        tokenserver.sendPacket(connector, wsPacket);
        LoggerClass.logging("INFO", "Information sent to Member For Queue Memeber Status Changed : " + Interface);
    }

    /**
     * Posts a queue member's status change to the portal; the boolean Status is appended as true
     * or false, and only message and Interface are encoded.
     */
    public static void queueMemberStatusChange(String QueueNumber, String PBX, boolean Status, String message, String Interface) {
        String callUpdateURL = "";
        try {
            callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueMemberStatusChanged&queue=" + QueueNumber + "&status=" + Status + "&ip=" + PBX + "&message=" + URLEncoder.encode(message, "UTF-8") + "&Interface=" + URLEncoder.encode(Interface, "UTF-8");
            System.err.println("queueMemberStatusChangee : " + callUpdateURL);
            LoggerClass.logging("DEBUG", "queueMemberStatusChange : " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, QueueNumber, PBX, "", 'N');
            CallLog.start();

        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Reports a removed queue member to the portal with the encoded message and interface; queue
     * and PBX go in as given.
     */
    public static void queueMemberRemoved(String QueueNumber, String PBX, String message, String Interface, WebSocketConnector connector) {
        String callUpdateURL = "";
        try {
            callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueMemberRemoved&queue=" + QueueNumber + "&ip=" + PBX + "&message=" + URLEncoder.encode(message, "UTF-8") + "&Interface=" + URLEncoder.encode(Interface, "UTF-8");
            System.err.println("queueMemberRemoved : " + callUpdateURL);
            LoggerClass.logging("DEBUG", "queueMemberRemoved : " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, QueueNumber, PBX, "", 'N');
            CallLog.start();

        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Sends QueueDetailComplte to the admins of this PBX; unlike most broadcasts here it takes the
     * connector from the admin_map entry itself.
     */
    public static void notifyQueueCompleteEvent(String PBX) {
        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");

                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    String json = "{\"action\":\"QueueDetailComplte\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }

    }

    /**
     * Posts queue summary figures to the portal with short parameter names, then sends a
     * QueueDetail packet with the same figures to the PBX's admins.
     */
    public static void notifyQueueSummaryEvent(String QueueNumber, String PBX, int holdTime, int availabe, int talkTime, int logged, int callers, String actionID, int longestht) {

        //================EVENT HANDLING TO PORTAL===============================
        try {

            // Short names map as ht hold time, av available, tt talk time, li logged, cl callers;
            // longestht goes only to the portal and actionID only into the packet.
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queue&queue=" + QueueNumber + "&ht=" + holdTime + "&av=" + availabe + "&tt=" + talkTime + "&li=" + logged + "&cl=" + callers + "&longestht=" + longestht;
            System.err.println("Portal Log: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for call logs update: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, QueueNumber, PBX, "", 'N');
            CallLog.start();

        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
        LoggerClass.logging("INFO", " PBX connector recived Queue Number  : " + QueueNumber);
        Iterator entries = admin_map.entrySet().iterator();
        Map<String, Object> client_info = new HashMap<>();

        while (entries.hasNext()) {

            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");

                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    // Every figure is quoted here as well, so holdTime 30 becomes "holdTime":"30".
                    String json = "{\"action\":\"QueueDetail\",\"queue\":\"" + QueueNumber + "\",\"holdTime\":\"" + holdTime + "\",\"available\":\"" + availabe + "\",\"talkTime\":\"" + talkTime + "\",\"logged\":\"" + logged + "\",\"callers\":\"" + callers + "\",\"ActionID\":\"" + actionID + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }
    }

    /**
     * Sends a PJSipNotifyEvent with the contacts and active channels to every admin of this PBX,
     * reading the connector from agent_map under the admin's key as notifyPeer does.
     */
    public static void notifyPJSip(String PJSip, String PJcontacts, String PBX, String PJActiveChannels) {
        LoggerClass.logging("INFO", " PBX connector recived Peer Event for : " + PJSip);
        LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");

        Map<String, Object> client_info = new HashMap<>();

        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");

                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    String json = "{\"action\":\"PJSipNotifyEvent\",\"Peer\":\"" + PJSip + "\",\"Contacts\":\"" + PJcontacts + "\",\"AsteriskIP\":\"" + PBX + "\",\"PJActiveChannels\":\"" + PJActiveChannels + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + PJSip);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }

    }

    /**
     * Sends action=abonedQueue with the queue, caller, PBX address, hold time and unique id, none
     * of them URL-encoded.
     */
    public static void queueAboned(String queue, String caller, String unique, String PBX, int holdtime) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=abonedQueue&queue=" + queue + "&caller=" + caller + "&IP=" + PBX + "&holdtime=" + holdtime + "&unique=" + unique;
            System.err.println("notify Aboneded Queue URL: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for Aboneded Queue Called: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Posts action=queueAgentCalled with queue, caller, member, agent status and interface as
     * given.
     */
    public static void notifyAgentCalled(String queue, String caller, String member, String PBX, String AgentsStatus, String interfaces) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueAgentCalled&queue=" + queue + "&caller=" + caller + "&IP=" + PBX + "&member=" + member + "&AgentsStatus=" + AgentsStatus + "&interface=" + interfaces;
            System.err.println("notify AgentCalled URL: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for notify Agent Called: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Posts an unregistered member's status by extension; the PBX address is not in the URL and
     * only reaches the worker thread.
     */
    public static void unregisteredQueueMemberStatus(String extension, String PBX, String status) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=queueMemberUnregistered&extension=" + extension + "&status=" + status;
            System.err.println("notify queueMemberUnregistered URL: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for queueMemberUnregistered: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, extension, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Problem in unregisteredQueueMemberStatus :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Posts action=agentConnect with member, channel and both times; the long values are appended
     * as decimal text, so hold time 12 and ring time 4 give holtime=12&ringtime=4.
     */
    public static void agentConnectEvent(String queue, String queueMemberNumber, String PBX, String queueMemberName, String Channel, String Caller, String uniqueID, long holdTime, long ringtime, String interfaces) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=agentConnect&queue=" + queue + "&caller=" + Caller + "&IP=" + PBX + "&uniqueID=" + uniqueID + "&member_number=" + queueMemberNumber + "&member_name=" + queueMemberName + "&holtime=" + holdTime + "&ringtime=" + ringtime + "&channel=" + Channel + "&interface=" + interfaces;
            System.err.println("notifyAgentCalled Log: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for notifyAgentCalled: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Posts action=agentComplete with the queue, caller, channel, interface, reason and talk time.
     */
    public static void agentCompleteEvent(String queue, String Caller, String PBX, String uniqueID, String Channel, String interfaces, String reason, long talktime) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=agentComplete&queue=" + queue + "&caller=" + Caller + "&IP=" + PBX + "&uniqueID=" + uniqueID + "&channel=" + Channel + "&interface=" + interfaces + "&reason=" + reason + "&talktime=" + talktime;
            System.err.println("Agent Complete URL: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for Agent Complete: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Posts action=agentNoAnswer with ring time, member and destination channel state; no value is
     * encoded.
     */
    public static void notifyAgentRingNoAnswerEvent(String queue, String PBX, String interfaces, String membername, String caller, String channel, long ringtime, String member_number, String unique, String destChannelState) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=agentNoAnswer&queue=" + queue + "&IP=" + PBX + "&interface=" + interfaces + "&membername=" + membername + "&caller=" + caller + "&channel=" + channel + "&member_number=" + member_number + "&ringtime=" + ringtime + "&unique=" + unique + "&destchannelstate=" + destChannelState;
            System.err.println("Agent NoAnswer URL: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "URL prepared for NoAnswer: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Sends a queue CDR summary to the portal. A null path becomes empty; queue, interface, the
     * three times and disposition are encoded, so a null among them throws in encode and skips the
     * request.
     */
    public static void notifyCDRForQueueSummary(String queue, String PhoneNumber, String interfaces, String PBX, String st, String et, String at, String disposition, String unique, int billable, int duration, String path) {
        System.err.println("In notifyCDRForQueueSummary before TRY");
        try {
            if (path == null) {
                path = "";
            }
            System.err.println("In notifyCDRForQueueSummary IN TRY");
            String callUpdateURL = techPortalURL + "te-admin/checkExtensionStatus.php?action=CDRqueueSummary&queue=" + URLEncoder.encode(queue, "UTF-8") + "&IP=" + PBX + "&interface=" + URLEncoder.encode(interfaces, "UTF-8") + "&st=" + URLEncoder.encode(st, "UTF-8") + "&et=" + URLEncoder.encode(et, "UTF-8") + "&at=" + URLEncoder.encode(at, "UTF-8") + "&dispostion=" + URLEncoder.encode(disposition, "UTF-8") + "&unique_id=" + unique + "&billable=" + billable + "&caller=" + PhoneNumber + "&duration=" + duration + "&path=" + URLEncoder.encode(path, "UTF-8");
            System.err.println("Queue Summary On CDR: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "Queue Summary On CDR: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            System.out.println("notifyCDRForQueueSummary error found : " + ex.toString());
            LoggerClass.logging("ERROR", "Cannot create notifyCDRForQueueSummary :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Stores the key value for a voice broadcast list and campaign through
     * updateVoiceBroadcastKey; all three values are encoded.
     */
    public static void updateInputVoiceBroadcast(String campaign_id, String list_id, String key) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/voice_broadcast_log.php?action=updateVoiceBroadcastKey&list_id=" + URLEncoder.encode(list_id, "UTF-8") + "&campaign_id=" + URLEncoder.encode(campaign_id, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8");
            System.err.println("updateInputVoiceBroadcast Log: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "updateInputVoiceBroadcast Log: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Creates the primary voice broadcast log row for a call's unique id, campaign and audio name,
     * all encoded.
     */
    public static void createCallLogForBroadcast(String campaign_id, String unique_id, String audio_name) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/voice_broadcast_log.php?action=createVoiceBroadcastPrimary&unique_id=" + URLEncoder.encode(unique_id, "UTF-8") + "&campaign_id=" + URLEncoder.encode(campaign_id, "UTF-8") + "&audio_name=" + URLEncoder.encode(audio_name, "UTF-8");
            System.err.println("VoiceBroadcast Create Log: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "Broadcast VoiceBroadcastPrimary Log: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Updates a voice broadcast live call's status on the portal; both values are encoded.
     */
    public static void updateLiveCallStatusVB(String list_id, String status) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/voice_broadcast_log.php?action=updateLiveBroadcastCallStatus&list_id=" + URLEncoder.encode(list_id, "UTF-8") + "&status=" + URLEncoder.encode(status, "UTF-8");
            System.err.println("VB Live Call Status Update : " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Voice broadcast counterpart of updateCallLogForDialer: the same seventeen fields plus cause
     * as failcause, sent to voice_broadcast_log.php under te-admin with action=updatevoicecalllog.
     */
    public static void updateCallLogForBroadcast(String unique_id, String start_time, String answer_time, String end_time, String recording, String src, String callerid, int billableseconds, int duration, String disposition, String ip, String list_id, String destination, String lastdata, String lastapplication, String amaflag, String channel, String cause) {
        try {
            String callUpdateURL = techPortalURL + "te-admin/voice_broadcast_log.php?action=updatevoicecalllog&unique_id=" + URLEncoder.encode(unique_id, "UTF-8") + "&start_time=" + URLEncoder.encode(start_time, "UTF-8") + "&answer_time=" + URLEncoder.encode(answer_time, "UTF-8") + "&end_time=" + URLEncoder.encode(end_time, "UTF-8") + "&recording=" + URLEncoder.encode(recording, "UTF-8") + "&src=" + URLEncoder.encode(src, "UTF-8") + "&callerid=" + URLEncoder.encode(callerid, "UTF-8") + "&billableseconds=" + billableseconds + "&duration=" + duration + "&disposition=" + URLEncoder.encode(disposition, "UTF-8") + "&PBX=" + URLEncoder.encode(ip, "UTF-8") + "&list_id=" + URLEncoder.encode(list_id, "UTF-8") + "&destination=" + URLEncoder.encode(destination, "UTF-8") + "&lastdata=" + URLEncoder.encode(lastdata, "UTF-8") + "&lastapplication=" + URLEncoder.encode(lastapplication, "UTF-8") + "&amaflag=" + URLEncoder.encode(amaflag, "UTF-8") + "&channel=" + URLEncoder.encode(channel, "UTF-8") + "&failcause=" + URLEncoder.encode(cause, "UTF-8");
            System.err.println("VoiceBroadcast Update Log: " + callUpdateURL);
            LoggerClass.logging("DEBUG", "Broadcast Prime Log: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", "", 'N');
            CallLog.start();
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create notifyAgentCalled :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

    }

    /**
     * Posts the ringing queue call to api.php only when the QUEUE flag is set, but sends the
     * QueueJoin packet to the PBX's admins in every case.
     */
    public static void notifyQueueRinging(String queue, String caller, String PBX, String unique, String Channel) {

        try {
            if (QUEUE) {
                // The queue number is sent under the name extension, with status Ringing.
                String callUpdateURL = techPortalURL + "api.php?action=queue&extension=" + queue + "&caller=" + caller + "&IP=" + PBX + "&Channel=" + Channel + "&unique_id=" + unique + "&status=" + "Ringing";
                System.err.println("Queue RInging Log: " + callUpdateURL);
                LoggerClass.logging("DEBUG", "URL prepared for Queue Ringing update: " + callUpdateURL);
                HttpPost httpObject = new HttpPost(callUpdateURL);
                httpObject.setHeader("Content-type", "application/json");
                HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
                CallLog.start();

            }
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");

                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    // QueueJoin carries queue, caller and unique id, each as a quoted string.
                    String json = "{\"action\":\"QueueJoin\",\"queue\":\"" + queue + "\",\"caller\":\"" + caller + "\",\"uniqueid\":\"" + unique + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }

    }

    /**
     * Posts a Disconnected status for the queue call to api.php with no QUEUE check and no try
     * block, then sends QueueLeave to the PBX's admins.
     */
    public static void notifyQueueDisconnect(String queue, String caller, String PBX, String unique, String Channel) {
        String callUpdateURL = techPortalURL + "api.php?action=queue&extension=" + queue + "&caller=" + caller + "&IP=" + PBX + "&Channel=" + Channel + "&unique_id=" + unique + "&status=" + "Disconnected";
        System.err.println("Portal Log: " + callUpdateURL);
        LoggerClass.logging("DEBUG", "URL QUEUE DISCONNECT: " + callUpdateURL);
        HttpPost httpObject = new HttpPost(callUpdateURL);
        httpObject.setHeader("Content-type", "application/json");
        HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, queue, PBX, "", 'N');
        CallLog.start();
        Map<String, Object> client_info = new HashMap<>();
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(PBX)) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");

                client_info = (Map) agent_map.get(key);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                try {

                    String json = "{\"action\":\"QueueLeave\",\"queue\":\"" + queue + "\",\"caller\":\"" + caller + "\",\"uniqueid\":\"" + unique + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + key);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No information found in local Hash table for client to Peer Details notification.");
            }

        }

    }

    /**
     * Handles a new call in three steps: a createcall post with status dial when the extension is
     * known, a Ring packet to every admin of the PBX, and a DialEvent to the agent logged in as
     * "AsteriskIP/extention".
     */
    public static void notifyCall(String CallerID, String extention, String uniqueid, String AsteriskIP, String Direction, String StartTime, String SourceChannel, String ChannelDestination) throws IOException {

        LoggerClass.logging("INFO", " Asterisk connector recived new call notification for Extension : " + extention);
        LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");

        //Making ENTRY ON CRM
        try {
            String crmCallLog = "";
            // The CRM call log flag becomes crm=yes or crm=no for the portal.
            if (CRMCALLLOG) {
                crmCallLog = "yes";
            } else {
                crmCallLog = "no";
            }

            SQLManipulation sql = new SQLManipulation();
            // checkExtensionInAsterCTI decides whether the portal hears about the call; when it
            // returns false nothing is posted, but the packets below are still sent.
            boolean exists = sql.checkExtensionInAsterCTI(extention);
            if (exists) {
                // Caller id, unique id and both channels are inserted unencoded.
                String callUpdateURL = techPortalURL + "api.php?action=createcall&extension=" + extention + "&source=" + CallerID + "&direction=" + Direction + "&unique_id=" + uniqueid + "&status=" + "dial" + "&crm=" + crmCallLog + "&s_channel=" + SourceChannel + "&d_channel=" + ChannelDestination;
                System.err.println("Portal Log For Dial Event: " + callUpdateURL);
                LoggerClass.logging("DEBUG", "Portal Log For Dial Event: " + callUpdateURL);

                HttpPost httpObject = new HttpPost(callUpdateURL);
                httpObject.setHeader("Content-type", "application/json");
                // StartTime is handed to the worker thread, whose run does not read it.
                HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, extention, AsteriskIP, StartTime, 'N');
                CallLog.start();
            }
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

        //************************Call For admin_map*************************
        Map<String, Object> client_info = new HashMap<>();

        // Unlike the agent step, this loop has no try block of its own, so an exception from a
        // send ends notifyCall before the agent step.
        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(AsteriskIP)) {

                WebSocketConnector wscPop = (WebSocketConnector) client_info.get("connector");
                String jsonPop = "{\"action\":\"Ring\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";
                System.out.println("JSON PACKET: " + jsonPop);
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + jsonPop);
                WebSocketPacket wsPacketPop = new RawPacket(jsonPop);
                tokenserver.sendPacket(wscPop, wsPacketPop);

            }

        }
//*************************For Agent_map*********************************************************************************

        System.err.println("AGENT MAP  Value : " + agent_map);

        // Only the agent registered for this exact PBX and extension gets the DialEvent, which
        // also carries the start time and both channels.
        if (agent_map.containsKey(AsteriskIP + "/" + extention)) {
            try {
                System.out.println("Dial Event occured max");
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                client_info = (Map) agent_map.get(AsteriskIP + "/" + extention);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                String json = "{\"action\":\"DialEvent\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\",\"starttime\":\"" + StartTime + "\",\"sourceChannel\":\"" + SourceChannel + "\",\"destinationChannel\":\"" + ChannelDestination + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                System.out.println("DIAL : " + wsc);
                tokenserver.sendPacket(wsc, wsPacket);
                LoggerClass.logging("INFO", "Information sent to extension : " + extention);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for new call. Error Message : " + ex.getMessage());
            }
        } else {
            LoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    /**
     * Counterpart of notifyCall for an answered call: the portal gets status connected with the
     * caller id added encoded as callerid, admins get Connect and the agent gets CONNECTED.
     */
    public static void notifyAnswering(String CallerID, String extention, String Direction, String uniqueid, String AsteriskIP) throws IOException {

        LoggerClass.logging("INFO", " Asterisk connector recived new call notification for Extension : " + extention);
        LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");

        //Making ENTRY ON CRM
        try {

            String crmCallLog = "";
            if (CRMCALLLOG) {
                crmCallLog = "yes";
            } else {
                crmCallLog = "no";
            }
            SQLManipulation sql = new SQLManipulation();
            boolean exists = sql.checkExtensionInAsterCTI(extention);
            if (exists) {
                // CallerID appears twice: raw as source and URL-encoded as callerid.
                String callUpdateURL = techPortalURL + "api.php?action=createcall&extension=" + extention + "&source=" + CallerID + "&callerid=" + URLEncoder.encode(CallerID, "UTF-8") + "&direction=" + Direction + "&unique_id=" + uniqueid + "&status=" + "connected" + "&crm=" + crmCallLog;
                LoggerClass.logging("DEBUG", "URL prepared for call logs update: " + callUpdateURL);

                HttpPost httpObject = new HttpPost(callUpdateURL);
                httpObject.setHeader("Content-type", "application/json");
                HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, extention, AsteriskIP, "", 'N');
                CallLog.start();
            }
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }

        //************************Call For admin_map*************************
        Map<String, Object> client_info = new HashMap<>();

        Iterator entries = admin_map.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            String[] keyArray = key.toString().split("/");

            client_info = (Map) admin_map.get(key);
            String mapIP = keyArray[0];

            if (mapIP.equalsIgnoreCase(AsteriskIP)) {

                WebSocketConnector wscPop = (WebSocketConnector) client_info.get("connector");
                String jsonPop = "{\"action\":\"Connect\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";
                System.out.println("JSON PACKET: " + jsonPop);
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + jsonPop);
                WebSocketPacket wsPacketPop = new RawPacket(jsonPop);
                tokenserver.sendPacket(wscPop, wsPacketPop);

            }

        }
//*************************For Agent_map*********************************************************************************

        if (agent_map.containsKey(AsteriskIP + "/" + extention)) {
            try {
                System.out.println("Dial Event occured max");
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                client_info = (Map) agent_map.get(AsteriskIP + "/" + extention);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                String json = "{\"action\":\"CONNECTED\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);
                LoggerClass.logging("INFO", "Information sent to extension : " + extention);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for new call. Error Message : " + ex.getMessage());
            }
        } else {
            LoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    /**
     * Sends one agent an OpenNewCall packet carrying CallID; with no agent under
     * "AsteriskIP/extention" only a warning is logged.
     */
    public static void CallToOpenNewTab(String CallID, String extention, String AsteriskIP) {

        LoggerClass.logging("INFO", " Asterisk connector recived new call to open in new tab notification for Extension : " + extention);
        LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
        if (agent_map.containsKey(AsteriskIP + "/" + extention)) {
            try {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                Map<String, Object> client_info = (Map) agent_map.get(AsteriskIP + "/" + extention);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                String json = "{\"action\":\"OpenNewCall\",\"Extension\":\"" + extention + "\",\"CallID\":\"" + CallID + "\",\"uid\":\"" + "uniqueid" + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);
                LoggerClass.logging("INFO", "Information sent to extension : " + extention);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for new call. Error Message : " + ex.getMessage());
            }
        } else {
            LoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    /**
     * Sends DisconnectEvent packets: when NotifyTO is "ALL" in any case, to every agent of
     * AsteriskIP; otherwise to the single agent NotifyTO on that PBX.
     */
    public static void notifyDisconnect(String NotifyTO, String AsteriskIP) throws IOException {

        LoggerClass.logging("INFO", " Asterisk connector recived notification for Asterisk server connection lost to : " + NotifyTO);

        if (NotifyTO.equalsIgnoreCase("ALL")) {
            LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification for ALL.");

            if (agent_map != null) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                Iterator agentEntries = agent_map.entrySet().iterator();
                LoggerClass.logging("DEBUG", "No of client found to send information : " + agent_map.size());
                while (agentEntries.hasNext()) {
                    try {

                        // HashMap entries print as key=value, so splitting at "=" and taking the
                        // first part gives the key: "pbx1/101={connector=...}" yields "pbx1/101",
                        // then ext becomes ["pbx1","101"].
                        String agentEntry = agentEntries.next().toString();
                        // the key is "ip/extension": only the agents of this Asterisk server are told
                        String[] ext = agentEntry.split("=")[0].split("/");
                        if (!ext[0].equalsIgnoreCase(AsteriskIP)) {
                            continue;
                        }
                        String extension = ext[1];
                        // The entry is looked up again by the rebuilt key; a failure for one agent
                        // is logged inside the loop and the others are still told.
                        Map<String, Object> client_info = (Map) agent_map.get(AsteriskIP + "/" + extension);
                        WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                        String json = "{\"action\":\"DisconnectEvent\",\"Extension\":\"" + extension + "\",\"CallerID\":\"" + "null" + "\",\"uid\":\"" + "null" + "\"}";
                        LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                        WebSocketPacket wsPacket = new RawPacket(json);
                        tokenserver.sendPacket(wsc, wsPacket);
                        LoggerClass.logging("INFO", "Information sent to extension : " + extension);

                    } catch (Exception ex) {
                        LoggerClass.logging("ERROR", "Cannot send information to client for Asterisk server connection lost. Error Message : " + ex.getMessage());
                    }

                }
            } else {
                LoggerClass.logging("WARNING", "No user of Asterisk connection were found to send notification for Asterisk server connection lost.");
            }

        } else {
            LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification for Extension : " + NotifyTO);

            if (agent_map != null) {
                LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                LoggerClass.logging("DEBUG", "No of client found to send information : " + agent_map.size());
                try {
                    // A NotifyTO with no entry gives a null client_info, and the exception that
                    // follows is caught and logged below.
                    Map<String, Object> client_info = (Map) agent_map.get(AsteriskIP + "/" + NotifyTO);
                    WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                    String json = "{\"action\":\"DisconnectEvent\",\"Extension\":\"" + NotifyTO + "\",\"CallerID\":\"" + "123456789" + "\",\"uid\":\"" + "123456789.123456" + "\"}";
                    LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    LoggerClass.logging("INFO", "Information sent to extension : " + NotifyTO);

                } catch (Exception ex) {
                    LoggerClass.logging("ERROR", "Cannot send information to client for Asterisk server connection lost. Error Message : " + ex.getMessage());
                }

            } else {
                LoggerClass.logging("WARNING", "No such user of Asterisk connection were found to send notification for Asterisk server connection lost.");
            }

        }

    }

    /**
     * Sends UnregisterExtension with the extension and PBX address to the agent logged in under
     * that pair; with none registered only a warning is logged.
     */
    public static void notRegisteredExtension(String extention, String AsteriskIP) {
        LoggerClass.logging("INFO", " PBX connector recived un-register Extension : " + extention);
        LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");

        Map<String, Object> client_info = new HashMap<>();

        if (agent_map.containsKey(AsteriskIP + "/" + extention)) {

            LoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
            client_info = (Map) agent_map.get(AsteriskIP + "/" + extention);
            // The connector lookup sits outside the try, so only failures while building or
            // sending the packet are caught.
            WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
            try {

                String json = "{\"action\":\"UnregisterExtension\",\"Extension\":\"" + extention + "\",\"AsteriskIP\":\"" + AsteriskIP + "\",\"uid\":\"" + "" + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);
                LoggerClass.logging("INFO", "Information sent to extension : " + extention);

            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
            }

        } else {
            LoggerClass.logging("WARNING", "No information found in local Hash table for client to send un-register extension notification.");
        }

    }

    /**
     * Sends a HANGUP packet to the agent logged in as "AsteriskIP/Extension" and nobody else;
     * admins are not told here.
     */
    public static void notifyHangup(String PhoneNumber, String Extension, String Direction, String UniqueId, String AsteriskIP) throws IOException {

        //TO DO: Setting duration following function need to correct
        int Duration = 0;
        LoggerClass.logging("INFO", " Asterisk connector recived Hangup notification for Extension : " + Extension);
        LoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
        Map<String, Object> client_info = new HashMap<>();
        if (agent_map.containsKey(AsteriskIP + "/" + Extension)) {
            try {
                client_info = (Map) agent_map.get(AsteriskIP + "/" + Extension);
                System.out.println("Asterisk IP : >>>>>>>>>> " + AsteriskIP + "   Extension >>>>>>  " + Extension);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                // Setting duration following code need to edit correctly

                String json = "{\"action\":\"HANGUP\",\"UniqueId\":\"" + UniqueId + "\",\"Duration\":\"" + Duration + "\",\"Direction\":\"" + Direction + "\",\"PhoneNumber\":\"" + PhoneNumber + "\",\"Extension\":\"" + Extension + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);

                LoggerClass.logging("INFO", "Information sent For Hangup ,Unique ID is : " + UniqueId);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for Hangup. For Extension " + Extension + " AsteriskIP " + AsteriskIP + "Error Message : " + ex.getMessage());
            }
        } else {
            LoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    /**
     * Handles a CDR in three stages: Down packets to the admins of the PBX, HANGUP packets to the
     * agents involved, and, when the extension qualifies, a createcall post with status
     * disconnected and the full CDR to the portal.
     */
    public static void notifyCdr(String Extension, String PhoneNumber, String UniqueId, String AsteriskIP, String Direction, String CDRStartTime, int Duration, String Application, String EndTime, String AccountCode, String dispo, int TotalDuration, String LastData, String CallerId, String Channel, String AmaFlag, String path, String AnswerTime) {

        System.out.println("NOTIFY CDR..............................");
        LoggerClass.logging("INFO", "Information recived to create call log in CRM for Extension : " + Extension);

        String TodayDate = "";
        System.err.println("BEFORE START TIME : " + CDRStartTime);
        System.err.println("CDR Start Time :-------------------------------->  " + CDRStartTime);
        // CDRStartTime must contain at least two hyphens; with fewer, Datepart[2] throws before
        // anything is sent, since this runs outside any try.
        String Datepart[] = CDRStartTime.split("-");
        // TodayDate is only printed: "YYYY-MM-DD hh:mm:ss" becomes "YYYY/MM/DD hh:mm:ss", the time
        // staying in the third part.
        TodayDate = Datepart[0] + "/" + Datepart[1] + "/" + Datepart[2];
        System.err.println("Date PART : " + TodayDate);
        // Only the exact lowercase "outbound" is rewritten to "Outbound"; source and destination
        // are only logged.
        if ("outbound".equals(Direction)) {
            String source = Extension;
            String destination = PhoneNumber;
            Direction = "Outbound";
            LoggerClass.logging("DEBUG", "CDR event generates for Outgoing call, Source number: " + source + " Destination number: " + destination);

        } else {
            String source = PhoneNumber;
            String destination = Extension;
            LoggerClass.logging("DEBUG", "CDR event generates for Incoming call, Source number: " + source + " Destination number: " + destination);
        }

        System.out.println("IN CDR brfore hangup.........");

        //======================Send to admin_map===================================================================================== 
        Map<String, Object> client_info = new HashMap<>();
        try {
            Iterator entries = admin_map.entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                String[] keyArray = key.toString().split("/");
                client_info = (Map) admin_map.get(key);
                String mapIP = keyArray[0];
                if (mapIP.equalsIgnoreCase(AsteriskIP)) {

                    // Both numbers shorter than 7 characters count as an internal call, and each
                    // admin gets two Down packets, one per side: with PhoneNumber "102" and
                    // Extension "101" the first says Extension 101, PhoneNumber 102 and the second
                    // the reverse.
                    if (PhoneNumber.length() < 7 && Extension.length() < 7) {

                        WebSocketConnector wscPop = (WebSocketConnector) client_info.get("connector");
                        String jsonPop = "{\"action\":\"Down\",\"Extension\":\"" + Extension + "\",\"PhoneNumber\":\"" + PhoneNumber + "\",\"uniqueid\":\"" + UniqueId + "\",\"Direction\":\"" + Direction + "\"}";
                        System.out.println("JSON PACKET FOR CDR: " + jsonPop);
                        LoggerClass.logging("DEBUG", "Packet developed for sending notification To Admin On Portal: " + jsonPop);
                        WebSocketPacket wsPacketPop = new RawPacket(jsonPop);
                        tokenserver.sendPacket(wscPop, wsPacketPop);

                        String jsonPops = "{\"action\":\"Down\",\"Extension\":\"" + PhoneNumber + "\",\"PhoneNumber\":\"" + Extension + "\",\"uniqueid\":\"" + UniqueId + "\",\"Direction\":\"" + Direction + "\"}";
                        System.out.println("JSON PACKET FOR CDR: " + jsonPop);
                        LoggerClass.logging("DEBUG", "Packet developed for sending notification To Admin On Portal : " + jsonPop);
                        wsPacketPop = new RawPacket(jsonPops);
                        tokenserver.sendPacket(wscPop, wsPacketPop);

                    } else {
                        WebSocketConnector wscPop = (WebSocketConnector) client_info.get("connector");
                        String jsonPop = "{\"action\":\"Down\",\"Extension\":\"" + Extension + "\",\"PhoneNumber\":\"" + PhoneNumber + "\",\"uniqueid\":\"" + UniqueId + "\",\"Direction\":\"" + Direction + "\"}";
                        System.out.println("JSON PACKET FOR CDR: " + jsonPop);
                        LoggerClass.logging("DEBUG", "Packet developed for sending notification To Admin On Portal : " + jsonPop);
                        WebSocketPacket wsPacketPop = new RawPacket(jsonPop);
                        tokenserver.sendPacket(wscPop, wsPacketPop);

                    }

                }

            }
        } catch (Exception E) {
            // Any exception in the admin loop stops the remaining admins and is logged without its
            // message; the agent and portal stages still run.
            LoggerClass.logging("ERROR", "Exception While Sending Notification TO Admin Map");
        }

        // The same 7-character test picks the agent stage: internal calls send HANGUP with
        // direction internal to both agents, each seeing the other as PhoneNumber, while other
        // calls notify only Extension's agent.
        if (PhoneNumber.length() < 7 && Extension.length() < 7) {
            String Direction1 = "internal";

            //For Extension
            try {
                // A side with no logged-in agent gives a null client_info; the exception is caught
                // and logged, so the other side and the portal stage still run.
                client_info = (Map) agent_map.get(AsteriskIP + "/" + Extension);
                System.out.println("Asterisk IP : >>>>>>>>>> " + AsteriskIP + "   Extension >>>>>>  " + Extension);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                String json = "{\"action\":\"HANGUP\",\"UniqueId\":\"" + UniqueId + "\",\"Duration\":\"" + Duration + "\",\"Direction\":\"" + Direction1 + "\",\"PhoneNumber\":\"" + PhoneNumber + "\",\"Extension\":\"" + Extension + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification To Client On Portal: " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);

                LoggerClass.logging("INFO", "Information sent For Hangup ,Unique ID is : " + UniqueId);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Error In Sending Notification to agent Internal call " + Extension + " AsteriskIP " + AsteriskIP + "Error Message : " + ex.getMessage());
            }

            //*Phone No
            try {

                client_info = (Map) agent_map.get(AsteriskIP + "/" + PhoneNumber);
                System.out.println("Asterisk IP : >>>>>>>>>> " + AsteriskIP + "   Extension >>>>>>  " + PhoneNumber);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                String json = "{\"action\":\"HANGUP\",\"UniqueId\":\"" + UniqueId + "\",\"Duration\":\"" + Duration + "\",\"Direction\":\"" + Direction1 + "\",\"PhoneNumber\":\"" + Extension + "\",\"Extension\":\"" + PhoneNumber + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);

                LoggerClass.logging("INFO", "Information sent For Hangup ,Unique ID is : " + UniqueId);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for Hangup. For Extension " + PhoneNumber + " AsteriskIP " + AsteriskIP + "Error Message : " + ex.getMessage());
            }
        } //====End Of if  the call is Internal OR Queue
        else {
            // For Client
            try {
                client_info = (Map) agent_map.get(AsteriskIP + "/" + Extension);
                System.out.println("Asterisk IP : >>>>>>>>>> " + AsteriskIP + "   Extension >>>>>>  " + Extension);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                String json = "{\"action\":\"HANGUP\",\"UniqueId\":\"" + UniqueId + "\",\"Duration\":\"" + Duration + "\",\"Direction\":\"" + Direction + "\",\"PhoneNumber\":\"" + PhoneNumber + "\",\"Extension\":\"" + Extension + "\"}";
                LoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);

                LoggerClass.logging("INFO", "Information sent For Hangup ,Unique ID is : " + UniqueId);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot send information to client for Hangup. For Extension " + Extension + " AsteriskIP " + AsteriskIP + "Error Message : " + ex.getMessage());
            }

        }
        try {

            String crmCallLog = "";
            if (CRMCALLLOG) {
                crmCallLog = "yes";
            } else {
                crmCallLog = "no";
            }
            // Null CallerId and path become empty so URLEncoder accepts them; a null in the other
            // encoded strings throws and skips the portal post.
            if (CallerId == null) {
                CallerId = "";
            }
            if (path == null) {
                path = "";
            }

            System.err.println("Extension " + Extension);
            System.err.println("source " + PhoneNumber);
            System.err.println("direction " + Direction);
            System.err.println("unique_id " + UniqueId);
            System.err.println("dispo " + dispo);
            System.err.println("LastData " + LastData);
            System.err.println("AccountCode " + AccountCode);
            System.err.println("CallerId " + CallerId);
            System.err.println("Channel " + Channel);
            System.err.println("AmaFlag " + AmaFlag);
            System.err.println("CDRStartTime " + CDRStartTime);
            System.err.println("Application " + Application);
            System.err.println("path " + path);
            System.err.println("crmCallLog " + crmCallLog);
            System.err.println("AnswerTime " + AnswerTime);
            SQLManipulation sql = new SQLManipulation();
            // Whether the portal is told starts from the extension lookup, which the account code
            // prefix below can override.
            boolean exists = sql.checkExtensionInAsterCTI(Extension);

            // split("!", 2) cuts at the first "!" only: "TEDIALER!camp7" yields "TEDIALER", which
            // blocks the post, while "Techcallblaster!x" forces it; both tests ignore case, and an
            // account code without "!" is compared whole.
            String[] arrOfStr = AccountCode.split("!", 2);
            String AccountCodeFirstPart = arrOfStr[0];
            if (AccountCodeFirstPart.equalsIgnoreCase("TEDIALER")) {
                exists = false;
            }
             if (AccountCodeFirstPart.equalsIgnoreCase("Techcallblaster")) {
                exists = true;
            }

            if (exists) {
                // Every string field except AmaFlag is encoded; Duration and TotalDuration go in
                // as ints.
                String callUpdateURL = techPortalURL + "api.php?action=createcall&extension=" + URLEncoder.encode(Extension, "UTF-8") + "&source=" + URLEncoder.encode(PhoneNumber, "UTF-8") + "&direction=" + URLEncoder.encode(Direction, "UTF-8") + "&unique_id=" + URLEncoder.encode(UniqueId, "UTF-8") + "&status=" + "disconnected"
                        + "&dispo=" + URLEncoder.encode(dispo, "UTF-8") + "&duration=" + Duration + "&lastdata=" + URLEncoder.encode(LastData, "UTF-8") + "&total_seconds=" + TotalDuration + "&account_code=" + URLEncoder.encode(AccountCode, "UTF-8") + "&clid=" + URLEncoder.encode(CallerId, "UTF-8") + "&channel=" + URLEncoder.encode(Channel, "UTF-8") + "&amaflag=" + AmaFlag + "&endtime=" + URLEncoder.encode(EndTime, "UTF-8") + "&starttime=" + URLEncoder.encode(CDRStartTime, "UTF-8") + "&application=" + URLEncoder.encode(Application, "UTF-8") + "&path=" + URLEncoder.encode(path, "UTF-8") + "&crm=" + crmCallLog + "&answertime=" + URLEncoder.encode(AnswerTime, "UTF-8");
                System.err.println("callUpdateURL " + callUpdateURL);
                HttpPost httpObject = new HttpPost(callUpdateURL);
                httpObject.setHeader("Content-type", "application/json");
                // The worker receives the encoded start time, which its run does not read.
                HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, Extension, AsteriskIP, URLEncoder.encode(CDRStartTime, "UTF-8"), 'N');
                CallLog.start();

            }
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
        }
        //********************************Code End for CDR*********************************************************************************************************************************
    }

    /**
     * Dispatches a client token by type: login and welcome register the client, close removes it,
     * techinfo enforces a user limit, NewPBXRequest rebuilds all PBX connections, and the other
     * listed types become PBX actions through MakePBXAction. Any exception is logged and that
     * token is dropped.
     */
    public void processToken(WebSocketServerTokenEvent wsste, Token token) {
        System.out.println("Token ::::::::::::--->>>>>>>" + token.getType());

        LoggerClass.logging("INFO", "New  token recived from CRM with Session :" + (wsste.getSessionId()).toString() + " for type : " + token + ".");

        try {
            // The ip field is read for every token type, before the switch.
            String IP = (token.getString("ip")).toString();

            System.out.println("Token Type : " + token.getType());
            switch (token.getType()) {
                case "login":
                case "welcome":
                    LoggerClass.logging("INFO", " The recived token is for Login/Welcome. ");
                    LoggerClass.logging("DEBUG", "Token :" + token);
                    // A login for a PBX address not in Servers_map only logs a warning, so clients
                    // can attach only to configured servers.
                    if (Servers_map.containsKey((token.getString("ip")).toString())) {
                        Map client_values = token.getMap();
                        // An existing "ip/username" entry means the user is logging in again:
                        // reAddAgent rebuilds it and sendMessage sends a Refresh packet; otherwise
                        // addAgent registers the client.
                        if (agent_map.containsKey((token.getString("ip")).toString() + "/" + client_values.get("username"))) {
                            LoggerClass.logging("INFO", " The recived token from user is allready resigter with  Asterisk Connector.Readding user on  Asterisk Connector .... ");
                            reAddAgent(wsste, token, (token.getString("ip")).toString(), token.getString("admin"));
                            sendMessage(wsste.getSessionId().toString(), wsste.getConnector());
                            LoggerClass.logging("INFO", "Completed readding user on  Asterisk Connector. USER/AsteriskIP : " + (client_values.get("username")).toString() + "/" + (token.getString("ip")).toString());
                        } else {
                            LoggerClass.logging("INFO", " The recived token from user is not resigter with  Asterisk Connector.Adding user on  Asterisk Connector .... ");
                            addAgent(wsste, token, (token.getString("ip")).toString(), token.getString("admin"));
                            LoggerClass.logging("INFO", "Completed adding user on  Asterisk Connector. USER/AsteriskIP : " + (client_values.get("username")).toString() + "/" + (token.getString("ip")).toString());
                        }
                    } else {
                        LoggerClass.logging("WARNING", "Asterisk IP is not defined in Asterisk property file correctly.No such IP :" + (token.getString("ip")).toString() + " is register on  Asterisk Connector.");
                    }
                    break;
                case "close":
                    LoggerClass.logging("INFO", " The recived token is for logout from  Asterisk Connector. ");
                    Map client_values = token.getMap();
                    // close removes only the agent_map entry, and only when one exists for
                    // "ip/username".
                    if (agent_map.containsKey(IP + "/" + (client_values.get("username")).toString())) {
                        LoggerClass.logging("INFO", " Removing user from  Asterisk Connector.  USER/AsteriskIP : " + (client_values.get("username")).toString() + "/" + IP);
                        removeAgent(wsste, token);
                        LoggerClass.logging("INFO", " User removed from   Asterisk Connector.");
                    }
                    break;
                case "techinfo":
                    LoggerClass.logging("INFO", "Dont Try to add more Extension");
                    String no_of_users = token.getString("user").toString();

                    String AsteriskIP = (token.getString("ip")).toString();
                    String extention = token.getString("extension").toString();
                    // user must parse as an int; "10001" exceeds the 10000 limit, so a maxUsers
                    // packet goes to the agent registered as "ip/extension" and the whole process
                    // exits.
                    int no_of_user = Integer.parseInt(no_of_users);
                    if (no_of_user > 10000) {
                        try {
                            System.err.println("You have Reach Maximum Limit Of Users..");
                            Map<String, Object> client_info = new HashMap<>();
                            client_info = (Map) agent_map.get(AsteriskIP + "/" + extention);
                            WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");

                            String json = "{\"action\":\"maxUsers\",\"User\":\"" + no_of_users + "\"}";
                            WebSocketPacket wsPacket = new RawPacket(json);
                            tokenserver.sendPacket(wsc, wsPacket);
                            System.exit(0);
                        } catch (Exception Ex) {
                            // If that agent is missing or the send fails, the exception is printed
                            // and the process keeps running, since exit comes after the send.
                            System.err.println("Exception While Sending Packets : " + Ex.getMessage());
                        }

                    }

                    break;

                case "NewPBXRequest":
                    System.out.println("In New PBX Request");

                    // Every known connection is logged off first; ReconnectPBXConnection does not
                    // change the map, so iterating it here is undisturbed.
                    for (Map.Entry<String, ManagerConnection> entry : ManagerConnectionRepositry.entrySet()) {
                        System.out.println(entry.getKey() + " ======== " + entry.getValue());
                        ReconnectPBXConnection(entry.getKey());

                    }

                    // All client registrations are dropped along with the connections, so every
                    // client must log in again after the rebuild.
                    ManagerConnectionRepositry.clear();
                    agent_map.clear();
                    admin_map.clear();
                    Servers_map.clear();
                    SocketMainClass jw;
                    // A fresh instance starts the connections, while tokens keep arriving at the
                    // listener registered in init.
                    jw = new SocketMainClass();
                    SQLManipulation sql = new SQLManipulation();
                    String[][] PBXProperties = sql.ReadXMLFile("TechExtension");
                    int NoOfServers = PBXProperties.length;
                    // Only the portal URL from the license row is used; techPortalURL itself is
                    // not changed here.
                    String[] LicenseProperties = sql.getPortalLicense();
                    String URL = LicenseProperties[0];

                    // Same per-row start loop as in main, with 5038 for an empty port and each
                    // row's failure caught on its own.
                    for (int i = 0; i < NoOfServers; i++) {
                        try {
                            String NEWIP = PBXProperties[i][0];
                            String ami_username = PBXProperties[i][1];
                            String ami_password = PBXProperties[i][2];
                            String port = PBXProperties[i][3];

                            int PORT;
                            if (port.isEmpty()) {
                                LoggerClass.logging("INFO", "NO PORT Mentioned In Configuration...Setting Default Port to 5038");
                                PORT = 5038;
                            } else {
                                PORT = Integer.parseInt(port);
                            }

                            LoggerClass.logging("DEBUG", "Asterisk IP : " + NEWIP + " ami_username : " + ami_username + " port : " + PORT);
                            System.err.println("Asterisk IP : " + NEWIP + " ami_username : " + ami_username + " port : " + PORT);
                            jw.start(NEWIP, URL, ami_username, ami_password, PORT);
                            Servers_map.put(NEWIP, jw);
                            LoggerClass.logging("INFO", "COMPLETED Reading data for Asterisk  : " + i + " out of " + NoOfServers);

                        } catch (Exception ex) {
                            LoggerClass.logging("ERROR", "ERROR while Reading Asterisk Credentials From Database" + ex.getMessage());
                        }
                    }
                    break;

                case "call":
                    System.out.println("Extension is Registered to call");
                    // call carries cphonenumber in the Exten slot, followed by the custom channel
                    // and context.
                    MakePBXAction("call", token.getString("ip"), token.getString("extension").toString(), token.getString("cphonenumber"), token.getString("CustomChannel"), token.getString("CustomContext"), null, null);
                    break;
                case "HangUp":
                    MakePBXAction("HangUp", token.getString("ip"), token.getString("extension").toString(), null, null, null, token.getString("UniqueID"), null);
                    break;
                case "TransferCall":
                    MakePBXAction("TransferCall", token.getString("ip"), token.getString("extension").toString(), token.getString("TransferToExtension"), null, null, token.getString("UniqueID"), null);
                    break;
                case "GetRealtimereport":
                    MakePBXAction("GetRealtimereport", token.getString("ip"), token.getString("extension").toString(), token.getString("typeRequest").toString(), "", "", "", null);
                    break;
                // spy is routed to the same call action with the same fields.
                case "spy":
                    MakePBXAction("call", token.getString("ip"), token.getString("extension").toString(), token.getString("cphonenumber"), token.getString("CustomChannel"), token.getString("CustomContext"), null, null);
                    break;
                case "QueueMemberStatus":
                    // The slots of MakePBXAction are reused here: queue goes in Extension,
                    // interfaces in Exten and status in ChannelType, along with the sender's
                    // connector.
                    MakePBXAction("QueueMemberStatus", token.getString("ip"), token.getString("queue").toString(), token.getString("interfaces"), token.getString("status"), null, null, wsste.getConnector());
                    break;
                case "RemoveMember":
                    MakePBXAction("RemoveMember", token.getString("ip"), token.getString("queue").toString(), token.getString("interfaces"), null, null, null, wsste.getConnector());
                    break;
                case "AddMember":
                    MakePBXAction("AddMember", token.getString("ip"), token.getString("queue").toString(), token.getString("interfaces"), null, null, null, wsste.getConnector());
                    break;
                case "syncLicense":
                    MakePBXAction("syncLicense", token.getString("ip"), "", "", "", "", "", wsste.getConnector());
                    break;
                case "Answer":
                    // Answer passes s_channel in the Extension slot and d_channel in Exten.
                    MakePBXAction("Answer", token.getString("ip"), token.getString("s_channel"), token.getString("d_channel"), "", "", "", wsste.getConnector());

                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Asterisk connector was not able to process recived token :" + token + ".\n Error Message : " + ex.getMessage());
        }
    }

    public void processOpened(WebSocketServerEvent wsse) {
        System.err.println("PROCESS Opened...........");
        // sendMessage finds the open session here when its user logs in again
        map.put(wsse.getSessionId(), wsse.getConnector());
    }

    /**
     * Raw packets are ignored; clients are served only through processToken.
     */
    public void processPacket(WebSocketServerEvent wsse, WebSocketPacket wsp) {

    }

    /**
     * Removes from agent_map every entry whose value equals a map rebuilt from the closing
     * connector and session, so a client registered under several keys loses them all; the match
     * relies on the same "connector" and "sessoin" keys that addAgent and reAddAgent use.
     */
    public void processClosed(WebSocketServerEvent wsse) {
        System.err.println("PROCESS CLOSED...........");
        System.err.println("PACKET : " + wsse);

        Map<String, Object> client_info = new HashMap();
        client_info.put("connector", wsse.getConnector());
        client_info.put("sessoin", wsse.getSession());
        Iterator<Map.Entry<String, Object>> agentEntries = agent_map.entrySet().iterator();
        while (agentEntries.hasNext()) {
            Map.Entry<String, Object> entry = agentEntries.next();
            if (client_info.equals(entry.getValue())) {
                String UserName = entry.getKey();

                // Removing through the iterator avoids a ConcurrentModificationException while the
                // loop runs.
                agentEntries.remove();
                System.out.println(" UserName  " + UserName);
            }
        }
        System.out.println("-   -   -   -   -   -   -   -   Process Close -    -   -   -   -   -   -   -");
        System.out.println(" Session Id " + wsse.getSessionId());
        System.out.println(" Connector " + wsse.getConnector() + "Disconnected");
    }

    /**
     * Rebuilds a returning client's entry with its new connector and session. Admin "y" goes into
     * admin_map only, "queue" into neither map, and any other value into agent_map; the extension
     * status is then refreshed.
     */
    public void reAddAgent(WebSocketServerTokenEvent wsste, Token token, String ip, String admin) {
        try {
            LoggerClass.logging("DEBUG", "Readding user on  Asterisk Connector for session : " + wsste.getSession());
            Map client_values = token.getMap();
            Map<String, Object> client_info = new HashMap<>();
            // The key name "sessoin" must stay as it is: processClosed builds maps with it and
            // compares them for equality.
            client_info.put("connector", wsste.getConnector());
            client_info.put("sessoin", wsste.getSession());

            LoggerClass.logging("DEBUG", "Updating local hash table for user: " + ip + "/" + (client_values.get("username")).toString());
            System.err.println("Admin Value is : " + admin);
            if (admin.equalsIgnoreCase("y")) {
                admin_map.put(ip + "/" + (client_values.get("username")).toString(), client_info);
                System.err.println("Admin Value is Added: ");
            } else if (admin.equalsIgnoreCase("queue")) {
                System.err.println("All QUEUE PAGE");
            } else {
                agent_map.put(ip + "/" + (client_values.get("username")).toString(), client_info);
            }
            LoggerClass.logging("DEBUG", "Updating local hash table for user using Asterisk: " + ip + "/" + (client_values.get("username")).toString());
            // Any failure from the status check below is logged by the catch and leaves the map
            // entries already written in place.
            ManagerConnection status_managerconnection = ManagerConnectionRepositry.get(ip);
            ExtensionStatus status = new ExtensionStatus(status_managerconnection, (client_values.get("username")).toString());
            // statuscheck runs twice, once for this trace line and once for the stored value.
            System.out.println("Trace : " + status.statuscheck());
            System.out.println("Trace : " + client_values.get("username").toString());

            ExtensionStatusRepositry.put(ip + "/" + client_values.get("username").toString(), status.statuscheck());
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot readd user on  Asterisk Connector. Error Message : " + ex.getMessage());
        }
    }

    /**
     * Maps an action name to a worker object built from the slots it needs and started at once; an
     * unknown name does nothing. Slot meanings depend on the action, for example Extension holds
     * the queue for the queue actions.
     */
    public void MakePBXAction(String ActionName, String AsteriskIP, String Extension, String Exten, String ChannelType, String CustomContext, String UniqueID, WebSocketConnector connector) {
        switch (ActionName) {
            case "call":

                System.out.println("Going to Originate Call......");

                OriginateCall dialAction = new OriginateCall(AsteriskIP, Extension, Exten, ChannelType, CustomContext);
                dialAction.start();
                break;

            case "HangUp":
                HangupCall hangupCall = new HangupCall(AsteriskIP, Extension, UniqueID);

                hangupCall.start();

                break;

            case "TransferCall":
                System.err.println("Transfer called");
                TransferCall transferCall = new TransferCall(AsteriskIP, Extension, UniqueID, Exten, ChannelType);
                transferCall.start();

                break;
            case "GetRealtimereport":

                GetRealTimeReportFromPBX realtimereport = new GetRealTimeReportFromPBX(AsteriskIP, Extension, Exten);
                realtimereport.start();
                break;
            case "QueueMemberStatus":
                ChangeQueueMemberStatus member = new ChangeQueueMemberStatus(AsteriskIP, Extension, Exten, ChannelType, connector);
                member.start();
                break;
            case "RemoveMember":
                RemoveQueueMember removeMember = new RemoveQueueMember(AsteriskIP, Extension, Exten, connector);
                removeMember.start();
                break;
            case "AddMember":
                AddMemberToQueue addMember = new AddMemberToQueue(AsteriskIP, Extension, Exten, connector);
                addMember.start();
                break;

            case "syncLicense":
                // syncLicense hands the client's connector to SynchronizeLicense; its start
                // declares checked exceptions, which are logged through java.util.logging.
                SynchronizeLicense sync = new SynchronizeLicense(AsteriskIP, connector);
                try {
                    sync.start();
                } catch (ClassNotFoundException ex) {
                    java.util.logging.Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SQLException ex) {
                    java.util.logging.Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
                } catch (UnsupportedEncodingException ex) {
                    java.util.logging.Logger.getLogger(SocketMainClass.class.getName()).log(Level.SEVERE, null, ex);
                }

                break;

            case "Answer":
                System.err.println("In Answer Cak");
                AnswerCall answer = new AnswerCall(AsteriskIP, Extension, Exten, connector);
                answer.start();
                break;
        }

    }

    /**
     * Sends a Refresh packet to connector for the stored session equal to sessionId, carrying the
     * first 10 characters of that session's connector text and the session id.
     */
    public void sendMessage(String sessionId, WebSocketConnector connector) {
        String temp = " You Are Already logIn ";
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry map_data = (Map.Entry) it.next();
            if (map_data.getKey().equals(sessionId)) {
                String connectId = map_data.getValue().toString();
                // A connector text "ABCDEFGHIJKL" becomes "ABCDEFGHIJ"; a text shorter than 10
                // characters makes substring throw.
                connectId = connectId.substring(0, 10);
                String json = "{\"action\":\"Refresh\",\"Connector\":\"" + connectId + "\",\"Session\":\"" + (map_data.getKey()).toString() + "\"}";
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(connector, wsPacket);
                System.out.println("successfully Send " + temp);
            }
        }
    }

    /**
     * Builds an offline call entry with direction, duration and a recording link and posts it to
     * the portal root with short parameter names.
     */
    public void MakeCallEntry(String src, String Dest, String UniqueId, String duration, String startTime, String AsteriskIP) {
        // The entry is skipped only when both src and Dest are empty.
        if (!"".equals(src) || !"".equals(Dest)) {
            LoggerClass.logging("INFO", "Making offline call entry for Asterisk call id : " + UniqueId);
            // "YYYY-MM-DD hh:mm:ss" becomes "YYYY-MM-DD-hh-mm-ss", so the split yields six numeric
            // parts; any other layout makes parseInt or the indexing throw out of this method.
            startTime = startTime.replace(" ", "-");
            startTime = startTime.replace(":", "-");

            String[] Datepart = startTime.split("-");

            String recordLink;
            String dir;
            String source;
            String destination;

            // Direction comes from length: a src longer than Dest means Inbound with the two
            // swapped, so src "5551234" and Dest "101" give source 101 and destination 5551234;
            // equal lengths count as Outbound.
            if (src.length() > Dest.length()) {
                dir = "Inbound";
                source = Dest;
                destination = src;
                LoggerClass.logging("DEBUG", "Offline call entry generates for Incoming call, Source number: " + source + " Destination number: " + destination);
            } else {
                dir = "Outbound";
                source = src;
                destination = Dest;
                LoggerClass.logging("DEBUG", "Offline call entry generates for Outgoing call, Source number: " + source + " Destination number: " + destination);
            }
            Calendar CalenderMonth = Calendar.getInstance();

            // Calendar months count from 0, hence the minus one; set leaves the milliseconds from
            // getInstance, which none of the patterns below print.
            CalenderMonth.set(Integer.parseInt(Datepart[0]),
                    Integer.parseInt(Datepart[1]) - 1,
                    Integer.parseInt(Datepart[2]),
                    Integer.parseInt(Datepart[3]),
                    Integer.parseInt(Datepart[4]),
                    Integer.parseInt(Datepart[5]));
            Date d = new Date(CalenderMonth.getTimeInMillis());
            // Link layout is year/month name/dd-MM-yyyy/dd-MM-yyyy-HH-mm-ss-source-destination.wav
            // on the PBX host; MMMM gives the full month name in the default locale.
            recordLink = "http://" + AsteriskIP + "/callrecord/" + new SimpleDateFormat("yyyy").format(d) + "/" + new SimpleDateFormat("MMMM").format(d)
                    + "/" + new SimpleDateFormat("dd-MM-yyyy").format(d) + "/" + new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(d) + "-" + source + "-"
                    + destination + ".wav";

            LoggerClass.logging("DEBUG", "Record Link for extension : " + source + " is : " + recordLink);
            LoggerClass.logging("INFO", "Generating Information to Send for call logs on CRM : " + techPortalURL);
            try {
                String callUpdateURL = techPortalURL + "?e=" + source + "&c=" + destination + "&du=" + duration + "&di=" + dir + "&id=" + UniqueId + "&st=" + URLEncoder.encode(startTime, "UTF-8") + "&rl=" + recordLink;
                LoggerClass.logging("DEBUG", "URL prepared for call logs update: " + callUpdateURL);
                HttpPost httpObject = new HttpPost(callUpdateURL);
                httpObject.setHeader("Content-type", "application/json");
                HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, techPortalURL, "", "", startTime, 'N');
                CallLog.start();

                // sleep is Thread's static method, so this pauses the calling thread for one
                // second, not the worker.
                CallLog.sleep(1000);
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + techPortalURL + ". Error Message : " + ex.getMessage());
            }
        }
    }

    /**
     * Registers a new client: every client goes into agent_map, and an admin "y" also into
     * admin_map with the same client_info object. If the PBX has no connection yet, the client is
     * sent a DisconnectEvent through notifyDisconnect at once; otherwise its extension status is
     * stored.
     */
    public void addAgent(WebSocketServerTokenEvent wsste, Token token, String ip, String admin) {
        try {
            LoggerClass.logging("DEBUG", "Adding new user on  Asterisk Connector for session : " + wsste.getSession());
            Map client_values = token.getMap();
            System.out.println("ADDDDDDDDD AGENT  " + client_values);
            Map<String, Object> client_info = new HashMap<>();
            client_info.put("connector", wsste.getConnector());
            client_info.put("sessoin", wsste.getSession());

            LoggerClass.logging("DEBUG", "Updating local hash table for new user: " + ip + "/" + (client_values.get("username")).toString());

            // For an admin the same client_info object is placed in both maps, which lets
            // notifyPeer and similar methods find the admin's connector in agent_map.
            agent_map.put(ip + "/" + (client_values.get("username")).toString(), client_info);
            System.err.println("Admin Value is : " + admin);
            if (admin.equalsIgnoreCase("y")) {
                admin_map.put(ip + "/" + (client_values.get("username")).toString(), client_info);
                System.err.println("Admin Value is Added: ");
            } else if (admin.equalsIgnoreCase("queue")) {
                System.err.println("All QUEUE PAGE");
            }

            LoggerClass.logging("DEBUG", "New user Added Successfully: " + agent_map.toString());
            System.out.println("AGENT ADDED SUCCESSFULLY >>>>>> " + agent_map.toString());
            LoggerClass.logging("DEBUG", "Updating local hash table for new user using Asterisk: " + ip + "/" + (client_values.get("username")).toString());
            ManagerConnection status_managerconnection = ManagerConnectionRepositry.get(ip);
            // Null means start registered the PBX but UpdatePBXConnection has not filled in a
            // connection, or the address is not in the repository at all.
            if (status_managerconnection == null) {
                notifyDisconnect((client_values.get("username")).toString(), ip);

            } else {
                ExtensionStatus status = new ExtensionStatus(status_managerconnection, (client_values.get("username")).toString());

                ExtensionStatusRepositry.put(ip + "/" + (client_values.get("username")).toString(), status.statuscheck());
            }
            LoggerClass.logging("DEBUG", "All configuration for new user using Asterisk: " + ip + "/" + (client_values.get("username")).toString() + "  is done.");
        } catch (Exception ex) {
            LoggerClass.logging("ERROR", "Cannot add new user on  Asterisk Connector. Error Message : " + ex.getMessage());
        }
    }

    public void removeAgent(WebSocketServerTokenEvent wsste, Token token) {
        Map client_values = token.getMap();
        // agent_map keys are "ip/username"
        agent_map.remove(token.getString("ip") + "/" + client_values.get("username"));
        System.out.println(" Removed ");
    }

    //Logging Class
    public static class LoggerClass {

        /**
         * Loads log4j settings from log4j.properties at the classpath root and sets the shared
         * mLog that logging writes to.
         */
        public static void LoggerConfigure() {
            PropertyConfigurator.configure(SocketMainClass.class.getResource("/log4j.properties"));
            mLog = Logger.getLogger(SocketMainClass.class.getName());
        }

        /**
         * Maps the level names INFO, ERROR, DEBUG and WARNING, after trimming, to log4j calls; any
         * other name, such as "WARN", is dropped silently, as is any exception, including one from
         * a null mLog.
         */
        public static void logging(String type, String message) {
            try {

                type = type.trim();

                if (type.contentEquals("INFO")) {
                    mLog.info(message);
                } else if (type.contentEquals("ERROR")) {
                    mLog.error(message);
                } else if (type.contentEquals("DEBUG")) {
                    mLog.debug(message);
                } else if (type.contentEquals("WARNING")) {
                    mLog.warn(message);
                }
            } catch (Exception e) {
            }

        }
    }

    //Thread Class for HTTP Request
    public static class HTTPExecuteNResponse extends Thread {

        /**
         * run reads only this request, type and crmURL; the other fields just hold the caller's
         * context.
         */
        private HttpPost httpPost;
        private String crmURL;
        private String Extension;
        private String AsteriskIP;
        private String StartTime;
        private String responce;
        private char type;

        /**
         * Stores the request and context; nothing is sent until start() calls run on a new thread.
         */
        public HTTPExecuteNResponse(HttpPost httpPost, String crmURL, String Extension, String AsteriskIP, String StartTime, char type) {
            this.httpPost = httpPost;
            this.crmURL = crmURL;
            this.Extension = Extension;
            this.AsteriskIP = AsteriskIP;
            this.StartTime = StartTime;
            this.type = type;
        }

        /**
         * Sends the POST with a fresh DefaultHttpClient, logs the response object's text without
         * reading its body, and shuts the client down; any failure is logged with crmURL and the
         * thread ends.
         */
        @Override
        public void run() {

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (type == 'N') {

                }
                LoggerClass.logging("DEBUG", "HTTP response after sending the URL prepared for call logs update. Response : " + httpResponse);
                httpClient.getConnectionManager().shutdown(); // one client per request: release its connection
            } catch (Exception ex) {
                LoggerClass.logging("ERROR", "Cannot create call log on CRM :" + crmURL + ". Error Message : " + ex.getMessage());
            }

            try {
                this.finalize();
            } catch (Throwable ex) {
            }
        }
    }
}
