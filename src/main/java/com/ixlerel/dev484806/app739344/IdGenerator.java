/*
 * Hands out ids from one static atomic counter shared by the process; the first is 1.
 */
package com.ixlerel.dev484806.app739344;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A new id on every call, from any thread.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
