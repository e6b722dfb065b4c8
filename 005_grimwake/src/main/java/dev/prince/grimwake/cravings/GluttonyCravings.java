/*
 * Runs a per-player craving cycle for players whose character has ORIGIN and is confirmed. Every
 * ROLL_MS of wall-clock time, three creature ids are drawn from pool(). Eating one through meal()
 * raises that meal's health percentage, counts a completion, starts a BONUS_MS bonus and grows the
 * digesting meals held in ry.* scores. All state lives in Store, keyed by player UUID, and most
 * entry points (snapshot, page, meal, /cravings and the 200-tick timer) roll a due list through
 * due() and roll() before reading it. page() writes the same state into scoreboard values, and
 * status() renders it as chat text.
 */
package dev.prince.grimwake.cravings;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.gluttonysign.GluttonySignPages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.tag.convention.v1.ConventionalEntityTypeTags;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Gluttony craving mechanic: three random creatures per two-hour roll. Eating one
 * multiplies that meal's health (x2.00, x2.25, x2.50 as the list is finished), and each
 * satisfied craving adds +15% on every meal for an hour. {@link #meal} returns the
 * multiplier for a single meal.
 */
public final class GluttonyCravings implements ModInitializer {

    /**
     * Only a character whose origin equals this exact string, and whose confirmed flag is set,
     * passes eligible().
     */
    static final String ORIGIN = "giant:giant";
    /**
     * 120 minutes in milliseconds (7,200,000); due() compares it with System.currentTimeMillis(),
     * not with game time.
     */
    static final long ROLL_MS = 120L * 60_000;
    /**
     * 60 minutes (3,600,000 ms); each satisfied craving sets bonusEnd to now plus this, so a later
     * craving restarts the full hour.
     */
    static final long BONUS_MS = 60L * 60_000;
    // Fallback when the eatable creature list yields fewer than six usable creatures.
    static final String[] POOL = {
            "minecraft:zombie", "minecraft:skeleton", "minecraft:spider",
            "minecraft:cave_spider", "minecraft:creeper", "minecraft:enderman",
            "minecraft:witch", "minecraft:pillager", "minecraft:vindicator",
            "minecraft:piglin", "minecraft:hoglin", "minecraft:blaze",
            "minecraft:wither_skeleton", "minecraft:husk", "minecraft:drowned",
            "minecraft:stray", "minecraft:slime", "minecraft:magma_cube",
            "minecraft:phantom", "minecraft:zombified_piglin",
            "minecraft:silverfish", "minecraft:guardian", "minecraft:evoker",
            "minecraft:vex" };

    /** Eatable creatures for the roll, cached once; falls back to {@link #POOL} if
     * fewer than six are found, so a roll always has enough options. */
    private static List<String> pool;

    /**
     * Built on the first call and reused afterwards, so later changes to the eatable list are not
     * picked up. roll() shuffles a copy of it, and page() relies on this fixed order for its index
     * scores.
     */
    static List<String> pool() {
        if (pool != null) return pool;
        ArrayList<String> out = new ArrayList<>();
        try {
            for (String id : GluttonySignPages.eatableTypes()) {
                // An id that does not parse yields null and is skipped.
                net.minecraft.class_2960 li = net.minecraft.class_2960.method_12829(id);
                if (li == null) continue;
                // An id that parses but is not registered maps to null and is dropped by the next
                // test.
                final net.minecraft.class_1299<?> t = net.minecraft.class_7923.field_41177.method_17966(li).orElse(null);
                // Drops five specific types, anything carrying the conventional bosses tag, and
                // any id containing "boss".
                if (t == null || t == net.minecraft.class_1299.field_6097 || t == net.minecraft.class_1299.field_6116
                        || t == net.minecraft.class_1299.field_6119 || t == net.minecraft.class_1299.field_6095
                        || t == net.minecraft.class_1299.field_6065 || t.method_20210(ConventionalEntityTypeTags.BOSSES)
                        || id.contains("boss")) continue;
                out.add(id);
            }
        } catch (RuntimeException | LinkageError e) {
            // Any failure while reading the list discards the partial result, which then falls
            // back to the built-in POOL below.
            out.clear();
        }
        // At least six creatures are required. For example, five usable ids are thrown away in
        // favour of all 24 POOL entries, so roll() can always take three entries.
        if (out.size() < 6) out = new ArrayList<>(java.util.List.of(POOL));
        pool = out;
        return pool;
    }

    // Per-player state: three creature ids, which are satisfied, how many, and the bonus end.
    static final class P {
        /**
         * Both values are wall-clock millis. A rolledAt of 0 marks a player who has never been
         * rolled, and a bonusEnd at or before now means no active bonus.
         */
        long rolledAt, bonusEnd;
        /**
         * Empty strings until the first roll; after that each holds a namespaced creature id.
         */
        final String[] slot = {"", "", ""};
        /**
         * done[i] pairs with slot[i], and roll() rewrites both together.
         */
        final boolean[] done = new boolean[3];
        String fav = ""; // preferred food: +50% each meal, 30% chance to be rolled into the first slot
        /**
         * Cravings satisfied since the last roll, from 0 to 3. It sets the craving multiplier, the
         * bonus size and the feeding rate.
         */
        int completed;
    }

    // Persistent 'grimwake_cravings'.
    public static final class Store extends class_18 {
        /**
         * One entry per player UUID, created on first access by of(); nothing here removes
         * entries.
         */
        final Map<UUID, P> m = new HashMap<>();
        /**
         * Fetches the saved instance named grimwake_cravings from the server's saved data. It is
         * built with read() when data exists and with the no-argument constructor otherwise.
         */
        static Store get(MinecraftServer s) {
            return s.method_30002().method_17983().method_17924(Store::read, Store::new,
                    "grimwake_cravings");
        }
        /**
         * Creates a blank P on first lookup, so callers never get null; a lookup alone therefore
         * adds an entry.
         */
        P of(UUID id) { return m.computeIfAbsent(id, k -> new P()); }
        /**
         * Each top-level key is a player UUID string holding a compound of that player's fields,
         * the inverse of method_75.
         */
        static Store read(class_2487 n) {
            Store s = new Store();
            for (String key : n.method_10541()) {
                try {
                    class_2487 c = n.method_10562(key);
                    // UUID.fromString throws IllegalArgumentException on a malformed key before
                    // of() runs, so a bad key is skipped without leaving an entry.
                    P p = s.of(UUID.fromString(key));
                    p.rolledAt = c.method_10537("rolledAt");
                    p.bonusEnd = c.method_10537("bonusEnd");
                    p.fav = c.method_10558("fav");
                    p.completed = c.method_10550("completed");
                    class_2499 l = c.method_10554("slot", 8);
                    // Reads at most three slots. A shorter or missing list leaves the remaining
                    // slots empty and their done flags false, because done flags are read only for
                    // slots present in the list.
                    for (int i = 0; i < 3 && i < l.size(); i++) {
                        p.slot[i] = l.method_10608(i);
                        p.done[i] = c.method_10571("done" + i) != 0;
                    }
                } catch (IllegalArgumentException ignored) { }
            }
            return s;
        }
        /**
         * Writes each player as a compound under its UUID string. Slots go into a list of three
         * strings and the done flags into separate done0..done2 bytes, matching what read()
         * expects.
         */
        @Override public class_2487 method_75(class_2487 n) {
            m.forEach((id, p) -> {
                class_2487 c = new class_2487();
                c.method_10544("rolledAt", p.rolledAt);
                c.method_10544("bonusEnd", p.bonusEnd);
                c.method_10582("fav", p.fav);
                c.method_10569("completed", p.completed);
                class_2499 l = new class_2499();
                for (int i = 0; i < 3; i++) {
                    l.add(class_2519.method_23256(p.slot[i]));
                    c.method_10567("done" + i, (byte) (p.done[i] ? 1 : 0));
                }
                c.method_10566("slot", l);
                n.method_10566(id.toString(), c);
            });
            return n;
        }
    }

    // Read-only copy of a player's craving state.
    public record Snapshot(String[] ids, boolean[] done, int completed, int bonusPct, int minutesToNew,
            int bonusMinutes, String fav) { }

    /** Rolls if due for an eligible player, then reports the current craving state. */
    public static Snapshot snapshot(class_3222 p) {
        // Unlike meal(), an ineligible player still gets a state back. It is never rolled here, so
        // it may be empty or stale.
        Store store = Store.get(p.method_5682());
        P d = store.of(p.method_5667());
        long now = System.currentTimeMillis();
        if (eligible(p) && due(d, now)) {
            roll(p, d, now);
            store.method_80();
        }
        // bonusPct is 15 per completion only while the bonus is active, so 2 completions give 30.
        // minutesToNew truncates, so 90 seconds left shows 1. bonusMinutes is raised to at least 1
        // while any bonus time remains. The arrays are cloned so the caller cannot alter stored
        // state.
        return new Snapshot(d.slot.clone(), d.done.clone(), d.completed, now < d.bonusEnd ? 15 * d.completed : 0,
                (int) (Math.max(0, d.rolledAt + ROLL_MS - now) / 60_000L),
                now < d.bonusEnd ? (int) Math.max(1, (d.bonusEnd - now) / 60_000L) : 0, d.fav);
    }

    static boolean eligible(class_3222 p) {
        try {
            // Any RuntimeException from the lookup or the field reads counts as not eligible.
            CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
            return ORIGIN.equals(c.origin) && c.confirmed;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static net.minecraft.class_2561 name(String id) {
        // An unknown id shows as itself, not as the registry's default entity.
        return net.minecraft.class_7923.field_41177.method_17966(new net.minecraft.class_2960(id))
                .map(net.minecraft.class_1299::method_5897).orElse(net.minecraft.class_2561.method_43470(id));
    }

    // Draws three distinct creatures from the shuffled pool and clears the progress.
    static void roll(class_3222 p, P d, long now) {
        // Seeded from one long drawn through the player, so the shuffle and the 30% favorite check
        // share one sequence.
        java.util.Random rnd = new java.util.Random(p.method_6051().method_43055());
        // Shuffles a copy because the cached pool order must stay fixed for the index scores
        // written by page().
        ArrayList<String> pool = new ArrayList<>(pool());
        java.util.Collections.shuffle(pool, rnd);
        // Pool entries beyond index 2 stay unused unless the favorite swap below needs a
        // replacement.
        for (int i = 0; i < 3; i++) {
            d.slot[i] = pool.get(i);
            d.done[i] = false;
        }
        // With a 30% chance the favorite takes the first slot; a copy of it in another
        // slot is replaced by a creature not yet in the list.
        if (!d.fav.isEmpty() && rnd.nextInt(100) < 30) {
            // The creature drawn for slot 0 is simply overwritten; only slots 1 and 2 are checked
            // for a duplicate of the favorite.
            d.slot[0] = d.fav;
            for (int i = 1; i < 3; i++) if (d.slot[i].equals(d.fav)) {
                // Takes the first shuffled creature that differs from the favorite and from both
                // other slots. For example, if slot 2 equals the favorite, the first pool entry
                // equal to neither the favorite nor slot 1 replaces it.
                for (String c : pool) if (!c.equals(d.fav) && !c.equals(d.slot[1]) && !c.equals(d.slot[2])) {
                    d.slot[i] = c; break;
                }
            }
        }
        // bonusEnd is not touched, so an hour already running continues. Every bonus figure is 15
        // times completed, though, and that is reset to 0 here.
        d.rolledAt = now;
        d.completed = 0;
    }

    /**
     * Example: a list rolled at 1,000,000 ms is due again from 8,200,000 ms; a rolledAt of 0 means
     * never rolled and is due at once.
     */
    static boolean due(P d, long now) { return d.rolledAt == 0 || now >= d.rolledAt + ROLL_MS; }

    /** Sets the player's score on the named objective, creating a dummy objective if it is missing. */
    static void score(class_3222 p, String name, int v) {
        class_2995 board = p.method_5682().method_3845();
        class_266 o = board.method_1165(name);
        // A missing objective is created with the dummy criterion and displayed under its own
        // name, so page() also works on a fresh world.
        if (o == null) o = board.method_1168(name, class_274.field_1468,
                net.minecraft.class_2561.method_43470(name), class_274.class_275.field_1472);
        // Writes the value for the player's scoreboard name, overwriting any earlier value.
        board.method_1180(p.method_5820(), o).method_1128(v);
    }

    // Writes the craving state into the player's gt.* scores, rolling first if due.
    static void page(class_3222 p) {
        // Rolls without checking eligibility; the page command checks it before calling.
        Store store = Store.get(p.method_5682());
        P d = store.of(p.method_5667());
        long now = System.currentTimeMillis();
        if (due(d, now)) { roll(p, d, now); store.method_80(); }
        List<String> pool = pool();
        for (int i = 0; i < 3; i++) {
            score(p, "gt.cr" + (i + 1), pool.indexOf(d.slot[i]) + 1); // 0 = not in the pool, else its 1-based position
            score(p, "gt.cd" + (i + 1), d.done[i] ? 1 : 0);
        }
        score(p, "gt.crfav",   // 1-based pool position of the favorite, 99 when outside the pool, 0 when unset
                d.fav.isEmpty() ? 0 : pool.contains(d.fav) ? pool.indexOf(d.fav) + 1 : 99);
        // Whole minutes until the next roll, truncated and never negative.
        score(p, "gt.crmin", (int) (Math.max(0, d.rolledAt + ROLL_MS - now) / 60_000L));
        score(p, "gt.crdone", d.completed);
        // Drops to 0 once the bonus has ended, even if completed is still above 0.
        score(p, "gt.crbon", now < d.bonusEnd ? 15 * d.completed : 0);
        // At least 1 while any bonus time remains, so an active bonus never shows 0 minutes.
        score(p, "gt.crbmin", now < d.bonusEnd ? (int) Math.max(1, (d.bonusEnd - now) / 60_000L) : 0);
    }

    // Chat summary shown by /cravings.
    static net.minecraft.class_2561 status(class_3222 p, P d, long now) {
        var out = net.minecraft.class_2561.method_43470("CRAVINGS")
                .method_27695(net.minecraft.class_124.field_1065, net.minecraft.class_124.field_1067);
        // Whole minutes, split below into hours and minutes: 95 gives "1h 35m".
        long left = Math.max(0, d.rolledAt + ROLL_MS - now) / 60_000L;
        out.method_10852(net.minecraft.class_2561.method_43470(" (new ones in " + (left / 60) + "h "
                + (left % 60) + "m)").method_27692(net.minecraft.class_124.field_1080));
        for (int i = 0; i < 3; i++) {
            out.method_10852(net.minecraft.class_2561.method_43470("\n " + (d.done[i] ? "[x] " : "[ ] "))
                    .method_27692(d.done[i] ? net.minecraft.class_124.field_1060 : net.minecraft.class_124.field_1080))
                    .method_10852(name(d.slot[i]).method_27661()
                            .method_27692(d.done[i] ? net.minecraft.class_124.field_1060 : net.minecraft.class_124.field_1068));
            // The multiplier and feeding rate come from the current completion count, which is
            // what the next satisfied craving would get. With one craving done, an open slot shows
            // x2.25 and +12.5%.
            out.method_10852(net.minecraft.class_2561.method_43470(d.done[i] ? "  done"
                    : "  x" + String.format(java.util.Locale.ROOT, "%.2f", (200 + 25 * d.completed) / 100.0)
                            + " health when eaten, +" + feedText(d.completed) + " to the meals in you")
                    .method_27692(net.minecraft.class_124.field_1063));
        }
        // Uses the same active-bonus test and 1-minute floor as snapshot() and page().
        if (now < d.bonusEnd) {
            out.method_10852(net.minecraft.class_2561.method_43470("\n Digestion bonus: +" + 15 * d.completed
                    + "% on every meal for " + Math.max(1, (d.bonusEnd - now) / 60_000L) + " more minutes")
                    .method_27692(net.minecraft.class_124.field_1075));
        } else {
            out.method_10852(net.minecraft.class_2561.method_43470("\n No digestion bonus: satisfy a craving for"
                    + " +15% on every meal for an hour").method_27692(net.minecraft.class_124.field_1063));
        }
        out.method_10852(net.minecraft.class_2561.method_43470("\n Favorite food: ")
                .method_27692(net.minecraft.class_124.field_1080));
        out.method_10852(d.fav.isEmpty()
                ? net.minecraft.class_2561.method_43470("none (/cravings favorite <creature>)")
                        .method_27692(net.minecraft.class_124.field_1063)
                : name(d.fav).method_27661().method_27692(net.minecraft.class_124.field_1076)
                        .method_10852(net.minecraft.class_2561.method_43470("  x1.5 on every meal, 30% to be craved")
                                .method_27692(net.minecraft.class_124.field_1063)));
        return out;
    }

    /** Returns this meal's health multiplier in percent; a satisfied craving also feeds the stomach. */
    static int meal(class_3222 p, net.minecraft.class_1309 mob) {
        // An ineligible player gets a plain 100 percent, and their state is neither rolled nor
        // saved.
        if (!eligible(p)) return 100;
        Store store = Store.get(p.method_5682());
        P d = store.of(p.method_5667());
        long now = System.currentTimeMillis();
        // A roll done here is saved by the method_80 call at the end.
        if (due(d, now)) roll(p, d, now);
        // The creature's registry id as a namespaced string, the same form the slots hold.
        String type = net.minecraft.class_7923.field_41177.method_10221(mob.method_5864()).toString();
        // The bonus is computed before any craving is satisfied, so a craving eaten now does not
        // raise its own meal by the new bonus.
        int m = now < d.bonusEnd ? 100 + 15 * d.completed : 100;
        for (int i = 0; i < 3; i++) {
            // Only the first open slot matching the creature counts; the break below stops further
            // matches.
            if (d.done[i] || !d.slot[i].equals(type)) continue;
            final int craved = 200 + 25 * d.completed; // 2.00, 2.25, 2.50 as the list is finished
            final int feed = feedPermille(d.completed);
            // The craving multiplier replaces the bonus rather than stacking on it. With one
            // craving done and the bonus active, m is 115 and becomes 225.
            if (craved > m) { m = craved; }
            // craved and feed are taken before completed is incremented, so the first craving
            // gives x2.00 and a 10% feed.
            d.done[i] = true;
            d.completed++;
            // Restarts a full hour from now. The bonus now counts 15 percent for each completion,
            // this one included.
            d.bonusEnd = now + BONUS_MS;
            // The craving strengthens the stomach: the meals already digesting gain more.
            int fed = feedStomach(p, feed);
            var line = net.minecraft.class_2561.method_43470("  x"
                    + String.format(java.util.Locale.ROOT, "%.2f", craved / 100.0)
                    + " health, " + d.completed + "/3, +" + 15 * d.completed + "% on every meal for an hour")
                    .method_27692(net.minecraft.class_124.field_1080);
            // The extra text appears only when some digesting meal actually grew; fed is shown
            // divided by 100.
            if (fed > 0) {
                line.method_10852(net.minecraft.class_2561.method_43470(", +" + String.format(java.util.Locale.ROOT, "%.2f", fed / 100.0) + " HP to the meals already in you").method_27692(net.minecraft.class_124.field_1065));
            }
            p.method_7353(net.minecraft.class_2561.method_43470("CRAVING SATISFIED: ")
                    .method_27695(net.minecraft.class_124.field_1065, net.minecraft.class_124.field_1067)
                    .method_10852(name(type).method_27661().method_27692(net.minecraft.class_124.field_1068))
                    .method_10852(line), false);
            break;
        }
        // Applied after the craving, so the two stack: 225 * 150 / 100 = 337 with integer
        // division. The favorite counts even when it is not craved.
        if (type.equals(d.fav)) m = m * 150 / 100; // favorite food: x1.5 on the meal itself
        // Saves on every eligible meal, which also covers a roll above when no craving matched.
        store.method_80();
        return m;
    }

    /** Feeding rate in permille: 10% plus 2.5% per craving satisfied before, at most 15%. */
    public static int feedPermille(int satisfiedBefore) {
        // Clamps the count to 0..2, giving 100, 125 or 150 permille; negative or larger counts
        // land on the ends.
        return 100 + 25 * Math.max(0, Math.min(2, satisfiedBefore));
    }

    /** Human-readable feeding bonus for the message lines. */
    public static String feedText(int satisfiedBefore) {
        int p = feedPermille(satisfiedBefore);
        // Whole percents print without decimals: 100 gives "10%", 125 gives "12.5%" and 150 gives
        // "15%".
        return p % 10 == 0 ? (p / 10) + "%"
                : String.format(java.util.Locale.ROOT, "%.1f%%", p / 10.0);
    }

    /** Adds the given permille of each still-digesting meal's unused health to its ry.hp score.
     * Returns the total health added. */
    static int feedStomach(class_3222 p, int permille) {
        var server = p.method_5682();
        class_2995 b = server.method_3845();
        // Stomach due times are compared with this world time value, not with the wall clock used
        // for cravings.
        long now = server.method_30002().method_8510();
        String who = p.method_5820();
        int added = 0;
        // Checks twelve numbered meal slots, ry.hp0..ry.hp11, each with its ry.due and optional
        // ry.used scores.
        for (int i = 0; i < 12; i++) {
            class_266 hpO = b.method_1165("ry.hp" + i), dueO = b.method_1165("ry.due" + i);
            // A slot counts only if both its hp and due objectives exist and the player has a
            // score in each.
            if (hpO == null || dueO == null || !b.method_1183(who, hpO) || !b.method_1183(who, dueO)) continue;
            class_267 hp = b.method_1180(who, hpO);
            int used = 0;
            class_266 usedO = b.method_1165("ry.used" + i);
            // A missing ry.used objective or score means none of the meal has been used yet.
            if (usedO != null && b.method_1183(who, usedO)) used = b.method_1180(who, usedO).method_1126();
            // Empty meals and meals whose due time has passed are left alone.
            if (hp.method_1126() < 1 || b.method_1180(who, dueO).method_1126() <= now) continue;
            // Permille of the part of the meal not yet used.
            int add = Math.max(0, hp.method_1126() - used) * permille / 1000;
            // Example: hp 400, used 100 and 125 permille give 300 * 125 / 1000 = 37, the fraction
            // dropped; a used value above hp adds nothing.
            if (add > 0) { hp.method_1128(hp.method_1126() + add); added += add; }
        }
        return added;
    }

    @Override
    public void onInitialize() {
        // Commands: the meal and page hooks (op level 2), and /cravings with favorite and reroll.
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
            // Scales the meal of the nearest creature tagged gt.crmob within 20 blocks; 100 when there is none.
            dispatcher.register(net.minecraft.class_2170.method_9247("grimwake_craving_meal")
                .requires(s -> s.method_9259(2))
                .executes(c -> {
                    // The meal hook returns the percentage as the command result so a calling
                    // function can store it; a non-player source gets 100.
                    class_3222 p = c.getSource().method_44023();
                    if (p == null) return 100;
                    net.minecraft.class_1309 found = null;
                    // Keeps the entity with the smallest value of method_5858; on a tie the first
                    // one found stays.
                    double best = Double.MAX_VALUE;
                    for (net.minecraft.class_1309 e : p.method_37908().method_8390(net.minecraft.class_1309.class,
                            p.method_5829().method_1014(20), x -> x.method_5752().contains("gt.crmob"))) {
                        double q = e.method_5858(p);
                        if (q < best) { best = q; found = e; }
                    }
                    return found == null ? 100 : meal(p, found);
                }));
            // Writes the craving state into the gt.* scores for an eligible player.
            dispatcher.register(net.minecraft.class_2170.method_9247("grimwake_craving_page")
                .requires(s -> s.method_9259(2))
                .executes(c -> {
                    class_3222 p = c.getSource().method_44023();
                    // Returns 0 for non-players and ineligible players, so a calling function can
                    // tell the page was not written.
                    if (p == null || !eligible(p)) return 0;
                    page(p);
                    return 1;
                }));
            dispatcher.register(net.minecraft.class_2170.method_9247("cravings")
                .executes(c -> {
                    class_3222 p = c.getSource().method_9207();
                    if (!eligible(p)) {
                        p.method_7353(net.minecraft.class_2561.method_43470(
                                "Only the Gluttony origin has cravings.")
                                .method_27692(net.minecraft.class_124.field_1065), false);
                        return 0;
                    }
                    Store store = Store.get(p.method_5682());
                    P d = store.of(p.method_5667());
                    long now = System.currentTimeMillis();
                    // Rolls and saves a due list before showing it, so the chat view never shows
                    // an expired list.
                    if (due(d, now)) { roll(p, d, now); store.method_80(); }
                    p.method_7353(status(p, d, now), false);
                    return 1;
                })
                // Set (or change) the favorite food; autocomplete lists the registered entity types.
                .then(net.minecraft.class_2170.method_9247("favorite")
                    .then(net.minecraft.class_2170.method_9244("creature",
                            com.mojang.brigadier.arguments.StringArgumentType.word())
                        .suggests((ctx, b) -> net.minecraft.class_2172.method_9270(
                                net.minecraft.class_7923.field_41177.method_10235(), b))
                        .executes(c -> {
                            class_3222 p = c.getSource().method_9207();
                            if (!eligible(p)) {
                                p.method_7353(net.minecraft.class_2561.method_43470(
                                        "Only the Gluttony origin has a favorite food."), false);
                                return 0;
                            }
                            // A bare name gets the minecraft namespace, so "zombie" becomes
                            // "minecraft:zombie"; a name that does not parse gives null.
                            var li = net.minecraft.class_2960.method_12829(
                                    com.mojang.brigadier.arguments.StringArgumentType
                                            .getString(c, "creature").contains(":")
                                            ? com.mojang.brigadier.arguments.StringArgumentType
                                                    .getString(c, "creature")
                                            : "minecraft:" + com.mojang.brigadier.arguments
                                                    .StringArgumentType.getString(c, "creature"));
                            var t = li == null ? null
                                    : net.minecraft.class_7923.field_41177.method_17966(li).orElse(null);
                            // The favorite is checked against the registry here, not against
                            // pool(), so it may lie outside the pool; page() then reports it as
                            // 99.
                            if (t == null || t == net.minecraft.class_1299.field_6097
                                    || !t.method_5896()) {
                                p.method_7353(net.minecraft.class_2561.method_43470(
                                        "That is not a creature you can eat.")
                                        .method_27692(net.minecraft.class_124.field_1061), false);
                                return 0;
                            }
                            Store store = Store.get(p.method_5682());
                            // Stored as the parsed id's string form, which matches the registry
                            // ids meal() compares against.
                            store.of(p.method_5667()).fav = li.toString();
                            store.method_80();
                            p.method_7353(net.minecraft.class_2561.method_43470("Favorite food: ")
                                    .method_27692(net.minecraft.class_124.field_1065)
                                    .method_10852(t.method_5897().method_27661()
                                            .method_27692(net.minecraft.class_124.field_1076))
                                    .method_10852(net.minecraft.class_2561.method_43470(
                                            "  x1.5 on every meal of it, 30% chance to be craved")
                                            .method_27692(net.minecraft.class_124.field_1080)), false);
                            return 1;
                        })))
                .then(net.minecraft.class_2170.method_9247("favorite").then(
                        net.minecraft.class_2170.method_9247("clear").executes(c -> {
                            class_3222 p = c.getSource().method_9207();
                            Store store = Store.get(p.method_5682());
                            // Clearing has no eligibility check. An empty favorite disables both
                            // the 30% slot chance and the x1.5 meal bonus.
                            store.of(p.method_5667()).fav = "";
                            store.method_80();
                            p.method_7353(net.minecraft.class_2561.method_43470("Favorite food cleared."), false);
                            return 1;
                        })))
                .then(net.minecraft.class_2170.method_9247("reroll").requires(s -> s.method_9259(2))
                    .executes(c -> {
                        // Rolls even when the list is not due, resetting progress and restarting
                        // the two-hour timer from now.
                        class_3222 p = c.getSource().method_9207();
                        Store store = Store.get(p.method_5682());
                        P d = store.of(p.method_5667());
                        roll(p, d, System.currentTimeMillis());
                        store.method_80();
                        p.method_7353(status(p, d, System.currentTimeMillis()), false);
                        return 1;
                    })));
        });

        // Every 200 ticks, rolls due lists for eligible players and tells them in chat.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs only on every 200th tick.
            if (server.method_3780() % 200 != 0) return;
            long now = System.currentTimeMillis();
            // The store is fetched lazily, so a server with no eligible players online never loads
            // it here.
            Store store = null;
            for (class_3222 p : server.method_3760().method_14571()) {
                if (!eligible(p)) continue;
                if (store == null) store = Store.get(server);
                P d = store.of(p.method_5667());
                if (!due(d, now)) continue;
                // Checked before roll() sets rolledAt, to choose the first-roll message.
                boolean first = d.rolledAt == 0;
                roll(p, d, now);
                store.method_80();
                p.method_7353(net.minecraft.class_2561.method_43470(first
                        ? "Your hunger has a voice now. "
                        : "Your cravings changed. ")
                        .method_27692(net.minecraft.class_124.field_1065)
                        .method_10852(net.minecraft.class_2561.method_43470("/cravings")
                                .method_27692(net.minecraft.class_124.field_1054)), false);
            }
        });
    }
}
