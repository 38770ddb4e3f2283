/*
 * Robolectric tests for the overlays that warn about apps holding risky permissions. setUp
 * installs two packages with requested permissions. overlays reads the views added to the shadow
 * WindowManager as what is on screen. alertFor asks PermissionAlarmManager to check a package and
 * returns the newest overlay. Tests cover the alert raised by AppInOutService when usage events
 * show the foreground app change, merging of alerts, closing alerts for good, the details and ad
 * actions, the DetectionService probe and its polling threads, RequestPermissionView's callbacks
 * and AdLoadingView. HideViewEvent, posted on the application's event bus, removes shown alerts
 * between steps and after each test.
 */
package com.vallenix.security.function.permissionalarm;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Process;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.vallenix.security.MainActivity;
import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.permissionalarm.view.AdLoadingView;
import com.vallenix.security.function.permissionalarm.view.PermissionAlertView;
import com.vallenix.security.function.permissionalarm.view.PermissionMergeAlertView;
import com.vallenix.security.function.permissionalarm.view.RequestPermissionView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import unnamed.AppComponent;
import unnamed.HideViewEvent;
import unnamed.NetworkStateEvent;
import unnamed.NativeAd;
import unnamed.AdManager;
import unnamed.PermissionAlarmManager;
import unnamed.RequestPermissionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionAlarmTest {
    private static final String X = "com.example.x";
    private static final String Y = "com.example.y";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Overlays are read from this window manager's shadow.
     */
    private final WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    @Before
    public void setUp() {
        // X requests four permissions, and the alert title asserted later counts 3 of them.
        install(X, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.READ_SMS,
                Manifest.permission.INTERNET);
        install(Y, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        SecurityApplication.getEventBus().post(new HideViewEvent());
    }

    private void install(String pkg, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Returns a copy, so a list already taken is not changed by views added or removed later.
     */
    private List<View> overlays() {
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews());
    }

    /**
     * Up to 120 polls, 50 ms apart, so about 6 s, idling the main looper between checks.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 120 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /**
     * Idles the main looper so work the check posts runs before the newest overlay is read.
     */
    private PermissionAlertView alertFor(String pkg) throws Exception {
        PermissionAlarmManager.getInstance().checkPermissions(pkg);
        ShadowLooper.idleMainLooper();
        return (PermissionAlertView) overlays().get(overlays().size() - 1);
    }

    /**
     * Records a MOVE_TO_FOREGROUND usage event stamped with the current time for the package's
     * main class.
     */
    private static void moveToFront(UsageStatsManager usm, String pkg) {
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setClass(pkg + ".Main").setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    @Test
    public void leavingAnAppShowsAnAlertNamingItsRiskyPermissions() throws Exception {
        // Creates the service and delivers one start with flags 0 and start id 1.
        ServiceController<AppInOutService> service = Robolectric.buildService(AppInOutService.class).create().startCommand(0, 1);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        moveToFront(usm, X);
        // X stays in front for 2.3 s before Y comes up; the alert that follows names X's
        // permissions, the app that was left.
        Thread.sleep(2300);
        moveToFront(usm, Y);
        waitFor(() -> !overlays().isEmpty());
        service.destroy();

        PermissionAlertView alert = (PermissionAlertView) overlays().get(0);
        TextView title = (TextView) alert.findViewById(R.id.tv_permission_alarm_title);
        // Contacts and SMS lead the title, and the total counts 3 permissions.
        assertEquals("Contacts,SMS and 3 permissions in all", title.getText().toString());
        Spanned spanned = (Spanned) title.getText();
        ForegroundColorSpan red = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, spanned.getSpanStart(red));
        // The red span covers the names only, from 0 to "Contacts,SMS".length(), which is 12.
        assertEquals("Contacts,SMS".length(), spanned.getSpanEnd(red));
        // A first alert shows no close button.
        assertEquals(View.GONE, alert.findViewById(R.id.iv_close).getVisibility());

        // The most serious permission leads, whatever the app's order.
        SecurityApplication.getEventBus().post(new HideViewEvent());
        // z lists storage, calendar and SMS, in that order; only SMS leads the title, though it is
        // listed last.
        install("com.example.z", Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_SMS);
        alert = alertFor("com.example.z");
        assertEquals("SMS and 3 permissions in all",
                ((TextView) alert.findViewById(R.id.tv_permission_alarm_title)).getText().toString());
    }

    @Test
    public void aSecondAppWhileAnAlertShowsMergesThem() throws Exception {
        alertFor(X);
        PermissionAlarmManager.getInstance().checkPermissions(Y);
        PermissionAlarmManager.getInstance().checkPermissions(X);
        ShadowLooper.idleMainLooper();
        // Y and a repeat of X while X's alert is up give a single merged overlay; X is counted
        // once, so there are two logos and "2 apps".
        assertEquals(1, overlays().size());
        PermissionMergeAlertView merge = (PermissionMergeAlertView) overlays().get(0);
        assertEquals(2, ((ViewGroup) merge.findViewById(R.id.ll_permission_alarm_merge_logo)).getChildCount());
        assertEquals("2 apps asked for risky permissions",
                ((TextView) merge.findViewById(R.id.tv_permission_alarm_title)).getText().toString());
        // The icons sit below the title, not below the close button that is gone until the fifth show.
        assertEquals(R.id.tv_permission_alarm_title, ((RelativeLayout.LayoutParams) merge.findViewById(
                R.id.ll_permission_alarm_merge_row).getLayoutParams()).getRule(RelativeLayout.BELOW));
    }

    @Test
    public void theFifthIgnoredAlertCanBeClosedForGood() throws Exception {
        // With the ignored count preset to 3, the first alert still hides its close button, and
        // the next one shows it.
        AppComponent.getInstance().getPrefs().putInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", 3);
        assertEquals(View.GONE, alertFor(X).findViewById(R.id.iv_close).getVisibility());
        SecurityApplication.getEventBus().post(new HideViewEvent());
        View close = alertFor(X).findViewById(R.id.iv_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Close adds a second overlay asking whether to keep the alarm; keep removes only that
        // overlay and leaves the alarm enabled.
        close.performClick();
        assertEquals(2, overlays().size());
        overlays().get(1).findViewById(R.id.tv_keep).performClick();
        assertEquals(1, overlays().size());
        assertTrue(PermissionAlarmManager.getInstance().isEnabled());
        close.performClick();
        // Never removes both overlays and disables the alarm.
        overlays().get(1).findViewById(R.id.tv_never).performClick();
        assertTrue(overlays().isEmpty());
        assertFalse(PermissionAlarmManager.getInstance().isEnabled());
    }

    @Test
    public void detailsOpensTheSettingsAndTakesTheAlertAway() throws Exception {
        PermissionAlertView alert = alertFor(X);
        // An ad loaded for the app shows under the alert and opens its link.
        AdManager.getInstance(X).onAdLoaded(new NativeAd(7, new NativeContentAd() { }, "Ad title", "Ad body", null, null, "https://ad.example"));
        TextView adTitle = (TextView) alert.findViewById(R.id.tv_ad_title);
        assertEquals("Ad title", adTitle.getText().toString());
        assertTrue(((ViewGroup) alert.findViewById(R.id.fl_permission_alarm_ad)).getChildAt(0) instanceof NativeContentAdView);
        adTitle.performClick();
        // Clicking the ad title starts an activity for the ad's link.
        assertEquals("https://ad.example", shadowOf(app).getNextStartedActivity().getDataString());

        alert.findViewById(R.id.tv_permission_alarm_details).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + X, settings.getDataString());
        assertTrue(overlays().isEmpty());
        assertFalse(AdManager.getInstance(X).hasAd());
        // Details opens the app's system details page, removes the alert and its ad, and resets
        // the ignored count to 0; the default of -1 would show a missing key.
        assertEquals(0, AppComponent.getInstance().getPrefs().getInt("PERMISSION_ALARM_DIALOG_NOT_DEAL_TIMES", -1));
    }

    @Test
    public void turningTheScreenToLandscapeTakesTheAlertAway() throws Exception {
        alertFor(X);
        ServiceController<DetectionService> detection = Robolectric.buildService(DetectionService.class).create().startCommand(0, 1);
        // A second start keeps the probe that is on screen.
        detection.startCommand(0, 2);
        // The pause lets the detection service get going before the screen turns.
        Thread.sleep(500);
        RuntimeEnvironment.setQualifiers("+land");
        // In landscape the alert goes and one other overlay remains; destroying the service
        // removes it too.
        waitFor(() -> overlays().size() == 1);
        assertTrue(overlays().get(0).getClass() != PermissionAlertView.class);
        detection.destroy();
        assertTrue(overlays().isEmpty());
    }

    /** The live threads that run the service's polling loop. */
    private static Set<Thread> loops(Class<?> service) {
        Set<Thread> loops = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts when any frame runs in a class nested in the service, named with
                // a "$" after the service name. The set keeps a thread with several such frames
                // only once.
                if (frame.getClassName().startsWith(service.getName() + "$")) {
                    loops.add(thread.getKey());
                }
            }
        }
        return loops;
    }

    @Test
    public void theScreenGoingOffAndOnLeavesOnePollerPerService() throws Exception {
        // Threads from earlier tests may still run in this JVM, so they are recorded now and
        // subtracted from the later counts.
        Set<Thread> earlier = loops(DetectionService.class);
        earlier.addAll(loops(AppInOutService.class));
        ServiceController<DetectionService> detection = Robolectric.buildService(DetectionService.class).create().startCommand(0, 1);
        ServiceController<AppInOutService> inOut = Robolectric.buildService(AppInOutService.class).create().startCommand(0, 1);
        // The post with false as its last argument leaves no overlay; the one with true is
        // followed by the second starts below.
        SecurityApplication.getEventBus().post(new NetworkStateEvent(-1, false, false));
        assertTrue(overlays().isEmpty());
        SecurityApplication.getEventBus().post(new NetworkStateEvent(-1, false, true));
        // The system delivers the starts that the screen coming on asks for.
        detection.startCommand(0, 2);
        inOut.startCommand(0, 2);
        // After 2.5 s each service has exactly one new polling thread, and one overlay is shown.
        Thread.sleep(2500);
        Set<Thread> probes = loops(DetectionService.class);
        probes.removeAll(earlier);
        Set<Thread> pollers = loops(AppInOutService.class);
        pollers.removeAll(earlier);
        assertEquals(1, probes.size());
        assertEquals(1, pollers.size());
        assertEquals(1, overlays().size());
        detection.destroy();
        inOut.destroy();
    }

    @Test
    public void theUsageAccessRequestAnswersInOrder() {
        final List<String> calls = new ArrayList<>();
        RequestPermissionView request = new RequestPermissionView(app);
        request.setListener(new RequestPermissionListener() {
            public void onOk() {
                calls.add("ok");
            }

            public void onCancel() {
                calls.add("cancel");
            }

            public void onDone() {
                calls.add("done");
            }
        });
        request.findViewById(R.id.tv_app_permission_request_ok).performClick();
        request.findViewById(R.id.tv_app_permission_request_cancel).performClick();
        // Each button reports its own callback first and then onDone.
        assertEquals("[ok, done, cancel, done]", calls.toString());

        // Without usage access the main screen asks for it; ok opens the settings and the request goes.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access denied makes the main screen show the request view; ok opens the
        // usage-access settings and removes the view.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.tv_app_permission_request_ok).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.findViewById(R.id.tv_app_permission_request_ok) == null);
    }

    @Test
    public void theLoadingDotsAreOpaqueAtFullProgressAndStopWhileDetached() throws Exception {
        AdLoadingView loading = new AdLoadingView(app);
        // Sets the private progress to full through reflection; the recording Canvas collects the
        // alpha of each bitmap drawn, and the first one is fully opaque.
        ReflectionHelpers.setField(loading, "firstProgress", 1.0f);
        final List<Integer> alphas = new ArrayList<>();
        loading.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                alphas.add(paint.getAlpha());
            }
        });
        assertEquals(255, (int) alphas.get(0));

        ValueAnimator animator = ReflectionHelpers.getField(loading, "firstAnimator");
        ViewGroup content = (ViewGroup) Robolectric.setupActivity(Activity.class).findViewById(android.R.id.content);
        content.addView(loading);
        // Detaching stops the animator, and attaching again restarts it.
        content.removeView(loading);
        assertFalse(animator.isStarted());
        content.addView(loading);
        assertTrue(animator.isStarted());
    }
}
