/*
 * Holds each player's card run in one saved store: kill progress toward rewards, pending rewards,
 * earned cards (at most six), a hand of up to three offered cards, reroll timing, a phase anchor
 * and several flags. Run.credit turns every tenth counted kill into a reward while earned cards
 * plus pending rewards stay under the cap. read rebuilds runs from saved data and repairs
 * out-of-range values, and method_75 writes each run back with the same size limits.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestRunStore extends class_18 {
    public static final int CARD_CAP = 6, KILLS_PER_REWARD = 10;
    public static final int LAST_CARD = 55;
    public static final int FIRST_UNLUCKY = 48, LAST_UNLUCKY = 55;
    /**
     * Known ids are 0 to 55 and 100 to 109; ids 48 to 55 are the unlucky ones.
     */
    public static boolean known(int id) { return (id >= 0 && id <= LAST_CARD) || (id >= 100 && id <= 109); }
    public static boolean unlucky(int id) { return id >= FIRST_UNLUCKY && id <= LAST_UNLUCKY; }

    public static final class Run {
        public int kills, rewards, freeRerolls;
        public long rerollAfter;
        public boolean migrated, unluckyLast, unluckyFired;
        public final Set<Integer> spent = new HashSet<>();
        public boolean phaseAnchor;
        public String phaseDimension = "";
        public double phaseX, phaseY, phaseZ;
        public final List<Integer> earned = new ArrayList<>(), hand = new ArrayList<>();
        /**
         * Slots left under the cap of 6; an earned list longer than 6 still gives 0.
         */
        public int remaining() { return Math.max(0, CARD_CAP - earned.size()); }
        /**
         * freeRerolls is left unchanged, and migrated is set to true.
         */
        public void reset() {
            rewards = kills = 0; rerollAfter = 0L; earned.clear(); hand.clear(); spent.clear();
            phaseAnchor = false; phaseDimension = ""; migrated = true;
            unluckyFired = unluckyLast = false;
        }
        public boolean credit() {
            // No kill counts once pending rewards fill the free slots: with 4 earned there are 2
            // slots, and at 2 rewards kills stop rising. The tenth counted kill sets kills back to
            // 0 and adds one reward.
            if (remaining() == 0 || rewards >= remaining()) return false;
            ++kills;
            if (kills < KILLS_PER_REWARD) return false;
            kills = 0; rewards = Math.min(remaining(), rewards + 1); return true;
        }
    }

    public final Map<UUID, Run> players = new HashMap<>();
    /**
     * Looking up an unseen id creates and stores an empty Run.
     */
    public Run player(UUID id) { return players.computeIfAbsent(id, key -> new Run()); }

    public static HollowHarvestRunStore get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                HollowHarvestRunStore::read, HollowHarvestRunStore::new, "grimwake_hollow_harvest_run");
    }
    public static HollowHarvestRunStore read(class_2487 root) {
        HollowHarvestRunStore store = new HollowHarvestRunStore();
        class_2487 users = root.method_10562("players");
        // A key that is not a UUID throws, and that player is skipped entirely.
        for (String key : users.method_10541()) try {
            UUID id = UUID.fromString(key); class_2487 n = users.method_10562(key); Run run = new Run();
            // Kills are kept in 0 to 9, the range credit leaves them in.
            run.kills = Math.floorMod(Math.max(0, n.method_10550("kills")), KILLS_PER_REWARD);
            run.migrated = n.method_10577("migrated");
            run.rerollAfter = Math.max(0L, n.method_10537("rerollAfter"));
            run.freeRerolls = Math.max(0, Math.min(99, n.method_10550("freeRerolls")));
            // Only known, non-unlucky, unique ids up to the cap are kept. earned has to load
            // before rewards and hand, because both depend on it.
            for (int card : n.method_10561("earned")) if (known(card) && !unlucky(card) && !run.earned.contains(card)
                    && run.earned.size() < CARD_CAP) run.earned.add(card);
            // Only spent id 32 is kept, both here and when writing.
            for (int card : n.method_10561("spent")) if (card == 32) run.spent.add(card);
            run.phaseDimension = n.method_10558("phaseDimension");
            run.phaseX = n.method_10574("phaseX"); run.phaseY = n.method_10574("phaseY");
            run.phaseZ = n.method_10574("phaseZ");
            // The anchor stays off unless the flag was saved, the dimension is at most 128
            // characters, and the coordinates are finite and within bounds; the coordinates are
            // loaded even when it stays off.
            run.phaseAnchor = n.method_10577("phaseAnchor") && run.phaseDimension.length() <= 128
                    && Double.isFinite(run.phaseX) && Double.isFinite(run.phaseY) && Double.isFinite(run.phaseZ)
                    && Math.abs(run.phaseX) <= 30_000_000.0 && Math.abs(run.phaseZ) <= 30_000_000.0
                    && Math.abs(run.phaseY) <= 4_096.0;
            // Clamped to the slots left: 5 earned with 3 saved rewards gives 1.
            run.rewards = Math.max(0, Math.min(run.remaining(), n.method_10550("rewards")));
            // The hand takes up to three known ids that are neither earned nor repeated, and at
            // most one of them may be unlucky.
            for (int card : n.method_10561("hand")) if (known(card) && !run.earned.contains(card) && !run.hand.contains(card)
                    && run.hand.size() < 3 && (!unlucky(card) || run.hand.stream().noneMatch(HollowHarvestRunStore::unlucky))) run.hand.add(card);
            run.unluckyLast = n.method_10577("unluckyLast"); run.unluckyFired = n.method_10577("unluckyFired");
            // A hand survives only while a reward is pending and slots remain; a full run also
            // loses its kill progress.
            if (run.rewards == 0 || run.remaining() == 0) run.hand.clear();
            if (run.remaining() == 0) run.kills = 0;
            store.players.put(id, run);
        } catch (IllegalArgumentException ignored) { }
        return store;
    }
    @Override public class_2487 method_75(class_2487 root) {
        class_2487 users = new class_2487();
        players.forEach((id, run) -> { class_2487 n = new class_2487(); n.method_10569("kills", run.kills);
            n.method_10569("rewards", Math.min(run.remaining(), run.rewards)); n.method_10544("rerollAfter", run.rerollAfter);
            n.method_10569("freeRerolls", run.freeRerolls); n.method_10556("migrated", run.migrated);
            // These limits match read, so a run over the caps in memory is trimmed when it is
            // saved.
            n.method_10539("earned", run.earned.stream().limit(CARD_CAP).mapToInt(Integer::intValue).toArray());
            n.method_10539("hand", run.hand.stream().limit(3).mapToInt(Integer::intValue).toArray());
            n.method_10539("spent", run.spent.stream().filter(card -> card == 32).mapToInt(Integer::intValue).toArray());
            n.method_10556("phaseAnchor", run.phaseAnchor); n.method_10582("phaseDimension", run.phaseDimension);
            n.method_10549("phaseX", run.phaseX); n.method_10549("phaseY", run.phaseY); n.method_10549("phaseZ", run.phaseZ);
            n.method_10556("unluckyLast", run.unluckyLast); n.method_10556("unluckyFired", run.unluckyFired);
            users.method_10566(id.toString(), n); });
        root.method_10566("players", users); root.method_10569("version", 2); return root;
    }
}
