package dev.prince.grimwake.client;

import dev.prince.grimwake.CombatArts;
import dev.prince.grimwake.OriginsCompat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side ability keys.
 *
 * <ul>
 *   <li>Our own primary/secondary/ternary keys drive the matching Origins active-power keybinds
 *       ({@code key.origins.*_active}) by holding them down for the tick.</li>
 *   <li>When no Origins key is found and Origins compat is off, the primary and secondary keys send
 *       a standalone client-to-server input packet instead.</li>
 * </ul>
 */
public final class AbilityKeys {

    private AbilityKeys() {
    }

    /** Ability-slot indices. */
    public static final int PRIMARY = 0, SECONDARY = 1, TERNARY = 2;

    /** Origins' keybind id for each ability slot. */
    private static final String[] ORIGINS = {"key.origins.primary_active", "key.origins.secondary_active", "key.origins.ternary_active"};

    /** Our keybinds -- {@link #PRIMARY}, {@link #SECONDARY} and {@link #TERNARY}. */
    public static final class_304[] KEYS = new class_304[3];

    /** Resolved Origins keybind, or {@code null} until it has been found. */
    private static final class_304[] TARGET = new class_304[3];

    /** True on the ticks we hold the target key down, so we can drop it exactly again. */
    private static final boolean[] FORCED = new boolean[3];
    /**
     * Tick at which the next scan for a slot's Origins key may run. It starts at 0, so the first
     * lookup can happen on the first tick.
     */
    private static final int[] NEXT_SCAN = new int[3];

    private static final class_2960 FIRST = new class_2960("grimwake_reborn", "ability_keys_first");
    private static final class_2960 LAST = new class_2960("grimwake_reborn", "ability_keys_last");

    private static int ticks;
    private static int forcedTicks, standaloneSends;
    private static boolean started;

    // ---- self-test hooks

    /** The translation key of our registered keybind for a slot, or empty. */
    public static String keyForTests(int slot) {
        return slot >= 0 && slot < KEYS.length && KEYS[slot] != null ? KEYS[slot].method_1431() : "";
    }

    /** The Origins keybind id we target for a slot, or empty if none is found. */
    public static String targetForTests(int slot) {
        class_310 mc = class_310.method_1551();
        class_304 binding = slot >= 0 && slot < KEYS.length
                ? TARGET[slot] != null ? TARGET[slot] : scan(mc, slot)
                : null;
        return binding == null ? "" : binding.method_1431();
    }

