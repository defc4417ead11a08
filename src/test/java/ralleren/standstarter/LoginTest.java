/*
 * Checks the login screen under Robolectric: the settings dialog behind a long press on the logo,
 * the handshake with the back office, device registration and activation, the overlay permission
 * request, and ID/PIN login into MainActivity. Each test gets a new AppDriver in setUp, closed in
 * tearDown. handshake launches the app and waits until the login button reads Login, which marks a
 * finished handshake and a loaded stand list. The button text follows that state: Handshake after
 * a failure or while activation is pending, Register for an unknown device, Login once the stands
 * are in.
 */
package ralleren.standstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import backoffice.BackOffice;
import ralleren.standstarter.activities.LoginActivity;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;

/** Server settings, handshake, registering the device and logging in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Replaced inside a test when a different device number is needed; tearDown closes whichever
     * driver is current.
     */
    AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    /**
     * Returns the activity only after the handshake, so tests that open settings or type
     * credentials start from a ready screen.
     */
    LoginActivity handshake() {
        LoginActivity login = (LoginActivity) driver.launch();
        driver.await("the stand list", () -> "Login".equals(driver.text(login, R.id.login_view_btn_login)));
        return login;
    }

    @Test
    public void settingsAreSavedAndTheAppHandshakesWithTheNewAddress() throws Exception {
        LoginActivity login = handshake();
        // A second back office with the same data, in which this device is mounted at T2; seeing
        // Terminal 2 selected shows that the app talked to this one.
        BackOffice other = BackOffice.start(Paths.get(AppDriver.DATA), Paths.get(System.getProperty("backoffice.dir")), 0, 0);
        try {
            other.desk("device", new HashMap<>(Map.of("DeviceNum", AppDriver.DEVICE, "MountedStand", "T2")));

            // A long press on the logo opens the settings dialog.
            driver.view(login, R.id.lbl_logo).performLongClick();
            Dialog settings = ShadowDialog.getLatestDialog();
            ((EditText) settings.findViewById(R.id.SETTINGS_SERVER_TEXT)).setText("127.0.0.1:" + other.httpsPort());
            ((EditText) settings.findViewById(R.id.SETTINGS_SDHS_PORT_TEXT)).setText(String.valueOf(other.sdhsPort()));
            driver.click(settings.findViewById(R.id.SETTINGS_DONE_BUTTON));
            // Valid values close the dialog and are stored under the server and SDHS port
            // preference keys.
            assertTrue(!settings.isShowing());
            assertEquals("127.0.0.1:" + other.httpsPort(),
                    AppSharedPreferences.getString(login, AppSharedPreferences.Keys.PRIMARYSERVERIP, ""));
            assertEquals(String.valueOf(other.sdhsPort()),
                    AppSharedPreferences.getString(login, AppSharedPreferences.Keys.PRIMARYSDHSPORT, ""));

            // The new handshake isn't immediate: the clock is moved on and the spinner polled
            // until it shows the new stand.
            driver.advance(300);
            Spinner stands = driver.view(login, R.id.login_view_spinner);
            driver.await("the new mounted stand", () -> stands.getSelectedItem() != null
                    && "Terminal 2".equals(stands.getSelectedItem().toString()));
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the second back office
            // running.
            other.stop();
        }
    }

    @Test
    public void anEmptySettingGetsItsErrorAndNothingIsSaved() {
        LoginActivity login = handshake();
        driver.view(login, R.id.lbl_logo).performLongClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        EditText server = settings.findViewById(R.id.SETTINGS_SERVER_TEXT);
        // An empty server field keeps the dialog open, puts an error on that field only, and
        // leaves SERVER_URL at the running back office's address.
        server.setText("");
        driver.click(settings.findViewById(R.id.SETTINGS_DONE_BUTTON));
        assertTrue(settings.isShowing());
        assertEquals("This field cannot be empty", server.getError().toString());
        assertNull(((EditText) settings.findViewById(R.id.SETTINGS_SDHS_TEXT)).getError());
        assertEquals("127.0.0.1:" + driver.backOffice.httpsPort(), AppConstants.SERVER_URL);

        // A port beyond 65535 gets its error too, and the link keeps its port.
        server.setText(AppConstants.SERVER_URL);
        EditText port = settings.findViewById(R.id.SETTINGS_SDHS_PORT_TEXT);
        // 99999 is above 65535, so it is refused the same way and SDHS_PORT keeps the running back
        // office's port.
        port.setText("99999");
        driver.click(settings.findViewById(R.id.SETTINGS_DONE_BUTTON));
        assertTrue(settings.isShowing());
        assertEquals("Please enter a port from 0 to 65535", port.getError().toString());
        assertEquals(driver.backOffice.sdhsPort(), (int) AppConstants.SDHS_PORT);
    }

    @Test
    public void anUnknownDeviceRegistersAndWaitsForActivation() throws Exception {
        // The default driver is closed and replaced by one whose device number the back office
        // doesn't know.
        driver.close();
        driver = new AppDriver("feedfacecafe0001");
        LoginActivity login = (LoginActivity) driver.launch();
        driver.await("the register button", () -> "Register".equals(driver.text(login, R.id.login_view_btn_login)));
        assertTrue(Common.handShakeResponse.isRegistrationRequired());
        assertTrue(String.valueOf(driver.dialogMessage()).startsWith("This device is not registered"));

        driver.<EditText>view(login, R.id.login_view_edt_id).setText("1001");
        driver.<EditText>view(login, R.id.login_view_edt_pin).setText("1234");
        driver.click(login, R.id.login_view_btn_login);
        driver.await("the activation notice", () -> String.valueOf(driver.dialogMessage()).startsWith("Device registered"));
        // Registration clears the handshake response, so the next press handshakes again.
        assertNull(Common.handShakeResponse);

        // Until dispatch activates it, the handshake says so.
        driver.click(login, R.id.login_view_btn_login);
        // Until the device is activated, the handshake answers with this notice and the button
        // goes back to Handshake.
        driver.await("activation required", () -> String.valueOf(driver.dialogMessage()).startsWith("This device waits for dispatch"));
        assertEquals("Handshake", driver.text(login, R.id.login_view_btn_login));

        // Activating the device in the back office lets the next handshake load the stand list.
        driver.desk("device", "DeviceNum", "feedfacecafe0001", "state", "activated");
        driver.click(login, R.id.login_view_btn_login);
        driver.await("the stand list", () -> "Login".equals(driver.text(login, R.id.login_view_btn_login)));
    }

    @Test
    public void aBackOfficeOutOfReachIsShownInASnackbar() throws Exception {
        // With the back office stopped before launch, the handshake fails and leaves no response.
        driver.backOffice.stop();
        LoginActivity login = (LoginActivity) driver.launch();
        driver.await("the failure", () -> driver.screen().contains("Connection Could not be Established!!!"));
        assertNull(Common.handShakeResponse);
        assertEquals("Handshake", driver.text(login, R.id.login_view_btn_login));
    }

    @Test
    public void loginOpensTheMainScreen() {
        MainActivity main = driver.login();
        assertEquals("Ana Lopez", Common.employee.getEmployeeName());
        assertEquals("T1", Common.employee.getStandName());
        // The employee ID is kept in shared preferences under EMPLOYEEID.
        assertEquals("1001", AppSharedPreferences.getString(main, "EMPLOYEEID", ""));
        assertEquals("701", Common.employee.getGroupExt());
    }

    @Test
    public void withNoStandsLoadedTheLoginStillOpensTheMainScreen() {
        LoginActivity login = handshake();
        // With the stand list emptied and the spinner's adapter told to redraw, login still gives
        // the employee T1, but the group extension ends up empty.
        LoginActivity.standArray.clear();
        ((ArrayAdapter<?>) driver.<Spinner>view(login, R.id.login_view_spinner).getAdapter()).notifyDataSetChanged();
        driver.login(login, "1001", "1234");
        assertEquals("T1", Common.employee.getStandName());
        assertEquals("", Common.employee.getGroupExt());
    }

    @Test
    public void aRefusedOverlayPermissionIsAskedForAgainOnlyFromTheButton() {
        // With overlay permission refused, launch sends the app to the system screen for that
        // permission.
        ShadowSettings.setCanDrawOverlays(false);
        LoginActivity login = (LoginActivity) driver.launch();
        Intent overlay = driver.externalIntents.get(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // Coming back cancelled doesn't ask again: a message is shown, and only the login button
        // sends a second request.
        driver.comeBack(overlay, Activity.RESULT_CANCELED);
        assertEquals(1, driver.externalIntents.size());
        assertTrue(driver.screen().contains("Overlay permission not granted."));
        driver.click(login, R.id.login_view_btn_login);
        assertEquals(2, driver.externalIntents.size());
    }

    @Test
    public void emptyIdAndPinGetTheirErrors() {
        LoginActivity login = handshake();
        // With both fields empty, each gets its own error and the login screen stays on top.
        driver.click(login, R.id.login_view_btn_login);
        assertEquals("Please Enter Your ID", driver.<EditText>view(login, R.id.login_view_edt_id).getError().toString());
        assertEquals("Please Enter Your PIN", driver.<EditText>view(login, R.id.login_view_edt_pin).getError().toString());
        assertTrue(driver.top() == login);
    }

    @Test
    public void aWrongPinIsRefused() {
        LoginActivity login = handshake();
        driver.<EditText>view(login, R.id.login_view_edt_id).setText("1001");
        driver.<EditText>view(login, R.id.login_view_edt_pin).setText("9999");
        // A wrong PIN leaves no employee set and keeps the button enabled for another try.
        driver.click(login, R.id.login_view_btn_login);
        driver.await("the refusal", () -> driver.screen().contains("Invalid ID or PIN"));
        assertNull(Common.employee);
        assertTrue(driver.view(login, R.id.login_view_btn_login).isEnabled());
    }
}
