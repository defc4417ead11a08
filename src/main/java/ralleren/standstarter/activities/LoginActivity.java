/*
 * Android login screen that gates server access behind overlay and runtime permissions, then talks
 * to the server in a fixed chain. Each resume checks permissions and, if no handshake is stored,
 * posts a handshake. A successful handshake requests the stand list and starts the app service,
 * and the stand list fills the spinner. The login button then posts either a registration or a
 * login, chosen by the handshake state kept in Common.handShakeResponse. All replies come back
 * through callbackResponseReceived, which dispatches on the API code, while the static standArray
 * and Common fields carry state across instances of this screen.
 */
package ralleren.standstarter.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import ralleren.standstarter.R;
import ralleren.standstarter.StandStarter;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.ResponseCode;
import ralleren.standstarter.dialogs.SettingsDialog;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.Employee;
import ralleren.standstarter.models.HandShake;
import ralleren.standstarter.models.Stand;
import ralleren.standstarter.services.FloatingVehicleTransferService;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements TextToSpeech.OnInitListener, View.OnClickListener, CallbackResponseListener, ExceptionListener {

    /**
     * Static, so the loaded stands outlive this activity instance; the spinner adapter wraps this
     * same list, so filling it and calling notifyDataSetChanged is how the spinner is updated, and
     * newAddress clears it to force a reload.
     */
    public static List<Stand> standArray = new ArrayList<>();
    EditText edt_login_ID, edt_login_PIN;

    /**
     * Created in onCreate; every request goes through postHttp with an APICodes value, and
     * callbackResponseReceived dispatches replies on those same codes.
     */
    HttpVolleyRequests mhttpRequest;
    TextView lbl_logo, lbl_stands, lbl_version;
    ArrayAdapter<Stand> standAdapter;
    Spinner standSpinner;
    Button mLoginButton;
    CoordinatorLayout mCoordinatorLayout;
    /** Set when the user comes back from a permission prompt without granting it. */
    boolean permissionRefused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resizes the window for the soft keyboard and shows it on entry, so the ID and PIN fields
        // stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Runs before setContentView, so the default locale is set before the layout is inflated
        // and the shared TextToSpeech starts initialising, finishing in onInit.
        setLocaleOnAppLevel(getBaseContext().getResources().getConfiguration());
        setContentView(R.layout.activity_login);

        mhttpRequest = new HttpVolleyRequests(LoginActivity.this, LoginActivity.this, LoginActivity.this);

        // These loads run in onCreate, before onResume can post the first handshake.
        AppSharedPreferences.loadPrimarySDHSAPIUrl(LoginActivity.this);
        AppSharedPreferences.loadPrimarySDHSIP(this);


        initViews();
        initClickListeners();
    }

    private void initClickListeners() {
        mLoginButton.setOnClickListener(this);

        standSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each new selection clears the spinner's activated state; onNothingSelected does
                // nothing.
                standSpinner.setActivated(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initViews() {
        edt_login_ID = (EditText) findViewById(R.id.login_view_edt_id);
        edt_login_PIN = (EditText) findViewById(R.id.login_view_edt_pin);
        lbl_stands = (TextView) findViewById(R.id.lbl_stands);
        lbl_logo = (TextView) findViewById(R.id.lbl_logo);
        lbl_version = (TextView) findViewById(R.id.lbl_version);
        lbl_version.setText("Version " + Common.getAppVersion());
        mLoginButton = (Button) findViewById(R.id.login_view_btn_login);

        mCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.activity_login_coordinatorlayout);


        standSpinner = (Spinner) findViewById(R.id.login_view_spinner);

        // The adapter holds the static standArray itself, so receivedStandList can refresh the
        // spinner with notifyDataSetChanged instead of building a new adapter.
        standAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, standArray);
        standAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        standSpinner.setAdapter(standAdapter);

        lbl_logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long click returns true, so it is consumed and no normal click follows.
                new SettingsDialog(LoginActivity.this);
                return true;
            }
        });
    }

    /**
     * Keeps only the language of the current configuration and drops the country: a configuration
     * locale of en_US yields appLocale "en", which also becomes the JVM default and the TTS
     * language in onInit.
     */
    private void setLocaleOnAppLevel(Configuration config) {

        Common.sDefSystemLanguage = config.locale.getLanguage();
        Common.appLocale = new Locale(Common.sDefSystemLanguage);
        Locale.setDefault(Common.appLocale);

        // The TextToSpeech lives in Common, so it is created only while that field is null, not on
        // every onCreate.
        if (Common.mTTS == null)
            Common.mTTS = new TextToSpeech(getApplicationContext(), this);
    }


    /**
     * Does nothing unless the Common service exists. Otherwise it asks the service to update, then
     * after 300 ms drops the stands, the handshake and the general settings, so resumeApp must
     * handshake again. The no-argument Handler binds to the calling thread's looper, so the caller
     * needs one, such as the UI thread.
     */
    public void newAddress(){

        if(Common.mStandStarterService != null){
            Common.mStandStarterService.updateServerAddress();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    standArray.clear();
                    Common.handShakeResponse = null;
                    Common.generalSettings = null;
                    resumeApp();
                }
            }, 300);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        ((StandStarter) getApplication()).setCurrentActivity(this);
        // Prefills the ID saved by receivedLoginResponse; on first run the default is empty.
        edt_login_ID.setText(AppSharedPreferences.getString(LoginActivity.this, "EMPLOYEEID", ""));
        resumeApp();
        // Paired with the removal in onStop, so this screen is a registered listener only between
        // onResume and onStop.
        Common.callbackResponseListeners.add(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((StandStarter) getApplication()).setCurrentActivity(null);
    }

    private void resumeApp() {
        // The stand picker starts hidden and appears only when stands were already loaded, for
        // instance after returning to this screen in the same process.
        standSpinner.setVisibility(View.GONE);
        lbl_stands.setVisibility(View.GONE);

        if (standArray.size() > 0) {
            standSpinner.setVisibility(View.VISIBLE);
            lbl_stands.setVisibility(View.VISIBLE);
        }

        // The permission check runs first on purpose. When it returns false it has already opened
        // a permission prompt or the overlay settings, and the handshake waits for a later resume.
        // The resume right after a refused prompt asks nothing; the login button asks again.
        if(!permissionRefused && requestMultiplePermissionsAndContinue() && Common.handShakeResponse == null)
            performHandShake();
        // Cleared after each check, so a refusal skips permission prompts for one resume only.
        permissionRefused = false;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            /*landScape*/
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            /* Portrait*/
        }
    }

    @Override
    public void onClick(View v) {
        // The login path goes through three gates. Missing permissions open a prompt and stop
        // here. A missing handshake retries the handshake. Otherwise, both fields are validated
        // before any request is sent.
        switch (v.getId()) {
            case R.id.login_view_btn_login:
                if (requestMultiplePermissionsAndContinue()) {
                    if (Common.handShakeResponse != null) {
                        boolean flag = true;
                        // Whitespace-only input counts as empty here, though the request maps
                        // later send the untrimmed text.
                        if (edt_login_ID.getText().toString().trim().equalsIgnoreCase("")) {
                            edt_login_ID.setError("Please Enter Your ID");
                            // The flag is not returned early, so both fields can show their errors
                            // at once.
                            flag = false;
                        }
                        if (edt_login_PIN.getText().toString().trim().equalsIgnoreCase("")) {
                            edt_login_PIN.setError("Please Enter Your PIN");
                            flag = false;
                        }
                        if (flag) {
                            // Disabled until a reply arrives; callbackResponseReceived re-enables
                            // the button for every reply, success or failure.
                            mLoginButton.setEnabled(false);
                            // The flag is true for the placeholder HandShake built when the
                            // handshake reply says REGISTRATIONREQUIRED, so the same button then
                            // registers instead of logging in.
                            if (Common.handShakeResponse.isRegistrationRequired()) {
                                performRegistration();
                            } else {
                                performLoginAction();
                            }
                        }
                    } else {
                        performHandShake();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void performRegistration() {
        // Sends the credentials with device and SIM details; the reply is handled in
        // receivedRegisterResponse, which clears the handshake so the next press handshakes again.
        Map<String, String> map = new HashMap<>();
        map.put("UserID", edt_login_ID.getText().toString());
        map.put("PIN", edt_login_PIN.getText().toString());
        map.put("DeviceNum", Common.getDeviceID(LoginActivity.this));
        map.put("Vendor", Common.getDeviceManufacturer());
        map.put("Model", Common.getDeviceModel());
        map.put("PhoneNumber", Common.getTelephoneNumber(this));
        map.put("ServiceProvider", Common.getNetworkOperatorName(this));
        map.put("SimSerialNumber", Common.getSimSerialNumber(this));
        map.put("MsgTag", Common.getDateTime());
        mhttpRequest.postHttp(APICodes.POST_REGISTER, map, false, AppConstants.RETRY_COUNT);
        Common.createSnackBar(mCoordinatorLayout, getString(R.string.login_view_processing_register), "null", Snackbar.LENGTH_LONG, false);
    }

    private void performHandShake() {

        // With a handshake already stored, no request is made and the button is simply restored
        // for login.
        if (Common.handShakeResponse == null) {
            mLoginButton.setText(getResources().getString(R.string.login_view_handshake));
            // Posts only when the device ID is not the text "null" in any case; otherwise the
            // button shows the handshake label and nothing is sent.
            if (!Common.getDeviceID(LoginActivity.this).equalsIgnoreCase("null")) {
                Map<String, String> map = new HashMap<>();
                map.put("MsgTag", Common.getDateTime());
                map.put("SDAPPVersion", Common.getAppVersion());
                map.put("DeviceNum", Common.getDeviceID(LoginActivity.this));
                mhttpRequest.postHttp(APICodes.POST_HANDSHAKE, map, false, AppConstants.RETRY_COUNT);
                Common.createSnackBar(mCoordinatorLayout, getString(R.string.login_view_processing_handshake), "DISMISS", Snackbar.LENGTH_LONG, false);
            }
        } else{
            mLoginButton.setEnabled(true);
            mLoginButton.setText(getResources().getString(R.string.login_view_login));
        }
    }

    private void performLoginAction() {
        // Stays empty when no stands are loaded, so a login without stands sends an empty
        // StandName.
        String standName = "";
        if (standArray.size() > 0) {
            standName = ((Stand) standSpinner.getSelectedItem()).getStandName();
        }
        Map<String, String> map = new HashMap<>();
        map.put("UserID", edt_login_ID.getText().toString());
        map.put("PIN", edt_login_PIN.getText().toString());
        map.put("MsgTag", Common.getDateTime());
        map.put("DeviceNum", Common.getDeviceID(LoginActivity.this));
        map.put("isPrimaryLogin", "true");
        map.put("StandName", standName);
        // Stored coordinates default to 0.0, and Double.toString formats them, so a saved latitude
        // of 55.5 is sent as "55.5" and a missing one as "0.0".
        Double latitude = AppSharedPreferences.getDouble(this, "GPSLAT", 0.0);
        Double longitude = AppSharedPreferences.getDouble(this, "GPSLONG", 0.0);
        map.put("LATITUDE", latitude.toString());
        map.put("LONGITUDE", longitude.toString());
        mhttpRequest.postHttp(APICodes.POST_LOGIN, map, false, AppConstants.RETRY_COUNT);
        Common.createSnackBar(mCoordinatorLayout, getString(R.string.login_view_processing_login), "null", Snackbar.LENGTH_LONG, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        Common.callbackResponseListeners.remove(this);
    }

    /**
     * Callback for handling responses
     */
    @Override
    public void callbackResponseReceived(final int apiCalled, final JSONObject jsonResponse, final int isSuccess) {
        // All view changes below touch widgets, so the whole reply is handled on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    mLoginButton.setEnabled(true);

                    // Success needs a positive isSuccess and a ResponseCode other than FAILURE. A
                    // missing ResponseCode makes getInt throw, and the catch below only prints the
                    // trace.
                    if(isSuccess > 0 && jsonResponse.getInt("ResponseCode") != ResponseCode.FAILURE){
                        // Any forced log off closes this screen.
                        if(apiCalled == APICodes.FORCE_LOGGED_OFF){
                            System.gc();
                            System.runFinalization();
                            finish();
                        }else if (apiCalled == APICodes.POST_HANDSHAKE) {
                            receivedHandShakeResponse(jsonResponse, isSuccess);
                        } else if (apiCalled == APICodes.POST_LOGIN) {
                            receivedLoginResponse(jsonResponse, isSuccess);
                        } else if (apiCalled == APICodes.POST_REGISTER) {
                            receivedRegisterResponse(jsonResponse, isSuccess);
                        } else if (apiCalled == APICodes.GET_STAND_LIST) {
                            receivedStandList(jsonResponse);
                        }
                    }else{
                        // A failed handshake always drops the stored handshake, then picks the
                        // message by code. REGISTRATIONREQUIRED installs a placeholder HandShake
                        // flagged for registration. ACTIVATIONREQUIRED leaves it null, so the next
                        // press retries the handshake.
                        if(apiCalled == APICodes.POST_HANDSHAKE) {
                            Common.handShakeResponse = null;
                            mLoginButton.setText(getResources().getString(R.string.login_view_handshake));
                            if(jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == ResponseCode.REGISTRATIONREQUIRED){
                                mLoginButton.setText(getResources().getString(R.string.login_view_register));
                                Common.handShakeResponse = new HandShake();
                                Common.handShakeResponse.setRegistrationRequired(true);
                                Common.createAlertDialog(LoginActivity.this, getString(R.string.registration_required), jsonResponse.getString("responseMessage"), false);
                            }else if(jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == ResponseCode.ACTIVATIONREQUIRED){
                                Common.createAlertDialog(LoginActivity.this, getString(R.string.activation_required), jsonResponse.getString("responseMessage"), false);
                            }else{
                                Common.createSnackBar(mCoordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
                            }
                        }else{
                            // Failures of any other call show the server's responseMessage until
                            // dismissed.
                            Common.createSnackBar(mCoordinatorLayout, jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Also runs after the finish() calls in the login and forced-log-off paths, so leaving
        // this screen that way stops the service too.
        stopService(new Intent(LoginActivity.this, FloatingVehicleTransferService.class));
        super.onDestroy();
    }

    private void receivedStandList(JSONObject response) {
        // Stand.fromJson fills the shared list in place, which the adapter then redraws.
        Stand.fromJson(response, standArray);
        standAdapter.notifyDataSetChanged();
        mLoginButton.setText(getResources().getString(R.string.login_view_login));
        // Selects the stand whose name matches the handshake's mounted stand, ignoring case. If no
        // name matches, the selection stays as it was. If several match, the last one wins: for
        // names A, B, a with mounted "a", indexes 0 and 2 match and 2 stays selected.
        for (int i = 0; i < standArray.size(); i++) {
            if (standArray.get(i).getStandName().equalsIgnoreCase(Common.handShakeResponse.getMountedStandName())) {
                standSpinner.setSelection(i);
            }
        }
        standSpinner.setVisibility(View.VISIBLE);
        lbl_stands.setVisibility(View.VISIBLE);
    }

    private void receivedLoginResponse(JSONObject response, int isSuccess) {
        // Only isSuccess == 1, the success that HttpVolleyRequests hands over, counts as a
        // completed login.
        if (isSuccess == 1) {
            AppSharedPreferences.setString(LoginActivity.this, "EMPLOYEEID", edt_login_ID.getText().toString());
            // The selected stand's group extension goes into the employee record; it stays empty
            // when no stands are loaded, as the stand name does in performLoginAction.
            String groupExt = "";
            if (standArray.size() > 0) {
                groupExt = ((Stand) standSpinner.getSelectedItem()).getGroupExt();
            }
            // groupExt is the selected stand's extension or stays empty; the employee record is
            // built from the reply and the typed ID.
            Employee.fromJson(response, edt_login_ID.getText().toString(), groupExt);

            // Forcing to clear glide cache
            new Thread(new Runnable() {
                @Override public void run() {
                    // Glide's clearDiskCache must not run on the main thread, hence the separate
                    // thread started just above.
                    Glide.get(LoginActivity.this).clearDiskCache();
                }
            }).start();

            // The login screen finishes after starting MainActivity, so Back from the main screen
            // does not return here.
            Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(mainActivity);
            finish();
        }
    }



    private void receivedRegisterResponse(JSONObject response, int isSuccess) {
        try {
            // Cleared for every register reply that reaches here, so the next button press starts
            // a fresh handshake rather than registering again.
            Common.handShakeResponse = null;
            // Only an explicit SUCCESS code shows the activation dialog; other non-failure codes
            // change nothing else.
            if (response.has("ResponseCode") && response.getInt("ResponseCode") == ResponseCode.SUCCESS) {
                Common.createAlertDialog(LoginActivity.this, getString(R.string.activation_required), response.getString("responseMessage"), true);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void receivedHandShakeResponse(JSONObject response, int isSuccess) {
        // Only isSuccess == 1 is acted on; other positive values that passed the check in
        // callbackResponseReceived leave the handshake state unchanged.
        if (isSuccess == 1) {
            HandShake.fromJson(response, LoginActivity.this);
            // The stand list is requested only after the handshake reply has been parsed; its
            // reply later fills the spinner through receivedStandList.
            getStandsFromServer();
            Common.handShakeResponse.setRegistrationRequired(false);
            ((StandStarter) StandStarter.getContext()).startService();
        }
    }

    public void getStandsFromServer() {
        // Uses the same "null" device-ID guard as performHandShake and reuses the handshake
        // progress text for the snackbar.
        if (!Common.getDeviceID(LoginActivity.this).equalsIgnoreCase("null")) {
            Map<String, String> map = new HashMap<>();
            map.put("MsgTag", Common.getDateTime());
            map.put("DeviceNum", Common.getDeviceID(LoginActivity.this));
            mhttpRequest.postHttp(APICodes.GET_STAND_LIST, map, false, AppConstants.RETRY_COUNT);
            Common.createSnackBar(mCoordinatorLayout, getString(R.string.login_view_processing_handshake), "null", Snackbar.LENGTH_LONG, false);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code used when opening the overlay settings in
        // requestMultiplePermissionsAndContinue.
        if (requestCode == AppConstants.FLOATING_OVERLAY_PERMISSION_REQUEST_CODE) {
            // canDrawOverlays exists only from Android M. If overlays are still refused, the flag
            // makes the resume that follows this result skip the prompt, instead of reopening the
            // settings at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                permissionRefused = true;
                Common.createSnackBar(mCoordinatorLayout, "Overlay permission not granted.", "DISMISS", Snackbar.LENGTH_LONG, true);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the code passed to requestPermissions.
            case AppConstants.GET_ALL_PERMISSIONS:
                // Starts false, so an empty result, as when the prompt is cancelled, counts as
                // refused.
                boolean allgranted = false;

                for (int i = 0; i < permissions.length; i++) {
                    // The loop stops at the first denial.
                    allgranted =grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (!allgranted) {
                        break;
                    }
                }

                if (!allgranted) {
                    // The resume that follows the dialog then skips the check, so a refusal does
                    // not reopen the prompt in a loop; the message stays until dismissed.
                    permissionRefused = true;
                    Common.createSnackBar(mCoordinatorLayout, getString(R.string.permission_all), "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestMultiplePermissionsAndContinue() {

        // Below Android M, runtime permissions and the overlay permission are granted at install,
        // so the method returns true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The overlay permission is checked first. Without it the settings screen opens and
            // nothing else is requested until a later call.
            if (Settings.canDrawOverlays(this)) {

                final List<String> permissionsList = new ArrayList<>();
                List<String> permissionsArray = new ArrayList<>();

                permissionsArray.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissionsArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionsArray.add(Manifest.permission.READ_PHONE_STATE);
                permissionsArray.add(Manifest.permission.USE_SIP);
                permissionsArray.add(Manifest.permission.RECORD_AUDIO);

                // Only permissions not yet granted are requested, and the method reports false
                // while a prompt is pending. It returns true only when all five are held.
                for (String permission : permissionsArray) {
                    if (ActivityCompat.checkSelfPermission(LoginActivity.this, permission) != PackageManager.PERMISSION_GRANTED)
                        permissionsList.add(permission);
                }

                if (!permissionsList.isEmpty()) {
                    ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), AppConstants.GET_ALL_PERMISSIONS);
                    return false;
                }
                return true;
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), AppConstants.FLOATING_OVERLAY_PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                // The language comes from appLocale set in setLocaleOnAppLevel. Pitch and rate are
                // applied even when the language turns out to be unavailable.
                int result = Common.mTTS.setLanguage(Common.appLocale);
                Common.mTTS.setPitch(1.2f);
                Common.mTTS.setSpeechRate(0.90f);
                // When the language is missing or unsupported, Common.TTS is not set here and
                // keeps whatever value it had.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(getCallingPackage(), "Language is not available.");
                } else {
                    Common.TTS = true;
                }
            } else {
                Common.TTS = false;
                Log.e(getCallingPackage(), "Could not initialize TextToSpeech.");
            }
        } catch (Exception e) {

            // The exception listener in this class has an empty body, so the printed stack trace
            // is the only trace of a TTS setup error.
            callBackExceptionListener("[Exception in MainActivity:onInit(Text to Speech)] \n[" + e.getLocalizedMessage() + "]", "Text To Speech Error");

            e.printStackTrace();
        }
    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
    }

    @Override
    public void onUserInteraction()
    {
        // Set on every touch or key interaction on this screen; nothing in this class resets it.
        Common.isAppActive = true;
    }

}
