package dev.prince.grimwake.cthulhu.charm;

import dev.prince.grimwake.cthulhu.charm.mixin.ProjectileOwnerAccessor;
import dev.prince.grimwake.cthulhu.charm.mixin.TridentStackAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1665;
import net.minecraft.class_1685;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1886;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3489;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Tidebound — a charm that lets spears and similar weapons be thrown while sneaking.
 *
 * <p>An airborne throw is tracked and given back to its thrower when its entity vanishes, or when the thrower
 * leaves, dies, changes world or the server stops. Items for an absent thrower wait in a saved store.</p>
 */
public final class Tidebound {
    private Tidebound() {
    }

    public static final class_2960 ID = new class_2960("cthulhu", "tidebound");

    /** NBT key holding a throw's token on the carried stack. */
    public static final String TOKEN = "CthTideToken";

    public static class_1887 ENCHANT;

    public static final int MAX = 3;

    /** Max throws one player may have in the air at once; counted by {@link #countOf}. */
    public static final int MAX_AIR = 4;

    /** Age in ticks after which an airborne throw is recalled. */
    public static final int GIVE_UP = 200;

    private static final String[] WORDS = {"spear", "lance", "halberd", "pike", "glaive", "javelin", "harpoon"};

    public static final class Ench extends class_1887 {
        Ench() {
            super(class_1887.class_1888.field_9088, class_1886.field_9074, new class_1304[]{class_1304.field_6173});
        }

        @Override
        public int method_8183() {
            // This matches MAX and the cap in level.
            return 3;
        }

        @Override
        public int method_8182(int level) {
            // The enchanting power range is 20–45 at level 1, 28–53 at level 2 and 36–61 at level
            // 3.
            return 12 + 8 * level;
        }

        @Override
        public int method_20742(int level) {
            return method_8182(level) + 25;
        }

        @Override
        public boolean method_8193() {
            return true;
        }

        public boolean method_25949() {
            return true;
        }

        @Override
        public boolean method_8192(class_1799 stack) {
            return fits(stack);
        }

        @Override
        protected boolean method_8180(class_1887 other) {
            // This also refuses to combine with that one enchantment, on top of whatever the base
            // rule refuses.
            return super.method_8180(other) && other != class_1893.field_9104;
        }
    }

    /** One tracked airborne throw. */
    static final class Throw {
        final UUID entity;
        final UUID owner;
        final String token;
        /** The stack given back when the throw is recalled, without its token. */
        final class_1799 stack;
        /** The enchantment level at the moment of the throw; sets this flight's return delay. */
        final int level;
        /** True for a throw adopted on load rather than made by {@link #throwHeld}. */
        final boolean vanilla;
        boolean resent;

        Throw(UUID entity, UUID owner, String token, class_1799 stack, int level, boolean vanilla) {
            this.entity = entity;
            this.owner = owner;
            this.token = token;
            this.stack = stack;
            this.level = level;
            this.vanilla = vanilla;
        }
    }

    /**
     * Keyed by entity UUID and kept in insertion order. projectileOf returns the owner's oldest
     * throw.
     */
    static final Map<UUID, Throw> THROWS = new LinkedHashMap<>();

    /** Throws made by {@link #throwHeld}. */
    public static long throwsMade;

    /** Throws whose tokened stack was found back in the thrower's inventory. */
    public static long returned;
    /** Throws given back by recall. */
    public static long recalled;

    /** Throw strength. */
    public static float speed = 2.5F;

    /** Absentee store: items awaiting their thrower, and the tokens of recalled throws, so a re-loaded one is discarded. */
    static final class Store extends class_18 {
        /**
         * Keyed by thrower UUID. A thrower may have several waiting stacks.
         */
        final Map<UUID, List<class_1799>> items = new HashMap<>();
        final LinkedHashSet<String> forfeit = new LinkedHashSet<>();

        public class_2487 method_75(class_2487 nbt) {
            class_2499 list = new class_2499();
            for (Map.Entry<UUID, List<class_1799>> e : items.entrySet()) {
                for (class_1799 s : e.getValue()) {
                    class_2487 c = new class_2487();
                    c.method_25927("Owner", e.getKey());
                    c.method_10566("Item", s.method_7953(new class_2487()));
                    list.add(c);
                }
            }
            nbt.method_10566("Pending", list);
            class_2499 tokens = new class_2499();
            for (String t : forfeit) {
                tokens.add(class_2519.method_23256(t));
            }
            nbt.method_10566("Paid", tokens);
            return nbt;
        }

