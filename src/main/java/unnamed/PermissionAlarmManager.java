/*
 * Checks an app's requested permissions and overlays an alert when any is rated risky.
 * checkPermissions collects and sorts them, then posts showAlert. showAlert shows a single alert
 * for the first package, replaces it with a merged alert when a second package arrives, and adds
 * any later packages to the merged alert. Closing an alert opens a confirm overlay that keeps the
 * alarm, pauses it for a day or turns it off.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.permissionalarm.view.CloseConfirmView;
import com.vallenix.security.function.permissionalarm.view.PermissionAlertView;
import com.vallenix.security.function.permissionalarm.view.PermissionMergeAlertView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The permission alarm: checks an app's risky permissions and shows the alert over the screen. It
 * owns the shown alert and takes it away on HideViewEvent and ScreenChangeEvent.
 */
public class PermissionAlarmManager implements DialogCloseListener {
    private static final String KEY_NEVER = "permission_alarm_never";
    /**
     * Epoch milliseconds until which the alarm is paused; zero or a past time means it is not
     * paused.
     */
    private static final String KEY_PAUSED_UNTIL = "permission_alarm_paused_until";
    private static final String KEY_TEST_USER_A = "permission_alarm_test_user_a";
    private static final long PAUSE_MILLIS = 24 * 60 * 60 * 1000L;

    private static PermissionAlarmManager instance;

    /**
     * The alert on screen, null when none; either a single or a merged alert.
     */
    private View shownView;
    /**
     * Packages covered by the shown alert, in the order they arrived; index 0 is the first.
     */
    private final List<String> shownPackages = new ArrayList<>();
    private View confirmView;
    private WindowManager windowManager;

    public static synchronized PermissionAlarmManager getInstance() {
        if (instance == null) {
            instance = new PermissionAlarmManager();
            SecurityApplication.getEventBus().register(instance);
        }
        return instance;
    }

    /** On unless paused for a day or turned off for good. */
    public boolean isEnabled() {
        PrefsStore prefs = AppComponent.getInstance().getPrefs();
        // Off if never is set, or while the current time is before the stored pause end; with no
        // stored values the alarm is on.
        return !prefs.getBoolean(KEY_NEVER, false)
                && System.currentTimeMillis() >= prefs.getLong(KEY_PAUSED_UNTIL, 0);
    }

    /** Whether this user is in test group A, which gets the alarm. */
    public boolean isTestUserA() {
        return AppComponent.getInstance().getPrefs().getBoolean(KEY_TEST_USER_A, true);
    }

    /** Shows an alert for the package's risky permissions, if it requests any. */
    public void checkPermissions(final String packageName) {
        final List<String> risky = new ArrayList<>();
        try {
            PackageInfo info = SecurityApplication.getAppContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (PermissionUtils.getLevel(permission) > 0) {
                        risky.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that can't be found yields no risky permissions and so no alert.
            e.printStackTrace();
        }
        if (risky.isEmpty()) {
            return;
        }
        // The alert takes its level and red names from the first permissions: most serious first.
        Collections.sort(risky, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Orders by ascending level: levels 3, 1, 2 become 1, 2, 3.
                return PermissionUtils.getLevel(a) - PermissionUtils.getLevel(b);
            }
        });
        SecurityApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAlert(packageName, risky);
            }
        }, 0);
    }

    /** The overlay has no activity, so what its views start runs in a new task. */
    private static Context overlayContext() {
        return new ContextWrapper(SecurityApplication.getAppContext()) {
            @Override
            public void startActivity(Intent intent) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                super.startActivity(intent);
            }
        };
    }

    private void showAlert(String packageName, List<String> permissions) {
        Context context = overlayContext();
        // With no alert on screen the list starts fresh; with one, a package already in it is
        // ignored so it is not added twice.
        if (shownView == null) {
            shownPackages.clear();
        } else if (shownPackages.contains(packageName)) {
            return;
        }
        shownPackages.add(packageName);
        // Example: A arrives with nothing shown, so a single alert for A appears. B then replaces
        // it with a merged alert holding A and B, and C is added to that merged alert.
        if (shownView == null) {
            PermissionAlertView alert = new PermissionAlertView(context);
            alert.setData(packageName, permissions);
            alert.setCloseListener(this);
            shownView = addOverlay(alert);
        } else if (shownView instanceof PermissionAlertView) {
            // This clears shownView and any confirm overlay, but shownPackages keeps A because it
            // is cleared only when nothing is shown on entry.
            removeShownView();
            PermissionMergeAlertView merge = new PermissionMergeAlertView(context);
            merge.addData(shownPackages.get(0));
            merge.addData(packageName);
            merge.setCloseListener(this);
            shownView = addOverlay(merge);
        } else {
            ((PermissionMergeAlertView) shownView).addData(packageName);
        }
    }

    private View addOverlay(View view) {
        windowManager = (WindowManager) SecurityApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // Full width and wrapped height; FLAG_NOT_TOUCH_MODAL lets touches outside the alert reach
        // what lies below. From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        windowManager.addView(view, params);
        return view;
    }

    private void removeShownView() {
        if (shownView != null) {
            windowManager.removeView(shownView);
            ((ViewLifecycle) shownView).onDestroy();
            shownView = null;
        }
        removeConfirmView();
    }

    private void removeConfirmView() {
        if (confirmView != null) {
            windowManager.removeView(confirmView);
            confirmView = null;
        }
    }

    /**
     * Any view posting HideViewEvent closes the whole overlay, confirm included.
     */
    public void onEventMainThread(HideViewEvent event) {
        removeShownView();
    }

    public void onEventMainThread(ScreenChangeEvent event) {
        removeShownView();
    }

    /** Asks whether to keep the alarm, pause it for a day or turn it off for good. */
    @Override
    public void onDialogCloseClicked(View view) {
        // A second close tap while the confirm is up does nothing.
        if (confirmView != null) {
            return;
        }
        CloseConfirmView confirm = (CloseConfirmView) LayoutInflater.from(SecurityApplication.getAppContext())
                .inflate(R.layout.layout_close_confirm, null);
        confirm.setListener(new CloseConfirmView.CloseConfirmListener() {
            @Override
            public void onClick(View v) {
                PrefsStore prefs = AppComponent.getInstance().getPrefs();
                // Pause stores an end time one day from now, never sets the permanent flag, and
                // keep changes nothing.
                if (v.getId() == R.id.tv_pause) {
                    prefs.putLong(KEY_PAUSED_UNTIL, System.currentTimeMillis() + PAUSE_MILLIS);
                } else if (v.getId() == R.id.tv_never) {
                    prefs.putBoolean(KEY_NEVER, true);
                }
                // Keep closes only the confirm; pause, never and any other id remove the alert as
                // well.
                if (v.getId() == R.id.tv_keep) {
                    removeConfirmView();
                } else {
                    removeShownView();
                }
            }
        });
        confirmView = addOverlay(confirm);
    }
}
