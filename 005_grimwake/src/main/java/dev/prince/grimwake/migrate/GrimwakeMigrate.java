package dev.prince.grimwake.migrate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.prince.grimwake.cthulhu.MigrateCthulhuAccess;
import dev.prince.grimwake.cthulhu.abilities.MigrateAbilitiesAccess;
import dev.prince.grimwake.cthulhu.companion.MigratePatronAccess;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates saved Grimwake player data.
 *
 * <p>Every player record carries an applied version and the ids of the rules already done. Pending rules are run at server start for
 * every known player, on join, on timed retries and by command. Each applied change is logged in the record, and lines meant for the
 * player are told after a short delay, or kept until their next join when they are offline.
 *
 * <p>A rule whose write throws stays pending and is tried again on the next pass.
 */
public final class GrimwakeMigrate implements ModInitializer {

    /**
     * Records below this value get a pass at server start and on join. Once a record is complete
     * it is raised to this value.
     */
    public static final int VERSION = 1;                                  // schema marker and current rules version
    public static final String STATE = "grimwake_migrations";             // the Store's saved-data name

    static final Logger LOG = LoggerFactory.getLogger("grimwake_migrate");
    static final String TAG = "[Grimwake migrate] ";

    static final int TELL_DELAY = 60;                                     // 3s before queued tells are shown
    /**
     * 20 * 60 = 1200 ticks, one minute at 20 ticks per second.
     */
    static final int RETRY = 20 * 60;                                     // ticks between retries of waiting rules
    /**
     * Maximum number of log lines kept per record.
     */
    static final int LOG_KEEP = 64;

    /** A one-time flag arming the Gluttony key guard; consumed the first time a Secondary spit would actually run. */
    public static final String FLAG_KEY_GUARD = "gluttony_key_guard";
    public static final String KEY_GUARD = "KEY GUARD";

    // ---------- rules ----------

    /** One planned change: what it is, from where to where, why, the write that applies it, and an optional line to tell the player. */
    public record Change(String what, String from, String to, String why, Runnable write, String tell) {
        /**
         * Example: what "hours", from "2", to "5", why "" gives "hours 2 -> 5". With why "gift" it
         * gives "hours 2 -> 5 (gift)".
         */
        String line() { return what + " " + from + " -> " + to + (why == null || why.isEmpty() ? "" : " (" + why + ")"); }
    }

    /** Everything a rule may look at; {@code player} is null when the player is offline. */
    public record Subject(MinecraftServer server, UUID id, String name, class_3222 player, Map<String, Integer> memo, boolean force) {}

    /** A migration rule. */
    interface Rule {
        /** Stored per player once done, so a done rule does not plan again (unless forced and repeatable). */
        String id();
        /** Plan the changes. {@code null} means "not now"; the reason comes from {@link #waiting}. Throwing behaves like null plus a log line. */
        List<Change> plan(Subject who);
        /** What a waiting rule waits for, in the words shown by the commands. */
        default String waiting(Subject who) { return who.player() == null ? "needs the player online" : "waiting"; }
        /** false: forced re-runs skip this rule once it is done. */
        default boolean repeatable() { return true; }
        /** Whether a retry may plan this rule now. */
        default boolean ready(Subject who) { return true; }
    }

    /** The current rules, in the order they run. */
    static final List<Rule> RULES = List.of(
            new MigrateRules.EldritchSealNotice(),
            new MigrateRules.HunterSpecies(),
            new MigrateRules.GiftHours(),
            new MigrateRules.GluttonyKeys()
    );

    // ---------- persistence ----------

    public static final class Store extends class_18 {

        public static final class Rec {
            /** applied version (0 = nothing applied) */
            public int v;
            /** last seen name, used when the player is not in the user cache */
            public String name = "";
            /** rules that are done */
            public final Set<String> done = new LinkedHashSet<>();
            /** bounded record of what changed, with dates (shown by the report command) */
            public final List<String> log = new ArrayList<>();
            /** tells waiting for the player's next join */
            public final List<String> notify = new ArrayList<>();
            /** choices remembered at the first run */
            public final Map<String, Integer> memo = new LinkedHashMap<>();
            /** one-time guarantees: armed by a change, consumed later (e.g. the Gluttony key guard) */
            public final Set<String> flags = new LinkedHashSet<>();
        }

        final Map<UUID, Rec> players = new HashMap<>();
        /** patron count at the world's first look; -1 = not looked yet */
        int patronAtFirst = -1;
        /** active Children of Cthulhu found when the patron store had no one at the first look */
        final Set<UUID> from440 = new LinkedHashSet<>();

        public static Store get(MinecraftServer s) {
            return s.method_30002().method_17983().method_17924(Store::read, Store::new, STATE);
        }

