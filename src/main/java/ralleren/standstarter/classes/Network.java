/*
 * Reports connectivity changes and looks up a local IP address. The constructor registers a
 * receiver for the connectivity broadcast; on each broadcast it reads the active network and
 * passes two flags to the listener. At most one flag is true, and both are false when nothing is
 * connected or the network is of another type. getLocalIP scans the network interfaces without
 * using that receiver.
 */
package ralleren.standstarter.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Watches connectivity and tells its listener, on every change, whether Wi-Fi or mobile data is
 * connected.
 */
@SuppressWarnings("deprecation")
public class Network {

    public interface NetWorkChangeListner {
        void handleNetworkChangeEvent(boolean wifiConnected, boolean mobileConnected);
    }

    public Network(Context context, final NetWorkChangeListner listener) {
        // The receiver is registered with the given context for as long as that context keeps it.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = manager.getActiveNetworkInfo();
                // The null check comes first because getActiveNetworkInfo returns null when no
                // network is active.
                boolean connected = active != null && active.isConnected();
                listener.handleNetworkChangeEvent(connected && active.getType() == ConnectivityManager.TYPE_WIFI,
                        connected && active.getType() == ConnectivityManager.TYPE_MOBILE);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The first address of an interface that is up, other than loopback; "" when there is none. */
    public String getLocalIP(boolean ipv6) {
        try {
            // Walks the interfaces in the order the platform lists them and returns on the first
            // match, so which address wins depends on that order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // An address is taken only when its family matches the flag, so passing true
                    // skips every IPv4 address and passing false skips every IPv6 one.
                    if ((address instanceof Inet6Address) == ipv6) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
