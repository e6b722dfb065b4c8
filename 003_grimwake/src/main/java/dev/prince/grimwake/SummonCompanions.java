/*
 * Binds tagged mobs to an online owner, steers them, and picks their combat targets. A mob is
 * bound when its family tags and scoreboard ids match exactly one active player; its state lives
 * in a Bond held on the mob. tick retries binding every 20 ticks until it succeeds, then installs
 * a Drive goal once. After that it refreshes the mob's selected target from recent owner and self
 * combat events each tick. Drive reads the persisted per-owner follow or roam flag from Modes to
 * path, teleport or wander. onInitialize registers the command tree and a packet receiver that
 * opens the summon menu.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.mixin.SummonPhantomAccessor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1496;
import net.minecraft.class_1593;
import net.minecraft.class_1657;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2680;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_4140;
import net.minecraft.class_5354;
import net.minecraft.class_7260;
import net.minecraft.server.MinecraftServer;

/**
 * Grimwake companion summons.
 *
 * The movement half is {@link Drive}, installed through the mixin-provided
 * {@link Carrier}. This class is the controller:
 *
 * - ownership, adoption through the family scoreboard identity, and the
 *   command surface;
 * - one follow/roam mode per owner and family, persisted, shared by all their companions;
 * - one combat selection per companion — the owner's own target, then whatever
 *   struck the owner, then whatever struck the companion itself.
 *
 * Command: /grimwake_summons toggle | follow | roam | menu | recall | store | restore
 * | catalyst | dormant, plus operator-level subcommands.
 */
public final class SummonCompanions implements ModInitializer {

    // ------------------------------------------------------------------ memory

    /** Mixin-provided access to a mob's bond and goal installation. */
    public interface Carrier {
        /**
         * Every method here reads and writes the returned Bond in place, so state carries across
         * ticks only when each call returns the same object for a given mob.
         */
        Bond grimwake$bond();
        /**
         * Called from tick at most once per mob, guarded by Bond.installed; read resets that flag,
         * so a mob loaded from saved data gets the goal installed again.
         */
        void grimwake$install(class_1352 drive);
    }

    /**
     * Per-mob companion state. save writes only owner and family, and only when an owner is set.
     * Every other field is rebuilt at runtime, so target, anchor and path state never survive a
     * reload.
     */
    public static final class Bond {
        public UUID owner;
        public String family = "";
        /**
         * Current combat pick. tick clears it whenever allowed rejects it, and select and tick
         * overwrite it.
         */
        public class_1309 selected;
        public boolean installed;
        public boolean following;      // the mode the anchor was taken for
        public boolean pursuing;
        /**
         * The three stamps hold the last seen owner-hurt, owner-attack and self-hurt times; a pick
         * is reconsidered only when the live value differs, so each event is acted on once.
         */
        public int hurtStamp;
        public int attackStamp;
        public int selfStamp;
        public int repath;             // counts down; repath when it hits zero
        /**
         * Ticks spent without progress while following; it grows by 10 per repath pass in which
         * the mob moved less than 0.2 blocks.
         */
        public int stuck;
        /**
         * World time before which no rescue teleport is tried; it is advanced by 100 even when the
         * teleport fails.
         */
        public long rescueAfter;
        public class_243 last;     // progress marker
        public class_243 anchor;   // where the mode began
        public class_243 pathGoal; // where the current path aims
        /**
         * Speed of the last requested path; a change of speed forces a new path even when the goal
         * has not moved.
         */
        public double pathSpeed;

        /**
         * An unbound mob saves an empty compound, which read turns back into a null owner.
         */
        public class_2487 save() {
            class_2487 n = new class_2487();
            if (owner != null) {
                n.method_25927("owner", owner);
                n.method_10582("family", family);
            }
            return n;
        }

        public void read(class_2487 n) {
            // The containsUuid check keeps a compound without an owner from throwing; owner simply
            // becomes null.
            owner = n.method_25928("owner") ? n.method_25926("owner") : null;
            family = n.method_10558("family");
            // Transient state is dropped on load so the mob re-anchors and re-selects from
            // scratch.
            selected = null;
            installed = false;
            anchor = null;
        }
    }

    /** The owner's single standing order. */
    public static final class Modes extends class_18 {
        private final Map<String, Boolean> modes = new HashMap<>();

        /**
         * getOrCreate loads with read when saved data exists, otherwise builds an empty Modes; the
         * instance is shared across all worlds because it always comes from the overworld.
         */
        public static Modes get(MinecraftServer server) {
            return server.method_30002().method_17983()
                    .method_17924(Modes::read, Modes::new, "grimwake_summon_modes");
        }

        /**
         * Every key in the compound is read back as a boolean, mirroring how method_75 writes each
         * entry.
         */
        public static Modes read(class_2487 n) {
            Modes m = new Modes();
            for (String k : n.method_10541()) m.modes.put(k, n.method_10577(k));
            return m;
        }

        @Override
        public class_2487 method_75(class_2487 n) {
            modes.forEach(n::method_10556);
            return n;
        }

