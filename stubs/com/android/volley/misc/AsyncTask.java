/*
 * Stand-in for the Volley fork that the app imports: its AsyncTask does what Android's does.
 */
package com.android.volley.misc;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
