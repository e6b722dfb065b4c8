/*
 * Finds the menu button a player is looking at and stores its choice code for
 * BeelzebubMenuPanels.choose. Anchor, optional eye and button entities within 10 blocks count only
 * when their ro.owner and ro.uigen match the player's ro.id and ro.uigen. The look ray meets a
 * plane PAGE blocks ahead of the eye origin, each button is projected onto it by depth, and the
 * smallest containing button wins.
 */
package dev.prince.grimwake;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2183;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_6335;
import net.minecraft.class_8150;

public final class BeelzebubMenuPick {
    /**
     * Distance in blocks along forward from the eye origin to the plane on which the hit and the
     * buttons are compared.
     */
    public static final double PAGE = 2.24;

    private BeelzebubMenuPick() {
    }

    /**
     * Forward comes from yaw + 90 and -pitch, up is the same with pitch turned 90 degrees further,
     * and left is the negated cross product. At yaw 0 and pitch 0 this gives forward (0, 0, 1), up
     * (0, 1, 0) and left (1, 0, 0).
     */
    static class_243[] basis(float yaw, float pitch) {
        float toRadians = 0.017453292F;
        float yawCos = class_3532.method_15362((yaw + 90f) * toRadians), yawSin = class_3532.method_15374((yaw + 90f) * toRadians);
        float pitchCos = class_3532.method_15362(-pitch * toRadians), pitchSin = class_3532.method_15374(-pitch * toRadians);
        float upCos = class_3532.method_15362((-pitch + 90f) * toRadians), upSin = class_3532.method_15374((-pitch + 90f) * toRadians);
        class_243 forward = new class_243(yawCos * pitchCos, pitchSin, yawSin * pitchCos);
        class_243 up = new class_243(yawCos * upCos, upSin, yawSin * upCos);
        return new class_243[] { forward.method_1036(up).method_1021(-1), up, forward };
    }

    private static int score(class_269 scoreboard, String holder, String name) {
        class_266 objective = scoreboard.method_1165(name);
        return objective != null && scoreboard.method_1183(holder, objective)
                ? scoreboard.method_1180(holder, objective).method_1126() : 0;
    }

    private static void set(class_269 scoreboard, String holder, String name, int value) {
        class_266 objective = scoreboard.method_1165(name);
        if (objective != null) scoreboard.method_1180(holder, objective).method_1128(value);
    }

    private static boolean mine(class_269 scoreboard, class_1297 entity, int owner, int generation) {
        return score(scoreboard, entity.method_5820(), "ro.owner") == owner
                && score(scoreboard, entity.method_5820(), "ro.uigen") == generation;
    }

    /**
     * Returns 1 only after storing a hit. A non-player source, an ro.id of 0 or less, no anchor, a
     * look away from the page, or no hit each return 0.
     */
    public static int pick(class_2168 source) {
        class_3222 player = source.method_44023();
        if (player == null) return 0;
        class_269 scoreboard = player.method_7327();
        String who = player.method_5820();
        int owner = score(scoreboard, who, "ro.id"), generation = score(scoreboard, who, "ro.uigen");
        if (owner <= 0) return 0;
        class_3218 world = player.method_51469();
        class_238 area = player.method_5829().method_1014(10.0);
        class_6335 anchor = null, eyes = null;
        for (class_6335 candidate : world.method_8390(class_6335.class, area,
                entity -> entity.method_5752().contains("ro.anchor") && mine(scoreboard, entity, owner, generation))) anchor = candidate;
        if (anchor == null) return 0;
        for (class_6335 candidate : world.method_8390(class_6335.class, area,
                entity -> entity.method_5752().contains("ro.eye") && mine(scoreboard, entity, owner, generation))) eyes = candidate;
        class_243[] axes = basis(anchor.method_36454(), anchor.method_36455());
        class_243 left = axes[0], up = axes[1], forward = axes[2];
        // Without an eye marker, the origin is the anchor position shifted by the player's eye
        // position minus the player's own position.
        class_243 eyeOrigin = eyes != null ? eyes.method_19538() : anchor.method_19538().method_1019(player.method_33571()
                .method_1020(player.method_19538()));
        class_243 eyePos = player.method_33571(), lookDir = player.method_5828(1.0F);
        // Below 0.001 the ray runs nearly parallel to the page or away from it, and the
        // intersection would divide by a value near zero.
        double facing = lookDir.method_1026(forward);
        if (facing < 0.001) return 0;
        // Where the look ray meets the page plane, relative to the eye origin.
        class_243 onPage = eyePos.method_1019(lookDir.method_1021(eyeOrigin.method_1019(forward.method_1021(PAGE)).method_1020(eyePos).method_1026(forward)
                / facing)).method_1020(eyeOrigin);
        double hx = onPage.method_1026(left), hy = onPage.method_1026(up);
        class_8150 best = null;
        double bestArea = Double.MAX_VALUE;
        for (class_8150 button : world.method_8390(class_8150.class, area,
                entity -> entity.method_5752().contains("ro.button") && mine(scoreboard, entity, owner, generation))) {
            class_2487 nbt = button.method_5647(new class_2487());
            // A bz.size:W:H tag replaces only the hit box size, while height still centres the
            // button. For example, bz.size:0.5:0.25 gives a 0.5 by 0.25 box; a malformed tag is
            // ignored.
            double width = nbt.method_10583("width"), height = nbt.method_10583("height"),
                    boundWidth = width, boundHeight = height;
            for (String tag : button.method_5752()) {
                if (!tag.startsWith("bz.size:")) continue;
                String[] part = tag.split(":");
                try {
                    boundWidth = Double.parseDouble(part[1]);
                    boundHeight = Double.parseDouble(part[2]);
                } catch (RuntimeException ignored) {
                }
            }
            class_243 rel = button.method_19538().method_1031(0.0, height / 2, 0.0).method_1020(eyeOrigin);
            double depth = rel.method_1026(forward);
            // Buttons nearer than 0.3 along forward are skipped, which caps the scale at PAGE /
            // 0.3, about 7.5.
            if (depth < 0.3) continue;
            // Scale the button onto the page plane by its depth.
            double scale = PAGE / depth;
            // At depth 4.48 the scale is 0.5, so a button 1 block left sits at 0.5 on the page,
            // and a 0.4-wide box gets rw 0.1.
            double dx = hx - rel.method_1026(left) * scale, dy = hy - rel.method_1026(up) * scale;
            double rw = boundWidth / 2 * scale, rh = boundHeight / 2 * scale;
            // The smallest projected box containing the hit wins, so a small button inside a
            // larger one takes precedence.
            if (Math.abs(dx) <= rw && Math.abs(dy) <= rh && rw * rh < bestArea) {
                bestArea = rw * rh;
                best = button;
            }
        }
        if (best == null) return 0;
        set(scoreboard, "#choice", "ro.tmp", score(scoreboard, best.method_5820(), "ro.choice"));
        return 1;
    }
}