        /**
         * Creates the record if it is missing. Only writing paths call this; read-only paths use
         * peek.
         */
        Rec rec(UUID id) { return players.computeIfAbsent(id, k -> new Rec()); }
        /** read-only look-up: does not create a record */
        public Rec peek(UUID id) { return players.get(id); }

        public static Store read(class_2487 n) {
            Store st = new Store();
            class_2487 ps = n.method_10562("players");
            for (String k : ps.method_10541()) {
                // A key that is not a UUID is skipped, and its record is dropped at the next save.
                UUID id; try { id = UUID.fromString(k); } catch (IllegalArgumentException e) { continue; }
                class_2487 c = ps.method_10562(k);
                Rec r = new Rec();
                // A negative stored version is read as 0, which means nothing applied.
                r.v = Math.max(0, c.method_10550("v"));
                r.name = c.method_10558("name");
                // Type 8 lists only strings. done, log, notify and flags all come back in their
                // saved order.
                for (net.minecraft.class_2520 e : c.method_10554("done", 8)) r.done.add(e.method_10714());
                for (net.minecraft.class_2520 e : c.method_10554("log", 8)) r.log.add(e.method_10714());
                for (net.minecraft.class_2520 e : c.method_10554("notify", 8)) r.notify.add(e.method_10714());
                for (net.minecraft.class_2520 e : c.method_10554("flags", 8)) r.flags.add(e.method_10714());
                class_2487 m = c.method_10562("memo");
                for (String mk : m.method_10541()) r.memo.put(mk, m.method_10550(mk));
                st.players.put(id, r);
            }
            if (n.method_10573("world", 10)) {
                class_2487 w = n.method_10562("world");
                // Type 3 is an int tag. Without it patronAtFirst keeps its -1 default, and the
                // world is looked at again.
                if (w.method_10573("patron", 3)) st.patronAtFirst = w.method_10550("patron");
                for (net.minecraft.class_2520 e : w.method_10554("from440", 8)) {
                    try { st.from440.add(UUID.fromString(e.method_10714())); } catch (IllegalArgumentException ignored) {}
                }
            }
            return st;
        }

        @Override
        public class_2487 method_75(class_2487 n) {
            n.method_10569("format", 2);
            n.method_10569("version", VERSION);
            class_2487 ps = new class_2487();
            players.forEach((id, r) -> {
                class_2487 c = new class_2487();
                c.method_10569("v", r.v);
                // A null name is saved as an empty string, which nameOf treats as no name.
                c.method_10582("name", r.name == null ? "" : r.name);
                c.method_10566("done", strings(r.done));
                c.method_10566("log", strings(r.log));
                c.method_10566("notify", strings(r.notify));
                c.method_10566("flags", strings(r.flags));
                class_2487 m = new class_2487();
                r.memo.forEach(m::method_10569);
                c.method_10566("memo", m);
                ps.method_10566(id.toString(), c);
            });
            n.method_10566("players", ps);
            // The world entry is written only once anchored. An unanchored store reloads with
            // patronAtFirst at -1, because read sets it only when an int "patron" is present.
            if (patronAtFirst >= 0) {
                class_2487 w = new class_2487();
                w.method_10569("patron", patronAtFirst);
                net.minecraft.class_2499 l = new net.minecraft.class_2499();
                for (UUID id : from440) l.add(net.minecraft.class_2519.method_23256(id.toString()));
                w.method_10566("from440", l);
                n.method_10566("world", w);
            }
            return n;
        }

        static net.minecraft.class_2499 strings(Collection<String> in) {
            net.minecraft.class_2499 l = new net.minecraft.class_2499();
            for (String s : in) l.add(net.minecraft.class_2519.method_23256(s));
            return l;
        }
    }

    /** The world's first look, done once: counts the patron store, and when it counts no one, remembers the active Children of Cthulhu
     *  as from440. If the stores cannot be read yet, nothing is saved and the next pass looks again. */
    static Store ensureWorld(MinecraftServer s) {
        Store st = Store.get(s);
        // Once anchored, patronAtFirst is never looked at again, even if the stores change later.
        // Only a failed look leaves it at -1.
        if (st.patronAtFirst >= 0) return st;
        int patron;
        LinkedHashSet<UUID> played = new LinkedHashSet<>();
        try {
            patron = MigratePatronAccess.ids(s).size();
            // Active players are collected only when the patron store is empty. Otherwise from440
            // is saved empty.
            if (patron == 0) {
                LinkedHashSet<UUID> ids = new LinkedHashSet<>(MigrateCthulhuAccess.ids(s));
                ids.addAll(MigrateAbilitiesAccess.ids(s));
                for (UUID id : ids) if (MigrateRules.active(
                        MigrateCthulhuAccess.record(s, id), MigrateAbilitiesAccess.record(s, id))) played.add(id);
            }
        } catch (RuntimeException | LinkageError e) { // a store that cannot be read must not break the pass
            // Nothing is anchored yet, so the next pass looks again.
            LOG.warn(TAG + "could not look at the Eldritch stores yet (" + e + "); trying again on the next pass");
            // patronAtFirst stays -1 and nothing is saved, so each later call tries the look
            // again.
            return st;
        }
        st.patronAtFirst = patron;
        // Clear and refill, so from440 holds exactly the set from this one look.
        st.from440.clear();
        st.from440.addAll(played);
        st.method_80();
        if (patron == 0 && !played.isEmpty()) {
            LOG.info(TAG + "world: the patron has no count for anyone (a world from 4.40): "
                    + played.size() + " Child(ren) of Cthulhu played here before it, when every art was open");
        } else LOG.info(TAG + "world: first look, the patron counts for " + patron + " player(s)");
        return st;
    }

