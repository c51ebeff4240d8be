/*
 * Parses the releaseInfo.json asset once and caches it in a static field. getReleaseTime reads
 * releaseTime from that cache, so loadConfig must succeed first or it returns "". A missing, empty
 * or unparsable file returns null and is not cached, so the next loadConfig call tries again.
 */
package com.priralio.code.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseConfigLoader {

    private static final String CONFIG_FILE_NAME = "releaseInfo.json";

    private static JSONObject configJson;

    public static JSONObject loadConfig(Context context) {
        if (configJson != null) {
            return configJson;
        }
        String jsonStr = FileUtils.readAssets2String(context, CONFIG_FILE_NAME);
        if (StringUtils.isEmpty(jsonStr)) {
            Log.w("ReleaseConfigLoader", "no release info config file!!!");
            return null;
        }
        try {
            configJson = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e("ReleaseConfigLoader", "convert release info error");
            e.printStackTrace();
        }
        return configJson;
    }

    public static String getReleaseTime() {
        if (configJson == null) {
            return "";
        }
        // optString yields "" when the key is absent.
        return configJson.optString("releaseTime");
    }

}
