/*
 * Implements a giftable Fate scroll item backed by a ledger saved with the world. A
 * once-per-second tick handler adds active play time per player, and every 15 minutes that player
 * gets a 50% chance of a free scroll. Qualifying mob kills above 150 max health give a 40% chance
 * of a scroll dropped at the body. Each scroll stack carries a token and a seal that must match a
 * Record in the Store. activate binds the scroll to a player other than its issuer and opens the
 * menu, and act then draws a Tarot or Fortune result, allows one reroll and claims. initialize
 * must run first, because until then scroll is null and most entry points refuse.
 */
package dev.prince.grimwake;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class HollowHarvestGift {

    public static final class_2960 ID = new class_2960("grimwake_reborn", "hollow_harvest_fate_scroll");
    /**
     * 15 minutes × 60 seconds × 20 ticks gives 18,000 ticks. Issuer adds 20 per step because the
     * tick handler only runs on every 20th server tick.
     */
    public static final int INTERVAL_TICKS = 15 * 60 * 20;
    /**
     * Limit on unclaimed records from one issuer. room stops counting once it reaches this many.
     */
    public static final int ISSUER_CAP = 256;
    /**
     * Limit on the whole ledger. room prunes claimed records when it is reached, and Store.read
     * loads at most this many.
     */
    public static final int LEDGER_CAP = 65_536;

    /**
     * NBT keys written on scroll stacks by stack. verified needs all three, with the version equal
     * to 1.
     */
    private static final String TOKEN = "HollowFateToken", SEAL = "HollowFateSeal", VERSION = "HollowFateVersion";
    /**
     * Item from the registry, either looked up or newly registered. It stays null until initialize
     * runs.
     */
    private static class_1792 scroll;
    /**
     * Stops a second initialize call from registering the tick and death listeners again.
     */
    private static boolean initialized;

    /**
     * Both accessors return the same item, which is null before initialize.
     */
    public static class_1792 item() { return scroll; }
    public static class_1792 scrollItem() { return scroll; }

    /**
     * One ledger entry per scroll. id is the token stored on the stack, and seal is a second
     * random UUID the stack must also carry.
     */
    public static final class Record {
        public UUID id = UUID.randomUUID(), seal = UUID.randomUUID(), issuer, recipient;
        /**
         * seed feeds every draw for this record. after is the world time before which act refuses,
         * and pruneClaimed also sorts claimed records by it.
         */
        public long seed, after;
        // status: 0 unbound, 1 bound to recipient, 2 claimed; mode: 0 none, 1 Tarot, 2 Fortune
        public int status, mode, rerolls = 1, card = -1;
        public String title = "", detail = "", icon = "minecraft:paper";
        public HollowHarvestFortune.Prize prize;
        /**
         * issuer, recipient and prize are left out when null, so read leaves them null again.
         */
        public class_2487 nbt() {
            class_2487 n = new class_2487();
            n.method_25927("id", id); n.method_25927("seal", seal); if (issuer != null) n.method_25927("issuer", issuer); if (recipient != null) n.method_25927("recipient", recipient);
            n.method_10544("seed", seed); n.method_10544("after", after); n.method_10569("status", status); n.method_10569("mode", mode);
            n.method_10569("rerolls", rerolls); n.method_10569("card", card); n.method_10582("title", title); n.method_10582("detail", detail);
            n.method_10582("icon", icon); if (prize != null) n.method_10566("prize", prize.nbt()); return n;
        }
        /**
         * Returns null when id or seal is missing, or when a bound record has no recipient. Other
         * fields are clamped: a stored status of 7 becomes 2, rerolls of 3 becomes 1, and card -5
         * becomes -1.
         */
        public static Record read(class_2487 n) {
            if (!n.method_25928("id") || !n.method_25928("seal")) return null;
            Record r = new Record(); r.id = n.method_25926("id"); r.seal = n.method_25926("seal");
            if (n.method_25928("issuer")) r.issuer = n.method_25926("issuer"); if (n.method_25928("recipient")) r.recipient = n.method_25926("recipient");
            r.seed = n.method_10537("seed"); r.after = Math.max(0, n.method_10537("after")); r.status = Math.max(0, Math.min(2, n.method_10550("status")));
            r.mode = Math.max(0, Math.min(2, n.method_10550("mode"))); r.rerolls = Math.max(0, Math.min(1, n.method_10550("rerolls")));
            r.card = Math.max(-1, n.method_10550("card")); r.title = bounded(n.method_10558("title"), 100); r.detail = bounded(n.method_10558("detail"), 400);
            // An icon string that does not parse as an identifier falls back to paper.
            r.icon = class_2960.method_12829(n.method_10558("icon")) == null ? "minecraft:paper" : n.method_10558("icon");
            // 10 = compound tag type
            if (n.method_10573("prize", 10)) r.prize = HollowHarvestFortune.Prize.read(n.method_10562("prize"));
            // A bound record needs a recipient, because pending and record match on it.
            if (r.status == 1 && r.recipient == null) return null;
            return r;
        }
    }

    /**
     * Called once per second of counted play. From 17,990 ticks, adding 20 gives 18,010, which
     * reaches the interval, so it returns true and keeps 10 ticks as carry-over.
     */
    public static final class Issuer { public int activeTicks; public boolean step() { activeTicks += 20; if (activeTicks < INTERVAL_TICKS) return false; activeTicks -= INTERVAL_TICKS; return true; } }

    /**
     * Saved server data. records are keyed by token, issuers by player UUID, and bossAttempts
     * keeps insertion order so the oldest entries can be evicted first.
     */
    public static final class Store extends class_18 {
        public final Map<UUID, Record> records = new HashMap<>();
        public final Map<UUID, Issuer> issuers = new HashMap<>();
        public final Set<UUID> bossAttempts = new LinkedHashSet<>();
        /**
         * The first lookup for a player creates an Issuer starting at zero ticks.
         */
        public Issuer issuer(UUID id) { return issuers.computeIfAbsent(id, k -> new Issuer()); }
        /**
         * activate refuses to bind a second scroll while one is pending, so at most one bound
         * record per owner is expected here.
         */
        public Record pending(UUID owner) { return records.values().stream().filter(r -> r.status == 1 && owner.equals(r.recipient)).findFirst().orElse(null); }
        /**
         * keep is clamped to 0..2048. With 2,050 claimed records and keep 2048, the two with the
         * smallest after are removed. The store is only marked changed when something was removed.
         */
        public void pruneClaimed(int keep) {
            keep = Math.max(0, Math.min(2048, keep));
            List<Record> completed = records.values().stream().filter(r -> r.status == 2)
                    .sorted(Comparator.comparingLong(r -> r.after)).toList();
            int count = completed.size() - keep;
            for (int i = 0; i < count; i++) records.remove(completed.get(i).id);
            if (count > 0) method_80();
        }
        /**
         * When the ledger is full, every claimed record is dropped first. The check then needs the
         * ledger below its cap and, for a non-null issuer, fewer than 256 unclaimed records from
         * that issuer. A null issuer skips the per-issuer check.
         */
        public boolean room(UUID issuer) {
            if (records.size() >= LEDGER_CAP) pruneClaimed(0);
            return records.size() < LEDGER_CAP && (issuer == null || records.values().stream()
                    .filter(r -> r.status != 2 && issuer.equals(r.issuer)).limit(ISSUER_CAP).count() < ISSUER_CAP);
        }
        /**
         * Gives one shared Store per server, loaded from or created under this save name.
         */
        public static Store get(MinecraftServer s) { return s.method_30002().method_17983().method_17924(Store::read, Store::new, "grimwake_hollow_fate_scrolls"); }
        /**
         * Issuer ticks are clamped to 0..17,999, and keys that are not UUIDs are skipped. Only the
         * first 65,536 records are read, and a duplicate id keeps the first one. At most 4,096
         * boss attempts are loaded, and entries that fail to parse are skipped.
         */
        public static Store read(class_2487 root) {
            Store store = new Store(); class_2487 users = root.method_10562("issuers");
            for (String key : users.method_10541()) try { Issuer value = new Issuer(); value.activeTicks = Math.max(0, Math.min(INTERVAL_TICKS - 1, users.method_10550(key))); store.issuers.put(UUID.fromString(key), value); } catch (IllegalArgumentException ignored) {}
            class_2499 records = root.method_10554("records", 10);
            for (int i = 0; i < Math.min(LEDGER_CAP, records.size()); i++) { Record r = Record.read(records.method_10602(i)); if (r != null) store.records.putIfAbsent(r.id, r); }
            // 11 = int array tag type, as written for UUIDs
            class_2499 deaths = root.method_10554("bossAttempts", 11);
            for (int i = 0; i < Math.min(4096, deaths.size()); i++) try { store.bossAttempts.add(class_2512.method_25930(deaths.method_10534(i))); } catch (IllegalArgumentException ignored) {}
            return store;
        }
        /**
         * Writes all three collections and a version of 1. read never checks that version.
         */
        @Override public class_2487 method_75(class_2487 root) {
            class_2487 users = new class_2487(); issuers.forEach((id, value) -> users.method_10569(id.toString(), value.activeTicks)); root.method_10566("issuers", users);
            class_2499 list = new class_2499(); records.values().forEach(r -> list.add(r.nbt())); root.method_10566("records", list);
            class_2499 deaths = new class_2499(); bossAttempts.forEach(id -> deaths.add(class_2512.method_25929(id))); root.method_10566("bossAttempts", deaths);
            root.method_10569("version", 1); return root;
        }
    }

    /**
     * Reuses an item already registered under ID; otherwise it registers a new item with a stack
     * size of 1.
     */
    public static void initialize() {
        if (initialized) return; initialized = true;
        scroll = class_7923.field_41178.method_10250(ID) ? class_7923.field_41178.method_10223(ID) : class_2378.method_10230(class_7923.field_41178, ID,
                new class_1792(new class_1792.class_1793().method_7889(1)) {
                    @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
                        class_1799 held = player.method_5998(hand);
                        // On the client the call returns without acting. On the server, a player's
                        // use runs activate and shows any non-blank reply as orange overlay text.
                        if (world.method_8608()) return class_1271.method_22427(held);
                        if (player instanceof class_3222 p) {
                            String result = activate(p, held);
                            if (!result.isBlank()) p.method_7353(class_2561.method_43470(result).method_27694(s -> s.method_36139(0xFF9A32)), true);
                            return class_1271.method_22427(held);
                        }
                        return class_1271.method_22431(held);
                    }
                });
        HollowHarvestGiftMenu.initialize();
        // Runs only on every 20th tick. Only players that HollowHarvestOrigin marks active and
        // that are not in creative earn time. The store is marked changed each second because
        // every step changes the tick count.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.method_3780() % 20 != 0) return; Store store = Store.get(server);
            for (class_3222 p : server.method_3760().method_14571()) {
                if (!HollowHarvestOrigin.active(p) || p.method_7337()) continue;
                Issuer issuer = store.issuer(p.method_5667()); boolean roll = issuer.step(); store.method_80();
                // For a timed gift, acquire puts the scroll in the first empty slot from 0 to 35,
                // or drops it at the player's position.
                if (roll && timedReward(p.method_6051().method_43057())) {
                    if (!acquire(p, null)) p.method_7353(class_2561.method_43470("The free Fate scroll could not be issued: reclaim outstanding gifts or clear the server ledger."), true);
                    else p.method_7353(class_2561.method_43470("A Fate scroll arrives. Gift it to another player: Tarot or Fortune, plus one free reroll."), false);
                }
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            // Only mob kills whose maximum health is above 150 can qualify.
            if (!(victim instanceof class_1308 mob) || mob.method_6063() <= 150) return;
            class_3222 owner = source.method_5529() instanceof class_3222 p ? p : null;
            // kills by a possessed host count for the player controlling it
            if (owner == null && source.method_5529() instanceof class_1309 host) { UUID id = HollowHarvestOrigin.hostOwner(host); if (id != null && host.method_5682() != null) { class_3222 p = host.method_5682().method_3760().method_14602(id); if (p != null && HollowHarvestStore.get(host.method_5682()).player(id).hosts.stream().anyMatch(h -> h.entity.equals(host.method_5667()))) owner = p; } }
            if (owner != null) bossDeath(owner, mob);
        });
    }

    /**
     * A roll must be finite and in [0, 0.5). With a uniform roll in [0, 1) that is a 50% chance.
     */
    public static boolean timedReward(float roll) { return Float.isFinite(roll) && roll >= 0f && roll < .50f; }
    /**
     * The same pattern with a 0.4 bound, plus the same above-150 health check used by
     * eligibleBoss.
     */
    public static boolean bossReward(float maxHealth, float roll) {
        return Float.isFinite(maxHealth) && maxHealth > 150 && Float.isFinite(roll) && roll >= 0f && roll < .40f;
    }

    /**
     * Requires a living player who is not in creative or spectator, with a confirmed and unpaused
     * character. The origin must not be disabled, and the player must not be borrowing a body.
     */
    private static boolean allowed(class_3222 p) {
        CharacterStore.Character c = CharacterStore.get(p.method_5682()).player(p.method_5667());
        return p.method_5682().method_18854() && !p.method_31481() && p.method_5805() && !p.method_7337() && !p.method_7325() && c.confirmed && !c.paused && !Capacity.originDisabled(p) && !HollowHarvestOrigin.borrowing(p);
    }
    public static boolean canUse(class_3222 p) { return allowed(p); }
    private static long now(class_3222 p) { return p.method_5682().method_30002().method_8510(); }

    /**
     * The time left is rounded up to whole seconds. At 17,990 ticks, (10 + 19) / 20 gives 1, shown
     * as "0m 1s". At 0 ticks the result is 900, shown as "15m 0s".
     */
    public static String status(class_3222 p) {
        Store store = Store.get(p.method_5682()); int left = (INTERVAL_TICKS - store.issuer(p.method_5667()).activeTicks + 19) / 20;
        return "Free gifts: 50% chance every 15 minutes active Hollow play (" + (left / 60) + "m " + (left % 60)
                + "s until next roll). Mobs above 150 max HP: 40% drop. No spin, paper or health fee. Right-click a scroll to open its saved choice.";
    }

    /**
     * The record is stored before the scroll is placed. If the dropped entity fails to spawn, the
     * record is removed again and the method returns false. Boss gifts skip the inventory and
     * always drop 0.4 blocks above the victim.
     */
    public static boolean acquire(class_3222 p, class_1309 slain) {
        Store store = Store.get(p.method_5682());
        if (scroll == null || !p.method_5682().method_18854() || !store.room(p.method_5667())) return false;
        Record r = new Record(); r.issuer = p.method_5667(); r.seed = p.method_6051().method_43055(); class_1799 stack = stack(r); store.records.put(r.id, r); store.method_80();
        if (slain == null) for (int i = 0; i < 36; i++) if (p.method_31548().method_5438(i).method_7960()) { p.method_31548().method_5447(i, stack); p.method_31548().method_5431(); p.field_7512.method_7623(); return true; }
        class_3218 world = slain == null ? p.method_51469() : (class_3218) slain.method_37908();
        class_1542 entity = new class_1542(world, slain == null ? p.method_23317() : slain.method_23317(), (slain == null ? p.method_23318() : slain.method_23318()) + .4, slain == null ? p.method_23321() : slain.method_23321(), stack);
        entity.method_6988(); if (world.method_8649(entity)) return true; store.records.remove(r.id); store.method_80(); return false;
    }

    /**
     * Rejects effigies, protected targets, victims CombatArts rejects, and entity types whose id
     * contains "dummy". It also rejects mobs hosted by this player, or by an online player for
     * whom p.method_5722 holds.
     */
    public static boolean eligibleBoss(class_3222 p, class_1308 victim) {
        if (!HollowHarvestOrigin.active(p) || p.method_7337() || victim == null || victim.method_31481() || victim.method_5682() != p.method_5682() || !Float.isFinite(victim.method_6063()) || victim.method_6063() <= 150) return false;
        if (HollowHarvestOrigin.effigyOwner(victim) != null || HollowHarvestOrigin.protectedTarget(p.method_5667(), p.method_5682(), victim) || !CombatArts.eligibleVictim(p, victim, true)
                || victim.method_5864().method_40124().method_40230().map(k -> k.method_29177().toString().contains("dummy")).orElse(false)) return false;
        UUID host = HollowHarvestOrigin.hostOwner(victim); if (host != null) { class_3222 other = p.method_5682().method_3760().method_14602(host); if (host.equals(p.method_5667()) || other != null && p.method_5722(other)) return false; }
        // Mobs carrying any of these companion tags never count.
        return victim.method_5752().stream().noneMatch(tag -> tag.endsWith(".pet") || tag.endsWith(".familiar")
                || tag.equals("hx.contract") || tag.equals("ro.steed") || tag.equals("sculk.bonded")
                || tag.equals("sculk.hound") || tag.equals("ss.leech") || tag.equals("ss.phantom"));
    }

    /**
     * Each victim UUID is rolled at most once. The attempt set is held to 4,096 entries by
     * evicting the oldest insertions.
     */
    public static void bossDeath(class_3222 p, class_1308 victim) {
        if (victim.method_5805() || !eligibleBoss(p, victim)) return;
        Store store = Store.get(p.method_5682());
        if (!store.bossAttempts.add(victim.method_5667())) return;
        while (store.bossAttempts.size() > 4096) store.bossAttempts.remove(store.bossAttempts.iterator().next());
        store.method_80();
        if (bossReward(victim.method_6063(), p.method_6051().method_43057())) acquire(p, victim);
    }

    /**
     * Builds a new single scroll carrying the record's token and seal and version 1.
     */
    public static class_1799 stack(Record r) { class_1799 stack = new class_1799(scroll); class_2487 n = stack.method_7948(); n.method_25927(TOKEN, r.id); n.method_25927(SEAL, r.seal); n.method_10569(VERSION, 1); return stack; }
    /**
     * Returns the record only for a stack of exactly one scroll with version 1 and both UUIDs. The
     * token must also resolve to a stored record whose seal equals the stack's seal.
     */
    private static Record verified(Store store, class_1799 stack) { if (scroll == null || !stack.method_31574(scroll) || stack.method_7947() != 1 || !stack.method_7985()) return null; class_2487 n = stack.method_7969(); if (n.method_10550(VERSION) != 1 || !n.method_25928(TOKEN) || !n.method_25928(SEAL)) return null; Record r = store.records.get(n.method_25926(TOKEN)); return r != null && r.seal.equals(n.method_25926(SEAL)) ? r : null; }

    /**
     * A verified scroll is checked in turn for claimed status, self-gifting, binding to another
     * player and an existing pending scroll. It is then bound to the caller and the menu opens,
     * and an empty reply means nothing is shown.
     */
    public static String activate(class_3222 p, class_1799 stack) {
        if (!allowed(p)) return "Use Fate scrolls while alive in survival mode, in your own body.";
        if (scroll == null || !stack.method_31574(scroll) || stack.method_7947() != 1) return "That is not a Fate scroll.";
        Store store = Store.get(p.method_5682()); Record r = verified(store, stack);
        // A scroll with no record is handled here.
        if (r == null) {
            class_2487 tag = stack.method_7969();
            // Any stack that carries one of the seal keys but fails verification is refused rather
            // than given a new entry, so a claimed or removed record cannot be issued again.
            if (tag != null && (tag.method_10545(TOKEN) || tag.method_10545(SEAL) || tag.method_10545(VERSION))) return "That scroll's seal is unknown or invalid; it cannot be reminted.";
            if (store.pending(p.method_5667()) != null) return "Claim your already bound scroll before opening another.";
            if (!store.room(null)) return "The server's Fate ledger is full; your scroll is unchanged.";
            // an unsealed scroll gets a fresh ledger entry on first use
            r = new Record(); r.seed = p.method_6051().method_43055(); store.records.put(r.id, r); stack.method_7980(stack(r).method_7969().method_10553()); store.method_80(); p.method_31548().method_5431();
        }
        if (r.status == 2) return "This scroll has already been claimed; copied seals cannot pay again.";
        // Scrolls from the free and boss paths record their issuer, and that issuer cannot open
        // their own gift. Scrolls minted on first use have no issuer.
        if (r.issuer != null && r.issuer.equals(p.method_5667())) return "This Fate scroll is a gift for another player.";
        if (r.recipient != null && !r.recipient.equals(p.method_5667())) return "This scroll is already bound to its recipient.";
        Record pending = store.pending(p.method_5667()); if (pending != null && pending != r) return "Claim your already bound scroll before opening another.";
        // Binding sets the recipient and status 1 before the menu opens, so later act calls find
        // the record through record.
        r.recipient = p.method_5667(); r.status = 1; store.method_80(); HollowHarvestGiftMenu.open(p, r.id); return "";
    }

    public static Record pending(class_3222 p) { return Store.get(p.method_5682()).pending(p.method_5667()); }
    /**
     * Returns the record only while it is bound to this player and not yet claimed.
     */
    public static Record record(class_3222 p, UUID token) { Record r = Store.get(p.method_5682()).records.get(token); return r != null && r.status == 1 && p.method_5667().equals(r.recipient) ? r : null; }
    /**
     * Scans every inventory slot and compares by identity with the verified record. It returns -1
     * when the scroll is not held.
     */
    private static int inventorySlot(class_3222 p, Record r) { Store store = Store.get(p.method_5682()); for (int i = 0; i < p.method_31548().method_5439(); i++) if (verified(store, p.method_31548().method_5438(i)) == r) return i; return -1; }

    /**
     * Dispatches the menu's tarot, fortune, reroll and claim actions.
     */
    public static String act(class_3222 p, UUID token, String action) {
        if (!allowed(p)) return "Return to a living survival body to accept the gift."; Store store = Store.get(p.method_5682()); Record r = record(p, token);
        if (r == null) return "That gift is no longer pending for you.";
        if (inventorySlot(p, r) < 0) return "Keep your bound scroll in your inventory to use its choice."; if (now(p) < r.after) return "Let the seal settle.";
        // after is pushed 5 ticks ahead before any action runs, even one that then fails, so
        // repeat clicks within 5 ticks get "Let the seal settle."
        r.after = now(p) + 5; store.method_80();
        if (action.equals("tarot") || action.equals("fortune")) {
            // A mode is stored only after a successful draw, so a failed first draw leaves the
            // choice open.
            if (r.mode != 0) return "Your scroll already binds one mode; it cannot grant both."; int mode = action.equals("tarot") ? 1 : 2;
            String problem = draw(p, r, mode, false); if (problem != null) return problem; r.mode = mode; store.method_80(); return "A single result is written. Accept it or use your one free reroll.";
        }
        // The reroll counter drops only after a successful draw, and read caps it at 1.
        if (action.equals("reroll")) { if (r.mode == 0) return "Choose Tarot or Fortune first."; if (r.rerolls <= 0) return "The scroll's free reroll has been spent."; String problem = draw(p, r, r.mode, true); if (problem != null) return problem; r.rerolls--; store.method_80(); return "Your one free reroll is spent. The new result stays saved until accepted."; }
        if (action.equals("claim")) return claim(p, r); return "That scroll action is unknown.";
    }

    /**
     * Writes the preview into the record and returns null on success, or a message that leaves the
     * record unchanged.
     */
    private static String draw(class_3222 p, Record r, int mode, boolean reroll) {
        // seeded per record so reopening the scroll shows the same result
        Random random = new Random(r.seed + 31L * mode + (reroll ? 997 : 0));
        if (mode == 1) {
            HollowHarvestStore.Soul soul = HollowHarvestStore.get(p.method_5682()).player(p.method_5667()); HollowHarvestRunStore.Run run = HollowHarvestRunStore.get(p.method_5682()).player(p.method_5667());
            // The pool excludes the soul's chosen card, cards already earned this run, cards
            // without trade support, and on reroll the current card.
            List<HollowHarvestTarot.Offer> pool = HollowHarvestTarot.runLibrary(p).stream().filter(c -> c.id() != soul.tarotChosen && !run.earned.contains(c.id()) && HollowHarvestTarot.tradeSupported(p, c.id()) && (!reroll || c.id() != r.card)).toList();
            if (pool.isEmpty()) return "No supported new Tarot passive is available; no reroll or scroll is spent.";
            HollowHarvestTarot.Offer card = pool.get(random.nextInt(pool.size())); r.card = card.id(); r.title = card.title(); r.detail = card.description(); r.icon = class_7923.field_41178.method_10221(card.icon()).toString(); r.prize = null; return null;
        }
        // A reroll draws up to 64 more times to get a result different from the previous prize.
        int result = HollowHarvestFortune.resultForRoll(random.nextInt(100)); if (reroll && r.prize != null) for (int i = 0; result == r.prize.result && i < 64; i++) result = HollowHarvestFortune.resultForRoll(random.nextInt(100));
        // If every draw matched, the result is stepped forward by one modulo 16, so 15 becomes 0.
        if (reroll && r.prize != null && result == r.prize.result) result = (result + 1) % 16; HollowHarvestFortune.Prize prize;
        // Record fields are only assigned after prepareGift returns, so a failure here keeps the
        // old preview.
        try { prize = HollowHarvestFortune.prepareGift(p, result); } catch (RuntimeException unavailable) { return "That Fortune provider is unavailable; your scroll and reroll remain."; }
        if (prize == null) return "That Fortune offering is unavailable; your scroll and reroll remain.";
        r.prize = prize; r.card = -1; r.title = HollowHarvestFortune.giftTitle(prize); r.detail = HollowHarvestFortune.giftDetail(p, prize); r.icon = class_7923.field_41178.method_10221(HollowHarvestFortune.giftIcon(prize)).toString(); return null;
    }

    /**
     * The record is marked claimed and the scroll slot is emptied before the grant. A copy of the
     * stack is kept for restoring it.
     */
    private static String claim(class_3222 p, Record r) {
        if (r.mode == 0) return "Choose exactly one mode before accepting."; int slot = inventorySlot(p, r); if (slot < 0) return "Your bound scroll is no longer in your inventory.";
        if (r.mode == 1 && !HollowHarvestTarot.tradeSupported(p, r.card)) return "That Tarot passive is currently unavailable; your scroll is unchanged.";
        // giftPrerequisite gets 1 when the scroll sits in slots 0–35, otherwise 0.
        if (r.mode == 2) { String prerequisite = HollowHarvestFortune.giftPrerequisite(p, r.prize, slot < 36 ? 1 : 0); if (prerequisite != null) return prerequisite; }
        Store store = Store.get(p.method_5682()); class_1799 before = p.method_31548().method_5438(slot).method_7972(); r.status = 2; store.method_80(); p.method_31548().method_5447(slot, class_1799.field_8037);
        String result; boolean success;
        // The Tarot grant's success is tradeChoose's result, and Fortune's success is a non-null
        // reply from deliverGift.
        if (r.mode == 1) { success = HollowHarvestTarot.tradeChoose(p, r.card); result = "Gift accepted: " + r.title + " replaces your previous borrowed Tarot card until death. No health was paid; your origin and run cards are unchanged."; }
        else { result = HollowHarvestFortune.deliverGift(p, r.prize); success = result != null; }
        // roll back the scroll and status if the grant failed
        if (!success) { r.status = 1; p.method_31548().method_5447(slot, before); store.method_80(); p.method_31548().method_5431(); return "The gift could not be granted; your scroll and preview are preserved."; }
        // After a successful claim, only the 2,048 most recent claimed records are kept.
        p.method_31548().method_5431(); p.field_7512.method_7623(); store.pruneClaimed(2048); return result;
    }
    /**
     * Cuts text longer than length down to its first length characters.
     */
    private static String bounded(String text, int length) { return text.length() <= length ? text : text.substring(0, length); }
    private HollowHarvestGift() {}
}
