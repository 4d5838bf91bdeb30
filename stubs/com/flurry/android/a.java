/*
 * Stand-in for the analytics library's obfuscated agent class (no registry serves it).
 * It keeps a session flag and the events and properties it was given, in memory; nothing is sent.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {
    public static final List<String> events = new ArrayList<String>();
    public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();
    public static final Map<String, String> properties = new HashMap<String, String>();
    private static boolean sessionActive;

    private a() {}

    /** Starts a session unless one is active, and tells the listener that it started. */
    public static void a(Context context, b listener) {
        if (sessionActive) {
            return;
        }
        sessionActive = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is active. */
    public static boolean a() {
        return sessionActive;
    }

    /** Records a session property. */
    public static void a(String name, String value) {
        properties.put(name, value);
    }

    /** Records an event with its parameters. */
    public static void a(String eventId, Map<String, String> params) {
        events.add(eventId);
        eventParams.add(params);
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
    }
}
