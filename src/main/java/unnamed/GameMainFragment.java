/*
 * Shows the stored games as a tappable list and lets them be removed. onCreateView loads the games
 * through its own AccelerateHelper and builds one row per package, tagging each row with its
 * package. Taps and long taps go to the GameMainCallback, the back and shortcut buttons go to the
 * hosting activity, and add goes to the callback. setTitle must be called before the view is
 * created, and setCallback before anything is tapped. removeGame updates both the stored list and
 * the row found by its tag.
 */
package unnamed;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenix.security.R;

/**
 * The chosen games. Each item's tag is its package and its first child the app's logo.
 */
public class GameMainFragment extends Fragment {
    private GameMainCallback callback;
    private String title;
    private final AccelerateHelper helper = new AccelerateHelper();
    private LinearLayout gameList;

    public void setCallback(GameMainCallback callback) {
        this.callback = callback;
    }

    /** Shown instead of the default title. */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_game_main, container, false);
        if (title != null) {
            ((TextView) ViewUtils.findView(root, R.id.tv_title)).setText(title);
        }
        // The host activity must implement View.OnClickListener; it receives the back and shortcut
        // clicks directly.
        View.OnClickListener activity = (View.OnClickListener) getActivity();
        ViewUtils.findView(root, R.id.ib_back).setOnClickListener(activity);
        ViewUtils.findView(root, R.id.tv_short_cut).setOnClickListener(activity);
        ViewUtils.findView(root, R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAddAppBtnClicked(v);
            }
        });
        gameList = (LinearLayout) ViewUtils.findView(root, R.id.ll_games);
        PackageManager pm = getActivity().getPackageManager();
        helper.loadGames();
        helper.setPackageManager(pm);
        for (String pkg : helper.getGames()) {
            View item = inflater.inflate(R.layout.item_game, gameList, false);
            item.setTag(pkg);
            // A package that is no longer installed keeps the layout's default logo, and its label
            // falls back to the package name.
            try {
                ((ImageView) ViewUtils.findView(item, R.id.iv_app_logo))
                        .setImageDrawable(pm.getApplicationInfo(pkg, 0).loadIcon(pm));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ((TextView) ViewUtils.findView(item, R.id.tv_game_name)).setText(AppUtils.getAppLabel(getActivity(), pkg));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onGameItemClicked(v);
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.onGameItemLongClicked(v);
                    // Returning true consumes the long press so no plain click follows.
                    return true;
                }
            });
            gameList.addView(item);
        }
        return root;
    }

    /** Drops the game from the stored list and from the page. */
    public void removeGame(String packageName) {
        helper.removeGame(packageName);
        // Rows are found by their package tag; a missing row is ignored while the stored list is
        // still updated.
        View item = gameList.findViewWithTag(packageName);
        if (item != null) {
            gameList.removeView(item);
        }
    }
}
