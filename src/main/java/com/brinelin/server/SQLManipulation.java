/*
 * Keeps one JDBC connection to a local MySQL database and reads or writes the tables for PBX
 * endpoints, license data, module switches and user counts. The constructor opens the connection.
 * Every method shares it through the connect, preparedStatement and resultSet fields, so each new
 * query replaces the statement and result set held before. ReadXMLFile, checkExtensionInAsterCTI
 * and validatePortalModules call close() when they finish, and close() also closes the connection,
 * so after one of them the instance cannot run further queries. The validation methods compare
 * database counts or module statuses with licensed limits and return an empty string when the
 * checks pass, or a code for the first failing one.
 */
package com.brinelin.server;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLManipulation {
  /**
   * Shared by all methods; each query overwrites preparedStatement and resultSet, and close()
   * releases whichever ones they hold last.
   */
  private Connection connect = null;
  private Statement statement = null;
  private PreparedStatement preparedStatement = null;
  private ResultSet resultSet = null;

  public SQLManipulation() throws ClassNotFoundException, SQLException {
	  // The MySQL driver class is loaded by name before DriverManager is asked for a connection,
	  // and either step can throw, so an instance never exists without a connection having been
	  // opened.
	  Class.forName("com.mysql.jdbc.Driver");
      connect = DriverManager
              .getConnection("jdbc:mysql://localhost/techextension?"
                              + "user=techextension&password=DB_PASSWORD");
  }
  public String[][] ReadXMLFile(String FileName) throws SQLException, Exception
  {
	  try 
	  { 
      // Each asterisk_ip row becomes one array row laid out as [ip, ami_username, ami_password,
      // port, name].
      preparedStatement = connect.prepareStatement("SELECT * from asterisk_ip");
      resultSet = preparedStatement.executeQuery();
      int abc=0;
      // The array is sized by moving to the last row and reading its row number, then rewinding
      // with beforeFirst, which relies on the result set allowing both moves; an empty table gives
      // getRow 0 and an empty array.
      resultSet.last();
      abc=resultSet.getRow();
      String[][] PBXProperties= new String[abc][5];
      resultSet.beforeFirst();
      // A failure while reading rows is only logged, so the returned array can have trailing rows
      // that are still null.
      try {
      	int temp=0;
       while (resultSet.next()) {
         String name = resultSet.getString("name");
         String ip = resultSet.getString("ip");
         String ami_username = resultSet.getString("ami_username");
         String ami_password = resultSet.getString("ami_password");
         String port = resultSet.getString("port");
         PBXProperties[temp][0]=ip;
         PBXProperties[temp][1]=ami_username;
         PBXProperties[temp][2]=ami_password;
         PBXProperties[temp][3]=port;
         PBXProperties[temp][4]=name;
          temp++;
       }
      }
      catch(Exception e)
    	{
    	  System.err.println("Exception : "+e.getMessage());
    	}
      return PBXProperties;
	  }
	  catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs on both the return and the rethrow path, closing the connection as well as the
			// statement.
			this.close();
		}
}
  // GET LICENSE OF PORTAL FROM DATABASE
  public String[] getPortalLicense()
  {
	  
	  // The slots are [url, mac, user, email]. A slot stays null when its query returns no row,
	  // and if the license table has several rows the last one read wins.
	  String[] LicenseProperties =  new String[4];
	  String portalURL = "";
	  String mac = ""; String user = ""; String email="";
	  try
		{
	      preparedStatement = connect.prepareStatement("SELECT * from license");
	      resultSet = preparedStatement.executeQuery();
	      
	      while (resultSet.next()) { 
	          portalURL = resultSet.getString("url");
	          mac = resultSet.getString("mac");
	          user = resultSet.getString("user");
	         LicenseProperties[0]=portalURL;
	         LicenseProperties[1]=mac;
	         LicenseProperties[2]=user;
	       }
	      // The email comes only from the admin row whose user_id is 1.
	      preparedStatement = connect.prepareStatement("SELECT * from admin where user_id='1'");
	      resultSet = preparedStatement.executeQuery();
	      while (resultSet.next()) 
	      { 
	          email = resultSet.getString("email");
	         LicenseProperties[3]=email;
	       }
		}
		catch(Exception e)
		{
			  // Any exception is logged and the partly filled array is still returned.
			  System.err.println("Exception : "+e.getMessage());
		}
		return LicenseProperties;
}
  // UPDATE MAC IN LICENSE TABLE
  public void updateMac(String mac) throws SQLException
  {
      // The always-true condition "where 1" makes the update apply to every license row.
      String query = "update license set mac = ? where 1";
      PreparedStatement preparedStmt = connect.prepareStatement(query);
      preparedStmt.setString(1, mac);
      preparedStmt.executeUpdate();
  }
