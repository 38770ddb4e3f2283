/*
 * Robolectric tests for the feature guide on the main screen and for the WiFi gradient view.
 * pullGuide drags the guide image with synthetic touch events and returns the newest guide added
 * to guidance_container. card pages its ViewPager and finds a card by its description text. Tests
 * then check the report events read through Reports.named, the intents started, toasts and
 * visibility. The dot indicator and GradientView are also exercised on their own. The GradientView
 * check captures gradients through a Canvas that records instead of drawing.
 */
package com.vallenix.security.function.guidance;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenix.security.MainActivity;
import com.vallenix.security.R;
import com.vallenix.security.Reports;
import com.vallenix.security.function.applock.activity.AppLockPreActivity;
import com.vallenix.security.function.systemappuninstall.SystemAppScanActivity;
import com.vallenix.security.wifi.wifiswitch.GradientView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Down time and event time are both the current time, so the drag is not spread out in time;
     * only y changes between calls, and x stays at 100.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        event.setLocation(100, y);
        view.dispatchTouchEvent(event);
    }

    /** Drags the guide image down and opens the guide. */
    private static FunctionGuidanceView pullGuide(MainActivity main, float distance) {
        View image = main.findViewById(R.id.iv_function_guidance);
        touch(image, MotionEvent.ACTION_DOWN, 100);
        touch(image, MotionEvent.ACTION_MOVE, 100 + distance);
        touch(image, MotionEvent.ACTION_UP, 100 + distance);
        // Idles the main looper so a guide added by posted work is in the container before it is
        // read.
        ShadowLooper.idleMainLooper();
        ViewGroup container = (ViewGroup) main.findViewById(R.id.guidance_container);
        // The newest guide is taken as the last child; a later test asserts that an earlier guide
        // has already left its parent.
        return (FunctionGuidanceView) container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * Returns the most recent report of a name; an empty list throws, which fails the test.
     */
    private static String last(List<String> reports) {
        return reports.get(reports.size() - 1);
    }

    /** Pages to the card and returns it, found by its description. */
    private static View card(FunctionGuidanceView guide, int page, int descRes) {
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        // Moves without smooth scrolling, so the page changes at once, and idles so the adapter
        // creates the pages.
        pager.setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
        String desc = guide.getContext().getString(descRes);
        // Matches on the description rather than the child index, since ViewPager's child order
        // need not follow page order. It returns null when no created page matches, and callers
        // then fail on their next call.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = (TextView) pager.getChildAt(i).findViewById(R.id.card_tv_desc);
            if (desc.equals(text.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void draggingTheImagePullsTheGuideInAndReportsTheGesture() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Launching the main screen alone reports a guide show with entrance=2.
        assertTrue(last(Reports.named("f000_guide_show")).contains("entrance=2 "));
        FunctionGuidanceView guide = pullGuide(main, 300);
        assertNotNull(guide);
        // A 300-pixel drag is reported as entrance=2 tab=2.
        assertTrue(last(Reports.named("c000_guide_click")).contains("entrance=2 tab=2 "));
        // The first gesture after install ends the first-scan entrance.
        pullGuide(main, 0);
        // A drag of zero distance is then reported as entrance=1 tab=1.
        assertTrue(last(Reports.named("c000_guide_click")).contains("entrance=1 tab=1 "));
        // The new guide takes the place of the one still shown.
        assertNull(guide.getParent());
    }

    @Test
    public void pagingReportsEachCardAndMarksItsDot() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        FunctionGuidanceView guide = pullGuide(main, 300);
        // Opening the guide reports its first card with entrance=1.
        assertTrue(last(Reports.named("f000_guide_card_show")).contains("entrance=1 "));
        card(guide, 2, R.string.guide_system_app_desc);
        assertTrue(last(Reports.named("f000_guide_card_show")).contains("entrance=3 "));
        ViewGroup indicator = (ViewGroup) guide.findViewById(R.id.indicator);
        // The current dot carries the tag Boolean.TRUE, and the others have no tag.
        assertEquals(Boolean.TRUE, indicator.getChildAt(2).getTag());
        assertNull(indicator.getChildAt(0).getTag());
        // The dot that becomes current zooms in.
        FunctionGuidanceIndicator dots = new FunctionGuidanceIndicator(app, null);
        dots.setTotal(3);
        // Cleared so that the null check on dot 0 below shows that setCurrent(1) gave it no
        // animation.
        dots.getChildAt(0).clearAnimation();
        dots.setCurrent(1);
        assertNotNull(dots.getChildAt(1).getAnimation());
        assertNull(dots.getChildAt(0).getAnimation());

        // A new user sees the WiFi card first.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        // A firstInstallTime of now makes this a new install; its guide reports entrance=2 first,
        // and the applock card moves to page 1.
        guide = pullGuide(Robolectric.setupActivity(MainActivity.class), 300);
        assertTrue(last(Reports.named("f000_guide_card_show")).contains("entrance=2 "));
        card(guide, 1, R.string.guide_applock_desc);
        assertTrue(last(Reports.named("f000_guide_card_show")).contains("entrance=1 "));
    }

    @Test
    public void goUseOpensEachFeature() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        FunctionGuidanceView guide = pullGuide(main, 300);
        // For an older install the applock card is on page 0 and the system-app card on page 2;
        // go-use starts their screens.
        card(guide, 0, R.string.guide_applock_desc).findViewById(R.id.tv_go_use).performClick();
        assertEquals(AppLockPreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        card(guide, 2, R.string.guide_system_app_desc).findViewById(R.id.tv_go_use).performClick();
        assertEquals(SystemAppScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With WiFi off, the WiFi card's go-use opens the system settings.
        wifi.setWifiEnabled(false);
        View wifiGoUse = card(guide, 1, R.string.guide_wifi_desc).findViewById(R.id.tv_go_use);
        wifiGoUse.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // With WiFi on, the connected network is checked.
        wifi.setWifiEnabled(true);
        // The connected network and the scan result share SSID and BSSID, so the scan entry's
        // capabilities decide the toast. Capabilities of "[ESS]" alone are reported as open.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.SSID = "Cafe";
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        wifiGoUse.performClick();
        assertEquals("Cafe is open: anyone can read its traffic", ShadowToast.getTextOfLatestToast());
        // WPA2 in the capabilities gives the secured message.
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        wifiGoUse.performClick();
        assertEquals("Cafe is secured", ShadowToast.getTextOfLatestToast());
        // A network missing from the scan list is not called open.
        result.SSID = "Other";
        result.BSSID = "66:77:88:99:aa:bb";
        wifiGoUse.performClick();
        assertEquals("The security of Cafe could not be checked", ShadowToast.getTextOfLatestToast());
        // None of the WiFi-on clicks starts an activity.
        assertFalse(shadowOf(main).getNextStartedActivity() != null);
    }

    /** The ends, x0,y0,x1,y1, of each gradient that the view draws with. */
    private static List<String> gradients(GradientView view) {
        final List<String> ends = new ArrayList<>();
        // Overrides drawRect to record each paint's gradient and does not call super, so nothing
        // is drawn.
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // The cast assumes every drawRect paint carries a LinearGradient; any other shader
                // would throw here.
                LinearGradient gradient = (LinearGradient) paint.getShader();
                // The end points are private fields, read here through ReflectionHelpers.
                ends.add(ReflectionHelpers.getField(gradient, "mX0") + "," + ReflectionHelpers.getField(gradient, "mY0")
                        + "," + ReflectionHelpers.getField(gradient, "mX1") + "," + ReflectionHelpers.getField(gradient, "mY1"));
            }
        });
        return ends;
    }

    @Test
    public void theWifiGradientFitsTheViewWhereverItIsLaidOut() {
        GradientView view = new GradientView(app);
        // Bounds of 40,30 to 240,130 give 200 by 100. The gradients use local coordinates:
        // horizontal at y 50 from x 0 to 200, vertical at x 100 from y 0 to 100. The 40,30 offset
        // does not appear.
        view.layout(40, 30, 240, 130);
        assertEquals(Arrays.asList("0.0,50.0,200.0,50.0", "100.0,0.0,100.0,100.0"), gradients(view));
        // For 100 by 300 the midlines move to y 150 and x 50.
        view.layout(0, 0, 100, 300);
        assertEquals(Arrays.asList("0.0,150.0,100.0,150.0", "50.0,0.0,50.0,300.0"), gradients(view));
    }

    @Test
    public void allKnowClosesTheGuideForGood() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Frames come only as the clock moves on, so the tap lands while the guide slides in.
        ShadowChoreographer.setPaused(true);
        FunctionGuidanceView guide = pullGuide(main, 300);
        // 100 ms of looper time leaves the slide-in part way done when the tap below lands.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        card(guide, 0, R.string.guide_applock_desc).findViewById(R.id.tv_all_know).performClick();
        ShadowChoreographer.setPaused(false);
        // Frames resume, and 3 s lets the closing animation finish.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        View container = main.findViewById(R.id.guidance_container);
        assertNull(guide.getParent());
        assertEquals(View.INVISIBLE, container.getVisibility());
        // A freshly created main screen also keeps the container invisible, so the choice outlasts
        // the activity.
        assertEquals(View.INVISIBLE, Robolectric.setupActivity(MainActivity.class)
                .findViewById(R.id.guidance_container).getVisibility());
    }
}
