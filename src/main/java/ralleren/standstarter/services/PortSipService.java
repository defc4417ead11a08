package ralleren.standstarter.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by the application for as long as it runs, so that the SIP stack it owns keeps a running
 * service in the process and can take calls while no screen is shown.
 */
public class PortSipService extends Service {

    public class MyBinder extends Binder {
        public PortSipService getService() {
            return PortSipService.this;
        }
    }

    private final IBinder binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
