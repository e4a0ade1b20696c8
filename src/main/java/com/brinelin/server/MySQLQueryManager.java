/*
 * Replays call records from a MySQL database into the CRM on a separate thread: run() opens a JDBC
 * connection, runs the given query and passes each row's source, destination, unique id, billed
 * seconds and call date to SocketMainClass.MakeCallEntry together with the Asterisk IP. Rows are
 * sent one at a time, with a five second pause after each successful row.
 */
package com.brinelin.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLQueryManager extends Thread{
 
    Connection connectionAsterisk = null;
    public Statement st;
    String Query;
    String databaseName;
    String dbUserName;
    String dbPassword;
    String AsteriskIP;
   SocketMainClass jws;
   
    public MySQLQueryManager(String Query,String databaseName,String dbUserName,String dbPassword,String AsteriskIP,SocketMainClass jws) 
    {
       this.Query=Query;
       this.AsteriskIP=AsteriskIP;
       this.databaseName=databaseName;
       this.dbPassword=dbPassword;
       this.dbUserName=dbUserName;
       this.jws=jws;
    }
    
    @Override
    public void run() {
       try
       {
             connectionAsterisk = DriverManager.getConnection("jdbc:mysql://"+databaseName+"?user="+dbUserName+"&password="+dbPassword);
             st = connectionAsterisk.createStatement();
            ResultSet rs =st.executeQuery(Query);
            // i is the number of rows sent so far plus one, and it only advances after
            // MakeCallEntry succeeds. After three good rows and one failed row, the closing log
            // reports 3.
            int i=1;
            // This is logged before any row is read, so it also appears when the query returns no
            // rows.
            SocketMainClass.LoggerClass.logging("INFO","Offline calls has been found during last disconnect");
            while(rs.next())
            {
                try
                {
                    SocketMainClass.LoggerClass.logging("DEBUG","Call Details from database. Count : "+i+" unique id : "+rs.getString("uniqueid") + "Call Date : "+rs.getString("calldate")+ "Source : "+ rs.getString("src")+ " Destination : "+rs.getString("dst")+ " Duration :  "+rs.getString("billsec"));
                    // calldate is cut to its first 19 characters, "yyyy-MM-dd HH:mm:ss". A shorter
                    // value throws, and that row is logged and skipped.
                    jws.MakeCallEntry(rs.getString("src"), rs.getString("dst"), rs.getString("uniqueid"), rs.getString("billsec"), rs.getString("calldate").substring(0, 19),AsteriskIP);
                    i++;
                    // The sleep is inside the per-row try, so an interrupt is logged as that row's
                    // error and the loop goes on to the next row.
                    Thread.sleep(5000);
                }
                catch(Exception ex)
                {
                     SocketMainClass.LoggerClass.logging("ERROR","Cannot create offline call entry on CRM for call id "+rs.getString("uniqueid")+". Error Message : "+ex.getMessage());
                }
            }
            SocketMainClass.LoggerClass.logging("INFO","Toatl that are made through offline call entry : "+(i-1));
            connectionAsterisk.close();
            st.close();
        }
         catch (Exception ex) 
        {
            SocketMainClass.LoggerClass.logging("ERROR","Cannot create connection with database : "+databaseName+". Error Message : "+ex.getMessage());
        }
        finally
        {
            // closing the connection releases its statement and result set too
            try { if (connectionAsterisk != null) connectionAsterisk.close(); } catch (SQLException ex) { }
        }
    }
}
