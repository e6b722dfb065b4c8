package dev.prince.grimwake;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Per-player tables of who holds a disabled origin, rebuilt every tick, so most power checks can
 * skip the full Apoli lookup. Failed rebuilds keep the side armed, which forces full checks.
 */
public final class PowerGate {
    /** Bit of the server projection in {@link #armed}. */
    static final int SERVER = 1;
    /** Bit of the client projection in {@link #armed}. */
    static final int CLIENT = 2;

    private PowerGate() {}

    /** One armed bit per side; zero means no side can currently suspend an effect. */
    private static volatile int armed = SERVER;

    /** Whether this JVM also drives the client projection in addition to the server one. */
    private static boolean clientActive;
    /**
     * Tables are swapped whole and never changed after publishing, so a reader on another thread
     * always sees one complete table through the volatile field.
     */
    private static volatile Map<UUID, Boolean> serverHolds = Map.of();
    private static volatile Map<UUID, Boolean> clientHolds = Map.of();

    /** True when neither side's table can contain a suspended player. */
    public static boolean idle() {
        return armed == 0;
    }

    /** The bits of the sides that are still armed. */
    public static int armedBits() {
        return armed;
    }

    private static synchronized void set(int side, boolean on) {
        // Read-modify-write under the class lock keeps a server tick and a client tick from losing
        // each other's bit; with armed at 3, clearing SERVER leaves 2.
        armed = on ? (armed | side) : (armed & ~side);
    }

    /**
     * Arms every projection this process drives; the ticking side disarms again once it has
     * rebuilt a table that proves nobody is suspended.
     */
    public static void invalidate() {
        set(clientActive ? (SERVER | CLIENT) : SERVER, true);
    }

    /** Arms the client side and makes later invalidations arm both sides. */
    public static synchronized void clientStarted() {
        clientActive = true;
        armed |= CLIENT;
    }

    /**
     * True only when this side's table records the player as holding no disabled origin; any
     * other result means the caller must take the complete Apoli path.
     */
    static boolean free(class_1309 player) {
        Boolean holds = (player.method_37908().field_9236 ? clientHolds : serverHolds).get(player.method_5667());
        // A player with no entry, such as one absent at the last rebuild, is not free and takes
        // the full path.
        return holds != null && !holds.booleanValue();
    }

    /** Rebuilds the server table. Any failure arms the side instead of guessing. */
    static void tickServer(MinecraftServer server) {
        try {
            // With Origins off or no capacity at zero, nobody can be suspended, so the side
            // disarms with an empty table.
            if (!OriginsCompat.enabled() || !CharacterStore.get(server).caps.containsValue(0)) {
                serverHolds = Map.of();
                set(SERVER, false);
                return;
            }
            HashMap<UUID, Boolean> next = new HashMap<>();
            boolean any = false;
            for (class_3222 player : server.method_3760().method_14571()) {
                boolean holds;
                try {
                    holds = PowerSuspension.holdsDisabled(player);
                } catch (RuntimeException | LinkageError e) {
                    // A player whose check throws counts as holding, which keeps the side armed.
                    holds = true;
                }
                next.put(player.method_5667(), holds);
                any |= holds;
            }
            serverHolds = next;
            set(SERVER, any);
        } catch (RuntimeException | LinkageError e) {
            // An empty table makes free false for everyone, so every check goes the full way while
            // the side stays armed.
            serverHolds = Map.of();
            set(SERVER, true);
        }
    }

    /**
     * Rebuilds the client table. A player whose state cannot be read is counted as holding a
     * disabled origin and loses the fast path.
     */
    public static void tickClient(Collection<? extends class_1309> players) {
        // A null collection means there are no client players to track, so the client side
        // disarms.
        if (players == null) {
            clientHolds = Map.of();
            set(CLIENT, false);
            return;
        }
        try {
            HashMap<UUID, Boolean> next = new HashMap<>();
            boolean any = false;
            for (class_1309 player : players) {
                boolean holds;
                try {
                    holds = PowerSuspension.holdsDisabled(player);
                } catch (RuntimeException | LinkageError e) {
                    holds = true;
                }
                next.put(player.method_5667(), holds);
                any |= holds;
            }
            clientHolds = next;
            set(CLIENT, any);
        } catch (RuntimeException | LinkageError e) {
            clientHolds = Map.of();
            set(CLIENT, true);
        }
    }

    /** Test hook; clears both tables and arms the driven sides. */
    public static void resetForTests() {
        serverHolds = Map.of();
        clientHolds = Map.of();
        // Written directly without the lock.
        armed = clientActive ? (SERVER | CLIENT) : SERVER;
    }
}
