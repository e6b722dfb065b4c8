package dev.prince.grimwake.client;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * Per-frame point budget for effects. Demand from the last frame is smoothed into thinning steps
 * of 1/8, and those steps drop far and ambient effects by a stable hash of each effect's seed.
 */
public final class GrimFxBudget {
    public static final int ESSENTIAL = 0;
    public static final int IMPORTANT = 1;
    public static final int AMBIENT = 2;
    public static final int CLASSES = 3;

    //point costs of single effects
    public static final int MODEL = 8;
    public static final int FISH = 4;
    public static final int SHELL = 40;
    public static final int PARTICLE = 1;

    public static final double NEAR = 12.0;
    public static final double MID = 32.0;
    public static final double FAR = 48.0;
    private static final double NEAR2 = NEAR * NEAR;
    private static final double MID2 = MID * MID;

    //per-class thinning weight by band: near/mid/far
    private static final double[][] WEIGHT =
            {{0.0, 0.0, 0.0}, {0.0, 0.70, 1.0}, {0.35, 1.0, 1.7}};

    //point limits per frame for the effects levels
    public static final int LIMIT_FULL = 600;
    public static final int LIMIT_REDUCED = 300;
    public static final int LIMIT_MINIMAL = 100;

    private static boolean inited;
    private static boolean inWorld;

    private static boolean active;
    private static int limit;
    private static int limitOverride;

    private static final int[] want = new int[CLASSES];
    private static final int[] took = new int[CLASSES];
    private static final int[] dropped = new int[CLASSES];
    private static final int[] lastW = new int[CLASSES];
    private static final int[] lastT = new int[CLASSES];
    private static final int[] lastD = new int[CLASSES];
    private static int lastLimit;

    //lifetime counts of kept and dropped effects
    public static long totalDropped;
    public static long totalTaken;

    private static double smoothAll;
    private static double smoothAmbient;
    private static double smoothImportant;
    private static int stepAmb, stepImp;
    private static int upA, dnA, upI, dnI;
    private static boolean lastBrake;
    private static int brakeSince;

    private GrimFxBudget() {}

    /**
     * Calling this twice does nothing more. END clears inWorld so effects requested outside world
     * rendering are not counted.
     */
    public static void init() {
        if (inited) return;
        inited = true;
        WorldRenderEvents.START.register(context -> roll());
        WorldRenderEvents.END.register(context -> inWorld = false);
    }

    //clears frame counts, smoothing and steps; totals and the last limit stay
    public static void reset() {
        for (int i = 0; i < CLASSES; i++) {
            lastD[i] = 0;
            lastT[i] = 0;
            lastW[i] = 0;
            dropped[i] = 0;
            took[i] = 0;
            want[i] = 0;
        }
        smoothAll = smoothAmbient = smoothImportant = 0;
        stepAmb = stepImp = upA = dnA = upI = dnI = 0;
        inWorld = false;
        active = false;
        limit = 0;
        lastBrake = false;
        brakeSince = 0;
    }

    public static int limitFor(int mode) {
        // Anything below 1, negatives included, gets the minimal limit.
        return mode >= 2 ? LIMIT_FULL
                : mode == 1 ? LIMIT_REDUCED : LIMIT_MINIMAL;
    }