        /** Mode is keyed by player + family — one party-level order. */
        private String key(class_3222 p) {
            // Produces keys such as "<uuid>/sculk"; if a player's family changes, the new key has
            // no entry yet, so close reports the default.
            return p.method_5667() + "/" + family(p);
        }

        public boolean close(class_3222 p) {
            // Players with no stored order default to true, meaning follow.
            return modes.getOrDefault(key(p), true);
        }
        public void set(class_3222 p, boolean close) {
            modes.put(key(p), close);
            // Marks the state dirty so the changed order is written with the next save.
            method_80();
        }
    }

    // ------------------------------------------------------------------ family

    /** The family this player may command, or empty. */
    public static String family(class_3222 p) {
        // Maps the player's stored origin to a family. Two origin ids give "creation", one gives
        // "court", and SculkGate decides "sculk"; anything else yields the empty family, which
        // makes active false.
        String o = CharacterStore.get(p.method_5682()).player(p.method_5667()).origin;
        if (o.equals("frankenstein:reanimator") || o.equals("frankenstein:reanimator_initiate")) {
            return "creation";
        }
        if (o.equals("royal_origins:beelzebub")) return "court";
        if (SculkGate.origin(o)) return "sculk";
        return "";
    }

    /**
     * Null, removed, dead or spectating players are rejected before CharacterStore is touched.
     */
    public static boolean active(class_3222 p) {
        if (p == null || p.method_31481() || !p.method_5805() || p.method_7325()) return false;
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        return c.confirmed && !c.paused && !family(p).isEmpty()
            && !Capacity.originDisabled(p);
    }

    // ------------------------------------------------------------------ mode (api)

    /** Flips the owner's follow/roam mode. */
    public static int toggle(class_3222 p) {
        // Inverts the stored order and delegates to mode, so the result is 1 on success or 0 when
        // the player is not active.
        if (!active(p)) return 0;
        Modes m = Modes.get(p.method_5682());
        return mode(p, !m.close(p));
    }

    /**
     * Writes the new order, mirrors it into the family's scoreboard objectives, and messages the
     * owner. Scores are written only if those objectives exist, since score(entity, id, value)
     * skips missing ones.
     */
    public static int mode(class_3222 p, boolean close) {
        if (!active(p)) return 0;
        Modes.get(p.method_5682()).set(p, close);
        if (family(p).equals("creation")) {
            // Mirror the mode into the creation follow scores.
            score(p, "fr.follow", close ? 1 : 0);
            score(p, "fr.followset", 1);
        }
        // The sculk solo flag is set while the party roams.
        if (family(p).equals("sculk")) score(p, "ss.solo", close ? 0 : 1);
        // Clears the sitting flag on every live tameable companion so a sitting pet starts obeying
        // the new order.
        for (class_1308 a : SummonCompanionStorage.live(p)) {
            if (a instanceof class_1321 t) t.method_24346(false);
        }
        p.method_7353(class_2561.method_43470("Summons: "
            + (close ? "CLOSE PROXIMITY — follow and defend you."
                     : "ROAM — wander here and still defend you.")), false);
        return 1;
    }

    /**
     * Returns null, not 0, when the objective is missing or the entity has no score, so callers
     * can tell an unset id from a zero one.
     */
    private static Integer score(class_1297 a, String id) {
        class_269 sb = a.method_37908().method_8428();
        class_266 o = sb.method_1165(id);
        return (o == null || !sb.method_1183(a.method_5820(), o)) ? null
            : sb.method_1180(a.method_5820(), o).method_1126();
    }

    /**
     * A missing objective makes this a silent no-op.
     */
    private static void score(class_1297 a, String id, int value) {
        class_269 sb = a.method_37908().method_8428();
        class_266 o = sb.method_1165(id);
        if (o != null) sb.method_1180(a.method_5820(), o).method_1128(value);
    }

    /** Family implied by the command tags a mob carries. */
    private static String taggedFamily(class_1308 mob) {
        // The checks run creation, then court, then sculk, so a mob carrying tags of several
        // families is counted as the first match. A mob with fr.dying, ro.retired or any sculk
        // stored or retired tag yields "" and counts as unmanaged.
        Set<String> t = mob.method_5752();
        if (t.contains("fr.pet") && !t.contains("fr.dying")) return "creation";
        if (t.contains("ro.pet") && t.contains("ro.demoncourt") && !t.contains("ro.retired")) return "court";
        if ((t.contains("sculk.bonded") || t.contains("sculk.hound")
                || t.contains("ss.leech") || t.contains("ss.phantom"))
            && !t.contains("sculk.hretired") && !t.contains("sculk.hstored")
            && !t.contains("sculk.stored")) return "sculk";
        return "";
    }

    // ------------------------------------------------------------------ adoption

