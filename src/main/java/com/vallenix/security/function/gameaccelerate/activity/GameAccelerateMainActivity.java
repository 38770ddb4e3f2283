/*
 * Hosts the game-acceleration main screen by swapping a GameMainFragment and a GameAddFragment in
 * fl_content. Each fragment is looked up by tag and reused if present, otherwise created through
 * AccelerateHelper. Both fragments report back through GameMainCallback. A long press on a game
 * opens a popup with remove and uninstall: remove goes to the main fragment, uninstall opens a
 * confirmation dialog. Launch extras decide whether a newly created main fragment gets a title
 * showing the cleaned percentage.
 */
package com.vallenix.security.function.gameaccelerate.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.vallenix.security.R;
import com.vallenix.security.activity.BaseActivity;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.gameaccelerate.view.GrayImageView;

import unnamed.AccelerateHelper;
import unnamed.ConfirmDialogFragment;
import unnamed.DisplayUtils;
import unnamed.GameAddFragment;
import unnamed.GameMainCallback;
import unnamed.GameMainFragment;
import unnamed.Logger;
import unnamed.StatisticsHelper;
import unnamed.ViewUtils;

public class GameAccelerateMainActivity extends BaseActivity implements View.OnClickListener, GameMainCallback {
    private AccelerateHelper accelerateHelper;
    /**
     * Read from the launch extras, and only used when a new main fragment is created.
     */
    private boolean hasCleaned;
    private int cleanPercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_accelerate_main);
        initData();
        showMainFragment(false);
        StatisticsHelper.report("c000_game_speed_show");
    }

    /**
     * Without extras, cleanPercent stays at its field default of 0. For example, extras with
     * extra_hasCleaned true and extra_clean_percent 35 give the title argument "35%".
     */
    private void initData() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            hasCleaned = args.getBoolean("extra_hasCleaned", false);
            cleanPercent = args.getInt("extra_clean_percent", 0);
        } else {
            hasCleaned = false;
        }
        // A fresh helper is made per activity: its game list is loaded first, then it is given the
        // package manager.
        accelerateHelper = new AccelerateHelper();
        accelerateHelper.loadGames();
        accelerateHelper.setPackageManager(getPackageManager());
    }

    @Override
    public void onAddAppBtnClicked(View view) {
        StatisticsHelper.report("c000_game_add");
        showAddFragment();
    }

    /**
     * isAnim is false for the first show in onCreate, so the screen appears without sliding, and
     * true when returning from the add screen. A fragment found by tag, for example after
     * recreation, is reused as is, so its callback and title are not set again here.
     */
    private void showMainFragment(boolean isAnim) {
        Fragment mainFragment = getFragmentManager().findFragmentByTag("tag_fragment_main");
        GameMainFragment mainF;
        if (mainFragment != null && mainFragment instanceof GameMainFragment) {
            mainF = (GameMainFragment) mainFragment;
            Logger.log("yyyy", "use  GameMainFragment");
        } else {
            mainF = (GameMainFragment) AccelerateHelper.createFragment(1);
            mainF.setCallback(this);
            if (hasCleaned) {
                mainF.setTitle(getResources().getString(R.string.game_accelerate_title, cleanPercent+"%"));
            }
            Logger.log("yyyy", "new  GameMainFragment");
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (isAnim) {
            transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
        }
        // replace removes whatever fragment currently sits in fl_content, such as the add
        // fragment, before adding the main one under its tag.
        transaction.replace(R.id.fl_content, mainF, "tag_fragment_main");
        transaction.commit();
    }

    /**
     * Same reuse-or-create pattern as showMainFragment, with type 2 and the slide_in/slide_out
     * animations applied every time.
     */
    private void showAddFragment() {
        Fragment addFrg = getFragmentManager().findFragmentByTag("tag_fragment_select");
        GameAddFragment addFragment;
        if (addFrg != null && addFrg instanceof GameAddFragment) {
            addFragment = (GameAddFragment) addFrg;
            Logger.log("yyyy", "use  GameAddFragment");
        } else {
            addFragment = (GameAddFragment) AccelerateHelper.createFragment(2);
            addFragment.setCallback(this);
            Logger.log("yyyy", "new  GameAddFragment");
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_in, R.animator.slide_out);
        transaction.replace(R.id.fl_content, addFragment, "tag_fragment_select");
        transaction.commit();
    }

    /**
     * The item's tag is read as its package name. With no tag, or no launch intent for the
     * package, nothing is started.
     */
    @Override
    public void onGameItemClicked(View view) {
        Object tag = view.getTag();
        String packageName = null;
        if (tag != null) {
            packageName = (String) tag;
        }
        if (packageName != null) {
            // An uninstalled package, or one with no launcher entry, has no launch intent.
            Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                startActivity(launch);
            }
        }
    }

    @Override
    public void onBackToMain() {
        showMainFragment(true);
    }

    /**
     * While the add fragment is showing, Back returns to the main fragment with animation instead
     * of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fl_content);
        if (fragment != null && fragment instanceof GameAddFragment) {
            showMainFragment(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both popup buttons carry the item's package-name tag and share one listener, which dismisses
     * the popup after either action.
     */
    @Override
    public void onGameItemLongClicked(View view) {
        StatisticsHelper.report("c000_game_edit_show");
        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_game_popup_menu, null, false);
        PopupWindow popupWindow = AccelerateHelper.createPopup(view, contentView);
        ImageView removeButton = (ImageView) ViewUtils.findView(contentView, R.id.tv_remove);
        ImageView uninstallButton = (ImageView) ViewUtils.findView(contentView, R.id.tv_uninstall);
        removeButton.setTag(view.getTag());
        uninstallButton.setTag(view.getTag());
        PopupActionListener listener = new PopupActionListener(popupWindow, getFragmentManager());
        removeButton.setOnClickListener(listener);
        uninstallButton.setOnClickListener(listener);
        // Default offsets place the menu near the item's top-right. For example, with a width of
        // 200 px and 10 dp = 30 px at density 3, xOff is 170.
        int xOff = view.getWidth() - DisplayUtils.dpToPx(10.0F, this);
        int yOff = -view.getHeight() + DisplayUtils.dpToPx(10.0F, this);
        // If the item is not a ViewGroup, or it has no first child, the exception is caught and
        // the default offsets are kept.
        try {
            // Anchor the menu to the item's first child when the item is a view group
            ViewGroup viewGroup = (ViewGroup) view;
            View v = viewGroup.getChildAt(0);
            // For example, a child at x=20 and width 100 with 3 dp = 9 px gives xOff 111. With a
            // group height of 300, child y of 40 and 13 dp = 39 px, yOff is -299, which lifts the
            // menu up over the item.
            xOff = (int) (v.getX() + v.getWidth() - DisplayUtils.dpToPx(3.0F, this));
            yOff = -(int) (viewGroup.getHeight() - v.getY() + DisplayUtils.dpToPx(13.0F, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The logo stays grayed while the popup is open, and the dismiss listener restores it.
        // Items without a logo view skip both steps.
        final GrayImageView logo = (GrayImageView) ViewUtils.findView(view, R.id.iv_app_logo);
        if (logo != null) {
            logo.setGrayEnabled(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    logo.setGrayEnabled(false);
                }
            });
        }
        popupWindow.showAsDropDown(view, xOff, yOff);
    }

    @Override
    public void onShortcutClicked() {
        StatisticsHelper.report("c000_shortcut_build");
        // The shortcut intent is built with the application context and broadcast from here.
        sendBroadcast(AccelerateHelper.createShortcutIntent(SecurityApplication.getAppContext()));
    }

    @Override
    public void onCloseClicked() {
        onBackPressed();
    }

    /**
     * Handles the back, shortcut and uninstall ids. The popup's buttons use PopupActionListener
     * instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back: {
                onBackPressed();
                break;
            }
            case R.id.tv_short_cut: {
                onShortcutClicked();
                break;
            }
            case R.id.tv_uninstall: {
                uninstallGame(v);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The view's tag is taken as the package name to pass to the helper.
     */
    private void uninstallGame(View v) {
        StatisticsHelper.report("c000_game_edit_uninstall");
        String pkg = (String) v.getTag();
        AccelerateHelper.uninstallApp(v.getContext(), pkg);
    }

    /**
     * Static, so it holds only the popup and a fragment manager rather than the activity. Every
     * click, including unknown ids, ends by dismissing the popup.
     */
    static final class PopupActionListener implements View.OnClickListener {
        private PopupWindow popupWindow;
        private FragmentManager fragmentManager;

        public PopupActionListener(PopupWindow popupWindow, FragmentManager fragmentManager) {
            this.popupWindow = popupWindow;
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_remove: {
                    removeGame(v);
                    break;
                }
                case R.id.tv_uninstall: {
                    showConfirmDialog(v);
                    break;
                }
                default: {
                    break;
                }
            }
            popupWindow.dismiss();
        }

        private void showConfirmDialog(View v) {
            ConfirmDialogFragment frg = ConfirmDialogFragment.newInstance(getGameTag(v));
            frg.show(fragmentManager, "ConfirmDialogFragment");
        }

        /**
         * The removal is applied only when fl_content currently holds the main fragment; otherwise
         * the click does nothing beyond closing the popup.
         */
        private void removeGame(View v) {
            String gameTag = getGameTag(v);
            Fragment mainFrg = fragmentManager.findFragmentById(R.id.fl_content);
            if (mainFrg != null && mainFrg instanceof GameMainFragment) {
                GameMainFragment fragment = (GameMainFragment) mainFrg;
                fragment.removeGame(gameTag);
            }
        }

        /**
         * Returns null when the view has no tag.
         */
        private String getGameTag(View v) {
            Object tag = v.getTag();
            String pkg = null;
            if (tag != null) {
                pkg = (String) tag;
            }
            return pkg;
        }
    }
}
