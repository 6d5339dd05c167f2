/*
 * Callback pair that receives either a parsed JSONArray or a VolleyError.
 */
package com.welmevan.fap.listener;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface JSONArrayListener {
    void onResponse(JSONArray response);
    void onErrorResponse(VolleyError error);
}
