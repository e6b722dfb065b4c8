/*
 * Tracks a four-step quest for each player as flags in NBT held by CthulhuStore, and awards steps
 * from kill events registered by init and from presence checks in scan. Each change to a step goes
 * through afterChange, which recomputes DONE from satisfied (earned, or not offered by the loaded
 * content), then grants advancements and sets a modifier on the aquamirae depths_resilience
 * attribute. pass runs the same upkeep regularly, and SYNCED limits advancement syncing to once
 * per join, respawn or reset. Every write to the quest NBT is followed by dirty(p).
 */
package dev.prince.grimwake.cthulhu.aquamirae;

import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.cthulhu.CthulhuStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_161;
import net.minecraft.class_1661;
import net.minecraft.class_167;
import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AquamiraeQuest {
    private AquamiraeQuest() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/CthulhuAquamirae");

    /**
     * Quest NBT keys for completion and the cooldown.
     */
    public static final String DONE = "aq_done";
    /**
     * In this class the cooldown flag is only ever removed, by reset.
     */
    public static final String COOLDOWN = "aq_cd";

    /**
     * Modifier id and amount added to Depth's Resilience once the quest is done.
     */
    public static final UUID BONUS_ID = UUID.fromString("c7a11d00-0000-4000-8000-0000000a9a02");
    /**
     * setBonus applies this amount under BONUS_ID only while DONE is set and the origin is active,
     * and applies 0.0 otherwise.
     */
    public static final double BONUS = 1.5;

    /**
     * Looked up in the attribute registry on each use; when it is absent, setBonus does nothing
     * and resilience returns -1.0.
     */
    public static final class_2960 RESILIENCE = new class_2960("aquamirae", "depths_resilience");

    /**
     * The Aquamirae biomes, mobs and items the steps look for.
     */
    static final class_6862<class_1959> BAY_TAG =
            class_6862.method_40092(class_7924.field_41236,
                    new class_2960("aquamirae", "ice_maze"));
    /**
     * inBay also compares the biome key against these ids, so a biome counts when either the tag
     * or this list matches.
     */
    static final List<class_2960> BAY_BIOMES =
            List.of(new class_2960("aquamirae", "ice_maze"), new class_2960("aquamirae", "eerie_bay"));
    /**
     * Killing any one of these awards FANGS, and the step is available if at least one is
     * registered.
     */
    static final List<class_2960> FANG_MOBS =
            List.of(new class_2960("aquamirae", "anglerfish"), new class_2960("aquamirae", "spinefish"));
    /**
     * Any one of these in any inventory slot awards HORN.
     */
    static final List<class_2960> HORN_ITEMS =
            List.of(new class_2960("aquamirae", "shell_horn"), new class_2960("aquamirae", "frozen_key"));
    /**
     * A kill of this type counts only when the killed entity lacks the gw.cth.cornelia tag.
     */
    static final class_2960 CAPTAIN = new class_2960("aquamirae", "captain_cornelia");

    /**
     * One step of the quest: a flag, the advancement that shows it, and a title.
     */
    public record Step(String id, String flag, String titleKey, String title) {
        /**
         * For example, BAY maps to cthulhu:aquamirae/eerie_bay; sync grants this id and reset
         * revokes it.
         */
        public class_2960 advancement() {
            return new class_2960("cthulhu", "aquamirae/" + id);
        }

        public class_2561 titleText() {
            // Built from titleKey and title; lines() renders it with getString.
            return class_2561.method_48321(titleKey, title);
        }
    }

    public static final Step BAY = new Step("eerie_bay", "aq_bay",
            "cthulhu.aquamirae.quest.eerie_bay.title", "Something Under the Ice");
    public static final Step FANGS = new Step("fangs", "aq_fang",
            "cthulhu.aquamirae.quest.fangs.title", "Teeth of the Cold");
    public static final Step HORN = new Step("horn", "aq_horn",
            "cthulhu.aquamirae.quest.horn.title", "The Captain's Call");
    public static final Step CAPTAIN_STEP = new Step("captain", "aq_captain",
            "cthulhu.aquamirae.quest.captain.title", "Captain Below");

    /**
     * This order sets the order of lines(), and count is compared against STEPS.size(), which is
     * 4.
     */
    public static final List<Step> STEPS =
            List.of(BAY, FANGS, HORN, CAPTAIN_STEP);

    /**
     * The quest's root advancement.
     */
    public static final class_2960 ROOT = new class_2960("cthulhu", "aquamirae/root");

    /**
     * Players whose advancements have been synced since they joined or respawned.
     */
    private static final Set<UUID> SYNCED = new HashSet<>();

    /**
     * Each call registers a new set of listeners.
     */
    static void init() {
        // Kill steps: the fang mobs and the captain.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY
                .register((ServerEntityCombatEvents.AfterKilledOtherEntity) (world, killer, killed) -> {
                    // Only a player killer of this origin gets past this check, and award checks
                    // the origin again.
                    if (!(killer instanceof class_3222 p)
                            || !CthulhuOrigin.active(p)) return;
                    // The registry id of the killed entity's type is compared against FANG_MOBS
                    // and CAPTAIN.
                    class_2960 id = class_7923.field_41177.method_10221(killed.method_5864());
                    // The branches exclude each other, so one kill awards at most one step.
                    if (FANG_MOBS.contains(id)) {
                        award(p, FANGS);
                    } else if (CAPTAIN.equals(id) && !killed.method_5752().contains("gw.cth.cornelia")) {
                        // A captain tagged as the allied one does not count.
                        award(p, CAPTAIN_STEP);
                    }
                });
        // Forget the sync state on join, disconnect and respawn so the next pass syncs again.
        ServerPlayConnectionEvents.JOIN.register((ServerPlayConnectionEvents.Join) (h, s, srv) ->
                SYNCED.remove(h.field_14140.method_5667()));
        // Removing the id on disconnect also keeps SYNCED from holding players who have left.
        ServerPlayConnectionEvents.DISCONNECT.register((ServerPlayConnectionEvents.Disconnect) (h, srv) ->
                SYNCED.remove(h.field_14140.method_5667()));
        // The id of the new player object n is removed, so the next pass syncs again.
        ServerPlayerEvents.AFTER_RESPAWN.register((ServerPlayerEvents.AfterRespawn) (o, n, a) ->
                SYNCED.remove(n.method_5667()));
    }

    /**
     * Quest NBT.
     */
    static class_2487 q(class_3222 p) {
        // Returns the compound in the store's quest field for this player; callers write into it
        // and then call dirty(p).
        return CthulhuStore.get(p.method_5682()).p(p).quest;
    }

    static void dirty(class_3222 p) {
        // Called after every write to the quest NBT in this class.
        CthulhuStore.get(p.method_5682()).method_80();
    }

    public static Step step(String id) {
        // Linear search by id; an unknown id returns null, which award(String) turns into false.
        for (Step s : STEPS) if (s.id().equals(id)) return s;
        return null;
    }

    public static boolean has(class_3222 p, Step step) {
        // Reads only the step's own flag and ignores availability, unlike satisfied.
        return q(p).method_10577(step.flag());
    }

    /**
     * A step counts when it was earned or when this game cannot offer it at all.
     */
    public static boolean satisfied(class_3222 p, Step step) {
        // Example: if CAPTAIN is not a registered entity, CAPTAIN_STEP is satisfied with no flag,
        // so count can reach 4 with only three flags set.
        return has(p, step) || !available(p.method_5682(), step);
    }

    public static int count(class_3222 p) {
        int n = 0;
        // Counts satisfied steps, so steps the game cannot offer still count toward the total.
        for (Step s : STEPS) if (satisfied(p, s)) n++;
        return n;
    }

    public static boolean done(class_3222 p) {
        // The stored flag, which only changes when afterChange or reset runs.
        return q(p).method_10577(DONE);
    }

    /**
     * Whether the loaded content has what the step needs; false if the lookup fails.
     */
    public static boolean available(MinecraftServer srv, Step step) {
        // Any runtime failure or linkage error makes the step unavailable, and so satisfied by
        // default.
        try {
            if (step == BAY) {
                class_2378<class_1959> reg = srv.method_30611().method_30530(class_7924.field_41236);
                for (class_2960 id : BAY_BIOMES) if (reg.method_10250(id)) return true;
                // Falls back to the tag: available only when the tag resolves and holds at least
                // one entry; a missing tag gives false.
                return reg.method_40266(BAY_TAG).map(l -> l.method_40247() > 0).orElse(false);
            }
            if (step == FANGS) return anyEntity(FANG_MOBS);
            if (step == HORN) {
                for (class_2960 id : HORN_ITEMS) if (class_7923.field_41178.method_10250(id)) return true;
                return false;
            }
            if (step == CAPTAIN_STEP) return class_7923.field_41177.method_10250(CAPTAIN);
            // A Step that is not one of the four constants is never available.
            return false;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Quest step {} lookup failed: {}", step.id(), e.toString());
            return false;
        }
    }

    private static boolean anyEntity(List<class_2960> ids) {
        for (class_2960 id : ids) if (class_7923.field_41177.method_10250(id)) return true;
        return false;
    }

    /**
     * Marks a step done and, if that was the last one, the quest. Returns false if it was already done.
     */
    public static boolean award(class_3222 p, Step step) {
        // Both gates must pass; otherwise nothing is written and false is returned.
        if (!CthulhuAquamirae.active() || !CthulhuOrigin.active(p)) return false;
        class_2487 q = q(p);
        // An already set flag returns false with no message, so repeated kills or scans send
        // nothing.
        if (q.method_10577(step.flag())) return false;
        q.method_10556(step.flag(), true);
        dirty(p);
        // count runs after the flag is set; for example the second satisfied step reads "(2/4)".
        p.method_7353(class_2561.method_48322("cthulhu.aquamirae.quest.step",
                "The Drowned Captain: %s (%s/%s)", step.titleText(), count(p), STEPS.size())
                .method_27692(class_124.field_1075), false);
        // Completion, advancements and the bonus are updated only after the flag is stored.
        afterChange(p);
        return true;
    }

    /**
     * Awards by id.
     */
    public static boolean award(class_3222 p, String stepId) {
        Step s = step(stepId);
        // False both for an unknown id and for a step that was already held.
        return s != null && award(p, s);
    }

    /**
     * Recomputes completion after a step change, then syncs the advancements and sets the bonus.
     */
    static void afterChange(class_3222 p) {
        // The previous DONE value decides which transition applies, if any.
        class_2487 q = q(p);
        boolean was = q.method_10577(DONE);
        boolean all = true;
        // Recomputed from scratch, so DONE can also turn off, for example when a flag is cleared
        // while its content is still loaded.
        for (Step s : STEPS) if (!satisfied(p, s)) all = false;
        if (all && !was) {
            q.method_10556(DONE, true);
            dirty(p);
            p.method_7353(class_2561.method_48321("cthulhu.aquamirae.quest.done",
                            "The Drowned Captain bows to the tide. Depth's Resilience rises to its height, and she will stand at your side in your dome: /eldritch cornelia.")
                    .method_27692(class_124.field_1075), false);
        } else if (!all && was) {
            // A step is no longer satisfied, so the quest is no longer done.
            q.method_10556(DONE, false);
            // No message is sent when completion is lost.
            dirty(p);
        }
        // sync grants before the bonus is set, and the bonus reads DONE after any change above.
        sync(p);
        setBonus(p, q.method_10577(DONE) && CthulhuOrigin.active(p) ? BONUS : 0.0);
    }

    /**
     * Regular pass: optionally scans, then keeps the bonus and the advancements in step.
     */
    static void pass(class_3222 p, boolean scan) {
        // Players of another origin keep no bonus and get no scan or sync.
        if (!CthulhuOrigin.active(p)) {
            setBonus(p, 0.0);           // not this origin: no bonus
            return;
        }
        if (scan) {
            scan(p);
            // Covers completion reached without an award, such as the last missing steps becoming
            // unavailable, since no award would call afterChange.
            if (!done(p) && count(p) == STEPS.size()) afterChange(p);
        }
        // Applied on every pass; setBonus returns early when the modifier already matches.
        setBonus(p, done(p) ? BONUS : 0.0);
        // Set.add is true only on first insertion, so sync runs once until join, disconnect,
        // respawn or reset removes the id.
        if (SYNCED.add(p.method_5667())) sync(p);
    }

    /**
     * The presence steps: being in the bay and carrying a horn item.
     */
    public static void scan(class_3222 p) {
        // The same gates as award, checked here before any biome or inventory lookup.
        if (!CthulhuAquamirae.active() || !CthulhuOrigin.active(p)) return;
        try {
            // The has checks skip the lookups once a step is earned.
            if (!has(p, BAY) && inBay(p)) award(p, BAY);
            if (!has(p, HORN) && holdsHorn(p)) award(p, HORN);
        } catch (RuntimeException | LinkageError e) {
            // A failure is logged and the pass carries on; no step is awarded by the failed
            // lookup.
            LOG.warn("Quest scan failed: {}", e.toString());
        }
    }

    static boolean inBay(class_3222 p) {
        class_6880<class_1959> biome = p.method_51469().method_23753(p.method_24515());
        // The tag is checked first; the key list covers biomes that are not in the tag.
        if (biome.method_40220(BAY_TAG)) return true;
        Optional<class_5321<class_1959>> key = biome.method_40230();
        // A biome holder with no key cannot match the list.
        return key.isPresent() && BAY_BIOMES.contains(key.get().method_29177());
    }

    static boolean holdsHorn(class_3222 p) {
        class_1661 inv = p.method_31548();
        // Visits every slot index the inventory reports and skips empty stacks.
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (!s.method_7960()
                    && HORN_ITEMS.contains(class_7923.field_41178.method_10221(s.method_7909())))
                return true;
        }
        return false;
    }

    /**
     * Sets the Depth's Resilience bonus, or clears it with a value of zero. Idempotent.
     */
    public static void setBonus(class_3222 p, double value) {
        // Example: old 1.5 and value 1.5 returns early; old 1.5 and value 0 removes it and adds
        // nothing; no old and value 1.5 adds one modifier.
        Optional<class_1320> attr = class_7923.field_41190.method_17966(RESILIENCE);
        if (attr.isEmpty()) return;         // Aquamirae absent: Resilience does not exist
        class_1324 inst = p.method_5996(attr.get());
        if (inst == null) return;
        class_1322 old = inst.method_6199(BONUS_ID);
        // A tolerance of 1e-9 is used to compare the doubles.
        if (old != null && Math.abs(old.method_6186() - value) < 1e-9) return;
        // Removed before a new one is added, so two modifiers with the same id are never added
        // here.
        if (old != null) inst.method_6200(BONUS_ID);
        // Zero means clear, so a modifier with amount 0 is never added.
        if (Math.abs(value) > 1e-9) {
            inst.method_26835(new class_1322(BONUS_ID, "Eldritch quest", value,
                    class_1322.class_1323.field_6328));
        }
    }

    public static double resilience(class_3222 p) {
        Optional<class_1320> attr = class_7923.field_41190.method_17966(RESILIENCE);
        // -1.0 marks a missing attribute; lines() prints it as n/a.
        if (attr.isEmpty()) return -1.0;
        class_1324 inst = p.method_5996(attr.get());
        return inst == null ? -1.0 : inst.method_6194();
    }

    public static int bonusModifiers(class_3222 p) {
        Optional<class_1320> attr = class_7923.field_41190.method_17966(RESILIENCE);
        if (attr.isEmpty()) return 0;
        class_1324 inst = p.method_5996(attr.get());
        // Returns 0 when the attribute or the player's instance is missing.
        if (inst == null) return 0;
        int n = 0;
        for (class_1322 m : inst.method_6195()) {
            // Counts every modifier whose id equals BONUS_ID.
            if (BONUS_ID.equals(m.method_6189())) n++;
        }
        return n;
    }

    /**
     * Grants the root and the advancements of the steps held. Never revokes.
     */
    static void sync(class_3222 p) {
        // ROOT is always granted to players of this origin, but step advancements only for set
        // flags, so unavailable steps get none.
        if (!CthulhuOrigin.active(p)) return;    // only for players of this origin
        grant(p, ROOT);
        for (Step s : STEPS) if (has(p, s)) grant(p, s.advancement());
    }

    static void grant(class_3222 p, class_2960 adv) {
        try {
            class_161 a = p.method_5682().method_3851().method_12896(adv);
            // An advancement id the server does not know is skipped quietly.
            if (a == null) return;
            class_2985 t = p.method_14236();
            class_167 prog = t.method_12882(a);
            // Already complete: nothing to grant.
            if (prog.method_740()) return;
            // Award every criterion not yet obtained.
            List<String> left = new ArrayList<>();
            // The criteria are copied before granting, so the loop never runs over a collection
            // while grants change the progress.
            for (String c : prog.method_731()) left.add(c);
            for (String c : left) t.method_12878(a, c);
        } catch (RuntimeException | LinkageError e) {
            // A failure affects only this advancement; sync goes on with the rest.
            LOG.warn("Could not grant {}: {}", adv, e.toString());
        }
    }

    static void revoke(class_3222 p, class_2960 adv) {
        try {
            class_161 a = p.method_5682().method_3851().method_12896(adv);
            if (a == null) return;
            class_2985 t = p.method_14236();
            class_167 prog = t.method_12882(a);
            List<String> got = new ArrayList<>();
            // Obtained criteria are copied first for the same reason as in grant.
            for (String c : prog.method_734()) got.add(c);
            for (String c : got) t.method_12883(a, c);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Could not revoke {}: {}", adv, e.toString());
        }
    }

    /**
     * Marks every step done, then recomputes completion.
     */
    public static void unlockAll(class_3222 p) {
        class_2487 q = q(p);
        // Sets every flag without award's gates or step messages; afterChange still gives the
        // bonus only to players of this origin.
        for (Step s : STEPS) q.method_10556(s.flag(), true);
        dirty(p);
        afterChange(p);
    }

    /**
     * Clears every step, the completion and cooldown flags, the advancements and the bonus, and dismisses the
     * player's captain ally.
     */
    public static void reset(class_3222 p) {
        class_2487 q = q(p);
        for (Step s : STEPS) {
            q.method_10551(s.flag());
            // Each step's flag and advancement are cleared together.
            revoke(p, s.advancement());
        }
        q.method_10551(DONE);
        q.method_10551(COOLDOWN);
        // ROOT is revoked here, but the sync at the end grants it again to players of this origin.
        revoke(p, ROOT);
        dirty(p);
        // The reason string is passed on to CorneliaAlly.dismissOf.
        CorneliaAlly.dismissOf(p.method_5667(), "the quest was reset");
        setBonus(p, 0.0);
        // Removing the id first keeps the next pass syncing as well; with every flag cleared, that
        // sync grants only ROOT.
        SYNCED.remove(p.method_5667());
        sync(p);
    }

    /**
     * One line per step, then where the bonus stands.
     */
    public static List<String> lines(class_3222 p) {
        List<String> out = new ArrayList<>();
        for (Step s : STEPS) {
            boolean in = satisfied(p, s);
            // Example: an unregistered captain gives "[x] Captain Below (not in this game)".
            out.add((in ? "[x] " : "[ ] ") + s.titleText().getString()
                    + (in && !has(p, s) ? " (not in this game)" : ""));
        }
        // Example: a resilience of 0.5 prints "Depth's Resilience 0.5 of 2.0", and a missing
        // attribute prints n/a.
        out.add(done(p)
                ? "Depth's Resilience at its height; the Drowned Captain is yours."
                : "Depth's Resilience " + (resilience(p) < 0
                ? "n/a" : String.format(Locale.ROOT, "%.1f", resilience(p))) + " of 2.0");
        return out;
    }
}
