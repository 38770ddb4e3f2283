/*
 * Lists running system and updated-system apps that have a launcher entry and pass a package-name
 * filter, with icon, label, version and size, and a summary showing the count and total size. Each
 * resume reloads installedApps from the package manager, sorts it by label, requests sizes
 * asynchronously and refreshes the summary. Size changes and removals post refreshRunnable to
 * redraw the screen. lastApps keeps the list from the previous resume, and packages that have left
 * installedApps since then are reported as stop events. The top button opens
 * StopedAppListActivity.
 */
package com.vallenix.security.function.systemappuninstall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 系统自带APP列表
 *
 */
public class SystemAppListActivity extends BaseActivity {

    private Context appContext;
    private ImageButton backButton;
    private ImageButton stopAppButton;
    private TextView appsNumberText;
    private TextView appsSizeText;
    private ListView appsListView;
    /**
     * Created on the first updateAppList and then reused; later resumes only notify it.
     */
    private SystemAppAdapter adapter = null;
    /**
     * Created lazily and then changed in place on each resume; the adapter reads it directly.
     */
    private List<AppEntry> installedApps = null;
    /**
     * Null until the first updateAppList seeds it with that first list, so nothing is reported on
     * the first resume.
     */
    private List<AppEntry> lastApps = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_app_list);
        appContext = getApplicationContext();
        initViews();
        // The listeners need the views that initViews has just found.
        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateAppList();
        // The summary is drawn at once, while new entries may still show size 0; size callbacks
        // correct it through refreshRunnable.
        updateSummary();

        // The departure check runs only when the count has changed; each package in the old list
        // but not the new one is reported once.
        if (lastApps.size() != installedApps.size()) {

            List<String> stringLastApps = toPackageNames(lastApps);
            List<String> stringInstalledApps = toPackageNames(installedApps);

            for (String pkg : stringLastApps) {
                if (!stringInstalledApps.contains(pkg)) {

                    StatEvent event = StatEvent.create();
                    event.name = "a000_tools_stop_app";
                    event.value = pkg;
                    StatReporter.report(event);
                }
            }

            // The baseline is updated in place so the next resume compares against today's list.
            lastApps.clear();
            lastApps.addAll(installedApps);
        }
    }

    private List<String> toPackageNames(List<AppEntry> apps) {
        List<String> ret = new ArrayList<>();
        for (AppEntry a : apps) {
            ret.add(a.getPackageName());
        }
        return ret;
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.img_back);
        stopAppButton = (ImageButton) findViewById(R.id.img_stop_app);
        appsNumberText = (TextView) findViewById(R.id.apps_number);
        appsSizeText = (TextView) findViewById(R.id.apps_size);
        appsListView = (ListView) findViewById(R.id.apps_list);
    }

    private void updateAppList() {
        loadInstalledApps();
        Collections.sort(installedApps, new SystemAppNameComparator());
        if (lastApps == null) {
            lastApps = new ArrayList<>(installedApps);
        }
        if (adapter == null) {
            adapter = new SystemAppAdapter();
            appsListView.setAdapter(adapter);
        }
    }

    /**
     * Walks the system and updated-system packages. A running package that passes the launcher and
     * name filters is reused or appended and has its size requested. A stopped package is removed
     * and a refresh is queued. A running package that fails the filters is neither added nor
     * removed.
     */
    private void loadInstalledApps() {
        if (installedApps == null) {
            installedApps = new ArrayList<AppEntry>();
        }

        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (final PackageInfo packageInfo : packages) {

            if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {

                String packageName = packageInfo.applicationInfo.packageName;

                if (!TextUtils.isEmpty(packageName)) {
                    AppEntry entry = null;

                    // A linear match by package name keeps one entry per package across resumes.
                    for (AppEntry a : installedApps) {
                        if (a.getPackageName().equals(packageName)) {
                            entry = a;
                            break;
                        }
                    }

                    if (!AppUtils.isAppStopped(appContext, packageName)) {

                        String launcherActivity = findLauncherActivity(appContext, packageName);
                        // A package needs a launcher activity, must not contain any of the listed
                        // substrings, and must not equal any of the listed names. For example, any
                        // package whose name contains "gallery" is dropped whatever its prefix;
                        // the exact-name checks are case-sensitive.
                        if (launcherActivity != null && !packageName.contains("camera") && !packageName.contains("calendar")
                                && !packageName.contains("service") && !packageName.contains("gallery") && !packageName.contains("wifi")
                                && !packageName.contains("providers") && !packageName.contains("installer") && !packageName.contains("launcher")
                                && !packageName.equals("com.android.Bluetooth") && !packageName.equals("com.android.contacts")
                                && !packageName.equals("com.android.dialer") && !packageName.equals("com.android.dreams.basic")
                                && !packageName.equals("com.android.htmlviewer") && !packageName.equals("com.android.incallui")
                                && !packageName.equals("com.android.mms") && !packageName.equals("com.android.phont")
                                && !packageName.equals("com.android.settings") && !packageName.equals("com.android.smspush")
                                && !packageName.equals("com.android.systemui") && !packageName.equals("com.fingerprints.serviceext")
                                && !packageName.equals("com.svox.pico") && !packageName.equals("com.google.android.gms")
                                && !packageName.equals("com.google.android.gsf.login") && !packageName.equals("com.google.android.gsf")) {

                            Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
                            String label = AppUtils.getAppLabel(appContext, packageName);
                            String version = packageInfo.versionName;

                            if (entry == null) {
                                entry = new AppEntry(packageName, icon, label, version, 0);
                                installedApps.add(entry);
                            }
                            // Listed entries have their size requested again on every resume.
                            loadAppSize(appContext, packageName, entry);
                        }
                    } else {
                        // entry is null if the package was never listed; the remove then changes
                        // nothing, but the refresh is still posted.
                        installedApps.remove(entry);
                        appsListView.removeCallbacks(refreshRunnable);
                        appsListView.postDelayed(refreshRunnable, 100);
                    }
                }
            }
        }
    }

    /**
     * Same reflective size request as the stop list, but a redraw is posted only when the new
     * total differs from the stored size. Example: a stored 15 MB that comes back as 15 MB posts
     * nothing.
     */
    public void loadAppSize(final Context context, final String packageName, final AppEntry entry) {

        try {
            Method getPackageSizeInfo = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(context.getPackageManager(), packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {

                    if (succeeded && pStats != null) {
                        synchronized (AppEntry.class) {
                            if (pStats.cacheSize + pStats.codeSize + pStats.dataSize != entry.getSize()) {
                                entry.setSize(pStats.cacheSize + pStats.codeSize + pStats.dataSize);

                                appsListView.removeCallbacks(refreshRunnable);
                                appsListView.postDelayed(refreshRunnable, 100);
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查包名是否有启动Activity
     * @param context
     * @param packageName
     * @return
     */
    public String findLauncherActivity(final Context context, String packageName) {
        // Stays null when no launcher activity resolves for the package.
        String launcherActivity = null;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        PackageManager pm = context.getPackageManager();
        // The MAIN/LAUNCHER intent is limited to this one package by setPackage.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < list.size(); i++) {
            // iterator() is called anew on each pass, so it always yields the first element; the
            // result is the first resolved activity's class name.
            ResolveInfo ri = list.iterator().next();
            launcherActivity = ri.activityInfo.name;
        }
        return launcherActivity;
    }

    /**
     * 格式化计算单个APP的大小
     * @param size
     * @return
     */
    private String formatSize(long size) {
        // Uses the same unit rules as the stop list. Example: 3,221,225,472 bytes × 100 /
        // 1,073,741,824 = 300 → 3.0GB.
        String sizeStr = null;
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
     * 更新信息栏
     */
    private void updateSummary() {
        // Runs on the UI thread, from onResume and from refreshRunnable posted to the list view.
        String number = String.format(getResources().getString(R.string.system_apps_number), installedApps.size());
        String totalSize = String.format(getResources().getString(R.string.system_apps_size), formatSize(getTotalSize()));
        appsNumberText.setText(number);
        appsSizeText.setText(totalSize);
    }

    /**
     * One shared instance, so removeCallbacks can cancel a pending redraw before a new one is
     * posted.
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
     * 求所有APP的总大小
     * @return 总大小（字节）
     */
    public long getTotalSize() {
        // Entries whose size has not come back yet count as 0; an empty list gives 0.
        long totalSize = 0;
        if (installedApps.size() != 0) {
            for (int i = 0; i < installedApps.size(); i++) {
                totalSize += installedApps.get(i).getSize();
            }
        }
        return totalSize;
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        stopAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is reported after the stop list is started, on every tap.
                Intent intent = new Intent(SystemAppListActivity.this, StopedAppListActivity.class);
                startActivity(intent);

                StatEvent event = StatEvent.create();
                event.name = "c000_tools_restore_center";
                StatReporter.report(event);
            }
        });

    }

    class SystemAppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports 0 before the first load creates the list.
            return installedApps != null ? installedApps.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return installedApps != null ? installedApps.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SystemAppViewHolder holder;

            // A new row inflates its views and caches them in a holder; a recycled row takes the
            // holder from its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.system_app_list_item, parent, false);

                holder = new SystemAppViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_app_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_app_name);
                holder.versionText = (TextView) convertView.findViewById(R.id.item_app_version);
                holder.sizeText = (TextView) convertView.findViewById(R.id.item_app_size);
                holder.uninstallIcon = (ImageView) convertView.findViewById(R.id.item_app_uninstall);
                convertView.setTag(holder);
            } else {
                holder = (SystemAppViewHolder) convertView.getTag();
            }

            final AppEntry entry = installedApps.get(position);
            boolean isInstalled = AppUtils.isInstalled(SecurityApplication.getAppContext(), entry.getPackageName());

            if (isInstalled) {
                holder.iconView.setImageDrawable(entry.getIcon());
                holder.nameText.setText(entry.getAppName());
                holder.versionText.setText(entry.getVersionName());
                holder.sizeText.setText(formatSize(entry.getSize()));
                holder.uninstallIcon.setImageDrawable(getResources().getDrawable(R.drawable.img_app_uninstall));
            }

            // A new listener on each bind captures the current entry; the toast is shown before
            // the details page opens.
            holder.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(SystemAppListActivity.this, R.string.system_apps_uninstall_toast, Toast.LENGTH_SHORT).show();
                    Uri packageUri = Uri.parse("package:" + entry.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                    startActivity(intent);
                }
            };

            convertView.setOnClickListener(holder.clickListener);

            convertView.setBackgroundColor(0xfff5f7fa);

            return convertView;
        }

        class SystemAppViewHolder {
            public ImageView iconView;
            public TextView nameText;
            public TextView versionText;
            public TextView sizeText;
            public ImageView uninstallIcon;
            public View.OnClickListener clickListener;
        }
    }

    /**
     * Sorts by label, ignoring case; only this activity can create it.
     */
    static final class SystemAppNameComparator implements Comparator<AppEntry> {

        private SystemAppNameComparator() {
        }

        @Override
        public int compare(AppEntry o1, AppEntry o2) {
            return compareLabels(o1, o2);
        }

        public int compareLabels(AppEntry o1, AppEntry o2) {
            return o1.getAppName().compareToIgnoreCase(o2.getAppName());
        }

    }
}
