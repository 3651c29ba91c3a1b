/*
 * Issues a GET and passes a JSON object answer to callback.onSuccessResponse. A failure is logged
 * with its URL and then passed to callback.onErrorResponse.
 */
package ru.galrevex.poinvent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Sends a GET through Volley and hands the answer to a VolleyCallback. Callers create it in field
 * initializers, before their context is attached, so the queue is made only when a request is sent.
 */
public class VolleyService {
    final String LOG_TAG = "myLogs";
    Context mContext;

    public VolleyService(Context context) {
        mContext = context;
    }

    public void getDataVolley(String url, final VolleyCallback callback) {
        // The null body makes this a plain GET. Volley delivers both listeners on the main thread,
        // so the callbacks may touch views.
        JsonObjectRequest jsonObj = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccessResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(LOG_TAG, "Ошибка запроса " + url + ": " + error);
                        callback.onErrorResponse(error);
                    }
                });
        // Each call builds its own queue from mContext and adds only this request to it, so
        // nothing is shared between calls.
        Volley.newRequestQueue(mContext).add(jsonObj);
    }
}