    /**
     * Bind a companion to the online player it belongs to through its family's
     * scoreboard identity (fr.id/ro.id/sculk.pid + generation). A companion
     * that is already bound is only tracked again.
     */
    public static boolean adopt(class_1308 mob) {
        // Only server-side mobs carrying the Carrier interface can be bound.
        if (!(mob.method_37908() instanceof class_3218 world)
            || !(mob instanceof Carrier carrier)) return false;
        Bond b = carrier.grimwake$bond();
        String fam = taggedFamily(mob);
        if (fam.isEmpty()) return false;
        // An already bound mob whose tags now name a different family is refused but not unbound.
        if (b.owner != null) {
            if (!b.family.equals(fam)) return false;
            SummonCompanionStorage.get(world.method_8503()).track(mob);
            return true;
        }
        // For example, a court mob reads its owner id from ro.owner and compares it with each
        // player's ro.id.
        String own = fam.equals("creation") ? "fr.owner"
            : fam.equals("court") ? "ro.owner" : "sculk.owner";
        String pid = fam.equals("creation") ? "fr.id"
            : fam.equals("court") ? "ro.id" : "sculk.pid";
        // Identity: a player's scoreboard id AND the mob's recorded owner id
        // must agree, and the generation must match. A single matching player
        // wins; if TWO online players share the id, adopt NOBODY — binding to
        // either blindly could hand the entourage to the wrong player.
        Integer ownerId = score(mob, own);
        // A missing, zero or negative owner score means the mob has no recorded owner.
        if (ownerId == null || ownerId <= 0) return false;
        class_3222 match = null;
        // Scans every online player; candidates must be active, share the family, carry the same
        // id and pass the generation check.
        for (class_3222 c : world.method_8503().method_3760().method_14571()) {
            if (!active(c) || !family(c).equals(fam)
                    || !ownerId.equals(score(c, pid))) continue;
            if (!generation(mob, c, fam)) continue;
            if (match != null) return false; // ambiguous — refuse to bind
            match = c;
        }
        if (match == null) return false;
        b.owner = match.method_5667();
        b.family = fam;
        // For tameable mobs the owner's UUID is also stored and the tamed flag set, so the vanilla
        // tame logic sees the same owner.
        mob.method_5971();
        mob.method_5977(false);
        mob.method_5875(false);
        if (mob instanceof class_1321 tame) {
            tame.method_6174(match.method_5667());
            tame.method_6173(true);
            tame.method_24346(false);
        }
        SummonCompanionStorage.get(world.method_8503()).track(mob);
        return true;
    }

    /**
     * Checks that the mob belongs to the owner's current generation. Creation and court compare
     * fr.gen or ro.gen, and both scores must exist. A sculk hound's sculk.hslot picks the owner
     * objective: slot 2 compares sculk.hgen with sculk.hg2. Phantoms and leeches compare ss.lgen,
     * and other sculk mobs always pass.
     */
    private static boolean generation(class_1308 mob, class_3222 owner, String fam) {
        if (!fam.equals("sculk")) {
            String gen = fam.equals("creation") ? "fr.gen" : "ro.gen";
            Integer m = score(mob, gen);
            Integer o = score(owner, gen);
            return m != null && m.equals(o);
        }
        if (mob.method_5752().contains("sculk.hound")) {
            Integer slot = score(mob, "sculk.hslot");
            Integer gen = score(mob, "sculk.hgen");
            return slot != null && gen != null
                && gen.equals(score(owner, "sculk.hg" + slot));
        }
        if (mob.method_5752().contains("ss.phantom")
                || mob.method_5752().contains("ss.leech")) {
            Integer m = score(mob, "ss.lgen");
            return m != null && m.equals(score(owner, "ss.lgen"));
        }
        return true;
    }

    /** Owner only while that player is active in a matching family and generation. */
    public static class_3222 owner(class_1308 mob) {
        // Resolved on every call instead of cached, so the owner is lost the moment they log off,
        // go inactive, change family or fall out of generation.
        if (!(mob instanceof Carrier carrier) || carrier.grimwake$bond().owner == null
            || mob.method_5682() == null) return null;
        Bond b = carrier.grimwake$bond();
        class_3222 player = mob.method_5682().method_3760()
            .method_14602(b.owner);
        return active(player) && family(player).equals(b.family)
            && !taggedFamily(mob).isEmpty() && generation(mob, player, b.family)
            ? player : null;
    }

    /**
     * Unlike owner, this needs only a stored owner and matching tags, not an online owner; Drive
     * and tick use it to decide whether the mob is theirs to handle.
     */
    public static boolean managed(class_1308 mob) {
        return mob instanceof Carrier carrier && carrier.grimwake$bond().owner != null
            && !taggedFamily(mob).isEmpty();
    }

    // ------------------------------------------------------------------ selection

