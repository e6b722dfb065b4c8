/*
 * Plays footstep, landing and hurt sounds for players whose saved character has the
 * royal_origins:beelzebub origin, driven from the end of every server tick. Each eligible player
 * owns a Motion snapshot in MOTION keyed by UUID; tick compares the current position, dimension,
 * health and grounded flag with that snapshot, plays any sounds that are due, then overwrites the
 * snapshot. Losing eligibility, disconnecting and server stop all discard snapshots, so the next
 * eligible tick starts fresh with zero distance and no cooldowns.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** Footstep, landing and hurt sounds for players with the Beelzebub origin. */
public final class BeelzebubSounds implements ModInitializer {
    /**
     * Holds the previous tick's snapshot per player; an entry exists only while that player stays
     * eligible.
     */
    private static final Map<UUID, Motion> MOTION = new HashMap<>();

    /**
     * nextStep and nextHurt are server tick numbers before which step or landing sounds and hurt
     * sounds stay silent; both start at 0, so the first sound is never delayed.
     */
    private static final class Motion {
        String dimension; class_243 position; double distance;
        float health; boolean grounded;
        int nextStep; int nextHurt;

        Motion(class_3222 p) {
            dimension = p.method_37908().method_27983().method_29177().toString();
            position = p.method_19538(); health = p.method_6032();
            grounded = p.method_24828();
        }
    }

    /**
     * The literal is the receiver of equals, so a null id returns false.
     */
    public static boolean origin(String id) {
        return "royal_origins:beelzebub".equals(id);
    }

    /**
     * Horizontal blocks to accumulate before one footstep: 0.9 when the flag is true, 1.15
     * otherwise.
     */
    public static double stride(boolean sprinting) {
        return sprinting ? 0.9 : 1.15;
    }

    /**
     * A squared move above 16 (over 4 blocks in one tick) or a NaN or infinite value counts as a
     * jump rather than walking; moving 5 blocks gives 25, which is above 16.
     */
    public static boolean discontinuity(double squared) {
        return !Double.isFinite(squared) || squared > 16;
    }

    private static boolean eligible(class_3222 p) {
        CharacterStore.Character c =
                CharacterStore.get(p.method_5682()).player(p.method_5667());
        return origin(c.origin) && c.confirmed && !c.paused
                && !Capacity.originDisabled(p)
                && p.method_5805() && !p.method_7325() && !p.method_31481();
    }

    @Override
    public void onInitialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 p : server.method_3760().method_14571()) {
                // Dropping the snapshot the moment eligibility lapses means regaining it never
                // measures distance from a stale position.
                if (!eligible(p)) MOTION.remove(p.method_5667());
                else tick(p);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> MOTION.remove(h.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> MOTION.clear());
    }

    private static void sound(class_3222 p, class_3414 event,
            float volume, float pitch) {
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(), event,
                class_3419.field_15248, volume, pitch);
    }

    private static void tick(class_3222 p) {
        // On the first eligible tick the new snapshot matches the current state, so dx and dz are
        // 0 and no step sound can fire.
        Motion state = MOTION.computeIfAbsent(p.method_5667(), u -> new Motion(p));
        class_243 now = p.method_19538();
        int clock = p.method_5682().method_3780();
        String dimension = p.method_37908().method_27983().method_29177().toString();
        // The snapshot is replaced and the tick ends early, so a dimension change or a large jump
        // produces no distance, landing or hurt sound.
        if (!dimension.equals(state.dimension) || discontinuity(now.method_1025(state.position))) {
            MOTION.put(p.method_5667(), new Motion(p)); return;
        }

        boolean grounded = p.method_24828();
        boolean walking = grounded || p.method_6101() || CeilingWalking.active(p);
        boolean free = !p.method_5765() && !p.method_6113()
                && !p.method_5681() && !p.method_5799()
                && !p.method_5771() && !p.method_6128()
                && !p.method_31549().field_7479;
        double dx = now.field_1352 - state.position.field_1352, dz = now.field_1350 - state.position.field_1350;
        if (walking && free) {
            // Only the horizontal change counts; a tick with dx 0.2 and dz 0.1 adds about 0.224.
            state.distance += Math.sqrt(dx * dx + dz * dz);
            // Both the stride and the cooldown must pass. At 0.224 per tick with the flag off, the
            // 1.15 stride is reached on the sixth tick; the cooldown is then 8 ticks (5 with the
            // flag on), and resetting distance to 0 discards the overshoot.
            if (state.distance >= stride(p.method_5624()) && clock >= state.nextStep) {
                state.distance = 0; state.nextStep = clock + (p.method_5624() ? 5 : 8);
                sound(p, class_3417.field_14760, p.method_5715() ? 0.08f
                        : p.method_5624() ? 0.3f : 0.2f,
                        0.86f + p.method_6051().method_43057() * 0.12f);
            }
            // Landing needs grounded now but not on the last tick and a drop of more than 0.12 in
            // y since then; it shares nextStep with footsteps, so a step played on this same tick
            // suppresses it.
            if (grounded && !state.grounded && state.position.field_1351 - now.field_1351 > 0.12 && clock >= state.nextStep) {
                sound(p, class_3417.field_14760, 0.25f, 0.72f);
                state.nextStep = clock + 8;
            }
        } else state.distance = 0;
        // Requires health below last tick's value and field_6235 above 0; the 40-tick cooldown
        // keeps repeated damage from repeating the sound.
        if (p.method_6032() < state.health && p.field_6235 > 0 && clock >= state.nextHurt) {
            sound(p, class_3417.field_14657, 0.28f, 0.86f);
            state.nextHurt = clock + 40;
        }
        // Stored only after every check, so the next tick compares against this tick's values.
        state.position = now; state.dimension = dimension;
        state.health = p.method_6032(); state.grounded = grounded;
    }
}
