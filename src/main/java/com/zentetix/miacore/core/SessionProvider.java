package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.HashMap;

/**
 * Provides session data for the application.
 */
public class SessionProvider
{
    /**
     * Call to retrieve information about a session. The current session may
     * not exist yet.
     *
     * @param context
     */
    public static HashMap<String, String> sessionManager(Context context)
    {
        // A null context yields an empty map rather than null, so callers can call get() on the
        // result without a check. Unlike the logged-out map built below, this empty map has no
        // "activity" entry.
        return context == null ? new HashMap<String, String>() : prepareHashMap(context);
    }

    /**
     * Call to log a user out from the multicommerce service and remove all session data.
     *
     * @param context
     */
    public static void logout(Context context)
    {
        /* Delete the data inside our shared prefs. */
        UserData.getInstance(context).deleteUserData();

        /* Remove user login information. */
        MIAUserSessionManager.getInstance(context).logout();

        /* Remove any cart items that may have existed. */
        MIAShopAPICall.regenerateCurrentCart(null, null);
    }

    /**
     * If a session exists this will fetch a token for that session.
     *
     * @param context
     */
    public static String getSessionToken(Context context)
    {
        /* Store the token in here if it exists. */
        String session_token;

        /* Try to fetch it. */
        HashMap<String,String> loginMap = sessionManager(context);

        /* Set the token. */
        session_token = loginMap != null && loginMap.get(UserData.KEY_TOKEN) != null &&
                        loginMap.get(UserData.KEY_TOKEN).length() > 0 ? loginMap.get(UserData.KEY_TOKEN) : "";

        /* Return the token. */
        return session_token;
    }

    /**
     * Check to see if the current session has a token that indicates that the user has
     * logged in.
     *
     * @param context
     */
    public static boolean haveLoginToken(Context context)
    {
        /* Fetch the session token. */
        String session_token = getSessionToken(context);

        /* Return if the token exists. */
        return session_token != null && session_token.length() > 0 && !session_token.equalsIgnoreCase("");
    }

    /**
     * Fetch all of the available data and make it into a big hash map for return.
     */
    private static HashMap<String, String> prepareHashMap(Context context)
    {
        /* Build the HashMap. */
        HashMap<String, String> map = UserData.getInstance(context).getAllUserData();

        // The "activity" entry is added only when the stored user data is missing or empty. A
        // non-empty map is returned as stored, without this key.
        if (map == null || map.size() == 0)
        {
            if (map == null)
            {
                map = new HashMap<String, String>();
            }

            /* Add in the login controller so that it shows up when we're logged out. */
            map.put("activity", Factory.of(Controller.class).getControllerClass("loginviewcontroller").getSimpleName() );
        }

        // Never null here, because a null result from getAllUserData is replaced above.
        return map;
    }
}
