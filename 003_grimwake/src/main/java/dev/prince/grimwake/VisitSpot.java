package dev.prince.grimwake;

import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_4050;

/**
 * Finds a clear spot where a body can stand near a centre point, preferring the facing side. When
 * nowhere qualifies the answer is null.
 */
public final class VisitSpot {
    private VisitSpot() {}

    /** Tried shortest first, so a body lands as close to the centre as it can. */
    private static final double[] RADII = { 1.2, 2.0, 2.8 };
    /**
     * Sixteen directions, 22.5 degrees apart.
     */
    private static final int ANGLES = 16;
    /** Foot heights tried relative to the centre: level, one up, one down, two up, two down, three down. */
    private static final int[] DY = { 0, 1, -1, 2, -2, -3 };

    /** Accepted distance from the centre to the candidate block's centre. */
    public static final double MIN_DISTANCE = 0.9;
    /**
     * A block centre lies at most about 0.71 from the sampled point, so with radii up to 2.8 no
     * candidate exceeds about 3.51. Only the lower bound filters unless larger radii are added.
     */
    public static final double MAX_DISTANCE = 3.6;

    /**
     * The first clear standing spot on the facing side, or null when there is none.
     */
    public static class_243 find(class_3218 world, class_1297 who, class_243 centre, float facingYaw) {
        double yaw = Math.toRadians(facingYaw);
        // When the centre is in water, water at the standing spot is allowed.
        boolean wet = world.method_8316(class_2338.method_49637(centre.field_1352, centre.field_1351 + 0.2,
                centre.field_1350)).method_15767(class_3486.field_15517);

        for (double r : RADII) {
            for (int i = 0; i < ANGLES; i++) {
                // Straight on first, then alternating to either side.
                int step = (i + 1) / 2;
                // Worked: i = 0, 1, 2, 3 turns by 0, -22.5, +22.5 and -45 degrees; i = 15 reaches
                // -180, straight behind.
                double turn = (i % 2 == 0 ? step : -step) * (Math.PI * 2.0 / ANGLES);
                double a = yaw + turn;
                // With yaw 0 the first candidate sits r blocks toward +z.
                double x = centre.field_1352 - Math.sin(a) * r;
                double z = centre.field_1350 + Math.cos(a) * r;

                // Distance is measured from the centre of the candidate block.
                int bx = (int) Math.floor(x);
                int bz = (int) Math.floor(z);
                double dist = Math.hypot(bx + 0.5 - centre.field_1352, bz + 0.5 - centre.field_1350);
                // At radius 1.2 a block centre can fall as close as about 0.49, which this skips.
                if (dist < MIN_DISTANCE || dist > MAX_DISTANCE) continue;

                // The small lift keeps a centre a hair below a whole y, say 64.9995, on block 65.
                int cy = (int) Math.floor(centre.field_1351 + 0.001);
                // The first height that works wins, so level ground beats a step up or down.
                for (int dy : DY) {
                    class_243 feet = standing(world, who, bx, cy + dy, bz, wet);
                    if (feet != null) return feet;
                }
            }
        }
        return null;
    }

    /** Where a body's feet would stand in this block, or null when it cannot stand here. */
    public static class_243 standing(class_3218 world, class_1297 who, int bx, int y, int bz, boolean allowWater) {
        class_2338 feet = new class_2338(bx, y, bz);
        class_2338 head = feet.method_10084();
        class_2338 floor = feet.method_10074();

        // Inside the build height, and above the bottom of the world so there is a floor to read.
        if (world.method_31606(feet) || world.method_31606(head) || y <= world.method_31607()) return null;

        class_2680 at = world.method_8320(feet);
        class_2680 above = world.method_8320(head);
        class_2680 below = world.method_8320(floor);

        if (hazard(at) || hazard(above) || hazard(below)) return null;
        // Feet and head blocks must both have empty collision shapes.
        if (!at.method_26220(world, feet).method_1110() || !above.method_26220(world, head).method_1110()) return null;

        if (!fluidOk(at, allowWater) || !fluidOk(above, allowWater)) return null;

        // The floor must have a solid full top face.
        class_265 support = below.method_26220(world, floor);
        if (support.method_1110() || !below.method_26206(world, floor, class_2350.field_11036)) return null;

        // Worked: a floor block at y 63 with a top at 1.0 gives 64, exactly the feet y. The check
        // passes tops from 0.9 to 1.6 above the floor block.
        double floorY = floor.method_10264() + support.method_1105(class_2350.class_2351.field_11052);
        if (floorY > y + 0.6 || floorY < y - 0.1) return null;

        // The body's own box, stood at the floor top, must be free and inside the world border.
        double px = bx + 0.5;
        double pz = bz + 0.5;
        class_238 box = who.method_18377(class_4050.field_18076).method_30231(px, floorY, pz);
        if (!world.method_8587(who, box) || !world.method_8621().method_11966(box)) return null;

        // Nor may lava or a fire-tagged block lie beside the feet.
        for (class_2350 d : class_2350.class_2353.field_11062) {
            class_2680 side = world.method_8320(feet.method_10093(d));
            if (!side.method_26227().method_15767(class_3486.field_15518) && !side.method_26164(class_3481.field_21952)) continue;
            return null;
        }
        return new class_243(px, floorY, pz);
    }

    private static boolean fluidOk(class_2680 state, boolean allowWater) {
        class_3610 fluid = state.method_26227();
        // No fluid passes. Water passes only when allowed, and any other fluid is refused.
        if (fluid.method_15769()) return true;
        return allowWater && fluid.method_15767(class_3486.field_15517);
    }

    /** Whether a block state is lava, tagged as dangerous, or one of the blocks that hurt or trap a body. */
    public static boolean hazard(class_2680 state) {
        if (state.method_26227().method_15767(class_3486.field_15518)
                || state.method_26227().method_15772() == class_3612.field_15908
                || state.method_26227().method_15772() == class_3612.field_15907) return true;
        if (state.method_26164(class_3481.field_21952) || state.method_26164(class_3481.field_23799)) return true;
        class_2248 b = state.method_26204();
        return b == class_2246.field_10029 || b == class_2246.field_10092 || b == class_2246.field_16999
                || b == class_2246.field_27879 || b == class_2246.field_10606 || b == class_2246.field_10343
                || b == class_2246.field_10316 || b == class_2246.field_10027 || b == class_2246.field_10613
                || b == class_2246.field_28048;
    }
}
