/*
 * In its constructor, builds one row per installed package that requests the INTERNET permission
 * and is not excluded, with each switch starting from the stored blocked state. Switch changes
 * stay in the rows' checked flags and reach the listener at once, but they reach
 * DataProtectionSettings only when saveState is called. enableAll and disableAll set all rows and
 * redraw them, and getCheckState sums the rows for a select-all control.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenix.security.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One row per installed app that uses the internet, with a switch that cuts it off mobile data.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {

    public static class AppItem {
        public final String packageName;
        final String label;
        final Drawable icon;
        public boolean checked;

        AppItem(String packageName, String label, Drawable icon, boolean checked) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
            this.checked = checked;
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final CompoundButton toggle;

        Holder(View itemView) {
            super(itemView);
            icon = (ImageView) ViewUtils.findView(itemView, R.id.iv_app_icon);
            label = (TextView) ViewUtils.findView(itemView, R.id.tv_app_label);
            toggle = (CompoundButton) ViewUtils.findView(itemView, R.id.sw_app);
        }
    }

    private final DataProtectionSettings settings;
    private final List<AppItem> apps = new ArrayList<>();
    private AppSwitchListener switchListener;

    public AppListAdapter(Context context, DataProtectionSettings settings) {
        this.settings = settings;
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // A package that requests no permissions has a null array and is skipped before the
            // contains check could run on it.
            if (info.requestedPermissions == null || AppUtils.isExcludedApp(context, info.packageName)
                    || !Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET)) {
                continue;
            }
            // The label and icon are loaded here, once per app on the constructing thread, so all
            // package manager work is done when the adapter is built.
            apps.add(new AppItem(info.packageName, info.applicationInfo.loadLabel(pm).toString(),
                    info.applicationInfo.loadIcon(pm), settings.isAppBlocked(info.packageName)));
        }
    }

    public void setSwitchListener(AppSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    public List<AppItem> getApps() {
        return apps;
    }

    /**
     * @return -1 when no app is switched on, 1 when all are, 0 otherwise
     */
    public int getCheckState() {
        // Example: 3 of 5 checked gives 0, 5 of 5 gives 1, and none gives -1. With an empty list
        // the count is 0, so -1 is returned before the size comparison.
        int checked = 0;
        for (AppItem app : apps) {
            if (app.checked) {
                checked++;
            }
        }
        if (checked == 0) {
            return -1;
        }
        return checked == apps.size() ? 1 : 0;
    }

    public void enableAll() {
        setAll(true);
    }

    public void disableAll() {
        setAll(false);
    }

    private void setAll(boolean checked) {
        for (AppItem app : apps) {
            app.checked = checked;
        }
        // Redraws all rows. The switch listener is not called for these changes, because binding
        // detaches it before setting the switch state.
        notifyDataSetChanged();
    }

    /** Writes the switches into the settings. */
    public void saveState() {
        for (AppItem app : apps) {
            // Writes every row, including those switched off, so unblocking an app is stored as
            // well.
            settings.setAppBlocked(app.packageName, app.checked);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_data_protection_app, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AppItem app = apps.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.label.setText(app.label);
        // Detaching the old listener first stops setChecked from changing the app that this
        // recycled view showed before.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(app.checked);
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The captured item is this row's current app, and the listener is replaced on
                // each bind, so the change always lands on the app the row shows.
                app.checked = isChecked;
                if (switchListener != null) {
                    // Only the new state is passed, not the app; a caller needing the overall
                    // state can get it again from getCheckState.
                    switchListener.onAppSwitchChanged(isChecked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
