package dev.prince.grimwake.migrate;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.cthulhu.CthulhuStore;
import dev.prince.grimwake.cthulhu.MigrateCthulhuAccess;
import dev.prince.grimwake.cthulhu.abilities.CthStore;
import dev.prince.grimwake.cthulhu.abilities.CthulhuAbilities;
import dev.prince.grimwake.cthulhu.abilities.MigrateAbilitiesAccess;
import dev.prince.grimwake.cthulhu.companion.MigratePatronAccess;
import dev.prince.grimwake.gift.GiftOrb;
import dev.prince.grimwake.gift.MigrateGiftAccess;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_161;
import net.minecraft.class_2487;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_3468;
import net.minecraft.server.MinecraftServer;

/** The migration rules and the helpers they share. */
final class MigrateRules {

    private MigrateRules() {}

    // the Eldritch seal's memos, written once on the first run
    static final String M_SEEN = "eldritch.seen";
    /**
     * M_PRE and M_PLAYED hold 1 or 0; a missing key or any value other than 1 reads as false.
     */
    static final String M_PRE = "eldritch.pre";
    static final String M_PLAYED = "eldritch.played";
    static final String SEAL_MARK = "§5§l✦ THE SEAL ✦";

    /** What the Eldritch seal shows of this player: the live counts, the pre-patron verdict the
     * first run wrote down, how many arts are sealed, the next ones to wake, and the reason. */
    record EldritchSeal(int offerings, int tidal, boolean prePatron, boolean played,
            int sealed, String next, String why) {}

    /** A cost paired with the art it belongs to. */
    private static Map.Entry<Integer, String> proof(int n, String why) {
        return new AbstractMap.SimpleImmutableEntry<>(n, why);
    }

