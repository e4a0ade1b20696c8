/*
 * Opens a manager connection to one Asterisk server on its own thread, logs it in and hands the
 * result to SocketMainClass. The constructor fills a SynapseConfiguration with the server, the API
 * credentials, the channel names and the database settings. run builds a connection from the IP
 * and API credentials and retries once a minute while none is obtained. It then attaches a
 * SynapseEvent listener built from the same configuration, sets the socket timeout and logs in. On
 * success the live connection is registered under the server IP, and on any caught failure null is
 * registered instead.
 */
package com.brinelin.server;

import java.io.IOException;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;

/**
 * This class is Asterisk connection and Calling its listener
 */

public class SynapseConnection extends Thread {

    /**
     * Host given to ManagerConnectionFactory, and the key under which the connection is reported
     * to SocketMainClass.
     */
    private String SynapseIP;
    /**
     * Manage, control and monitor an AMI connection.
     */
    private ManagerConnection managerConnection;
    ManagerConnectionFactory factory;
    /**
     * hold the information for the synapse server such as IP address
     */
    SynapseConfiguration synapse_config = new SynapseConfiguration();

    public SynapseConnection(String IP, String URL, String ExternalChannel, String InternalChannel, String SynapseUsername, String SynapsePassword,String bdName, String dbUsername,String dbPassword) {
        synapse_config.setUrl(URL);
        synapse_config.setIp(IP);
        synapse_config.setExternalChannel(ExternalChannel);
        synapse_config.setInternalChannel(InternalChannel);
        synapse_config.setSynapseAPIPassword(SynapsePassword);
        synapse_config.setSynapseAPIUserName(SynapseUsername);
       
        // The database name is prefixed with the server IP, so IP pbxhost and bdName calls give
        // pbxhost/calls.
        synapse_config.setDbName(IP+"/"+bdName);
        synapse_config.setDbUserName(dbUsername);
        synapse_config.setDbPassword(dbPassword);
        
        this.SynapseIP = IP;
       
    }

    public void run() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Connecting Asterisk Server at: " + this.SynapseIP);
            // Create a connection
            factory = new ManagerConnectionFactory(SynapseIP, synapse_config.getSynapseAPIUserName(), synapse_config.getSynapseAPIPassword());
            SocketMainClass.LoggerClass.logging("DEBUG", "Request to Asterisk server for connection is send. From : " + this.SynapseIP);
            managerConnection = factory.createManagerConnection();
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk response is recived. Processing response...... From : " + this.SynapseIP);
            // Retry creating the connection until one is available
            int reconnectAttempt = 1;
            // Ends as soon as the factory returns a non-null connection; each pass builds a fresh
            // factory from the same IP and credentials.
            while (managerConnection == null) {
                try {                    
                    SocketMainClass.LoggerClass.logging("DEBUG", "Negaive response is recived. From : " + this.SynapseIP);
                    SocketMainClass.LoggerClass.logging("DEBUG", "Resending request to Asterisk server for connection is send. From : " + this.SynapseIP+" Attempt : "+reconnectAttempt);
                    factory = new ManagerConnectionFactory(SynapseIP, synapse_config.getSynapseAPIUserName(), synapse_config.getSynapseAPIPassword());
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk response is recived. Processing response...... From : " + this.SynapseIP);
                    managerConnection = factory.createManagerConnection();
                } catch (Exception Ex) {
                    SocketMainClass.LoggerClass.logging("ERROR", "Cannot create connection with : " + this.SynapseIP + ". Error Message : " + Ex.getMessage());
                    // Only an exception on the first retry sends the ALL disconnect notification,
                    // so a server that stays down is announced once rather than every minute.
                    if(reconnectAttempt == 1)
                    {
                        SocketMainClass.LoggerClass.logging("INFO", " Informing Asterisk connector, cannot create connetion with  : " + this.SynapseIP);
                        SocketMainClass.notifyDisconnect("ALL", this.SynapseIP);
                        SocketMainClass.LoggerClass.logging("INFO", " Information send Asterisk connector.");
                        
                    }
                }
                if (managerConnection == null) {
                    SocketMainClass.LoggerClass.logging("INFO", "Reconnecting to Asterisk Server.");
                    // An interrupt during this sleep leaves the loop through the
                    // InterruptedException catch below, which registers null and ends the thread.
                    Thread.sleep(1000 * 60);// Wait for 60sec before try to reconnect to the Asterisk server.
                    SocketMainClass.LoggerClass.logging("INFO", "Connecting after 1 Minute");
                }
                reconnectAttempt++;
            }
         
            // Attached before login so the listener is already in place when the logged-in
            // connection starts delivering events.
            SynapseEvent eventlistner = new SynapseEvent(synapse_config);
            managerConnection.addEventListener(eventlistner);
            managerConnection.setSocketTimeout(60 * 1000);
            managerConnection.login();
            System.out.println("Logged in to the Asterisk Server ");
            SocketMainClass.LoggerClass.logging("INFO", " Asterisk API have successfully connected with  Asterisk server");
            // Publishes the logged-in connection to SocketMainClass under the server IP.
            SocketMainClass.UpdateSynapseConnection(managerConnection, SynapseIP);
            
        } catch (IllegalStateException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : " + this.SynapseIP + ". Error Message : " + ex.getMessage());
            // Each failure branch registers null for this IP in place of a connection, and the
            // thread then ends without further retries.
            SocketMainClass.UpdateSynapseConnection(null, SynapseIP);
        } catch (IOException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : " + this.SynapseIP + ". Error Message : " + ex.getMessage());
            SocketMainClass.UpdateSynapseConnection(null, SynapseIP);
        } catch (AuthenticationFailedException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : " + this.SynapseIP + ". Error Message : " + ex.getMessage());
            SocketMainClass.UpdateSynapseConnection(null, SynapseIP);
        } catch (TimeoutException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : " + this.SynapseIP + ". Error Message : " + ex.getMessage());
            SocketMainClass.UpdateSynapseConnection(null, SynapseIP);
        } catch (InterruptedException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : " + this.SynapseIP + ". Error Message : " + ex.getMessage());
            SocketMainClass.UpdateSynapseConnection(null, SynapseIP);
        }
    }
}
