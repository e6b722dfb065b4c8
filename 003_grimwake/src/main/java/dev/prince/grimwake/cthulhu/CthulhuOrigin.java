/*
 * Wires the Eldritch origin into the server: onInitialize loads config, registers the data pack
 * when OriginsCompat reports enabled, runs each subsystem init under an EldritchGuard label, and
 * hooks join, respawn, disconnect, tick, kill, damage and command events. The per-player Abyss
 * pool lives in CthulhuStore. It moves mainly through addAbyss, which clamps it to 0..800, and
 * spend, which checks it first. Both save the store and push a HUD snapshot through sendState.
 * Kills, hits and the passive pass on one tick in twenty refill the pool, and key presses and the
 * /eldritch and /cthulhu trees spend it through the arts and the Moon. Three static collections
 * (HURT, SENT, MODDED), keyed by player UUID, hold refill timing, send throttling and passive
 * state, and are emptied on disconnect and server stop.
 */
package dev.prince.grimwake.cthulhu;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;
import dev.prince.grimwake.cthulhu.bestiary.CthulhuBestiary;
import dev.prince.grimwake.cthulhu.charm.CharmTide;
import dev.prince.grimwake.cthulhu.fauna.CthulhuFauna;
import dev.prince.grimwake.cthulhu.fauna.FaunaEvents;
import dev.prince.grimwake.worldmenu.WorldMenus;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1972;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6908;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Entry point for the Child of Cthulhu (Eldritch) origin.
 */
public final class CthulhuOrigin implements ModInitializer {

    /**
     * Compared with CharacterStore's origin field in both active and holds; a player whose record
     * names any other origin gets none of this code's effects.
     */
    public static final String ID = "cthulhu:child_of_cthulhu";
    /** The Eldritch's built-in data pack. */
    public static final class_2960 PACK = new class_2960("grimwake_reborn", "cthulhu");
    /** The icon item, registered once. */
    public static final class_2960 ICON = new class_2960("grimwake_reborn", "cthulhu_icon");
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("Grimwake/Cthulhu");
    /**
     * A fixed UUID lets passives find, test and remove the same Dry Spell modifier on later passes
     * instead of stacking a new copy each time.
     */
    private static final java.util.UUID DRY = java.util.UUID.fromString("c7a11d00-0000-4000-8000-0000000d7e55");
    /**
     * Server tick of the last hit that refilled the Abyss, per player; allowDamage uses it to
     * space refills at least 20 ticks apart.
     */
    private static final java.util.Map<java.util.UUID, Integer> HURT = new java.util.HashMap<>();
    /** Last state packet per player: {tick, hash}. */
    private static final java.util.Map<java.util.UUID, long[]> SENT = new java.util.HashMap<>();
    /**
     * Players who got passives(p, true) on a tick pass; tick removes an entry to run the
     * withdrawal exactly once.
     */
    private static final java.util.Set<java.util.UUID> MODDED = new java.util.HashSet<>();

    /** The arts the slots cycle through. */
    static final int[] CYCLE = { 5, 2 };

