package dev.prince.grimwake.cthulhu.bestiary;

import dev.prince.grimwake.geo.GeoSummon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_161;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_178;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3442;
import net.minecraft.class_3468;
import net.minecraft.class_7923;

/** Cthulhu Bestiary: tracks which sea creatures each player has seen or
 *  slain, and which of them the player keeps on. */
public final class CthulhuBestiary {
    private CthulhuBestiary() {}

    public static final class_2960 CREATURE_ID = new class_2960("grimwake_reborn", "cth4_creature");
    public static class_1792 CREATURE;
    /** How many creatures one player may keep on. */
    public static volatile int cap = 6;

    public static final class CreatureItem extends class_1792 {
        public CreatureItem(class_1792.class_1793 s) { super(s); }
        @Override public class_2561 method_7864(class_1799 stack) {
            return class_2561.method_43470("Sea Creature");
        }
    }

    private static boolean ready;

    /** Init once. Registers the item, the network receiver, the server events
     *  and the /bestiary commands. */
    public static void init() {
        // Later calls do nothing, so the item, receiver, events and commands exist once.
        if (ready) return;
        ready = true;
        // An id that is already registered is reused instead of being registered a second time.
        CREATURE = class_7923.field_41178.method_10250(CREATURE_ID)
            ? (class_1792) class_7923.field_41178.method_10223(CREATURE_ID)
            : (class_1792) class_2378.method_10230(class_7923.field_41178, CREATURE_ID,
                new CreatureItem(new class_1792.class_1793().method_7889(1)));
        // a toggle from the page: decode on the network thread, apply on the
        // server thread.
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.registerGlobalReceiver(BestiaryNet.TOGGLE,
            (server, player, handler, buf, sender) -> {
                BestiaryNet.Toggle t;
                // A malformed toggle is dropped without a reply.
                try { t = BestiaryNet.readToggle(buf); }
                catch (RuntimeException e) { return; }
                // Player and store state are touched only on the server thread.
                server.execute(() -> BestiaryPage.requested(player, t.id(), t.want()));
            });
        // join: drop locked creatures from the saved choice, then sync it
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN
            .register((h, s, m) -> {
                // The saved choice is cleaned before the state is sent on join.
                purgeLocked(h.field_14140);
                BestiaryNet.send(h.field_14140, state(h.field_14140, 0));
            });
        // a datapack /reload drops the species index
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.END_DATA_PACK_RELOAD
            .register((s, m, ok) -> BestiaryDex.reset());
        // stopping the server drops the index and closes every open page
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
            .register(s -> {
                BestiaryDex.reset();
                BestiaryPage.closeAll();
            });
        // kills credit kill-only creatures to the killer (or the summon's owner)
        net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents
            .AFTER_KILLED_OTHER_ENTITY.register((w, killer, killed) -> onKilled(killer, killed));
        BestiaryLink.hookFauna();
        // /eldritch bestiary and /cthulhu bestiary — same node, two spellings.
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register(
            (dispatcher, reg, env) -> {
                for (String root : new String[]{"eldritch", "cthulhu"})
                    dispatcher.register(net.minecraft.class_2170.method_9247(root)
                        .then(net.minecraft.class_2170.method_9247("bestiary")
                            .executes(c -> open(c.getSource().method_9207()) == 1 ? 1 : 0)
                            .then(net.minecraft.class_2170.method_9247("list")
                                .executes(c -> list(c.getSource().method_9207())))
                            .then(net.minecraft.class_2170.method_9247("reset")
                                .executes(c -> reset(c.getSource().method_9207())))));
            });
        BestiaryPage.init();
    }

    // ===== kill-only creatures =====
    // Some creatures are not collected by seeing them — the player must kill at
    // least one in this world.

    /** Extra species ids that count only by kill. */
    static final java.util.Set<String> KILL_ONLY_EXTRA = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** True for the species that count only by kill: anything from aquamirae,
     *  any shipbreaker, and the extra ids. */
    public static boolean needsKill(class_2960 id) {
        String p = id.method_12832();
        // Matches by substring, so any path containing shipbreaker counts. The extra set holds
        // full "namespace:path" strings.
        return id.method_12836().equals("aquamirae") || p.contains("shipbreaker")
            || p.contains("ship_breaker") || KILL_ONLY_EXTRA.contains(id.toString());
    }

