package dev.prince.grimwake.reanimgear;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_1766;
import net.minecraft.class_1770;
import net.minecraft.class_1787;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4565;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gear wear and rescue for Frankenstein Creations. Worn pieces lose durability as the Creation fights; a piece that would
 *  break is taken off at one durability and kept in its owner's Broken Gear Pouch instead of being destroyed, and a dying
 *  Creation's kit goes to the same pouch. Every handler catches its own exceptions. */
public final class ReanimatorGear implements ModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("ReanimatorGear");

    public static final int CAPACITY = 27;

    // Dialogue colours.
    public static final int TITLE = 0xABD68C;
    public static final int BODY = 0xC1C7B5;
    public static final int WARN = 0xE0B04F;
    public static final int BAD = 0xE0705F;

    /** Frankenstein's owner records, keyed {@code p<id>}. */
    static final class_2960 OWNERS = new class_2960("frankenstein", "owners");

    /** Frankenstein's working storage; {@code record} holds the record of the Creation being handled. */
    static final class_2960 WORK = new class_2960("frankenstein", "work");

    /** Hoarder's working storage, used to hand a piece to the owner's stash. */
    static final class_2960 HOARD = new class_2960("hoarder", "work");

    static final class_6862<class_1792> SHIELDS = class_6862.method_40092(class_7924.field_41197,
            new class_2960("frankenstein", "shields"));

    /** The command registration phase the pouch command is ordered after. */
    private static final class_2960 LATE = new class_2960("grimwake_reborn", "origin_roots");

    /** The phase that registers the {@code pouch} command under the root word. */
    private static final class_2960 MINE = new class_2960("grimwake_reborn", "reanimator_pouch");

    /** Where a bag is filed when no owner can be found. No player can name it. */
    public static final UUID UNCLAIMED = new UUID(0L, 0L);

    /** The root word the pouch command was registered under, so the [Open pouch] button runs the same one. */
    static String rootWord = "reanimator";

    /** How a pending entry lands: a BREAK entry is checked against the live body first, a DIRECT entry is deposited as is. */
    static final int BREAK = 0;
    static final int DIRECT = 1;

    /** One piece waiting to be settled at the end of the tick. */
    record Pending(int mode, UUID entity, int ownerId, UUID owner, class_1304 slot, class_1799 stack, String from) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    /** The largest raw damage amount a Creation took from one source in the current tick. */
    private static final class Raw {
        final class_1282 source;
        final int tick;
        float amount;

        Raw(class_1282 s, int t, float a) { source = s; tick = t; amount = a; }
    }

    private static final Map<Integer, Raw> RAW = new HashMap<>();

    /** Players who joined, with the tick at which their pouch is checked. Kept in insertion order. */
    private static final Map<UUID, Integer> JOINS = new LinkedHashMap<>();

    /** The text last sent to each player, so the tests can read it back. */
    private static final Map<UUID, String> LAST_MESSAGE = new HashMap<>();

    /** Counters, read by the tests. */
    static int staleKept, discarded, sunBlocked, deposits, rescues;

    /** The amount last passed to armour wear, for the tests. */
    static float lastArmorAmount;

    @Override
    public void onInitialize() {
        ReanimatorPouchMenu.init();
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            dispatcher.register(class_2170.method_9247("grimwake_reanimgear")
                    .requires(s -> s.method_9259(2))
                    // These decline gracefully when the source is not a Creation.
                    .then(class_2170.method_9247("wear")
                            .then(class_2170.method_9247("weapon")
                                    .executes(c -> creation(c.getSource().method_9228()) && weaponWear((class_1308) c.getSource().method_9228()) ? 1 : 0))
                            .then(class_2170.method_9247("shield")
                                    .executes(c -> wearShield(c.getSource().method_9228()))))
                    .then(class_2170.method_9247("death_gear").executes(c -> deathGear(c.getSource().method_9228())))
                    .then(class_2170.method_9247("rescue_orphan").executes(c -> rescueOrphan(c.getSource().method_9228())))
                    .then(class_2170.method_9247("pouch").executes(c -> ReanimatorPouchMenu.command(c.getSource().method_9207()))));
        });

        // The player-facing pouch command is registered in a later phase, under /gwreanimator when that root already
        // exists and under /reanimator otherwise.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(LATE, MINE);
        CommandRegistrationCallback.EVENT.register(MINE, (dispatcher, registry, environment) -> {
            try {
                String word = dispatcher.getRoot().getChild("gwreanimator") != null ? "gwreanimator" : "reanimator";
                // rootWord is set here, so [Open pouch] runs the same command that was registered.
                rootWord = word;
                dispatcher.register(class_2170.method_9247(word)
                        .then(class_2170.method_9247("pouch")
                                .executes(c -> ReanimatorPouchMenu.command(c.getSource().method_9207()))));
            } catch (RuntimeException e) {
                LOG.warn("Could not add /reanimator pouch", e);
            }
        });

        // Pending pieces are settled at the end of the tick, once however many broke together.
        ServerTickEvents.END_SERVER_TICK.register(ReanimatorGear::endTick);

        // A joining player's pouch is checked 40 ticks later.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                JOINS.put(handler.field_14140.method_5667(), server.method_3780() + 40));

        // Settle whatever is still pending at shutdown so no piece is lost.
        ServerLifecycleEvents.SERVER_STOPPING.register(ReanimatorGear::settleAll);

        // A datapack reload can change what salvage yields.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, ok) -> Salvage.clear());

        // These maps are static and outlive one server. Clearing them keeps one world's state out
        // of the next server in the same JVM.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PENDING.clear();
            RAW.clear();
            JOINS.clear();
            Salvage.clear();
        });
    }

    /** A Creation: a server-side mob carrying the {@code fr.pet} tag. */
    static boolean creation(class_1297 e) {
        return e instanceof class_1308 m && !m.method_37908().field_9236 && m.method_5752().contains("fr.pet");
    }

    static int score(class_1297 e, String objective) {
        class_269 sb = e.method_37908().method_8428();
        class_266 o = sb.method_1165(objective);
        String who = e.method_5820();
        // Integer.MIN_VALUE means the objective or the score is missing. Passed to record() or
        // ownerById(), it falls outside 1..1024 and finds nothing.
        if (o == null || !sb.method_1183(who, o))
            return Integer.MIN_VALUE;
        return sb.method_1180(who, o).method_1126();
    }

    static void setScore(class_1297 e, String objective, int value) {
        class_269 sb = e.method_37908().method_8428();
        class_266 o = sb.method_1165(objective);
        if (o != null)
            sb.method_1180(e.method_5820(), o).method_1128(value);
    }

    /** A fake score holder's score, or {@link Integer#MIN_VALUE} when it has none. */
    static int holder(MinecraftServer server, String holder, String objective) {
        class_2995 sb = server.method_3845();
        class_266 o = sb.method_1165(objective);
        return o != null && sb.method_1183(holder, o) ? sb.method_1180(holder, o).method_1126() : Integer.MIN_VALUE;
    }

    static boolean setHolder(MinecraftServer server, String holder, String objective, int value) {
        class_2995 sb = server.method_3845();
        class_266 o = sb.method_1165(objective);
        if (o == null) return false;
        sb.method_1180(holder, o).method_1128(value);
        return true;
    }

    /** A copy of the owner record {@code p<id>} in {@code frankenstein:owners}, or {@code null} for an id outside 1..1024 or a
     *  missing record. */
    static class_2487 record(MinecraftServer server, int id) {
        // Ids outside 1..1024 are rejected before storage is read.
        if (id < 1 || id > 1024) return null;
        class_2487 owners = server.method_22827().method_22546(OWNERS);
        // Type 10 is an NBT compound. A copy is returned, so edits to it do not reach the stored
        // record.
        return owners.method_10573("p" + id, 10) ? owners.method_10562("p" + id).method_10553() : null;
    }

    /** A record is current when it has an owner, its generation matches the Creation's, and the Creation is not dying. */
    static boolean current(class_1308 m, class_2487 record) {
        return record != null && record.method_10545("owner") && record.method_10550("gen") == score(m, "fr.gen")
                && !m.method_5752().contains("fr.dying");
    }

    /** Where a settled piece came from, for the owner. */
    static String label(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> "Main hand";
            case field_6171 -> "Off hand";
            case field_6169 -> "Head";
            case field_6174 -> "Chest";
            case field_6172 -> "Legs";
            case field_6166 -> "Feet";
        };
    }

    // ===================== The rules =====================

    /** Mixin call site for armour damage. Each worn armour piece (or only the helmet) loses a quarter of the amount, at
     *  least one. */
    public static void onDamageArmor(class_1309 self, class_1282 source, float amount, boolean helmetOnly) {
        if (!(self instanceof class_1308 m) || !creation(self)) return;
        try {
            // The test value is recorded before the dying and provoking checks. A helmet-only call
            // never overwrites it.
            if (!helmetOnly) lastArmorAmount = amount;
            if (m.method_5752().contains("fr.dying") || m.method_5752().contains("fr.provoking")) return;
            // A negated comparison also rejects NaN, not only zero and negative amounts.
            if (!(amount > 0)) return;
            // The float result is truncated. Amount 7 gives 1.75, so 1 point. Amount 10 gives 2.5,
            // so 2 points. Amount 0.5 still costs 1.
            int n = (int) Math.max(1, amount / 4f);
            class_1304[] slots = helmetOnly
                    ? new class_1304[] { class_1304.field_6169 }
                    : new class_1304[] { class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169 };
            for (class_1304 slot : slots) {
                class_1799 stack = m.method_6118(slot);
                if (stack.method_7960() || !(stack.method_7909() instanceof class_1738)) continue;
                // A fireproof piece takes no wear from fire damage.
                if (source.method_48789(class_8103.field_42246) && stack.method_7909().method_24358()) continue;
                wear(m, slot, stack, n);
            }
        } catch (RuntimeException e) {
            LOG.warn("Creation armour wear failed", e);
        }
    }

    /** Mixin call site for a Creation's melee hit. */
    public static void onMeleeHit(class_1308 m) {
        if (creation(m)) try {
            weaponWear(m);
        } catch (RuntimeException e) {
            LOG.warn("Creation weapon wear failed", e);
        }
    }

    /** Mixin call site for a Creation's shot: the ranged weapon in its main hand loses one point. */
    public static void onShot(class_1308 m) {
        if (!creation(m) || m.method_5752().contains("fr.dying")) return;
        try {
            class_1799 s = m.method_6047();
            if (!s.method_7960() && s.method_7963() && s.method_7909() instanceof class_1811)
                wear(m, class_1304.field_6173, s, 1);
        } catch (RuntimeException e) {
            LOG.warn("Creation bow wear failed", e);
        }
    }

    /** Keeps a Creation's helmet from taking sun damage: the helmet's current damage is returned unchanged. */
    public static int sunWear(class_1308 m, int damage) {
        if (!creation(m)) return damage;
        class_1799 head = m.method_6118(class_1304.field_6169);
        // Counted only when the incoming damage would have changed the helmet.
        if (damage != head.method_7919()) sunBlocked++;
        return head.method_7919();
    }

    /** Mixin call site for item damage. Returns {@code true} when the damage to a Creation's worn piece was handled here. */
    public static boolean interceptItemDamage(class_1799 stack, int amount, class_1309 entity) {
        if (!creation(entity) || stack.method_7960() || !stack.method_7963()) return false;
        class_1308 m = (class_1308) entity;
        class_1304 slot = null;
        for (class_1304 s : class_1304.values())
            if (m.method_6118(s) == stack) { slot = s; break; }
        if (slot == null) return false; // not equipment on this body: leave it to vanilla
        // A dying Creation's gear takes no wear.
        if (m.method_5752().contains("fr.dying")) return true;
        try {
            wear(m, slot, stack, amount);
        } catch (RuntimeException e) {
            LOG.warn("Creation item wear failed", e);
        }
        // True is returned even when wear threw, so vanilla does not also damage the piece.
        return true;
    }

    /** The cost of one melee hit with this item: two for mining tools, one for swords, tridents and other damageable items,
     *  nothing for ranged weapons, shields, armour and the other excluded kinds. */
    static int weaponCost(class_1799 s) {
        if (s.method_7960() || !s.method_7963()) return 0;
        class_1792 it = s.method_7909();
        // Order matters: mining tools are checked first; anything damageable that matches no case
        // below costs 1.
        if (it instanceof class_1766) return 2;
        if (it instanceof class_1829 || it instanceof class_1835) return 1;
        if (it instanceof class_1811 || it instanceof class_1819
                || it instanceof class_1738 || it instanceof class_1770
                || it instanceof class_1787 || s.method_31573(SHIELDS)) return 0;
        return 1;
    }

    static boolean weaponWear(class_1308 m) {
        if (m.method_5752().contains("fr.dying")) return false;
        class_1799 s = m.method_6047();
        int n = weaponCost(s);
        if (n <= 0) return false;
        wear(m, class_1304.field_6173, s, n);
        return true;
    }

    /** A shield, recognised by the tag or by its class. */
    static boolean isShield(class_1799 s) {
        return !s.method_7960() && (s.method_31573(SHIELDS) || s.method_7909() instanceof class_1819);
    }

    /** Wears the held shield by the raw damage taken this tick. Returns the points charged. */
    static int wearShield(class_1297 e) {
        if (!creation(e)) return 0;
        class_1308 m = (class_1308) e;
        try {
            if (m.method_5752().contains("fr.dying")) return 0;
            float raw = rawAmount(m);
            if (raw < 3.0f) return 0;
            // The shield loses 1 more point than the whole raw damage. A raw 3.0 costs 4; 7.5
            // costs 8. Below 3 it costs nothing.
            int n = 1 + (int) Math.floor(raw);
            // The off hand is tried before the main hand, so a Creation holding two shields wears
            // only the off-hand one.
            class_1304 slot = isShield(m.method_6079()) ? class_1304.field_6171
                    : (isShield(m.method_6047()) ? class_1304.field_6173 : null);
            if (slot == null) return 0;
            class_1799 s = m.method_6118(slot);
            if (!s.method_7963()) return 0;
            wear(m, slot, s, n);
            return n;
        } catch (RuntimeException x) {
            LOG.warn("Creation shield wear failed", x);
            return 0;
        }
    }

    /** Records the unreduced damage amount a Creation takes, keeping the largest per source and tick. */
    public static void captureRaw(class_1309 e, class_1282 source, float amount) {
        if (!creation(e) || e.method_5682() == null) return;
        int tick = e.method_5682().method_3780();
        Raw r = RAW.get(e.method_5628());
        // The source is compared by identity. A different source object in the same tick replaces
        // the entry instead of being compared with it.
        if (r != null && r.source == source && r.tick == tick) r.amount = Math.max(r.amount, amount);
        else RAW.put(e.method_5628(), new Raw(source, tick, amount));
    }

    static float rawAmount(class_1308 m) {
        Raw r = RAW.get(m.method_5628());
        // An entry from an earlier tick reads as 0, so only damage from the current tick wears a
        // shield.
        return r != null && m.method_5682() != null && r.tick == m.method_5682().method_3780() ? r.amount : 0.0f;
    }

    /** Charges {@code n} points of durability; a piece that breaks or reaches its maximum damage is rescued. */
    static void wear(class_1308 m, class_1304 slot, class_1799 stack, int n) {
        if (n <= 0 || !stack.method_7963()) return;
        boolean broke = stack.method_7970(n, m.method_6051(), null);
        if (broke || stack.method_7919() >= stack.method_7936()) rescue(m, slot, stack);
    }

    /** Takes a breaking piece off a Creation at one durability and queues it for its owner's pouch. Only a Creation whose
     *  record is {@link #current} gives its piece up; otherwise the piece stays on the body. */
    static void rescue(class_1308 m, class_1304 slot, class_1799 stack) {
        // Leave the piece one point under its maximum damage.
        int max = stack.method_7936();
        // The damage is set to one under the maximum before the owner check, so a Creation with a
        // stale record keeps the piece on its body at one durability. A maximum of 250 leaves
        // damage 249.
        if (max > 0)
            stack.method_7974(Math.max(0, max - 1));
        MinecraftServer server = m.method_5682();
        if (server == null) return;
        int id = score(m, "fr.owner");
        class_2487 record = record(server, id);
        // A record that is missing, outside 1..1024, of another generation, or of a dying Creation
        // counts as stale; the piece stays worn and nothing is queued.
        if (!current(m, record)) { staleKept++; return; }

        class_1799 piece = stack.method_46651(1);
        m.method_5673(slot, class_1799.field_8037);
        m.method_20235(slot);
        // A helmet taken off resets the helmet scores, so they do not describe a helmet that is
        // gone.
        if (slot == class_1304.field_6169) {
            setScore(m, "fr.helmset", 0);
            setScore(m, "fr.helmdmg", 0);
        }
        // A BREAK entry carries no owner; settle decides it at the end of the tick, when the body
        // and record can be looked at again.
        PENDING.add(new Pending(BREAK, m.method_5667(), id, null, slot, piece, label(slot)));
        rescues++;
    }

    /** Queues a dying Creation's gear for its owner's pouch: the stored kit for one entity type, the worn gear otherwise.
     *  Returns the number of pieces, or -1 when no owner is known. */
    static int deathGear(class_1297 e) {
        if (!creation(e)) return -1;
        // Returns the number of pieces queued, or -1 when no owner is known or a step failed.
        class_1308 m = (class_1308) e;
        MinecraftServer server = m.method_5682();
        if (server == null) return -1;
        try {
            class_2487 work = server.method_22827().method_22546(WORK).method_10562("record");
            // The owner comes from the working record first, then from the owner record for the
            // fr.owner score. With neither, nothing is queued and -1 is returned.
            UUID owner = work.method_25928("owner") ? work.method_25926("owner") : null;
            if (owner == null) { // fall back to the owner record
                class_2487 r = record(server, score(m, "fr.owner"));
                if (r != null && r.method_25928("owner")) owner = r.method_25926("owner");
            }
            if (owner == null) return -1;

            int n = 0;
            // For this entity type the stored kit is queued as is: its slot is null, and nothing
            // is taken off the body.
            if (m.method_5864() == class_1299.field_23696) {
                class_2487 gear = work.method_10562("gear");
                for (String key : List.of("HandItems", "ArmorItems")) {
                    class_2499 list = gear.method_10554(key, 10);
                    for (int i = 0; i < list.size(); i++) {
                        class_1799 s = class_1799.method_7915(list.method_10602(i));
                        if (!s.method_7960()) {
                            PENDING.add(new Pending(DIRECT, m.method_5667(), score(m, "fr.owner"), owner, null, s, "Stored kit"));
                            n++;
                        }
                    }
                }
            } else {
                for (class_1304 slot : class_1304.values()) {
                    class_1799 s = m.method_6118(slot);
                    if (s.method_7960()) continue;
                    // A copy is queued and the slot emptied, so each piece exists once.
                    PENDING.add(new Pending(DIRECT, m.method_5667(), score(m, "fr.owner"), owner, slot, s.method_7972(), label(slot) + ", fallen"));
                    m.method_5673(slot, class_1799.field_8037);
                    n++;
                }
            }
            return n;
        } catch (RuntimeException x) {
            LOG.warn("Creation death gear failed", x);
            return -1;
        }
    }

    /** Takes the gear off a Creation whose record has no owner and queues it for the player holding its {@code fr.id},
     *  or for the unclaimed bag when nobody does. */
    static int rescueOrphan(class_1297 e) {
        if (!creation(e)) return 0;
        class_1308 m = (class_1308) e;
        MinecraftServer server = m.method_5682();
        if (server == null) return 0;
        try {
            int id = score(m, "fr.owner");
            class_2487 record = record(server, id);
            // A Creation whose record names an owner is left alone; 0 is returned.
            if (record != null && record.method_10545("owner")) return 0;
            UUID owner = ownerById(server, id);
            if (owner == null) {
                owner = UNCLAIMED;
                LOG.warn("An ownerless creation (fr.owner {}) left gear with no owner to find: kept in the unclaimed pouch", id);
            }
            int n = 0;
            for (class_1304 slot : class_1304.values()) {
                class_1799 s = m.method_6118(slot);
                if (s.method_7960()) continue;
                PENDING.add(new Pending(DIRECT, m.method_5667(), id, owner, slot, s.method_7972(), label(slot) + ", ownerless body"));
                m.method_5673(slot, class_1799.field_8037);
                n++;
            }
            return n;
        } catch (RuntimeException x) {
            LOG.warn("Ownerless creation rescue failed", x);
            return 0;
        }
    }

    /** The player whose {@code fr.id} score is {@code id}: an online player first, then any score holder that is online or
     *  known to the user cache. */
    static UUID ownerById(MinecraftServer server, int id) {
        if (id < 1 || id > 1024) return null;
        // Online players are tried first. After that, the first fr.id holder with this id who is
        // online or in the user cache wins.
        for (class_3222 p : server.method_3760().method_14571())
            if (score(p, "fr.id") == id) return p.method_5667();
        class_2995 sb = server.method_3845();
        class_266 o = sb.method_1165("fr.id");
        if (o == null) return null;
        for (class_267 s : sb.method_1184(o)) {
            if (s.method_1126() != id) continue;
            class_3222 online = server.method_3760().method_14566(s.method_1129());
            if (online != null) return online.method_5667();
            class_3312 cache = server.method_3793();
            if (cache != null) {
                Optional<GameProfile> profile = cache.method_14515(s.method_1129());
                if (profile.isPresent()) return profile.get().getId();
            }
        }
        return null;
    }

    // ===================== Settlement =====================

    private static void endTick(MinecraftServer server) {
        // Raw amounts are kept for one tick only. Clearing them here keeps RAW from growing with
        // every Creation ever hit.
        RAW.clear();
        if (!PENDING.isEmpty()) settleAll(server);
        // Joined players whose delay has passed get their pouch checked.
        if (!JOINS.isEmpty()) {
            int now = server.method_3780();
            Iterator<Map.Entry<UUID, Integer>> it = JOINS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                // An entry not yet due stays. One that is due is removed even if the player has
                // left, so it is checked only once.
                if (now < e.getValue()) continue;
                it.remove();
                class_3222 p = server.method_3760().method_14602(e.getKey());
                if (p != null) joined(p, p.method_5667());
            }
        }
        // Every 40 ticks, drain the overflow of online players.
        if (server.method_3780() % 40 == 7) {
            PouchStore store = PouchStore.get(server);
            for (class_3222 p : server.method_3760().method_14571()) {
                PouchStore.Bag bag = store.peek(p.method_5667());
                if (bag != null && !bag.overflow.isEmpty()) drain(server, p.method_5667());
            }
        }
    }

    /** Decide every queued piece, deposit it, and tell each owner once rather than once per piece. */
    static void settleAll(MinecraftServer server) {
        // The queue is copied and cleared before the walk, so an entry added while settling lands
        // in the next pass instead of changing the list being walked.
        List<Pending> list = new ArrayList<>(PENDING);
        PENDING.clear();
        // Insertion order sends each owner's message in the order their first piece was settled.
        Map<UUID, List<Settled>> told = new LinkedHashMap<>();
        for (Pending pd : list) {
            UUID owner = pd.owner();
            String where;
            try {
                if (pd.mode() == DIRECT) {
                    where = deposit(server, owner, pd.stack(), pd.from());
                } else {
                    UUID r = settle(server, pd);
                    if (r == null) {
                        // The piece is still on the body.
                        discarded++;
                        continue;
                    }
                    owner = r;
                    where = deposit(server, owner, pd.stack(), pd.from());
                }
            } catch (RuntimeException e) {
                // The slot is already empty, so the piece is kept in the overflow rather than lost.
                LOG.error("Settling a Creation's broken piece failed; it is kept in the pouch anyway", e);
                // Only a failure before an owner was known reaches this lookup. It uses the
                // record's owner, then whoever holds the id, then the unclaimed bag, so the piece
                // always has a bag.
                if (owner == null) {
                    class_2487 rec = record(server, pd.ownerId());
                    owner = rec != null && rec.method_25928("owner") ? rec.method_25926("owner") : ownerById(server, pd.ownerId());
                }
                if (owner == null) owner = UNCLAIMED;
                PouchStore.Bag bag = PouchStore.get(server).bag(owner);
                bag.overflow.add(PouchStore.Entry.of(pd.stack(), pd.from(), server.method_30002().method_8510()));
                PouchStore.get(server).method_80();
                where = "overflow";
            }
            // Entries for the unclaimed bag are grouped too. No player matches it, so only the
            // menu is notified.
            told.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Settled(pd.stack(), where, pd.from()));
        }
        told.forEach((owner, pieces) -> {
            class_3222 p = server.method_3760().method_14602(owner);
            if (p != null) tell(p, pieces);
            // The menu is notified for every owner, online or not.
            ReanimatorPouchMenu.changed(owner);
        });
    }

    private record Settled(class_1799 stack, String where, String from) {}

    /** @return the owner whose bag the piece belongs in, {@link #UNCLAIMED} when nobody can be pinned down, or {@code null} when the
     *  piece is still on its body or in its record. */
    private static UUID settle(MinecraftServer server, Pending pd) {
        class_2487 record = record(server, pd.ownerId());
        class_1297 found = null;
        for (class_3218 w : server.method_3738()) {
            found = w.method_14190(pd.entity());
            if (found != null) break;
        }
        // The piece counts as still on the body only if the same live, tagged Creation still has
        // the same owner id and a current record.
        if (found instanceof class_1308 m && m.method_5805() && !m.method_31481()
                && m.method_5752().contains("fr.pet") && score(m, "fr.owner") == pd.ownerId()
                && current(m, record)) {
            class_1799 worn = m.method_6118(pd.slot());
            // If the slot and the record both hold the same item again, the piece is on the body.
            // Null here makes settleAll drop the entry and count it as discarded.
            if (!worn.method_7960() && same(worn, pd.stack())
                    && same(recordSlot(record, pd.slot()), pd.stack())) return null;
            class_2168 src = m.method_5671().method_9206(2).method_9217();
            // Frankenstein's snapshot reports success through #rg_snap.
            setHolder(server, "#rg_snap", "fr.tmp", 0);
            run(server, src, "execute store result score #rg_snap fr.tmp run function frankenstein:pet/snapshot");
            // The record is not null here, because current() has already passed with it.
            if (holder(server, "#rg_snap", "fr.tmp") == 1) return record.method_25926("owner");
            // After a failed snapshot the record is read again, because the function may have
            // changed it.
            record = record(server, pd.ownerId());
        }
        if (record != null && record.method_25928("owner")) {
            // A record that still lists the same item in this slot keeps the piece, so the entry
            // is dropped.
            if (same(recordSlot(record, pd.slot()), pd.stack())) return null;
            return record.method_25926("owner");
        }
        // With no owner in the record, the owner is whoever holds the id. Failing that, the piece
        // goes to the unclaimed bag, never lost.
        UUID o = ownerById(server, pd.ownerId());
        return o != null ? o : UNCLAIMED;
    }

    /** The record's copy of one slot. */
    static class_1799 recordSlot(class_2487 record, class_1304 slot) {
        if (record == null || slot == null) return class_1799.field_8037;
        class_2487 gear = record.method_10562("gear");
        // Slots of that type are read from HandItems and the rest from ArmorItems, at the slot's
        // own index. An index outside the list gives an empty stack.
        class_2499 list = gear.method_10554(slot.method_5925() == class_1304.class_1305.field_6177 ? "HandItems" : "ArmorItems",
                10);
        int i = slot.method_5927();
        return i >= 0 && i < list.size() ? class_1799.method_7915(list.method_10602(i)) : class_1799.field_8037;
    }

    /** Same item on both sides, ignoring damage and repair cost. */
    static boolean same(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960() || a.method_7909() != b.method_7909()) return false;
        // A tag holding only Damage or RepairCost strips to null. A worn copy with damage 12
        // therefore matches an untagged fresh one of the same item.
        return Objects.equals(strip(a.method_7969()), strip(b.method_7969()));
    }

    private static class_2487 strip(class_2487 n) {
        if (n == null) return null;
        class_2487 c = n.method_10553();
        c.method_10551("Damage");
        c.method_10551("RepairCost");
        // An empty tag becomes null, so an empty tag and no tag compare equal.
        return c.method_33133() ? null : c;
    }

    /** Runs a command, logging and returning 0 on failure. */
    static int run(MinecraftServer server, class_2168 source, String command) {
        try {
            return server.method_3734().method_44252(source, command);
        } catch (RuntimeException e) {
            LOG.warn("Reanimator gear command failed: {}", command, e);
            return 0;
        }
    }

    /** Adds a piece to the owner's pouch, to their stash when the pouch is full, or to the overflow. Returns where it went. */
    static String deposit(MinecraftServer server, UUID owner, class_1799 stack, String from) {
        PouchStore store = PouchStore.get(server);
        PouchStore.Bag bag = store.bag(owner);
        class_3222 p = server.method_3760().method_14602(owner);
        String where;
        // The pouch holds 27 entries. The 28th piece goes to the stash of an online owner, or to
        // the overflow.
        if (bag.items.size() < CAPACITY) {
            bag.items.add(PouchStore.Entry.of(stack, from, server.method_30002().method_8510()));
            where = "pouch";
        } else if (p != null && toStash(p, stack)) {
            where = "stash";
        } else {
            bag.overflow.add(PouchStore.Entry.of(stack, from, server.method_30002().method_8510()));
            where = "overflow";
        }
        // Counted for an owner who is away, to be told when they join.
        if (p == null && !UNCLAIMED.equals(owner)) bag.unseen++;
        store.method_80();
        deposits++;
        return where;
    }

    /** Hands a piece to the player's Hoarder stash. Returns whether the stash accepted it. */
    static boolean toStash(class_3222 p, class_1799 stack) {
        MinecraftServer server = p.method_5682();
        if (server == null || !p.method_5805() || score(p, "hr.ui") == 1) return false;
        class_2168 src = p.method_5671().method_9206(2).method_9217();
        // With no hr.tmp objective the stash cannot report back, so it is not tried.
        if (!setHolder(server, "#rg_ok", "hr.tmp", 0)) return false;
        run(server, src, "execute store result score #rg_ok hr.tmp run function hoarder:init");
        // The stash is used only when hoarder:init reports success through #rg_ok.
        if (holder(server, "#rg_ok", "hr.tmp") != 1) return false;
        run(server, src, "function hoarder:carrier");
        class_4565 st = server.method_22827();
        // A copy of the working storage is edited and written back whole with the incoming item.
        class_2487 work = st.method_22546(HOARD).method_10553();
        class_2487 incoming = new class_2487();
        incoming.method_10566("item", stack.method_7953(new class_2487()));
        work.method_10566("incoming", incoming);
        st.method_22547(HOARD, work);
        run(server, src, "function hoarder:metadata");
        // The holder is reset before merge, so an earlier accepted value is not read as this
        // piece's answer.
        setHolder(server, "#accepted", "hr.tmp", 0);
        run(server, src, "function hoarder:merge");
        int accepted = holder(server, "#accepted", "hr.tmp");
        // The stash is saved only when the piece was accepted. dispose runs either way.
        if (accepted >= 1) run(server, src, "function hoarder:save");
        run(server, src, "function hoarder:dispose");
        return accepted >= 1;
    }

    /** Moves overflow into the pouch as space opens, oldest first, then into the stash of an online owner. */
    static void drain(MinecraftServer server, UUID owner) {
        PouchStore store = PouchStore.get(server);
        PouchStore.Bag bag = store.peek(owner);
        if (bag == null || bag.overflow.isEmpty()) return;
        boolean changed = false;
        // Overflow fills free pouch space from its front, so the oldest entry goes in first.
        while (!bag.overflow.isEmpty() && bag.items.size() < CAPACITY) {
            bag.items.add(bag.overflow.remove(0));
            changed = true;
        }
        class_3222 p = server.method_3760().method_14602(owner);
        // Overflow reaches the stash only once the pouch is full and the owner is online.
        while (p != null && !bag.overflow.isEmpty() && bag.items.size() >= CAPACITY) {
            // Removed before the stash is tried, and put back when it refuses.
            PouchStore.Entry e = bag.overflow.remove(0);
            store.method_80();
            // A refused entry goes back to the front of the overflow and draining stops, so the
            // order of waiting pieces is kept.
            if (!toStash(p, e.stack())) { bag.overflow.add(0, e); break; }
            changed = true;
        }
        if (changed) {
            store.method_80();
            ReanimatorPouchMenu.changed(owner);
        }
    }

    /** Withdraws one entry by its {@link PouchStore.Entry#pid()} and gives it to the player. */
    static class_1799 take(class_3222 p, UUID pid) {
        MinecraftServer server = p.method_5682();
        PouchStore store = PouchStore.get(server);
        PouchStore.Entry e = store.remove(p.method_5667(), pid);
        if (e == null) return class_1799.field_8037;
        class_1799 stack = e.stack();
        // The player gets a copy; the entry's own stack is returned.
        p.method_31548().method_7398(stack.method_7972());
        p.method_17356(class_3417.field_14581, class_3419.field_15248, 0.8f, 1.1f);
        // Taking an entry frees a pouch slot, so the overflow is drained into it.
        drain(server, p.method_5667());
        ReanimatorPouchMenu.changed(p.method_5667());
        return stack;
    }

    /** Breaks one entry down into its materials and gives them to the player. Returns the materials, or an empty list when
     *  nothing was salvaged. */
    static List<class_1799> salvage(class_3222 p, UUID pid) {
        MinecraftServer server = p.method_5682();
        PouchStore store = PouchStore.get(server);
        // The entry is found but kept until materials are known, so an item with nothing to
        // salvage stays in the pouch.
        PouchStore.Entry e = store.find(p.method_5667(), pid);
        if (e == null) return List.of();
        List<class_1799> mats = Salvage.materials(server, e.stack());
        if (mats.isEmpty()) return List.of();
        // If the entry is gone by the time it is removed, nothing is given.
        if (store.remove(p.method_5667(), pid) == null) return List.of();
        for (class_1799 mat : mats) {
            int left = mat.method_7947();
            // A maximum stack size of at least 1 keeps the loop finite. 70 of an item that stacks
            // to 64 is given as 64, then 6.
            int max = Math.max(1, mat.method_7914());
            // Given in stacks no larger than the item's maximum stack size.
            while (left > 0) {
                int n = Math.min(left, max);
                p.method_31548().method_7398(new class_1799(mat.method_7909(), n));
                left -= n;
            }
        }
        p.method_17356(class_3417.field_15075, class_3419.field_15248, 0.5f, 0.8f);
        p.method_17356(class_3417.field_17710, class_3419.field_15248, 0.6f, 1.0f);
        drain(server, p.method_5667());
        ReanimatorPouchMenu.changed(p.method_5667());
        return mats;
    }

    static class_5250 text(String s, int rgb) {
        return class_2561.method_43470(s).method_27694(st -> st.method_36139(rgb));
    }

    /** {@code [Open pouch]}, which runs the pouch command under the current root word. */
    static class_5250 openButton() {
        return text("[Open pouch]", TITLE).method_27694(st -> st.method_10982(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/" + rootWord + " pouch"))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        text("Open your Broken Gear Pouch (/" + rootWord + " pouch)", BODY))));
    }

    /** Tells the player which pieces were settled and where they went. */
    private static void tell(class_3222 p, List<Settled> pieces) {
        PouchStore.Bag bag = PouchStore.get(p.method_5682()).bag(p.method_5667());
        // Only death gear counts as fallen. Ownerless-body pieces get the gave-out wording.
        boolean fell = pieces.stream().anyMatch(s -> s.from().endsWith("fallen") || s.from().equals("Stored kit"));
        class_5250 msg = class_2561.method_43473()
                .method_10852(text("Reanimator ", TITLE).method_27694(st -> st.method_10982(true)));
        if (fell) msg.method_10852(text("Your Creation fell. ", BODY));
        if (pieces.size() == 1 && !fell) msg.method_10852(text("Your Creation's ", BODY));
        for (int i = 0; i < pieces.size(); i++) {
            // Names are joined as "A, B and C".
            if (i > 0) msg.method_10852(text(i == pieces.size() - 1 ? " and " : ", ", BODY));
            msg.method_10852(pieces.get(i).stack().method_7964().method_27661().method_27694(st -> st.method_36139(TITLE)));
        }
        long stash = pieces.stream().filter(s -> s.where().equals("stash")).count();
        long over = pieces.stream().filter(s -> s.where().equals("overflow")).count();
        // With two pieces and 5 entries this reads " gave out. They are safe in your Broken Gear
        // Pouch at 1 durability (5/27)."
        msg.method_10852(text(fell
                ? (pieces.size() == 1 ? " is" : " are") + " safe in your Broken Gear Pouch (" + bag.items.size() + "/" + CAPACITY + ")."
                : (pieces.size() == 1 ? " gave out. It is" : " gave out. They are") + " safe in your Broken Gear Pouch"
                        + " at 1 durability (" + bag.items.size() + "/" + CAPACITY + ").", BODY));
        if (stash > 0) msg.method_10852(text(" The pouch is full: " + stash + " went to your stash.", WARN));
        if (over > 0) msg.method_10852(text(" The pouch and stash are full: " + over + " wait"
                + (over == 1 ? "s" : "") + " beside the pouch (" + bag.overflow.size() + " waiting).", WARN));
        msg.method_10852(text(" ", BODY)).method_10852(openButton());
        p.method_7353(msg, false);
        p.method_17356(class_3417.field_14581, class_3419.field_15248, 0.8f, 0.7f);
        p.method_17356(class_3417.field_15075, class_3419.field_15248, 0.3f, 1.0f);
        LAST_MESSAGE.put(p.method_5667(), msg.getString());
    }

    /** On join: drains the bag and tells the player how many pieces arrived while they were away. */
    static void joined(class_3222 p, UUID bag) {
        MinecraftServer server = p.method_5682();
        PouchStore store = PouchStore.get(server);
        PouchStore.Bag b = store.peek(bag);
        // A player with no bag gets no drain and no message.
        if (b == null) return;
        // The drain runs before the count is shown, so the message gives the pouch size after
        // overflow has moved in.
        drain(server, bag);
        if (b.unseen > 0) {
            int n = b.unseen;
            // The count is cleared and saved before the message is sent, so a failure later does
            // not report it again.
            b.unseen = 0;
            store.method_80();
            class_5250 msg = class_2561.method_43473()
                    .method_10852(text("Reanimator ", TITLE).method_27694(st -> st.method_10982(true)))
                    .method_10852(text("While you were away, your Creation's gear gave out: " + n
                            + (n == 1 ? " piece is" : " pieces are") + " safe in your Broken Gear Pouch"
                            + " (" + b.items.size() + "/" + CAPACITY + "). ", BODY))
                    .method_10852(openButton());
            p.method_7353(msg, false);
            p.method_17356(class_3417.field_14581, class_3419.field_15248, 0.8f, 0.7f);
            LAST_MESSAGE.put(p.method_5667(), msg.getString());
        }
    }

    // ===================== Whether the player is a Reanimator at all =====================

    /** Whether the player passes the {@code frankenstein:origin} predicate. */
    static boolean reanimator(class_3222 p) {
        MinecraftServer server = p.method_5682();
        if (server == null) return false;
        return run(server, p.method_5671().method_9206(2).method_9217(),
                "execute if predicate frankenstein:origin") > 0;
    }

    // ===================== Test accessors =====================

    public static int pendingForTests() { return PENDING.size(); }

    public static float lastArmorAmountForTests() { return lastArmorAmount; }

    public static String countersForTests() {
        return "rescues " + rescues + ", deposits " + deposits + ", stale kept " + staleKept
                + ", discarded " + discarded + ", sun blocked " + sunBlocked;
    }

    public static float rawForTests(class_1308 m) { return rawAmount(m); }

    public static List<class_1799> pouchForTests(MinecraftServer server, UUID owner) {
        PouchStore.Bag bag = PouchStore.get(server).peek(owner);
        if (bag == null) return List.of();
        List<class_1799> out = new ArrayList<>();
        for (PouchStore.Entry e : bag.items) out.add(e.stack());
        return out;
    }

    /** Entry ids, in pouch order. */
    public static List<String> pidsForTests(MinecraftServer server, UUID owner) {
        PouchStore.Bag bag = PouchStore.get(server).peek(owner);
        if (bag == null) return List.of();
        List<String> out = new ArrayList<>();
        for (PouchStore.Entry e : bag.items) out.add(e.pid().toString());
        return out;
    }

    public static int overflowForTests(MinecraftServer server, UUID owner) {
        PouchStore.Bag bag = PouchStore.get(server).peek(owner);
        return bag == null ? 0 : bag.overflow.size();
    }

    public static int unseenForTests(MinecraftServer server, UUID owner) {
        PouchStore.Bag bag = PouchStore.get(server).peek(owner);
        return bag == null ? 0 : bag.unseen;
    }

    public static String depositForTests(MinecraftServer server, UUID owner, class_1799 stack) {
        String w = deposit(server, owner, stack, "Test");
        ReanimatorPouchMenu.changed(owner);
        return w;
    }

    public static void clearForTests(MinecraftServer server, UUID owner) {
        PouchStore.get(server).bags.remove(owner);
        PouchStore.get(server).method_80();
        ReanimatorPouchMenu.changed(owner);
    }

    public static String lastMessageForTests(UUID owner) {
        return LAST_MESSAGE.getOrDefault(owner, "");
    }

    public static void joinedForTests(class_3222 p, UUID bag) { joined(p, bag); }

    public static class_1799 takeForTests(class_3222 p, String pid) {
        return take(p, UUID.fromString(pid));
    }

    public static List<class_1799> salvageForTests(class_3222 p, String pid) {
        return salvage(p, UUID.fromString(pid));
    }

    public static List<class_1799> materialsForTests(MinecraftServer server, class_1799 piece) {
        return Salvage.materials(server, piece);
    }

    /** Saves the pouch to disk, reads the file back, and compares the two. */
    public static String diskRoundTripForTests(MinecraftServer server) {
        try {
            PouchStore store = PouchStore.get(server);
            store.method_80();
            server.method_30002().method_17983().method_125();
            File file = server.method_27050(class_5218.field_24188).resolve("data")
                    .resolve("grimwake_reanimator_pouch.dat").toFile();
            class_2487 nbt = class_2507.method_30613(file);
            PouchStore back = PouchStore.read(nbt.method_10562("data"));
            int before = 0, after = 0;
            boolean same = true;
            for (Map.Entry<UUID, PouchStore.Bag> e : store.bags.entrySet()) {
                PouchStore.Bag b = back.bags.get(e.getKey());
                before += e.getValue().items.size() + e.getValue().overflow.size();
                // A bag missing from the file counts as the same only if it was empty.
                if (b == null) { if (!e.getValue().empty()) same = false; continue; }
                after += b.items.size() + b.overflow.size();
                if (b.items.size() != e.getValue().items.size() || b.unseen != e.getValue().unseen) same = false;
                // Entries are compared by position up to the shorter list. Overflow is counted but
                // not compared.
                for (int i = 0; i < Math.min(b.items.size(), e.getValue().items.size()); i++) {
                    PouchStore.Entry x = b.items.get(i), y = e.getValue().items.get(i);
                    if (!x.pid().equals(y.pid()) || !class_1799.method_7973(x.stack(), y.stack())) same = false;
                }
            }
            return before + " -> " + after + ", same " + same + ", file " + file.length() + " bytes";
        } catch (Exception e) {
            return "error " + e;
        }
    }

    /** A read-only view of the settlement queue. */
    static List<Pending> pendingView() { return Collections.unmodifiableList(PENDING); }
}