        static Store read(class_2487 nbt) {
            Store st = new Store();
            // 10 is the NBT compound type and 8 the string type, so entries of any other type are
            // skipped.
            class_2499 l = nbt.method_10554("Pending", 10);
            for (int i = 0; i < l.size(); i++) {
                class_2487 c = l.method_10602(i);
                st.items.computeIfAbsent(c.method_25926("Owner"), k -> new ArrayList<>())
                        .add(class_1799.method_7915(c.method_10562("Item")));
            }
            class_2499 t = nbt.method_10554("Paid", 8);
            for (int i = 0; i < t.size(); i++) {
                st.forfeit.add(t.method_10608(i));
            }
            return st;
        }

        static Store get(MinecraftServer s) {
            // One store serves the whole server. It is kept in this world's saved data under this
            // name, so throws from every dimension share it.
            return s.method_30002().method_17983()
                    .method_17924(Store::read, Store::new, "grimwake_cth_tidebound");
        }
    }

    public static void init() {
        ENCHANT = class_2378.method_10230(class_7923.field_41176, ID, new Ench());

        UseItemCallback.EVENT.register(Tidebound::use);

        ServerTickEvents.END_SERVER_TICK.register(Tidebound::tick);
        ServerEntityEvents.ENTITY_LOAD.register(Tidebound::onLoad);

        // Every absence recalls the thrower's throws.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> recallAll(s, h.field_14140.method_5667()));
        ServerPlayConnectionEvents.JOIN.register((h, sender, s) -> deliver(s, h.field_14140));
        // This always returns true, so death is never cancelled. It only recalls the throws before
        // the death goes ahead.
        ServerLivingEntityEvents.ALLOW_DEATH.register((e, src, amount) -> {
            if (e instanceof class_3222 p) {
                recallAll(p.method_5682(), p.method_5667());
            }
            return true;
        });
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register(
                (p, from, to) -> recallAll(p.method_5682(), p.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            // SERVER_STOPPING recalls every owner's throws. Absent owners' stacks land in the
            // store while it can still be saved.
            for (UUID o : new HashSet<>(owners())) {
                recallAll(s, o);
            }
        });
        // THROWS is static. Clearing it after stop keeps entries from reaching a later server
        // started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> THROWS.clear());
    }

