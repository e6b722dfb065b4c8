package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.blacksmith.BlacksmithSoulLedger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4565;
import net.minecraft.server.MinecraftServer;

/**
 * Watches the weapon forms in Her Darkness's barrier. A tracked soul that
 * leaves the barrier is kept when a player carries it, held as pending while
 * it is only stored or dropped, and otherwise has its seal broken, which its
 * creator is told about once online.
 */
public final class HerDarknessSeals {
    /** Namespace of the bank data storages. */
    static final String NAMESPACE = "hoarder";
    /** Scan every 100 ticks. */
    static final int EVERY = 100;
    /** Recheck pending seals every 600 ticks. */
    static final int RECHECK = 600;

    private HerDarknessSeals() {
    }

    /** Bank compounds read from each bank/ storage. */
    static final String[] BANK_KEYS = {"value", "mini", "builder"};

    /** Forms seen in the barrier at the last scan (null until the first scan). */
    private static Set<UUID> seen;

    /** The last scan's log line, for tests. */
    public static String lastForTests = "";

    static void tick(MinecraftServer server) {
        if (server.method_3780() % EVERY != 0) {
            return;
        }
        // RECHECK is a multiple of EVERY, so every sixth scan is a recheck: tick 600 rechecks,
        // tick 700 does not. A RECHECK that was not a multiple would only be reached on common
        // multiples of the two.
        boolean recheck = server.method_3780() % RECHECK == 0;
        scan(server, recheck);
    }

    /**
     * Clearing the cache makes the next scan reseed it from the stored darkSeen.
     */
    static void reset() {
        seen = null;
    }

    /** Every bank compound: the work storage's bank and the keyed banks of all bank/ storages. */
    static List<class_2487> banks(MinecraftServer server) {
        List<class_2487> out = new ArrayList<>();
        class_4565 dcs = server.method_22827();
        for (class_2960 id : (Iterable<class_2960>) dcs.method_22542()::iterator) {
            if (!NAMESPACE.equals(id.method_12836())) {
                continue;
            }
            class_2487 root = dcs.method_22546(id);
            if (root == null) {
                continue;
            }
            // The work storage contributes only its bank compound. A bank/ storage contributes
            // each of BANK_KEYS it holds, so one storage can yield up to three banks.
            if (id.method_12832().equals("work")) {
                // 10 is the NBT compound tag type and 9 the list type.
                if (root.method_10573("bank", 10)) {
                    out.add(root.method_10562("bank"));
                }
            } else if (id.method_12832().startsWith("bank/")) {
                for (String key : BANK_KEYS) {
                    if (root.method_10573(key, 10)) {
                        out.add(root.method_10562(key));
                    }
                }
            }
        }
        return out;
    }

