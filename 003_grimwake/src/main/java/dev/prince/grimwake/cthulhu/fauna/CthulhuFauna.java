/*
 * Keeps a population of tagged mobs alive inside every active domain and fades it out when the
 * domain ends. Each server tick, a Pop record is created for each newly active domain; then each
 * Pop is pruned of vanished bodies, its bodies are steered toward wander goals or prey and kept
 * inside the shell, and new bodies are spawned up to a target, with a separate roll for a Maze
 * Mother. Three structures must stay in step: the static POPS and BY_ENTITY maps, and each Pop's
 * bodies map together with the domain's fauna set in CthulhuFaunaBridge. The spawn and removal
 * paths update all of them, and FaunaView.serverCount mirrors BY_ENTITY's size so that the event
 * handlers can skip work cheaply. Worlds whose populations changed are queued in DIRTY and sent to
 * their players at the end of the tick, resent every 100 ticks, and sent to players on join or
 * world change.
 */
package dev.prince.grimwake.cthulhu.fauna;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.CthulhuDamage;
import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.CthulhuFaunaBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1477;
import net.minecraft.class_1569;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_5134;
import net.minecraft.class_5819;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The creatures of every active dome.  One population record exists per
 * active domain; its bodies are real server mobs, tagged, steered here
 * and kept inside the dome's shell, and they fade out when the dome ends.
 */
public final class CthulhuFauna {

    /**
     * Holds only static state and handlers; it is never instantiated.
     */
    private CthulhuFauna() {}

    static final Logger LOG = LoggerFactory.getLogger("Grimwake/CthulhuFauna");
    /**
     * Added to every spawned body; the damage, death, use and load handlers recognise bodies by
     * this tag.
     */
    static final String TAG = "gw.cth.fauna";

    /** One living body of the population. */
    static final class Body {
        /**
         * Equals the entity's uuid and is the key in Pop.bodies and BY_ENTITY.
         */
        final UUID id;
        final class_2960 species;
        /**
         * Copied from the species at spawn; maze marks a Maze Mother, and only one may exist per
         * dome.
         */
        final boolean piranha, large, maze;
        /**
         * Spawn tick, which prune uses to detect bodies that vanish within 60 ticks.
         */
        final long born;
        /**
         * Base distance per tick from speedFor; hunting multiplies it by 1.8.
         */
        final double speed;
        /**
         * Random value from 0 to 999 that offsets the vertical bob, the prey scan interval (phase
         * % 6) and the piranha bite cooldown (phase % 7), so bodies do not act in lockstep.
         */
        final int phase;
        /**
         * canAttack is true only for non-piranhas whose mob has the attribute checked at spawn,
         * and it drops to false if a melee attack throws; manual is set after three stuck checks
         * in a row, and steer then moves the body by position.
         */
        boolean canAttack, manual;
        /**
         * stuck counts consecutive failed progress checks; clamps counts how often the hard
         * barrier moved this body.
         */
        int stuck, clamps;
        /**
         * goal is the current wander target, or null; lastPos is the position at the last stuck
         * check.
         */
        class_243 goal, lastPos;
        /**
         * All four hold server tick numbers: when the goal expires, when progress was last
         * checked, when the next bite is allowed and when the next prey scan may run.
         */
        long goalUntil, lastCheck, biteReady, scanAt;
        /** Attack focus, kept by uuid so that the scan runs sparsely. */
        UUID prey;

        /**
         * The immutable traits are fixed here; goals, prey and counters start empty or zero and
         * are filled in by steer and focus.
         */
        Body(UUID id, class_2960 species, boolean piranha, boolean large, boolean maze, long born,
             double speed, int phase) {
            this.id = id; this.species = species; this.piranha = piranha;
            this.large = large; this.maze = maze; this.born = born;
            this.speed = speed; this.phase = phase;
        }
    }

    /**
     * The population of one domain: its bodies, spawn timers, fade state and per-dome species
     * bookkeeping.
     */
    static final class Pop {
        final CthulhuDomain d;
        /**
         * Creation tick; tickPop treats the first 160 ticks after it as the opening phase.
         */
        final long created;
        /**
         * A value from 0 to 19 taken from the owner's uuid, so the once-a-second upkeep of
         * different domes falls on different ticks.
         */
        final int phase;
        /**
         * Insertion order is kept, so the steering, upkeep and network messages visit bodies in
         * spawn order.
         */
        final Map<UUID, Body> bodies = new LinkedHashMap<>();
        /**
         * Tick numbers for the next spawn pass, the next Maze Mother roll and the end of the fade.
         */
        long nextSpawn, nextMaze, fadeEnd;
        /**
         * Starts at -100 so that the first friends() call already finds 20 or more ticks elapsed
         * and fills the list.
         */
        long friendsAt = -100L;
        /**
         * Maze Mothers actually spawned in this dome, compared against FaunaConfig.mazePerDome.
         */
        int mazeSpawned;
        boolean fading, dirty;
        /**
         * Cached result of friends(), replaced at most once every 20 ticks.
         */
        List<class_3222> friends = List.of();
        /** species id -> until which the species seems unusable in this dome */
        final Map<class_2960, Long> blocked = new HashMap<>();
        /** quick deaths per species */
        final Map<class_2960, Integer> strikes = new HashMap<>();
        /** species already reported to the owner's bestiary from this dome */
        final Set<class_2960> seen = new HashSet<>();

        /**
         * The first spawn pass comes 4 ticks after creation; the first Maze Mother roll waits one
         * full maze window.
         */
        Pop(CthulhuDomain d, long now) {
            this.d = d;
            this.created = now;
            this.phase = Math.floorMod(d.owner.hashCode(), 20);
            this.nextSpawn = now + 4;
            this.nextMaze = now + FaunaConfig.mazeWindow;
        }
    }

    /**
     * Keyed by domain identity, not equals, so each domain object gets exactly one Pop.
     */
    static final Map<CthulhuDomain, Pop> POPS = new IdentityHashMap<>();
    /**
     * Reverse lookup from a body's entity uuid to its population; handlers use it to tell tracked
     * bodies from untracked tagged mobs.
     */
    static final Map<UUID, Pop> BY_ENTITY = new HashMap<>();
    /** worlds with pending changes, sent out once per tick */
    static final Set<class_3218> DIRTY = Collections.newSetFromMap(new IdentityHashMap<>());
    /** species ids that this server could not use; no further attempts */
    static final Set<class_2960> BAD = new HashSet<>();

    /**
     * Running totals for diagnostics; clearState does not reset them.
     */
    public static long spawnedTotal, vanishedTotal, clampsTotal, bitesTotal;

