/*
 * Lets the employee report a vehicle that has turned up at their stand without being scheduled.
 * Once the view is inflated, initializeUXVariables points the request button at onClick. onClick
 * reads the three text fields, adds a timestamp, the device ID and the logged-in employee's stand,
 * and posts them under POST_ARRIVED_UNSCHEDULED through the HttpVolleyRequests helper built in
 * onCreateView. The reply comes back to callbackResponseReceived, which dismisses the dialog on
 * success or keeps it open with an error on failure. Errors from either step go to
 * callBackExceptionListener. The helper exists only after onCreateView has run, so the button
 * cannot post any earlier.
 */
package ralleren.standstarter.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ArrivedUnscheduledVehicleDialog extends DialogFragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {


    public static String TAG = "RequestVehiclesDialog";

    //global view variables
    EditText edt_req_veh, edt_ticket_num, edt_schedule_stand;
    Button btn_req_veh;
    Boolean isSpecialRequest = false;

    //globals
    HttpVolleyRequests mhttpRequest;

    public ArrivedUnscheduledVehicleDialog() {
    }


    /**
     * @param args
     * @return A new instance of this dialog
     */
    public static ArrivedUnscheduledVehicleDialog newInstance(Bundle args) {
        ArrivedUnscheduledVehicleDialog dialog = new ArrivedUnscheduledVehicleDialog();
        if(args != null) {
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
        // No title bar, and the MinWidth dialog theme keeps the window from shrinking to the width
        // of its content.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.dialog_arrived_unscheduled, container, false);
        // This dialog is both the response and the exception listener, so replies come back to
        // callbackResponseReceived. Each newly created view replaces the helper.
        mhttpRequest = new HttpVolleyRequests(getContext(), this, this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        initializeUXVariables(view);
    }


    private void initializeUXVariables(View view) {

        // Every view ID must exist in dialog_arrived_unscheduled, because the next lines
        // dereference these fields right away.
        edt_req_veh = view.findViewById(R.id.edt_req_veh);
        edt_ticket_num = view.findViewById(R.id.edt_ticket_num);
        edt_schedule_stand = view.findViewById(R.id.edt_schedule_stand);
        edt_req_veh.setSelection(edt_req_veh.getText().length()); //shows the cursor at the end of the text
        btn_req_veh = view.findViewById(R.id.btn_req_veh);
        btn_req_veh.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {

        // The request button is the only view registered with this listener, so other IDs are
        // ignored.
        if(view.getId() == R.id.btn_req_veh) {

            try {
                //initializing variables
                Map<String, String> params = new HashMap<String, String>();

                // Fields are sent exactly as typed; this code posts an empty field as an empty
                // string without checking it.
                params.put("VehicleNumber", edt_req_veh.getText().toString());
                params.put("TicketNumber", edt_ticket_num.getText().toString());
                params.put("OriginalStand", edt_schedule_stand.getText().toString());
                params.put("MsgTag", Common.getDateTime());
                params.put("DeviceNum", Common.getDeviceID(getContext()));


                //using employee's stand
                params.put("NewStand", Common.employee.getStandName());

                // The request code must match the case in callbackResponseReceived, otherwise the
                // reply is ignored.
                mhttpRequest.postHttp(APICodes.POST_ARRIVED_UNSCHEDULED, params, false, 0);

            } catch (Exception ex) {
                // The first argument carries the technical detail for logging; the second is the
                // short text meant for the user.
                callBackExceptionListener("[Exception in RequestVehiclesDialog:onClick] \n" + "[" + ex.getLocalizedMessage() + "]", "Please Try again");
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject responseBody, int isSuccess) {

        //Response Codes
        switch (apiCalled) {

            case APICodes.POST_ARRIVED_UNSCHEDULED:
                try {

                    // Any positive isSuccess counts as success; zero or a negative value takes the
                    // failure branch.
                    if ((isSuccess > 0)) {
                        //show toast message to confirm that request was successful at the back-end
                        Toast.makeText(getContext(), responseBody.getString("responseMessage"), Toast.LENGTH_LONG).show();

                        dismiss();
                    } else {
                        // On failure the dialog stays open and the message is pinned to the
                        // vehicle-number field, so the user can correct it and press the button
                        // again.
                        edt_req_veh.setError(responseBody.getString("responseMessage"));
                        Toast.makeText(getContext(), responseBody.getString("responseMessage"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    callBackExceptionListener("[Exception in RequestVehiclesDialog:callbackResponseReceived] "  + "\n["+ ex.getLocalizedMessage()+ "]", "Unable to process information");
                    ex.printStackTrace();
                }
        }
    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        // Hands the hosting activity and both messages to LocalExceptions; getActivity() returns
        // null if the fragment has already been detached.
        new LocalExceptions().LogException(getActivity(), null, exception, displayMessage);
    }



}