    /** Whether a companion may target t for its owner; the owner's own
     * entourage is NEVER a valid combat target. */
    public static boolean allowed(class_1308 mob, class_1309 t) {
        // 32 * 32 compares squared distance, so targets beyond 32 blocks are rejected. Teammates
        // of the owner, dead or spectating entities and entities in another world are also
        // excluded.
        class_3222 p = owner(mob);
        if (p == null || t == null || t == mob || t == p || !t.method_5805() || t.method_7325()
            || t.method_37908() != mob.method_37908()
            || mob.method_5858(t) > 32 * 32 || p.method_5722(t)) return false;
        // Any bound companion is excluded, as are tameables or horses that have an owner UUID.
        if (t instanceof Carrier c && c.grimwake$bond().owner != null) return false;
        if (t instanceof class_1321 tt && tt.method_6139() != null) return false;
        if (t instanceof class_1496 h && h.method_6139() != null) return false;
        // Players are never targets for court summons. For the other families they are targets
        // only when PvP is on and the owner could damage that player.
        if (t instanceof class_1657 other
                && (family(p).equals("court") || !p.method_5682().method_3852()
                    || !p.method_7256(other))) return false;
        // Creation summons fight a player only on the owner's fr.target order,
        // and never a member of the owner's allies bank.
        if (family(p).equals("creation") && t instanceof class_1657) {
            // For example, an owner fr.target of 7 passes only a player whose fr.uid is 7; an
            // unset or non-positive order blocks every player.
            Integer order = score(p, "fr.target");
            Integer tid = score(t, "fr.uid");
            Integer oid = score(p, "fr.id");
            if (order == null || tid == null || order <= 0 || !order.equals(tid)) {
                return false;
            }
            if (oid != null) {
                // Looks up the compound "p" plus the owner's fr.id in the allies bank storage; for
                // example, owner id 7 reads "p7". Each UUID in its compound list "members" is then
                // refused.
                class_2487 allies = p.method_5682()
                    .method_22827().method_22546(new class_2960(
                        "frankenstein", "allies_bank")).method_10562("p" + oid);
                for (class_2520 el : allies.method_10554("members", 10)) {
                    class_2487 m = (class_2487) el;
                    if (m.method_25928("uuid") && m.method_25926("uuid").equals(t.method_5667())) {
                        return false;
                    }
                }
            }
        }
        // Companions of any family are never targets, whoever they belong to.
        Set<String> FRIENDLY = Set.of("fr.pet", "ro.pet", "ro.steed",
            "sculk.hound", "sculk.bonded", "ss.leech", "ss.phantom",
            "hx.familiar", "hx.contract");
        // The tag scan runs last, so a tagged companion of any family, even an unbound one, is
        // never allowed.
        for (String t2 : t.method_5752()) {
            if (FRIENDLY.contains(t2)) return false;
        }
        return true;
    }

    /**
     * adopt runs first so an unbound mob can be bound in the same call. A rejected target leaves
     * the previous selection untouched.
     */
    public static boolean select(class_1308 mob, class_1309 t) {
        adopt(mob);
        if (!allowed(mob, t)) return false;
        Bond b = ((class_1308 & Carrier) mob).grimwake$bond();
        b.selected = t;
        mob.method_5980(t);
        // class_7260 mobs also get the brain's attack-target memory set, because their target
        // comes from the brain.
        if (mob instanceof class_7260) {
            mob.method_18868().method_18878(class_4140.field_22355, t);
        }
        return true;
    }

    /**
     * A vetting hook. Clearing a target is always accepted, and unmanaged mobs are unaffected. A
     * managed mob accepts only the exact entity it has selected, so any other source of targeting
     * is refused.
     */
    public static boolean acceptTarget(class_1308 mob, class_1309 t) {
        return t == null || !managed(mob)
            || (allowed(mob, t) && ((Carrier) mob).grimwake$bond().selected == t);
    }

    // ------------------------------------------------------------------ pack

    /**
     * Sync this companion's selection with its family's focus marker, so the
     * whole entourage acts on one declared target.
     */
    public static int combat(class_1308 mob) {
        // Uses the same family-to-marker mapping as adopt, with sculk as the fallback; for
        // example, a court mob reads and writes ro.focus.
        if (!adopt(mob) && !managed(mob)) return 0;
        Bond b = ((class_1308 & Carrier) mob).grimwake$bond();
        String marker = b.family.equals("creation") ? "fr.focus"
            : b.family.equals("court") ? "ro.focus" : "ss.lfocus";
        // tick runs first so owner and self combat events update the selection before the shared
        // marker is consulted.
        tick(mob);
        if (b.selected == null) {
            class_1309 owner = null;
            // Take the first allowed entity within 32 blocks that already
            // carries the focus marker.
            for (class_1309 c : mob.method_37908().method_8390(
                    class_1309.class,
                    mob.method_5829().method_1014(32), e -> e.method_5752().contains(marker))) {
                if (allowed(mob, c)) { owner = c; break; }
            }
            if (owner != null) select(mob, owner);
        }
        // Move the marker: clear it within 40 blocks, then put it on the
        // current selection.
        for (class_1309 e : mob.method_37908().method_8390(
                class_1309.class,
                mob.method_5829().method_1014(40), k -> k.method_5752().contains(marker))) {
            e.method_5738(marker);
        }
        // allowed rejects a null selection, so a mob with no target only clears markers.
        if (allowed(mob, b.selected)) b.selected.method_5780(marker);
        return 1;
    }

    // ------------------------------------------------------------------ tick