    /** Was this player found as an active Child of Cthulhu at the world's first look? (Anchors the world on first ask.) */
    public static boolean from440(MinecraftServer s, UUID id) { return ensureWorld(s).from440.contains(id); }

    // ---------- the pass ----------

    /** What one pass did (or, when dry, would do) for one player. */
    public record Result(UUID id, String name, List<String> changes, List<String> waiting, boolean complete) {}

    // test-only: rule ids whose writes are made to fail
    static final Set<String> FAIL_FOR_TESTS = new HashSet<>();

    /** One pass over the rules the player has not done. A dry pass only plans: it applies no change and creates no record. Tells of an
     *  online player are shown after a short delay, those of an offline player are kept for their next join. */
    public static Result pass(MinecraftServer server, UUID id, boolean force, boolean dry) {
        return pass(server, id, force, dry, null);
    }

    static Result pass(MinecraftServer server, UUID id, boolean force, boolean dry, class_3222 known) {
        Store st = ensureWorld(server);
        // A dry pass only peeks, so r is null for a player with no record. A live pass always has
        // a record from here on, which the writes below rely on.
        Store.Rec r = dry ? st.peek(id) : st.rec(id);
        class_3222 p = known != null ? known : server.method_3760().method_14602(id);
        String name = nameOf(server, id, p, r);
        // A dry pass plans against a copy of the memo, so a rule that remembers a choice while
        // planning leaves the stored record untouched. A live pass hands over the record's own
        // map, so what a rule remembers is saved with the record.
        Map<String, Integer> memo = dry ? new LinkedHashMap<>(r == null ? Map.of() : r.memo) : r.memo;
        Subject subject = new Subject(server, id, name, p, memo, force);

        ArrayList<String> changes = new ArrayList<>();
        ArrayList<String> waiting = new ArrayList<>();
        ArrayList<String> tells = new ArrayList<>();
        for (Rule rule : RULES) {
            boolean done = r != null && r.done.contains(rule.id());
            // A done rule is skipped unless this is a forced pass and the rule is repeatable.
            if (done && (!force || !rule.repeatable())) continue;
            List<Change> plan;
            try { plan = rule.plan(subject); }
            catch (RuntimeException | LinkageError e) {
                LOG.warn(TAG + name + ": rule " + rule.id() + " could not run: " + e);
                plan = null;
            }
            // A null plan, or one that threw, leaves the rule pending without touching the record.
            if (plan == null) { waiting.add(rule.id() + " (" + rule.waiting(subject) + ")"); continue; }
            if (dry) { for (Change c : plan) changes.add(c.line()); continue; } // dry: report the plan, write nothing

            boolean failed = false; // a failed write keeps the rule pending for the next pass
            for (Change c : plan) {
                try {
                    // test-only switch: prove that a throwing write keeps its rule pending
                    if (FAIL_FOR_TESTS.contains(rule.id())) throw new IllegalStateException("test: this write fails");
                    c.write().run();
                } catch (RuntimeException | LinkageError e) {
                    failed = true;
                    LOG.warn(TAG + name + ": " + c.line() + " could NOT be written (" + e
                            + "); " + rule.id() + " stays pending and is tried again");
                    continue;
                }
                changes.add(c.line());
                LOG.info(TAG + name + ": " + c.line());
                r.log.add(LocalDate.now() + " v" + VERSION + " " + c.line());
                while (r.log.size() > LOG_KEEP) r.log.remove(0);
                if (c.tell() != null && !c.tell().isEmpty()) tells.add(c.tell());
            }
            // The changes of this plan that did write are already logged and told, and they stay.
            // The rule is not marked done, so the next pass plans it again from the start.
            if (failed) { waiting.add(rule.id() + " (a write failed; tried again on the next pass)"); continue; }
            r.done.add(rule.id());
        }

        boolean complete = true;
        // Complete means every rule is in done, not only the ones this pass ran. A rule skipped
        // here as done still counts, and a waiting or failed one keeps the version where it is.
        for (Rule rule : RULES) if (!(r != null && r.done.contains(rule.id()))) complete = false;
        if (!dry) {
            r.name = name;
            // The applied version only rises. A record already at or past VERSION is never
            // lowered.
            if (complete && r.v < VERSION) r.v = VERSION;
            if (!tells.isEmpty()) {
                if (p != null) {
                    TELL.computeIfAbsent(id, k -> new ArrayList<>()).addAll(tells);
                    // putIfAbsent keeps an earlier delivery time, so new tells join the queue that
                    // is already counting down and do not push it back.
                    TELL_AT.putIfAbsent(id, server.method_3780() + TELL_DELAY);
                } else r.notify.addAll(tells); // kept for their next join
            }
            // Saved even when nothing changed, because the name above may have been updated.
            st.method_80();
            // refresh the player only when something actually changed
            if (!changes.isEmpty() && p != null) MigrateRules.refresh(p);
        }
        return new Result(id, name, changes, waiting, complete);
    }

