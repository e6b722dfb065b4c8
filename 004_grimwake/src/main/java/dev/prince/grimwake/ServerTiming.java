/*
 * Measures server tick time in two buckets: time between functionsBegin and functionsEnd, and time
 * handed to grimwake. endTick turns each tick's totals into exponential moving averages in
 * milliseconds and resets the totals, so it must be called once per tick after the measurements.
 */
package dev.prince.grimwake;

/** Rolling averages of the per-tick time spent in functions and in Grimwake. */
public final class ServerTiming {
    /**
     * Zero means no function timing is open; functionsEnd without a matching begin adds nothing.
     */
    private static long functionStart;
    private static long functionNanos;
    private static long grimwakeNanos;
    /**
     * volatile so threads that read the averages see the latest values.
     */
    public static volatile float functionsMs;
    public static volatile float grimwakeMs;

    public static void functionsBegin() {
        functionStart = System.nanoTime();
    }

    public static void functionsEnd() {
        if (functionStart != 0L) {
            functionNanos += System.nanoTime() - functionStart;
            functionStart = 0L;
        }
    }

    public static void grimwake(long start) {
        grimwakeNanos += System.nanoTime() - start;
    }

    public static void endTick() {
        // Each tick weighs 5% against 95% history: from 0 ms, a 20 ms tick raises the average to 1
        // ms.
        functionsMs = functionsMs * 0.95f + functionNanos / 1_000_000f * 0.05f;
        grimwakeMs = grimwakeMs * 0.95f + grimwakeNanos / 1_000_000f * 0.05f;
        grimwakeNanos = 0L;
        functionNanos = 0L;
    }

    public static void reset() {
        grimwakeNanos = 0L;
        functionNanos = 0L;
        functionStart = 0L;
        grimwakeMs = 0f;
        functionsMs = 0f;
    }
}
