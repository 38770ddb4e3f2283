/*
 * RecyclerView adapter for launchable apps, with a check on each row. setApps replaces the list
 * and seeds each package's check in the AccelerateHelper from whether the system marks the app as
 * a game. Rows then read their state from the helper and write each toggle back to it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.function.gameaccelerate.view.CheckView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launchable apps, each with a check; the apps the system marks as games start checked. The
 * checks are kept in the AccelerateHelper.
 */
public class GameAppListAdapter extends RecyclerView.Adapter<GameAppListAdapter.Holder> {
    /**
     * Looks up the row's views once so binding only sets their content.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final CheckView check;

        Holder(View itemView) {
            super(itemView);
            icon = (ImageView) ViewUtils.findView(itemView, R.id.iv_app_icon);
            label = (TextView) ViewUtils.findView(itemView, R.id.tv_app_label);
            check = (CheckView) ViewUtils.findView(itemView, R.id.cv_check);
        }
    }

    private final PackageManager packageManager;
    private final AccelerateHelper helper;
    private final List<ResolveInfo> apps = new ArrayList<>();

    public GameAppListAdapter(Context context, AccelerateHelper helper) {
        this.packageManager = context.getPackageManager();
        this.helper = helper;
    }

    public void setApps(List<ResolveInfo> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        // Each call overwrites earlier checks with the game flag, so user toggles for listed
        // packages are reset.
        for (ResolveInfo app : apps) {
            helper.setChecked(app.activityInfo.packageName, isGame(app.activityInfo.applicationInfo));
        }
        notifyDataSetChanged();
    }

    private static boolean isGame(ApplicationInfo info) {
        // From API 26 the manifest category can mark a game; otherwise, or when the category
        // differs, the older FLAG_IS_GAME flag decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && info.category == ApplicationInfo.CATEGORY_GAME) {
            return true;
        }
        return (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_app, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final String pkg = apps.get(position).activityInfo.packageName;
        holder.icon.setImageDrawable(apps.get(position).loadIcon(packageManager));
        holder.label.setText(apps.get(position).loadLabel(packageManager));
        // State comes from the helper, not the view, so a recycled row shows the right check for
        // its new package.
        holder.check.setChecked(helper.isChecked(pkg));
        // A fresh listener on each bind ties toggles to this row's current package.
        holder.check.setChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                helper.setChecked(pkg, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