    /** true when any pending rule is ready to plan now; gates the timed retries. */
    static boolean anyReady(MinecraftServer server, UUID id, class_3222 p) {
        // This uses Store.get rather than ensureWorld and works on a copy of the memo, so a
        // readiness check neither anchors the world nor changes the record.
        Store.Rec r = Store.get(server).peek(id);
        Subject subject = new Subject(server, id, nameOf(server, id, p, r), p,
                new LinkedHashMap<>(r == null ? Map.of() : r.memo), false);
        for (Rule rule : RULES) {
            if (r != null && r.done.contains(rule.id())) continue;
            try {
                if (rule.ready(subject)) return true;
            } catch (RuntimeException | LinkageError e) {
                // Returning true sends the player into a full pass. That pass runs the same rules
                // and logs any error itself.
                return true; // a throwing ready() must not block the retry: let the pass run and log the error itself
            }
        }
        return false;
    }

    // ---------- test API ----------

    public static int appliedVersion(MinecraftServer s, UUID id) { Store.Rec r = Store.get(s).peek(id); return r == null ? 0 : r.v; }

    public static List<String> doneRules(MinecraftServer s, UUID id) {
        Store.Rec r = Store.get(s).peek(id);
        return r == null ? List.of() : new ArrayList<>(r.done);
    }

    /** Drops a player's record and their pending tells. */
    public static void forgetForTests(MinecraftServer s, UUID id) {
        Store st = Store.get(s);
        // Saves only when a record was actually removed.
        if (st.players.remove(id) != null) st.method_80();
        TELL.remove(id);
    }

    /** Runs one pass and returns how many changes it applied. */
    public static int runCount(MinecraftServer s, UUID id, boolean force) { return pass(s, id, force, false).changes().size(); }

    public static List<String> waitingForTests(MinecraftServer s, UUID id) { return pass(s, id, false, true).waiting(); }

    public static Map<String, Integer> memoForTests(MinecraftServer s, UUID id) {
        Store.Rec r = Store.get(s).peek(id);
        return r == null ? Map.of() : new LinkedHashMap<>(r.memo);
    }

    public static List<String> flagsForTests(MinecraftServer s, UUID id) {
        Store.Rec r = Store.get(s).peek(id);
        return r == null ? List.of() : new ArrayList<>(r.flags);
    }

    public static String worldForTests(MinecraftServer s) {
        Store st = ensureWorld(s);
        return "patron " + st.patronAtFirst + ", from440 " + st.from440;
    }

    /** The active Children of Cthulhu, read live from the stores; empty when the patron store has anyone. */
    public static List<String> snapshotForTests(MinecraftServer s) {
        ArrayList<String> out = new ArrayList<>();
        // Unlike ensureWorld, this reads live and lets a store error propagate to the caller.
        if (!MigratePatronAccess.ids(s).isEmpty()) return out; // the patron store counts someone: nothing to snapshot
        LinkedHashSet<UUID> ids = new LinkedHashSet<>(MigrateCthulhuAccess.ids(s));
        ids.addAll(MigrateAbilitiesAccess.ids(s));
        for (UUID id : ids) {
            if (MigrateRules.active(MigrateCthulhuAccess.record(s, id), MigrateAbilitiesAccess.record(s, id))) out.add(id.toString());
        }
        return out;
    }

    /** Test-only: put a player into the from440 set (or take them out). */
    public static void world440ForTests(MinecraftServer s, UUID id, boolean in) {
        Store st = ensureWorld(s);
        if (in) st.from440.add(id); else st.from440.remove(id);
        st.method_80();
    }

