package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * Registration through a social login, named only where screens are told apart (ActivityUtils);
 * it never needs a login itself (UIService.isLoginNeeded). No controller opens it.
 */
public class FacebookRegistrationActivity extends Activity {
}
