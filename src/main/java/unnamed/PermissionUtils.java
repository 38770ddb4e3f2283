/*
 * Maps each risky Android permission string to a pair of its level and the string resource of its
 * group's readable name, filled once by the static block when the class loads. Lookups match the
 * exact permission string. getLevel is static, while getPermissionName goes through the single
 * instance and resolves names through SecurityApplication's context, so that context must be set
 * before names are asked for.
 */
package unnamed;

import android.Manifest;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The risky (dangerous) permissions that the alarm knows, with their level: 1 reaches private
 * data, 2 the device's sensors and phone, 3 calendar and storage.
 */
public class PermissionUtils {
    private static final PermissionUtils INSTANCE = new PermissionUtils();
    /**
     * Each value is {level, nameRes}: index 0 holds the level, index 1 the string resource, so
     * every permission of a group, such as both location permissions, shares one readable name.
     */
    private static final Map<String, int[]> PERMISSIONS = new HashMap<>();

    static {
        put(1, R.string.permission_location, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        put(1, R.string.permission_contacts, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        put(1, R.string.permission_sms, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        put(1, R.string.permission_call_log, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        put(2, R.string.permission_camera, Manifest.permission.CAMERA);
        put(2, R.string.permission_microphone, Manifest.permission.RECORD_AUDIO);
        put(2, R.string.permission_phone, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        put(3, R.string.permission_calendar, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        put(3, R.string.permission_storage, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Adds one entry per permission, all with the same pair; a permission put twice keeps the
     * later pair, since HashMap.put replaces the old value.
     */
    private static void put(int level, int nameRes, String... permissions) {
        for (String permission : permissions) {
            PERMISSIONS.put(permission, new int[]{level, nameRes});
        }
    }

    public static PermissionUtils getInstance() {
        return INSTANCE;
    }

    /** 1 to 3 for a risky permission, 0 for any other. */
    public static int getLevel(String permission) {
        int[] entry = PERMISSIONS.get(permission);
        // Example: CAMERA maps to {2, permission_camera}, so it gives 2; INTERNET has no entry, so
        // the null check gives 0.
        return entry == null ? 0 : entry[0];
    }

    /** The readable name of a risky permission, the permission itself for any other. */
    public String getPermissionName(String permission) {
        int[] entry = PERMISSIONS.get(permission);
        // Example: READ_SMS and SEND_SMS both resolve permission_sms through the app context, so
        // they show the same name.
        return entry == null ? permission : SecurityApplication.getAppContext().getString(entry[1]);
    }
}
