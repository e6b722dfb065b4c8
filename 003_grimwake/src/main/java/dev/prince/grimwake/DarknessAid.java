/*
 * Schedules and carries out three dark combat arts for lich players on the server: delayed single
 * or double strikes, a timed damaging aura around the caster, and a hold that pins impaled targets
 * to the ground. start checks a request and queues it into static collections; tick, run at the
 * end of every server tick, lands due strikes, pulses active orbits and enforces the hold, while
 * movement lets a movement hook clamp a held entity's own motion. visual sends the animation
 * packet to nearby clients. The collections are shared static state, purged per owner on
 * disconnect and entirely when the server stops; a separate per-player deadline throttles how
 * often arts may be used.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

public final class DarknessAid implements ModInitializer {
    public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "darkness_aid");
    public static final int IMPALE = 1;
    public static final int CROSSCUT = 2;
    public static final int ORBIT = 3;
    public static final int VAMPIRIC_ORBIT = 4;
    public static final int GROUND_TICKS = 3 * 20;
    public static final int ORBIT_TICKS = 5 * 20;

    /**
     * A scheduled hit: at is the world tick on which it lands, and it fires once, then is dropped
     * whether or not it dealt damage.
     */
    private record Strike(UUID owner,
                          UUID target,
                          String dimension,
                          long at,
                          float damage,
                          int kind) {
    }

    /**
     * Keeps the target entity itself rather than its UUID, so tick can test whether it has been
     * removed without a world lookup.
     */
    private record Ground(UUID owner,
                          class_1309 target,
                          String dimension,
                          long until) {
    }

    /**
     * nextPulse starts at the creation tick, so the first pulse happens on the first tick that
     * processes the orbit, then every 10 ticks until until.
     */
    private record Orbit(String dimension,
                         long until,
                         long nextPulse) {
    }

    private static final List<Strike> STRIKES = new ArrayList<>();
    /**
     * Keyed by target, so impaling an already held target replaces its entry, renewing the timer
     * and taking the new owner.
     */
    private static final Map<UUID, Ground> GROUNDED = new HashMap<>();
    private static final Map<UUID, Orbit> ORBITS = new HashMap<>();
    private static boolean initialized;

    public static final int SHARED_RECOVERY = 40;
    /**
     * Tick at which each player may use an art again; a player with no entry counts as free from
     * tick 0.
     */
    private static final Map<UUID, Long> FREE_AT = new HashMap<>();

    /**
     * Reads the time through the server rather than the player's own world, unlike start and tick,
     * which use the player's world.
     */
    private static long now(class_3222 player) {
        return player.method_5682().method_30002().method_8510();
    }

    /** True once the shared recovery after the last art has run out. */
    public static boolean free(class_3222 player) {
        return now(player) >= FREE_AT.getOrDefault(player.method_5667(), 0L);
    }

    public static int secondsLeft(class_3222 player) {
        // Adding 19 before dividing rounds partial seconds up: 21 ticks left gives 40 / 20 = 2
        // seconds, 0 left gives 0, and a passed deadline is clamped to 0 by Math.max.
        return (int) Math.max(0, (FREE_AT.getOrDefault(player.method_5667(), 0L)
                - now(player) + 19) / 20);
    }

    public static void occupy(class_3222 player, int ticks) {
        // The deadline covers the art's own length plus the fixed recovery: occupying for 26 ticks
        // at tick 1000 frees the player at 1066.
        FREE_AT.put(player.method_5667(), now(player) + ticks + SHARED_RECOVERY);
    }

    /** Client animation length in ticks for each kind. */
    public static int ticks(int kind) {
        // Any kind other than the three named ones, including the vampiric orbit constant, falls
        // back to 45 ticks.
        return kind == IMPALE ? 68 : kind == CROSSCUT ? 26
                : kind == ORBIT ? ORBIT_TICKS : 45;
    }

    @Override
    public void onInitialize() {
        // Registration must run only once, or each tick would process the static queues more than
        // once.
        if (initialized) {
            return;
        }
        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(DarknessAid::tick);
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> clearOwner(handler.field_14140.method_5667()));
        // The collections are static and outlive a stopped server, so they are emptied before
        // another server in the same process can see stale entries.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STRIKES.clear();
            GROUNDED.clear();
            ORBITS.clear();
            FREE_AT.clear();
        });
    }

    /**
     * Every art rechecks this at each step: lich status, same world, within 24 blocks (compared
     * squared, 576), a valid victim, none of the four protected tags, and an unobstructed line
     * from the owner's eyes to the centre of the target's box.
     */
    private static boolean allowed(class_3222 owner, class_1309 target) {
        return LichBookmarks.eligible(owner)
                && LichArts.isLich(owner)
                && target.method_37908() == owner.method_37908()
                && owner.method_5858(target) <= 24.0 * 24.0
                && CombatArts.eligibleVictim(owner, target, false)
                && Collections.disjoint(target.method_5752(),
                Set.of("fr.pet", "vb.bound", "li.mount", "grimwake_protected"))
                && CombatArts.clearPath(owner.method_51469(), owner,
                owner.method_33571(), target.method_5829().method_1005());
    }

    public static boolean start(class_3222 owner,
                                class_1309 target,
                                class_1799 currentForm,
                                int kind) {
        // The vampiric orbit kind is rejected here, as is an empty form stack.
        if ((kind != IMPALE && kind != CROSSCUT && kind != ORBIT)
                || currentForm.method_7960()
                || !allowed(owner, target)) {
            return false;
        }
        if (kind == ORBIT) {
            // One orbit per owner, and no more than 64 across the server.
            if (ORBITS.containsKey(owner.method_5667()) || ORBITS.size() >= 64) {
                return false;
            }
            long now = owner.method_51469().method_8510();
            ORBITS.put(owner.method_5667(), new Orbit(owner.method_37908()
                    .method_27983().method_29177().toString(), now + ORBIT_TICKS, now));
            // The orbit's visual is centred on the owner, passed as its own target.
            visual(owner, owner, currentForm, kind, now, ORBIT_TICKS);
            return true;
        }
        // Strikes are refused once more than 188 are pending, and impales also while 64 targets
        // are already held.
        if (STRIKES.size() > 188 || kind == IMPALE && GROUNDED.size() >= 64) {
            return false;
        }
        long now = owner.method_51469().method_8510();
        String dimension = owner.method_37908().method_27983().method_29177().toString();
        // Impale lands one 6-damage hit 8 ticks after the cast; crosscut lands two 3-damage hits
        // at 6 and 18 ticks.
        if (kind == IMPALE) {
            STRIKES.add(new Strike(owner.method_5667(), target.method_5667(),
                    dimension, now + 8L, 6.0F, kind));
        } else {
            STRIKES.add(new Strike(owner.method_5667(), target.method_5667(),
                    dimension, now + 6L, 3.0F, kind));
            STRIKES.add(new Strike(owner.method_5667(), target.method_5667(),
                    dimension, now + 18L, 3.0F, kind));
        }
        visual(owner, target, currentForm, kind, now, kind == IMPALE ? 68 : 26);
        return true;
    }

    static void visual(class_3222 owner, class_1309 target, class_1799 form,
                       int kind, long start, int duration) {
        // The packet carries form, target entity id, kind, start tick, duration and the owner's
        // theme, in this order, which a reader must match.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10793(form);
        buf.method_10804(target.method_5628());
        buf.writeByte(kind);
        buf.writeLong(start);
        buf.method_10804(duration);
        buf.writeByte(LichGeoFx.theme(owner));
        try {
            for (class_3222 viewer : owner.method_51469().method_18456()) {
                if (viewer.method_5858(target) < 48.0 * 48.0
                        && ServerPlayNetworking.canSend(viewer, VISUAL)) {
                    // Each send gets its own copy of the buffer; the original is released in the
                    // finally block even if sending throws.
                    ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(buf));
                }
            }
        } finally {
            buf.release();
        }
    }

    private static void clearOwner(UUID owner) {
        // Removes everything the leaving player owns; held targets are found by scanning owners,
        // since that map is keyed by target.
        STRIKES.removeIf(strike -> strike.owner().equals(owner));
        GROUNDED.values().removeIf(ground -> ground.owner().equals(owner));
        ORBITS.remove(owner);
        FREE_AT.remove(owner);
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Orbit>> orbits = ORBITS.entrySet().iterator();
        while (orbits.hasNext()) {
            Map.Entry<UUID, Orbit> entry = orbits.next();
            Orbit orbit = entry.getValue();
            class_3222 owner = server.method_3760().method_14602(entry.getKey());
            // An offline owner ends the orbit silently, with no closing packet.
            if (owner == null) {
                orbits.remove();
                continue;
            }
            long now = owner.method_51469().method_8510();
            if (!LichBookmarks.eligible(owner) || !LichArts.isLich(owner)
                    || !owner.method_37908().method_27983().method_29177()
                    .toString().equals(orbit.dimension()) || now >= orbit.until()) {
                orbits.remove();
                // Ending an orbit sends a one-tick packet with an empty form and kind 0 centred on
                // the owner.
                visual(owner, owner, class_1799.field_8037, 0, now, 1);
                continue;
            }
            if (now < orbit.nextPulse()) {
                continue;
            }
            entry.setValue(new Orbit(orbit.dimension(), orbit.until(), now + 10L));
            ArrayList<class_1309> near = new ArrayList<>();
            // Collects up to 16 living entities within 2 blocks (squared distance 4) that pass the
            // same checks as a cast target; each takes 1 damage per pulse.
            owner.method_51469().method_47575(
                    class_5575.method_31795(class_1309.class),
                    owner.method_5829().method_1014(2.0),
                    target -> owner.method_5858(target) <= 4.0 && allowed(owner, target),
                    near, 16);
            // Uses the registered rain damage type with the owner as attacker when it exists,
            // otherwise a source built from the owner's own damage sources.
            Optional<class_6880.class_6883<class_8110>> damageEntry =
                    owner.method_51469().method_30349().method_30530(class_7924.field_42534)
                            .method_40264(LichArts.RAIN_DAMAGE);
            class_1282 source = damageEntry.isPresent()
                    ? new class_1282(damageEntry.get(), owner)
                    : owner.method_48923().method_48802(owner);
            // The previous flag value is saved and restored in finally, so a throw or a nested
            // strike cannot leave the shared flag in the wrong state.
            boolean old = LichArts.striking;
            LichArts.striking = true;
            try {
                for (class_1309 target : near) {
                    target.method_5643(source, 1.0F);
                }
            } finally {
                LichArts.striking = old;
            }
        }

        Iterator<Strike> pending = STRIKES.iterator();
        while (pending.hasNext()) {
            Strike strike = pending.next();
            class_3222 owner = server.method_3760().method_14602(strike.owner());
            // A strike is dropped without hitting if its owner is offline or has left the
            // dimension where it was cast.
            if (owner == null || !owner.method_37908().method_27983()
                    .method_29177().toString().equals(strike.dimension())) {
                pending.remove();
                continue;
            }
            long now = owner.method_51469().method_8510();
            if (now < strike.at()) {
                continue;
            }
            pending.remove();
            if (!(owner.method_51469().method_14190(strike.target())
                    instanceof class_1309 target) || !allowed(owner, target)) {
                continue;
            }
            Optional<class_6880.class_6883<class_8110>> entry =
                    owner.method_51469().method_30349().method_30530(class_7924.field_42534)
                            .method_40264(LichArts.RAIN_DAMAGE);
            class_1282 source = entry.isPresent()
                    ? new class_1282(entry.get(), owner)
                    : owner.method_48923().method_48802(owner);
            boolean old = LichArts.striking;
            LichArts.striking = true;
            boolean wounded;
            try {
                wounded = target.method_5643(source, strike.damage());
            } finally {
                LichArts.striking = old;
            }
            // Only an impale that actually wounded a still-living target starts the 60-tick hold.
            if (wounded && target.method_5805()
                    && strike.kind() == IMPALE && GROUNDED.size() < 64) {
                GROUNDED.put(target.method_5667(), new Ground(owner.method_5667(),
                        target, strike.dimension(), now + GROUND_TICKS));
            }
        }

        Iterator<Ground> grounded = GROUNDED.values().iterator();
        while (grounded.hasNext()) {
            Ground ground = grounded.next();
            class_3222 owner = server.method_3760().method_14602(ground.owner());
            class_1309 target = ground.target();
            // The hold ends early once the owner leaves, the target is removed or stops
            // qualifying, or the owner changes dimension.
            if (owner == null || target.method_31481()
                    || !allowed(owner, target)
                    || !owner.method_37908().method_27983().method_29177()
                    .toString().equals(ground.dimension())
                    || owner.method_51469().method_8510() >= ground.until()) {
                grounded.remove();
                continue;
            }
            if (target instanceof class_3222 player) {
                // Held players lose creative-style flight, with their abilities resynced to the
                // client, and stop gliding.
                if (player.method_31549().field_7479) {
                    player.method_31549().field_7479 = false;
                    player.method_7355();
                }
                if (player.method_6128()) {
                    player.method_23670();
                }
            }
            class_243 velocity = target.method_18798();
            // Upward velocity is cut each tick: to at most 0 on the ground, at most -0.16 in the
            // air, so a target at 0.3 upward drops at -0.16.
            target.method_18800(velocity.field_1352,
                    Math.min(velocity.field_1351, target.method_24828() ? 0.0 : -0.16),
                    velocity.field_1350);
            target.field_6037 = true;
            // Resetting fall distance each tick keeps the forced descent from adding to later fall
            // damage.
            target.field_6017 = 0.0F;
        }
    }

    public static class_243 movement(class_1297 entity, class_243 movement) {
        // Only the server applies the clamp, and an empty map skips all lookups.
        if (entity.method_37908().method_8608() || GROUNDED.isEmpty()) {
            return movement;
        }
        Ground ground = GROUNDED.get(entity.method_5667());
        if (ground == null || !(entity instanceof class_1309 target)
                || entity.method_37908().method_8510() >= ground.until()) {
            return movement;
        }
        MinecraftServer server = entity.method_5682();
        class_3222 owner = server == null ? null
                : server.method_3760().method_14602(ground.owner());
        if (owner == null || !allowed(owner, target)) {
            return movement;
        }
        // On the ground a jump of 0.42 becomes 0; in the air upward motion becomes -0.08 while a
        // faster fall such as -0.5 passes through unchanged.
        return new class_243(movement.field_1352,
                Math.min(movement.field_1351, target.method_24828() ? 0.0 : -0.08),
                movement.field_1350);
    }

    public static int pendingForTests() {
        return STRIKES.size();
    }

    public static boolean orbiting(class_3222 owner) {
        return ORBITS.containsKey(owner.method_5667());
    }

    public static boolean groundedForTests(class_1309 target) {
        return GROUNDED.containsKey(target.method_5667());
    }
}
