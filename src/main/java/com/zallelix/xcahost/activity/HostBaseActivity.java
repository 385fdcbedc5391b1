package com.zallelix.xcahost.activity;

import android.app.Activity;

/**
 * Base class of the host application's activities
 */
public class HostBaseActivity extends Activity {
}
