/*
 * Sends Volley JSON requests through the request queue held by OptimumProxy, and converts an event
 * from the Django feed into the JSON layout of the app's own events. An object request calls back
 * with the parsed reply, or with an empty JSONObject on error, and not at all when the reply is
 * null. An array request calls back only on a non-null success; on error it logs and skips the
 * callback.
 */
package com.pelsavik.optimum.android.communication;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pelsavik.optimum.android.fragment.CalendarFragment;
import com.pelsavik.optimum.android.helper.posts.Post;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjangoProxy {

    public void startJsonObjectRequest(Context context, String url, final OptimumProxy.JsonResultCallback callback,
                                int requestMethod, JSONObject params)
    {
        DjangoJsonObjectRequest djangoRequest = new DjangoJsonObjectRequest(requestMethod, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        if (result != null) {
                            callback.call(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(getClass().getSimpleName(), String.valueOf(error));
                        // An empty object lets the caller treat a failure as a reply with no keys.
                        callback.call(new JSONObject());
                    }
                });

        RequestQueue queue = OptimumProxy.getInstance().getRequestQueue();
        queue.add(djangoRequest);
    }

    public void startJsonArrayRequest(Context context, String url, final OptimumProxy.JsonArrayResultCallback callback,
                               int requestMethod, JSONArray params)
    {
        JsonArrayRequest djangoRequest = new JsonArrayRequest(requestMethod, url, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {
                        if (result != null) {
                            callback.call(result);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No callback here, so a caller waiting on an array result gets nothing on
                        // failure.
                        Log.e(getClass().getSimpleName(), String.valueOf(error));
                    }
                });

        RequestQueue queue = OptimumProxy.getInstance().getRequestQueue();
        queue.add(djangoRequest);
    }

    /**
     * Returns null when the date cannot be parsed or a put fails. Otherwise the same date goes
     * into both da_data and a_data, and the description and title are copied into all eight
     * descrizione and all eight titolo keys.
     */
    public JSONObject buildOptimumEventFromDjangoEvent(JSONObject djangoEvent)
    {
        JSONObject result = new JSONObject();
        try {
            Date eventDate;
            try {
                // The Z in the pattern is a literal, so it is matched but not read as a zone, and
                // the time is parsed in the formatter's default zone. A missing date gives an
                // empty string, which fails both parsers.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                eventDate = sdf.parse(djangoEvent.optString("date"));
            } catch (ParseException err) {
                try {
                    // Fallback for dates not in that form; if it also fails, the whole event is
                    // dropped as null.
                    eventDate = Post.DateFormatter.parse(djangoEvent.optString("date"));
                } catch (ParseException e) {
                    return null;
                }
            }

            result.putOpt("da_data", Post.DateFormatter.format(eventDate));
            result.putOpt("a_data", Post.DateFormatter.format(eventDate));

            // optString turns a numeric id into its text and a missing one into an empty string.
            result.putOpt("post_id", djangoEvent.optString("id"));
            result.putOpt("code", "");

            result.putOpt("descrizione", djangoEvent.optString("description"));
            result.putOpt("descrizione_de",  djangoEvent.optString("description"));
            result.putOpt("descrizione_en",   djangoEvent.optString("description"));
            result.putOpt("descrizione_es",   djangoEvent.optString("description"));
            result.putOpt("descrizione_fr",   djangoEvent.optString("description"));
            result.putOpt("descrizione_it",   djangoEvent.optString("description"));
            result.putOpt("descrizione_pt",   djangoEvent.optString("description"));
            result.putOpt("descrizione_ru",   djangoEvent.optString("description"));

            result.putOpt("in_evidenza", "0");
            result.putOpt("tipologia", "event");
            // Every converted event gets the PRIVATE_EVENTS category and fixed values for code,
            // in_evidenza and tipologia.
            result.putOpt("categoria", CalendarFragment.EventType.PRIVATE_EVENTS.toString());

            result.putOpt("titolo",      djangoEvent.optString("title"));
            result.putOpt("titolo_de",      djangoEvent.optString("title"));
            result.putOpt("titolo_en",      djangoEvent.optString("title"));
            result.putOpt("titolo_es",      djangoEvent.optString("title"));
            result.putOpt("titolo_fr",      djangoEvent.optString("title"));
            result.putOpt("titolo_it",      djangoEvent.optString("title"));
            result.putOpt("titolo_pt",      djangoEvent.optString("title"));
            result.putOpt("titolo_ru",      djangoEvent.optString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
