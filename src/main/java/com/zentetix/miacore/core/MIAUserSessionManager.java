package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.miacore.R;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Response;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The user's login to the multi-commerce (shop) service, kept in the app's private preferences
 * apart from {@link UserData}; logout forgets it. Logs in and signs up through the API service
 * (the LOGIN and REGISTER routes of the settings), keeping the session in {@link UserData}.
 */
public class MIAUserSessionManager {

    private static final String NAME = "mia_user_session";

    private static MIAUserSessionManager instance;

    private final Context context;

    private final SharedPreferences preferences;

    private MIAUserSessionManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized MIAUserSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new MIAUserSessionManager(context);
        }
        return instance;
    }

    /**
     * Logs in with the fields (username and password) through the LOGIN endpoint. On success the
     * server's token and user data are kept in UserData and response gets the reply's body
     * ({"token", "user"}); else it gets the error's message (a String).
     */
    public void login(JSONObject fields, Response response) {
        startSession(Endpoint.LOGIN, fields, response);
    }

    /**
     * Signs up with the fields (username, password and what else the user gave) through the
     * REGISTER endpoint; the new user is logged in as by {@link #login}.
     */
    public void register(JSONObject fields, Response response) {
        startSession(Endpoint.REGISTER, fields, response);
    }

    public void logout() {
        preferences.edit().clear().apply();
    }

    private void startSession(Endpoint endpoint, JSONObject fields, final Response response) {
        MIAApiService service = MIAApiService.getService();
        if (service == null) {
            response.onError(context.getString(R.string.login_no_answer));
            return;
        }
        service.call(Method.POST, endpoint, null, fields, null, new Response() {
            @Override
            public void onSuccess(Object values) {
                JSONObject body = ((JSONObject) values).optJSONObject("body");
                String token = body != null ? body.optString("token") : "";
                if (token.isEmpty()) {
                    onError(values);
                    return;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                JSONObject user = body.optJSONObject("user");
                if (user != null) {
                    for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.put(key, user.optString(key));
                    }
                }
                data.put(UserData.KEY_TOKEN, token);
                UserData.getInstance(context).storeUserData(data);
                response.onSuccess(body);
            }

            @Override
            public void onError(Object error) {
                // A server's refusal comes as {code, headers, body: {error}}; no answer at all
                // (no connection, no JSON) has no message of its own.
                JSONObject body = error instanceof JSONObject ? ((JSONObject) error).optJSONObject("body") : null;
                String message = body != null ? body.optString("error") : "";
                response.onError(message.isEmpty() ? context.getString(R.string.login_no_answer) : message);
            }
        });
    }
}
