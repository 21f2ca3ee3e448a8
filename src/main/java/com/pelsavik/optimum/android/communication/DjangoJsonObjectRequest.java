package com.pelsavik.optimum.android.communication;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object request to the private-calendar (Django) service, which answers with bare JSON and
 * no success envelope. The body is the given JSON object (none when it is null). A reply with no
 * body, such as 204 No Content after a DELETE, is delivered as an empty JSON object, so the
 * listener runs for it as for any other answer.
 */
public class DjangoJsonObjectRequest extends JsonObjectRequest {

    public DjangoJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = response.data == null ? "" :
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            JSONObject result = jsonString.trim().isEmpty() ? new JSONObject() : new JSONObject(jsonString);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
