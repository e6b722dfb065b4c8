/*
 * Summons a stored creature from a bound weapon's soul record, keeps it following or roaming near
 * its holder, and later recalls or releases it. A player action reaches cycle() through the empty
 * network packet or the grimwake_soul command. cycle() rebuilds the mob with restore() and spawns
 * it. tick() and the registered events then decide when to call recall(), which saves the mob's
 * data back into the soul and removes it; a broken weapon leads to release() instead. The static
 * maps, the ledger's Soul fields and the mob's Carrier stamp (soul id, owner, epoch) are shared
 * state, and active() only trusts a mob while all three agree.
 */
package dev.prince.grimwake.blacksmith;

import dev.prince.grimwake.CombatArts;
import dev.prince.grimwake.HunterRain;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1352;
import net.minecraft.class_1480;
import net.minecraft.class_1496;
import net.minecraft.class_1569;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_4095;
import net.minecraft.class_4140;
import net.minecraft.class_5134;
import net.minecraft.class_6335;
import net.minecraft.class_7923;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.server.MinecraftServer;

public final class BlacksmithSoulSummons {
    /**
     * Channel for the cycle request; the receiver in init() accepts only packets with no payload
     * bytes.
     */
    public static final class_2960 CHANNEL = new class_2960("grimwake_reborn", "sinbound_cycle");
    /**
     * Key removed from the mob's saved data in recall() before that data becomes soul.creature.
     */
    public static final String MOB_KEY = "GrimwakeSoulEntity";
    /**
     * Scoreboard tag put on the mob when it is summoned and taken off again by recall() and
     * release().
     */
    public static final String TAG = "grimwake.sinbound";
    /**
     * Soul id to the mob whose spawn call is running right now. cycle() and release() add the
     * entry just before spawning and remove it in a finally block, so acceptLoad() can recognise
     * the new mob while it is being added.
     */
    private static final Map<UUID, class_1308> SPAWNING = new HashMap<>();
    /**
     * Server tick of each player's last accepted cycle, used for the 6-tick input gap; entries are
     * dropped on disconnect and when the server stops.
     */
    private static final Map<UUID, Integer> LAST_INPUT = new HashMap<>();
    /**
     * Main-hand stack recorded at summon time, keyed by soul id. recall() and release() remove the
     * entry and strip the added curse from that stack, and recall() also snapshots it into
     * soul.weapon.
     */
    private static final Map<UUID, class_1799> OUT_WEAPONS = new HashMap<>();
    /**
     * Makes init() run its registrations only once, because a second call would register every
     * listener twice.
     */
    private static boolean initialized;
    /**
     * Key written into the curse row that curse() adds, so removal can tell that row apart from a
     * binding curse that was already on the item.
     */
    private static final String BINDING_TOKEN = "GrimwakeTemporaryBinding";

