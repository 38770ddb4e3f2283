/*
 * Watches for screen layout changes through a transparent 1×1 system overlay window and the device
 * orientation. A background thread reads the overlay's on-screen position every 2000 ms. It posts
 * a ScreenChangeEvent when the vertical position becomes a new nonzero value, or when the
 * orientation turns to landscape. Starting or binding creates the probe view and starts the
 * thread, and screen-off and onDestroy clear running and remove the overlay; a screen-on event
 * starts detection again. DetectionBinder lets bound clients read the last sampled position.
 */
package com.vallenix.security.function.permissionalarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.vallenix.security.application.SecurityApplication;

import unnamed.NetworkStateEvent;
import unnamed.PermissionAlarmManager;
import unnamed.ScreenChangeEvent;
import unnamed.Logger;

public class DetectionService extends Service {

    public static final String TAG = DetectionService.class.getSimpleName();

    private volatile boolean running = false;
    /**
     * Set by initDetectionView and never cleared in this class; onBind uses it to build the probe
     * only once.
     */
    private boolean initialized = false;

    private View probeView;
    /**
     * The polling thread of the latest start. An older thread ends at its next check.
     */
    private volatile Thread probeThread;
    private DetectionBinder binder;

    /**
     * Set when adding the overlay throws; onBind then returns null, and the loop skips position
     * reads but still tracks orientation.
     */
    private boolean viewFailed = false;
    /**
     * -2 means no reading has been stored yet; a reading whose y is 0 stores 0.
     */
    private int lastY = -2;
    /**
     * Filled by getLocationOnScreen as x and y; initDetectionView seeds it with {0, 1}, which
     * getDetectionState reports as -1 until the first read.
     */
    private int[] screenLocation;
    private boolean wasLandscape;

    public static Intent createIntent(Context context) {
        return new Intent(context, DetectionService.class);
    }

    /**
     * Starts only when the permission alarm is enabled; stopDetection stops the service in every
     * case.
     */
    public static void startDetection(Context context) {
        if (PermissionAlarmManager.getInstance().isEnabled()) {
            context.startService(createIntent(context));
        }
    }

    public static void stopDetection(Context context) {
        context.stopService(createIntent(context));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // If the overlay could not be added, binding gets a null binder.
        if (viewFailed) {
            return null;
        }
        if (binder == null) {
            binder = new DetectionBinder(this);
        }
        // A first bind with no earlier start builds the probe and starts probing; startProbing
        // returns at once when a loop already runs.
        if (!initialized) {
            initDetectionView();
            startProbing();
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while probing runs keeps the probe view that is on screen.
        if (!running) {
            initDetectionView();
        }
        startProbing();
        return START_REDELIVER_INTENT;
    }

    private void initDetectionView() {
        // A transparent Button serves as the probe, and each call creates a new one.
        probeView = new Button(getApplicationContext());
        probeView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        initialized = true;
        wasLandscape = true;
        screenLocation = new int[]{0, 1};

        if (!SecurityApplication.getEventBus().isRegistered(this)) {
            SecurityApplication.getEventBus().register(this);
        }
    }

    private void startProbing() {
        // A second call while a loop runs adds no second overlay and starts no second thread.
        if (running) {
            return;
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A 1×1 overlay 100 px from the left at the top that is neither touchable nor focusable,
        // so it takes no input from windows under it.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.format = PixelFormat.TRANSPARENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 100;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        // If addView throws, running is still set and the thread still starts, tracking
        // orientation only.
        try {
            windowManager.addView(probeView, params);
        } catch (Exception e) {
            e.printStackTrace();
            viewFailed = true;
        }
        running = true;

        probeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && probeThread == Thread.currentThread()) {
                    if (!viewFailed) {
                        probeView.getLocationOnScreen(screenLocation);
                        // An x of 0 counts as no valid reading and skips the y check.
                        if (screenLocation[0] != 0) {
                            if (screenLocation[1] == 0) {
                                lastY = 0;
                            } else {
                                // Starting from -2, readings with y 75, 0, 75 store 75 silently,
                                // then store 0, then post on the second 75 because it differs from
                                // the stored 0; a change to 0 never posts by itself.
                                if (lastY != -2 && lastY != screenLocation[1]) {
                                    SecurityApplication.getEventBus().post(new ScreenChangeEvent());
                                }
                                lastY = screenLocation[1];
                            }
                        }
                    }
                    boolean isLandscape = isLandscape();
                    // Posts only when the screen turns to landscape. wasLandscape starts true, so
                    // the first poll never posts.
                    if (isLandscape && !wasLandscape) {
                        SecurityApplication.getEventBus().post(new ScreenChangeEvent());
                    }
                    // Stored on every pass, so one landscape period posts once, on the first poll
                    // that sees it.
                    wasLandscape = isLandscape;

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reads the application context's configuration; every value other than landscape
            // returns false, and only portrait is logged.
            private boolean isLandscape() {
                Context context = SecurityApplication.getAppContext();
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Logger.log("yyyy", "Lan");
                    return true;
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Logger.log("yyyy", "Port");
                }
                return false;
            }
        });
        probeThread.start();
    }

    /**
     * Removal errors, such as for a view that was never added or is already gone, are printed and
     * ignored.
     */
    private void removeProbeView() {
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(probeView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives screen on and off events from the event bus registration made in initDetectionView.
     */
    public void onEventMainThread(NetworkStateEvent event) {
        if (event.isScreenOn()) {
            Logger.log("yyyy", "\u5c4f\u5e55\u70b9\u4eae\uff0c\u542f\u52a8\u6a2a\u7ad6\u5c4f\u68c0\u6d4b");
            startDetection(getApplicationContext());
        } else {
            Logger.log("yyyy", "\u706d\u5c4f\uff0c\u505c\u6b62\u6a2a\u7ad6\u5c4f\u68c0\u6d4b");
            // Screen off ends the loop and takes the overlay away. Screen on calls startDetection,
            // and with running false, onStartCommand adds a new probe view and starts a new thread.
            running = false;
            removeProbeView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop at its next check, removes the overlay and leaves the event bus.
        running = false;
        removeProbeView();
        SecurityApplication.getEventBus().unregister(this);
    }

    /**
     * Gives bound clients the probe state: -1 when x is 0, 0 when y is 0, and otherwise the y
     * position in pixels, read from the array the polling thread fills.
     */
    public static class DetectionBinder extends Binder {
        private DetectionService service;

        public DetectionBinder(DetectionService service) {
            this.service = service;
        }

        public int getDetectionState() {
            if (service.screenLocation[0] == 0) {
                return -1;
            } else if (service.screenLocation[1] == 0) {
                return 0;
            }
            return service.screenLocation[1];
        }
    }

}
