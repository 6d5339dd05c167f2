/*
 * Callback pair that receives either a parsed JSONObject or a VolleyError.
 */
package com.welmevan.fap.listener;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface JSONObjectListener {
    void onResponse(JSONObject response);
    void onErrorResponse(VolleyError error);
}