    /**
     * Loads the config first so that the tick handler registered next sees the settings from its
     * first call.
     */
    public static void init() {
        FaunaConfig.load();
        ServerTickEvents.END_SERVER_TICK.register(CthulhuFauna::tick);

        // The species cache is rebuilt after start and after each data pack reload, so
        // FaunaSpecies lookups see the current registries.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> FaunaSpecies.invalidate());
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, m, ok) -> FaunaSpecies.invalidate());
        // All bodies are discarded when the server stops.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> discardEverything());
        // Clears the maps a second time after shutdown; by then discardEverything has already run
        // at SERVER_STOPPING.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clearState());

        // Damage to and from tagged bodies is filtered, and their death
        // becomes a plain vanishing.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(CthulhuFauna::allowDamage);
        // Returning false from this handler cancels the death; allowDeath uses that to turn a
        // death into a discard.
        ServerLivingEntityEvents.ALLOW_DEATH.register(CthulhuFauna::allowDeath);

        // A kill by a tagged body fires the Kill event.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register(
                (world, killer, killed) -> {
                    // Skips all work while no body is tracked, and ignores killers that are not
                    // mobs.
                    if (FaunaView.serverCount <= 0
                            || !(killer instanceof class_1308 mob)) return;
                    // A kill counts only for a tracked body whose population is not fading.
                    Pop pop = BY_ENTITY.get(mob.method_5667());
                    if (pop == null || pop.fading) return;
                    FaunaEvents.KILL.invoker().onKill(pop.d, mob, killed);
                });

        // Right-clicking a tagged body does nothing.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
                FaunaView.is(entity) ? class_1269.field_5814 : class_1269.field_5811);

        // A tagged body that is loaded but not tracked by any population
        // is discarded.
        ServerEntityEvents.ENTITY_LOAD.register((e, world) -> {
            // Cheap checks first: non-mobs and entities with no tags return before the tag set is
            // searched.
            if (!(e instanceof class_1308) || e.method_5752().isEmpty()) return;
            if (!e.method_5752().contains(TAG)) return;
            if (BY_ENTITY.containsKey(e.method_5667())) return;
            // A tagged mob without a BY_ENTITY entry has no population to steer or fade it, so it
            // is removed as soon as it loads.
            e.method_31472();
        });

        // New players and players who change worlds get the current state of their world at once,
        // without waiting for the next broadcast.
        ServerPlayConnectionEvents.JOIN.register((h, s, server) -> catchUp(h.field_14140));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((p, from, to) -> catchUp(p));

        // Registers the fauna commands from FaunaCommands.
        CommandRegistrationCallback.EVENT.register(FaunaCommands::register);
    }

    // --- tick ---------------------------------------------------------

    private static void tick(MinecraftServer server) {
        // With no domains and no populations there is nothing to create, steer or fade.
        if (POPS.isEmpty() && CthulhuDomains.ACTIVE.isEmpty()) {
            return;
        }
        // Server tick counter; every timer in Pop and Body is compared against this value.
        long now = server.method_3780();
        try {
            if (FaunaConfig.enabled) {
                // Pops are created only while fauna is enabled; once fauna is disabled, existing
                // Pops go on only to fade.
                for (CthulhuDomain d : CthulhuDomains.ACTIVE) {
                    if (!POPS.containsKey(d)) {
                        POPS.put(d, new Pop(d, now));
                    }
                }
            }
            // Iterates over a copy because finish removes its Pop from POPS during the loop.
            for (Pop pop : new ArrayList<>(POPS.values())) {
                try {
                    tickPop(server, pop, now);
                } catch (RuntimeException e) {
                    LOG.error("The domain fauna of one dome stopped on an error", e);
                    if (!pop.fading) {
                        beginFade(pop, now);
                    }
                }
            }
            // Sends when something changed or on every hundredth tick, when broadcast also resends
            // all populated worlds.
            if (!DIRTY.isEmpty() || (now % 100L) == 0L) {
                broadcast(now);
            }
        } catch (RuntimeException e) {
            // Catches an error from outside the per-dome loop, so the tick event is not left with
            // an exception.
            LOG.error("The domain fauna heartbeat failed", e);
        }
        // The event handlers skip all work while this is zero.
        FaunaView.serverCount = BY_ENTITY.size();
    }

    /**
     * Runs the fade if the dome is no longer live; otherwise steering, upkeep on this dome's
     * phase, then spawn and maze timers, in that order.
     */
    private static void tickPop(MinecraftServer server, Pop pop, long now) {
        CthulhuDomain d = pop.d;
        class_3218 world = d.world;

        // A dome that is no longer active, or disabled fauna, lets the
        // population fade out.
        boolean live = FaunaConfig.enabled && CthulhuDomains.ACTIVE.contains(d);
        if (!live && !pop.fading) {
            beginFade(pop, now);
        }

        // Prune runs before the fading branch, so a fade whose bodies have all vanished ends on
        // this tick through the isEmpty check.
        prune(pop, now);

        // While fading, each tick scales a non-squid's velocity by 0.8: 0.1 becomes 0.08, then
        // 0.064, and so on.
        if (pop.fading) {
            // Squids stop swimming; the rest slows down.
            for (Body b : pop.bodies.values()) {
                class_1308 m = mob(world, b.id);
                if (m == null) continue;
                if (m instanceof class_1477 squid) {
                    squid.method_6670(0, 0, 0);
                } else {
                    m.method_18799(m.method_18798().method_1021(0.8));
                }
            }
            // Ends at fadeEnd, or as soon as no body is left.
            if (now >= pop.fadeEnd || pop.bodies.isEmpty()) {
                finish(pop);
            }
            return;
        }

        steerAll(pop, now);
        // Fires once every 20 ticks: with phase 7 it runs at ticks 13, 33, 53 and so on.
        if (((now + pop.phase) % 20L) == 0L) {
            upkeep(pop);
        }

        // The timer is advanced before the pass, so a pass that spawns nothing still waits for the
        // next interval.
        if (now >= pop.nextSpawn) {
            // First bodies early and in numbers, so that the dome is
            // inhabited within seconds of entering and not after a minute.
            boolean opening = (now - pop.created) < 160 && pop.bodies.size()
                    < Math.min(FaunaConfig.firstBatch, targetOf(pop));
            // Example: firstBatch 6 and target 10 give passes every 5 ticks until 6 bodies exist
            // or 160 ticks have passed, then every FaunaConfig.spawnEvery ticks.
            pop.nextSpawn = now + (opening ? 5 : FaunaConfig.spawnEvery);
            spawnPass(server, pop, now, opening);
        }
        if (now >= pop.nextMaze) {
            // The window restarts before the roll, so a failed roll waits a full window.
            pop.nextMaze = now + FaunaConfig.mazeWindow;
            mazeRoll(server, pop, now);
        }
    }

    // --- prune, fade, finish -------------------------------------------

    private static void prune(Pop pop, long now) {
        // Removes each body whose mob is gone, dead or removed, from all three places that track
        // it, and marks the world for resending.
        Iterator<Body> it = pop.bodies.values().iterator();
        while (it.hasNext()) {
            Body b = it.next();
            // Bodies whose mob is still alive are left alone.
            if (mob(pop.d.world, b.id) != null) continue;
            it.remove();
            BY_ENTITY.remove(b.id);
            CthulhuFaunaBridge.fauna(pop.d).remove(b.id);
            pop.dirty = true;
            DIRTY.add(pop.d.world);
            // A species whose bodies keep dying right after the spawn is
            // parked in the dome for some time, so that no loop builds up.
            if (!pop.fading && (now - b.born) < 60L) {
                // Strikes are not cleared by long-lived bodies; they accumulate until the third
                // one parks the species for 6000 ticks (20 × 300) and resets its count.
                int s = pop.strikes.merge(b.species, 1, Integer::sum);
                if (s >= 3) {
                    pop.blocked.put(b.species, now + 20L * 300L);
                    pop.strikes.remove(b.species);
                }
            }
        }
    }

    /** Starts the fade-out of a population. */
    private static void beginFade(Pop pop, long now) {
        pop.fading = true;
        // The fade lasts FaunaConfig.fadeTicks; msg reports the remaining ticks, capped at 200, to
        // clients.
        pop.fadeEnd = now + FaunaConfig.fadeTicks;
        pop.dirty = true;
        DIRTY.add(pop.d.world);
        for (Body b : pop.bodies.values()) {
            class_1308 m = mob(pop.d.world, b.id);
            if (m == null) continue;
            // Invulnerable, without AI and without a target while fading.
            m.method_5684(true);
            m.method_5977(true);
            m.method_5980(null);
        }
    }

    /**
     * Discards each remaining body with a small particle burst and removes the Pop; the caller in
     * tick iterates over a copy of POPS, so this removal is allowed.
     */
    private static void finish(Pop pop) {
        class_3218 world = pop.d.world;
        // Iterates over a copy of the ids because the loop also updates the tracking maps.
        for (UUID id : new ArrayList<>(pop.bodies.keySet())) {
            class_1297 e = world.method_14190(id);
            if (e != null) {
                world.method_14199(class_2398.field_28479,
                        e.method_23317(), e.method_23323(0.5), e.method_23321(),
                        4, 0.25, 0.25, 0.25, 0.01);
                e.method_31472();
                // Counts only bodies whose entity was still present.
                vanishedTotal++;
            }
            // Tracking entries are dropped even when the entity could not be found.
            BY_ENTITY.remove(id);
            CthulhuFaunaBridge.fauna(pop.d).remove(id);
        }
        pop.bodies.clear();
        POPS.remove(pop.d);
        DIRTY.add(world);
        // Updated at once so that the handlers stop checking as soon as the last body is gone.
        FaunaView.serverCount = BY_ENTITY.size();
    }

    /**
     * Used at server stop: discards every tracked entity that can be found, without particles or
     * counters, then empties all maps.
     */
    private static void discardEverything() {
        for (Pop pop : new ArrayList<>(POPS.values())) {
            for (UUID id : new ArrayList<>(pop.bodies.keySet())) {
                class_1297 e = pop.d.world.method_14190(id);
                if (e != null) {
                    e.method_31472();
                }
            }
        }
        clearState();
    }

    private static void clearState() {
        POPS.clear();
        BY_ENTITY.clear();
        DIRTY.clear();
        FaunaView.serverCount = 0;
    }

    // --- upkeep ---------------------------------------------------------

    private static void upkeep(Pop pop) {
        Set<UUID> set = CthulhuFaunaBridge.fauna(pop.d);
        for (Body b : pop.bodies.values()) {
            class_1308 m = mob(pop.d.world, b.id);
            if (m == null) continue;
            m.method_5855(m.method_5748());
            m.field_6017 = 0.0f;
            if (m.method_5809()) {
                m.method_5646();
            }
            // Keep the living body registered in the domain's fauna set.
            set.add(b.id);
        }
    }

    /**
     * Yields a mob only if it exists in this world, is a class_1308, is alive and has not been
     * removed; all other cases yield null, which the callers read as "gone".
     */
    static class_1308 mob(class_3218 world, UUID id) {
        class_1297 e = world.method_14190(id);
        return (e instanceof class_1308 m && m.method_5805() && !m.method_31481()) ? m : null;
    }

    /**
     * pop may be null when a tagged body is not tracked; then only the BY_ENTITY entry and the
     * count are updated.
     */
    static void forgetEntity(UUID id, Pop pop) {
        BY_ENTITY.remove(id);
        if (pop != null) {
            pop.bodies.remove(id);
            CthulhuFaunaBridge.fauna(pop.d).remove(id);
            pop.dirty = true;
            DIRTY.add(pop.d.world);
        }
        FaunaView.serverCount = BY_ENTITY.size();
    }

    // --- damage and death ----------------------------------------------

    /**
     * Tagged bodies take no damage while fading, from the listed damage
     * types or from the owner's allies.  They deal no damage once their
     * population is gone or fading, to each other, or to the owner's allies.
     */
    private static boolean allowDamage(class_1309 victim, class_1282 src, float amount) {
        // Nothing to check while no tagged body exists on the server.
        if (FaunaView.serverCount <= 0 || victim.method_37908().field_9236) {
            return true;
        }
        // The victim rules are applied first, then the attacker rules below; any false result
        // blocks the damage.
        boolean victimFauna = victim.method_5752().contains(TAG);
        if (victimFauna) {
            Pop pop = BY_ENTITY.get(victim.method_5667());
            // A fading body takes no damage.
            if (pop != null && pop.fading) {
                return false;
            }
            // No damage from these damage types.
            if (src.method_49708(class_8111.field_42342)
                    || src.method_49708(class_8111.field_42352)
                    || src.method_49708(class_8111.field_42340)
                    || src.method_49708(class_8111.field_42345)
                    || src.method_49708(class_8111.field_42346)
                    || src.method_49708(class_8111.field_42341)
                    || src.method_49708(class_8111.field_42354)
                    || src.method_49708(class_8111.field_42343)
                    || src.method_49708(class_8111.field_42337)
                    || src.method_49708(class_8111.field_42335)
                    || src.method_49708(class_8111.field_42338)
                    || src.method_49708(class_8111.field_42339)) {
                return false;
            }
            class_1297 by = src.method_5529();
            // Damage whose source entity is an ally of the domain's player is blocked.
            if (pop != null && by != null && CthulhuAllies.isAlly(pop.d.player, by)) {
                return false;
            }
        }
        // The attacker rules apply only when the source entity is a tagged mob.
        class_1297 at = src.method_5529();
        if (at instanceof class_1308 && at.method_5752().contains(TAG)) {
            // A tagged attacker with no BY_ENTITY entry has no population, so it deals no damage.
            Pop pop = BY_ENTITY.get(at.method_5667());
            // A body without a living population deals no damage.
            if (pop == null || pop.fading) {
                return false;
            }
            // Two tagged bodies never hurt each other, even from different domes.
            if (victimFauna) {
                return false;
            }
            // Allies of the owner are never hurt.
            if (CthulhuAllies.isAlly(pop.d.player, victim)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A dying tagged body vanishes in particles instead of dying:
     * no drops and no death.
     */
    private static boolean allowDeath(class_1309 e, class_1282 src, float amount) {
        // Same cheap exit as allowDamage.
        if (FaunaView.serverCount <= 0 || e.method_37908().field_9236) {
            return true;
        }
        if (e instanceof class_1308 && e.method_5752().contains(TAG)) {
            Pop pop = BY_ENTITY.get(e.method_5667());
            if (e.method_37908() instanceof class_3218 serverWorld) {
                serverWorld.method_14199(class_2398.field_28479,
                        e.method_23317(), e.method_23323(0.5), e.method_23321(),
                        8, 0.3, 0.3, 0.3, 0.02);
            }
            // Tracking is dropped before the discard, so prune later finds nothing to count as a
            // quick death.
            forgetEntity(e.method_5667(), pop);
            e.method_31472();
            vanishedTotal++;
            // False cancels the normal death, which leaves only the discard.
            return false;
        }
        return true;
    }

    // --- steering and attack -------------------------------------------

    private static void steerAll(Pop pop, long now) {
        class_3218 world = pop.d.world;
        if (pop.bodies.isEmpty()) {
            return;
        }
        ArrayList<class_1308> mobs = new ArrayList<>(pop.bodies.size());
        ArrayList<Body> bodies = new ArrayList<>(pop.bodies.size());
        for (Body b : pop.bodies.values()) {
            class_1308 m = mob(world, b.id);
            if (m != null) {
                mobs.add(m);
                bodies.add(b);
            }
        }
        class_243[] ps = new class_243[mobs.size()];
        for (int i = 0; i < ps.length; i++) {
            // Only clamp changes this array afterwards, by writing the body's own corrected
            // position into it.
            ps[i] = mobs.get(i).method_19538();
        }
        for (int i = 0; i < ps.length; i++) {
            // Failures are caught per body so that one broken species does not stop the others.
            try {
                steer(pop, bodies.get(i), mobs.get(i), ps, i, now);
            } catch (RuntimeException | LinkageError e) {
                // A creature that cannot be steered is removed and its
                // species skipped.
                LOG.warn("A domain creature ({}) could not be steered and was removed: {}",
                        bodies.get(i).species, e.toString());
                // Listing the species in BAD keeps usable() from choosing it again on this server.
                BAD.add(bodies.get(i).species);
                class_1308 m = mobs.get(i);
                forgetEntity(m.method_5667(), pop);
                m.method_31472();
            }
        }
    }

    /**
     * Combines the pull toward the goal or prey, separation, an inward push near the shell and a
     * bob into a wanted velocity, then applies it through push.
     */
    private static void steer(Pop pop, Body b, class_1308 m, class_243[] ps,
                              int self, long now) {
        CthulhuDomain d = pop.d;
        // No-clip and no gravity: the body is moved only by the steering here.
        if (!m.field_5960) m.field_5960 = true;
        if (!m.method_5740()) m.method_5875(true);

        class_243 c = d.center;
        class_243 pos = ps[self];
        double r = d.radius;

        // Hard barrier half a metre inside the shell.
        class_243 rel = pos.method_1020(c);
        double dist = rel.method_1033();
        // Example: with r 20, a body at distance 19.6 lies beyond 19.5 and is moved back to
        // distance 17.
        if (dist > r - 0.5) {
            if (!clamp(pop, b, m, c, rel, dist, r)) {
                return;
            }
            // Everything after this uses the corrected position.
            pos = m.method_19538();
            rel = pos.method_1020(c);
            dist = rel.method_1033();
            ps[self] = pos;
        }

        class_1309 focus = focus(pop, b, m, now);
        boolean hunting = focus != null;

        class_243 goal;
        if (hunting) {
            // Aims at the middle of the prey's height rather than its feet.
            goal = new class_243(focus.method_23317(),
                    focus.method_23318() + focus.method_17682() * 0.5,
                    focus.method_23321());
        } else {
            // A new goal is picked when there is none, when it has expired, or when the body is
            // within 1.5 m of it (2.25 is 1.5 squared).
            if (b.goal == null || now >= b.goalUntil || pos.method_1025(b.goal) < 2.25) {
                pickGoal(pop, b, m, pos, now);
            }
            goal = b.goal;
        }
        class_243 to = goal.method_1020(pos);
        double len = to.method_1033();

        // Stuck check every ten ticks: a new goal each time, and a body
        // stuck three times in a row is moved by hand.
        if ((now - b.lastCheck) >= 10L) {
            if (b.lastPos != null && len > 2.5) {
                if (pos.method_1022(b.lastPos) < b.speed * 10 * 0.12) {
                    b.stuck++;
                    // Zero makes the goal expire, so the next tick picks a new one.
                    b.goalUntil = 0L;
                    // Squids are excluded because push gives them no velocity vector to apply by
                    // position.
                    if (b.stuck >= 3 && !(m instanceof class_1477)) {
                        b.manual = true;
                    }
                } else {
                    b.stuck = 0;
                }
            }
            b.lastPos = pos;
            b.lastCheck = now;
        }

        // With no distance to the goal, the direction is the zero vector and the wanted motion is
        // only separation, edge push and bob.
        class_243 dir = len < 1.0E-4 ? class_243.field_1353 : to.method_1021(1.0 / len);
        double sp = b.speed * (hunting ? 1.8 : 1.0);
        if (!hunting && len < 3.0) {
            // Slows down close to a wander goal: at 1.5 m the speed is halved, and it never drops
            // below 30 percent.
            sp *= Math.max(0.3, len / 3.0);
        }
        class_243 want = dir.method_1021(sp);

        // Keep distance from others closer than 1.5 m.
        for (int j = 0; j < ps.length; j++) {
            if (j == self) continue;
            class_243 dv = pos.method_1020(ps[j]);
            double q = dv.method_1027();
            if (q < 2.25 && q > 1.0E-6) {
                double l = Math.sqrt(q);
                want = want.method_1019(dv.method_1021((1.0 / l) * ((1.5 - l) / 1.5) * sp * 0.8));
            }
        }
        // Soft push inward within five metres of the shell.
        double edge = r - 5.0;
        if (dist > edge && dist > 1.0E-6) {
            double k = Math.min(2.0, ((dist - edge) / 4.0) * 2.0);
            want = want.method_1020(rel.method_1021((1.0 / dist) * k * b.speed));
        }
        // A slight vertical bob, so that the motion does not look mechanical.
        want = want.method_1031(0.0, Math.sin((now + b.phase) * 0.09) * 0.008, 0.0);

        class_243 next = push(m, b, want, hunting);
        // A manual body is moved by its new velocity as a position step, and its velocity is then
        // zeroed; squids get null from push and skip this.
        if (b.manual && next != null) {
            m.method_5814(pos.field_1352 + next.field_1352,
                    pos.field_1351 + next.field_1351,
                    pos.field_1350 + next.field_1350);
            m.method_18799(class_243.field_1353);
        }
    }

    /**
     * Applies the wanted motion.  Squids take it as their swim velocity and
     * get null back; other mobs have their navigation stopped, their
     * velocity blended toward the wanted one and their rotation turned
     * along the motion.
     */
    private static class_243 push(class_1308 m, Body b, class_243 want, boolean hunting) {
        if (m instanceof class_1477 squid) {
            // The swim vector is normalised and scaled to 1.0 while hunting and 0.6 otherwise; a
            // tiny wanted vector becomes zero.
            class_243 v = want.method_1027() < 1.0E-9
                    ? class_243.field_1353 : want.method_1029().method_1021(hunting ? 1.0 : 0.6);
            squid.method_6670((float) v.field_1352, (float) v.field_1351, (float) v.field_1350);
            return null;
        }
        // Navigation is stopped so that path following does not pull against the steering.
        m.method_5942().method_6340();
        class_243 next = m.method_18798().method_35590(want, 0.3);
        m.method_18799(next);

        // Face the direction of motion.
        double h = Math.hypot(next.field_1352, next.field_1350);
        // Yaw is updated only above a small horizontal speed, so a nearly still body keeps facing
        // the same way.
        if (h > 0.004) {
            float ty = (float) (class_3532.method_15349(-next.field_1352, next.field_1350)
                    * (180.0 / Math.PI));
            float y = turn(m.method_36454(), ty, 16.0f);
            m.method_36456(y);
            // Body and head yaw are set to the same value as the entity yaw.
            m.method_5636(y);
            m.method_5847(y);
        }
        // Pitch follows the climb angle, limited to ±50 degrees and changed by at most 6 degrees
        // per tick; the 0.02 floor keeps nearly vertical motion from reaching the ±90 degree
        // limit.
        float tp = (float) (-class_3532.method_15349(next.field_1351, Math.max(h, 0.02))
                * (180.0 / Math.PI));
        m.method_36457(m.method_36455()
                + class_3532.method_15363(class_3532.method_15363(tp, -50.0f, 50.0f)
                        - m.method_36455(), -6.0f, 6.0f));
        return next;
    }

    /**
     * Moves from toward to by at most max degrees: from 0 toward 90 with max 16 gives 16.
     */
    static float turn(float from, float to, float max) {
        float dd = class_3532.method_15393(to - from);
        return from + class_3532.method_15363(dd, -max, max);
    }

    /**
     * Hard barrier: the body is put back three metres inside the shell
     * and given a small push inward.
     */
    private static boolean clamp(Pop pop, Body b, class_1308 m, class_243 c,
                                 class_243 rel, double dist, double r) {
        // A body exactly at the centre has no outward direction, so straight up is used.
        class_243 dir = dist < 1.0E-6 ? new class_243(0.0, 1.0, 0.0) : rel.method_1021(1.0 / dist);
        // The floor of 1 keeps very small domes from placing the body at or behind the centre.
        class_243 p = c.method_1019(dir.method_1021(Math.max(1.0, r - 3.0)));
        m.method_5859(p.field_1352, p.field_1351, p.field_1350);
        // A velocity of 0.1 toward the centre, the opposite of the outward direction.
        m.method_18799(dir.method_1021(-0.1));
        b.clamps++;
        clampsTotal++;
        return true;
    }

    /**
     * The owner and allies inside the dome, refreshed at most once a second.
     */
    private static List<class_3222> friends(Pop pop, long now) {
        // Players who are spectators, dead or outside the dome are left out; the owner is matched
        // by uuid and the others through CthulhuAllies.
        if (now - pop.friendsAt >= 20L) {
            CthulhuDomain d = pop.d;
            pop.friends = d.world.method_18766(p -> !p.method_7325()
                    && p.method_5805()
                    && d.contains(p)
                    && (p.method_5667().equals(d.owner)
                            || CthulhuAllies.isAlly(d.player, p)));
            pop.friendsAt = now;
        }
        return pop.friends;
    }

    /**
     * Up to six candidate points are tried; each candidate is either near a randomly chosen
     * friend, taken when the random draw is below 6, or uniform in a ball of radius span around
     * the centre.
     */
    private static void pickGoal(Pop pop, Body b, class_1308 m, class_243 pos, long now) {
        CthulhuDomain d = pop.d;
        class_3218 world = d.world;
        class_5819 rnd = world.field_9229;
        // The floor of 6 keeps small domes from giving a zero or negative wander radius.
        double span = Math.max(6.0, d.radius - 5.0);
        List<class_3222> friends = friends(pop, now);

        class_243 chosen = null;
        for (int tries = 0; tries < 6 && chosen == null; tries++) {
            class_243 p;
            if (!friends.isEmpty() && rnd.method_43048(10) < 6) {
                class_3222 f = friends.get(rnd.method_43048(friends.size()));
                // From 2 m below to 7 m above the friend, and 4 to 17 m away horizontally.
                p = f.method_19538()
                        .method_1031(0.0, -2.0 + rnd.method_43058() * 9.0, 0.0)
                        .method_1019(horizontal(rnd, 4.0 + rnd.method_43058() * 13.0));
            } else {
                p = d.center.method_1019(rndInSphere(rnd, span));
            }
            // Points outside the span ball are rejected, including those built around friends.
            if (p.method_1025(d.center) > span * span) continue;
            class_2338 bp = class_2338.method_49638(p);
            // Both block checks must pass for every candidate, the last one included.
            if (!world.method_24794(bp) || !world.method_22340(bp)) continue;
            // The last round waives the wall probe.
            if (tries < 5 && !world.method_8320(bp).method_26220(world, bp).method_1110()) continue;
            chosen = p;
        }
        if (chosen == null) {
            // When all six tries fail, the body heads for 2 m above the centre.
            chosen = d.center.method_1031(0.0, 2.0, 0.0);
        }
        b.goal = chosen;
        // Each goal holds for 90 to 199 ticks unless the body reaches it or gets stuck first.
        b.goalUntil = now + 90L + rnd.method_43048(110);
    }

    static class_243 rndDir(class_5819 r) {
        // Three Gaussian components normalised give a direction with no preferred axis; a
        // near-zero vector falls back to straight up.
        double x = r.method_43059(), y = r.method_43059(), z = r.method_43059();
        double l = Math.sqrt(x * x + y * y + z * z);
        if (l < 1.0E-6) return new class_243(0.0, 1.0, 0.0);
        return new class_243(x / l, y / l, z / l);
    }

    static class_243 horizontal(class_5819 r, double len) {
        // A uniform angle around the vertical axis; y stays 0.
        double a = r.method_43058() * Math.PI * 2;
        return new class_243(Math.cos(a) * len, 0.0, Math.sin(a) * len);
    }

    /**
     * Uniform random point in a ball (the cube root keeps the volume
     * uniform).
     */
    static class_243 rndInSphere(class_5819 r, double rad) {
        // Example: a draw of 0.125 gives a distance of 0.5 × rad, since the cube root of 0.125 is
        // 0.5.
        return rndDir(r).method_1021(rad * Math.cbrt(r.method_43058()));
    }

    /**
     * "Enemy or not" for the focus scan.  Only living entities inside the
     * dome count, never spectators or tagged bodies; players only with PvP
     * on and when neither creative nor allied.
     */
    static boolean enemy(Pop pop, class_1309 e) {
        // Dead, removed and field_7325 entities are rejected first; tagged bodies are never prey.
        if (e == null || !e.method_5805() || e.method_31481() || e.method_7325()) return false;
        if (FaunaView.tagged(e)) return false;
        CthulhuDomain d = pop.d;
        class_3222 owner = d.player;
        if (!d.contains(e)) return false;
        if (e instanceof class_3222 p) {
            if (p.method_7337()) return false;
            // Players are decided here and never reach the CthulhuAllies.eligible check.
            return d.world.method_8503().method_3852() && !CthulhuAllies.isAlly(owner, p);
        }
        if (!CthulhuAllies.eligible(owner, e)) return false;
        // Monsters are always enemies.
        if (e instanceof class_1569) return true;
        // Mobs that target the owner or an ally,
        if (e instanceof class_1308 mob) {
            // Counts when the mob's current target is an ally of the owner.
            class_1309 t = mob.method_5968();
            if (t != null && CthulhuAllies.isAlly(owner, t)) return true;
        }
        // and whoever the owner hit or was hit by within the last ten seconds.
        if (owner != null) {
            // The 200-tick window is compared against the owner's own tick counter.
            if (owner.method_6052() == e && (owner.field_6012 - owner.method_6083()) < 200) return true;
            if (owner.method_6065() == e && (owner.field_6012 - owner.method_6117()) < 200) return true;
        }
        return false;
    }

    /**
     * Returns the body's current prey or null, and as side effects sets or clears the mob's target
     * and bites when in reach.
     */
    private static class_1309 focus(Pop pop, Body b, class_1308 m, long now) {
        // Only piranhas and bodies with canAttack ever hunt.
        if (!b.piranha && !b.canAttack) return null;
        // Piranha bites can be switched off in the config.
        if (b.piranha && !FaunaConfig.piranhaBite) return null;
        class_3218 world = pop.d.world;
        class_1309 cur = null;

        if (b.prey != null) {
            class_1297 e = world.method_14190(b.prey);
            // Kept prey is dropped once it stops being an enemy or moves more than 28 m away (784
            // squared).
            if (e instanceof class_1309 living && enemy(pop, living) && living.method_5858(m) < 28.0 * 28.0) {
                cur = living;
            } else {
                b.prey = null;
            }
        }
        // A body without prey scans only every 12 to 17 ticks, offset by its phase, and takes the
        // nearest enemy within 14 m of its box for piranhas or 16 m for others.
        if (cur == null && now >= b.scanAt) {
            b.scanAt = now + 12 + (b.phase % 6);
            double bq = 1.0E18;
            for (class_1309 e : world.method_8390(class_1309.class,
                    m.method_5829().method_1014(b.piranha ? 14.0 : 16.0), x -> x != m && enemy(pop, x))) {
                double q = e.method_5858(m);
                if (q < bq) {
                    bq = q;
                    cur = e;
                }
            }
            // Remembers the result as a uuid, or clears it, so the next ticks skip the scan while
            // the prey is still valid.
            b.prey = cur == null ? null : cur.method_5667();
        }
        if (cur != null) {
            // Non-piranhas also get the prey as their own target; piranhas bite only through this
            // method.
            if (!b.piranha && m.method_5968() != cur) {
                m.method_5980(cur);
            }
            // Bites when the cooldown is over and the body's box, grown by 1.4 for large bodies or
            // 0.55 for others, touches the prey's box.
            if (now >= b.biteReady && m.method_5829().method_1014(b.large ? 1.4 : 0.55)
                    .method_994(cur.method_5829())) {
                hit(pop, b, m, cur, now);
            }
        } else if (!b.piranha && m.method_5968() != null) {
            m.method_5980(null);
        }
        return cur;
    }

    /**
     * One bite: piranhas deal the domain's piranha damage, other creatures
     * use their own melee attack.
     */
    private static void hit(Pop pop, Body b, class_1308 m, class_1309 prey, long now) {
        class_3218 world = pop.d.world;
        // Piranha cooldown is 16 to 22 ticks depending on phase; other bodies wait 20 ticks.
        b.biteReady = now + (b.piranha ? 16 + (b.phase % 7) : 20L);
        // Health plus absorption before the attack, so the dealt amount also counts absorbed
        // hearts.
        float before = prey.method_6032() + prey.method_6067();
        if (b.piranha) {
            class_1282 src = CthulhuDamage.of(world, CthulhuDamage.PIRANHA, pop.d.player);
            // Keep the prey's velocity: no knockback.
            class_243 keep = prey.method_18798();
            // Bite damage is scaled by the domain's dmg factor, and the prey's previous velocity
            // is written back afterwards.
            prey.method_5643(src, (float) (FaunaConfig.biteDamage * pop.d.dmg));
            prey.method_18799(keep);
        } else {
            try {
                m.method_6121(prey);
            } catch (RuntimeException e) {
                // A mob whose melee attack throws stops hunting, because focus returns null while
                // canAttack is false.
                b.canAttack = false;
            }
        }
        bitesTotal++;
        float dealt = before - (prey.method_6032() + prey.method_6067());
        // The bite event fires only when health plus absorption actually fell.
        if (dealt > 0.0f) {
            FaunaEvents.BITE.invoker().onBite(pop.d, m, prey, dealt);
        }
        world.method_43128(null, prey.method_23317(), prey.method_23318(), prey.method_23321(),
                class_3417.field_14992, class_3419.field_15251, 0.35f, 1.7f);
    }

    // --- spawning --------------------------------------------------------

    static int targetOf(Pop pop) {
        // The per-dome cap never exceeds 24.
        int cap = Math.min(24, FaunaConfig.cap);
        boolean maze = FaunaConfig.mazePerDome > 0
                && pop.mazeSpawned < FaunaConfig.mazePerDome
                && FaunaSpecies.byId(FaunaSpecies.MAZE_MOTHER) != null;
        // While a Maze Mother can still spawn, one slot is kept free for it: cap 24 gives 23, and
        // cap 1 stays 1. FaunaBudget then lowers the target for the dome's radius.
        return Math.min(maze ? Math.max(1, cap - 1) : cap,
                FaunaBudget.target(pop.d.radius, cap));
    }

    private static void spawnPass(MinecraftServer server, Pop pop, long now, boolean opening) {
        // The opening phase aims only at min(firstBatch, target).
        int target = opening ? Math.min(FaunaConfig.firstBatch, targetOf(pop)) : targetOf(pop);
        int count = pop.bodies.size();
        // Stops at the dome's target, or at the server-wide cap across all domes.
        if (count >= target || BY_ENTITY.size() >= FaunaConfig.serverCap) {
            return;
        }
        List<FaunaSpecies.Species> pool = pool(server, pop, now);
        if (pool.isEmpty()) {
            return;
        }
        // Two bodies per pass during the opening or while below half the target, otherwise one,
        // and never more than are missing: target 10 with 3 bodies gives 2, with 5 bodies gives 1.
        int n = Math.min(!opening && count >= target / 2 ? 1 : 2, target - count);
        for (int i = 0; i < n; i++) {
            FaunaSpecies.Species sp = pick(pool, pop);
            // pick gives null when every weight is zero, for example when only large species
            // remain and two large bodies already exist.
            if (sp == null) break;
            spawn(pop, sp, now);
        }
    }

    /**
     * The species allowed in the dome.  Without a bestiary: the owner's
     * explicit switches, else the species defaults.  With one: the picked
     * species, plus the piranha if it is picked and not switched off.
     * Gated and unusable species never count.
     */
    private static List<FaunaSpecies.Species> pool(MinecraftServer server, Pop pop, long now) {
        // Builds a fresh list on every pass, so changed switches, picks or blocks apply from the
        // next pass on.
        ArrayList<FaunaSpecies.Species> out = new ArrayList<>();
        FaunaStore store = FaunaStore.get(server);
        java.util.Set<class_2960> picks = FaunaPicks.bestiary(pop.d.player);
        if (picks == null) {
            // No bestiary: explicit switches or defaults.
            for (FaunaSpecies.Species sp : FaunaSpecies.all()) {
                // Without a bestiary, the owner's stored switch wins, and the species default
                // applies only where no switch is stored.
                if (sp.gated() || !usable(pop, sp, now)) continue;
                Boolean x = store.explicit(pop.d.owner, sp.id().toString());
                boolean on = x != null ? x : sp.defaultOn();
                if (on) out.add(sp);
            }
        } else {
            for (class_2960 id : picks) {
                FaunaSpecies.Species sp = FaunaSpecies.any(id);
                // The piranha is skipped here and handled only by the block below.
                if (sp == null || sp.gated() || sp.piranha() || !usable(pop, sp, now)) continue;
                out.add(sp);
            }
            FaunaSpecies.Species pir = FaunaSpecies.byId(FaunaSpecies.PIRANHA);
            Boolean x = store.explicit(pop.d.owner, FaunaSpecies.PIRANHA.toString());
            // The piranha joins only when it is picked and not switched off explicitly; no stored
            // switch counts as on.
            if (pir != null && picks.contains(FaunaSpecies.PIRANHA)
                    && (x == null || x) && usable(pop, pir, now)) {
                out.add(pir);
            }
        }
        return out;
    }

    /**
     * A species is unusable when it is in the server-wide BAD set or when this dome's block has
     * not yet expired.
     */
    private static boolean usable(Pop pop, FaunaSpecies.Species sp, long now) {
        if (BAD.contains(sp.id())) return false;
        Long until = pop.blocked.get(sp.id());
        return until == null || now >= until;
    }

    /**
     * Weighted roulette over the pool: each weight is divided by 1 + 0.6 × the number of living
     * bodies of that species, so a weight of 3 with two alive becomes 3 / 2.2 ≈ 1.36.
     */
    private static FaunaSpecies.Species pick(List<FaunaSpecies.Species> pool, Pop pop) {
        HashMap<class_2960, Integer> counts = new HashMap<>();
        int large = 0;
        for (Body b : pop.bodies.values()) {
            counts.merge(b.species, 1, Integer::sum);
            if (b.large) large++;
        }
        double[] w = new double[pool.size()];
        double sum = 0.0;
        int last = -1;
        for (int i = 0; i < w.length; i++) {
            FaunaSpecies.Species s = pool.get(i);
            // At most two large bodies: a third large species gets weight zero.
            if (s.large() && large >= 2) {
                w[i] = 0.0;
                continue;
            }
            w[i] = s.weight() / (1.0 + 0.6 * counts.getOrDefault(s.id(), 0));
            sum += w[i];
            last = i;
        }
        if (sum <= 0.0) return null;
        double roll = pop.d.world.field_9229.method_43058() * sum;
        for (int i = 0; i < w.length; i++) {
            roll -= w[i];
            // Zero-weight entries are never returned, even when the roll is already at or below
            // zero.
            if (w[i] > 0.0 && roll <= 0.0) return pool.get(i);
        }
        // Falls back to the last positive entry when rounding leaves the roll just above zero.
        return pool.get(last);
    }

    /** The spawned body, or null. */
    static class_1308 spawn(Pop pop, FaunaSpecies.Species sp, long now) {
        CthulhuDomain d = pop.d;
        class_3218 world = d.world;
        class_243 at = spot(pop, sp.type(), now);
        if (at == null) return null;

        class_1297 raw;
        try {
            raw = sp.type().method_5883(world);
        } catch (RuntimeException | LinkageError e) {
            // A species that cannot be created goes into BAD and is not tried again on this
            // server.
            bad(sp, "create", e);
            return null;
        }
        // A created entity that is not a class_1308 cannot be steered, so it is discarded and its
        // species listed in BAD.
        if (!(raw instanceof class_1308 m)) {
            bad(sp, "not a mob", null);
            if (raw != null) raw.method_31472();
            return null;
        }
        class_5819 rnd = world.field_9229;
        try {
            // Random yaw and level pitch at the chosen spot.
            m.method_5808(at.field_1352, at.field_1351, at.field_1350,
                    rnd.method_43057() * 360.0f, 0.0f);
            m.method_5943(world, world.method_8404(class_2338.method_49638(at)),
                    class_3730.field_16467, null, null);
            m.method_5971();
            // Persistent, without gravity, no-clip and with full air;
            // small bodies stay silent.
            m.method_5875(true);
            m.field_5960 = true;
            m.method_5855(m.method_5748());
            if (!sp.large()) {
                m.method_5803(true);
            }
            // A small random start velocity of up to ±0.025 horizontally and ±0.015 vertically.
            m.method_18800((rnd.method_43058() - 0.5) * 0.05,
                    (rnd.method_43058() - 0.5) * 0.03,
                    (rnd.method_43058() - 0.5) * 0.05);

            // If the world refuses the entity, it is discarded, but the species is not listed in
            // BAD.
            if (!world.method_8649(m)) {
                m.method_31472();
                return null;
            }
        } catch (RuntimeException | LinkageError e) {
            bad(sp, "spawn", e);
            try {
                m.method_31472();
            } catch (RuntimeException ignored) {}
            return null;
        }
        // The tags and tracking are added only after the entity is in the world.
        m.method_5780(TAG);
        m.method_5780("gw.cth.owner." + d.owner);
        CthulhuFaunaBridge.fauna(d).add(m.method_5667());

        boolean maze = sp.id().equals(FaunaSpecies.MAZE_MOTHER);
        Body b = new Body(m.method_5667(), sp.id(), sp.piranha(), sp.large(), maze,
                now, speedFor(sp, rnd), rnd.method_43048(1000));
        try {
            // An exception here leaves canAttack false, so the body never hunts.
            b.canAttack = !sp.piranha() && m.method_5996(class_5134.field_23721) != null;
        } catch (RuntimeException e) {}
        pop.bodies.put(b.id, b);
        BY_ENTITY.put(b.id, pop);
        pop.dirty = true;
        DIRTY.add(world);
        spawnedTotal++;
        // Report newly seen species to the bestiary; the piranha is not
        // collected.
        if (!sp.piranha() && pop.seen.add(sp.id())) {
            FaunaPicks.seen(d.player, sp.id());
        }
        FaunaView.serverCount = BY_ENTITY.size();
        return m;
    }

    /**
     * Logs only the first failure of a species, since BAD.add returns false for repeats.
     */
    private static void bad(FaunaSpecies.Species sp, String what, Throwable e) {
        if (BAD.add(sp.id())) {
            LOG.warn("Domain fauna species {} is skipped ({}){}", sp.id(), what,
                    e == null ? "" : ": " + e);
        }
    }

    /**
     * Base speed per species group, varied per body between 80 and 125
     * percent.
     */
    static double speedFor(FaunaSpecies.Species sp, class_5819 r) {
        // Example: a size-0 species with a draw of 1.0 gets 0.06 × 1.25 = 0.075.
        double base = sp.piranha() ? 0.1
                : sp.id().method_12832().equals("dolphin") ? 0.14
                : sp.size() >= 2 ? 0.045 : sp.size() == 1 ? 0.075 : 0.06;
        return base * (0.8 + r.method_43058() * 0.45);
    }

    /**
     * Spawn spot inside the dome, never in lava; the first eight tries
     * also want empty space and no player within three metres.
     */
    private static class_243 spot(Pop pop, class_1299<?> type, long now) {
        CthulhuDomain d = pop.d;
        class_3218 world = d.world;
        class_5819 rnd = world.field_9229;
        List<class_3222> friends = friends(pop, now);
        // Twelve tries: the first eight are strict, and the last four accept any loaded, allowed
        // point that is not lava.
        for (int tries = 0; tries < 12; tries++) {
            boolean strict = tries < 8;
            class_243 p;
            if (!friends.isEmpty() && rnd.method_43056()) {
                class_3222 f = friends.get(rnd.method_43048(friends.size()));
                // Near a friend: 4 to 20 m away horizontally, and from 4 m below to 12 m above.
                p = f.method_19538().method_1019(horizontal(rnd, 4.0 + rnd.method_43058() * 16.0))
                        .method_1031(0.0, -4.0 + rnd.method_43058() * 16.0, 0.0);
            } else {
                p = d.center.method_1019(rndInSphere(rnd, Math.max(6.0, d.radius - 6.0)));
            }
            // Spawns keep 4 m clear of the shell, which is stricter than the 0.5 m hard barrier in
            // steer.
            double lim = d.radius - 4.0;
            if (p.method_1025(d.center) > lim * lim) continue;
            class_2338 bp = class_2338.method_49638(p);
            if (!world.method_24794(bp) || !world.method_22340(bp)) continue;
            // Never in lava.
            if (world.method_8316(bp).method_15767(net.minecraft.class_3486.field_15518)) continue;
            if (strict) {
                if (!world.method_8320(bp).method_26220(world, bp).method_1110()) continue;
                boolean near = false;
                for (class_3222 pl : world.method_18456()) {
                    // 9 is 3 m squared; every player in the world counts here, not only friends.
                    if (pl.method_5707(p) < 9.0) {
                        near = true;
                        break;
                    }
                }
                if (near) continue;
            }
            return p;
        }
        // With no spot found, spawn returns null and the pass moves on.
        return null;
    }

    /**
     * The rare special: one roll per maze window, at most one Maze Mother
     * at a time and a limited number per dome.  Spawns only at larger
     * radii and when there is room.
     */
    private static void mazeRoll(MinecraftServer server, Pop pop, long now) {
        FaunaSpecies.Species sp = FaunaSpecies.byId(FaunaSpecies.MAZE_MOTHER);
        if (sp == null || BAD.contains(sp.id())) return;
        CthulhuDomain d = pop.d;
        // The per-dome limit is counted only from successful spawns.
        if (FaunaConfig.mazePerDome <= 0 || pop.mazeSpawned >= FaunaConfig.mazePerDome) {
            return;
        }
        if (d.radius < FaunaConfig.mazeMinRadius) return;
        // A Maze Mother at a time
        for (Body b : pop.bodies.values()) {
            if (b.maze) return;
        }
        // Uses the raw cap, not targetOf, so the slot reserved by targetOf can be filled.
        if (pop.bodies.size() >= Math.min(24, FaunaConfig.cap)
                || BY_ENTITY.size() >= FaunaConfig.serverCap) return;
        Boolean x = FaunaStore.get(server).explicit(d.owner, sp.id().toString());
        // Same rule as the pool without a bestiary: a stored switch wins over the default.
        boolean on = x != null ? x : sp.defaultOn();
        if (!on) return;
        // Spawns only when the random draw falls below FaunaConfig.mazeChance.
        if (d.world.field_9229.method_43058() >= FaunaConfig.mazeChance) return;
        class_1308 m = spawn(pop, sp, now);
        if (m != null) {
            pop.mazeSpawned++;
        }
    }

    // --- network --------------------------------------------------------

    private static FaunaNet.Msg msg(class_3218 w, long now) {
        // Collects one entry per body in world w that still has an entity, across all domes in
        // that world, up to 128 entries.
        ArrayList<FaunaNet.Entry> entries = new ArrayList<>();
        for (Pop pop : POPS.values()) {
            if (pop.d.world != w) continue;
            for (Body b : pop.bodies.values()) {
                class_1297 e = w.method_14190(b.id);
                if (e == null) continue;
                // Fields sent: the entity's network id, the two traits, the theme clamped to 0–4,
                // a variant from 0 to 2 taken from the uuid, and the fade ticks left, clamped to
                // 0–200, or 0 while not fading.
                entries.add(new FaunaNet.Entry(e.method_5628(), b.piranha, b.large,
                        Math.max(0, Math.min(4, pop.d.theme)),
                        Math.floorMod(b.id.hashCode(), 3),
                        pop.fading ? (int) Math.max(0L, Math.min(200L, pop.fadeEnd - now)) : 0));
                if (entries.size() >= 128) break;
            }
            if (entries.size() >= 128) break;
        }
        // The fade length is sent with a floor of 1.
        return new FaunaNet.Msg(Math.max(1, FaunaConfig.fadeTicks), entries);
    }

    private static void broadcast(long now) {
        // DIRTY is copied and cleared before sending, so worlds marked dirty during the send wait
        // for the next tick.
        Set<class_3218> worlds = Collections.newSetFromMap(new IdentityHashMap<>());
        worlds.addAll(DIRTY);
        DIRTY.clear();
        // Every five seconds all worlds with a population are resent, even
        // without changes.
        if ((now % 100L) == 0L) {
            for (Pop p : POPS.values()) {
                worlds.add(p.d.world);
            }
        }
        for (class_3218 w : worlds) {
            FaunaNet.sendAll(w.method_18456(), msg(w, now));
        }
    }

    /**
     * Sends the state of the player's world once if any population lives there; one message covers
     * all domes in that world, so the loop ends at the first match.
     */
    private static void catchUp(class_3222 p) {
        if (POPS.isEmpty()) return;
        class_3218 w = p.method_51469();
        for (Pop pop : POPS.values()) {
            if (pop.d.world != w) continue;
            FaunaNet.send(p, FaunaNet.write(msg(w, w.method_8503().method_3780())));
            return;
        }
    }
}
