/*
 * Tests the Messages tab and the dispatch link: sending canned and typed texts, receiving pushes
 * of several kinds, and heartbeat replies. The @Before step waits until the desk's "links" state
 * lists this device, so every test starts with the link open. Pushes are made on the desk side and
 * arrive asynchronously, so tests await their effect on the UI instead of asserting at once.
 * state() copies one part of the desk's state into a list, and shownMessage() reads the text view
 * that matches a row's view type.
 */
package ralleren.standstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import ralleren.standstarter.activities.LoginActivity;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.activities.VehicleMapActivity;
import ralleren.standstarter.classes.Common;

/** Messages with dispatch over the SDHS link, pushes and heartbeat replies. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends LoggedInTest {

    /**
     * Looked up anew before each test in openTheLink.
     */
    RecyclerView messages;

    @Before
    public void openTheLink() throws Exception {
        messages = driver.view(main, R.id.FRAGMENT_MESSAGE_LIST);
        // Every test sends or receives through the link, so it first waits until the desk reports
        // this device among its links.
        driver.await("the link", () -> state("links").contains(AppDriver.DEVICE));
    }

    @SuppressWarnings("unchecked")
    List<Object> state(String part) {
        // The part is copied into a new ArrayList, so assertions work on a snapshot; a missing
        // part gives null and the constructor throws NullPointerException.
        return new java.util.ArrayList<>((java.util.Collection<Object>) ((Map<String, Object>) driver.desk("state")).get(part));
    }

    String shownMessage(int position) {
        // Rows of view type 1 keep their text in message1, and every other type in message.
        // getChildAt takes position as a child index, so the row must be laid out.
        return ((android.widget.TextView) messages.getChildAt(position).findViewById(
                messages.getAdapter().getItemViewType(position) == 1 ? R.id.message1 : R.id.message)).getText().toString();
    }

    @Test
    public void cannedAndTypedTextsGoToDispatch() {
        EditText text = driver.view(main, R.id.MESSAGE_TEXT);
        // A long click opens the four canned texts; picking index 2 fills the box with that text.
        text.performLongClick();
        driver.pump();
        AlertDialog canned = (AlertDialog) driver.dialog();
        ListView choices = canned.getListView();
        assertEquals(4, choices.getAdapter().getCount());
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        driver.pump();
        assertEquals("Vans needed", text.getText().toString());

        // Sending clears the box, lists the message at position 0, and the desk's "texts" state
        // then records it as msg=<text>.
        driver.click(main, R.id.MESSAGE_SEND_BTN);
        assertEquals("", text.getText().toString());
        assertEquals("Vans needed", shownMessage(0));
        driver.await("the text at dispatch", () -> state("texts").toString().contains("msg=Vans needed"));
    }

    @Test
    public void textsAndBroadcastsFromDispatchAreListedAndTintTheTab() {
        TabLayout tabs = driver.view(main, R.id.main_tabs);
        // The Messages tab is index 1; its icon has no colour filter until a message arrives, and
        // selecting the tab clears the filter again.
        assertNull(tabs.getTabAt(1).getIcon().getColorFilter());
        driver.desk("push", "kind", "text", "text", "Hold two vans", "from", "Desk");
        driver.await("the text", () -> messages.getAdapter().getItemCount() == 1);
        driver.desk("push", "kind", "broadcast", "text", "Road closed");
        driver.await("the broadcast", () -> messages.getAdapter().getItemCount() == 2);
        assertEquals("Hold two vans", shownMessage(0));
        // A text push gets view type 0 and a broadcast gets view type 2.
        assertEquals(0, messages.getAdapter().getItemViewType(0));
        assertEquals(2, messages.getAdapter().getItemViewType(1));
        assertNotNull(tabs.getTabAt(1).getIcon().getColorFilter());
        tabs.getTabAt(1).select();
        driver.pump();
        assertNull(tabs.getTabAt(1).getIcon().getColorFilter());
    }

    @Test
    public void aTextThatCameWhileAwayIsReplayed() {
        // Opening TX-103's map puts VehicleMapActivity on top, so the text arrives while the main
        // screen is away and waits in Common.messageObjects. Returning to main replays it into the
        // list and empties the queue.
        driver.click(driver.enrouteRow(main, "TX-103").findViewById(R.id.border));
        VehicleMapActivity away = driver.top(VehicleMapActivity.class);
        driver.desk("push", "kind", "text", "text", "Call me");
        driver.await("the queued text", () -> Common.messageObjects.size() == 1);
        away.finish();
        driver.top(MainActivity.class);
        driver.await("the replay", () -> messages.getAdapter().getItemCount() == 1);
        assertTrue(Common.messageObjects.isEmpty());
    }

    @Test
    public void popUpsAndToastsFromDispatchAreShown() {
        driver.desk("push", "kind", "popup", "text", "Stand closes at 2");
        // A pop-up push shows as a dialog message and a toast push as an Android toast.
        driver.await("the pop-up", () -> "Stand closes at 2".equals(driver.dialogMessage()));
        driver.desk("push", "kind", "toast", "text", "TX-9 transferred");
        driver.await("the toast", () -> "TX-9 transferred".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aForcedLogOffClosesTheMainScreen() {
        // A logoff push alone must close the main activity; no dialog is pressed.
        driver.desk("push", "kind", "logoff", "text", "Shift over");
        driver.await("the main screen to close", main::isDestroyed);
    }

    @Test
    public void heartbeatRepliesLogOffOrAskForActivation() throws Exception {
        // A heartbeat answered with loggedOff set returns to LoginActivity and clears the static
        // employee.
        driver.desk("device", "DeviceNum", AppDriver.DEVICE, "loggedOff", true);
        driver.heartbeat();
        LoginActivity login = driver.top(LoginActivity.class);
        assertNull(Common.employee);

        // The second case needs a logged-in main screen again, so the old driver is closed before
        // a fresh one is created and logged in.
        driver.close();
        driver = new AppDriver();
        main = driver.login();
        // Marking the device only "registered" makes the next heartbeat show the activation
        // dialog, and its positive button leads back to login.
        driver.desk("device", "DeviceNum", AppDriver.DEVICE, "state", "registered");
        driver.heartbeat();
        driver.await("the activation dialog", () -> "This device waits for dispatch to activate it".equals(driver.dialogMessage()));
        driver.press(DialogInterface.BUTTON_POSITIVE);
        driver.top(LoginActivity.class);
    }
}
