package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about installed apps, read from the PackageManager.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** This app itself is left out of the app lists. */
    public static boolean isExcludedApp(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }

    /** The app's label, its package name when it is not installed. */
    public static String getAppLabel(Context context, String packageName) {
        ApplicationInfo info = getInfo(context, packageName);
        return info == null ? packageName : info.loadLabel(context.getPackageManager()).toString();
    }

    /** Whether the app is disabled. */
    public static boolean isAppStopped(Context context, String packageName) {
        ApplicationInfo info = getInfo(context, packageName);
        if (info == null) {
            return false;
        }
        int state = context.getPackageManager().getApplicationEnabledSetting(packageName);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return !info.enabled;
        }
        return state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getInfo(context, packageName) != null;
    }

    /** Whether the app was entered through its alternate entrance (a stored flag). */
    public static boolean isAlternateEntrance() {
        return AppComponent.getInstance().getPrefs().getBoolean("alternate_entrance", false);
    }

    private static ApplicationInfo getInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