    /** True once this player has a recorded kill for that species, or a kill
     *  statistic for it (which is then recorded). */
    public static boolean slain(class_3222 player, class_2960 id) {
        BestiaryStore store = BestiaryStore.get(player.method_5682());
        // A stored kill answers without reading statistics.
        if (store.has(player.method_5667()) && store.rec(player.method_5667()).slain.contains(id.toString())) return true;
        try {
            if (!class_7923.field_41177.method_10250(id)) return false;
            if (player.method_14248().method_15024(class_3468.field_15403,
                    class_7923.field_41177.method_10223(id)) > 0) {
                // Backfills the record so later checks hit the stored set. This read can mark the
                // store changed.
                store.rec(player.method_5667()).slain.add(id.toString());
                store.method_80();
                return true;
            }
            return false;
        } catch (RuntimeException e) { return false; }
    }

    /** Locked = kill-only while this player has no real kill in this world. */
    public static boolean locked(class_3222 player, class_2960 id) {
        return needsKill(id) && !slain(player, id);
    }

    /** Upper bound for the seen and slain records of one player. */
    private static final int MAX_RECORDED = 512;

    /** Records a kill of a kill-only species, tells the player it unlocked and
     *  refreshes the page. */
    public static void markSlain(class_3222 player, class_2960 id) {
        if (!needsKill(id)) return;
        BestiaryStore store = BestiaryStore.get(player.method_5682());
        BestiaryStore.Rec rec = store.rec(player.method_5667());
        // Over 512 kills, or a repeat kill, returns here, so the unlock message shows only for the
        // first kill.
        if (rec.slain.size() >= MAX_RECORDED || !rec.slain.add(id.toString())) return;
        store.method_80();
        if (class_7923.field_41177.method_10250(id))
            player.method_7353(class_2561.method_43470("Sea memory unlocked: ")
                .method_10852(class_7923.field_41177.method_10223(id).method_5897()), true);
        // show the unlock on an open page without a reopen
        BestiaryPage.refresh(player);
    }

    static void onKilled(net.minecraft.class_1297 killer, net.minecraft.class_1309 killed) {
        try {
            class_3222 credit = killer instanceof class_3222 kp ? kp
                : killer instanceof GeoSummon gs ? gs.owner() : null;
            // Player kills never count. A summon's kill goes to its owner, and markSlain ignores
            // species that are not kill-only.
            if (credit == null || killed instanceof class_1657) return;
            markSlain(credit, class_7923.field_41177.method_10221(killed.method_5864()));
        } catch (RuntimeException ignored) {}
    }

    /** Drops locked creatures from the player's saved choice. */
    static void purgeLocked(class_3222 player) {
        BestiaryStore store = BestiaryStore.get(player.method_5682());
        if (!store.has(player.method_5667())) return;
        BestiaryStore.Rec rec = store.rec(player.method_5667());
        boolean dirty = false;
        for (java.util.Iterator<String> it = rec.on.iterator(); it.hasNext(); ) {
            class_2960 id = class_2960.method_12829(it.next());
            // Ids that fail to parse are kept as saved.
            if (id != null && locked(player, id)) { it.remove(); dirty = true; }
        }
        if (dirty) store.method_80();
    }

    /** The player's active set: the saved choice (or the default), limited to
     *  registered or pinned species that are not locked, up to the cap. */
    public static Set<class_2960> enabled(class_3222 player) {
        BestiaryStore store = BestiaryStore.get(player.method_5682());
        Collection<String> raw = store.has(player.method_5667())
            ? store.rec(player.method_5667()).effectiveOn() : BestiaryStore.DEFAULT_ON;
        LinkedHashSet<class_2960> out = new LinkedHashSet<>();
        for (String s : raw) {
            class_2960 id = class_2960.method_12829(s);
            if (id == null || !(class_7923.field_41177.method_10250(id) || BestiaryDex.pinned(id))) continue;
            if (locked(player, id)) continue; // kill-only species stay off until slain
            // Earlier entries in the saved order win once the cap is reached; the rest are
            // skipped.
            if (out.size() >= cap) continue;
            out.add(id);
        }
        return java.util.Collections.unmodifiableSet(out);
    }

