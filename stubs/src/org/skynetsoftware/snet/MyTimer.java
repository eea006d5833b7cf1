// Working replacement of org.skynetsoftware.snet's MyTimer, written from its callers: time since creation.
package org.skynetsoftware.snet;

public class MyTimer {
    private final long start = System.currentTimeMillis();

    /** Milliseconds since this timer was created. */
    public long get() {
        return System.currentTimeMillis() - start;
    }
}
