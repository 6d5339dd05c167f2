/*
 * A Volley request that posts a JSON object body and delivers a parsed JSON array to the listener;
 * any decoding or parsing failure becomes a ParseError for the error listener.
 */
package com.welmevan.fap.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Sends a JSON object as the body and parses the reply as a JSON array.
 */
public class JsonArrayRequestWithParams extends JsonRequest<JSONArray> {

    public JsonArrayRequestWithParams(int method, String url, JSONObject jsonRequest,
                                      Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null object sends no body at all.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset named in the Content-Type header, falling back to Volley's UTF-8
            // default.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // A reply that is a JSON object rather than an array throws JSONException here and
            // reaches the error listener.
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
