/*
 * Process-wide counter, so the ids start over whenever the process restarts.
 */
package com.lanrimex.kpopmp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ints that are unique in this process, for example as PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first call returns 1; past Integer.MAX_VALUE the counter wraps to negative values.
        return lastId.incrementAndGet();
    }
}
