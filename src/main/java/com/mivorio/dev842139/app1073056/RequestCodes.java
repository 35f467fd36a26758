package com.mivorio.dev842139.app1073056;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that tell the app's PendingIntents apart. */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
