/*
 * Tracks "web" stacks on mobs hit by the web arrow item and turns them into a COBWEBBED effect
 * whose length and amplifier grow with the stack count. hit() creates or updates an entry in
 * WEBBED, keyed by target UUID, then applies the effect and sends feedback. tick(), hooked by
 * init(), decays stacks and drops entries, and send/sendGone push the state to nearby clients on
 * the VISUAL channel. A separate per-player reserve fills through advance() and is moved into the
 * inventory by withdraw(). init() must run once for decay, unload cleanup and shutdown clearing to
 * happen.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1744;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class HunterWebArrows {
    public static final class_2960 ID = new class_2960("grimwake_reborn", "web_arrow"),
            VISUAL = new class_2960("grimwake_reborn", "hunter_web");
    /**
     * IDLE is the wait in world ticks after a hit before the first decay, and DECAY_EVERY is the
     * spacing of later decays. BANK_WINDOW counts advance() calls, not ticks.
     */
    public static final int PACKET = 1, MAX = 5, IDLE = 160, DECAY_EVERY = 80, STARTER = 10,
            BATCH = 10, BANK_WINDOW = 6000, BANK_CAP = 128;
    /**
     * Indexed by stacks minus one: 1 stack gives 100 ticks, and 5 stacks give 600.
     */
    public static final int[] DURATION = {100, 200, 300, 400, 600};
    public static final float MAX_HIT = 2F, ARROW_DAMAGE = 0.67F;
    public static final int NAME_COLOR = 14476272;
    public static final String PANEL_TITLE = "Hunter Ammunition";
    public static final String[] TIP ={"1 damage, and it never kills",
            "Each hit adds a web stack (max 5): a longer, heavier hold",
            "5 stacks cocoon it: now Subdue can take it",
            "Hunters bank 10 every 5 active minutes",
            "Withdraw them from the Combat menu"};
    public static final class_1792 ARROW = class_2378.method_10230(class_7923.field_41178, ID,
            new WebArrowItem(new class_1792.class_1793()));
    private static final class_6862<class_1299<?>> BOSSES =
            class_6862.method_40092(class_7924.field_41266, new class_2960("c", "bosses"));
    /**
     * A plain HashMap keyed by target UUID; hit() refuses to add new keys once 256 are tracked.
     */
    private static final Map<UUID, Webbed> WEBBED = new HashMap();
    /**
     * Holds the last refusal text from subdueReady so the test hooks can read it.
     */
    private static String hint = "none";
    private static boolean started;
    private HunterWebArrows() {}
    public static List<class_2561> lines() {
        var out = new ArrayList<class_2561>();
        for (String line : TIP) out.add(class_2561.method_43470(line).method_27692(class_124.field_1080));
        return out;
    }
    public static boolean isWebArrow(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31574(ARROW);
    }
    public static final class WebArrowItem extends class_1744 {
        public WebArrowItem(class_1792.class_1793 settings) { super(settings); }
        @Override public class_1665 method_7702(class_1937 world, class_1799 stack, class_1309 shooter) {
            var arrow = new class_1667(world, shooter);
            arrow.method_7459(stack);
            HunterDragonArrows.mark(arrow, stack);
            return arrow;
        }
        @Override public class_2561 method_7864(class_1799 stack) {
            return class_2561.method_43471(method_7866(stack)).method_27694(style -> style.method_36139(NAME_COLOR).method_10978(false));
        }
        @Override public void method_7851(class_1799 stack, class_1937 world,
                List<class_2561> tooltip, class_1836 context) { tooltip.addAll(lines()); }
    }
    /**
     * Synchronized together with the started flag, so the three hooks are registered only once;
     * later calls return at once.
     */
    public static synchronized void init() {
        if (started) return;
        started = true;
        ServerTickEvents.END_SERVER_TICK.register(HunterWebArrows::tick);
        // Unloading only forgets the entry and sends no clear packet to clients.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> { if (!WEBBED.isEmpty()) WEBBED.remove(entity.method_5667()); });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> WEBBED.clear());
    }
    public static boolean isWeb(class_1297 entity) {
        return entity instanceof HunterDragonProjectile payload && payload.grimwake$dragonAmmo().method_31574(ARROW);
    }
    public static boolean isWeb(class_1282 source) {
        return source != null && source.method_5526() instanceof class_1665 arrow && isWeb(arrow);
    }
    public static void tune(class_1665 arrow) {
        // Can only lower the arrow's damage to ARROW_DAMAGE, never raise it.
        arrow.method_7438(Math.min(arrow.method_7448(), ARROW_DAMAGE));
    }
    // Caps the hit and always leaves the target at least 1 health.
    public static float safeDamage(class_1309 target, float amount) {
        // Example: with method_6032 at 3 and method_6067 at 0, room is 2, so a request of 5
        // becomes min(5, 2, 2) = 2. At 1, room is 0 and the result is 0.
        float room = target.method_6032() + target.method_6067() - 1F;
        return Math.max(0F, Math.min(Math.min(amount, MAX_HIT), room));
    }
    public static void hit(class_1665 arrow, class_3222 p, class_1309 target) {
        // Only living class_1308 targets on a server world, shot by a player HunterRain accepts,
        // gain stacks; anything else is ignored with no feedback.
        if (!(target instanceof class_1308) || !target.method_5805()
                || !HunterRain.eligible(p) || !(target.method_37908() instanceof class_3218 world)) return;
        long now = world.method_8510();
        var w = WEBBED.get(target.method_5667());
        if (w == null) {
            // At 256 tracked targets, a new target gets no stacks and no effect, while already
            // tracked targets keep stacking.
            if (WEBBED.size() >= 256) return;
            w = new Webbed(world.method_27983().method_29177().toString(), p.method_5667());
            WEBBED.put(target.method_5667(), w);
        } else if (w.stacks > 0 && !target.method_6059(BeelzebubWebbing.COBWEBBED)) {
            w.stacks = 0;
        }
        // Hits past 5 keep the count at MAX but still refresh the timers and the effect.
        w.stacks = Math.min(MAX, w.stacks + 1);
        w.lastHit = now;
        // Each hit pushes the first decay back by IDLE, so steady fire never decays.
        w.nextDecay = now + IDLE;
        apply(target, w, p);
        feedback(world, target, w, p);
    }
    private static void apply(class_1309 target, Webbed w, class_3222 by) {
        var old = target.method_6112(BeelzebubWebbing.COBWEBBED);
        int left = old == null ? 0 : old.method_5584();
        // Never shortens what is left: at 3 stacks with 350 ticks remaining, max(350, 300) keeps
        // 350. The old effect is removed first so the new amplifier is applied.
        int ticks = Math.max(left, DURATION[Math.max(0, Math.min(MAX, w.stacks) - 1)]);
        target.method_6016(BeelzebubWebbing.COBWEBBED);
        target.method_37222(new class_1293(BeelzebubWebbing.COBWEBBED, ticks, amplifier(w.stacks), false, false, false), by);
    }
    /**
     * 1–2 stacks give 0, 3–4 give 1, and 5 gives 2.
     */
    public static int amplifier(int stacks) { return stacks >= MAX ? 2 : stacks >= 3 ? 1 : 0; }
    private static void feedback(class_3218 world, class_1309 t, Webbed w, class_3222 p) {
        var silk = new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8276));
        // 7 particles at 1 stack, up to 19 at 5.
        int count = 4 + 3 * w.stacks;
        for (var viewer : world.method_18456()) {
            if (viewer.method_5858(t) <= 576D) world.method_14166(viewer, silk, false,
                    t.method_23317(), t.method_23318() + t.method_17682() * .55D, t.method_23321(),
                    count, t.method_17681() * .4D, t.method_17682() * .3D, t.method_17681() * .4D, .02D);
        }
        // Pitch rises from 0.9 at 1 stack to 1.3 at 5; a second, lower sound marks the cocoon.
        world.method_8396(null, t.method_24515(), class_3417.field_15226, class_3419.field_15248, .7F, .8F + .1F * w.stacks);
        if (w.stacks >= MAX) world.method_8396(null, t.method_24515(), class_3417.field_15226, class_3419.field_15248, .9F, .6F);
        p.method_7353(class_2561.method_43470(w.stacks >= MAX
                ? "Cocooned (5/5): Subdue it." : "Web " + w.stacks + "/" + MAX)
                .method_27694(s -> s.method_36139(NAME_COLOR)), true);
        send(world, t, w);
    }
    /**
     * Packet layout: the PACKET byte, t's method_5628 id, the stack byte, the owner's method_5628
     * id plus one (0 when the owner is not found online), then the effect's remaining ticks or 0.
     */
    private static void send(class_3218 world, class_1309 t, Webbed w) {
        var owner = world.method_8503().method_3760().method_14602(w.owner);
        var buf = PacketByteBufs.create();
        try {
            var e = t.method_6112(BeelzebubWebbing.COBWEBBED);
            buf.writeByte(PACKET);
            buf.method_10804(t.method_5628());
            buf.writeByte(w.stacks);
            buf.method_10804(owner == null ? 0 : owner.method_5628() + 1);
            buf.writeInt(e == null ? 0 : e.method_5584());
            for (var viewer : world.method_18456()) {
                // The owner is sent the packet at any distance; other players only within the 2304
                // bound.
                if (viewer != owner && !(viewer.method_5858(t) < 2304D)) continue;
                if (ServerPlayNetworking.canSend(viewer, VISUAL))
                    ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(buf));
            }
        } finally { buf.release(); }
    }
    /**
     * Same layout as send() with every value zeroed, which clients receive as a clear for that
     * entity.
     */
    private static void sendGone(class_3218 world, class_1297 t, Webbed w) {
        var owner = world.method_8503().method_3760().method_14602(w.owner);
        var buf = PacketByteBufs.create();
        try {
            buf.writeByte(PACKET);
            buf.method_10804(t.method_5628());
            buf.writeByte(0);
            buf.method_10804(0);
            buf.writeInt(0);
            for (var viewer : world.method_18456()) {
                if (viewer != owner && !(viewer.method_5858(t) < 2304D)) continue;
                if (ServerPlayNetworking.canSend(viewer, VISUAL))
                    ServerPlayNetworking.send(viewer, VISUAL, PacketByteBufs.copy(buf));
            }
        } finally { buf.release(); }
    }
    private static void tick(MinecraftServer server) {
        // Runs only every 20th server tick, so a decay can land up to 19 ticks after nextDecay.
        if (WEBBED.isEmpty() || server.method_3780() % 20 != 0) return;
        var it = WEBBED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var w = entry.getValue();
            var world = server.method_3847(class_5321.method_29179(class_7924.field_41223,
                    new class_2960(w.dim)));
            var entity = world == null ? null : world.method_14190(entry.getKey());
            // A missing world, a missing entity, or one that is no longer alive is dropped without
            // a clear packet.
            if (!(entity instanceof class_1309 t) || !t.method_5805()) { it.remove(); continue; }
            long now = world.method_8510();
            // If the effect ended on its own, the entry is dropped and clients are told to clear
            // it.
            if (!t.method_6059(BeelzebubWebbing.COBWEBBED)) {
                it.remove();
                sendGone(world, t, w);
                continue;
            }
            if (now < w.nextDecay) continue;
            // One stack lost per due sweep. Example: 5 stacks hit at tick 0 drop to 4 near tick
            // 160, then one every 80, reaching 0 near tick 480.
            w.stacks--;
            w.nextDecay = now + DECAY_EVERY;
            if (w.stacks <= 0) {
                // At zero stacks the effect is removed at once instead of waiting for it to run
                // out.
                t.method_6016(BeelzebubWebbing.COBWEBBED);
                it.remove();
                sendGone(world, t, w);
            } else {
                var e = t.method_6112(BeelzebubWebbing.COBWEBBED);
                // Keeps the remaining duration and only lowers the amplifier to match the new
                // count.
                int left = e == null ? DURATION[0] : e.method_5584();
                t.method_6016(BeelzebubWebbing.COBWEBBED);
                t.method_6092(new class_1293(BeelzebubWebbing.COBWEBBED, left,
                        amplifier(w.stacks), false, false, false));
                send(world, t, w);
            }
        }
    }
    public static int stacks(class_1297 e) {
        var w = e == null ? null : WEBBED.get(e.method_5667());
        // Reports 0 once the effect is gone, even if the entry has not yet been swept.
        return w != null && e instanceof class_1309 l && l.method_6059(BeelzebubWebbing.COBWEBBED)
                ? w.stacks : 0;
    }
    public static boolean cocooned(class_1297 e) { return stacks(e) >= MAX; }
    public static boolean subdueReady(class_3222 p, class_1297 target) {
        int n = stacks(target);
        if (n >= MAX) return true;
        // The refusal text is kept in hint and also shown to the player.
        hint = "Subdue needs " + MAX + " web stacks (" + n + "/" + MAX + ")";
        p.method_7353(class_2561.method_43470(hint).method_27694(s -> s.method_36139(0xEFB94F)), true);
        return false;
    }
    public static boolean boss(class_1297 e) {
        // Bosses are the two listed types plus any entity type in the c:bosses tag.
        return e instanceof class_1528 || e instanceof class_1510 || e.method_5864().method_20210(BOSSES);
    }
    public static boolean healthOk(class_1308 mob) {
        double current = mob.method_6032(), max = mob.method_6063();
        // Rejects non-finite or non-positive values and bosses. A mob with max 300 or more
        // qualifies only at 100 or less: max 400 with current 150 fails, and with current 90 it
        // passes.
        return Double.isFinite(current) && Double.isFinite(max) && current > 0 && max > 0
                && !boss(mob) && (max < 300D || current <= 100D);
    }
    public static int advance(HunterDragonArrows.Entry e) {
        // At the cap the counter is held at 0, so time spent full does not build toward a later
        // batch.
        if (e.webStock >= BANK_CAP) { e.webTicks = 0; return 0; }
        if (++e.webTicks < BANK_WINDOW) return 0;
        e.webTicks = 0;
        // Credits only up to the cap: a stock of 125 gets 3, not 10.
        int credited = Math.min(BATCH, BANK_CAP - e.webStock);
        e.webStock += credited;
        return credited;
    }
    public static int stock(class_3222 p) {
        return HunterDragonArrows.Bank.get(p.method_5682()).entry(p.method_5667()).webStock;
    }
    public static int withdraw(class_3222 p, boolean speak) {
        if (!HunterRain.eligible(p)) return 0;
        var bank = HunterDragonArrows.Bank.get(p.method_5682());
        var e = bank.entry(p.method_5667());
        var inv = p.method_31548();
        int moved = 0;
        // Walks slots in order until the reserve is empty, topping up matching stacks and filling
        // empty slots.
        for (int i = 0; i < inv.field_7547.size() && e.webStock > 0; i++) {
            var cur = inv.method_5438(i);
            var key = new class_1799(ARROW);
            if (!cur.method_7960() && !class_1799.method_31577(cur, key)) continue;
            // For an empty slot the room is the fresh stack's method_7914 value. If that is 64, a
            // reserve of 100 fills one slot with 64 and the next with 36.
            int room = cur.method_7960() ? key.method_7914() : Math.max(0, cur.method_7914() - cur.method_7947());
            int amount = Math.min(e.webStock, room);
            if (amount <= 0) continue;
            if (cur.method_7960()) {
                key.method_7939(amount);
                inv.method_5447(i, key);
            } else cur.method_7933(amount);
            e.webStock -= amount;
            moved += amount;
        }
        if (moved > 0) {
            // The bank and inventory are only marked changed when something actually moved.
            bank.method_80();
            inv.method_5431();
            p.field_7512.method_7623();
        }
        if (speak) p.method_7353(class_2561.method_43470(moved > 0
                ? "Withdrew " + moved + " Web Arrows. Reserve: " + e.webStock
                : e.webStock == 0 ? "No Web Arrows in reserve."
                : "Make inventory space; your Web Arrows remain in reserve."), false);
        return moved;
    }
    public static String hintForTests() { return hint; }
    public static void resetHintForTests() { hint = "none"; }
    public static int trackedForTests() { return WEBBED.size(); }
    public static boolean trackedForTests(UUID id) { return WEBBED.containsKey(id); }
    public static void setStacksForTests(class_3222 p, class_1309 t, int n) {
        if (!(t.method_37908() instanceof class_3218 world)) return;
        long now = world.method_8510();
        var w = WEBBED.computeIfAbsent(t.method_5667(),
                k -> new Webbed(world.method_27983().method_29177().toString(), p.method_5667()));
        // n is clamped to 0..5; at 0 the entry stays tracked with no effect and nothing is sent.
        w.stacks = Math.max(0, Math.min(MAX, n));
        w.lastHit = now;
        w.nextDecay = now + IDLE;
        if (w.stacks > 0) {
            apply(t, w, p);
            send(world, t, w);
        }
    }
    public static void ageForTests(class_1297 t, int ticks) {
        var w = WEBBED.get(t.method_5667());
        if (w == null) return;
        // Moving both timestamps back makes the next sweep treat the decay as already due.
        w.lastHit -= ticks;
        w.nextDecay -= ticks;
    }
    public static String stateForTests(class_1297 t) {
        var w = WEBBED.get(t.method_5667());
        if (w == null) return "none";
        var e = t instanceof class_1309 l ? l.method_6112(BeelzebubWebbing.COBWEBBED) : null;
        return w.stacks + " stacks, cobweb "
                + (e == null ? "none" : "amplifier " + e.method_5578() + ", " + e.method_5584() + " ticks");
    }
    private static final class Webbed {
        /**
         * Stored as the dimension id text and resolved back to a world on every sweep.
         */
        final String dim;
        final UUID owner;
        int stacks; long lastHit, nextDecay;
        Webbed(String dim, UUID owner) { this.dim = dim; this.owner = owner; }
    }
}
