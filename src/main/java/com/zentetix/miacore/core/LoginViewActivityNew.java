package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen, shown for the "LoginViewController" controller: a user name and a password,
 * logged in through MIAUserSessionManager. After a login it opens the navigation the splash kept
 * for it, or the More row waiting for it, and closes, uncovering the screen under it. Back leaves
 * it unless the intent's backDisabled is "YES"; with closePreviousActivityOnBackPressed "true"
 * back returns to the activity under the login (UIService.getActivityUnderLogin), closing the
 * screen that was opened over that activity and needed the login.
 */
public class LoginViewActivityNew extends ZenteTixActivity {

    private EditText username;
    private EditText password;
    private TextView message;
    private Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        View form = setContentView(R.layout.login_view, R.id.login_form);
        username = (EditText) form.findViewById(R.id.login_username);
        password = (EditText) form.findViewById(R.id.login_password);
        message = (TextView) form.findViewById(R.id.login_message);
        loginButton = (Button) form.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        hideProgressDialog();
    }

    private void login() {
        String name = username.getText().toString().trim();
        String secret = password.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) {
            message.setText(R.string.login_fields_empty);
            return;
        }
        JSONObject fields = new JSONObject();
        try {
            fields.put("username", name);
            fields.put("password", secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setText("");
        loginButton.setEnabled(false);
        MIAUserSessionManager.getInstance(this).login(fields, new Response() {
            @Override
            public void onSuccess(Object values) {
                onLoggedIn();
            }

            @Override
            public void onError(Object error) {
                message.setText(String.valueOf(error));
                loginButton.setEnabled(true);
            }
        });
    }

    /**
     * Goes where the login was for, then closes.
     */
    @SuppressWarnings("unchecked")
    private void onLoggedIn() {
        ObjectStore store = new ObjectStore(this);
        MIAMoreActivity more = MIAMoreActivity.getMIAMoreActivity();
        if (store.contains("storedNavigationClassForPostLogin")) {
            // The login at start-up: the splash kept the main navigation and its extras.
            Intent navigation = new Intent().setClassName(this, store.get("storedNavigationClassForPostLogin", String.class));
            Utils.copyBundleValues(store.get("storedNavigationBundleForPostLogin", HashMap.class), navigation);
            Utils.removeStoredData(this);
            startActivity(navigation);
        } else if (more != null) {
            // Opens the More row that asked for the login, if one is waiting.
            more.resolveMoreIntentTo();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (Utils.parseObjectToString(Utils.getBundleValue(getIntent(), "backDisabled")).equalsIgnoreCase("YES")) {
            return;
        }
        Activity under = UIService.getActivityUnderLogin();
        if (Utils.parseObjectToString(Utils.getBundleValue(getIntent(), "closePreviousActivityOnBackPressed")).equalsIgnoreCase("true")
                && under != null && !under.isFinishing()) {
            Intent back = new Intent(this, under.getClass());
            back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Utils.copyBundleValue("rawLaunch", true, back);
            startActivity(back);
        }
        super.onBackPressed();
    }
}
