/*
 * Runs the server side of the weapon arts: a vampire Hunt that strikes a locked target in timed
 * volleys paid for with blood, a hunter Arrowfall or Bladefall that drops three damage waves on a
 * marked ground point, and a lich hunt started by other code through lichHunt. Input packets on
 * INPUT are rate-limited per player and passed to activate, which either cancels the running cast
 * or starts one and stores it in ACTIVE under the player's UUID. Each server tick, tickArts
 * advances every Cast by its age in ticks and ends it when a check fails. broadcast and status
 * push VISUAL and STATUS packets to clients. The three maps are cleared when the server stops, and
 * per player on disconnect.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class CombatArts {
    public static final class_2960 INPUT = new class_2960("grimwake_reborn", "art_input");
    public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "art_visual");
    public static final class_2960 STATUS = new class_2960("grimwake_reborn", "art_status");
    public static final String VAMPIRE = "basic_origins:vampire_initiate", HUNTER = "hunter:hunter";
    /**
     * HUNT, ARROWFALL and BLADEFALL are written as the kind byte of VISUAL packets, where 0 means
     * the cast ended; HUNT_COST is blood spent per volley, and HUNT_CYCLE and LICH_HUNT are
     * lengths in ticks.
     */
    public static final int HUNT = 1, ARROWFALL = 2, BLADEFALL = 3, HUNT_COST = 25, HUNT_CYCLE = 48, LICH_HUNT = 160;
    static final float LICH_HUNT_DAMAGE = 1.5F;
    // True while an art is dealing damage, so those kills do not feed the vampire.
    static boolean striking;
    /**
     * Holds at most one cast per player; an entry here is what makes the next input cancel instead
     * of start.
     */
    private static final Map<UUID, Cast> ACTIVE = new HashMap<>();
    /**
     * World tick before which further input from that player is ignored.
     */
    private static final Map<UUID, Long> INPUT_AFTER = new HashMap<>();
    /**
     * Last status key sent to each player, so unforced status calls can skip unchanged payloads.
     */
    private static final Map<UUID, String> LAST_STATUS = new HashMap<>();

    /**
     * One running art. Owner and target are kept as UUIDs and looked up again each tick. start is
     * the tick that age is measured from, and it is reset for each new Hunt or lich cycle. strikes
     * counts hits in the current cycle. until and aidKind are used only by lich casts, where
     * aidKind -1 means no aid has been picked for the cycle yet.
     */
    public static final class Cast {
        final UUID owner, target;
        final String dimension;
        final int kind;
        final class_1799 weapon;
        final class_243 center;
        long start;
        int strikes;
        boolean lich;
        long until;
        int aidKind = -1;

        Cast(class_3222 player, class_1309 target, int kind, class_1799 weapon, class_243 center) {
            owner = player.method_5667();
            this.target = target == null ? null : target.method_5667();
            // The owner's dimension id at cast time; tickArts cancels the cast as soon as the
            // owner's current id differs.
            dimension = player.method_37908().method_27983().method_29177().toString();
            this.kind = kind;
            this.weapon = weapon;
            this.center = center;
            start = player.method_37908().method_8510();
        }
    }

    /**
     * Registers all handlers. The input receiver only validates the raw packet on the network side
     * and defers the real work to server.execute, so activate and the maps are touched on the
     * server thread.
     */
    public static void init() {
        ServerPlayNetworking.registerGlobalReceiver(INPUT, (server, player, handler, buf, sender) -> {
            // Packets are ignored while LegacyContent.active is set, and also unless they are
            // exactly one byte long; slot 0 is Primary and slot 1 selects Bladefall for hunters.
            if (LegacyContent.active || buf.readableBytes() != 1) return;
            int slot = buf.readUnsignedByte();
            if (slot > 1) return;
            server.execute(() -> {
                long now = server.method_30002().method_8510();
                // Example: input accepted at tick 100 sets the gate to 104, so presses at ticks
                // 101 to 103 are dropped and tick 104 is accepted.
                if (now < INPUT_AFTER.getOrDefault(player.method_5667(), 0L)) return;
                INPUT_AFTER.put(player.method_5667(), now + 4L);
                String result = activate(player, slot);
                // Every reply string, including refusals, goes back to the player, and status is
                // forced so the client sees the new state at once.
                player.method_7353(class_2561.method_43470(result), true);
                status(player, true);
            });
        });
        ServerTickEvents.END_SERVER_TICK.register(CombatArts::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // An empty reason removes the cast and broadcasts its end without messaging the
            // player.
            cancel(handler.field_14140, "");
            INPUT_AFTER.remove(handler.field_14140.method_5667());
            LAST_STATUS.remove(handler.field_14140.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ACTIVE.clear();
            INPUT_AFTER.clear();
            LAST_STATUS.clear();
        });
        // Kills from the basic_origins:hunt damage type, or kills made while striking is set, are
        // skipped, so art damage never refills blood. Any other kill by a vampire player of an
        // eligible victim adds 10 blood, capped at 666; for example 660 becomes 666. deadAllowed
        // is true because the victim has just died.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            if (source.method_49708(class_5321.method_29179(class_7924.field_42534, new class_2960("basic_origins:hunt"))) || striking)
                return;
            class_1297 attacker = source.method_5529();
            if (attacker instanceof class_3222 player && eligibleVictim(player, victim, true)
                    && activeOrigin(player, VAMPIRE)) {
                CharacterStore store = CharacterStore.get(player.method_5682());
                CharacterStore.Character c = store.player(player.method_5667());
                c.blood = Math.min(666, c.blood + 10);
                store.method_80();
                status(player, true);
            }
        });
    }

    /**
     * Gate used by every art: the player must pass method_5805, fail method_7325, be outside a
     * wolf form, and be neither paused nor disabled by Capacity. The stored origin's behavior must
     * equal the given id, and the origin's requirements must all be installed according to
     * Grimwake::installed.
     */
    public static boolean activeOrigin(class_3222 player, String origin) {
        CharacterStore.Character c = CharacterStore.get(player.method_5682()).player(player.method_5667());
        return player.method_5805() && !player.method_7325() && !WolfForms.active(player)
                && !c.paused && !Capacity.originDisabled(player) && Catalog.behavior(c.origin).equals(origin)
                && Catalog.available(Catalog.origin(c.origin).requires(), Grimwake::installed);
    }

    /**
     * Shared target filter for Hunt, Arrowfall and blood gain. It rejects the player itself,
     * class_1531 instances, entities tagged grimwake_protected, entities passing
     * player.method_5722, and, unless deadAllowed, entities failing method_5805. Another player
     * counts only when the server's method_3852 and the player's method_7256 checks pass and that
     * player fails method_7337. class_1321 entities with method_6181 set and class_1496 entities
     * with a non-null method_6139 are excluded.
     */
    public static boolean eligibleVictim(class_3222 player, class_1309 t, boolean deadAllowed) {
        if (t == player || t.method_7325() || !deadAllowed && !t.method_5805() || t instanceof class_1531
                || player.method_5722(t) || t.method_5752().contains("grimwake_protected")) return false;
        if (t instanceof class_1657 other)
            return player.method_5682().method_3852() && player.method_7256(other) && !other.method_7337();
        return !(t instanceof class_1321 pet && pet.method_6181())
                && !(t instanceof class_1496 horse && horse.method_6139() != null);
    }

    /**
     * Casts a ray from one point to the other and reports a clear path only when the result type
     * is field_1333, not a hit.
     */
    public static boolean clearPath(class_3218 world, class_1297 context, class_243 from, class_243 to) {
        return world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, context)).method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Builds a fresh stack of the held item that carries over only an integer CustomModelData, so
     * the broadcast copy takes no other tag data from the held stack.
     */
    private static class_1799 visualWeapon(class_1799 held) {
        class_1799 stack = new class_1799(held.method_7909());
        if (held.method_7985() && held.method_7969().method_10573("CustomModelData", 3))
            stack.method_7948().method_10569("CustomModelData", held.method_7969().method_10550("CustomModelData"));
        return stack;
    }

    /**
     * The message in startHunt presents these three item classes as sword, axe and trident.
     */
    private static boolean weapon(class_1799 stack) {
        return stack.method_7909() instanceof class_1829 || stack.method_7909() instanceof class_1743
                || stack.method_7909() instanceof class_1835;
    }

    public static String activate(class_3222 player, int slot) {
        // Any second input while a cast exists cancels it, whichever slot was pressed.
        if (ACTIVE.containsKey(player.method_5667())) { cancel(player, ""); return "Weapon art cancelled."; }
        if (activeOrigin(player, VAMPIRE)) {
            if (slot != 0) return "Use Primary for Hunt. Bat Form is still being migrated.";
            class_243 from = player.method_33571();
            class_243 to = from.method_1019(player.method_5828(1).method_1021(16));
            List<class_1309> candidates = new ArrayList<>();
            // Collects up to 32 eligible living entities in the player's box stretched 16 blocks
            // along the look vector and grown by 1. The loop then keeps the one whose box, grown
            // by 0.2, is hit nearest along the eye ray with a clear path. Squared distances are
            // compared, which gives the same order.
            player.method_51469().method_47575(class_5575.method_31795(class_1309.class),
                    player.method_5829().method_18804(player.method_5828(1).method_1021(16)).method_1014(1),
                    e -> eligibleVictim(player, e, false), candidates, 32);
            class_1309 target = null;
            double distance = Double.MAX_VALUE;
            for (class_1309 e : candidates) {
                Optional<class_243> hit = e.method_5829().method_1014(0.2).method_992(from, to);
                if (hit.isPresent()) {
                    double d = from.method_1025(hit.get());
                    if (d < distance && clearPath(player.method_51469(), player, from, hit.get())) {
                        target = e; distance = d;
                    }
                }
            }
            // A null target reaches startHunt, which answers with the no-prey message.
            return startHunt(player, target);
        }
        if (activeOrigin(player, HUNTER)) {
            class_239 hit = player.method_5745(32, 1, false);
            // Only a block hit on the field_11036 side counts, and the point is lifted 0.05 so
            // later rays start above the surface.
            if (hit instanceof class_3965 block && hit.method_17783() == class_239.class_240.field_1332
                    && block.method_17780() == class_2350.field_11036)
                return startRain(player, hit.method_17784().method_1031(0, 0.05, 0), slot == 1);
            return "Aim at a visible, solid ground surface within 32 blocks.";
        }
        return "This origin's active abilities are still being migrated.";
    }

    /**
     * Public entry that repeats every check, so callers other than activate get the same rules.
     * Blood is deducted and stored before the cast exists; for example 30 blood leaves 5. The
     * target's position at lock time becomes the center sent to clients.
     */
    public static String startHunt(class_3222 player, class_1309 target) {
        if (!activeOrigin(player, VAMPIRE)) return "Hunt requires an active Vampire origin.";
        if (ACTIVE.containsKey(player.method_5667())) return "A weapon art is already active.";
        if (!weapon(player.method_6079())) return "Place a sword, axe or trident in your offhand for Hunt.";
        // Range is checked squared: 16 * 16 = 256 allows at most 16 blocks.
        if (target == null || target.method_37908() != player.method_37908()
                || !eligibleVictim(player, target, false)
                || player.method_5858(target) > 16 * 16
                || !clearPath(player.method_51469(), player, player.method_33571(), target.method_5829().method_1005()))
            return "No valid prey in sight within 16 blocks.";
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character c = store.player(player.method_5667());
        if (c.blood < HUNT_COST) return "Hunt needs 25 blood per volley.";
        c.blood -= HUNT_COST;
        store.method_80();
        Cast cast = new Cast(player, target, HUNT, visualWeapon(player.method_6079()), target.method_19538());
        ACTIVE.put(player.method_5667(), cast);
        broadcast(player, cast);
        return "Hunt locked: " + target.method_5477().getString() + ". Primary again or crouch to cancel.";
    }

    /**
     * Starts a lich hunt, or replaces a running one, for LICH_HUNT ticks. It returns false rather
     * than override a non-lich art. It costs no blood and sends no broadcast.
     */
    static boolean lichHunt(class_3222 player, class_1309 target, class_1799 item) {
        Cast old = ACTIVE.get(player.method_5667());
        if (old != null && !old.lich) return false;
        Cast cast = new Cast(player, target, HUNT, item, target.method_19538());
        cast.lich = true;
        cast.until = player.method_37908().method_8510() + LICH_HUNT;
        ACTIVE.put(player.method_5667(), cast);
        return true;
    }

    /**
     * Returns null when no cast is running or the running cast is not a lich hunt.
     */
    public static UUID lichHuntTarget(UUID owner) {
        Cast c = ACTIVE.get(owner); return c != null && c.lich ? c.target : null;
    }

    /**
     * The cooldown is measured on server.method_30002's clock, like the input gate, while
     * Cast.start uses the player's world clock.
     */
    public static String startRain(class_3222 player, class_243 center, boolean blades) {
        if (!activeOrigin(player, HUNTER)) return "Arrowfall requires an active Hunter origin.";
        if (ACTIVE.containsKey(player.method_5667())) return "A weapon art is already active.";
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character c = store.player(player.method_5667());
        long now = player.method_5682().method_30002().method_8510();
        if (c.rainReadyAt > now)
            return "Arrowfall is recovering: " + ((c.rainReadyAt - now + 19) / 20) + "s.";
        if (player.method_7344().method_7586() < 4) return "Arrowfall requires at least four food points.";
        if (!validRainSite(player, center)) return "The area needs reachable ground and a clear eight-block descent.";
        // Needs at least 4 food, spends 2, and sets a 240-tick (12 s) cooldown before the cast is
        // stored.
        player.method_7344().method_7580(player.method_7344().method_7586() - 2);
        c.rainReadyAt = now + 20L * 12;
        store.method_80();
        class_1799 item = blades ? new class_1799(class_1802.field_8371) : new class_1799(class_1802.field_8107);
        // Bladefall shows the main-hand weapon when it is one of the weapon classes; otherwise it
        // falls back to field_8371.
        if (blades && weapon(player.method_6047())) item = visualWeapon(player.method_6047());
        Cast cast = new Cast(player, null, blades ? BLADEFALL : ARROWFALL, item, center);
        ACTIVE.put(player.method_5667(), cast);
        broadcast(player, cast);
        return (blades ? "Bladefall" : "Arrowfall") + " marked. Three waves incoming.";
    }

    /**
     * Rejects non-finite coordinates, points more than 32 blocks from the eye (checked squared,
     * against 1024), and points failing the world's method_11952 check. The block 0.1 below the
     * center must be loaded and pass method_26212, and the eye needs a clear line to 0.2 above the
     * center.
     */
    public static boolean validRainSite(class_3222 player, class_243 center) {
        class_3218 world = player.method_51469();
        if (!Double.isFinite(center.field_1352) || !Double.isFinite(center.field_1351)
                || !Double.isFinite(center.field_1350) || player.method_33571().method_1025(center) > 32 * 32
                || !world.method_8621().method_11952(class_2338.method_49638(center))) return false;
        class_2338 floor = class_2338.method_49638(center.method_1031(0, -0.1, 0));
        if (!world.method_22340(floor) || !world.method_8320(floor).method_26212(world, floor)
                || !clearPath(world, player, player.method_33571(), center.method_1031(0, 0.2, 0))) return false;
        // Every point of a 3x3 grid around the center needs a loaded chunk and an open 8-block drop.
        for (int x = -4; x <= 4; x += 4) for (int z = -4; z <= 4; z += 4) {
            class_243 v = center.method_1031(x, 0, z);
            if (!world.method_22340(class_2338.method_49638(v))
                    || !clearPath(world, player, v.method_1031(0, 8, 0), v.method_1031(0, .15, 0))) return false;
        }
        return true;
    }

    /**
     * The finally block reports timing to ServerTiming even when an art throws.
     */
    private static void tick(MinecraftServer server) {
        long start = System.nanoTime();
        try { tickArts(server); }
        finally { ServerTiming.grimwake(start); }
    }

    private static void tickArts(MinecraftServer server) {
        // Loops over a copy because cancel removes entries from ACTIVE during the loop.
        if (!ACTIVE.isEmpty()) for (Cast cast : List.copyOf(ACTIVE.values())) {
            class_3222 player = server.method_3760().method_14602(cast.owner);
            // An owner no longer found in the player list loses the cast silently, with no
            // broadcast.
            if (player == null) { ACTIVE.remove(cast.owner); continue; }
            // A dimension change, or loss of the origin matching the cast kind, ends the cast.
            // Lich casts instead require method_5805 and LichArts.isLich.
            if (!player.method_37908().method_27983().method_29177().toString().equals(cast.dimension)
                    || !(cast.lich ? player.method_5805() && LichArts.isLich(player) : activeOrigin(player,
                    cast.kind == HUNT ? VAMPIRE : HUNTER))) {
                cancel(player, cast.lich ? "" : "Weapon art ended."); continue;
            }
            long age = player.method_37908().method_8510() - cast.start;
            if (cast.lich) {
                class_1297 e = player.method_51469().method_14190(cast.target);
                // Lich hunts end silently once bookmarks are ineligible, until has passed, the
                // target is missing or dead, or it is more than 24 blocks away.
                if (!LichBookmarks.eligible(player) || player.method_37908().method_8510() >= cast.until
                        || !(e instanceof class_1309 target) || !target.method_5805()
                        || player.method_5858(target) > 24 * 24) { cancel(player, ""); continue; }
                if (cast.aidKind >= 0 && age >= HUNT_CYCLE) { cast.aidKind = -1; cast.strikes = 0; }
                // Pick a new aid kind for each cycle once the darkness aid is free again.
                if (cast.aidKind < 0 && DarknessAid.free(player)) {
                    cast.start = player.method_37908().method_8510();
                    age = 0; cast.strikes = 0;
                    // Draws kind 0 to 2 when DarknessAid.orbiting is true, otherwise 0 to 3, and
                    // reserves the aid for that kind's duration.
                    cast.aidKind = player.method_6051().method_43048(DarknessAid.orbiting(player) ? 3 : 4);
                    DarknessAid.occupy(player, DarknessAid.ticks(cast.aidKind));
                }
                // Kind 0 throws four blades at ages 2, 13, 24 and 35.
                if (cast.aidKind == 0 && cast.strikes < 4 && age >= 2 + cast.strikes * 11) {
                    cast.strikes++;
                    LichArts.huntBlade(player, target, LichArts.huntItem(player), LICH_HUNT_DAMAGE);
                } else if (cast.aidKind > 0 && cast.strikes == 0 && age >= 2) {
                    if (!DarknessAid.start(player, target, LichArts.huntItem(player), cast.aidKind))
                        DarknessAid.occupy(player, 0);
                    cast.strikes = 4;
                }
                continue;
            }
            if (cast.kind == HUNT) {
                class_1297 e = player.method_51469().method_14190(cast.target);
                if (!(e instanceof class_1309 target) || !eligibleVictim(player, target, false)
                        || player.method_5858(target) > 16 * 16 || player.method_5715()
                        || player.method_6079().method_7909() != cast.weapon.method_7909()) {
                    cancel(player, "Hunt ended: prey, weapon or stance changed."); continue;
                }
                if (!clearPath(player.method_51469(), player, player.method_33571(), target.method_5829().method_1005())) {
                    cancel(player, "Hunt ended: prey is behind cover."); continue;
                }
                // Strikes land at ages 10, 21, 32 and 43. Each is checked from a crown point above
                // the player, offset on x by (strikes - 1.5) * 0.55, which gives -0.825, -0.275,
                // 0.275 and 0.825.
                if (cast.strikes < 4 && age >= 10 + cast.strikes * 11) {
                    class_243 crown = player.method_19538()
                            .method_1031((cast.strikes - 1.5) * .55, 2.35 + Math.cos(cast.strikes) * 0.12, 0);
                    if (!clearPath(player.method_51469(), player, crown, target.method_5829().method_1005())) {
                        cancel(player, "Hunt ended: the blade path is blocked."); continue;
                    }
                    cast.strikes++;
                    hit(player, target, 2.8F);
                }
                // At age 48 another 25 blood is charged and a new volley starts from age 0. With
                // 20 blood left the hunt ends instead.
                if (age >= HUNT_CYCLE) {
                    CharacterStore store = CharacterStore.get(server);
                    CharacterStore.Character c = store.player(player.method_5667());
                    if (c.blood < HUNT_COST) { cancel(player, "Hunt ended: insufficient blood."); continue; }
                    c.blood -= HUNT_COST;
                    store.method_80();
                    cast.start = player.method_37908().method_8510();
                    cast.strikes = 0;
                    broadcast(player, cast);
                    status(player, true);
                }
                continue;
            }
            // Rain waves fall at ages 20, 34 and 48, and the cast ends at 62.
            if (cast.strikes < 3 && age >= 20 + cast.strikes * 14) {
                cast.strikes++;
                rainWave(player, cast);
            }
            if (age >= 62) cancel(player, "");
        }
        // Once every 20 server ticks, vampire players on worlds where method_8530 is false gain 2
        // blood, up to 666. Every player then gets an unforced status update.
        if (server.method_3780() % 20 == 0) for (class_3222 player : server.method_3760().method_14571()) {
            if (activeOrigin(player, VAMPIRE) && !player.method_37908().method_8530()) {
                CharacterStore s = CharacterStore.get(server);
                CharacterStore.Character c = s.player(player.method_5667());
                if (c.blood < 666) { c.blood = Math.min(666, c.blood + 2); s.method_80(); }
            }
            status(player, false);
        }
    }

    /**
     * Gathers up to 16 eligible targets in a box 8 wide and from 1 below to 4 above the center,
     * then keeps those inside a horizontal circle. Example: dx = dz = 2 gives 8, which is more
     * than 6.25 so Bladefall skips the target, but within 16 so Arrowfall hits it. The target's
     * center must also lie below center + 8 with a clear drop from there.
     */
    private static void rainWave(class_3222 player, Cast cast) {
        List<class_1309> victims = new ArrayList<>();
        player.method_51469().method_47575(class_5575.method_31795(class_1309.class),
                new class_238(cast.center.method_1031(-4, -1, -4), cast.center.method_1031(4, 4, 4)),
                e -> eligibleVictim(player, e, false), victims, 16);
        for (class_1309 target : victims) {
            class_243 to = target.method_5829().method_1005();
            double dx = to.field_1352 - cast.center.field_1352, dz = to.field_1350 - cast.center.field_1350;
            double radius = cast.kind == BLADEFALL ? 2.5 : 4;
            if (dx * dx + dz * dz > radius * radius) continue;
            class_243 above = new class_243(to.field_1352, cast.center.field_1351 + 8, to.field_1350);
            if (to.field_1351 >= above.field_1351 || !clearPath(player.method_51469(), player, above, to)) continue;
            hit(player, target, cast.kind == BLADEFALL ? 6F : 4F);
        }
    }

    /**
     * striking is set only around the damage call, so AFTER_DEATH ignores kills from it; the
     * finally block clears it even if damage throws. Particles and sound play only when
     * method_5643 returns true.
     */
    private static void hit(class_3222 player, class_1309 target, float amount) {
        striking = true;
        boolean landed;
        try {
            landed = target.method_5643(player.method_48923().method_48802(player), Grimwake.artDamage(player, amount));
        } finally {
            striking = false;
        }
        if (landed) {
            class_3218 world = player.method_51469();
            world.method_14199(class_2398.field_11205, target.method_23317(), target.method_23323(.6),
                    target.method_23321(), 5, .15, .2, .15, .05);
            world.method_8396(null, target.method_24515(), class_3417.field_14706, class_3419.field_15248, .45F, 1.2F);
        }
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    public static boolean isActive(UUID id) {
        return ACTIVE.containsKey(id);
    }

    /**
     * Does nothing when no cast exists, so repeated cancels send no packets or messages.
     */
    public static void cancel(class_3222 player, String reason) {
        if (ACTIVE.remove(player.method_5667()) != null) {
            broadcast(player, null);
            if (!reason.isEmpty()) player.method_7353(class_2561.method_43470(reason), true);
            status(player, true);
        }
    }

    /**
     * Sends to every player tracking the owner plus the owner, with the set removing duplicates,
     * and skips clients that cannot receive VISUAL. A cleared cast sends only the owner UUID and
     * kind 0.
     */
    private static void broadcast(class_3222 player, Cast cast) {
        Set<class_3222> watchers = new HashSet<>(PlayerLookup.tracking(player));
        watchers.add(player);
        for (class_3222 watcher : watchers) {
            if (!ServerPlayNetworking.canSend(watcher, VISUAL)) continue;
            class_2540 buf = PacketByteBufs.create();
            buf.method_10797(player.method_5667());
            buf.writeByte(cast == null ? 0 : cast.kind);
            if (cast != null) {
                buf.method_10804(player.method_5628());
                // Target is -1 when the cast has no target or the entity is not loaded in the
                // owner's world.
                class_1297 target = cast.target == null ? null : player.method_51469().method_14190(cast.target);
                buf.method_10804(target == null ? -1 : target.method_5628());
                buf.writeLong(cast.start);
                buf.writeDouble(cast.center.field_1352);
                buf.writeDouble(cast.center.field_1351);
                buf.writeDouble(cast.center.field_1350);
                buf.method_10804(class_7923.field_41178.method_10206(cast.weapon.method_7909()));
                // A weapon without a tag sends 0 as its model data.
                buf.writeInt(cast.weapon.method_7985() ? cast.weapon.method_7969().method_10550("CustomModelData") : 0);
            }
            ServerPlayNetworking.send(watcher, VISUAL, buf);
        }
    }

    /**
     * The label picks the first match: paused, a non-lich active art, Vampire, Hunter, else empty,
     * so lich hunts never show as active. Seconds are rounded up and clamped at 0.
     */
    public static void status(class_3222 player, boolean force) {
        if (!ServerPlayNetworking.canSend(player, STATUS)) return;
        CharacterStore.Character c = CharacterStore.get(player.method_5682()).player(player.method_5667());
        String label = c.paused ? "Origin paused"
                : ACTIVE.containsKey(player.method_5667()) && !ACTIVE.get(player.method_5667()).lich ? "Weapon art active"
                : Catalog.behavior(c.origin).equals(VAMPIRE) ? "Hunt \u00b7 offhand weapon"
                : Catalog.behavior(c.origin).equals(HUNTER) ? "Arrowfall / Bladefall" : "";
        int seconds = (int) Math.max(0, (c.rainReadyAt - player.method_5682().method_30002().method_8510() + 19) / 20);
        // The key covers blood, seconds and label; an unforced call sends nothing when it matches
        // the last key for that player.
        String key = c.blood + ":" + seconds + ":" + label;
        if (!force && key.equals(LAST_STATUS.get(player.method_5667()))) return;
        LAST_STATUS.put(player.method_5667(), key);
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(c.blood);
        buf.method_10804(seconds);
        buf.method_10788(label, 80);
        buf.method_10788(Catalog.behavior(c.origin), 128);
        ServerPlayNetworking.send(player, STATUS, buf);
    }
}
