/*
 * Holds shared date formats, wire separators, buffer limits and timing values. It also holds three
 * mutable server settings, which AppSharedPreferences overwrites with stored values at run time.
 */
package ralleren.standstarter.classes;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppConstants {

    /**
     * Locale.US keeps the AM/PM marker and month abbreviations in English, whatever the device
     * locale.
     */
    public static final SimpleDateFormat timeFormat =new SimpleDateFormat("hh:mm a", Locale.US);

    public static final SimpleDateFormat dateFormat =new SimpleDateFormat("MMM-dd-yyyy", Locale.US);

    public static final SimpleDateFormat mm_ss_Formatter = new SimpleDateFormat("mm:ss",Locale.US);

    /**
     * These defaults match the fallbacks in AppSharedPreferences.loadPrimarySDHSIP and
     * loadPrimarySDHSAPIUrl, so loading with nothing stored leaves them unchanged.
     */
    public static String  SDHS_URL = "hs.server.example";

    public static Integer SDHS_PORT = Integer.valueOf("2017");

    public static String SERVER_URL = "api.server.example";

    public static String DEVICE_ID = "null";

    public static final char COL_SEPARATOR  = '^';
    public static final char ROW_SEPARATOR  = '~';
    public static final char BODY_SEPARATOR = 2;
    public static final char EOT = 4;
    public static final short MAX_HEADER_LENGTH      = 70;
    public static final short MAX_RECEIVE_BUFFER_SIZE = 4096;
    public static final short MAX_SEND_BUFFER_SIZE = 1024;

    public static final long GPS_MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // Meters
    public static final long GPS_TRACKING_DELAY = 0; // Milliseconds
    public static int CONNECTION_TIMEOUT = 30; // Seconds
    /**
     * Computed once, when the class loads: 3600 / 30 = 120. Changing CONNECTION_TIMEOUT later does
     * not change it, and a zero timeout would make class loading fail.
     */
    public static final int RETRY_COUNT = (3600/CONNECTION_TIMEOUT);


    public static final int GET_ALL_PERMISSIONS = 10101;
    public static final int FLOATING_OVERLAY_PERMISSION_REQUEST_CODE = 100;
    public static final SimpleDateFormat CannedMessages_DateFormat = new SimpleDateFormat("HHmmss MMddyyyy");


}
