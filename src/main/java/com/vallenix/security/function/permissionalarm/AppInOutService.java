/*
 * Polls the foreground app every 2000 ms on a background thread. When the foreground package
 * changes, it queues a permission check for the package that was just left. onStartCommand starts
 * a loop only for test user A and only when none is running, and the volatile running flag
 * together with the pollThread identity ends old loops. Screen events from the event bus restart
 * the service on screen-on and stop the loop on screen-off, and onDestroy also stops it.
 */
package com.vallenix.security.function.permissionalarm;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.vallenix.security.application.SecurityApplication;

import unnamed.NetworkStateEvent;
import unnamed.PermissionAlarmManager;
import unnamed.ForegroundAppUtils;
import unnamed.Logger;

public class AppInOutService extends Service {
    /**
     * Set by onStartCommand and cleared by onDestroy or a screen-off event; a start while it is
     * true returns early.
     */
    private volatile boolean running = false;
    /**
     * Foreground component from the previous poll, used only by the polling thread; its package is
     * checked once a different package replaces it.
     */
    private ComponentName lastComponent;
    /**
     * The polling thread of the latest start. An older thread ends at its next check.
     */
    private volatile Thread pollThread;

    public static void startIfEnabled(Context context) {
        if (PermissionAlarmManager.getInstance().isEnabled()) {
            context.startService(new Intent(context, AppInOutService.class));
        }
    }

    /**
     * Stops the service whether or not the feature is enabled.
     */
    public static void stopIfEnabled(Context context) {
        context.stopService(new Intent(context, AppInOutService.class));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For other users the service returns START_STICKY without polling.
        if (!PermissionAlarmManager.getInstance().isTestUserA()) {
            Logger.log("yyyy", "testUser is not A!");
            return START_STICKY;
        }
        Logger.log("yyyy", "onStartCommand");
        if (running) {
            Logger.log("yyyy", "thread is already running!");
            return START_STICKY;
        }
        // Registers once for the screen events handled by onEventMainThread.
        if (!SecurityApplication.getEventBus().isRegistered(this)) {
            SecurityApplication.getEventBus().register(this);
        }

        running = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass waits 2000 ms before the next check, including passes that lack
                // permission.
                while (running && pollThread == Thread.currentThread()) {
                    if (ForegroundAppUtils.isPermissionMissing(getApplicationContext()) || !PermissionAlarmManager.getInstance().isEnabled()) {
                        Logger.log("yyyy", "no permission");
                    } else {
                        //获取当前栈顶
                        ComponentName componentName = ForegroundAppUtils.getForegroundApp(getApplicationContext());
                        // A null result or this app's own package is skipped without touching
                        // lastComponent, so going from A to this app and back to A queues no
                        // check.
                        if (componentName == null) {
                            waitInterval(2000);
                            continue;
                        }
                        if (componentName.getPackageName().equalsIgnoreCase(AppInOutService.this.getPackageName())) {
                            waitInterval(2000);
                            continue;
                        }
                        // The first component seen seeds lastComponent, so the first poll queues
                        // no check.
                        if (lastComponent == null) {
                            lastComponent = componentName;
                        }
                        // The check runs on SecurityApplication.execute, so the 2000 ms polling
                        // loop keeps its pace.
                        if (!lastComponent.getPackageName().equalsIgnoreCase(componentName.getPackageName())) {
                            // 自动触发检查
                            SecurityApplication.execute(new CheckPermissionRunnable(lastComponent.getPackageName()));
                        }
                        // Going from package A to B queues a check of A, then stores B for the
                        // next comparison.
                        lastComponent = componentName;
                    }
                    waitInterval(2000);
                }
            }
        });
        pollThread.start();

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running ends the loop at its next check, within about 2000 ms.
        running = false;
        SecurityApplication.getEventBus().unregister(this);
    }

    /**
     * Screen on calls startIfEnabled, which reaches onStartCommand and starts a loop only when
     * none runs; screen off only clears running and leaves the service alive.
     */
    public void onEventMainThread(NetworkStateEvent event) {
        if (event.isScreenOn()) {
            Logger.log("yyyy", "\u5c4f\u5e55\u70b9\u4eae\uff0c\u542f\u52a8\u6808\u9876\u68c0\u6d4b");
            startIfEnabled(getApplicationContext());
        } else {
            Logger.log("yyyy", "\u706d\u5c4f\uff0c\u505c\u6b62\u6808\u9876\u68c0\u6d4b");
            running = false;
        }
    }

    /**
     * An interrupt is printed and the loop carries on, so only the flag checks end it.
     */
    private void waitInterval(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one check for the package that left the foreground, off the polling thread.
     */
    final static class CheckPermissionRunnable implements Runnable {
        private String packageName;

        public CheckPermissionRunnable(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            Logger.log("yyyy", "CheckPermissionRunnable");
            PermissionAlarmManager.getInstance().checkPermissions(packageName);
        }
    }
}
