package ralleren.standstarter.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Opens the call screen, with the call's extras (send_video, custName, callType, autoAnswer), from
 * wherever a call starts, including outside any screen.
 */
public class StartAVActivityService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Intent screen = new Intent(this, ScreenAV.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(intent);
            startActivity(screen);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
