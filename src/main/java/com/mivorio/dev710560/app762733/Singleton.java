/*
 * Holder.instance is the only instance, created on Holder's first use.
 */
package com.mivorio.dev710560.app762733;

public final class Singleton {

    private Singleton() {}

    static final class Holder {
        public static final Singleton instance = new Singleton();
    }
}
