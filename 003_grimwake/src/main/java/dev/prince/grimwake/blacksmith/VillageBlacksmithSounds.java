/*
 * Plays a short sound to one player for a menu or forge event, taking the sound, pitch and volume
 * from the Cue. A per-player cooldown of 4 server ticks, kept in AFTER by UUID, drops cues that
 * come too soon.
 */
package dev.prince.grimwake.blacksmith;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class VillageBlacksmithSounds {
    private static final Map<UUID, Long> AFTER = new HashMap<>();
    public enum Cue { OPEN, SELECT, FORGE, BUILD, RECALL, STORE, RESTORE, SAVED, DENIED }

    public static void play(class_3222 player, Cue cue) {
        if (player == null || player.method_5682() == null) return;
        long now = player.method_5682().method_3780();
        if (now < AFTER.getOrDefault(player.method_5667(), 0L)) return;
        // Once more than 256 players have entries, the whole map is cleared, which resets every
        // cooldown.
        if (AFTER.size() > 256) AFTER.clear();
        AFTER.put(player.method_5667(), now + 4L);
        class_3414 sound = switch (cue) {
            case OPEN, RECALL -> class_3417.field_24063;
            case FORGE, BUILD -> class_3417.field_14559;
            case STORE -> class_3417.field_24065;
            case RESTORE -> class_3417.field_21077;
            case SAVED -> class_3417.field_22463;
            case DENIED -> class_3417.field_14833;
            default -> class_3417.field_24062;
        };
        // DENIED is also played at half the usual volume, 0.16 against 0.32.
        float pitch = switch (cue) { case FORGE, BUILD -> 0.86f; case OPEN, RESTORE -> 1.15f; case DENIED -> 0.65f; default -> 1.32f; };
        player.method_17356(sound, class_3419.field_15248,
                cue == Cue.DENIED ? 0.16f : 0.32f, pitch);
    }

    private VillageBlacksmithSounds() {}
}