    public static boolean isEnabled(class_3222 player, class_2960 id) { return enabled(player).contains(id); }

    public static BestiaryNet.State state(class_3222 player, int shrugged) {
        // The cap sent is clamped to 1..32 (a cap of 40 shows as 32), while enabled() uses the raw
        // cap.
        return new BestiaryNet.State(Math.max(1, Math.min(32, cap)), shrugged,
            new ArrayList<>(enabled(player)));
    }

    /** want: 1 on, 0 flip, anything else off. Returns 1 on, 2 off, 3 full,
     *  4 unknown species, 6 kill-only. */
    public static int toggle(class_3222 player, class_2960 id, int want) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        if (BestiaryDex.get(server, id) == null) return 4;
        BestiaryStore store = BestiaryStore.get(server);
        BestiaryStore.Rec rec = store.rec(player.method_5667());
        boolean on = enabled(player).contains(id), turn = want == 1 || (want == 0 && !on);
        // Nothing to change: the current state is returned and nothing is saved.
        if (turn == on) return on ? 1 : 2;
        if (turn && locked(player, id)) return 6;
        rec.claim(); // switching overrides the default for this player
        if (turn) {
            if (enabled(player).size() >= cap) return 3;
            // evict the oldest saved entries
            while (rec.on.size() >= 64) {
                java.util.Iterator<String> it = rec.on.iterator();
                it.next();
                it.remove();
            }
            rec.on.add(id.toString());
            store.method_80();
            return 1;
        }
        rec.on.remove(id.toString());
        store.method_80();
        return 2;
    }

    /** Forgets the player's choice so the default applies again. */
    public static void resetChoice(class_3222 player) {
        BestiaryStore store = BestiaryStore.get(player.method_5682());
        BestiaryStore.Rec rec = store.rec(player.method_5667());
        rec.set = false;
        rec.on.clear();
        store.method_80();
    }

    // ===== recording seen creatures =====

    /** Records a sighting of a species known to the dex. */
    public static void markSeen(class_3222 player, class_2960 id) {
        // only species in the dex are recorded
        if (BestiaryDex.get(player.method_5682(), id) == null) return;
        remember(player, id);
    }

    /** Records the sighting (while under the limit) and always returns true. */
    private static boolean remember(class_3222 player, class_2960 id) {
        BestiaryStore store = BestiaryStore.get(player.method_5682());
        BestiaryStore.Rec rec = store.rec(player.method_5667());
        // Sightings stop at 512. It returns true so seen() can return this call directly.
        if (rec.seen.size() < MAX_RECORDED && rec.seen.add(id.toString())) store.method_80();
        return true;
    }

    /** Records known living creatures within 24 blocks that the player can see. */
    static void markSeenNear(class_3222 player) {
        // The box grows by 24 on every side, so its corners reach past 24 blocks.
        class_238 box = player.method_5829().method_1014(24.0);
        for (class_1309 e : player.method_51469().method_8390(
                class_1309.class, box, le -> le != player && le.method_5805())) {
            class_2960 id = class_7923.field_41177.method_10221(e.method_5864());
            if (BestiaryDex.get(player.method_5682(), id) == null) continue;
            if (!player.method_6057(e)) continue; // walls protect
            remember(player, id);
        }
    }

    // ===== opening the book =====

    /** Opens the page, for Eldritch players only. */
    public static int open(class_3222 player) {
        if (!BestiaryLink.active(player)) {
            player.method_7353(class_2561.method_43470("Only an Eldritch can read the sea memory."), true);
            return 0;
        }
        return openFor(player);
    }

    /** Drops locked creatures from the choice, then opens {@link BestiaryPage}. */
    public static int openFor(class_3222 player) {
        purgeLocked(player);
        return BestiaryPage.open(player);
    }

    /** Whether the player has the page open. */
    public static boolean isOpen(class_3222 player) { return BestiaryPage.has(player); }

    private static int list(class_3222 player) {
        List<BestiaryDex.Species> all = BestiaryDex.list(player.method_5682());
        Set<class_2960> on = enabled(player);
        StringBuilder sb = new StringBuilder("Sea creatures found: " + all.size()
            + " (ON " + on.size() + " / " + cap + ")");
        int n = 0;
        for (BestiaryDex.Species s : all) {
            // At most 40 species are listed, but the full count is returned.
            if (n++ >= 40) { sb.append("\n..."); break; }
            sb.append("\n").append(on.contains(s.id()) ? "[ON]  " : locked(player, s.id()) ? "[LOCKED] " : "[off] ")
                .append(s.id()).append("  ").append(s.mod());
        }
        player.method_7353(class_2561.method_43470(sb.toString()), false);
        return all.size();
    }

    private static int reset(class_3222 player) {
        resetChoice(player);
        BestiaryNet.send(player, state(player, 0));
        // an open page shows the reset too
        BestiaryPage.refresh(player);
        player.method_7353(class_2561.method_43470("Your domain's sea creatures are back to the default."), false);
        return 1;
    }

    // ===== vanilla advancement criteria that also count as a sighting =====
    private static final java.util.Map<String, String[]> ADVANCEMENTS = java.util.Map.of(
        "minecraft:cod", new String[]{"husbandry/fishy_business:cod",
            "husbandry/tactical_fishing:cod_bucket"},
        "minecraft:salmon", new String[]{"husbandry/fishy_business:salmon",
            "husbandry/tactical_fishing:salmon_bucket"},
        "minecraft:pufferfish", new String[]{"husbandry/fishy_business:pufferfish",
            "husbandry/tactical_fishing:pufferfish_bucket"},
        "minecraft:tropical_fish", new String[]{"husbandry/fishy_business:tropical_fish",
            "husbandry/tactical_fishing:tropical_fish_bucket"},
        "minecraft:axolotl", new String[]{"husbandry/axolotl_in_a_bucket:axolotl_bucket"},
        "minecraft:tadpole", new String[]{"husbandry/tadpole_in_a_bucket:tadpole_bucket"});

    public static boolean seen(class_3222 player, class_2960 id) {
        // kill-only creatures count only once slain
        if (needsKill(id)) return slain(player, id);
        // a remembered sighting always counts
        BestiaryStore store = BestiaryStore.get(player.method_5682());
        if (store.has(player.method_5667()) && store.rec(player.method_5667()).seen.contains(id.toString()))
            return true;
        // seen() can write to the store, through remember or the kill backfill, even though it
        // looks like a read.
        BestiaryDex.Species s = BestiaryDex.get(player.method_5682(), id);
        if (s == null) return false; // not a known sea creature
        // pinned species always count
        if (s.pinned()) return true;
        try {
            class_3442 st = player.method_14248();
            // A positive count on either statistic for the type records the sighting.
            if (st.method_15024(class_3468.field_15403, s.type()) > 0
                || st.method_15024(class_3468.field_15411, s.type()) > 0) return remember(player, id);
            // vanilla fishing and bucket advancements count too
            if (advancement(player, id)) return remember(player, id);
            return false;
        } catch (RuntimeException e) { return false; }
    }

    private static boolean advancement(class_3222 player, class_2960 id) {
        String[] advs = ADVANCEMENTS.get(id.toString());
        if (advs == null) return false;
        for (String adv : advs) {
            // Each entry is "advancement path:criterion", split at the last colon. The advancement
            // is always in the minecraft namespace.
            int colon = adv.lastIndexOf(':');
            class_161 a = player.method_5682().method_3851()
                .method_12896(new class_2960("minecraft", adv.substring(0, colon)));
            if (a != null) {
                class_178 p = player.method_14236().method_12882(a).method_737(adv.substring(colon + 1));
                // One completed criterion is enough.
                if (p != null && p.method_784()) return true;
            }
        }
        return false;
    }

}
