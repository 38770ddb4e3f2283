package com.vallenix.security.function.applock.activity;

import android.os.Bundle;

import com.vallenix.security.R;
import com.vallenix.security.activity.BaseActivity;

/**
 * The app-lock entry screen that the feature guide opens: its title and what it does. The app-lock
 * feature itself is not part of this source.
 */
public class AppLockPreActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_pre);
    }
}
