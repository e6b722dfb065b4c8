/*
 * Defines six bound armory items: five melee tools, which cast an art on use, and a bow at index
 * 5, which fires tagged arrows. Each player may own one piece at a time. A stack counts only while
 * its owner UUID and seal token match that player's persisted Soul. Store keeps each player's XP,
 * cooldowns and kept copies, plus in-flight arrow records and credited kill UUIDs, in overworld
 * saved data. Arts run through activate and chain into combos via link. Damage and death callbacks
 * use damageWeapon to pick the weapon that earns passive Fear procs and kill XP. initialize must
 * run first, since it fills ITEMS and registers the callbacks and the once-per-second cleanup
 * tick.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import net.minecraft.class_1297;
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
import net.minecraft.class_1832;
import net.minecraft.class_1838;
import net.minecraft.class_1856;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1935;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2398;
import net.minecraft.class_243;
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

public final class HollowHarvestArmory {
    /**
     * Sizes every per-weapon array; indexes 0 to 4 are the melee gear and 5 is the bow, which many
     * branches single out by that literal index.
     */
    public static final int WEAPONS = 6;
    public static final int MAX_LEVEL = 5;
    public static final int MAX_XP = 80;
    public static final int MAX_TARGETS = 8;
    public static final int MAX_SHOTS = 256;
    /**
     * LEVEL_XP[k] is the XP needed to reach level k+1, so levelForXp starts at index 1 and never
     * reads index 0; MAX_XP equals the last threshold, which makes level 5 the cap.
     */
    public static final int[] LEVEL_XP = {0, 8, 24, 48, 80};
    /**
     * IDS, NAMES and ARTS are parallel arrays indexed by weapon index; each IDS entry becomes the
     * registry path suffix after "hollow_harvest_".
     */
    private static final String[] IDS = {"wraith_sabre", "gallows_cleaver", "reaping_scythe", "gravehook", "burial_spade", "cinder_bow"};
    private static final String[] NAMES = {"Wraith Sabre", "Gallows Cleaver", "Reaping Scythe", "Gravehook", "Burial Spade", "Cinder Bow"};
    private static final String[] ARTS = {
            "Wraith Cut: aimed fear slash and a brief speed burst.",
            "Gallows Sentence: a short forward cleave weakens foes.",
            "Reaper's Wake: a circular fear sweep.",
            "Gravehook: draw one visible hostile toward you.",
            "Burial Roots: bind nearby hostiles with heavy Slowness.",
            "Cinder Shot: charged arrows inflict Fear; normal arrows required."};
    /**
     * Base art recovery in ticks per weapon; cooldownTicks subtracts a per-level reduction from
     * these values.
     */
    private static final int[] RECOVERY = {120, 180, 200, 140, 180, 12};
    public static final int GEAR_DURABILITY = 1795;
    public static final int GEAR_MINING_LEVEL = 3;
    public static final int BOW_DURABILITY = 442;
    public static final float GEAR_MINING_SPEED = 9.2F;
    /**
     * Rows hold the material attack value, the item attack bonus and the attack speed; there are
     * only five rows, so create gives the bow (index 5) no material.
     */
    public static final float[][] GEAR_STATS = {
            {3.8F, 3.0F, -2.2F},
            {4.0F, 5.0F, -2.9F},
            {3.5F, 2.0F, -2.2F},
            {3.7F, 1.0F, -2.65F},
            {3.7F, 1.5F, -2.85F}
    };

    /**
     * Every piece of gear shares the same durability, mining speed, mining level and the constant
     * 12; only the attack value differs per GEAR_STATS row.
     */
    public static final class GearMaterial implements class_1832 {
        private final float attack;
        public GearMaterial(float attack) {
            this.attack = attack;
        }

        public int method_8025() {
            return GEAR_DURABILITY;
        }

        public float method_8027() {
            return GEAR_MINING_SPEED;
        }

        public float method_8028() {
            return attack;
        }

        public int method_8024() {
            return GEAR_MINING_LEVEL;
        }

        public int method_8026() {
            return 12;
        }

        public class_1856 method_8023() {
            return class_1856.method_8091(new class_1935[] {class_1802.field_8477});
        }
    }
    /**
     * Players whose extra scythe sweep hits are being dealt right now; afterDamage checks this set
     * so those hits neither start another sweep nor roll a passive.
     */
    private static final Set<UUID> SWEEPING = new HashSet<>();
    /**
     * Stack NBT keys: OWNER holds the owning player's UUID and TOKEN holds the seal that was
     * current when the piece was summoned.
     */
    private static final String OWNER = "HollowArmoryOwner";
    private static final String TOKEN = "HollowArmorySeal";
    /**
     * Scoreboard tag put on each Cinder Bow arrow so the damage callbacks can recognise it.
     */
    private static final String ARROW = "hollow_harvest.armory_arrow";
    private static final class_1792[] ITEMS = new class_1792[WEAPONS];
    private static boolean initialized;
    /**
     * Weapon index of the art a player is dealing damage with right now; it exists only during
     * activate's damage loop, which lets damageWeapon credit the art and afterDamage skip the
     * passive.
     */
    private static final Map<UUID, Integer> ART_HITS = new HashMap<>();
    /**
     * last is the previous art's index, count the number of distinct arts chained, used a bitmask
     * of the indexes already used, until the deadline tick, and freeSummon lets one summon skip
     * the settle delay.
     */
    private static record Combo(int last, int count, int used, long until, boolean freeSummon) {
    }

    private static record Link(boolean bonus, boolean finisher) {
    }
    /**
     * Kept only in memory and never written to Store, so combos do not survive a restart.
     */
    private static final Map<UUID, Combo> COMBOS = new HashMap<>();
    public static final int COMBO_WINDOW = 60;
    /**
     * Stack NBT key holding the weapon level; bound writes it, and creditKill rewrites it on
     * level-up.
     */
    public static final String LANTERN = "HollowLanternLevel";

    /**
     * One selection row per weapon, built by choices from the player's current status text.
     */
    public record Choice(int index, class_1792 icon, String title, String detail) {
    }

    /**
     * Per-player persisted state: summoned is -1 when nothing is bound, ready and summonAfter and
     * passiveAfter are overworld ticks, and kept holds the last copy of each weapon so a resummon
     * restores it.
     */
    public static final class Soul {
        public final int[] xp = new int[WEAPONS];
        public final long[] ready = new long[WEAPONS];
        public final class_1799[] kept = {class_1799.field_8037, class_1799.field_8037, class_1799.field_8037,
                class_1799.field_8037, class_1799.field_8037, class_1799.field_8037};
        public int summoned = -1;
        public UUID seal;
        public long summonAfter, passiveAfter;

        /**
         * Writes every field; seal is left out when null, and read then treats the player as
         * having nothing summoned.
         */
        public class_2487 nbt() {
            class_2487 n = new class_2487();
            n.method_10539("xp", xp);
            n.method_10564("ready", ready);
            n.method_10569("summoned", summoned);
            if (seal != null) n.method_25927("seal", seal);
            n.method_10544("summonAfter", summonAfter);
            n.method_10544("passiveAfter", passiveAfter);
            class_2499 list = new class_2499();
            for (class_1799 item : kept) list.add(item.method_7953(new class_2487()));
            n.method_10566("kept", list);
            return n;
        }

        /**
         * Clamps all values on load: XP to 0..MAX_XP, times to zero or more, and summoned to
         * -1..MAX_LEVEL; short arrays leave the remaining slots at their defaults.
         */
        public static Soul read(class_2487 n) {
            Soul s = new Soul();
            int[] xp = n.method_10561("xp");
            long[] times = n.method_10565("ready");
            for (int i = 0; i < WEAPONS; i++) {
                if (i < xp.length) s.xp[i] = Math.max(0, Math.min(MAX_XP, xp[i]));
                if (i < times.length) s.ready[i] = Math.max(0L, times[i]);
            }
            s.summoned = n.method_10545("summoned") ? Math.max(-1, Math.min(MAX_LEVEL, n.method_10550("summoned"))) : -1;
            if (n.method_25928("seal")) s.seal = n.method_25926("seal");
            // A summoned index without a seal could never pass valid, so it is reset to -1.
            if (s.seal == null) s.summoned = -1;
            s.summonAfter = Math.max(0L, n.method_10537("summonAfter"));
            s.passiveAfter = Math.max(0L, n.method_10537("passiveAfter"));
            // Type 10 asks for compound entries. A kept stack is restored only when ITEMS is
            // filled, the item matches that slot's weapon and the count is exactly 1; otherwise
            // the slot stays empty.
            class_2499 list = n.method_10554("kept", 10);
            for (int i = 0; i < Math.min(WEAPONS, list.size()); i++) {
                class_1799 stack = class_1799.method_7915(list.method_10602(i));
                if (ITEMS[i] != null && stack.method_31574(ITEMS[i]) && stack.method_7947() == 1) s.kept[i] = stack;
            }
            return s;
        }
    }

    /**
     * Record for one Cinder arrow: who fired it, the seal current when it was fired, and the tick
     * after which it stops counting (fire time plus 200).
     */
    public record Shot(UUID owner, UUID seal, long until) {
        /**
         * The arrow UUID is the map key, so it is written inside the compound to let Store.read
         * rebuild the key.
         */
        class_2487 nbt(UUID id) {
            class_2487 n = new class_2487();
            n.method_25927("id", id);
            n.method_25927("owner", owner);
            n.method_25927("seal", seal);
            n.method_10544("until", until);
            return n;
        }
    }

    /**
     * Saved data attached to the overworld's persistent state under "grimwake_hollow_armory";
     * shots and kills keep insertion order, so the oldest kill is evicted first.
     */
    public static final class Store extends class_18 {
        public final Map<UUID, Soul> players = new HashMap<>();
        public final Map<UUID, Shot> shots = new LinkedHashMap<>();
        public final Set<UUID> kills = new LinkedHashSet<>();

        /**
         * Creates an empty Soul on first access: summoned is -1 and there is no seal, so valid
         * fails until the first summon.
         */
        public Soul player(UUID id) {
            return players.computeIfAbsent(id, k -> new Soul());
        }

        public static Store get(MinecraftServer server) {
            return server.method_30002().method_17983()
                    .method_17924(Store::read, Store::new, "grimwake_hollow_armory");
        }

        /**
         * Entries whose player key is not a UUID are skipped. Shot entries missing any of their
         * three UUIDs are dropped, and at most MAX_SHOTS are loaded. Kills (type 11 entries) are
         * capped at 4096.
         */
        public static Store read(class_2487 root) {
            Store s = new Store();
            class_2487 users = root.method_10562("players");
            for (String key : users.method_10541()) {
                try {
                    s.players.put(UUID.fromString(key), Soul.read(users.method_10562(key)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            class_2499 shots = root.method_10554("shots", 10);
            for (int i = 0; i < Math.min(MAX_SHOTS, shots.size()); i++) {
                class_2487 n = shots.method_10602(i);
                if (n.method_25928("id") && n.method_25928("owner") && n.method_25928("seal"))
                    s.shots.put(n.method_25926("id"), new Shot(n.method_25926("owner"),
                            n.method_25926("seal"), Math.max(0L, n.method_10537("until"))));
            }
            class_2499 deaths = root.method_10554("kills", 11);
            for (int i = 0; i < Math.min(4096, deaths.size()); i++) {
                try {
                    s.kills.add(class_2512.method_25930(deaths.method_10534(i)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return s;
        }

        /**
         * Serialises players, shots and kills into the given root and stamps version 1.
         */
        @Override
        public class_2487 method_75(class_2487 root) {
            class_2487 users = new class_2487();
            players.forEach((id, soul) -> users.method_10566(id.toString(), soul.nbt()));
            root.method_10566("players", users);
            class_2499 arrows = new class_2499();
            shots.forEach((id, shot) -> arrows.add(shot.nbt(id)));
            root.method_10566("shots", arrows);
            class_2499 deaths = new class_2499();
            kills.forEach(id -> deaths.add(class_2512.method_25929(id)));
            root.method_10566("kills", deaths);
            root.method_10569("version", 1);
            return root;
        }
    }

    private HollowHarvestArmory() {
    }

    /**
     * Out-of-range indexes get the fallback item constant; in-range entries are null until
     * initialize has run.
     */
    public static class_1792 weaponItem(int index) {
        return index >= 0 && index < WEAPONS ? ITEMS[index] : class_1802.field_8162;
    }

    public static String name(int index) {
        return index < 0 || index >= WEAPONS ? "Unknown armament" : NAMES[index];
    }

    public static String description(int index) {
        return index < 0 || index >= WEAPONS ? "Unknown armament." : ARTS[index];
    }

    /**
     * Counts the thresholds reached: xp 30 passes 8 and 24 but not 48, so the result is level 3;
     * xp 0 gives level 1.
     */
    public static int levelForXp(int xp) {
        int level = 1;
        while (level < MAX_LEVEL && xp >= LEVEL_XP[level]) level++;
        return level;
    }

    public static int level(class_3222 p, int index) {
        return levelForXp(xp(p, index));
    }

    public static int xp(class_3222 p, int index) {
        return index >= 0 && index < WEAPONS ? soul(p).xp[index] : 0;
    }

    /**
     * Shows the next threshold, or MAX_XP at the cap. Example: xp 10 is level 2, shown as "10 / 24
     * XP"; the sabre at level 2 recovers in 110 ticks, shown as 5.5s.
     */
    public static String status(class_3222 p, int index) {
        if (index < 0 || index >= WEAPONS) return "Unknown armament.";
        int xp = xp(p, index), level = levelForXp(xp);
        return "Level " + level + " / " + MAX_LEVEL + " | " + xp + " / "
                + (level == MAX_LEVEL ? MAX_XP : LEVEL_XP[level]) + " XP | " + ARTS[index] + " "
                + (cooldownTicks(index, level) / 20.0) + (index == 5 ? "s shot recovery." : "s art recovery.")
                + " No health or Dread fee.";
    }

    /**
     * Returns an unmodifiable list with one Choice for each weapon index in order.
     */
    public static List<Choice> choices(class_3222 p) {
        ArrayList<Choice> list = new ArrayList<>();
        for (int i = 0; i < WEAPONS; i++) list.add(new Choice(i, ITEMS[i], NAMES[i], status(p, i)));
        return List.copyOf(list);
    }

    /**
     * All of these must hold for any summon, art or kill credit: a live server, the player not
     * removed, an active Hollow origin that is not borrowing, and the two player-state checks.
     */
    public static boolean canUse(class_3222 p) {
        return p != null && p.method_5682() != null && p.method_5682().method_18854()
                && !p.method_31481() && HollowHarvestOrigin.active(p)
                && !p.method_7337() && !HollowHarvestOrigin.borrowing(p);
    }

    /**
     * Filters art and passive targets: same world and server, not removed, accepted by CombatArts,
     * not an effigy, not protected for this player, an entity type id without "dummy", and none of
     * the companion-style tags listed.
     */
    public static boolean eligibleEnemy(class_3222 p, class_1309 enemy, boolean dead) {
        return enemy != null && enemy.method_37908() == p.method_37908()
                && enemy.method_5682() == p.method_5682() && !enemy.method_31481()
                && CombatArts.eligibleVictim(p, enemy, dead)
                && HollowHarvestOrigin.effigyOwner(enemy) == null
                && !HollowHarvestOrigin.protectedTarget(p.method_5667(), p.method_5682(), enemy)
                && !enemy.method_5864().method_40124().method_40230().map(k ->
                k.method_29177().toString().contains("dummy")).orElse(false)
                && enemy.method_5752().stream().noneMatch(tag -> tag.endsWith(".pet")
                || tag.endsWith(".familiar") || tag.equals("hx.contract")
                || tag.equals("ro.steed") || tag.equals("sculk.bonded")
                || tag.equals("sculk.hound") || tag.equals("ss.leech")
                || tag.equals("ss.phantom"));
    }

    /**
     * Looks up Store on every call; Soul objects are shared map entries, so changes stick once the
     * Store is marked dirty.
     */
    private static Soul soul(class_3222 p) {
        return Store.get(p.method_5682()).player(p.method_5667());
    }

    /**
     * All cooldowns and deadlines use overworld time, so they advance the same way whatever
     * dimension the player is in.
     */
    private static long now(class_3222 p) {
        return p.method_5682().method_30002().method_8510();
    }

    /**
     * Returns the first weapon index whose item matches, or -1 for null, empty or non-armory
     * stacks.
     */
    public static int index(class_1799 stack) {
        if (stack == null || stack.method_7960()) return -1;
        for (int i = 0; i < WEAPONS; i++)
            if (ITEMS[i] != null && stack.method_31574(ITEMS[i])) return i;
        return -1;
    }

    /**
     * The stack must be a single armory item that this player can use, that carries this player's
     * UUID, and whose seal and index match the current summon.
     */
    public static boolean valid(class_3222 p, class_1799 stack) {
        int index = index(stack);
        if (index < 0 || stack.method_7947() != 1 || !canUse(p) || !stack.method_7985()) return false;
        class_2487 n = stack.method_7969();
        Soul s = soul(p);
        if (s.summoned != index || s.seal == null || !n.method_25928(OWNER)
                || !p.method_5667().equals(n.method_25926(OWNER)) || !n.method_25928(TOKEN)
                || !s.seal.equals(n.method_25926(TOKEN))) return false;
        // The stack must be in the inventory and be the only piece carrying the current seal.
        int count = 0;
        boolean present = false;
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            class_1799 item = p.method_31548().method_5438(i);
            // Compared by identity: only the exact stack object held in the inventory counts, so a
            // copy of a bound stack is never valid.
            if (item == stack) present = true;
            if (owned(item, p.method_5667()) && item.method_7947() == 1
                    && item.method_7969().method_25928(TOKEN)
                    && s.seal.equals(item.method_7969().method_25926(TOKEN))) count++;
        }
        return present && count == 1;
    }

    /**
     * Starts from the kept copy when it matches the weapon, otherwise from a fresh stack. It then
     * forces count 1, stamps the owner and the new seal, sets Unbreakable, drops the older level
     * and XP keys and writes the current level.
     */
    private static class_1799 bound(class_3222 p, int index, Soul s) {
        class_1799 held = s.kept[index].method_31574(ITEMS[index])
                ? s.kept[index].method_7972() : new class_1799(ITEMS[index]);
        held.method_7939(1);
        class_2487 n = held.method_7948();
        n.method_25927(OWNER, p.method_5667());
        n.method_25927(TOKEN, s.seal);
        n.method_10556("Unbreakable", true);
        n.method_10551("HollowArmoryLevel");
        n.method_10551("HollowArmoryXP");
        n.method_10569("HollowLanternLevel", level(p, index));
        return held;
    }

    /**
     * True for any armory stack bearing this player's UUID, whatever its seal; summon and the tick
     * use it to find retired pieces.
     */
    private static boolean owned(class_1799 stack, UUID id) {
        return index(stack) >= 0 && stack.method_7985()
                && stack.method_7969().method_25928(OWNER)
                && id.equals(stack.method_7969().method_25926(OWNER));
    }

    /**
     * Order matters: checks, a free-summon override, a destination slot, the duplicate check,
     * saving the old piece, rotating the seal, clearing every owned piece, then placing the new
     * one. Rotating the seal first is what invalidates every earlier copy.
     */
    public static String summon(class_3222 p, int index) {
        if (!canUse(p))
            return "The Hollow armory answers only an active survival Hollow in their own body.";
        if (index < 0 || index >= WEAPONS || ITEMS[index] == null) return "That armament is unavailable.";
        Soul s = soul(p);
        Combo combo = COMBOS.get(p.method_5667());
        // A pending combo with freeSummon inside its window lets this summon ignore the two-second
        // summonAfter delay.
        boolean free = combo != null && combo.freeSummon() && now(p) <= combo.until();
        if (now(p) < s.summonAfter && !free) return "Let the armory seal settle for two seconds.";
        // The free summon is used up only when it actually bypassed the delay; otherwise it stays
        // for later.
        if (free && now(p) < s.summonAfter) COMBOS.put(p.method_5667(), new Combo(combo.last(), combo.count(),
                combo.used(), combo.until(), false));
        int destination = -1;
        // Searches the first 36 inventory slots for an empty slot or one holding an owned piece,
        // because owned pieces are cleared below and free up their slot.
        for (int i = 0; i < 36; i++) {
            class_1799 stack = p.method_31548().method_5438(i);
            if (stack.method_7960() || owned(stack, p.method_5667())) {
                destination = i;
                break;
            }
        }
        if (destination < 0) return "Keep one inventory slot free. Your current armament is unchanged.";
        // Summoning the weapon that is already validly held is refused, so no seal is spent and
        // nothing is duplicated.
        for (int i = 0; i < p.method_31548().method_5439(); i++)
            if (valid(p, p.method_31548().method_5438(i)) && s.summoned == index)
                return NAMES[index] + " is already in your inventory. No duplicate was summoned.";
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            class_1799 stack = p.method_31548().method_5438(i);
            // valid guarantees s.summoned is this stack's index, so the outgoing piece's
            // enchantments and damage are kept under its own slot before the seal changes.
            if (valid(p, stack)) s.kept[s.summoned] = stack.method_7972();
        }
        s.seal = UUID.randomUUID();
        s.summoned = index;
        // 40 ticks is the two seconds the refusal message refers to.
        s.summonAfter = now(p) + 40L;
        for (int i = 0; i < p.method_31548().method_5439(); i++)
            if (owned(p.method_31548().method_5438(i), p.method_5667()))
                p.method_31548().method_5447(i, class_1799.field_8037);
        class_1799 weapon = bound(p, index, s);
        // A copy is kept at once, so a later resummon restores this piece even if it is lost in
        // between.
        s.kept[index] = weapon.method_7972();
        p.method_31548().method_5447(destination, weapon);
        p.method_31548().method_5431();
        p.field_7512.method_7623();
        // Marks the Store dirty so the new seal and summon survive a save.
        Store.get(p.method_5682()).method_80();
        HollowHarvestKit.armory(p, index, 0, 0);
        return NAMES[index] + " answers at level " + level(p, index)
                + ". Earlier gear seals are retired; one piece of gear is bound at a time."
                + ((index == 1 || index == 2 || index == 4)
                ? " It works as a tool on blocks; sneak and use to cast its art there." : "");
    }

    /**
     * Takes 10 ticks off per level above 1, for at most 4 levels, with a floor of 60 ticks for
     * gear and 8 for the bow. Example: scythe at level 5 gives 200 - 40 = 160; bow at level 2
     * gives max(8, 2) = 8.
     */
    public static int cooldownTicks(int index, int level) {
        if (index < 0 || index >= WEAPONS) return 0;
        return Math.max(index == 5 ? 8 : 60, RECOVERY[index]
                - Math.max(0, Math.min(4, level - 1)) * 10);
    }

    /**
     * The client always passes; the server casts the art only for a valid stack and shows the
     * outcome on the action bar, and any other stack fails.
     */
    private static class_1271<class_1799> use(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (world.method_8608()) return class_1271.method_22428(stack);
        if (user instanceof class_3222 p && valid(p, stack)) {
            String message = activate(p, stack);
            p.method_7353(class_2561.method_43470(message).method_27694(s -> s.method_36139(0xE5B971)), true);
            return class_1271.method_22427(stack);
        }
        return class_1271.method_22431(stack);
    }

    /**
     * Resets stillness even when the art is refused afterwards. The bow index returns only a hint,
     * because its shot is handled by BoundBow on release.
     */
    public static String activate(class_3222 p, class_1799 stack) {
        if (!valid(p, stack))
            return "This gear needs its owner, an active Hollow origin and a live server seal.";
        HollowHarvestStillness.reset(p);
        int i = index(stack);
        if (i == 5) return "Charge Cinder Bow normally; release to fire a Fear arrow.";
        Soul s = soul(p);
        // Rounds the remaining ticks up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2s.
        if (now(p) < s.ready[i]) return "That gear's art is recovering for "
                + ((s.ready[i] - now(p) + 19) / 20) + "s.";
        int level = level(p, i);
        List<class_1309> enemies;
        // The sabre and the hook pick one aimed target (5 and 12 blocks); the others hit
        // everything nearby, within 4.5 blocks for the scythe and 3.5 otherwise, and the cleaver
        // only in a forward cone.
        if (i == 0 || i == 3) {
            class_1309 target = aim(p, i == 3 ? 12 : 5);
            enemies = target == null ? List.of() : List.of(target);
        } else enemies = nearby(p, i == 2 ? 4.5 : 3.5, i == 1);
        // Returning before the cooldown is set means a cast with no target costs no recovery.
        if (enemies.isEmpty()) return "No unprotected hostile is within reach of this gear's art.";
        s.ready[i] = now(p) + cooldownTicks(i, level);
        Store.get(p.method_5682()).method_80();
        Link link = link(p, i);
        float boost = link.bonus() ? 1.5F : 1.0F;
        Combo chain = COMBOS.get(p.method_5667());
        // step is the combo tier sent to HollowHarvestKit: 3 for a finisher, otherwise the chain
        // count that link just stored.
        int step = link.finisher() ? 3 : (chain == null ? 1 : chain.count());
        HollowHarvestKit.armory(p, i, link.finisher() ? 3 : (step >= 2 ? 2 : 1), step);
        // Set around the damage loop and removed in finally, so even a failing hit cannot leave
        // passives and sweeps blocked for this player.
        ART_HITS.put(p.method_5667(), i);
        try {
            for (class_1309 enemy : enemies) {
                // The spade deals no damage, so its hits always count as landed. Damage is 5+level
                // for the cleaver, 3+level for the scythe and 2+level otherwise, times the boost:
                // a level 3 cleaver with a combo bonus deals 8 * 1.5 = 12.
                boolean landed = i == 4 || enemy.method_5643(p.method_48923().method_48802(p),
                        ((i == 1 ? 5 + level : i == 2 ? 3 + level : 2 + level)) * boost);
                if (landed && enemy.method_5805()) {
                    if (i == 3) {
                        // The pull vector points from enemy to player and applies only beyond half
                        // a block (0.25 squared); each axis is 0.45 of the unit vector, and the
                        // upward part is capped at 0.18.
                        class_243 pull = p.method_19538().method_1020(enemy.method_19538());
                        if (pull.method_1027() > 0.25) {
                            enemy.method_5762(pull.method_1029().field_1352 * 0.45,
                                    Math.min(0.18, pull.method_1029().field_1351 * 0.45 + 0.1),
                                    pull.method_1029().field_1350 * 0.45);
                            enemy.field_6037 = true;
                        }
                    }
                    // Spade slowness at amplifier 3 lasts (40 + 12 * level) ticks times the boost:
                    // level 2 gives 64 ticks, or 96 with a combo bonus.
                    if (i == 4) enemy.method_37222(new class_1293(class_1294.field_5909,
                            (int) ((40 + level * 12) * boost), 3, false, true), p);
                    if (i == 1)
                        enemy.method_37222(new class_1293(class_1294.field_5911, 50 + level * 10, 0, false, true), p);
                    // Every landed hit on a surviving enemy also applies Fear for 40 + 20 * level
                    // ticks, at amplifier 1 from level 4.
                    HollowHarvestFear.apply(p, enemy, 40 + level * 20, level >= 4 ? 1 : 0);
                }
            }
        } finally {
            ART_HITS.remove(p.method_5667());
        }
        if (i == 0) p.method_6092(new class_1293(class_1294.field_5904, 20 + level * 5, 0, false, false));
        p.method_51469().method_14199(class_2398.field_23114, p.method_23317(), p.method_23323(0.6),
                p.method_23321(), 12, 0.4, 0.25, 0.4, 0.02);
        p.method_51469().method_8396(null, p.method_24515(), class_3417.field_14706, class_3419.field_15248, 0.6F, 0.75F);
        // The finisher runs after the main targets are handled, adding an area Fear on top.
        if (link.finisher()) finisher(p);
        return NAMES[i] + " invokes " + ARTS[i] + " (level " + level + ")." + (link.finisher()
                ? " Harvest Combo!" : (link.bonus() ? " Combo +50%." : ""));
    }

    // Chains arts of distinct gear within the combo window; the third distinct art is a finisher.
    private static Link link(class_3222 p, int i) {
        // A step joins the chain only within the window, with a different weapon from the last and
        // one not yet in the used bitmask; otherwise the chain restarts at count 1. Bonus comes
        // from the third step or the pairs hook-then-cleaver and cleaver-then-scythe. Example:
        // sabre, then scythe within 60 ticks gives count 2 without bonus; a third distinct art
        // finishes and clears the chain.
        long now = now(p);
        Combo old = COMBOS.get(p.method_5667());
        int count = 1, used = 1 << i;
        boolean bonus = false;
        if (old != null && now <= old.until() && old.last() != i && (old.used() & 1 << i) == 0) {
            count = old.count() + 1;
            used = old.used() | 1 << i;
            bonus = count >= 3 || (old.last() == 3 && i == 1) || (old.last() == 1 && i == 2);
        }
        if (count >= 3) {
            COMBOS.remove(p.method_5667());
            return new Link(true, true);
        }
        COMBOS.put(p.method_5667(), new Combo(i, count, used, now + COMBO_WINDOW, true));
        // Expired entries are pruned only once more than 512 players hold combos.
        if (COMBOS.size() > 512) COMBOS.entrySet().removeIf(e -> e.getValue().until() < now);
        return new Link(bonus, false);
    }

    /**
     * Fears up to MAX_TARGETS enemies within 5 blocks for 80 ticks at amplifier 0, then plays the
     * named sound with a built-in sound as fallback.
     */
    private static void finisher(class_3222 p) {
        for (class_1309 enemy : HollowHarvestKit.enemies(p, p.method_51469(),
                p.method_19538(), 5.0, MAX_TARGETS))
            HollowHarvestFear.apply(p, enemy, 80, 0);
        HollowHarvestKit.play(p.method_51469(), p.method_19538(),
                "simplyswords:dark_sword_spell", class_3417.field_14858, .9F, .9F);
    }

    /**
     * Takes class_1588 instances inside the radius (squared check) that are eligible and have a
     * clear path from the eyes to their box centre, at most 8. In a cone, the direction to the
     * enemy must have a dot product above 0.2 with the facing.
     */
    private static List<class_1309> nearby(class_3222 p, double radius, boolean cone) {
        ArrayList<class_1309> list = new ArrayList<>();
        class_243 facing = p.method_5828(1);
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class),
                p.method_5829().method_1014(radius), enemy -> enemy instanceof class_1588
                        && eligibleEnemy(p, enemy, false) && p.method_5858(enemy) <= radius * radius
                        && (!cone || enemy.method_19538().method_1020(p.method_19538())
                        .method_1029().method_1026(facing) > 0.2) && CombatArts.clearPath(p.method_51469(), p, p.method_33571(),
                        enemy.method_5829().method_1005()), list, 8);
        return list;
    }

    /**
     * Casts a ray of the given length from the eyes along the look vector. It gathers up to 32
     * candidates in the player's box stretched along the ray and grown by 1, and keeps the nearest
     * one whose box (grown by 0.15) the ray enters with a clear path; squared distances are
     * compared.
     */
    private static class_1309 aim(class_3222 p, double range) {
        class_243 from = p.method_33571();
        class_243 to = from.method_1019(p.method_5828(1).method_1021(range));
        ArrayList<class_1309> list = new ArrayList<>();
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class),
                p.method_5829().method_18804(to.method_1020(from)).method_1014(1),
                e -> e instanceof class_1588 && eligibleEnemy(p, e, false), list, 32);
        class_1309 best = null;
        double distance = range * range;
        for (class_1309 enemy : list) {
            Optional<class_243> hit = enemy.method_5829().method_1014(.15).method_992(from, to);
            if (hit.isPresent() && from.method_1025(hit.get()) < distance
                    && CombatArts.clearPath(p.method_51469(), p, from, hit.get())) {
                best = enemy;
                distance = from.method_1025(hit.get());
            }
        }
        return best;
    }

    /**
     * Returns the weapon index credited for a hit, or -1. A tagged arrow counts as 5 only if its
     * Shot matches owner and current seal, the bow is summoned, the shot has not expired, the
     * arrow's owner is this player and canUse holds. For direct hits, an art in progress is
     * credited when that weapon is valid in either hand; otherwise a valid main-hand gear index 0
     * to 4.
     */
    private static int damageWeapon(class_3222 owner, class_1282 source) {
        if (source.method_5526() instanceof class_1665 arrow && arrow.method_5752().contains(ARROW)) {
            Shot shot = Store.get(owner.method_5682()).shots.get(arrow.method_5667());
            Soul s = soul(owner);
            return shot != null && shot.owner.equals(owner.method_5667()) && shot.seal.equals(s.seal)
                    && s.summoned == 5 && shot.until >= now(owner)
                    && arrow.method_24921() == owner && canUse(owner) ? 5 : -1;
        }
        if (source.method_5526() != owner) return -1;
        Integer art = ART_HITS.get(owner.method_5667());
        if (art != null && ((valid(owner, owner.method_6047()) && index(owner.method_6047()) == art)
                || (valid(owner, owner.method_6079()) && index(owner.method_6079()) == art))) return art;
        int held = index(owner.method_6047());
        return held >= 0 && held < 5 && valid(owner, owner.method_6047()) ? held : -1;
    }

    /**
     * Runs in three stages, each only when health really dropped on the server: the helmet and
     * stillness hooks, a scythe sweep for plain melee hits, then a passive Fear roll. Art and
     * sweep hits are excluded from the last two.
     */
    public static void afterDamage(class_1309 victim, class_1282 source, float beforeHealth,
                                   boolean accepted, float amount) {
        if (accepted && amount > 0 && victim.method_6032() < beforeHealth
                && !victim.method_37908().method_8608()) {
            HollowHarvestHelmet.afterHit(victim, source);
            HollowHarvestStillness.afterHit(victim, source);
        }
        if (accepted && amount > 0 && victim.method_6032() < beforeHealth
                && !victim.method_37908().method_8608() && source.method_5529()
                instanceof class_3222 sp && source.method_5526() == sp
                && !ART_HITS.containsKey(sp.method_5667())
                && !SWEEPING.contains(sp.method_5667()) && index(sp.method_6047()) == 2
                && valid(sp, sp.method_6047())
                && eligibleEnemy(sp, victim, true)) sweep(sp, victim, amount);
        if (!accepted || amount <= 0 || victim.method_6032() >= beforeHealth
                || !victim.method_5805() || !(source.method_5529() instanceof class_3222 p)
                || !eligibleEnemy(p, victim, false)
                || ART_HITS.containsKey(p.method_5667())
                || SWEEPING.contains(p.method_5667())) return;
        int index = damageWeapon(p, source);
        if (index < 0) return;
        Soul s = soul(p);
        // The 10-tick passive gate applies to gear only, so every qualifying bow hit can proc.
        if (index != 5 && now(p) < s.passiveAfter) return;
        s.passiveAfter = now(p) + 10;
        Store.get(p.method_5682()).method_80();
        int level = level(p, index);
        // Bow hits always apply Fear; gear rolls 0.15 + 0.04 * (level - 1), so level 5 has a 0.31
        // chance.
        if (index == 5 || p.method_6051().method_43057() < 0.15F + .04F * (level - 1))
            HollowHarvestFear.apply(p, victim, 40 + 20 * level, level >= 4 ? 1 : 0);
    }

    /**
     * Finds up to 6 other eligible living entities in the struck entity's box grown by 1.6, 0.4
     * and 1.6, and within 4 blocks of the player (16 squared). It deals half the original damage,
     * at least 1, and knocks them back along the player's yaw.
     */
    private static void sweep(class_3222 p, class_1309 hit, float amount) {
        ArrayList<class_1309> around = new ArrayList<>();
        p.method_51469().method_47575(class_5575.method_31795(class_1309.class),
                hit.method_5829().method_1009(1.6, .4, 1.6), e -> e != hit && e != p
                        && e.method_5805() && p.method_5858(e) < 16 && eligibleEnemy(p, e, false), around, 6);
        if (around.isEmpty()) return;
        float swept = Math.max(1, amount * .5F);
        double yaw = Math.toRadians(p.method_36454());
        // Marking the player first makes the nested afterDamage calls skip sweeping and passives
        // for these extra hits.
        SWEEPING.add(p.method_5667());
        try {
            for (class_1309 e : around)
                if (e.method_5643(p.method_48923().method_48802(p), swept))
                    e.method_6005(.4, Math.sin(yaw), -Math.cos(yaw));
        } finally {
            SWEEPING.remove(p.method_5667());
        }
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_14706, class_3419.field_15248, 1F, 1F);
        p.method_7263();
    }

    /**
     * Grants XP only for a dead victim, a usable owner, a kill HollowHarvestCrusade accepts and a
     * credited weapon.
     */
    public static void creditKill(class_3222 owner, class_1309 victim, class_1282 source) {
        if (victim.method_5805() || !canUse(owner)
                || !HollowHarvestCrusade.eligibleKill(owner, victim)) return;
        int index = damageWeapon(owner, source);
        if (index < 0) return;
        Store store = Store.get(owner.method_5682());
        // The kill set stops one victim UUID from granting XP twice; it is trimmed to 4096 by
        // dropping the oldest entries.
        if (!store.kills.add(victim.method_5667())) return;
        while (store.kills.size() > 4096) store.kills.remove(store.kills.iterator().next());
        Soul s = soul(owner);
        int before = levelForXp(s.xp[index]);
        // Adds 3 XP when the victim's method_6063 value exceeds 100, otherwise 1, capped at
        // MAX_XP.
        s.xp[index] = Math.min(MAX_XP, s.xp[index] + (victim.method_6063() > 100 ? 3 : 1));
        store.method_80();
        if (levelForXp(s.xp[index]) > before) {
            owner.method_7353(class_2561.method_43470(NAMES[index] + " reaches level "
                    + levelForXp(s.xp[index]) + "."), false);
            // On level-up, every valid copy of that weapon in the inventory gets the new level
            // written to its stack.
            for (int i = 0; i < owner.method_31548().method_5439(); i++) {
                class_1799 st = owner.method_31548().method_5438(i);
                if (index(st) == index && valid(owner, st))
                    st.method_7948().method_10569(LANTERN, levelForXp(s.xp[index]));
            }
        }
    }

    /**
     * Idempotent. It registers each item or reuses one already in the registry under the same id,
     * so repeat or shared registration does not fail. It then hooks attack, block break, damage,
     * death and tick events.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        for (int i = 0; i < WEAPONS; i++) {
            class_2960 id = new class_2960("grimwake_reborn", "hollow_harvest_" + IDS[i]);
            ITEMS[i] = class_7923.field_41178.method_10250(id)
                    ? class_7923.field_41178.method_10223(id)
                    : class_2378.method_10230(class_7923.field_41178, id, create(i));
        }
        HollowHarvestFear.initialize();
        // Attacks with an armory item pass on the client or for creative players; otherwise they
        // pass only when the stack is valid and the target eligible, and fail for anything else.
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            class_1799 held = player.method_5998(hand);
            if (index(held) < 0) return class_1269.field_5811;
            if (world.method_8608() || player.method_7337()) return class_1269.field_5811;
            return player instanceof class_3222 p && valid(p, held) && target instanceof class_1309 enemy
                    && eligibleEnemy(p, enemy, false) ? class_1269.field_5811 : class_1269.field_5814;
        });
        // Breaking blocks is allowed unless the main hand holds an armory item that is not valid
        // for this player, with creative players exempt.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) ->
                index(player.method_6047()) < 0 || player.method_7337()
                        || player instanceof class_3222 p && valid(p, p.method_6047()));
        // Tagged arrows may hurt only eligible targets and only when credited as the bow. An
        // attacker holding an armory item in the main hand is allowed only as a creative player,
        // or with a valid stack against an eligible target, so other entities holding one deal
        // nothing.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> {
            class_1297 directEntity = source.method_5526();
            if (directEntity instanceof class_1665 arrow && arrow.method_5752().contains(ARROW)) {
                class_1297 causer = source.method_5529();
                return causer instanceof class_3222 p && damageWeapon(p, source) == 5
                        && eligibleEnemy(p, target, false);
            }
            class_1297 causer = source.method_5529();
            if (causer instanceof class_1309 user && index(user.method_6047()) >= 0)
                return user instanceof class_3222 p && (p.method_7337() || valid(p, p.method_6047())
                        && eligibleEnemy(p, target, false));
            return true;
        });
        // Every death whose attacker is a player is routed to creditKill, which applies its own
        // filters.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            class_1297 causer = source.method_5529();
            if (causer instanceof class_3222 p) creditKill(p, victim, source);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The work below runs once every 20 server ticks.
            if (server.method_3780() % 20 != 0) return;
            Store store = Store.get(server);
            // Shots whose until tick has passed are dropped and the Store is marked dirty.
            if (store.shots.entrySet().removeIf(e -> e.getValue().until < server.method_30002().method_8510()))
                store.method_80();
            // Keep at most one bound piece per player, and only one carrying the current seal.
            for (class_3222 p : server.method_3760().method_14571()) {
                boolean found = false;
                for (int i = 0; i < p.method_31548().method_5439(); i++) {
                    class_1799 item = p.method_31548().method_5438(i);
                    if (!owned(item, p.method_5667())) continue;
                    Soul s = store.player(p.method_5667());
                    // The first authentic piece is kept; any owned piece that is stale, has a
                    // wrong count or comes after the first authentic one is removed.
                    boolean authentic = s.seal != null && s.summoned == index(item)
                            && item.method_7947() == 1 && item.method_7969().method_25928(TOKEN)
                            && s.seal.equals(item.method_7969().method_25926(TOKEN));
                    if (!authentic || found) p.method_31548().method_5447(i, class_1799.field_8037);
                    else found = true;
                }
                if (found) p.method_31548().method_5431();
            }
        });
    }

    /**
     * Item settings shared by all six items before create adds anything per item.
     */
    private static class_1792.class_1793 settings() {
        return new class_1792.class_1793().method_24359().method_7894(class_1814.field_8903);
    }

    /**
     * True when a user exists and passes method_5715; the block-use overrides then skip the tool's
     * own block action, as the summon message's sneak-and-use hint describes.
     */
    private static boolean artClick(net.minecraft.class_1838 c) {
        class_1657 user = c.method_8036();
        return user != null && user.method_5715();
    }

    /**
     * Builds the item for each index. The int casts truncate the attack bonus for indexes 0, 2 and
     * 3 (3.0 to 3, 2.0 to 2, 1.0 to 1), while 1 and 4 keep the float; index 5 and above become the
     * bow with its own durability.
     */
    private static class_1792 create(int i) {
        class_1832 gear = i < GEAR_STATS.length ? new GearMaterial(GEAR_STATS[i][0]) : null;
        float bonus = i < GEAR_STATS.length ? GEAR_STATS[i][1] : 0;
        float speed = i < GEAR_STATS.length ? GEAR_STATS[i][2] : 0;
        return switch (i) {
            case 0 -> new class_1829(gear, (int) bonus, speed, settings()) {
                @Override
                public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
                    return use(world, player, hand);
                }
            };
            case 1 -> new class_1743(gear, bonus, speed, settings()) {
                @Override
                public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
                    return use(world, player, hand);
                }

                @Override
                public class_1269 method_7884(net.minecraft.class_1838 c) {
                    return artClick(c) ? class_1269.field_5811 : super.method_7884(c);
                }
            };
            case 2 -> new class_1794(gear, (int) bonus, speed, settings()) {
                @Override
                public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
                    return use(world, player, hand);
                }

                @Override
                public class_1269 method_7884(net.minecraft.class_1838 c) {
                    return artClick(c) ? class_1269.field_5811 : super.method_7884(c);
                }
            };
            case 3 -> new class_1810(gear, (int) bonus, speed, settings()) {
                @Override
                public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
                    return use(world, player, hand);
                }
            };
            case 4 -> new class_1821(gear, bonus, speed, settings()) {
                @Override
                public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
                    return use(world, player, hand);
                }

                @Override
                public class_1269 method_7884(net.minecraft.class_1838 c) {
                    return artClick(c) ? class_1269.field_5811 : super.method_7884(c);
                }
            };
            default -> new BoundBow(settings().method_7895(BOW_DURABILITY));
        };
    }

    /**
     * Refuses to start drawing on the server unless the held stack is valid. All firing happens on
     * release in method_7840, which replaces the parent's release handling.
     */
    private static final class BoundBow extends class_1753 {
        private BoundBow(class_1792.class_1793 settings) {
            super(settings);
        }

        @Override
        public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
            if (!world.method_8608() && (!(player instanceof class_3222 p) || !valid(p, player.method_5998(hand))))
                return class_1271.method_22431(player.method_5998(hand));
            return super.method_7836(world, player, hand);
        }

        @Override
        public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
            // Release is ignored on the client, for an invalid stack, during recovery, without
            // ammo, or below 0.1 charge.
            if (world.method_8608() || !(user instanceof class_3222 p) || !valid(p, stack)) return;
            Soul s = soul(p);
            if (now(p) < s.ready[5]) return;
            class_1799 ammo = p.method_18808(stack);
            if (ammo.method_7960()) return;
            float charge = class_1753.method_7722(method_7881(stack) - remainingUseTicks);
            if (charge < .1F) return;
            Store store = Store.get(p.method_5682());
            // The in-flight cap is checked before any arrow is created or ammo spent.
            if (store.shots.size() >= MAX_SHOTS) {
                p.method_7353(class_2561.method_43470("Too many Cinder arrows are already in flight; no arrow was spent."), true);
                return;
            }
            // Ammo that is not an arrow item falls back to the plain arrow item to build the
            // projectile.
            class_1744 arrowItem = ammo.method_7909() instanceof class_1744 item
                    ? item : (class_1744) class_1802.field_8107;
            class_1665 arrow;
            try {
                arrow = arrowItem.method_7702(world, ammo, p);
            } catch (RuntimeException | LinkageError unavailable) {
                p.method_7353(class_2561.method_43470("That arrow provider is unavailable; no arrow was spent."), true);
                return;
            }
            if (arrow == null || arrow.method_37908() != world || arrow.method_24921() != p
                    || arrow.method_31481()) return;
            // The chain is linked only once an arrow really exists, and a refused spawn restores
            // the previous chain, so a failed shot does not advance or reset it.
            Combo previousCombo = COMBOS.get(p.method_5667());
            Link link = link(p, 5);
            // Speed is charge * 3; a full charge also sets the flag on the arrow.
            arrow.method_24919(p, p.method_36455(), p.method_36454(), 0, charge * 3, 1);
            if (charge == 1) arrow.method_7439(true);
            // Base damage is 2.25 + 0.2 * (level - 1), times 1.5 with a combo bonus: level 3 with
            // a bonus gives 2.65 * 1.5 = 3.975, before the enchantment adjustments below.
            arrow.method_7438((2.25 + .2 * (level(p, 5) - 1)) * (link.bonus() ? 1.5 : 1));
            int power = class_1890.method_8225(class_1893.field_9103, stack);
            if (power > 0) arrow.method_7438(arrow.method_7448() + power * .5 + .5);
            int punch = class_1890.method_8225(class_1893.field_9116, stack);
            if (punch > 0) arrow.method_7449(punch);
            if (class_1890.method_8225(class_1893.field_9126, stack) > 0) arrow.method_5639(100);
            // The ammo-free shot applies only to the plain arrow item, and such arrows get the
            // pickup setting assigned below.
            boolean infinity = class_1890.method_8225(class_1893.field_9125, stack) > 0
                    && ammo.method_31574(class_1802.field_8107);
            if (infinity) arrow.field_7572 = class_1665.class_1666.field_7594;
            arrow.method_5780(ARROW);
            // The Shot is recorded with the current seal before spawning, so damageWeapon can
            // credit the arrow; resummoning later rotates the seal and stops crediting it.
            store.shots.put(arrow.method_5667(), new Shot(p.method_5667(), s.seal, now(p) + 200));
            store.method_80();
            // A refused spawn rolls back the shot record and the combo chain, and spends no ammo
            // or cooldown.
            if (!world.method_8649(arrow)) {
                store.shots.remove(arrow.method_5667());
                store.method_80();
                if (previousCombo != null) COMBOS.put(p.method_5667(), previousCombo); else COMBOS.remove(p.method_5667());
                return;
            }
            if (link.finisher()) finisher(p);
            if (!infinity) {
                ammo.method_7934(1);
                if (ammo.method_7960()) p.method_31548().method_7378(ammo);
            }
            // Recovery starts only after a successful spawn; then the inventory and Store are
            // marked changed and the use stat and sound are played.
            s.ready[5] = now(p) + cooldownTicks(5, level(p, 5));
            store.method_80();
            p.method_31548().method_5431();
            p.method_7259(class_3468.field_15372.method_14956(this));
            world.method_8396(null, p.method_24515(), class_3417.field_14600, class_3419.field_15248, 1F,
                    1F / (world.field_9229.method_43057() * .4F + 1.2F) + charge * .5F);
        }
    }
}
