/*
 * Tests the traffic monitor service by calling onBind directly and working its binder, with
 * TrafficStats values set through Robolectric's shadow and a custom shadow for per-uid counters.
 * Byte counts are read by type. Speeds come from the change between samples taken on the main
 * looper while monitoring runs, and the tests advance that looper's clock to trigger samples.
 * Monitoring state outlives a single service instance, and connectivity broadcasts reach event bus
 * subscribers as NetworkStateEvent objects. tearDown resets the static traffic values and the bus
 * registration so tests do not affect one another.
 */
package com.vallenix.security.function.trafficmonitor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import com.vallenix.security.application.SecurityApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppSettings;
import unnamed.AppTrafficInfo;
import unnamed.AppComponent;
import unnamed.NetworkStateEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficMonitorServiceTest.UidTrafficShadow.class)
public class TrafficMonitorServiceTest {
    /** Per-uid traffic, which Robolectric's TrafficStats does not keep. */
    @Implements(TrafficStats.class)
    public static class UidTrafficShadow extends ShadowTrafficStats {
        /**
         * The one uid that has traffic; -1 matches no installed app. It is static, so tearDown
         * resets it.
         */
        static int uid = -1;

        @Implementation
        protected static long getUidRxBytes(int forUid) {
            // Any other uid gets -1, the value TrafficStats uses for an unsupported counter.
            return forUid == uid ? 700 : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int forUid) {
            return forUid == uid ? 70 : -1;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<NetworkStateEvent> events = new ArrayList<>();

    @After
    public void tearDown() {
        ShadowTrafficStats.restoreDefaults();
        UidTrafficShadow.uid = -1;
        // A test that fails before unregistering would otherwise leave this instance subscribed
        // during later tests.
        if (SecurityApplication.getEventBus().isRegistered(this)) {
            SecurityApplication.getEventBus().unregister(this);
        }
    }

    /**
     * Calls onBind on the service object itself, with the intent the service builds, instead of
     * binding through a context.
     */
    private TrafficMonitorService.TrafficMonitorBinder bind(ServiceController<TrafficMonitorService> controller) {
        return (TrafficMonitorService.TrafficMonitorBinder) controller.get()
                .onBind(TrafficMonitorService.createIntent(app));
    }

    /**
     * Sets only the receive counters and zeroes transmit, so each type's bytes equal the values
     * passed: mobile for type 0 and total for type 2.
     */
    private static void setTraffic(int mobile, int total) {
        ShadowTrafficStats.setMobileRxBytes(mobile);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(total);
        ShadowTrafficStats.setTotalTxBytes(0);
    }

    @Test
    public void theAppStartsItOnlyWithTheSettingOn() {
        Intent started;
        boolean found = false;
        // Drains every service start queued since the app started, which also leaves the queue
        // empty for the null check below.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            found |= started.getComponent().getClassName().equals(TrafficMonitorService.class.getName());
        }
        assertTrue(found);
        AppComponent.getInstance().getPrefs().putBoolean(AppSettings.KEY_TRAFFIC_MONITOR, false);
        TrafficMonitorService.startIfEnabled(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aBoundCallerReadsBytesAndSpeedsByType() {
        ShadowTrafficStats.setMobileRxBytes(300);
        ShadowTrafficStats.setMobileTxBytes(100);
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
        TrafficMonitorService.TrafficMonitorBinder binder = bind(Robolectric.buildService(TrafficMonitorService.class).create());
        // Type 0 is mobile receive plus transmit, 300 + 100 = 400; type 2 is everything, 1000 +
        // 500 = 1500; type 1 is the rest, 1500 - 400 = 1100; any other type gives -1.
        assertEquals(400, binder.getBytes(0));
        assertEquals(1100, binder.getBytes(1));
        assertEquals(1500, binder.getBytes(2));
        assertEquals(-1, binder.getBytes(3));

        binder.startMonitoring();
        setTraffic(1400, 3500);
        // One second of looper time lets the service take its next sample. Mobile rises from 400
        // to 1400, giving 1000; everything rises from 1500 to 3500, giving 2000; the rest is 2000
        // - 1000 = 1000.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, binder.getSpeed(0));
        assertEquals(1000, binder.getSpeed(1));
        assertEquals(2000, binder.getSpeed(2));
        assertEquals(-1, binder.getSpeed(7));
        // An unsupported counter counts as 0.
        ShadowTrafficStats.setMobileTxBytes(TrafficStats.UNSUPPORTED);
        ShadowTrafficStats.setTotalTxBytes(TrafficStats.UNSUPPORTED);
        // Unsupported counters add nothing, so the totals are just the receive values.
        assertEquals(1400, binder.getBytes(0));
        assertEquals(3500, binder.getBytes(2));
    }

    @Test
    public void monitoringRestartsAfterAStopAndSurvivesANewService() {
        TrafficMonitorService.TrafficMonitorBinder binder = bind(Robolectric.buildService(TrafficMonitorService.class).create());
        binder.startMonitoring();
        binder.stopMonitoring();
        setTraffic(0, 5000);
        // After stopMonitoring no sample is taken, so two seconds of traffic growth still leave
        // the speed at 0.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, binder.getSpeed(2));

        binder.startMonitoring();
        setTraffic(0, 6000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Restarted monitoring measures from 5000 to 6000 in one second.
        assertEquals(1000, binder.getSpeed(2));

        // A new service goes on with the stored monitoring.
        TrafficMonitorService.TrafficMonitorBinder next = bind(Robolectric.buildService(TrafficMonitorService.class).create());
        setTraffic(0, 9000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second service measures from the 6000 that the first one saw to 9000, so its speed
        // is 3000.
        assertEquals(3000, next.getSpeed(2));
        next.stopMonitoring();
        // Stopping through the second binder clears the flag that a fresh TrafficStatistics reads,
        // so this state is kept outside the service.
        assertFalse(new unnamed.TrafficStatistics().isMonitoring());
    }

    @Test
    public void theTrafficMapHoldsAnInstalledAppsTraffic() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(info);
        // This uid matches the shadow, so the app's counters come back as 700 received and 70
        // sent.
        UidTrafficShadow.uid = 10123;

        AppTrafficInfo traffic = bind(Robolectric.buildService(TrafficMonitorService.class).create())
                .getTrafficMap().get("com.example.browser");
        assertEquals(700, traffic.rxBytes);
        assertEquals(70, traffic.txBytes);
    }

    /**
     * Event bus callback, delivered on the main thread, that records each event for the
     * assertions.
     */
    public void onEventMainThread(NetworkStateEvent event) {
        events.add(event);
    }

    @Test
    public void aConnectivityChangeReachesSubscribersAsNetworkStateEvent() {
        Robolectric.buildService(TrafficMonitorService.class).create();
        // The service is created first because it handles the connectivity broadcast; the test
        // subscribes after that.
        SecurityApplication.getEventBus().register(this);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast and the posted event before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
        assertEquals(ConnectivityManager.TYPE_MOBILE, events.get(0).getNetworkType());
        assertTrue(events.get(0).isEnabled());
        assertTrue(events.get(0).isScreenOn());

        // With no active network, the event carries type -1 and reports the network as off.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(-1, events.get(1).getNetworkType());
        assertFalse(events.get(1).isEnabled());
    }
}
