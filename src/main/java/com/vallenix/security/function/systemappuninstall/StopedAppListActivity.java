/*
 * Lists system and updated-system packages that are stopped, with icon, label, version and size,
 * and opens a package's system details page when its row is tapped. Each resume rebuilds
 * stopedApps from the package manager, sorts it by label and requests sizes asynchronously. It
 * then starts a timed walk on workerThread that names each app and advances the progress bar, and
 * at the end swaps the scanning view for the summary. Size callbacks and removals post
 * refreshRunnable, which redraws the summary and the list. lastApps holds the list from the
 * previous resume, and packages that have left stopedApps since then are reported as restore
 * events.
 */
package com.vallenix.security.function.systemappuninstall;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.activity.BaseActivity;
import com.vallenix.security.application.SecurityApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AppEntry;
import unnamed.StatReporter;
import unnamed.StatEvent;
import unnamed.AppUtils;
import unnamed.Logger;

/**
 * 停止运行的APP界面
 *
 */
public class StopedAppListActivity extends BaseActivity {

    private Context appContext;
    private ImageButton backButton;
    private RelativeLayout scanningLayout;
    private ImageView scanIcon;
    private TextView scanningAppName;
    private ProgressBar scanProgressBar;
    private RelativeLayout summaryLayout;
    private TextView appsNumberText;
    private TextView appsSizeText;
    private ListView appsListView;
    private TextView emptyText;
    /**
     * Created once, on the first updateAppList, and kept for the life of the screen; later resumes
     * only notify it.
     */
    private StopedAppAdapter adapter = null;
    /**
     * Created lazily by loadInstalledApps and then changed in place on every resume, so the
     * adapter always reads this same list object.
     */
    private List<AppEntry> stopedApps = null;
    /**
     * Spins the scan icon endlessly from initViews until onScanFinished ends it.
     */
    private ObjectAnimator scanAnimator;
    /**
     * Holds the latest bar animation so the next step can cancel it before starting its own.
     */
    private ValueAnimator progressAnimator;
    /**
     * Runs the scan loop in scanAppSizes, which sleeps between steps, so the UI thread is never
     * blocked. It is started in onCreate before the handler is built, and quit in onDestroy.
     */
    private HandlerThread workerThread = new HandlerThread("StopedAppListActivity");
    /**
     * Bound to workerThread's looper, so it exists only after onCreate; scanAppSizes and onDestroy
     * rely on that.
     */
    private Handler handler;

