/*
 * Every client world tick, turns the players who hold a torch into LambDynamicLights light
 * behaviors and keeps those behaviors in step with them. A static map from player id to Spot lasts
 * across ticks. A player seen for the first time gets a new Spot added to the manager. A known
 * player's Spot is re-placed only when they move far enough or their level changes. A player who
 * is no longer wanted has their Spot marked removed and taken out of the manager. Ticks do nothing
 * until the context initializer stores the manager, and any failure clears every light and nulls
 * the manager.
 */
package dev.prince.grimwake.combatfeel.ldl;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;
import dev.prince.grimwake.combatfeel.client.TorchLight;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2338;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/**
 * The LambDynamicLights side of the torch light: every world tick it
 * turns {@link TorchLight#wanted} into light behaviors, adding, moving and
 * removing them as players come and go.
 */
public final class TorchLightLdl implements DynamicLightsInitializer {
    /** Null until the context has arrived, or after a failure; then nothing is drawn. */
    private static DynamicLightBehaviorManager manager;
    /**
     * Holds each light currently handed to the manager, keyed by player UUID, so the same Spot is
     * reused every tick and can be removed later.
     */
    private static final Map<UUID, Spot> SPOTS = new HashMap<>();
    /**
     * Compared by identity to notice when the client has switched worlds.
     */
    private static class_638 lastWorld;

    @Override
    public void onInitializeDynamicLights() {
        // The context overload does the work.
    }

    @Override
    public void onInitializeDynamicLights(DynamicLightsContext context) {
        try {
            manager = context.dynamicLightBehaviorManager();
            ClientTickEvents.START_WORLD_TICK.register(TorchLightLdl::tick);
            TorchLight.hooked(true);
        } catch (RuntimeException | LinkageError e) {
            manager = null;
        }
    }

    static void tick(class_638 world) {
        if (manager == null) return;
        try {
            // Lights from a previous world are forgotten, not removed.
            if (world != lastWorld) {
                SPOTS.clear();
                lastWorld = world;
            }
            // Ids wanted this tick; any map entry missing from this set is swept out below.
            Set<UUID> seen = new HashSet<>();
            StringBuilder text = new StringBuilder();
            for (TorchLight.Want want : TorchLight.wanted(world)) {
                seen.add(want.id());
                Spot spot = SPOTS.get(want.id());
                if (spot == null) {
                    spot = new Spot(want.x(), want.y(), want.z(), want.lum());
                    SPOTS.put(want.id(), spot);
                    manager.add(spot);
                    TorchLight.created(1);
                } else if (spot.move(want.x(), want.y(), want.z(), want.lum())) {
                    TorchLight.moved(1);
                }
                // Read after any move, so the text reports where the light was placed, which can
                // lag the player by less than MOVE per axis.
                double[] at = spot.shown;
                text.append(String.format(Locale.ROOT, "%s%s: level %d at (%.2f %.2f %.2f); ",
                        want.name(), want.self() ? " (you)" : "", (int) at[3], at[0], at[1], at[2]));
            }
            Iterator<Map.Entry<UUID, Spot>> it = SPOTS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Spot> entry = it.next();
                if (seen.contains(entry.getKey())) continue;
                // No longer wanted this tick: the light goes.
                entry.getValue().pinned = true;
                manager.remove(entry.getValue());
                it.remove();
                TorchLight.dropped(1);
            }
            TorchLight.shown(SPOTS.size(), text.length() == 0 ? "none" : text.toString());
        } catch (RuntimeException | LinkageError e) {
            // Every light is pinned and removed, and each remove is guarded on its own so one
            // failure cannot strand the rest.
            for (Spot spot : SPOTS.values()) {
                spot.pinned = true;
                try { manager.remove(spot); } catch (RuntimeException | LinkageError again) { /* already leaving */ }
            }
            SPOTS.clear();
            // With the manager null, later ticks return at once; the hooked flag and the status
            // text report the stop.
            manager = null;
            TorchLight.hooked(false);
            TorchLight.shown(0, "stopped: " + e);
        }
    }

    /**
     * One torch light. Position and level are swapped as one array so a
     * reader never sees half of an update.
     */
    static final class Spot implements DynamicLightBehavior {
        volatile double[] shown;
        volatile boolean dirty = true;
        /** True once this light has been taken out of the manager. */
        volatile boolean pinned;

        Spot(double x, double y, double z, int level) {
            shown = new double[]{x, y, z, level};
        }

        /** Re-place past {@link TorchLight#MOVE} on any axis, or on a changed level. */
        boolean move(double x, double y, double z, int level) {
            double[] current = shown;
            // For example, a light at x 10.0 with level 14 stays put when the player reaches x
            // 10.2 (a gap of 0.2 < 0.25), but is re-placed at x 10.3.
            if ((int) current[3] == level
                    && Math.abs(current[0] - x) < TorchLight.MOVE
                    && Math.abs(current[1] - y) < TorchLight.MOVE
                    && Math.abs(current[2] - z) < TorchLight.MOVE) {
                return false;
            }
            shown = new double[]{x, y, z, level};
            // Set only after the new array is in place, so a true hasChanged always goes with the
            // new position.
            dirty = true;
            return true;
        }

        @Override
        public double lightAtPos(class_2338 blockPos, double falloffRatio) {
            double[] at = shown;
            // Offsets are taken from the block's centre. For level 14 at a distance of 3.875, k =
            // 0.5, so the light is 14 × 0.75 = 10.5.
            double x = blockPos.method_10263() + 0.5 - at[0];
            double y = blockPos.method_10264() + 0.5 - at[1];
            double z = blockPos.method_10260() + 0.5 - at[2];
            return TorchLight.curve((int) at[3], Math.sqrt(x * x + y * y + z * z));
        }

        @Override
        public DynamicLightBehavior.BoundingBox getBoundingBox() {
            double[] at = shown;
            // The box spans the floor to the ceiling of the light position on each axis, for
            // example x 10.3 gives 10 to 11.
            return new DynamicLightBehavior.BoundingBox(class_3532.method_15357(at[0]), class_3532.method_15357(at[1]),
                    class_3532.method_15357(at[2]), class_3532.method_15384(at[0]), class_3532.method_15384(at[1]),
                    class_3532.method_15384(at[2]));
        }

        @Override
        public boolean hasChanged() {
            // Reports each update once and then clears the flag, so a second call returns false
            // until move runs again.
            if (!dirty) return false;
            dirty = false;
            return true;
        }

        @Override
        public boolean isRemoved() {
            return pinned;
        }
    }
}
