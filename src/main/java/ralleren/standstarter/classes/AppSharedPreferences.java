/*
 * Reads and writes typed values in the app's default SharedPreferences, and saves or restores the
 * server settings held in AppConstants. Each method fetches the default preferences for the given
 * Context into one static field before using them. Setters commit with apply(), which updates
 * memory at once and writes to disk in the background. The load methods must run before code reads
 * AppConstants.SDHS_URL, SDHS_PORT or SERVER_URL if stored values are to take effect.
 */
package ralleren.standstarter.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSharedPreferences {

    public static final String APP_PREFERENCES = "APPPREF";
    private static SharedPreferences appSharedPreferences;

    /**
     * A key must be read with the same type it was written with, since SharedPreferences throws
     * ClassCastException when a key holds a value of another type.
     */
    public static class Keys{

        public static final String PRIMARYSDHSPORT = "PRIMARYSDHSPORT";
        public static final String PRIMARYSDHSIP = "PRIMARYSDHSIP";
        public static final String PRIMARYSERVERIP = "PRIMARYSERVERIP";
        public static final String DEVICEID = "DEVICEID";
        public static final String EMPLOYEEID = "EMPLOYEEID";
        public static final String GPSLAT = "GPSLAT";
        public static final String GPSLONG = "GPSLONG";
        public static final String GPSAT = "GPSAT";
        public static final String GPSSPEED = "GPSSPEED";
        public static final String GPSATLEAST = "GPSATLEAST";
        public static final String GPSDIRECTION = "GPSDIRECTION";
        public static final String GPSALTITUDE = "GPSALTITUDE";
        public static final String BATTERYLEVEL = "BATTERYLEVEL";
        public static final String GPSACCURACY = "GPSACCURACY";
        public static final String MESSAGECOUNTER = "MESSAGECOUNTER";
        public static final String MESSAGEDATE = "MESSAGEDATE";
        public static final String GPSADDRESS = "GPSADDRESS";
    }

    /**
     * Default is unboxed for getLong, so a null default throws NullPointerException; the same
     * holds for getInteger and getDouble.
     */
    public static Long getLong(Context context, String key, Long Default) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPreferences.getLong(key, Default);
    }

    public static void setLong(Context context, String key, Long value) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = appSharedPreferences.edit();
        prefsPrivateEditor.putLong(key, value);
        prefsPrivateEditor.apply();
    }

    public static String getString(Context context, String key, String Default) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPreferences.getString(key, Default);
    }

    public static void setString(Context context, String key, String value) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = appSharedPreferences.edit();
        prefsPrivateEditor.putString(key, value);
        prefsPrivateEditor.apply();
    }

    public static Integer getInteger(Context context, String key, Integer Default) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPreferences.getInt(key, Default);
    }

    public static void setInteger(Context context, String key, Integer value) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = appSharedPreferences.edit();
        prefsPrivateEditor.putInt(key, value);
        prefsPrivateEditor.apply();
    }

    /**
     * SharedPreferences has no double type, so the value is kept as its raw 64-bit pattern in a
     * long. For example, 0.0 is stored as the long 0 and read back as 0.0.
     */
    public static Double getDouble(Context context, String key, Double Default) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is converted to bits as well, so an absent key returns Default exactly.
        return Double.longBitsToDouble(appSharedPreferences.getLong(key, Double.doubleToRawLongBits(Default)));
    }

    public static void setDouble(Context context, String key, Double value) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = appSharedPreferences.edit();
        prefsPrivateEditor.putLong(key, Double.doubleToRawLongBits(value));
        prefsPrivateEditor.apply();
    }

    /**
     * Both coordinates go through one editor and one apply(), so a reader never sees a new
     * latitude with an old longitude. Read them back with getDouble.
     */
    public static void setGPSLatLong(Context context, Double lat, Double lng) {
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = appSharedPreferences.edit();
        prefsPrivateEditor.putLong(Keys.GPSLAT, Double.doubleToRawLongBits(lat));
        prefsPrivateEditor.putLong(Keys.GPSLONG, Double.doubleToRawLongBits(lng));
        prefsPrivateEditor.apply();
    }

    /**
     * Restores SDHS_URL and SDHS_PORT into AppConstants. The port is stored as text and parsed, so
     * a stored value that is not a number throws NumberFormatException.
     */
    public static void loadPrimarySDHSIP(Context context){
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppConstants.SDHS_URL = appSharedPreferences.getString(Keys.PRIMARYSDHSIP, "hs.server.example");
        AppConstants.SDHS_PORT = Integer.valueOf(appSharedPreferences.getString(Keys.PRIMARYSDHSPORT,"2017"));
    }

    /**
     * The inverse of loadPrimarySDHSIP: the port is written as decimal text, so 2017 becomes
     * "2017", which matches the parse on load.
     */
    public static void setPrimarySDHSIP(Context context){
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = appSharedPreferences.edit();
        prefsPrivateEditor.putString(Keys.PRIMARYSDHSIP, AppConstants.SDHS_URL);
        prefsPrivateEditor.putString(Keys.PRIMARYSDHSPORT, Integer.toString(AppConstants.SDHS_PORT));
        prefsPrivateEditor.apply();
    }

    /**
     * Changes the host that APICodes.GetURIFor puts into every URI built after this call.
     */
    public static void loadPrimarySDHSAPIUrl(Context context){
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppConstants.SERVER_URL = appSharedPreferences.getString(Keys.PRIMARYSERVERIP, "api.server.example");
    }

    /**
     * Saves AppConstants.SERVER_URL as it stands now, so set the field before calling.
     */
    public static void setPrimarySDHSAPIUrl(Context context){
        appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsPrivateEditor = appSharedPreferences.edit();
        prefsPrivateEditor.putString(Keys.PRIMARYSERVERIP, AppConstants.SERVER_URL);
        prefsPrivateEditor.apply();
    }

}
