/*
 * Drives the system app screens under Robolectric against a shadow package manager seeded with
 * five fake packages, of which the tests expect only Notes and Browser in the main list. The scan
 * screen works on its own thread and then opens the list screen. The list screen shows names, a
 * count and summed code sizes, and links to each app's settings details page and to the stopped
 * app screen, which lists disabled apps. Tests change enabled states through the package manager,
 * then pause and resume the controller so the screen loads again. Where results come from a
 * background thread, the tests poll with waitFor.
 */
package com.vallenix.security.function.systemappuninstall;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.Reports;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

import unnamed.AppEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    @Before
    public void setUp() throws Exception {
        // Sizes feed the list total: Notes 2048 plus Browser 1024 gives 3072 bytes, shown as
        // 3.0KB. Camera is a launchable system app too, yet only Browser and Notes are expected in
        // the list; Sync has no launcher entry and User has no system flag.
        install("com.android.notes", "Notes", ApplicationInfo.FLAG_SYSTEM, true, 2048);
        install("com.android.browser", "Browser", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true, 1024);
        install("com.android.camera2", "Camera", ApplicationInfo.FLAG_SYSTEM, true, 1);
        install("com.android.syncagent", "Sync", ApplicationInfo.FLAG_SYSTEM, false, 1);
        install("com.example.user", "User", 0, true, 1);
    }

    /**
     * Registers one package with a single activity named after it, its label, its flags and a
     * PackageStats whose codeSize is the size the screens report. When launcher is true, a
     * MAIN/LAUNCHER intent limited to the package also resolves to that activity.
     */
    private void install(String pkg, String label, int flags, boolean launcher, long size) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{activity};
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = size;
        shadowOf(pm).addPackage(info, stats);
        if (launcher) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = activity;
            shadowOf(pm).addResolveInfoForIntent(intent, resolve);
        }
    }

    /** Lets the screen's worker thread run, in real time, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 100 rounds, each advancing the main looper's clock 100 ms and sleeping 50 ms
        // of real time, so a background thread gets about 5 seconds; the final assertion fails the
        // test if the condition never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the row names straight from the adapter's AppEntry items in adapter order, without
     * drawing any row.
     */
    private static String[] rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.apps_list);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((AppEntry) list.getAdapter().getItem(i)).getAppName();
        }
        return names;
    }

    /**
     * Gives the thread up to 3 seconds to finish; a worker still alive after that fails the test.
     */
    private static void assertEnds(Thread thread) throws Exception {
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void theScanWalksThroughTheSystemAppsAndOpensTheirList() throws Exception {
        ActivityController<SystemAppScanActivity> controller = Robolectric.buildActivity(SystemAppScanActivity.class).setup();
        final SystemAppScanActivity scan = controller.get();
        // The scan starts the list screen from its worker, so the test waits for that start
        // instead of checking at once.
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals(SystemAppListActivity.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100%", text(scan, R.id.tv_process_percent));
        // Either of the two listed system apps may be the last name shown when the scan ends, so
        // both are accepted.
        assertTrue(Arrays.asList("Notes", "Browser").contains(text(scan, R.id.tv_app_name)));
        assertTrue(scan.isFinishing());
        // The worker is read by reflection before destroy, so the test can check afterwards that
        // destroy ends it.
        Thread worker = ReflectionHelpers.getField(scan, "handlerThread");
        controller.destroy();
        assertEnds(worker);

        // With no system app to show, the scan goes on to the empty list.
        shadowOf(pm).removePackage("com.android.notes");
        shadowOf(pm).removePackage("com.android.browser");
        final SystemAppScanActivity empty = Robolectric.setupActivity(SystemAppScanActivity.class);
        waitFor(() -> shadowOf(empty).peekNextStartedActivity() != null);
        assertEquals(SystemAppListActivity.class.getName(),
                shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListShowsTheLaunchableSystemAppsWithSizesAndOpensTheirDetails() throws Exception {
        ActivityController<SystemAppListActivity> controller = Robolectric.buildActivity(SystemAppListActivity.class).setup();
        final SystemAppListActivity list = controller.get();
        assertEquals(Arrays.asList("Browser", "Notes"), Arrays.asList(rows(list)));
        assertEquals("2 apps", text(list, R.id.apps_number));
        // Sizes are summed off the main thread: 1024 + 2048 = 3072 bytes is 3.0KB, so the text is
        // polled until it shows that value.
        waitFor(() -> text(list, R.id.apps_size).equals("3.0KB in all"));

        ListView listView = (ListView) list.findViewById(R.id.apps_list);
        // Binding row 0 with no recycled view builds a fresh row; Browser's 1024 bytes show as
        // 1.0KB.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Browser", ((TextView) row.findViewById(R.id.item_app_name)).getText().toString());
        assertEquals("1.0KB", ((TextView) row.findViewById(R.id.item_app_size)).getText().toString());
        row.performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.android.browser", details.getDataString());

        list.findViewById(R.id.img_stop_app).performClick();
        assertEquals(StopedAppListActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // An app disabled on its details page leaves the list and is reported.
        pm.setApplicationEnabledSetting("com.android.notes", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Pausing and resuming makes the screen check enabled states again. The trailing space in
        // the expected report text keeps a longer package name that starts the same way from
        // matching.
        controller.pause().resume();
        assertEquals(Arrays.asList("Browser"), Arrays.asList(rows(list)));
        assertEquals(1, Reports.named("a000_tools_stop_app").size());
        assertTrue(Reports.named("a000_tools_stop_app").get(0).contains("value=com.android.notes "));
    }

    @Test
    public void theStoppedListShowsTheDisabledAppsAndReportsOneRestored() throws Exception {
        // Notes is disabled before the screen starts, so the first load finds exactly one stopped
        // app.
        pm.setApplicationEnabledSetting("com.android.notes", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ActivityController<StopedAppListActivity> controller = Robolectric.buildActivity(StopedAppListActivity.class).setup();
        final StopedAppListActivity stopped = controller.get();
        // The count and size bar turns visible only when the background load is done, so its
        // visibility marks completion.
        waitFor(() -> stopped.findViewById(R.id.apps_number_and_size).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Notes"), Arrays.asList(rows(stopped)));
        assertEquals("1 apps", text(stopped, R.id.apps_number));
        assertEquals(View.GONE, stopped.findViewById(R.id.layout_scanning).getVisibility());

        pm.setApplicationEnabledSetting("com.android.notes", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // After Notes is enabled again, the resume has the screen report the restore and, once
        // reloaded, show the empty state.
        controller.pause().resume();
        assertTrue(Reports.named("a000_tools_restore_app").get(0).contains("value=com.android.notes "));
        waitFor(() -> stopped.findViewById(R.id.tv_no_stopped_app).getVisibility() == View.VISIBLE);
        assertEquals("0 apps", text(stopped, R.id.apps_number));

        // A row whose app went away shows nothing of the app that it showed before.
        pm.setApplicationEnabledSetting("com.android.notes", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setApplicationEnabledSetting("com.android.camera2", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        controller.pause().resume();
        ListView list = (ListView) stopped.findViewById(R.id.apps_list);
        // Row 1 is Notes, so Camera holds row 0 in this list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.item_app_name)).getText().toString());
        shadowOf(pm).removePackage("com.android.camera2");
        // Rebinding that same view as row 0 after Camera is removed must clear the name instead of
        // leaving Notes in place.
        list.getAdapter().getView(0, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.item_app_name)).getText().toString());

        // This screen keeps its thread in a field named workerThread, unlike the scan screen's
        // handlerThread.
        Thread worker = ReflectionHelpers.getField(stopped, "workerThread");
        controller.pause().destroy();
        assertEnds(worker);
    }
}
