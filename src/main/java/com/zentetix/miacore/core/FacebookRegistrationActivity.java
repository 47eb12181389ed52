package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * Registration through a social login; it never needs a login itself (UIService.isLoginNeeded).
 * The screen itself comes with the login issue.
 */
public class FacebookRegistrationActivity extends Activity {
}
