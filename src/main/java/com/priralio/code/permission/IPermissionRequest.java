package com.priralio.code.permission;

/**
 * The screen that asks for runtime permissions.
 */
public interface IPermissionRequest {

    int getPermissionsRequestCode();

    String[] getPermissions();
}
