/*
 * Wraps a type, a code and a data object as one JSON message and sends its text to the
 * OnSDKCallback method of Unity's SDKManager object; a JSON error is only logged, and then nothing
 * reaches Unity.
 */
package com.pribemex.sdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each SDK outcome to Unity as {"type":…,"code":…,"data":{…}}.
 */
public class SDKU3dCallback {
    private static final String tag = "SDKU3dCallback";

    public static final String GAME_OBJECT = "SDKManager";
    public static final String METHOD = "OnSDKCallback";

    public static void callback(String type, int code, JSONObject data) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("code", code);
            // With null data, org.json leaves the key out.
            message.put("data", data);
            UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message.toString());
        } catch (JSONException e) {
            Log.e(tag, "callback " + type + " error: " + e);
        }
    }
}
