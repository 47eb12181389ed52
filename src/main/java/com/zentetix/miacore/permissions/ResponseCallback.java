package com.zentetix.miacore.permissions;

import java.util.ArrayList;

/**
 * Receives the outcome of a PermissionManager request.
 */
public interface ResponseCallback {

    /**
     * @param groupsRequested the groups that had to be asked of the user (none when every
     *                        permission was already granted)
     * @param granted         the permissions granted, before or by this request
     * @param denied          the permissions denied by this request
     */
    void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied);
}
