package dev.prince.grimwake.cthulhu;

import java.util.function.BooleanSupplier;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

/**
 * Wall climbing. On the server it follows the pact state and the player's
 * stored climb flag; on the client it asks {@link #client} for the local player.
 */
public final class CthulhuClimb {
    private CthulhuClimb() {}

    /** Client-side climb check for the local player; false unless a client installs one. */
    public static volatile BooleanSupplier client = () -> false;

    public static boolean on(class_1657 p) {
        // On the client only the local player is answered through client. Every other player reads
        // false.
        if (p.method_37908().field_9236)
            return p.method_5628() == DomainView.localId && client.getAsBoolean();
        // On the server both the active pact and the stored climb flag are required.
        return p instanceof class_3222 sp
                && CthulhuOrigin.active(sp) && CthulhuStore.get(sp.method_5682()).p(sp).climb;
    }
}
