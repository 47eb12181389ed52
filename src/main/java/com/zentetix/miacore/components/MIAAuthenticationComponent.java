package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.MIAUserSessionManager;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each pair names an incoming junction and the handler method below with that exact name, so
 * renaming a handler needs the matching string changed too.
 */
@Receptors({
    @Receptor({"req_login_data", "onReqLoginData"}),
    @Receptor({"auth.signup", "onSignup"}),
    @Receptor({"auth.login", "onLogin"}),
    @Receptor({"auth.logout", "onLogout"}),
    @Receptor({"auth.request_status", "onRequestStatus"}),
})
@Signals({
    // Each pair names a junction and the short name passed to fireSignal for it; fireSignal calls
    // below must use the second string.
    @Signal({"login_data", "loginData"}),

    @Signal({"auth.status", "status"}),

    @Signal({"auth.will_login", "willLogin"}),
    @Signal({"auth.did_login", "didLogin"}),
    @Signal({"auth.login_error", "loginError"}),
    @Signal({"auth.login_did_end", "loginDidEnd"}),
    @Signal({"auth.did_login_payload", "didLoginPayload"}),
    @Signal({"auth.login_status_change", "loginStatusChange"}),

    @Signal({"auth.will_logout", "willLogout"}),
    @Signal({"auth.did_logout", "didLogout"}),
    @Signal({"auth.logout_error", "logoutError"}),
    @Signal({"auth.logout_did_end", "logoutDidEnd"}),

    @Signal({"auth.did_signup", "didSignup"}),
    @Signal({"auth.signup_error", "signupError"}),
    @Signal({"auth.will_signup", "willSignup"}),
    @Signal({"auth.signup_did_end", "signupDidEnd"}),
})
public class MIAAuthenticationComponent extends MIABaseComponent {


    //Properties
    private String authentication_channel;


    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retains this fragment across configuration changes, so authentication_channel survives
        // rotation without being read again.
        setRetainInstance(true);

        //Information
        try {
            // A missing "args" object makes this throw, leaving the channel empty; an empty
            // channel matches no branch in onMessageReceived.
            authentication_channel = getComponent().optJSONObject("args").optString("authentication_channel");
        } catch (Exception e) {
            e.printStackTrace();
            authentication_channel = "";
        }

        //Component
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String uid, String event_loop_uid, Object message) {

        // Messages that are not a MessageModel fall back to a fresh, empty model.
        MessageModel messageModel = new MessageModel();

        //Message
        if (message instanceof MessageModel) {
            messageModel = (MessageModel) message;
        }

        //Data request models
        if (messageModel.getTrigger_event().equalsIgnoreCase("dataRequested")) {


            //MIA Default Authentication
            if (authentication_channel.equalsIgnoreCase("mia.default_auth")) {

                //Create the fixed data
                JSONObject data = new JSONObject();
                // Every session token becomes a string field of the payload; a null or empty map
                // still dispatches dataChanged, with an empty object.
                HashMap<String, String> tokens = SessionProvider.sessionManager(getContext());
                if (tokens != null && tokens.size() > 0) {
                    for (Map.Entry<String, String> entry : tokens.entrySet()) {
                        try {
                            data.put(entry.getKey(), entry.getValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                //Build and fire message
                MessageModel dataChanged = new MessageModel(data, null, "dataChanged");
                getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), dataChanged);

            }

        }

        // This component never returns a reply; answers go out as dispatched messages or signals.
        return null;
    }



    /**
     * Receptors
     */

    private void onReqLoginData(Object object) {

        //Everything is stored in the user data
        HashMap<String, String> loginData = UserData.getInstance(getContext()).getAllUserData();
        JSONObject loginDataJSON = JSONUtils.HashMapToJSONObject_StringValued(loginData);

        //Answer the data
        fireSignalRecursivelyThroughParents("loginData", loginDataJSON);


    }

    // The payload is the sign-up's fields (username, password, and name or email if given). The
    // new user is logged in: didSignup gets the server's reply (token and user), then the status
    // changes to 2; a refusal fires signupError with its message. signupDidEnd comes last.
    private void onSignup(Object object) {

        //Will Signup
        fireSignalRecursivelyThroughParents("willSignup", null);

        MIAUserSessionManager.getInstance(getContext()).register(fieldsOf(object), new Response() {
            @Override
            public void onSuccess(Object values) {
                fireSignalRecursivelyThroughParents("didSignup", values);
                fireSignalRecursivelyThroughParents("loginStatusChange", 2);
                fireSignalRecursivelyThroughParents("signupDidEnd", null);
            }

            @Override
            public void onError(Object error) {
                fireSignalRecursivelyThroughParents("signupError", error);
                fireSignalRecursivelyThroughParents("signupDidEnd", null);
            }
        });
    }

    // The payload is the login's fields (username and password). didLogin and didLoginPayload
    // (the server's reply: token and user) come once the session is stored, then the status
    // changes to 2; a refusal fires loginError with its message. loginDidEnd comes last.
    private void onLogin(Object object) {

        //Will Login
        fireSignalRecursivelyThroughParents("willLogin", null);

        MIAUserSessionManager.getInstance(getContext()).login(fieldsOf(object), new Response() {
            @Override
            public void onSuccess(Object values) {
                fireSignalRecursivelyThroughParents("didLogin", null);
                fireSignalRecursivelyThroughParents("didLoginPayload", values);
                fireSignalRecursivelyThroughParents("loginStatusChange", 2);
                fireSignalRecursivelyThroughParents("loginDidEnd", null);
            }

            @Override
            public void onError(Object error) {
                fireSignalRecursivelyThroughParents("loginError", error);
                fireSignalRecursivelyThroughParents("loginDidEnd", null);
            }
        });
    }

    // A receptor's payload as the fields to send: a JSONObject as it is; anything else sends no
    // fields, which the server refuses.
    private static JSONObject fieldsOf(Object object) {
        return object instanceof JSONObject ? (JSONObject) object : new JSONObject();
    }

    // willLogout fires while the session still exists, then the session is cleared, then
    // logoutDidEnd and didLogout, each also repeated in every parent.
    private void onLogout(Object object) {


        //Will Logout
        fireSignalRecursivelyThroughParents("willLogout", null);


        //Delete User Data
        SessionProvider.logout(getContext());


        //Logout Did End
        fireSignalRecursivelyThroughParents("logoutDidEnd", null);


        //Did Logout
        fireSignalRecursivelyThroughParents("didLogout", null);


    }

    // Only two values come out of here: 2 when a login token exists, 0 otherwise.
    private void onRequestStatus(Object object) {

        //Assume a login token exists
        int status = 2;

        //If no login token was found, user is logged out
        if (!SessionProvider.haveLoginToken(getContext())) {
            status = 0;
        }




        //Status Request
        fireSignalRecursivelyThroughParents("status", status);

    }




    // Fires locally, then asks the parent container's "mia.authentication" component to do the
    // same, so the signal climbs until a container is not a child controller.
    private void fireSignalRecursivelyThroughParents(String signal, Object o) {

        //Fire It Locally
        fireSignal(signal, o);


        //Check if has parent and fire the signal there too!
        if (getMiaBaseContainer().isChildController()) {
            MIAAuthenticationComponent parentAuthenticationComponent = (MIAAuthenticationComponent)getMiaBaseContainer().getParent().getComponentByName("mia.authentication");
            parentAuthenticationComponent.fireSignalRecursivelyThroughParents(signal, o);
        }

    }




}
