/*
 * Stand-in for the analytics library's obfuscated session listener (no registry serves it).
 */
package com.flurry.android;

public interface b {
    /** Called when a session starts. */
    void a();
}
