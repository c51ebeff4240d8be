package com.priralio.code.base;

import android.os.Environment;

import java.io.File;

/**
 * Process-wide settings and state.
 */
public class AppConfig {

    /** Phone build: WeChat login and no TV remote key handling. */
    public static boolean isMobilePhone = false;

    /**
     * Server environment: 1 release, 2 test, 3 show, anything else the default servers. The
     * application restores it from sp_config "SERVER_ENVIROMENT" at start.
     */
    public static int currentEnviromentType;

    /** Kept by NetworkMonitorReceiver. */
    public static boolean isConnect;

    /** Own SIP number. */
    public static String sipNum;

    /** Set once the leftover conference of a previous run has been looked up. */
    public static boolean verifyFirstLuanchInConference;

    /** Ends with a separator. */
    public static final String EXTERNAL_BASE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "alronor" + File.separator;

    /** Ends with a separator. */
    public static final String DIR_LOG = EXTERNAL_BASE_PATH + "log" + File.separator;

    public static final String LAYOUT_CONFIG_OUTPUT_PATH = EXTERNAL_BASE_PATH + "layoutConfig.json";
}
