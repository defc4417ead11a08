/*
 * Shows the pending stand-transfer requests from Common.transferRequestedVehicles as a
 * dialog-styled screen. The user picks vehicles by service ID into transferResponseList, which is
 * also handed to TransferAdapter, and then accepts or rejects them. Each chosen ID is posted to
 * the server, and the matching vehicle is dropped from the request list. Accepted vehicles also
 * leave the enroute or my-stand list, while rejected ones are put back there with an empty
 * transfer status. Static fields (active, transferDialog, transferAdapter) let MainActivity and
 * the vehicle updates below reach the open instance. When no requests remain, the screen finishes
 * and stops the floating transfer service.
 */
package ralleren.standstarter.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import ralleren.standstarter.R;
import ralleren.standstarter.adapter.TransferAdapter;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.GridSpacingItemDecoration;
import ralleren.standstarter.fragments.EnroutedandMyStandFragment;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.services.FloatingVehicleTransferService;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import org.json.JSONObject;

public class TransferDialog extends Activity implements View.OnClickListener, CallbackResponseListener, ExceptionListener {
    CheckBox chk_select_all;
    private RecyclerView recyclerView;

    /**
     * Service IDs as strings of the vehicles currently ticked. The adapter gets the same list, and
     * both accept and reject work on it.
     */
    private List<String> transferResponseList = new ArrayList<>();
    public static TransferAdapter transferAdapter;
    View top;
    Button btn_accept, btn_reject;
    RelativeLayout btn_close_dialog;
    /**
     * Points at the latest created instance, so MainActivity can finish it at logout while active
     * is true.
     */
    public static Activity transferDialog;

