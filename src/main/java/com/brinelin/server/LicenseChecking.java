package com.brinelin.server;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Facilities for loading the XML statusLog file. If the file doesn't exist it
 * is created with the current date.
 */
public class LicenseChecking {

    static final String DATECREATED = "datestart";

    /**
     * Creates a new file with an encrypted datestart node if the file doesn't
     * exist, otherwise parses the existing file and writes it back unchanged.
     *
     * @throws Exception declared; errors are printed and swallowed
     */
    public void saveToday() throws Exception {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            // root elements
            Document doc;
            if (!new File("../conf/statusLog.xml").exists()) //if the file doesnt exist a new doc is created
            {
                System.err.println("File Not Found");
                doc = docBuilder.newDocument();

                Element rootElement = doc.createElement("elementCreated");
                doc.appendChild(rootElement);

                createNode(DATECREATED, new SimpleDateFormat("yyyy-MM-dd").format(new Date()), doc, rootElement);

            } else//if the file exists the document is built from the file
            {
                System.err.println("File Found");

                doc = docBuilder.parse("../conf/statusLog.xml");

                doc.getDocumentElement();
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File("../conf/statusLog.xml"));
            transformer.transform(source, result);
        } catch (Exception ex) {
            System.out.println("Error : " + ex.getMessage());
        }
    }

    /**
     * Creates a new element with a name(tag) and the encrypted string value
     * that is appended to the given root element
     *
     * @param name The elements name
     * @param value The elements value
     * @param doc The document that creates the element
     * @param rootElement The element the new element is appended to
     * @return The new W3c element
     */
    private Element createNode(String name, String value, Document doc, Element rootElement) throws IOException, InvalidKeyException, IllegalBlockSizeException, ShortBufferException, BadPaddingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        Element newNode = doc.createElement(name);
        value = DesEncrypter.NAGASAKTI.encrypt(value);
        newNode.appendChild(doc.createTextNode(value));
        rootElement.appendChild(newNode);
        return newNode;
    }

    public static ArrayList<String> getNodeValue(Document doc) {
        String strNode = DATECREATED;
        try {
            NodeList nList = doc.getElementsByTagName("elementCreated");
            ArrayList<String> ReturnArray = new ArrayList<String>();
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                NodeList ChildList = nNode.getChildNodes();
                Element eElement = (Element) nNode;
                if ("elementCreated".equals(eElement.getTagName())) {
                    for (int i = 0; i < ChildList.getLength(); i++) {
                        Node ChildNode = ChildList.item(i);
                        Element ChildElement = (Element) ChildNode;

                        if ("datestart".equals(ChildNode.getNodeName())) {
                            ReturnArray.add(ChildNode.getTextContent());
                        }

                    }

                }

            }

            Collections.sort(ReturnArray, Collections.reverseOrder());
            return ReturnArray;
        } catch (Exception e) {
            return null;
        }
    }
}