    private BlacksmithSoulSummons() { }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Work is moved onto the server with server.execute because soul, ledger and entity state
        // is only changed from there.
        ServerPlayNetworking.registerGlobalReceiver(CHANNEL, (server, player, handler, buf, responseSender) -> {
            // Any payload makes the packet invalid, so it is ignored without a reply.
            if (buf.readableBytes() != 0) return;
            server.execute(() -> {
                // Runs only if player.field_13987 still equals the handler that received the
                // packet, so input queued before a reconnect is dropped.
                if (player.field_13987 == handler) feedback(player, cycle(player));
            });
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Command form of the same action as the packet, run for the executing player.
            dispatcher.register(class_2170.method_9247("grimwake_soul").executes(context -> {
                class_3222 p = context.getSource().method_9207();
                feedback(p, cycle(p));
                return 1;
            }));
            // Level-2 check that returns 1 when the executing player's main-hand stack is
            // locked(), and 0 otherwise.
            dispatcher.register(class_2170.method_9247("grimwake_soul_lock_check").requires(s -> s.method_9259(2)).executes(context -> {
                class_1297 entity = context.getSource().method_9228();
                return entity instanceof class_3222 p && locked(p, p.method_6047()) ? 1 : 0;
            }));
            // Level-2 check, run as a mob, that returns 1 only if the mob is an active summon
            // whose holder is online and passes hunter().
            dispatcher.register(class_2170.method_9247("grimwake_soul_pet_owner").requires(s -> s.method_9259(2)).executes(context -> {
                class_1297 entity = context.getSource().method_9228();
                if (!(entity instanceof class_1308 mob)) return 0;
                BlacksmithSoulLedger.Soul soul = active(mob);
                if (soul == null) return 0;
                class_3222 p = context.getSource().method_9211().method_3760().method_14602(soul.holder);
                return p != null && hunter(p) ? 1 : 0;
            }));
        });
        // Before a player dies, every summon they hold is recalled so the mob and the curse do not
        // outlive them. Returning true lets the death go ahead.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (entity instanceof class_3222 p) {
                for (BlacksmithSoulLedger.Soul soul : BlacksmithSoulLedger.get(p.method_5682()).all()) {
                    if (soul.mode > 0 && p.method_5667().equals(soul.holder)) recall(p.method_5682(), soul, false);
                }
            }
            return true;
        });
        // A summon that died is recalled with dead set, and its current state is saved into the
        // soul.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_1308 mob) {
                BlacksmithSoulLedger.Soul soul = active(mob);
                if (soul != null) recall(mob.method_5682(), soul, true, mob);
            }
        });
        // An unloaded summon is recalled as well; dead is true when the mob is no longer alive.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof class_1308 mob) {
                BlacksmithSoulLedger.Soul soul = active(mob);
                if (soul != null) recall(world.method_8503(), soul, !mob.method_5805(), mob);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
            for (BlacksmithSoulLedger.Soul soul : ledger.all()) {
                // The bonded player's logout time is stored as lastRecipientLogin; JOIN stores the
                // login time the same way.
                if (handler.field_14140.method_5667().equals(soul.bonded)) {
                    soul.lastRecipientLogin = System.currentTimeMillis();
                    ledger.method_80();
                }
                // Summons held by the leaving player are recalled, so none stay active without a
                // holder online.
                if (soul.mode > 0 && handler.field_14140.method_5667().equals(soul.holder)) recall(server, soul, false);
            }
            LAST_INPUT.remove(handler.field_14140.method_5667());
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            long now = System.currentTimeMillis();
            BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
            for (BlacksmithSoulLedger.Soul soul : ledger.all()) if (handler.field_14140.method_5667().equals(soul.bonded)) {
                soul.lastRecipientLogin = now;
                ledger.method_80();
            }
        });
        // While the server is stopping, every active summon is recalled so its state is written
        // into the ledger.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (BlacksmithSoulLedger.Soul soul : BlacksmithSoulLedger.get(server).all()) {
                if (soul.mode > 0) recall(server, soul, false);
            }
        });
        // These static maps last for the whole JVM, so they are emptied here and stale mobs or
        // ticks cannot carry over into the next server start.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SPAWNING.clear();
            LAST_INPUT.clear();
            OUT_WEAPONS.clear();
        });
    }

    /**
     * Empty text means the request was silently refused, so no action-bar message is shown, but
     * the status is still sent.
     */
    private static void feedback(class_3222 p, String text) {
        if (!text.isEmpty()) p.method_7353(class_2561.method_43470(text), true);
        BlacksmithSoulStatus.send(p);
    }

    /**
     * hunter() is true only when the player passes both HunterRain.eligible and
     * VillageBlacksmith.active. Only then does passive() set up the hunter scoreboard and effects.
     */
    private static boolean hunter(class_3222 p) { return HunterRain.eligible(p) && VillageBlacksmith.active(p); }

    /**
     * Name-based UUID built from the soul id, so the same soul always gets the same
     * health-modifier id. This lets bonus() find and remove the modifier even after a restart.
     */
    private static UUID healthId(BlacksmithSoulLedger.Soul soul) {
        return UUID.nameUUIDFromBytes(("grimwake:sinbound/health/" + soul.id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Searches every world for an entity with the soul's stored UUID. It returns the first match
     * that is a class_1308, or null.
     */
    public static class_1308 loaded(MinecraftServer server, BlacksmithSoulLedger.Soul soul) {
        for (class_3218 w : server.method_3738()) {
            class_1297 e = w.method_14190(soul.entity);
            if (e instanceof class_1308 mob) return mob;
        }
        return null;
    }

    /**
     * Trusts the mob only if every check holds: it is on the server, it carries this soul id, and
     * the soul is not retired and has mode above 0. The epoch, the entity UUID and the holder must
     * also match the Carrier stamp. Any mismatch returns null, so an old or copied mob is never
     * treated as the summon.
     */
    public static BlacksmithSoulLedger.Soul active(class_1308 mob) {
        if (mob.method_37908().field_9236 || !(mob instanceof Carrier c) || c.grimwake$soul() == null) return null;
        BlacksmithSoulLedger.Soul soul = BlacksmithSoulLedger.get(mob.method_5682()).soul(c.grimwake$soul());
        return soul != null && !soul.retired && soul.mode > 0 && soul.epoch == c.grimwake$soulEpoch()
            && soul.entity.equals(mob.method_5667()) && Objects.equals(soul.holder, c.grimwake$soulOwner()) ? soul : null;
    }

    public static boolean acceptLoad(BlacksmithSoulLedger.Soul soul, class_1308 mob) {
        // First case: the mob being spawned right now by cycle() or release(); both set mode and
        // the Carrier stamp before spawning, so active() already matches.
        if (SPAWNING.get(soul.id) == mob && active(mob) == soul) return true;
        // Otherwise only a released creature is accepted: the soul is retired, and the mob has the
        // soul id, no owner, the same epoch and the dimension recorded in outDimension.
        if (!soul.retired || !(mob instanceof Carrier c) || !soul.id.equals(c.grimwake$soul())
            || c.grimwake$soulOwner() != null || soul.epoch != c.grimwake$soulEpoch()
            || !soul.outDimension.equals(mob.method_37908().method_27983().method_29177().toString())) return false;
        // Rejects the load if any world already holds a different entity with the same UUID.
        for (class_3218 world : mob.method_5682().method_3738()) {
            class_1297 other = world.method_14190(soul.entity);
            if (other != null && other != mob) return false;
        }
        return true;
    }

    /**
     * Returns the single inventory stack that maps to this soul. It returns empty when there is no
     * such stack, and also when there are two or more, so a duplicated weapon never counts as
     * carried.
     */
    private static class_1799 carried(class_3222 p, BlacksmithSoulLedger.Soul soul) {
        class_1799 found = class_1799.field_8037;
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(p.method_5682());
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            class_1799 stack = p.method_31548().method_5438(i);
            if (ledger.valid(stack) != soul) continue;
            if (!found.method_7960()) return class_1799.field_8037;
            found = stack;
        }
        return found;
    }

    /**
     * Locked means the stack's soul is summoned (mode above 0) and this player is its holder.
     * tick() strips the curse from any soul stack that is not locked.
     */
    public static boolean locked(class_3222 p, class_1799 stack) {
        UUID id = BlacksmithSoulLedger.id(stack);
        BlacksmithSoulLedger.Soul soul = id == null ? null : BlacksmithSoulLedger.get(p.method_5682()).soul(id);
        return soul != null && soul.mode > 0 && p.method_5667().equals(soul.holder);
    }

    /**
     * Returns the message to show; an empty string means the input was ignored.
     */
    public static String cycle(class_3222 p) {
        if (!p.method_5805() || p.method_7325() || !p.method_5682().method_18854()) return "";
        int tick = p.method_5682().method_3780();
        // Rate limit of 6 ticks per player. The large negative default keeps the first input from
        // ever being too soon; for example, at tick 100 the difference far exceeds 6.
        if (tick - LAST_INPUT.getOrDefault(p.method_5667(), -1073741824) < 6) return "";
        LAST_INPUT.put(p.method_5667(), tick);
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(p.method_5682());
        BlacksmithSoulLedger.Soul soul = ledger.valid(p.method_6047());
        if (soul == null) return "Hold an original Sinbound weapon.";
        if (soul.releasePending) return "This creature is awaiting a safe release.";
        // The main-hand stack must be exactly the one stack carried() finds. Two copies of the
        // weapon make carried() return empty, so the request is refused.
        if (carried(p, soul) != p.method_6047()) return "The original weapon identity is not unique in your inventory.";
        if (soul.mode > 0) {
            // A soul summoned by someone else cannot be toggled by this player; it is recalled by
            // tick() when that holder stops qualifying.
            if (!p.method_5667().equals(soul.holder)) return "The previous summon is being safely recalled.";
            // Sneaking dismisses, while a plain press swaps mode between 1 (follow close) and 2
            // (roam).
            if (p.method_5715()) {
                recall(p.method_5682(), soul, false);
                return soul.name + ": dismissed.";
            }
            soul.mode = soul.mode == 1 ? 2 : 1;
            ledger.method_80();
            return soul.name + (soul.mode == 2 ? ": roaming." : ": following close.");
        }
        if (p.method_5715()) return soul.name + " is not summoned. Press the key without Shift to summon it.";
        // Cooldown is in ticks and is rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 =
        // 2s, and 20 ticks gives 1s.
        if (soul.cooldown > 0) return "Soul recovering: " + ((soul.cooldown + 19) / 20) + "s.";
        // A loaded copy of the creature blocks summoning, so the same entity UUID is never spawned
        // twice.
        if (loaded(p.method_5682(), soul) != null) return "The original creature is still loaded; no second creature was created.";
        // Holder, mode 1 and the Carrier stamp are set only after restore() succeeds and before
        // spawning. That way active() and acceptLoad() already accept the mob during the spawn
        // call.
        class_1308 mob = restore(p, soul);
        if (mob == null) return "No loaded, permitted space near you for this original beast. Its soul remains safe.";
        soul.holder = p.method_5667();
        soul.mode = 1;
        soul.outDimension = p.method_37908().method_27983().method_29177().toString();
        ((Carrier) mob).grimwake$soul(soul.id, soul.holder, soul.epoch);
        mob.method_5780(TAG);
        mob.method_5971();
        // The finally block removes the SPAWNING entry even if spawning throws, so the map never
        // keeps a failed mob.
        SPAWNING.put(soul.id, mob);
        boolean spawned = false;
        try {
            spawned = p.method_51469().method_8649(mob) && !mob.method_31481();
        } finally {
            SPAWNING.remove(soul.id);
        }
        // On a refused spawn, mode goes back to 0 and the built mob is discarded, so no
        // half-summoned state remains.
        if (!spawned) {
            soul.mode = 0;
            mob.method_31472();
            ledger.method_80();
            return "The provider refused this summon; the original soul remains sealed.";
        }
        // 1200 ticks of activity and a 6000-tick cooldown; tick() counts both down with
        // BeastBindingRules.remainingTick.
        soul.activeTicks = 1200;
        soul.cooldown = 6000;
        // The stack is recorded before it is cursed, so recall() can strip the curse from this
        // exact stack even if it is no longer in the inventory.
        OUT_WEAPONS.put(soul.id, p.method_6047());
        curse(p.method_6047(), true);
        bonus(p, soul, true);
        passive(p, mob, true);
        // The summon starts at full health, whatever health was restored from its saved data.
        mob.method_6033(mob.method_6063());
        // The inventory and the player's field_7512 are synced so the client sees the added curse
        // at once.
        p.method_31548().method_5431();
        p.field_7512.method_7623();
        // The summoner becomes the bonded player; the disconnect and join handlers keep
        // lastRecipientLogin current for them.
        soul.bonded = p.method_5667();
        soul.bondedName = p.method_5477().getString();
        soul.lastRecipientLogin = System.currentTimeMillis();
        ledger.method_80();
        return soul.name + ": summoned, following close. Key: roam · Shift + key: dismiss.";
    }

    /**
     * Rebuilds the mob from soul.type and a copy of soul.creature, then looks for a place to put
     * it. Returns null when nothing fits or when any runtime or linkage error occurs.
     */
    private static class_1308 restore(class_3222 p, BlacksmithSoulLedger.Soul soul) {
        class_2960 type = class_2960.method_12829(soul.type);
        // An unparsable or unregistered type id makes the summon fail with null rather than throw.
        if (type == null || !class_7923.field_41177.method_10250(type)) return null;
        try {
            class_1297 e = class_7923.field_41177.method_10223(type).method_5883(p.method_51469());
            if (!(e instanceof class_1308 mob)) return null;
            mob.method_5651(soul.creature.method_10553());
            // The loaded data must give back the exact UUID the soul tracks. A mob with
            // method_5782 or method_5765 set is also discarded and rejected.
            if (!mob.method_5667().equals(soul.entity) || mob.method_5782() || mob.method_5765()) {
                mob.method_31472();
                return null;
            }
            // Saved data with zero or negative health gets full health, so the summon is not dead
            // on arrival.
            if (mob.method_6032() <= 0.0f) mob.method_6033(mob.method_6063());
            // Try rings of 2..5 blocks around the player, eight directions each, up to two blocks higher.
            for (int radius = 2; radius <= 5; radius++) for (int sector = 0; sector < 8; sector++) for (int dy = 0; dy <= 2; dy++) {
                // Eight sectors 45 degrees apart: sector 2 is pi/2, so at radius 3 the spot is 3
                // blocks along +z with x unchanged. The three loops test 4 x 8 x 3 = 96 spots,
                // nearest ring first.
                double angle = sector * Math.PI / 4.0;
                class_2338 pos = class_2338.method_49637(p.method_23317() + Math.cos(angle) * radius, p.method_23318() + dy, p.method_23321() + Math.sin(angle) * radius);
                // The spot must be allowed by BlacksmithForge for this player, and the block below
                // it must be loaded.
                if (!BlacksmithForge.allowed(p, pos) || !p.method_51469().method_22340(pos.method_10074())) continue;
                // Because the ternary binds loosest, a class_1480 mob only needs the
                // class_3486.field_15517 fluid. Any other mob needs an empty fluid and a block
                // below whose upward face passes method_26206.
                boolean water = mob instanceof class_1480;
                if (water ? !p.method_51469().method_8316(pos).method_15767(class_3486.field_15517) : !p.method_51469().method_8316(pos).method_15769()
                    || !p.method_51469().method_8320(pos.method_10074()).method_26206(p.method_37908(), pos.method_10074(), class_2350.field_11036)) continue;
                // The mob is placed at the block centre facing the player's yaw, so its bounding
                // box can be tested at that spot.
                mob.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, p.method_36454(), 0f);
                class_238 box = mob.method_5829();
                // The box must stay within the world's height limits and inside the world border.
                if (box.field_1325 > p.method_37908().method_31600() || box.field_1322 < p.method_37908().method_31607() || !p.method_37908().method_8621().method_11966(box)) continue;
                boolean safe = true;
                // Every block the box touches must be allowed, not just the foot block.
                for (class_2338 occupied : class_2338.method_10097(class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321), class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324))) {
                    if (!BlacksmithForge.allowed(p, occupied)) { safe = false; break; }
                }
                if (!safe) continue;
                // Any non-empty collision shape in the box rejects the spot, and so does any live
                // entity not of the three excluded types.
                for (class_265 shape : p.method_37908().method_20812(mob, box)) if (!shape.method_1110()) { safe = false; break; }
                if (safe && !p.method_37908().method_8333(mob, box, other -> !(other instanceof class_8113) && !(other instanceof class_8150)
                    && !(other instanceof class_6335) && !other.method_31481()).isEmpty()) continue;
                if (!safe) continue;
                return mob;
            }
            // No spot fitted, so the mob that was built is discarded before returning null.
            mob.method_31472();
            return null;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Matches a list row only when its id parses to minecraft:binding_curse.
     */
    private static boolean binding(class_2487 row) { return new class_2960("minecraft", "binding_curse").equals(class_2960.method_12829(row.method_10558("id"))); }

    /**
     * Adds or removes the binding curse that summoning puts on the weapon, recording in the
     * GrimwakeSoul tag what it added. Stacks without that tag are left alone.
     */
    private static void curse(class_1799 stack, boolean add) {
        class_2487 tag = stack.method_7941("GrimwakeSoul");
        if (tag == null) return;
        class_2487 root = stack.method_7969();
        class_2520 original = root.method_10580("Enchantments");
        // Only an absent Enchantments entry or a list whose NBT element type is 0 (empty) or 10
        // (compound) is handled; anything else is not changed.
        boolean known = original == null || original instanceof class_2499 list && (list.method_10601() == 0 || list.method_10601() == 10);
        if (add) {
            // The soulBound flag is set even when the item already has a binding curse.
            if (!known) return;
            tag.method_10556("soulBound", true);
            class_2499 rows = original == null ? new class_2499() : ((class_2499) original).method_10612();
            // A binding curse that is already there makes add stop without setting addedBinding,
            // so removal later never takes off a curse this code did not add.
            for (class_2520 value : rows) if (binding((class_2487) value)) return;
            // A random token is stored both in the row and in the soul tag, so removal takes off
            // only this exact row.
            UUID token = UUID.randomUUID();
            class_2487 row = new class_2487();
            row.method_10582("id", "minecraft:binding_curse");
            row.method_10575("lvl", (short) 1);
            row.method_25927(BINDING_TOKEN, token);
            rows.add(row);
            tag.method_10556("addedBinding", true);
            tag.method_25927("bindingToken", token);
            // Records whether Enchantments was missing before, so removal can delete the key again
            // instead of leaving an empty list.
            tag.method_10556("bindingListAbsent", original == null);
            root.method_10566("Enchantments", rows);
        } else if (tag.method_10577("addedBinding")) {
            // A missing byte flag counts as absent.
            boolean absent = !tag.method_10573("bindingListAbsent", 1) || tag.method_10577("bindingListAbsent");
            if (known && original != null) {
                class_2499 rows = ((class_2499) original).method_10612();
                boolean removed = false;
                if (tag.method_25928("bindingToken")) {
                    UUID token = tag.method_25926("bindingToken");
                    // Walking backwards keeps the remaining indices valid while matching rows are
                    // removed.
                    for (int i = rows.size() - 1; i >= 0; i--) {
                        class_2487 row = rows.method_10602(i);
                        if (binding(row) && row.method_25928(BINDING_TOKEN) && token.equals(row.method_25926(BINDING_TOKEN))) { rows.method_10536(i); removed = true; }
                    }
                } else if (!tag.method_10545("bindingToken")) {
                    for (int i = rows.size() - 1; i >= 0; i--) {
                        class_2487 row = rows.method_10602(i);
                        if (binding(row) && row.method_10541().size() == 2 && row.method_10573("lvl", 2) && row.method_10568("lvl") == 1) { rows.method_10536(i); removed = true; break; }
                    }
                }
                // If the list became empty and was absent before, the key is removed. Otherwise
                // the edited list is written back.
                if (removed) {
                    if (rows.isEmpty() && absent) root.method_10551("Enchantments");
                    else root.method_10566("Enchantments", rows);
                }
            }
            // The markers are cleared even if no row was found, so a later add starts fresh.
            tag.method_10551("addedBinding");
            tag.method_10551("bindingToken");
            tag.method_10551("bindingListAbsent");
        }
    }

    /** Clears the temporary binding curse that was added while the soul was summoned. */
    public static void removeAddedBinding(class_1799 stack) {
        curse(stack, false);
    }

    /**
     * Adds the summon health bonus once, keyed by healthId(), and heals by the same amount.
     * Disabling removes it and trims health down to the new maximum.
     */
    private static void bonus(class_3222 p, BlacksmithSoulLedger.Soul soul, boolean enabled) {
        class_1324 attr = p.method_5996(class_5134.field_23716);
        if (attr == null) return;
        UUID id = healthId(soul);
        if (enabled) {
            // The presence check makes the per-tick call from tick() add and heal only the first
            // time.
            if (attr.method_6199(id) == null) {
                double extra = BeastBindingRules.summonHealthBonus(soul.health);
                attr.method_26835(new class_1322(id, "Sinbound summoned health", extra, class_1322.class_1323.field_6328));
                p.method_6025((float) extra);
            }
        } else {
            attr.method_6200(id);
            if (p.method_6032() > p.method_6063()) p.method_6033(p.method_6063());
        }
    }

    private static void command(class_1308 mob, String value) {
        mob.method_5682().method_3734().method_44252(mob.method_5671().method_9206(4).method_9217(), value);
    }

    /**
     * The player's score on the named objective, or 0 when the objective does not exist.
     */
    private static int score(class_3222 p, String name) {
        class_266 objective = p.method_7327().method_1165(name);
        return objective == null ? 0 : p.method_7327().method_1180(p.method_5820(), objective).method_1126();
    }

    /**
     * Enabling links the mob to the hunter pet scoreboard and grants short effects. Disabling
     * undoes that, and removes only the effects that look like the ones granted here.
     */
    private static void passive(class_3222 p, class_1308 mob, boolean enabled) {
        if (enabled && hunter(p)) {
            // Pet setup runs only once, while the mob lacks the ht.pet tag.
            if (!mob.method_5752().contains("ht.pet")) {
                command(mob, "execute unless score @s ht.petid matches 1.. run function hunter:pets/new");
                command(mob, "function hunter:pets/enable");
                command(mob, "function hunter:pets/apply");
            }
            // Owner score and lease are set again on every call, which tick() makes every 20
            // ticks.
            command(mob, "scoreboard players set @s ht.owner " + score(p, "ht.id"));
            command(mob, "scoreboard players set @s ht.lease 80");
            // Short effects without particles, renewed while the summon is active.
            command(mob, "effect give @s minecraft:resistance 3 1 true");
            // Three-second effects (60 ticks) are granted again every 20 ticks, so they stay on
            // until the calls stop.
            command(mob, "effect give @s minecraft:regeneration 3 1 true");
            command(mob, "effect give @s minecraft:strength 3 0 true");
        } else if (mob.method_5752().contains("ht.pet")) {
            command(mob, "function hunter:pets/disable");
            // Without a soul record there is nothing to compare against, so the effects are left
            // as they are.
            BlacksmithSoulLedger.Soul soul = ((Carrier) mob).grimwake$soul() == null ? null : BlacksmithSoulLedger.get(mob.method_5682()).soul(((Carrier) mob).grimwake$soul());
            if (soul == null) return;
            List<class_1291> effects = List.of(class_1294.field_5907, class_1294.field_5924, class_1294.field_5910);
            for (int i = 0; i < effects.size(); i++) {
                class_1291 effect = effects.get(i);
                class_1293 current = mob.method_6112(effect);
                boolean existed = false;
                // An effect that was already in the creature's original saved data is kept.
                for (class_2520 value : soul.sourceCreature.method_10554("ActiveEffects", 10)) {
                    class_1293 old = class_1293.method_5583((class_2487) value);
                    if (old != null && old.method_5579() == effect) { existed = true; break; }
                }
                // Removed only if the amplifier matches the grant (1, 1, 0 by list index) and at
                // most 65 ticks remain. For example, a granted resistance with 40 ticks left is
                // removed, while one with 200 ticks is kept.
                if (!existed && current != null && current.method_5578() == (i == 2 ? 0 : 1) && current.method_5584() <= 65) mob.method_6016(effect);
            }
        }
    }

    /**
     * Looks up the loaded mob for the soul and recalls with it.
     */
    public static void recall(MinecraftServer server, BlacksmithSoulLedger.Soul soul, boolean dead) {
        recall(server, soul, dead, loaded(server, soul));
    }

    private static void recall(MinecraftServer server, BlacksmithSoulLedger.Soul soul, boolean dead, class_1308 mob) {
        // Mode is set to 0 first, so a repeated call, such as from events fired while the mob is
        // discarded, returns at this guard.
        if (soul.mode == 0) return;
        soul.mode = 0;
        soul.activeTicks = 0;
        // The holder may be offline; if so, only the recorded weapon and the mob are handled.
        class_3222 holder = soul.holder == null ? null : server.method_3760().method_14602(soul.holder);
        class_1799 old = OUT_WEAPONS.remove(soul.id);
        // The curse is stripped from the recorded stack, then from every holder stack with this
        // soul id, and from the stack held by field_7512.
        if (old != null) curse(old, false);
        if (holder != null) {
            bonus(holder, soul, false);
            for (int i = 0; i < holder.method_31548().method_5439(); i++) if (soul.id.equals(BlacksmithSoulLedger.id(holder.method_31548().method_5438(i)))) curse(holder.method_31548().method_5438(i), false);
            if (soul.id.equals(BlacksmithSoulLedger.id(holder.field_7512.method_34255()))) curse(holder.field_7512.method_34255(), false);
            holder.method_31548().method_5431();
            holder.field_7512.method_7623();
        }
        if (mob != null) {
            // Carrier fields and the tag are cleared before the data is saved, so the stored
            // creature carries no summon stamp.
            passive(holder, mob, false);
            ((Carrier) mob).grimwake$soul(null, null, 0);
            mob.method_5738(TAG);
            mob.method_5980(null);
            mob.method_5942().method_6340();
            // The mob's current state replaces soul.creature, without MOB_KEY and with
            // PersistenceRequired taken from the source creature. The mob is then discarded.
            class_2487 data = mob.method_5647(new class_2487());
            data.method_10551(MOB_KEY);
            data.method_10556("PersistenceRequired", soul.sourceCreature.method_10577("PersistenceRequired"));
            soul.creature = data;
            mob.method_31472();
        }
        // The recorded weapon's data becomes soul.weapon.
        if (old != null && !old.method_7960()) soul.weapon = old.method_7953(new class_2487());
        BlacksmithSoulLedger.get(server).method_80();
    }

    /**
     * Runs once per server tick: it counts down souls, recalls summons that stop qualifying,
     * retries pending releases, and keeps curses and targeting in line.
     */
    public static void tick(MinecraftServer server) {
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(server);
        for (BlacksmithSoulLedger.Soul soul : ledger.all()) {
            // The cooldown goes on counting even for retired souls. The ledger is saved whenever
            // the value is a multiple of 20, including at 0.
            if (soul.cooldown > 0) {
                soul.cooldown = BeastBindingRules.remainingTick(soul.cooldown);
                if (soul.cooldown % 20 == 0) ledger.method_80();
            }
            // Retired souls get only the cooldown countdown above.
            if (soul.retired) continue;
            if (soul.mode > 0) {
                soul.activeTicks = BeastBindingRules.remainingTick(soul.activeTicks);
                // When the active time runs out, the summon is recalled.
                if (soul.activeTicks == 0) { recall(server, soul, false); continue; }
                class_3222 p = soul.holder == null ? null : server.method_3760().method_14602(soul.holder);
                class_1308 mob = loaded(server, soul);
                // Recall if the holder is offline, dead, a spectator, or in another world from the
                // mob, if the mob is not loaded, or if the weapon is not uniquely carried.
                if (p == null || !p.method_5805() || p.method_7325() || mob == null || mob.method_37908() != p.method_37908() || carried(p, soul).method_7960()) {
                    recall(server, soul, mob != null && !mob.method_5805());
                    continue;
                }
                if (!mob.method_5805()) { recall(server, soul, true); continue; }
                // Full heal once the counter reaches 1198, shortly after the summon starts.
                if (soul.activeTicks == 1198) mob.method_6033(mob.method_6063());
                bonus(p, soul, true);
                // The curse is kept on the carried stack each tick; curse() does nothing if it is
                // already there.
                curse(carried(p, soul), true);
                if (server.method_3780() % 20 == 0) passive(p, mob, true);
            }
            // A pending release is retried every 20 ticks while the holder is online and alive,
            // because release() leaves it pending when it cannot place the creature.
            if (soul.releasePending && server.method_3780() % 20 == 0) {
                class_3222 p = soul.holder == null ? null : server.method_3760().method_14602(soul.holder);
                if (p != null && p.method_5805()) release(server, soul, p);
            }
        }
        if (server.method_3780() % 20 == 0) for (class_3222 p : server.method_3760().method_14571()) BlacksmithSoulStatus.send(p);
        // Every 10 ticks, monsters near a player who has a live summon are turned toward that
        // summon.
        if (server.method_3780() % 10 == 0) for (class_3222 p : server.method_3760().method_14571()) {
            class_1308 guard = guard(p);
            if (guard != null) draw(p, guard);
        }
        // Any soul stack in any inventory that is not locked loses the curse. This also covers
        // stacks that drop out of the holder's control.
        for (class_3222 p : server.method_3760().method_14571()) for (int i = 0; i < p.method_31548().method_5439(); i++) {
            class_1799 stack = p.method_31548().method_5438(i);
            BlacksmithSoulLedger.Soul soul = ledger.valid(stack);
            if (soul != null) {
                if (!locked(p, stack)) curse(stack, false);
            }
        }
    }

    /**
     * Decides whether a mob may take this target. Ordinary class_1569 mobs are diverted from a
     * guarded player, and summons are limited to fights that involve their holder.
     */
    public static boolean targetAllowed(class_1308 mob, class_1309 target) {
        BlacksmithSoulLedger.Soul soul = active(mob);
        if (soul == null) {
            // A class_1569 mob within 32 blocks (squared 1024) of the player's summon in the same
            // world is pointed at the summon and refused the player.
            if (target instanceof class_3222 p && mob instanceof class_1569) {
                class_1308 guard = guard(p);
                if (guard != null && guard != mob && guard.method_37908() == mob.method_37908() && mob.method_5858(guard) <= 32.0 * 32.0) {
                    mob.method_5980(guard);
                    return false;
                }
            }
            return true;
        }
        class_3222 p = mob.method_5682().method_3760().method_14602(soul.holder);
        // A summon needs its holder online, a victim CombatArts accepts, and a target block the
        // holder is allowed at.
        if (p == null || target == null || !CombatArts.eligibleVictim(p, target, false) || !BlacksmithForge.allowed(p, target.method_24515())) return false;
        // Two summons of the same holder never target each other.
        if (target instanceof class_1308 other && active(other) != null && Objects.equals(((Carrier) other).grimwake$soulOwner(), p.method_5667())) return false;
        // Allowed targets: the holder's attacker, the one the holder attacks, the summon's own
        // attacker, or a mob targeting the summon or the holder.
        return p.method_6065() == target || p.method_6052() == target || mob.method_6065() == target
            || target instanceof class_1308 hunter && (hunter.method_5968() == mob || hunter.method_5968() == p);
    }

    /**
     * Returns the first live, active summon this player holds, in ledger order, or null.
     */
    static class_1308 guard(class_3222 p) {
        if (p.method_5682() == null) return null;
        for (BlacksmithSoulLedger.Soul soul : BlacksmithSoulLedger.get(p.method_5682()).all()) {
            if (soul.retired || soul.mode <= 0 || !p.method_5667().equals(soul.holder)) continue;
            class_1308 mob = loaded(p.method_5682(), soul);
            if (mob != null && mob.method_5805() && active(mob) == soul) return mob;
        }
        return null;
    }

    /**
     * Within 24 blocks of the player, every live class_1569 mob other than the guard has its
     * target, and its brain attack memory, moved from the player to the guard.
     */
    private static void draw(class_3222 p, class_1308 guard) {
        class_4140<class_1309> attack = class_4140.field_22355;
        for (class_1308 m : p.method_51469().method_8390(class_1308.class, p.method_5829().method_1014(24.0), candidate -> candidate instanceof class_1569
            && candidate.method_5805() && candidate != guard)) {
            if (m.method_5968() == p) m.method_5980(guard);
            class_4095<?> brain = m.method_18868();
            if (brain.method_18896(attack) && brain.method_18904(attack).orElse(null) == p) brain.method_18878(attack, guard);
        }
    }

    /**
     * A victim is the player's own if it is an active summon stamped with this owner, or a
     * class_1321 or class_1496 whose method_6139 equals the player's UUID.
     */
    public static boolean own(class_3222 p, class_1309 victim) {
        if (victim instanceof class_1308 mob && mob instanceof Carrier c && p.method_5667().equals(c.grimwake$soulOwner()) && active(mob) != null) return true;
        if (victim instanceof class_1321 pet) return p.method_5667().equals(pet.method_6139());
        return victim instanceof class_1496 horse && p.method_5667().equals(horse.method_6139());
    }

    /**
     * Called with the breaking stack; unknown stacks are ignored.
     */
    public static void broken(class_3222 p, class_1799 stack) {
        BlacksmithSoulLedger ledger = BlacksmithSoulLedger.get(p.method_5682());
        BlacksmithSoulLedger.Soul soul = ledger.valid(stack);
        if (soul == null) return;
        soul.holder = p.method_5667();
        // The pending flag makes tick() retry every 20 ticks if this immediate attempt cannot
        // place the creature.
        soul.releasePending = true;
        release(p.method_5682(), soul, p);
        ledger.method_80();
    }

    /**
     * Frees the creature for good: it gets no owner, the soul is retired, and the weapon loses its
     * curse. Returns early, leaving the release pending, if a copy of the creature is loaded but
     * is not the summon, or if no space is found.
     */
    private static void release(MinecraftServer server, BlacksmithSoulLedger.Soul soul, class_3222 p) {
        class_1308 mob = loaded(server, soul);
        if (mob == null || active(mob) != soul) {
            if (mob != null) return; // never create a second copy while another one is loaded
            // No copy is loaded, so the creature is rebuilt and spawned as in cycle(). Mode 1 and
            // the stamp make active() pass during spawning, and mode goes back to 0 right after.
            mob = restore(p, soul);
            if (mob == null) return;
            // Mode is left at 0 on both success and failure, so a refused spawn leaves no active
            // summon.
            soul.mode = 1;
            soul.holder = p.method_5667();
            ((Carrier) mob).grimwake$soul(soul.id, soul.holder, soul.epoch);
            SPAWNING.put(soul.id, mob);
            boolean spawned = false;
            try {
                spawned = p.method_51469().method_8649(mob) && !mob.method_31481();
            } finally {
                SPAWNING.remove(soul.id);
            }
            soul.mode = 0;
            if (!spawned) {
                mob.method_31472();
                return;
            }
            ((Carrier) mob).grimwake$soul(soul.id, null, soul.epoch);
            ((Carrier) mob).grimwake$soulPersistence(soul.sourceCreature.method_10577("PersistenceRequired"));
            mob.method_5738(TAG);
        } else {
            soul.mode = 0;
            bonus(p, soul, false);
            passive(p, mob, false);
            ((Carrier) mob).grimwake$soul(soul.id, null, soul.epoch);
            ((Carrier) mob).grimwake$soulPersistence(soul.sourceCreature.method_10577("PersistenceRequired"));
            mob.method_5738(TAG);
            mob.method_5980(null);
            mob.method_5942().method_6340();
            soul.creature = mob.method_5647(new class_2487());
        }
        // The recorded weapon loses the curse whichever path ran above.
        class_1799 old = OUT_WEAPONS.remove(soul.id);
        if (old != null) curse(old, false);
        // The mob's dimension becomes outDimension, which acceptLoad() later requires when the
        // creature is loaded again.
        soul.outDimension = mob.method_37908().method_27983().method_29177().toString();
        soul.releasePending = false;
        // Retiring the soul limits it to the retired branch of acceptLoad() and to the countdown
        // in tick().
        BlacksmithSoulLedger.get(server).retire(soul);
        feedback(p, soul.name + " was released when its weapon broke.");
    }

    /**
     * Soul fields stored on the mob itself: soul id, owner and epoch, read by active() and
     * acceptLoad(). The setter clears the stamp when given null, null and 0.
     */
    public interface Carrier {
        UUID grimwake$soul();
        UUID grimwake$soulOwner();
        int grimwake$soulEpoch();
        void grimwake$soul(UUID soulId, UUID owner, int epoch);
        void grimwake$soulPersistence(boolean persistent);
    }

    /** Goal that makes a summoned creature defend, follow or roam near its holder. */
    public static final class Drive extends class_1352 {
        /**
         * Goal that keeps a summon fighting for its holder, following within reach, or roaming
         * near them, and does so only while active() holds.
         */
        private final class_1308 mob;
        /**
         * Countdown shared by the attack cadence (10 ticks) and the follow or roam cadence (20
         * ticks).
         */
        private int next;

        /**
         * Claims two control flags from class_1352.class_4134, so other goals needing them cannot
         * run alongside this one.
         */
        public Drive(class_1308 mob) {
            this.mob = mob;
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        /**
         * The goal starts and continues only while active() accepts the mob, so a recall stops it
         * at once.
         */
        @Override public boolean method_6264() { return active(mob) != null; }
        @Override public boolean method_6266() { return method_6264(); }
        /**
         * On stop the path is cleared, so the mob does not keep walking toward an old destination.
         */
        @Override public void method_6270() { mob.method_5942().method_6340(); }

        /**
         * Each tick picks a threat, attacks it if the mob has the class_5134.field_23721
         * attribute, and otherwise follows or roams.
         */
        @Override public void method_6268() {
            BlacksmithSoulLedger.Soul soul = active(mob);
            if (soul == null) return;
            class_3222 p = mob.method_5682().method_3760().method_14602(soul.holder);
            if (p == null || p.method_37908() != mob.method_37908()) return;

            // Prefer the holder's attacker, then whoever the holder attacks, then a monster targeting the summon.
            class_1309 threat = p.method_6065();
            // Each candidate threat is checked with targetAllowed() before the next one is tried.
            if (threat == null || !targetAllowed(mob, threat)) threat = p.method_6052();
            // Monsters within 16 blocks that target the summon are looked for only when no holder
            // threat passes and the mob has no target yet.
            if ((threat == null || !targetAllowed(mob, threat)) && mob.method_5968() == null) {
                for (class_1308 m : mob.method_37908().method_8390(class_1308.class, mob.method_5829().method_1014(16.0), candidate -> candidate instanceof class_1569
                    && candidate.method_5805() && candidate.method_5968() == mob)) { threat = m; break; }
            }
            // Adopts the threat only within 32 blocks of the holder (squared 1024).
            if (threat != null && targetAllowed(mob, threat) && p.method_5858(threat) <= 32.0 * 32.0) mob.method_5980(threat);
            // A target that has stopped being allowed is dropped, for example one that the holder
            // is no longer fighting.
            if (mob.method_5968() != null && !targetAllowed(mob, mob.method_5968())) {
                mob.method_5980(null);
            }

            // Only mobs with this attribute fight here; the others fall through to following or
            // roaming.
            if (mob.method_5968() != null && mob.method_5996(class_5134.field_23721) != null) {
                mob.method_5988().method_6226(mob.method_5968(), 30f, 30f);
                // Keeps looking at the target every tick, but attacks or repaths only every 10
                // ticks.
                if (next-- > 0) return; next = 10;
                class_1309 target = mob.method_5968();
                // Reach is the two widths plus 0.8, squared: two 0.6-wide mobs give 2.0 blocks,
                // squared 4.0. Inside reach the mob attacks if it can see the target, otherwise it
                // moves there at 1.15 when the target's block is loaded.
                if (mob.method_5858(target) <= Math.pow(mob.method_17681() + target.method_17681() + 0.8, 2)) {
                    if (mob.method_6057(target)) mob.method_6121(target);
                } else if (mob.method_37908().method_22340(target.method_24515())) {
                    mob.method_5942().method_6335(target, 1.15);
                }
                return;
            }
            // Follow and roam decisions are made every 20 ticks.
            if (next-- > 0) return; next = 20;
            // Mode 1 moves toward the holder only between 4 and 64 blocks away with the holder's
            // block loaded, and otherwise stops.
            if (soul.mode == 1) {
                if (mob.method_5858(p) > 4 * 4 && mob.method_5858(p) <= 64 * 64 && mob.method_37908().method_22340(p.method_24515())) mob.method_5942().method_6335(p, 1.05);
                else mob.method_5942().method_6340();
            } else if (mob.method_6051().method_43048(3) == 0) {
                // Roaming picks, with a 1 in 3 chance, a spot offset by -6 to 6 blocks in x and z
                // (nextInt(13) minus 6). It walks there at 0.9 only if the holder is allowed at
                // that spot.
                class_2338 pos = mob.method_24515().method_10069(mob.method_6051().method_43048(13) - 6, 0, mob.method_6051().method_43048(13) - 6);
                if (BlacksmithForge.allowed(p, pos)) mob.method_5942().method_6337(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.9);
            }
        }
    }
}
