package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.vallenix.security.application.SecurityApplication;

/**
 * The user's install time and the ad positions' configuration. The ad service is a plain stand-in
 * here: the configuration is a stored string, empty unless set.
 */
public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();
    private static final long NEW_USER_PERIOD = 24 * 60 * 60 * 1000L;

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    /** This app's first install time. */
    public long getInstallTime() {
        Context context = SecurityApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** A new user installed the app less than a day ago. */
    public static boolean isWithinNewUserPeriod(long installTime) {
        return System.currentTimeMillis() - installTime < NEW_USER_PERIOD;
    }

    public String getPositionAppIds() {
        return AppComponent.getInstance().getPrefs().getString("ad_position_app_ids", "");
    }
}
