package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's id service: unique positive longs within this process, rising
 * from the start time.
 */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
