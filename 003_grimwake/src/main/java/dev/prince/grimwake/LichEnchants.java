/*
 * Keeps a per-player library of learned enchantments and two selection lists, one for armor and
 * one for weapons, and writes them onto tagged items. consume eats the held enchanted stack into
 * the library. list and view build a sorted, paged menu and write it to command storage. toggle
 * flips one menu row, and migrate imports an older stored list once. Each path that changes the
 * data marks the character store and then calls apply, which rebuilds the enchants on shell pieces
 * and on the darkness item. The compound from data is edited in place, so lib, on and selected
 * create any missing list as a side effect.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

public final class LichEnchants {
    /**
     * Cap on how many selected enchants may be on at once in one menu, counted only over entries
     * that fit that menu.
     */
    static final int MAX_ON = 5;
    /**
     * Rows per menu page; view and toggle both use it to map a row to a list index.
     */
    static final int PER_PAGE = 10;
    /**
     * Cap on distinct library ids; raising the level of an id already known is not limited by it.
     */
    static final int MAX_LIB = 96;
    /**
     * Command storage id that view overwrites with the full menu compound.
     */
    static final class_2960 STORAGE = new class_2960("grimwake", "lich_ench");
    public static final class_2960 ICY_THORNS = new class_2960("zenith", "icy_thorns");
    /**
     * Slots scanned for worn shell pieces; apply passes the field_6174 slot to enchant as the
     * chest flag.
     */
    private static final class_1304[] SHELL = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};

    // =========================================================
    // Fit: each enchant is checked against representative armor or weapon stacks,
    // built once on first use, to decide which menu it belongs to.
    // =========================================================
    private static class_1799[] armor, weapons;

    /**
     * One learned enchant that fits the menu being built; id is the registry string used as sort
     * key and stored-list key.
     */
    record Entry(class_1887 enchant, String id, int level) {}

    /**
     * The probe stacks are built on the first call and reused; both arrays are assigned together,
     * so a null check on armor covers both. An enchant fits a group if any probe in it accepts it,
     * so one accepting weapon type is enough to place it in the weapon menu.
     */
    static boolean fits(class_1887 enchant, boolean forArmor) {
        // curses never fit
        if (enchant.method_8195()) return false;
        if (armor == null) {
            armor = new class_1799[]{new class_1799(class_1802.field_22027), new class_1799(class_1802.field_22028),
                    new class_1799(class_1802.field_22029), new class_1799(class_1802.field_22030)};
            weapons = new class_1799[]{new class_1799(class_1802.field_22022), new class_1799(class_1802.field_22025),
                    new class_1799(class_1802.field_8102), new class_1799(class_1802.field_8399), new class_1799(class_1802.field_8547)};
        }
        for (class_1799 s : forArmor ? armor : weapons) if (enchant.method_8192(s)) return true;
        return false;
    }

    /**
     * Returns the live per-player compound from CharacterStore; callers change it directly and
     * must call dirty afterward so the change is saved.
     */
    static class_2487 data(class_3222 player) {
        return CharacterStore.get(player.method_5682()).player(player.method_5667()).lichEnchants;
    }

    /**
     * Marks the whole store as changed; each change to data is followed by this.
     */
    private static void dirty(class_3222 player) {
        CharacterStore.get(player.method_5682()).method_80();
    }

    // ---- stored library and selection lists ----
    private static class_2499 lib(class_2487 root) {
        // The library is created empty on first access; its entries are compounds holding a string
        // id and an int lvl.
        if (!root.method_10573("lib", 9)) root.method_10566("lib", new class_2499());
        return root.method_10554("lib", 10);
    }

    private static class_2499 on(class_2487 root, boolean forArmor) {
        // "armor" and "dark" hold selected ids as strings; "dark" is the weapon selection that
        // apply uses for the darkness item.
        String key = forArmor ? "armor" : "dark";
        if (!root.method_10573(key, 9)) root.method_10566(key, new class_2499());
        return root.method_10554(key, 8);
    }

    /**
     * Ids that Frostfire supplies by itself; while it is active they never take an ordinary armor
     * slot.
     */
    private static boolean automatic(String id) { return id.equals(ICY_THORNS.toString()) || id.equals("minecraft:frost_walker"); }

    /**
     * While Frostfire is active, the armor selection comes from a separate armor_frost list. That
     * list is seeded once from the plain armor list with the automatic ids dropped, then changes
     * on its own. Leaving Frostfire brings back the plain selection as it was. Example: a plain
     * list of frost_walker and protection seeds armor_frost with protection alone.
     */
    private static class_2499 selected(class_3222 player, class_2487 root, boolean forArmor) {
        if (forArmor && LichElements.frostfire(player)) {
            if (!root.method_10573("armor_frost", 9)) {
                class_2499 keep = new class_2499(); class_2499 old = on(root, true);
                for (int i = 0; i < old.size(); i++) if (!automatic(old.method_10608(i))) keep.add(class_2519.method_23256(old.method_10608(i)));
                root.method_10566("armor_frost", keep); dirty(player);
            }
            return root.method_10554("armor_frost", 8);
        }
        return on(root, forArmor);
    }

    /**
     * One rank above the learned level, with negatives treated as 0, computed in long and capped
     * at 32767. Learned 0 gives 1, learned 3 gives 4, and Integer.MAX_VALUE gives 32767 instead of
     * overflowing.
     */
    public static int frostBonusLevel(int learned) { return (int) Math.min(Short.MAX_VALUE, Math.max(0, learned) + 1L); }
    /**
     * Zero whenever Frostfire is inactive, so the subtitle in view and the bonus in enchant agree
     * on when the bonus exists.
     */
    public static int icyThornsLevel(class_3222 player) { return LichElements.frostfire(player) ? frostBonusLevel(level(lib(data(player)), ICY_THORNS.toString())) : 0; }
    /**
     * True if any worn or carried shell piece still has the GrimwakeFrostBonus flag that enchant
     * sets on a chest piece.
     */
    static boolean hasFrostBonus(class_3222 player) {
        for (class_1304 slot : SHELL) { class_1799 s = player.method_6118(slot); if (shell(s) && s.method_7969().method_10577("GrimwakeFrostBonus")) return true; }
        for (int i = 0; i < player.method_31548().method_5439(); i++) { class_1799 s = player.method_31548().method_5438(i); if (shell(s) && s.method_7969().method_10577("GrimwakeFrostBonus")) return true; }
        return false;
    }

    /**
     * Linear search by id; 0 means not learned, which consume and migrate treat as a new entry.
     */
    private static int level(class_2499 lib, String id) {
        for (int i = 0; i < lib.size(); i++) {
            class_2487 e = lib.method_10602(i);
            if (e.method_10558("id").equals(id)) return e.method_10550("lvl");
        }
        return 0;
    }

    /**
     * Overwrites the level of an existing id even when the new level is lower, so callers compare
     * first; an unknown id is appended as a new compound.
     */
    private static void learn(class_2499 lib, String id, int lvl) {
        for (int i = 0; i < lib.size(); i++) {
            class_2487 e = lib.method_10602(i);
            if (e.method_10558("id").equals(id)) { e.method_10569("lvl", lvl); return; }
        }
        class_2487 e = new class_2487();
        e.method_10582("id", id);
        e.method_10569("lvl", lvl);
        lib.add(e);
    }

    /**
     * Gives -1 when the id is not selected; toggle uses a found index to remove the entry.
     */
    private static int indexOf(class_2499 on, String id) {
        for (int i = 0; i < on.size(); i++) if (on.method_10608(i).equals(id)) return i;
        return -1;
    }

    private static void say(class_3222 player, String s) {
        // The true flag sends it as an overlay message rather than a chat line.
        player.method_7353(class_2561.method_43470(s).method_27694(st -> st.method_36139(0xB9D19A)), true);
    }

    // =========================================================
    // DEVOUR. The held book, weapon or armor piece is eaten and its enchants go into
    // the library; her darkness and the shell are refused, curses are skipped.
    // A higher level than the one known upgrades, a lower or equal one does not.
    // New entries stop at 96.
    // =========================================================
    static int consume(class_3222 player) {
        // Returns 1 only when at least one enchant was learned or upgraded; any 0 result leaves
        // the held item as it was.
        class_1799 held = player.method_6047();
        if (held.method_7960()) { say(player, "Hold an enchanted book, weapon or armor piece to devour it."); return 0; }
        class_2487 tag = held.method_7969();
        // Darkness and shell items are refused before their enchants are read, so they can't feed
        // the library.
        if (tag != null && (tag.method_10577("HerDarkness") || tag.method_10577("SinnerShell")))
            { say(player, "That's already part of you."); return 0; }
        Map<class_1887, Integer> have = class_1890.method_8222(held);
        class_2487 root = data(player);
        class_2499 lib = lib(root);
        List<class_2561> got = new ArrayList<>();
        boolean full = false;
        // Curses and enchants with no registry id are skipped. A level above the known one
        // upgrades the entry. A new id is refused once the library holds 96, which sets full,
        // while upgrades on the same item still go through. Example: a full library with Sharpness
        // III, fed Sharpness V plus an unknown enchant, ends with Sharpness V and refuses the
        // other.
        for (var e : have.entrySet()) {
            class_1887 en = e.getKey();
            class_2960 id = class_7923.field_41176.method_10221(en);
            if (en.method_8195() || id == null) continue;
            int lvl = e.getValue();
            int known = level(lib, id.toString());
            if (lvl <= known) continue; // not stronger: no upgrade
            if (known == 0 && lib.size() >= MAX_LIB) { full = true; continue; }
            learn(lib, id.toString(), lvl);
            got.add(name(en, lvl, known));
        }
        // Messages are checked in order: no enchants at all, then a refused new entry, then
        // nothing stronger than known.
        if (got.isEmpty()) {
            say(player, have.isEmpty() ? "Nothing to devour here, it has no enchantments."
                    : full ? "Your library is full."
                    : "Already known at this level. Devour a higher level to upgrade it.");
            return 0;
        }
        // Exactly one item leaves the held stack, and only after something was learned.
        held.method_7934(1);
        dirty(player);
        // the devouring, staged
        class_3218 world = player.method_51469();
        world.method_8396(null, player.method_24515(), class_3417.field_15119, class_3419.field_15248, 0.8f, 0.6f);
        world.method_14199(class_2398.field_11215, player.method_23317(), player.method_23323(0.7), player.method_23321(), 40, 0.4, 0.6, 0.4, 0.6);
        class_5250 msg = class_2561.method_43470("Devoured: ").method_27694(s -> s.method_36139(0xB9D19A));
        for (int i = 0; i < got.size(); i++) {
            if (i > 0) msg.method_10852(class_2561.method_43470(", ").method_27694(s -> s.method_36139(0x7D8B75)));
            msg.method_10852(got.get(i));
        }
        player.method_7353(msg, false);
        // Newly learned levels reach selected enchants on carried items at once.
        apply(player);
        return 1;
    }

    /**
     * The numeral shows only when the enchant has more than one level or the learned level is
     * above 1. A was value above 0 marks an upgrade, for example Sharpness V (was III).
     */
    private static class_2561 name(class_1887 en, int lvl, int was) {
        class_5250 t = class_2561.method_43471(en.method_8184()).method_27694(s -> s.method_36139(0xE8F3E4));
        if (en.method_8183() > 1 || lvl > 1) t.method_27693(" " + roman(lvl));
        if (was > 0) t.method_10852(class_2561.method_43470(" (was " + roman(was) + ")").method_27694(s -> s.method_36139(0x7D8B75)));
        return t;
    }

    /**
     * Greedy subtraction over descending values: 1994 takes M, CM, XC and IV, giving MCMXCIV.
     * Zero, negatives and values above 3999 come back as plain digits, which covers the 32767 cap
     * of the frost bonus.
     */
    static String roman(int n) {
        if (n <= 0 || n > 3999) return String.valueOf(n);
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] s = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { b.append(s[i]); n -= v[i]; }
        return b.toString();
    }

    // =========================================================
    // CARRY SCREEN. The learned library, filtered to armor or weapon enchants,
    // ten per page, written to command storage for the menu to render.
    // =========================================================
    static List<Entry> list(class_3222 player, boolean forArmor) {
        // Ids that no longer parse or resolve are skipped here but stay in the stored library.
        class_2499 lib = lib(data(player));
        List<Entry> out = new ArrayList<>();
        for (int i = 0; i < lib.size(); i++) {
            class_2487 e = lib.method_10602(i);
            class_2960 id = class_2960.method_12829(e.method_10558("id"));
            class_1887 en = id == null ? null : (class_1887) class_7923.field_41176.method_10223(id);
            if (en == null || !fits(en, forArmor)) continue;
            out.add(new Entry(en, id.toString(), e.method_10550("lvl")));
        }
        // stable order by id
        out.sort(Comparator.comparing(Entry::id));
        // view and toggle each rebuild this list, and the sort by id gives both the same order, so
        // a clicked row maps to the entry that was shown.
        return out;
    }

    /**
     * Returns the first inventory stack tagged HerDarkness, or the empty stack when there is none,
     * which turns off the form hint in view.
     */
    private static class_1799 darkness(class_3222 player) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (!s.method_7960() && s.method_7969() != null && s.method_7969().method_10577("HerDarkness")) return s;
        }
        return class_1799.field_8037;
    }

    /**
     * The page count is size over 10 rounded up, at least 1. The li.epage score is clamped into
     * range and written back so later reads agree. Example: 23 entries give 3 pages, and a score
     * of 7 becomes 2, which shows entries 20 to 22.
     */
    private static int page(class_3222 player, int size) {
        int pages = Math.max(1, (size + PER_PAGE - 1) / PER_PAGE);
        int p = Math.max(0, Math.min(pages - 1, LichArts.score(player.method_5682().method_3845(), player, "li.epage")));
        class_2995 b = player.method_5682().method_3845();
        class_266 o = b.method_1170("li.epage");
        if (o != null) b.method_1180(player.method_5820(), o).method_1128(p);
        return p;
    }

    /**
     * A li.page score of exactly 61 selects the armor list; any other value shows the weapon list.
     * The result goes to command storage, not to the player.
     */
    static int view(class_3222 player) {
        class_2995 sb = player.method_5682().method_3845();
        boolean forArmor = LichArts.score(sb, player, "li.page") == 61;
        List<Entry> all = list(player, forArmor);
        // Under Frostfire this may create and save the armor_frost list as a side effect.
        class_2499 on = selected(player, data(player), forArmor);
        boolean frost = forArmor && LichElements.frostfire(player);
        int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        int page = page(player, all.size());
        class_1799 form = forArmor ? class_1799.field_8037 : darkness(player);

        class_2487 out = new class_2487();
        out.method_10582("title", json(class_2561.method_43470(forArmor ? "LIVING ARMOR  \u00b7  ENCHANTS" : "HER DARKNESS  \u00b7  ENCHANTS")
                .method_27694(s -> s.method_10982(true).method_36139(0xD6DFC7))));
        out.method_10582("sub", json(class_2561.method_43470(frost
                ? "5 ordinary slots + automatic Frostfire bonus slots.\nIcy Thorns " + roman(icyThornsLevel(player)) + " \u00b7 Frost Walker II"
                : "Tap one to turn it on or off. Up to " + MAX_ON + " at once.")
                .method_27694(s -> s.method_36139(0xAEB8B2))));
        // Only selected ids that appear in this filtered list count toward the limit, the same
        // count that toggle enforces.
        int count = 0; for (Entry e : all) if (indexOf(on, e.id()) >= 0) count++;
        int onCount = count;
        out.method_10582("count", json(class_2561.method_43470("On: " + onCount + " / " + MAX_ON)
                .method_27694(s -> s.method_10982(true).method_36139(onCount >= MAX_ON ? 0xE8B84A : 0x7CF0B4))));
        out.method_10582("pageinfo", json(class_2561.method_43470("Page " + (page + 1) + " / " + pages)
                .method_27694(s -> s.method_36139(0x8E9A92))));

        class_2499 rows = new class_2499();
        // Rows run from page times 10 up to the list end; on page 2 of 23 entries that is indexes
        // 20 to 22.
        int end = Math.min(all.size(), page * PER_PAGE + PER_PAGE);
        for (int i = page * PER_PAGE; i < end; i++) {
            Entry e = all.get(i);
            // In frost mode, automatic entries show as chosen whether or not they are in the
            // selection list.
            boolean auto = frost && automatic(e.id());
            boolean chosen = auto || indexOf(on, e.id()) >= 0;
            class_5250 t = class_2561.method_43470(chosen ? "\u25cf " : "\u25cb ")
                    .method_27694(s -> s.method_36139(chosen ? 0x7CF0B4 : 0x6F7A74));
            class_5250 name = class_2561.method_43471(e.enchant().method_8184());
            // Automatic Icy Thorns shows its bonus level. The other automatic id shows the max
            // level of the class_1893.field_9122 enchant instead of the learned level.
            int displayLevel = auto ? (e.id().equals(ICY_THORNS.toString()) ? icyThornsLevel(player)
                    : class_1893.field_9122.method_8183()) : e.level();
            if (e.enchant().method_8183() > 1 || displayLevel > 1) name.method_27693(" " + roman(displayLevel));
            if (auto) name.method_27693("  [AUTO BONUS]");
            t.method_10852(name.method_27694(s -> s.method_36139(chosen ? 0xF4FFF8 : 0xB4BEB8).method_10982(chosen)));
            // a hint that it doesn't fit the current form, shown, not hidden
            if (!forArmor && !form.method_7960() && !e.enchant().method_8192(form))
                t.method_10852(class_2561.method_43470("  (not this form)").method_27694(s -> s.method_36139(0x7D8B75).method_10978(true)));
            class_2487 row = new class_2487();
            row.method_10582("text", json(t));
            // ARGB backgrounds: a tinted translucent fill for chosen rows and a faint black one
            // for the rest.
            row.method_10569("bg", chosen ? 0x662A5A4A : 0x40000000);
            rows.add(row);
        }
        out.method_10566("rows", rows);
        // Tells the menu whether a next page exists; false on the last page.
        out.method_10556("more", page < pages - 1);
        out.method_10556("empty", all.isEmpty());
        if (all.isEmpty()) out.method_10582("none", json(class_2561.method_43470(forArmor
                ? "No armor enchants learned yet.\nUse Pillage on the main page."
                : "No weapon enchants learned yet.\nUse Pillage on the main page.")
                .method_27694(s -> s.method_36139(0xAEB8B2))));
        // Replaces the whole storage compound on each call, so rows left from a longer earlier
        // page do not linger.
        player.method_5682().method_22827().method_22547(STORAGE, out);
        return 1;
    }

    /**
     * Serializes text to the JSON string form the menu reads from storage.
     */
    private static String json(class_2561 t) { return class_2561.class_2562.method_10867(t); }

    /**
     * The clicked row arrives as the li.tmp score of #choice, offset by 17000. For example, 17003
     * means row 3, which on page 1 maps to index 13 of the sorted list. Rows outside 0 to 9, rows
     * past the list end and automatic frost entries all return 0 with no change.
     */
    static int toggle(class_3222 player) {
        class_2995 sb = player.method_5682().method_3845();
        boolean forArmor = LichArts.score(sb, player, "li.page") == 61;
        class_266 tmpObj = sb.method_1170("li.tmp");
        if (tmpObj == null || !sb.method_1183("#choice", tmpObj)) return 0;
        int slot = sb.method_1180("#choice", tmpObj).method_1126() - 17000;
        if (slot < 0 || slot >= PER_PAGE) return 0;

        List<Entry> all = list(player, forArmor);
        int idx = page(player, all.size()) * PER_PAGE + slot;
        if (idx >= all.size()) return 0;
        Entry e = all.get(idx);
        if (forArmor && LichElements.frostfire(player) && automatic(e.id())) {
            say(player, "Frostfire supplies this in its own bonus slot. No ordinary slot is used.");
            return 0;
        }

        class_2499 on = selected(player, data(player), forArmor);
        int at = indexOf(on, e.id());
        // Turning an enchant off removes it by index and needs no limit check. Turning one on is
        // refused at MAX_ON, counted over fitting entries only.
        if (at >= 0) on.method_10536(at);
        else {
            int count = 0; for (Entry x : all) if (indexOf(on, x.id()) >= 0) count++;
            if (count >= MAX_ON) { say(player, MAX_ON + " are already on. Turn one off first."); return 0; }
            on.add(class_2519.method_23256(e.id()));
        }
        dirty(player);
        // audible feedback, one sound for off and one for on
        player.method_51469().method_8396(null, player.method_24515(), at >= 0 ? class_3417.field_15119 : class_3417.field_26980, class_3419.field_15248, 0.6f, at >= 0 ? 0.5f : 1.2f);
        apply(player);
        return 1;
    }

    // =========================================================
    // MIGRATION. Runs once per character: every enchant in the old stored list
    // (grimwake:lich_mig) is learned at the old single rank, and up to five fitting
    // ones are switched on for the armor.
    // =========================================================
    static int migrate(class_3222 player) {
        // The mig flag makes repeat calls return 1 without touching the data.
        class_2487 root = data(player);
        if (root.method_10577("mig")) return 1;
        class_2487 old = player.method_5682().method_22827().method_22546(new class_2960("grimwake", "lich_mig"));

        class_2499 oldList = old.method_10554("list", 10);
        class_2499 lib = lib(root);
        class_2499 on = on(root, true);
        // The old list had one shared rank. It is floored at 1, so a missing or zero lvl still
        // learns level 1.
        int rank = Math.max(1, old.method_10550("lvl"));
        for (int i = 0; i < oldList.size(); i++) {
            class_2960 id = class_2960.method_12829(oldList.method_10602(i).method_10558("id"));
            class_1887 en = id == null ? null : (class_1887) class_7923.field_41176.method_10223(id);
            if (en == null || en.method_8195()) continue;
            // Never lowers a level that is already learned higher.
            if (level(lib, id.toString()) < rank) learn(lib, id.toString(), rank);
            // Selections go only into the plain armor list, not armor_frost, and the five-slot cap
            // counts what the list already holds.
            if (on.size() < MAX_ON && indexOf(on, id.toString()) < 0 && fits(en, true))
                on.add(class_2519.method_23256(id.toString()));
        }
        // The flag is set even when the old list is empty, so the import is never retried.
        root.method_10556("mig", true);
        dirty(player);
        apply(player);
        return 1;
    }

    // =========================================================
    // APPLY. Rewrites the enchants on every shell piece and on her darkness from the
    // library and the current selection; curses stay.
    // =========================================================
    static void apply(class_3222 player) {
        // Worn shell pieces are rebuilt first, with the chest slot getting the Frostfire flag. The
        // inventory pass then handles the darkness item with the weapon selection and other shell
        // pieces with the armor selection.
        class_2487 root = data(player);
        class_2499 lib = lib(root);
        for (class_1304 slot : SHELL) {
            class_1799 s = player.method_6118(slot);
            if (shell(s)) enchant(player, s, lib, selected(player, root, true), slot == class_1304.field_6174);
        }
        // the rest of the inventory too; the worn chestplate was handled above
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 s = player.method_31548().method_5438(i);
            if (s.method_7960() || s.method_7969() == null) continue;
            // The identity check against the worn chest stack keeps the next branch from
            // rebuilding it again with chest false, which would strip the Frostfire bonus.
            if (s.method_7969().method_10577("HerDarkness")) enchant(player, s, lib, on(root, false), false);
            else if (shell(s) && s != player.method_6118(class_1304.field_6174)) enchant(player, s, lib, selected(player, root, true), false);
        }
    }

    /**
     * A shell piece is any non-empty stack whose tag has SinnerShell set.
     */
    private static boolean shell(class_1799 s) { return !s.method_7960() && s.method_7969() != null && s.method_7969().method_10577("SinnerShell"); }

    /**
     * A chest piece under Frostfire gets Icy Thorns at the bonus level plus the GrimwakeFrostBonus
     * flag, if the stack accepts that enchant. Any other piece has the flag removed.
     */
    private static void enchant(class_3222 player, class_1799 s, class_2499 lib, class_2499 on, boolean chest) {
        // curses stay, everything else is rebuilt from the selection
        Map<class_1887, Integer> now = class_1890.method_8222(s);
        Map<class_1887, Integer> want = new LinkedHashMap<>();
        // The new map starts from existing curses only, so any non-curse enchant that is not
        // selected is dropped.
        now.forEach((e, l) -> { if (e.method_8195()) want.put(e, l); });
        for (int i = 0; i < on.size(); i++) {
            String id = on.method_10608(i);
            class_2960 key = class_2960.method_12829(id);
            class_1887 en = key == null ? null : (class_1887) class_7923.field_41176.method_10223(key);
            int lvl = level(lib, id);
            // Skips unknown ids, unlearned ids and enchants the stack rejects, so weapon-only
            // picks never land on armor.
            if (en == null || lvl <= 0 || !en.method_8192(s)) continue;
            want.put(en, lvl);
        }
        boolean bonus = chest && LichElements.frostfire(player);
        if (bonus) {
            class_7923.field_41176.method_17966(ICY_THORNS).filter(e -> e.method_8192(s))
                    .ifPresent(e -> { want.put(e, frostBonusLevel(level(lib, ICY_THORNS.toString()))); s.method_7948().method_10556("GrimwakeFrostBonus", true); });
        } else if (s.method_7985()) s.method_7969().method_10551("GrimwakeFrostBonus");
        // Writes only when the map differs from the current one, so unchanged stacks are left
        // alone.
        if (!want.equals(now)) class_1890.method_8214(want, s);
    }

}
