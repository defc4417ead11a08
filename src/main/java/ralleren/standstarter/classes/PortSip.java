/*
 * Registers the device as a SIP extension through the application's shared PortSIP SDK and places
 * outgoing calls to a driver or the dispatcher. The constructor takes the SDK and line array from
 * the application object and at once derives an extension and password from the general settings.
 * It then initializes the SDK and starts server registration while a progress dialog shows.
 * onRegisterSuccess and onRegisterFailure dismiss that dialog, and on success the extension is
 * posted to the server as this terminal's group. Calls run on the line at _CurrentlyLine, mark its
 * session busy and hand the call screen to a started service.
 */
package ralleren.standstarter.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.portsip.PortSipSdk;

import ralleren.standstarter.R;
import ralleren.standstarter.StandStarter;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.SipLine;
import ralleren.standstarter.models.SipLoginInfo;
import ralleren.standstarter.models.SipSession;
import ralleren.standstarter.util.HttpVolleyRequests;
import ralleren.standstarter.voip.StartAVActivityService;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Acts as its own response and exception listener so the HTTP helper reports back here, while SIP
 * setup errors go to the listener passed to the constructor.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation"})
public class PortSip implements CallbackResponseListener, ExceptionListener {

    private Context context;
    private ExceptionListener exceptionListener;
    private HttpVolleyRequests mHttpRequest;
    // Shown by setupSipExtension only when setUserInfo succeeded and dismissed by either
    // registration callback; cancelable so the user can close it early.
    private ProgressDialog registrationWaiting;
    private long accId;
    String SDAsteriskServer;
    String LogPath = null;
    // Text of the last setup outcome, set on the SDK failure paths and by both registration
    // callbacks.
    String statusString;
    private String SDAsteriskExt;
    private String SDAsteriskPwd;
    String employeeID;
    private String domain;
    String TSPID;
    String sipExtPattern;
    String sipPwdPattern;
    boolean isSDAsterikExtensionEnabled;

    // Chooses, in callDriver and pttCall, between placing a call and hanging up the current line;
    // it starts true.
    private boolean isCaling = true;

    // Session of the line being dialed, looked up again from the application on each call attempt.
    private SipSession currentLine;
    SipLine[] lines = null;
    // Index into lines and into the application's sessions; every call uses this line.
    int _CurrentlyLine = 0;
    private PortSipSdk portSipSdk;
    private String customerName;
    public static String remoteContact;
    // SIP URI of the last dialed number, built right after call() and set even when the call then
    // fails.
    private String activeRemoteContact;
    // Application object holding the shared state used here: SDK, lines, sessions, login state and
    // online state.
    StandStarter cabDispatch = (StandStarter) StandStarter.getContext();

    public PortSip(Context context, ExceptionListener listener) {
        this.context = context;
        this.exceptionListener = listener;
        registrationWaiting = new ProgressDialog(this.context);
        registrationWaiting.setMessage(this.context.getResources().getString(R.string.Registering_Extension));
        registrationWaiting.setCancelable(true);
        portSipSdk = cabDispatch.getPortSIPSDK();
        mHttpRequest = new HttpVolleyRequests(this.context, this, this);
        lines = cabDispatch.getLines();
        // Registration runs from the constructor, so Common's settings and employee must already
        // be loaded when this object is created.
        registerAbToSipExtension();
    }

    // Zero-pads a numeric string to the width, e.g. ("7", 3) gives "007"; longer values are not
    // cut ("1234", 2 stays "1234"), and non-digit input throws NumberFormatException.
    public String fixedLengthString(String string, int length) {
        return String.format("%0" + length + "d", Integer.parseInt(string));
    }

