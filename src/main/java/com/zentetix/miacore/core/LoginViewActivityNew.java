package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The login screen, shown for the "LoginViewController" controller. The screen itself comes
 * with the login issue.
 */
public class LoginViewActivityNew extends Activity {
}
