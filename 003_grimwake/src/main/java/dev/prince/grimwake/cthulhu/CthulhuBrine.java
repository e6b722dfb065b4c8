package dev.prince.grimwake.cthulhu;

import net.minecraft.class_1702;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * The Brine: a per-player abyss store that fills while wet and drains on dry
 * land. While wet and not empty it heals and feeds; once empty, saturation and
 * hunger drain away and finally parching damage sets in.
 */
public final class CthulhuBrine {
    private CthulhuBrine() {}

    public static final int DRY = 0;
    public static final int WET = 1;
    public static final int EMPTY = 2;

    /** Wet = touching water, submerged, or inside any domain. */
    public static boolean wet(class_3222 p) {
        return p.method_5799() || p.method_5869() || CthulhuDomains.insideAny(p);
    }

    private static long simSecond = 0;
    private static boolean frozen = false;

    /** Fill rate, units per second: an empty abyss brims in brineFillSeconds. */
    public static double fillPerSecond() {
        // Math.max(1, ...) keeps a zero or negative setting from dividing by zero. With
        // brineFillSeconds at 40 the store fills at 20 units per second.
        return 800.0 / Math.max(1, CthulhuConfig.brineFillSeconds);
    }

    static void move(CthulhuStore.P rec, double delta) {
        // A NaN or infinite delta leaves the store as it is, so the stored value can never become
        // NaN.
        if (!Double.isFinite(delta)) return;
        // The whole part and the fraction are added back together so small rates still build up
        // over many seconds. For example, 3 + 0.75 + 0.5 = 4.25 stores abyss 4 and fraction 0.25.
        double v = rec.abyss + rec.abyssFrac + delta;
        // At either bound the fraction is dropped, so an empty store reads exactly 0 and a full
        // one exactly 800.
        if (v <= 0.0) { rec.abyss = 0; rec.abyssFrac = 0.0; return; }
        if (v >= 800.0) { rec.abyss = 800; rec.abyssFrac = 0.0; return; }
        int whole = (int) Math.floor(v);
        rec.abyss = whole;
        rec.abyssFrac = v - whole;
    }

    /** Drain per second on dry land: doubled in the Nether (or an ultrawarm
     *  dimension) or in direct sun, doubled again while on fire, halved in rain. */
    public static double drainPerSecond(class_3222 p) {
        // With brineDrySeconds at 400 the base rate is 2 per second. Sun and fire together make it
        // 8, and rain alone makes it 1.
        double rate = 800.0 / Math.max(1, CthulhuConfig.brineDrySeconds);
        class_1937 w = p.method_37908();
        class_2338 pos = p.method_24515();
        boolean nether = w.method_27983() == class_1937.field_25180 || w.method_8597().comp_644();
        // Rain and sun are only tested outside the Nether, and sun only when there is no rain. The
        // rain halving and the sun doubling therefore never apply together, while fire still
        // stacks on the Nether.
        boolean rain = !nether && w.method_8520(pos);
        boolean sun = !nether && !rain && w.method_8530() && w.method_8311(pos);
        if (nether || sun) rate *= 2.0;
        if (p.method_5809()) rate *= 2.0;
        if (rain) rate *= 0.5;
        return rate;
    }

    public static int stateOf(class_3222 p, CthulhuStore.P rec) {
        // Empty outranks wet, so a player standing in water with abyss 0 still reads EMPTY.
        if (rec.abyss <= 0) return EMPTY;
        return wet(p) ? WET : DRY;
    }

    /** Fill level as integer permille (0..1000). */
    public static int permille(CthulhuStore.P rec) {
        // For example, abyss 400 gives 500 permille and abyss 1 gives 1.
        return Math.max(0, Math.min(1000, Math.round(rec.abyss * 1000.0f / 800.0f)));
    }

    public static void tick(class_3222 p) {
        if (frozen) return;
        tickSecond(p, p.method_5682().method_3780() / 20);
    }

    /** One second: fill or drain, then heal and feed while wet, or starve once
     *  empty. Skips spectators and dead players. */
    static void tickSecond(class_3222 p, long second) {
        if (p.method_7325() || !p.method_5805()) return;
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        boolean wet = wet(p);
        int before = rec.abyss;
        move(rec, wet ? fillPerSecond() : -drainPerSecond(p));
        // store.method_80() is only called when the whole part changes. A change to the fraction
        // alone does not trigger it.
        if (rec.abyss != before) store.method_80();

        class_1702 hunger = p.method_7344();
        // The fill above has already run, so a wet player who starts the second at 0 is refilled
        // first and is healed in the same second.
        if (wet && rec.abyss > 0) {
            if (CthulhuConfig.brineHeal > 0.0f && p.method_6032() < p.method_6063()) p.method_6025(CthulhuConfig.brineHeal);
            // Saturation is capped at the current food level.
            hunger.method_7581(Math.min(hunger.method_7586(), hunger.method_7589() + CthulhuConfig.brineSaturation));
            // One hunger point every four seconds while wet.
            if (second % 4 == 0 && hunger.method_7586() < 20) hunger.method_7580(hunger.method_7586() + 1);
        } else if (rec.abyss <= 0) {
            // Once empty, saturation goes first at 1 every 2 seconds, then food at 1 every 3
            // seconds, and only after both are gone does parching damage start.
            if (hunger.method_7589() > 0.0f) {
                if (second % 2 == 0) hunger.method_7581(Math.max(0.0f, hunger.method_7589() - 1.0f));
            } else if (hunger.method_7586() > 0) {
                if (second % 3 == 0) hunger.method_7580(hunger.method_7586() - 1);
            } else if (second % Math.max(1, CthulhuConfig.brineParchedSeconds) == 0) {
                float hit = CthulhuConfig.brineParchedDamage;
                // When the brine is not lethal, the hit is capped to leave at least 1 health. At 1
                // health the hit becomes 0 and is skipped.
                if (!CthulhuConfig.brineLethal) hit = Math.max(0.0f, Math.min(hit, p.method_6032() - 1.0f));
                // Float.isFinite keeps a NaN or infinite damage setting from being applied.
                if (hit > 0.0f && Float.isFinite(hit)) {
                    p.field_6008 = 0;
                    p.method_5643(CthulhuDamage.of(p.method_51469(), CthulhuDamage.PARCHED, null), hit);
                }
            }
        }
    }

    /** TEST/DEBUG: simulate N seconds at once. */
    public static void simulateForTests(class_3222 p, int seconds) {
        // simSecond runs apart from server time, so tests step through the every-2, 3 and 4 second
        // schedules the same way on every run.
        for (int i = 0; i < seconds; i++) tickSecond(p, simSecond++);
    }

    /** TEST: pin the abyss value. */
    public static void setForTests(class_3222 p, double abyss) {
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        // The value is floored and clamped to 0..800, and any fraction is cleared.
        rec.abyss = (int) Math.max(0.0, Math.min(800.0, Math.floor(abyss)));
        rec.abyssFrac = 0.0;
        store.method_80();
    }

    /** TEST: the exact abyss value (whole + fraction). */
    public static double valueForTests(class_3222 p) {
        CthulhuStore.P rec = CthulhuStore.get(p.method_5682()).p(p);
        return rec.abyss + rec.abyssFrac;
    }

    /** TEST: pause the per-tick update. */
    public static void freezeForTests(boolean on) {
        frozen = on;
    }
}
