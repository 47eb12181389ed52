package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The registration screen, named only where screens are told apart (ActivityUtils); no
 * controller opens it: sign-up goes through MIAAuthenticationComponent (auth.signup).
 */
public class RegistrationViewActivityNew extends Activity {
}