    public void registerAbToSipExtension() {
        try {
            sipExtPattern = Common.generalSettings.getSIPExtPattern();
            isSDAsterikExtensionEnabled = Common.generalSettings.isSDEnableAsteriskExtension();
            // A non-empty vEMP extension takes precedence over the employee ID as the employee
            // part of the extension.
            if (!Common.employee.getvEMPExtension().equalsIgnoreCase(""))
                employeeID = Common.employee.getvEMPExtension();
            else
                employeeID = Common.employee.getEmployeeID();

            sipPwdPattern = Common.generalSettings.getSIPPwdPattern();
            TSPID = Common.generalSettings.getOutLoadAPI_Token();

            SDAsteriskServer = Common.generalSettings.getSDAsteriskServer();
            // With the Asterisk extension disabled nothing is registered, and callDriver falls
            // back to the phone dialer.
            if (isSDAsterikExtensionEnabled) {
                // Example: pattern "23", TSPID "5", employee "42" gives "05" + "042" = "05042"; a
                // third pattern digit is accepted but never read.
                if (sipExtPattern.matches("^[0-9]{2,3}$")) {  //first digit: TSPID width, second digit: employee ID width
                    SDAsteriskExt = fixedLengthString(TSPID, Integer.valueOf(sipExtPattern.substring(0, 1)))
                            + fixedLengthString(employeeID, Integer.valueOf(sipExtPattern.substring(1, 2)));
                    sipPwdPattern.indexOf("n");
                    // Extensions longer than nine characters keep only their first nine.
                    if (SDAsteriskExt.length() > 9)
                        SDAsteriskExt = SDAsteriskExt.substring(0, 9);
                    SDAsteriskPwd = "";
                    // Digits in the password pattern pick 1-based positions of the extension, and a position
                    // past its end gives "0"; other chars are copied as-is
                    for (int i = 0; i < (Integer.valueOf(sipExtPattern.substring(0, 1)) + Integer.valueOf(sipExtPattern.substring(1, 2))); i++) {
                        // The loop runs once per combined width, so the password pattern needs at
                        // least that many characters or charAt throws into the catch below.
                        // Example: extension "05042" with pattern "15a32" gives "0", "2", "a",
                        // "0", "5" = "02a05"; a digit 7 would give "0".
                        char chars = sipPwdPattern.charAt(i);
                        if (Character.isDigit(chars)) {
                            if (Integer.valueOf(sipPwdPattern.substring(i, i + 1)) <= SDAsteriskExt.length()) {
                                SDAsteriskPwd = SDAsteriskPwd + SDAsteriskExt.substring(Integer.valueOf(sipPwdPattern.substring(i, i + 1)) - 1, Integer.valueOf(sipPwdPattern.substring(i, i + 1)));
                            } else {
                                SDAsteriskPwd = SDAsteriskPwd + "0";
                            }
                        } else {
                            SDAsteriskPwd = SDAsteriskPwd + chars;
                        }
                    }
                    // setupSipExtension records SDK failures in statusString; its return value is
                    // dropped here.
                    setupSipExtension();
                } else
                    Toast.makeText(context, "Invalid Sip Ext.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any failure during derivation or setup, such as non-digit IDs or a short pattern, is
            // passed to the constructor's listener.
            String exceptionString = "[Exception in PortSip:registerAbToSipExtension] \n[" + e.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionString, "Sip Registration Failure");
            e.printStackTrace();
        }
    }

    public void onRegisterFailure(String reason, int code) {
        statusString = reason;
        registrationWaiting.dismiss();
        try {
            // Warns only when the application reports SIP as offline.
            if (!cabDispatch.isSipOnline())
                Toast.makeText(context, "Network disconnected \n Sip connection lost", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRegisterSuccess(String reason, int code) {
        statusString = reason;
        registrationWaiting.dismiss();
        // The group update is posted only while the application reports SIP online.
        if (cabDispatch.isSipOnline()) {
            Toast.makeText(context, "Sip Registered", Toast.LENGTH_SHORT).show();
            Map<String, String> params = new HashMap<>();
            params.put("group", Common.employee.getGroupExt());
            params.put("extension", SDAsteriskExt);
            params.put("MsgTag", Common.getDateTime());
            params.put("DeviceNum", Common.getDeviceID(context));
            // Reports this device's extension and the employee's group; the reply reaches
            // callbackResponseReceived, which ignores it.
            mHttpRequest.postHttp(APICodes.POST_UPDATE_TERMINAL_GROUP, params, false, AppConstants.RETRY_COUNT);
        }
    }

    // Returns setUserInfo's error if it failed, otherwise the registerServer result.
    private int setupSipExtension() {
        int result = setUserInfo();
        if (result == 0) {
            registrationWaiting.show();
            result = portSipSdk.registerServer(90, 3);
            if (result != 0) {
                statusString = "register server failed";
            }
        }
        // Login state is set true whatever result came back.
        cabDispatch.setLoginState(true);
        return result;
    }

    // Builds the login info, initializes the SDK on a random local port and sets the user. It
    // returns 0 on success, -1 when the info is incomplete, or the SDK's code from initialize or
    // setUser.
    int setUserInfo() {
        Environment.getExternalStorageDirectory();
        LogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        cabDispatch.getLocalIP(false);
        // nextInt(4940) yields 0..4939, so the local port falls in 5060..9999.
        int localPort = 5060 + (new Random().nextInt(4940));

        SipLoginInfo info = new SipLoginInfo();
        info.setUserName(SDAsteriskExt);
        info.setUserPwd(SDAsteriskPwd);
        info.setSipServer(SDAsteriskServer);
        info.setSipPort(5060);

        if (info.isAvailable()) {
            portSipSdk.CreateCallManager(cabDispatch);

            int result = portSipSdk.initialize(info.getTransType(), "0.0.0.0",
                    localPort, -1,
                    "", 1, "PortSIP VoIP SDK for Android",
                    0, 0,
                    "", "", false, "");

            if (result != 0) {
                statusString = "init Sdk Failed";
                return result;
            }

            // Only the -60086 result is logged; any other result still goes on to setUser.
            if (portSipSdk.setLicenseKey("PORTSIP_TEST_LICENSE") == -60086) {
                Log.e("PortSip", "License Key Expired");
            }
            result = portSipSdk.setUser(info.getUserName(),
                    "", "", info.getUserPassword(),
                    "", info.getSipServer(), info.getSipPort(),
                    "", 3478,
                    "", 5060);

            if (result != 0) {
                statusString = "setUser resource failed";
                return result;
            }
            // Settings and audio/video arguments are applied only after both SDK steps returned 0.
            SettingConfig.setUserInfo(info);
            SettingConfig.setAVArguments(context, portSipSdk);
        } else
            return -1;
        return 0;
    }

    // Login state is cleared even when the SDK is null; exceptions go to the constructor's
    // listener.
    public void unRegisterSipExtension() {
        try {
            if (portSipSdk != null)
                portSipSdk.unRegisterServer();
            cabDispatch.setLoginState(false);
        } catch (Exception e) {
            String exceptionString = "[Exception in PortSip:unRegisterSipExtension] \n[" + e.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionString, "Sip registration failure");
            e.printStackTrace();
        }
    }

    // Shows a dialog whose positive button opens the phone dialer prefilled with the number, since
    // ACTION_DIAL does not place the call itself; errors go to the listener passed in, not the
    // field.
    public void makePhoneCall(final ExceptionListener exceptionListener, final String phone) {
        try {
            AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
            alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertBox.setPositiveButton("D2C Call", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    context.startActivity(intent);
                }
            });
            alertBox.setIcon(context.getResources().getDrawable(R.drawable.alert));
            alertBox.show();
        } catch (Exception e) {
            String exceptionString = "[Exception in PortSip:makePhoneCall] \n[" + e.getLocalizedMessage() + "]";
            exceptionListener.callBackExceptionListener(exceptionString, "Sip not registered");
            e.printStackTrace();
        }
    }

    // Dials the given phone through SIP, or the dispatcher extension when the phone is empty or
    // all zeros. Example: "555-123-4567" becomes "5551234567", while "" becomes "00-000-0000",
    // then "000000000", which keeps the dispatcher extension.
    public void callDriver(final ExceptionListener exceptionListener, String phone, String cName) {
        try {
            String number = Common.generalSettings.getSDAsteriskDispatcherExt();
            customerName = cName;
            if (phone.equalsIgnoreCase(""))
                phone = "00-000-0000";
            phone = phone.replace("-", "");
            if (!phone.contains("000000000"))
                number = phone;
            // Without the Asterisk extension the number goes to the dialer dialog instead of SIP.
            if (isSDAsterikExtensionEnabled) {
                if (isCaling) {
                    try {
                        if (null == number || number.length() <= 0) {
                            showTips("The phone number is empty.");
                            return;
                        }
                        currentLine = cabDispatch.findSessionByIndex(_CurrentlyLine);
                        // A line already in a session or receiving a call is not reused.
                        if (currentLine.getSessionState() || currentLine.getRecvCallState()) {
                            showTips("Current line is busy now, please switch a line.");
                            return;
                        }
                        if (portSipSdk.isAudioCodecEmpty()) {
                            showTips("Audio Codec Empty,add audio codec at first");
                            return;
                        }
                        // call returns the session ID; zero or below is treated as failure further
                        // down.
                        long sessionId = portSipSdk.call(number, false, false);
                        activeRemoteContact = number;
                        // A bare number gets the domain appended, while a number already holding
                        // "@" is wrapped as is.
                        if (!number.contains("@"))
                            activeRemoteContact = String.format("<sip:%1$s@%2$s>", number, domain);
                        else
                            activeRemoteContact = String.format("<sip:%1$s>", number);
                        if (sessionId <= 0) {
                            showTips("Call failure");
                            return;
                        }
                        // The line is marked busy only after a positive session ID, and the busy
                        // check above relies on this.
                        currentLine.setSessionId(sessionId);
                        currentLine.setSessionState(true);
                        currentLine.setVideoState(false);

                        // From here the application's current line and the service started by
                        // startAV carry the call.
                        cabDispatch.setCurrentLine(lines[_CurrentlyLine]);
                        startAV(CallType.D2C_CALL, customerName, false);
                    } catch (Exception e) {
                        // Reported by the handler below.
                        throw e;
                    }
                } else {
                    // Hang-up branch: ends the current session if one is active and resets the
                    // line.
                    if (currentLine.getSessionState()) {
                        portSipSdk.hangUp(currentLine.getSessionId());
                        currentLine.reset();
                    }
                    Toast.makeText(context, "Sip Ext. Not Registered", Toast.LENGTH_LONG).show();
                }
            } else
                makePhoneCall(exceptionListener, number);
        } catch (Exception e) {
            String exceptionString = "[Exception in PortSip:callDriver] \n[" + e.getLocalizedMessage() + "]";
            // The listener may be null here, unlike in pttCall.
            if (exceptionListener != null)
                exceptionListener.callBackExceptionListener(exceptionString, "Sip not registered");
            e.printStackTrace();
        }
    }

    // Same flow as callDriver but always dials the dispatcher extension and labels the call screen
    // "Dispatcher"; without the Asterisk extension it does nothing.
    public void pttCall(final ExceptionListener exceptionListener) {
        try {
            String number = Common.generalSettings.getSDAsteriskDispatcherExt();
            if (isSDAsterikExtensionEnabled) {
                if (isCaling) {
                    try {
                        if (null == number || number.length() <= 0) {
                            showTips("The phone number is empty.");
                            return;
                        }
                        currentLine = cabDispatch.findSessionByIndex(_CurrentlyLine);
                        if (currentLine.getSessionState() || currentLine.getRecvCallState()) {
                            showTips("Current line is busy now, please switch a line.");
                            return;
                        }
                        if (portSipSdk.isAudioCodecEmpty()) {
                            showTips("Audio Codec Empty,add audio codec at first");
                            return;
                        }
                        long sessionId = portSipSdk.call(number, false, false);
                        activeRemoteContact = number;
                        if (!number.contains("@"))
                            activeRemoteContact = String.format("<sip:%1$s@%2$s>", number, domain);
                        else
                            activeRemoteContact = String.format("<sip:%1$s>", number);
                        if (sessionId <= 0) {
                            showTips("Call failure");
                            return;
                        }
                        currentLine.setSessionId(sessionId);
                        currentLine.setSessionState(true);
                        currentLine.setVideoState(false);

                        cabDispatch.setCurrentLine(lines[_CurrentlyLine]);
                        showTips(lines[_CurrentlyLine].getLineName() + ": Calling..." + number);

                        startAV(CallType.PTT_CALL, "Dispatcher", false);
                    } catch (Exception e) {
                        // Reported by the handler below.
                        throw e;
                    }
                } else {
                    if (currentLine.getSessionState()) {
                        portSipSdk.hangUp(currentLine.getSessionId());
                        currentLine.reset();
                        showTips(lines[_CurrentlyLine].getLineName() + ": Hang up");
                    }
                }
            }
        } catch (Exception e) {
            exceptionListener.callBackExceptionListener("[Exception in PortSip:PTTCall] \n[" + e.getLocalizedMessage() + "]", "Sip not registered");
            e.printStackTrace();
        }
    }

    // Starts the call service for audio only, with send_video false, and passes transfer as
    // autoAnswer.
    public synchronized void startAV(int callType, String name, boolean transfer) {
        Intent intent = new Intent(context, StartAVActivityService.class);
        intent.putExtra("send_video", false);
        intent.putExtra("custName", name);
        intent.putExtra("callType", callType);
        intent.putExtra("autoAnswer", transfer);
        context.startService(intent);
    }

    void showTips(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        // Exceptions from the HTTP helper are logged locally and are not forwarded to the
        // constructor's listener.
        new LocalExceptions().LogException(context, null, exception, displayMessage);
    }

    // HTTP replies, including the terminal group update, are ignored.
    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject response, int isSuccess) {
    }
}
