/*
 * Tests vehicle transfer requests: the floating counter service and the TransferDialog opened from
 * it, where requests are accepted or rejected. @Before marks vehicles 501 and 503 as transfer
 * requests on the desk and waits until the service runs and its static counter view exists.
 * Results are checked in three places: the counter text, the Common lists, and the vehicles'
 * records on the desk. Helpers find a dialog row by vehicle number and its checkbox.
 */
package ralleren.standstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.activities.TransferDialog;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.services.FloatingVehicleTransferService;

/** Transfer requests, the floating counter and TransferDialog. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends LoggedInTest {

    @Before
    public void requestTransfers() throws Exception {
        // 501 shows as TX-101, requested to T2, and 503 as TX-103, requested to TB, so the counter
        // starts at 2.
        driver.desk("vehicle", "ServiceID", 501, "TransferStatus", "TR", "RequestedStand", "T2", "TransferColor", "PURPLE");
        driver.desk("vehicle", "ServiceID", 503, "TransferStatus", "TR", "RequestedStand", "TB", "TransferColor", "PURPLE");
        driver.await("the floating counter", () -> driver.service(FloatingVehicleTransferService.class) != null
                && FloatingVehicleTransferService.tv_counter != null);
    }

    View floatingView() {
        // The tapped target is the counter's parent view; a first tap opens the dialog and a
        // second one closes it.
        return (View) FloatingVehicleTransferService.tv_counter.getParent();
    }

    View transferRow(TransferDialog dialog, String vehicleNo) {
        // Returns null when no row shows that vehicle, which the tests use to assert that a row
        // has been removed.
        return driver.row(dialog, R.id.transfer_trip_recyclerview, R.id.tv_veh_num, vehicleNo);
    }

    CheckBox checkBox(TransferDialog dialog, String vehicleNo) {
        return transferRow(dialog, vehicleNo).findViewById(R.id.checkBox);
    }

    @Test
    public void requestsAreAcceptedOrRejectedUntilNoneAreLeft() {
        List<ShadowMediaPlayer> dings = new ArrayList<>();
        // Every MediaPlayer created is recorded, so dings can be counted and the player's final
        // state checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> dings.add(shadow));
        assertEquals("2", FloatingVehicleTransferService.tv_counter.getText().toString());
        assertTrue(floatingView().isAttachedToWindow());

        driver.click(floatingView());
        TransferDialog dialog = driver.top(TransferDialog.class);
        // The requested stand is shown as Req:, a line break, then the stand.
        assertEquals("Req:\nTB", ((TextView) transferRow(dialog, "TX-103").findViewById(R.id.tv_req_stand)).getText().toString());
        assertEquals("At Stand", ((TextView) transferRow(dialog, "TX-101").findViewById(R.id.tv_veh_state)).getText().toString());

        // Tick TX-101, select all, then untick TX-101: only TX-103 is rejected.
        driver.click(checkBox(dialog, "TX-101"));
        driver.click(dialog, R.id.chk_select_all);
        driver.click(checkBox(dialog, "TX-101"));
        driver.click(dialog, R.id.btn_reject);
        // Rejecting TX-103 drops the counter from 2 to 1 and removes its row.
        assertEquals("1", FloatingVehicleTransferService.tv_counter.getText().toString());
        assertNull(transferRow(dialog, "TX-103"));
        // The new count dings once, and the player is released when it has played.
        driver.advance(600);
        assertEquals(1, dings.size());
        assertEquals(ShadowMediaPlayer.State.END, dings.get(0).getState());
        // The rejection clears TransferStatus on the desk and leaves the vehicle at T1, and the
        // local enroute copy also shows an empty status.
        driver.await("the rejection", () -> "".equals(driver.officeVehicle(503).get("TransferStatus")));
        assertEquals("T1", driver.officeVehicle(503).get("Stand"));
        assertTrue(Common.enroutedVehicles.stream().anyMatch(v -> v.getServiceID() == 503 && v.getTransferStatus().isEmpty()));

        // Requested again, TX-103 comes back unticked, and accepting TX-101 leaves it alone.
        driver.desk("vehicle", "ServiceID", 503, "TransferStatus", "TR", "RequestedStand", "TB");
        driver.await("the new request", () -> transferRow(dialog, "TX-103") != null);
        assertFalse(checkBox(dialog, "TX-103").isChecked());
        driver.click(checkBox(dialog, "TX-101"));
        driver.click(dialog, R.id.btn_accept);
        // The counter stays at 1 because TX-103 is pending again while TX-101 is accepted.
        assertEquals("1", FloatingVehicleTransferService.tv_counter.getText().toString());
        driver.await("the transfer", () -> "T2".equals(driver.officeVehicle(501).get("Stand")));

        // Accepting the last request empties the list, closes the dialog and stops the counter
        // service.
        driver.click(checkBox(dialog, "TX-103"));
        driver.click(dialog, R.id.btn_accept);
        assertTrue(Common.transferRequestedVehicles.isEmpty());
        driver.await("the second transfer", () -> "TB".equals(driver.officeVehicle(503).get("Stand")));
        assertTrue(dialog.isDestroyed());
        assertNull(driver.service(FloatingVehicleTransferService.class));
    }

    @Test
    public void nothingSelectedWarnsAndASecondTapCloses() {
        driver.click(floatingView());
        TransferDialog dialog = driver.top(TransferDialog.class);
        // Accepting with nothing ticked only warns; both requests stay.
        driver.click(dialog, R.id.btn_accept);
        assertTrue(driver.screen().contains("Please select at least one trip!"));
        assertEquals(2, Common.transferRequestedVehicles.size());

        // Select all, then unselect all: nothing is selected again.
        driver.click(dialog, R.id.chk_select_all);
        assertTrue(((CheckBox) transferRow(dialog, "TX-101").findViewById(R.id.checkBox)).isChecked());
        // A second tap on select all unticks every row, so the reject that follows changes
        // nothing.
        driver.click(dialog, R.id.chk_select_all);
        driver.click(dialog, R.id.btn_reject);
        assertEquals(2, Common.transferRequestedVehicles.size());

        // A second tap on the counter closes the dialog and leaves main on top.
        driver.click(floatingView());
        assertTrue(dialog.isDestroyed());
        assertTrue(driver.top() == main);
    }

    @Test
    public void theCounterStopsWhenTheFeedHasNoRequestLeft() {
        // When the feed clears both statuses, the service stops by itself and the list empties
        // without the dialog ever being opened.
        driver.desk("vehicle", "ServiceID", 501, "TransferStatus", "");
        driver.desk("vehicle", "ServiceID", 503, "TransferStatus", "");
        driver.await("the counter to stop", () -> driver.service(FloatingVehicleTransferService.class) == null);
        assertTrue(Common.transferRequestedVehicles.isEmpty());
    }
}
