/*
 * Sets up the app process: it keeps the application context for static access, starts the
 * background services when the process starts, and offers the rest of the app a shared event bus,
 * one single-thread executor and posting to the main thread. getAppContext returns null until
 * onCreate has run.
 */
package com.vallenix.security.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallenix.security.function.dataprotection.service.DataProctectVpnService;
import com.vallenix.security.function.permissionalarm.AppInOutService;
import com.vallenix.security.function.permissionalarm.DetectionService;
import com.vallenix.security.function.trafficmonitor.TrafficMonitorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

public class SecurityApplication extends Application {
    private static Context appContext;
    /**
     * Having a single thread means tasks passed to execute run one at a time, in the order they
     * were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the services are started, so anything they reach through getAppContext
        // already sees it set.
        appContext = getApplicationContext();
        // The background parts that nothing else starts.
        DataProctectVpnService.autoStartVpn(this);
        TrafficMonitorService.startIfEnabled(this);
        AppInOutService.startIfEnabled(this);
        DetectionService.startDetection(this);
    }

    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Runs the task on the app's one background thread.
     */
    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task on the main thread after the delay.
     */
    public static void postDelayed(Runnable task, long delayMillis) {
        // A new Handler on the main looper is made on each call, so the task runs on the main
        // thread whichever thread posts it.
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
