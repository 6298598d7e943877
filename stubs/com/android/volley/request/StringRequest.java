/*
 * Stand-in for the Volley fork that the app imports: POSTs getParams() as a form (the app sends
 * POST alone); a 2xx answer's body goes to the Listener, anything else to the ErrorListener.
 */
package com.android.volley.request;

import android.os.Handler;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class StringRequest {
    private final String url;
    private final Response.Listener<String> listener;
    private final Response.ErrorListener errorListener;

    /**
     * The method argument is ignored and every request is a POST; real Volley sends the method it
     * is given.
     */
    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    protected Map<String, String> getParams() throws AuthFailureError {
        return Collections.emptyMap();
    }

    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    protected void writeBody(OutputStream out) throws IOException, AuthFailureError {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : getParams().entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the request on the calling thread and posts its outcome to handler. */
    public void perform(Handler handler) {
        // Every failure here is a plain VolleyError: a wrapped IOException or a non-2xx status.
        // Real Volley reports these through subclasses such as TimeoutError, NoConnectionError or
        // ServerError, and it retries timeouts, which this stub never does.
        final VolleyError error = new VolleyError();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", getBodyContentType());
            try (OutputStream out = connection.getOutputStream()) {
                writeBody(out);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            if (status / 100 == 2) {
                final String body = new String(data, StandardCharsets.UTF_8);
                handler.post(() -> listener.onResponse(body));
                return;
            }
            error.networkResponse = new NetworkResponse(status, data);
        } catch (IOException | AuthFailureError e) {
            error.initCause(e);
        }
        handler.post(() -> errorListener.onErrorResponse(error));
    }
}
