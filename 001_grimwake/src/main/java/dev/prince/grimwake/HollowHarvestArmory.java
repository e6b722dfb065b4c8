/*
 * Keeps six bound Hollow weapons per player, each with stored XP, a level derived from that XP,
 * and a recovery deadline, all held in one Store saved with the server. A player has at most one
 * weapon summoned at a time. summon rotates the Soul's seal UUID, and valid accepts a stack only
 * if its OWNER and TOKEN tags match the player and the current seal and it is the only such stack
 * in the inventory. Using a weapon runs activate, which picks targets with aim or nearby, deals
 * damage, applies fear and advances an in-memory combo chain; Cinder Bow instead fires tracked
 * arrows through BoundBow. initialize registers the items and the Fabric hooks that gate attacks,
 * damage and block breaking, turn kills into XP, and every 20 ticks purge expired shots and stray
 * bound stacks.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1743;
import net.minecraft.class_1744;
import net.minecraft.class_1753;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_1810;
import net.minecraft.class_1814;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_1834;
import net.minecraft.class_1838;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3468;
import net.minecraft.class_5575;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Six Hollow armaments, each with its own XP (up to 80), level (up to 5) and recovery clock. */
public final class HollowHarvestArmory {
    public static final int WEAPONS = 6;
    public static final int MAX_LEVEL = 5;
    public static final int MAX_XP = 80;
    /**
     * MAX_TARGETS times 512, which is 4096, caps the remembered set of credited victims both in
     * Store.read and in creditKill.
     */
    public static final int MAX_TARGETS = 8;
    /**
     * Caps the number of tracked Cinder arrows: BoundBow refuses to fire at this count, and
     * Store.read loads no more than this.
     */
    public static final int MAX_SHOTS = 256;
    /**
     * XP needed to leave each level, indexed by the current level. levelForXp walks this table, so
     * 8 XP gives level 2 and 80 XP gives level 5. Entry 0 is never compared.
     */
    public static final int[] LEVEL_XP = {0, 8, 24, 48, 80};
    /**
     * The position in this and the following arrays is the weapon index used everywhere; index 5
     * is the bow and is special-cased by that number throughout.
     */
    private static final String[] IDS = {
            "wraith_sabre", "gallows_cleaver", "reaping_scythe", "gravehook", "burial_spade", "cinder_bow"
    };
    private static final String[] NAMES = {
            "Wraith Sabre", "Gallows Cleaver", "Reaping Scythe", "Gravehook", "Burial Spade", "Cinder Bow"
    };
    private static final String[] ARTS = {
            "Wraith Cut: aimed fear slash and a brief speed burst.",
            "Gallows Sentence: a short forward cleave weakens foes.",
            "Reaper's Wake: a circular fear sweep.",
            "Gravehook: draw one visible hostile toward you.",
            "Burial Roots: bind nearby hostiles with heavy Slowness.",
            "Cinder Shot: charged arrows inflict Fear; normal arrows required."
    };
    /**
     * Base recovery in ticks per weapon index. cooldownTicks subtracts 10 per level above 1, at
     * most 40, with a floor of 60 ticks, or 8 for the bow.
     */
    private static final int[] RECOVERY = {120, 180, 200, 140, 180, 12};
    /**
     * NBT keys on a weapon stack: OWNER holds the player's UUID and TOKEN holds the Soul seal that
     * was current when the stack was bound.
     */
    private static final String OWNER = "HollowArmoryOwner";
    private static final String TOKEN = "HollowArmorySeal";
    /**
     * Entity tag that BoundBow puts on its arrows; damageWeapon and the ALLOW_DAMAGE hook look for
     * it.
     */
    private static final String ARROW = "hollow_harvest.armory_arrow";
    /**
     * Filled by initialize. Entries stay null until then, which is why index, Soul.read, summon
     * and bound either check for null or run only after setup.
     */
    private static final class_1792[] ITEMS = new class_1792[WEAPONS];
    private static boolean initialized;

    public record Choice(int index, class_1792 icon, String title, String detail) {}

    /**
     * Per-player armory state. Every array is indexed by weapon index.
     */
    public static final class Soul {
        public final int[] xp = new int[WEAPONS];
        /**
         * Absolute game time, in ticks, after which each art or the bow shot may be used again.
         */
        public final long[] ready = new long[WEAPONS];
        /**
         * Last copy of each weapon. bound restores it on the next summon, so that weapon's stack
         * data carries over between summons.
         */
        public final class_1799[] kept = {class_1799.field_8037, class_1799.field_8037, class_1799.field_8037,
                class_1799.field_8037, class_1799.field_8037, class_1799.field_8037};
        /**
         * -1 means no weapon is bound. read also forces -1 when no seal was saved.
         */
        public int summoned = -1;
        /**
         * Replaced on every summon; any stack carrying an older value fails valid and is removed
         * by the tick sweep.
         */
        public UUID seal;
        /**
         * summonAfter is the earliest next summon, set 40 ticks after each summon; passiveAfter
         * limits passive fear from melee to once every 10 ticks.
         */
        public long summonAfter;
        public long passiveAfter;

        /**
         * Writes every field. The kept stacks are written in index order so that read can match
         * entry i to ITEMS[i]. The seal is omitted while it is null.
         */
        public class_2487 nbt() {
            var n = new class_2487();
            n.method_10539("xp", xp);
            n.method_10564("ready", ready);
            n.method_10569("summoned", summoned);
            if (seal != null) n.method_25927("seal", seal);
            n.method_10544("summonAfter", summonAfter);
            n.method_10544("passiveAfter", passiveAfter);
            var list = new class_2499();
            for (var item : kept) list.add(item.method_7953(new class_2487()));
            n.method_10566("kept", list);
            return n;
        }