    public static void tick(class_1308 mob) {
        // Runs only on the server.
        if (mob.method_37908().field_9236 || !(mob instanceof Carrier carrier)) return;
        Bond b = carrier.grimwake$bond();
        // An unbound mob retries adoption only on ticks whose age is a multiple of 20, so it scans
        // the player list about once a second rather than every tick.
        if (b.owner == null && (mob.field_6012 % 20 != 0 || !adopt(mob))) return;
        if (!managed(mob)) return; // foreign feral—never move or bind it
        // The Drive goal is installed exactly once per loaded mob.
        if (!b.installed) {
            carrier.grimwake$install(new Drive(mob));
            b.installed = true;
        }
        class_3222 p = owner(mob);
        // While the owner is unavailable or in another world, the mob's target and navigation are
        // cleared on every tick.
        if (p == null || p.method_37908() != mob.method_37908()) {
            b.selected = null;
            mob.method_5980(null);
            mob.method_5942().method_6340();
            return;
        }
        // Drop a selection the current rules no longer allow.
        if (!allowed(mob, b.selected)) b.selected = null;

        // The later checks overwrite the earlier ones. If all three stamps change in one tick, the
        // mob's own attacker wins over the owner's attacker, which wins over the owner's target.
        int hurt = p.method_6117();
        if (p.method_6083() != b.attackStamp) {
            b.attackStamp = p.method_6083();
            // The 100-tick window ignores stale events: with owner age 500 and attack stamp 430,
            // the gap of 70 is accepted, while a stamp of 390 is not.
            if (b.attackStamp > 0 && p.field_6012 - b.attackStamp <= 100
                    && allowed(mob, p.method_6052())) b.selected = p.method_6052();
        }
        if (hurt != b.hurtStamp) {
            b.hurtStamp = hurt;
            if (p.field_6012 - hurt <= 100 && allowed(mob, p.method_6065())) {
                b.selected = p.method_6065();
            }
        }
        if (mob.method_6117() != b.selfStamp) {
            b.selfStamp = mob.method_6117();
            if (b.selfStamp > 0 && mob.field_6012 - b.selfStamp <= 100
                    && allowed(mob, mob.method_6065())) b.selected = mob.method_6065();
        }
        // Re-asserted every tick, so outside target changes cannot persist while acceptTarget and
        // this line agree.
        mob.method_5980(b.selected);
        // Angerable mobs get their anger pointed at the selection, refreshed to 100 ticks on each
        // tick, or cleared when there is none.
        if (mob instanceof class_5354 anger) {
            anger.method_29513(b.selected == null ? null : b.selected.method_5667());
            anger.method_29514(b.selected == null ? 0 : 100);
        }
        // class_7260 mobs mirror the selection into the brain memory, forgetting it when there is
        // none.
        if (mob instanceof class_7260) {
            if (b.selected != null) mob.method_18868().method_18878(class_4140.field_22355, b.selected);
            else mob.method_18868().method_18875(class_4140.field_22355);
        }
    }

    // ------------------------------------------------------------------ roam

    /** The movement goal installed into every managed summon. */
    private static final class Drive extends class_1352 {
        final class_1308 mob;

