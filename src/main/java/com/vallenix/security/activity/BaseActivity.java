package com.vallenix.security.activity;

import android.app.Activity;

/**
 * Base of the feature screens.
 */
public class BaseActivity extends Activity {
}
