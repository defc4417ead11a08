package ralleren.standstarter.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import backoffice.BackOffice;
import ralleren.standstarter.AppDriver;
import ralleren.standstarter.R;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;

/** StandStarterService, its SDHS link and GPS, and the log files. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    AppDriver driver;
    MainActivity main;

    @After
    public void tearDown() throws Exception {
        if (driver != null) driver.close();
    }

    void login() throws Exception {
        driver = new AppDriver();
        main = driver.login();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> device(BackOffice office) {
        for (Object d : (Iterable<Object>) ((Map<String, Object>) office.desk("state", new java.util.HashMap<>())).get("devices"))
            if (AppDriver.DEVICE.equals(((Map<String, Object>) d).get("DeviceNum"))) return (Map<String, Object>) d;
        return null;
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    File logFile(String type) {
        return new File(main.getCacheDir() + "/standstarterlogs/", type + "_Logs.txt");
    }

    @Test
    public void gpsFixesGoToThePreferencesAndTheHeartbeat() throws Exception {
        login();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.9461);
        fix.setLongitude(-118.4011);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        driver.pump();
        assertEquals(33.9461, AppSharedPreferences.getDouble(main, "GPSLAT", 0.0), 1e-9);
        assertEquals(-118.4011, AppSharedPreferences.getDouble(main, "GPSLONG", 0.0), 1e-9);

        driver.heartbeat();
        driver.await("the heartbeat", () -> "33.9461".equals(device(driver.backOffice).get("Lat")));
        assertEquals("-118.4011", device(driver.backOffice).get("Long"));
    }

    @Test
    public void theLinkMovesToTheNewAddress() throws Exception {
        login();
        BackOffice other = BackOffice.start(Paths.get(AppDriver.DATA), Paths.get(System.getProperty("backoffice.dir")), 0, 0);
        try {
            AppConstants.SDHS_PORT = other.sdhsPort();
            Common.mStandStarterService.updateServerAddress();
            driver.heartbeat();
            driver.await("the heartbeat at the new address", () -> device(other).containsKey("Lat"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void aMessageTooLongForTheBufferIsDroppedAndTheNextOneRead() throws Exception {
        login();
        driver.await("the link", () -> driver.desk("state").toString().contains("links=[" + AppDriver.DEVICE));
        char[] longText = new char[AppConstants.MAX_RECEIVE_BUFFER_SIZE];
        Arrays.fill(longText, 'x');
        driver.desk("push", "kind", "text", "text", new String(longText));
        driver.desk("push", "kind", "popup", "text", "After the long one");
        driver.await("the pop-up", () -> "After the long one".equals(driver.dialogMessage()));
        assertTrue(Common.messageObjects.isEmpty());
    }

    @Test
    public void framesAreBoundedByTheHeaderAndSendBuffer() {
        byte[] frame = StandStarterService.frame("20006^abc^1", "hi");
        assertArrayEquals(("20006^abc^1" + (char) 2 + "hi" + (char) 4).getBytes(StandardCharsets.UTF_8), frame);

        char[] header = new char[AppConstants.MAX_HEADER_LENGTH + 1];
        Arrays.fill(header, '1');
        assertNull(StandStarterService.frame(new String(header), "hi"));

        char[] body = new char[2 * AppConstants.MAX_SEND_BUFFER_SIZE];
        Arrays.fill(body, 'b');
        byte[] cut = StandStarterService.frame("20006^abc^1", new String(body));
        assertEquals(AppConstants.MAX_SEND_BUFFER_SIZE, cut.length);
        assertEquals(AppConstants.EOT, cut[cut.length - 1]);
    }

    @Test
    public void requestsAreLoggedAndTheLogFilesSent() throws Exception {
        login();
        driver.await("the login in its log file", () -> read(logFile("SDLogin")).contains("\"UserID\":\"1001\""));

        // Each start of the service, at a handshake, sends the log files kept so far.
        driver.app.startService();
        driver.await("the upload", () -> driver.desk("state").toString().contains("name=SDLogin_Logs.txt"));
    }

    @Test
    public void exceptionsAreLoggedAndShownAndAnOversizedLogKeepsItsNewerPart() throws Exception {
        login();
        File exceptions = logFile("Exception");
        exceptions.getParentFile().mkdirs();
        char[] old = new char[1000000];
        Arrays.fill(old, 'o');
        Files.write(exceptions.toPath(), (new String(old) + "newest").getBytes(StandardCharsets.UTF_8));

        driver.backOffice.stop();
        driver.click(main, R.id.btn_requestVehicles);
        ((android.widget.EditText) driver.dialog().findViewById(R.id.edt_req_veh)).setText("1");
        driver.click(driver.dialog().findViewById(R.id.btn_req_veh));
        driver.await("the failure", () -> "Connection Failure".equals(ShadowToast.getTextOfLatestToast()));
        driver.await("the exception log", () -> read(exceptions).contains("Connection Could Not Be Established"));
        assertTrue(exceptions.length() < 1000000 && exceptions.length() > 600000);
        assertTrue(read(exceptions).contains("onewest") && !read(exceptions).contains("\0"));
        assertTrue(LocalExceptions.getAllFiles(main).contains(exceptions));
    }
}
