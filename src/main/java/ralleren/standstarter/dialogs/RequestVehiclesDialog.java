/*
 * Lets the employee request a number of vehicles for the current stand, with optional special
 * filters for vehicle type, driver language and company. The three spinners are filled from Common
 * lists. The special-request button toggles isSpecialRequest and shows or hides the filter panel.
 * The request button hides itself, builds the parameters, posts them under
 * POST_STAND_CREATE_ON_DEMAND_REQUESTS and hides the dialog's window without destroying it.
 * callbackResponseReceived then either dismisses the dialog or shows the window again with the
 * button restored and an error on the count field. The dialog is not cancelable, so it closes only
 * through the close button or a successful reply.
 */
package ralleren.standstarter.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

public class RequestVehiclesDialog extends DialogFragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {


    public static String TAG = "RequestVehiclesDialog";

    //global view variables
    EditText edt_req_veh;
    Button btn_req_veh, btn_special_request;
    /**
     * The toggle state decides both whether the filter panel is visible and whether filter
     * parameters are sent; toString on it sends "true".
     */
    Boolean isSpecialRequest = false;

    LinearLayout ll_special_request;
    RelativeLayout btn_close_dialog;

    //spinners
    Spinner vehicleTypeSpinner;
    Spinner languagesSpinner;
    Spinner companiesSpinner;

    //adapter
    ArrayAdapter<String> languagesAdapter;
    ArrayAdapter<String> vehicleTypeAdapter;
    ArrayAdapter<String> companiesAdapter;

    //globals
    HttpVolleyRequests mhttpRequest;

    public RequestVehiclesDialog() {
    }

    /**
     * @param args
     * @return A new instance of this dialog
     */
    public static RequestVehiclesDialog newInstance(Bundle args) {
        RequestVehiclesDialog dialog = new RequestVehiclesDialog();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.dialog_request_vehicles, container, false);
        // The dialog is both listener and exception handler for this helper, so replies come back
        // to callbackResponseReceived.
        mhttpRequest = new HttpVolleyRequests(getContext(), this, this);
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

        initializeUXVariables(view);
        //adjusting soft input mode
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * Shows the window again after it was hidden when a request was posted.
     */
    public void showHiddenDialog() {
        getDialog().show();
    }

    private void initializeUXVariables(View view) {

        edt_req_veh = view.findViewById(R.id.edt_req_veh);
        edt_req_veh.setSelection(edt_req_veh.getText().length()); //shows the cursor at the end of the text
        btn_req_veh = view.findViewById(R.id.btn_req_veh);
        btn_special_request = view.findViewById(R.id.btn_special_request);

        btn_req_veh.setOnClickListener(this);
        btn_special_request.setOnClickListener(this);

        vehicleTypeSpinner = view.findViewById(R.id.spinner_vehicle_type);
        // Each spinner uses the platform's simple item and dropdown layouts and takes its entries
        // from the matching Common list as it is when the view is built.
        vehicleTypeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Common.vehicleTypes);
        vehicleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(vehicleTypeAdapter);

