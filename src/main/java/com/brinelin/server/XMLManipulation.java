/*
 * Keeps a per-day XML log of Asterisk manager connection events in AsteriskAPIConnectionLogs.xml,
 * reads server settings from AsteriskProperties.xml, and uses the log to choose a time window for
 * fetching call detail records. saveConfig loads or creates the log, finds or adds today's day
 * element (its id is the date as yyyy-MM-dd), appends or updates one event child tagged with a
 * server IP, and rewrites the whole file. InsertDataToCRM reparses the file, reads the newest
 * entries for one server through ParicularNodeValue, and starts a MySQLQueryManager with a
 * calldate range query. The object holds no state; the files on disk are all that calls share.
 */
package com.brinelin.server;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLManipulation
{

    /**
     * Event element names; saveConfig compares its type argument to these by reference (==), so
     * callers should pass these constants, as a separately built string with the same text matches
     * no branch.
     */
    final static String SERVERSTARTTIME = "serverstarttime";
    final static String CONNECTIONTIME = "connectiontime";
    final static String DISCONNECTIONTIME = "disconnectiontime";
    final static String LASTCALLUPDATETIME = "lastcallupdatetime";
    /**
     * Tag of the day container element that holds every event element for one date.
     */
    final static String PBXAPICONNECTIONLOG = "asteriskspiconnectionlog";


    /**
     * Records one event of the given type with text Value for server pbx, creating today's day
     * element first when missing. Exceptions are printed and swallowed, so the caller never sees a
     * failed write.
     */
    public void saveConfig(String type, String Value, String pbx) throws Exception
    {
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, parsing a log file that carries one fails and
            // lands in the catch.
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc;
            Element rootElement;

            //if xml file don't exist
            if (!(new File("AsteriskAPIConnectionLogs.xml")).exists())
            {
                doc = docBuilder.newDocument();
                rootElement = doc.createElement("AsteriskAPIConnectionLogs");
                doc.appendChild(rootElement);
            }
            else
            { //get exist root element
                // The existing file is reparsed on every call, so entries from earlier calls and
                // runs are kept.
                doc = docBuilder.parse("AsteriskAPIConnectionLogs.xml");
                rootElement = doc.getDocumentElement();
            }

            Element PBXConnectionLogNode = getPBXConnectionLogNode(doc);
            //if PBXConnectionLogNode not Exist
            if (PBXConnectionLogNode == null)
            {
                // The day element holds only an id attribute set to today's date; events become
                // its children.
                PBXConnectionLogNode = createNode(PBXAPICONNECTIONLOG, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), true, doc, rootElement, "");
            }

            if (type == SERVERSTARTTIME)
                createNode(SERVERSTARTTIME, Value, false, doc, PBXConnectionLogNode, "");
            else if (type == LASTCALLUPDATETIME) {
                // Each day keeps one lastcallupdatetime element per asteriskip.
                boolean flag = true;
                NodeList list = PBXConnectionLogNode.getChildNodes();
                // The loop does not stop at a match, so every lastcallupdatetime child for this IP
                // in today's element is overwritten; flag stays true only when none exists.
                for (int i = 0; i < list.getLength(); i++)
                {
                    Node node = list.item(i);

                    // The name test runs first, so the cast is reached only for element children,
                    // never text nodes.
                    if (LASTCALLUPDATETIME.equals(node.getNodeName()) && ((Element) node).getAttribute("asteriskip").equals(pbx))
                    { // update
                        node.setTextContent(Value);
                        flag = false;
                    }
                }
                // add
                if (flag)
                    createNode(LASTCALLUPDATETIME, Value, false, doc, PBXConnectionLogNode, pbx);
            }

            // Connection and disconnection events are appended on each call, so one day can hold
            // many per server.
            if (type == CONNECTIONTIME)
                createNode(CONNECTIONTIME, Value, false, doc, PBXConnectionLogNode, pbx);

            if (type == DISCONNECTIONTIME)
                createNode(DISCONNECTIONTIME, Value, false, doc, PBXConnectionLogNode, pbx);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A default Transformer writes the whole DOM back over the same file.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File("AsteriskAPIConnectionLogs.xml"));

            transformer.transform(source, result);
        }
        catch (Exception ex)
        {
            System.out.println("Error : " + ex.getMessage());
        }
    }

    /**
     * Returns the first day element whose id equals today's date ignoring case, or null when today
     * has none yet.
     */
    public Element getPBXConnectionLogNode(Document doc)
    {
        doc.getDocumentElement().normalize();
        NodeList nList = doc.getElementsByTagName(PBXAPICONNECTIONLOG);

        for (int temp = 0; temp < nList.getLength(); temp++)
        {

            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE)
            {

                Element eElement = (Element) nNode;

                if (eElement.getTagName() == PBXAPICONNECTIONLOG)
                {
                    // Same yyyy-MM-dd pattern saveConfig uses for new day ids.
                    String Date1 = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).toString();
                    if (eElement.getAttribute("id").toString().equalsIgnoreCase(Date1))
                    {
                        return eElement;
                    }
                }
            }

        }

        return null;
    }

    /**
     * Collects the id of every day element in document order; empty when there are none, null if
     * reading throws.
     */
    public ArrayList<String> PBXConnectionLogDate(Document doc)
    {
        try
        {
            ArrayList<String> ReturnDates = new ArrayList<String>();
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName(PBXAPICONNECTIONLOG);

            for (int temp = 0; temp < nList.getLength(); temp++)
            {

                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {

                    Element eElement = (Element) nNode;

                    if (eElement.getTagName() == PBXAPICONNECTIONLOG)
                    {
                        ReturnDates.add(eElement.getAttribute("id").toString());
                    }
                }

            }

            return ReturnDates;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Builds one of two element shapes under the given parent: with NodeAttri true, an empty
     * element whose id attribute is value (a day container); otherwise an element whose text is
     * value and whose asteriskip attribute is pbxip, which may be empty.
     */
    private Element createNode(String name, String value, boolean NodeAttri, Document doc, Element PBXAPIConnectionLog, String pbxip)
    {

        if (NodeAttri)
        {
            Element newNode = doc.createElement(name);
            PBXAPIConnectionLog.appendChild(newNode);
            Attr attr = doc.createAttribute("id");
            attr.setValue(value);
            newNode.setAttributeNode(attr);
            return newNode;
        }
        else
        {
            Element newNode = doc.createElement(name);
            newNode.appendChild(doc.createTextNode(value));
            PBXAPIConnectionLog.appendChild(newNode);
            Attr attr = doc.createAttribute("asteriskip");
            attr.setValue(pbxip);
            newNode.setAttributeNode(attr);
            return newNode;
        }
    }

    /**
     * Reads AsteriskProperties.xml into one row per AsteriskProperty element, holding the texts of
     * Asterisk, username, password, internalchannel, externalchannel, url, dbname, dbusername,
     * dbpassword, crmusername and crmpassword as columns 0 to 10.
     */
    public String[][] ReadXMLFile(String FileName)
    {
        try
        {
            File fXmlFile = new File("AsteriskProperties.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("AsteriskProperty");
            String PBXProperties[][] = new String[nList.getLength()][11];
            for (int temp = 0; temp < nList.getLength(); temp++)
            {
                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement = (Element) nNode;
                    // Every child tag must be present: item(0) on a missing one is null, the call
                    // throws, and the whole method returns null after logging. Each value has all
                    // "|" characters removed.
                    PBXProperties[temp][0] = eElement.getElementsByTagName("Asterisk").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][1] = eElement.getElementsByTagName("username").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][2] = eElement.getElementsByTagName("password").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][3] = eElement.getElementsByTagName("internalchannel").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][4] = eElement.getElementsByTagName("externalchannel").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][5] = eElement.getElementsByTagName("url").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][6] = eElement.getElementsByTagName("dbname").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][7] = eElement.getElementsByTagName("dbusername").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][8] = eElement.getElementsByTagName("dbpassword").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][9] = eElement.getElementsByTagName("crmusername").item(0).getTextContent().replace("|", "");
                    PBXProperties[temp][10] = eElement.getElementsByTagName("crmpassword").item(0).getTextContent().replace("|", "");
                }
            }

            return PBXProperties;
        }
        catch (Exception ex)
        {
            // Any parse or lookup failure is logged and gives a null result instead of a partial
            // table.
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot read asterisk property using XML file. Error Message : " + ex.getMessage());
        }

        return null;
    }

    /**
     * Picks the CDR time window for pbxip from the connection log and starts one MySQLQueryManager
     * with it; when no last call update time is found, nothing is started.
     */
    public void InsertDataToCRM(String pbxip, String dbName, String dbUsername, String dbPassword, SocketMainClass jws)
    {
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File("AsteriskAPIConnectionLogs.xml"));
            doc.getDocumentElement().normalize();
            ArrayList<String> DateID = PBXConnectionLogDate(doc);
            // yyyy-MM-dd ids sort as text in date order, so reverse order puts the newest day
            // first.
            Collections.sort(DateID, Collections.reverseOrder());
            ArrayList<String> DisconnectTime = null, ConnectTime = null, LastupdateTime = null;
            // Must match the text stored as event values; a value in another format throws
            // ParseException into the catch.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date LastConnectionTime = null, LastDisconnectionTime = null, LastCallUpdateTime = null;

            //Getting Last Call Update Time
            for (String dateid : DateID)
            {
                // getting CallUpdateTime for pbxip
                LastupdateTime = ParicularNodeValue(dateid, LASTCALLUPDATETIME, doc, pbxip);
                // Days are walked newest first, stopping at the first one holding any
                // lastcallupdatetime for pbxip. With no day elements at all, LastupdateTime stays
                // null and the loop below throws into the catch.
                if (!LastupdateTime.isEmpty())
                    break;
            }

            //Getting LastConnectionTime and LastDisconnectionTime
            for (String dateid : DateID)
            {
                // getting DisconnectTime for pbxip
                DisconnectTime = ParicularNodeValue(dateid, DISCONNECTIONTIME, doc, pbxip);
                // getting ConnectionTime for pbxip
                ConnectTime = ParicularNodeValue(dateid, CONNECTIONTIME, doc, pbxip);
                // Unconditional break: only the newest day is read for connection and
                // disconnection times, even if it holds none for pbxip.
                break;
            }

            for (String dateTime : LastupdateTime)
            {
                // No break, so the last element wins; the list is sorted newest first, but
                // saveConfig keeps one such element per server per day, so it normally holds a
                // single value.
                LastCallUpdateTime = formatter.parse(dateTime);
            }

            for (String dateTime : ConnectTime)
            {
                // The first element of a newest-first list is the latest connection time of that
                // day.
                LastConnectionTime = formatter.parse(dateTime);
                break;
            }

            for (String dateTime : DisconnectTime)
            {
                LastDisconnectionTime = formatter.parse(dateTime);
                break;
            }

            SocketMainClass.LoggerClass.logging("INFO", "Information found from API as " +
                    "\n Last Connection Time   : " + LastConnectionTime +
                    " \n Last Disconnection Time : " + LastDisconnectionTime +
                    " \n Last Call Update Time : " + LastCallUpdateTime);

            // Every window ends at the last connection time. With no disconnection recorded, it
            // starts at the last call update; otherwise it starts at the later of the last call
            // update and the last disconnection. For example, an update at 10:05 and a disconnect
            // at 10:00 start at 10:05, while an update at 09:50 starts at 10:00.
            if (LastDisconnectionTime == null && LastCallUpdateTime != null)
            {
                // Selects cdr rows in the window except those whose last application is ResetCDR,
                // keeping only calls whose source or destination has at least 10 characters.
                // LastConnectionTime must be non-null here or formatting it throws into the catch.
                MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where " +
                        "c.lastapp<>'ResetCDR'" +
                        "and calldate between '" +
                        (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastCallUpdateTime) +
                        "' and '" +
                        (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastConnectionTime) +
                        "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)", dbName, dbUsername, dbPassword, pbxip, jws);

                // The same SQL text is logged for debugging; it is built again rather than shared,
                // so a change to the query must be made in both places.
                SocketMainClass.LoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where " +
                        "c.lastapp<>'ResetCDR'" +
                        "and calldate between '" +
                        (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastCallUpdateTime) +
                        "' and '" +
                        (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastConnectionTime) +
                        "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                QueryManager.start();
                return;
            }
            else if (LastCallUpdateTime != null)
            {
                // compareTo is positive when the update is later than the disconnection.
                if (LastCallUpdateTime.compareTo(LastDisconnectionTime) > 0)
                {
                    MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where " +
                            "c.lastapp<>'ResetCDR'" +
                            "and calldate between '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastCallUpdateTime) +
                            "' and '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastConnectionTime) +
                            "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)", dbName, dbUsername, dbPassword, pbxip, jws);

                    SocketMainClass.LoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where " +
                            "c.lastapp<>'ResetCDR'" +
                            "and calldate between '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastCallUpdateTime) +
                            "' and '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastConnectionTime) +
                            "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                    QueryManager.start();
                    return;
                }
                else
                {
                    MySQLQueryManager QueryManager = new MySQLQueryManager("SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where " +
                            "c.lastapp<>'ResetCDR'" +
                            "and calldate between '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastDisconnectionTime) +
                            "' and '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastConnectionTime) +
                            "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)", dbName, dbUsername, dbPassword, pbxip, jws);

                    SocketMainClass.LoggerClass.logging("DEBUG", "SELECT c.lastapp, c.billsec, c.dst, c.src, c.calldate, c.uniqueid FROM cdr c where " +
                            "c.lastapp<>'ResetCDR'" +
                            "and calldate between '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastDisconnectionTime) +
                            "' and '" +
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(LastConnectionTime) +
                            "' and (LENGTH(src)>=10 or LENGTH(dst)>=10)");
                    QueryManager.start();
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            // Failures are only printed; no query is started and nothing reaches the caller.
            System.out.println("\nCurrent Element Error :" + ex.getMessage());
        }
    }

    //get value from xml for particular node
    public ArrayList<String> ParicularNodeValue(String date, String strNode, Document doc, String PBXip)
    {
        SocketMainClass.LoggerClass.logging("DEBUG", "Getting " + strNode + " for date : " + date);
        try
        {
            // Scans each day element whose id equals date ignoring case and collects the text of
            // each child named strNode whose asteriskip equals PBXip.
            NodeList nList = doc.getElementsByTagName(PBXAPICONNECTIONLOG);
            ArrayList<String> ReturnArray = new ArrayList<String>();

            for (int temp = 0; temp < nList.getLength(); temp++)
            {

                Node nNode = nList.item(temp);
                NodeList ChildList = nNode.getChildNodes();

                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement = (Element) nNode;

                    if (eElement.getTagName() == PBXAPICONNECTIONLOG && eElement.getAttribute("id").toString().equalsIgnoreCase(date.toString()))
                    {

                        for (int i = 0; i < ChildList.getLength(); i++)
                        {
                            Node ChildNode = ChildList.item(i);
                            // The cast runs before the name check, so every child of a matched day
                            // must be an element; a text node there throws and the method returns
                            // null.
                            Element ChildElement = (Element) ChildNode;

                            //if that child node is found
                            if (ChildNode.getNodeName() == strNode && ChildElement.getAttribute("asteriskip").toString().equals(PBXip))
                            {
                                ReturnArray.add(ChildNode.getTextContent());
                            }
                        }
                    }
                }
            }

            // Values sort as text, descending; with yyyy-MM-dd HH:mm:ss strings that puts the
            // newest first.
            Collections.sort(ReturnArray, Collections.reverseOrder());
            return ReturnArray;
        }
        catch (Exception ex)
        {
            SocketMainClass.LoggerClass.logging("ERROR", "Cannot find any information for " + strNode + " for date : " + date + " due to error. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("DEBUG", "Cannot find any information for " + strNode + " for date : " + date);
        }

        // On any error the result is null, not an empty list, so callers that iterate it fail.
        return null;
    }
}
