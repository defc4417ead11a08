/*
 * Tests SIP registration and calls in both directions. Each test builds its own AppDriver, which
 * lets loginWithSettings start the app on general settings edited from the starting data. Incoming
 * calls, hang-ups from the far end and REFERs are made by calling the app's callback methods
 * directly and then pumping. Time-dependent behaviour, such as connecting and the call timer, is
 * driven with advance(). Checks read the ScreenAV call screen, the app's lines and sessions,
 * callConnected and the latest toast.
 */
package ralleren.standstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import backoffice.BackOffice;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.SettingConfig;
import ralleren.standstarter.models.SipLine;
import ralleren.standstarter.voip.ScreenAV;

/** SIP registration, calls out and calls in. */
@RunWith(RobolectricTestRunner.class)
public class SipTest {

    /**
     * Set by login() or loginWithSettings(); every test calls one of them, otherwise tearDown
     * would throw NullPointerException on close.
     */
    AppDriver driver;
    MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Closing the driver after each test keeps one test's app and desk from carrying into the
        // next.
        driver.close();
    }

    void login() throws Exception {
        driver = new AppDriver();
        main = driver.login();
    }

    /** Logs in against starting data whose general settings are changed. */
    @SuppressWarnings("unchecked")
    void loginWithSettings(Object... changes) throws Exception {
        // Reads the starting data file at AppDriver.DATA as UTF-8 and parses it into nested maps.
        Map<String, Object> data = (Map<String, Object>) BackOffice.parseJson(
                new String(Files.readAllBytes(Path.of(AppDriver.DATA)), StandardCharsets.UTF_8));
        // The general settings sit under settings, then SDGeneralSettings; the casts throw
        // ClassCastException if the data is laid out otherwise.
        Map<String, Object> settings = (Map<String, Object>) ((Map<String, Object>) data.get("settings")).get("SDGeneralSettings");
        // changes holds key/value pairs. The step is 2 and the loop runs while i + 1 < length, so
        // an odd trailing key is skipped. For example ("a", 1, "b") puts only a.
        for (int i = 0; i + 1 < changes.length; i += 2) settings.put((String) changes[i], changes[i + 1]);
        // The edited data goes to a new temp file, and the driver starts on that path with the
        // default device number.
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, BackOffice.toJson(data).getBytes(StandardCharsets.UTF_8));
        driver = new AppDriver(AppDriver.DEVICE, file);
        main = driver.login();
    }

    @Test
    public void theExtensionRegistersAndIsGivenToTheStandsGroup() throws Exception {
        login();
        // Pattern "23": the token 7 on two digits, then employee 1001 on at least three.
        assertEquals("071001", SettingConfig.getUserInfo(main).getUserName());
        // Pattern "s5432": an s, then the extension's 5th, 4th, 3rd and 2nd digits.
        assertEquals("s0017", SettingConfig.getUserInfo(main).getUserPassword());
        // The desk's state, read as text, must show group 701 holding this user name, which means
        // the stand's group received the extension.
        driver.await("the terminal group", () -> driver.desk("state").toString().contains("701=[071001]"));
        // A successful registration ends with this toast.
        assertEquals("Sip Registered", ShadowToast.getTextOfLatestToast());

        // A network change unregisters; the next one while connected registers again.
        driver.network(true);
        driver.await("the unregistration", () -> !driver.app.isSipOnline());
        driver.network(true);
        driver.await("the registration again", () -> driver.app.isSipOnline());
    }

    @Test
    public void callingADriverOpensTheCallScreenUntilHangUp() throws Exception {
        login();
        driver.click(driver.enrouteRow(main, "TX-103").findViewById(R.id.btn_call));
        ScreenAV call = driver.top(ScreenAV.class);
        assertEquals("Calling..", driver.text(call, R.id.outGoingCall));
        assertEquals("Omar Haddad", driver.text(call, R.id.caller_contact_name));
        SipLine line = driver.app.findSessionByIndex(0);
        assertTrue(line.getSessionState());

        // The call counts as connected after 2000 ms. After 3000 ms more the timer reads 00:03, so
        // it counts from the connect, not from dialling.
        driver.advance(2000);
        assertEquals(1, driver.app.callConnected);
        driver.advance(3000);
        assertEquals("00:03", driver.text(call, R.id.caller_call_status));

        // Two clicks toggle the speaker there and back, and the button ends on the mute drawable.
        driver.click(call, R.id.caller_speaker_button);
        driver.click(call, R.id.caller_speaker_button);
        assertEquals(R.drawable.mute, shadowOf(driver.view(call, R.id.caller_speaker_button).getBackground()).getCreatedFromResId());

        // Hanging up destroys the screen, sets the line's session id to -1 and drops callConnected
        // to 0.
        driver.click(call, R.id.caller_hang_up_button);
        assertTrue(call.isDestroyed());
        assertEquals(-1, line.getSessionId());
        assertEquals(0, driver.app.callConnected);
    }

    @Test
    public void theVehicleSheetCallsItsDriver() throws Exception {
        login();
        // The row's own call button is kept so the search below can skip it and find the one on
        // the vehicle sheet.
        View rowCall = driver.enrouteRow(main, "TX-103").findViewById(R.id.btn_call);
        driver.click(driver.enrouteRow(main, "TX-103").findViewById(R.id.iv_veh_type_image));
        View sheetCall = null;
        // The last shown btn_call other than the row's wins; if none is found sheetCall stays null
        // and the click below fails.
        for (View candidate : main.getWindow().getDecorView().getTouchables())
            if (candidate.getId() == R.id.btn_call && candidate != rowCall && candidate.isShown()) sheetCall = candidate;
        driver.click(sheetCall);
        ScreenAV screen = driver.top(ScreenAV.class);
        assertEquals("Omar Haddad", driver.text(screen, R.id.caller_contact_name));
    }

    @Test
    public void aBusyLineAndThePttCallToDispatch() throws Exception {
        login();
        // The PTT button calls dispatch on its own screen.
        driver.click(main, R.id.MESSAGE_PTT_BTN);
        ScreenAV ptt = driver.top(ScreenAV.class);
        assertEquals("Dispatcher", driver.text(ptt, R.id.caller_contact_name));

        // One call per line: the next one gets the busy tip.
        Common.portSip.callDriver(null, "4101", "Sam Reed");
        // The tip shows as a toast and no second call screen is asserted.
        assertEquals("Current line is busy now, please switch a line.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyDispatcherNumberGetsItsTip() throws Exception {
        // With an empty dispatcher extension, PTT only shows the tip, and main stays on top with
        // no call screen.
        loginWithSettings("SDAsteriskDispatcherExt", "");
        driver.click(main, R.id.MESSAGE_PTT_BTN);
        assertEquals("The phone number is empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.top() == main);
    }

    @Test
    public void withoutTheAsteriskExtensionTheDiallerIsOffered() throws Exception {
        // Without the extension the app does not register. The call button then offers a dialog
        // whose positive button hands an ACTION_DIAL intent for the vehicle's number to another
        // app, and the driver captures it in externalIntents.
        loginWithSettings("SDEnableAsteriskExtension", false);
        assertFalse(driver.app.isSipOnline());
        driver.click(driver.enrouteRow(main, "TX-103").findViewById(R.id.btn_call));
        driver.press(DialogInterface.BUTTON_POSITIVE);
        Intent dial = driver.externalIntents.get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4103", dial.getData().toString());
    }

    void incoming(long sessionId, String displayName, String caller) {
        // The callee URI carries user 071001, the name this device registered. pump() lets the
        // call screen start before the test reads it.
        driver.app.onInviteIncoming(sessionId, displayName, caller, "", "sip:071001@pbx.stand.local", "PCMU", "", true, false, "");
        driver.pump();
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredThenClosedByEitherEnd() throws Exception {
        login();
        // While ringing, the caller's number is shown, answer is visible, hang-up is gone, and
        // incomingSession records a received call.
        incoming(77, "Sam", "sip:4101@pbx.stand.local");
        ScreenAV call = driver.top(ScreenAV.class);
        assertEquals("4101", driver.text(call, R.id.outGoingCall));
        assertEquals(View.VISIBLE, driver.view(call, R.id.caller_answer_button).getVisibility());
        assertEquals(View.GONE, driver.view(call, R.id.caller_hang_up_button).getVisibility());
        assertTrue(driver.app.incomingSession.getRecvCallState());

        // Answering sets callConnected to 1 and swaps in the hang-up button.
        driver.click(call, R.id.caller_answer_button);
        assertEquals(1, driver.app.callConnected);
        assertEquals(View.VISIBLE, driver.view(call, R.id.caller_hang_up_button).getVisibility());

        // The far end closing session 77 destroys the screen and frees its line, so a lookup by
        // that id returns null.
        driver.app.onInviteClosed(77);
        driver.pump();
        assertTrue(call.isDestroyed());
        assertEquals(0, driver.app.callConnected);
        assertNull(driver.app.findLineBySessionId(77));

        // The line is free for the next call, which the hang-up button ends.
        incoming(78, "Sam", "sip:4101@pbx.stand.local");
        ScreenAV next = driver.top(ScreenAV.class);
        driver.click(next, R.id.caller_answer_button);
        driver.advance(2000);
        driver.click(next, R.id.caller_hang_up_button);
        // After a local hang-up, hold on session 78 fails. The status text also stays the same
        // over another 2000 ms, so the call timer has stopped.
        assertEquals("Call Hang Up", ShadowToast.getTextOfLatestToast());
        assertTrue(next.isDestroyed());
        assertEquals(0, driver.app.callConnected);
        assertTrue(driver.app.getPortSIPSDK().hold(78) < 0);
        String shown = driver.text(next, R.id.caller_call_status);
        driver.advance(2000);
        assertEquals(shown, driver.text(next, R.id.caller_call_status));
    }

    @Test
    public void aCallFromDispatchIsAnsweredByItself() throws Exception {
        login();
        // A caller at extension 5000 is shown as Dispatcher and is answered without a tap, so the
        // answer button stays gone.
        incoming(78, "Dispatch desk", "sip:5000@pbx.stand.local");
        ScreenAV call = driver.top(ScreenAV.class);
        assertEquals("Dispatcher", driver.text(call, R.id.outGoingCall));
        driver.await("the auto answer", () -> driver.app.callConnected == 1);
        assertEquals(View.GONE, driver.view(call, R.id.caller_answer_button).getVisibility());
    }

    @Test
    public void anIncomingCallIsRejectedWithBack() throws Exception {
        login();
        incoming(79, "Sam", "sip:4101@pbx.stand.local");
        ScreenAV call = driver.top(ScreenAV.class);
        // Back on a ringing call rejects it and frees the line for session 79.
        call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.pump();
        assertTrue(call.isDestroyed());
        assertNull(driver.app.findLineBySessionId(79));
    }

    @Test
    public void aReferIsAcceptedOrRejected() throws Exception {
        login();
        incoming(80, "Sam", "sip:4101@pbx.stand.local");
        driver.click(driver.top(ScreenAV.class), R.id.caller_answer_button);
        SipLine first = driver.app.findLineBySessionId(80);

        // A REFER on answered session 80 asks first. Accepting makes a new current line, different
        // from the first, marked as a refer call with origin 80.
        driver.app.onReceivedRefer(80, 5, "sip:4102@pbx.stand.local", "sip:4101@pbx.stand.local", "REFER");
        driver.pump();
        assertEquals("Received REFER", driver.dialogMessage());
        driver.press(DialogInterface.BUTTON_POSITIVE);
        SipLine transferred = (SipLine) driver.app.getCurrentSession();
        assertTrue(transferred != first && transferred.isReferCall());
        assertEquals(80, transferred.getOriginCallSessionId());

        driver.app.onReceivedRefer(80, 6, "sip:4103@pbx.stand.local", "sip:4101@pbx.stand.local", "REFER");
        driver.pump();
        // Back leaves the choice open, with the line it keeps.
        driver.dialog().onBackPressed();
        driver.pump();
        assertTrue(driver.dialog().isShowing());
        driver.press(DialogInterface.BUTTON_NEGATIVE);
        // After refusing, two lines are busy: session 80 and the line from the accepted REFER.
        int busy = 0;
        for (SipLine line : driver.app.getLines()) if (line.getSessionState()) busy++;
        assertEquals(2, busy);
    }

    @Test
    public void aCallFindsNoFreeLineIsRefusedBusy() throws Exception {
        login();
        // With every line marked busy, the call is refused: no incomingSession is set and no call
        // screen opens over main.
        for (SipLine line : driver.app.getLines()) line.setSessionState(true);
        incoming(81, "Sam", "sip:4101@pbx.stand.local");
        assertNull(driver.app.incomingSession);
        assertTrue(driver.top() == main);
    }
}
