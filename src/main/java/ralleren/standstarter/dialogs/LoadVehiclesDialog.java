/*
 * Lets the employee send vehicles out of the current stand in one of three ways: every vehicle at
 * their stand, every listed vehicle, or the top N listed vehicles. onClick checks the chosen
 * option against the Common vehicle lists. It then calls sendTripUpdateRequest with a service code
 * and a count; that method posts stored GPS values and stand details under
 * POST_UPDATE_TRIP_IN_OUT_STATE and swaps the option rows for a progress spinner.
 * callbackResponseReceived either refreshes the parent EnrouteFragment and dismisses, or restores
 * the rows. The helper field is static, so all instances share whichever helper onCreateView built
 * last, with that instance as its listeners.
 */
package ralleren.standstarter.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.fragments.EnrouteFragment;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoadVehiclesDialog extends DialogFragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {


    public static String TAG = "LoadVehiclesDialog";

    //global view variables
    Button btn_load_numbers, btn_stand_vehicles, btn_all_vehicles;
    EditText edt_out_veh;
    /**
     * Holds the last value parsed from the count field, or 0 when the field is empty or cannot be
     * parsed; the load button and onClick both read it.
     */
    int number = 0;

    ProgressBar progress_circular;
    LinearLayout ll_third, ll_fourth;
    RelativeLayout btn_close_dialog;

    //globals
    static HttpVolleyRequests mhttpRequest;

    public LoadVehiclesDialog() {
    }

    /**
     * @param args
     * @return A new instance of this dialog
     */
    public static LoadVehiclesDialog newInstance(Bundle args) {
        LoadVehiclesDialog dialog = new LoadVehiclesDialog();
        if (args != null) {
            dialog.setArguments(args);
        }
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
    }

    /**
     * Shows the dialog's window again; getDialog() must be non-null here, which holds only while
     * the fragment is showing as a dialog.
     */
    public void showHiddenDialog() {
        getDialog().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.dialog_out_selection, container, false);
        mhttpRequest = new HttpVolleyRequests(getContext(), this, this);
        // The dialog is not cancelable, so back presses and taps outside it do nothing; it closes
        // only through the close button or a successful reply.
        setCancelable(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Views are wired first; the soft keyboard is then requested so the user can type a count
        // straight away.
        initializeUXVariables(view);

        //adjusting soft input mode
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }


    private void initializeUXVariables(final View view) {

        edt_out_veh = view.findViewById(R.id.edt_out_veh);
        edt_out_veh.setSelection(edt_out_veh.getText().length()); //shows the cursor at the end of the text
        // The watcher refers to btn_load_numbers, which is assigned further down; this works
        // because the watcher fires only on later edits, by which time the button is set.
        edt_out_veh.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                //enable loading only for a positive number
                try {
                    // Examples: "12" parses to 12 and enables the button; "0" or "-3" disables it;
                    // "", "abc" or a value beyond int range throws NumberFormatException, which
                    // resets number to 0 and disables the button.
                    number = Integer.parseInt(s.toString());
                    if (number > 0) {
                        btn_load_numbers.setEnabled(true);
                    } else {
                        btn_load_numbers.setEnabled(false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    number = 0; //resetting number
                    btn_load_numbers.setEnabled(false);
                }
            }
        } );

        btn_load_numbers = view.findViewById(R.id.btn_load_numbers);
        btn_load_numbers.setOnClickListener(this);
        btn_stand_vehicles = view.findViewById(R.id.btn_stand_vehicles);
        btn_stand_vehicles.setOnClickListener(this);
        btn_all_vehicles = view.findViewById(R.id.btn_all_vehicles);
        btn_all_vehicles.setOnClickListener(this);


        ll_third = view.findViewById(R.id.ll_third);
        ll_fourth = view.findViewById(R.id.ll_fourth);
        progress_circular = view.findViewById(R.id.progress_circular);

        btn_close_dialog = view.findViewById(R.id.btn_close_dialog);
        btn_close_dialog.setOnClickListener(this);


    }


    @Override
    public void onClick(View view) {

        // This check is not chained to the ones below, but a close click matches none of them, so
        // only dismiss runs.
        if (view.getId() == R.id.btn_close_dialog) {
            dismiss();
        }

        if (view.getId() == R.id.btn_stand_vehicles) {

            // Stand option: sent with service code -2 and TopLoad -1, and only when at least one
            // vehicle is at this stand.
            if (Common.myStandVehicles.size() > 0) {
                sendTripUpdateRequest(-2, -1);
            } else {
                Toast.makeText(getContext(), "No vehicle present at your stand.", Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.btn_all_vehicles) {

            if (Common.vehicleListToDisplay.size() > 0) {
                // All-vehicles option uses code -3, again with TopLoad -1.
                sendTripUpdateRequest(-3, -1);
            } else {
                Toast.makeText(getContext(), "No vehicle available at your stand.", Toast.LENGTH_LONG).show();
            }

        } else if (view.getId() == R.id.btn_load_numbers) {

            // The count must fall between 1 and the number of listed vehicles; for example, with 5
            // vehicles listed, 6 is rejected with a toast. The enabled state of the button only
            // guarantees the count is positive.
            if (number > 0 && number <= Common.vehicleListToDisplay.size()) {
                sendTripUpdateRequest(-4, number);
            } else {
                Toast.makeText(getContext(), "Please enter a valid number of vehicles.", Toast.LENGTH_LONG).show();
            }

        }
    }

    public void sendTripUpdateRequest(int iServiceId, int topLoads) {

        // If no helper exists yet, the method does nothing and the option rows stay visible.
        if (mhttpRequest != null) {
            // Coordinates default to 0.0 when nothing has been stored, and are sent as decimal
            // strings such as "0.0".
            String gpsLatVal = Double.toString(AppSharedPreferences.getDouble(getContext(), "GPSLAT", 0.0));
            String gpsLongVal = Double.toString(AppSharedPreferences.getDouble(getContext(), "GPSLONG", 0.0));
            String gpsAddressVal = Double.toString(AppSharedPreferences.getDouble(getContext(), "GPSADDRESS", 0.0));

            Map<String, String> params = new HashMap<String, String>();
            params.put("Location", gpsAddressVal);
            params.put("StandName", Common.currentStandName);
            params.put("UserID", Common.employee.getEmployeeID());
            params.put("Longitude", gpsLongVal);
            params.put("Latitude", gpsLatVal);
            params.put("Action", "false");
            //special trip param
            params.put("iServiceID", String.valueOf(iServiceId)); //converting to string
            params.put("TopLoad", String.valueOf(topLoads)); //converting to string
            params.put("DeviceNum", Common.getDeviceID(getContext()));
            params.put("MsgTag", Common.getDateTime());

            // The request code must match the case in callbackResponseReceived.
            mhttpRequest.postHttp(APICodes.POST_UPDATE_TRIP_IN_OUT_STATE, params, false, AppConstants.RETRY_COUNT);

            // The spinner replaces the option rows until a reply arrives, which stops the user
            // from starting a second request; only the failure branch brings the rows back.
            progress_circular.setVisibility(View.VISIBLE);
            ll_third.setVisibility(View.GONE);
            ll_fourth.setVisibility(View.GONE);
        }
    }


    /******************************** Start of Callback/Exception Listeners ***********************************************/
    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject responseBody, int isSuccess) {

        //Response Codes
        switch (apiCalled) {


            case APICodes.POST_UPDATE_TRIP_IN_OUT_STATE:
                try {

                    // Any positive value is treated as success.
                    if ((isSuccess > 0)) {

                        //show toast message to confirm that request was successful at the back-end
                        Toast.makeText(getContext(), responseBody.getString("responseMessage"), Toast.LENGTH_LONG).show();

                        //refresh the enrouted vehicles of the parent fragment
                        EnrouteFragment enroute_fragment = (EnrouteFragment) getParentFragment();
                        // The parent fragment must be an EnrouteFragment; a different type or a
                        // missing parent throws, and the catch below reports it. Refreshing before
                        // dismissing means the list behind the dialog is updated as it closes.
                        enroute_fragment.fetchEnroutedVehicles(Common.currentStandName);
                        dismiss();
                    } else {
                        // Failure restores the option rows and hides the spinner, so the user can
                        // choose again.
                        progress_circular.setVisibility(View.GONE);
                        ll_third.setVisibility(View.VISIBLE);
                        ll_fourth.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), responseBody.getString("responseMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    callBackExceptionListener("[Exception in RequestVehiclesDialog:callbackResponseReceived] " + "\n[" + ex.getLocalizedMessage() + "]", "Unable to process information");
                    ex.printStackTrace();
                }
        }

    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        // Errors are passed to LocalExceptions with the hosting activity, which is null if the
        // fragment has already been detached.
        new LocalExceptions().LogException(getActivity(), null, exception, displayMessage);
    }


    /******************************** End of Callback/Exception Listeners ***********************************************/
}
