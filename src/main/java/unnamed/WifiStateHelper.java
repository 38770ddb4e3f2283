/*
 * Keeps one shared instance that asks the system WifiManager, through the application context,
 * whether Wi-Fi is switched on, fresh on each call.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.vallenix.security.application.SecurityApplication;

public class WifiStateHelper {
    private static final WifiStateHelper INSTANCE = new WifiStateHelper();

    public static WifiStateHelper getInstance() {
        return INSTANCE;
    }

    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) SecurityApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }
}
