/*
 * Requests JSON with a gzip-compressed reply and turns the reply back into a JSONObject.
 * getHeaders adds the gzip Accept-Encoding header to the base headers. parseNetworkResponse asks
 * isGzipped whether to inflate the body with gunzip, then decodes it with the charset from the
 * headers (PROTOCOL_CHARSET when none is given). A charset, inflate or JSON failure is returned as
 * a ParseError instead of being thrown.
 */
package com.pelsavik.optimum.android.communication;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object request that asks the server for a gzip-compressed reply. The request body is the
 * given JSON object (none when it is null); the reply body, inflated when it is gzip-encoded, must
 * be a JSON object.
 */
public class GZipJsonObjectRequest extends JsonObjectRequest {

    public GZipJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The base headers are copied into a new HashMap so that put works even when the base
        // returns an immutable map.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            byte[] data = isGzipped(response) ? gunzip(response.data) : response.data;
            String jsonString = new String(data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * The Content-Encoding header decides; without it the gzip magic number (1f 8b) does, since
     * some stacks drop the header.
     */
    private static boolean isGzipped(NetworkResponse response) {
        String encoding = null;
        if (response.headers != null) {
            // Header names are compared case-insensitively. If the header appears more than once,
            // the last match wins.
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                if ("Content-Encoding".equalsIgnoreCase(header.getKey())) {
                    encoding = header.getValue();
                }
            }
        }
        if (encoding != null) {
            // The check uses contains, so a value such as "gzip, deflate" counts as gzip. A header
            // without gzip returns false without checking the magic bytes.
            return encoding.toLowerCase().contains("gzip");
        }
        // Java bytes are signed, so each byte is masked with 0xff. Unmasked, 0x8b reads as -117
        // and never equals 0x8b.
        return response.data != null && response.data.length >= 2
                && (response.data[0] & 0xff) == 0x1f && (response.data[1] & 0xff) == 0x8b;
    }

    private static byte[] gunzip(byte[] compressed) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
        try {
            // The buffer starts at four times the compressed size, so 1000 compressed bytes
            // reserve 4000 bytes. It grows if the inflated data is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(compressed.length * 4);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when inflating fails on corrupt data. That IOException
            // then becomes a ParseError.
            in.close();
        }
    }
}
