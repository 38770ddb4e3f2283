/*
 * Runs a two-page flow for choosing games to speed up. AccelerateHelper loads the apps and hands
 * them back through onAppsLoaded, which fills the GameAppListAdapter and hides the spinner.
 * Pressing Next either shows page two, the usage-access prompt, or opens the main page and closes
 * this screen. Pressing the page-two button opens the system usage-access settings, marks the
 * request on the helper, and starts acceleration one second later. onResume then asks the helper
 * whether to hand off to the main page.
 */
package com.vallenix.security.function.gameaccelerate.activity;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenix.security.R;
import com.vallenix.security.activity.BaseActivity;
import com.vallenix.security.application.SecurityApplication;

import java.util.List;

import unnamed.AccelerateHelper;
import unnamed.AccelerateListener;
import unnamed.AppComponent;
import unnamed.GameAppListAdapter;
import unnamed.ItemSpacingDecoration;
import unnamed.StatisticsHelper;
import unnamed.UsageAccessHelper;
import unnamed.ViewUtils;

public class GameAccelerateListActivity extends BaseActivity implements View.OnClickListener, AccelerateListener {
    public static final String TAG = GameAccelerateListActivity.class.getSimpleName();

    private ImageView backButton;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RelativeLayout page1Layout;
    private RelativeLayout page2Layout;
    private TextView nextButton;
    private TextView nextPage2Button;

    private AccelerateHelper accelerateHelper;
    private GameAppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_accelerate_list);
        init();
    }

    private void init() {
        setupHelpers();
        initViews();
    }

    /**
     * The helper is built first because the adapter is given this same instance, so list and
     * helper share its state. Setting this activity as listener is what routes the loaded apps
     * into onAppsLoaded.
     */
    private void setupHelpers() {
        accelerateHelper = new AccelerateHelper();
        accelerateHelper.setListener(this);
        accelerateHelper.attach(this);

        adapter = new GameAppListAdapter(this, accelerateHelper);
    }

    private void initViews() {
        recyclerView = (RecyclerView) ViewUtils.findView(this, R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        progressBar = (ProgressBar) ViewUtils.findView(this, R.id.pb_loading);
        // The adapter has no apps until onAppsLoaded calls setApps, and that is also the only
        // place the progress bar is hidden.
        recyclerView.setAdapter(adapter);

        backButton = (ImageView) ViewUtils.findView(this, R.id.ib_back);
        backButton.setOnClickListener(this);

        nextButton = (TextView) ViewUtils.findView(this, R.id.tv_next);
        nextButton.setOnClickListener(this);

        nextPage2Button = (TextView) ViewUtils.findView(this, R.id.tv_next_page_2);
        nextPage2Button.setOnClickListener(this);

        page1Layout = (RelativeLayout) ViewUtils.findView(this, R.id.rl_page1);
        page2Layout = (RelativeLayout) ViewUtils.findView(this, R.id.rl_page2);

        // The lookups are scoped to page two's title layout, so the header id resolves to the view
        // inside that layout even if other layouts reuse the same ids.
        RelativeLayout titlePage2Layout = (RelativeLayout) ViewUtils.findView(this, R.id.title_page2);
        TextView header = (TextView) ViewUtils.findView(titlePage2Layout, R.id.tv_header_title);
        TextView headerDesc = (TextView) ViewUtils.findView(titlePage2Layout, R.id.tv_header_desc);
        header.setText(R.string.last_step);
        PackageManager packageManager = getPackageManager();
        // The app's own label from the package manager fills the placeholder in the page-two
        // description string.
        String appName = getApplicationInfo().loadLabel(packageManager).toString();
        headerDesc.setText(getResources().getString(R.string.game_last_step_header_desc, appName));
    }

    @Override
    public void onAppsLoaded(List<ResolveInfo> apps) {
        adapter.setApps(apps);
        progressBar.setVisibility(View.GONE);
        StatisticsHelper.report("c000_game_speed_loaded");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back: {
                onBackPressed();
                break;
            }
            case R.id.tv_next: {
                onNextClicked();
                break;
            }
            case R.id.tv_next_page_2: {
                onAuthClicked();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * This runs on every resume, including the return from the usage-access settings. When the
     * helper says to exit, the auth flag is cleared before finishing, so the handoff to the main
     * page happens once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (accelerateHelper.shouldExit()) {
            AccelerateHelper.startMainPage(this);
            accelerateHelper.setAuthRequested(false);
            finish();
        }
    }

    /**
     * Page two is visible only while page one is GONE, so Back first steps back to page one and
     * only closes the activity from page one.
     */
    @Override
    public void onBackPressed() {
        if (page1Layout.getVisibility() == View.GONE) {
            page1Layout.setVisibility(View.VISIBLE);
            page2Layout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void onNextClicked() {
        StatisticsHelper.report("c000_game_speed_next");
        // Show the authorization page only when usage access is still to be handled
        if (!UsageAccessHelper.hasUsageAccess(this)) {
            page1Layout.setVisibility(View.GONE);
            page2Layout.setVisibility(View.VISIBLE);
        } else {
            AccelerateHelper.startMainPage(this);
            finish();
        }

        // This runs in both branches, even after finish() in the else branch, because finish()
        // does not end the method. It also records in prefs that the game list has been chosen.
        accelerateHelper.prepareAccelerate();
        AppComponent.getInstance().getPrefs().putBoolean("is_game_accelerate_list_choosen", true);
    }

    /**
     * The auth flag set here is what onResume's shouldExit check relies on when the user comes
     * back from settings.
     */
    private void onAuthClicked() {
        StatisticsHelper.report("c000_game_auth_next");
        UsageAccessHelper.openUsageAccess(this);
        accelerateHelper.setAuthRequested(true);
        // Acceleration starts 1000 ms after the settings screen is opened, posted through the
        // application. The runnable keeps a reference to this activity until it runs.
        SecurityApplication.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccelerateHelper.startAccelerate(GameAccelerateListActivity.this);
            }
        }, 1000);
    }
}
