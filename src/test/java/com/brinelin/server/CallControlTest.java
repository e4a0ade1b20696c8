/*
 * Drives call-control tokens from one logged-in agent, extension 1002, and checks the manager
 * actions that Harness.asterisk records for each. Tests that act on a live call first send a Dial
 * Begin through Harness.dialBegin, which waits until the call is stored under its unique id, so
 * the token naming that id can find it. Each test uses its own unique ids, numbers and channels,
 * so its awaits match only its own actions.
 */
package com.brinelin.server;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brinelin.server.Harness.Client;

/** Call, spy/barge/whisper/voicemail, HangUp, TransferCall and Answer tokens reach Asterisk. */
public class CallControlTest {

    private static Client agent;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        agent = Harness.loggedIn("1002", "n");
        // a call is made only for an extension whose status the login stored
        Harness.await(() -> new ArrayList<>(SocketMainClass.ExtensionStatusRepositry.keySet()), "127.0.0.1/1002");
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.closeBlocking();
    }

    @Test
    public void callOriginatesFromTheExtensionChannel() throws Exception {
        // A blank CustomChannel (here one space) falls back to the extension's own SIP/1002
        // channel, with the extension as caller id.
        agent.token("call", "extension", "1002", "cphonenumber", "5551234", "CustomChannel", " ", "CustomContext", "from-internal");
        Harness.action("ACTION Originate", "channel=SIP/1002", "exten=5551234", "context=from-internal", "callerid=1002");
        // A non-blank CustomChannel is used verbatim as the originating channel.
        agent.token("call", "extension", "1002", "cphonenumber", "5551235", "CustomChannel", "PJSIP/2001", "CustomContext", "sales");
        Harness.action("ACTION Originate", "channel=PJSIP/2001", "exten=5551235", "context=sales");
        // With an empty channel and the context "default", the expected context is sales, which is
        // the context Harness.asterisk lists for peer 1002.
        agent.token("call", "extension", "1002", "cphonenumber", "5551236", "CustomChannel", "", "CustomContext", "default");
        Harness.action("ACTION Originate", "channel=SIP/1002", "exten=5551236", "context=sales");
    }

    @Test
    public void spyBargeWhisperAndVoicemailSendTheCliOriginate() throws Exception {
        // These tokens are told apart by CustomContext, not by type. spy, barge and whisper each
        // become a CLI originate of ChanSpy on the CustomChannel from the cphonenumber channel,
        // with no option, ",B" and ",w" respectively.
        agent.token("spy", "extension", "1002", "cphonenumber", "SIP/1001", "CustomChannel", "SIP/1002", "CustomContext", "spy");
        Harness.action("ACTION Command", "command=channel originate SIP/1001 application ChanSpy SIP/1002");
        agent.token("call", "extension", "1002", "cphonenumber", "SIP/1001", "CustomChannel", "SIP/1003", "CustomContext", "barge");
        Harness.action("ACTION Command", "command=channel originate SIP/1001 application ChanSpy SIP/1003,B");
        agent.token("call", "extension", "1002", "cphonenumber", "SIP/1001", "CustomChannel", "SIP/1004", "CustomContext", "whisper");
        Harness.action("ACTION Command", "command=channel originate SIP/1001 application ChanSpy SIP/1004,w");
        // For voicemail the CustomChannel plays no part, and VoiceMailMain gets the extension,
        // 1002.
        agent.token("call", "extension", "1002", "cphonenumber", "SIP/1005", "CustomChannel", "", "CustomContext", "voicemail");
        Harness.action("ACTION Command", "command=channel originate SIP/1005 application VoiceMailMain 1002");
    }

    @Test
    public void cliValueWithASpaceIsRefused() throws Exception {
        // The test expects a CustomChannel containing a space to produce no action naming SIP/7777
        // within assertNone's one second.
        agent.token("spy", "extension", "1002", "cphonenumber", "SIP/1001", "CustomChannel", "SIP/7777 q", "CustomContext", "spy");
        Harness.assertNone(Harness.asterisk::actions, "SIP/7777");
    }

    @Test
    public void hangUpHangsUpTheStoredChannel() throws Exception {
        Harness.dialBegin("1700000100.1", "SIP/trunk-00000100", "9876543210", "SIP/1002-00000101", "1002");
        // HangUp names only the unique id. The expected hangup is on the stored caller channel
        // (the trunk side), not on the agent's channel.
        agent.token("HangUp", "extension", "1002", "UniqueID", "1700000100.1");
        Harness.action("ACTION Hangup", "channel=SIP/trunk-00000100");
    }

    @Test
    public void transferLooksTheTargetUpThenRedirects() throws Exception {
        Harness.dialBegin("1700000200.1", "SIP/trunk-00000200", "9876543210", "SIP/1002-00000201", "1002");
        agent.token("TransferCall", "extension", "1002", "TransferToExtension", "2001", "UniqueID", "1700000200.1");
        // The test expects SIP, IAX2 and PJSIP lookups for 2001. Harness.asterisk knows 2001 only
        // as a PJSIP endpoint in from-pjsip, and that becomes the redirect context.
        Harness.action("command=sip show peer 2001");
        Harness.action("command=iax2 show peer 2001");
        Harness.action("command=pjsip show endpoint 2001");
        Harness.action("ACTION Redirect", "channel=SIP/trunk-00000200", "context=from-pjsip", "exten=2001", "priority=1");

        // Transferring to 1002 redirects into sales, the context of that SIP peer in
        // Harness.asterisk.
        agent.token("TransferCall", "extension", "1002", "TransferToExtension", "1002", "UniqueID", "1700000200.1");
        Harness.action("ACTION Redirect", "channel=SIP/trunk-00000200", "context=sales", "exten=1002");
    }

    @Test
    public void transferToAnUnknownTargetSendsNoRedirect() throws Exception {
        Harness.dialBegin("1700000300.1", "SIP/trunk-00000300", "9876543210", "SIP/1002-00000301", "1002");
        agent.token("TransferCall", "extension", "1002", "TransferToExtension", "9999", "UniqueID", "1700000300.1");
        // The PJSIP lookup is the last one awaited. Once it has failed for 9999, no redirect may
        // follow.
        Harness.action("command=pjsip show endpoint 9999");
        Harness.assertNone(Harness.asterisk::actions, "ACTION Redirect", "exten=9999");
    }

    @Test
    public void answerBridgesTheTwoChannels() throws Exception {
        agent.token("Answer", "s_channel", "SIP/trunk-00000400", "d_channel", "SIP/1002-00000401");
        Harness.action("ACTION Bridge", "channel1=SIP/trunk-00000400", "channel2=SIP/1002-00000401");
    }
}
