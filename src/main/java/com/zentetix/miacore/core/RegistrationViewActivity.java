package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The earlier registration screen. The screen itself comes with the login issue.
 */
public class RegistrationViewActivity extends Activity {
}
