/*
 * Drives the logged-in main screen under Robolectric through an AppDriver, checking the enroute
 * list: row text and buttons, marking vehicles in at the stand and out with a passenger count,
 * group loads, vehicle requests, unscheduled arrivals and the replay of recorded positions. Each
 * test gets a new driver in setUp and logs in to get the MainActivity held in main. It then
 * changes back-office records with desk and either waits for the timed poll or calls refresh to
 * reload the list. Assertions read the static lists in Common as well as the visible rows, so they
 * hold only after a reload has finished.
 */
package ralleren.standstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.activities.VehicleMapActivity;
import ralleren.standstarter.adapter.EnrouteAdapter;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.viewholders.EnrouteViewHolder;

/** The enroute list, marking vehicles in and out, group loads and requests. */
@RunWith(RobolectricTestRunner.class)
public class EnrouteTest {

    /**
     * A new driver for each test, closed after each one in tearDown.
     */
    AppDriver driver;
    /**
     * Set by each test through driver.login; rowText and the row lookups read from it, so they
     * can't run before login.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    /**
     * Reads one view's text inside the row for vehicleNo; enrouteRow gives null for a vehicle that
     * isn't listed, and this then throws, so use it only for rows known to be shown.
     */
    String rowText(String vehicleNo, int id) {
        return ((TextView) driver.enrouteRow(main, vehicleNo).findViewById(id)).getText().toString();
    }

