package dev.prince.grimwake.cthulhu.bestiary;

import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.lang.reflect.Proxy;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

/**
 * The bridge between the bestiary and the heavier Eldritch classes: the fauna
 * kill event (bound reflectively), the menu's palette tints, and the origin
 * board. Everything the bestiary needs from them goes through these
 * package-private delegates.
 */
final class BestiaryLink {

    /** The weight of the grey that {@link #soft} blends in. */
    static final float SOFTEN = 0.18f;

    private BestiaryLink() {
    }

    /** Ask the fauna layer to call us back for the bearer's own kills. Reflective, so a missing or changed fauna layer just means an empty roster instead of an error at a player. */
    static void hookFauna() {
        try {
            Class<?> kill = Class.forName("dev.prince.grimwake.cthulhu.fauna.FaunaEvents$Kill");
            Object event = Class.forName("dev.prince.grimwake.cthulhu.fauna.FaunaEvents").getField("KILL").get(null);
            // The proxy acts only on onKill with three arguments and a living victim in the third
            // slot; every other call returns null.
            Object listener = Proxy.newProxyInstance(kill.getClassLoader(),
                    new Class<?>[] { kill }, (proxy, method, args) -> {
                        if (method.getName().equals("onKill") && args != null && args.length == 3
                                && args[2] instanceof class_1309 victim) {
                            try {
                                Object dome = args[0];
                                // The owner is read reflectively from the first argument; a kill
                                // whose owner is not a player is ignored.
                                Object ownerValue = dome.getClass().getMethod("ownerPlayer").invoke(dome);
                                if (ownerValue instanceof class_3222 p) {
                                    CthulhuBestiary.onKilled(p, victim);
                                }
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                                // a changed dome shape loses this kill silently
                            }
                        }
                        return null;
                    });
            // Registration also goes through reflection, so this class needs no compile-time link
            // to the fauna layer.
            Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register", Object.class)
                    .invoke(event, listener);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // no fauna layer: the roster stays empty, nothing else changes
        }
    }

    /** True while the player's Eldritch origin is active. */
    static boolean active(class_3222 p) {
        return CthulhuOrigin.active(p);
    }

    /** The rim and body tints, delegated to the menu. */
    static int rim(class_3222 p) {
        return CthulhuMenu.rimTint(p);
    }

    static int body(class_3222 p) {
        return CthulhuMenu.bodyTint(p);
    }

    /** 82/18 blend toward a muted grey; the result is always opaque. */
    static int soft(int argb) {
        // Alpha is discarded here and forced to opaque below. Black 0x000000 becomes 0xFF1A191D.
        int a = argb & 0xFFFFFF;
        int g = 0x8E8AA0;
        // Each channel stays at most 255 × 0.82 + 160 × 0.18, about 238, so no channel overflows
        // into its neighbour.
        int r = Math.round(((a >> 16) & 0xFF) * 0.82f + ((g >> 16) & 0xFF) * 0.18f);
        int gr = Math.round(((a >> 8) & 0xFF) * 0.82f + ((g >> 8) & 0xFF) * 0.18f);
        int b = Math.round((a & 0xFF) * 0.82f + (g & 0xFF) * 0.18f);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /** Hand the player back to the Eldritch board. */
    static boolean back(class_3222 p) {
        return CthulhuOrigin.openBoard(p);
    }
}
