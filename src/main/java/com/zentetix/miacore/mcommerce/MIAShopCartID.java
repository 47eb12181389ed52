package com.zentetix.miacore.mcommerce;

/**
 * Names a cart on the shop server: the shop's user id, the cart session id, and the token of the
 * logged-in user, set before checkout.
 */
public class MIAShopCartID {

    private final String userID;

    private final String sessionID;

    private String userToken;

    public MIAShopCartID(String userID, String sessionID) {
        this.userID = userID;
        this.sessionID = sessionID;
    }

    public String getUserID() {
        return userID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}
