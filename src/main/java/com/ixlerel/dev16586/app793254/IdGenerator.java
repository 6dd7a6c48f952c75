/*
 * Hands out increasing ints starting at 1; the atomic counter keeps concurrent callers from
 * getting the same id.
 */
package com.ixlerel.dev16586.app793254;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that differ within a run, for PendingIntent request codes. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() { }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
