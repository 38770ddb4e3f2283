/*
 * Runs a VpnService that, while mobile data is the active network, establishes a VPN interface
 * that takes all IPv4 traffic of the listed packages on API 21 and above. Callers start it with
 * launchVpnServiceWithRestart, passing the blacklist as a semicolon-joined extra. onStartCommand
 * parses that list, registers a connectivity receiver and the event bus once, then starts or
 * rebuilds the interface. Connectivity changes reopen the interface on mobile data and close it
 * otherwise. A VpnStopEvent closes it, and a NetworkStateEvent switches a thread that polls the
 * foreground app every two seconds and reports listed packages to settings. The volatile flags
 * vpnStopped and scanEnabled are shared between the main thread and that polling thread.
 */
package com.vallenix.security.function.dataprotection.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.vallenix.security.application.SecurityApplication;

import java.io.IOException;

import unnamed.DataProtectionSettings;
import unnamed.ForegroundAppUtils;
import unnamed.Logger;
import unnamed.NetworkStateEvent;
import unnamed.VpnStopEvent;

public class DataProctectVpnService extends VpnService {

    /**
     * As an inner class it calls the enclosing service directly. A mobile network reopens the VPN,
     * any other type closes it, and no active network leaves the current state unchanged.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        private ConnectivityManager connectivityManager;

        public NetworkReceiver(Context ctx, DataProctectVpnService service) {
            connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    onNetworkConnected();
                } else {
                    pauseVpn();
                }
            }
        }
    }

    public static void launchVpnService(Context context, String blackList) {
        launchVpnServiceWithRestart(context, blackList, false);
    }

    /**
     * The service is started only when prepare returns null, that is when consent was already
     * given; if prepare throws, the intent stays null and the service is started anyway.
     */
    public static void launchVpnServiceWithRestart(Context context, String blackList,
                                                   boolean restarted) {
        Intent vpnPrepareIntent = null;
        try {
            vpnPrepareIntent = VpnService.prepare(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (vpnPrepareIntent == null) {
            Intent vpnIntent = new Intent(context, DataProctectVpnService.class);
            vpnIntent.putExtra(EXTRA_IS_RESTART, restarted);
            vpnIntent.putExtra(EXTRA_BLACK_LIST, blackList);
            context.startService(vpnIntent);
        }
    }

    /**
     * Hands the work to SecurityApplication.execute and uses the blacklist stored in settings, not
     * one built from the list screen.
     */
    public static void autoStartVpn(final Context context) {
        SecurityApplication.execute(new Runnable() {
            @Override
            public void run() {
                DataProtectionSettings settings = new DataProtectionSettings(context);
                if (settings.isVpnEnabled() && DataProtectionSettings.isAutoStartAllowed()) {
                    launchVpnServiceWithRestart(context, settings.getBlackList(), false);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private NetworkReceiver networkReceiver;

    private static final String EXTRA_IS_RESTART = "extra_is_restart";
    private static final String EXTRA_BLACK_LIST = "extra_black_list";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isRestart = false;
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                isRestart = b.getBoolean(EXTRA_IS_RESTART, false);
                String blackList = b.getString(EXTRA_BLACK_LIST, "");
                // For example "a;b" becomes ["a","b"], while an empty string gives null, which
                // sends buildVpnBuilder down its single-package branch. When the intent or its
                // extras are null, the current blackList is kept.
                if (!blackList.isEmpty()) {
                    this.blackList = blackList.split(";");
                } else {
                    this.blackList = null;
                }
            }
        }

        // A null networkReceiver marks the first start, so the receiver and event bus are
        // registered only once; onDestroy undoes both.
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver(getBaseContext(), this);
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getBaseContext().registerReceiver(networkReceiver, intentFilter);

            scanEnabled = true;
            SecurityApplication.getEventBus().register(this);
        }

        if (settings == null) {
            settings = new DataProtectionSettings(getBaseContext());
        }

        // Cleared so that a scan loop started below does not exit at once.
        vpnStopped = false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getBaseContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // restartVpn closes the old interface, so it is chosen only when one exists; otherwise
            // a fresh interface is built.
            if (isRestart && vpnInterface != null) {
                restartVpn();
            } else {
                startVpn();
            }
        } else {
            Logger.log(TAG, "vpn only open on GRPS");
        }

        // START_STICKY lets the system recreate the service with a null intent, which the checks
        // above accept.
        return START_STICKY;
    }

    private ParcelFileDescriptor vpnInterface;

    public static final String TAG = DataProctectVpnService.class.getSimpleName();
    /**
     * Public and mutable; buildVpnBuilder reads it as the interface's only address, with a /32
     * prefix.
     */
    public static String vpnAddress = "10.0.0.1";
    /**
     * Read and written only by the scan thread.
     */
    private ComponentName lastForegroundApp;
    private String[] blackList;

    private Thread scanThread;
    /**
     * Both flags are volatile because the main thread writes them and the scan thread reads them.
     */
    private volatile boolean scanEnabled;
    private DataProtectionSettings settings;
    private volatile boolean vpnStopped;

    private void sleepFor(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startScanThread() {
        //扫描的前台app
        if (scanThread == null || !scanThread.isAlive()) {
            scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends within about two seconds once vpnStopped is true or
                    // scanEnabled is false. An interrupt only cuts the current sleep short,
                    // because sleepFor swallows it.
                    while (!vpnStopped && scanEnabled) {
                        Logger.log("yyyy", "ScanThread");
                        ComponentName foregroundApp
                                = ForegroundAppUtils.getForegroundApp(getApplicationContext());
                        if (foregroundApp != null) {
                            Logger.log(TAG, foregroundApp.getPackageName());
                            // The first app seen only seeds the value, so it never triggers a
                            // report. Example: last com.a, now com.b on the list gives one
                            // onBlockedAppOpened for com.b; the next poll still on com.b gives
                            // none.
                            if (lastForegroundApp == null) {
                                lastForegroundApp = foregroundApp;
                            }
                            //若还是之前的app则不做事情
                            if (!lastForegroundApp.getPackageName().equalsIgnoreCase
                                    (foregroundApp.getPackageName())) {
                                if (blackList != null && blackList.length > 0) {
                                    for (final String blockedPackage : blackList) {
                                        if (foregroundApp.getPackageName().
                                                equalsIgnoreCase(blockedPackage)) {
                                            // The settings callback runs through
                                            // SecurityApplication.execute rather than on the scan
                                            // thread.
                                            SecurityApplication.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    settings.onBlockedAppOpened(SecurityApplication.getAppContext(), blockedPackage);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            // Updated on every poll, whether or not the app is listed.
                            lastForegroundApp = foregroundApp;
                        }
                        sleepFor(2000L);
                    }
                }
            });
            try {
                scanThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onNetworkConnected() {
        // The stored flag is checked, so a VPN the user switched off is not reopened by a network
        // change.
        if (settings != null && settings.isVpnEnabled()) {
            startVpn();
        }
    }

    /**
     * Handles the event posted by the activity's switch; stopVpn also ends the scan loop.
     */
    public void onEventMainThread(VpnStopEvent event) {
        stopVpn();
    }

    public void onEventMainThread(NetworkStateEvent event) {
        // The interrupt only wakes a sleeping old thread. startScanThread creates a new thread
        // only if the old one has died, so a still-running old loop keeps going.
        if (event.isEnabled()) {
            scanEnabled = true;
            if (scanThread != null) {
                scanThread.interrupt();
            }
            startScanThread();
        } else {
            scanEnabled = false;
        }

    }

    private void restartVpn() {
        Logger.log(TAG, "restartVpn");
        vpnStopped = false;
        // The new interface replaces the old one, whose descriptor is closed once it is out of use.
        ParcelFileDescriptor oldInterface = vpnInterface;
        vpnInterface = buildVpnBuilder().establish();
        try {
            oldInterface.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startVpn() {
        // The interface is built only when none is open, so a new blacklist takes effect only
        // through restartVpn. Scanning starts only when the foreground-app permission is present.
        vpnStopped = false;
        if (vpnInterface == null) {
            Logger.log(TAG, "startVpn");
            vpnInterface = buildVpnBuilder().establish();
        }
        if (!ForegroundAppUtils.isPermissionMissing(getApplicationContext())) {
            startScanThread();
        }
    }

    private Builder buildVpnBuilder() {
        Builder vpnBuilder = new Builder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, only the listed packages are routed through the VPN. Each package has
            // its own try, so one that is not installed is skipped and the rest are still added.
            if (blackList != null) {
                for (String app : blackList) {
                    try {
                        vpnBuilder.addAllowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Android applies a VPN with no allowed applications to all apps, so one fixed
                // package is added here; if it is not installed, the exception is swallowed and
                // none is added.
                try {
                    //针对5.0以上的系统需要一个特殊处理
                    vpnBuilder.addAllowedApplication("com.sec.android");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return vpnBuilder.setSession("VPN")
                .addAddress(vpnAddress, 32)
                .addRoute("0.0.0.0", 0);
    }

    private void stopVpn() {
        // Safe to call repeatedly: the interface is closed and cleared only if it is open, while
        // vpnStopped is set every time, which also ends the scan loop.
        if (vpnInterface != null) {
            Logger.log(TAG, "stopVPN");
            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            vpnInterface = null;
        }
        vpnStopped = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        // Closes the interface and ends the scan loop at its next check.
        stopVpn();

        // Pairs with the registration done on the first onStartCommand.
        getBaseContext().unregisterReceiver(networkReceiver);
        networkReceiver = null;

        SecurityApplication.getEventBus().unregister(this);
    }

    /**
     * Only closes the interface; the stored flag is untouched, so onNetworkConnected can reopen it
     * when mobile data returns.
     */
    public void pauseVpn() {
        stopVpn();
    }

}
