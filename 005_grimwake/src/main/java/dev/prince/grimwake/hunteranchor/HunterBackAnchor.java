/*
 * Moves a command source to the player's own back anchor, a tagged nearby entity whose ht.owner
 * score equals the player's ht.id score, and copies its position and rotation; in every other case
 * the source comes back unchanged.
 */
package dev.prince.grimwake.hunteranchor;

import net.minecraft.class_2168;
import net.minecraft.class_241;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_3222;
import net.minecraft.class_6335;

public final class HunterBackAnchor {
    private HunterBackAnchor() {
    }

    public static class_2168 place(class_2168 source) {
        try {
            class_3222 player = source.method_44023();
            // A source with no player, or a player tagged ht.rerendering, is left as it is.
            if (player == null || player.method_5752().contains("ht.rerendering")) {
                return source;
            }
            class_269 sb = player.method_7327();
            String who = player.method_5820();
            // Leave the source unchanged while ht.ui is 1.
            if (score(sb, who, "ht.ui") == 1) {
                return source;
            }
            int id = score(sb, who, "ht.id");
            // MIN_VALUE means there is no ht.id score, so there is no owner to match.
            if (id == Integer.MIN_VALUE) {
                return source;
            }
            class_6335 back = null;
            // Candidates lie within the player's box grown 16 blocks each way; if several match,
            // the last one returned wins.
            for (class_6335 anchor : player.method_51469().method_8390(class_6335.class,
                    player.method_5829().method_1014(16.0),
                    candidate -> candidate.method_5752().contains("ht.back") && score(sb, candidate.method_5820(), "ht.owner") == id)) {
                back = anchor;
            }
            if (back == null) {
                return source;
            }
            return source.method_9208(back.method_19538()).method_9216(new class_241(back.method_36455(), back.method_36454()));
        } catch (RuntimeException e) {
            return source;
        }
    }

    /**
     * MIN_VALUE stands for a missing objective or a missing entry.
     */
    private static int score(class_269 sb, String holder, String name) {
        class_266 objective = sb.method_1165(name);
        return objective != null && sb.method_1183(holder, objective)
                ? sb.method_1180(holder, objective).method_1126()
                : Integer.MIN_VALUE;
    }
}
