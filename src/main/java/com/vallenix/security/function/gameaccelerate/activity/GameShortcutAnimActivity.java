/*
 * Plays the rocket animation when launched from the game shortcut. When the animation reports a
 * finish percentage, the shortcut is re-added with that percent and the activity closes.
 */
package com.vallenix.security.function.gameaccelerate.activity;

import android.os.Bundle;

import com.vallenix.security.R;
import com.vallenix.security.activity.BaseActivity;
import com.vallenix.security.application.SecurityApplication;
import com.vallenix.security.function.gameaccelerate.view.GameRocketAnimView;

import unnamed.AccelerateHelper;
import unnamed.GameAccelerateListener;
import unnamed.StatisticsHelper;
import unnamed.ViewUtils;

public class GameShortcutAnimActivity extends BaseActivity {
    private GameRocketAnimView rocketAnimView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsHelper.report("c000_shortcut_click");
        setContentView(R.layout.activity_game_shotcut_anim);
        rocketAnimView = (GameRocketAnimView) ViewUtils.findView(this, R.id.cus_anim);
        // The listener is registered before show(), so the finish callback is in place before the
        // animation starts.
        rocketAnimView.setListener(new GameAccelerateListener() {
            @Override
            public void onAccelerateFinished(int percent) {
                AccelerateHelper.addShortcut(SecurityApplication.getAppContext(), true, percent);
                GameShortcutAnimActivity.this.finish();
            }
        });
        rocketAnimView.show();
    }
}
