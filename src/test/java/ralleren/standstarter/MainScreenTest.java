/*
 * Tests the logged-in main screen under Robolectric, using the driver and main activity fields
 * inherited from LoggedInTest. Each test works the UI through the driver by clicking, pressing
 * back, pumping or awaiting. It then checks what the views show and what the driver reads back
 * from the desk side through desk(). The log-off test also follows the SIP side: the extension
 * stays unregistered through network changes until the next login registers it again. The stats
 * test edits a vehicle on the desk and waits for polling to carry the change into both the Stats
 * and the Enroute tabs.
 */
package ralleren.standstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ralleren.standstarter.activities.LoginActivity;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.SettingConfig;
import ralleren.standstarter.dialogs.RequestVehiclesDialog;

/** The main screen, log off, the stats tab and the arrivals tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends LoggedInTest {

    @Test
    public void fourTabsWithIconsAndTitles() {
        // Tab positions matter: titles[i] must match tab i, and index 2, selected below, is the
        // Stats tab.
        TabLayout tabs = driver.view(main, R.id.main_tabs);
        String[] titles = {"Enroute", "Messages", "Stats", "Arrivals"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // The title is read through MainActivity's static getter after pump(), so the check sees
        // the title once the selection has been handled.
        tabs.getTabAt(2).select();
        driver.pump();
        assertEquals("Stats", MainActivity.getToolBarTitle());
    }

    @Test
    public void theToolbarButtonShowsWhoIsLoggedIn() {
        driver.click(main, R.id.ib_employee_info);
        // The employee info dialog is looked up under RequestVehiclesDialog.TAG; if it is shown
        // under another tag the lookup returns null and the next line throws.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(RequestVehiclesDialog.TAG);
        assertEquals("Ana Lopez", ((TextView) dialog.getView().findViewById(R.id.tv_name)).getText().toString());
        assertEquals("T1", ((TextView) dialog.getView().findViewById(R.id.tv_stand)).getText().toString());
        // Only the prefix is checked because the seconds part depends on how long the test has run
        // since login.
        assertTrue(((TextView) dialog.getView().findViewById(R.id.tv_time_since_logged_in)).getText().toString().startsWith("0:0:"));
    }

    @Test
    public void aDoubleBackAsksAndLogsOff() throws Exception {
        // assertSame against the dialog taken before the first back press shows that one press
        // opens nothing; only the second press asks.
        android.app.Dialog before = driver.dialog();
        main.onBackPressed();
        driver.pump();
        assertSame(before, driver.dialog());
        main.onBackPressed();
        driver.pump();
        assertEquals("are you sure you want to log off?", driver.dialogMessage());
        // Confirming must end on LoginActivity with the static employee cleared, main destroyed
        // and the device's LoggedIn entry gone from the desk.
        driver.press(DialogInterface.BUTTON_POSITIVE);
        driver.top(LoginActivity.class);
        assertNull(Common.employee);
        assertTrue(main.isDestroyed());
        assertNull(((Map<?, ?>) driver.desk("device", "DeviceNum", AppDriver.DEVICE)).get("LoggedIn"));

        // The extension is unregistered, and network changes don't register it again.
        assertFalse(driver.app.isSipOnline());
        // A negative return from call is taken as proof that no call can be placed while
        // unregistered.
        assertTrue(driver.app.getPortSIPSDK().call("5000", false, false) < 0);
        // Two changes are sent because SipTest shows a second change while connected registering
        // again; here neither may.
        driver.network(true);
        driver.network(true);
        assertFalse(driver.app.isSipOnline());

        // The next login registers the new employee's extension.
        driver.login(driver.top(LoginActivity.class), "1002", "4321");
        // The new user name differs from the first employee's, so the SIP settings were rebuilt
        // for this login rather than kept.
        assertEquals("07042", SettingConfig.getUserInfo(driver.app).getUserName());
    }

    @Test
    public void theStatsTabShowsTheOwnStandAboveTheOthers() {
        // Starting data puts two vehicles at the own stand and two enroute, and the list below
        // holds one row for each of the two other stands.
        assertEquals("Terminal 1", driver.text(main, R.id.tv_stand_name));
        assertEquals("2", driver.text(main, R.id.tv_count_at_stand));
        assertEquals("2", driver.text(main, R.id.tv_count_enroute));
        ListView others = driver.view(main, R.id.list);
        assertEquals(2, others.getAdapter().getCount());
        // The Enroute tab's counts of the own stand.
        assertEquals("2", driver.text(main, R.id.tv_atStand));
        assertEquals("0", driver.text(main, R.id.tv_Pending));

        // Polled: the counts follow the vehicles.
        driver.desk("vehicle", "ServiceID", 504, "Status", "ATLOCATION");
        // Vehicle 504 turning ATLOCATION moves one vehicle from enroute to the stand: at stand 2
        // to 3, enroute 2 to 1, and the Enroute tab follows.
        driver.await("the next stats", () -> "3".equals(driver.text(main, R.id.tv_count_at_stand)));
        assertEquals("1", driver.text(main, R.id.tv_count_enroute));
        assertEquals("3", driver.text(main, R.id.tv_atStand));
    }

    @Test
    public void theArrivalsTabOpensTheFlightSearch() {
        WebView page = driver.view(main, R.id.webview);
        // The page is loaded when the screen is created; the URL comes from the Robolectric
        // shadow, so this holds only if loadUrl ran on this WebView.
        assertEquals("https://www.flylax.com/flight-search-list", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }
}
