/*
 * Runs the sea-creature Bestiary on the server. init registers a creature item, the toggle
 * receiver, the join, reload, stop and kill hooks, and the bestiary commands, and it does so only
 * once. Each species is either sight-only or kill-only (needsKill); seen and slain check the
 * stored record first, then fall back to player stats or advancements and write any hit back into
 * BestiaryStore. enabled narrows a player's effective on set to ids that parse, are registered or
 * pinned, are unlocked and fit under cap; toggle, state and the list command all build on it.
 */
package dev.prince.grimwake.cthulhu.bestiary;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

/**
 * Sea-creature Bestiary for Eldritch players: registers the commands, the toggle
 * receiver and event hooks, and tracks which species each player has seen,
 * slain and enabled.
 */
public final class CthulhuBestiary {
    private CthulhuBestiary() {}
    public static final net.minecraft.class_2960 CREATURE_ID = new net.minecraft.class_2960("grimwake_reborn",
            "cth4_creature");
    /**
     * Stays null until init runs.
     */
    public static class_1792 CREATURE;
    /**
     * Guards init so a second call registers nothing twice.
     */
    private static boolean ready;

    public static final class CreatureItem extends class_1792 {
        public CreatureItem(class_1792.class_1793 s) {
            super(s);
        }

        @Override
        public class_2561 method_7864(class_1799 stack) {
            return class_2561.method_43470("Sea Creature");
        }
    }

