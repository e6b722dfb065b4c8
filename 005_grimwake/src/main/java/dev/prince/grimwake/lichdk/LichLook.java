package dev.prince.grimwake.lichdk;

import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3966;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

/**
 * Keep look: chooses the transmog illusion Her Darkness's items wear, per player, and keeps it on every one of her
 * items while locked (or until a chosen look has been put on at least one item).
 * <p>
 * "Prominent" illusions are the registered items {@code prominent:xmog_*}; the look itself is written under the
 * Transmog mod's NBT key, which is why the label warns when that mod is missing.
 */
public final class LichLook implements ModInitializer {

    /** The Transmog mod's NBT key for the look an item wears: present on a transmogged item, absent otherwise. */
    public static final String TRANSMOG_KEY = "transmog:transmogItem";
    /** Stamp recording which saved look version an item wears: an item wears the current look iff this matches. */
    public static final String MARK = "GwLook";

    /** Name of the persistent state holding every player's look. */
    public static final String STATE = "grimwake_lich_look";
    /** Menu button scores (li.choice) on the interaction entities. */
    public static final int NEXT = 17100;
    public static final int PREV = 17101;
    public static final int LOCK = 17102;

    /** Command storage the menu label is written to: scoreboard numbers can't name anything, so what she's wearing has to reach the menu by NBT. */
    public static final class_2960 VIEW = new class_2960("grimwake", "lich_look");

    private static List<class_1792> illusions;
    /** The last string handed to the player, for tests. */
    static volatile String lastMessage = "";

