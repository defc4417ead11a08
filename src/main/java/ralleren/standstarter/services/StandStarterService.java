/*
 * Keeps one TCP link to the SDHS host. A dedicated looper thread owns the link and does all
 * connecting, writing and closing, while a separate reader thread per socket splits incoming bytes
 * at EOT and posts each message to the main thread for dispatch to the registered listeners.
 * Binders give callers a Messenger whose main-thread handler either starts the 15-second heartbeat
 * chain or queues a text message onto the link thread. A location listener passes each fix to
 * AppSharedPreferences, and the heartbeat body reads the stored coordinates back. Each start
 * command uploads the stored log files as a multipart request.
 */
package ralleren.standstarter.services;

import android.app.Service;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.classes.UdpToJson;
import ralleren.standstarter.fragments.MessagesFragment;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Started and bound from the first handshake on. It keeps the SDHS link to dispatch (the
 * heartbeat, the stand's text messages and the pushes from dispatch), stores the GPS fixes that
 * login, log off and the trip updates send, runs the log writer and uploads the log files.
 *
 * A message on the link is its header, the message code, the device number and the MsgTag split
 * by COL_SEPARATOR, then BODY_SEPARATOR, the body and EOT.
 */
public class StandStarterService extends Service {

    /**
     * Static, so it outlives one service instance; onCreate creates it only while it is still
     * null.
     */
    public static LocalExceptions exceptions;
    /** The log writer writes only while this is true. */
    public static boolean serviceRunning = false;

    /** The link's own message besides the APICodes ones: the heartbeat and its reply. */
    static final int HEARTBEAT = 20005;
    /**
     * The Message.what codes that handleMessage accepts through the Messenger.
     */
    public static final int START_HEARTBEAT = 68, SEND_TEXT = 35;
    /**
     * Milliseconds between heartbeats: 15000 ms, so four per minute while the chain runs.
     */
    static final long HEARTBEAT_INTERVAL = 15000;
    /**
     * Milliseconds connect() waits for the TCP connection before it fails with an IOException.
     */
    static final int CONNECT_TIMEOUT = 10000;
    static final Charset UTF8 = Charset.forName("UTF-8");

    public class LocalBinder extends Binder {
        public StandStarterService getServerInstance() {
            return StandStarterService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Used by received to move dispatch from the reader thread onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Its handler runs on the main looper, so every message sent through it reaches handleMessage
     * on the main thread.
     */
    private Messenger messenger;
    private HandlerThread linkThread;
    /** Connects and writes on the link's own thread. */
    private Handler link;
    /**
     * Written and closed only from tasks posted to link. Null means there is no link, and the next
     * send connects.
     */
    private Socket socket;
    private UdpToJson udpToJson;
    private LocationManager locationManager;

    /**
     * Fixes are delivered on the main looper, because startGps registers with it.
     */
    private final LocationListener gpsListener = location ->
            AppSharedPreferences.setGPSLatLong(this, location.getLatitude(), location.getLongitude());

    /**
     * Each run reposts itself, so one chain keeps going. handleMessage removes any pending copy
     * before posting, so repeated START_HEARTBEAT messages do not start parallel chains.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            StandStarterService context = StandStarterService.this;
            // The body is latitude and longitude joined by COL_SEPARATOR. A coordinate not yet
            // stored is sent as 0.0.
            send(HEARTBEAT, Common.getDeviceID(context), Common.getDateTime(),
                    AppSharedPreferences.getDouble(context, AppSharedPreferences.Keys.GPSLAT, 0.0) + "" + AppConstants.COL_SEPARATOR
                            + AppSharedPreferences.getDouble(context, AppSharedPreferences.Keys.GPSLONG, 0.0));
            link.postDelayed(this, HEARTBEAT_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        serviceRunning = true;
        if (exceptions == null) exceptions = new LocalExceptions();
        udpToJson = new UdpToJson(this);
        // Every connect, write and close runs on this one looper thread. They happen in the order
        // they were posted and never block the main thread.
        linkThread = new HandlerThread("sdhs-link");
        linkThread.start();
        link = new Handler(linkThread.getLooper());
        // The callback returns true to consume a message. Unknown codes return false and fall
        // through to the Handler's own handling.
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
        startGps();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, so each startService call uploads the log files present at that
        // moment. START_STICKY asks the system to recreate the service if it is killed.
        sendLogFiles();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        serviceRunning = false;
        if (locationManager != null) locationManager.removeUpdates(gpsListener);
        // Pending heartbeats and sends are dropped first. The close is then posted, and quitSafely
        // still runs it, because messages already queued are delivered before the looper stops.
        link.removeCallbacksAndMessages(null);
        link.post(this::closeLink);
        linkThread.quitSafely();
        super.onDestroy();
    }

    public Messenger getmAVLMessenger() {
        return messenger;
    }

    @SuppressWarnings("unchecked")
    private boolean handleMessage(Message msg) {
        if (msg.what == START_HEARTBEAT) {
            link.removeCallbacks(heartbeat);
            link.post(heartbeat);
            return true;
        } else if (msg.what == SEND_TEXT) {
            // The sender must put a Map<String, String> with the keys DeviceNum, MsgTag and msg in
            // obj. The map is read later on the link thread, so it should not change after
            // sending.
            final Map<String, String> params = (Map<String, String>) msg.obj;
            link.post(() -> send(APICodes.SEND_TEXT_MESSAGE, params.get("DeviceNum"), params.get("MsgTag"), params.get("msg")));
            return true;
        }
        return false;
    }

    /** Links again to the SDHS host and port that the settings now hold. */
    public void updateServerAddress() {
        // Posted to the link thread, so the reconnect comes after any sends already queued.
        link.post(() -> {
            closeLink();
            try {
                connect();
            } catch (IOException e) {
                logException("updateServerAddress", e);
            }
        });
    }

    /**
     * The message as it goes on the link, or null when its header is longer than a header may be.
     * A body too long for the send buffer is cut to fit.
     */
    static byte[] frame(String header, String body) {
        // The header length is checked before any bytes are built. send drops the message when
        // this returns null.
        if (header.length() > AppConstants.MAX_HEADER_LENGTH) return null;
        byte[] head = (header + AppConstants.BODY_SEPARATOR).getBytes(UTF8);
        byte[] text = body.getBytes(UTF8);
        // The body gets the room left after the head and the single EOT byte. With a 10-byte head
        // and a send buffer of 100, a 200-byte body is cut to 89 bytes, and the frame is exactly
        // 100 bytes. A shorter body is copied whole.
        int bodyLength = Math.min(text.length, AppConstants.MAX_SEND_BUFFER_SIZE - head.length - 1);
        byte[] frame = new byte[head.length + bodyLength + 1];
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(text, 0, frame, head.length, bodyLength);
        frame[frame.length - 1] = AppConstants.EOT;
        return frame;
    }

    private void send(int code, String deviceNum, String msgTag, String body) {
        // The header is the code, the device number and the MsgTag joined by COL_SEPARATOR; a
        // heartbeat's header starts with 20005.
        byte[] frame = frame(code + "" + AppConstants.COL_SEPARATOR + deviceNum + AppConstants.COL_SEPARATOR + msgTag, body);
        if (frame == null) return;
        try {
            // A missing link is opened here, so the first send after a close or a failure
            // reconnects.
            if (socket == null) connect();
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            // On a connect or write failure the frame is lost and the link is closed, so the next
            // send starts from a new connection.
            logException("send", e);
            closeLink();
        }
    }

    private void connect() throws IOException {
        // The field is set only after connect succeeds, so a timeout leaves socket null.
        final Socket s = new Socket();
        s.connect(new InetSocketAddress(AppConstants.SDHS_URL, AppConstants.SDHS_PORT), CONNECT_TIMEOUT);
        socket = s;
        // Each socket gets its own reader thread, which ends when that socket is closed from
        // either side. Passing s keeps the thread bound to this socket even after the field
        // changes.
        new Thread(() -> read(s), "sdhs-reader").start();
    }

    private void closeLink() {
        // Closing makes the reader thread's blocking read throw, so that thread ends. The field is
        // cleared even if close itself fails.
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    /** Splits what comes in at each EOT; a message longer than the receive buffer is dropped. */
    private void read(Socket s) {
        try (InputStream in = new BufferedInputStream(s.getInputStream())) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            boolean tooLong = false;
            // Bytes are taken one at a time from the buffered stream, so an EOT anywhere in a
            // chunk ends the message there.
            for (int b; (b = in.read()) != -1; ) {
                if (b == AppConstants.EOT) {
                    if (!tooLong) received(new String(message.toByteArray(), UTF8));
                    message.reset();
                    tooLong = false;
                } else if (message.size() < AppConstants.MAX_RECEIVE_BUFFER_SIZE) {
                    message.write(b);
                } else {
                    tooLong = true;
                }
            }
        } catch (IOException e) {
            // The link was closed; the next message sent links again.
        }
    }

    private void received(String message) {
        int split = message.indexOf(AppConstants.BODY_SEPARATOR);
        // A message without a body separator, or whose header is longer than MAX_HEADER_LENGTH, is
        // ignored.
        if (split < 0 || split > AppConstants.MAX_HEADER_LENGTH) return;
        // The separator is escaped because split takes a regex. Only the first header field, the
        // code, is used here.
        String[] header = message.substring(0, split).split("\\" + AppConstants.COL_SEPARATOR);
        final String body = message.substring(split + 1);
        try {
            final int code = Integer.parseInt(header[0]);
            // This runs on the reader thread; dispatch is posted so that listeners are always
            // called on the main thread.
            main.post(() -> dispatch(code, body));
        } catch (NumberFormatException e) {
            // Reached when the first header field is not a number; the message is then dropped.
            logException("received", e);
        }
    }

    /** Hands a message from dispatch to every listener, on the main thread. */
    void dispatch(int code, String body) {
        try {
            JSONObject response;
            if (code == HEARTBEAT) {
                // A reply that carries no ResponseCode says that all is well.
                response = udpToJson.translateHandShakeResponse(body);
                // A heartbeat reply notifies with code 0 and success 0, and only when it carries a
                // ResponseCode. It never reaches the final notify.
                if (response.has("ResponseCode")) notifyListeners(0, response, 0);
                return;
            } else if (code == APICodes.RECIEVE_TEXT_MESSAGE) {
                response = udpToJson.translateTextMessageResponse(body);
                // A text message is kept in Common.messageObjects only while no MessagesFragment
                // is registered as a listener.
                if (!isMessagesScreenStarted()) Common.messageObjects.add(response);
            } else if (code == APICodes.POP_UP_MESSAGE) {
                response = udpToJson.translatePopUpMessageResponse(body);
            } else if (code == APICodes.FORCE_LOGGED_OFF) {
                response = udpToJson.translateLogOffResponse(body);
            } else {
                return;
            }
            // Success is 1 when ResponseCode is above 0. It is 0 when ResponseCode is 0, negative
            // or absent, since optInt gives 0 for a missing key.
            notifyListeners(code, response, response.optInt("ResponseCode") > 0 ? 1 : 0);
        } catch (RuntimeException e) {
            // A RuntimeException from a translation or a listener is logged here instead of
            // reaching the main looper.
            logException("dispatch", e);
        }
    }

    private static boolean isMessagesScreenStarted() {
        // Only a registered MessagesFragment instance counts as the messages screen being open.
        for (CallbackResponseListener listener : Common.callbackResponseListeners)
            if (listener instanceof MessagesFragment) return true;
        return false;
    }

    private static void notifyListeners(int code, JSONObject response, int success) {
        // Iterates over a copy, so listeners can add or remove themselves during their callback.
        for (CallbackResponseListener listener : new ArrayList<>(Common.callbackResponseListeners))
            listener.callbackResponseReceived(code, response, success);
    }

    private void startGps() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Every enabled provider is asked for updates. Without location permission, the
            // SecurityException ends the loop and is logged.
            for (String provider : locationManager.getProviders(true))
                locationManager.requestLocationUpdates(provider, AppConstants.GPS_TRACKING_DELAY,
                        AppConstants.GPS_MIN_DISTANCE_CHANGE_FOR_UPDATES, gpsListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            logException("startGps", e);
        }
    }

    /** Uploads the log files that the log writer has kept so far. */
    private void sendLogFiles() {
        List<File> files = LocalExceptions.getAllFiles(this);
        if (files == null || files.isEmpty()) return;
        HashMap<String, File> parts = new HashMap<>();
        // Parts are keyed by file name, so of two files with the same name only the later one is
        // sent.
        for (File file : files) parts.put(file.getName(), file);
        Map<String, String> params = new HashMap<>();
        params.put("DeviceNum", Common.getDeviceID(this));
        params.put("MsgTag", Common.getDateTime());
        // The request carries the device number and the current date-time as MsgTag, with
        // RETRY_COUNT as its retry count.
        new HttpVolleyRequests(this, null, null).multiPartRequest(APICodes.RECORD_SS_LOGS, params, parts, false, AppConstants.RETRY_COUNT);
    }

    private void logException(String method, Exception e) {
        // Each log line names the service method and the exception's message.
        exceptions.LogException(this, null, "[Exception in StandStarterService:" + method + "] \n[" + e.getLocalizedMessage() + "]", "");
    }
}
