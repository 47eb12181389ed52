package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The earlier login screen, named only where screens are told apart (ActivityUtils); no
 * controller opens it.
 */
public class LoginViewActivity extends Activity {
}
