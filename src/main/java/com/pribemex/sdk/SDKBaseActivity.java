package com.pribemex.sdk;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the game's activity: Unity's activity with the SDK's helpers.
 */
public class SDKBaseActivity extends UnityPlayerActivity {
    /**
     * A JSON object holding the one pair key: value.
     */
    public JSONObject GenerateSimpleJson(String key, String value) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }
}
