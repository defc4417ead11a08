/*
 * Polls the server for the vehicles en route to a stand, turns each reply into shared vehicle
 * lists with an ETA per vehicle, and tells the registered child views to redraw. autoRefresh
 * starts a Timer whose task calls fetchEnroutedVehicles only while Common.isResponseReceived is
 * true, and then clears that flag. The reply arrives in callbackResponseReceived. That method
 * parses the vehicles and starts or stops the floating transfer widget depending on whether
 * transfer requests remain. It then sets each vehicle's ETA to the employee's stand and calls
 * updateAdapters on every entry of childFragments. In test mode, positions read from an asset file
 * are pushed onto the en-route vehicles in steps three seconds apart.
 */
package ralleren.standstarter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import ralleren.standstarter.activities.TransferDialog;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.classes.ResponseCode;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.services.FloatingVehicleTransferService;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnroutedandMyStandFragment extends Fragment implements CallbackResponseListener, ExceptionListener {

    /**
     * Static list of views that redraw after each fetch; they get updateAdapters(true) after a
     * parsed success and updateAdapters(false) after a failed or empty reply.
     */
    public static List<CallingMethods> childFragments = new ArrayList<>();
    /**
     * Static, so other fragments post through it; it is replaced each time onCreate runs and stays
     * null until the first instance is created.
     */
    static HttpVolleyRequests mhttpRequest;
    /**
     * Interrupted and cleared in onDestroyView along with the Timer.
     */
    private static Thread autoRefresh;
    //---------------------------------------------------
    Handler han = new Handler();
    /**
     * Index of the next replay step; step i is posted with a delay of i * 3000 ms.
     */
    private int delayForReadingFromFile = 0;
    private Runnable fetchEnroutedList = null;
    /**
     * Replaced by autoRefresh and cancelled in onDestroyView; a cancelled Timer cannot take new
     * tasks, so a fresh one is created each time.
     */
    private Timer fetchEnroutedListTimer = new Timer();

    //---------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment as both the response and the exception listener of the shared
        // request object.
        mhttpRequest = new HttpVolleyRequests(getContext(), this, this);
    }

    //-----------------------------------------------------------------------------------------------------------------------------------
    public void fetchEnroutedVehicles(final String standName) {
        // When the fragment is detached, getActivity() would be null, so a call from the Timer
        // thread does nothing.
        if (isAdded()) {
            // Called from the Timer thread, so the request is built and posted on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("StandName", standName);
                        params.put("MsgTag", Common.getDateTime());
                        params.put("DeviceNum", Common.getDeviceID(getContext()));
                        // Posts through EnrouteFragment's static request object rather than this
                        // class's own mhttpRequest.
                        EnrouteFragment.mhttpRequest.postHttp(APICodes.GET_ENROUTED_VEHICLES, params, false, 0);
                    } catch (Exception e) {
                        String exception = "[Exception in TripListFragment:postFetchTripListRequest] \n[" + e.getLocalizedMessage() + "]";
                        callBackExceptionListener(exception, "Data fetch failed");
                        e.printStackTrace();

                        // If building or posting the request throws, the children are still told
                        // to redraw, without the success colouring.
                        for (int j = 0; j < childFragments.size(); j++) {
                            childFragments.get(j).updateAdapters(false);
                        }
                    }
                }
            });
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void callbackResponseReceived(final int apiCalled, final JSONObject jsonResponse, final int isSuccess) {
        try {
            // Nothing is done without a logged-in employee, because the ETAs below need the
            // employee's stand coordinates.
            if (Common.employee != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (apiCalled == APICodes.GET_ENROUTED_VEHICLES) {

                            if (isSuccess > 0) {
                                // Vehicle.fromJson parses the reply; the loop below reads the
                                // parsed vehicles from Common.enroutedVehicles.
                                Vehicle.fromJson(jsonResponse);

                                //handle vehicle transfer request---------------------------------------------------------------------------------------------
                                //check transfer list if empty then stop floating widget and dialog but only if API call was successfully received
                                String locations = "";
                                // An empty transfer list closes the transfer dialog if it is open
                                // and stops the floating widget service.
                                if (Common.transferRequestedVehicles.isEmpty()) {
                                    //dismiss if still active
                                    if (TransferDialog.active)
                                        TransferDialog.transferDialog.finish();
                                    //stop floating widget
                                    getActivity().stopService(new Intent(getActivity(), FloatingVehicleTransferService.class));
                                } else {
                                    // With transfers pending, the widget, the dialog list and the
                                    // counter are refreshed only while the app is in the
                                    // foreground.
                                    if (Common.isAppOnFront) {
                                        //show if it was already closed
                                        showChatHead(getActivity());
                                        //update adapter in case it was active
                                        if (TransferDialog.active)
                                            TransferDialog.transferAdapter.notifyDataSetChanged();
                                        //update transfer counter
                                        if (FloatingVehicleTransferService.tv_counter != null)
                                            FloatingVehicleTransferService.tv_counter.setText(Common.transferRequestedVehicles.size() + "");
                                    }
                                }
                                //----------------------------------------------------------------------------------------------------------------------------
                                if (Common.enroutedVehicles.size() > 0) {
                                    // Builds "lat,lon|" for each vehicle; for example, two
                                    // vehicles give "55.1,12.2|55.3,12.4|".
                                    for (Vehicle vehicle : Common.enroutedVehicles) {
                                        locations = locations + vehicle.getVehLatitude() + "," + vehicle.getVehLongitude() + "|";
                                        // The ETA runs from the vehicle's current position to the
                                        // employee's stand position.
                                        vehicle.setETA(Common.getDurationForETA(vehicle.getVehLatitude(),
                                                vehicle.getVehLongitude(), Common.employee.getStandLatitude(), Common.employee.getStandLongitude()));
                                    }
                                }
                                for (int i = 0; i < childFragments.size(); i++) {
                                    childFragments.get(i).updateAdapters(true);
                                }
                                //prepare the vehicle -- Only for testing Purpose
                                if (Common.employee.isTestMode())
                                    prepareVehicles();
                            } else {
                                try {
                                    // Only ResponseCode -4 empties the enrouted, my-stand and
                                    // displayed lists; other failure codes keep the previous
                                    // data. If ResponseCode is missing, getInt throws and children
                                    // are not refreshed.
                                    if (jsonResponse.getInt("ResponseCode") == ResponseCode.NORECORDFOUND) {
                                        Common.enroutedVehicles.clear();
                                        Common.myStandVehicles.clear();
                                        Common.vehicleListToDisplay.clear();
                                        // Besides the children, the EnrouteListFragment adapter is
                                        // told directly that its lists were emptied.
                                        EnrouteListFragment.getAdapter().notifyDataSetChanged();
                                    }
                                    for (int i = 0; i < childFragments.size(); i++) {
                                        childFragments.get(i).updateAdapters(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showChatHead(Context context) {
        // Up to API 22 the overlay permission is granted at install, so the service starts at
        // once. On newer versions it starts only if Settings.canDrawOverlays is true; otherwise
        // nothing happens.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Pre-Marshmallow
            context.startService(new Intent(context, FloatingVehicleTransferService.class));
        } else {
            // Marshmallow+
            if (Settings.canDrawOverlays(context)) {
                // Can draw overlays, proceed
                context.startService(new Intent(context, FloatingVehicleTransferService.class));
            }
        }
    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        new LocalExceptions().LogException(getContext(), null, exception, displayMessage);
    }

    /**
     * Callback contract for the child views that show vehicle lists; the flag passed to
     * updateAdapters is true only after a successful parse.
     */
    public interface CallingMethods {
        void updateAdapters(boolean changeTextColor);

        void etaCalculated();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the refresh work when the view goes, so no more fetches are posted for a detached
        // fragment.
        if (autoRefresh != null) {
            autoRefresh.interrupt();
            autoRefresh = null;
        }
        if (fetchEnroutedListTimer != null) {
            fetchEnroutedListTimer.cancel();
            fetchEnroutedListTimer = null;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------
    public void autoRefresh() {
        try {
            // The previous Timer is cancelled and purged first, so repeated calls never leave two
            // polling loops running.
            if (fetchEnroutedListTimer != null) {
                fetchEnroutedListTimer.cancel();
                fetchEnroutedListTimer.purge();
                fetchEnroutedListTimer = null;
            }
            fetchEnroutedListTimer = new Timer();
            // First run is immediate; the period is the setting in seconds times 1000, so 15 gives
            // 15000 ms. A period of zero or less makes schedule throw, which is caught below.
            fetchEnroutedListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // only request again once the previous response has arrived
                    if (Common.isResponseReceived) {
                        // Uses the stand currently selected, or the employee's own stand when none
                        // is set.
                        fetchEnroutedVehicles(Common.currentStandName.isEmpty() ? Common.employee.getStandName() : Common.currentStandName);
                        // The flag is cleared right after the fetch is queued, so the next ticks
                        // skip until it is set true again.
                        Common.isResponseReceived = false;
                    }
                }
            }, 0L, Common.generalSettings.getSTAND_LGS_QueueRefreshTimer() * 1000);
        } catch (Exception e) {
            callBackExceptionListener("[Exception in EnroutedandMyStandFragment:autoRefresh] \n[" + e.getLocalizedMessage() + "]", "Auto refresh failed");
            e.printStackTrace();
        }
    }

    //------------Only for testing Purpose--------------
    public void prepareVehicles() {
        // Test-mode data: the asset's "VehiclesData" array holds one position per replay step.
        final JSONObject object = Common.loadJSONFromAsset("enroute_lat_lon.json");
        try {
            JSONArray array = object.getJSONArray("VehiclesData");
            traversingFile(array);
        } catch (Exception e) {
            callBackExceptionListener("[Exception in EnroutedandMyStandFragment:prepareVehicles] \n[" + e.getLocalizedMessage() + "]", "Data could not be processed");
            e.printStackTrace();
        }
    }

    /**
     * Posts one step for each array entry at 0, 3000, 6000 ms and so on; each step writes that
     * entry's direction and coordinates into every en-route vehicle, recomputes its ETA and
     * redraws the children.
     */
    private void traversingFile(final JSONArray jsonArray) {
        try {
            delayForReadingFromFile = 0;
            // Drops steps still pending from an earlier call, so each new call restarts the replay
            // instead of overlapping it.
            han.removeCallbacksAndMessages(null);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject object2 = jsonArray.getJSONObject(i);

                han.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Common.employee != null) {
                            String locations = "";
                            for (Vehicle vehicle : Common.enroutedVehicles) {
                                try {

                                    vehicle.setDirection(object2.getString("Direction"));
                                    vehicle.setVehLatitude(Double.valueOf(object2.getString("VehLatitude")));
                                    vehicle.setVehLongitude(Double.valueOf(object2.getString("VehLongitude")));
                                    locations = locations + vehicle.getVehLatitude() + "," + vehicle.getVehLongitude() + "|";
                                    vehicle.setETA(Common.getDurationForETA(vehicle.getVehLatitude(),
                                            vehicle.getVehLongitude(), Common.employee.getStandLatitude(), Common.employee.getStandLongitude()));
                                } catch (Exception e) {
                                    String exception = "[Exception in EnroutedandMyStandFragment:traversingFile] \n[" + e.getLocalizedMessage() + "]";
                                    callBackExceptionListener(exception, "Traversing from File failed");
                                    e.printStackTrace();
                                }
                            }
                            for (int j = 0; j < childFragments.size(); j++) {
                                childFragments.get(j).updateAdapters(true);
                            }
                        }
                        // The step reads the counter when it runs, not when it was posted; when it
                        // equals the last index, the whole array is scheduled again.
                        if (delayForReadingFromFile == jsonArray.length() - 1) {
                            traversingFile(jsonArray);
                        }
                    }
                }, delayForReadingFromFile * 3000);
                delayForReadingFromFile++;
            }
        } catch (Exception e) {
            callBackExceptionListener("[Exception in EnroutedandMyStandFragment:traversingFile] \n[" + e.getLocalizedMessage() + "]", "Traversing from File failed");
            e.printStackTrace();
        }
    }

    /**
     * Forwards an ETA-ready notice to every registered child view.
     */
    private void ETACalculated() {
        for (int j = 0; j < childFragments.size(); j++) {
            childFragments.get(j).etaCalculated();
        }
    }
}