    /**
     * Stays null until the first updateAppList, which fills it with that first list, so the first
     * resume reports nothing.
     */
    private List<AppEntry> lastApps = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stoped_app_list);
        appContext = getApplicationContext();
        initViews();
        workerThread.start();
        // getLooper waits for the thread's looper, so the thread must be started on the line above
        // first.
        handler = new Handler(workerThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateAppList must run first: scanAppSizes copies stopedApps, and the comparison below
        // needs both lists to be non-null.
        updateAppList();
        scanAppSizes();

        // The departure check runs only when the count has changed. Example: lastApps held A, B, C
        // and stopedApps now holds A, C, so B is logged and reported.
        if (lastApps.size() != stopedApps.size()) {

            Logger.log("StopedAppListActivity", "" + lastApps.size());
            Logger.log("StopedAppListActivity", "" + stopedApps.size());

            List<String> stringLastApps = toPackageNames(lastApps);
            List<String> stringStopedApps = toPackageNames(stopedApps);

            for (String pkg : stringLastApps) {
                if (!stringStopedApps.contains(pkg)) {

                    Logger.log("StopedAppListActivity", pkg);

                    StatEvent event = StatEvent.create();
                    event.name = "a000_tools_restore_app";
                    event.value = pkg;
                    StatReporter.report(event);
                }
            }

            // The baseline is refreshed in place, so the next resume compares against the list as
            // it is now.
            lastApps.clear();
            lastApps.addAll(stopedApps);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending posts are dropped before the looper quits, so a scan still waiting out its 100
        // ms delay never starts after destroy.
        handler.removeCallbacksAndMessages(null);
        workerThread.quit();
    }

    /**
     * Returns one package name per entry, in list order; used only for the contains checks in
     * onResume.
     */
    private List<String> toPackageNames(List<AppEntry> apps) {
        List<String> ret = new ArrayList<>();
        for (AppEntry a : apps) {
            ret.add(a.getPackageName());
        }
        return ret;
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopedAppListActivity.this.finish();
            }
        });

        scanningLayout = (RelativeLayout) findViewById(R.id.layout_scanning);
        scanIcon = (ImageView) findViewById(R.id.img_scan_ing);
        scanningAppName = (TextView) findViewById(R.id.scanning_app_name);
        // Fills the name placeholder with a space so the label reads sensibly before the first app
        // name arrives.
        scanningAppName.setText(getString(R.string.system_apps_stopped_name, " "));
        scanProgressBar = (ProgressBar) findViewById(R.id.scanning_progress_bar);
        summaryLayout = (RelativeLayout) findViewById(R.id.apps_number_and_size);
        appsNumberText = (TextView) findViewById(R.id.apps_number);
        appsSizeText = (TextView) findViewById(R.id.apps_size);
        appsListView = (ListView) findViewById(R.id.apps_list);
        emptyText = (TextView) findViewById(R.id.tv_no_stopped_app);

        // One full turn every 500 ms, repeated until onScanFinished calls end.
        scanAnimator = ObjectAnimator.ofFloat(scanIcon, "rotation", 0f, 360f);
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setDuration(500);
        scanAnimator.start();
    }

    private void updateAppList() {
        loadInstalledApps();
        // Sorted in place; entries newly appended by loadInstalledApps sit at the end until this
        // runs.
        Collections.sort(stopedApps, new StopedAppNameComparator());
        if (lastApps == null) {
            lastApps = new ArrayList<>(stopedApps);
        }
        if (adapter == null) {
            adapter = new StopedAppAdapter();
            appsListView.setAdapter(adapter);
        }
    }

    /**
     * Walks every installed package flagged as system or updated system. A stopped one is reused
     * from stopedApps when already present, or appended as a new entry of size 0, and its size is
     * requested; any other package is removed and a refresh is queued. Finding an existing entry
     * is a linear scan for each package.
     */
    private void loadInstalledApps() {
        if (stopedApps == null) {
            stopedApps = new ArrayList<AppEntry>();
        }

        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (final PackageInfo packageInfo : packages) {

            // Either flag bit is enough for a package to be considered.
            if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {

                String packageName = packageInfo.applicationInfo.packageName;

                if (!TextUtils.isEmpty(packageName)) {
                    AppEntry entry = null;

                    // Matching by package name keeps the same entry object across resumes instead
                    // of adding a duplicate.
                    for (AppEntry a : stopedApps) {
                        if (a.getPackageName().equals(packageName)) {
                            entry = a;
                            break;
                        }
                    }

                    // One package name is always left out, even when it is stopped.
                    if (AppUtils.isAppStopped(appContext, packageName) && !packageName.equals("com.samsung.upsmtheme")) {
                        Logger.log("StopedAppListActivity", packageName);
                        Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
                        String label = AppUtils.getAppLabel(appContext, packageName);
                        String version = packageInfo.versionName;

                        // A new entry starts at size 0; the loadAppSize callback fills in the real
                        // figure later.
                        if (entry == null) {
                            entry = new AppEntry(packageName, icon, label, version, 0);
                            stopedApps.add(entry);
                        }
                        loadAppSize(appContext, packageName, entry);
                    } else {
                        // entry is null when the package was never listed; remove then changes
                        // nothing, yet the refresh is still queued.
                        stopedApps.remove(entry);
                        // Cancelling the pending refresh before posting a new one merges many
                        // calls within 100 ms into a single redraw on the UI thread.
                        appsListView.removeCallbacks(refreshRunnable);
                        appsListView.postDelayed(refreshRunnable, 100);
                    }
                }
            }
        }
    }

    /**
     * Looks up getPackageSizeInfo by reflection and invokes it with an observer, so the result
     * comes later in onGetStatsCompleted. If the lookup or the call throws, the trace is printed
     * and the entry keeps its current size.
     */
    public void loadAppSize(final Context context, final String packageName, final AppEntry entry) {
        try {
            Method getPackageSizeInfo = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(context.getPackageManager(), packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {

                    // Only a successful, non-null result is applied. The size is cache plus code
                    // plus data, e.g. 2 MB + 10 MB + 3 MB = 15 MB.
                    if (succeeded && pStats != null) {
                        // Both activities take this same class lock around their size writes.
                        synchronized (AppEntry.class) {
                            entry.setSize(pStats.cacheSize + pStats.codeSize + pStats.dataSize);

                            // The redraw is posted to the list view, which runs it on the UI
                            // thread, and is merged with other requests as in loadInstalledApps.
                            appsListView.removeCallbacks(refreshRunnable);
                            appsListView.postDelayed(refreshRunnable, 100);
                        }
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the largest unit among B, KB, MB and GB for which the value is at least 1, and keeps
     * two decimals by scaling by 100 before the whole-number division. Example: 1536 → 153600 /
     * 1024 = 150 → 1.5KB. For 1,600,000 bytes, 160,000,000 / 1,048,576 = 152 → 1.52MB; digits past
     * the second are dropped, since the division discards the remainder.
     */
    private String formatSize(long size) {
        String sizeStr = null;
        // Negative values also fall into this branch.
        if (size < 1024) {
            sizeStr = size + "B";
        } else if (size >= 1024 && size < 1024 * 1024) {
            size *= 100;
            size /= 1024;
            float size2 = Math.round(size) / 100f;
            sizeStr = size2 + "KB";
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            size *= 100;
            size /= 1024 * 1024;
            float size2 = Math.round(size) / 100f;
            sizeStr = size2 + "MB";
        } else if (size >= 1024 * 1024 * 1024) {
            size *= 100;
            size /= 1024 * 1024 * 1024;
            float size2 = Math.round(size) / 100f;
            sizeStr = size2 + "GB";
        }

        return sizeStr;
    }

    /**
     * Runs on the worker thread 100 ms after resume. Each app is shown for about 500 ms, so N apps
     * take about N × 0.5 s plus one extra 0.5 s before the summary appears. An empty list goes
     * straight to the empty state. The worker walks a copy of the list, because a later resume
     * changes stopedApps on the UI thread.
     */
    private void scanAppSizes() {
        final List<AppEntry> apps = new ArrayList<>(stopedApps);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (apps.size() != 0) {
                    for (int i = 0; i < apps.size(); i++) {
                        StopedAppListActivity.this.setScanningAppName(apps.get(i).getAppName());
                        // The animation lasts as long as the 500 ms sleep, so each step finishes
                        // before the next name appears; i + 1 makes the last step reach 100%.
                        StopedAppListActivity.this.setScanProgress(i + 1, apps.size(), 500);
                        if (i == apps.size() - 1) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            onScanFinished();
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // An empty copy skips the scanning walk entirely.
                    showEmptyState();
                }
            }
        }, 100);
    }

    /**
     * 更新信息栏
     */
    private void updateSummary() {
        // Sets view text, so it must run on the UI thread; its callers here are refreshRunnable
        // and runOnUiThread blocks.
        String number = String.format(getResources().getString(R.string.system_apps_number), stopedApps.size());
        String totalSize = String.format(getResources().getString(R.string.system_apps_size), formatSize(getTotalSize()));
        appsNumberText.setText(number);
        appsSizeText.setText(totalSize);
    }

    /**
     * A single shared instance, which is what lets removeCallbacks cancel a pending post before a
     * new one is made.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateSummary();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 设置扫描进度
     * @param current
     * @param total
     * @param duration
     */
    public void setScanProgress(final int current, final int total, final long duration) {
        // Called from the worker thread, so the whole update moves to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }
                // The result is a whole-number percentage: 3 of 4 gives 75, and 1 of 3 gives 33
                // because the cast drops the fraction.
                int p = (int) (((float) current / total) * 100);
                // Starting from the value the bar shows now keeps it from jumping back to 0
                // between steps.
                int currentProgress = scanProgressBar.getProgress();

                progressAnimator = ValueAnimator.ofInt(currentProgress, p);
                progressAnimator.setDuration(duration);
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        scanProgressBar.setProgress(value);
                    }
                });
                progressAnimator.start();
            }
        });
    }

    private void setScanningAppName(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanningAppName.setText(getString(R.string.system_apps_stopped_name, name));
            }
        });
    }

    private void onScanFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // end() sets the final rotation and stops the repeats; the summary is then filled
                // with the current totals.
                scanAnimator.end();
                scanningLayout.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.VISIBLE);

                updateSummary();
            }
        });
    }

    /**
     * The count and size are still written; with an empty list they come out as 0 and
     * formatSize(0) = "0B".
     */
    private void showEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanningLayout.setVisibility(View.GONE);
                appsListView.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);

                String number = String.format(getResources().getString(R.string.system_apps_number), stopedApps.size());
                String totalSize = String.format(getResources().getString(R.string.system_apps_size), formatSize(getTotalSize()));

                appsNumberText.setText(number);
                appsSizeText.setText(totalSize);
            }
        });
    }

    class StopedAppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads stopedApps directly, so it reports 0 until the first load creates the list.
            return stopedApps != null ? stopedApps.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return stopedApps != null ? stopedApps.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            StopedAppViewHolder holder;

            // Views are inflated and cached in the tag only for a new row; a recycled row reuses
            // its holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.system_app_list_item, parent, false);

                holder = new StopedAppViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_app_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_app_name);
                holder.versionText = (TextView) convertView.findViewById(R.id.item_app_version);
                holder.sizeText = (TextView) convertView.findViewById(R.id.item_app_size);
                holder.uninstallIcon = (ImageView) convertView.findViewById(R.id.item_app_uninstall);
                convertView.setTag(holder);
            } else {
                holder = (StopedAppViewHolder) convertView.getTag();
            }

            final AppEntry entry = stopedApps.get(position);
            // Row fields are written only while the package is still installed. Otherwise they
            // are cleared, so a recycled row shows nothing of the app it held before.
            boolean isInstalled = AppUtils.isInstalled(SecurityApplication.getAppContext(), entry.getPackageName());

            if (isInstalled) {
                holder.iconView.setImageDrawable(entry.getIcon());
                holder.nameText.setText(entry.getAppName());
                holder.versionText.setText(entry.getVersionName());
                holder.sizeText.setText(formatSize(entry.getSize()));
                holder.uninstallIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_app_stoped_select));
            } else {
                holder.iconView.setImageDrawable(null);
                holder.nameText.setText(null);
                holder.versionText.setText(null);
                holder.sizeText.setText(null);
            }

            // A new listener is made on each bind and captures this row's entry, so a recycled row
            // opens the app it now shows.
            holder.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "package:" URI is the form the application details settings action
                    // expects.
                    Uri packageUri = Uri.parse("package:" + entry.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                    startActivity(intent);
                }
            };

            convertView.setOnClickListener(holder.clickListener);

            convertView.setBackgroundColor(0xfff5f7fa);

            return convertView;
        }

        class StopedAppViewHolder {
            public ImageView iconView;
            public TextView nameText;
            public TextView versionText;
            public TextView sizeText;
            public ImageView uninstallIcon;
            public View.OnClickListener clickListener;
        }
    }

    /**
     * Orders entries by label, ignoring case; the private constructor limits creation to this
     * activity.
     */
    static final class StopedAppNameComparator implements Comparator<AppEntry> {

        private StopedAppNameComparator() {
        }

        @Override
        public int compare(AppEntry o1, AppEntry o2) {
            return compareLabels(o1, o2);
        }

        public int compareLabels(AppEntry o1, AppEntry o2) {
            return o1.getAppName().compareToIgnoreCase(o2.getAppName());
        }
    }

    /**
     * 求所有APP的总大小
     * @return 总大小（字节）
     */
    public long getTotalSize() {
        // Sums every entry's size, so apps whose size callback has not arrived yet add 0; an empty
        // list gives 0.
        long totalSize = 0;
        if (stopedApps.size() != 0) {
            for (int i = 0; i < stopedApps.size(); i++) {
                totalSize += stopedApps.get(i).getSize();
            }
        }
        return totalSize;
    }

}
