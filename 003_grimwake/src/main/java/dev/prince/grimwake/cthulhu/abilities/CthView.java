package dev.prince.grimwake.cthulhu.abilities;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

/** Glide state: the players known to be gliding on the server, and the
 *  local player's own glide on the client. */
public final class CthView {
    private CthView() {
    }

    /**
     * Server side: the UUIDs of gliding players. anyGlide must be set whenever this set has
     * entries, or air() never looks inside it.
     */
    public static final Set<UUID> GLIDE = ConcurrentHashMap.newKeySet();
    public static volatile boolean anyGlide;
    /** Whether the local player is gliding on this client. */
    public static volatile boolean glideLocal;
    /**
     * -1 until the local player's entity id is set.
     */
    public static volatile int localId = -1;

    /** True on the client for the local player while it glides. */
    public static boolean airClient(class_1297 entity) {
        return glideLocal && entity.method_37908().field_9236
                && entity.method_5628() == localId;
    }

    /** On the client: the local player while it glides. On the server: any
     *  player in the glide set. */
    public static boolean air(class_1297 entity) {
        // Fast exit when nothing glides on either side.
        if (!glideLocal && !anyGlide) return false;
        if (entity.method_37908().field_9236) {
            return glideLocal && entity.method_5628() == localId;
        }
        // The UUID set is consulted only while anyGlide is set.
        return anyGlide && entity instanceof class_3222 player
                && GLIDE.contains(player.method_5667());
    }
}