        languagesSpinner = view.findViewById(R.id.spinner_driver_language);
        languagesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Common.languageList);
        languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languagesSpinner.setAdapter(languagesAdapter);

        //showing list of companies
        companiesSpinner = view.findViewById(R.id.spinner_vehicle_company);
        companiesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Common.companiesList);
        companiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companiesSpinner.setAdapter(companiesAdapter);

        btn_close_dialog = view.findViewById(R.id.btn_close_dialog);
        btn_close_dialog.setOnClickListener(this);

        ll_special_request = view.findViewById(R.id.ll_special_request);
        // The flag starts false, so a newly built view hides the panel; if the view is rebuilt
        // while the flag is true, the panel stays visible to match.
        if (!isSpecialRequest) {
            ll_special_request.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_close_dialog) {
            dismiss();
        } else if (view.getId() == R.id.btn_special_request) {
            //toggles the special request options
            if (!isSpecialRequest) {
                isSpecialRequest = true;
                ll_special_request.setVisibility(View.VISIBLE);
                btn_special_request.setBackgroundResource(R.drawable.button_red);
            } else if (isSpecialRequest == true) {
                isSpecialRequest = false;
                ll_special_request.setVisibility(View.GONE);
                btn_special_request.setBackgroundResource(R.drawable.button_default);
            }

        } else if (view.getId() == R.id.btn_req_veh) {

            try {
                //initializing variables to store request properties
                btn_req_veh.setVisibility(View.GONE);
                Map<String, String> params = new HashMap<String, String>();

                //special request properties
                final String vehicleType = vehicleTypeSpinner.getSelectedItem().toString();
                final String vehicleLang = languagesSpinner.getSelectedItem().toString();
                final String vehicleCompany = companiesSpinner.getSelectedItem().toString();


                // Filters apply only when special mode is on and at least one spinner is not "Any"
                // (case ignored). For example, type "Any", language "French" and company "Any"
                // send vehicletype "", lang "French" and company "". With all three set to "Any",
                // the request is treated as normal and iCreatedByUserID is sent instead.
                if (isSpecialRequest && (!vehicleType.equalsIgnoreCase("Any")
                        || !vehicleLang.equalsIgnoreCase("Any") || !vehicleCompany.equalsIgnoreCase("Any"))) {

                    //"Any" is sent as an empty value
                    String vehicleTypeForSP = null;
                    if (vehicleType.equalsIgnoreCase("Any")) {
                        vehicleTypeForSP = "";
                    } else {
                        vehicleTypeForSP = vehicleType;
                    }

                    String vehicleLangForSp = null;
                    if (vehicleLang.equalsIgnoreCase("Any")) {
                        vehicleLangForSp = "";
                    } else {
                        vehicleLangForSp = vehicleLang;
                    }


                    String vehicleCompanyForSp = null;
                    if (vehicleCompany.equalsIgnoreCase("Any")) {
                        vehicleCompanyForSp = "";
                    } else {
                        vehicleCompanyForSp = vehicleCompany;
                    }


                    //adding parameters for special request
                    if (!edt_req_veh.getText().toString().equalsIgnoreCase("")) {

                        params.put("SpecialRequest", isSpecialRequest.toString());
                        params.put("vehicletype", vehicleTypeForSP);
                        params.put("lang", vehicleLangForSp);
                        params.put("company", vehicleCompanyForSp);

                    }

                } else {
                    params.put("iCreatedByUserID", Common.employee.getEmployeeID());
                }
                // The count is sent as the raw text of the field; this code does not parse or
                // range-check it.
                params.put("iNoOfVehicles", edt_req_veh.getText().toString());
                params.put("MsgTag", Common.getDateTime());
                params.put("DeviceNum", Common.getDeviceID(getContext()));
                params.put("vStandName", Common.currentStandName);


                // After posting, the window is hidden rather than dismissed, so the fragment
                // remains attached and can show itself again if the reply reports failure.
                mhttpRequest.postHttp(APICodes.POST_STAND_CREATE_ON_DEMAND_REQUESTS, params, false, 0);

                //hide dialog when user clicks on request button
                getDialog().hide();

            } catch (Exception ex) {
                callBackExceptionListener("[Exception in RequestVehiclesDialog:onClick] " + "\n[" + ex.getLocalizedMessage() + "]", "Please Try again");
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject responseBody, int isSuccess) {

        //Response Codes
        switch (apiCalled) {

            case APICodes.POST_STAND_CREATE_ON_DEMAND_REQUESTS:
                try {

                    // Any positive isSuccess counts as success and closes the dialog, whether or
                    // not filters were sent.
                    if ((isSuccess > 0)) {
                        //show toast message to confirm that request was successful at the back-end (no matter if it is a special request)
                        Toast.makeText(getContext(), responseBody.getString("responseMessage"), Toast.LENGTH_LONG).show();

                        dismiss();
                    } else {
                        // On failure the hidden window is shown again and the button restored, so
                        // the user can edit the count and retry.
                        getDialog().show();
                        btn_req_veh.setVisibility(View.VISIBLE);
                        edt_req_veh.setError(responseBody.getString("responseMessage"));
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
}
