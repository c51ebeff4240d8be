/*
 * Told by PermissionHelper whether a tagged permission request was granted or refused.
 */
package com.priralio.code.permission;

public interface PermissionResultCallBack {

    void requestPermissionsSuccess(String tag);

    void requestPermissionsFail(String tag);
}
