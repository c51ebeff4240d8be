package com.priralio.code.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the registered activity's permissions and reports the answer to the result callback under
 * the tag of the request. An empty answer (the request was cancelled, as Android answers at once a
 * request made while another is still up) is reported as neither, so a callback that asks again on
 * a refusal does not recurse on it.
 */
public class PermissionHelper {

    private Activity activity;
    private IPermissionRequest permissionRequest;
    private PermissionResultCallBack resultCallBack;
    private String requestTag;

    private static final class SingleHolder {
        private static final PermissionHelper instance = new PermissionHelper();
    }

    public static PermissionHelper getInstance() {
        return SingleHolder.instance;
    }

    public void registPermissionRequestListener(Activity activity, IPermissionRequest permissionRequest) {
        this.activity = activity;
        this.permissionRequest = permissionRequest;
    }

    public void registResultCallback(PermissionResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
    }

    /**
     * Reports success at once when everything is granted; otherwise asks the system for the
     * missing permissions.
     */
    public void requestPermissions(String tag) {
        if (activity == null || permissionRequest == null) return;
        requestTag = tag;
        List<String> missing = new ArrayList<>();
        for (String permission : permissionRequest.getPermissions()) {
            if (!PermissionsUtils.hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (resultCallBack != null) resultCallBack.requestPermissionsSuccess(tag);
            return;
        }
        PermissionsUtils.requestPermissions(activity, missing.toArray(new String[0]),
                permissionRequest.getPermissionsRequestCode());
    }

    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequest == null || requestCode != permissionRequest.getPermissionsRequestCode()) return;
        if (grantResults == null || grantResults.length == 0) return;
        boolean granted = true;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (resultCallBack == null) return;
        if (granted) {
            resultCallBack.requestPermissionsSuccess(requestTag);
        } else {
            resultCallBack.requestPermissionsFail(requestTag);
        }
    }
}
