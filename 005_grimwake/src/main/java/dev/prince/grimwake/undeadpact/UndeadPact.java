/*
 * Mod entry point that registers the pact indicator effects, then after every world tick runs
 * boosts, betrayal, horde and effects in that order, and empties their shared static state when
 * the server stops.
 */
package dev.prince.grimwake.undeadpact;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3222;

public final class UndeadPact implements ModInitializer {

    @Override public void onInitialize() {
        PactEffects.register();
        ServerTickEvents.END_WORLD_TICK.register(w -> {
            // each facet carries its own boundary: a failure is a lost
            // feature, never a killed server.
            try { PactBoosts.tick(w); } catch (RuntimeException ignored) {}
            try { Betrayal.tick(w); } catch (RuntimeException ignored) {}
            try { Horde.tick(w); } catch (RuntimeException ignored) {}
            // Effects run last so they read the marks and rallies left by this tick's Betrayal and
            // Horde passes.
            try { PactEffects.tick(w); } catch (RuntimeException ignored) {}
        });
        // Drop all runtime state when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            PactBoosts.BOOSTS.clear();
            Betrayal.clear();
            Horde.clear();
        });
    }

    public static String kinsForTests(class_3222 p) {
        return Kin.of(p).toString();
    }

    public static String numbersForTests() {
        // A literal string, not built from the fields, so it has to be kept in step with the
        // constants by hand.
        return "betrayalRadius=45.0 hordeRadius=45.0 hordeLease=600 duration=600";
    }
}