    @Override
    public void onInitialize() {
        CthulhuConfig.load();
        if (!class_7923.field_41178.method_10250(ICON)) {
            class_2378.method_10230(class_7923.field_41178, ICON,
                    new class_1792(new class_1792.class_1793().method_7889(1)));
        }
        // The data pack is registered only when Origins is present.
        try {
            if (dev.prince.grimwake.OriginsCompat.enabled()) {
            // orElseThrow raises a RuntimeException if the container is absent, which the catch
            // below logs so the rest of onInitialize still runs.
            net.fabricmc.loader.api.ModContainer host = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .getModContainer("grimwake_reborn").orElseThrow();
            if (!ResourceManagerHelper.registerBuiltinResourcePack(PACK, host,
                    ResourcePackActivationType.ALWAYS_ENABLED)) {
                LOG.warn("The Eldritch data pack is missing from the mod; the origin will not exist.");
            }
            }
        } catch (RuntimeException | LinkageError e) {
            // Catching LinkageError as well covers classes that fail to load when a dependency is
            // absent, not only thrown exceptions.
            LOG.error("Could not register the Eldritch data pack", e);
        }
        EldritchGuard.guard("init-enchant", CthulhuEnchant::init);
        EldritchGuard.guard("init-charm-tide", CharmTide::init);
        EldritchGuard.guard("init-domains", CthulhuDomains::init);
        EldritchGuard.guard("init-charm", CthulhuCharm::init);
        EldritchGuard.guard("init-cold", CthulhuCold::init);
        EldritchGuard.guard("init-migration", CthulhuMigration::init);
        EldritchGuard.guard("init-aquamirae", dev.prince.grimwake.cthulhu.aquamirae.CthulhuAquamirae::init);
        EldritchGuard.guard("init-abilities", CthulhuAbilities::init);
        EldritchGuard.guard("init-fauna", CthulhuFauna::init);
        // A fauna kill extends the domain; if it grew, the Moon ripples.
        EldritchGuard.guard("init-fauna-kill", () -> FaunaEvents.KILL.register((domain, foe, victim) ->
                EldritchGuard.rule("fauna-kill", () -> {
                    // This path handles kills by the Eldritch's fauna, which onKill explicitly
                    // ignores; only a positive return from extend leads to the ripple.
                    if (domain.extend(CthulhuDomain.ticksFor(1.0,
                            5.0, victim.method_6063())) > 0) {
                        CthulhuMoon.ripple(domain, victim);
                    }
                })));
        EldritchGuard.guard("init-bestiary", CthulhuBestiary::init);
        EldritchGuard.guard("init-kit", CthulhuKit::init);
        EldritchGuard.guard("init-eye", CthulhuEye::init);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Static collections outlive the server object, so they are emptied here; otherwise a
            // new server in the same process would inherit old ticks, e.g. a stored HURT tick of
            // 50000 against a new tick of 100 gives a negative gap and blocks refills.
            HURT.clear(); SENT.clear(); MODDED.clear();
            EldritchGuard.reset();
        });
        // Domains are ended at SERVER_STOPPING, while the server is still running, rather than
        // after it has stopped.
        ServerLifecycleEvents.SERVER_STOPPING.register(s ->
                CthulhuDomains.endAll("the server is stopping"));
        ServerPlayConnectionEvents.JOIN.register((h, sender, server) -> {
            // sendState itself ignores players without this origin, so every join can call it.
            sendState(h.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            // Dropping all three entries keeps the collections from growing with departed players,
            // and a rejoin starts unthrottled, so its first snapshot is never skipped.
            HURT.remove(h.field_14140.method_5667());
            SENT.remove(h.field_14140.method_5667());
            MODDED.remove(h.field_14140.method_5667());
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((old, neu, alive) -> {
            // neu is the player object after respawn, so the snapshot goes to it rather than to
            // old.
            sendState(neu);
        });
        ServerTickEvents.END_SERVER_TICK.register(CthulhuOrigin::tick);
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, killer, killed) ->
                EldritchGuard.rule("kill", () -> { onKill(killer, killed); }));
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, src, amount) ->
                EldritchGuard.guardBool("damage", true,
                        () -> allowDamage(entity, src, amount)));
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Operator/debug surface: key presses and the board.
            dispatcher.register(class_2170.method_9247("grimwake_cthulhu")
                    .requires(src -> src.method_9259(2))
                    .then(class_2170.method_9247("key")
                        .then(class_2170.method_9247("primary").executes(ctx -> key(ctx, "primary")))
                        .then(class_2170.method_9247("secondary").executes(ctx -> key(ctx, "secondary")))
                        .then(class_2170.method_9247("ternary").executes(ctx -> key(ctx, "ternary"))))
                    .then(class_2170.method_9247("menu").executes(ctx -> {
                        // Returns 1 only when openBoard succeeds, so the command result tells
                        // whether the board opened.
                        var p = ctx.getSource().method_9207();
                        return openBoard(p) ? 1 : 0;
                    })));
            // The same tree goes under two labels; each is gated by mine.
            dispatcher.register(root("eldritch"));
            dispatcher.register(root("cthulhu"));
            // Operators: re-offer the origin to a player.
            dispatcher.register(class_2170.method_9247("grimwake").then(
                    class_2170.method_9247("cthulhu")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("offer")
                            .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ctx -> offer(ctx.getSource(),
                                        class_2186.method_9315(ctx, "player")))))));
        });
    }

    /**
     * Credits a player's kill to the Abyss and to the kill counter that earns Growth points.
     */
    private static void onKill(class_1297 killer, class_1309 killed) {
        // Kills by anything but a class_3222, kills of class_1657 or class_1531 entities, and
        // kills by an inactive player are all ignored.
        if (!(killer instanceof class_3222 p) || killed instanceof class_1657
                || killed instanceof class_1531 || !active(p)) return;
        // The entity currently being consumed never counts.
        if (killed == CthulhuSpirits.consuming) return;
        // The Eldritch's own fauna are never fuel.
        if (killed.method_5752().contains("gw.cth.fauna")) return;
        // Hunting grows you AND feeds the abyss: 5 to spend, 200 toward growth.
        addAbyss(p, 5);
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        // Pre-increment means the 200th kill itself earns the point: kills goes from 199 to 200,
        // and 200 % 200 == 0.
        if (++rec.kills % 200 == 0) {
            rec.points++;
            p.method_7353(class_2561.method_43470("Two hundred kills: one Growth point."), true);
        }
        // Runs for every counted kill, since kills changed even when no point was earned.
        store.method_80();
    }

    /** Kin not provoked by this player deal no damage; any other hit refills
     *  the Abyss, at most once a second. */
    private static boolean allowDamage(class_1309 e, class_1282 src, float amount) {
        // !(amount > 0) also turns away NaN, which fails every comparison; returning true lets
        // such damage, and damage to non-players or inactive players, proceed untouched.
        if (!(amount > 0) || !(e instanceof class_3222 p) || !active(p)) return true;
        // Returning false from ALLOW_DAMAGE cancels the hit; this applies only when the source's
        // attacker is a class_1309 in the KIN tag whose method_6065 result is anything other than
        // p, null included.
        if (src.method_5529() instanceof class_1309 a
                && a.method_5864().method_20210(CthulhuAllies.KIN) && a.method_6065() != p) return false;
        int now = p.method_5682().method_3780();
        Integer last = HURT.get(p.method_5667());
        // Example: last 100, now 115 gives a gap of 15 < 20, so the hit passes without a refill
        // and HURT keeps 100; at now 120 the gap is 20 and the refill runs.
        if (last != null && now - last < 20) return true;
        HURT.put(p.method_5667(), now);
        // Cancelled KIN hits never reach this refill, because the return above comes first.
        addAbyss(p, 5);
        return true;
    }

    /** True while this player is a living, non-spectator, confirmed and unpaused
     *  Eldritch whose origin is not disabled. */
    public static boolean active(class_3222 p) {
        // Cheap entity checks run before the CharacterStore lookup, and a null p yields false
        // rather than throwing.
        if (p == null || p.method_31481() || !p.method_5805() || p.method_7325()
                || p.method_5682() == null) return false;
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).players.get(p.method_5667());
        // A player with no Character entry counts as inactive.
        return c != null && ID.equals(c.origin) && c.confirmed && !c.paused
                && !dev.prince.grimwake.Capacity.originDisabled(p);
    }

    /** Has this origin, regardless of confirmed or paused state. */
    public static boolean holds(class_3222 p) {
        // Unlike active, p is not null-checked here; sendState tests for null before calling it.
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).players.get(p.method_5667());
        return c != null && ID.equals(c.origin);
    }

    /**
     * Reads the pool without saving or sending anything.
     */
    public static int abyss(class_3222 p) {
        return CthulhuStore.get(p.method_5682()).p(p).abyss;
    }

    public static void addAbyss(class_3222 p, int n) {
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        int old = rec.abyss;
        // Clamped to 0..800: 798 + 5 gives 800, 800 + 5 stays 800, and 3 + (-5) gives 0.
        rec.abyss = Math.max(0, Math.min(800, rec.abyss + n));
        // When the clamp leaves the value unchanged, nothing is saved and no snapshot is sent.
        if (rec.abyss != old) {
            store.method_80();
            sendState(p);
        }
    }

    /** Spends Abyss if the pool can cover it. */
    public static boolean spend(class_3222 p, int n) {
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        // Example: with 30 in the pool, spend(p, 40) returns false and changes nothing, while
        // spend(p, 30) drains it to 0; there is no clamp, only this check.
        if (rec.abyss < n) return false;
        rec.abyss -= n;
        store.method_80();
        sendState(p);
        return true;
    }

    private static int key(com.mojang.brigadier.context.CommandContext<class_2168> ctx, String slot)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Returns 1 even when the press did nothing, since key never lets a failure out.
        key(ctx.getSource().method_9207(), slot);
        return 1;
    }

    /**
     * Handles a key press. Any failure is logged and reported to the player,
     * so a casting bug never breaks the key handling.
     */
    public static void key(class_3222 p, String slot) {
        // Throwable is caught, so errors stop here too; the report has its own try, so a failure
        // while telling the player cannot escape either.
        try { keyBody(p, slot); }
        catch (Throwable t) {
            EldritchGuard.fail("key-" + slot, t, 100000);
            try { p.method_7353(class_2561.method_43470("THE TIDE FAILS").method_27692(class_124.field_1061), true); }
            catch (Throwable ignored) {}
        }
    }

    private static void keyBody(class_3222 p, String slot) {
        // An inactive player's press is silently ignored, with no message.
        if (!active(p)) return;
        String msg = "";
        switch (slot) {
            case "primary" -> {
                // Abilities answer first; otherwise crouching cycles slot A, else slot A's art casts.
                String form = p.method_5715()
                        ? CthulhuAbilities.cycle(p, true) : CthulhuAbilities.press(p, true);
                // Only a null from CthulhuAbilities falls through to the slot's own cycle or art;
                // an empty string counts as handled and shows nothing.
                msg = form != null ? form
                    : p.method_5715() ? cycle(p, true)
                        : art(p, CthulhuStore.get(p.method_5682()).p(p).slotA);
            }
            case "ternary" -> {
                // Same as primary, for slot B.
                String form = p.method_5715()
                        ? CthulhuAbilities.cycle(p, false) : CthulhuAbilities.press(p, false);
                // Passing false selects slot B in both CthulhuAbilities calls and in cycle.
                msg = form != null ? form
                    : p.method_5715() ? cycle(p, false)
                        : art(p, CthulhuStore.get(p.method_5682()).p(p).slotB);
            }
            case "secondary" -> {
                // Crouch + secondary toggles the board; plain secondary toggles
                // the Moon unless a menu is open.
                if (p.method_5715()) {
                    // This branch returns early, so toggling the board never sends an action-bar
                    // message.
                    if (WorldMenus.has(p)) WorldMenus.close(p);
                    else openBoard(p);
                    return;
                }
                // With a menu open, plain secondary does nothing, so the Moon is not toggled
                // behind it.
                if (WorldMenus.has(p)) return;
                msg = CthulhuMoon.toggle(p);
            }
            default -> {}
        }
        // Branches leave msg empty when there is nothing to report, and unknown slot names reach
        // here with it still empty, so nothing is shown.
        if (!msg.isEmpty()) p.method_7353(class_2561.method_43470(msg).method_27692(class_124.field_1075), true);
    }

    /** What the art on a slot does. Unknown or empty slots say so instead of casting. */
    static String art(class_3222 p, int art) {
        // Arts 1, 3 and 4 go to castArt with their number, while 2 and 5 have their own handlers;
        // any other value, 0 included, returns the hint without casting.
        return switch (art) {
            case 1 -> CthulhuAbilities.castArt(p, 1);
            case 2 -> CthulhuEnchant.infect(p);
            case 3 -> CthulhuAbilities.castArt(p, 3);
            case 4 -> CthulhuAbilities.castArt(p, 4);
            case 5 -> CthulhuEye.cast(p);
            default -> "NO ART EQUIPPED · OPEN THE BOARD (CROUCH + SECONDARY)";
        };
    }

    /** Shifts one slot to the next art. */
    static String cycle(class_3222 p, boolean primary) {
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        int cur = primary ? rec.slotA : rec.slotB;
        // Walks CYCLE and wraps: 5 goes to 2, and 2 goes back to 5; a current art not in CYCLE,
        // such as 0 or 3, falls to CYCLE[0], which is 5.
        int next = CYCLE[0];
        for (int i = 0; i < CYCLE.length; i++) {
            if (CYCLE[i] == cur) { next = CYCLE[(i + 1) % CYCLE.length]; break; }
        }
        if (primary) rec.slotA = next; else rec.slotB = next;
        store.method_80();
        sendState(p);
        // next always comes from CYCLE, so ART_NAMES is only indexed at 5 or 2.
        return (primary ? "PRIMARY: " : "TERNARY: ")
                + CthulhuStore.ART_NAMES[next].toUpperCase(java.util.Locale.ROOT) + "  ·  CROUCH + KEY: NEXT";
    }

    /** Opens the board for an active Eldritch; true if it opened. */
    public static boolean openBoard(class_3222 p) {
        // Short-circuit: SculkRitualMenus.open is not called at all for an inactive player, and
        // only a return of 1 counts as opened.
        return active(p)
                && dev.prince.grimwake.SculkRitualMenus.open(p) == 1;
    }

    /**
     * Once a second: applies the passives to active players and withdraws
     * them from players who stopped being active.
     */
    private static void tick(MinecraftServer server) {
        // Skips 19 of every 20 ticks.
        if (server.method_3780() % 20 != 0) return;
        // Runs once per pass for the whole server, before the player loop, under its own guard.
        EldritchGuard.guard("mend-sweep", () -> CthulhuEye.sweepMending(server));
        for (class_3222 p : server.method_3760().method_14571()) {
            boolean on = active(p);
            if (!on) {
                // Withdraw once, the first pass after the player stops being active.
                if (MODDED.remove(p.method_5667())) {
                    passives(p, false);
                }
                continue;
            }
            // Adding an entry that is already present changes nothing; passives(p, true) runs
            // again on every pass.
            MODDED.add(p.method_5667());
            passives(p, true);
        }
    }

    /** Applies (on) or withdraws (off) the Eldritch's passive effects. */
    static void passives(class_3222 p, boolean on) {
        try {
        if (on) {
            // Computed once and used both to gate the refill and to decide the modifier.
            boolean dry = dry(p);
            // Submerged or inside a domain, away from dry biomes: the Abyss refills.
            if (!dry && (p.method_5869() || CthulhuDomains.of(p) != null)) {
                // Adds 2 per pass; at 800 addAbyss changes nothing, so no save or snapshot
                // happens.
                addAbyss(p, 2);
            }
            // The Dry Spell: -10% attack damage while in a dry biome.
            class_1324 atk =
                    p.method_5996(class_5134.field_23721);
            if (atk != null) {
                // Adding only when absent and removing only when present keeps at most one Dry
                // Spell copy on the attribute.
                var old = atk.method_6199(DRY);
                if (dry && old == null) {
                    atk.method_26835(new class_1322(DRY, "Dry Spell", -0.10,
                            class_1322.class_1323.field_6331));
                } else if (!dry && old != null) {
                    atk.method_6200(DRY);
                }
            }
            p.method_6092(new class_1293(
                    class_1294.field_5923, 60, 0, true, false, false));
            CthulhuBrine.tick(p);
        } else {
            class_1324 atk =
                    p.method_5996(class_5134.field_23721);
            // Withdrawal only removes the Dry Spell modifier; there is no refill, effect or brine
            // tick on this branch.
            if (atk != null && atk.method_6199(DRY) != null) atk.method_6200(DRY);
        }
        // These three receive the flag both ways, so each does its own applying and withdrawing.
        CthulhuKit.passives(p, on);
        CthulhuCold.tick(p, on);
        CthulhuAquamirae.tick(p, on);
        // A snapshot goes out only on applying passes.
        if (on) sendState(p);
        } catch (Throwable t) {
            // Catching here keeps one player's failure from ending tick's loop for the remaining
            // players.
            EldritchGuard.fail("passives", t, 100000);
        }
    }

    /** Is this player standing in a dry biome? */
    public static boolean dry(class_3222 p) {
        // True if the biome at the player's block position passes any of the three checks.
        var biome = p.method_37908().method_23753(p.method_24515());
        return biome.method_40220(class_6908.field_36513)
                || biome.method_40220(class_6908.field_36518)
                || biome.method_40225(class_1972.field_9424);
    }

    /** Sends the HUD state, skipping an unchanged snapshot for up to two seconds. */
    public static void sendState(class_3222 p) {
        // Uses holds, not active, so paused or unconfirmed holders of the origin still get HUD
        // state.
        if (p == null || p.method_5682() == null || !holds(p)) return;
        MinecraftServer server = p.method_5682();
        CthulhuStore.P rec = CthulhuStore.get(server).p(p);
        long now = server.method_30002().method_8510();
        CthulhuDomain d = CthulhuDomains.of(p);
        // Inside a domain the Moon slot shows d.remaining(); otherwise it shows the cooldown left,
        // never negative: moonReady 1000 and now 940 give 60, while now 1200 gives 0.
        int moon = d != null ? d.remaining() : (int) Math.max(0, rec.moonReady - now);
        int charm = (int) Math.max(0, rec.charmReady - now);
        int brine = CthulhuBrine.stateOf(p, rec);
        int warp = (int) Math.max(0, rec.gazeReady - now);
        int mercy = (int) Math.max(0, rec.mercyReady - now);
        CthulhuNet.State msg = new CthulhuNet.State(rec.abyss,
                d != null,
                moon,
                0,
                charm,
                rec.slotA, rec.slotB,
                0,
                brine,
                warp,
                mercy,
                rec.climb);
        // Timers are hashed coarsely so small countdown changes don't resend.
        long hash = rec.abyss;
        // Timers are bucketed before hashing: moon 12 and 14 both give 2, while charm counts in
        // 20s, so 0..19 all give 0.
        for (long v : new long[] { d != null ? 1 : 0, moon / 5, 0,
                charm / 20, 0,
                brine,
                warp / 5,
                mercy / 5,
                rec.climb ? 1 : 0 })
            hash = hash * 31 + v;
        // slotA * 7 + slotB makes swapped slots hash differently: (5, 2) gives 37 and (2, 5) gives
        // 19.
        hash = hash * 31 + rec.slotA * 7 + rec.slotB;
        long[] last = SENT.get(p.method_5667());
        long tick = server.method_3780();
        // A changed hash always sends; an unchanged one is skipped until 40 ticks have passed
        // since the last send, then sent again.
        if (last != null && last[1] == hash && tick - last[0] < 40) return;
        // Recorded before sending, so the throttle counts from this send.
        SENT.put(p.method_5667(), new long[] { tick, hash });
        CthulhuNet.send(p, CthulhuNet.STATE, CthulhuNet.write(msg));
    }

    /** Operators, or an active Eldritch running the command as itself. */
    private static boolean mine(class_2168 src) {
        // && binds tighter than ||, so the pattern variable p is bound only in the right-hand
        // test, which runs only for non-operators.
        return src.method_9259(2)
                || src.method_9228() instanceof class_3222 p && active(p);
    }

    /**
     * Builds the player command tree registered as both /eldritch and /cthulhu; offer and admin
     * add their own operator requirement.
     */
    private static LiteralArgumentBuilder<class_2168> root(String label) {
        return class_2170.method_9247(label)
            .requires(CthulhuOrigin::mine)
            .executes(ctx -> help(ctx.getSource()))
            .then(class_2170.method_9247("help").executes(ctx -> help(ctx.getSource())))
            .then(class_2170.method_9247("menu").executes(ctx -> {
                var p = ctx.getSource().method_9207();
                if (!openBoard(p)) {
                    ctx.getSource().method_9213(class_2561.method_43470("Only Eldritch has the board."));
                    return 0;
                }
                return 1;
            }))
            .then(class_2170.method_9247("moon")
                .executes(ctx -> say(ctx.getSource(), CthulhuMoon.toggle(ctx.getSource().method_9207()))))
            .then(class_2170.method_9247("charm")
                .executes(ctx -> say(ctx.getSource(), CthulhuEnchant.infect(ctx.getSource().method_9207()))))
            // Bare /eldritch climb flips wall climbing; on/off set it explicitly.
            .then(class_2170.method_9247("climb")
                .executes(ctx -> climb(ctx.getSource(), null))
                .then(class_2170.method_9247("on").executes(ctx -> climb(ctx.getSource(), true)))
                .then(class_2170.method_9247("off").executes(ctx -> climb(ctx.getSource(), false))))
            .then(class_2170.method_9247("abyss").executes(ctx -> {
                class_3222 p = ctx.getSource().method_9207();
                CthulhuStore.P rec = CthulhuStore.get(p.method_5682()).p(p);
                ctx.getSource().method_9226(() -> class_2561.method_43470("Abyss " + rec.abyss + " / 800"
                        + " (one pool: the arts spend it, water and your dome refill it, dry air drains it) · Growth points "
                        + rec.points), false);
                // The abyss value doubles as the command result, so an empty pool gives 0.
                return rec.abyss;
            }))
            .then(class_2170.method_9247("offer").requires(src -> src.method_9259(2))
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .executes(ctx -> offer(ctx.getSource(), class_2186.method_9315(ctx, "player")))))
            .then(class_2170.method_9247("admin").requires(src -> src.method_9259(2))
                .then(class_2170.method_9247("abyss").then(class_2170.method_9244("amount", IntegerArgumentType.integer(0, 800))
                    .executes(ctx -> {
                        // Sets the pool directly, bypassing addAbyss; the argument's 0..800 range
                        // matches that clamp, and abyssFrac is reset with it.
                        class_3222 p = ctx.getSource().method_9207();
                        CthulhuStore store = CthulhuStore.get(p.method_5682());
                        CthulhuStore.P rec = store.p(p);
                        rec.abyss = IntegerArgumentType.getInteger(ctx, "amount");
                        rec.abyssFrac = 0;
                        store.method_80();
                        sendState(p);
                        return 1;
                    })))
                .then(class_2170.method_9247("points").then(class_2170.method_9244("amount", IntegerArgumentType.integer(0, 1000))
                    .executes(ctx -> {
                        class_3222 p = ctx.getSource().method_9207();
                        CthulhuStore store = CthulhuStore.get(p.method_5682());
                        // No sendState follows, since points is not among the State fields sent to
                        // the HUD.
                        store.p(p).points = IntegerArgumentType.getInteger(ctx, "amount");
                        store.method_80();
                        return 1;
                    })))
                .then(class_2170.method_9247("end").executes(ctx -> {
                    // Ends every domain on the server, not just the caller's.
                    CthulhuDomains.endAll("an operator ended it");
                    return 1;
                }))
                .then(class_2170.method_9247("reload").executes(ctx -> {
                    // Rereads the config, then echoes moonReach from the new values.
                    CthulhuConfig.load();
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Eldritch config read: moonReach "
                            + CthulhuConfig.moonReach), true);
                    return 1;
                }))
                .then(class_2170.method_9247("status").executes(ctx -> {
                    ctx.getSource().method_9226(() -> class_2561.method_43470(CthulhuDomains.describe()), false);
                    return 1;
                })));
    }

    private static int climb(class_2168 src, Boolean want)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        class_3222 p = src.method_9207();
        CthulhuStore store = CthulhuStore.get(p.method_5682());
        CthulhuStore.P rec = store.p(p);
        // A null want flips the flag, so false becomes true and true becomes false; on/off set it
        // directly.
        rec.climb = want != null ? want : !rec.climb;
        store.method_80();
        sendState(p);
        boolean on = rec.climb;
        src.method_9226(() -> class_2561.method_43470("Wall climbing is " + (on
                ? "ON: walk into a wall to climb it, sneak to hold. /eldritch climb off turns it off."
                : "OFF. /eldritch climb on turns it on.")).method_27692(class_124.field_1075), false);
        return 1;
    }

    private static int say(class_2168 src, String msg) {
        // An empty message from the action prints nothing.
        if (!msg.isEmpty()) src.method_9226(() -> class_2561.method_43470(msg), false);
        return msg.isEmpty() ? 1 : 0;
    }

    private static int help(class_2168 src) {
        src.method_9226(() -> class_2561.method_43470("Eldritch: Secondary raises the Drowned Moon, Crouch + Secondary opens the board, Primary and Ternary use the arts you equip there. /eldritch menu | moon | charm | climb on/off | abyss | piranha | bubble | drown | warp | pressure | ward | roar | glide (/cthulhu works too)")
                .method_27692(class_124.field_1075), false);
        return 1;
    }

    /** Re-offers the origin to one player. */
    private static int offer(class_2168 src, class_3222 sp) {
        // Whatever text resend returns is echoed back to the command source.
        String msg = CthulhuMigration.resend(sp);
        src.method_9226(() -> class_2561.method_43470(msg), true);
        return 1;
    }
}
