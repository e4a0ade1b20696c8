/*
 * Connects to one Asterisk server over the Manager interface on its own thread and reports the
 * result to SocketMainClass. The constructor only records the address, credentials and port. run()
 * builds a connection factory and retries every five seconds until a connection object exists. It
 * then attaches a PBXEvent listener, sets the socket timeout and logs in. On success the
 * connection goes to SocketMainClass.UpdatePBXConnection under the Asterisk IP, and each caught
 * failure passes null for that IP instead.
 */
package com.brinelin.server;

import java.io.IOException;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;

//--------------------------------------
// This is Main Connection Class which will connecto to each asterisk Servers
//--------------------------------------
public class PBXConnection extends Thread {

    ManagerConnectionFactory factory;
    private ManagerConnection managerConnection;
    /**
     * Holds the values given to the constructor. The same object is passed to PBXEvent, so the
     * listener gets this server's settings.
     */
    PBXConfiguration PBX_config = new PBXConfiguration();
    private String AsteriskIP; 
    
    //--------------------------------------
    // Stores the connection parameters of the Asterisk server
    //--------------------------------------
    public PBXConnection(String IP, String URL, String PBXUsername, String PBXPassword, int port) {
        // URL is only stored in PBX_config. The factory in run() is built from the IP, port and
        // credentials alone.
        PBX_config.setUrl(URL);
        PBX_config.setIp(IP);
        PBX_config.setPBXAPIPassword(PBXPassword); //AMI password
        PBX_config.setPBXAPIUserName(PBXUsername); // AMI UserName
        PBX_config.setPort(port); // AMI Managed Connection Port
        AsteriskIP = IP;
    }

    @Override
    public void run() {
        try {
            SocketMainClass.LoggerClass.logging("DEBUG", "Connecting Asterisk Server at: "+AsteriskIP );
            // The actual login happens later, in login(). Until then only the connection object is
            // built.
            factory = new ManagerConnectionFactory(AsteriskIP, PBX_config.getPort(), PBX_config.getPBXAPIUserName(), PBX_config.getPBXAPIPassword()); // This make API connection factory (by passing IP of the Asterisk , managed connection port, Ami UserName & Mangedd Connection Password
            SocketMainClass.LoggerClass.logging("DEBUG", "Request to Asterisk server for connection is send. From : " + AsteriskIP);
            managerConnection = factory.createManagerConnection(); // Creating Connectoin Manager
            SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk response is recived. Processing response...... From : " + AsteriskIP);
			// If there is not connection is made
            int reconnectAttempt = 1;
            // Retries with no upper limit on attempts. Example: if attempts 1 and 2 throw, the
            // disconnect notice goes out once, on attempt 1. Attempt 2 is only logged, and each
            // failure waits five seconds before the next try.
            while (managerConnection == null ) {
                try {
                    SocketMainClass.LoggerClass.logging("DEBUG", "Negaive response is recived. From : " + AsteriskIP);
                    SocketMainClass.LoggerClass.logging("DEBUG", "Resending request to Asterisk server for connection is send. From : " + AsteriskIP + " Attempt : " + reconnectAttempt);
                    factory = new ManagerConnectionFactory(AsteriskIP, PBX_config.getPort(), PBX_config.getPBXAPIUserName(), PBX_config.getPBXAPIPassword());
                    SocketMainClass.LoggerClass.logging("DEBUG", "Asterisk response is recived. Processing response...... From : " + AsteriskIP);
                    managerConnection = factory.createManagerConnection();
                } catch (Exception Ex) {
                    SocketMainClass.LoggerClass.logging("ERROR", "Cannot create connection with : " + AsteriskIP + ". Error Message : " + Ex.getMessage());
                    if(reconnectAttempt==1)
                    {
                        SocketMainClass.LoggerClass.logging("INFO", " Informing Asterisk connector, cannot create connetion with  : " + AsteriskIP );
                        // Tells clients on every extension ("ALL") of this server that it cannot
                        // be reached. It fires only when the first retry throws, not when that
                        // retry returns null, and later failures do not send it again.
                        SocketMainClass.notifyDisconnect("ALL", AsteriskIP);
                        SocketMainClass.LoggerClass.logging("INFO", " Information send Asterisk connector." );
                    }
                }
                if (managerConnection == null) {
                    SocketMainClass.LoggerClass.logging("INFO", "Reconnecting to Asterisk Server.");
                    // An InterruptedException from this sleep leaves the loop and reaches the
                    // matching catch below, which reports null for this server.
                    Thread.sleep(5000);
                    SocketMainClass.LoggerClass.logging("INFO", "Connecting after 5 Seconds");
                }
                reconnectAttempt++;
            }
			// If there is connection is made
            PBXEvent eventlistner = new PBXEvent(PBX_config); //-> Listener for the Asterisk events
            // The listener is added before login(), so it is already in place when the session
            // begins delivering events.
            managerConnection.addEventListener(eventlistner); //-> Registering the listener on the manager connection
            managerConnection.setSocketTimeout(60000); // SocketTimeout
            System.out.println("Tryiing to Logged in to the Asterisk Server ");
            managerConnection.login(); //-> real login to the asterisk 
            System.out.println("Logged in to the Asterisk Server ");
            SocketMainClass.LoggerClass.logging("INFO", " Asterisk API have successfully connected with  Asterisk server");
            // This is reached only after login() returns without throwing, so the repository gets
            // a logged-in connection for this IP.
            SocketMainClass.UpdatePBXConnection(managerConnection, AsteriskIP);
        }
        catch (IllegalStateException ex) {
            try {
                // Only this branch waits five seconds before reporting. An interrupt cuts the wait
                // short, and the reporting still happens.
                Thread.sleep(5000);
            } catch (InterruptedException ex1) {
            }
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : "+AsteriskIP+". Error Message : "+ex.getMessage()); 
            SocketMainClass.UpdatePBXConnection(null, AsteriskIP);
        } catch (IOException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : "+AsteriskIP+". Error Message : "+ex.getMessage()); 
            SocketMainClass.UpdatePBXConnection(null, AsteriskIP);
        } catch (AuthenticationFailedException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : "+AsteriskIP+". Error Message : "+ex.getMessage()); 
            SocketMainClass.UpdatePBXConnection(null, AsteriskIP);
        } catch (TimeoutException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : "+AsteriskIP+". Error Message : "+ex.getMessage()); 
            SocketMainClass.UpdatePBXConnection(null, AsteriskIP);
        } catch (InterruptedException ex) {
            System.out.println("Was not Able to Logging through Asterisk Server. Error Message : " + ex.getMessage());
            SocketMainClass.LoggerClass.logging("ERROR", " Asterisk API have cannot connect with  Asterisk server : "+AsteriskIP+". Error Message : "+ex.getMessage()); 
            SocketMainClass.UpdatePBXConnection(null, AsteriskIP);
        }
    }
}
