/*
 * Stand-in for the Volley fork that the app imports: a request that failed, with the server's
 * answer when one arrived (null when the connection itself failed).
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

public class VolleyError extends Exception {
    public NetworkResponse networkResponse;
}
