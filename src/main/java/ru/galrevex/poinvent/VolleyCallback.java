/*
 * Receives the outcome of VolleyService.getDataVolley: either the parsed JSON object or the Volley
 * error.
 */
package ru.galrevex.poinvent;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface VolleyCallback{
    void onSuccessResponse(JSONObject result);
    void onErrorResponse(VolleyError error);
}
