/*
 * Turns a JSON layout description into LayoutRuler boxes and keeps the result in static fields
 * that callers share. loadDefaultConfig reads the bundled asset and passes the parsed object to
 * convertLayoutConfig, which resets layoutMode and rulerList. A config such as
 * {"layoutMode":1,"rulerList":[{"xPosition":0,"yPosition":0,"width":48,"height":48}]} gives one
 * ruler at the origin, 48 units on each side.
 */
package com.priralio.code.ui.layout;

import android.content.Context;
import android.util.Log;

import com.priralio.code.util.FileUtils;
import com.priralio.code.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfigLoader {

    public static final String CONFIG_FILE_NAME = "layoutConfig.json";

    public static JSONObject config;
    /**
     * Static state shared by every caller. Each successful conversion replaces it.
     */
    public static int layoutMode;
    public static List<LayoutRuler> rulerList;

    public static List<LayoutRuler> loadDefaultConfig(Context context) {
        String jsonStr = FileUtils.readAssets2String(context, CONFIG_FILE_NAME);
        if (StringUtils.isEmpty(jsonStr)) {
            Log.w("LayoutConfigLoader", "no default layout config file!!!");
        } else {
            try {
                // Only this JSONObject constructor can throw here, because convertLayoutConfig
                // uses opt getters. When parsing fails or the file is empty, the returned
                // rulerList is whatever an earlier call left, possibly null.
                convertLayoutConfig(new JSONObject(jsonStr));
            } catch (JSONException e) {
                Log.e("LayoutConfigLoader", "load layout config error");
                e.printStackTrace();
            }
        }

        return rulerList;
    }

    public static List<LayoutRuler> convertLayoutConfig(JSONObject layoutConfigJsonObj) {
        // A null input leaves layoutMode and rulerList untouched and returns the previous list.
        if (layoutConfigJsonObj == null)  return rulerList;

        // optInt yields 0 when layoutMode is absent or not a number.
        layoutMode = layoutConfigJsonObj.optInt("layoutMode");
        rulerList = new ArrayList<>();
        JSONArray subRulerArray = layoutConfigJsonObj.optJSONArray("rulerList");
        // A missing rulerList, or one that is no array, gives an empty list.
        if (subRulerArray == null) return rulerList;
        for (int index = 0; index < subRulerArray.length(); index ++) {
            JSONObject subRuler = subRulerArray.optJSONObject(index);
            LayoutRuler rulerCon = new LayoutRuler();
            // optDouble returns NaN for a missing or non-numeric key, and the float cast keeps it
            // NaN.
            rulerCon.setxPosition((float)subRuler.optDouble("xPosition"));
            rulerCon.setyPosition((float)subRuler.optDouble("yPosition"));
            rulerCon.setWidth((float)subRuler.optDouble("width"));
            rulerCon.setHeight((float)subRuler.optDouble("height"));
            rulerList.add(rulerCon);
        }
        return rulerList;
    }
}