    /**
     * Register the keybinds and the tick handlers. Idempotent.
     */
    public static void init() {
        if (started) {
            return;
        }
        started = true;

        KEYS[PRIMARY] = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.primary",
                class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, "category.grimwake_reborn"));
        KEYS[SECONDARY] = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.secondary",
                class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, "category.grimwake_reborn"));
        KEYS[TERNARY] = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.grimwake_reborn.ternary",
                class_3675.class_307.field_1668, -1, "category.grimwake_reborn"));

        // FIRST runs before default-phase start handlers and LAST after default-phase end
        // handlers. Other handlers therefore see the forced Origins key for the whole tick, and it
        // is dropped only after they have run.
        ClientTickEvents.START_CLIENT_TICK.addPhaseOrdering(FIRST, Event.DEFAULT_PHASE);
        ClientTickEvents.START_CLIENT_TICK.register(FIRST, AbilityKeys::first);
        ClientTickEvents.END_CLIENT_TICK.addPhaseOrdering(Event.DEFAULT_PHASE, LAST);
        ClientTickEvents.END_CLIENT_TICK.register(LAST, AbilityKeys::last);
    }

    /** The Origins keybind mirrored to a slot; rescans at most every 100 ticks while unknown. */
    private static class_304 target(class_310 mc, int slot) {
        class_304 known = TARGET[slot];
        if (known != null) {
            return known;
        }
        // Without field_1690 the scan is skipped and NEXT_SCAN is left alone, so the scan is
        // retried on the very next tick.
        if (mc.field_1690 == null || ticks < NEXT_SCAN[slot]) {
            return null;
        }
        // A failed scan at tick 40 blocks the next one until tick 140. A found binding stays in
        // TARGET for good; nothing clears it.
        NEXT_SCAN[slot] = ticks + 100;
        return scan(mc, slot);
    }

    private static class_304 scan(class_310 mc, int slot) {
        if (mc.field_1690 == null) {
            return null;
        }
        for (class_304 binding : mc.field_1690.field_1839) {
            // Our own binding is excluded so it can never become its own target.
            if (binding != KEYS[slot] && ORIGINS[slot].equals(binding.method_1431())) {
                TARGET[slot] = binding;
                return binding;
            }
        }
        return null;
    }

    /**
     * Release an Origins key we forced down, if any.
     */
    private static void release(int slot) {
        if (FORCED[slot]) {
            FORCED[slot] = false;
            class_304 t = TARGET[slot];
            if (t != null) {
                t.method_23481(false);
            }
        }
    }

    private static void first(class_310 mc) {
        ticks++;
        for (int i = 0; i < KEYS.length; i++) {
            // Releasing here as well stops a key forced on a tick whose end handler never ran from
            // staying held.
            release(i);

            class_304 mine = KEYS[i];
            // Nothing is forced without field_1724, or while field_1755 is set.
            if (mine == null || mc.field_1724 == null || mc.field_1755 != null || !mine.method_1434()) {
                continue;
            }
            class_304 origins = target(mc, i);
            // If the Origins key is already down, FORCED stays false, so a key held by other means
            // is never released by us.
            if (origins == null || origins.method_1434()) {
                continue;
            }

            // Hold the Origins key down from the start of the tick; it is released again at the end.
            origins.method_23481(true);
            FORCED[i] = true;
            forcedTicks++;
        }
    }

    /**
     * Release the forced Origins keys, consume our own queued clicks and, for the primary and
     * secondary slots without an Origins key, send the standalone input packet.
     */
    private static void last(class_310 mc) {
        for (int i = 0; i < KEYS.length; i++) {
            release(i);

            class_304 mine = KEYS[i];
            if (mine == null) {
                continue;
            }

            // The first call decides whether there was a click, and the loop drains any further
            // queued clicks.
            boolean pressed = mine.method_1436();
            while (mine.method_1436()) {
                // Consume our own queued keybind clicks so they are not replayed later.
            }
            // The ternary slot never sends the standalone packet, so the slot byte is only ever 0
            // or 1.
            if (!pressed || i >= TERNARY) {
                continue;
            }
            // The packet is sent only while no Origins key has been resolved for the slot and
            // Origins compat is off.
            if (TARGET[i] == null && !OriginsCompat.enabled()) {
                art(mc, i);
            }
        }
    }

    private static void art(class_310 mc, int slot) {
        if (mc.field_1724 != null && mc.field_1755 == null
                && ClientPlayNetworking.canSend(CombatArts.INPUT)) {
            class_2540 buf = PacketByteBufs.create();
            // The slot index goes out as a single byte.
            buf.writeByte(slot);
            ClientPlayNetworking.send(CombatArts.INPUT, buf);
            standaloneSends++;
        }
    }

    /** Simulate a real keybind press/release for self-testing without depending on keyboard focus. */
    public static String simulateForTests(int slot) {
        class_310 mc = class_310.method_1551();
        class_304 mine = KEYS[slot];
        // Calls scan directly, so the 100-tick rescan limit does not apply here.
        class_304 origins = TARGET[slot] != null ? TARGET[slot] : scan(mc, slot);
        if (mine == null || origins == null) {
            return "no Origins key for slot " + slot;
        }

        // Press our key, run the real start/end tick path, then restore both keys' previous states.
        boolean wasMine = mine.method_1434();
        boolean wasOrigins = origins.method_1434();
        mine.method_23481(true);
        // This advances ticks and the counters, and handles every slot, not just this one.
        first(mc);
        // Sampled between the start and end handlers, which is the window in which the Origins key
        // is held.
        boolean seen = origins.method_1434();
        last(mc);
        boolean after = origins.method_1434();
        mine.method_23481(wasMine);
        origins.method_23481(wasOrigins);
        return "driven=" + origins.method_1431() + " seen=" + seen + " after=" + after;
    }

    public static int forcedTicksForTests() {
        return forcedTicks;
    }

    public static int standaloneSendsForTests() {
        return standaloneSends;
    }
}
