/*
 * Defines a custom arrow item and the server-side systems around it: a per-player reserve that
 * banks arrows during active play, commands to inspect and withdraw that reserve, and effects
 * applied on hit. On each server tick, every eligible player's Entry in the saved Bank advances a
 * tick counter. A completed window may credit a batch of arrows, and the web-arrow counter
 * advances from the same Entry. Fired arrows carry a one-count copy of their ammo through the
 * projectile interface, which addBonus and landed read to add max-health damage and to apply
 * slowness plus a timed flight lock. The static LOCKS map is shared by landed, locked and the tick
 * loop, which reapplies flight suppression until each lock expires and clears all locks when the
 * server stops.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1307;
import net.minecraft.class_1309;
import net.minecraft.class_1593;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1744;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4466;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class HunterDragonArrows implements ModInitializer {
    /**
     * 12,000 ticks is ten minutes at the game's 20 ticks per second; read clamps stored counters
     * below this value.
     */
    public static final int WINDOW_TICKS = 12_000;
    public static final int BATCH = 5;
    public static final int EFFECT_TICKS = 200;
    /**
     * Effect amplifiers count from zero, so 1 gives level II, as the tooltip states.
     */
    public static final int SLOW_AMPLIFIER = 1;
    /**
     * Fraction of the target's max health added per qualifying hit; for example, 20 max health
     * adds 1.6.
     */
    public static final double MAX_HEALTH_BONUS = 0.08D;
    public static final class_2960 ID = new class_2960("grimwake_reborn", "dragon_piercing_arrow");
    /**
     * Registered once during static initialisation under ID; isDragonArrow, mark and dragon
     * compare stacks against this instance.
     */
    public static final class_1792 ARROW = class_2378.method_10230(
            class_7923.field_41178,
            ID,
            new DragonArrowItem(new class_1792.class_1793())
    );
    public static final String PANEL_TITLE = "Hunter Ammunition";
    public static final String[] TIP = {
            "+8% of the target's max health per hit",
            "Grounds flight and slows (Slowness II, 10 s)",
            "Hunters bank 5 every 10 active minutes (50%)",
            "Withdraw them from the Combat menu"
    };
    public static final int NAME_COLOR = 0xE8913A;

    /**
     * Builds a fresh list on each call, so the tooltip can append it without sharing state.
     */
    public static List<class_2561> lines() {
        List<class_2561> out = new ArrayList<>();
        for (String line : TIP) out.add(class_2561.method_43470(line).method_27692(class_124.field_1080));
        return out;
    }

    public static boolean isDragonArrow(class_1799 stack) {
        // Null and empty stacks are rejected before the item comparison.
        return stack != null && !stack.method_7960() && stack.method_31574(ARROW);
    }

    public static final class DragonArrowItem extends class_1744 {
        public DragonArrowItem(class_1792.class_1793 settings) { super(settings); }

        @Override
        public class_1665 method_7702(class_1937 world, class_1799 stack, class_1309 shooter) {
            // Builds a plain arrow and lets mark attach the ammo copy, which only takes effect if
            // the arrow implements HunterDragonProjectile.
            class_1667 arrow = new class_1667(world, shooter);
            arrow.method_7459(stack);
            HunterDragonArrows.mark(arrow, stack);
            return arrow;
        }

        @Override
        public class_2561 method_7864(class_1799 stack) {
            // Keeps the translated name but recolours it to NAME_COLOR and turns italics off.
            return class_2561.method_43471(method_7866(stack))
                    .method_27694(style -> style.method_36139(NAME_COLOR).method_10978(false));
        }

        @Override
        public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
            tooltip.addAll(lines());
        }
    }

    /**
     * Per-player counters: stock and ticks for dragon arrows, webStock and webTicks for the web
     * arrows advanced in HunterWebArrows; a new entry starts with 10 web arrows.
     */
    public static final class Entry {
        public int stock;
        public int ticks;
        public int webStock = 10;
        public int webTicks;
    }

    /**
     * Saved world data holding one Entry per player UUID.
     */
    public static final class Bank extends class_18 {
        private final Map<UUID, Entry> entries = new HashMap<>();

        public static Bank get(MinecraftServer server) {
            // Always loaded from server.method_30002(), so every dimension shares one bank under
            // this fixed name.
            return server.method_30002().method_17983().method_17924(
                    Bank::read, Bank::new, "grimwake_hunter_dragon_arrows");
        }

        /**
         * Creates an entry on first access, so even a read of stock for an unknown player adds an
         * empty record.
         */
        public Entry entry(UUID id) { return entries.computeIfAbsent(id, ignored -> new Entry()); }

        public static Bank read(class_2487 nbt) {
            Bank bank = new Bank();
            for (String key : nbt.method_10541()) {
                // Keys that are not valid UUIDs throw IllegalArgumentException and are skipped,
                // leaving the rest of the bank intact.
                try {
                    class_2487 value = nbt.method_10562(key);
                    Entry entry = bank.entry(UUID.fromString(key));
                    entry.stock = Math.max(0, value.method_10550("stock"));
                    // Clamping to 0..11,999 means a loaded counter is always below the window, so
                    // the next advance cannot skip past a credit check.
                    entry.ticks = Math.max(0, Math.min(WINDOW_TICKS - 1, value.method_10550("activeTicks")));
                    // Records without web fields keep the Entry defaults, including the starting
                    // 10 web arrows.
                    if (value.method_10545("webStock")) {
                        entry.webStock = Math.max(0, Math.min(128, value.method_10550("webStock")));
                        entry.webTicks = Math.max(0, Math.min(5999, value.method_10550("webTicks")));
                    }
                } catch (IllegalArgumentException ignored) {}
            }
            return bank;
        }

        @Override
        public class_2487 method_75(class_2487 nbt) {
            // Each player becomes a compound keyed by the UUID string, using the same field names
            // that read expects.
            entries.forEach((id, entry) -> {
                class_2487 value = new class_2487();
                value.method_10569("stock", entry.stock);
                value.method_10569("activeTicks", entry.ticks);
                value.method_10569("webStock", entry.webStock);
                value.method_10569("webTicks", entry.webTicks);
                nbt.method_10566(id.toString(), value);
            });
            return nbt;
        }
    }

    /**
     * A flight lock stores the dimension id as a string and the world time at which the lock ends.
     */
    private record Lock(String dimension, long until) {}
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();

    @Override
    public void onInitialize() {
        HunterWebArrows.init();
        // The counting subcommands return the stock as the command result so other commands can
        // use it; ineligible players always get 0.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                class_2170.method_9247("grimwake_hunter_dragon_arrows")
                        .then(class_2170.method_9247("stock").executes(c -> {
                            class_3222 p = c.getSource().method_9207();
                            if (!HunterRain.eligible(p)) return 0;
                            p.method_7353(class_2561.method_43470("In reserve: " + stock(p) + " Dragon Piercing Arrows, "
                                    + HunterWebArrows.stock(p) + " Web Arrows"), false);
                            return stock(p);
                        }))
                        .then(class_2170.method_9247("count").executes(c -> {
                            class_3222 p = c.getSource().method_9207();
                            return HunterRain.eligible(p) ? stock(p) : 0;
                        }))
                        .then(class_2170.method_9247("webcount").executes(c -> {
                            class_3222 p = c.getSource().method_9207();
                            return HunterRain.eligible(p) ? HunterWebArrows.stock(p) : 0;
                        }))
                        .then(class_2170.method_9247("withdraw").executes(c -> withdrawAll(c.getSource().method_9207())))
                        .then(class_2170.method_9247("web")
                                .then(class_2170.method_9247("stock").executes(c -> {
                                    class_3222 p = c.getSource().method_9207();
                                    if (!HunterRain.eligible(p)) return 0;
                                    p.method_7353(class_2561.method_43470("Web Arrows in reserve: " + HunterWebArrows.stock(p)), false);
                                    return HunterWebArrows.stock(p);
                                }))
                                .then(class_2170.method_9247("withdraw").executes(c -> HunterWebArrows.withdraw(c.getSource().method_9207(), true))))
        ));
        // Runs after each server tick: advances the counters of every eligible online player, then
        // services the flight locks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Bank bank = Bank.get(server);
            for (class_3222 p : server.method_3760().method_14571()) {
                if (!HunterRain.eligible(p)) continue;
                Entry e = bank.entry(p.method_5667());
                // Both counters advance every tick, so the bank is flagged as changed for each
                // eligible player on every tick.
                int credited = advance(e, p.method_6051()::method_43056);
                int web = HunterWebArrows.advance(e);
                bank.method_80();
                // Web credits are announced on their own; the menu rerender below runs when either
                // counter credited something.
                if (web > 0) p.method_7353(class_2561.method_43470("Hunter cache: +" + web + " Web Arrows (reserve "
                        + e.webStock + "). Withdraw them from the Combat menu."), false);
                if (credited <= 0 && web <= 0) continue;
                if (credited > 0) p.method_7353(class_2561.method_43470("Hunter cache: +" + credited
                        + " Dragon Piercing Arrows (reserve " + e.stock + "). Withdraw them from the Combat menu."), false);
                // Re-render the Combat menu page when the player has it open
                class_269 board = p.method_7327();
                class_266 ui = board.method_1165("ht.ui");
                class_266 page = board.method_1165("ht.page");
                // Only rerenders when both objectives exist and the player's scores show ht.ui at
                // 1 and ht.page at 0.
                if (ui != null && page != null && board.method_1183(p.method_5820(), ui)
                        && board.method_1183(p.method_5820(), page)
                        && board.method_1180(p.method_5820(), ui).method_1126() == 1
                        && board.method_1180(p.method_5820(), page).method_1126() == 0) {
                    // The datapack function runs from the player's command source raised to
                    // permission level 4.
                    server.method_3734().method_44252(
                            p.method_5671().method_9206(4).method_9217(), "function hunter:menu/rerender");
                }
            }
            // Lock deadlines are compared against the time of server.method_30002(), the same
            // clock landed uses when setting them.
            long now = server.method_30002().method_8510();
            Iterator<Map.Entry<UUID, Lock>> iterator = LOCKS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Lock> lock = iterator.next();
                if (lock.getValue().until <= now) { iterator.remove(); continue; }
                class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(lock.getValue().dimension)));
                // If the world or entity is not loaded, the lock is kept until it expires; a
                // loaded entity that is not living, or is no longer alive, loses its lock.
                class_1297 entity = world == null ? null : world.method_14190(lock.getKey());
                if (entity instanceof class_1309 living && living.method_5805()) suppressFlight(living);
                else if (entity != null) iterator.remove();
            }
        });
        // LOCKS is static and never saved, so clearing it here keeps locks from carrying over to a
        // later server in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LOCKS.clear());
    }

    /**
     * Counts one active tick; at the end of a window it resets to 0 and, if chance allows, credits
     * up to BATCH. Example: ticks goes from 11,999 to 12,000 and resets to 0, and with stock 100 a
     * true draw credits 5 for a new stock of 105. Near Integer.MAX_VALUE the credit shrinks so
     * stock cannot overflow.
     */
    public static int advance(Entry entry, BooleanSupplier chance) {
        entry.ticks++;
        if (entry.ticks < WINDOW_TICKS) return 0;
        entry.ticks = 0;
        if (!chance.getAsBoolean()) return 0;
        int credited = Math.min(BATCH, Integer.MAX_VALUE - entry.stock);
        entry.stock += credited;
        return credited;
    }

    /**
     * Reads through Bank.entry, so it creates an empty entry for a player who has none.
     */
    public static int stock(class_3222 p) { return Bank.get(p.method_5682()).entry(p.method_5667()).stock; }

    public static int withdraw(class_3222 p) { return withdraw(p, true); }

    /**
     * Withdraws both arrow kinds without messages, then sends one combined message and returns the
     * total inserted.
     */
    public static int withdrawAll(class_3222 p) {
        if (!HunterRain.eligible(p)) return 0;
        int dragons = withdraw(p, false);
        int webs = HunterWebArrows.withdraw(p, false);
        Bank bank = Bank.get(p.method_5682());
        Entry entry = bank.entry(p.method_5667());
        if (dragons + webs > 0) {
            ArrayList<String> parts = new ArrayList<>();
            if (dragons > 0) parts.add(dragons + " Dragon Piercing Arrows");
            if (webs > 0) parts.add(webs + " Web Arrows");
            p.method_7353(class_2561.method_43470("Withdrew " + String.join(" and ", parts) + ". Reserve: "
                    + entry.stock + " Dragon, " + entry.webStock + " Web"), false);
        } else if (entry.stock + entry.webStock == 0) {
            p.method_7353(class_2561.method_43470("No arrows in reserve."), false);
        } else {
            // Reached when something remains in reserve but neither withdrawal inserted anything.
            p.method_7353(class_2561.method_43470("Make inventory space; your arrows remain in reserve."), false);
        }
        return dragons + webs;
    }

    private static int withdraw(class_3222 p, boolean speak) {
        if (!HunterRain.eligible(p)) return 0;
        Bank bank = Bank.get(p.method_5682());
        Entry entry = bank.entry(p.method_5667());
        class_1661 inventory = p.method_31548();
        int inserted = 0;
        // Visits slots in index order until the reserve is empty or every slot has been tried,
        // topping up matching stacks and filling empty slots.
        for (int slot = 0; slot < inventory.field_7547.size() && entry.stock > 0; slot++) {
            class_1799 current = inventory.method_5438(slot);
            // A fresh template is made for each slot, so a stack placed into one slot is never
            // reused for another.
            class_1799 template = new class_1799(ARROW);
            if (!current.method_7960() && !class_1799.method_31577(current, template)) continue;
            // Empty slots take up to a full stack; matching stacks take only their free space.
            // Example: a stack of 60 with a max of 64 and 10 in reserve receives 4, leaving 6 for
            // later slots.
            int count = Math.min(entry.stock, current.method_7960()
                    ? template.method_7914()
                    : Math.max(0, current.method_7914() - current.method_7947()));
            if (count > 0) {
                if (current.method_7960()) { template.method_7939(count); inventory.method_5447(slot, template); }
                else current.method_7933(count);
                entry.stock -= count;
                inserted += count;
            }
        }
        if (inserted > 0) {
            // Saving, the inventory change and the menu sync only happen if something moved.
            bank.method_80(); inventory.method_5431(); p.field_7512.method_7623();
        }
        if (speak) p.method_7353(class_2561.method_43470(inserted > 0
                ? "Withdrew " + inserted + " Dragon Piercing Arrows. Reserve: " + entry.stock
                : entry.stock == 0 ? "No Dragon Piercing Arrows in reserve."
                : "Make inventory space; your Dragon Piercing Arrows remain in reserve."), false);
        return inserted;
    }

    public static void mark(class_1665 arrow, class_1799 ammo) {
        // Only the two hunter arrow items are recorded; any other ammo leaves the projectile
        // untouched.
        if (!ammo.method_31574(ARROW) && !ammo.method_31574(HunterWebArrows.ARROW)) return;
        if (arrow instanceof HunterDragonProjectile payload) {
            // Stores a one-count copy, so the projectile's record does not follow the shooter's
            // stack size.
            class_1799 one = ammo.method_7972();
            one.method_7939(1);
            payload.grimwake$dragonAmmo(one);
            if (ammo.method_31574(HunterWebArrows.ARROW)) HunterWebArrows.tune(arrow);
        }
    }

    public static boolean dragon(class_1297 entity) {
        return entity instanceof HunterDragonProjectile payload && payload.grimwake$dragonAmmo().method_31574(ARROW);
    }

    public static boolean validTarget(class_1665 arrow, class_1309 target) {
        // Requires the arrow's owner to be a server player who is eligible and for whom
        // HunterArchery accepts the target.
        return arrow.method_24921() instanceof class_3222 p
                && HunterRain.eligible(p) && HunterArchery.target(p, target);
    }

    /**
     * Web-arrow damage goes to HunterWebArrows first. Dragon damage gets the bonus only when it is
     * positive, comes from a marked dragon arrow at a valid target, and grimwake$dragonBonus
     * accepts this target's UUID. Example: 6 damage against 20 max health becomes 7.6.
     */
    public static float addBonus(class_1309 target, class_1282 source, float normal) {
        if (HunterWebArrows.isWeb(source)) return HunterWebArrows.safeDamage(target, normal);
        if (normal <= 0 || !(source.method_5526() instanceof class_1665 arrow)
                || !dragon(arrow) || !validTarget(arrow, target)) return normal;
        if (!((HunterDragonProjectile) arrow).grimwake$dragonBonus(target.method_5667())) return normal;
        double bonus = target.method_6063() * MAX_HEALTH_BONUS;
        // A non-finite bonus leaves the damage unchanged, and the sum is capped at
        // Float.MAX_VALUE.
        return Double.isFinite(bonus) ? (float) Math.min(Float.MAX_VALUE, normal + bonus) : normal;
    }

    /**
     * Applies only when the sum of the two health readings has dropped below healthBefore, so hits
     * that removed nothing neither slow nor lock.
     */
    public static void landed(class_1309 target, class_1282 source, float healthBefore) {
        if (!(source.method_5526() instanceof class_1665 arrow) || !dragon(arrow)
                || !validTarget(arrow, target) || target.method_6032() + target.method_6067() >= healthBefore) return;
        target.method_37222(new class_1293(class_1294.field_5909, EFFECT_TICKS, SLOW_AMPLIFIER),
                arrow.method_24921());
        // Replaces any earlier lock on this target, restarting the 200-tick window in the target's
        // current dimension.
        LOCKS.put(target.method_5667(), new Lock(target.method_37908().method_27983().method_29177().toString(),
                target.method_5682().method_30002().method_8510() + EFFECT_TICKS));
        suppressFlight(target);
    }

    /**
     * Returns false on the client, without a server, and for players in the states marked by
     * method_7337, method_7325 or the ability flag. Otherwise it needs an unexpired lock for the
     * entity's current dimension.
     */
    public static boolean locked(class_1297 entity) {
        if (entity.method_37908().field_9236 || entity.method_5682() == null) return false;
        if (entity instanceof class_1657 p && (p.method_7337() || p.method_7325() || p.method_31549().field_7478)) return false;
        Lock lock = LOCKS.get(entity.method_5667());
        return lock != null && lock.until > entity.method_5682().method_30002().method_8510()
                && lock.dimension.equals(entity.method_37908().method_27983().method_29177().toString());
    }

    /**
     * Matches the class name along the whole superclass chain, so external types are detected
     * without linking against them.
     */
    private static boolean ancestor(class_1297 e, String name) {
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) if (c.getName().equals(name)) return true;
        return false;
    }

    private static void suppressFlight(class_1309 target) {
        if (!locked(target)) return;
        // Players only get the method_6128 check and the method_23670 call, returning before the
        // other branches.
        if (target instanceof class_1657 p) {
            if (p.method_6128()) p.method_23670();
            return;
        }
        try {
            // The two external flying-mount hierarchies are driven through setter calls made by
            // name.
            if (ancestor(target, "com.leon.saintsdragons.server.entity.base.RideableFlyingDragon")) {
                OriginsCompat.call(target, "setTakeoff", false);
                OriginsCompat.call(target, "setHovering", false);
                OriginsCompat.call(target, "setFlying", false);
                OriginsCompat.call(target, "setLanding", true);
            } else if (ancestor(target, "com.yahoo.chirpycricket.mythicmounts.entity.FlyingMountEntity")) {
                OriginsCompat.call(target, "setFlyingParams", false);
            } else if (target instanceof class_1307 || target instanceof class_1593
                    || target instanceof class_4466) {
                class_243 velocity = target.method_18798();
                // Forces downward motion: a vertical speed of 0.3 becomes -0.12, while -0.5 is
                // kept.
                target.method_18800(velocity.field_1352, Math.min(velocity.field_1351, -0.12D), velocity.field_1350);
            }
        } catch (RuntimeException exception) {
            // Failed setter calls are logged at debug level with the entity type id and are
            // otherwise ignored.
            LoggerFactory.getLogger("Grimwake Hunter")
                    .debug("Native flight suppression unavailable for {}", class_7923.field_41177.method_10221(target.method_5864()), exception);
        }
    }
}
