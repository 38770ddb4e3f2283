/*
 * Holds game accelerate's state and actions. An instance loads the launchable apps on the app's
 * background thread and reports them to the listener on the UI thread. It keeps the user's checked
 * apps and the game list, which is stored in preferences as package names joined by semicolons:
 * prepareAccelerate, addGame and removeGame write it, and loadGames reads it back. The static
 * methods run the boost and store its freed-memory percent, which startMainPage later passes to
 * the game page, and they build the fragments, popup, shortcut and uninstall intents the game
 * screens use.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.gameaccelerate.activity.GameAccelerateMainActivity;
import com.vallenix.security.function.gameaccelerate.activity.GameShortcutAnimActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Game accelerate's logic: the launchable apps, the stored game list, the boost and the intents of
 * the game page.
 */
public class AccelerateHelper {
    private static final String KEY_GAMES = "game_accelerate_games";
    private static final String KEY_HAS_CLEANED = "game_accelerate_has_cleaned";
    private static final String KEY_CLEAN_PERCENT = "game_accelerate_clean_percent";

    private AccelerateListener listener;
    /**
     * The set keeps insertion order, so a package checked twice is kept once and the stored list
     * follows the order of checking.
     */
    private final Set<String> checked = new LinkedHashSet<>();
    /**
     * The in-memory copy of the stored list. loadGames refills it, and each change through addGame
     * or removeGame is written straight back.
     */
    private final List<String> games = new ArrayList<>();
    private PackageManager packageManager;
    private boolean authRequested;

    public void setListener(AccelerateListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the launchable apps, except this one, off the main thread and hands them to the
     * listener on the main thread.
     */
    public void attach(final Activity activity) {
        // The package manager is taken on the calling thread; the query itself runs on the
        // executor.
        final PackageManager pm = activity.getPackageManager();
        SecurityApplication.execute(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> apps = new ArrayList<>();
                for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                    // Packages that AppUtils.isExcludedApp rejects for this activity are left out
                    // of the list.
                    if (!AppUtils.isExcludedApp(activity, info.activityInfo.packageName)) {
                        apps.add(info);
                    }
                }
                // The listener is read on the UI thread at delivery time. A listener set after
                // attach but before delivery still receives the list, and with no listener the
                // list is dropped.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAppsLoaded(apps);
                        }
                    }
                });
            }
        });
    }

    public void setChecked(String packageName, boolean isChecked) {
        if (isChecked) {
            checked.add(packageName);
        } else {
            checked.remove(packageName);
        }
    }

    public boolean isChecked(String packageName) {
        return checked.contains(packageName);
    }

    /** Stores the checked apps as the game list. */
    public void prepareAccelerate() {
        // Overwrites the stored list with the checked set. The games field is not touched, so
        // getGames shows the change only after loadGames.
        storeGames(checked);
    }

    public void loadGames() {
        games.clear();
        String stored = AppComponent.getInstance().getPrefs().getString(KEY_GAMES, "");
        // An empty string means no games; without this check, split would produce one empty name.
        // For example, "a;b" splits into a and b.
        if (!TextUtils.isEmpty(stored)) {
            games.addAll(Arrays.asList(stored.split(";")));
        }
    }

    public void setPackageManager(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /** The stored games that can still be launched. */
    public List<String> getGames() {
        List<String> launchable = new ArrayList<>();
        for (String game : games) {
            // With no package manager set, every stored game is returned. With one, games that no
            // longer have a launch intent, such as uninstalled ones, are left out.
            if (packageManager == null || packageManager.getLaunchIntentForPackage(game) != null) {
                launchable.add(game);
            }
        }
        return launchable;
    }

    public void addGame(String packageName) {
        // The game is appended and stored at once. The list is not searched first, so adding one
        // package twice stores it twice.
        games.add(packageName);
        storeGames(games);
    }

    public void removeGame(String packageName) {
        // List.remove by object takes out only the first occurrence of the package.
        games.remove(packageName);
        storeGames(games);
    }

    private static void storeGames(Collection<String> packages) {
        // The names are joined with ';', for example [a.b, c.d] becomes "a.b;c.d", which loadGames
        // splits back into the same list.
        AppComponent.getInstance().getPrefs().putString(KEY_GAMES, TextUtils.join(";", packages));
    }

    public void setAuthRequested(boolean authRequested) {
        this.authRequested = authRequested;
    }

    /** True once the usage-access settings were opened from the authorization page. */
    public boolean shouldExit() {
        return authRequested;
    }

    /**
     * The boost: kills the background processes of the other apps and keeps the share of memory
     * that it freed.
     */
    public static void startAccelerate(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Free memory is read before the kills and again after update, so the difference is the
        // memory the kills freed.
        MemoryInfo memory = MemoryHelper.getMemoryInfo();
        long freeBefore = memory.getFreeMemory();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                for (String pkg : process.pkgList) {
                    if (!AppUtils.isExcludedApp(context, pkg)) {
                        // The kill works per package, so a process listing several packages has
                        // each of them killed unless it is excluded.
                        am.killBackgroundProcesses(pkg);
                    }
                }
            }
        }
        memory.update();
        long total = memory.getTotalMemory();
        // Freed memory as a whole percent of total memory, rounded down: 300 MB freed of 3000 MB
        // gives 10. A zero total gives 0, and a negative difference, when free memory fell, is
        // stored as 0 below.
        int percent = total > 0 ? (int) ((memory.getFreeMemory() - freeBefore) * 100 / total) : 0;
        PrefsStore prefs = AppComponent.getInstance().getPrefs();
        // These two values are what startMainPage later sends to the game page.
        prefs.putBoolean(KEY_HAS_CLEANED, true);
        prefs.putInt(KEY_CLEAN_PERCENT, Math.max(percent, 0));
    }

    /** Opens the game page with the result of the last boost. */
    public static void startMainPage(Context context) {
        PrefsStore prefs = AppComponent.getInstance().getPrefs();
        // Before any boost has run, the defaults give false and 0.
        addShortcut(context, prefs.getBoolean(KEY_HAS_CLEANED, false), prefs.getInt(KEY_CLEAN_PERCENT, 0));
    }

    /** Opens the game page with the given boost result, from any context. */
    public static void addShortcut(Context context, boolean hasCleaned, int percent) {
        Intent intent = new Intent(context, GameAccelerateMainActivity.class);
        intent.putExtra("extra_hasCleaned", hasCleaned);
        intent.putExtra("extra_clean_percent", percent);
        // NEW_TASK lets a context that is not an activity, such as the application or a service,
        // start the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * @param type 1 for the game list, 2 for adding games
     */
    public static Fragment createFragment(int type) {
        // Any type other than 1 or 2 returns null.
        if (type == 1) {
            return new GameMainFragment();
        } else if (type == 2) {
            return new GameAddFragment();
        }
        return null;
    }

    /** A popup of the content for the anchor, which an outside touch closes. */
    public static PopupWindow createPopup(View anchor, View content) {
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The transparent background is set so that outside touches and the back key can dismiss
        // this focusable popup.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        return popup;
    }

    /** The launcher's broadcast that puts a shortcut to the boost on the desktop. */
    public static Intent createShortcutIntent(Context context) {
        Intent launch = new Intent(context, GameShortcutAnimActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        // The launcher's install-shortcut broadcast is only built here; this method does not send
        // it.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.game_shortcut_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_game_anim));
        // This extra asks the launcher not to add a second shortcut of the same name.
        intent.putExtra("duplicate", false);
        return intent;
    }

    public static void uninstallApp(Context context, String packageName) {
        // ACTION_DELETE with a package: URI opens the system's uninstall prompt for that package.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