    CoordinatorLayout transfer_view_coordinator_layout;
    /**
     * True only between onResume and onPause.
     */
    public static boolean active = false;
    HttpVolleyRequests mhttpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_transfer);

        // This activity serves as context and as both listeners. Its callback methods are empty,
        // so responses to the approve posts are not acted on here.
        mhttpRequest = new HttpVolleyRequests(this, this, this);
        chk_select_all = (CheckBox) findViewById(R.id.chk_select_all);

        btn_close_dialog = (RelativeLayout) findViewById(R.id.btn_close_dialog);
        btn_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        transfer_view_coordinator_layout = (CoordinatorLayout) findViewById(R.id.transfer_view_coordinator_layout);

        chk_select_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                          // Checking selects every requested vehicle's ID
                                                          // once, single picks included; unchecking clears
                                                          // the whole selection.
                                                          if (isChecked) {
                                                              TransferDialog.this.transferResponseList.clear();
                                                              for (Vehicle vehicle : Common.transferRequestedVehicles) {
                                                                  TransferDialog.this.transferResponseList.add(vehicle.getServiceID().toString());
                                                              }
                                                          } else {
                                                              TransferDialog.this.transferResponseList.clear();
                                                          }
                                                          // Redraws every row so the ticks match the new
                                                          // selection.
                                                          transferAdapter.notifyDataSetChanged();
                                                      }
                                                  }
        );

        btn_accept = (Button) findViewById(R.id.btn_accept);
        btn_reject = (Button) findViewById(R.id.btn_reject);
        top = findViewById(R.id.dialog_top);

        btn_accept.setOnClickListener(this);
        btn_reject.setOnClickListener(this);
        top.setOnClickListener(this);

        transferDialog = this;

        recyclerView = (RecyclerView) findViewById(R.id.transfer_trip_recyclerview);
        // The adapter shares the global request list and this screen's selection list and is not
        // given a copy.
        transferAdapter = new TransferAdapter(TransferDialog.this, Common.transferRequestedVehicles, transferResponseList);
        // One column with 5 dp spacing, with the spacing flag set to true.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, Common.dpToPx(TransferDialog.this, 5), true));
        // Adds, removes, moves and changes all animate over 400 ms with a scale effect. The
        // overshoot tension is 2.
        recyclerView.setItemAnimator(new ScaleInAnimator(new AnticipateOvershootInterpolator(2)));
        recyclerView.getItemAnimator().setAddDuration(400);
        recyclerView.getItemAnimator().setRemoveDuration(400);
        recyclerView.getItemAnimator().setMoveDuration(400);
        recyclerView.getItemAnimator().setChangeDuration(400);
        recyclerView.setAdapter(transferAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        transferAdapter = null;
        active = false;
        // Only clears the static pointer if it still refers to this instance, so a newer instance
        // created before this one is destroyed keeps its reference.
        if (transferDialog == this)
            transferDialog = null;
    }

    @Override
    public void onClick(View view) {
        // Taps on the top area are accepted and ignored.
        if (view == top) {
        } else if (view == btn_accept) {
            // Accept and reject both require at least one ticked trip. Otherwise, a short snackbar
            // asks for a selection and nothing is sent.
            if (!transferResponseList.isEmpty()) {
                sendAcceptOrRejectToAPI("A");
            } else {
                Common.createSnackBar(transfer_view_coordinator_layout, "Please select at least one trip!", "DISMISS", Snackbar.LENGTH_SHORT, true);
            }
        } else if (view == btn_reject) {
            if (!transferResponseList.isEmpty()) {
                sendAcceptOrRejectToAPI("R");
            } else {
                Common.createSnackBar(transfer_view_coordinator_layout, "Please select at least one trip!", "DISMISS", Snackbar.LENGTH_SHORT, true);
            }
        }
    }

    private void sendAcceptOrRejectToAPI(String action) {
        // One POST_STAND_TRANSFER_APPROVE request goes out for each selected ID, with "A" or "R"
        // as ApproveStatus.
        for (String id : transferResponseList) {
            Map<String, String> mParams = new HashMap<>();

            mParams.put("iServiceID", id);
            mParams.put("ApproveStatus", action);
            mParams.put("DeviceNum", Common.getDeviceID(TransferDialog.this));
            mParams.put("MsgTag", Common.getDateTime());
            mhttpRequest.postHttp(APICodes.POST_STAND_TRANSFER_APPROVE, mParams, false, AppConstants.RETRY_COUNT);
            Log.d("Stand Transfer","CHCHCHHCC");

            // Removal goes through the iterator so the list can shrink while it is being walked.
            Iterator<Vehicle> iterator = Common.transferRequestedVehicles.iterator();
            while (iterator.hasNext()) {
                Vehicle next = iterator.next();
                if (next.getServiceID().toString().equalsIgnoreCase(id)) {
                    // Every request whose service ID matches the selected ID, ignoring case, is
                    // removed.
                    iterator.remove();
                    if (transferAdapter != null) {
                        transferAdapter.notifyDataSetChanged();
                    }

                    // A vehicle is looked up in the enroute list first and then in the my-stand
                    // list. Rejecting removes and re-adds it, so it moves to the end of its list
                    // with an empty transfer status, while accepting leaves it removed.
                    if (Common.enroutedVehicles.contains(next)) {
                        Common.enroutedVehicles.remove(next);

                        if (action.equalsIgnoreCase("R")) {
                            next.setTransferStatus("");
                            Common.enroutedVehicles.add(next);
                        }
                    } else if (Common.myStandVehicles.contains(next)) {
                        Common.myStandVehicles.remove(next);

                        if (action.equalsIgnoreCase("R")) {
                            next.setTransferStatus("");
                            Common.myStandVehicles.add(next);
                        }
                    }
                    // Every registered child fragment refreshes its lists after each matched
                    // vehicle, with true passed to updateAdapters.
                    for (int i = 0; i < EnroutedandMyStandFragment.childFragments.size(); i++) {
                        EnroutedandMyStandFragment.childFragments.get(i).updateAdapters(true);
                    }
                }
            }

            // Shows the remaining request count. Example: with 3 pending requests and 1 accepted,
            // the counter reads "2".
            if (FloatingVehicleTransferService.tv_counter != null) {
                FloatingVehicleTransferService.tv_counter.setText("" + Common.transferRequestedVehicles.size());
            }
        }
        // Emptied so the next accept or reject starts with no selection.
        transferResponseList.clear();

        // Once no request is left, the screen closes and the floating transfer service is stopped.
        if (Common.transferRequestedVehicles.isEmpty()) {
            finish();
            stopService(new Intent(TransferDialog.this, FloatingVehicleTransferService.class));
        }
    }

    /**
     * Response and exception callbacks from the request helper are received but not handled in
     * this screen.
     */
    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject apiResponse, int isSuccess) {

    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {

    }
}