        Drive(class_1308 mob) {
            this.mob = mob;
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        /**
         * Riding, carrying a passenger or being leashed all stop the goal.
         */
        @Override public boolean method_6264() {
            return SummonCompanions.managed(mob)
                && SummonCompanions.owner(mob) != null
                && mob.method_5968() == null && !mob.method_5765()
                && !mob.method_5782() && !mob.method_5934();
        }

        /**
         * Continues under the same conditions that let it start.
         */
        @Override public boolean method_6266() { return method_6264(); }

        /**
         * Ticked every game tick, so the repath counter counts real ticks.
         */
        @Override public boolean method_38846() { return true; }

        /**
         * Clears the path state so the next start plans a new path at once instead of waiting out
         * the countdown.
         */
        @Override public void method_6270() {
            mob.method_5942().method_6340();
            Bond b = ((class_1308 & Carrier) mob).grimwake$bond();
            b.pathGoal = null; b.pursuing = false; b.repath = 0;
        }

        /**
         * Looks up Modes each tick, so a mode change takes effect on the next tick without
         * reinstalling the goal.
         */
        @Override public void method_6268() {
            class_3222 p = SummonCompanions.owner(mob);
            if (p == null) return;
            Bond b = ((class_1308 & Carrier) mob).grimwake$bond();
            boolean close = Modes.get(p.method_5682()).close(p);
            // Re-anchor when the mode flips.
            if (b.anchor == null || b.following != close) {
                b.anchor = mob.method_19538();
                b.following = close;
                b.stuck = 0; b.pursuing = false; b.pathGoal = null; b.repath = 0;
                mob.method_5942().method_6340();
            }
            // In follow mode the mob faces its owner every tick, even between repath passes.
            if (close) mob.method_5988().method_6226(p, 10.0f, 40.0f);
            // Repath at most every 10 ticks.
            if (--b.repath > 0) return;
            b.repath = 10;
            if (close) {
                double d = mob.method_5858(p);
                // The keep distance grows with mob width: width 0.6 gives max(3.0, 2.1) = 3.0, and
                // width 2.0 gives 3.5.
                double keep = Math.max(3.0, 1.5 + mob.method_17681());
                // Close-up hysteresis: once inside, settle instead of jittering
                // in and out of range.
                if (d < keep * keep) {
                    if (b.pursuing) mob.method_5942().method_6340();
                    b.pursuing = false; b.pathGoal = null; b.last = null; b.stuck = 0;
                    return;
                }
                // Hysteresis band: with keep 3, the mob stops inside 3 blocks, holds still between
                // 3 and 5 unless it was already pursuing, and starts moving beyond 5.
                if (!b.pursuing && d < (keep + 2.0) * (keep + 2.0)) return;
                b.pursuing = true;
                // Track progress; standing still adds up stuck ticks.
                if (b.last != null && mob.method_19538().method_1025(b.last) < 0.04) b.stuck += 10;
                else b.stuck = 0;
                b.last = mob.method_19538();
                // Teleport next to the owner when more than 24 blocks away, or
                // stuck while more than 8 away, at most once every 100 ticks.
                if ((d > 24 * 24 || (b.stuck >= 100 && d > 8 * 8))
                    && mob.method_37908().method_8510() >= b.rescueAfter) {
                    b.rescueAfter = mob.method_37908().method_8510() + 100;
                    if (SummonCompanions.rescue(mob, p)) { b.stuck = 0; return; }
                }
                // A fixed spot on a ring around the owner, chosen by UUID;
                // repath only when it moves, the speed changes or the path ends.
                double angle = (mob.method_5667().hashCode() & 255) * Math.PI / 128.0;
                // The ring radius is at least 2.5, and a wider mob stands farther out.
                double ring = Math.max(2.5, 1.5 + mob.method_17681());
                class_243 goal = p.method_19538().method_1031(
                    Math.cos(angle) * ring, 0, Math.sin(angle) * ring);
                // class_1593 mobs are steered by flight toward a point 5 blocks above their ring
                // slot instead of by ground navigation.
                if (mob instanceof class_1593) {
                    SummonCompanions.flight(mob, goal.method_1031(0, 5, 0));
                } else {
                    // Beyond 12 blocks the path speed rises from 1.0 to 1.25.
                    double speed = d > 12 * 12 ? 1.25 : 1.0;
                    // A new path is planned only when navigation is idle, no goal is set, the slot
                    // moved more than 2 blocks (4 squared) or the speed changed.
                    if (mob.method_5942().method_6357() || b.pathGoal == null
                            || goal.method_1025(b.pathGoal) > 4
                            || speed != b.pathSpeed) {
                        boolean route = mob.method_5942().method_6337(
                            goal.field_1352, goal.field_1351, goal.field_1350, speed);
                        b.pathGoal = goal;
                        b.pathSpeed = speed;
                        // A failed path request waits 20 ticks instead of 10 before the next try.
                        if (!route) b.repath = 20; // back off before retrying
                    }
                }
            } else {
                // ROAM: wander near the anchor; targeting is left untouched here.
                if (!mob.method_5942().method_6357()) return;
                if (mob.method_6051().method_43048(6) != 0) return;
                // The offsets run from -12 to +12 on each axis around the anchor, not around the
                // mob.
                double tx = b.anchor.field_1352 + mob.method_6051().method_43048(25) - 12;
                double tz = b.anchor.field_1350 + mob.method_6051().method_43048(25) - 12;
                class_2338 column = class_2338.method_49637(tx, mob.method_23318(), tz);
                if (mob instanceof class_1593) {
                    // Flyers take a height 0 to 4 blocks above the anchor.
                    SummonCompanions.flight(mob, new class_243(
                        tx, b.anchor.field_1351 + mob.method_6051().method_43048(5), tz));
                    return;
                }
                // Take the first safe floor from two above to three below the
                // mob's own height.
                for (int dy = 2; dy >= -3; dy--) {
                    class_2338 at = column.method_10086(dy);
                    if (SummonCompanions.safe(mob, at)) {
                        mob.method_5942().method_6337(at.method_10263() + 0.5, at.method_10264(),
                            at.method_10260() + 0.5, 0.8);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only mobs with the phantom accessor are steered. Each step is at most 4 blocks, since more
     * than 16 squared is cut to a 4-block move along the normalized direction. If any check fails,
     * the previous flight anchor and target are left in place.
     */
    private static void flight(class_1308 pet, class_243 goal) {
        if (pet instanceof SummonPhantomAccessor p) {
            class_243 off = goal.method_1020(pet.method_19538());
            class_243 steer = off.method_1027() > 16
                ? pet.method_19538().method_1019(off.method_1029().method_1021(4)) : goal;
            // Steer at most 4 blocks per step, and only into a loaded, in-border,
            // empty spot with a clear line from the phantom.
            class_1937 w = pet.method_37908();
            // The mob's bounding box is shifted to the steer point so the border and collision
            // checks test where it would be.
            class_238 local = pet.method_5829().method_997(steer.method_1020(pet.method_19538()));
            if (w.method_22340(class_2338.method_49638(steer))
                && w.method_8621().method_11966(local)
                && w.method_8587(pet, local)
                && w.method_17742(new class_3959(pet.method_19538(), steer,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1347, pet))
                    .method_17783() == class_239.class_240.field_1333) {
                p.grimwake$flightAnchor(class_2338.method_49638(goal));
                p.grimwake$flightTarget(steer);
            }
        }
    }

    /**
     * Rejects unloaded or out-of-border positions, the lowest block above the world bottom, and
     * any spot where the mob's height would reach the world top.
     */
    public static boolean safe(class_1308 pet, class_2338 pos) {
        class_1937 w = pet.method_37908();
        if (!w.method_22340(pos) || !w.method_8621().method_11952(pos)
                || pos.method_10264() < w.method_31607() + 1
                || pos.method_10264() + pet.method_17682() >= w.method_31600()) {
            return false;
        }
        // The mob's box at the spot must be inside the border, free of
        // collisions and free of other live entities.
        class_243 center = new class_243(
            pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        // The mob's box is moved so its feet are at the block center of pos.
        class_238 entity = pet.method_5829()
            .method_997(center.method_1020(pet.method_19538()));
        if (!w.method_8621().method_11966(entity)
                || !w.method_8587(pet, entity)
                || !w.method_8333(pet, entity, e -> e.method_5805()
                    && !e.method_7325()).isEmpty()) return false;
        // Refuse spots touching a hazardous block.
        class_2338 lo = class_2338.method_49637(
            entity.field_1323 - 1, entity.field_1322 - 1, entity.field_1321 - 1);
        class_2338 hi = class_2338.method_49637(
            entity.field_1320 + 1, entity.field_1325 + 1, entity.field_1324 + 1);
        for (class_2338 p : class_2338.method_10097(lo, hi)) {
            if (!w.method_22340(p)) return false;
            class_2680 state = w.method_8320(p);
            if (state.method_27852(class_2246.field_10164)
                || state.method_27852(class_2246.field_10036)
                || state.method_27852(class_2246.field_22089)
                || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_10092)
                || state.method_27852(class_2246.field_17350)
                || state.method_27852(class_2246.field_23860)
                || state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_10606)) return false;
        }
        // Stand in a fluid-free spot on a solid upper face.
        return w.method_8316(pos).method_15769()
            && w.method_8320(pos.method_10074()).method_26206(w, pos.method_10074(),
                class_2350.field_11036);
    }

    /**
     * Teleports the companion next to its owner if a safe spot exists and reports whether it
     * moved.
     */
    public static boolean rescue(class_1308 pet, class_3222 p) {
        // Only within the owner's world, and never while riding, ridden or leashed.
        if (p.method_37908() != pet.method_37908() || pet.method_5765() || pet.method_5782()
                || pet.method_5934()) return false;
        // Rings of radius 3 to 5, eight directions each, from one block above
        // to two below the owner.
        for (int r = 3; r <= 5; r++) for (int step = 0; step < 8; step++) {
            double ang = Math.PI * step / 4.0;
            class_2338 around = p.method_24515().method_10069(
                (int) Math.round(Math.cos(ang) * r), 0, (int) Math.round(Math.sin(ang) * r));
            for (int dy = 1; dy >= -2; dy--) {
                class_2338 at = around.method_10086(dy);
                if (safe(pet, at)) {
                    // The mob keeps its yaw and pitch; velocity, fall distance and navigation are
                    // reset so it neither carries momentum nor takes fall damage from the jump.
                    pet.method_5808(
                        at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5,
                        pet.method_36454(), pet.method_36455());
                    pet.method_18799(class_243.field_1353);
                    pet.field_6017 = 0;
                    pet.method_5942().method_6340();
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ state + session

    @Override
    public void onInitialize() {
        SummonCompanionStorage.init();
        SculkCatalystProgression.init();
        ReanimatorHover.init();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("grimwake_summons")
                .then(class_2170.method_9247("toggle").executes(c ->
                    toggle(c.getSource().method_9207())))
                // Mode is ONE standing order for the whole party.
                .then(class_2170.method_9247("follow").executes(c ->
                    mode(c.getSource().method_9207(), true)))
                .then(class_2170.method_9247("roam").executes(c ->
                    mode(c.getSource().method_9207(), false)))
                .then(class_2170.method_9247("menu").executes(c ->
                    SummonCompanionMenu.open(c.getSource().method_9207())))
                .then(class_2170.method_9247("recall").executes(c -> {
                    // Recall requires an active player, while store and restore pass straight to
                    // the storage, which produces the reply text.
                    class_3222 p = c.getSource().method_9207();
                    if (!active(p)) return 0;
                    p.method_7353(class_2561.method_43470(
                        SummonCompanionStorage.recall(p)), false);
                    return 1;
                }))
                .then(class_2170.method_9247("store").executes(c -> {
                    class_3222 p = c.getSource().method_9207();
                    p.method_7353(class_2561.method_43470(SummonCompanionStorage
                        .get(p.method_5682()).store(p)), false);
                    return 1;
                }))
                .then(class_2170.method_9247("store_body").requires(s -> s.method_9259(2))
                    .executes(c -> {
                        // Must be run as a bound or adoptable mob at permission level 2; the
                        // owner's whole entourage is stored and the owner is messaged only when
                        // online.
                        class_1297 raw = c.getSource().method_9228();
                        if (!(raw instanceof class_1308 mob)
                                || !(adopt(mob) || managed(mob))) return 0;
                        class_3222 p = owner(mob);
                        if (p != null) p.method_7353(class_2561.method_43470(
                            SummonCompanionStorage.get(p.method_5682()).store(p)), false);
                        return 1;
                    }))
                .then(class_2170.method_9247("restore").executes(c -> {
                    class_3222 p = c.getSource().method_9207();
                    p.method_7353(class_2561.method_43470(SummonCompanionStorage
                        .get(p.method_5682()).restore(p)), false);
                    return 1;
                }))
                .then(class_2170.method_9247("catalyst").executes(c ->
                    SculkCatalystProgression.update(c.getSource().method_9207())))
                .then(class_2170.method_9247("body_available").requires(s -> s.method_9259(2))
                    .executes(c -> ReanimatorBodies.available(
                        c.getSource().method_9207()) ? 1 : 0))
                .then(class_2170.method_9247("body_switch").requires(s -> s.method_9259(2))
                    .executes(c -> ReanimatorBodies.switchBody(c.getSource().method_9207())))
                .then(class_2170.method_9247("body_prepare").requires(s -> s.method_9259(2))
                    .executes(c -> ReanimatorBodies.prepareBuild(c.getSource().method_9207())))
                .then(class_2170.method_9247("dormant").executes(c -> {
                    // Returns 1 only when the player is active, has stored companions and none
                    // alive in the world, so command logic can test it.
                    class_3222 p = c.getSource().method_9207();
                    return active(p) && SummonCompanionStorage.get(p.method_5682()).count(p) > 0
                        && SummonCompanionStorage.live(p).isEmpty() ? 1 : 0;
                }))
                .then(class_2170.method_9247("retain").requires(s -> s.method_9259(2))
                    .executes(c -> {
                        // Without an argument, retain uses the storage's default; the court child
                        // passes the family explicitly.
                        class_3222 p = c.getSource().method_9207();
                        return SummonCompanionStorage.get(p.method_5682()).retain(p) ? 1 : 0;
                    })
                    .then(class_2170.method_9247("court").executes(c -> {
                        class_3222 p = c.getSource().method_9207();
                        return SummonCompanionStorage.get(p.method_5682()).retain(p, "court") ? 1 : 0;
                    })))
                .then(class_2170.method_9247("combat").requires(s -> s.method_9259(2))
                    .executes(c -> {
                        // Runs the pack focus sync for the executing mob and returns its 1 or 0.
                        class_1297 raw = c.getSource().method_9228();
                        return raw instanceof class_1308 mob
                            ? combat(mob) : 0;
                    }))
                .then(class_2170.method_9247("bound").requires(s -> s.method_9259(2))
                    .executes(c -> {
                        class_1297 raw = c.getSource().method_9228();
                        return raw instanceof class_1308 mob
                            && (adopt(mob) || managed(mob)) ? 1 : 0;
                    }))
                .then(class_2170.method_9247("valid").requires(s -> s.method_9259(2))
                    .executes(c -> {
                        class_1297 raw = c.getSource().method_9228();
                        if (!(raw instanceof class_1308 mob)
                                || !(adopt(mob) || managed(mob))) return 0;
                        // Returns 1 when the stored owner is offline, and also when owner()
                        // resolves to that same player. It returns 0 when the owner is online but
                        // fails the active, family or generation checks.
                        class_3222 stored = mob.method_5682()
                            .method_3760().method_14602(((Carrier) mob).grimwake$bond().owner);
                        return stored == null || owner(mob) == stored ? 1 : 0;
                    }))
                .then(class_2170.method_9247("adopt").requires(s -> s.method_9259(2))
                    .executes(c -> {
                        class_1297 raw = c.getSource().method_9228();
                        return raw instanceof class_1308 mob && adopt(mob) ? 1 : 0;
                    }))
                .then(class_2170.method_9247("target").requires(s -> s.method_9259(2))
                    .then(class_2170.method_9244("target",
                        class_2186.method_9309()).executes(c -> {
                            // The executing entity must be a mob and the argument a living entity;
                            // select then applies adoption and every targeting rule.
                            class_1297 raw = c.getSource().method_9228();
                            if (!(raw instanceof class_1308 mob)) return 0;
                            class_1297 t =
                                class_2186.method_9313(c, "target");
                            return t instanceof class_1309 living && select(mob, living) ? 1 : 0;
                        })))));

        // The request carries no data; menu opening is moved onto the server thread with
        // server.execute, because the receiver is not called there.
        ServerPlayNetworking.registerGlobalReceiver(
            CHANNEL, (server, player, handler, buf, responder) -> {
                // The packet carries no payload; ignore any that does.
                if (buf.readableBytes() != 0) return;
                server.execute(() -> {
                    if (player.method_5805() && !player.method_7325()) {
                        SummonCompanionMenu.open(player);
                    }
                });
            });
    }

    /**
     * Channel id a client sends to ask the server to open the summon menu.
     */
    public static final class_2960 CHANNEL =
        new class_2960("grimwake_reborn", "summon_mode");
}
