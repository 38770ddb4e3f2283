package unnamed;

import com.vallenix.security.application.SecurityApplication;

/**
 * Hands out the app's stored preferences and settings, always over the current application.
 */
public class AppComponent {
    private static final AppComponent INSTANCE = new AppComponent();

    public static AppComponent getInstance() {
        return INSTANCE;
    }

    public PrefsStore getPrefs() {
        return new PrefsStore(SecurityApplication.getAppContext());
    }

    public AppSettings getSettings() {
        return new AppSettings(getPrefs());
    }
}
