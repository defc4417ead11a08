/*
 * Android service that puts a floating icon on screen while Common.isAppOnFront holds. The icon
 * shows how many vehicles have a transfer requested. Tapping the icon opens TransferDialog, or
 * closes it if it is already active. The static counter view plays a ding each time its text
 * changes to anything other than "0". Finishing the floating view stops the service, and onDestroy
 * then removes the view and clears the manager so that a later start can build it again.
 */
package ralleren.standstarter.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.TransferDialog;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.floatingview.FloatingViewListener;
import ralleren.standstarter.classes.floatingview.FloatingViewManager;

public class FloatingVehicleTransferService extends Service implements FloatingViewListener {
    private static final String TAG = "FloatingVehicleTransferService";

    private FloatingViewManager mFloatingViewManager;
    RelativeLayout iconView;
    /**
     * Static so other code can change the count; each change goes through the TextWatcher below.
     */
    public static TextView tv_counter;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Common.isAppOnFront) {
            // A non-null manager means the icon is already showing, so a repeated start does not
            // add a second one.
            if (mFloatingViewManager != null) {
                return START_STICKY;
            }
            final DisplayMetrics metrics = new DisplayMetrics();
            final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            LayoutInflater inflater = LayoutInflater.from(this);
            iconView = (RelativeLayout) inflater.inflate(R.layout.widget_floating, null, false);
            tv_counter = (TextView) iconView.findViewById(R.id.tv_counter);

            // The counter starts at the current list size, for example "3" when three vehicles
            // have a transfer requested.
            tv_counter.setText(Common.transferRequestedVehicles.size() + "");
            tv_counter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Trimmed text other than "0" plays the sound, so a count of 0 stays silent.
                    if (!s.toString().trim().equalsIgnoreCase("0")) {
                        // Each ding's player is released once it has played.
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.ding);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();
                    }
                }
            });

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TransferDialog.active)
                        TransferDialog.transferDialog.finish();
                    else {
                        // NEW_TASK is required to start an activity from a Service context, and
                        // CLEAR_TOP reuses an open TransferDialog.
                        Intent activityIntent = new Intent(getApplicationContext(), TransferDialog.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(activityIntent);
                    }
                }
            });
            mFloatingViewManager = new FloatingViewManager(this, this);
            mFloatingViewManager.setTrashViewEnabled(false);

            mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
            mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

            final FloatingViewManager.Options options = new FloatingViewManager.Options();

            // A 16 dp margin converted to pixels; at density 2 this gives 32.
            options.overMargin = (int) (16 * metrics.density);

            int sizeInDp = 48;
            int marginInDp = 8;
            // Only the margin is scaled by density. At density 2 this gives 8*2+48 = 64.
            int viewSize = (int) (marginInDp * metrics.density + sizeInDp);

            // On a 1080 by 1920 screen with viewSize 64, X = 972-64 = 908 and Y = 2880-64 = 2816.
            options.floatingViewX = (int) (metrics.widthPixels * 0.9 - viewSize);
            options.floatingViewY = (int) (metrics.heightPixels * 1.5 - viewSize);

            mFloatingViewManager.addViewToWindow(iconView, options);
        }

        // Reached on the first start and when the app is not in front; the already-showing case
        // returns START_STICKY instead.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        removeFloatingView();
        super.onDestroy();
    }

    @Override
    public void onFinishFloatingView() {
        // stopSelf leads to onDestroy, which removes the view from the window.
        stopSelf();
    }


    private void removeFloatingView() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllViewToWindow();
            // Clearing the manager lets the next onStartCommand create the icon again instead of
            // returning early.
            mFloatingViewManager = null;
        }
    }
}