    /**
     * Moves this frame's counts into the last-frame arrays and opens a new frame.
     */
    private static void roll() {
        for (int i = 0; i < CLASSES; i++) {
            lastW[i] = want[i];
            lastT[i] = took[i];
            lastD[i] = dropped[i];
            want[i] = 0;
            took[i] = 0;
            dropped[i] = 0;
        }
        lastLimit = limit;
        inWorld = true;
        active = Performance.throttling();
        // Without throttling, smoothing and steps are cleared so a later start begins unthinned.
        if (!active) {
            limit = 0;
            smoothAll = smoothAmbient = smoothImportant = 0;
            stepAmb = stepImp = upA = dnA = upI = dnI = brakeSince = 0;
            lastBrake = false;
            return;
        }
        limit = limitOverride > 0 ? limitOverride
                : limitFor(Performance.effects());

        //rise at once, fall slowly
        double all = lastW[0] + lastW[1] + lastW[2];
        // A rise is taken at once. A drop from 600 to a demand of 200 gives 600 * 0.92 + 200 *
        // 0.08 = 568.
        smoothAll = all > smoothAll ? all : smoothAll * 0.92 + all * 0.08;
        smoothAmbient = lastW[AMBIENT] > smoothAmbient
                ? lastW[AMBIENT] : smoothAmbient * 0.92 + lastW[AMBIENT] * 0.08;
        smoothImportant = lastW[IMPORTANT] > smoothImportant
                ? lastW[IMPORTANT] : smoothImportant * 0.92 + lastW[IMPORTANT] * 0.08;

        //the further over the limit, the more is cut; ambient first
        double over = smoothAll - limit;
        double cutA = 0, cutI = 0;
        if (over > 0) {
            //excess points divided by the points they could give back; the
            //important tier is only touched when ambient cannot cover it
            double ambientPts = Math.max(1, smoothAmbient);
            // Example with limit 300, smoothAll 500, ambient 150 and important 200: over is 200,
            // cutA is 1, 50 is left, and cutI is 0.25.
            cutA = Math.min(1, over / ambientPts);
            double left = over - ambientPts * cutA;
            if (left > 0) cutI = Math.min(0.75, left / Math.max(1, smoothImportant));
        }
        //quantize into 1/8 steps with hysteresis: two frames to step up,
        //twelve to step down
        int tA = (int) Math.round(cutA * 8);
        int tI = (int) Math.round(cutI * 8);
        if (tA > stepAmb) {
            dnA = 0;
            if (++upA >= 2) { stepAmb++; upA = 0; }
        } else if (tA < stepAmb) {
            upA = 0;
            if (++dnA >= 12) { stepAmb--; dnA = 0; }
        } else {
            upA = dnA = 0;
        }
        if (tI > stepImp) {
            dnI = 0;
            if (++upI >= 2) { stepImp++; upI = 0; }
        } else if (tI < stepImp) {
            upI = 0;
            if (++dnI >= 12) { stepImp--; dnI = 0; }
        } else {
            upI = dnI = 0;
        }

        //report a change of thinning state only once it has held for 90 frames
        boolean brake = stepAmb > 0 || stepImp > 0;
        if (brake != lastBrake) {
            if (++brakeSince >= 90) {
                lastBrake = brake;
                brakeSince = 0;
                Performance.note(brake ? 0 : 1,
                        brake ? "effect budget over its limit (" + Math.round(smoothAll)
                                + " of " + limit + " points): far, ambient effects thin first"
                              : "effect budget back under its limit: nothing thinned");
            }
        } else {
            brakeSince = 0;
        }
    }

    //---------------------------------------------------------------------
    //classification
    //---------------------------------------------------------------------

    //the squared distance is passed in by the caller
    public static int cls(boolean essential, double dist2) {
        // At exactly NEAR this gives AMBIENT, matching the mid band that band() returns.
        return essential ? ESSENTIAL : dist2 < NEAR2 ? IMPORTANT : AMBIENT;
    }

    public static int band(double dist2) {
        return dist2 < NEAR2 ? 0 : dist2 < MID2 ? 1 : 2;
    }

    //stable 0..255 bucket for a seed, so the same effects are kept frame after frame
    public static int hash(long seed) {
        // Folds the high half into the low one so every seed bit reaches the 8-bit bucket.
        int h = (int) (seed ^ (seed >>> 32));
        h *= 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return h & 255;
    }

    //the gate proper. `seed` is anything stable per effect, chosen by the caller
    public static boolean keep(int cls, double dist2, long seed) {
        if (!Performance.throttling()) return true;
        // Effects outside a world frame, or of the essential class, are always kept.
        if (!inWorld || !active || cls <= ESSENTIAL) return true;
        // Hidden drops every non-essential effect.
        if (Performance.hidden()) return false;
        int step = cls == AMBIENT ? stepAmb : stepImp;
        if (step <= 0) return true;
        double w = step / 8.0 * WEIGHT[cls][band(dist2)];
        //buckets below the cut share are dropped
        return w <= 0.0 || hash(seed) >= Math.min(1.0, w) * 256;
    }

