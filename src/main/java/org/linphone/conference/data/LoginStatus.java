/*
 * Enumerates login progress steps and license check outcomes, and maps the license failures to
 * Android string resources.
 */
package org.linphone.conference.data;

import org.linphone.R;

/**
 * Login progress and license check results
 */
public enum LoginStatus {

    GET_TOKEN,

    VALID_TOKEN,

    WEB_SOCKET,

    SUCCESS,

    LICENSE_NOT_EXIST,

    LICENSE_INVALID,

    LICENSE_NOT_READ,

    LICENSE_USED;

    /**
     * Only the four license failures map to a string resource. Any other status, such as GET_TOKEN
     * or SUCCESS, yields -1, which is not a resource id, so test for it first.
     */
    public static int getResId(LoginStatus status) {
        if(LICENSE_INVALID == status) {
            return R.string.license_invalid;
        }
        else if(LICENSE_NOT_EXIST == status) {
            return R.string.license_not_exist;
        }
        else if(LICENSE_NOT_READ == status) {
            return R.string.license_not_read;
        }
        else if(LICENSE_USED == status) {
            return R.string.license_used;
        }
        return -1;
    }

}
