/*
 * Shows a toast about the connected WiFi network: no network, open, secured or unknown. The
 * network's security comes from the scan result that matches the connection, and the network's
 * name goes into the message.
 */
package com.vallenix.security.wifi.wifiswitch;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;

import java.util.List;

/**
 * Checks the connected WiFi network's security and tells the user whether it is open or secured.
 */
public class WifiSwitchDetector {
    private static final WifiSwitchDetector INSTANCE = new WifiSwitchDetector();

    public static WifiSwitchDetector getInstance() {
        return INSTANCE;
    }

    public void detect() {
        Context context = SecurityApplication.getAppContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // A network id of -1 means no configured network is connected, so only the no-WiFi toast
        // is shown.
        if (info == null || info.getNetworkId() == -1) {
            Toast.makeText(context, R.string.wifi_none_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        // getSSID wraps a plain name in double quotes; stripping them lets the name match
        // ScanResult.SSID, which has no quotes.
        String ssid = info.getSSID().replace("\"", "");
        String capabilities = null;
        List<ScanResult> results = wifi.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // A result matches by BSSID, ignoring case, or else by name. The first result that
                // matches either way decides, so with several access points of one name the
                // earliest listed is used.
                if (result.BSSID != null && result.BSSID.equalsIgnoreCase(info.getBSSID())
                        || ssid.equals(result.SSID)) {
                    capabilities = result.capabilities;
                    break;
                }
            }
        }
        // Without a matching scan result the network's security is unknown, not open.
        int message = R.string.wifi_unknown_toast;
        if (capabilities != null) {
            // Any of the WEP, PSK, EAP or SAE markers counts as secured. A capabilities string
            // without them, such as one holding only [ESS], counts as open.
            boolean secured = capabilities.contains("WEP") || capabilities.contains("PSK")
                    || capabilities.contains("EAP") || capabilities.contains("SAE");
            message = secured ? R.string.wifi_secured_toast : R.string.wifi_open_toast;
        }
        Toast.makeText(context, context.getString(message, ssid), Toast.LENGTH_SHORT).show();
    }
}
