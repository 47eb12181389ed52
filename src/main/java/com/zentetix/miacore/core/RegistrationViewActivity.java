package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The earlier registration screen, named only where screens are told apart (ActivityUtils); no
 * controller opens it.
 */
public class RegistrationViewActivity extends Activity {
}
