/*
 * Static helpers plus app-wide shared state. The helpers read device and telephony details, build
 * date-time strings, show toasts, snackbars and alert dialogs, compute distances and ETAs, speak
 * text and load a JSON file from external storage. Public static fields hold vehicle, company,
 * language and message lists, an Employee, settings, the service and the speech engine, and all
 * code in the app can reach them. Several helpers need those fields set first: getDistance reads
 * generalSettings, appTextToSpeech reads sDefSystemLanguage and, for English, mTTS and TTS, and
 * parseDurations writes into enroutedVehicles. getDeviceID caches its result in
 * AppConstants.DEVICE_ID and in preferences.
 */
package ralleren.standstarter.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import ralleren.standstarter.R;
import ralleren.standstarter.BuildConfig;
import ralleren.standstarter.StandStarter;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.models.Employee;
import ralleren.standstarter.models.GeneralSettings;
import ralleren.standstarter.models.HandShake;
import ralleren.standstarter.models.LotLatLong;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.models.VehicleTypeImage;
import ralleren.standstarter.services.StandStarterService;
import ralleren.standstarter.view.StatsLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common {


    // Get application name
    public static String getApplicationName(Context context) {

        int stringId;

        // labelRes is nonzero only when the manifest label is a string resource; for a literal
        // label it is 0, and getString then throws Resources.NotFoundException.
        stringId = context.getApplicationInfo().labelRes;

        return context.getString(stringId);

    }


    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static int getAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static int dpToPx(Context c, int dp) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();

        // applyDimension multiplies dp by the display density, and Math.round rounds half up: at
        // density 1.5, 15 dp gives 22.5, returned as 23 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    // show toast message
    public static void showToast(Context context, String message, Integer duration) {

        // makeText takes Toast.LENGTH_SHORT or LENGTH_LONG; the Integer is unboxed, so a null
        // duration throws NullPointerException.
        Toast toast = Toast.makeText(context, message, duration);

        toast.show();

    }

    // Get Current Date Time Formatted String
    public static String getCurrentDateTimeInString() {

        Date date = getCurrentDateTime();
        String strFormattedDate = AppConstants.CannedMessages_DateFormat.format(date);

        return strFormattedDate;
    }

    // Get current date time
    public static Date getCurrentDateTime() {
        Date date = new Date();
        return date;
    }

    // Get telephone number of SIM
    public static String getTelephoneNumber(Context context) {
        String teleNumber;

        // Any exception, such as a SecurityException when the phone-state permission is missing,
        // yields an empty string; a null from getLine1Number is returned as is.
        try {

            TelephonyManager tManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            teleNumber = tManager.getLine1Number();

            return teleNumber;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    // Get Network Operator Name
    public static String getNetworkOperatorName(Context context) {
        String operatorName;

        TelephonyManager tManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        operatorName = tManager.getNetworkOperatorName();

        return operatorName;
    }

    // Get Sim serial number
    public static String getSimSerialNumber(Context context) {

        String simNumber;

        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            simNumber = tm.getSimSerialNumber();
            return simNumber;
        } catch (Exception ex) {
            ex.getLocalizedMessage();
            return "";
        }

    }

    // Get Device ID

    public static String DEVICE_ID = "";
    /**
     * Returns the ID cached in AppConstants.DEVICE_ID, loading it from the DEVICEID preference
     * when it is empty. An empty, placeholder or "null" value triggers a new lookup: ANDROID_ID on
     * Android 10 and later; otherwise the IMEI, then the Wi-Fi MAC when Wi-Fi is on, else the
     * placeholder. The Common.DEVICE_ID field is not used here.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceID(Context context) {

        if(AppConstants.DEVICE_ID.equals("")){
            AppConstants.DEVICE_ID = AppSharedPreferences.getString(context,"DEVICEID","");
        }
        // Because the placeholder and the text "null" count as missing, a device that fell back to
        // them retries the lookup on every call.
        if (AppConstants.DEVICE_ID.equals("") || AppConstants.DEVICE_ID.equals("123123123123123") || AppConstants.DEVICE_ID.equals("null")) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // This branch does not save to preferences, so ANDROID_ID is read from Settings
                // again after each process restart.
                AppConstants.DEVICE_ID = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            } else {
                if (context != null) {
                    TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);


                    try {
                        // A thrown exception, such as SecurityException without the phone-state
                        // permission, is mapped to null so the Wi-Fi fallback below runs.
                        AppConstants.DEVICE_ID = tManager.getDeviceId();
                    } catch (Exception e) {
                        AppConstants.DEVICE_ID = null;
                    }

                    if (AppConstants.DEVICE_ID == null) {
                        try {
                            // fall back to the Wi-Fi MAC address when Wi-Fi is on, otherwise to a fixed placeholder
                            if (wifiManager.isWifiEnabled()) {
                                AppConstants.DEVICE_ID = wifiManager.getConnectionInfo().getMacAddress();
                                AppSharedPreferences.setString(context, "DEVICEID", AppConstants.DEVICE_ID);
                            }
                            else {
                                // Unlike the MAC address, the placeholder is not saved to
                                // preferences, so a later call can still find a real ID.
                                AppConstants.DEVICE_ID = "123123123123123";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppConstants.DEVICE_ID = "123123123123123";
                        }
                    } else {
                        AppSharedPreferences.setString(context, "DEVICEID", AppConstants.DEVICE_ID);
                    }

                    return AppConstants.DEVICE_ID;
                }
            }
        }
        return AppConstants.DEVICE_ID;
    }


    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {

        return Build.MODEL;

    }

    // Create Snakbar
    public static void createSnackBar(CoordinatorLayout coordinatorLayout, String message, final String action, int duration, final boolean resetColor) {

        try {
            final Snackbar snackBar = Snackbar.make(coordinatorLayout, message, duration);
            // A null action throws here, and the catch below drops the snackbar; any action other
            // than "DISMISS" gets no action button.
            if (action.equals("DISMISS")) {
                snackBar.setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        snackBar.dismiss();

                    }

                });
                snackBar.setActionTextColor(Color.RED);
            }

            View view = snackBar.getView();

            // resetColor replaces the red action colour with cyan and sets the accent background;
            // the background is set only when the application context is available.
            if (resetColor) {
                Context context;

                context = StandStarter.getContext();

                if (StandStarter.getContext() != null)
                    view.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));

                snackBar.setActionTextColor(Color.CYAN);
            }

            // snackbar_text is the message TextView inside the Material snackbar layout; the
            // yellow colour applies whatever resetColor says.
            TextView textView = view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            textView.setMaxLines(10); // show multiple line

            snackBar.show();
        } catch(Exception e) {

            e.getLocalizedMessage();
            e.printStackTrace();
        }

    }


    /**
     * @return Current Date and Time: MMddyyyyHHmmssSSS
     */
    // Get Date Time
    public static String getDateTime() {

        Calendar calendar = Calendar.getInstance(Locale.US);
        String day, month, year, hour, minute, second, milliseconds;

        month = String.format(Locale.US, "%1$tm", calendar);
        day = String.format(Locale.US, "%1$td", calendar);
        year = String.format(Locale.US, "%1$tY", calendar);
        hour = String.format(Locale.US, "%1$tH", calendar);
        minute = String.format(Locale.US, "%1$tM", calendar);
        second = String.format(Locale.US, "%1$tS", calendar);

        // Milliseconds are zero-padded to three digits, so 7 becomes "007"; all fields come from
        // one Calendar snapshot, and for four-digit years the result is always 17 characters.
        milliseconds = String.format(Locale.US, "%03d", calendar.get(Calendar.MILLISECOND));

        return month + day + year + hour + minute + second + milliseconds;

    }

    // Get Formated DateTime
    public static String getFormatedDateTime() {

        Calendar calendar = Calendar.getInstance(Locale.US);
        String day, month, year, hour, minute, second;

        month = String.format(Locale.US, "%1$tm", calendar);
        day = String.format(Locale.US, "%1$td", calendar);
        year = String.format(Locale.US, "%1$tY", calendar);
        hour = String.format(Locale.US, "%1$tH", calendar);
        minute = String.format(Locale.US, "%1$tM", calendar);
        second = String.format(Locale.US, "%1$tS", calendar);

        return month + "/" + day + "/" + year + " " + hour + ":" + minute + ":" + second;


    }

    // Used to display alert message
    public static void createAlertDialog(final Activity activityContext, String title, String message, final boolean toCloseApp) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setIcon(R.drawable.alert);
        builder.setTitle(title);
        // Because the dialog is cancelable, dismissing it with Back skips the listener and leaves
        // the app open even when toCloseApp is true.
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (toCloseApp) {
                    activityContext.finish();
                    activityContext.moveTaskToBack(true);
                    // finish and moveTaskToBack leave the process alive; System.exit(0) then ends
                    // it, which also discards every static field in this class.
                    System.exit(0);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    public static ArrayList<CallbackResponseListener> callbackResponseListeners = new ArrayList<>();

    public static CallbackResponseListener globalCallBackResponseListener;
    public static HandShake handShakeResponse;

    /**
     * parseDurations locks enroutedVehicles and sets ETAs by list index, so changes to this list
     * from other threads need the same lock to keep indexes matched to result rows.
     */
    public static List<Vehicle> enroutedVehicles = new ArrayList<>();
    public static List<Vehicle> myStandVehicles = new ArrayList<>();
    public static  List<Vehicle> removedVehicles = new ArrayList<>();
    public static List<Vehicle> transferRequestedVehicles = new ArrayList<>();
    public static List<Vehicle> vehicleListToDisplay = new ArrayList<>();
    public static Employee employee;
    public static String sDefSystemLanguage;
    public static List<String> companiesList = new ArrayList<>();
    public  static List<String> languageList = new ArrayList<>();
    public static List<String> vehicleTypes = new ArrayList<>();
    public static PortSip portSip = null;
    public static int ringer;
    public static SoundPool soundPool = null;
    public static ArrayList<String> cannedMessages = new ArrayList<>();

    public static boolean isAppOnFront = true;
    public static boolean isAppActive = false;
    public static boolean isResponseReceived = true;
    public static boolean isSTATSResponseReceived = true;

    public static StandStarterService mStandStarterService = null;
    /**
     * appTextToSpeech speaks through mTTS only while TTS is true, so both must be set before
     * English messages are heard; they start as null and false.
     */
    public static TextToSpeech mTTS = null;
    public static boolean TTS = false;
    public static Locale appLocale = null;
    public static List<JSONObject> messageObjects = new ArrayList<>();
    public static String currentStandName = "";
    public static List<LotLatLong> lotLatLongs;
    public static ArrayList<VehicleTypeImage> vehicleImagesList = new ArrayList<>();

    // Reading json file from local storage
    public static JSONObject loadJSONFromAsset(String fileName) {

        // Reads the file from the StandStarter folder at the root of external storage, not from
        // the APK assets, and parses it as one JSON object.
        JSONObject json = new JSONObject();
        try {
            File customJsonFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StandStarter/", fileName);
            FileInputStream is = new FileInputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StandStarter/" + fileName));
            StringBuffer fileContent = new StringBuffer("");
            int ch;
            byte[] buffer = new byte[1024];
            try {
                // read returns -1 at end of file, and ch is the number of bytes actually filled,
                // so only that many are decoded.
                while ((ch = is.read(buffer)) != -1) {
                    String k = new String(buffer, 0, ch);
                    fileContent.append(k);
                }
            } finally {
                is.close();
            }
            String k = new String(fileContent);
            json = new JSONObject(k);

            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure, such as a missing file, no storage access or text that is not a JSON
        // object, returns null, so callers must check for it.
        return null;
    }

    /**
     * Must be assigned before getDistance runs, because getDistance reads its unit of distance.
     */
    public static GeneralSettings generalSettings;

    public static Double getDistance(Context context, Double srcLat, Double srcLong, Double destLat, Double destLong) {
        Double distance = 0.0;
        Double distanceMetres = getDistanceMeters(context, srcLat, srcLong, destLat, destLong);
        String strUnitofDistance = generalSettings.getSDUnitOfDistance();

        // Only "mile" or "miles", in any case, gives miles; every other unit gives kilometres.
        // Example: 3218.68 m is 2.0 miles or 3.21868 km.
        if (strUnitofDistance.equalsIgnoreCase("miles") || strUnitofDistance.equalsIgnoreCase("mile"))
            distance = distanceMetres / 1609.34;
        else
            distance = distanceMetres / 1000;

        return distance;
    }

    public static Double getDistanceMeters(Context context, Double srcLat, Double srcLong, Double destLat, Double destLong) {

        float distance = 0;
        try {
                Location source = new Location("A");
                Location dest = new Location("B");

                // The Double arguments are unboxed here; a null one throws NullPointerException,
                // which the catch turns into a distance of 0.
                source.setLatitude(destLat);
                source.setLongitude(destLong);

                dest.setLongitude(srcLong);
                dest.setLatitude(srcLat);

                distance = source.distanceTo(dest);


        } catch (Exception e) {
            e.printStackTrace();

        }
        return (double) distance;
    }


    public static void appTextToSpeech(final String pMessage) {


        {
            // sDefSystemLanguage must be set first; only the exact code "en", in any case, uses
            // the local engine, so a value such as "en-US" goes to the streaming branch.
            if (sDefSystemLanguage.equalsIgnoreCase("en")) {
                // QUEUE_FLUSH drops any utterance still queued or playing, so the newest message
                // interrupts the previous one.
                if (TTS)
                    mTTS.speak(pMessage, TextToSpeech.QUEUE_FLUSH, null);

            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayer mp = new MediaPlayer();
                        // The player is released once the message has played, or failed to load.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        try {
                            // Spaces in the message become %20 for the query string; the language
                            // parameter in the URL is fixed and does not follow
                            // sDefSystemLanguage.
                            mp.setDataSource("http://translate.google.com/translate_tts?client=t&ie=utf-8&tl=ar&q=" + pMessage.replace(" ", "%20"));
                            mp.prepare();
                            mp.start();
                        } catch (IOException e) {
                            mp.release();
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

    }

    /**
     * Returns distance / 500, truncated, plus 1, using the great-circle metres from distance().
     * Example: 1200 m gives 2.4, truncated to 2, so the result is 3. Any exception returns 999.
     */
    public static int getDurationForETA(double current_nearby_lat, double current_nearby_long, double enroutedVehicleLat, double enroutedVehicleLong) {
        double distance = 0;
        try {
            distance = distance(current_nearby_lat, current_nearby_long, enroutedVehicleLat, enroutedVehicleLong);


            if (distance < Integer.MAX_VALUE)
                distance = distance;
            else
                distance = Integer.MAX_VALUE;


            Log.d("NearByVehicleDistace", String.valueOf(distance));
        } catch (Exception e) {
            e.printStackTrace();
            return 999;
        }
        double time = (distance / 500);
        return (int) time + 1;
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {

        // Haversine formula on a sphere of radius 6377500 m, giving the great-circle distance in
        // metres.
        double radiusEarth = 6377500; // In meter

        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // c is the central angle in radians. Example: one degree of latitude at equal longitude
        // gives c of about 0.017453, so about 111,300 m.
        double c = 2 * Math.asin(Math.sqrt(a));

        double distance = radiusEarth * c;

        return distance;

    }

    /**
     * Reads a result with a rows array, where each row holds an elements array of objects with
     * status and duration.value. For each row it takes the smallest whole-minute duration among
     * the OK elements, adds 1, and stores that as the ETA of the vehicle at the same index in
     * enroutedVehicles. A parse error stops all remaining rows.
     */
    public static void parseDurations(JSONObject resultObject) {
        try {
            Float bestArrivalTime = Float.MAX_VALUE ;

            JSONArray rows = resultObject.getJSONArray("rows");
            for (int i = 0 ; i < rows.length(); i ++) {

                // Row i is matched to enroutedVehicles.get(i), so the rows must come in the same
                // order as that list.
                JSONArray elements = resultObject.getJSONArray("rows").getJSONObject(i).getJSONArray("elements");

                bestArrivalTime = Float.MAX_VALUE;
                for (int e = 0; e < elements.length(); e ++) {
                    JSONObject indElem = elements.getJSONObject(e);
                    if (indElem.getString("status").equalsIgnoreCase("ok")) {
                        // whole minutes
                        Float arrivalTime = (float) (indElem.getJSONObject("duration").getInt("value") / 60);
                        // Keeps the smallest minutes plus one: 600 s then 540 s give 10 then 9
                        // minutes, so bestArrivalTime goes to 11, then 10. Integer division floors
                        // first, so 119 s counts as 1 minute.
                        if (arrivalTime < bestArrivalTime)
                            bestArrivalTime = arrivalTime + 1;
                    }
                }

                // Rows past the end of the list are skipped; the lock keeps the size check and the
                // get together.
                synchronized (enroutedVehicles) {
                    if (enroutedVehicles.size() > i) {
                        // If no element in the row was OK, Float.MAX_VALUE.intValue() saturates to
                        // Integer.MAX_VALUE, and that becomes the ETA.
                        enroutedVehicles.get(i).setETA(bestArrivalTime.intValue());

                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateStatsData() {
        for (StatsLayout layout : StatsLayout.data) {
            layout.setData();
        }
    }

}
