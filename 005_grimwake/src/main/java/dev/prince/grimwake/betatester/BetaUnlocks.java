/*
 * Holds a player's scoreboard flags, point pools and ranks, plus progress kept in several mods'
 * Java save data, at beta values while the pass is on. The real values are kept in a per-player
 * snapshot compound held by BetaState. refresh records each value the first time it is seen and
 * lifts flags and pools to their held values. suspend writes the real values back but remembers
 * the beta rank and growth values, which resume puts back; restore writes everything back, counts
 * the kept flags and drops the snapshot. Snapshot keys are prefixed f:, p: and r: for the
 * scoreboard and jp:, jr: and jf: for the Java holds, and the flag s marks a suspended player.
 */
package dev.prince.grimwake.betatester;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The beta pass.
 *
 * Raises a player's unlocks, point pools and ranks while the pass is on. The real values are
 * recorded in a snapshot the first time they are seen, and written back when the pass ends.
 */
final class BetaUnlocks {

    /**
     * Tag prefix plus the flag's objective name, added by earned when the player really earns that
     * flag during the pass; writeBack reads it to decide whether a status flag stays at its
     * target.
     */
    static final String EARNED = "gw.earned.";
    /**
     * Tag prefix plus the objective name, added by refresh to each flag it holds and removed for
     * every listed flag by writeBack and clearEarned.
     */
    static final String HELD = "gw.held.";

    /** {@code counter}: the objective counts toward {@code target}, and anything above the target
     *  is kept on the way back. Otherwise it is a status, kept only when it was earned during the
     *  pass. */
    record Flag(String obj, int target, boolean counter) {}

    /** A point pool: held at its ceiling while the pass is on; points gained above the ceiling are
     *  recorded and added to the real value when it ends. */
    record Pool(String obj, int top) {}

    /** A scored rank: its value before the pass is recorded on first sight and written back at
     *  the end. {@code sync} is the command that makes the power re-read it, or null. */
    record Rank(String obj, String sync) {}

    /**
     * The two counters are held at 3 and keep any surplus; the other ten are statuses held at 1.
     * An objective missing from the scoreboard, or with no score for the player, is skipped
     * everywhere.
     */
    static final List<Flag> FLAGS = List.of(
            new Flag("li.wins", 3, true), new Flag("gt.masks", 3, true),
            new Flag("ro.unlock1", 1, false), new Flag("ro.unlock2", 1, false),
            new Flag("ro.unlock3", 1, false), new Flag("ro.unlock4", 1, false),
            new Flag("ro.unlock5", 1, false), new Flag("bz.arachne", 1, false),
            new Flag("ss.hound", 1, false), new Flag("ss.leech", 1, false),
            new Flag("ss.warden", 1, false),
            new Flag("cb.forged", 1, false));

    /**
     * Each pool is held at the larger of its real value and top, so a player already above the
     * ceiling is pinned at their own value instead of being lowered.
     */
    static final List<Pool> POOLS = List.of(
            new Pool("bsy.points", 99),
            new Pool("ht.points", 99),
            new Pool("li.points", 99),
            new Pool("ft.points", 99),
            new Pool("ro.beexp", 250));

    // commands that make each power re-read its ranks
    static final String HUNTER = "execute if predicate hunter:origin run function hunter:stats/apply";
    static final String LICH = "execute if predicate lich:origin run function lich:progress/sync";
    static final String BEE = "execute if predicate royal_origins:beelzebub run function royal_origins:beelzebub/progression/apply_loaded";
    static final String SCULK = "execute if predicate royal_origins:sculk run function sculk_system:upgrades/refresh";

    /**
     * A null sync means nothing is run after that rank changes. Ranks that share a command trigger
     * it only once per write-back or resume, because the commands are collected in a set.
     */
    static final List<Rank> RANKS = List.of(
            new Rank("ht.armor", HUNTER), new Rank("ht.attack", HUNTER), new Rank("ht.damage", HUNTER),
            new Rank("ht.health", HUNTER), new Rank("ht.speed", HUNTER),
            new Rank("ht.affliction", null),
            new Rank("li.force", LICH), new Rank("li.fracture", LICH), new Rank("li.frail", LICH),
            new Rank("li.guard", LICH), new Rank("li.leaden", LICH), new Rank("li.stride", LICH),
            new Rank("li.vigor", LICH), new Rank("li.wasting", LICH),
            new Rank("li.sunward", LICH),
            new Rank("bsy.hunt", null), new Rank("bsy.bloodcraft", null), new Rank("bsy.mist", null),
            new Rank("bsy.vitality", null), new Rank("bsy.sunward", null),
            new Rank("vr.rank", null),
            new Rank("ft.guard", null), new Rank("ft.might", null), new Rank("ft.stride", null),
            new Rank("ft.tempo", null), new Rank("ft.vigor", null),
            new Rank("ro.beelevel", BEE),
            new Rank("ss.hrank", SCULK), new Rank("ss.lrank", SCULK), new Rank("ss.wrank", SCULK));

