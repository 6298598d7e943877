/*
 * Holds a publisher contact email as a public, non-final static field.
 */
package com.ixbemex.stickers_app;

public class Publisher {
    public static String email = "contact@publisher.example";
}
