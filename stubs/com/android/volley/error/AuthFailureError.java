/*
 * Stand-in for the Volley fork that the app imports: what getParams() may throw.
 */
package com.android.volley.error;

public class AuthFailureError extends VolleyError {
}
