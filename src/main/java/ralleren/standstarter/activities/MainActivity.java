/*
 * Runs the main screen once an employee is logged in: it builds a four-tab pager (Enroute,
 * Messages, Stats, Arrivals) and a toolbar, and reacts to server callbacks delivered through
 * callbackResponseReceived. When Common.employee is null in onCreate or onResume, it sends the
 * user to login instead, and openLoginActivity resets the shared Common state, the SIP
 * registration and the ringer sound on the way out. Logging off takes two steps. A confirmed
 * dialog posts POST_LOGOFF, and only the successful POST_LOGOFF callback actually tears the
 * session down. The activity registers itself as a shared callback listener between onResume and
 * onStop, so server events reach it only during that time.
 */
package ralleren.standstarter.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ralleren.standstarter.R;
import ralleren.standstarter.StandStarter;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.AppSharedPreferences;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.classes.PortSip;
import ralleren.standstarter.dialogs.EmployeeInformationDialog;
import ralleren.standstarter.dialogs.RequestVehiclesDialog;
import ralleren.standstarter.fragments.ArrivalsFragment;
import ralleren.standstarter.fragments.EnrouteFragment;
import ralleren.standstarter.fragments.MessagesFragment;
import ralleren.standstarter.fragments.StatsFragment;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.services.FloatingVehicleTransferService;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements CallbackResponseListener, ExceptionListener {

    //region variables
    private ViewPagerAdapter tabAdapter;
    public ViewPager tabViewPager;
    private TabLayout tabLayout;
    /**
     * Static so the static setTitle/getToolBarTitle helpers can reach it. It is only assigned in
     * onCreate's logged-in branch, so those helpers must not run before that.
     */
    private static TextView toolbar_title;
    private ImageButton ib_employee_info;
    private EnrouteFragment enrouteFragment;
    private MessagesFragment messagesFragment;
    private StatsFragment statsFragment;
    private ArrivalsFragment arrivalsFragment;
    private EmployeeInformationDialog dialogFragment;
    /**
     * Time of the previous back press in milliseconds. Starting at 0 makes the first press always
     * fall outside the 800 ms window.
     */
    private long backButtonClickTime = 0;
    private Toolbar toolbar;
    /**
     * One request helper, created in onCreate with this activity as both response and exception
     * listener, so logoff results come back to callbackResponseReceived.
     */
    HttpVolleyRequests mhttpRequest;
    //endregion

    public static void setTitle(String title) {
        // Changes the shared toolbar title from anywhere in the app. It works only while
        // toolbar_title has been set by a logged-in onCreate.
        toolbar_title.setText(title);
    }

    public static String getToolBarTitle() {
        return toolbar_title.getText().toString();
    }

    @Override
    public void onResume() {
        // Checked again on every resume because a session can end while this screen is in the
        // background, and the screen must not show without an employee.
        super.onResume();
        if (Common.employee == null) {
            openLoginActivity();
            Common.vehicleListToDisplay.clear();
        } else {
            Common.isAppOnFront = true;
            ((StandStarter) this.getApplication()).setCurrentActivity(this);
            // Lets shared code deliver server events here. It is paired with the removal in
            // onStop, so events arrive only between resume and stop.
            Common.callbackResponseListeners.add(this);
        }
    }

    @Override
    protected void onPause() {
        // Clears the application's current-activity pointer so nothing targets this screen while
        // it is not in front.
        super.onPause();
        ((StandStarter) this.getApplication()).setCurrentActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without a logged-in employee, no views or SIP are set up and the activity finishes at
        // once through openLoginActivity.
        if (Common.employee == null) {
            openLoginActivity();
            Common.vehicleListToDisplay.clear();
        } else {
            // The same activity serves as context, response listener and exception listener for
            // the request helper.
            mhttpRequest = new HttpVolleyRequests(this,this,this);
            toolbar = (Toolbar) findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toolbar_title = (TextView) toolbar.findViewById(R.id.main_toolbar_title);

            ib_employee_info = (ImageButton) toolbar.findViewById(R.id.ib_employee_info);
            ib_employee_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    dialogFragment = EmployeeInformationDialog.newInstance(null);
                    dialogFragment.show(ft, RequestVehiclesDialog.TAG);
                }
            });

            // Creates the shared SIP object. openLoginActivity unregisters it and nulls it again
            // when the session ends.
            Common.portSip = new PortSip(this, this);

            initViews();
        }
    }

    private void initViews() {
        // Up to 10 sounds can play at once on the system stream. Common.ringer keeps the loaded
        // sound ID so openLoginActivity can unload it. The pool of an earlier login is released.
        if (Common.soundPool != null)
            Common.soundPool.release();
        Common.soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        Common.ringer = Common.soundPool.load(this, R.raw.tripoffer, 1);

        tabViewPager = ((ViewPager) findViewById(R.id.viewpager));
        // Tabs are listed in the adapter's parallel lists, and their order here sets each tab's
        // position: Enroute 0, Messages 1, Stats 2, Arrivals 3.
        tabAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        enrouteFragment = new EnrouteFragment();
        messagesFragment = new MessagesFragment();
        statsFragment = new StatsFragment();
        arrivalsFragment = new ArrivalsFragment();

        tabAdapter.addFrag(enrouteFragment, R.drawable.ic_enroute, "Enroute");
        tabAdapter.addFrag(messagesFragment, R.drawable.ic_messages, "Messages");
        tabAdapter.addFrag(statsFragment, R.drawable.ic_stats, "Stats");
        tabAdapter.addFrag(arrivalsFragment, R.drawable.ic_arrivals, "Arrivals");

        tabViewPager.setAdapter(tabAdapter);

        tabLayout = (TabLayout) findViewById(R.id.main_tabs);
        tabLayout.setupWithViewPager(tabViewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view = MainActivity.this.getCurrentFocus();
                //hide the keyboard when tab is moved
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Selecting the Messages tab removes the accent tint that callbackResponseReceived
                // puts on its icon when a text message arrives while another tab is showing.
                int index = tabAdapter.getTabIndex("Messages");

                if (tabLayout.getSelectedTabPosition() == index) {
                    tabLayout.getTabAt(index).getIcon().clearColorFilter();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // setupWithViewPager creates tabs from the adapter's titles only, so the icons are
        // attached here by the same positions.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(tabAdapter.getTabIcon(i));
        }

        //How many fragments to hold in the memory
        tabViewPager.setOffscreenPageLimit(tabAdapter.getCount() - 1);
    }


    @Override
    public void onBackPressed() {
        // Example: presses at 10000 and 10500 ms differ by 500, which is 800 or less, so the
        // logoff dialog opens. A second press at 11000 after one at 10000 does not. super is never
        // called, so back never closes this screen by itself.
        long t = System.currentTimeMillis();
        // a quick double press of back asks to log off
        if (t - backButtonClickTime <= 800) {
            performLogOff();
        }
        // Each press resets the reference time, so any two presses in a row within 800 ms trigger
        // the dialog.
        backButtonClickTime = t;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void performLogOff() {
        // Confirming only sends the request. The screen stays until the POST_LOGOFF success
        // callback calls openLoginActivity.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
        builderSingle.setIcon(R.drawable.alert);
        builderSingle.setTitle("Confirm Log off?");
        builderSingle.setCancelable(true);
        builderSingle.setMessage("are you sure you want to log off?");
        builderSingle.setPositiveButton("Okay",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> mParams = new HashMap<>();
                        // The last stored GPS position goes with the request. Without a stored
                        // value, 0.0 is sent, so the strings read "0.0".
                        String latitude = Double.toString(AppSharedPreferences.getDouble(MainActivity.this, "GPSLAT", 0d));
                        String longitude = Double.toString(AppSharedPreferences.getDouble(MainActivity.this, "GPSLONG", 0d));
                        mParams.put("LATITUDE", latitude);
                        mParams.put("LONGITUDE", longitude);
                        mParams.put("DeviceNum", Common.getDeviceID(MainActivity.this));
                        mParams.put("MsgTag", Common.getDateTime());
                        // The third argument and the retry count go to the request helper, whose
                        // handling is defined there.
                        mhttpRequest.postHttp(APICodes.POST_LOGOFF, mParams,false, AppConstants.RETRY_COUNT);
                        Toast.makeText(MainActivity.this, "Log off request submitted", Toast.LENGTH_LONG).show();
                    }
                });
        builderSingle.create().show();
    }

    private void openLoginActivity(){
        try {
            // active is true only while the transfer screen is resumed. A transfer screen that is
            // open but paused is not finished here.
            if(TransferDialog.active){
                TransferDialog.transferDialog.finish();
            }

            // Resets the shared session data so that the next login starts with no employee,
            // settings, vehicle lists or canned messages.
            Common.handShakeResponse = null;
            Common.employee = null;
            Common.generalSettings = null;
            Common.lotLatLongs = null;

            Common.enroutedVehicles.clear();
            Common.myStandVehicles.clear();
            Common.transferRequestedVehicles.clear();

            if (Common.portSip != null) {
                Common.portSip.unRegisterSipExtension();
                Common.portSip = null;
            }

            Common.cannedMessages.clear();

            // Frees the ringer loaded in initViews. The pool itself is released on the next
            // initViews.
            if (Common.soundPool != null)
                Common.soundPool.unload(Common.ringer);

            Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            // finish() removes this screen so back from the login screen does not return to a
            // screen with no session.
            finish();

        } catch (Exception e) {
            // Any failure during teardown is reported through this activity's own exception
            // handler and not rethrown, so the login screen may not have opened.
            callBackExceptionListener("[Exception in MainActivity:openLoginActivity] \n["
                    +e.getLocalizedMessage()+"]","Playing Sound Failed");
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the floating transfer service together with the main screen.
        stopService(new Intent(MainActivity.this, FloatingVehicleTransferService.class));
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the add in onResume. After stop, shared code no longer calls back into this
        // activity.
        Common.callbackResponseListeners.remove(this);
    }

    /**
     * Keeps three parallel lists (fragments, icon resources, titles) that addFrag extends
     * together, so one position indexes the same tab in all three.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<Integer> tabIcons = new ArrayList<>();
        private final List<String> tabTitle = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void removeAllTabs() {
            mFragmentList.clear();
            tabIcons.clear();
            tabTitle.clear();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * All three lists grow together to stay aligned.
         */
        void addFrag(Fragment fragment, int icon, String title) {
            mFragmentList.add(fragment);
            tabIcons.add(icon);
            tabTitle.add(title);
        }

        int getTabIcon(int position) {
            return tabIcons.get(position);
        }

        @Override
        public String getPageTitle(int position) {
            return tabTitle.get(position);
        }

        /**
         * Finds a tab by its title text, so the lookup depends on the exact strings passed to
         * addFrag. It returns -1 when no tab has that title.
         */
        int getTabIndex(String title) {
            return tabTitle.indexOf(title);
        }
    }

    private void createpopUp(JSONObject response) {
        try {
            // A missing "msg" or "showAsToast" key throws JSONException, which is caught below and
            // reported as "Message was not processed".
            String message = response.getString("msg");

            String showAsToast = response.getString("showAsToast");

            Common.appTextToSpeech(message);
            // The text is spoken in every case. A "Transferred" value, matched case-insensitively,
            // only shows a toast, and any other value opens a dialog.
            if (showAsToast.equalsIgnoreCase("Transferred")) {
                Common.showToast(this, message, Toast.LENGTH_LONG);
            } else {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
                builderSingle.setIcon(R.drawable.alert);
                builderSingle.setMessage(message);
                builderSingle.setCancelable(true);
                builderSingle.setPositiveButton("CLOSE",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // "broadcast" is read only on the dialog path. "B" in either case gives the
                // Broadcast title, and any other value gives Message.
                if (response.getString("broadcast").equalsIgnoreCase("B")) {
                    builderSingle.setTitle("Broadcast");
                } else {
                    builderSingle.setTitle("Message");
                }
                builderSingle.create().show();
            }

        } catch (JSONException e) {
            callBackExceptionListener("[Exception in MainActivity:createpopUp] \n["
                    +e.getLocalizedMessage()+"]","Message was not processed");
            e.printStackTrace();
        }
    }

    @Override
    public void callbackResponseReceived(final int apiCalled, final JSONObject apiResponse, final int isSuccess) {
        // The callback can come from outside the main thread, so all view and dialog work is moved
        // onto the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A positive isSuccess counts as success. On the failure path only
                    // POST_HANDSHAKE is handled, and other failed calls are ignored.
                    if (isSuccess > 0) {
                        if (apiCalled == APICodes.RECIEVE_TEXT_MESSAGE) {
                            int index = tabAdapter.getTabIndex("Messages");
                            if (tabLayout.getSelectedTabPosition() != index) {
                                // The icon is tinted only when Messages is not the selected tab.
                                // For an opaque color, toHexString gives eight ARGB digits, so
                                // parseColor rebuilds the same color value.
                                tabLayout.getTabAt(index).getIcon().setColorFilter(Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.colorAccent))), PorterDuff.Mode.SRC_IN);
                            }
                        } else if (apiCalled == APICodes.POST_LOGOFF) {
                            openLoginActivity();
                            Common.vehicleListToDisplay.clear();
                        } else if (apiCalled == APICodes.FORCE_LOGGED_OFF) {
                            // Unlike POST_LOGOFF, this branch only closes the screen and does not
                            // go through openLoginActivity, so the shared Common state is not
                            // cleared here.
                            System.gc();
                            System.runFinalization();
                            MainActivity.this.finish();
                        } else if (apiCalled == APICodes.POP_UP_MESSAGE) {
                            createpopUp(apiResponse);
                        } else if (apiCalled == APICodes.GET_CANNED_MESSAGES) {
                            // Replaces the shared canned-message list with the "Message" field of
                            // each entry. A missing key throws and is swallowed by the catch
                            // below, possibly after clearing.
                            JSONArray array = apiResponse.getJSONArray("CannedMessageList");
                            Common.cannedMessages.clear();
                            for (int i = 0; i < array.length(); i++) {
                                Common.cannedMessages.add(array.getJSONObject(i).getString("Message"));
                            }
                        }
                    } else {
                        // A failed handshake that carries "isLoggedOff" goes straight to login.
                        // Otherwise, the server's responseMessage is shown, and login opens only
                        // after Okay is pressed.
                        if (apiCalled == APICodes.POST_HANDSHAKE) {
                            if (apiResponse.has("isLoggedOff")) {
                                openLoginActivity();
                                Common.vehicleListToDisplay.clear();
                            } else {
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
                                builderSingle.setIcon(R.drawable.alert);
                                builderSingle.setTitle("Activation Required");
                                builderSingle.setCancelable(true);
                                builderSingle.setMessage(apiResponse.getString("responseMessage"));
                                builderSingle.setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openLoginActivity();
                                            }
                                        });
                                builderSingle.create().show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // JSON errors here are only printed. Unlike createpopUp, they are not passed
                    // to callBackExceptionListener.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        // Every exception report from this activity and its request helper ends up in
        // LocalExceptions, with no dialog as the second argument.
        new LocalExceptions().LogException(this,null,exception,displayMessage);
    }

    @Override
    public void onUserLeaveHint() {
        // onResume sets this flag back to true.
        Common.isAppOnFront = false;
    }

    @Override
    public void onUserInteraction() {
        // This activity only ever sets the flag to true. Any reset must happen elsewhere.
        Common.isAppActive = true;
    }
}
