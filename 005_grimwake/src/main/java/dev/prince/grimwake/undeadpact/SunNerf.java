package dev.prince.grimwake.undeadpact;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.racebalance.RaceTraits;

import net.minecraft.class_3222;

/**
 * Body-specific sun penalties for undead players in phase 2.
 */
public final class SunNerf {

    public static final boolean ENABLED = true;

    /** In phase 2 a negative value is replaced by the body's penalty;
     *  anything else is returned unchanged. */
    public static double speed(class_3222 p, double base) {
        // Only a negative base in phase 2 is replaced, and then by a fixed value whatever its
        // size: a phase-2 husk with -0.5 gets -0.20. A base of 0 passes through.
        return base >= 0.0 || RaceTraits.phase(p) != 2 ? base
                : switch (id(p)) {
            case "husk" -> -0.20;
            case "zombified_piglin" -> -0.25;
            default -> -0.35;
        };
    }

    /**
     * Same rule as speed, with harsher values per body.
     */
    public static double attack(class_3222 p, double base) {
        return base >= 0.0 || RaceTraits.phase(p) != 2 ? base
                : switch (id(p)) {
            case "husk" -> -0.25;
            case "zombified_piglin" -> -0.30;
            default -> -0.40;
        };
    }

    /**
     * No body gives the empty id, which takes the default, harshest penalty.
     */
    static String id(class_3222 p) {
        Catalog.Body b = RaceTraits.body(p);
        return b == null ? "" : b.id();
    }
}