        /**
         * Rebuilds a Soul and clamps every value, so bad data cannot give out-of-range XP,
         * negative times or a bad summoned index; for example, a saved summoned value of 9 becomes
         * 5.
         */
        public static Soul read(class_2487 n) {
            var s = new Soul();
            var savedXp = n.method_10561("xp");
            var savedReady = n.method_10565("ready");
            for (int i = 0; i < WEAPONS; i++) {
                // If a saved array is shorter than WEAPONS, the remaining weapons stay at zero.
                if (i < savedXp.length) s.xp[i] = Math.max(0, Math.min(MAX_XP, savedXp[i]));
                if (i < savedReady.length) s.ready[i] = Math.max(0L, savedReady[i]);
            }
            s.summoned = n.method_10545("summoned") ? Math.max(-1, Math.min(WEAPONS - 1, n.method_10550("summoned"))) : -1;
            if (n.method_25928("seal")) s.seal = n.method_25926("seal");
            // A summoned weapon without a seal could never pass valid, so it is treated as no
            // weapon.
            if (s.seal == null) s.summoned = -1;
            s.summonAfter = Math.max(0L, n.method_10537("summonAfter"));
            s.passiveAfter = Math.max(0L, n.method_10537("passiveAfter"));
            // A kept entry is accepted only if it is exactly one of the matching armory item. This
            // check needs ITEMS to be filled, so loading before initialize leaves every kept slot
            // empty.
            var list = n.method_10554("kept", 10);
            for (int i = 0; i < Math.min(WEAPONS, list.size()); i++) {
                var stack = class_1799.method_7915(list.method_10602(i));
                if (ITEMS[i] != null && stack.method_31574(ITEMS[i]) && stack.method_7947() == 1) s.kept[i] = stack;
            }
            return s;
        }
    }

    /**
     * Persistent armory data for the whole server: a Soul per player UUID, live Cinder shots keyed
     * by arrow UUID, and the UUIDs of victims already credited with a kill.
     */
    public static final class Store extends class_18 {
        public final Map<UUID, Soul> players = new HashMap<>();
        public final Map<UUID, Shot> shots = new LinkedHashMap<>();
        /**
         * Insertion order lets creditKill evict the oldest credited victim first.
         */
        public final Set<UUID> kills = new LinkedHashSet<>();

        /**
         * Creates an empty Soul the first time a player is looked up. Callers that change a Soul
         * call method_80 on the Store afterwards.
         */
        public Soul player(UUID id) { return players.computeIfAbsent(id, k -> new Soul()); }

        /**
         * Always resolves through the method_30002 world under one fixed name, so all dimensions
         * share a single Store.
         */
        public static Store get(MinecraftServer server) {
            return server.method_30002().method_17983().method_17924(Store::read, Store::new, "grimwake_hollow_armory");
        }

        /**
         * A player entry whose key is not a valid UUID is skipped instead of failing the whole
         * load. Shots missing an id, owner or seal are dropped, and both lists are cut to their
         * caps.
         */
        public static Store read(class_2487 root) {
            Store s = new Store();
            var users = root.method_10562("players");
            for (var key : users.method_10541()) {
                try { s.players.put(UUID.fromString(key), Soul.read(users.method_10562(key))); }
                catch (IllegalArgumentException ignored) {}
            }
            var list = root.method_10554("shots", 10);
            for (int i = 0; i < Math.min(HollowHarvestArmory.MAX_SHOTS, list.size()); i++) {
                var n = list.method_10602(i);
                if (n.method_25928("id") && n.method_25928("owner") && n.method_25928("seal"))
                    s.shots.put(n.method_25926("id"), new Shot(n.method_25926("owner"), n.method_25926("seal"),
                            Math.max(0L, n.method_10537("until"))));
            }
            var deaths = root.method_10554("kills", 11);
            for (int i = 0; i < Math.min(HollowHarvestArmory.MAX_TARGETS * 512, deaths.size()); i++) {
                try { s.kills.add(class_2512.method_25930(deaths.method_10534(i))); }
                catch (IllegalArgumentException ignored) {}
            }
            return s;
        }

        /**
         * Writes all entries as they stand, plus a version of 1; the caps are applied only when
         * reading.
         */
        public class_2487 method_75(class_2487 root) {
            var users = new class_2487();
            players.forEach((id, soul) -> users.method_10566(id.toString(), soul.nbt()));
            root.method_10566("players", users);
            var list = new class_2499();
            shots.forEach((id, shot) -> list.add(shot.nbt(id)));
            root.method_10566("shots", list);
            var deaths = new class_2499();
            this.kills.forEach(id -> deaths.add(class_2512.method_25929(id)));
            root.method_10566("kills", deaths);
            root.method_10569("version", 1);
            return root;
        }
    }

    /**
     * Record of one Cinder arrow: who shot it, the seal at firing time and its expiry in game
     * time. A later summon rotates the seal, so older records stop passing damageWeapon.
     */
    public record Shot(UUID owner, UUID seal, long until) {
        class_2487 nbt(UUID id) {
            var n = new class_2487();
            n.method_25927("id", id); n.method_25927("owner", owner);
            n.method_25927("seal", seal); n.method_10544("until", until);
            return n;
        }
    }

    private HollowHarvestArmory() {}

