/*
 * Callback pair that receives either a raw, untyped List or a VolleyError.
 */
package com.welmevan.fap.listener;

import com.android.volley.VolleyError;

import java.util.List;

public interface ArrayListListener{
    void onResponse(List response);
    void onErrorResponse(VolleyError error);
}
