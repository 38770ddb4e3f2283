/*
 * The launcher screen records whether this is the first start, connects the three feature entries
 * to their screens, and lays a full-window permission request over the layout when the permission
 * alarm is on but usage access is missing. launchType is set in onCreate before onResume reads it
 * to show the feature guide, so the guide always sees this start's value. The screen registers on
 * the event bus in onCreate and unregisters in onDestroy. While it is registered, a
 * GuidanceCloseEvent makes it close the guide, and the back key also closes the guide before it
 * would leave the screen.
 */
package com.vallenix.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.security.activity.BaseActivity;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.dataprotection.activity.DataProtectionActivity;
import com.vallenix.security.function.gameaccelerate.activity.GameAccelerateListActivity;
import com.vallenix.security.function.gameaccelerate.activity.GameAccelerateMainActivity;
import com.vallenix.security.function.guidance.GuidanceMainContainer;
import com.vallenix.security.function.permissionalarm.view.RequestPermissionView;
import com.vallenix.security.function.systemappuninstall.SystemAppScanActivity;

import unnamed.AppComponent;
import unnamed.GuidanceCloseEvent;
import unnamed.PermissionAlarmManager;
import unnamed.PrefsStore;
import unnamed.RequestPermissionListener;
import unnamed.UsageAccessHelper;
import unnamed.ViewUtils;

/**
 * The launcher screen: the pull-down feature guide and one entry to each feature screen.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /** 1 on the first start after install, else 0. */
    public static int launchType;

    private GuidanceMainContainer guidanceContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PrefsStore prefs = AppComponent.getInstance().getPrefs();
        // The flag is read before it is written, so only a start that finds it absent yields 1.
        // For example, the first start reads false and gets 1, and later starts read true and get
        // 0.
        launchType = prefs.getBoolean("main_launched", false) ? 0 : 1;
        prefs.putBoolean("main_launched", true);

        guidanceContainer = (GuidanceMainContainer) ViewUtils.findView(this, R.id.guidance_container);
        ViewUtils.findView(this, R.id.tv_data_protection).setOnClickListener(this);
        ViewUtils.findView(this, R.id.tv_game_accelerate).setOnClickListener(this);
        ViewUtils.findView(this, R.id.tv_system_apps).setOnClickListener(this);
        // The bus calls onEventMainThread with a GuidanceCloseEvent only between this registration
        // and the unregister in onDestroy.
        SecurityApplication.getEventBus().register(this);

        // The request appears only when both conditions hold: the alarm feature is enabled and
        // usage access has not been granted yet.
        if (PermissionAlarmManager.getInstance().isEnabled() && !UsageAccessHelper.hasUsageAccess(this)) {
            showRequestPermission(prefs);
        }
    }

    private void showRequestPermission(PrefsStore prefs) {
        // The stored count is raised before the view is shown, so the first showing stores and
        // passes 1, the second 2, and so on.
        int showTime = prefs.getInt("request_permission_show_time", 0) + 1;
        prefs.putInt("request_permission_show_time", showTime);
        final RequestPermissionView requestView = new RequestPermissionView(this);
        requestView.setShowTime(showTime);
        requestView.setListener(new RequestPermissionListener() {
            @Override
            public void onOk() {
                UsageAccessHelper.openUsageAccess(MainActivity.this);
            }

            @Override
            public void onCancel() {
            }

            // Removes the overlay from the frame that addContentView put it in, and only then
            // releases the view.
            @Override
            public void onDone() {
                ((ViewGroup) requestView.getParent()).removeView(requestView);
                requestView.onDestroy();
            }
        });
        // The overlay is laid over the existing content at full width and height, so it covers the
        // main layout until onDone removes it.
        addContentView(requestView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so the guide is offered each time the
        // screen comes back to the front.
        guidanceContainer.showGuidance(launchType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SecurityApplication.getEventBus().unregister(this);
    }

    public void onEventMainThread(GuidanceCloseEvent event) {
        // The card removes its guide right after posting, so the reset runs after that. While an
        // animation runs the reset is skipped, so it is tried again until the guide is closed.
        guidanceContainer.post(new Runnable() {
            @Override
            public void run() {
                if (guidanceContainer.dismissGuidance()) {
                    guidanceContainer.postDelayed(this, 100);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When dismissGuidance returns true the press is used up and the activity stays; a false
        // result falls through to the default back handling.
        if (!guidanceContainer.dismissGuidance()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_data_protection:
                startActivity(new Intent(this, DataProtectionActivity.class));
                break;
            case R.id.tv_game_accelerate:
                // The flag defaults to false, so the first visit opens the list to choose games
                // from; once a list has been chosen, the entry opens the game page instead.
                boolean chosen = AppComponent.getInstance().getPrefs()
                        .getBoolean("is_game_accelerate_list_choosen", false);
                startActivity(new Intent(this, chosen ? GameAccelerateMainActivity.class
                        : GameAccelerateListActivity.class));
                break;
            case R.id.tv_system_apps:
                startActivity(new Intent(this, SystemAppScanActivity.class));
                break;
            default:
                break;
        }
    }
}
