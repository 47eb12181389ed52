/*
 * Checks that PermissionManager requests only the permissions a group still lacks and reports the
 * outcome through ResponseCallback as denied groups, granted permissions and denied permissions. A
 * group whose permissions are all held is answered at once, with no system request. A group with
 * missing permissions issues one request, and the callback only runs once
 * onRequestPermissionsResult passes back that request's code and results.
 */
package com.zentetix.miacore.permissions;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    @Test
    public void asksOnlyForWhatIsMissingAndReportsTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> outcome = new ArrayList<>();
        // Stores the three callback lists in order, turning permission objects into names so they
        // compare with plain strings.
        ResponseCallback record = (groups, granted, denied) -> outcome.addAll(asList(groups, names(granted), names(denied)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionManager.getInstance().buildRequest(activity, new String[]{Manifest.permission_group.CAMERA}, record);
        // Camera is already granted, so the callback runs at once: no denied groups, camera
        // granted, nothing denied.
        assertEquals(asList(emptyList(), asList(Manifest.permission.CAMERA), emptyList()), outcome);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        outcome.clear();
        PermissionManager.getInstance().buildRequest(activity, new String[]{Manifest.permission_group.LOCATION}, record);
        // Neither location permission is held, so a request goes out and the callback stays silent
        // until its result arrives.
        assertTrue(outcome.isEmpty());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE}, request.requestedPermissions);

        // Results match permissions by position: fine location granted, coarse denied.
        PermissionManager.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        // One denied permission is enough for the whole location group to be reported as denied.
        assertEquals(asList(asList(Manifest.permission_group.LOCATION), asList(FINE), asList(COARSE)), outcome);
    }

    private static List<String> names(List<Permission> permissions) {
        return permissions.stream().map(Permission::getName).collect(Collectors.toList());
    }
}
