/*
 * A full-screen call activity that runs one SIP call through the PortSIP SDK, which the
 * application object holds. onCreate wakes and unlocks the screen, copies a bundled ringtone asset
 * to external storage, and arranges the buttons by the call type passed in the intent. PTT and D2C
 * calls show the speaker and hang-up buttons. Incoming calls show only an answer button, loop the
 * ringtone and set a six-second timer. On resume the activity registers itself as the
 * application's SIP callback, and onInviteConnected then starts or stops a once-per-second call
 * timer shown in the status line.
 */
package ralleren.standstarter.voip;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import ralleren.standstarter.R;
import ralleren.standstarter.StandStarter;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.CallType;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.interfaces.SipCallbacks;
import ralleren.standstarter.models.SipSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenAV extends Activity implements SipCallbacks {
    /**
     * Serves as both the amount added to the call timer on each tick and the delay before the next
     * tick.
     */
    public static final long MILLISECONDS_IN_SECONDS = 1000L;
    /**
     * Created while onCreate runs on the main thread, so the runnables posted to it run there as
     * well.
     */
    private final Handler mHandler = new Handler();
    public static final String CALL_TERMINATED = "Call terminated";
    public static final String RINGING = "Ringing";
    public static final String SEND_VIDEO = "send_video";
    Handler handlerForTripDetail = null;
    Runnable tripDetailSound = null;
    public static Context  context;
    TextView Codecs, stats;
    /**
     * Baseline traffic totals. The traffic runnable subtracts them from the current totals to get
     * the kilobytes moved since then.
     */
    public static long connectionSentBytes;
    public static long connectionReceivedBytes;
    public static  long disconnectionSentBytes;
    public static long disconnectionReceivedBytes;
    protected PackageManager pm;

    /**
     * The pending auto-answer task. It is cancelled both before a new one is scheduled and when
     * the call is answered.
     */
    TimerTask timerTaskAnswerCall = null;
    /**
     * A Timer runs its tasks on its own background thread. That is why the task moves to the UI
     * thread before it touches any views.
     */
    Timer answerCallTimer = new Timer();

    private boolean isRemoteHold;
    private boolean isLocalHold;
    private long accountId;
    private boolean bIsIncoming;
    private SipSession curSipSession;
    private PortSipSdk portSipSdk;
    private Button answerButton;
    private ImageButton hangUp;
    private ToggleButton speaker;
    private TextView outGoingCall, name, status;
    private StandStarter standStarter;
    private LinearLayout layOutDTMF;
    private Runnable mUpdateTimeTask = null;
    /**
     * The SoundPool stream of the looping ringtone. It is set only for incoming calls.
     */
    private int ringerStreamId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These flags let the call screen show over the lock screen, turn the display on and keep
        // it lit for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        pm=getPackageManager();
        // Copy the bundled ringtone asset to external storage
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs this at once, because onCreate is already on the UI thread.
                // The try-with-resources closes the asset stream even if the copy fails.
                try (InputStream in = getResources().getAssets().open("mozart.wav")) {

                    File outFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + ".AbtoVoIPClient/mozart.wav");
                    // Creates any missing parent directories first. If that fails, the copy is
                    // dropped and only logged.
                    if (!outFile.getParentFile().exists()) {
                        if (!outFile.getParentFile().mkdirs()) {
                            Log.e("ScreenAV", "failed to make directory " + outFile.getParentFile().getAbsolutePath());
                            return;
                        }
                    }

                    // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                    // An existing file is overwritten.
                    try (FileOutputStream out = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException ex) {
                    Log.e("ScreenAV", ex.getMessage(), ex);
                }
            }
        });

        // The application object holds the SDK, the current and incoming sessions, and the call
        // flags that this screen reads and writes.
        standStarter = (StandStarter) getApplicationContext();
        portSipSdk = standStarter.getPortSIPSDK();

        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_caller_ui);
        outGoingCall = (TextView) findViewById(R.id.outGoingCall);
        name = (TextView) findViewById(R.id.caller_contact_name);
        status = (TextView) findViewById(R.id.caller_call_status);
        speaker = (ToggleButton) findViewById(R.id.caller_speaker_button);
        hangUp = (ImageButton) findViewById(R.id.caller_hang_up_button);
        answerButton = (Button) findViewById(R.id.caller_answer_button);
        // Assumes the intent carries extras. A call type that matches no branch below keeps the
        // default speaker and hang-up layout with the labels unset.
        final int callType = getIntent().getExtras().getInt("callType");
        final String custName = getIntent().getStringExtra("custName");
        // Defaults to false. Without this extra, the timer only silences the ringtone after six
        // seconds and never answers.
        final boolean autoAnswer = getIntent().getBooleanExtra("autoAnswer",false);
        curSipSession = standStarter.getCurrentSession();
        context = this;
        speaker.setVisibility(View.VISIBLE);
        hangUp.setVisibility(View.VISIBLE);
        answerButton.setVisibility(View.GONE);

        if (callType == CallType.PTT_CALL) {
            outGoingCall.setText("Calling..");
            name.setText(custName);

        } else if (callType == CallType.INCOMMING_CALL) {
            // Only the answer button is visible here, and hang-up stays disabled until
            // answerButtonPressed enables it again.
            speaker.setVisibility(View.GONE);
            hangUp.setVisibility(View.GONE);
            answerButton.setVisibility(View.VISIBLE);
            hangUp.setEnabled(false);
            // A loop value of -1 repeats the ringtone until stopped. The stream id is kept so the
            // answer button, the timer and onDestroy can stop it.
            final int id = ringerStreamId = Common.soundPool.play(Common.ringer, 1, 1, 0, -1, 1);
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerButtonPressed();
                    Common.soundPool.stop(id);
                }
            });

            // Cancelling first means only one auto-answer can be pending. purge then removes the
            // cancelled tasks from the timer's queue.
            if(timerTaskAnswerCall != null) {
                timerTaskAnswerCall.cancel();
            }
            answerCallTimer.purge();
             // After 6000 ms the task answers only if autoAnswer is set, but it always stops the
             // ringtone. An unanswered call then goes silent while the answer button stays
             // visible.
             timerTaskAnswerCall = new TimerTask() {
                @Override
                public void run() {
                    if(autoAnswer)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answerButtonPressed();
                    }
                });

                    Common.soundPool.stop(id);
                }
            };
            answerCallTimer.schedule(timerTaskAnswerCall, 6000);

            // For incoming calls the two labels swap roles: the upper one shows the caller and the
            // lower one reads "Calling..".
            outGoingCall.setText(custName);
             name.setText("Calling..");

        }else if (callType == CallType.D2C_CALL) {
            outGoingCall.setText("Calling..");
            name.setText(custName);
        }

        hangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A call that was received but not answered is rejected with SIP 486 (Busy
                    // Here). Otherwise a live session is hung up while SIP is online. With no live
                    // session, the screen simply backs out.
                    if(curSipSession.getRecvCallState()) {
                        portSipSdk.rejectCall(curSipSession.getSessionId(), 486);
                        curSipSession.reset();
                        Toast.makeText(ScreenAV.this, "Call Rejected", Toast.LENGTH_SHORT).show();
                        finish();
                    }else
                    {
                        if (standStarter.isSipOnline() && curSipSession.getSessionState()) {
                            portSipSdk.hangUp(curSipSession.getSessionId());
                            curSipSession.reset();
                            // Clears the flag so the application no longer reports a connected
                            // call.
                            standStarter.callConnected = 0;
                            Toast.makeText(ScreenAV.this, "Call Hang Up", Toast.LENGTH_SHORT).show();
                            finish();
                        } else
                            onBackPressed();
                    }
                } catch (Exception e) {
                    // Any failure is only printed, and the activity stays open.
                    e.printStackTrace();
                }
            }
        });


        speaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean cchecked) {
                try {
                    // Checked sends audio to the loudspeaker and shows the sound icon. Unchecked
                    // sends it to the earpiece and shows the mute icon.
                    if (cchecked) {
                        portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
                        speaker.setBackgroundResource(R.drawable.sound);
                    } else {
                        portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE);
                        speaker.setBackgroundResource(R.drawable.mute);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Reads the transmit and receive totals for the uid of the package named below and
        // subtracts the baselines. It shows the results and posts itself again every 50 ms.
        tripDetailSound = new Runnable() {

            @Override
            public void run() {

                try {
                    ApplicationInfo info = pm .getApplicationInfo ( "ralleren.regencycab",PackageManager.GET_META_DATA);
                    disconnectionSentBytes= TrafficStats.getUidTxBytes (info.uid);
                    disconnectionReceivedBytes= TrafficStats.getUidRxBytes (info.uid);

                    // Integer division truncates to whole kilobytes. For example, 5000 bytes above
                    // the baseline gives 5000 / 1024 = 4.
                    final long sent =(disconnectionSentBytes-connectionSentBytes)/1024  ;
                    final long received = (ScreenAV.disconnectionReceivedBytes-connectionReceivedBytes)/1024;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stats.setText("Sent KiloBytes: " + sent + "\nReceived KiloBytes: " + received);
                        }
                    });
                    handlerForTripDetail.postDelayed(tripDetailSound, 50);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package is not found, the runnable does not post itself again, so the
                    // updates stop.
                    e.printStackTrace();
                }
            }
        };
        // The field initializer's parse can throw ParseException, which is why it sits in a try
        // block. If it fails, mUpdateTimeTask stays null.
        try {
            mUpdateTimeTask = new Runnable() {
                // Parsing "00:00" gives a Date at zero minutes and zero seconds. Each tick adds
                // one second, so after 75 ticks the status shows 01:15.
                Date timer = AppConstants.mm_ss_Formatter.parse("00:00");
                public void run() {
                    timer.setTime(timer.getTime() + MILLISECONDS_IN_SECONDS);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            status.setText(AppConstants.mm_ss_Formatter.format(timer));
                        }
                    });
                    // The count lives in this runnable, so removing its callbacks pauses it, and
                    // posting it again continues from the last value instead of restarting.
                    mHandler.postDelayed(this, MILLISECONDS_IN_SECONDS);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both the answer button and the auto-answer timer call this. It shows the speaker and hang-up
     * controls again and answers the application's incoming session. A result of 0 sets
     * callConnected to 1; any other result sets it to 0. Callers stop the ringtone themselves.
     */
    private void answerButtonPressed() {
        if(timerTaskAnswerCall != null) {
            timerTaskAnswerCall.cancel();
        }
        answerCallTimer.purge();
        speaker.setVisibility(View.VISIBLE);
        hangUp.setVisibility(View.VISIBLE);
        hangUp.setEnabled(true);
        answerButton.setVisibility(View.GONE);
        int answerResult = standStarter.answerSessionCall(standStarter.incomingSession, false);
        if (answerResult == 0) {
            standStarter.callConnected  = 1;
        } else {
            standStarter.callConnected = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        // Registering on every resume makes this screen the receiver of SIP events such as
        // onInviteConnected.
        standStarter.sipCallbacks = this;
        // Five seconds after each resume, a call that the application marked as failed is ended
        // through the hang-up listener, and then the flag is cleared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(standStarter.isCallFailed){
                    hangUp.performClick();
                    standStarter.isCallFailed = false;
                }
            }
        },5000);
        super.onResume();
        // Each resume switches audio to the loudspeaker without changing the speaker toggle's
        // state.
        portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
    }

    @Override
    public void onDestroy() {
        // A call screen closed while ringing, as on a reject, stops its ringtone and auto-answer.
        answerCallTimer.cancel();
        Common.soundPool.stop(ringerStreamId);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the DTMF pad is showing, the key just hides it and is consumed. Otherwise the key
        // ends the call through the hang-up listener and then falls through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (layOutDTMF != null && layOutDTMF.getVisibility() == View.VISIBLE) {
                layOutDTMF.setVisibility(View.INVISIBLE);
                return true;
            } else {
                try {
                    hangUp.performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isSendingVideo() {
        return false;
    }

    /**
     * Posts the one-second status timer when the invite connects. When it does not, any pending
     * timer post is removed.
     */
    @Override
    public void onInviteConnected(boolean isConnected) {

        if(isConnected) {
            mHandler.post(mUpdateTimeTask);
        }else
            mHandler.removeCallbacks(mUpdateTimeTask);

    }
}