    /** Test-only: make the named rule's writes fail in this process until cleared. */
    public static void failForTests(String rule, boolean fail) {
        if (fail) FAIL_FOR_TESTS.add(rule); else FAIL_FOR_TESTS.remove(rule);
    }

    /** Test-only: would a retry plan anything now (the same readiness gate the ticker uses)? */
    public static boolean retryReadyForTests(MinecraftServer s, UUID id) {
        class_3222 p = s.method_3760().method_14602(id);
        // An offline player is never retried, so this is false for them.
        return p != null && anyReady(s, id, p);
    }

    public static String resolveForTests(MinecraftServer s, String who) {
        UUID id = resolve(s, who);
        return id == null ? "none" : id.toString();
    }

    // ---------- names ----------

    static String nameOf(MinecraftServer server, UUID id, class_3222 p, Store.Rec r) {
        // Name order: online player, user cache, recorded name, then the UUID text, which always
        // gives a non-empty name.
        if (p != null) return p.method_5820();
        try {
            net.minecraft.class_3312 uc = server.method_3793();
            if (uc != null) {
                Optional<GameProfile> g = uc.method_14512(id);
                if (g.isPresent() && g.get().getName() != null) return g.get().getName();
            }
        } catch (RuntimeException ignored) {}
        if (r != null && r.name != null && !r.name.isEmpty()) return r.name;
        return id.toString();
    }

    /** Everyone in the Cthulhu, abilities or patron stores; a store that cannot be read is logged and skipped. */
    static Set<UUID> offlineSubjects(MinecraftServer s) {
        LinkedHashSet<UUID> ids = new LinkedHashSet<>();
        // Each store is read on its own, so one unreadable store still leaves the others' players
        // in the set.
        try { ids.addAll(MigrateCthulhuAccess.ids(s)); }
        catch (RuntimeException | LinkageError e) { LOG.warn(TAG + "could not read grimwake_cthulhu: " + e); }
        try { ids.addAll(MigrateAbilitiesAccess.ids(s)); }
        catch (RuntimeException | LinkageError e) { LOG.warn(TAG + "could not read grimwake_cthulhu_abilities: " + e); }
        try { ids.addAll(MigratePatronAccess.ids(s)); }
        catch (RuntimeException | LinkageError e) { LOG.warn(TAG + "could not read grimwake_patron: " + e); }
        return ids;
    }

    /** Runs a pass for every player in the stores who is not yet at the current version. */
    public static int serverStart(MinecraftServer s) {
        ensureWorld(s); // anchor the world before any rule reads it
        int n = 0, players = 0;
        for (UUID id : offlineSubjects(s)) {
            Store.Rec r = Store.get(s).peek(id);
            // Players already at VERSION are skipped. Raising VERSION therefore brings every
            // stored player back into this walk.
            if (r != null && r.v >= VERSION) continue;
            try { // a failure for one player must not stop the walk
                Result res = pass(s, id, false, false);
                n += res.changes().size();
                if (!res.changes().isEmpty()) players++;
            } catch (RuntimeException | LinkageError e) {
                LOG.warn(TAG + id + ": the start pass failed: " + e);
            }
        }
        if (n > 0) LOG.info(TAG + "server start: " + n + " change(s) for " + players + " player(s)");
        return n;
    }

    // ---------- optional beta tester state, looked up by reflection ----------

    private static Object betaState = null;
    private static boolean betaLooked;

    static boolean betaOn(MinecraftServer s, UUID id) {
        try {
            // The lookup is done once per process. The class found, or its absence, is kept for
            // every later call and every later server.
            if (!betaLooked) { betaLooked = true; try { betaState = Class.forName("dev.prince.grimwake.betatester.BetaState"); } catch (ClassNotFoundException e) { betaState = null; } }
            if (betaState == null) return false;
            Class<?> k = (Class<?>) betaState;
            Object st = k.getMethod("get", MinecraftServer.class).invoke(null, s);
            // Only a Boolean true counts. null, false, another type or any reflection failure
            // reads as off.
            return Boolean.TRUE.equals(k.getMethod("isOn", UUID.class).invoke(st, id));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return false; }
    }

    // ---------- delivery ----------

    static final Map<UUID, List<String>> TELL = new HashMap<>();
    static final Map<UUID, Integer> RETRY_AT = new HashMap<>();
    static final Map<UUID, Integer> TELL_AT = new HashMap<>();

    static void onJoin(class_3222 p, MinecraftServer server) {
        UUID id = p.method_5667();
        Store st = Store.get(server);
        Store.Rec r = st.peek(id);
        // Kept tells move into the live queue before the pass runs, so the join pass's own tells
        // are added behind them.
        if (r != null && !r.notify.isEmpty()) {        // tells kept while they were offline
            TELL.computeIfAbsent(id, k -> new ArrayList<>()).addAll(r.notify);
            r.notify.clear();
            st.method_80();
        }
        if (r == null || r.v < VERSION) {
            try { // a failing pass must not block the join
                Result res = pass(server, id, false, false, p);
                if (!res.complete()) RETRY_AT.put(id, server.method_3780() + RETRY);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn(TAG + p.method_5820() + ": the join pass failed: " + e);
            }
        }
        // queued tells are shown after the delay
        if (TELL.containsKey(id)) TELL_AT.put(id, server.method_3780() + TELL_DELAY);
    }

