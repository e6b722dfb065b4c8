/*
 * Server-side hunter archery with three stored reserve charges that refill every 15 seconds, a
 * Rapid Fire ability lasting 10 seconds on a 30-second cooldown, and a 4-second mark on the last
 * valid victim. Charges and cooldown persist per player UUID in a saved-state object. Marks and
 * Rapid Fire end times live in memory and are dropped on disconnect, on server stop, on expiry, or
 * when the player stops being eligible. Each server tick refills charges and, every 5 ticks, sends
 * eligible players a status packet. Bow hooks let Rapid Fire speed up the draw, let arrowSaving
 * decide whether an arrow is consumed, tag saved arrows, and scale damage from reserve arrows.
 */
package dev.prince.grimwake;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1744;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3489;
import net.minecraft.server.MinecraftServer;

public final class HunterArchery implements ModInitializer {
    public static final class_2960 STATUS = new class_2960("grimwake_reborn", "hunter_archery_status");
    /**
     * All durations are in ticks at 20 per second: 300, 200 and 600 ticks.
     */
    public static final int REFILL = 20 * 15;
    public static final int DURATION = 20 * 10;
    public static final int COOLDOWN = 20 * 30;
    public static final float RESERVE_MULTIPLIER = 1.75f;
    /**
     * An entity whose method_5752 set holds any of these strings is never a valid target.
     */
    private static final Set<String> OWNED = Set.of("fr.pet", "vb.bound", "li.mount", "ht.pet", "ro.pet",
        "ro.steed", "sculk.bonded", "sculk.hound", "ss.phantom", "ss.leech", "hx.familiar", "hx.contract", "grimwake_protected");

    private record Mark(UUID target, String dimension, long until) {}
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /**
     * Keyed by player UUID. The value is the game time at which Rapid Fire ends.
     */
    private static final Map<UUID, Long> RAPID = new HashMap<>();
    /** Client-side Rapid Fire state, read by pullTicks for client entities. */
    public static volatile boolean clientRapid;
    public static final String RESERVE_SHOT = "grimwake.hunter_reserve_shot";
    public static final String FREE_SHOT = "grimwake.hunter_free_shot";

    public static boolean eligible(class_1309 e) {
        return e instanceof class_3222 p && HunterRain.eligible(p);
    }
    /**
     * The victim must share the player's world, pass CombatArts.eligibleVictim, and carry none of
     * the OWNED strings.
     */
    public static boolean target(class_3222 p, class_1309 t) {
        return t.method_37908() == p.method_37908() && CombatArts.eligibleVictim(p, t, false)
            && Collections.disjoint(t.method_5752(), OWNED);
    }

