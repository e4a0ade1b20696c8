package com.brinelin.server;

import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;
import org.asteriskjava.fastagi.BaseAgiScript;

/**
 * FastAGI script driven by channel variables set in the dialplan. Every branch falls through to
 * the single hangup at the end, so a branch must not hang up on its own.
 */
public class IVRBlast extends BaseAgiScript {

  //--------------------------------------
  //Asterisk Java that is used . its formate
  //is same as Astrisk AGI Script
  //--------------------------------------
  @Override
  public void service(AgiRequest request, AgiChannel channel) throws AgiException {
    // For logging 
    System.out.println(request); //-> Prints the FastAGI request details
    // Answer Asterisk for Making a call Connection 
    answer(); //-> Its a method in Asterisk Java Script
    // Gets Campaign Type from Asterisk to Run IVR on the Basis of this
    String campaign_type = getVariable("campaign_type"); //-> campaign_type is the variable that you set in your Dialplan VARIABLE(campaign_type)=SIMPLE_IVR 
    // If Campaign Type is Conference
    if (campaign_type.equalsIgnoreCase("conference")) {//-> Running Conferencing 
     // Getting conference number
      String conference = getVariable("conference_number"); //-> conference_number is the variable that set in dialplan as well
      // Running conference
      confbridge(conference, ""); //-> Its a method of Asterisk Java Script to run conference
    } else {
      //---------------------------
      // If IVR is Selected
      //---------------------------
      // Rest Of the Important Variables 
      String audio_name = getVariable("audio_name");
      String audio_path_name = getVariable("audio_path_name");
      String path = getVariable("path");
      String campaign_id = getVariable("campaign_id");
     // Just writing File On Screen for Debugging
      System.err.println("CAMPAIGN TYPE : " + campaign_type);
      System.err.println("audio_name : " + audio_name);
      System.err.println("campaign_id : " + campaign_id);
      request.getUniqueId();
      // The account code carries our List Id after the ! sign
      String accountCode = request.getAccountCode();
      //  Spliting String On !
      String[] arrOfStr = accountCode.split("!", 2);
      // Getting List Id
      String list_id = arrOfStr[1];
      // Simple IVR means only a single IVR is applied on campaign
      if (campaign_type.equalsIgnoreCase("SIMPLE_IVR")) {//-> Simple IVR Running 
        // Steam File Runs the IVR
        streamFile(audio_path_name);
        //-----------------------------
        // Else If IVR is Survey Based 
        //-----------------------------
      } else if (campaign_type.equalsIgnoreCase("SURVEY_IVR_BROADCAST")) {//-> Interactive Vice Biradcast with Survey
        // Getting Key By Defining the timeout
        String key = getData(audio_path_name, 5000, 1);
        // getData waits 5000 ms and accepts at most one digit, and it returns an empty string on
        // silence. The survey plays up to three prompts before it gives up.
        System.out.println("Key" + key);
        // If no key was received
        if (key.isEmpty()) {
          // Play no-response prompt and wait 5 seconds for a key
          key = getData(path + "no-response", 5000, 1);
        }
        // Trying Again For Key
        if (key.isEmpty()) {
          key = getData(path + "no-response", 5000, 1);
        }
        // Still no key, play the attempt thank-you prompt
        if (key.isEmpty()) {
          // Played only after the third silent attempt. No key is stored in that case.
          streamFile(path + "attemp-thankyou");
        }
         // If Recieved Key 
        if (!key.isEmpty()) {
          streamFile(path + "thank-you");
          // The key is stored only after the thank-you prompt has finished, and only when a digit
          // was actually pressed.
          SocketMainClass.updateInputVoiceBroadcast(campaign_id, list_id, key);
        }

        //-----------------------------
        // Else If IVR is Interactive
        //-----------------------------
      } else if (campaign_type.equalsIgnoreCase("INTERACTIVE_IVR")) {//-> Interactive IVR
        // Extension Type (queue or extension)
        String extensiontype = getVariable("extensiontype");
        // Extenion NUmber
        String extensionnumber = getVariable("extensionnumber");
        // Direction to go Context Varibale
        String extensioncontext = getVariable("extensioncontext");
        // Only one digit is read, so extensioncontext must be a single key to ever match. Whatever
        // key is read last is stored after this branch, whether it matched or not and even if it
        // is empty.
        String key = getData(audio_path_name, 5000, 1);
        // For Debugging
        System.err.println("KEY is : " + key + " extensiontype is : " + extensiontype + " number is : " + extensionnumber + " Context is : " + extensioncontext);
        //-----------------------------
        // IF  recived Key if proper
        //-----------------------------
        if (key.equalsIgnoreCase(extensioncontext)) {
        // Checking if Trasfering Type is Dail to Queue or to Extension 
          if (extensiontype.equalsIgnoreCase("queue")) {
            System.err.println("Calling Queue");
            // Queue calls go through a Local channel in from-internal. Option "m" plays music on
            // hold to the caller until the callee answers.
            exec("Dial", new String[]{"Local/" + extensionnumber + "@from-internal", "", "m"});
          } else {
          // Else Transferring Directly to Extension
            exec("Dial", new String[]{"PJSIP/" + extensionnumber, "", "m"});
          }
        } else if (key.isEmpty()) {
          // Trying Again for Context
          key = getData(path + "no-response", 5000, 1);
          // A silent first attempt gets exactly one more chance after the no-response prompt.
          if (key.equalsIgnoreCase(extensioncontext)) {
             // Checking if Trasfering Type is Dail to Queue or to Extension 
            if (extensiontype.equalsIgnoreCase("queue")) {
              System.err.println("Calling Queue");
              exec("Dial", new String[]{"Local/" + extensionnumber + "@from-internal", "", "m"});
            } else {
             // Else Transferring Directly to Extension
              exec("Dial", new String[]{"PJSIP/" + extensionnumber, "", "m"});
            }
          } else {
          // Playing File Invalid Good bye and call wil lbe hungUp automatically
            streamFile(path + "invalid-good-bye");
          }
        } else {
          // Recieved another wrong cotext
          key = getData(path + "pbx-invalid", 5000, 1);
          // A wrong first key gets exactly one retry after the pbx-invalid prompt. A second miss
          // ends with invalid-good-bye.
          if (key.equalsIgnoreCase(extensioncontext)) {
           // transfing according to the context 
            if (extensiontype.equalsIgnoreCase("queue")) {
              System.err.println("Calling Queue");
              exec("Dial", new String[]{"Local/" + extensionnumber + "@from-internal", "", "m"});
            } else {
              exec("Dial", new String[]{"PJSIP/" + extensionnumber, "", "m"});
            }
          } else {
            streamFile(path + "invalid-good-bye");
          }
        }
        //-----------------------------
        // Storing the received key
        //-----------------------------
        SocketMainClass.updateInputVoiceBroadcast(campaign_id, list_id, key);
      }
    }
    //-----------------------------
    // HUNG Up the call once functionlaity completed from above
    //-----------------------------
    hangup(); //-> Its methode in Java Script that will hangup the call
  }
}