    public static void init() {
        if (ready) return;
        ready = true;
        // Reuses an item already registered under CREATURE_ID instead of registering a second one;
        // a new item has a max stack size of 1.
        CREATURE = class_7923.field_41178.method_10250(CREATURE_ID)
                ? class_7923.field_41178.method_10223(CREATURE_ID)
                : class_2378.method_10230(class_7923.field_41178, CREATURE_ID,
                        new CreatureItem(new class_1792.class_1793().method_7889(1)));
        ServerPlayNetworking.registerGlobalReceiver(BestiaryNet.TOGGLE, (server, player, handler, buf, sender) -> {
            BestiaryNet.Toggle t;
            // Malformed toggle packets are dropped silently; the parsed request runs through
            // server.execute so BestiaryPage is handled on the server thread.
            try {
                t = BestiaryNet.readToggle(buf);
            } catch (RuntimeException ignored) {
                return;
            }
            server.execute(() -> BestiaryPage.requested(player, t.id(), t.want()));
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            var player = handler.field_14140;
            // Locked ids are purged before the first sync; reason 0 is R_SYNC.
            purgeLocked(player);
            BestiaryNet.send(player, state(player, 0));
        });
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> BestiaryDex.reset());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            BestiaryDex.reset();
            BestiaryPage.closeAll();
        });
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, killer, killed) -> onKilled(killer, killed));
        BestiaryLink.hookFauna();
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
            for (String root : new String[]{"eldritch", "cthulhu"}) {
                // Both command roots get identical subcommands; a bare bestiary returns 1 only
                // when open returned exactly 1.
                dispatcher.register(class_2170.method_9247(root)
                        .then(class_2170.method_9247("bestiary")
                                .executes(c -> open(c.getSource().method_9207()) == 1 ? 1 : 0)
                                .then(class_2170.method_9247("list")
                                        .executes(c -> list(c.getSource().method_9207())))
                                .then(class_2170.method_9247("reset")
                                        .executes(c -> reset(c.getSource().method_9207())))));
            }
        });
        BestiaryPage.init();
    }

    /**
     * Limit on enabled species, shared by every player and volatile so writes from other threads
     * are seen. state clamps it to 1..32 for the packet, but enabled, toggle and list use the raw
     * value.
     */
    public static volatile int cap = 6;

    /**
     * Full namespace:path ids that are also kill-only; a concurrent set, so other threads can add
     * to it.
     */
    static final java.util.Set<String> KILL_ONLY_EXTRA =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Specimen policy: aquamirae and *shipbreaker* MUST be killed by the player.
     * Everything else only needs a sighting (advancement / stat / pin).
     */
    public static boolean needsKill(net.minecraft.class_2960 id) {
        // Example: aquamirae:anything is kill-only because of its namespace, and
        // somemod:ghost_shipbreaker is kill-only because of its path.
        String p = id.method_12832();
        return id.method_12836().equals("aquamirae") || p.contains("shipbreaker")
                || p.contains("ship_breaker") || KILL_ONLY_EXTRA.contains(id.toString());
    }

    /** true once this player has killed the species at least once */
    public static boolean slain(net.minecraft.class_3222 player, net.minecraft.class_2960 id) {
        // The has check keeps a pure lookup from creating an empty record.
        var store = BestiaryStore.get(player.method_5682());
        if (store.has(player.method_5667())
                && store.rec(player.method_5667()).slain.contains(id.toString()))
            return true;
        // credit the PLAYER STAT (counts vanilla + every modded kill, even if our
        // combat hook missed it); backfills our record once so it can't vanish
        try {
            if (net.minecraft.class_7923.field_41177.method_10250(id)
                    && player.method_14248().method_15024(
                    net.minecraft.class_3468.field_15403,
                    net.minecraft.class_7923.field_41177.method_10223(id)) > 0) {
                // Backfilling creates the record if needed, but leaves set false, so the player's
                // choice still follows the default.
                store.rec(player.method_5667()).slain.add(id.toString());
                store.method_80();
                return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /** unlocked only if it doesn't need a kill, or the player has killed it */
    public static boolean locked(net.minecraft.class_3222 player, net.minecraft.class_2960 id) {
        // slain is only consulted for kill-only ids, so sight-only species never touch stats here.
        return needsKill(id) && !slain(player, id);
    }

    /** server-side: record a player kill of a kill-only species */
    public static void markSlain(net.minecraft.class_3222 player, net.minecraft.class_2960 id) {
        // Kills of sight-only species are not recorded.
        if (!needsKill(id)) return;
        var store = BestiaryStore.get(player.method_5682());
        var rec = store.rec(player.method_5667());
        // The id is added only below 512 entries and only if it is new; a repeat kill makes add
        // return false, so the save, message and page refresh happen once per species.
        if (rec.slain.size() < 512 && rec.slain.add(id.toString())) {
            store.method_80();
            if (net.minecraft.class_7923.field_41177.method_10250(id)) {
                player.method_7353(class_2561.method_43470("Sea memory unlocked: ")
                        .method_10852(net.minecraft.class_7923.field_41177.method_10223(id).method_5897()), true);
            }
            BestiaryPage.refresh(player);
        }
    }

    static void onKilled(net.minecraft.class_1297 killer, net.minecraft.class_1309 victim) {
        try {
            // A kill by a GeoSummon is credited to its owner; any other killer yields null, and
            // player victims are skipped.
            net.minecraft.class_3222 p = killer instanceof net.minecraft.class_3222 sp ? sp
                    : killer instanceof dev.prince.grimwake.geo.GeoSummon g ? g.owner()
                            : null;
            if (p == null || victim instanceof net.minecraft.class_1657) return;
            markSlain(p, net.minecraft.class_7923.field_41177.method_10221(victim.method_5864()));
        } catch (RuntimeException ignored) {
        }
    }

    /** remove locked ids from the stored ON-set */
    static void purgeLocked(net.minecraft.class_3222 player) {
        var store = BestiaryStore.get(player.method_5682());
        // A player without a record is using DEFAULT_ON, and there is nothing stored to purge.
        if (!store.has(player.method_5667())) return;
        var rec = store.rec(player.method_5667());
        boolean ch = false;
        // Removal goes through the iterator so the set can be changed while it is walked; strings
        // that fail to parse are left in place.
        for (var it = rec.on.iterator(); it.hasNext(); ) {
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(it.next());
            if (id != null && locked(player, id)) {
                it.remove();
                ch = true;
            }
        }
        // The store is saved only when something was removed.
        if (ch) store.method_80();
    }

    /** what the live game honours for this player (read-only view) */
    public static java.util.Set<net.minecraft.class_2960> enabled(net.minecraft.class_3222 player) {
        var store = BestiaryStore.get(player.method_5682());
        // A player with no record gets the default without a record being created.
        var raw = store.has(player.method_5667()) ? store.rec(player.method_5667()).effectiveOn() : BestiaryStore.DEFAULT_ON;
        var out = new java.util.LinkedHashSet<net.minecraft.class_2960>();
        for (String s : raw) {
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(s);
            // Example with cap 6: if eight stored ids all pass the checks, only the first six in
            // stored order are returned, and the other two stay stored but inactive. Locked or
            // unregistered ids are skipped without using up a slot.
            if (id != null && (net.minecraft.class_7923.field_41177.method_10250(id)
                    || BestiaryDex.pinned(id)) && !locked(player, id) && out.size() < cap)
                out.add(id);
        }
        // Read-only view; changes have to go through toggle or resetChoice.
        return java.util.Collections.unmodifiableSet(out);
    }

    public static boolean isEnabled(net.minecraft.class_3222 player,
                                    net.minecraft.class_2960 id) {
        // Rebuilds the whole enabled set on every call.
        return enabled(player).contains(id);
    }

    /** snapshot for the menu sync (cap clamped to 1..MAX_IDS) */
    public static BestiaryNet.State state(net.minecraft.class_3222 player, int reason) {
        // Clamp example: cap 40 sends 32, and cap 0 sends 1.
        return new BestiaryNet.State(Math.max(1, Math.min(BestiaryNet.MAX_IDS, cap)), reason,
                new java.util.ArrayList<>(enabled(player)));
    }

    /**
     * @param want 1 = enable, 2 = disable, 0 = flip
     */
    public static int toggle(net.minecraft.class_3222 player, net.minecraft.class_2960 id,
                             int want) {
        var server = player.method_5682();
        // A species unknown to BestiaryDex returns R_UNKNOWN before any record is created.
        if (BestiaryDex.get(server, id) == null) return BestiaryNet.R_UNKNOWN;
        var store = BestiaryStore.get(server);
        var rec = store.rec(player.method_5667());
        boolean on = enabled(player).contains(id);
        // Example: want 0 while the id is off gives desire true (enable). want 2 while it is
        // already off gives desire == on, so R_OFF comes back without a save.
        boolean desire =
                want == 1 || (want == 0 && !on);
        if (desire == on) return on ? BestiaryNet.R_ON : BestiaryNet.R_OFF;
        // Locking is checked only when enabling, so a locked id can still be switched off.
        if (desire && locked(player, id)) return BestiaryNet.R_LOCKED;
        // Claiming before the edit turns a default player's five ids into stored ones, so the
        // change is applied on top of them.
        rec.claim();
        if (desire) {
            // The full check uses the effective set: with cap 6 and six ids already enabled, the
            // result is R_FULL.
            if (enabled(player).size() >= cap) return BestiaryNet.R_FULL;
            // Evicts the oldest stored ids in insertion order until there is room, keeping on at
            // or below MAX_STORED.
            while (rec.on.size() >= BestiaryStore.MAX_STORED) {
                var it = rec.on.iterator();
                it.next();
                it.remove();
            }
            rec.on.add(id.toString());
            store.method_80();
            return BestiaryNet.R_ON;
        }
        rec.on.remove(id.toString());
        store.method_80();
        return BestiaryNet.R_OFF;
    }

    /** reset to "no choice", i.e. the default domain */
    public static void resetChoice(net.minecraft.class_3222 player) {
        // set false with an empty on makes effectiveOn fall back to DEFAULT_ON; seen and slain are
        // kept.
        var store = BestiaryStore.get(player.method_5682());
        var rec = store.rec(player.method_5667());
        rec.set = false;
        rec.on.clear();
        store.method_80();
    }

    /** entity id -> minecraft advancement specs "path:criterion" */
    private static final java.util.Map<String, String[]> ADVANCEMENTS =
            java.util.Map.of("minecraft:cod",
                    new String[]{"husbandry/fishy_business:cod",
                            "husbandry/tactical_fishing:cod_bucket"},
                    "minecraft:salmon",
                    new String[]{"husbandry/fishy_business:salmon",
                            "husbandry/tactical_fishing:salmon_bucket"},
                    "minecraft:pufferfish",
                    new String[]{"husbandry/fishy_business:pufferfish",
                            "husbandry/tactical_fishing:pufferfish_bucket"},
                    "minecraft:tropical_fish",
                    new String[]{"husbandry/fishy_business:tropical_fish",
                            "husbandry/tactical_fishing:tropical_fish_bucket"},
                    "minecraft:axolotl",
                    new String[]{"husbandry/axolotl_in_a_bucket:axolotl_bucket"},
                    "minecraft:tadpole",
                    new String[]{"husbandry/tadpole_in_a_bucket:tadpole_bucket"});

    /** seen once recorded, pinned, counted in the kill stats or earned via an advancement;
     *  kill-only species need a kill */
    public static boolean seen(net.minecraft.class_3222 player, net.minecraft.class_2960 id) {
        // Kill-only species count as seen only once slain.
        if (needsKill(id)) return slain(player, id);
        var store = BestiaryStore.get(player.method_5682());
        if (store.has(player.method_5667()) && store.rec(player.method_5667()).seen.contains(id.toString()))
            return true;
        BestiaryDex.Species sp = BestiaryDex.get(player.method_5682(), id);
        if (sp == null) return false;
        // Pinned species always count as seen, without being recorded.
        if (sp.pinned()) return true;
        try {
            var stats = player.method_14248();
            // A stats hit or a completed criterion is remembered, so later calls answer from the
            // stored record.
            if (stats.method_15024(net.minecraft.class_3468.field_15403, sp.type()) > 0
                    || stats.method_15024(net.minecraft.class_3468.field_15411, sp.type()) > 0
                    || advancement(player, id))
                return remember(player, id);
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean advancement(net.minecraft.class_3222 player,
                                       net.minecraft.class_2960 id) {
        String[] specs = ADVANCEMENTS.get(id.toString());
        if (specs == null) return false;
        for (String spec : specs) {
            // Example: "husbandry/fishy_business:cod" splits at its last colon into advancement
            // minecraft:husbandry/fishy_business and criterion cod.
            int colon = spec.lastIndexOf(':');
            net.minecraft.class_2960 advId =
                    new net.minecraft.class_2960("minecraft", spec.substring(0, colon));
            net.minecraft.class_161 adv =
                    player.method_5682().method_3851().method_12896(advId);
            // Advancements the server doesn't have are skipped.
            if (adv == null) continue;
            var prog = player.method_14236().method_12882(adv);
            net.minecraft.class_178 crit =
                    prog.method_737(spec.substring(colon + 1));
            // Any one completed criterion is enough.
            if (crit != null && crit.method_784()) return true;
        }
        return false;
    }

    private static boolean remember(net.minecraft.class_3222 player, net.minecraft.class_2960 id) {
        var store = BestiaryStore.get(player.method_5682());
        var rec = store.rec(player.method_5667());
        // Returns true even when the 512 cap blocks storing, so seen still reports the hit and
        // works it out again next time.
        if (rec.seen.size() < 512 && rec.seen.add(id.toString())) store.method_80();
        return true;
    }

    /** records a sighting of a known dex species */
    public static void markSeen(net.minecraft.class_3222 player, net.minecraft.class_2960 id) {
        // Ids that BestiaryDex doesn't know are ignored.
        if (BestiaryDex.get(player.method_5682(), id) != null) remember(player, id);
    }

    /** marks every dex species within 24 blocks that the player can see right now */
    static void markSeenNear(net.minecraft.class_3222 player) {
        // Grows the player's box by 24 on every side and considers only other living entities that
        // are alive and in line of sight.
        net.minecraft.class_238 box = player.method_5829().method_1014(24);
        for (net.minecraft.class_1309 le : player.method_51469().method_8390(
                net.minecraft.class_1309.class, box,
                x -> x != player && x.method_5805())) {
            net.minecraft.class_2960 who =
                    net.minecraft.class_7923.field_41177.method_10221(le.method_5864());
            if (BestiaryDex.get(player.method_5682(), who) != null && player.method_6057(le))
                remember(player, who);
        }
    }

    /** opens the Bestiary page; only Eldritch players may read it */
    public static int open(net.minecraft.class_3222 player) {
        // Returning 0 makes the bare bestiary command report failure.
        if (!BestiaryLink.active(player)) {
            player.method_7353(class_2561.method_43470("Only an Eldritch can read the sea memory."),
                    true);
            return 0;
        }
        return openFor(player);
    }

    /** opens the page without the Eldritch check, purging locked ids first */
    public static int openFor(net.minecraft.class_3222 player) {
        // Locked ids are purged before the page opens, so it never shows them as on.
        purgeLocked(player);
        return BestiaryPage.open(player);
    }

    public static boolean isOpen(net.minecraft.class_3222 player) {
        return BestiaryPage.has(player);
    }

    private static int list(net.minecraft.class_3222 player) {
        var all = BestiaryDex.list(player.method_5682());
        var on = enabled(player);
        var sb = new StringBuilder("Sea creatures found: " + all.size() + " (ON " + on.size()
                + " / " + cap + ")");
        int shown = 0;
        for (BestiaryDex.Species sp : all) {
            // Stops after 40 entries and adds an ellipsis, though the header still counts every
            // species.
            if (shown++ >= 40) {
                sb.append("\n...");
                break;
            }
            // enabled already excludes locked ids, so an entry can't be both ON and LOCKED.
            sb.append("\n").append(on.contains(sp.id()) ? "[ON]  "
                            : locked(player, sp.id()) ? "[LOCKED] " : "[off] ")
                    .append(sp.id()).append("  ").append(sp.mod());
        }
        player.method_7353(class_2561.method_43470(sb.toString()), false);
        // The command result is the total species count.
        return all.size();
    }

    private static int reset(net.minecraft.class_3222 player) {
        resetChoice(player);
        // Syncs the client with reason 0 (R_SYNC) after the reset, then refreshes the open page.
        BestiaryNet.send(player, state(player, 0));
        BestiaryPage.refresh(player);
        player.method_7353(class_2561.method_43470(
                "Your domain's sea creatures are back to the default."), false);
        return 1;
    }
}
