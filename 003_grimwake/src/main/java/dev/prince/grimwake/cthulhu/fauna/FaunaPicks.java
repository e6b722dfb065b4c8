package dev.prince.grimwake.cthulhu.fauna;

import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Reflective bridge to the Bestiary, so it stays an optional dependency. */
final class FaunaPicks {
    private FaunaPicks() {
    }

    private static final String CLASS = "dev.prince.grimwake.cthulhu.bestiary.CthulhuBestiary";
    private static boolean tried;
    private static boolean dead;
    private static Method enabled;
    private static Method markSeen;

    /**
     * Linking is tried once. The outcome is cached by tried, and dead turns the bridge off for
     * good after a call failure.
     */
    private static boolean link() {
        if (dead) return false;
        if (tried) return enabled != null;
        tried = true;
        try {
            Class<?> cls = Class.forName(CLASS);
            enabled = cls.getMethod("enabled", class_3222.class);
            try {
                // markSeen is optional. Without it, seen does nothing while bestiary still works.
                markSeen = cls.getMethod("markSeen", class_3222.class, class_2960.class);
            } catch (NoSuchMethodException ignored) {
                markSeen = null;
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            enabled = null;
        }
        return enabled != null;
    }

    /** The species the Bestiary enables for this player, or null when the Bestiary is not linked. */
    @SuppressWarnings("unchecked")
    static Set<class_2960> bestiary(class_3222 p) {
        if (p == null || !link()) return null;
        try {
            // Any failure, including a result that is not a Set, marks the bridge dead. Element
            // types are not checked.
            return (Set<class_2960>) enabled.invoke(null, p);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            dead = true;
            return null;
        }
    }

    /** Tells the Bestiary this player has seen the species, when it supports that. */
    static void seen(class_3222 p, class_2960 id) {
        // seen does not link on its own. Until bestiary has linked once, markSeen is null and
        // nothing is reported.
        if (p == null || markSeen == null || dead) return;
        try {
            markSeen.invoke(null, p, id);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A failing markSeen disables only the seen reports. bestiary stays linked.
            markSeen = null;
        }
    }
}
