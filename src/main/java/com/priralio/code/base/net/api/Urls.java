/*
 * BASE is built once, when the class is first loaded, from the domain stored in
 * ConferencePreference at that time.
 */
package com.priralio.code.base.net.api;

import org.linphone.conference.ConferencePreference;

public class Urls {

    private static final String BASE = "https://" + ConferencePreference.ins().getPriralioDomain();

    /**
     * 获取拨测列表
     */
    public static final String DETECT_LIST = BASE + "/cs/v1/app/mcu/ms/detect/list";

    public static final String GET_CLIENT_ROLE = BASE + "/cs/v1/app/reallyClient/getRole";
    /**
     * Unlike the other constants, this one has no BASE prefix, so it holds only a path.
     */
    public static final String DETECT_LOCALE = "/cs/v1/app/mcu/ms/detect/locale";


    public static final String GET_CLIENT_VERSION = BASE + "/cs/v1/app/general/client/version";

}
