/*
 * Lists launchable apps that are not already games so one can be added. onCreateView loads the
 * stored games, registers this fragment as the AccelerateHelper's listener and attaches the helper
 * to the activity. The helper later reports the apps through onAppsLoaded, which fills the list.
 * Tapping an app adds it as a game and asks the callback to close; the back icon asks it to return
 * to the main page. setCallback must be called before either is tapped.
 */
package unnamed;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenix.security.R;

import java.util.List;

/**
 * The launchable apps that are no games yet; a tap adds one and returns to the game list.
 */
public class GameAddFragment extends Fragment implements AccelerateListener {
    private GameMainCallback callback;
    private final AccelerateHelper helper = new AccelerateHelper();
    private LinearLayout appList;

    public void setCallback(GameMainCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_game_add, container, false);
        ViewUtils.findView(root, R.id.iv_add_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBackToMain();
            }
        });
        appList = (LinearLayout) ViewUtils.findView(root, R.id.ll_apps);
        // onAppsLoaded relies on the games loaded here to skip apps already added.
        helper.loadGames();
        helper.setListener(this);
        helper.attach(getActivity());
        return root;
    }

    @Override
    public void onAppsLoaded(List<ResolveInfo> apps) {
        // Apps can arrive after the fragment has left its activity; then nothing is built.
        if (getActivity() == null) {
            return;
        }
        PackageManager pm = getActivity().getPackageManager();
        List<String> games = helper.getGames();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ResolveInfo app : apps) {
            final String pkg = app.activityInfo.packageName;
            // Packages already stored as games are left out of the list.
            if (games.contains(pkg)) {
                continue;
            }
            View item = inflater.inflate(R.layout.item_game, appList, false);
            item.setTag(pkg);
            ((ImageView) ViewUtils.findView(item, R.id.iv_app_logo)).setImageDrawable(app.loadIcon(pm));
            ((TextView) ViewUtils.findView(item, R.id.tv_game_name)).setText(app.loadLabel(pm));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helper.addGame(pkg);
                    callback.onCloseClicked();
                }
            });
            appList.addView(item);
        }
    }
}
