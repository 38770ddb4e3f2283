/*
 * Finds the activity most recently moved to the foreground by scanning usage events from the past
 * minute. The scan needs usage access, and isPermissionMissing reports when that access is absent.
 * Below API 21 no answer is given.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * The app in front, from the usage events of the last minute.
 */
public final class ForegroundAppUtils {
    private static final long WINDOW = 60 * 1000;

    private ForegroundAppUtils() {
    }

    /**
     * @return the component that last moved to the foreground, null when there is none
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static ComponentName getForegroundApp(Context context) {
        // UsageStatsManager exists from API 21, so older devices get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - WINDOW, now);
        ComponentName top = null;
        UsageEvents.Event event = new UsageEvents.Event();
        // Events are read in order and each foreground move overwrites top, so the last one wins;
        // no move within the window yields null.
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                top = new ComponentName(event.getPackageName(), event.getClassName());
            }
        }
        return top;
    }

    public static boolean isPermissionMissing(Context context) {
        return !UsageAccessHelper.hasUsageAccess(context);
    }
}
