package com.mivorio.dev653890.app655689;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new int on each call, for PendingIntent request codes. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