    /** Progress kept in other mods' own Java save data, reached by reflection. Each part fails
     *  soft when that mod is not loaded. */
    static final class JavaHolds {

        /** ceiling the Eldritch points are held at */
        static final int CTH_TOP = 99;
        /** ceiling the Hollow Harvest points are held at */
        static final int HOLLOW_TOP = 99;
        /** forge tier held while the pass is on */
        static final int FORGE_LEVEL = 5;

        /** @return true when the snapshot changed */
        static boolean refresh(class_3222 p, class_2487 snap) {
            // Each mod is handled in its own try block, so one that is absent or shaped
            // differently does not stop the others. The result is true only when a snapshot entry
            // was added or a pool's surplus grew.
            boolean dirty = false;
            try {
                // For Eldritch, the points are pinned through pool, and the growth grid is only
                // recorded, flattened, the first time the record is seen; this method never raises
                // the growth.
                Object rec = cthRecord(p);
                if (rec != null) {
                    dirty |= pool(snap, "jp:cth", rec.getClass().getField("points"), rec, CTH_TOP, () -> cthDirty(p));
                    if (!snap.method_10545("jr:cth")) {
                        class_2487 e = new class_2487();
                        e.method_10539("g", flat((int[][]) rec.getClass().getField("growth").get(rec)));
                        snap.method_10566("jr:cth", e);
                        dirty = true;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.debug("beta tester: Eldritch points skipped", e);
            }
            try {
                // Hollow Harvest follows the same steps, with the ranks array cloned so later
                // changes to the live array do not alter the snapshot.
                Object bank = hollowBank(p);
                if (bank != null) {
                    dirty |= pool(snap, "jp:hollow", bank.getClass().getField("points"), bank, HOLLOW_TOP, () -> hollowDirty(p));
                    if (!snap.method_10545("jr:hollow")) {
                        class_2487 e = new class_2487();
                        e.method_10539("r", ((int[]) bank.getClass().getField("ranks").get(bank)).clone());
                        snap.method_10566("jr:hollow", e);
                        dirty = true;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.debug("beta tester: Hollow growth points skipped", e);
            }
            try {
                // Sculk levels are recorded once, and only when the player already has an entry,
                // because sculkLevels never asks for one to be made.
                int[] lv = sculkLevels(p);
                if (lv != null && !snap.method_10545("jr:sculk")) {
                    class_2487 e = new class_2487();
                    e.method_10539("l", lv.clone());
                    snap.method_10566("jr:sculk", e);
                    dirty = true;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.debug("beta tester: Sculk levels skipped", e);
            }
            try {
                Object rec = forgeRecord(p);
                if (rec != null) {
                    Field lv = rec.getClass().getField("level");
                    int l = lv.getInt(rec);
                    // The forge tier is recorded only when it is below FORGE_LEVEL on first sight.
                    // A player already at tier 5 or higher gets no entry, so they are never held
                    // or written back.
                    if (!snap.method_10545("jf:forge") && l < FORGE_LEVEL) {
                        class_2487 e = new class_2487();
                        e.method_10569("l", l);
                        snap.method_10566("jf:forge", e);
                        dirty = true;
                    }
                    // Runs on every refresh while an entry exists, so a tier that drops below 5
                    // during the pass is raised again. The recorded tier is never updated after
                    // the first record.
                    if (snap.method_10545("jf:forge") && l < FORGE_LEVEL) {
                        lv.setInt(rec, FORGE_LEVEL);
                        forgeDirty(p);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.debug("beta tester: forge tier skipped", e);
            }
            return dirty;
        }

        /** Holds a point field at its ceiling, recording the real value and anything gained above
         *  the ceiling. */
        private static boolean pool(class_2487 snap, String k, Field f, Object rec, int top, Dirty dirty)
                throws ReflectiveOperationException {
            // Worked example with top 99: a real value of 40 records v 40, e 0 and h 99, and the
            // field is set to 99. A later read of 104 adds 5 to e and pins the field back at 99. A
            // real value of 120 gives h 120, so the field is pinned at 120.
            int v = f.getInt(rec);
            boolean dirtied = false;
            if (!snap.method_10545(k)) {
                class_2487 e = new class_2487();
                e.method_10569("v", v);
                e.method_10569("e", 0);
                e.method_10569("h", Math.max(v, top));
                snap.method_10566(k, e);
                dirtied = true;
            }
            class_2487 e = snap.method_10562(k);
            int h = e.method_10550("h");
            if (v > h) {
                e.method_10569("e", e.method_10550("e") + (v - h));
                dirtied = true;
            }
            // The field is written, and the mod's store marked changed, only when it differs from
            // h; the return value reports snapshot changes only.
            if (v != h) {
                f.setInt(rec, h);
                dirty.run();
            }
            return dirtied;
        }

        /**
         * Returns the real value plus the surplus gained while held plus anything gained since the
         * last pin. With v 40, e 5, h 99 and a current 101, the field becomes 40 + 5 + 2 = 47. The
         * jp entry is then removed, so a later refresh records the value again.
         */
        private static void poolBack(class_2487 snap, String k, Field f, Object rec) throws ReflectiveOperationException {
            class_2487 e = snap.method_10562(k);
            int cur = f.getInt(rec), h = e.method_10550("h");
            f.setInt(rec, e.method_10550("v") + e.method_10550("e") + Math.max(0, cur - h));
            snap.method_10551(k);
        }

        static void writeBack(class_3222 p, class_2487 snap, boolean keepBeta) {
            try {
                // The record is looked up only when there is something to write back. The store is
                // marked changed even when only one of the two entries exists.
                Object rec = snap.method_10545("jp:cth") || snap.method_10545("jr:cth") ? cthRecord(p) : null;
                if (rec != null) {
                    if (snap.method_10545("jp:cth")) poolBack(snap, "jp:cth", rec.getClass().getField("points"), rec);
                    if (snap.method_10545("jr:cth")) {
                        int[][] g = (int[][]) rec.getClass().getField("growth").get(rec);
                        class_2487 e = snap.method_10562("jr:cth");
                        // remember the beta values so a resume can put them back
                        if (keepBeta && !e.method_10545("gb")) e.method_10539("gb", flat(g));
                        // The jr entry stays in the snapshot (only jp is removed), so the same
                        // recorded growth is written again on the final restore.
                        unflat(e.method_10561("g"), g);
                    }
                    cthDirty(p);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.warn("beta tester: could not put the Eldritch Growth back", e);
            }
            try {
                // Follows the same steps as Eldritch, except that hollowRefresh runs after the
                // ranks are copied back.
                Object bank = snap.method_10545("jp:hollow") || snap.method_10545("jr:hollow") ? hollowBank(p) : null;
                if (bank != null) {
                    if (snap.method_10545("jp:hollow")) poolBack(snap, "jp:hollow", bank.getClass().getField("points"), bank);
                    if (snap.method_10545("jr:hollow")) {
                        int[] r = (int[]) bank.getClass().getField("ranks").get(bank);
                        class_2487 e = snap.method_10562("jr:hollow");
                        // remember the beta values so a resume can put them back
                        if (keepBeta && !e.method_10545("rb")) e.method_10539("rb", r.clone());
                        copy(e.method_10561("r"), r);
                        hollowRefresh(p);
                    }
                    hollowDirty(p);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.warn("beta tester: could not put the Hollow Harvest growth back", e);
            }
            // the Sculk ritual levels: written straight into the stored array, then saved and
            // re-applied to the live summons
            try {
                // copy reports whether any level changed, and the save and the re-apply to live
                // summons run only then.
                if (snap.method_10545("jr:sculk")) {
                    int[] lv = sculkLevels(p);
                    if (lv != null) {
                        class_2487 e = snap.method_10562("jr:sculk");
                        // remember the beta values so a resume can put them back
                        if (keepBeta && !e.method_10545("lb")) e.method_10539("lb", lv.clone());
                        if (copy(e.method_10561("l"), lv)) {
                            sculkSaved(p);
                            sculkApply(p);
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.warn("beta tester: could not put the Sculk ritual levels back", e);
            }
            try {
                // Calls masteryLevel from the blacksmith rules, found by reflection, on the
                // current mastery. With a recorded tier of 2 and mastery worth 3, the tier becomes
                // 3, so mastery earned during the pass is not lost. The entry is removed even when
                // the record is missing.
                if (snap.method_10545("jf:forge")) {
                    Object rec = forgeRecord(p);
                    if (rec != null) {
                        Field lv = rec.getClass().getField("level"), ms = rec.getClass().getField("mastery");
                        int earned = (int) Class.forName("dev.prince.grimwake.blacksmith.BlacksmithCraftRules")
                                .getMethod("masteryLevel", int.class).invoke(null, ms.getInt(rec));
                        // the higher of the recorded tier and the tier the mastery earns
                        lv.setInt(rec, Math.max(snap.method_10562("jf:forge").method_10550("l"), earned));
                        forgeDirty(p);
                    }
                    snap.method_10551("jf:forge");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.warn("beta tester: could not put the forge tier back", e);
            }
        }

        /** Puts back the beta values remembered at suspension. */
        static void resume(class_3222 p, class_2487 snap) {
            // Each part runs only when writeBack left a beta copy (gb, rb or lb). The copy is
            // removed after use even when the mod's record is gone, so the next suspension records
            // a fresh one.
            try {
                if (snap.method_10545("jr:cth") && snap.method_10562("jr:cth").method_10545("gb")) {
                    Object rec = cthRecord(p);
                    class_2487 e = snap.method_10562("jr:cth");
                    if (rec != null) {
                        unflat(e.method_10561("gb"), (int[][]) rec.getClass().getField("growth").get(rec));
                        cthDirty(p);
                    }
                    e.method_10551("gb");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.debug("beta tester: Eldritch Growth not re-held", e);
            }
            try {
                if (snap.method_10545("jr:hollow") && snap.method_10562("jr:hollow").method_10545("rb")) {
                    Object bank = hollowBank(p);
                    class_2487 e = snap.method_10562("jr:hollow");
                    if (bank != null) {
                        copy(e.method_10561("rb"), (int[]) bank.getClass().getField("ranks").get(bank));
                        hollowDirty(p);
                        hollowRefresh(p);
                    }
                    e.method_10551("rb");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.debug("beta tester: Hollow ranks not re-held", e);
            }
            try {
                if (snap.method_10545("jr:sculk") && snap.method_10562("jr:sculk").method_10545("lb")) {
                    int[] lv = sculkLevels(p);
                    class_2487 e = snap.method_10562("jr:sculk");
                    // copy works only over the shorter of the two arrays, so a level array whose
                    // length changed is filled as far as both reach.
                    if (lv != null && copy(e.method_10561("lb"), lv)) {
                        sculkSaved(p);
                        sculkApply(p);
                    }
                    e.method_10551("lb");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                BetaTester.LOG.debug("beta tester: Sculk levels not re-held", e);
            }
        }

        /**
         * Flattens row by row: [[1,2],[3]] becomes [1,2,3]. This is how the growth grid fits into
         * a single int array in the snapshot.
         */
        private static int[] flat(int[][] g) {
            int n = 0;
            for (int[] r : g) n += r.length;
            int[] out = new int[n];
            int i = 0;
            for (int[] r : g) for (int x : r) out[i++] = x;
            return out;
        }

        /**
         * Refills the grid in place, row by row. If src is shorter, the remaining cells keep their
         * current values; any extra src values are ignored.
         */
        private static void unflat(int[] src, int[][] g) {
            int i = 0;
            for (int[] r : g) for (int j = 0; j < r.length && i < src.length; j++) r[j] = src[i++];
        }

        /**
         * Copies over the first min(src.length, dst.length) cells in place. It returns true only
         * when a cell actually changed, which lets callers skip saving when nothing moved.
         */
        private static boolean copy(int[] src, int[] dst) {
            boolean changed = false;
            for (int i = 0; i < Math.min(src.length, dst.length); i++) {
                if (dst[i] != src[i]) {
                    dst[i] = src[i];
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * The store is fetched by reflection from the player's server on every call. If the class
         * is absent, Class.forName throws and the caller's catch skips that mod.
         */
        private static Object cthStore(class_3222 p) throws ReflectiveOperationException {
            return Class.forName("dev.prince.grimwake.cthulhu.CthulhuStore").getMethod("get", MinecraftServer.class).invoke(null, p.method_5682());
        }

        /**
         * Returns null when the store's has method reports no entry for the player's UUID.
         * Otherwise it returns whatever the store's p method gives for that UUID.
         */
        private static Object cthRecord(class_3222 p) throws ReflectiveOperationException {
            Object store = cthStore(p);
            if (!(boolean) store.getClass().getMethod("has", UUID.class).invoke(store, p.method_5667())) return null;
            return store.getClass().getMethod("p", UUID.class).invoke(store, p.method_5667());
        }

        /**
         * Marks the store as changed so the edited record is saved with it.
         */
        private static void cthDirty(class_3222 p) throws ReflectiveOperationException {
            ((class_18) cthStore(p)).method_80();
        }

        private static Object hollowStore(class_3222 p) throws ReflectiveOperationException {
            return Class.forName("dev.prince.grimwake.HollowHarvestFortune$Store")
                    .getMethod("get", MinecraftServer.class).invoke(null, p.method_5682());
        }

        /**
         * The players field is read as a map keyed by UUID. Any other type, or a missing key,
         * gives null, and the caller then does nothing.
         */
        private static Object hollowBank(class_3222 p) throws ReflectiveOperationException {
            Object players = hollowStore(p).getClass().getField("players").get(hollowStore(p));
            return players instanceof Map<?, ?> m ? m.get(p.method_5667()) : null;
        }

        private static void hollowDirty(class_3222 p) throws ReflectiveOperationException {
            ((class_18) hollowStore(p)).method_80();
        }

        private static void hollowRefresh(class_3222 p) throws ReflectiveOperationException {
            Class.forName("dev.prince.grimwake.HollowHarvestFortune").getMethod("refresh", class_3222.class).invoke(null, p);
        }

        // The Sculk data: the per-player arrays sit in private fields of the saved bank, so they
        // are reached with setAccessible.

        private static Object sculkBank(class_3222 p) throws ReflectiveOperationException {
            return Class.forName("dev.prince.grimwake.SculkSummonStats$Bank").getMethod("get", MinecraftServer.class).invoke(null, p.method_5682());
        }

        /**
         * With create false, the bank's private entries map is read directly, and a player with no
         * entry gets null. With create true, the private entry method of SculkSummonStats is
         * called instead of reading the map.
         */
        private static Object sculkEntry(class_3222 p, boolean create) throws ReflectiveOperationException {
            if (create) {
                Method m = Class.forName("dev.prince.grimwake.SculkSummonStats").getDeclaredMethod("entry", class_3222.class);
                m.setAccessible(true);
                return m.invoke(null, p);
            }
            Object bank = sculkBank(p);
            Field f = bank.getClass().getDeclaredField("entries");
            f.setAccessible(true);
            return f.get(bank) instanceof Map<?, ?> m ? m.get(p.method_5667()) : null;
        }

        /**
         * A null entry passes through as null, which every caller treats as nothing to do. The
         * array itself is returned, so writes into it change the bank's data.
         */
        private static int[] sculkArray(Object entry, String name) throws ReflectiveOperationException {
            if (entry == null) return null;
            Field f = entry.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (int[]) f.get(entry);
        }

        /**
         * Package-visible so the free purchase can reach the points array; create is passed
         * straight to sculkEntry.
         */
        static int[] sculkPoints(class_3222 p, boolean create) throws ReflectiveOperationException {
            return sculkArray(sculkEntry(p, create), "points");
        }

        private static int[] sculkLevels(class_3222 p) throws ReflectiveOperationException {
            return sculkArray(sculkEntry(p, false), "levels");
        }

        /**
         * Marks the bank as changed and then calls the mod's sync for the player; every direct
         * write into the Sculk arrays is followed by this call.
         */
        static void sculkSaved(class_3222 p) throws ReflectiveOperationException {
            ((class_18) sculkBank(p)).method_80();
            Class.forName("dev.prince.grimwake.SculkSummonStats").getMethod("sync", class_3222.class).invoke(null, p);
        }

        /** Re-applies the stats to every live summon, so changed levels take effect at once. */
        private static void sculkApply(class_3222 p) throws ReflectiveOperationException {
            // Items in the live collection that are not mobs of the expected type are skipped. A
            // result that is not iterable applies to no summon at all.
            Object live = Class.forName("dev.prince.grimwake.SummonCompanionStorage")
                    .getMethod("live", class_3222.class).invoke(null, p);
            Method apply = Class.forName("dev.prince.grimwake.SculkSummonStats")
                    .getMethod("apply", class_1308.class, class_3222.class);
            if (live instanceof Iterable<?> it) for (Object m : it) if (m instanceof class_1308 mob) apply.invoke(null, mob, p);
        }

        private static Object forgeStore(class_3222 p) throws ReflectiveOperationException {
            return Class.forName("dev.prince.grimwake.blacksmith.BlacksmithState")
                    .getMethod("get", MinecraftServer.class).invoke(null, p.method_5682());
        }

        /**
         * Reads the players map by UUID in the same way as hollowBank, returning null when the
         * player has no record.
         */
        private static Object forgeRecord(class_3222 p) throws ReflectiveOperationException {
            Object store = forgeStore(p);
            Object players = store.getClass().getField("players").get(store);
            return players instanceof Map<?, ?> m ? m.get(p.method_5667()) : null;
        }

        private static void forgeDirty(class_3222 p) throws ReflectiveOperationException {
            ((class_18) forgeStore(p)).method_80();
        }

        /**
         * Lets pool mark a mod's store as changed through a lambda that may throw reflective
         * errors, which a plain Runnable could not do.
         */
        interface Dirty { void run() throws ReflectiveOperationException; }
    }

    // === The scoreboard pass ============================================

    /** Records the real values on first sight and raises the held ones. */
    static void refresh(class_3222 p, BetaState st, boolean javaHolds) {
        // The snapshot comes from st.saved(...). st is marked changed only when the snapshot
        // itself changed, not when a score was merely raised.
        class_2487 snap = st.saved(p.method_5667());
        class_2995 sb = p.method_5682().method_3845();
        String who = p.method_5820();
        boolean dirty = false;
        for (Flag f : FLAGS) {
            class_266 o = sb.method_1165(f.obj);
            if (o == null || !sb.method_1183(who, o)) continue;
            class_267 score = sb.method_1180(who, o);
            int v = score.method_1126();
            String k = "f:" + f.obj;
            // A flag already at or above its target on first sight is left alone: nothing is
            // recorded, no HELD tag is added, and it is checked again on the next refresh.
            if (!snap.method_10545(k)) {
                if (v >= f.target) continue;
                class_2487 e = new class_2487();
                e.method_10569("v", v);
                snap.method_10566(k, e);
                dirty = true;
            }
            // Once a flag is recorded, its score is raised back to the target on every refresh, so
            // a counter at 1 becomes 3 and stays there while held.
            if (v < f.target) score.method_1128(f.target);
            if (!p.method_5752().contains(HELD + f.obj)) p.method_5780(HELD + f.obj);
        }
        for (Pool pl : POOLS) {
            class_266 o = sb.method_1165(pl.obj);
            if (o == null || !sb.method_1183(who, o)) continue;
            class_267 score = sb.method_1180(who, o);
            int v = score.method_1126();
            String k = "p:" + pl.obj;
            // Uses the same arithmetic as JavaHolds.pool: a real value of 40 with top 99 is
            // recorded and held at 99, and any gain above 99 moves into e before the score is
            // pinned again.
            if (!snap.method_10545(k)) {
                class_2487 e = new class_2487();
                e.method_10569("v", v);
                e.method_10569("e", 0);
                e.method_10569("h", Math.max(v, pl.top));
                snap.method_10566(k, e);
                dirty = true;
            }
            class_2487 e = snap.method_10562(k);
            int h = e.method_10550("h");
            if (v > h) {
                e.method_10569("e", e.method_10550("e") + (v - h));
                dirty = true;
            }
            if (v != h) score.method_1128(h);
        }
        for (Rank r : RANKS) {
            String k = "r:" + r.obj;
            // Ranks are only recorded here, once each; this method never changes their score. An
            // existing entry keeps the value from before the pass.
            if (snap.method_10545(k)) continue;
            class_266 o = sb.method_1165(r.obj);
            if (o == null || !sb.method_1183(who, o)) continue;
            class_2487 e = new class_2487();
            e.method_10569("v", sb.method_1180(who, o).method_1126());
            snap.method_10566(k, e);
            dirty = true;
        }
        // javaHolds lets the caller skip the reflective part entirely.
        if (javaHolds) dirty |= JavaHolds.refresh(p, snap);
        if (dirty) st.method_80();
    }

    /** On suspension: the real values are written back and the beta ones remembered. */
    static void suspend(class_3222 p, BetaState st) {
        // Does nothing when the player has no snapshot or is already marked suspended, so a second
        // suspend cannot overwrite the beta values remembered by the first.
        class_2487 snap = st.saved.get(p.method_5667());
        if (snap == null || snap.method_10577("s")) return;
        // With keepBeta true, writeBack stores each rank's beta value as b before restoring the
        // real one. It removes the flag and pool entries but keeps the rank entries.
        writeBack(p, snap, true);
        snap.method_10556("s", true);
        st.method_80();
    }

    /** Puts back the beta rank values remembered at suspension. */
    static void resume(class_3222 p, BetaState st) {
        class_2487 snap = st.saved.get(p.method_5667());
        // Only a suspended player is resumed. Each rank's b value is written back, and its sync
        // command is queued only when the score actually changed.
        if (snap == null || !snap.method_10577("s")) return;
        class_2995 sb = p.method_5682().method_3845();
        String who = p.method_5820();
        Set<String> syncs = new LinkedHashSet<>();
        for (Rank r : RANKS) {
            String k = "r:" + r.obj;
            if (!snap.method_10545(k)) continue;
            class_2487 e = snap.method_10562(k);
            if (!e.method_10545("b")) continue;
            class_266 o = sb.method_1165(r.obj);
            if (o != null && sb.method_1183(who, o)) {
                class_267 score = sb.method_1180(who, o);
                int b = e.method_10550("b");
                if (score.method_1126() != b) {
                    score.method_1128(b);
                    if (r.sync != null) syncs.add(r.sync);
                }
            }
            // b is removed even when the objective is gone, so the next suspension records it
            // again.
            e.method_10551("b");
        }
        JavaHolds.resume(p, snap);
        run(p, syncs);
        // Clearing s after the writes lets suspend run again later.
        snap.method_10551("s");
        st.method_80();
    }

    /** Writes every real value back, clears the flag tags and forgets the player.
     *  @return how many flags were kept because they were earned or exceeded during the pass */
    static int restore(class_3222 p, BetaState st) {
        // Without a snapshot there is nothing to write back, but the tags are still cleared so no
        // HELD or EARNED tag outlives the pass.
        class_2487 snap = st.saved.get(p.method_5667());
        if (snap == null) {
            clearEarned(p);
            return 0;
        }
        // With keepBeta false, no beta copies are made, and st.forget then drops the whole
        // snapshot.
        int kept = writeBack(p, snap, false);
        clearEarned(p);
        st.forget(p.method_5667());
        return kept;
    }

    private static void clearEarned(class_3222 p) {
        for (Flag f : FLAGS) {
            p.method_5738(EARNED + f.obj);
            p.method_5738(HELD + f.obj);
        }
    }

    /**
     * Shared by suspend and restore; returns how many flags end above their recorded real value.
     */
    private static int writeBack(class_3222 p, class_2487 snap, boolean keepBeta) {
        class_2995 sb = p.method_5682().method_3845();
        String who = p.method_5820();
        int kept = 0;
        Set<String> syncs = new LinkedHashSet<>();
        for (Flag f : FLAGS) {
            String k = "f:" + f.obj;
            // Read before any tag is removed, because the write-back value of a status flag
            // depends on it.
            boolean earned = p.method_5752().contains(EARNED + f.obj);
            p.method_5738(HELD + f.obj);
            // A flag that was never recorded was never held, so its score is left as it is and
            // only its tags are removed.
            if (!snap.method_10545(k)) {
                if (earned) p.method_5738(EARNED + f.obj);
                continue;
            }
            class_266 o = sb.method_1165(f.obj);
            if (o != null && sb.method_1183(who, o)) {
                class_267 score = sb.method_1180(who, o);
                int real = snap.method_10562(k).method_10550("v");
                int cur = score.method_1126();
                // Counter example with target 3: real 1 and a current 5 give 1 + 2 = 3, and it
                // counts as kept. A status flag with real 0 goes to 1 if earned, counted as kept,
                // and to 0 otherwise.
                int to = f.counter ? real + Math.max(0, cur - f.target)
                        : earned ? Math.max(real, f.target) : real;
                if (!f.counter && earned && real < f.target) kept++;
                if (f.counter && cur > f.target) kept++;
                score.method_1128(to);
            }
            p.method_5738(EARNED + f.obj);
            snap.method_10551(k);
        }
        for (Pool pl : POOLS) {
            String k = "p:" + pl.obj;
            if (!snap.method_10545(k)) continue;
            class_266 o = sb.method_1165(pl.obj);
            if (o != null && sb.method_1183(who, o)) {
                class_267 score = sb.method_1180(who, o);
                class_2487 e = snap.method_10562(k);
                int cur = score.method_1126();
                int h = e.method_10550("h");
                // Same formula as JavaHolds.poolBack. The entry is removed even when the objective
                // is gone.
                score.method_1128(e.method_10550("v") + e.method_10550("e") + Math.max(0, cur - h));
            }
            snap.method_10551(k);
        }
        for (Rank r : RANKS) {
            String k = "r:" + r.obj;
            if (!snap.method_10545(k)) continue;
            class_2487 e = snap.method_10562(k);
            class_266 o = sb.method_1165(r.obj);
            if (o != null && sb.method_1183(who, o)) {
                class_267 score = sb.method_1180(who, o);
                int cur = score.method_1126(), real = e.method_10550("v");
                // only the first suspension records the beta value
                if (keepBeta && !e.method_10545("b")) e.method_10569("b", cur);
                // The rank entry stays in the snapshot, so the real value recorded before the pass
                // is used again on a later suspension or on restore.
                if (cur != real) {
                    score.method_1128(real);
                    if (r.sync != null) syncs.add(r.sync);
                }
            }
        }
        // The Java holds are written back before the queued sync commands run.
        JavaHolds.writeBack(p, snap, keepBeta);
        run(p, syncs);
        return kept;
    }

    /**
     * Runs each distinct command once, in the order it was first queued, from a source derived
     * from the player's own command source. A failing command is logged and the rest still run.
     */
    private static void run(class_3222 p, Set<String> commands) {
        if (commands.isEmpty()) return;
        class_2168 source = p.method_5671().method_9206(4).method_9217();
        for (String c : commands) {
            try {
                p.method_5682().method_3734().method_44252(source, c);
            } catch (RuntimeException e) {
                BetaTester.LOG.warn("beta tester: '{}' failed for {}", c, p.method_5820(), e);
            }
        }
    }

    /** Marks a flag as earned for real while the pass is on. */
    static void earned(class_3222 p, String obj) {
        // Tags only names that appear in FLAGS, and only while the pass is on for the player; any
        // other name is ignored.
        if (!BetaTester.on(p)) return;
        for (Flag f : FLAGS) {
            if (f.obj.equals(obj)) {
                p.method_5780(EARNED + obj);
                return;
            }
        }
    }

    /** The score a held flag will have once it is written back. */
    static int realScore(class_3222 p, String obj, int current) {
        // Mirrors the writeBack formula so callers can see the real value before the pass ends. A
        // counter with target 3, real 1 and current 4 gives 2; a status flag gives its target if
        // earned and its recorded value otherwise. Unheld or unknown flags return current.
        if (!BetaTester.on(p)) return current;
        BetaState st = BetaState.get(p.method_5682());
        class_2487 snap = st.saved.get(p.method_5667());
        if (snap == null) return current;
        for (Flag f : FLAGS) {
            if (f.obj.equals(obj)) {
                String k = "f:" + obj;
                if (!snap.method_10545(k)) return current;
                int real = snap.method_10562(k).method_10550("v");
                return f.counter ? real + Math.max(0, current - f.target)
                        : p.method_5752().contains(EARNED + obj) ? Math.max(real, f.target) : real;
            }
        }
        return current;
    }

    // === The Sculk free purchase ===========================================

    private static final Map<UUID, int[]> SCULK_FREE = new HashMap<>();

    /** Makes one Sculk purchase free by lifting the points of {@code kind} to at least 1;
     *  {@link #sculkFreeEnd} puts the old value back. */
    static void sculkFreeBegin(class_3222 p, int kind) {
        // kind indexes the three-slot points array, so only 0 to 2 are accepted. The purchase is
        // made free only when the pass is on and SculkDoorways.eligible allows it.
        if (!BetaTester.on(p) || kind < 0 || kind > 2) return;
        try {
            Class<?> hub = Class.forName("dev.prince.grimwake.SculkDoorways");
            if (!(boolean) hub.getMethod("eligible", class_3222.class).invoke(null, p)) return;
            int[] pts = JavaHolds.sculkPoints(p, true);
            if (pts == null) return;
            // The old value is stored before the lift so sculkFreeEnd can put back exactly what
            // was there. A value of 0 becomes 1 for the purchase and returns to 0; a value of 3 is
            // left as it is and is set back to 3 afterwards.
            SCULK_FREE.put(p.method_5667(), new int[]{kind, pts[kind]});
            if (pts[kind] < 1) pts[kind] = 1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BetaTester.LOG.debug("beta tester: Sculk free purchase skipped", e);
        }
    }

    static void sculkFreeEnd(class_3222 p) {
        // The saved pair is removed first, so a second end call does nothing.
        int[] s = SCULK_FREE.remove(p.method_5667());
        if (s == null) return;
        try {
            int[] pts = JavaHolds.sculkPoints(p, false);
            if (pts == null) return;
            // Overwrites whatever the purchase left in that slot, then saves and syncs.
            pts[s[0]] = s[1];
            JavaHolds.sculkSaved(p);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BetaTester.LOG.warn("beta tester: could not put the Sculk creature points back", e);
        }
    }

    /**
     * Drops a pending free purchase for that player without putting any points back.
     */
    static void forget(UUID id) {
        SCULK_FREE.remove(id);
    }

    /**
     * Drops every pending free purchase at once, again without restoring any points.
     */
    static void clear() {
        SCULK_FREE.clear();
    }

}
