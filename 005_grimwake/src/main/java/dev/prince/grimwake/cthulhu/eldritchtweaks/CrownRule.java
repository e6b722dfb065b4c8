package dev.prince.grimwake.cthulhu.eldritchtweaks;

import dev.prince.grimwake.cthulhu.DomainView;

import net.minecraft.class_1297;
import net.minecraft.class_2960;

/**
 * Decides, by kind, whether a crown is skipped. Kinds 0, 1 and 3 are always skipped; kind 2 is
 * skipped unless {@link #followerCrownOutsideDome} is set, in which case it is skipped only inside
 * a domain. Pure logic, unit-tested directly.
 */
public final class CrownRule {

    /**
     * Static rules only, never instantiated.
     */
    private CrownRule() {}

    /** The master switch; when off nothing is skipped. */
    public static boolean enabled = true;

    /** When false, every kind 2 crown is skipped; when true, only those standing inside a domain. */
    public static boolean followerCrownOutsideDome = false;

    /** Skip counter. */
    public static long skipped;

    /**
     * The entity is read only for kind 2 with followerCrownOutsideDome set. A null entity then
     * counts as outside.
     */
    public static boolean skip(class_1297 e, int dome) {
        if (!enabled) return false;
        // These kinds are skipped whatever followerCrownOutsideDome says.
        if (dome == 1 || dome == 3 || dome == 0) return true;
        // Any other kind, negative or above 3, is never skipped.
        if (dome != 2) return false;
        if (!followerCrownOutsideDome) return true;
        // Skipped only when the entity stands inside a domain of its own dimension.
        if (e != null && !DomainView.LIST.isEmpty()) {
            // A domain counts only if its dim equals this dimension id and it contains the entity.
            class_2960 dim = e.method_37908().method_27983().method_29177();
            for (DomainView.D d : DomainView.LIST) {
                if (d.dim.equals(dim) && d.contains(e)) return true;
            }
        }
        return false;
    }

    /** Sets {@link #enabled}. Tests only. */
    public static void setEnabledForTests(boolean on) { enabled = on; }
}