    /**
     * An out-of-range index returns class_1802.field_8162 instead of throwing.
     */
    public static class_1792 weaponItem(int index) {
        return index >= 0 && index < WEAPONS ? ITEMS[index] : class_1802.field_8162;
    }
    public static String name(int index) { return index >= 0 && index < WEAPONS ? NAMES[index] : "Unknown armament"; }
    public static String description(int index) { return index >= 0 && index < WEAPONS ? ARTS[index] : "Unknown armament."; }
    /**
     * For example, 30 XP: level starts at 1, becomes 2 because 30 >= 8, becomes 3 because 30 >=
     * 24, and stops because 30 < 48. The loop never goes above MAX_LEVEL.
     */
    public static int levelForXp(int xp) { int level = 1; while (level < MAX_LEVEL && xp >= LEVEL_XP[level]) level++; return level; }
    public static int level(class_3222 p, int index) { return levelForXp(xp(p, index)); }
    public static int xp(class_3222 p, int index) { return index >= 0 && index < WEAPONS ? soul(p).xp[index] : 0; }
    /**
     * Shows XP against the threshold of the next level; for example, 30 XP reads "Level 3 / 5 | 30
     * / 48 XP". Recovery time is shown in seconds at 20 ticks each.
     */
    public static String status(class_3222 p, int index) {
        if (index < 0 || index >= WEAPONS) return "Unknown armament.";
        int xp = xp(p, index), level = levelForXp(xp);
        return "Level " + level + " / " + MAX_LEVEL + " | " + xp + " / " + (level == MAX_LEVEL ? MAX_XP : LEVEL_XP[level])
                + " XP | " + ARTS[index] + " " + (cooldownTicks(index, level) / 20D)
                + (index == 5 ? "s shot recovery." : "s art recovery.") + " No health or Dread fee.";
    }

    /**
     * Returns an unmodifiable list with one entry per weapon. Each icon is ITEMS[i], which is null
     * before initialize.
     */
    public static List<Choice> choices(class_3222 p) {
        var out = new ArrayList<Choice>();
        for (int i = 0; i < WEAPONS; i++) out.add(new Choice(i, ITEMS[i], NAMES[i], status(p, i)));
        return List.copyOf(out);
    }

    /**
     * Shared gate for valid, summon and arrow crediting. Every listed condition must hold,
     * including HollowHarvestOrigin.active and not HollowHarvestOrigin.borrowing.
     */
    public static boolean canUse(class_3222 p) {
        return p != null && p.method_5682() != null && p.method_5682().method_18854() && !p.method_31481()
                && HollowHarvestOrigin.active(p) && !p.method_7337() && !HollowHarvestOrigin.borrowing(p);
    }

    /**
     * Filters targets for arts, passive fear and damage gating. The enemy must be in the same
     * world and server, not removed, accepted by CombatArts, not an effigy or a protected target,
     * and not of an entity type whose id contains "dummy".
     */
    public static boolean eligibleEnemy(class_3222 p, class_1309 enemy, boolean dead) {
        if (enemy == null || enemy.method_37908() != p.method_37908() || enemy.method_5682() != p.method_5682()
                || enemy.method_31481() || !CombatArts.eligibleVictim(p, enemy, dead)
                || HollowHarvestOrigin.effigyOwner(enemy) != null
                || HollowHarvestOrigin.protectedTarget(p.method_5667(), p.method_5682(), enemy)
                || enemy.method_5864().method_40124().method_40230().map(k -> k.method_29177().toString()
                        .contains("dummy")).orElse(false)) return false;
        // An entity carrying any companion-style tag, meaning one ending in .pet or .familiar or
        // one of the exact tags listed, is never a valid target.
        return enemy.method_5752().stream().noneMatch(tag -> tag.endsWith(".pet") || tag.endsWith(".familiar")
                || tag.equals("hx.contract") || tag.equals("ro.steed") || tag.equals("sculk.bonded")
                || tag.equals("sculk.hound") || tag.equals("ss.leech") || tag.equals("ss.phantom"));
    }

    private static Soul soul(class_3222 p) { return Store.get(p.method_5682()).player(p.method_5667()); }
    /**
     * Every cooldown and expiry uses the method_30002 world's time, so stored deadlines can be
     * compared in any dimension.
     */
    private static long now(class_3222 p) { return p.method_5682().method_30002().method_8510(); }

    /**
     * Matches by item only, so an unbound copy of an armory item still reports an index; ownership
     * and seal are checked separately.
     */
    public static int index(class_1799 stack) {
        if (stack == null || stack.method_7960()) return -1;
        for (int i = 0; i < WEAPONS; i++) if (ITEMS[i] != null && stack.method_31574(ITEMS[i])) return i;
        return -1;
    }

