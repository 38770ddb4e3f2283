/*
 * Robolectric tests for the game-boost flow, from picking games to the game page, its popup
 * actions and the home-screen shortcut. setUp installs three launchable packages into the shadow
 * package manager. chooseBetaToo opens the list screen, ticks the second row and presses next, and
 * stores its controller for later lifecycle calls. The game page is then opened either from the
 * intent the list screen started or from a game list seeded into the prefs. Assertions read the
 * started intents, sent broadcasts, popup windows and the preference keys the screens write.
 */
package com.vallenix.security.function.gameaccelerate;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.function.gameaccelerate.activity.GameAccelerateListActivity;
import com.vallenix.security.function.gameaccelerate.activity.GameAccelerateMainActivity;
import com.vallenix.security.function.gameaccelerate.activity.GameShortcutAnimActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import unnamed.AppComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameAccelerateTest {
    /**
     * Shared by every helper and test: its shadow package manager holds the installed packages,
     * and its shadow records started activities, broadcasts and popups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Only alpha carries the game category, yet the first test expects alpha and beta on the
        // game page after only beta is ticked.
        install("com.example.alpha", "Alpha", true);
        install("com.example.beta", "Beta", false);
        install("com.example.gamma", "Gamma", false);
    }

    /**
     * Registers the package, then the same launcher ResolveInfo under two queries: the plain
     * MAIN/LAUNCHER intent that enumerates launchable apps, and a copy bound to this package that
     * a per-package launch lookup matches.
     */
    private void install(String pkg, String label, boolean game) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        // The package-bound copy is a separate entry, so removing it, as the first test does for
        // alpha, leaves alpha in the plain launcher query.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(launcher).setPackage(pkg), resolve);
    }

    /**
     * Polls up to 100 times, 20 ms apart, so for about 2 s. It idles the main looper between
     * checks so results posted back from background loading get delivered. The final assertTrue
     * fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /**
     * Set by chooseBetaToo so the usage-access test can pause and resume the very activity it
     * drove.
     */
    private ActivityController<GameAccelerateListActivity> controller;

    /**
     * Returns the list activity after next is pressed; where it goes next depends on whether usage
     * access is granted.
     */
    private GameAccelerateListActivity chooseBetaToo() throws Exception {
        controller = Robolectric.buildActivity(GameAccelerateListActivity.class).setup();
        final GameAccelerateListActivity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_list);
        // The rows load asynchronously, so the test waits until all three installed packages are
        // listed before touching them.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // RecyclerView creates view holders only during layout; without measure and layout,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 1 is the second row, which the test's name and later assertions take to be
        // beta.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cv_check).performClick();
        activity.findViewById(R.id.tv_next).performClick();
        return activity;
    }

    /**
     * Collects the package name stored as each row's tag, in display order; the same tags let
     * tests find a row with findViewWithTag.
     */
    private static List<String> games(GameAccelerateMainActivity activity) {
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.ll_games);
        List<String> games = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            games.add((String) list.getChildAt(i).getTag());
        }
        return games;
    }

    /**
     * Runs pending fragment transactions so views added by fragments during setup can be found
     * before the test looks for them.
     */
    private static GameAccelerateMainActivity openGamePage(Intent intent) {
        GameAccelerateMainActivity main = Robolectric.buildActivity(GameAccelerateMainActivity.class, intent).setup().get();
        main.getFragmentManager().executePendingTransactions();
        return main;
    }

    @Test
    public void theChosenGamesAreStoredAndTheGamePageListsThem() throws Exception {
        GameAccelerateListActivity activity = chooseBetaToo();
        // getNextStartedActivity removes the intent from the shadow's queue, so each later call
        // sees only newer starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameAccelerateMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(AppComponent.getInstance().getPrefs().getBoolean("is_game_accelerate_list_choosen", false));

        GameAccelerateMainActivity main = openGamePage(started);
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta"), games(main));
        main.findViewById(R.id.ll_games).findViewWithTag("com.example.beta").performClick();
        // Clicking a game row starts an intent aimed at that game's package.
        assertEquals("com.example.beta", shadowOf(main).getNextStartedActivity().getPackage());
        // A game that lost its launcher entry has nothing to start.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.alpha"), "com.example.alpha");
        main.findViewById(R.id.ll_games).findViewWithTag("com.example.alpha").performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutUsageAccessTheAuthorizationPageAsksForItThenBoosts() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying usage stats makes next show the list screen's second page instead of opening the
        // game page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        GameAccelerateListActivity activity = chooseBetaToo();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_page1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_page2).getVisibility());
        // Back on the second page returns to the first page rather than finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_page1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_page2).getVisibility());

        activity.findViewById(R.id.tv_next).performClick();
        activity.findViewById(R.id.tv_next_page_2).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Moves the main looper clock 1 s ahead so delayed work runs; by then the has-cleaned flag
        // is set.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(AppComponent.getInstance().getPrefs().getBoolean("game_accelerate_has_cleaned", false));
        // Back from the settings, the game page opens.
        controller.pause().resume();
        // The resume after returning from settings starts the game page and finishes the list
        // screen.
        assertEquals(GameAccelerateMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGamePageAddsRemovesUninstallsAndPutsAShortcut() throws Exception {
        // Seeds the stored list in the semicolon-joined format that is checked again after a
        // removal.
        AppComponent.getInstance().getPrefs().putString("game_accelerate_games", "com.example.alpha;com.example.beta");
        final GameAccelerateMainActivity main = openGamePage(new Intent());

        main.findViewById(R.id.tv_add).performClick();
        main.getFragmentManager().executePendingTransactions();
        // The add picker fills its list asynchronously; one row is expected, gamma, the only
        // installed package not already stored.
        waitFor(() -> main.findViewById(R.id.ll_apps) != null
                && ((LinearLayout) main.findViewById(R.id.ll_apps)).getChildCount() == 1);
        main.findViewById(R.id.ll_apps).findViewWithTag("com.example.gamma").performClick();
        main.getFragmentManager().executePendingTransactions();
        // The picked app is appended after the games already stored.
        assertEquals(Arrays.asList("com.example.alpha", "com.example.beta", "com.example.gamma"), games(main));

        main.findViewById(R.id.ll_games).findViewWithTag("com.example.alpha").performLongClick();
        // A long press shows a PopupWindow; the shadow application keeps the most recent one.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_remove).performClick();
        assertEquals(Arrays.asList("com.example.beta", "com.example.gamma"), games(main));
        // Removal updates both the row list and the stored string.
        assertEquals("com.example.beta;com.example.gamma",
                AppComponent.getInstance().getPrefs().getString("game_accelerate_games", ""));

        main.findViewById(R.id.ll_games).findViewWithTag("com.example.beta").performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_uninstall).performClick();
        main.getFragmentManager().executePendingTransactions();
        // The uninstall action adds a confirm dialog fragment under this tag; the preceding
        // executePendingTransactions attaches it so its view exists.
        View dialog = main.getFragmentManager().findFragmentByTag("ConfirmDialogFragment").getView();
        // The message uses the label set through nonLocalizedLabel in install.
        assertEquals("Uninstall Beta?", ((TextView) dialog.findViewById(R.id.tv_confirm_message)).getText().toString());
        dialog.findViewById(R.id.tv_uninstall).performClick();
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // Confirming starts the system delete action with a package: URI for beta.
        assertEquals("package:com.example.beta", delete.getDataString());

        main.findViewById(R.id.tv_short_cut).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The shortcut request goes out as a broadcast; the last one recorded belongs to the
        // click.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(GameShortcutAnimActivity.class.getName(), target.getComponent().getClassName());
        // The launcher, another app, starts it.
        assertTrue(app.getPackageManager().getActivityInfo(target.getComponent(), 0).exported);
    }

    @Test
    public void theShortcutsRocketShowsTheFreeMemoryThenTheGamePageTitleCarriesIt() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available; 1 / 4 gives the 25 that the started intent carries as
        // its percent and that the page title shows.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        GameShortcutAnimActivity rocket = Robolectric.setupActivity(GameShortcutAnimActivity.class);
        // Advances up to 100 steps of 100 ms of looper time, 10 s in all, stopping once the
        // animation activity finishes.
        for (int i = 0; i < 100 && !rocket.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(rocket.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("extra_hasCleaned", false));
        assertEquals(25, started.getIntExtra("extra_clean_percent", 0));
        GameAccelerateMainActivity main = openGamePage(started);
        assertEquals("Boosted 25%", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
    }
}