    public static boolean fits(class_1799 s) {
        if (s == null || s.method_7960()) {
            return false;
        }
        class_1792 it = s.method_7909();
        if (it instanceof class_1829 || it instanceof class_1743 || it instanceof class_1835) {
            return true;
        }
        if (s.method_31573(class_3489.field_42611) || s.method_31573(class_3489.field_42612)) {
            return true;
        }
        // This is a plain substring test. Any item path containing one of WORDS anywhere counts.
        String path = class_7923.field_41178.method_10221(it).method_12832();
        for (String w : WORDS) {
            if (path.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /** The charm's level on a stack, capped at 3 (0 = no charm). */
    public static int level(class_1799 s) {
        // Before init registers ENCHANT, every stack reads as level 0.
        if (s == null || s.method_7960() || ENCHANT == null || !s.method_7942()) {
            return 0;
        }
        // The cap holds even for a higher level put on by other means. 0 means no charm.
        return Math.min(3, Math.max(0, class_1890.method_8225(ENCHANT, s)));
    }

    /** Age in ticks at which a throw of this level starts to return: 40, 32 or 24. */
    public static int returnAfter(int level) {
        // Level 1 gives 40, level 2 gives 32, level 3 gives 24. Out-of-range levels are clamped
        // first, so 0 gives 40 and 5 gives 24.
        return 40 - 8 * (Math.max(1, Math.min(3, level)) - 1);
    }

    /** The item's melee attack damage, computed from its main-hand attack-damage modifiers. */
    public static double attackDamage(class_1799 s) {
        double add = 0.0;
        double mulBase = 0.0;
        double mulTotal = 1.0;
        for (class_1322 m : s.method_7926(class_1304.field_6173).get(class_5134.field_23721)) {
            switch (m.method_6182()) {
                case field_6328 -> add += m.method_6186();
                case field_6330 -> mulBase += m.method_6186();
                case field_6331 -> mulTotal *= 1.0 + m.method_6186();
                default -> {
                }
            }
        }
        // This is the sum of the first kind of modifier on a base of 1, times 1 plus the sum of
        // the second kind, times the product of 1 plus each third kind. Example: +6, then 0.5,
        // then 0.1 gives 7 × 1.5 × 1.1 = 11.55. The result is never below 1.
        return Math.max(1.0, (1.0 + add) * (1.0 + mulBase) * mulTotal);
    }

    /** The damage of a thrown Tidebound weapon, or the vanilla number when none applies. */
    public static float throwDamage(class_1685 t, float vanilla) {
        class_1799 s = ((TridentStackAccessor) t).cth6$stack();
        // Tridents and uncharmed stacks keep the vanilla damage. Otherwise the weapon hits as hard
        // as its melee attack.
        if (s == null || s.method_7960() || s.method_7909() instanceof class_1835 || level(s) <= 0) {
            return vanilla;
        }
        return (float) attackDamage(s);
    }

    private static class_1271<class_1799> use(class_1657 p, class_1937 w, class_1268 hand) {
        class_1799 s = p.method_5998(hand);
        if (s.method_7960() || !p.method_5715() || p.method_7325()) {
            return class_1271.method_22430(s);
        }
        // Tridents are left to their own use.
        if (level(s) <= 0 || s.method_7909() instanceof class_1835 || !fits(s)) {
            return class_1271.method_22430(s);
        }
        // The 6-tick cooldown set after a throw blocks the next throw here.
        if (p.method_7357().method_7904(s.method_7909())) {
            return class_1271.method_22430(s);
        }
        if (w.field_9236) {
            return class_1271.method_22427(s);
        }
        // The throw itself happens on the server; a refused throw falls through to normal use.
        if (p instanceof class_3222 sp && !throwHeld(sp, hand).isEmpty()) {
            return class_1271.method_22430(s);
        }
        return class_1271.method_22427(s);
    }

    /** The throw, server: spawn the tracked entity, take one from the held stack and debit one durability.
     * Empty when thrown; otherwise the reason it was refused. */
    public static String throwHeld(class_3222 p, class_1268 hand) {
        class_1799 held = p.method_5998(hand);
        int lvl = level(held);
        if (lvl <= 0 || held.method_7909() instanceof class_1835 || !fits(held)) {
            return "not a Tidebound weapon";
        }
        // This check runs before any change. With MAX_AIR 4, the fifth airborne throw is refused.
        if (countOf(p.method_5667()) >= MAX_AIR) {
            return "too many in the air";
        }
        String token = UUID.randomUUID().toString();
        class_1799 carried = held.method_7972();
        carried.method_7939(1);
        // The debit needs damage below max-1. With max 250, damage 248 becomes 249, but 249 stays
        // 249, so at least one point always remains.
        if (carried.method_7963() && !p.method_31549().field_7477
                && carried.method_7919() < carried.method_7936() - 1) {
            carried.method_7974(carried.method_7919() + 1); // a throw costs one durability, never the last
        }
        // The clean copy is taken after the durability debit but before the token is written. The
        // stack given back is therefore the worn one without a token.
        class_1799 clean = carried.method_7972();
        carried.method_7948().method_10582(TOKEN, token);

        class_1685 t = new class_1685(p.method_37908(), p, carried);
        // The last argument is 1 when speed is at least 1, else 0.
        t.method_24919(p, p.method_36455(), p.method_36454(), 0.0F, speed, speed >= 1.0F ? 1.0F : 0.0F);
        // The same value is set when onLoad adopts a throw, so both paths behave alike.
        t.field_7572 = class_1665.class_1666.field_7592;
        // The throw is registered before the spawn because spawning fires ENTITY_LOAD, and onLoad
        // skips any UUID already in THROWS. Registered later, the tokened stack would be adopted a
        // second time as a vanilla throw. If the spawn is refused, the entry is removed again.
        THROWS.put(t.method_5667(), new Throw(t.method_5667(), p.method_5667(), token, clean, lvl, false));
        if (!p.method_37908().method_8649(t)) {
            THROWS.remove(t.method_5667());
            return "could not throw here";
        }
        // A single held item is replaced by the empty stack rather than shrunk to zero.
        if (held.method_7947() > 1) {
            held.method_7934(1);
        } else {
            p.method_6122(hand, class_1799.field_8037);
        }
        p.method_37908().method_43129(null, t, class_3417.field_15001, class_3419.field_15248, 1.0F, 1.0F);
        p.method_7357().method_7906(clean.method_7909(), 6);
        sendItem(t, clean);
        throwsMade++;
        return "";
    }

    /** Show a thrown entity's stack to every player within 64 blocks. */
    private static void sendItem(class_1685 t, class_1799 carried) {
        if (!(t.method_37908() instanceof class_3218 w)) {
            return;
        }
        for (class_3222 p : PlayerLookup.around(w, t.method_19538(), 64.0)) {
            CharmNet.send(p, CharmNet.THROW, CharmNet.write(new CharmNet.Throw(t.method_5628(), carried)));
        }
    }

    private static void tick(MinecraftServer server) {
        if (THROWS.isEmpty()) {
            return;
        }
        // This loop iterates a copy because recall and finish remove entries from THROWS while it
        // runs.
        for (Throw r : new ArrayList<>(THROWS.values())) {
            class_3222 o = server.method_3760().method_14602(r.owner);
            class_1297 e = find(server, r.entity);
            // The owner is checked before the entity. Without an online thrower, give has no
            // player and the stack goes to the absentee store.
            if (o == null) {
                // Its thrower is gone: give the throw back to the absentee store.
                recall(server, r, null);
                continue;
            }
            // A vanished or removed entity may have been picked up, so it goes through finish,
            // which looks for the token first.
            if (e == null || e.method_31481()) {
                finish(server, r, o);
                continue;
            }
            if (!(e instanceof class_1685 t) || o.method_7325() || !o.method_5805()
                    || o.method_37908() != e.method_37908()) {
                recall(server, r, o);
                continue;
            }
            // One resend of the item once the throw is 8 ticks old.
            if (!r.resent && t.field_6012 >= 8) {
                // The flag limits this resend to once per throw.
                r.resent = true;
                sendItem(t, r.stack);
            }
            // Past the level's return delay the throw is switched to no-clip.
            if (t.field_6012 >= returnAfter(r.level) && !t.method_7441()) {
                t.method_7433(true);
            }
            // GIVE_UP is 200, well past the longest return delay of 40, so this only catches
            // throws that never came back.
            if (t.field_6012 > GIVE_UP) {
                recall(server, r, o);
            }
        }
    }

    private static class_1297 find(MinecraftServer server, UUID id) {
        for (class_3218 w : server.method_3738()) {
            class_1297 e = w.method_14190(id);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Throws one player has in the air. */
    public static int countOf(UUID owner) {
        int n = 0;
        for (Throw r : THROWS.values()) {
            if (r.owner.equals(owner)) {
                n++;
            }
        }
        return n;
    }

    private static Set<UUID> owners() {
        HashSet<UUID> s = new HashSet<>();
        for (Throw r : THROWS.values()) {
            s.add(r.owner);
        }
        return s;
    }

    /** A throw's entity is gone: if its tokened stack is in the thrower's inventory it came back and the token is
     * stripped; otherwise the token is forfeited and the clean copy given back. */
    private static void finish(MinecraftServer server, Throw r, class_3222 o) {
        THROWS.remove(r.entity);
        // A tokened stack in the inventory means the weapon came back by normal pickup. In that
        // case nothing is given back and only the token is stripped.
        if (takeToken(o, r.token)) {
            returned++;
            return;
        }
        Store.get(server).forfeit.add(r.token);
        // This trims before the store is flagged as changed, so the saved set never exceeds 400.
        trim(server);
        Store.get(server).method_80();
        give(server, r.owner, o, r.stack.method_7972());
        recalled++;
    }

    /** Recall one throw: discard its entity, forfeit its token and give the stack back. */
    static void recall(MinecraftServer server, Throw r, class_3222 o) {
        THROWS.remove(r.entity);
        class_1297 e = find(server, r.entity);
        if (e != null && !e.method_31481()) {
            e.method_31472();
        }
        // This runs on every recall, even when the entity is gone. A copy saved in an unloaded
        // chunk can then no longer come back as a second item.
        Store.get(server).forfeit.add(r.token); // a re-loaded entity with this token is discarded
        trim(server);
        Store.get(server).method_80();
        give(server, r.owner, o, r.stack.method_7972());
        recalled++;
    }

    public static int recallAll(MinecraftServer server, UUID owner) {
        int n = 0;
        // recall removes from THROWS, so this loop iterates a copy. The owner is looked up again
        // each time, and null sends the stack to the store.
        for (Throw r : new ArrayList<>(THROWS.values())) {
            if (r.owner.equals(owner)) {
                recall(server, r, server.method_3760().method_14602(owner));
                n++;
            }
        }
        return n;
    }

    private static void give(MinecraftServer server, UUID owner, class_3222 o, class_1799 s) {
        if (o != null) {
            o.method_31548().method_7398(s);
        } else {
            Store st = Store.get(server);
            st.items.computeIfAbsent(owner, k -> new ArrayList<>()).add(s);
            st.method_80();
        }
    }

    /** Bound the forfeit set so a permanent absence cannot grow the save forever. */
    private static void trim(MinecraftServer server) {
        LinkedHashSet<String> f = Store.get(server).forfeit;
        // LinkedHashSet keeps insertion order, so the iterator's first element is the oldest
        // token. At 401 tokens, exactly that one is dropped.
        while (f.size() > 400) {
            Iterator<String> it = f.iterator();
            it.next();
            it.remove();
        }
    }

    /** An absentee's stored items, handed back on join. */
    private static void deliver(MinecraftServer server, class_3222 p) {
        Store st = Store.get(server);
        // The list is removed before delivery, so each stored item is handed over once.
        List<class_1799> list = st.items.remove(p.method_5667());
        if (list == null) {
            return;
        }
        for (class_1799 s : list) {
            p.method_31548().method_7398(s);
        }
        st.method_80();
    }

    /** The throw token on a stack, or empty when there is none. */
    private static String tokenOf(class_1799 s) {
        class_2487 n = s.method_7969();
        // A missing key reads as an empty string. Tokens are random UUID strings and never empty,
        // so empty means no token.
        return n == null ? "" : n.method_10558(TOKEN);
    }

    /** Removes the throw token, dropping the NBT when nothing else is left. */
    private static void strip(class_1799 s) {
        class_2487 n = s.method_7969();
        if (n != null) {
            n.method_10551(TOKEN);
            // An emptied tag is removed so the stack matches untagged copies of the same item
            // again.
            if (n.method_33133()) {
                s.method_7980(null);
            }
        }
    }

    private static boolean takeToken(class_3222 o, String token) {
        class_1661 inv = o.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            // Tokens are unique per throw, so only the first match is stripped.
            if (!s.method_7960() && token.equals(tokenOf(s))) {
                strip(s);
                return true;
            }
        }
        return false;
    }

    /** Adopts a loaded trident: a tokened one is tracked again unless its token was forfeited; an untokened charmed
     * one thrown by a non-creative player gets a token and is tracked. */
    private static void onLoad(class_1297 e, class_3218 world) {
        // Already-tracked entities are ignored, including one that throwHeld is spawning right
        // now.
        if (!(e instanceof class_1685 t) || THROWS.containsKey(t.method_5667())) {
            return;
        }
        class_1799 st = ((TridentStackAccessor) t).cth6$stack();
        if (st == null || st.method_7960()) {
            return;
        }
        String token = tokenOf(st);
        MinecraftServer server = world.method_8503();
        if (!token.isEmpty()) {
            // A forfeited token was already given back by recall or finish, so the re-loaded
            // entity is discarded rather than tracked twice.
            if (Store.get(server).forfeit.contains(token)) {
                t.method_31472();
                return;
            }
            UUID ow = ((ProjectileOwnerAccessor) t).cth6$owner();
            // Without an owner UUID the entity is left untracked and stays an ordinary projectile.
            if (ow == null) {
                return;
            }
            class_1799 clean = st.method_7972();
            strip(clean);
            THROWS.put(t.method_5667(),
                    new Throw(t.method_5667(), ow, token, clean, Math.max(1, level(st)), true));
            t.field_7572 = class_1665.class_1666.field_7592;
            return;
        }
        int lvl = level(st);
        if (lvl <= 0) {
            return;
        }
        // For an untokened throw, the token goes onto the entity's own stack, not a copy, and the
        // clean copy is taken first. A later load then takes the tokened branch.
        if (t.method_24921() instanceof class_3222 p && !p.method_31549().field_7477) {
            String tk = UUID.randomUUID().toString();
            class_1799 clean = st.method_7972();
            st.method_7948().method_10582(TOKEN, tk);
            THROWS.put(t.method_5667(), new Throw(t.method_5667(), p.method_5667(), tk, clean, lvl, true));
            t.field_7572 = class_1665.class_1666.field_7592;
        }
    }

    public static int airborne() {
        return THROWS.size();
    }

    public static String tokenOfStack(class_1799 s) {
        return tokenOf(s);
    }

    public static String pickupOf(class_1297 e) {
        return e instanceof class_1665 p ? p.field_7572.name() : "";
    }

    public static class_1799 carried(class_1297 e) {
        return e instanceof class_1685 t ? ((TridentStackAccessor) t).cth6$stack() : class_1799.field_8037;
    }

    public static long returnedCount() {
        return returned;
    }

    public static class_1297 projectileOf(MinecraftServer server, UUID owner) {
        for (Throw r : THROWS.values()) {
            if (r.owner.equals(owner)) {
                return find(server, r.entity);
            }
        }
        return null;
    }

    public static int pendingFor(MinecraftServer server, UUID owner) {
        List<class_1799> l = Store.get(server).items.get(owner);
        return l == null ? 0 : l.size();
    }
}