// update license info in database
  public void updateLicense(String no_of_user,String no_of_asterisk,String no_of_crm,boolean SMSLOG,boolean QUEUE,boolean LIVEAGENT,boolean CRMCALLLOG,String mac,String url,String email, String expiryDate, String startDate,boolean TEVBFLAG,String TEVBVALUE) throws SQLException, UnsupportedEncodingException, ParseException
  {
	  // The flags become "1" or "0" strings because module status is stored as text and compared
	  // as text in validatePortalModules.
	  String sms; String queue; String live; String crm;
	  try {
	  // UPDATE LICENSE TABLE
      String query = "update license set user = ?,no_of_crm = ?,no_of_asterisk = ? where url=? and mac=?";
      // The row is matched on both url and mac, so a mac that differs from the stored one updates
      // nothing.
      PreparedStatement preparedStmt = connect.prepareStatement(query);  
      preparedStmt.setString(1, no_of_user);
      preparedStmt.setString(2, no_of_crm);
      preparedStmt.setString(3, no_of_asterisk);
      preparedStmt.setString(4, url);
      preparedStmt.setString(5, mac);
      preparedStmt.executeUpdate();
      // GET VALUES FOR MODULE TABLE ENTRIES
      if(SMSLOG)
    	  sms = "1";
      else
    	  sms = "0";
      if(QUEUE)
    	  queue = "1";
      else
    	  queue = "0";
      if(LIVEAGENT)
    	  live = "1";
      else
    	  live = "0";
      if(CRMCALLLOG)
    	  crm = "1";
      else
    	  crm = "0";
      String vbflag;
      if(TEVBFLAG)
      {
    	  vbflag="1";
      }
      else
      {
    	  vbflag="0";
      }
      //TRUNCATE MODULE TABLE
      String queryModuleTruncate =  "TRUNCATE TABLE modules";
      // The modules table is rebuilt from scratch: it is emptied, then five rows are inserted, one
      // per module, all with the same start and expiry dates.
      preparedStmt = connect.prepareStatement(queryModuleTruncate);  
      preparedStmt.executeUpdate();
      // Both dates must parse as yyyy-MM-dd. java.sql.Date prints in that same form when
      // concatenated into the SQL literals below.
      SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
      Date date = sdf1.parse(expiryDate); 
      java.sql.Date sqlExpiryDate = new java.sql.Date(date.getTime());
      date = sdf1.parse(startDate); 
      java.sql.Date sqlStartDate = new java.sql.Date(date.getTime());  
      String queryModuleInsert = "";
  
      // INSERT SMS MODULE
      queryModuleInsert = "INSERT INTO modules (name, status, activation_date, expiry_date, value) VALUES ('SMS', '"+sms+"', '"+sqlStartDate+"', '"+sqlExpiryDate+"', '')";
	  preparedStmt = connect.prepareStatement(queryModuleInsert);  
      preparedStmt.executeUpdate();
      // INSERT QUEUE MODULE
      queryModuleInsert = "INSERT INTO modules (name, status, activation_date, expiry_date, value) VALUES ('Queue', '"+queue+"', '"+sqlStartDate+"', '"+sqlExpiryDate+"', '')";
	  preparedStmt = connect.prepareStatement(queryModuleInsert);  
      preparedStmt.executeUpdate();
      // INSERT CRMCALLLOG MODULE
      queryModuleInsert = "INSERT INTO modules (name, status, activation_date, expiry_date, value) VALUES ('CRM Call Log', '"+crm+"', '"+sqlStartDate+"', '"+sqlExpiryDate+"', '')";
	  preparedStmt = connect.prepareStatement(queryModuleInsert);  
      preparedStmt.executeUpdate();
      // INSERT TEVB MODULE
      queryModuleInsert = "INSERT INTO modules (name, status, activation_date, expiry_date, value) VALUES ('TEVB', '"+vbflag+"', '"+sqlStartDate+"', '"+sqlExpiryDate+"', ?)";
	  preparedStmt = connect.prepareStatement(queryModuleInsert);  
	  // Only the TEVB row stores a value, bound as a parameter; the other modules store an empty
	  // string.
	  preparedStmt.setString(1, TEVBVALUE);
      preparedStmt.executeUpdate();
      // INSERT LIVE AGENT MODULE
      queryModuleInsert = "INSERT INTO modules (name, status, activation_date, expiry_date, value) VALUES ('Real Time Asterisk Report', '"+live+"','"+sqlStartDate+"','"+sqlExpiryDate+"', '')";
	  preparedStmt = connect.prepareStatement(queryModuleInsert);  
	  preparedStmt.executeUpdate();
	  
	  System.err.println("License Updated Successfully");
	  }
	  catch(Exception e){
		  
	  }
		
  }
  // CLOSE THE SQL CONNECTION
  private void close() {
    // Closes the result set, statement, prepared statement and connection in that order; the first
    // exception skips the rest and is only logged.
    try {
      if (resultSet != null) {
        resultSet.close();
      }

      if (statement != null) {
        statement.close();
      }
      if (preparedStatement != null) {
          preparedStatement.close();
        }
      if (connect != null) {
        connect.close();
      }
    } catch (Exception e) {
    System.out.println("Exception in DB Close");
    }
  }
	  
  /**
   * Checks the database against the licensed limits in a fixed order: users, CRM configurations,
   * Asterisk servers, then the TEVB value. Each later check runs only while the result is still
   * empty. Users over the limit are deleted rather than reported, so the user step never sets a
   * code.
   */
  public String validatePortalLicense(String no_of_user,String no_of_asterisk,String no_of_crm,String VBCALLVALUE ) throws Exception
  {
  	String variabletoreturn = "";
  	String noOfUserInDb = null; String noOfAsteriskInDb = null; String noOfCRMInDb = null;
  	String noOfVBCallsINDb = null;
  	int noOfVBCallsINDbInteger =0; int noOfUserInDbInteger = 0; int noOfAsteriskInDbInteger = 0; int noOfCRMInDbInteger = 0;
  	int no_of_user_server = 0; int no_of_asterisk_server = 0; int no_of_crm_server = 0;
  	int no_of_vbcall_server = 0;
  	// The limits are parsed before the try, so a non-numeric argument throws NumberFormatException
  	// straight to the caller.
  	no_of_user_server = Integer.parseInt(no_of_user);
  	no_of_asterisk_server = Integer.parseInt(no_of_asterisk);
  	no_of_crm_server = Integer.parseInt(no_of_crm);
  	no_of_vbcall_server = Integer.parseInt(VBCALLVALUE);
  	try
  	{
  		// Adds the row counts of user and admin; for example, 8 users plus 2 admins gives
  		// total_rows 10.
  		preparedStatement = connect.prepareStatement("select sum(rows) as total_rows from (select count(*) as rows from user union all select count(*) as rows from admin) as u");
        resultSet = preparedStatement.executeQuery();
        try
        {
	        while (resultSet.next()) 
	        {
	        	noOfUserInDb = resultSet.getString("total_rows");
	        	noOfUserInDbInteger = Integer.parseInt(noOfUserInDb);
	         }
	        if(noOfUserInDbInteger==no_of_user_server)
	        {
	        	variabletoreturn = "";
	        }
	        else if( noOfUserInDbInteger < no_of_user_server )
	        {
	        	variabletoreturn = "";
	        }
	        else 
	        {
	        	variabletoreturn = "";
	        		// Example: 10 rows against a limit of 7 deletes the 3 users with the highest
	        		// user_id.
	        		int NoOfUserTobeDelete = noOfUserInDbInteger - no_of_user_server;
	        		preparedStatement = connect.prepareStatement("DELETE FROM `user` WHERE 1 ORDER BY `user_id` DESC LIMIT "+NoOfUserTobeDelete);
	 		        int resultOutput =	preparedStatement.executeUpdate();
	 		        System.err.println("User Deleted From User Result = "+resultOutput);
	 		        // Admin rows are deleted, with the same limit, only when the user delete
	 		        // removed nothing.
	 		        if(resultOutput==0)
	 		        {
	 		        preparedStatement = connect.prepareStatement("DELETE FROM `admin` WHERE 1 ORDER BY `user_id` DESC LIMIT "+NoOfUserTobeDelete);
	 		        int resultAdminOutput =	preparedStatement.executeUpdate();
	 		        System.err.println("User Deleted From Admin Result = "+resultAdminOutput);
	 		        }
	        }
	        
	        if(variabletoreturn.contentEquals("")) {
		        preparedStatement = connect.prepareStatement("SELECT COUNT(id) as crm_count FROM crm_configuration WHERE 1");
		        resultSet = preparedStatement.executeQuery();
		       
		        while (resultSet.next()) 
		        {
		        	noOfCRMInDb = resultSet.getString("crm_count");
		        	noOfCRMInDbInteger = Integer.parseInt(noOfCRMInDb);
		         }
		        if( noOfCRMInDbInteger == no_of_crm_server )
		        {
		        	variabletoreturn = "";
		        }
		        else if( noOfCRMInDbInteger < no_of_crm_server )
		        {
		        	variabletoreturn = "";
		        }
		        else
		        {
		        	variabletoreturn = "NO_OF_CRM";
		        }
	        }
	        if(variabletoreturn.contentEquals(""))
	        {
		        preparedStatement = connect.prepareStatement("SELECT COUNT(id) as asterisk_count FROM asterisk_ip WHERE 1");
		        resultSet = preparedStatement.executeQuery();
		        while (resultSet.next()) 
		        {
		        	noOfAsteriskInDb = resultSet.getString("asterisk_count");
		        	noOfAsteriskInDbInteger = Integer.parseInt(noOfAsteriskInDb);
		         }
		        if(noOfAsteriskInDbInteger==no_of_asterisk_server)
		        {
		        	variabletoreturn = "";
		        }
		        else if( noOfAsteriskInDbInteger < no_of_asterisk_server )
		        {
		        	variabletoreturn = "";
		        }
		        else
		        {
		        variabletoreturn = "NO_OF_ASTERISK"; 
		        }
	        }
	        if(variabletoreturn.contentEquals(""))
	        {
		        preparedStatement = connect.prepareStatement("SELECT value FROM modules WHERE name='TEVB'");
		        resultSet = preparedStatement.executeQuery();
		        // Every TEVB row is compared and the last row read decides the result; with no
		        // TEVB row the result stays empty.
		        while (resultSet.next()) 
		        {
		        	noOfVBCallsINDb = resultSet.getString("value");
		        	noOfVBCallsINDbInteger = Integer.parseInt(noOfVBCallsINDb);
		        	if(noOfVBCallsINDbInteger==no_of_vbcall_server)
			        {
			        	variabletoreturn = "";
			        }
			        else if( noOfVBCallsINDbInteger < no_of_vbcall_server )
			        {
			        	variabletoreturn = "";
			        }
			        else
			        {
			        variabletoreturn = "NO_OF_VBCALL_PROBLEM"; 
			        }
		         }
	        }
	        return variabletoreturn;
        }
        catch(Exception e)
        {
                // Errors inside the checks, such as a count that does not parse, are logged and
                // return an empty string, the same result as a pass.
                System.err.println("Exception : "+e.getMessage());
                return "";
        }
    }
    catch(Exception e)
    {
      throw e;
    }
    } 
   public boolean checkExtensionInAsterCTI(String extension) throws SQLException
   {
    try
    {
   	// Searches user first and searches admin only when user has no match. After last(), the row
   	// number equals the match count, which is 0 when nothing matched.
   	preparedStatement = connect.prepareStatement("SELECT extension FROM user WHERE extension=? ");
   	preparedStatement.setString(1, extension);
     resultSet = preparedStatement.executeQuery();
     resultSet.last();
     int counter = resultSet.getRow();
     if(counter==0)
     {
    	 preparedStatement = connect.prepareStatement("SELECT extension FROM admin WHERE extension=? ");
    	 preparedStatement.setString(1, extension);
         resultSet = preparedStatement.executeQuery();
         resultSet.last();
         counter = resultSet.getRow();
     }
     boolean valuetoreturn;
     if(counter==0)
     {
    	 valuetoreturn = false;
     }
     else
     {
    	 valuetoreturn = true;
     }
     return valuetoreturn;
    }
    finally
    {
     // each caller makes an instance for this one check
     this.close();
    }
   }
   /**
    * Compares each stored module status with the "1" or "0" form of the matching flag, in the
    * order SMS, Queue, CRM Call Log, Real Time Asterisk Report. It returns an empty string when
    * all match, or the code of the first mismatch. The TEVB row is not compared here.
    */
   public String validatePortalModules(boolean smslog,boolean queue,boolean liveagent,boolean crmlog) throws Exception
   {
	   String smsdb = null; String queuedb = null; String livedb = null; String crmdb = null;
	   String smslogPortal = "0";
	   String queuePortal = "0";
	   String liveagentPortal = "0";
	   String crmlogPortal = "0";
	   String stringToReturn = null;
	   if(smslog) { smslogPortal = "1";}
	   if(queue) { queuePortal = "1";}
	   if(liveagent) { liveagentPortal = "1";}
	   if(crmlog) { crmlogPortal = "1";}
	   try
	   {
		   preparedStatement = connect.prepareStatement("SELECT * from modules where 1");
			resultSet = preparedStatement.executeQuery();
			 try {
			        while (resultSet.next()) 
			        {
			           // If a module name appears more than once, the status of the last such row
			           // is used.
			           String nameOfModule = resultSet.getString("name");
			           if(nameOfModule.contentEquals("SMS"))
			           smsdb = resultSet.getString("status");
			           if(nameOfModule.contentEquals("Queue"))
			           queuedb = resultSet.getString("status");
			           if(nameOfModule.contentEquals("CRM Call Log"))
			           crmdb = resultSet.getString("status");
			           if(nameOfModule.contentEquals("Real Time Asterisk Report"))
			           livedb = resultSet.getString("status");
			         }
			        // Example: smslog true gives "1", so a stored status "0" returns SMS_MODULE
			        // and skips the remaining checks.
			        if(smsdb.contentEquals(smslogPortal)) stringToReturn = ""; else stringToReturn = "SMS_MODULE";
			        if(stringToReturn.contentEquals(""))
			        {
				        if(queuedb.contentEquals(queuePortal)) stringToReturn = ""; else stringToReturn = "QUEUE_MODULE";
			        }
			        if(stringToReturn.contentEquals(""))
			        {
						if(crmdb.contentEquals(crmlogPortal)) stringToReturn = ""; else stringToReturn = "CRM_CALL_LOG_MODULE";
			        }
			        if(stringToReturn.contentEquals(""))
			        {
						if(livedb.contentEquals(liveagentPortal)) stringToReturn = ""; else stringToReturn = "LIVE_AGENT_MODULE";
			        }
			        return stringToReturn;
			  }
			  catch(Exception e)
			  {

				}
	   }
	   catch(Exception e)
	   {
		   throw e;
	   }
	   finally
	   {
		   this.close();
	   }
	   // Reached only when the inner catch swallowed an exception, for example a status still null
	   // because its module row was absent.
	   return null;
   }
}
