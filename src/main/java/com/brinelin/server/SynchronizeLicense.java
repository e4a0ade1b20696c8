/*
 * Fetches license terms from the portal and writes them to the local database. start() reads the
 * portal URL, MAC and admin email through SQLManipulation, uses SocketMainClass.getMac() when no
 * MAC is stored, and sends all three through SocketMainClass.executeUrlLicense. On a success reply
 * it stores the limits and module flags in SocketMainClass static fields and passes them to
 * updateLicense. An empty URL or email, an error reply, or any exception ends the process. Finally
 * it calls notifyLicenseSynchronization with the Asterisk IP and connector given at construction.
 */
package com.brinelin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.jwebsocket.api.WebSocketConnector;

public class SynchronizeLicense {
	/**
	 * Hold the URL and MAC used for the most recent portal request.
	 */
	String URL ="",MAC="";
	String AsteriskIP; WebSocketConnector Connector;
	SynchronizeLicense(String AsteriskIP,WebSocketConnector connector)
	{
		this.AsteriskIP=AsteriskIP;
		this.Connector=connector;
	}
	SynchronizeLicense()
	{
		// Without arguments the IP is empty and the connector null; start() only passes both on to
		// notifyLicenseSynchronization.
		this.AsteriskIP="";
		this.Connector=null;
	}
	void start() throws ClassNotFoundException, SQLException, UnsupportedEncodingException 
	{ 
		SocketMainClass.LoggerClass.logging("DEBUG", "Start License Procedure");
		System.out.println("Start License Procedure");
		SQLManipulation sql = new SQLManipulation();
		String[] LicenseProperties = sql.getPortalLicense();
		URL=LicenseProperties[0];
		MAC=LicenseProperties[1];
		// function to get mac of server
		if(MAC.isEmpty()) {
		MAC=SocketMainClass.getMac();
		}
		// The admin email is kept in a SocketMainClass static field so the portal request and the
		// later checks use the same value.
		SocketMainClass.EMAILOFADMIN=LicenseProperties[3];
		try
	     {
				 
				String data = null;
			    if(URL.isEmpty())
			    {
			    	SocketMainClass.LoggerClass.logging("ERROR", "NO PORTAL URL FOUND IN DATABASE");
			    	System.err.println("Please Enter Portal URL To Continue");
			    	System.exit(0);
			    }
			    else if(SocketMainClass.EMAILOFADMIN.isEmpty())
			    {
			    	SocketMainClass.LoggerClass.logging("ERROR", "Trying to RUN JAR without Register On Portal");
			    	System.err.println("Trying to RUN JAR without Register On Portal");
			    	System.exit(0);
			    }
			    else
			    {
	        HttpResponse executeUrl = SocketMainClass.executeUrlLicense(MAC,SocketMainClass.EMAILOFADMIN,URL);
	       
	    	BufferedReader in = new BufferedReader(
				        new InputStreamReader(executeUrl.getEntity().getContent()));

				    StringBuffer sb = new StringBuffer("");
				    String l = "";
				    
				    while ((l = in.readLine()) !=null)
				    {
				      sb.append(l);
				    }
				 
				    in.close();
				    data = sb.toString();
	            // Text before the first "{" is dropped so the reply parses even with leading
	            // output. With no "{", indexOf gives -1, substring throws, and the catch below
	            // exits.
	            int i = data.indexOf("{");
	            data = data.substring(i); 
	            JSONObject json= new JSONObject(data.trim());
	            JSONObject jsonObject = new JSONObject(json.toString());
	            // The portal signals success with error equal to the string "0"; any other value
	            // logs the request details and exits.
	            if(jsonObject.getString("error").contentEquals("0"))
	            {
	            	 SocketMainClass.LoggerClass.logging("INFO", "LICENSE DETAILS FETCHED SUCCESSFULLY");
	            	 System.out.println("LICENSE DETAILS FETCHED SUCCESSFULLY");
	            	 // Get Date
	            	String startdate = jsonObject.getString("date_start");
	 	            String expirydate = jsonObject.getString("date");
	 	            // The user, Asterisk and CRM limits stay strings, the form updateLicense and
	 	            // validatePortalLicense take.
	 	            SocketMainClass.No_Of_User_In_Portal = jsonObject.getString("x_studio_field_tEKpS");
	 	           SocketMainClass.SMSLOG = jsonObject.getBoolean("x_studio_field_9gO9N");
	 	           SocketMainClass.QUEUE = jsonObject.getBoolean("x_studio_field_eW3EA");
	 	           SocketMainClass.LIVEAGENT = jsonObject.getBoolean("x_studio_field_DyyjW");
	 	           SocketMainClass.CRMCALLLOG = jsonObject.getBoolean("x_studio_field_yyb1x");
	 	           SocketMainClass.No_Of_Asterisk_In_Portal = jsonObject.getString("x_studio_field_Db4uL");
	 	           SocketMainClass.No_Of_Crm_In_Portal = jsonObject.getString("x_studio_field_bDaAd");
	 	           SocketMainClass.TEVBFLAG = jsonObject.getBoolean("x_studio_field_u2vAA");
	 	          SocketMainClass.TEVBVALUE = jsonObject.getString("x_studio_field_HboqG");
	 	         SQLManipulation manipulateSql = new SQLManipulation();
	 	         manipulateSql.updateLicense(SocketMainClass.No_Of_User_In_Portal,SocketMainClass.No_Of_Asterisk_In_Portal,SocketMainClass.No_Of_Crm_In_Portal,SocketMainClass.SMSLOG,SocketMainClass.QUEUE,SocketMainClass.LIVEAGENT,SocketMainClass.CRMCALLLOG,MAC,URL,SocketMainClass.EMAILOFADMIN,expirydate,startdate,SocketMainClass.TEVBFLAG,SocketMainClass.TEVBVALUE);
	 	         SocketMainClass.LoggerClass.logging("INFO", "LICENSE INFO UPDATED SUCCESSFULLY");
	 	        System.out.println("LICENSE INFO UPDATED SUCCESSFULL");
	            }
	            else
	            {
	            	 SocketMainClass.LoggerClass.logging("DEBUG", "MAC : "+MAC);
	            	 SocketMainClass.LoggerClass.logging("DEBUG", "PORTAL URL : "+URL);
	            	 SocketMainClass.LoggerClass.logging("DEBUG", "EMAIL : "+SocketMainClass.EMAILOFADMIN);
	            	SocketMainClass.LoggerClass.logging("ERROR", "ERROR BY LICENSE SYSTEM : [" +jsonObject.getString("msg")+"]"+" ["+jsonObject.getString("error")+"]");
	            	System.err.println("ERROR BY LICENSE SYSTEM : [" +jsonObject.getString("msg")+"]"+" ["+jsonObject.getString("error")+"]");
	            	System.exit(0);
	            }
			    }
	     }
	     catch(Exception e)
	     {
	    	 SocketMainClass.LoggerClass.logging("ERROR", "EXCEPTION IN LICENSE : " +e.getMessage());
		     System.out.println("Response from server : " + e.getMessage());
		     System.exit(0);
	     } 
		try
		{
			 // Runs after a successful sync; a failure here is logged and does not stop the
			 // process.
			 SocketMainClass.notifyLicenseSynchronization(AsteriskIP,Connector);
			
		}
		catch(Exception e)
		{
			SocketMainClass.LoggerClass.logging("DEBUG", "UNABLE TO NOTIFY LICENSE UPDATED MESSAGE : " +e.getMessage());
			System.err.println("Exception in clll "+e);
			
		}
	}
}
