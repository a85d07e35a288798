package com.mivorio.dev550261.app509723;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Seeded from the clock, so a new process does not hand out
 * again the codes of intents that an earlier one left with the system.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
