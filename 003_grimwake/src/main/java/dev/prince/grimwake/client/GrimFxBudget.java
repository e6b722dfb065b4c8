package dev.prince.grimwake.client;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * Per-frame budget for client-side effects.
 *
 * <p>Every effect is sorted into a class (essential, important, ambient) and a
 * distance band (near, mid, far). When the smoothed demand of a frame climbs over
 * the limit, ambient effects thin first, far ones before near ones, and important
 * effects only take the part of the overshoot ambient cannot absorb. Essential
 * effects bypass the budget entirely. The limit scales with
 * {@link Performance#effects()}.
 */
public final class GrimFxBudget {
    /** Effect classes. */
    public static final int ESSENTIAL = 0, IMPORTANT = 1, AMBIENT = 2, CLASSES = 3;
    /** Point costs for different effect kinds. */
    public static final int MODEL = 8, FISH = 4, SHELL = 40, PARTICLE = 1;
    /** Distance band edges in blocks, and the squared edges used for the band lookup. */
    public static final double NEAR = 12.0, MID = 32.0, FAR = 48.0;
    /**
     * These are the squares of NEAR and MID (12 × 12 = 144, 32 × 32 = 1024), so band() can skip a
     * square root; change them together with NEAR and MID.
     */
    private static final double NEAR2 = 144.0, MID2 = 1024.0;

    /** Thinning weight per class and distance band. */
    private static final double[][] WEIGHT = {
            // near   mid    far
            {0.00, 0.00, 0.00},   // essential: never thinned
            {0.00, 0.70, 1.00},   // important
            {0.35, 1.00, 1.70},   // ambient
    };
    /** Budget per frame at each effect preference, in points. */
    public static final int LIMIT_FULL = 600, LIMIT_REDUCED = 300, LIMIT_MINIMAL = 100;
    /** Per-frame demand, taken and dropped points per class, plus the previous frame's copies. */
    private static boolean initialized, inWorld, active;
    private static int limit, limitOverride;
    private static final int[] want = new int[CLASSES], took = new int[CLASSES],
            dropped = new int[CLASSES], lastWant = new int[CLASSES],
            lastTook = new int[CLASSES], lastDropped = new int[CLASSES];
    private static int lastLimit;
    public static long totalDropped, totalTaken;
    /** Graded thinning per class: 0 = full detail, 8 = the largest cut.
     * Asymmetric hysteresis (2 frames up, 12 down). */
    private static double smoothAll, smoothAmbient, smoothImportant;
    private static int stepAmbient, stepImportant, upA, downA, upI, downI;
    private static boolean wasThinning;
    private static int noteFrames;

    private GrimFxBudget() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Rolling at the start of each world pass moves the finished frame's counts into the last*
        // arrays before the new frame charges anything.
        WorldRenderEvents.START.register(c -> roll());
        WorldRenderEvents.END.register(c -> inWorld = false); // outside the world pass everything passes
    }

    public static void reset() {
        // The limit override and the running totals are left untouched here.
        for (int i = 0; i < CLASSES; i++) lastDropped[i] = lastTook[i] = lastWant[i] = dropped[i] = took[i] = want[i] = 0;
        smoothAmbient = smoothImportant = smoothAll = 0;
        stepAmbient = stepImportant = upA = downA = upI = downI = 0;
        inWorld = active = false;
        limit = 0;
        wasThinning = false;
        noteFrames = 0;
    }

    /**
     * 2 or more gives 600 points, exactly 1 gives 300, and 0 or anything negative gives 100.
     */
    public static int limitFor(int effects) {
        return effects >= 2 ? LIMIT_FULL
                : effects == 1 ? LIMIT_REDUCED : LIMIT_MINIMAL;
    }

    private static void roll() {
        for (int i = 0; i < CLASSES; i++) {
            lastWant[i] = want[i];
            lastTook[i] = took[i];
            lastDropped[i] = dropped[i];
            dropped[i] = took[i] = want[i] = 0;
        }
        lastLimit = limit;
        inWorld = true;
        active = Performance.throttling();
        // Outside throttling all smoothing and steps are zeroed, so thinning always climbs again
        // from full detail.
        if (!active) {
            limit = 0;
            smoothAmbient = smoothImportant = smoothAll = 0;
            stepAmbient = stepImportant = upA = downA = upI = downI = 0;
            wasThinning = false;
            noteFrames = 0;
            return;
        }
        // A positive override wins over the effect preference.
        limit = limitOverride > 0 ? limitOverride : limitFor(Performance.effects());
        // Spike-tracking average: follows a rise at once, decays slowly.
        double total = lastWant[ESSENTIAL] + lastWant[IMPORTANT] + lastWant[AMBIENT];
        // A rise is taken whole; a fall decays 8% per frame, e.g. 500 then 300 gives 500 × 0.92 +
        // 300 × 0.08 = 484.
        smoothAll = total > smoothAll ? total : smoothAll * 0.92 + total * 0.08;
        smoothAmbient = lastWant[AMBIENT] > smoothAmbient ? lastWant[AMBIENT]
                : smoothAmbient * 0.92 + lastWant[AMBIENT] * 0.08;
        smoothImportant = lastWant[IMPORTANT] > smoothImportant ? lastWant[IMPORTANT]
                : smoothImportant * 0.92 + lastWant[IMPORTANT] * 0.08;

        // Ambient absorbs the overshoot first; important covers what is left,
        // cut by at most 75%.
        double over = smoothAll - limit;
        double cutA = 0, cutI = 0;
        if (over > 0) {
            // The floor of 1 keeps the division finite when there is no ambient demand; any
            // overshoot of 1 or more then sets cutA to 1.
            double amb = Math.max(1.0, smoothAmbient);
            cutA = Math.min(1.0, over / amb);
            double eat = amb * cutA;
            // Example: limit 600, smoothAll 800, ambient 120, important 400 gives over 200, cutA
            // 1, eat 120 and cutI = 80 / 400 = 0.2.
            if (over > eat) cutI = Math.min(0.75, (over - eat) / Math.max(1.0, smoothImportant));
        }
        // Cuts become steps 0..8; cutI tops out at round(0.75 × 8) = 6.
        int qA = (int) Math.round(cutA * 8);
        int qI = (int) Math.round(cutI * 8);
        // A step rises by one after two frames above target and falls by one after twelve below; a
        // frame on target clears both counters.
        if (qA > stepAmbient) {
            downA = 0;
            if (++upA >= 2) { stepAmbient++; upA = 0; }
        } else if (qA < stepAmbient) {
            upA = 0;
            if (++downA >= 12) { stepAmbient--; downA = 0; }
        } else downA = upA = 0;
        if (qI > stepImportant) {
            downI = 0;
            if (++upI >= 2) { stepImportant++; upI = 0; }
        } else if (qI < stepImportant) {
            upI = 0;
            if (++downI >= 12) { stepImportant--; downI = 0; }
        } else downI = upI = 0;

        // A change of thinning state is noted once it has held for 90 frames.
        boolean thin = stepAmbient > 0 || stepImportant > 0;
        if (thin != wasThinning) {
            // Only 90 frames in a row with a changed state raise a note; a single matching frame
            // restarts the count.
            if (++noteFrames >= 90) {
                wasThinning = thin;
                noteFrames = 0;
                Performance.note(thin ? 0 : 1, thin
                        ? "effect budget over its limit (" + Math.round(smoothAll)
                                + " of " + limit + " points): far, ambient effects thin first"
                        : "effect budget back under its limit: nothing thinned");
            }
        } else noteFrames = 0;
    }

    /** Own effects are essential; others within 12 blocks are important, farther ones ambient. */
    public static int cls(boolean mine, double distSq) {
        // At exactly 12 blocks this gives AMBIENT, matching the mid band that band() returns.
        return mine ? ESSENTIAL : distSq < NEAR2 ? IMPORTANT : AMBIENT;
    }

    /** 0 near (under 12 blocks), 1 mid (12-32), 2 far. */
    public static int band(double distSq) {
        return distSq < NEAR2 ? 0 : distSq < MID2 ? 1 : 2;
    }

    /** Stable 0-255 bucket for a source id, so a source is kept or dropped
     * consistently from frame to frame. */
    public static int hash(long editorId) {
        // The result depends on the id alone, so one source lands in the same bucket every frame
        // and does not flicker.
        int x = (int) (editorId ^ (editorId >>> 32));
        x *= 0x9E3779B1;
        x ^= x >>> 15;
        x *= 0x85EBCA6B;
        x ^= x >>> 13;
        return x & 255;
    }

    /** Per-source lottery: at step k, a share of sources weighted by class and
     * distance band is dropped. Essential effects and calls outside a throttled
     * world pass are always kept; hidden effects are not. */
    public static boolean keep(int cls, double distSq, long editorId) {
        // Negative classes pass here as essential; take() remaps out-of-range classes to ambient
        // before calling.
        if (!inWorld || !active || cls <= ESSENTIAL) return true;
        if (Performance.hidden()) return false;
        int step = cls == AMBIENT ? stepAmbient : stepImportant;
        if (step <= 0) return true;
        double k = (step / 8.0) * WEIGHT[cls][band(distSq)];
        if (k <= 0) return true;
        // Buckets below k × 256 drop. Example: ambient, far, step 4 gives k = 0.5 × 1.7 = 0.85, so
        // buckets 0..217 drop and about 15% stay.
        return hash(editorId) >= Math.min(1.0, k) * 256;
    }

    /** With the CTH gate free only the hide toggle applies; otherwise a normal {@link #take}. */
    public static boolean free(int cls, double distSq, long actorId) {
        // With the gate free, nothing is charged to the frame.
        return OriginFxGate.cthFree() ? !Performance.hidden() : take(cls, distSq, actorId);
    }

    /** {@link #free(int, double, long)} with an explicit point cost. */
    public static boolean free(int cls, double distSq, long actorId, int points) {
        return OriginFxGate.cthFree() ? !Performance.hidden() : take(cls, distSq, actorId, points);
    }

    public static boolean take(int cls, double distSq, long actorId) {
        return take(cls, distSq, actorId, 1);
    }

    /** Charges an effect to the frame. Essential effects are always taken; hidden
     * ones are dropped; kept ones are still refused when the frame's taken points
     * run too far over the limit. */
    public static boolean take(int cls, double distSq, long actorId, int points) {
        if (!inWorld || !active) return true;
        // An out-of-range class is charged as ambient.
        if (cls < 0 || cls >= CLASSES) cls = AMBIENT;
        // Demand is counted before any drop, so the smoothing sees what was wanted and not only
        // what was kept.
        want[cls] += points;
        if (cls == ESSENTIAL) {
            took[cls] += points; // no cap can turn away yours
            // The totals count calls, not points.
            totalTaken++;
            return true;
        }
        if (Performance.hidden()) {
            dropped[cls] += points;
            totalDropped++;
            return false;
        }
        boolean yes = keep(cls, distSq, actorId);
        if (yes) {
            // This ratio includes the candidate, and a limit of 0 counts as 1. Example: limit 600,
            // 700 taken and 50 more gives 1.25, so a far ambient effect is still kept.
            double over = (double) (took[ESSENTIAL] + took[IMPORTANT] + took[AMBIENT] + points) / Math.max(1, limit);
            int band = band(distSq);
            // Near ambient effects are refused past 2× the limit and mid or far ones past 1.25×.
            // Important effects are refused only in the mid or far band past 1.5×, and near
            // important effects never.
            if (cls == AMBIENT && over > (band == 0 ? 2.0 : 1.25)) yes = false;
            else if (cls == IMPORTANT && band > 0 && over > 1.5) yes = false;
        }
        if (yes) {
            took[cls] += points;
            totalTaken++;
        } else {
            dropped[cls] += points;
            totalDropped++;
        }
        return yes;
    }

    /**
     * The readouts below describe the last finished frame, not the one being charged.
     */
    public static int used() {
        return lastTook[ESSENTIAL] + lastTook[IMPORTANT] + lastTook[AMBIENT];
    }

    public static int limit() {
        return lastLimit;
    }

    /** Points wanted last frame. */
    public static int demand() {
        return lastWant[ESSENTIAL] + lastWant[IMPORTANT] + lastWant[AMBIENT];
    }

    public static int thinned() {
        return lastDropped[ESSENTIAL] + lastDropped[IMPORTANT] + lastDropped[AMBIENT];
    }

    /** Per-class figures of the last frame. */
    public static int demand(int cls) {
        return cls >= 0 && cls < CLASSES ? lastWant[cls] : 0;
    }

    public static int took(int cls) {
        return cls >= 0 && cls < CLASSES ? lastTook[cls] : 0;
    }

    public static int thinned(int cls) {
        return cls >= 0 && cls < CLASSES ? lastDropped[cls] : 0;
    }

    public static int cutAmbientPercent() {
        // Integer division rounds down: step 3 reads as 37%.
        return stepAmbient * 100 / 8;
    }

    public static int cutImportantPercent() {
        return stepImportant * 100 / 8;
    }

    public static boolean active() {
        return active && inWorld;
    }

    /** Override for the limit: 0 restores the effect-derived limit. */
    public static void limitOverrideForTests(int override) {
        // Negative values are clamped to 0, which restores the preference limit.
        limitOverride = Math.max(0, override);
    }

    /** Force a frame scope for tests. */
    public static void forceFrameForTests(boolean doing, int limitPoints) {
        // Only the frame scope and limit are forced; steps and smoothing keep their values.
        inWorld = doing;
        active = doing && Performance.throttling();
        limit = limitPoints;
        lastLimit = limitPoints;
    }

    /** Drive the budget from a synthetic per-class demand, frame by frame. */
    public static void simulateForTests(int essential, int important, int ambient, int frames) {
        // Each pass writes demand, and roll() moves it into lastWant, so every simulated frame
        // smooths exactly the given figures.
        for (int i = 0; i < frames; i++) {
            want[ESSENTIAL] = essential;
            want[IMPORTANT] = important;
            want[AMBIENT] = ambient;
            roll();
        }
    }
}
