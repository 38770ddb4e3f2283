/*
 * Persists the data-protection state in a PrefsStore: one VPN switch, one boolean per package
 * under a prefixed key, and a semicolon-joined blacklist string. buildBlackList derives that
 * string from the adapter items and stores it so getBlackList can return it later.
 * onBlockedAppOpened shows a toast naming a blocked app.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of data protection: the switch, each app's switch and the blacklist the VPN
 * service routes.
 */
public class DataProtectionSettings {
    private static final String KEY_VPN_ENABLED = "data_protection_vpn_enabled";
    private static final String KEY_BLACK_LIST = "data_protection_black_list";
    /**
     * The per-app key is this prefix plus the package name, so app a.b is stored under
     * data_protection_app_a.b.
     */
    private static final String KEY_APP_PREFIX = "data_protection_app_";

    private final PrefsStore prefs;

    public DataProtectionSettings(Context context) {
        prefs = new PrefsStore(context);
    }

    public boolean isVpnEnabled() {
        return prefs.getBoolean(KEY_VPN_ENABLED, false);
    }

    public void setVpnEnabled(boolean enabled) {
        prefs.putBoolean(KEY_VPN_ENABLED, enabled);
    }

    public boolean isAppBlocked(String packageName) {
        return prefs.getBoolean(KEY_APP_PREFIX + packageName, false);
    }

    public void setAppBlocked(String packageName, boolean blocked) {
        prefs.putBoolean(KEY_APP_PREFIX + packageName, blocked);
    }

    /**
     * @return the ';'-joined package names of the apps switched on, which is also stored
     */
    public String buildBlackList(List<AppListAdapter.AppItem> apps) {
        // Only checked items are kept, in list order; an empty or all-unchecked list stores and
        // returns an empty string.
        List<String> blocked = new ArrayList<>();
        for (AppListAdapter.AppItem app : apps) {
            if (app.checked) {
                blocked.add(app.packageName);
            }
        }
        // Example: items a (checked), b (unchecked) and c (checked) give "a;c".
        String blackList = TextUtils.join(";", blocked);
        prefs.putString(KEY_BLACK_LIST, blackList);
        return blackList;
    }

    public String getBlackList() {
        return prefs.getString(KEY_BLACK_LIST, "");
    }

    /**
     * The VPN routes only the listed apps through addAllowedApplication, which exists from API 21.
     */
    public static boolean isAutoStartAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void onBlockedAppOpened(final Context context, final String packageName) {
        // The toast is posted with zero delay through SecurityApplication.postDelayed rather than
        // shown directly from the caller.
        SecurityApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                String label = AppUtils.getAppLabel(context, packageName);
                Toast.makeText(context, context.getString(R.string.data_protection_blocked_toast, label),
                        Toast.LENGTH_SHORT).show();
            }
        }, 0);
    }
}