    /**
     * Whether an effect may draw: free of the budget while the ceiling state
     * allows it (still respecting hidden), otherwise taken from the budget.
     */
    public static boolean free(int cls, double dist2, long seed) {
        return OriginFxGate.cthFree() ? !Performance.hidden() : take(cls, dist2, seed);
    }

    public static boolean free(int cls, double dist2, long seed, int cost) {
        return OriginFxGate.cthFree() ? !Performance.hidden() : take(cls, dist2, seed, cost);
    }

    public static boolean take(int cls, double dist2, long seed) {
        return take(cls, dist2, seed, PARTICLE);
    }

    public static boolean take(int cls, double dist2, long seed, int cost) {
        if (!Performance.throttling()) return true;
        if (!inWorld || !active) return true; //outside a world frame: uncounted

        // An out-of-range class is counted as ambient.
        if (cls < 0 || cls >= CLASSES) cls = AMBIENT;
        //demand is counted whatever the gate decides
        want[cls] += cost;
        if (cls == ESSENTIAL) {
            took[cls] += cost;
            // The per-class arrays count points, while the totals count effects.
            totalTaken++;
            return true;
        }
        if (Performance.hidden()) {
            dropped[cls] += cost;
            totalDropped++;
            return false;
        }

        boolean ok = keep(cls, dist2, seed);
        if (ok) {
            //share of the limit already used this frame, including this effect
            double pressure = (double) (took[0] + took[1] + took[2] + cost) / Math.max(1, limit);
            int b = band(dist2);
            //ambient is refused past 2x the limit when near, past 1.25x otherwise
            if (cls == AMBIENT && pressure > (b == 0 ? 2.0 : 1.25)) ok = false;
            //important beyond the near band is refused past 1.5x the limit
            else if (cls == IMPORTANT && b > 0 && pressure > 1.5) ok = false;
        }
        if (ok) {
            took[cls] += cost;
            totalTaken++;
        } else {
            dropped[cls] += cost;
            totalDropped++;
        }
        return ok;
    }

    //---------------------------------------------------------------------
    //report -- values of the last completed frame
    //---------------------------------------------------------------------

    public static int used() {
        return lastT[0] + lastT[1] + lastT[2];
    }

    public static int limit() {
        return lastLimit;
    }

    public static int demand() {
        return lastW[0] + lastW[1] + lastW[2];
    }

    public static int thinned() {
        return lastD[0] + lastD[1] + lastD[2];
    }

    public static int demand(int cls) {
        return cls >= 0 && cls < CLASSES ? lastW[cls] : 0;
    }

    public static int took(int cls) {
        return cls >= 0 && cls < CLASSES ? lastT[cls] : 0;
    }

    public static int thinned(int cls) {
        return cls >= 0 && cls < CLASSES ? lastD[cls] : 0;
    }

    //0 = untouched, 100 = everything in the class is cut
    public static int cutAmbientPercent() {
        // Truncated to whole percent, so step 1 reads 12. Important reaches at most 75.
        return stepAmb * 100 / 8;
    }

    public static int cutImportantPercent() {
        return stepImp * 100 / 8;
    }

    public static boolean active() {
        if (!Performance.throttling()) return false;
        return active && inWorld;
    }

    //---------------------------------------------------------------------
    //test seams
    //---------------------------------------------------------------------

    public static void limitOverrideForTests(int value) {
        // Negatives become 0, which means no override.
        limitOverride = Math.max(0, value);
    }

    //sets the frame state directly instead of running roll()
    public static void forceFrameForTests(boolean armed, int limitValue) {
        inWorld = armed;
        active = armed && Performance.throttling();
        limit = limitValue;
        lastLimit = limitValue;
    }

    /**
     * Each roll moves the set demand into the last-frame counts that the next roll smooths from.
     */
    public static void simulateForTests(int essential, int important, int ambient, int frames) {
        for (int i = 0; i < frames; i++) {
            want[ESSENTIAL] = essential;
            want[IMPORTANT] = important;
            want[AMBIENT] = ambient;
            roll();
        }
    }
}
