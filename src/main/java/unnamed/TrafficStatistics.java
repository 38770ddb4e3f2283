/*
 * Keeps two snapshots of the byte counters, previous and latest, refreshed once a second by a
 * runnable posted to a main-thread handler while monitoring is on, and derives speeds from the
 * difference between them. The monitoring flag lives in the shared preferences, so a new instance
 * resumes sampling if monitoring was left on. Starting and stopping both zero the timestamps, so
 * every speed reads 0 until two fresh samples exist. Wi-Fi figures are always the total minus
 * mobile.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vallenix.security.application.SecurityApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Traffic since boot from android.net.TrafficStats, and the speeds between the last two samples,
 * which are taken each second while monitoring is on.
 */
public class TrafficStatistics {
    private static final String KEY_MONITORING = "traffic_statistics_monitoring";
    private static final long SAMPLE_INTERVAL = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run samples and then reschedules itself, so one run keeps a chain going until
     * removeCallbacks cuts it. restartSampling removes pending runs before starting, so only one
     * chain is scheduled at a time.
     */
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            sample();
            handler.postDelayed(this, SAMPLE_INTERVAL);
        }
    };

    private long prevMobile, prevTotal, prevTime;
    private long lastMobile, lastTotal, lastTime;

    public TrafficStatistics() {
        // A monitoring run stored before a restart goes on.
        if (isMonitoring()) {
            restartSampling();
        }
    }

    public boolean isMonitoring() {
        return AppComponent.getInstance().getPrefs().getBoolean(KEY_MONITORING, false);
    }

    public void startStatistics() {
        AppComponent.getInstance().getPrefs().putBoolean(KEY_MONITORING, true);
        restartSampling();
    }

    public void stopStatistics() {
        AppComponent.getInstance().getPrefs().putBoolean(KEY_MONITORING, false);
        handler.removeCallbacks(sampler);
        prevTime = lastTime = 0;
    }

    private void restartSampling() {
        handler.removeCallbacks(sampler);
        // With both times at 0, speed() returns 0 after the immediate sample below; only the next
        // sample, a second later, gives prevTime a positive value and so the first real speed.
        prevTime = lastTime = 0;
        sampler.run();
    }

    private void sample() {
        prevMobile = lastMobile;
        prevTotal = lastTotal;
        prevTime = lastTime;
        lastMobile = getMobileBytes();
        lastTotal = getTotalBytes();
        lastTime = SystemClock.elapsedRealtime();
    }

    public long getMobileBytes() {
        return counted(TrafficStats.getMobileRxBytes()) + counted(TrafficStats.getMobileTxBytes());
    }

    public long getTotalBytes() {
        return counted(TrafficStats.getTotalRxBytes()) + counted(TrafficStats.getTotalTxBytes());
    }

    /** An UNSUPPORTED (-1) counter counts as 0. */
    private static long counted(long bytes) {
        return Math.max(bytes, 0);
    }

    public long getWifiBytes() {
        return getTotalBytes() - getMobileBytes();
    }

    public long getMobileSpeed() {
        return speed(prevMobile, lastMobile);
    }

    public long getTotalSpeed() {
        return speed(prevTotal, lastTotal);
    }

    public long getWifiSpeed() {
        // Wi-Fi bytes at each snapshot are the total minus mobile, so this is the rate at which
        // that difference grew.
        return speed(prevTotal - prevMobile, lastTotal - lastMobile);
    }

    /** Bytes per second between the last two samples, 0 before there are two. */
    private long speed(long prev, long last) {
        if (prevTime <= 0 || lastTime <= prevTime) {
            return 0;
        }
        // Example: 300000 more bytes over 1500 ms give 300000 * 1000 / 1500 = 200000 bytes per
        // second; the integer division drops any fraction.
        return (last - prev) * 1000 / (lastTime - prevTime);
    }

    public Map<String, AppTrafficInfo> getAppTrafficMap() {
        Map<String, AppTrafficInfo> map = new HashMap<>();
        PackageManager pm = SecurityApplication.getAppContext().getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            long rx = TrafficStats.getUidRxBytes(app.uid);
            long tx = TrafficStats.getUidTxBytes(app.uid);
            // Apps with no traffic, or with unsupported counters that read -1, are left out. When
            // only one side is positive, counted turns the -1 of the other side into 0.
            if (rx > 0 || tx > 0) {
                map.put(app.packageName, new AppTrafficInfo(app.packageName, counted(rx), counted(tx)));
            }
        }
        return map;
    }
}
