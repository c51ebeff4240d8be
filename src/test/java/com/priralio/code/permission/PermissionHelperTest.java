/*
 * Checks PermissionHelper's request and result flow with the test itself as both the request
 * source and the result callback, each outcome logged into results as "success" or "fail" plus the
 * tag. Each scenario registers an activity and the callback, then calls requestPermissions and
 * feeds answers through requestPermissionsResult. PermissionHelper is a singleton, so each test
 * registers its own activity and callback before requesting.
 */
package com.priralio.code.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest implements IPermissionRequest, PermissionResultCallBack {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final List<String> results = new ArrayList<>();
    private final PermissionHelper helper = PermissionHelper.getInstance();

    /**
     * Must match the code passed to requestPermissionsResult and is asserted on the recorded
     * request.
     */
    public int getPermissionsRequestCode() { return 20001; }
    public String[] getPermissions() { return PERMISSIONS; }
    public void requestPermissionsSuccess(String tag) { results.add("success " + tag); }

    public void requestPermissionsFail(String tag) {
        results.add("fail " + tag);
        helper.requestPermissions(tag); // as HomeActivity does: must not recurse
    }

    @Test
    public void deniedThenGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        helper.registPermissionRequestListener(activity, this);
        helper.registResultCallback(this);

        helper.requestPermissions("Home");
        // The shadow activity records the last permission request; non-null proves the helper
        // asked the activity.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(20001, request.requestCode);
        // Nothing is reported until the result arrives.
        assertEquals(0, results.size());

        // Camera granted and audio denied: one denial is enough to report a single failure.
        helper.requestPermissionsResult(20001, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The re-request inside requestPermissionsFail adds no second entry here.
        assertEquals(Arrays.asList("fail Home"), results);

        // Once both permissions are granted in the shadow application, a new request reports
        // success straight away, after the earlier failure.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        helper.requestPermissions("Home");
        assertEquals(Arrays.asList("fail Home", "success Home"), results);
    }

    @Test
    public void recreatedWhileAsking() {
        // The controller is kept so the activity can be recreated while a request is up.
        ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        helper.registPermissionRequestListener(home.get(), this);
        helper.registResultCallback(this);
        helper.requestPermissions("Home");
        // Recreated, it asks again while its first request is up; Android answers that at once, empty.
        helper.registPermissionRequestListener(home.recreate().get(), this);
        helper.requestPermissions("Home");
        // An empty answer for the request code must call neither success nor fail.
        helper.requestPermissionsResult(20001, new String[0], new int[0]);
        assertEquals(0, results.size());
    }
}
