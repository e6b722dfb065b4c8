package dev.prince.grimwake.client;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.slf4j.LoggerFactory;

/**
 * Opens the Origins chooser instead when the Grimwake chooser has not shown up after a
 * short wait in game.
 */
public final class ChooserFallback {
    private static class_437 pending;
    private static int ticks;

    /** Remembers the screen to fall back to and starts the wait. */
    public static void arm(class_437 screen) {
        pending = screen;
        // About 5 s at 20 ticks per second.
        ticks = 100; // wait ~5s first
    }

    public static void clear() {
        pending = null;
    }

    static void tick(class_310 client) {
        if (pending == null) return;
        if (client.field_1755 instanceof OriginScreen || client.field_1724 == null) {
            pending = null; // the chooser opened, or there is no player any more
            return;
        }
        // We are in game with no chooser at all: open the fallback once the wait runs out.
        if (client.field_1755 != null) return; // some other screen is up
        // Reached only once per arm, since ticks passes 50 a single time.
        if (--ticks == 50) GrimwakeClient.request("open", "", "", false); // ask the server once more halfway through
        if (ticks > 0) return;

        class_437 screen = pending;
        // Cleared before opening so the fallback fires once even if the screen reopens this path.
        pending = null;
        bypass = true; // set only while the fallback screen is being opened
        try {
            LoggerFactory.getLogger("Grimwake")
                    .warn("Grimwake chooser did not open; showing the Origins chooser instead");
            client.method_1507(screen);
        } finally {
            // Reset in finally so a failure while opening cannot leave bypass stuck on.
            bypass = false;
        }
    }

    /** True only while the fallback opens the Origins chooser. */
    public static boolean bypass;
}
