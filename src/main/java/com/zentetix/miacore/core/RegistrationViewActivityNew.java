package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The registration screen. The screen itself comes with the login issue.
 */
public class RegistrationViewActivityNew extends Activity {
}