    /**
     * Starts the pull-to-refresh path without a swipe gesture: the listener is private to
     * SwipeRefreshLayout, so it is read by reflection from mListener and called directly.
     */
    void refresh() throws Exception {
        SwipeRefreshLayout layout = driver.view(main, R.id.enroute_swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is turned on first so the wait below has a state to watch; the wait relies on
        // the listener's work switching it off again once the reload is done.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        driver.await("the refreshed list", () -> !layout.isRefreshing());
    }

    /**
     * Finds a vehicle by number in the list the adapter shows; null means it is not listed, which
     * tests use to tell that a vehicle was marked out or dropped from the feed.
     */
    Vehicle listed(String vehicleNo) {
        for (Vehicle v : Common.vehicleListToDisplay) if (v.getVehicleNo().equals(vehicleNo)) return v;
        return null;
    }

    @Test
    public void theListShowsTheStandAndTheVehiclesComingToIt() throws Exception {
        main = driver.login();
        assertEquals("Enroute", MainActivity.getToolBarTitle());
        // TX-101 is at the stand, so its button offers OUT and its counter shows a wait time
        // rather than an ETA.
        assertEquals("OUT", rowText("TX-101", R.id.btn_enroute_at_location));
        assertEquals("Wait Time", rowText("TX-101", R.id.textView_eta));
        assertEquals("12", rowText("TX-101", R.id.tv_enroute_counter));
        assertEquals("IN", rowText("TX-103", R.id.btn_enroute_at_location));
        assertEquals("ETA", rowText("TX-103", R.id.textView_eta));
        // The expected ETA comes from the app's own helper with the same two coordinate pairs, so
        // the check follows whatever formula that helper uses.
        int eta = Common.getDurationForETA(33.96, -118.40, 33.9452, -118.4025);
        assertEquals(String.valueOf(eta), rowText("TX-103", R.id.tv_enroute_counter));
        // Dispatch colours: white buttons get black text, the others light text.
        assertEquals(Color.BLACK, ((Button) driver.enrouteRow(main, "TX-102").findViewById(R.id.btn_enroute_at_location)).getCurrentTextColor());
        // Calling is enabled only for the vehicle on its way, not for the one already at the
        // stand.
        assertFalse(driver.enrouteRow(main, "TX-101").findViewById(R.id.btn_call).isEnabled());
        assertTrue(driver.enrouteRow(main, "TX-103").findViewById(R.id.btn_call).isEnabled());

        // The list follows the feed on its own, every STAND_LGS_QueueRefreshTimer seconds.
        driver.desk("vehicle", "ServiceID", 503, "Lat", 33.9460, "Long", -118.4025);
        // There is no refresh here: the wait passes only if the timed poll rebuilt the row, which
        // now shows an ETA of 1 after the vehicle moved close to the stand.
        driver.await("the next poll", () -> "1".equals(rowText("TX-103", R.id.tv_enroute_counter)));

        // A vehicle that leaves the feed leaves the list.
        driver.desk("vehicle", "ServiceID", 504, "Status", "PICKEDUP");
        refresh();
        // After ServiceID 504 is set to PICKEDUP, TX-104 drops out. The list started with four
        // rows, so three remain.
        assertNull(driver.enrouteRow(main, "TX-104"));
        assertEquals(3, Common.vehicleListToDisplay.size());

        // Not yet on its way, a vehicle can't be marked in; at the stand, on whichever row, it can be marked out.
        driver.desk("vehicle", "ServiceID", 503, "Status", "ACCEPTED");
        refresh();
        // ACCEPTED means not yet en route, so the IN button is disabled.
        assertFalse(driver.enrouteRow(main, "TX-103").findViewById(R.id.btn_enroute_at_location).isEnabled());
        driver.desk("vehicle", "ServiceID", 503, "Status", "ATLOCATION");
        refresh();
        // With TX-103 also reported ATLOCATION, every one of the three rows gets an enabled
        // button.
        for (String vehicleNo : new String[]{"TX-101", "TX-102", "TX-103"})
            assertTrue(vehicleNo, driver.enrouteRow(main, vehicleNo).findViewById(R.id.btn_enroute_at_location).isEnabled());

        // Once the feed is empty, so is the list.
        for (int serviceId = 501; serviceId <= 503; serviceId++) driver.desk("vehicle", "ServiceID", serviceId, "Status", "PICKEDUP");
        // All three remaining ServiceIDs, 501 to 503, are now PICKEDUP, so the reload leaves
        // nothing to show.
        refresh();
        assertTrue(Common.vehicleListToDisplay.isEmpty());
        assertNull(driver.enrouteRow(main, "TX-101"));
    }

    @Test
    public void anotherStandsListIsShownWhenItIsPicked() {
        main = driver.login();
        Spinner stands = driver.view(main, R.id.login_view_spinner);
        // Position 1 of the stand spinner is Terminal 2, whose short name T2 then ends up in
        // Common.currentStandName.
        stands.setSelection(1);
        // Picking a stand reloads the list asynchronously, so the test waits for a T2 vehicle to
        // appear before asserting.
        driver.await("the list of Terminal 2", () -> driver.enrouteRow(main, "TX-105") != null);
        assertEquals("T2", Common.currentStandName);
        assertNull(driver.enrouteRow(main, "TX-101"));
    }

    @Test
    public void aVehicleFarFromTheStandIsMarkedInAfterConfirmation() {
        main = driver.login();
        // TX-103 is en route and far from the stand, so IN asks for confirmation first.
        driver.click(driver.enrouteRow(main, "TX-103").findViewById(R.id.btn_enroute_at_location));
        assertEquals("Vehicle is not at the stand, Do you still want to mark it in?", driver.dialogMessage());
        driver.press(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the row switches to OUT at once and the vehicle joins myStandVehicles,
        // even before the back office reports ATLOCATION.
        assertEquals("OUT", rowText("TX-103", R.id.btn_enroute_at_location));
        assertTrue(Common.myStandVehicles.contains(listed("TX-103")));
        driver.await("the back office", () -> "ATLOCATION".equals(driver.officeVehicle(503).get("Status")));
    }

    @Test
    public void aLongPressMarksOutWithThePassengerCount() throws Exception {
        main = driver.login();
        // A row that showed a vehicle at the stand, bound again to one on its way, keeps no long
        // press of the vehicle it showed.
        RecyclerView list = driver.view(main, R.id.enroute_recyclerView);
        EnrouteAdapter adapter = (EnrouteAdapter) list.getAdapter();
        // A fresh holder is bound first to TX-101, which is at the stand, and then to TX-103,
        // which is en route, the way a RecyclerView reuses rows.
        EnrouteViewHolder recycled = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(recycled, Common.vehicleListToDisplay.indexOf(listed("TX-101")));
        adapter.onBindViewHolder(recycled, Common.vehicleListToDisplay.indexOf(listed("TX-103")));
        // The dialog showing before the long press; getting the same one back afterwards shows the
        // press opened nothing.
        Dialog before = driver.dialog();
        recycled.btn_in.performLongClick();
        driver.pump();
        assertSame(before, driver.dialog());

        // Held down, the OUT button asks for the count and marks nothing out on release.
        View out = driver.enrouteRow(main, "TX-101").findViewById(R.id.btn_enroute_at_location);
        // A real press and hold is built from touch events so the button's own long-press timeout
        // fires; the clock moves 200 ms past that timeout before the release.
        long down = SystemClock.uptimeMillis();
        out.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        driver.advance(ViewConfiguration.getLongPressTimeout() + 200);
        out.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        driver.pump();
        // The release alone marks nothing out: TX-101 is still listed while the count dialog is
        // open.
        assertNotNull(listed("TX-101"));
        Dialog count = driver.dialog();
        // The field is found by type under the dialog's window rather than by id.
        EditText input = (EditText) ((ViewGroupFinder) () -> count.getWindow().getDecorView()).find(EditText.class);
        // Zero is not accepted as a passenger count; the field ends up empty.
        input.setText("0");
        assertEquals("", input.getText().toString());
        input.setText("3");
        // Confirming with 3 removes the row at once, and the back office then gets PICKEDUP with
        // Passengers 3.
        driver.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(listed("TX-101"));
        driver.await("the back office", () -> "PICKEDUP".equals(driver.officeVehicle(501).get("Status")));
        assertEquals("3", driver.officeVehicle(501).get("Passengers"));

        // Once it has left the feed, the vehicle marked out is forgotten.
        assertEquals(1, Common.removedVehicles.size());
        // removedVehicles holds the marked-out vehicle until a reload no longer sees it in the
        // feed, and then drops it.
        refresh();
        assertTrue(Common.removedVehicles.isEmpty());
    }

    @Test
    public void aVehicleWithATransferRequestCantBeMarked() throws Exception {
        main = driver.login();
        // A transfer request (TransferStatus TR) to T2 blocks marking until it is accepted or
        // rejected.
        driver.desk("vehicle", "ServiceID", 501, "TransferStatus", "TR", "RequestedStand", "T2");
        refresh();
        driver.click(driver.enrouteRow(main, "TX-101").findViewById(R.id.btn_enroute_at_location));
        assertEquals("Please accept or reject transfer request for this vehicle first", driver.dialogMessage());
        // The vehicle stays among the stand's vehicles.
        assertTrue(Common.myStandVehicles.contains(listed("TX-101")));
    }

    @Test
    public void aStuckInIsSentAgainAfterThirtySeconds() throws Exception {
        main = driver.login();
        driver.click(driver.enrouteRow(main, "TX-103").findViewById(R.id.btn_enroute_at_location));
        driver.press(DialogInterface.BUTTON_POSITIVE);
        driver.await("the in", () -> "ATLOCATION".equals(driver.officeVehicle(503).get("Status")));

        // Dispatch's side did not keep it: the feed says en route again.
        driver.desk("vehicle", "ServiceID", 503, "Status", "IRTPU");
        // The feed reports IRTPU again, but the row keeps OUT because the app holds on to its own
        // IN.
        refresh();
        assertEquals("OUT", rowText("TX-103", R.id.btn_enroute_at_location));
        // The back office still has IRTPU, so no second IN went out while the 30-second wait was
        // still running.
        assertEquals("IRTPU", driver.officeVehicle(503).get("Status"));

        // Backdating the last state update by 31000 ms puts it past the 30-second limit, so the
        // next refresh sends the IN again.
        listed("TX-103").setStateUpdateTime(System.currentTimeMillis() - 31000);
        refresh();
        driver.await("the in sent again", () -> "ATLOCATION".equals(driver.officeVehicle(503).get("Status")));
    }

    @Test
    public void selectedRowsAreLoadedTogether() {
        main = driver.login();
        // A long press on the row border starts selection; after that, a tap adds a row to the
        // selection instead of opening its map.
        driver.enrouteRow(main, "TX-101").findViewById(R.id.border).performLongClick();
        driver.click(driver.enrouteRow(main, "TX-102").findViewById(R.id.border));
        // A selected row shows its shadow view.
        assertEquals(View.VISIBLE, driver.enrouteRow(main, "TX-102").findViewById(R.id.shadow_view).getVisibility());
        // With rows selected, the group-load tab loads exactly those, TX-101 and TX-102, and
        // leaves TX-103 en route.
        driver.click(main, R.id.enrouteGroupLoadTab);
        assertNull(listed("TX-101"));
        assertNull(listed("TX-102"));
        driver.await("the group load", () -> "PICKEDUP".equals(driver.officeVehicle(501).get("Status"))
                && "PICKEDUP".equals(driver.officeVehicle(502).get("Status")));
        assertEquals("IRTPU", driver.officeVehicle(503).get("Status"));

        // The selection ended with the load: a tap opens the vehicle's map again.
        driver.click(driver.enrouteRow(main, "TX-103").findViewById(R.id.border));
        // The tap opened VehicleMapActivity, which shows that selection mode ended with the load.
        assertTrue(driver.top() instanceof VehicleMapActivity);
    }

    @Test
    public void withNothingSelectedTheLoadDialogLoadsTheStandVehicles() {
        main = driver.login();
        // With nothing selected, the tab opens the load dialog instead of loading.
        driver.click(main, R.id.enrouteGroupLoadTab);
        Dialog load = driver.dialog();
        // Loading the stand vehicles takes the two at the stand, TX-101 and TX-102, as the toast
        // lists them, and leaves TX-103 en route.
        driver.click(load.findViewById(R.id.btn_stand_vehicles));
        driver.await("the load", () -> !load.isShowing());
        assertEquals("2 vehicle(s) loaded at T1: TX-101, TX-102", ShadowToast.getTextOfLatestToast());
        assertEquals("IRTPU", driver.officeVehicle(503).get("Status"));
        // The list reloads on its own after the load, so the test waits for it instead of
        // asserting straight away.
        driver.await("the refreshed list", () -> listed("TX-101") == null && listed("TX-103") != null);
    }

    @Test
    public void aTypedCountMustFitTheList() {
        main = driver.login();
        driver.click(main, R.id.enrouteGroupLoadTab);
        Dialog load = driver.dialog();
        EditText count = load.findViewById(R.id.edt_out_veh);
        Button loadCount = load.findViewById(R.id.btn_load_numbers);
        count.setText("0");
        // A count of zero disables the count button.
        assertFalse(loadCount.isEnabled());
        // 9 is more than the listed vehicles, so a toast refuses it and the dialog stays open.
        count.setText("9");
        driver.click(loadCount);
        assertEquals("Please enter a valid number of vehicles.", ShadowToast.getTextOfLatestToast());
        assertTrue(load.isShowing());

        // 3 loads the first three rows in list order, TX-101 to TX-103; TX-104, the fourth, stays
        // IRTPU.
        count.setText("3");
        driver.click(loadCount);
        driver.await("the load", () -> !load.isShowing());
        assertEquals("3 vehicle(s) loaded at T1: TX-101, TX-102, TX-103", ShadowToast.getTextOfLatestToast());
        assertEquals("IRTPU", driver.officeVehicle(504).get("Status"));
    }

    /** Requests one vehicle through the dialog, with the special filter set to vans. */
    Dialog requestOneVan() {
        // Asks for a count of 1. The special-request button is clicked before the type spinner is
        // set, and the dialog is returned so callers can check that it stays open or read its
        // errors.
        driver.click(main, R.id.btn_requestVehicles);
        Dialog request = driver.dialog();
        ((EditText) request.findViewById(R.id.edt_req_veh)).setText("1");
        driver.click(request.findViewById(R.id.btn_special_request));
        ((Spinner) request.findViewById(R.id.spinner_vehicle_type)).setSelection(Common.vehicleTypes.indexOf("VAN"));
        driver.click(request.findViewById(R.id.btn_req_veh));
        return request;
    }

    @Test
    public void vehiclesAreRequestedPlainOrWithFilters() {
        main = driver.login();
        Dialog request = requestOneVan();
        assertEquals(View.VISIBLE, request.findViewById(R.id.ll_special_request).getVisibility());
        // The first van request goes to vehicle 507, while 506 stays AVAILABLE, so the type filter
        // passed over 506.
        driver.await("the request", () -> "1 of 1 vehicle(s) sent to Terminal 1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("IRTPU", driver.officeVehicle(507).get("Status"));
        assertEquals("AVAILABLE", driver.officeVehicle(506).get("Status"));

        // No free van of that company: the dialog comes back with the reason.
        Dialog again = requestOneVan();
        // With 507 taken, a second van request is refused, and the reason comes back as the error
        // on the count field.
        EditText field = again.findViewById(R.id.edt_req_veh);
        driver.await("the refusal", () -> field.getError() != null);
        assertTrue(again.isShowing());
        assertEquals("No vehicle is free for Terminal 1; the request waits", field.getError().toString());
    }

    @Test
    public void anUnscheduledArrivalIsRecordedAtTheStand() {
        main = driver.login();
        driver.click(main, R.id.btn_arrived_unscheduled);
        Dialog arrived = driver.dialog();
        ((EditText) arrived.findViewById(R.id.edt_req_veh)).setText("TX-105");
        ((EditText) arrived.findViewById(R.id.edt_schedule_stand)).setText("T2");
        // Without a ticket number, the arrival is refused with an error on the vehicle field.
        driver.click(arrived.findViewById(R.id.btn_req_veh));
        EditText vehicle = arrived.findViewById(R.id.edt_req_veh);
        driver.await("the refusal", () -> vehicle.getError() != null);
        assertEquals("Enter the vehicle and ticket numbers", vehicle.getError().toString());

        ((EditText) arrived.findViewById(R.id.edt_ticket_num)).setText("T-77");
        driver.click(arrived.findViewById(R.id.btn_req_veh));
        driver.await("the arrival", () -> !arrived.isShowing());
        // Although T2 was typed as the scheduled stand, the vehicle is recorded at T1, the
        // logged-in stand.
        assertEquals("T1", driver.officeVehicle(505).get("Stand"));
        assertEquals("ATLOCATION", driver.officeVehicle(505).get("Status"));
    }

    @Test
    public void testModeReplaysTheRecordedPositions() throws Exception {
        // Test mode reads positions from this file under external storage, so it is written before
        // login.
        File recorded = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StandStarter/", "enroute_lat_lon.json");
        recorded.getParentFile().mkdirs();
        Files.write(recorded.toPath(), ("{\"VehiclesData\":[{\"Direction\":\"10\",\"VehLatitude\":\"33.9500\",\"VehLongitude\":\"-118.4025\"},"
                + "{\"Direction\":\"20\",\"VehLatitude\":\"33.9470\",\"VehLongitude\":\"-118.4025\"}]}").getBytes(StandardCharsets.UTF_8));
        // Employee 1002 logs in with test mode on.
        main = driver.login("1002", "4321");
        assertTrue(Common.employee.isTestMode());
        // After 100 ms, the first recorded point is applied to TX-103. After 3 more seconds, the
        // second point goes to TX-104 with its direction, and its ETA is recomputed from that
        // position.
        driver.advance(100);
        assertEquals(33.95, listed("TX-103").getVehLatitude(), 1e-9);
        driver.advance(3000);
        assertEquals(33.947, listed("TX-104").getVehLatitude(), 1e-9);
        assertEquals("20", listed("TX-104").getDirection());
        assertEquals(Common.getDurationForETA(33.947, -118.4025, 33.9452, -118.4025), (int) listed("TX-104").getETA());
    }

    /** Finds the first view of a type under a root. */
    interface ViewGroupFinder {
        View root();

        /**
         * Breadth-first search from the root: the shallowest match wins, and at the same depth
         * earlier children come before later ones; it returns null if nothing matches.
         */
        default View find(Class<?> type) {
            java.util.ArrayDeque<View> queue = new java.util.ArrayDeque<>();
            queue.add(root());
            while (!queue.isEmpty()) {
                View v = queue.poll();
                if (type.isInstance(v)) return v;
                if (v instanceof android.view.ViewGroup)
                    for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) queue.add(((android.view.ViewGroup) v).getChildAt(i));
            }
            return null;
        }
    }
}
