/*
 * Stand-in for the Volley fork that the app imports, which no registry here serves: each added
 * request is sent on a thread of its own, and its outcome is delivered on the main looper.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.request.StringRequest;

public class RequestQueue {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void add(final StringRequest request) {
        new Thread(() -> request.perform(mainHandler)).start();
    }
}
