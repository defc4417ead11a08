/*
 * Drives the app under Robolectric. It keeps its own back stack of activity controllers and a map
 * of service controllers, and moves them through their lifecycles in response to what the app asks
 * of ShadowApplication. pump is the centre: it idles the main looper, then starts, stops and
 * destroys services and starts and finishes activities, repeating until a round changes nothing.
 * await wraps pump for conditions that network replies on other threads satisfy. Each driver must
 * be closed, which tears down screens and services, stops the back office and resets the app's
 * statics for the next test.
 */
package ralleren.standstarter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backoffice.BackOffice;
import ralleren.standstarter.activities.LoginActivity;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.activities.TransferDialog;
import ralleren.standstarter.adapter.EnrouteAdapter;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.FileWriter_ITC;
import ralleren.standstarter.fragments.EnrouteFragment;
import ralleren.standstarter.fragments.EnroutedandMyStandFragment;
import ralleren.standstarter.fragments.StatsFragment;
import ralleren.standstarter.services.FloatingVehicleTransferService;
import ralleren.standstarter.services.StandStarterService;
import ralleren.standstarter.view.StatsLayout;
import ralleren.standstarter.voip.ScreenAV;

/**
 * Runs the app under Robolectric as Android would run it on a device: a fresh back office from
 * stubs/ that the app's own settings point at, the application from the manifest, its launcher
 * activity, and the activities and services that the app starts, stops, binds and finishes.
 */
public class AppDriver implements AutoCloseable {

    /**
     * Written as the Settings.Secure ANDROID_ID; the no-argument constructor uses it as the device
     * number.
     */
    public static final String DEVICE = "a1b2c3d4e5f60718";
    /**
     * Resolved against the working directory; the back office starts from this file.
     */
    public static final String DATA = "stubs/backoffice/backoffice/data.json";

    public final BackOffice backOffice;
    public final StandStarter app;
    private final ShadowApplication shadowApp;
    /**
     * Activities in the order they were started; the last entry is the top screen.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The lifecycle states the driver itself moved each activity to. startActivity and finish read
     * them to decide which callbacks are still due.
     */
    private static final String RESUMED = "resumed", PAUSED = "paused", STOPPED = "stopped";
    private final Map<ActivityController<? extends Activity>, String> states = new java.util.HashMap<>();
    /**
     * Keyed by class name, one controller per service. Insertion order makes close destroy
     * services in the order they were created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Rises by one for each start command.
     */
    private int startId;
    /** The intents for other apps' screens, which the app started. */
    public final List<Intent> externalIntents = new ArrayList<>();

    public AppDriver() throws Exception {
        this(DEVICE);
    }

    public AppDriver(String deviceNum) throws Exception {
        this(deviceNum, Paths.get(DATA));
    }

    /** A run on other starting data, such as a copy of data.json with other settings. */
    public AppDriver(String deviceNum, Path data) throws Exception {
        // Cleared first, so statics left by an earlier test in the same JVM do not carry into this
        // run.
        resetApp();
        // The back office's folder comes from the backoffice.dir system property, or
        // target/backoffice when it is unset.
        backOffice = BackOffice.start(data, Paths.get(System.getProperty("backoffice.dir", "target/backoffice")), 0, 0);
        app = (StandStarter) RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);

        // The device: its id, the permissions the user grants, location, and sound.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceNum);
        // Granted up front, so the app's permission checks pass.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every media source reports a length of 500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        // The app's own server settings, as SettingsDialog writes them.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // The HTTPS server address uses the back office's port. The SDHS link goes to loopback on
        // the back office's SDHS port.
        prefs.putString(AppSharedPreferences.Keys.PRIMARYSERVERIP, "127.0.0.1:" + backOffice.httpsPort());
        prefs.putString(AppSharedPreferences.Keys.PRIMARYSDHSIP, "127.0.0.1");
        prefs.putString(AppSharedPreferences.Keys.PRIMARYSDHSPORT, String.valueOf(backOffice.sdhsPort()));
        // commit writes synchronously, so the values are there before the app first reads them.
        prefs.commit();

