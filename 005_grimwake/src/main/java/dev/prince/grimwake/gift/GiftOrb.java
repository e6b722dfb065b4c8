package dev.prince.grimwake.gift;

import dev.prince.grimwake.gift.mixin.ItemMaxCountAccess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * A playtime gift for one player, by name: one Origin Orb per hour of play, counted in server ticks
 * while the player is online. The player can turn it off and on with /gift.
 */
public final class GiftOrb implements ModInitializer {
    public static final String NAME = "OrbKeeper_77";

    /** The Origin Orb item id. */
    static final class_2960 ORB = new class_2960("grimwake_reborn", "origin_orb");

    /**
     * Max stack size forced onto the orb item.
     */
    public static final int STACK = 16;

    /** Ticks per orb. */
    public static final int HOUR = 20 * 60 * 60;

    /** Ticks between play-time samples. */
    public static final int STEP = 20;

    /** Per player: whether the gift is off, and the ticks of counted play. Saved in the overworld's
     * persistent state. */
    public static final class Store extends class_18 {
        /**
         * A player is off only while present here. Absence means the gift is on, so it starts on.
         */
        final Set<UUID> off = new HashSet<>();
        final Map<UUID, Integer> played = new HashMap<>();

        static Store get(MinecraftServer server) {
            // The store is kept on the overworld under "grimwake_gift", so one record serves every
            // dimension.
            return server.method_30002().method_17983()
                .method_17924(Store::read, Store::new, "grimwake_gift");
        }

        static Store read(class_2487 n) {
            Store s = new Store();
            // Type 8 reads a list of string tags. Entries that aren't UUIDs are dropped instead of
            // failing the load.
            for (class_2520 e : n.method_10554("off", 8)) {
                try {
                    s.off.add(UUID.fromString(e.method_10714()));
                } catch (IllegalArgumentException ignored) {
                }
            }
            class_2487 p = n.method_10562("played");
            for (String k : p.method_10541()) {
                try {
                    // Keys that aren't UUIDs are skipped, and their ticks are lost at the next
                    // save.
                    s.played.put(UUID.fromString(k), p.method_10550(k));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return s;
        }

        @Override
        public class_2487 method_75(class_2487 n) {
            class_2499 l = new class_2499();
            for (UUID id : off) {
                l.add(class_2519.method_23256(id.toString()));
            }
            n.method_10566("off", l);

            class_2487 p = new class_2487();
            played.forEach((entryId, ticks) -> p.method_10569(entryId.toString(), ticks));
            n.method_10566("played", p);
            return n;
        }
    }

    /** Sets the orb item's max stack size to {@link #STACK}, if the orb is registered. */
    public static void stackable() {
        class_1792 orb = class_7923.field_41178.method_10223(ORB);
        // An unknown id resolves to the registry's default item rather than null, so both are
        // checked.
        if (orb == null || orb == class_1802.field_8162) {
            return;
        }
        if (orb.method_7882() != STACK) {
            ((ItemMaxCountAccess) orb).grimwake$setMaxCount(STACK);
        }
    }

    /** Gives one orb: into a free slot, or dropped at the player's feet. False when the orb item isn't
     * registered. */
    public static boolean give(class_3222 p) {
        class_1792 orb = class_7923.field_41178.method_10223(ORB);
        if (orb == null || orb == class_1802.field_8162) {
            // No orb item registered: give nothing.
            return false;
        }
        class_1799 stack = new class_1799(orb, 1);
        // If the inventory takes only part of the stack, or none, whatever remains is dropped at
        // the player's feet.
        if (!p.method_31548().method_7394(stack) && !stack.method_7960()) {
            p.method_7328(stack, false);
        }
        return true;
    }

    public static boolean enabled(MinecraftServer server, UUID id) {
        return !Store.get(server).off.contains(id);
    }

    /** Counts {@code ticks} of play; returns true when this crossed an hour and gave an orb. */
    public static boolean progress(class_3222 p, int ticks) {
        Store st = Store.get(p.method_5682());
        int t = st.played.getOrDefault(p.method_5667(), 0) + ticks;
        boolean gave = false;
        // At most one hour is taken per call. With STEP-sized calls the counter stays below HOUR
        // afterwards.
        if (t >= HOUR) {
            t -= HOUR;
            gave = give(p);
            if (gave) {
                p.method_7353(class_2561.method_43470(
                    "A gift: 1 Origin Orb, for another hour in the game. (/gift off to stop these)")
                    .method_27692(class_124.field_1065), false);
            }
        }
        st.played.put(p.method_5667(), t);
        // Marking the store dirty makes the new count persist.
        st.method_80();
        return gave;
    }

    /** Minutes of play until the next orb, rounded up. */
    static int minutesLeft(MinecraftServer server, UUID id) {
        // Clamping at HOUR keeps the result from going negative. With 1200 ticks a minute, +1199
        // rounds up: 0 played gives 60, and 71,999 gives 1.
        int played = Math.min(HOUR, Store.get(server).played.getOrDefault(id, 0));
        return (HOUR - played + 1199) / 1200;
    }

    @Override
    public void onInitialize() {
        // The stack size is applied at init and again at every server start.
        stackable();
        ServerLifecycleEvents.SERVER_STARTING.register(server -> stackable());

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Play is sampled every STEP ticks, and each sample credits STEP ticks. Counted time
            // therefore tracks online time in one-second steps.
            if (server.method_3780() % STEP != 0) {
                return;
            }
            for (class_3222 p : server.method_3760().method_14571()) {
                // Only the named player, with the gift on, accumulates. Other players' counters
                // never move.
                if (!nameOk(p.method_7334().getName()) || !enabled(server, p.method_5667())) {
                    continue;
                }
                progress(p, STEP);
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
            dispatcher.register(class_2170.method_9247("gift")
                .requires(GiftOrb::allowed)
                .executes(ctx -> {
                    class_3222 p = ctx.getSource().method_9207();
                    boolean on = enabled(p.method_5682(), p.method_5667());
                    int m = minutesLeft(p.method_5682(), p.method_5667());
                    ctx.getSource().method_9226(() -> class_2561.method_43470(
                            "Gift orbs: " + (on ? "on, the next one in about " + m + " minutes in the game" : "off")
                            + ". /gift on | off"),
                        false);
                    return 1;
                })
                .then(class_2170.method_9247("on").executes(ctx -> {
                    class_3222 p = ctx.getSource().method_9207();
                    Store st = Store.get(p.method_5682());
                    // remove() is true only if the player was off, so the store is dirtied only on
                    // a real change.
                    if (st.off.remove(p.method_5667())) {
                        st.method_80();
                    }
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Gift orbs: on."), false);
                    return 1;
                }))
                .then(class_2170.method_9247("off").executes(ctx -> {
                    class_3222 p = ctx.getSource().method_9207();
                    Store st = Store.get(p.method_5682());
                    // add() is true only if the player was on, so repeating /gift off writes
                    // nothing.
                    if (st.off.add(p.method_5667())) {
                        st.method_80();
                    }
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Gift orbs: off."), false);
                    return 1;
                }))));
    }

    /** Whether the name is the gifted player's, ignoring case. */
    public static boolean nameOk(String name) {
        return name != null && NAME.equalsIgnoreCase(name);
    }

    /** Only the named player, as a player, may use /gift. */
    static boolean allowed(class_2168 source) {
        return source.method_9228() instanceof class_3222 p
            && nameOk(p.method_7334().getName());
    }
}