    @Override
    public void onInitialize() {
        UseEntityCallback.EVENT.register(LichLook::use);
        ServerTickEvents.END_SERVER_TICK.register(LichLook::tick);

        CommandRegistrationCallback.EVENT.register((d, reg, env) -> d.register(class_2170.method_9247("lichlook")
                .requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("label").executes(c -> withPlayer(c, LichLook::label)))
                .then(class_2170.method_9247("next").executes(c -> withPlayer(c, p -> cycle(p, 1))))
                .then(class_2170.method_9247("prev").executes(c -> withPlayer(c, p -> cycle(p, -1))))
                .then(class_2170.method_9247("toggle").executes(c -> withPlayer(c, LichLook::toggleLock)))
                .then(class_2170.method_9247("lock").executes(c -> withPlayer(c, p -> locked(p) ? 1 : toggleLock(p))))
                .then(class_2170.method_9247("unlock").executes(c -> withPlayer(c, p -> locked(p) ? toggleLock(p) : 1)))
                .then(class_2170.method_9247("clear").executes(c -> withPlayer(c, p -> select(p, -1))))));
    }

    private static int withPlayer(CommandContext<class_2168> c, PlayerAction action) {
        class_3222 p = c.getSource().method_44023();
        // A source that isn't a player returns 0 without acting.
        return p == null ? 0 : action.run(p);
    }

    /** Every prominence illusion, sorted by id; stable, so the cycle order can't reshuffle under you. */
    public static List<class_1792> illusions() {
        // The list is built on the first call and cached for the rest of the run.
        if (illusions == null) {
            List<class_1792> l = new ArrayList<>();
            for (class_2960 id : class_7923.field_41178.method_10235()) {
                if ("prominent".equals(id.method_12836()) && id.method_12832().startsWith("xmog_")) l.add(class_7923.field_41178.method_10223(id));
            }
            // Sorting by the full id string keeps the order the same for every player and every
            // call.
            l.sort(Comparator.comparing(i -> class_7923.field_41178.method_10221(i).toString()));
            illusions = l;
        }
        return illusions;
    }

    /** A wardrobe value for an illusion: the stack itself serialised. */
    static class_2487 stackNbt(class_1792 item) {
        return new class_1799(item).method_7953(new class_2487());
    }

    /** Where in the list a stored look sits: -1 for no look, -2 if it isn't an illusion from the list at all. */
    static int indexOf(class_2487 look) {
        if (look == null) return -1;
        // An id that doesn't parse matches nothing and gives -2.
        class_2960 id = class_2960.method_12829(look.method_10558("id"));
        List<class_1792> l = illusions();
        for (int i = 0; i < l.size(); i++) if (class_7923.field_41178.method_10221(l.get(i)).equals(id)) return i;
        return -2;
    }

    /** Per-player override. {@code look} present = wear this; absent = wear her own look. */
    public static final class Store extends class_18 {
        final Map<UUID, class_2487> players = new HashMap<>();

        static Store get(MinecraftServer s) {
            // Every player's look is kept in this one state, under the name STATE.
            return s.method_30002().method_17983().method_17924(Store::read, Store::new, STATE);
        }

        static Store read(class_2487 n) {
            Store s = new Store();
            class_2487 all = n.method_10562("players");
            for (String k : all.method_10541()) {
                // Keys that aren't valid UUIDs are dropped while loading.
                try { s.players.put(UUID.fromString(k), all.method_10562(k)); } catch (IllegalArgumentException ignored) { }
            }
            return s;
        }

        @Override
        public class_2487 method_75(class_2487 n) {
            class_2487 all = new class_2487();
            players.forEach((u, c) -> all.method_10566(u.toString(), c));
            n.method_10566("players", all);
            return n;
        }

        /**
         * This creates an empty entry without marking the state dirty. Only a later change marks
         * it.
         */
        class_2487 of(UUID u) { return players.computeIfAbsent(u, k -> new class_2487()); }
    }

    static class_2487 data(class_3222 p) { return Store.get(p.method_5682()).of(p.method_5667()); }
    static void dirty(class_3222 p) { Store.get(p.method_5682()).method_80(); }

    /** The look she should wear, or null for her own. */
    public static class_2487 look(class_3222 p) {
        class_2487 d = data(p);
        // Tag type 10 is a compound. A copy is returned so callers can't alter the saved look in
        // place.
        return d.method_10573("look", 10) ? d.method_10562("look").method_10553() : null;
    }

    public static boolean locked(class_3222 p) { return data(p).method_10577("lock"); }

    /**
     * The current save version. Minted nonzero and lazily: 0 must stay free as "never stamped".
     */
    static int ver(class_3222 p) {
        class_2487 d = data(p);
        // Tag type 3 is an int.
        if (!d.method_10573("ver", 3)) {
            // A fresh save starts anywhere from 1 to 2^30, which is never 0 and leaves room below
            // Integer.MAX_VALUE before the wrap in setLook.
            d.method_10569("ver", 1 + ThreadLocalRandom.current().nextInt(1 << 30));
            dirty(p);
        }
        return d.method_10550("ver");
    }

    static void setLook(class_3222 p, class_2487 look, int idx) {
        // Every new save bumps the version, so every item stamped earlier stops matching and the
        // next keep rewrites it. For example, items stamped 41 become stale once the save moves to
        // 42.
        int v = ver(p) + 1;
        class_2487 d = data(p);
        if (look == null) d.method_10551("look"); else d.method_10566("look", look.method_10553());
        d.method_10569("idx", idx);
        // 0 means "never stamped", so a version that wraps skips past it.
        d.method_10569("ver", v > 0 ? v : 1);
        dirty(p);
    }

    /** A chosen look that no item has worn yet: the next keep puts it on her items. */
    static void setPending(class_3222 p, boolean pending) {
        class_2487 d = data(p);
        if (d.method_10577("pending") != pending) { d.method_10556("pending", pending); dirty(p); }
    }

    public static boolean hers(class_1799 s, class_3222 p) {
        // A stack with no NBT is never hers.
        if (s == null || s.method_7960() || !s.method_7985()) return false;
        class_2487 n = s.method_7969();
        // The HerDarkness flag alone isn't enough; DarkOwner must also be this player's UUID.
        return n.method_10577("HerDarkness") && n.method_25928("DarkOwner") && n.method_25926("DarkOwner").equals(p.method_5667());
    }

    /** Put a look on an item (null = her own) and mark the version that wrote it. */
    static void wear(class_1799 s, class_2487 look, int ver) {
        if (look == null) s.method_7983(TRANSMOG_KEY); else s.method_7959(TRANSMOG_KEY, look.method_10553());
        s.method_7948().method_10569(MARK, ver);
    }

    /** The version an item wears, 0 if it was never stamped. */
    static int markOf(class_1799 s) {
        class_2487 n = s.method_7969();
        // An absent or non-int stamp reads as 0, which a minted version never equals.
        return n != null && n.method_10573(MARK, 3) ? n.method_10550(MARK) : 0;
    }

    /**
     * Put the saved look on every one of her items that doesn't carry the current version stamp or wears another
     * look. Only runs while locked or while a chosen look is pending.
     * <p>
     * While locked, an item with the current stamp that wears a different look was changed elsewhere: that look is
     * adopted as the new save instead of being overwritten.
     * @return pieces rewritten
     */
    static int keep(class_3222 p) {
        class_2487 d = data(p);
        boolean lock = d.method_10577("lock"), pending = d.method_10577("pending");
        // With neither flag set, keep leaves every item wearing whatever it has.
        if (!lock && !pending) return 0;
        class_2487 look = look(p);
        int ver = ver(p), n = 0, found = 0;
        class_1661 inv = p.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (!hers(s, p)) continue;
            found++;
            class_2487 cur = s.method_7941(TRANSMOG_KEY);
            boolean current = markOf(s) == ver;
            // A piece with the current stamp that wears a different look than the save was changed
            // after stamping; only while locked is that adopted instead of overwritten. The pass
            // returns right after adopting, so the rest of her items are left for the next keep.
            // They now carry an outdated stamp, so that keep rewrites them.
            if (lock && current && !Objects.equals(cur, look)) {
                // Changed after it was stamped (e.g. at a Transmogrification Table): adopt it as the save.
                if (cur != null) {
                    setLook(p, cur, indexOf(cur));
                    // This reads ver(p) again because setLook has just bumped it, so the adopted
                    // piece counts as current and isn't rewritten next pass.
                    wear(s, cur, ver(p));
                    say(p, class_2561.method_43470("Her Darkness keeps her new look: ").method_10852(name(cur)), 0xC9A6F0);
                } else {
                    setLook(p, null, -1);
                    wear(s, null, ver(p));
                    say(p, class_2561.method_43470("Her Darkness shows her own look again."), 0xC9CFC6);
                }
                return n + 1;
            }
            // A stale stamp or a different look means the piece is rewritten. A piece already
            // current and wearing the save is left as it is.
            if (!current || !Objects.equals(cur, look)) { wear(s, look, ver); n++; }
        }
        // The pending look is settled only once there was an item to dress.
        if (pending && found > 0) setPending(p, false);
        return n;
    }

    /** Keeps the look at once for a player who has started. */
    public static void onApply(class_3222 p) { if (p != null && LichDeathKnight.started(p)) keep(p); }

    /** Every ten ticks (phase 3), keeps the look of every player who has started. */
    private static void tick(MinecraftServer server) {
        // Runs on ticks 3, 13, 23 and so on, one pass every ten ticks.
        if (server.method_3780() % 10 != 3) return;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (!LichDeathKnight.started(p)) continue;
            // One player's failure must not stop the others' keep.
            try { keep(p); } catch (RuntimeException ignored) { }
        }
    }

    /** Choose an illusion outright. {@code idx} -1 (or any index outside the list) is her own look. */
    public static int select(class_3222 p, int idx) {
        List<class_1792> l = illusions();
        // Any index outside 0..size-1, not just -1, means her own look.
        class_2487 look = (idx < 0 || idx >= l.size()) ? null : stackNbt(l.get(idx));
        return choose(p, look, look == null ? -1 : idx);
    }

    static int choose(class_3222 p, class_2487 look, int idx) {
        setLook(p, look, idx);
        int ver = ver(p), worn = 0;
        class_1661 inv = p.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) if (hers(inv.method_5438(i), p)) { wear(inv.method_5438(i), look, ver); worn++; }
        // Nothing of hers to dress right now: unless locked, the look waits for her next summon.
        boolean lock = locked(p);
        // Pending is only needed when nothing was dressed and she isn't locked. A locked keep
        // dresses her items anyway.
        setPending(p, worn == 0 && !lock);
        // A chosen illusion shows its position ("13/13"); her own look has none.
        class_5250 msg = look == null ? class_2561.method_43470("Her own look") : class_2561.method_43470("Illusion: ").method_10852(name(look));
        if (look != null && idx >= 0) msg.method_10852(class_2561.method_43470("  " + (idx + 1) + "/" + illusions().size()));
        if (worn == 0) msg.method_10852(class_2561.method_43470(lock ? "  (every form she takes wears it)" : "  (she wears it the next time you summon her)"));
        say(p, msg, 0xC9A6F0);
        return 1;
    }

    /** Step the rotation: her own look, then each illusion in order, wrapping. dir >=0 forward, <0 back. */
    public static int cycle(class_3222 p, int dir) {
        List<class_1792> l = illusions();
        if (l.isEmpty()) {
            say(p, class_2561.method_43470("No Prominence illusions in this pack. Transmog Her Darkness at a Transmogrification Table, then press Keep look."), 0xE07A6A);
            return 0;
        }
        // A missing idx counts as her own look (-1). So does -2, which indexOf gives for a look
        // not in the list. Both step to the first illusion going forward.
        int idx = data(p).method_10545("idx") ? data(p).method_10550("idx") : -1;
        if (idx < -1) idx = -1;
        int next = idx + (dir >= 0 ? 1 : -1);
        // The rotation has size+1 slots. With 13 illusions, forward from 12 goes to -1 (her own
        // look), and back from -1 goes to 12.
        if (next > l.size() - 1) next = -1;
        if (next < -1) next = l.size() - 1;
        return select(p, next);
    }

    /* ------------------------------------------------------------------- keep look */

    /**
     * Toggle Keep look. Engaging adopts the look she's already wearing (the held item first, then any other of her
     * items); with no look saved or worn it refuses and asks for one.
     */
    public static int toggleLock(class_3222 p) {
        class_2487 d = data(p);
        if (d.method_10577("lock")) {
            d.method_10556("lock", false); dirty(p);
            // Clearing pending too means keep stops touching her items entirely once unlocked.
            setPending(p, false);
            say(p, class_2561.method_43470("Keep look OFF: each form shows its own look from her next change."), 0xC9CFC6);
            return 1;
        }
        // The look worn right now wins over the saved one: the held item first, then any other of hers.
        class_2487 look = look(p);
        class_1799 held = p.method_6047();
        class_2487 worn = hers(held, p) ? held.method_7941(TRANSMOG_KEY) : null;
        if (worn == null) {
            class_1661 inv = p.method_31548();
            for (int i = 0; i < inv.method_5439() && worn == null; i++) if (hers(inv.method_5438(i), p)) worn = inv.method_5438(i).method_7941(TRANSMOG_KEY);
        }
        // A worn look that isn't in the list gets idx -2, which cycle treats as her own look.
        if (worn != null) { look = worn.method_10553(); setLook(p, look, indexOf(look)); }
        if (look == null) {
            say(p, class_2561.method_43470("Choose an illusion with the arrows first (or transmog Her Darkness at a Transmogrification Table)."), 0xE07A6A);
            return 0;
        }
        // Lock is set before keep so that keep actually runs. Pending is cleared because locking
        // supersedes it.
        d.method_10556("lock", true); dirty(p);
        setPending(p, false);
        keep(p);
        say(p, class_2561.method_43470("Keep look ON: ").method_10852(name(look)).method_10852(class_2561.method_43470(" on every form of Her Darkness.")), 0x9BE38C);
        return 1;
    }

    /* ------------------------------------------------------------------- the menu */

    private static class_1269 use(class_1657 player, class_1937 world, class_1268 hand, class_1297 entity, class_3966 hit) {
        if (world.field_9236 || !(player instanceof class_3222 p) || !(entity instanceof class_8150)) return PASS;
        class_269 sb = p.method_7327();
        int choice = LichDeathKnight.score(sb, entity.method_5820(), "li.choice", -1);
        if (choice < NEXT || choice > LOCK) return PASS;
        // The defaults differ (-1 on the button, -2 on the player), so a missing score on either
        // side never matches. A button from another owner or an older generation is passed over.
        if (LichDeathKnight.score(sb, entity.method_5820(), "li.owner", -1) != LichDeathKnight.score(p, "li.id", -2)
                || LichDeathKnight.score(sb, entity.method_5820(), "li.gen", -1) != LichDeathKnight.score(p, "li.gen", -2)) return PASS;
        // One fire per click: presses within three ticks of the last one are ignored.
        if (hand == class_1268.field_5808 && hit == null) {
            long now = p.method_5682().method_3780();
            Long last = LAST_CLICK.get(p.method_5667());
            // The click gap is in server ticks. A press at tick 100 ignores 101 to 103 and accepts
            // 104.
            if (last == null || now - last > 3) {
                LAST_CLICK.put(p.method_5667(), now);
                click(p, choice);
            }
        }
        return SUCCESS;
    }

    /** A menu button press: keeps the menu open, acts, plays a click and re-renders the menu. */
    public static int click(class_3222 p, int choice) {
        if (!LichDeathKnight.started(p)) return 0;
        LichDeathKnight.run(p, "function lich:menu/keep_open");
        int r = switch (choice) {
            case NEXT -> cycle(p, 1);
            case PREV -> cycle(p, -1);
            case LOCK -> toggleLock(p);
            default -> 0;
        };
        // The lock clicks higher than the arrows.
        p.method_17356(class_3417.field_15015.comp_349(), class_3419.field_15248, 0.4f, choice == LOCK ? 1.15f : 0.9f);
        LichDeathKnight.run(p, "function lich:menu/rerender");
        return r;
    }

    /** The look's own name for chat, "Illusion of the X" stripped bare; the menu's label uses it too, so the two read the same. */
    static class_2561 name(class_2487 look) {
        class_1799 s = class_1799.method_7915(look);
        // If the look can't be read as a stack, the raw id is shown instead.
        String n = s.method_7960() ? look.method_10558("id") : s.method_7964().getString();
        // The longer prefix is tried first, so "Illusion of the X" becomes "X" rather than "the
        // X".
        for (String pre : new String[] {"Illusion of the ", "Illusion of "}) if (n.startsWith(pre)) { n = n.substring(pre.length()); break; }
        return class_2561.method_43470(n);
    }

    /**
     * Write the menu's view to command storage: the look's name and position, the Keep look state, and the item to
     * show (the look itself, or a stand-in for her own).
     * @return 1
     */
    public static int label(class_3222 p) {
        class_2487 look = look(p);
        int idx = indexOf(look);
        int size = illusions().size();
        class_5250 nameLine;
        if (look == null) {
            nameLine = class_2561.method_43470("Her own look").method_27694(s -> s.method_36139(0x9CB599));
        } else {
            nameLine = name(look).method_27661().method_27694(s -> s.method_36139(0xE8F2DD));
            if (idx >= 0) nameLine.method_10852(class_2561.method_43470("  " + (idx + 1) + "/" + size).method_27694(s -> s.method_36139(0x9CB599)));
        }
        if (!FabricLoader.getInstance().isModLoaded("transmog")) {
            nameLine.method_10852(class_2561.method_43470("\nneeds the Transmog mod to show").method_27694(s -> s.method_36139(0xE07A6A)));
        } else if (size == 0 && look == null) {
            nameLine.method_10852(class_2561.method_43470("\nuse a Transmogrification Table").method_27694(s -> s.method_36139(0x9CB599)));
        }
        boolean lock = locked(p);
        class_2561 lockLine = class_2561.method_43470(lock ? "\u25c6 Keep look: ON" : "\u25c7 Keep look: OFF")
                .method_27694(s -> s.method_36139(lock ? 0x9BE38C : 0xC9CFC6).method_10982(lock));
        class_2487 view = new class_2487();
        view.method_10582("name", class_2561.class_2562.method_10867(nameLine));
        view.method_10582("lock", class_2561.class_2562.method_10867(lockLine));
        view.method_10566("item", look != null ? look.method_10553() : stackNbt(class_1802.field_22022));
        class_2487 root = new class_2487();
        root.method_10566("view", view);
        p.method_5682().method_22827().method_22547(VIEW, root);
        return 1;
    }

    /** Action-bar message in the given colour; also records the current clock on li.hclick. */
    static void say(class_3222 p, class_2561 t, int colour) {
        // This stores plain text only; the colour is applied afterwards.
        lastMessage = t.getString();
        p.method_7353(t.method_27661().method_27694(s -> s.method_36139(colour)), true);
        // Integer.MIN_VALUE marks a missing clock score, in which case li.hclick isn't written.
        int now = LichDeathKnight.score(p.method_7327(), "#now", "bso.clock", Integer.MIN_VALUE);
        class_266 o = p.method_7327().method_1170("li.hclick");
        if (now != Integer.MIN_VALUE && o != null) p.method_7327().method_1180(p.method_5820(), o).method_1128(now);
    }

    /** The persisted look id, lock state and index, for tests. */
    public static String stateForTests(class_3222 p) {
        class_2487 look = look(p);
        return (look == null ? "none" : look.method_10558("id")) + "|"
            + (locked(p) ? "locked" : "open") + "|" + data(p).method_10550("idx");
    }

    /** Tests read the pending flag back. */
    public static boolean pendingForTests(class_3222 p) { return data(p).method_10577("pending"); }

    /** The held item's mark against her current version. */
    public static String markForTests(class_3222 p) {
        class_1799 s = p.method_6047(); int m = markOf(s);
        // A nonzero mark that differs from ver(p) is stale and will be rewritten by the next keep.
        return m == 0 ? "none" : m == ver(p) ? "current" : "stale";
    }

    /** What an item actually wears: the look's id, or "own". */
    public static String wornForTests(class_1799 s) {
        class_2487 cur = s == null ? null : s.method_7941(TRANSMOG_KEY);
        return cur == null ? "own" : cur.method_10558("id");
    }

    /** What is held, whether it's hers, and the look it wears, for tests. */
    public static String heldForTests(class_3222 p) {
        class_1799 s = p.method_6047();
        return class_7923.field_41178.method_10221(s.method_7909()) + (hers(s, p) ? "[hers]" : "") + " look " + wornForTests(s);
    }

    /** Choose by item id, for tests. */
    public static int selectForTests(class_3222 p, String itemId) {
        class_2487 look = stackNbt(class_7923.field_41178.method_10223(new class_2960(itemId)));
        return choose(p, look, indexOf(look));
    }

    public static int illusionCountForTests() { return illusions().size(); }

    /** The last message shown to the player. */
    public static String lastMessageForTests() { return lastMessage; }

    public static void resetForTests(class_3222 p) {
        // Dropping the entry means the next read starts from an empty record, with a freshly
        // minted version.
        Store.get(p.method_5682()).players.remove(p.method_5667());
        dirty(p);
    }

    private static final class_1269 PASS = class_1269.field_5811;
    private static final class_1269 SUCCESS = class_1269.field_5812;
    private static final java.util.Map<java.util.UUID, Long> LAST_CLICK = new java.util.HashMap<>();

    private interface PlayerAction { int run(class_3222 p); }
}
