/*
 * Reads whether the traffic monitor is on from the preferences store.
 */
package unnamed;

/**
 * The user's settings, stored in the preferences.
 */
public class AppSettings {
    public static final String KEY_TRAFFIC_MONITOR = "traffic_monitor_enabled";

    private final PrefsStore prefs;

    AppSettings(PrefsStore prefs) {
        this.prefs = prefs;
    }

    public boolean isTrafficMonitorEnabled() {
        // With nothing stored yet, the monitor counts as on.
        return prefs.getBoolean(KEY_TRAFFIC_MONITOR, true);
    }
}
