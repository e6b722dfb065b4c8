/*
 * Collects per-frame timing and draw counts for sixteen effect slots and summarizes them over a
 * rolling window. Recording runs only while the on flag is set. refresh() derives that flag from
 * the forced, screen and diagnostics flags and clears all data each time it turns on. Callers
 * bracket work with start() and stop(), add draws(), and call frame() once per frame to move the
 * running totals into the ring. snapshot(), micros(), liveCost() and report() then read the ring.
 */
package dev.prince.grimwake;

import java.util.Arrays;
import java.util.Locale;

/** Frame profiler for effects. Records timings and draw counts only while enabled
 *  and keeps the last {@link #RING} frames per effect in a ring buffer. */
public final class GrimProfiler {
    private GrimProfiler() {}

    public static final String[] KEYS = {"vampire", "hex", "lich", "eldritch", "hunter",
        "hollow", "goblin", "hoarder", "candle", "gluttony", "beelzebub", "sculk",
        "reanimator", "icarus", "shulker", "other"};
    public static final int OTHER = 15;            // fallback slot for out-of-range indices
    public static final int SLOTS = KEYS.length;
    public static final int RING = 120;

    public static boolean on;
    /**
     * Seeded from the grimwake.profile system property via Boolean.getBoolean; on stays false
     * until one of the three setters calls refresh().
     */
    private static boolean forced = Boolean.getBoolean("grimwake.profile");
    /**
     * was holds the previous on state, so refresh can detect the off-to-on edge.
     */
    private static boolean screen, diagnostics, was;

    /**
     * Running totals for the current frame, one per slot; frame() copies them into the rings and
     * zeroes them.
     */
    private static final long[] ns = new long[SLOTS];
    private static final long[] calls = new long[SLOTS];
    private static final long[] draws = new long[SLOTS];
    /**
     * Per-slot history of RING frames, each written at index head.
     */
    private static final long[][] ringNs = new long[SLOTS][RING];
    private static final int[][] ringDraws = new int[SLOTS][RING];
    private static final int[][] ringCalls = new int[SLOTS][RING];
    /**
     * head is the next ring index to write; count is how many ring entries hold data, up to RING.
     */
    private static int head, count;

    /** Power-gate and summon-scan counters, cleared when a new session starts. */
    public static long gateFast, gateSlow, summonScans, summonSkips;

    public static void screenOpen(boolean open) {
        screen = open;
        refresh();
    }

    public static void diagnosticsOpen(boolean open) {
        diagnostics = open;
        refresh();
    }

    public static void setForced(boolean value) {
        forced = value;
        refresh();
    }

    public static boolean forced() {
        return forced;
    }

    private static void refresh() {
        boolean now = forced || screen || diagnostics;
        // Turning off keeps old samples; snapshot() reports them as not live, and they are cleared
        // only when recording resumes.
        if (now && !was) reset();          // fresh session: clear stale samples
        was = now;
        on = now;
    }

    // ----- recording (hot path) ------------------------------------------------

    /** 0 when off, which stop() ignores. */
    public static long start() {
        return on ? System.nanoTime() : 0L;
    }

    public static void stop(int slot, long t0) {
        // Records whenever t0 is nonzero, even if recording was switched off between start() and
        // stop().
        if (t0 == 0L) return;
        long dt = System.nanoTime() - t0;
        // Out-of-range slots, e.g. -1 or 16, land in OTHER.
        int s = slot >= 0 && slot < SLOTS ? slot : OTHER;
        ns[s] += dt;
        calls[s]++;
    }

    public static void draws(int slot, int n) {
        if (!on) return;
        draws[slot >= 0 && slot < SLOTS ? slot : OTHER] += n;
    }

    public static void frame() {
        if (!on) return;
        int h = head;
        for (int i = 0; i < SLOTS; i++) {
            ringNs[i][h] = ns[i];
            // Totals are capped at Integer.MAX_VALUE to fit the int rings.
            ringDraws[i][h] = (int) Math.min(Integer.MAX_VALUE, draws[i]);
            ringCalls[i][h] = (int) Math.min(Integer.MAX_VALUE, calls[i]);
            ns[i] = draws[i] = calls[i] = 0L;
        }
        // After 120 frames head wraps to 0 and overwrites the oldest frame, while count stays at
        // RING.
        head = (h + 1) % RING;
        if (count < RING) count++;
    }

