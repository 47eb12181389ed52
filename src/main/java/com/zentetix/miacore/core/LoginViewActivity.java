package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The earlier login screen. The screen itself comes with the login issue.
 */
public class LoginViewActivity extends Activity {
}
