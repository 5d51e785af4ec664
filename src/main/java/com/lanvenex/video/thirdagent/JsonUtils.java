/*
 * Turns JSON text into a JSONObject, logs parse failures under the JsonUtils tag and falls back to
 * a new empty object, so callers always get a non-null result.
 */
package com.lanvenex.video.thirdagent;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 工具
 */
public class JsonUtils {
    private final static String TAG = "JsonUtils";

    /**
     * 解析JSON文本，为空或无法解析时返回空对象，不返回null
     */
    public static JSONObject getJsonObj(String strJson) {
        if (!TextUtils.isEmpty(strJson)) {
            try {
                return new JSONObject(strJson);
            } catch (JSONException e) {
                Log.e(TAG, "[getJsonObj] Exception: " + e.getMessage());
            }
        }
        return new JSONObject();
    }
}
