/*
 * Server-side abilities for players on the glass shulker origin. Inputs arrive as one-byte packets
 * or as /grimwakeglass subcommands, and they route to the Prism lock, the shell (open or cycle its
 * wall) and the eight-orb barrage. All live state sits in static maps keyed by player UUID and is
 * cleared on disconnect and on server stop. The end-of-tick handler advances shells, barrages,
 * lock beams and the safe-arrival tracking that gates and lava escapes use. Movement and
 * projectile hooks keep other entities out of shell boxes, and visual packets tell nearby clients
 * what to draw.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.GlassShulkerStore.Arrival;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

public final class GlassShulker implements ModInitializer {
    public static final String ORIGIN = "grimwake_reborn:glass_shulker";
    public static final class_2960 INPUT = new class_2960("grimwake_reborn", "glass_input");
    public static final class_2960 VISUAL = new class_2960("grimwake_reborn", "glass_visual");
    /**
     * Packed RGB values, parallel to THEMES by index; every theme lookup wraps with floorMod over
     * eight entries.
     */
    public static final int[] COLORS = {10186470, 6569215, 9843330, 7237350, 3938630, 13785800, 3945110, 8530010};
    public static final String[] THEMES = {"Amethyst", "Ultraviolet", "Tyrian", "Iolite", "Aubergine", "Fuchsia Quartz", "Sapphire Plum", "Garnet Violet"};
    /**
     * Shell boxes by owner, read by clipMovement only when the moving entity's world is
     * client-side.
     */
    public static final Map<UUID, class_238> CLIENT_SHELLS = new HashMap<>();
    /**
     * until is an absolute tick on the clock read as now; box is the volume other entities and
     * projectiles are kept out of.
     */
    public record Shell(UUID owner, class_3218 world, class_243 center, class_238 box, long until, int theme) {}
    public record Lock(UUID target, String dimension, long until) {} // 30-second Primary lock.
    /**
     * Immutable, so each orb fired replaces the map entry with hits increased by one; center is
     * the target's position at cast time.
     */
    private record Barrage(UUID owner, UUID target, String dimension, class_243 center, long start, int theme, int level, int hits) {}
    private static final Map<UUID, Shell> SHELLS = new HashMap<>();
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();
    private static final Map<UUID, Barrage> CASTS = new HashMap<>();
    private static final Map<UUID, Arrival> SAFE = new HashMap<>();
    /**
     * Earliest tick at which the next input packet from a player is accepted.
     */
    private static final Map<UUID, Long> INPUT_AFTER = new HashMap<>();
    /**
     * Earliest tick at which a player may open a new shell, set by close to 200 ticks ahead.
     */
    private static final Map<UUID, Long> SHELL_AFTER = new HashMap<>();
    /**
     * The count resets whenever the stored tick differs from the current server tick.
     */
    private static final Map<UUID, int[]> PROJECTILE_BUDGET = new HashMap<>(); // tick, homing count

    @Override public void onInitialize() {
        GlassShulkerMenu.register();
        WorldMenus.init();
        // The payload must be exactly one byte with a value from 0 to 2, or it is dropped. The
        // work is handed to server.execute so that the maps and the world are touched on the
        // server thread. Any RuntimeException while reading is swallowed.
        ServerPlayNetworking.registerGlobalReceiver(INPUT, (server, p, h, buf, sender) -> {
            try {
                if (buf.readableBytes() != 1) return;
                int action = buf.readUnsignedByte();
                if (action > 2) return;
                server.execute(() -> {
                    if (!active(p)) return;
                    long now = server.method_30002().method_8510();
                    // Example: an accepted input at tick 100 stores 104, so inputs at ticks 101 to
                    // 103 are ignored.
                    if (now < INPUT_AFTER.getOrDefault(p.method_5667(), 0L)) return;
                    INPUT_AFTER.put(p.method_5667(), now + 4); // four server ticks per player
                    if (action == 0) lock(p);
                    else if (action == 1) {
                        // Sneaking while the shell is up cycles its wall; otherwise open runs,
                        // which itself does nothing if a shell is already active.
                        if (GlassShulkerShell.active(p) && p.method_5715()) GlassShulkerShell.nextWall(p);
                        else open(p);
                    } else message(p, barrage(p));
                });
            } catch (RuntimeException ignored) {}
        });
        ServerTickEvents.END_SERVER_TICK.register(GlassShulker::tick);
        // Joining records the arrival point for the player's current dimension.
        ServerPlayConnectionEvents.JOIN.register((h,s,d) -> visit(h.field_14140));
        // close runs before the maps are cleared, so the shell is disposed while its entry still
        // exists.
        ServerPlayConnectionEvents.DISCONNECT.register((h,s) -> {
            close(h.field_14140);
            LOCKS.remove(h.field_14140.method_5667());
            CASTS.remove(h.field_14140.method_5667());
            SAFE.remove(h.field_14140.method_5667());
            INPUT_AFTER.remove(h.field_14140.method_5667());
            SHELL_AFTER.remove(h.field_14140.method_5667());
            PROJECTILE_BUDGET.remove(h.field_14140.method_5667());
        });
        // For an active player, sources tagged field_42246 are always refused and sources tagged
        // field_42242 always pass. Any other damage is refused only while protectedByShell holds.
        // Non-players and inactive players take damage normally.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e,s,amount) -> {
            if (e instanceof class_3222 p && active(p)) {
                if (s.method_48789(class_8103.field_42246)) return false;
                return s.method_48789(class_8103.field_42242) || !protectedByShell(p);
            }
            return true;
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { SHELLS.clear(); GlassShulkerShell.clear(); LOCKS.clear(); CASTS.clear(); SAFE.clear(); INPUT_AFTER.clear(); SHELL_AFTER.clear(); PROJECTILE_BUDGET.clear(); });
        // Command forms of the three inputs; unlike packets, they bypass the four-tick throttle.
        CommandRegistrationCallback.EVENT.register((d,r,e) -> d.register(class_2170.method_9247("grimwakeglass")
            .then(class_2170.method_9247("menu").executes(c -> { open(c.getSource().method_9207()); return 1; }))
            .then(class_2170.method_9247("lock").executes(c -> { lock(c.getSource().method_9207()); return 1; }))
            .then(class_2170.method_9247("barrage").executes(c -> { message(c.getSource().method_9207(), barrage(c.getSource().method_9207())); return 1; }))));
    }

    /**
     * The player must be alive and not a spectator, must have this origin selected and not paused,
     * the origin must exist in Catalog, and Capacity must not disable it.
     */
    public static boolean active(class_3222 p) {
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        return p.method_5805() && !p.method_7325() && ORIGIN.equals(c.origin)
            && Catalog.origin(ORIGIN) != null && !c.paused && !Capacity.originDisabled(p);
    }

    /**
     * The shell must be live in the same world and not expired, and the player must stay near its
     * center. Vertical distance must be under 2 and squared horizontal distance under 2.6.
     * Example: standing 1.5 blocks east gives 2.25, which is still inside.
     */
    public static boolean protectedByShell(class_3222 p) {
        Shell s = SHELLS.get(p.method_5667());
        return s != null && GlassShulkerShell.active(p) && s.world == p.method_37908() && s.until > p.method_5682().method_30002().method_8510()
            && Math.abs(s.center.field_1351 - p.method_23318()) < 2.0
            && Math.pow(s.center.field_1352 - p.method_23317(), 2) + Math.pow(s.center.field_1350 - p.method_23321(), 2) < 2.6D;
    }

    public static class_238 shellBox(UUID owner) { Shell s = SHELLS.get(owner); return s == null ? null : s.box; }
    public static boolean shellActive(class_3222 p) { return protectedByShell(p); }
    public static float orbDamage(int level) { return 5F + 0.20F * Math.min(100, Math.max(0, level)); } // 25 at cap
    public static void message(class_3222 p, String text) { if (!text.isEmpty()) p.method_7353(class_2561.method_43470(text), true); }
    public static int theme(class_3222 p) { return GlassShulkerStore.get(p.method_5682()).player(p.method_5667()).theme; }
    /**
     * Rounds remaining ticks up to whole seconds. Example: 21 ticks left gives (21 + 19) / 20 = 2;
     * an expired shell gives 0.
     */
    public static int shellSeconds(class_3222 p) { Shell s = SHELLS.get(p.method_5667()); return s == null ? 0 : (int)Math.max(0, (s.until - p.method_5682().method_30002().method_8510() + 19) / 20); }

    /**
     * Only the theme changes; timing and box are kept. Example: theme -1 wraps to 7. The kind 1
     * packet resends the box with the new colour.
     */
    public static void recolor(class_3222 p, int theme) { Shell old = SHELLS.get(p.method_5667()); if (old == null) return; Shell s = new Shell(old.owner, old.world, old.center, old.box, old.until, Math.floorMod(theme, COLORS.length)); SHELLS.put(p.method_5667(), s); visual(p, 1, s.center, s.until, 0, s.theme); }

    public static String targetName(class_3222 p) { class_1309 t = target(p); return t == null ? "No target locked" : t.method_5477().getString(); }
    /**
     * The lock holds only while it is unexpired and the player is in the dimension where it was
     * made. The entity must still be found in the player's world, be an eligible victim and be
     * within 48 blocks (2304 is 48 squared).
     */
    public static class_1309 target(class_3222 p) {
        Lock l = LOCKS.get(p.method_5667());
        if (l == null || l.until < p.method_5682().method_30002().method_8510() || !l.dimension.equals(p.method_37908().method_27983().method_29177().toString())) return null;
        class_1297 e = p.method_51469().method_14190(l.target);
        return e instanceof class_1309 t
            && CombatArts.eligibleVictim(p, t, false)
            && p.method_5858(t) <= 2304D ? t : null;
    }

    /**
     * Casts a 32-block ray along the look direction and gathers up to 64 eligible living entities
     * in the box swept along it. It keeps the candidate whose slightly inflated box the ray enters
     * nearest, provided the path to that point is clear. The starting limit of 1024 equals the
     * squared ray length. With no hit, any existing lock is cleared.
     */
    public static void lock(class_3222 p) {
        if (!active(p)) return;
        class_243 start = p.method_33571(), end = start.method_1019(p.method_5828(1).method_1021(32));
        class_1309 found = null; double nearest = 1024D;
        ArrayList<class_1309> candidates = new ArrayList<>();
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class), p.method_5829().method_18804(p.method_5828(1).method_1021(32)).method_1014(1), e -> CombatArts.eligibleVictim(p, e, false), candidates, 64);
        for (class_1309 t : candidates) {
            Optional<class_243> hit = t.method_5829().method_1014(0.25).method_992(start, end);
            if (hit.isPresent() && start.method_1025(hit.get()) < nearest && CombatArts.clearPath(p.method_51469(), p, start, hit.get())) { found = t; nearest = start.method_1025(hit.get()); }
        }
        if (found == null) { LOCKS.remove(p.method_5667()); message(p, "Prism lock cleared. Aim at a visible enemy within 32 blocks."); return; }
        LOCKS.put(p.method_5667(), new Lock(found.method_5667(), p.method_37908().method_27983().method_29177().toString(), p.method_5682().method_30002().method_8510() + 600L));
        // The effect lasts 600 ticks, the same as the lock it marks.
        found.method_6092(new class_1293(class_1294.field_5912, 600, 0, false, false));
        p.method_5783(class_3417.field_14690, 0.6F, 1.3F); message(p, "Prism locked: " + found.method_5477().getString() + " (30s)");
    }

    /**
     * Returns a status line instead of messaging, so callers decide how to show it. Checks run in
     * this order: origin, visible locked target, cooldown, then at least six food points. Food and
     * cooldown are only spent once every check has passed.
     */
    public static String barrage(class_3222 p) {
        if (!active(p)) return "The Crystal Reliquary origin is required.";
        class_1309 t = target(p);
        if (t == null || !CombatArts.clearPath(p.method_51469(), p, p.method_33571(), t.method_5829().method_1005())) return "Lock a visible enemy with Primary first.";
        GlassShulkerStore store = GlassShulkerStore.get(p.method_5682()); GlassShulkerStore.Memory m = store.player(p.method_5667());
        long now = p.method_5682().method_30002().method_8510();
        if (m.barrageAfter > now) return "Eightfold Convergence recovers in " + ((m.barrageAfter - now + 19) / 20) + "s.";
        if (!p.method_7337() && p.method_7344().method_7586() < 6) return "Eightfold Convergence needs six food points; it spends four.";
        // Casting ends any open shell first, which also starts the shell cooldown.
        close(p);
        if (!p.method_7337()) p.method_7344().method_7580(p.method_7344().method_7586() - 4);
        // The 600-tick cooldown is stored in the persistent memory, so it is kept with the rest of
        // that player's store data.
        m.barrageAfter = now + 600; store.method_80();
        // Captures the caster's level and theme now, so later level changes do not alter this
        // cast's damage.
        Barrage cast = new Barrage(p.method_5667(), t.method_5667(), p.method_37908().method_27983().method_29177().toString(), t.method_5829().method_1005(), now, m.theme, p.field_7520, 0);
        CASTS.put(p.method_5667(), cast);
        visual(p, 2, cast.center, now, t.method_5628(), m.theme);
        p.method_5783(class_3417.field_15000, 1F, 0.65F);
        return "Eightfold Convergence: eight orbs, " + orbDamage(p.field_7520) + " base damage each.";
    }

    /**
     * Places orb k on a 3-block circle, 45 degrees apart. Even orbs sit 0.45 up and odd orbs 1.50
     * up. Example: orb 2 has angle pi/2, which gives offset (0, 0.45, 3).
     */
    public static class_243 orbPoint(class_243 center, int orb) {
        double angle = orb * Math.PI / 4D;
        return center.method_1031(Math.cos(angle) * 3.0, 0.45 + (orb % 2) * 1.05, Math.sin(angle) * 3.0);
    }

    /**
     * Guards run in order: origin, existing shell, cooldown, stable footing on ground, body size,
     * then free space.
     */
    public static void open(class_3222 p) {
        if (!active(p)) { message(p, "This menu belongs to the Crystal Reliquary origin."); return; }
        if (GlassShulkerShell.active(p)) return;
        long now = p.method_5682().method_30002().method_8510();
        if (now < SHELL_AFTER.getOrDefault(p.method_5667(), 0L)) { message(p, "The shell is recovering for " + ((SHELL_AFTER.get(p.method_5667()) - now + 19)/20) + "s."); return; }
        if (p.method_5765() || p.method_6113() || !p.method_24828() || p.method_5771()) {
            message(p, "Stand safely on solid ground to unfold the shell.");
            return;
        }
        // Half the body width plus 0.8, but at least 2. Example: width 0.6 gives 1.1, raised to
        // 2.0. Radius above 4 means width above 6.4, which is rejected along with heights above 6.
        double radius = Math.max(2.0, p.method_17681() / 2F + 0.8);
        if (radius > 4.0 || p.method_17682() > 6F) {
            message(p, "This body is too large for the reliquary.");
            return;
        }
        // The box spans from the feet to 0.65 above the head.
        class_238 box = new class_238(p.method_23317() - radius, p.method_23318(), p.method_23321() - radius,
            p.method_23317() + radius, p.method_23318() + p.method_17682() + 0.65, p.method_23321() + radius);
        // The box must lie inside the world border, collide with nothing and hold no other living
        // entity.
        if (!p.method_51469().method_8621().method_11966(box) || !p.method_51469().method_8587(p, box)
            || !p.method_51469().method_8333(p, box, e -> e instanceof class_1309).isEmpty()) {
            message(p, "The shell needs clear space; move away from walls, borders and other creatures.");
            return;
        }
        // Refreshes the safe point before the shell starts blocking others, and cancels any
        // barrage. The kind 0 visual resets clients before the kind 1 visual is sent.
        visit(p); CASTS.remove(p.method_5667());
        visual(p, 0, p.method_19538(), 0, 0, theme(p));
        Shell shell = new Shell(p.method_5667(), p.method_51469(), p.method_19538(), box, now + 600L, theme(p));
        SHELLS.put(p.method_5667(), shell);
        // If the shell structure cannot be opened, close removes the map entry just added and
        // starts the cooldown.
        if (!GlassShulkerShell.open(p, p.method_19538())) { close(p); return; }
        visual(p, 1, p.method_19538(), shell.until, 0, theme(p));
        p.method_5783(class_3417.field_15017, 1F, 0.7F);
    }

    /**
     * Does nothing without a shell. Otherwise it disposes the shell, sets a 200-tick (10 s)
     * cooldown and tells clients to clear it.
     */
    public static void close(class_3222 p) {
        if (SHELLS.remove(p.method_5667()) != null) {
            GlassShulkerShell.dispose(p); SHELL_AFTER.put(p.method_5667(), p.method_5682().method_30002().method_8510() + 200L);
            visual(p, 0, p.method_19538(), 0, 0, theme(p)); p.method_5783(class_3417.field_15050, 0.8F, 0.8F);
        }
    }

    /**
     * Runs once per player. Each non-empty vault slot is emptied before its stack is given to the
     * player's inventory, and then migrated is set and saved.
     */
    static void returnOldVault(class_3222 p) {
        GlassShulkerStore store = GlassShulkerStore.get(p.method_5682()); GlassShulkerStore.Memory m = store.player(p.method_5667());
        if (m.migrated) return;
        for (int i = 0; i < m.vault.method_5439(); i++) {
            class_1799 s = m.vault.method_5438(i);
            if (!s.method_7960()) { m.vault.method_5447(i, class_1799.field_8037); p.method_31548().method_7398(s); }
        }
        m.migrated = true; store.method_80();
    }

    /**
     * Runs the function as the player at permission level 2.
     */
    static void openVault(class_3222 p) {
        MinecraftServer server = p.method_5682();
        server.method_3734().method_44252(p.method_5671().method_9206(2).method_9217(), "function grimwake:inventory/open");
    }

    /**
     * The first arrival in each dimension is stored, for up to 64 dimensions. While the origin is
     * active and the spot is safe, the live safe point is updated. The stored arrival is replaced
     * only if it lies more than 8 blocks away (64 is 8 squared), which limits saves.
     */
    static void visit(class_3222 p) {
        if (Catalog.origin(ORIGIN) == null) return;
        GlassShulkerStore store = GlassShulkerStore.get(p.method_5682()); GlassShulkerStore.Memory m = store.player(p.method_5667());
        String dim = p.method_37908().method_27983().method_29177().toString();
        if (!m.visited.containsKey(dim) && m.visited.size() < 64) { m.visited.put(dim, new Arrival(dim,p.method_23317(),p.method_23318(),p.method_23321(),p.method_36454(),p.method_36455())); store.method_80(); }
        if (active(p) && safe(p.method_51469(), p, p.method_19538())) {
            Arrival a = new Arrival(dim,p.method_23317(),p.method_23318(),p.method_23321(),p.method_36454(),p.method_36455());
            SAFE.put(p.method_5667(), a);
            Arrival old = m.visited.get(dim);
            if (old == null || new class_243(old.x(), old.y(), old.z()).method_1025(p.method_19538()) > 64D) { m.visited.put(dim, a); store.method_80(); }
        }
    }

    /**
     * Tests the player's body box moved to pos. The position must be finite and the box small. It
     * must sit above the bottom limit, below the top limit, inside the border and loaded. It must
     * stay clear of other owners' shells. Every block it touches must be loaded, fluid-free and
     * not one of the listed blocks. The block under the feet must pass method_26212, with no
     * collisions and no living entities in the box.
     */
    public static boolean safe(class_3218 world, class_3222 p, class_243 pos) {
        if (!Double.isFinite(pos.field_1352) || !Double.isFinite(pos.field_1351) || !Double.isFinite(pos.field_1350)) return false;
        class_238 body = p.method_5829().method_997(pos.method_1020(p.method_19538()));
        // Large boxes are refused before the block scan, which keeps that loop small.
        if (body.method_995() > 8.0) return false;
        class_2338 feet = class_2338.method_49638(pos);
        if (feet.method_10264() < world.method_31607() + 1 || body.field_1325 >= world.method_31600() || !world.method_8621().method_11966(body) || !world.method_22340(feet)) return false;
        for (Shell shell : SHELLS.values()) if (shell.world == world && !shell.owner.equals(p.method_5667()) && shell.box.method_994(body)) return false;
        // The scan starts 0.1 below the feet, so the block the player stands on is checked too.
        for (class_2338 b : class_2338.method_10097(class_2338.method_49637(body.field_1323, body.field_1322 - 0.10, body.field_1321), class_2338.method_49637(body.field_1320, body.field_1325, body.field_1324))) {
            if (!world.method_22340(b) || !world.method_8316(b).method_15769()) return false;
            class_2680 s = world.method_8320(b);
            if (s.method_27852(class_2246.field_10036) || s.method_27852(class_2246.field_22089) || s.method_27852(class_2246.field_10092)
                || s.method_27852(class_2246.field_10029) || s.method_27852(class_2246.field_16999)
                || s.method_27852(class_2246.field_27879) || s.method_27852(class_2246.field_10606)) return false;
        }
        return world.method_8320(feet.method_10074()).method_26212(world, feet.method_10074())
            && world.method_8587(p, body) && world.method_8333(p, body, e -> e instanceof class_1309).isEmpty();
    }

    /**
     * Returns a status line. The realm must have been visited and its remembered point must be
     * finite, and the dimension id must parse to a loaded world. Cooldown and shell are only spent
     * after a safe destination is found.
     */
    public static String gate(class_3222 p, String dimension) {
        if (!active(p)) return "This origin is inactive.";
        GlassShulkerStore store = GlassShulkerStore.get(p.method_5682()); GlassShulkerStore.Memory m = store.player(p.method_5667());
        long now = p.method_5682().method_30002().method_8510();
        if (m.gateAfter > now) return "Realm gate recovers in " + ((m.gateAfter - now + 19) / 20) + "s.";
        Arrival a = m.visited.get(dimension);
        if (a == null) return "Visit that realm yourself before opening its gate.";
        class_2960 id = class_2960.method_12829(dimension); class_3218 world = id == null ? null : p.method_5682().method_3847(class_5321.method_29179(class_7924.field_41223, id));
        if (world == null || !a.finite()) return "That realm is unavailable.";
        class_243 destination = findSafe(world, p, new class_243(a.x(), a.y(), a.z()));
        // A failed search leaves the remembered arrival untouched, so the gate can be tried again
        // later.
        if (destination == null) return "The arrival point is unloaded or unsafe. Its remembered location is preserved.";
        // Particles appear at the departure point before the move and at the destination after it.
        // The teleport uses the remembered yaw and pitch. Velocity and fall distance are zeroed on
        // arrival, and visit then records the new realm.
        close(p); gateParticles(p.method_51469(), p.method_19538());
        m.gateAfter = now + 600L; store.method_80();
        p.method_14251(world, destination.field_1352, destination.field_1351, destination.field_1350, a.yaw(), a.pitch());
        p.method_18799(class_243.field_1353); p.field_6017 = 0F; gateParticles(world, destination);
        p.method_5783(class_3417.field_14915, 1F, 0.65F); visit(p); return "Passed through the glass gate.";
    }

    /**
     * Searches square rings of radius 0 to 4 and returns the first safe point. Inside each ring it
     * tries dy from -2 to 2, visiting only the ring's edge cells. Example: ring 1 tests 8 cells
     * per height. At most 405 points are tried.
     */
    public static class_243 findSafe(class_3218 world, class_3222 p, class_243 center) {
        for (int r = 0; r <= 4; r++) for (int dy = -2; dy <= 2; dy++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            if (r > 0 && Math.abs(x) != r && Math.abs(z) != r) continue;
            class_243 pos = center.method_1031(x, dy, z);
            if (safe(world, p, pos)) return pos;
        }
        return null;
    }

    /**
     * Eighteen points on a half ellipse in the x-y plane, 1.1 wide and 2.5 tall, with angles from
     * 0 to pi.
     */
    private static void gateParticles(class_3218 w, class_243 pos) {
        for (int i = 0; i < 18; i++) { double a = Math.PI * i / 17D; w.method_14199(class_2398.field_11207, pos.field_1352 + Math.cos(a) * 1.1, pos.field_1351 + 0.3 + Math.sin(a) * 2.5, pos.field_1350, 1, 0.015,0.015,0.015,0); }
    }

    /**
     * Triggers if the player is in lava or lava lies in the body box shifted by movement.
     * Destinations are tried in order: the live safe point if it is in this dimension, then the
     * remembered arrival, then the area around the current spot. Returns true only when a teleport
     * happened.
     */
    public static boolean lavaEscape(class_3222 p, class_243 movement) {
        if (!active(p)) return false;
        class_238 body = p.method_5829().method_997(movement);
        if (body.method_995() > 8.0) return false;
        boolean lava = p.method_5771();
        for (class_2338 b : class_2338.method_10097(class_2338.method_49637(body.field_1323, body.field_1322, body.field_1321), class_2338.method_49637(body.field_1320, body.field_1325, body.field_1324)))
            if (p.method_51469().method_22340(b) && p.method_51469().method_8316(b).method_15767(class_3486.field_15518)) { lava = true; break; }
        if (!lava) return false;
        String dimension = p.method_37908().method_27983().method_29177().toString();
        class_243 dest = null;
        Arrival a = SAFE.get(p.method_5667());
        if (a != null && a.dimension().equals(dimension)) dest = findSafe(p.method_51469(), p, new class_243(a.x(), a.y(), a.z()));
        if (dest == null) {
            Arrival remembered = GlassShulkerStore.get(p.method_5682()).player(p.method_5667()).visited.get(dimension);
            if (remembered != null && remembered.finite()) dest = findSafe(p.method_51469(), p, new class_243(remembered.x(), remembered.y(), remembered.z()));
        }
        if (dest == null) dest = findSafe(p.method_51469(), p, p.method_19538());
        if (dest != null) {
            close(p);
            p.method_14251(p.method_51469(), dest.field_1352, dest.field_1351, dest.field_1350, p.method_36454(), p.method_36455());
            p.method_18799(class_243.field_1353); p.field_6017 = 0F; p.method_5646();
            p.method_5783(class_3417.field_14915, 1F, 1.1F); return true;
        }
        return false;
    }

    /**
     * Spectators and projectiles move freely, and an owner is never clipped by their own shell.
     * Each overlapping shell clips the result left by the previous one, so several shells apply in
     * turn.
     */
    public static class_243 clipMovement(class_1297 entity, class_243 movement) {
        if (entity.method_7325() || entity instanceof class_1676) return movement;
        if (entity.method_37908().field_9236) {
            class_243 result = movement;
            for (Map.Entry<java.util.UUID, class_238> entry : CLIENT_SHELLS.entrySet()) {
                if (!entry.getKey().equals(entity.method_5667()) && entity.method_5829().method_18804(result).method_994(entry.getValue()))
                    result = clipBox(entity.method_5829(), result, entry.getValue());
            }
            return result;
        }
        if (SHELLS.isEmpty()) return movement;
        class_243 result = movement;
        for (Shell shell : SHELLS.values()) {
            if (shell.world != entity.method_37908() || shell.owner.equals(entity.method_5667())) continue;
            if (entity.method_5829().method_18804(result).method_994(shell.box)) result = clipBox(entity.method_5829(), result, shell.box);
        }
        return result;
    }

    /**
     * Clips Y first, then X, then Z, shifting the box after each axis so later axes test against
     * the updated position.
     */
    private static class_243 clipBox(class_238 b, class_243 movement, class_238 shell) {
        List<class_265> shapes = List.of(class_259.method_1078(shell));
        double y = class_259.method_1085(class_2350.class_2351.field_11052, b, shapes, movement.field_1351); b = b.method_989(0,y,0);
        double x = class_259.method_1085(class_2350.class_2351.field_11048, b, shapes, movement.field_1352); b = b.method_989(x,0,0);
        double z = class_259.method_1085(class_2350.class_2351.field_11051, b, shapes, movement.field_1350);
        return new class_243(x, y, z);
    }

    /**
     * Any projectile whose movement a shell box would shorten on an axis has that axis reversed
     * and returns. Example: velocity (1, 0, 0.5) blocked on x becomes (-1, 0, 0.5). Only
     * projectiles that no shell bounced go on to homing.
     */
    public static void projectile(class_1676 projectile) {
        if (projectile.method_37908().field_9236 || projectile.method_31481()) return;
        class_243 velocity = projectile.method_18798();
        if (velocity.method_1027() < 1.0E-4) return;
        for (Shell shell : SHELLS.values()) {
            if (shell.world != projectile.method_37908()) continue;
            class_238 b = projectile.method_5829();
            List<class_265> shapes = List.of(class_259.method_1078(shell.box));
            double x = class_259.method_1085(class_2350.class_2351.field_11048, b, shapes, velocity.field_1352);
            double y = class_259.method_1085(class_2350.class_2351.field_11052, b, shapes, velocity.field_1351);
            double z = class_259.method_1085(class_2350.class_2351.field_11051, b, shapes, velocity.field_1350);
            if (x != velocity.field_1352 || y != velocity.field_1351 || z != velocity.field_1350) {
                projectile.method_18799(new class_243(x != velocity.field_1352 ? -velocity.field_1352 : velocity.field_1352,
                    y != velocity.field_1351 ? -velocity.field_1351 : velocity.field_1351,
                    z != velocity.field_1350 ? -velocity.field_1350 : velocity.field_1350));
                projectile.field_6037 = true;
                return;
            }
        }
        // Steers the owner's projectiles toward the Prism-locked target, at most 64 per owner per tick.
        if (!(projectile.method_24921() instanceof class_3222 p) || !active(p)) return;
        class_1309 t = target(p);
        // The projectile must be within 48 blocks of the target and within 64 blocks of its owner.
        if (t == null || projectile.method_5858(t) > 2304D || projectile.method_5858(p) > 4096D) return;
        int tick = p.method_5682().method_3780();
        // Example: the 65th projectile steered by one owner in the same tick is left unchanged.
        int[] budget = PROJECTILE_BUDGET.computeIfAbsent(p.method_5667(), k -> new int[] {tick, 0});
        if (budget[0] != tick) { budget[0] = tick; budget[1] = 0; }
        if (++budget[1] > 64 || !CombatArts.clearPath(p.method_51469(), projectile, projectile.method_19538(), t.method_5829().method_1005())) return;
        // Keeps the speed but caps it at 4, then blends 88% of the current direction with 12%
        // toward the target. Example: (2, 0, 0) toward a target along +z gives (1.76, 0, 0.24),
        // rescaled to length 2.
        double speed = Math.min(4.0, velocity.method_1033());
        class_243 desired = t.method_5829().method_1005().method_1020(projectile.method_19538()).method_1029().method_1021(speed);
        class_243 steered = velocity.method_1021(0.88).method_1019(desired.method_1021(0.12));
        if (steered.method_1027() > 1.0E-4) projectile.method_18799(steered.method_1029().method_1021(speed));
    }

    /**
     * n is the orb index, so both sounds rise in pitch with each hit. Only orb 7, the last one,
     * adds the two particle rings and the final sound.
     */
    private static void hitBurst(class_3218 w, class_1309 t, int n) {
        class_243 c = t.method_5829().method_1005();
        w.method_14199(class_2398.field_11207, c.field_1352,c.field_1351,c.field_1350,10,0.2,0.2,0.2,0.08);
        w.method_14199(class_2398.field_11249, c.field_1352,c.field_1351,c.field_1350,8,0.3,0.3,0.3,0.02);
        w.method_43128(null,c.field_1352,c.field_1351,c.field_1350,class_3417.field_26980,class_3419.field_15248,1F,0.7F+0.1F*n);
        w.method_43128(null,c.field_1352,c.field_1351,c.field_1350,class_3417.field_14895,class_3419.field_15248,0.8F,1F+0.06F*n);
        if (n == 7) {
            for (int i=0;i<16;i++) { double a=Math.PI*2*i/16; w.method_14199(class_2398.field_23190,c.field_1352+Math.cos(a)*1.6,c.field_1351+Math.sin(a*2)*0.5,c.field_1350+Math.sin(a)*1.6,0,-Math.cos(a),0,-Math.sin(a),0.6); }
            for (int i=0;i<24;i++) { double a=Math.PI*2*i/24; w.method_14199(class_2398.field_11207,c.field_1352+Math.cos(a)*0.4,c.field_1351,c.field_1350+Math.sin(a)*0.4,0,Math.cos(a),0.05,Math.sin(a),0.45); }
            w.method_43128(null,c.field_1352,c.field_1351,c.field_1350,class_3417.field_26942,class_3419.field_15248,1.2F,0.6F);
        }
    }

    /**
     * Draws the beam every call from the eye, lowered by 0.35, to the target's center. It uses 2
     * to 14 links from len / 1.1. Example: 11 blocks gives 10 links, with dots at links 1 to 9.
     * phase advances every 6 ticks and alternates a half-link offset, so the dots appear to crawl;
     * any offset reaching 1 is skipped.
     */
    private static void lockBeam(class_3222 p, class_1309 t) {
        class_243 from = p.method_33571().method_1031(0, -0.35, 0), to = t.method_5829().method_1005();
        double len = from.method_1022(to);
        int links = (int)Math.min(14, Math.max(2, len / 1.1));
        int c = COLORS[Math.floorMod(theme(p), COLORS.length)];
        // Unpacks the red, green and blue bytes into 0 to 1 floats for the dust colour.
        class_2390 dust = new class_2390(new Vector3f(((c >> 16) & 255) / 255F, ((c >> 8) & 255) / 255F, (c & 255) / 255F), 1.6F);
        long phase = p.method_5682().method_3780() / 6;
        for (int i = 1; i < links; i++) {
            double f = (i + (phase % 2) * 0.5) / links;
            if (f >= 1) continue;
            class_243 v = from.method_35590(to, f).method_1031(0, Math.sin((phase + i) * 0.9) * 0.06, 0);
            class_3218 w = p.method_51469(); w.method_14199(dust, v.field_1352, v.field_1351, v.field_1350, 2, 0.04,0.04,0.04,0); w.method_14199(class_2398.field_11207, v.field_1352,v.field_1351,v.field_1350,0,0,0,0,0);
        }
    }

    /**
     * Skips the whole tick when the origin is missing from Catalog and no shells or casts remain.
     */
    private static void tick(MinecraftServer server) {
        if (Catalog.origin(ORIGIN) == null && SHELLS.isEmpty() && CASTS.isEmpty()) return;
        long now = server.method_30002().method_8510();
        for (class_3222 p : server.method_3760().method_14571()) {
            if (server.method_3780() % 20 == 0) visit(p);
            // Losing the origin ends the shell, lock and barrage on the same tick.
            if (!active(p)) { close(p); LOCKS.remove(p.method_5667()); CASTS.remove(p.method_5667()); continue; }
            p.method_5646();
            if (server.method_3780() % 6 == 0) { class_1309 lt = target(p); if (lt != null) lockBeam(p, lt); }
            // Every 5 ticks, standing on a safe spot refreshes the live safe point used by
            // lavaEscape.
            if (p.method_24828() && server.method_3780() % 5 == 0 && safe(p.method_51469(), p, p.method_19538())) SAFE.put(p.method_5667(), new Arrival(p.method_37908().method_27983().method_29177().toString(),p.method_23317(),p.method_23318(),p.method_23321(),p.method_36454(),p.method_36455()));
            if (p.method_5771()) lavaEscape(p, class_243.field_1353);
            Shell s = SHELLS.get(p.method_5667());
            // Leaving the shell's range, changing world or reaching its end tick closes it, which
            // starts the cooldown.
            if (s != null && !protectedByShell(p)) { close(p); continue; }
            if (s != null) GlassShulkerShell.tick(p);
        }
        // Iterates a copy because the loop puts and removes entries in CASTS.
        for (Barrage c : java.util.List.copyOf(CASTS.values())) {
            class_3222 p = server.method_3760().method_14602(c.owner);
            if (p == null || !active(p) || !p.method_37908().method_27983().method_29177().toString().equals(c.dimension)) { CASTS.remove(c.owner); continue; }
            class_1297 e = p.method_51469().method_14190(c.target);
            if (!(e instanceof class_1309 t)
                || !CombatArts.eligibleVictim(p, t, false)
                || p.method_5858(t) > 2304D) { CASTS.remove(c.owner); visual(p, 0, p.method_19538(), 0, 0, c.theme); continue; }
            long age = now - c.start;
            // Orb k fires at age 30 + 10k, so at 30, 40 and on to 100 ticks. A blocked path skips
            // the damage, but the orb still counts.
            if (c.hits < 8 && age >= 30 + c.hits * 10L) {
                class_243 launch = orbPoint(c.center, c.hits);
                if (CombatArts.clearPath(p.method_51469(), p, launch, t.method_5829().method_1005())) {
                    t.method_5643(p.method_48923().method_48802(p), orbDamage(c.level));
                    hitBurst(p.method_51469(), t, c.hits);
                }
                CASTS.put(c.owner, new Barrage(c.owner,c.target,c.dimension,c.center,c.start,c.theme,c.level,c.hits+1));
            }
            // Age 110 ends the cast, and the kind 0 visual clears it on clients.
            if (age >= 110L) { CASTS.remove(c.owner); visual(p, 0, p.method_19538(), 0, 0, c.theme); }
        }
    }

    /**
     * Sent to each player in the same world within 64 blocks who accepts this channel. The layout
     * is the owner UUID, the kind byte, the center as three doubles, the time as a long, the
     * target id and the theme byte. Kind 1 adds the shell's half-width and height, so the owner's
     * shell must already be in SHELLS. The code sends kind 0 on clear, kind 1 for a shell and kind
     * 2 for a barrage.
     */
    private static void visual(class_3222 p, int kind, class_243 center, long time, int target, int theme) {
        for (class_3222 viewer : PlayerLookup.world(p.method_51469())) {
            if (viewer.method_5858(p) > 4096D || !ServerPlayNetworking.canSend(viewer, VISUAL)) continue;
            class_2540 buf = PacketByteBufs.create(); buf.method_10797(p.method_5667()); buf.writeByte(kind); buf.writeDouble(center.field_1352); buf.writeDouble(center.field_1351); buf.writeDouble(center.field_1350); buf.writeLong(time); buf.method_10804(target); buf.writeByte(theme);
            if (kind == 1) { class_238 b = SHELLS.get(p.method_5667()).box; buf.writeDouble((b.field_1320-b.field_1323)/2.0); buf.writeDouble(b.field_1325-b.field_1322); }
            ServerPlayNetworking.send(viewer, VISUAL, buf);
        }
    }
}