    static void tick(MinecraftServer server) {
        int now = server.method_3780();
        if (!RETRY_AT.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = RETRY_AT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                // Entries that are not yet due wait. Only due entries cost a lookup or a pass.
                if (e.getValue() > now) continue;
                class_3222 p = server.method_3760().method_14602(e.getKey());
                // Retries exist only for online players. A join with an incomplete pass sets a new
                // one.
                if (p == null) { it.remove(); continue; } // the player left: drop the retry
                try {
                    // When nothing pending is ready, the entry is pushed back a full RETRY without
                    // running a pass.
                    if (!anyReady(server, e.getKey(), p)) { e.setValue(now + RETRY); continue; }
                    // No player is passed in. pass looks the player up again, and that player was
                    // just found online.
                    Result res = pass(server, e.getKey(), false, false); // only waiting rules plan; done rules stay done
                    // A complete pass ends the retries for this player. Otherwise the next one is
                    // due RETRY ticks from now.
                    if (res.complete()) it.remove();
                    else e.setValue(now + RETRY);
                } catch (RuntimeException | LinkageError ex) {
                    it.remove(); // a failing retry is dropped; the next join pass tries again
                    LOG.warn(TAG + p.method_5820() + ": a retry failed: " + ex);
                }
            }
        }
        if (!TELL_AT.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = TELL_AT.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                if (e.getValue() > now) continue;
                // The entry is removed before its tells are handled, so each queued batch is
                // delivered or kept at most once.
                it.remove();
                List<String> lines = TELL.remove(e.getKey());
                class_3222 p = server.method_3760().method_14602(e.getKey());
                // A due time without queued lines is dropped silently.
                if (lines == null) continue;
                if (p == null) { // left before the tells were shown: keep them for the next join
                    Store st = Store.get(server);
                    st.rec(e.getKey()).notify.addAll(lines);
                    st.method_80();
                    continue;
                }
                for (String l : lines) {
                    // A tell may span several lines. Each piece is sent as its own chat message in
                    // the same colour.
                    for (String part : l.split("\n")) p.method_7353(net.minecraft.class_2561.method_43470(part).method_27692(net.minecraft.class_124.field_1075), false);
                    // Only a tell starting with this exact prefix also plays a sound.
                    if (l.startsWith("§5§l✦ THE SEAL ✦")) p.method_17356(net.minecraft.class_3417.field_14979, net.minecraft.class_3419.field_15248, 1f, 0.6f);
                }
            }
        }
    }

    /** Arm a one-time flag for a player. */
    static void setFlag(MinecraftServer s, UUID id, String flag) {
        Store st = Store.get(s);
        // Saves only when the flag was not already set.
        if (st.rec(id).flags.add(flag)) st.method_80();
    }

    /** If the key guard is armed and this Secondary press would spit, opens the Stomach instead, once, and returns true. */
    public static boolean keyGuard(class_3222 p) {
        // Every failure below returns false, so the press goes on as usual.
        if (p == null) return false;
        try {
            MinecraftServer server = p.method_5682();
            if (server == null) return false;
            Store st = Store.get(server);
            Store.Rec r = st.peek(p.method_5667());
            if (r == null || !r.flags.contains(FLAG_KEY_GUARD)) return false;
            // The guard serves only when the press would actually spit Vile Bile; otherwise the flag stays for a later press.
            if (!MigrateRules.spitWouldRun(p)) return false;
            // The flag is removed and saved before the Stomach page is opened. It counts as used,
            // and true is returned, even when opening the page fails below.
            r.flags.remove(FLAG_KEY_GUARD); // used once
            r.log.add(LocalDate.now() + " v" + VERSION + " Gluttony key guard used: Secondary opened the Stomach once instead of spitting");
            while (r.log.size() > LOG_KEEP) r.log.remove(0);
            st.method_80();
            // open the Stomach page through the server's command dispatcher at permission level 4
            try {
                server.method_3734().method_9235().execute("gluttonysign open stomach",
                        p.method_5671().method_9206(4).method_9217());
            } catch (Exception e) {
                LOG.warn(TAG + p.method_5820() + ": the Stomach page did not open: " + e);
            }
            p.method_7353(net.minecraft.class_2561.method_43470("GLUTTONY · Secondary spits Vile Bile now, and that spends borrowed health, "
                    + "so this once it opened your Stomach instead. Press it again to spit. The board and the Stomach: Sneak + Secondary.")
                    .method_27692(net.minecraft.class_124.field_1075), false);
            LOG.info(TAG + p.method_5820() + ": Gluttony key guard: this Secondary press opened the Stomach instead of spitting Vile Bile (once; nothing spent)");
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn(TAG + "the Gluttony key guard failed: " + e);
            return false;
        }
    }

    /** An online player's name, a name remembered in a record, plain UUID text, or a name from the user cache - in that order. */
    static UUID resolve(MinecraftServer s, String who) {
        // Lookup order: an online player's exact name, then a recorded name, then UUID text, then
        // usercache.json. Recorded names are matched ignoring case, and if two records share a
        // name, which one is returned follows HashMap order.
        class_3222 p = s.method_3760().method_14566(who);
        if (p != null) return p.method_5667();
        for (Map.Entry<UUID, Store.Rec> e : Store.get(s).players.entrySet()) {
            if (who.equalsIgnoreCase(e.getValue().name)) return e.getKey();
        }
        try { return UUID.fromString(who); } catch (IllegalArgumentException ignored) {}
        try {
            // The user cache file is read straight from disk. A missing file, bad JSON or any
            // other failure ends in null.
            File f = s.method_3758("usercache.json");
            if (f != null && f.isFile()) {
                try (BufferedReader br = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                    JsonElement j = JsonParser.parseReader(br);
                    if (j.isJsonArray()) for (JsonElement e : j.getAsJsonArray()) {
                        if (!e.isJsonObject()) continue;
                        JsonObject o = e.getAsJsonObject();
                        // Entries without both name and uuid are skipped, and a bad uuid text
                        // moves on to the next entry.
                        if (o.has("name") && o.has("uuid") && who.equalsIgnoreCase(o.get("name").getAsString()))
                            try { return UUID.fromString(o.get("uuid").getAsString()); } catch (IllegalArgumentException ignored2) {}
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Everyone this command should touch: recorded players, then every eldritch store, then everyone online. */
    static Set<UUID> everyone(MinecraftServer s) {
        // Recorded players come first, then the stores, then online players. The LinkedHashSet
        // keeps that order and holds each UUID once.
        LinkedHashSet<UUID> ids = new LinkedHashSet<>(Store.get(s).players.keySet());
        ids.addAll(offlineSubjects(s));
        for (class_3222 p : s.method_3760().method_14571()) ids.add(p.method_5667());
        return ids;
    }

    // ---------- commands ----------

    static void say(net.minecraft.class_2168 src, String line, net.minecraft.class_124 f) {
        src.method_9226(() -> net.minecraft.class_2561.method_43470(line).method_27692(f), false);
    }

    /** REPORT: per known player, what a run [force] would change right now, what is waiting, and what is already recorded. Plans only. */
    static int report(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> c, String who, boolean force) {
        net.minecraft.class_2168 src = c.getSource();
        MinecraftServer s = src.method_9211();
        if (who == null) {
            int planned = 0;
            Set<UUID> ids = everyone(s);
            // worldForTests anchors the world if it is not yet anchored, so even this report may
            // save the world look.
            say(src, "GRIMWAKE MIGRATION v" + VERSION + " · " + ids.size() + " player(s) known · " + worldForTests(s), net.minecraft.class_124.field_1075);
            for (UUID id : ids) {
                // Reports plan only. With force, done repeatable rules are planned again but
                // nothing is written.
                Result res = pass(s, id, force, true);
                Store.Rec r = Store.get(s).peek(id);
                planned += res.changes().size();
                say(src, " " + res.name() + ": had v" + (r == null ? 0 : r.v)
                        + (res.changes().isEmpty() ? ", nothing to change" : ", " + res.changes().size() + " change(s) to make")
                        + (res.waiting().isEmpty() ? "" : ", waiting: " + String.join(", ", res.waiting())),
                        res.changes().isEmpty() ? net.minecraft.class_124.field_1080 : net.minecraft.class_124.field_1054);
            }
            return planned;
        }
        UUID id = resolve(s, who);
        if (id == null) { say(src, "No such player: " + who, net.minecraft.class_124.field_1061); return 0; }
        Result res = pass(s, id, force, true);
        Store.Rec r = Store.get(s).peek(id);
        say(src, "GRIMWAKE MIGRATION · " + res.name() + " (" + id + ")", net.minecraft.class_124.field_1075);
        say(src, " applied version " + (r == null ? 0 : r.v) + " of " + VERSION + "; rules had: "
                + (r == null || r.done.isEmpty() ? "none" : String.join(", ", r.done)), net.minecraft.class_124.field_1068);
        if (r != null && !r.memo.isEmpty()) say(src, " remembered at the first run: " + r.memo, net.minecraft.class_124.field_1068);
        if (res.changes().isEmpty()) say(src, " would change: nothing" + (force ? " (every rule checked again)" : ""), net.minecraft.class_124.field_1080);
        else for (String l : res.changes()) say(src, " would change: " + l, net.minecraft.class_124.field_1054);
        for (String w : res.waiting()) say(src, " waiting: " + w, net.minecraft.class_124.field_1080);
        if (r != null) for (String l : r.log) say(src, " changed: " + l, net.minecraft.class_124.field_1060);
        if (r != null && !r.flags.isEmpty()) say(src, " one-time flags still set: " + String.join(", ", r.flags), net.minecraft.class_124.field_1080);
        if (r != null && !r.notify.isEmpty()) say(src, " still to tell them: " + r.notify.size() + " line(s)", net.minecraft.class_124.field_1080);
        return res.changes().size();
    }

    /** RUN: applies the pending rules ([force]: every repeatable rule again) for one player or for everyone known. */
    static int run(com.mojang.brigadier.context.CommandContext<net.minecraft.class_2168> c, String who, boolean force) {
        net.minecraft.class_2168 src = c.getSource();
        MinecraftServer s = src.method_9211();
        Collection<UUID> ids;
        if (who == null) ids = everyone(s);
        else {
            UUID id = resolve(s, who);
            if (id == null) { say(src, "No such player: " + who, net.minecraft.class_124.field_1061); return 0; }
            ids = List.of(id);
        }
        int n = 0;
        for (UUID id : ids) {
            Result res = pass(s, id, force, false);
            n += res.changes().size();
            // For one named player every outcome is shown. A run over everyone names only players
            // who changed.
            if (who != null || !res.changes().isEmpty()) { // everyone-run stays quiet about the untouched
                for (String l : res.changes()) say(src, res.name() + ": " + l, net.minecraft.class_124.field_1060);
                if (res.changes().isEmpty()) say(src, res.name() + ": nothing to change", net.minecraft.class_124.field_1080);
                for (String w : res.waiting()) say(src, res.name() + ": waiting: " + w, net.minecraft.class_124.field_1080);
            }
            class_3222 p = s.method_3760().method_14602(id);
            // Only online players get a timed retry. Offline players are picked up at their next
            // join or the next server start.
            if (!res.complete() && p != null) RETRY_AT.put(id, s.method_3780() + RETRY);
        }
        int total = n;
        // The total is also broadcast to operators, unlike the per-player lines.
        src.method_9226(() -> net.minecraft.class_2561.method_43470("Grimwake migration: " + total + " change(s) for " + ids.size() + " player(s)"), true);
        return n;
    }

    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(s -> { try { serverStart(s); } catch (RuntimeException | LinkageError e) { LOG.warn(TAG + "the server start pass failed: " + e); } });
        // The queues live only in memory and are emptied when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { TELL.clear(); RETRY_AT.clear(); TELL_AT.clear(); });
        ServerPlayConnectionEvents.JOIN.register((h, sender, server) -> onJoin(h.field_14140, server));
        // On leaving, the timed retry and delivery are dropped, and queued tells move into the
        // saved record so the next join shows them.
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            UUID id = h.field_14140.method_5667();
            RETRY_AT.remove(id);
            TELL_AT.remove(id);
            List<String> lines = TELL.remove(id);
            if (lines != null && !lines.isEmpty()) {
                // left before the tells were shown: keep them for the next join
                Store st = Store.get(server);
                st.rec(id).notify.addAll(lines);
                st.method_80();
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(GrimwakeMigrate::tick);

        // The whole command tree needs permission level 2.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(net.minecraft.class_2170.method_9247("grimwake_migrate")
                        .requires(src -> src.method_9259(2))
                        .then(net.minecraft.class_2170.method_9247("report")
                                .executes(ctx -> report(ctx, null, false))
                                .then(net.minecraft.class_2170.method_9244("player", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests((ctx, b) -> net.minecraft.class_2172.method_9265(ctx.getSource().method_9262(), b))
                                        .executes(ctx -> report(ctx, com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "player"), false))
                                        .then(net.minecraft.class_2170.method_9247("force")
                                                .executes(ctx -> report(ctx, com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "player"), true)))))
                        .then(net.minecraft.class_2170.method_9247("run")
                                .executes(ctx -> run(ctx, null, false))
                                .then(net.minecraft.class_2170.method_9244("player", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests((ctx, b) -> net.minecraft.class_2172.method_9265(ctx.getSource().method_9262(), b))
                                        .executes(ctx -> run(ctx, com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "player"), false))
                                        .then(net.minecraft.class_2170.method_9247("force")
                                                .executes(ctx -> run(ctx, com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "player"), true)))))));
    }
}