    private static void reset() {
        for (int i = 0; i < SLOTS; i++) {
            ns[i] = calls[i] = draws[i] = 0L;
            Arrays.fill(ringNs[i], 0L);
            Arrays.fill(ringDraws[i], 0);
            Arrays.fill(ringCalls[i], 0);
        }
        head = count = 0;
        summonSkips = summonScans = gateSlow = gateFast = 0;
    }

    // ----- reading -------------------------------------------------------------

    public record Row(String key, float drawsPerFrame, float microsPerFrame, float peakMicros, float share) {}
    public record Snapshot(boolean live, int frames, float totalMicros, Row[] rows,
                           long gateFast, long gateSlow, long summonScans, long summonSkips) {}

    public static Snapshot snapshot() {
        int n = count;
        boolean live = on && n > 0;
        Row[] rows = new Row[SLOTS];
        float total = 0f;
        float[] micros = new float[SLOTS], peak = new float[SLOTS], dr = new float[SLOTS];
        if (live) {
            for (int i = 0; i < SLOTS; i++) {
                long sum = 0, most = 0, d = 0;
                // Reads ring indices 0..n-1 regardless of head: before the ring fills, those are
                // exactly the frames since reset, and afterwards all RING entries are used, so
                // order never affects the sums.
                for (int f = 0; f < n; f++) {
                    long v = ringNs[i][f];
                    sum += v;
                    if (v > most) most = v;
                    d += ringDraws[i][f];
                }
                // Converts ns to microseconds per frame: 240000 ns over 120 frames gives 2 us.
                micros[i] = sum / 1000f / n;
                peak[i] = most / 1000f;
                dr[i] = (float) d / n;
                total += micros[i];
            }
        }
        for (int i = 0; i < SLOTS; i++)
            rows[i] = new Row(KEYS[i], dr[i], micros[i], peak[i],
                total > 0f ? micros[i] / total : 0f);
        // frames is 0 when not live, even if older samples remain in the ring.
        return new Snapshot(live, live ? n : 0, total, rows,
            gateFast, gateSlow, summonScans, summonSkips);
    }

    private static int slot(String key) {
        for (int i = 0; i < SLOTS; i++) if (KEYS[i].equals(key)) return i;
        return -1;
    }

    /** Mean microseconds per frame for one effect, or -1 when the key is unknown,
     *  the profiler is off or no frames have been recorded. */
    public static float micros(String key) {
        int s = slot(key);
        int n = count;
        if (s < 0 || !on || n <= 0) return -1;
        long sum = 0;
        for (int f = 0; f < n; f++) sum += ringNs[s][f];
        return sum / 1000f / n;
    }

    /** 0..1 estimate of one effect's cost: its mean microseconds/frame against a
     *  2 ms/frame budget. -1 when {@link #micros(String)} has no value. */
    public static float liveCost(String key) {
        float us = micros(key);
        // E.g. 500 us gives 0.25, and anything at or over 2000 us gives 1.
        return us < 0 ? -1 : Math.min(1f, us / 2000f);
    }

    public static String report() {
        Snapshot s = snapshot();
        if (!s.live()) return "profiler off or no frames yet (open the Anti-Lag screen or start with -Dgrimwake.profile=true)";
        StringBuilder b = new StringBuilder("effects, last " + s.frames() + " frames: "
            + String.format(Locale.ROOT, "%.0f us/frame total", s.totalMicros()));
        // Only slots with recorded time or draws get a line.
        for (Row r : s.rows()) if (r.microsPerFrame() > 0 || r.drawsPerFrame() > 0)
            b.append("\n ").append(r.key()).append(String.format(Locale.ROOT,
                " %.0f us, %.1f draws, peak %.0f us", r.microsPerFrame(), r.drawsPerFrame(), r.peakMicros()));
        b.append("\n power gate: ").append(s.gateFast()).append(" fast, ").append(s.gateSlow())
            .append(" full; summon target scans ").append(s.summonScans()).append(", skipped ").append(s.summonSkips());
        return b.toString();
    }
}