    /** Has this record taken part in the patron's world at all? */
    static boolean active(CthulhuStore.P c, CthStore.P h) {
        // Any one of these conditions marks the record active; a null CthulhuStore record adds
        // nothing here.
        if (c != null && (c.kills > 0 || c.meals > 0 || c.points > 0 || c.levelFloor >= 2
                || c.abyss < 800 || c.moonReady > 0 || c.drainReady > 0
                || c.charmReady > 0 || c.piranhaReady > 0 || c.warpReady > 0
                || c.gazeReady > 0 || c.mercyReady > 0)) {
            return true;
        }
        if (h != null) {
            for (Integer u : h.uses.values()) {
                if (u != null && u > 0) {
                    return true;
                }
            }
            // A non-empty ready map, a gate charge or a gate bound to a world each count as
            // activity, even with no recorded uses.
            if (!h.ready.isEmpty() || h.gateReady > 0 || bound(h.gates)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A gate counts as bound only when its compound has a "world" key; a null array or null
     * entries count as unbound.
     */
    static boolean bound(class_2487[] gates) {
        if (gates == null) {
            return false;
        }
        for (class_2487 g : gates) {
            if (g != null && g.method_10545("world")) {
                return true;
            }
        }
        return false;
    }

    /** Why this record counts as played before the patron existed, or null for a clean record. */
    static String preWhy(MinecraftServer server, UUID uuid, CthulhuStore.P c, CthStore.P h,
            boolean has, int off, Map<String, Integer> need, Set<String> tidalArts, boolean beta) {
        // Checked first, so a world from 4.40 gets this reason whatever the kill or use records
        // say.
        if (GrimwakeMigrate.from440(server, uuid)) {
            return "a world from 4.40: the patron had counted nobody when this update first ran";
        }
        // kills without matching offerings
        if (c != null && c.kills > 0 && !has) {
            return c.kills + " kills and not one offering (every kill since 4.64 is also an offering)";
        }
        // Since every kill is also an offering, offerings below kills show kills from before that;
        // e.g. 12 kills with 9 offerings.
        if (c != null && c.kills > off) {
            return c.kills + " kills but only " + off + " offerings (every kill since 4.64 is also an offering)";
        }
        // under beta mode the use records below prove nothing
        if (beta) {
            return null;
        }
        if (h != null) {
            // sorted for a stable order
            for (Map.Entry<String, Integer> e : new TreeMap<>(h.uses).entrySet()) {
                String art = e.getKey();
                Integer need0 = need.get(art);
                // tidal arts and the tidal gate are not judged by the offerings count
                if (e.getValue() != null && e.getValue() > 0 && need0 != null
                        && !tidalArts.contains(art) && !"tidal_gate".equals(art) && need0 > off) {
                    return MigratePatronAccess.name(art) + " used " + e.getValue() + "x with " + off
                            + " of the " + need0 + " offerings it needs (cast before the lock)";
                }
            }
        }
        // the Drowned Moon raised with fewer offerings than it needs
        Integer moonNeed = need.get("moon");
        if (c != null && moonNeed != null && moonNeed > off && (c.meals > 0 || c.moonReady > 0)) {
            return "the Drowned Moon raised" + (c.meals > 0 ? " (" + c.meals + " devoured)" : "")
                    + " with " + off + " of its " + moonNeed + " offerings (before the lock)";
        }
        return null;
    }

    /** Build the seal from the live record. On the first run the memos get written and the verdict
     * sticks; later runs read it back from the memos. */
    static EldritchSeal eldritch(MinecraftServer server, UUID uuid, Map<String, Integer> memo) {
        CthulhuStore.P c = MigrateCthulhuAccess.record(server, uuid);
        CthStore.P h = MigrateAbilitiesAccess.record(server, uuid);
        // The first run is the one with no M_SEEN memo; eldritch() writes that memo on every path,
        // including the null return.
        boolean first = !memo.containsKey(M_SEEN);
        // With no records at all the first run stamps pre and played as 0, so a record that
        // appears later is never judged pre-patron.
        if (c == null && h == null) {
            if (first) {
                memo.put(M_SEEN, 1);
                memo.put(M_PRE, 0);
                memo.put(M_PLAYED, 0);
            }
            return null;
        }
        Map<String, Integer> need = MigratePatronAccess.need();
        Set<String> tidal = MigratePatronAccess.tidalArts();
        boolean has = MigratePatronAccess.has(server, uuid);
        int off = MigratePatronAccess.offerings(server, uuid);
        int tid = MigratePatronAccess.tidal(server, uuid);
        boolean pre;
        boolean played;
        String why;
        // The pre and played verdict is worked out only here; later runs read it from the memos,
        // though the counts and the sealed arts stay live.
        if (first) {
            why = preWhy(server, uuid, c, h, has, off, need, tidal, GrimwakeMigrate.betaOn(server, uuid));
            pre = why != null;
            // Any offering or tidal offering is also enough to count as played.
            played = pre || active(c, h) || off > 0 || tid > 0;
            if (pre) {
                why = "played before the patron, when every art was open: " + why;
            }
            memo.put(M_SEEN, 1);
            memo.put(M_PRE, pre ? 1 : 0);
            memo.put(M_PLAYED, played ? 1 : 0);
        } else {
            pre = memo.getOrDefault(M_PRE, 0) == 1;
            played = memo.getOrDefault(M_PLAYED, 0) == 1;
            // Later runs keep only the verdict, not the specific reason the first run found.
            why = pre ? "played before the patron (what the first run found)" : null;
        }
        // a player who had played without the pre-patron signals still gets a reason
        if (why == null && played) {
            why = "a Child of Cthulhu before this update";
        }
        int sealed = 0;
        Map.Entry<Integer, String> nextArt = null;
        Map.Entry<Integer, String> nextTidal = null;
        // An art is sealed while its cost is above its own stock: tidal arts against tidal
        // offerings, the rest against offerings. With 5 offerings and costs gaze 3, moon 8, drain
        // 10, two are sealed and moon is next. The strict < keeps the first key in sorted order
        // when costs tie.
        for (Map.Entry<String, Integer> e : new TreeMap<>(need).entrySet()) {
            boolean isTidal = tidal.contains(e.getKey());
            int stock = isTidal ? tid : off;
            if (e.getValue() <= stock) {
                continue;
            }
            sealed++;
            Map.Entry<Integer, String> at = proof(e.getValue(), e.getKey());
            if (isTidal) {
                if (nextTidal == null || at.getKey() < nextTidal.getKey()) {
                    nextTidal = at;
                }
            } else if (nextArt == null || at.getKey() < nextArt.getKey()) {
                nextArt = at;
            }
        }
        List<String> next = new ArrayList<>();
        if (nextArt != null) {
            next.add(MigratePatronAccess.name(nextArt.getValue()) + " wakes at " + nextArt.getKey()
                    + " offerings (you have " + off + ")");
        }
        if (nextTidal != null) {
            next.add(MigratePatronAccess.name(nextTidal.getValue()) + " at " + nextTidal.getKey()
                    + " tidal offerings (you have " + tid + ")");
        }
        // next is null when nothing is sealed; otherwise it holds one or two parts joined with " ·
        // ".
        return new EldritchSeal(off, tid, pre, played, sealed, next.isEmpty() ? null : String.join(" · ", next), why);
    }

    static String sealLine(EldritchSeal f) {
        return SEAL_MARK + " §r§dPart of your power has been sealed."
                + "\n§3Aid your Patron in regaining its strength: your offerings break the seal, art by art."
                + (f.next() == null ? "" : "\n§8Next: " + f.next() + ".");
    }

    /** The seal rule's outcome for tests, run against a fresh memo. */
    static int[] eldritchForTests(MinecraftServer server, UUID uuid) {
        // A fresh memo makes this always a first run, and nothing is stamped into the player's
        // memo.
        EldritchSeal f = eldritch(server, uuid, new LinkedHashMap<>());
        return f == null ? null : new int[]{f.offerings(), f.tidal(),
                f.prePatron() ? 1 : 0, f.played() ? 1 : 0, f.sealed()};
    }

    static String sealForTests(MinecraftServer server, UUID uuid) {
        EldritchSeal f = eldritch(server, uuid, new LinkedHashMap<>());
        // Same condition as the notice rule's plan, so a test sees exactly what the player would
        // be told.
        return f == null || !f.played() || f.sealed() == 0 ? null : sealLine(f);
    }

    /** Tells a player who had played that part of their arts is sealed. Planning also stamps the
     * seal memos on the first run. */
    static final class EldritchSealNotice implements GrimwakeMigrate.Rule {
        @Override public String id() { return "eldritch_seal"; }
        @Override public boolean repeatable() { return false; }
        @Override public List<GrimwakeMigrate.Change> plan(GrimwakeMigrate.Subject s) {
            // Planning stamps the memos on the first run even when it returns no change.
            EldritchSeal f = eldritch(s.server(), s.id(), s.memo());
            if (f != null && f.played() && f.sealed() != 0) {
                // The change's action does nothing; telling the player the seal line is its whole
                // effect.
                return List.of(new GrimwakeMigrate.Change("Eldritch seal notice",
                        f.offerings() + " offerings, " + f.tidal() + " tidal",
                        "kept, " + f.sealed() + " art(s) sealed, told", f.why(), () -> {}, sealLine(f)));
            }
            return List.of();
        }
    }

    /** Push the rebuilt state to an online Cthulhu player's client. */
    static void refresh(class_3222 player) {
        // A LinkageError is caught as well as a RuntimeException, so a failure to send never
        // undoes the migration.
        try {
            if (CthulhuOrigin.active(player)) {
                CthulhuOrigin.sendState(player);
                CthulhuAbilities.sendState(player);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // sending is best effort: the stored state is already written
        }
    }

    static int score(class_269 board, String name, String obj) {
        class_266 o = board.method_1170(obj);
        // Returns 0 for a missing objective, a null name or no row, so a 0 here cannot be told
        // apart from a real 0.
        return o == null || name == null || !board.method_1183(name, o) ? 0 : board.method_1180(name, o).method_1126();
    }

    /** True only when {@code name} has a row in {@code obj} (unlike a 0 from score, which can also
     * mean no row). */
    static boolean hasScore(class_269 board, String name, String obj) {
        class_266 o = board.method_1170(obj);
        return o != null && name != null && board.method_1183(name, o);
    }

    static void raiseScore(class_269 board, String name, String obj, int to) {
        class_266 o = board.method_1170(obj);
        if (o == null) {
            return;
        }
        // Only raises: an existing row at or above to is left alone, while a row that did not
        // exist is written with to.
        boolean had = board.method_1183(name, o);
        class_267 s = board.method_1180(name, o);
        if (!had) {
            s.method_1128(to);
        } else if (s.method_1126() < to) {
            s.method_1128(to);
        }
    }

    /** Counts the completed hunter:slain/&lt;n&gt; advancements of this player. */
    static int hunterSpecies(class_3222 player) {
        int n = 0;
        // Only completed advancements in the hunter namespace whose path is slain/ followed by
        // digits count; hunter:slain/12 counts, slain/12a does not.
        for (class_161 adv : player.method_5682().method_3851().method_12893()) {
            class_2960 key = adv.method_688();
            if ("hunter".equals(key.method_12836()) && key.method_12832().matches("slain/\\d+")
                    && player.method_14236().method_12882(adv).method_740()) {
                n++;
            }
        }
        return n;
    }

    // Reflective bridge to hunterfix, so that it stays optional. Looked up once; null means absent.
    private static Class<?> hunterFix;
    private static boolean hunterFixLooked;

    /** {@code [paid, seeded (0/1), species seeded before the meter (-1 if the record does not
     * say)]}, read off the player's hunt meter. null = hunterfix is not present; {0, 0} = no hunt
     * record for this player; {-1, -1} = the record could not be read. */
    static int[] hunterFix(MinecraftServer server, UUID id) {
        // The class lookup runs once; after that an absent class keeps returning null without
        // another lookup.
        if (!hunterFixLooked) {
            hunterFixLooked = true;
            try {
                hunterFix = Class.forName("dev.prince.grimwake.hunterfix.HunterFixState");
            } catch (ClassNotFoundException | LinkageError e) {
                hunterFix = null;
            }
        }
        if (hunterFix == null) {
            return null;
        }
        try {
            Object state = hunterFix.getMethod("get", MinecraftServer.class).invoke(null, server);
            Object hunt = ((Map<?, ?>) hunterFix.getField("hunts").get(state)).get(id);
            if (hunt == null) {
                // no hunt record: nothing paid, nothing seeded
                return new int[]{0, 0};
            }
            int species = -1;
            try {
                species = hunt.getClass().getField("seedSpecies").getInt(hunt);
            } catch (NoSuchFieldException olderBuild) {
                // records without the seedSpecies field leave it at -1
            }
            // paid is clamped to at least 0 so a readable record never looks like the -1 marker
            // the caller treats as unreadable.
            return new int[]{Math.max(0, hunt.getClass().getField("paid").getInt(hunt)),
                    hunt.getClass().getField("seeded").getBoolean(hunt) ? 1 : 0, species};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return new int[]{-1, -1};
        }
    }

    /** Backfills ht.slain from the slain advancements, tops up ht.points to what is owed (from the
     * hunterfix meter when present) and adds a companion point for every 20th species. */
    static final class HunterSpecies implements GrimwakeMigrate.Rule {
        @Override public String id() { return "hunter_species"; }

        @Override public String waiting(GrimwakeMigrate.Subject s) {
            if (s.player() == null) {
                return "needs the player online (the slain advancements)";
            }
            if (GrimwakeMigrate.betaOn(s.server(), s.id())) {
                return "beta tester mode is on (it holds ht.points at 99): decided once it is off";
            }
            return "the Hunter bank (ht.id) is not set up under this name yet: decided once it is (their next Hunter start)";
        }

        @Override public boolean ready(GrimwakeMigrate.Subject s) {
            return s.player() != null && !GrimwakeMigrate.betaOn(s.server(), s.id())
                    && score(s.server().method_3845(), s.player().method_5820(), "ht.id") >= 1;
        }

        @Override public List<GrimwakeMigrate.Change> plan(GrimwakeMigrate.Subject s) {
            class_2995 board = s.server().method_3845();
            // Null means the rule waits for the case waiting() describes; an empty list means
            // there is nothing to change.
            if (board.method_1170("ht.slain") == null || board.method_1170("ht.points") == null) {
                return List.of();
            }
            if (s.player() == null) {
                return null;
            }
            int countedSlain = hunterSpecies(s.player());
            if (countedSlain <= 0) {
                return List.of();
            }
            // beta mode holds ht.points at 99: wait until it is off
            if (GrimwakeMigrate.betaOn(s.server(), s.id())) {
                return null;
            }
            String member = s.player().method_5820();
            int slain = score(board, member, "ht.slain");
            // The scoreboard already holds at least the counted species: nothing is owed.
            if (slain >= countedSlain) {
                return List.of();
            }
            // the Hunter bank must exist first
            if (score(board, member, "ht.id") < 1) {
                return null;
            }
            int owedPoints = score(board, member, "ht.points");
            int trained = 0;
            // Points spent on training count as already paid; a negative rank score counts as 0.
            for (String o : HUNTER_RANKS) {
                trained += Math.max(0, score(board, member, o));
            }
            int petPoints = score(board, member, "ht.pets");
            List<GrimwakeMigrate.Change> out = new ArrayList<>();
            String reason = countedSlain + " species slain (hunter:slain advancements), "
                    + slain + " on the scoreboard";
            out.add(new GrimwakeMigrate.Change("Hunter species slain (ht.slain)", String.valueOf(slain),
                    String.valueOf(countedSlain), reason,
                    () -> raiseScore(board, member, "ht.slain", countedSlain),
                    "HUNTER · your scoreboard had lost " + (countedSlain - slain) + " of your "
                    + countedSlain + " slain species; their rewards are back."));
            int[] meter = hunterFix(s.server(), s.id());
            int earned;
            String earnedWhy;
            if (meter == null) {
                // no hunterfix: every slain species is owed
                earned = countedSlain;
                earnedWhy = countedSlain + " earned";
            } else if (meter[0] < 0) {
                // an unreadable record is unknown, not zero: leave the Hunter points alone
                earned = -1;
                earnedWhy = "";
                GrimwakeMigrate.LOG.warn("[Grimwake migrate] " + member
                        + ": hunterfix is in the jar but its hunt meter could not be read: Hunter points left as they are");
            } else {
                // what the meter paid, plus the species from before it: the seeded count when
                // seeded, otherwise every slain species
                int before = meter.length > 2 ? Math.max(0, meter[2]) : 0;
                // Seeded: paid plus the species seeded before the meter, e.g. 7 + 4 = 11. Not
                // seeded: paid plus every slain species, e.g. 3 + 10 = 13.
                earned = meter[0] + (meter[1] == 1 ? before : countedSlain);
                earnedWhy = meter[0] + " paid by the hunt meter"
                        + (meter[1] != 1 ? " + " + countedSlain + " species from before it"
                        : before > 0 ? " + " + before + " species from before it (seed)" : "");
            }
            // Points are topped up only when unspent plus trained falls short of earned; e.g.
            // earned 12, unspent 2, trained 7 gives gain 3 and target 5. Pet points are checked
            // only inside this branch.
            if (earned >= 0 && owedPoints + trained < earned) {
                int gain = earned - (owedPoints + trained);
                int target = owedPoints + gain;
                out.add(new GrimwakeMigrate.Change("Hunter training points (ht.points)",
                        String.valueOf(owedPoints), String.valueOf(target),
                        earnedWhy + ", " + owedPoints + " unspent + " + trained + " trained",
                        () -> raiseScore(board, member, "ht.points", target), null));
                // one companion point per 20th species, counted off the advancements against the
                // old counter
                int petGain = countedSlain / 20 - slain / 20;
                if (petGain > 0 && board.method_1170("ht.pets") != null) {
                    int petTarget = petPoints + petGain;
                    out.add(new GrimwakeMigrate.Change("Hunter companion points (ht.pets)",
                            String.valueOf(petPoints), String.valueOf(petTarget),
                            "every 20th species: " + countedSlain / 20 + " earned, "
                            + slain / 20 + " counted",
                            () -> raiseScore(board, member, "ht.pets", petTarget), null));
                }
            }
            return out;
        }
    }

    /**
     * The gift orb's hour counter (ticks), backfilled from the player's play-time statistic, so
     * time played before the counter existed is not lost. Only ever raises the counter.
     */
    static final class GiftHours implements GrimwakeMigrate.Rule {
        @Override public String id() { return "gift_hours"; }

        @Override public String waiting(GrimwakeMigrate.Subject s) {
            return "needs the player online (the gift goes by name, the play time is the player's statistics)";
        }

        @Override public List<GrimwakeMigrate.Change> plan(GrimwakeMigrate.Subject s) {
            if (s.player() == null) {
                return null;
            }
            // names the gift orb does not accept get nothing
            if (!GiftOrb.nameOk(s.name())) {
                return List.of();
            }
            // a gift already exists: nothing to backfill
            if (MigrateGiftAccess.has(s.server(), s.id())) {
                return List.of();
            }
            // The player's play-time statistic, in ticks.
            int ticks = s.player().method_14248().method_15025(
                    class_3468.field_15419.method_14956(class_3468.field_15417));
            return giftPlan(s.server(), s.id(), ticks);
        }
    }

    /** The gift-hours decision from a given tick count: bank only a real gain. */
    static List<GrimwakeMigrate.Change> giftPlan(MinecraftServer server, UUID id, int ticks) {
        // only the ticks within the current hour (72000 ticks)
        int target = Math.floorMod(Math.max(0, ticks), 72000);
        if (target <= 0) {
            return List.of();
        }
        int have = MigrateGiftAccess.played(server, id);
        // The counter is only ever raised, never lowered.
        if (target <= have) {
            return List.of();
        }
        return List.of(new GrimwakeMigrate.Change(
                "gift orb hour counter (ticks)", String.valueOf(have), String.valueOf(target),
                (ticks / 72000) + " h " + (target / 1200) + " min played before the gift counted",
                () -> MigrateGiftAccess.raise(server, id, target), null));
    }

    /** Has this player done Gluttony: the giant:giant origin, a ry.bonus score, or any ry.hp0..11
     * score above zero. */
    static boolean gluttony(GrimwakeMigrate.Subject s) {
        try {
            // A failure to read the character store falls through to the scoreboard checks.
            CharacterStore.Character c = CharacterStore.get(s.server()).players.get(s.id());
            if (c != null && "giant:giant".equals(c.origin)) {
                return true;
            }
        } catch (RuntimeException | LinkageError e) {
            // no character store: the scoreboard answers alone
        }
        class_2995 board = s.server().method_3845();
        // The scoreboard is read by the subject's name, which works whether or not the player is
        // online.
        String member = s.name();
        if (score(board, member, "ry.bonus") > 0) {
            return true;
        }
        // Checks ry.hp0 through ry.hp11.
        for (int i = 0; i < 12; i++) {
            if (score(board, member, "ry.hp" + i) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Would the Secondary spit run right now: the rykard:origin predicate passes for the player
     * and ry.small is not 1. */
    static boolean spitWouldRun(class_3222 player) {
        int cmd;
        try {
            // The predicate runs as the player at permission level 4, and the command's result
            // above 0 means it passed; any exception counts as not passing.
            cmd = player.method_5682().method_3734().method_9235().execute(
                    "execute if predicate rykard:origin",
                    player.method_5671().method_9206(4).method_9217());
        } catch (Exception e) {
            return false;
        }
        // A missing ry.small row reads as 0 here, so it does not block the spit.
        return cmd > 0 && score(player.method_7327(), player.method_5820(), "ry.small") != 1;
    }

    /**
     * The Gluttony key rule: tells a Gluttony player that Secondary now spits Vile Bile, and sets
     * the flag that makes the next Secondary press open the Stomach once.
     */
    static final class GluttonyKeys implements GrimwakeMigrate.Rule {
        @Override public String id() { return "gluttony_keys"; }
        @Override public boolean repeatable() { return false; }
        @Override public String waiting(GrimwakeMigrate.Subject s) {
            return "needs the player online (the stomach scores are kept by name, and the line is told in chat)";
        }
        @Override public List<GrimwakeMigrate.Change> plan(GrimwakeMigrate.Subject s) {
            if (s.player() == null) {
                return null;
            }
            if (!gluttony(s)) {
                return List.of();
            }
            MinecraftServer server = s.server();
            UUID id = s.id();
            return List.of(new GrimwakeMigrate.Change("Gluttony key notice", "not shown",
                    "shown, and the next Secondary opens the Stomach once",
                    "Secondary changed from the Stomach page to Vile Bile",
                    () -> GrimwakeMigrate.setFlag(server, id, "gluttony_key_guard"),
                    GLUTTONY_NOTICE));
        }
    }

    static final String[] HUNTER_RANKS = {"ht.health", "ht.damage", "ht.armor", "ht.attack", "ht.speed", "ht.affliction"};
    static final String GLUTTONY_NOTICE = "GLUTTONY · this update moved a key: Secondary now spits Vile Bile"
            + " (each spit spends a little borrowed health). The Stomach is a page of the board: Sneak + Secondary."
            + " Your next Secondary press opens the Stomach instead, so nothing is spent by habit."
            + " Every meal you had is still in it.";
    static final String KEY_GUARD_LINE = "GLUTTONY · Secondary spits Vile Bile now, and that spends borrowed"
            + " health, so this once it opened your Stomach instead. Press it again to spit."
            + " The board and the Stomach: Sneak + Secondary.";
}
