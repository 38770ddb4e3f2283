/*
 * Collects the labels of system apps that have a launcher entry and pass the exclusion rules, then
 * plays a scan animation that steps through those labels on a background thread. As it goes, it
 * shows each name and a percentage, and it opens SystemAppListActivity once the percentage reaches
 * 100. onCreate builds the list before the views, starts handlerThread before taking its looper,
 * and only then posts the scan. systemAppNames is shared by both threads: back clears it, and the
 * loop checks whether it is empty to stop early. onDestroy drops a scan still waiting to start and
 * quits the thread.
 */
package com.vallenix.security.function.systemappuninstall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.activity.BaseActivity;
import com.vallenix.security.view.DeepScanningView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.Logger;

public class SystemAppScanActivity extends BaseActivity {

    private static final String TAG = "SystemAppScanActivity";

    private ImageButton backButton;
    private DeepScanningView scanView;
    private LinearLayout percentLayout;
    private TextView percentText;
    private TextView appNameText;
    private Context appContext;

    private List<String> systemAppNames = null;
    /**
     * Created at field setup but usable only after start() in onCreate; getLooper() is called
     * after that start.
     */
    private HandlerThread handlerThread = new HandlerThread(TAG);
    private Handler handler;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_app_scan);
        // Must be set before collectSystemApps, which passes appContext to AppUtils and
        // getLauncherActivity.
        appContext = getApplicationContext();
        systemAppNames = collectSystemApps();
        // Must run before startScanning, because initViews is what assigns scanView.
        initViews();
        scanView.startScanning();
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        startScan();
    }

    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scanView = (DeepScanningView) findViewById(R.id.dv_scan);
        percentLayout = (LinearLayout) findViewById(R.id.ll_process_percent);
        percentText = (TextView) findViewById(R.id.tv_process_percent);
        appNameText = (TextView) findViewById(R.id.tv_app_name);

    }

    /**
     * 开始扫描
     */
    private void startScan() {
        // The scan runs on handlerThread, so the sleeps never block the UI thread. It begins 1000
        // ms after onCreate and shows each app for 500 ms, with UI changes posted through
        // runOnUiThread. It walks a copy of the list, because back clears systemAppNames on the
        // UI thread; the cleared list ends the walk.
        final List<String> appNames = new ArrayList<>(systemAppNames);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // With an empty list the scan is complete at once and goes on to the results.
                if (appNames.size() == 0) {
                    /* no system app present. */
                    showProgress(100);
                    return;
                }
                Logger.log(TAG, "size = " + appNames.size());
                for (int i = 0; i < appNames.size() && !systemAppNames.isEmpty(); i++) {
                    showAppName(appNames.get(i));
                    Logger.log(TAG, i + "");
                    // Integer division over the copied list's size: with 3 apps this shows 33, 66
                    // and then exactly 100 on the last app, which is the value that triggers
                    // navigation.
                    showProgress((i + 1) * 100 / appNames.size());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        },1000);
    }

    private void showAppName(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appNameText.setText(name);
            }
        });
    }

    private void showProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                percentLayout.setVisibility(View.VISIBLE);
                percentText.setText(getString(R.string.deep_scan_percent, progress));

                // Only the exact value 100 navigates, which is reached both by the empty-list path
                // and by the loop's last item.
                if (progress == 100) {
                    Logger.log(TAG,"跳转至SystemAppListActivity页");
                    navigateToResults();
                }
            }
        });
    }

    /**
     * Stops the scanning animation, opens the list page and finishes this screen, so it is left
     * out of the back stack.
     */
    private void navigateToResults() {
        scanView.stopScanning();
        startActivity(new Intent(this, SystemAppListActivity.class));
        finish();
    }

    /**
     * 收集未卸载的系统应用
     */
    private List<String> collectSystemApps() {
        // Holds display labels rather than package names, so two packages sharing a label add two
        // equal entries.
        List<String> systemApps = new ArrayList<>();
        PackageManager pm = getPackageManager();
        // Flags 0 ask only for the basic package data, which is enough to read applicationInfo
        // flags and packageName.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos) {
            // 获得系统非更新的和系统更新的应用，返回桌面的系统应用列表
            if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                    != 0)) {
                String packageName = packageInfo.applicationInfo.packageName;
                // 排除不需要展示的系统应用
                if (!(AppUtils.isExcludedApp(appContext, packageName))
                        && getLauncherActivity(appContext,packageName) != null && !packageName.contains("camera")
                        && !packageName.contains("calendar") && !packageName.contains("service")
                        && !packageName.contains("gallery") && !packageName.contains("wifi")
                        && !packageName.contains("providers") && !packageName.contains("installer")
                        && !packageName.contains("launcher") && !packageName.equals("com.android.Bluetooth")
                        && !packageName.equals("com.android.contacts") && !packageName.equals("com.android.dialer")
                        && !packageName.equals("com.android.dreams.basic") && !packageName.equals("com.android.htmlviewer")
                        && !packageName.equals("com.android.incallui") && !packageName.equals("com.android.mms")
                        && !packageName.equals("com.android.phont") && !packageName.equals("com.android.settings")
                        && !packageName.equals("com.android.smspush") && !packageName.equals("com.android.systemui")
                        && !packageName.equals("com.fingerprints.serviceext") && !packageName.equals("com.svox.pico")
                        && !packageName.equals("com.google.android.gms") && !packageName.equals("com.google.android.gsf.login")
                        && !packageName.equals("com.google.android.gsf")) {

                    // The label, not the package name, is what startScan later shows one by one.
                    String label = AppUtils.getAppLabel(appContext, packageName);
                    Logger.log(TAG,packageName);
                    systemApps.add(label);
                }
            }
        }
        return systemApps;
    }

    /**
     * Resolves the MAIN/LAUNCHER activities limited to pkg; collectSystemApps uses a null result
     * to drop packages with no launcher icon.
     */
    public String getLauncherActivity(Context context, String pkg) {
        //通过包名获取应用
        Intent intent = new Intent(
                Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pkg);

        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(intent, 0);

        String name = null;
        for (int i = 0; i < infos.size(); i++) {
            // Each pass makes a fresh iterator, so name ends as the first resolved activity's
            // class name; with no matches the loop does not run and null is returned.
            name = infos.iterator().next().activityInfo.name;
        }
        //返回启动Activity的类名,没有启动入口时为null
        return name;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Clearing the shared list makes the scan loop's isEmpty check fail, so the background
        // walk stops before it can reach 100 and open the results page.
        if (systemAppNames != null) {
            systemAppNames.clear();
        }
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes the scan Runnable if it is still waiting for its start delay, and ends the
        // thread once a running scan is done.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }
}