        // Robolectric binds the services that the app binds (robolectric.bindRealServices), but
        // this one is also started, so binding and starting must reach the same instance.
        Intent intent = new Intent(app, StandStarterService.class);
        // Created here, before any launch, so the service already exists when the app first binds
        // or starts it.
        ServiceController<StandStarterService> controller = Robolectric.buildService(StandStarterService.class, intent).create();
        services.put(StandStarterService.class.getName(), controller);
        // Robolectric returns this binder for a bindService with this intent. startService later
        // finds the same controller by class name in services.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, StandStarterService.class), controller.get().onBind(intent));
    }

    /** The app keeps its state in statics, which outlive one test in the same JVM. */
    public static void resetApp() {
        Common.employee = null;
        Common.handShakeResponse = null;
        Common.generalSettings = null;
        Common.lotLatLongs = null;
        Common.enroutedVehicles.clear();
        Common.myStandVehicles.clear();
        Common.removedVehicles.clear();
        Common.transferRequestedVehicles.clear();
        Common.vehicleListToDisplay.clear();
        Common.callbackResponseListeners.clear();
        Common.messageObjects.clear();
        Common.cannedMessages.clear();
        Common.portSip = null;
        Common.mStandStarterService = null;
        Common.mTTS = null;
        Common.isResponseReceived = true;
        Common.isSTATSResponseReceived = true;
        Common.isAppOnFront = true;
        Common.currentStandName = "";
        // DEVICE_ID goes back to the text "null", not to a null reference.
        AppConstants.DEVICE_ID = "null";
        LoginActivity.standArray.clear();
        EnrouteAdapter.vehicleListToGroupLoad.clear();
        EnroutedandMyStandFragment.childFragments.clear();
        EnrouteFragment.isListActive = true;
        EnrouteFragment.isMapActive = false;
        StatsLayout.data.clear();
        StatsFragment.statsList.clear();
        StatsFragment.myStandStats = null;
        TransferDialog.active = false;
        TransferDialog.transferDialog = null;
        FloatingVehicleTransferService.tv_counter = null;
        ScreenAV.context = null;
        StandStarterService.serviceRunning = false;
        // Cleared so that the next service's onCreate creates a new LocalExceptions.
        StandStarterService.exceptions = null;
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public Activity launch() {
        // Matches only MAIN/LAUNCHER entries in this app's own package.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(home, 0);
        if (launchers.isEmpty()) throw new AssertionError("The manifest names no launcher activity");
        // When the manifest names several launchers, only the first match is started.
        ResolveInfo launcher = launchers.get(0);
        startActivity(new Intent(home).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        pump();
        return top();
    }

    /** The user comes back to the top screen from another app's, which it started for a result. */
    public void comeBack(Intent intent, int resultCode) {
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        // The top screen goes through the stop and restart it would get on leaving for another
        // app. It receives the result before onResume, then resumes.
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(intent, resultCode, null);
        controller.resume();
        pump();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        // Waits up to await's 20 seconds, since the screen may open only after a network reply.
        await("a " + type.getSimpleName() + " on top", () -> type.isInstance(top()));
        return (T) top();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null before the service was ever started and after it has been destroyed.
        return controller == null ? null : (T) controller.get();
    }

    /** Runs what the main thread has queued and what the app asked of the system meanwhile. */
    public void pump() {
        // A round can queue new work, such as an activity posting to the main looper, so rounds
        // repeat until one changes nothing. After 20 rounds pump returns even if work remains.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = false;
            // Services are handled before activities. A service that starts a screen and calls
            // stopSelf in onStartCommand, like StartAVActivityService, is destroyed in the same
            // round, and its screen is still launched at the activity step.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; acted = true) startService(intent);
            // Stops made with stopService arrive as intents and are matched by their class name.
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; acted = true)
                destroyService(intent.getComponent().getClassName());
            for (String name : new ArrayList<>(services.keySet())) {
                // The shadow only records a stopSelf call, so the driver destroys that service
                // here.
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    destroyService(name);
                    acted = true;
                }
            }
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; acted = true) startActivity(intent);
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                // Screens that called finish are taken down, and the one below is brought back.
                if (c.get().isFinishing()) {
                    finish(c);
                    acted = true;
                }
            }
            if (!acted) return;
        }
    }

    /** Pumps until the condition holds; the app's network replies come on other threads. */
    public void await(String what, BooleanSupplier condition) {
        // The deadline is twenty seconds from now. Each poll pumps first, so replies already
        // posted are handled before the condition is checked.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what + "\n" + screen());
            try {
                // The short sleep gives the network threads time to post their replies.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's clock run on, for its timers and animations. */
    public void advance(long millis) {
        // Moves the main looper's clock forward by millis, running each task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // A service already built, like StandStarterService from the constructor, is reused, so
        // onStartCommand reaches the bound instance.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        // Flags are 0, and the new intent replaces the one the controller was built with.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void destroyService(String name) {
        // An unknown or already destroyed name does nothing.
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    private void startActivity(Intent intent) {
        // Intents with no component are only recorded, never launched.
        if (intent.getComponent() == null) {
            // Another app's screen, such as the dialler.
            externalIntents.add(intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Only a resumed screen below is paused here; a screen already paused or stopped is left
        // as it is.
        if (below != null && RESUMED.equals(states.get(below))) {
            below.pause();
            states.put(below, PAUSED);
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller.create();
        // A screen already finishing after onCreate is destroyed without start or resume. It never
        // joins the stack, and the screen below is resumed again.
        if (controller.get().isFinishing()) {
            // A screen that finishes in onCreate is never shown.
            controller.destroy();
            if (below != null && PAUSED.equals(states.get(below))) {
                below.resume();
                states.put(below, RESUMED);
            }
            return;
        }
        // The launch sequence runs in the order Android uses, ending with the window made visible.
        controller.start().postCreate(null).resume().visible();
        stack.add(controller);
        states.put(controller, RESUMED);
        // A dialog-like screen leaves the one below it visible, only paused.
        if (below != null && PAUSED.equals(states.get(below)) && !controller.get().getWindow().isFloating()) {
            below.stop();
            states.put(below, STOPPED);
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        // Only removing the top screen brings another one forward; removing a lower screen leaves
        // the top as it is.
        boolean wasTop = controller == stack.get(stack.size() - 1);
        stack.remove(controller);
        String state = states.remove(controller);
        // Callbacks run backward from the recorded state. A resumed screen is paused and stopped,
        // a paused one is only stopped, and a stopped one gets neither; each is then destroyed.
        if (RESUMED.equals(state)) controller.pause();
        if (!STOPPED.equals(state)) controller.stop();
        controller.destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> next = stack.get(stack.size() - 1);
            // A stopped screen needs restart before resume. A paused one, which sat under a
            // floating window, resumes directly.
            if (STOPPED.equals(states.get(next))) next.restart();
            next.resume();
            states.put(next, RESUMED);
        }
    }

    @Override
    public void close() throws Exception {
        // Screens are finished from the top down. Each is marked finishing first, so its own
        // isFinishing is true during teardown.
        while (!stack.isEmpty()) {
            stack.get(stack.size() - 1).get().finish();
            finish(stack.get(stack.size() - 1));
        }
        // Services are destroyed after the screens, in the order they were created.
        for (String name : new ArrayList<>(services.keySet())) destroyService(name);
        // Runs whatever the destroys posted before the back office stops.
        shadowOf(Looper.getMainLooper()).idle();
        backOffice.stop();
        resetApp();
        // The log writer threads wait on one static queue; woken while the service is stopped,
        // they end, rather than write the next test's logs into this one's cache folder.
        Field queue = FileWriter_ITC.class.getDeclaredField("msgs_to_log");
        queue.setAccessible(true);
        Object messages = queue.get(null);
        synchronized (messages) {
            messages.notifyAll();
        }
        // Gives the woken threads a moment to end before the next test begins.
        Thread.sleep(50);
    }

    // ---------------------------------------------------------------- the app's screens

    /** Launches the app, waits for the handshake and the stands, and logs in. */
    public MainActivity login(String id, String pin) {
        return login((LoginActivity) launch(), id, pin);
    }

    /** Waits for the handshake and the stands on a login screen, and logs in. */
    public MainActivity login(LoginActivity login, String id, String pin) {
        // The wait ends only when the login button's text reads Login.
        await("the stand list", () -> "Login".equals(text(login, R.id.login_view_btn_login)));
        this.<EditText>view(login, R.id.login_view_edt_id).setText(id);
        this.<EditText>view(login, R.id.login_view_edt_pin).setText(pin);
        click(login, R.id.login_view_btn_login);
        // Waits until MainActivity is on top, then for the enroute list and the stats to arrive.
        MainActivity main = top(MainActivity.class);
        await("the enroute list", () -> !Common.vehicleListToDisplay.isEmpty());
        await("the stats", () -> StatsFragment.myStandStats != null);
        // SIP registration is waited for only when the general settings enable the Asterisk
        // extension.
        await("the SIP registration", () -> !Common.generalSettings.isSDEnableAsteriskExtension() || app.isSipOnline());
        return main;
    }

    public MainActivity login() {
        return login("1001", "1234");
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(Activity activity, int id) {
        T view = (T) activity.findViewById(id);
        // The failure names the id's resource entry and dumps the top screen to show what was
        // there instead.
        if (view == null) throw new AssertionError("No view " + app.getResources().getResourceEntryName(id) + "\n" + screen());
        return view;
    }

    public String text(Activity activity, int id) {
        return this.<TextView>view(activity, id).getText().toString();
    }

    public void click(Activity activity, int id) {
        click(view(activity, id));
    }

    public void click(View view) {
        // A disabled view fails the test instead of letting the click through.
        if (!view.isEnabled()) throw new AssertionError(view + " is disabled");
        view.performClick();
        pump();
    }

    /** A network change as the system broadcasts it; the app handles it on a thread of its own. */
    public void network(boolean connected) throws InterruptedException {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes Wi-Fi, connected or disconnected, before the broadcast
        // reports the change.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump();
        // The app reacts on a thread of its own, so the driver waits 200 ms and pumps again to run
        // what that thread posted.
        Thread.sleep(200);
        pump();
    }

    /** Has the service send a heartbeat now, as the app does when it binds it. */
    public void heartbeat() throws Exception {
        Message start = Message.obtain();
        // 68 is StandStarterService.START_HEARTBEAT. Common.mStandStarterService must already be
        // set. The heartbeat is then posted to the link thread, so the send may not have happened
        // when this returns.
        start.what = 68;
        Common.mStandStarterService.getmAVLMessenger().send(start);
    }

    /** Dispatch's desk at the back office: an action with its fields as key, value, key, value... */
    public Object desk(String action, Object... fields) {
        Map<String, Object> request = new LinkedHashMap<>();
        // Fields pair up as key then value, and a trailing key without a value is dropped: desk(a,
        // "ServiceID", 7, "x") sends {ServiceID=7}.
        for (int i = 0; i + 1 < fields.length; i += 2) request.put((String) fields[i], fields[i + 1]);
        return backOffice.desk(action, request);
    }

    /** A vehicle as the back office holds it. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> officeVehicle(int serviceId) {
        // Reads the back office's whole state and returns the vehicle whose ServiceID equals
        // serviceId; any numeric type matches.
        for (Map<String, Object> v : (List<Map<String, Object>>) ((Map<String, Object>) desk("state")).get("vehicles"))
            if (((Number) v.get("ServiceID")).intValue() == serviceId) return v;
        throw new AssertionError("No vehicle " + serviceId);
    }

    public Dialog dialog() {
        // The most recent dialog, or null when none has been shown.
        return ShadowDialog.getLatestDialog();
    }

    public String dialogMessage() {
        // Null when there is no dialog or it has no message view.
        TextView message = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses a button of the latest alert: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public void press(int which) {
        // Any value other than BUTTON_POSITIVE presses button2, the negative button.
        click(dialog().findViewById(which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2));
    }

    /** The row of a list whose view numberId shows the given vehicle number. */
    public View row(Activity activity, int listId, int numberId, String vehicleNo) {
        RecyclerView list = view(activity, listId);
        // Only rows the RecyclerView currently holds as children are searched, so a row outside
        // them yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(numberId);
            if (number != null && vehicleNo.equals(number.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    public View enrouteRow(Activity activity, String vehicleNo) {
        return row(activity, R.id.enroute_recyclerView, R.id.tv_enroute_vehicle_id, vehicleNo);
    }

    /** What the top screen shows: each visible text, with its view's id. */
    public String screen() {
        Activity activity = top();
        if (activity == null) return "(no screen)";
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids whose top byte is 0x7f, the app's own resources, get a name; for example,
        // 0x7f0a0012 >>> 24 is 0x7f. Framework and generated ids print without one.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText shows its hint in parentheses, while an empty plain TextView
            // prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null && view instanceof EditText ? "(" + text.getHint() + ")" : "";
            // Buttons are TextViews too; they are caught here and shown in brackets.
            if (!shown.isEmpty())
                out.append(view instanceof Button ? "[" + shown + "]" : shown).append(id.isEmpty() ? "" : "  <" + id + ">").append('\n');
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            out.append("Spinner: ").append(((Spinner) view).getSelectedItem()).append(id.isEmpty() ? "" : "  <" + id + ">").append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }
}