    /**
     * Accepts a stack only when it is the currently summoned weapon, carries this player's UUID
     * under OWNER and the live seal under TOKEN, has a count of 1, and the player passes canUse.
     */
    public static boolean valid(class_3222 p, class_1799 stack) {
        int index = index(stack);
        if (index < 0 || stack.method_7947() != 1 || !canUse(p) || !stack.method_7985()) return false;
        var n = stack.method_7969();
        var s = soul(p);
        if (s.summoned != index || s.seal == null || !n.method_25928(OWNER) || !p.method_5667().equals(n.method_25926(OWNER))
                || !n.method_25928(TOKEN) || !s.seal.equals(n.method_25926(TOKEN))) return false;
        int count = 0;
        boolean present = false;
        // present uses reference equality, so the stack must be the very object held in the
        // inventory, not an equal copy of it.
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            var item = p.method_31548().method_5438(i);
            if (item == stack) present = true;
            if (owned(item, p.method_5667()) && item.method_7947() == 1 && item.method_7969().method_25928(TOKEN)
                    && s.seal.equals(item.method_7969().method_25926(TOKEN))) count++;
        }
        // Exactly one currently bound copy is counted; a copied stale token can therefore never double the armory.
        return present && count == 1;
    }

    /**
     * Reuses the kept copy if it is this weapon, otherwise makes a fresh stack. It then stamps the
     * owner, the current seal and Unbreakable. The HollowArmoryLevel and HollowArmoryXP keys are
     * removed, so level and XP are read only from the Soul. The seal must already be rotated
     * before this is called.
     */
    private static class_1799 bound(class_3222 p, int index, Soul s) {
        var held = s.kept[index].method_31574(ITEMS[index]) ? s.kept[index].method_7972() : new class_1799(ITEMS[index]);
        held.method_7939(1);
        var n = held.method_7948();
        n.method_25927(OWNER, p.method_5667()); n.method_25927(TOKEN, s.seal); n.method_10556("Unbreakable", true);
        n.method_10551("HollowArmoryLevel"); n.method_10551("HollowArmoryXP");
        return held;
    }

    /**
     * True for any armory stack tagged with this owner, whatever its seal; summon and the tick
     * sweep use it to find stacks to retire.
     */
    private static boolean owned(class_1799 stack, UUID id) {
        return index(stack) >= 0 && stack.method_7985() && stack.method_7969().method_25928(OWNER)
                && id.equals(stack.method_7969().method_25926(OWNER));
    }

    /** Stores the current armament and brings another. The seal allows at most one live weapon per player. */
    public static String summon(class_3222 p, int index) {
        // Every refusal returns before any state changes, so the current weapon and seal stay
        // untouched.
        if (!canUse(p)) return "The Hollow armory answers only an active survival Hollow in their own body.";
        if (index < 0 || index >= WEAPONS || ITEMS[index] == null) return "That armament is unavailable.";
        Soul s = soul(p);
        var combo = COMBOS.get(p.method_5667());
        // An art used within the last 60 ticks leaves a combo whose freeSummon flag lets one
        // summon skip the 40-tick settle time.
        boolean free = combo != null && combo.freeSummon() && now(p) <= combo.until();
        if (now(p) < s.summonAfter && !free) return "Let the armory seal settle for two seconds.";
        // The free flag is used up only when it was actually needed to get past summonAfter.
        if (free && now(p) < s.summonAfter) COMBOS.put(p.method_5667(), new Combo(combo.last(), combo.count(), combo.used(), combo.until(), false));
        // The destination is picked before old stacks are cleared. A slot holding an owned stack
        // counts as free because it is emptied below, before the new weapon lands there.
        int destination = -1;
        for (int i = 0; i < 36; i++) { // main inventory only; armor and off-hand are never chosen
            var stack = p.method_31548().method_5438(i);
            if (stack.method_7960() || owned(stack, p.method_5667())) { destination = i; break; }
        }
        if (destination < 0) return "Keep one inventory slot free. Your current armament is unchanged.";
        // valid already requires s.summoned to equal the stack's index, so this refuses only when
        // the requested weapon is itself the live one.
        for (int i = 0; i < p.method_31548().method_5439(); i++) if (valid(p, p.method_31548().method_5438(i)) && s.summoned == index)
            return NAMES[index] + " is already in your inventory. No duplicate was summoned.";
        // Keep a copy of the currently bound weapon so it comes back unchanged on its next summon.
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            // This must run before the seal is rotated, because valid compares against the current
            // seal; s.summoned is at least 0 here since valid passed.
            var carried = p.method_31548().method_5438(i);
            if (valid(p, carried)) s.kept[s.summoned] = carried.method_7972();
        }
        // The new seal invalidates every stack issued earlier and every Cinder shot already
        // recorded. The next summon is allowed 40 ticks later.
        s.seal = UUID.randomUUID(); s.summoned = index; s.summonAfter = now(p) + 40;
        for (int i = 0; i < p.method_31548().method_5439(); i++) if (owned(p.method_31548().method_5438(i), p.method_5667()))
            p.method_31548().method_5447(i, class_1799.field_8037); // retire every older armory seal before placing one new bound stack
        // kept is refreshed with the new stack, so summoning this weapon again without any changes
        // restores it as it is now.
        var weapon = bound(p, index, s); s.kept[index] = weapon.method_7972(); p.method_31548().method_5447(destination, weapon);
        p.method_31548().method_5431(); p.field_7512.method_7623(); Store.get(p.method_5682()).method_80();
        return NAMES[index] + " answers at level " + level(p, index) + ". Earlier weapon seals are retired; one armament is bound at a time.";
    }

    /**
     * For example, Sabre at level 3: the reduction is 2 × 10 = 20, so 120 − 20 = 100 ticks, which
     * shows as 5.0s. Bow at level 5: 12 − 40 is below the floor of 8, so the result is 8.
     */
    public static int cooldownTicks(int index, int level) {
        if (index < 0 || index >= WEAPONS) return 0;
        int high = index == 5 ? 8 : 60;
        int reduction = Math.max(0, Math.min(4, level - 1)) * 10;
        return Math.max(high, RECOVERY[index] - reduction);
    }

    /**
     * Shared method_7836 body for weapons 0 to 4. On the client it returns method_22428 without
     * acting; on the server it runs activate and sends the result to the player.
     */
    private static class_1271<class_1799> use(class_1937 world, class_1657 user, class_1268 hand) {
        var stack = user.method_5998(hand);
        if (world.method_8608()) return class_1271.method_22428(stack);
        if (!(user instanceof class_3222 p) || !valid(p, stack)) return class_1271.method_22431(stack);
        String message = activate(p, stack);
        p.method_7353(class_2561.method_43470(message).method_27694(s -> s.method_36139(0xE5B971)), true);
        return class_1271.method_22427(stack);
    }

    /** Runs the held weapon's art. Cinder Bow has no art; it fires when a charged shot is released. */
    public static String activate(class_3222 p, class_1799 stack) {
        if (!valid(p, stack)) return "This weapon needs its owner, an active Hollow origin and a live server seal.";
        // Runs only after the validity check, so only a real weapon use calls
        // HollowHarvestStillness.reset.
        HollowHarvestStillness.reset(p);
        int index = index(stack);
        if (index == 5) return "Charge Cinder Bow normally; release to fire a Fear arrow.";
        var s = soul(p);
        // Rounds the remaining time up; for example, 21 ticks left gives (21 + 19) / 20 = 2s.
        if (now(p) < s.ready[index]) return "That weapon art is recovering for "
                + (s.ready[index] - now(p) + 19) / 20 + "s.";
        int level = level(p, index);
        List<class_1309> enemies;
        // Sabre and Gravehook aim at one target within 5 or 12 blocks. The other weapons sweep
        // nearby targets, with a forward cone only for Cleaver and a 4.5 radius for Scythe.
        if (index == 0 || index == 3) {
            var target = aim(p, index == 3 ? 12 : 5);
            enemies = target == null ? List.<class_1309>of() : List.of(target);
        } else {
            enemies = nearby(p, index == 2 ? 4.5 : 3.5, index == 1);
        }
        // Recovery is set only once targets are found, so a use that reaches no one costs nothing.
        if (enemies.isEmpty()) return "No unprotected hostile is in this weapon art's reach.";
        s.ready[index] = now(p) + cooldownTicks(index, level);
        Store.get(p.method_5682()).method_80();
        // The combo link is taken once per activation, before any damage, and its bonus scales
        // damage and the Burial Roots duration by 1.5.
        var link = link(p, index); float strength = link.bonus() ? 1.5F : 1F;
        // While this entry exists, afterDamage skips passive fear and damageWeapon credits the
        // art's weapon. The finally block removes it even if a damage call throws.
        ART_HITS.put(p.method_5667(), index);
        try {
            for (var enemy : enemies) {
                // Burial Spade deals no damage; hit is forced true so its effect and fear still
                // apply. Cleaver at level 3 deals 8, or 12 with a combo bonus.
                boolean hit = index == 4 || enemy.method_5643(p.method_48923().method_48802(p),
                        (index == 1 ? 5 + level : (index == 2 ? 3 + level : 2 + level)) * strength);
                // Effects are applied only if the hit landed and the enemy is still alive after
                // it.
                if (hit && enemy.method_5805()) {
                    if (index == 3) {
                        // Gravehook pulls along the direction from the enemy to the player, only
                        // when they are more than 0.5 blocks apart (squared distance over 0.25).
                        // The vertical push is capped at 0.18.
                        var delta = p.method_19538().method_1020(enemy.method_19538());
                        if (delta.method_1027() > 0.25) {
                            enemy.method_5762(delta.method_1029().field_1352 * 0.45,
                                    Math.min(0.18, delta.method_1029().field_1351 * 0.45 + 0.1),
                                    delta.method_1029().field_1350 * 0.45);
                            enemy.field_6037 = true;
                        }
                    }
                    // The duration also scales with combo strength: level 2 gives 64 ticks, or 96
                    // with a bonus, at amplifier 3.
                    if (index == 4) enemy.method_37222(new class_1293(class_1294.field_5909,
                            (int) ((40 + level * 12) * strength), 3, false, true), p);
                    if (index == 1) enemy.method_37222(new class_1293(class_1294.field_5911, 50 + level * 10, 0, false, true), p);
                    // Fear lasts 40 + 20 × level ticks, so level 3 gives 100 ticks; the amplifier
                    // becomes 1 from level 4.
                    HollowHarvestFear.apply(p, enemy, 40 + level * 20, level >= 4 ? 1 : 0);
                }
            }
        } finally { ART_HITS.remove(p.method_5667()); }
        // Only Sabre applies class_1294.field_5904 to the user, for 20 + 5 × level ticks.
        if (index == 0) p.method_6092(new class_1293(class_1294.field_5904, 20 + level * 5, 0, false, false));
        p.method_51469().method_14199(class_2398.field_23114, p.method_23317(), p.method_23323(0.6),
                p.method_23321(), 12, 0.4, 0.25, 0.4, 0.02);
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_14706, class_3419.field_15248, 0.6F, 0.75F);
        if (link.finisher()) finisher(p);
        return NAMES[index] + " invokes " + ARTS[index] + " (level " + level + ")."
                + (link.finisher() ? " Harvest Combo!" : (link.bonus() ? " Combo +50%." : ""));
    }

    /** In-memory combo chain: distinct weapons used within the window link up; the third link is a finisher. */
    private record Link(boolean bonus, boolean finisher) {}
    /**
     * Fields: the last weapon index, the link count, a bitmask of weapon indexes already used in
     * the chain, the expiry, and whether a free summon is still available.
     */
    private record Combo(int last, int count, int used, long until, boolean freeSummon) {}
    /**
     * Kept in memory only; it is not part of Store, so chains are not saved.
     */
    private static final Map<UUID, Combo> COMBOS = new HashMap<>();
    public static final int COMBO_WINDOW = 60;
    /**
     * Holds the weapon index whose art is resolving, per player; an entry exists only inside
     * activate's try block.
     */
    private static final Map<UUID, Integer> ART_HITS = new HashMap<>();
    /**
     * For example, Gravehook (3) then Cleaver (1) within 60 ticks gives count 2 with a bonus. Any
     * third distinct weapon inside the window then returns a finisher.
     */
    private static Link link(class_3222 p, int index) {
        long now = now(p); var old = COMBOS.get(p.method_5667());
        int count = 1, used = 1 << index; boolean bonus = false;
        // The chain continues only within the window, with a weapon different from the last and
        // not yet used in the chain; otherwise a new chain starts at count 1.
        if (old != null && now <= old.until() && old.last() != index && (old.used() & (1 << index)) == 0) {
            count = old.count() + 1; used = old.used() | (1 << index);
            // A bonus is given on the third link, or for the Gravehook-then-Cleaver and
            // Cleaver-then-Scythe pairs.
            bonus = count >= 3 || (old.last() == 3 && index == 1) || (old.last() == 1 && index == 2);
        }
        // The third link ends the chain, so the next use starts a new one.
        if (count >= 3) { COMBOS.remove(p.method_5667()); return new Link(true, true); }
        COMBOS.put(p.method_5667(), new Combo(index, count, used, now + 60, true));
        // Expired entries are pruned only once more than 512 players are tracked.
        if (COMBOS.size() > 512) COMBOS.entrySet().removeIf(e -> e.getValue().until() < now);
        return new Link(bonus, false);
    }

    /**
     * Fears up to 8 enemies within 5 blocks for 80 ticks, then passes both a sound id and
     * class_3417.field_14858 to HollowHarvestKit.play.
     */
    private static void finisher(class_3222 p) {
        for (var enemy : HollowHarvestKit.enemies(p, p.method_51469(), p.method_19538(), 5, 8))
            HollowHarvestFear.apply(p, enemy, 80, 0);
        HollowHarvestKit.play(p.method_51469(), p.method_19538(), "simplyswords:dark_sword_spell",
                class_3417.field_14858, 0.9F, 0.9F);
    }

    /**
     * The inflated box gives a cube, and the squared-distance check trims it to a sphere. The cone
     * test keeps targets whose direction has a dot product with the look vector above 0.2. At most
     * 8 are returned.
     */
    private static List<class_1309> nearby(class_3222 p, double radius, boolean cone) {
        var out = new ArrayList<class_1309>();
        var look = p.method_5828(1);
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class), p.method_5829().method_1014(radius),
                e -> e instanceof class_1588 && eligibleEnemy(p, e, false) && p.method_5858(e) <= radius * radius
                        && (!cone || e.method_19538().method_1020(p.method_19538()).method_1029().method_1026(look) > 0.2)
                        && CombatArts.clearPath(p.method_51469(), p, p.method_33571(), e.method_5829().method_1005()),
                out, 8);
        return out;
    }

    /**
     * Collects up to 32 candidates in the player's box stretched along the look ray. It keeps the
     * one whose slightly inflated box the ray enters nearest, within range and with a clear path.
     */
    private static class_1309 aim(class_3222 p, double range) {
        var start = p.method_33571(); var end = start.method_1019(p.method_5828(1).method_1021(range));
        var candidates = new ArrayList<class_1309>();
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class), p.method_5829()
                        .method_18804(end.method_1020(start)).method_1014(1),
                e -> e instanceof class_1588 && eligibleEnemy(p, e, false), candidates, 32);
        class_1309 best = null; double bestDistance = range * range;
        for (var candidate : candidates) {
            var hit = candidate.method_5829().method_1014(0.15).method_992(start, end);
            if (hit.isPresent() && start.method_1025(hit.get()) < bestDistance
                    && CombatArts.clearPath(p.method_51469(), p, start, hit.get())) {
                best = candidate; bestDistance = start.method_1025(hit.get());
            }
        }
        return best;
    }

    /**
     * Returns the weapon index to credit for this damage, or -1.
     */
    private static int damageWeapon(class_3222 owner, class_1282 source) {
        // A tagged arrow counts as bow damage only if its record matches this owner and the live
        // seal, Cinder Bow is still summoned, the record has not expired, the arrow's owner is
        // this player, and canUse holds.
        if (source.method_5526() instanceof class_1665 arrow && arrow.method_5752().contains(ARROW)) {
            var record = Store.get(owner.method_5682()).shots.get(arrow.method_5667()); var s = soul(owner);
            return record != null && record.owner.equals(owner.method_5667()) && record.seal.equals(s.seal)
                    && s.summoned == 5 && record.until >= now(owner) && arrow.method_24921() == owner && canUse(owner) ? 5 : -1;
        }
        // Any other credited damage must come directly from the owner.
        if (source.method_5526() != owner) return -1;
        // During an art, the art's weapon is credited if it is the valid stack in either hand.
        var art = ART_HITS.get(owner.method_5667());
        if (art != null && ((valid(owner, owner.method_6047()) && index(owner.method_6047()) == art)
                || (valid(owner, owner.method_6079()) && index(owner.method_6079()) == art))) return art;
        // Otherwise only a valid melee weapon in the main hand counts; index 5 is excluded because
        // the bow earns credit only through its arrows.
        int main = index(owner.method_6047());
        return main >= 0 && main < 5 && valid(owner, owner.method_6047()) ? main : -1;
    }

    /**
     * The Helmet and Stillness hooks run for any real server-side health loss. The rest runs only
     * for living, eligible victims hurt by a player outside an art.
     */
    public static void afterDamage(class_1309 victim, class_1282 source, float before, boolean damaged, float amount) {
        if (damaged && amount > 0 && victim.method_6032() < before && !victim.method_37908().method_8608()) {
            HollowHarvestHelmet.afterHit(victim, source);
            HollowHarvestStillness.afterHit(victim, source);
        }
        if (!damaged || amount <= 0 || victim.method_6032() >= before || !victim.method_5805()) return;
        if (!(source.method_5529() instanceof class_3222 p) || !eligibleEnemy(p, victim, false) || ART_HITS.containsKey(p.method_5667())) return;
        int index = damageWeapon(p, source); if (index < 0) return;
        // Bow hits ignore the 10-tick throttle but still reset it.
        var s = soul(p); if (index != 5 && now(p) < s.passiveAfter) return; s.passiveAfter = now(p) + 10;
        Store.get(p.method_5682()).method_80();
        // The passive chance is 0.15 at level 1, rising by 0.04 per level to 0.31 at level 5. Bow
        // hits always apply fear.
        int level = level(p, index); float rate = 0.15F + (level - 1) * 0.04F;
        if (index == 5 || p.method_6051().method_43057() < rate) HollowHarvestFear.apply(p, victim, 40 + level * 20, level >= 4 ? 1 : 0);
    }

    /**
     * Awards XP once per victim UUID for kills by a creditable weapon, after
     * HollowHarvestCrusade.eligibleKill accepts the victim.
     */
    public static void creditKill(class_3222 owner, class_1309 victim, class_1282 source) {
        if (victim.method_5805() || !canUse(owner) || !HollowHarvestCrusade.eligibleKill(owner, victim)) return;
        int index = damageWeapon(owner, source); if (index < 0) return; var store = Store.get(owner.method_5682());
        // A victim already in the set earns nothing. Past 4096 entries, the oldest is evicted
        // first.
        if (!store.kills.add(victim.method_5667())) return; while (store.kills.size() > HollowHarvestArmory.MAX_TARGETS * 512)
            store.kills.remove(store.kills.iterator().next());
        var s = soul(owner); int before = levelForXp(s.xp[index]);
        // A kill adds 3 XP when victim.method_6063() exceeds 100, otherwise 1, capped at 80. For
        // example, 23 XP plus 1 gives 24, which crosses to level 3 and triggers the message.
        s.xp[index] = Math.min(MAX_XP, s.xp[index] + (victim.method_6063() > 100 ? 3 : 1)); store.method_80();
        if (levelForXp(s.xp[index]) > before) owner.method_7353(class_2561.method_43470(NAMES[index] + " reaches level " + levelForXp(s.xp[index]) + "."), false);
    }

    public static void initialize() {
        // Guards against registering items and event hooks twice.
        if (initialized) return; initialized = true;
        for (int i = 0; i < WEAPONS; i++) {
            var id = new class_2960("grimwake_reborn", "hollow_harvest_" + IDS[i]);
            // An id that is already registered is reused instead of being registered again.
            ITEMS[i] = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id)
                    : class_2378.method_10230(class_7923.field_41178, id, create(i));
        }
        HollowHarvestFear.initialize();
        // Cancels attacks made with an armory item that fails valid or aims at an ineligible
        // target. Other items pass through untouched.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, result) -> {
            var held = player.method_5998(hand); if (index(held) < 0) return class_1269.field_5811;
            if (world.method_8608()) return class_1269.field_5811;
            if (!(player instanceof class_3222 p) || !valid(p, held) || !(entity instanceof class_1309 e)
                    || !eligibleEnemy(p, e, false)) return class_1269.field_5814;
            return class_1269.field_5811;
        });
        // A block break is allowed unless the main hand holds an armory item that fails valid.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) -> index(player.method_6047()) < 0
                || (player instanceof class_3222 p && valid(p, p.method_6047())));
        // A Cinder arrow hurts only when damageWeapon credits it to the bow and the target is
        // eligible. A living attacker holding an armory item in the main hand deals damage only if
        // it is a player with a valid weapon hitting an eligible target.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (source.method_5526() instanceof class_1665 arrow && arrow.method_5752().contains(ARROW))
                return source.method_5529() instanceof class_3222 p && damageWeapon(p, source) == 5 && eligibleEnemy(p, entity, false);
            if (!(source.method_5529() instanceof class_1309 user) || index(user.method_6047()) < 0) return true;
            return user instanceof class_3222 p && valid(p, p.method_6047()) && eligibleEnemy(p, entity, false);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            if (source.method_5529() instanceof class_3222 p) creditKill(p, victim, source);
        });
        // Runs every 20 ticks. It drops expired shot records, then keeps at most one authentic
        // owned stack per online player and clears the rest.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 20 != 0) return;
            var store = Store.get(server);
            if (store.shots.entrySet().removeIf(e -> e.getValue().until() < server.method_30002().method_8510())) store.method_80();
            for (var p : server.method_3760().method_14571()) {
                boolean found = false;
                for (int i = 0; i < p.method_31548().method_5439(); i++) {
                    var item = p.method_31548().method_5438(i);
                    if (!owned(item, p.method_5667())) continue;
                    var s = store.player(p.method_5667());
                    // Authentic means it carries the live seal, is the summoned weapon, and has a
                    // count of 1; later authentic copies after the first are cleared too.
                    boolean authentic = s.seal != null && s.summoned == index(item) && item.method_7947() == 1
                            && item.method_7969().method_25928(TOKEN) && s.seal.equals(item.method_7969().method_25926(TOKEN));
                    if (!authentic || found) p.method_31548().method_5447(i, class_1799.field_8037);
                    else found = true;
                }
                if (found) p.method_31548().method_5431();
            }
        });
    }

    private static class_1792.class_1793 settings() { return new class_1792.class_1793().method_24359().method_7894(class_1814.field_8903); }
    /**
     * Builds weapon i: indexes 0 to 4 are tool subclasses whose method_7836 routes to use, and
     * index 5 is a BoundBow. Cleaver, Scythe and Spade also override method_7884 to return
     * field_5811.
     */
    private static class_1792 create(int index) {
        return switch (index) {
            case 0 -> new class_1829(class_1834.field_22033, 3, -2.4F, settings()) {
                public class_1271<class_1799> method_7836(class_1937 w, class_1657 p, class_1268 h) { return use(w,p,h); } };
            case 1 -> new class_1743(class_1834.field_22033, 5, -3, settings()) {
                public class_1271<class_1799> method_7836(class_1937 w, class_1657 p, class_1268 h) { return use(w,p,h); }
                public class_1269 method_7884(class_1838 c) { return class_1269.field_5811; } };
            case 2 -> new class_1794(class_1834.field_22033, 1, -2, settings()) {
                public class_1271<class_1799> method_7836(class_1937 w, class_1657 p, class_1268 h) { return use(w,p,h); }
                public class_1269 method_7884(class_1838 c) { return class_1269.field_5811; } };
            case 3 -> new class_1810(class_1834.field_22033, 2, -2.8F, settings()) {
                public class_1271<class_1799> method_7836(class_1937 w, class_1657 p, class_1268 h) { return use(w,p,h); } };
            case 4 -> new class_1821(class_1834.field_22033, 2, -3, settings()) {
                public class_1271<class_1799> method_7836(class_1937 w, class_1657 p, class_1268 h) { return use(w,p,h); }
                public class_1269 method_7884(class_1838 c) { return class_1269.field_5811; } };
            default -> new BoundBow(settings().method_7895(384));
        };
    }

    /** A regular bow becomes Fear-dealing only when it is Cinder Bow, its armory seal is bound, and a real arrow is spent. */
    private static final class BoundBow extends class_1753 {
        private BoundBow(class_1792.class_1793 settings) { super(settings); }
        /**
         * On the server, drawing the bow starts only for a valid bound stack.
         */
        @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
            if (world.method_8608()) return super.method_7836(world, user, hand);
            if (!(user instanceof class_3222 p) || !HollowHarvestArmory.valid(p, user.method_5998(hand)))
                return class_1271.method_22431(user.method_5998(hand));
            return super.method_7836(world, user, hand);
        }
        /**
         * Runs when the bow is released and fires at most one tracked arrow. Any early return
         * spends neither ammo nor cooldown.
         */
        @Override public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int used) {
            if (world.method_8608() || !(user instanceof class_3222 p) || !HollowHarvestArmory.valid(p, stack)) return;
            var s = HollowHarvestArmory.soul(p);
            if (HollowHarvestArmory.now(p) < s.ready[5]) return;
            var ammo = p.method_18808(stack); if (ammo.method_7960()) return;
            // The charge comes from how long the bow was drawn; a charge below 0.1 fires nothing.
            float charge = class_1753.method_7722(this.method_7881(stack) - used); if (charge < 0.1F) return;
            var store = Store.get(p.method_5682());
            if (store.shots.size() >= MAX_SHOTS) {
                p.method_7353(class_2561.method_43470("Too many Cinder arrows are already in flight; no arrow was spent."), true);
                return;
            }
            // Ammo whose item is not a class_1744 is turned into an arrow through
            // class_1802.field_8107's item.
            var item = ammo.method_7909() instanceof class_1744 arrowItem ? arrowItem : (class_1744) class_1802.field_8107;
            class_1665 arrow;
            // A failure while creating the arrow is caught and reported, and no ammo is spent.
            try { arrow = item.method_7702(world, ammo, p); }
            catch (RuntimeException | LinkageError refusal) {
                p.method_7353(class_2561.method_43470("That arrow provider is unavailable; no arrow was spent."), true); return;
            }
            if (arrow == null || arrow.method_37908() != world || arrow.method_24921() != p || arrow.method_31481()) return;
            // The combo link is taken only after a real arrow exists, and a refused spawn restores
            // the previous chain.
            var previousCombo = COMBOS.get(p.method_5667());
            // link changes COMBOS, which is why previousCombo is saved first.
            var link = HollowHarvestArmory.link(p, 5);
            // Velocity is charge × 3, so a full draw gives 3.
            arrow.method_24919(p, p.method_36455(), p.method_36454(), 0, charge * 3, 1);
            if (charge == 1) arrow.method_7439(true);
            // Base damage is 2 + 0.2 per level above 1, times 1.5 with a combo bonus; for example,
            // level 5 with a bonus gives 2.8 × 1.5 = 4.2.
            arrow.method_7438((2 + 0.2 * (HollowHarvestArmory.level(p, 5) - 1)) * (link.bonus() ? 1.5 : 1));
            int power = class_1890.method_8225(class_1893.field_9103, stack);
            // With class_1893.field_9103 at level 2, damage rises by 2 × 0.5 + 0.5 = 1.5.
            if (power > 0) arrow.method_7438(arrow.method_7448() + power * 0.5 + 0.5);
            int punch = class_1890.method_8225(class_1893.field_9116, stack);
            if (punch > 0) arrow.method_7449(punch);
            if (class_1890.method_8225(class_1893.field_9126, stack) > 0) arrow.method_5639(100);
            // Ammo is preserved only when the bow has class_1893.field_9125 and the ammo is
            // class_1802.field_8107.
            boolean infinity = class_1890.method_8225(class_1893.field_9125, stack) > 0 && ammo.method_31574(class_1802.field_8107);
            if (infinity) arrow.field_7572 = class_1665.class_1666.field_7594;
            arrow.method_5780(ARROW);
            // The record lets damageWeapon credit this arrow for 200 ticks; the tick sweep deletes
            // it after that.
            store.shots.put(arrow.method_5667(), new Shot(p.method_5667(), s.seal, HollowHarvestArmory.now(p) + 200));
            store.method_80();
            // If the spawn is refused, the shot record and the combo chain are both rolled back.
            if (!world.method_8649(arrow)) {
                store.shots.remove(arrow.method_5667()); store.method_80();
                if (previousCombo != null) COMBOS.put(p.method_5667(), previousCombo); else COMBOS.remove(p.method_5667());
                return;
            }
            if (link.finisher()) HollowHarvestArmory.finisher(p);
            // The last arrow removes its emptied stack from the inventory.
            if (!infinity) { ammo.method_7934(1); if (ammo.method_7960()) p.method_31548().method_7378(ammo); }
            // Ammo is spent only after the arrow has entered the world; the stored shot is rechecked against the
            // player, the live armory seal and this arrow on impact.
            s.ready[5] = HollowHarvestArmory.now(p) + HollowHarvestArmory.cooldownTicks(5, HollowHarvestArmory.level(p, 5));
            // Recovery starts only after a successful shot; for example, level 1 gives 12 ticks.
            store.method_80(); p.method_31548().method_5431(); p.method_7259(class_3468.field_15372.method_14956(this));
            world.method_8396(null, p.method_24515(), class_3417.field_14600, class_3419.field_15248,
                    1, 1 / (world.field_9229.method_43057() * 0.4F + 1.2F) + charge * 0.5F);
        }
    }
}
