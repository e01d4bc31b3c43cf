package com.melrolio.KleberLucasMusicaGospel;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so PendingIntents of the same shape do not replace each other. */
public final class RequestCodes {
    /**
     * The counter restarts at 1000 in each process, so codes are distinct only within one run.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {}

    public static int next() { return NEXT.getAndIncrement(); }
}
