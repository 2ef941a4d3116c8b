package com.rentafen.khachiaa.Nasser.AlQatami;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests never match.
 */
public final class Audio607624_IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private Audio607624_IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