    @Override public void onInitialize() {
        HunterRicochet.init();
        CommandRegistrationCallback.EVENT.register((d, a, e) -> d.register(class_2170.method_9247("grimwake_hunter_rapid")
            .executes(c -> {
                class_3222 p = ((class_2168)c.getSource()).method_44023();
                if (p == null) return 0;
                String r = cast(p); p.method_7353(class_2561.method_43470(r), true);
                // Success is detected from the message prefix, so editing cast's wording changes
                // the command's return value.
                return r.startsWith("Rapid Fire started") ? 1 : 0;
            })));
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            HunterSimplyBowsCompat.end();
            // Uses the same method_30002 world clock as cast, marked and arrowSaving, so end times
            // compare consistently.
            long now = s.method_30002().method_8510();
            for (class_3222 p : s.method_3760().method_14571()) {
                if (!eligible(p)) {
                    MARKS.remove(p.method_5667()); RAPID.remove(p.method_5667());
                    // Ineligible players get an all-zero inactive status every 10 ticks instead of
                    // every 5.
                    if (s.method_3780() % 10 == 0) send(p, 0, 0, 0, false);
                    continue;
                }
                Reserve store = Reserve.get(s); Entry r = store.entry(p.method_5667());
                refill(store, r, now);
                if (s.method_3780() % 5 == 0) {
                    send(p, r.charges, (int)Math.max(0, r.next - now), (int)Math.max(0, RAPID.getOrDefault(p.method_5667(), 0L) - now), true);
                }
            }
            // Expired entries are pruned after the loop, so players who are not iterated over are
            // cleaned up too.
            MARKS.entrySet().removeIf(e -> e.getValue().until <= now);
            RAPID.entrySet().removeIf(e -> e.getValue() <= now);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> { MARKS.remove(h.field_14140.method_5667()); RAPID.remove(h.field_14140.method_5667()); });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { MARKS.clear(); RAPID.clear(); });
    }

    private static void send(class_3222 player, int charges, int refill, int rapid, boolean active) {
        // The field order below must match whatever reads STATUS. Inactive packets carry zeros in
        // every resource and mark field.
        if (!ServerPlayNetworking.canSend(player, STATUS)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(active);
        buf.writeByte(charges);
        buf.method_10804(Math.max(0, refill));
        buf.method_10804(Math.max(0, rapid));
        buf.writeByte(active ? resource(player, "rage_meter_value", 100) : 0);
        buf.writeByte(active ? resource(player, "rage_state", 2) : 0);
        buf.writeBoolean(active && resource(player, "visual_ready", 1) == 1);
        Mark mark = active ? MARKS.get(player.method_5667()) : null;
        class_1297 marked = mark == null ? null : player.method_51469().method_14190(mark.target());
        long left = mark == null ? 0 : mark.until() - player.method_5682().method_30002().method_8510();
        // Entity id is sent offset by one so that 0 means no mark.
        buf.method_10804(marked != null && left > 0 ? marked.method_5628() + 1 : 0);
        // The remaining mark time is capped at 200 ticks.
        buf.method_10804((int)Math.max(0, Math.min(200L, left)));
        ServerPlayNetworking.send(player, STATUS, buf);
    }

    /** Reads a hunter Apoli power's value, clamped to [0, maximum]; a missing power reads as 0. */
    private static int resource(class_3222 player, String path, int maximum) {
        // Any reflective failure or IllegalStateException reads as 0, so the status packet is
        // still sent when the powers cannot be read.
        try {
            Object stored = OriginsCompat.call(Class.forName("io.github.apace100.apoli.component.PowerHolderComponent")
                .getField("KEY").get(null), "get", player);
            Object type = OriginsCompat.call(Class.forName("io.github.apace100.apoli.power.PowerTypeRegistry"), "get",
                new class_2960("hunter", path));
            Object power = OriginsCompat.call(stored, "getPower", type);
            int value = power == null ? 0 : ((Number)OriginsCompat.call(power, "getValue")).intValue();
            return Math.max(0, Math.min(maximum, value));
        } catch (ReflectiveOperationException | IllegalStateException ignored) {
            return 0;
        }
    }

    public static String cast(class_3222 p) {
        if (!eligible(p)) return "Rapid Fire requires an active Hunter.";
        Reserve store = Reserve.get(p.method_5682()); Entry r = store.entry(p.method_5667()); long now = p.method_5682().method_30002().method_8510();
        // The seconds left are rounded up; for example, 21 ticks give (21 + 19) / 20 = 2s.
        if (r.ready > now) return "Rapid Fire cooldown: " + ((r.ready - now + 19) / 20) + "s.";
        // The cooldown counts from the cast, so the 30 seconds include the 10 seconds of active
        // time.
        r.ready = now + COOLDOWN; store.method_80(); RAPID.put(p.method_5667(), now + DURATION);
        return "Rapid Fire started:10s, four-times faster bow draw,50% ordinary-arrow saving.30s cooldown.";
    }

    public static boolean rapid(class_3222 p) {
        return eligible(p) && RAPID.getOrDefault(p.method_5667(), 0L) > p.method_5682().method_30002().method_8510();
    }

    /** During Rapid Fire the counted bow draw time runs four times as fast. */
    public static int pullTicks(class_1309 e, int used) {
        // Server players use their own Rapid Fire state, and other client-side entities use
        // clientRapid. The draw value is floored at 0, multiplied by 4 and capped at 72000; for
        // example, 10 becomes 40.
        return e instanceof class_3222 p ? rapid(p) ? Math.min(72_000, Math.max(0, used) * 4) : used
            : e.method_37908().field_9236 && clientRapid ? Math.min(72_000, Math.max(0, used) * 4) : used;
    }

    public static void landed(class_1309 victim, class_1282 source, boolean hitTarget) {
        // While CombatArts or LichArts is striking, only hits whose direct source is a projectile
        // can set a mark.
        if (!hitTarget || (CombatArts.striking || LichArts.striking) && !(source.method_5526() instanceof class_1676)) return;
        if (!(source.method_5529() instanceof class_3222 p && eligible(p) && target(p, victim))) return;
        // Each player holds one mark at a time; a new hit replaces it and lasts 80 ticks.
        MARKS.put(p.method_5667(), new Mark(victim.method_5667(), p.method_37908().method_27983().method_29177().toString(),
            p.method_5682().method_30002().method_8510() + 80));
    }

    public static class_1309 marked(class_3222 p) {
        Mark m = MARKS.get(p.method_5667());
        if (m == null) return null;
        // Expiry, ineligibility or a dimension change deletes the mark. A missing, invalid or
        // distant entity only yields null, and the mark is kept.
        if (!eligible(p) || m.until <= p.method_5682().method_30002().method_8510() || !m.dimension.equals(p.method_37908().method_27983().method_29177().toString())) {
            MARKS.remove(p.method_5667()); return null;
        }
        class_1297 e = p.method_51469().method_14190(m.target);
        // The distance value is compared with 64 × 64 = 4096.
        return e instanceof class_1309 l && target(p, l) && p.method_5858(l) <= 64 * 64 ? l : null;
    }

    /** 2 when a reserve charge is spent, 1 for a Rapid Fire free ordinary arrow, otherwise 0. */
    public static int arrowSaving(class_3222 p, class_1799 stack) {
        // Anything but class_1744 items or stacks in the class_3489 tag costs the normal arrow, as
        // do players who pass method_7337.
        if (!eligible(p) || p.method_7337() || stack.method_7960() || !(stack.method_7909() instanceof class_1744) && !stack.method_31573(class_3489.field_18317)) return 0;
        Reserve store = Reserve.get(p.method_5682()); Entry r = store.entry(p.method_5667());
        long now = p.method_5682().method_30002().method_8510(); refill(store, r, now);
        if (r.charges > 0) {
            // Spending from full charges, where next is 0, starts the refill countdown. saveArrow
            // has the same side effect, so each shot should call only one of the two methods.
            r.charges--; if (r.next == 0) r.next = now + REFILL; store.method_80(); return 2;
        }
        // Only class_1802.field_8107 stacks qualify, on a random boolean, for about half of the
        // arrows.
        return rapid(p) && stack.method_31574(class_1802.field_8107) && p.method_6051().method_43056() ? 1 : 0;
    }
    public static boolean saveArrow(class_3222 p, class_1799 stack) { return arrowSaving(p, stack) > 0; }

    public static void savedProjectile(class_1665 arrow, int saving) {
        if (saving <= 0) return;
        // Saved arrows get a changed field_7572 and the free-shot tag. Reserve shots also get the
        // tag that reserveDamage checks.
        arrow.field_7572 = class_1665.class_1666.field_7592;
        arrow.method_5780("grimwake.hunter_free_shot");
        if (saving == 2) arrow.method_5780("grimwake.hunter_reserve_shot");
    }

    public static float reserveDamage(class_1282 source, float amount) {
        // Example: 6 damage from a tagged arrow becomes 6 × 1.75 = 10.5, provided the shooter is
        // still eligible.
        return source.method_5526() instanceof class_1665 a && a.method_5752().contains("grimwake.hunter_reserve_shot")
            && source.method_5529() instanceof class_3222 p && eligible(p) ? amount * RESERVE_MULTIPLIER : amount;
    }

    /**
     * next is 0 while charges are full, and otherwise the time of the next refill. Each change
     * calls method_80 on the store.
     */
    private static void refill(Reserve store, Entry r, long now) {
        if (r.charges >= 3) {
            if (r.next != 0) { r.next = 0; store.method_80(); }
        } else if (r.next <= 0) {
            r.next = now + REFILL; store.method_80();
        } else if (now >= r.next) {
            // Grant every refill period that has elapsed, up to three charges.
            int gain = (int)Math.min(3 - r.charges, 1 + (now - r.next) / REFILL);
            r.charges += gain; r.next = r.charges == 3 ? 0 : r.next + REFILL * gain; store.method_80();
        }
    }

    public static int charges(class_3222 p) {
        Reserve s = Reserve.get(p.method_5682()); Entry e = s.entry(p.method_5667()); refill(s, e, p.method_5682().method_30002().method_8510()); return e.charges;
    }

    /**
     * New players start full: three charges, no refill pending and no cooldown.
     */
    private static final class Entry { int charges = 3; long next; long ready; }
    public static final class Reserve extends class_18 {
        private final Map<UUID, Entry> entries = new HashMap<>();
        /**
         * A single store is kept on the method_30002 world under the name
         * "grimwake_hunter_archery".
         */
        static Reserve get(MinecraftServer s) { return s.method_30002().method_17983().method_17924(Reserve::read, Reserve::new, "grimwake_hunter_archery"); }
        private Entry entry(UUID id) { Entry e = entries.get(id); if (e == null) { e = new Entry(); entries.put(id, e); method_80(); } return e; }
        public static Reserve read(class_2487 n) {
            Reserve s = new Reserve();
            // Loaded values are clamped to 0–3 charges and non-negative times. Entries that throw
            // IllegalArgumentException are skipped.
            for (var t : n.method_10554("players", 10)) { try {
                class_2487 tag=(class_2487)t; Entry e=new Entry(); e.charges=Math.max(0,Math.min(3,tag.method_10550("charges")));
                e.next=Math.max(0,tag.method_10537("next")); e.ready=Math.max(0,tag.method_10537("ready")); s.entries.put(tag.method_25926("id"), e);
            } catch (IllegalArgumentException ignored) { } }
            return s;
        }
        /**
         * Writes one compound per player under "players" with the keys that read expects.
         */
        public class_2487 method_75(class_2487 n) { class_2499 list = new class_2499(); entries.forEach((id,e) -> { class_2487 t=new class_2487(); t.method_25927("id",id); t.method_10569("charges",e.charges); t.method_10544("next",e.next); t.method_10544("ready",e.ready); list.add(t); }); n.method_10566("players", list); return n; }
    }
}