    /** The soul ids of everything currently in Her Darkness's barrier. */
    static Set<UUID> forms(MinecraftServer server) {
        Set<UUID> out = new HashSet<>();
        for (class_2487 bank : banks(server)) {
            if (!bank.method_10573("darkness", 10)) {
                continue;
            }
            class_2487 darkness = bank.method_10562("darkness");
            if (darkness.method_10573("forms", 9)) {
                for (class_2520 tag : darkness.method_10554("forms", 10)) {
                    souls(tag, out, 0, false);
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Presence
    // ------------------------------------------------------------------

    /** Collect every Grimwake soul id under a tag, skipping compounds flagged
     *  HerDarkness and, when asked, the darkness container. Depth-bounded. */
    static void souls(class_2520 tag, Set<UUID> out, int depth, boolean skipDarkness) {
        // Past depth 24 the walk stops, so souls nested deeper than that are not collected.
        if (tag == null || depth > 24) {
            return;
        }
        if (tag instanceof class_2487 compound) {
            // HerDarkness only hides this compound's own soul. Its children are still walked
            // below.
            if (compound.method_10573("GrimwakeSoul", 10)
                    && !compound.method_10577("HerDarkness")) {
                class_2487 soul = compound.method_10562("GrimwakeSoul");
                if (soul.method_25928("id")) {
                    out.add(soul.method_25926("id"));
                }
            }
            for (String key : compound.method_10541()) {
                if (skipDarkness && key.equals("darkness")) {
                    continue;
                }
                class_2520 value = compound.method_10580(key);
                if (value instanceof class_2487 || value instanceof class_2499) {
                    souls(value, out, depth + 1, skipDarkness);
                }
            }
        } else if (tag instanceof class_2499 list) {
            // Only lists of compounds or of lists can hold souls; other element types are skipped.
            if (list.method_10601() != 10 && list.method_10601() != 9) {
                return;
            }
            for (class_2520 value : list) {
                souls(value, out, depth + 1, skipDarkness);
            }
        }
    }

    /** Record a stack's soul ids. */
    static void stack(class_1799 stack, Set<UUID> out) {
        if (stack != null && !stack.method_7960() && stack.method_7985()) {
            souls(stack.method_7969(), out, 0, false);
        }
    }

    record Seen(Set<UUID> carried, Set<UUID> stored) {
    }

    /** Souls carried by online players (inventory, ender chest, cursor) and
     *  souls stored in banks or lying on the ground as items. */
    static Seen present(MinecraftServer server) {
        Set<UUID> carried = new HashSet<>();
        Set<UUID> stored = new HashSet<>();
        // Only online players are read, so a soul held only by an offline player is neither
        // carried nor stored.
        for (class_3222 player : server.method_3760().method_14571()) {
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                stack(player.method_31548().method_5438(i), carried);
            }
            for (int i = 0; i < player.method_7274().method_5439(); i++) {
                stack(player.method_7274().method_5438(i), carried);
            }
            stack(player.field_7512.method_34255(), carried);
        }
        // skipDarkness keeps barrier contents out of stored, so a form still in the barrier never
        // counts as stored.
        for (class_2487 bank : banks(server)) {
            souls(bank, stored, 0, true);
        }
        for (class_3218 world : server.method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof class_1542 item) {
                    stack(item.method_6983(), stored);
                }
            }
        }
        return new Seen(carried, stored);
    }

    // ------------------------------------------------------------------
    // Scan
    // ------------------------------------------------------------------

    static void scan(MinecraftServer server, boolean recheck) {
        HunterFixState state = HunterFixState.get(server);
        Set<UUID> now = forms(server);
        // Seeding from the persisted darkSeen lets the first scan after a reset or restart notice
        // forms that left in between.
        if (seen == null) {
            seen = new HashSet<>(state.darkSeen);
        }
        // Only forms that were in the barrier at the last scan and are missing now get decided.
        Set<UUID> gone = new HashSet<>(seen);
        gone.removeAll(now);
        // Example log: "forms 2, lost <id>, pending 1" means two forms are in the barrier, one
        // soul was lost, and one soul is still pending.
        StringBuilder log = new StringBuilder("forms ").append(now.size());

        // Presence is computed at most once per scan, and only when there is
        // something to decide.
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
        Seen where = null;
        for (UUID id : gone) {
            BlacksmithSoulLedger.Soul soul = ledger.soul(id);
            // Unknown or retired souls are ignored and leave no record.
            if (soul == null || soul.retired) {
                continue;
            }
            if (where == null) {
                where = present(server);
            }
            // Carried is checked first, so a soul that is both carried and stored is kept.
            if (where.carried().contains(id)) {
                log.append(", kept ").append(id);
            } else if (where.stored().contains(id)) {
                // Pending souls are only revisited on rechecks, so one can wait up to RECHECK
                // ticks. On a recheck scan it is tested again at once against the same presence,
                // and stays pending.
                state.darkPending.add(id);
                state.method_80();
                log.append(", pending ").append(id);
            } else {
                state.lostSeals.add(id);
                state.method_80();
                log.append(", lost ").append(id);
            }
        }

        // On a recheck, settle pending souls: carried means kept, still stored
        // means keep waiting, gone everywhere means lost.
        if (recheck && !state.darkPending.isEmpty()) {
            var it = state.darkPending.iterator();
            while (it.hasNext()) {
                UUID id = it.next();
                BlacksmithSoulLedger.Soul soul = ledger.soul(id);
                // A pending soul that is unknown, retired or back in the barrier is dropped
                // without a log entry.
                if (soul == null || soul.retired || now.contains(id)) {
                    it.remove();
                    state.method_80();
                    continue;
                }
                if (where == null) {
                    where = present(server);
                }
                if (where.carried().contains(id)) {
                    it.remove();
                    state.method_80();
                    log.append(", kept ").append(id);
                } else if (!where.stored().contains(id)) {
                    it.remove();
                    state.lostSeals.add(id);
                    state.method_80();
                    log.append(", lost ").append(id);
                }
            }
        }

        // darkSeen is rewritten only when it differs, so an unchanged barrier does not call
        // method_80.
        if (!now.equals(state.darkSeen)) {
            state.darkSeen.clear();
            state.darkSeen.addAll(now);
            state.method_80();
        }
        seen = now;
        // settle runs on every scan, not only on rechecks, so a lost seal is broken soon after its
        // creator comes online.
        settle(server, state);
        if (!state.darkPending.isEmpty()) {
            log.append(", pending ").append(state.darkPending.size());
        }
        lastForTests = log.toString();
    }

    /** Breaks lost seals whose creator is online and tells them; lost seals of
     *  unknown or retired souls are dropped. */
    static void settle(MinecraftServer server, HunterFixState state) {
        if (state.lostSeals.isEmpty()) {
            return;
        }
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
        var it = state.lostSeals.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            BlacksmithSoulLedger.Soul soul = ledger.soul(id);
            if (soul == null || soul.retired) {
                it.remove();
                state.method_80();
                continue;
            }
            class_3222 creator = server.method_3760().method_14602(soul.creator);
            // An offline creator leaves the id in lostSeals for a later scan, and nothing is
            // broken meanwhile.
            if (creator == null) {
                continue;
            }
            String weapon = HunterSeals.weaponName(soul);
            String sin = HunterSeals.sinName(soul.sin);
            String msg = HunterSeals.shatter(server, soul, creator);
            // The id is removed only after shatter returns, so an exception from shatter leaves it
            // in lostSeals.
            it.remove();
            state.method_80();
            creator.method_7353(class_2561.method_43470("Her Darkness devoured your " + sin + " weapon (" + weapon + ") for good. ")
                    .method_27694(s -> s.method_36139(0xC9A3E6).method_10982(true))
                    .method_10852(class_2561.method_43470(msg)
                            .method_27694(s -> s.method_36139(0xC9A3E6).method_10982(false))), false);
            HunterFix.LOG.info("Her Darkness: the {} seal of {} ({}) was broken, its weapon form is gone",
                    sin, soul.creatorName, id);
        }
    }

    /** Immediate scan with a recheck, for tests. */
    public static String scanForTests(MinecraftServer server) {
        // Always a recheck, so pending souls are settled at once as well.
        scan(server, true);
        return lastForTests;
    }

    /** Soul ids in the barrier, as strings, for tests. */
    public static List<String> formsForTests(MinecraftServer server) {
        return forms(server).stream().map(UUID::toString).toList();
    }

    public static int pendingForTests(MinecraftServer server) {
        return HunterFixState.get(server).darkPending.size();
    }
}
