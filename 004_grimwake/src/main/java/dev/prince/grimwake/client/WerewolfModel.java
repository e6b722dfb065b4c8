/*
 * Builds a 64x64-textured humanoid werewolf part tree and adds tail motion on top of the base
 * humanoid pose. texturedModelData() defines the parts; the constructor then finds "tail" as a
 * child of the part in field_3391, so that must be the one built as "body". Each leg is an empty
 * pivot carrying a bent thigh-shin-foot chain, so rotating the pivot moves the whole leg.
 * method_17087 runs the base pose first and then overwrites the tail's two angles each frame.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.WerewolfForm;

import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_5601;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_572;
import net.minecraft.class_630;

/**
 * Humanoid werewolf model with a snout, ears, a tail on the body and jointed legs.
 */
public final class WerewolfModel extends class_572<WerewolfForm> {
    /**
     * The renderer bakes this key into the root passed to the constructor.
     */
    public static final class_5601 LAYER = new class_5601(new class_2960("grimwake_reborn", "werewolf"), "main");

    private final class_630 tail;

    public WerewolfModel(final class_630 root) {
        super(root);
        // The name must match the "tail" child added in texturedModelData.
        tail = field_3391.method_32086("tail");
    }

    public static class_5607 texturedModelData() {
        final class_5609 mesh = new class_5609();
        final class_5610 r = mesh.method_32111();

        r.method_32117("head",
                class_5606.method_32108()
                        .method_32101(20, 0).method_32097(-4, -8, -4, 8, 8, 8)                  // head
                        .method_32101(42, 35).method_32097(-2, -4, -8, 4, 4, 4)                 // snout
                        .method_32101(38, 46).method_32097(-1, -4.5F, -8.2F, 2, 1, 1)           // nose
                        .method_32101(32, 46).method_32097(-4, -11, -1, 2, 3, 1)                // ears
                        .method_32096().method_32101(32, 46).method_32097(2, -11, -1, 2, 3, 1),
                class_5603.field_27701);
        // "hat" has no cubes, so nothing draws there.
        r.method_32117("hat", class_5606.method_32108(), class_5603.field_27701);

        final class_5610 body = r.method_32117("body", class_5606.method_32108()
                .method_32101(0, 19).method_32097(-4, 0, -2, 8, 12, 4)
                .method_32101(0, 35).method_32097(-4.5F, -0.5F, -3, 9, 5, 6),
                class_5603.field_27701);

        // Pivots at (0, 10.5, 2) on the body, tilted 0.65 rad. That matches the rest pitch
        // method_17087 writes each frame.
        body.method_32117("tail", class_5606.method_32108().method_32101(24, 19).method_32097(-1.5F, 0, -1.5F, 3, 9, 3),
                class_5603.method_32091(0, 10.5F, 2, 0.65F, 0, 0));

        final class_5606 arm = class_5606.method_32108()
                .method_32101(0, 0).method_32097(-4, -2, -2.5F, 5, 14, 5)
                .method_32101(20, 46).method_32097(-3.5F, 12, -2.5F, 4, 2, 2);
        // Mirrored copy. Its boxes span x -1..4 against -4..1 on the right arm, so each arm
        // extends outward from its pivot.
        final class_5606 armLeft = class_5606.method_32108()
                .method_32096().method_32101(0, 0).method_32097(-1, -2, -2.5F, 5, 14, 5)
                .method_32101(20, 46).method_32097(-0.5F, 12, -2.5F, 4, 2, 2);
        r.method_32117("right_arm", arm, class_5603.method_32090(-5, 2, 0));
        r.method_32117("left_arm", armLeft, class_5603.method_32090(5, 2, 0));

        // Leg pivots sit at x ±2.2, y 12 and carry no cubes themselves.
        leg(r.method_32117("right_leg", class_5606.method_32108(), class_5603.method_32090(-2.2F, 12, 0)), false);
        leg(r.method_32117("left_leg", class_5606.method_32108(), class_5603.method_32090(2.2F, 12, 0)), true);
        return class_5607.method_32110(mesh, 64, 64);
    }

    /** Builds thigh, shin and foot under a leg pivot, the left one mirrored. */
    private static void leg(final class_5610 leg, final boolean left) {
        // Pitches of -0.4, +0.8 and -0.4 rad sum to 0, so the foot comes out level when the leg is
        // upright.
        final class_5610 thigh = leg.method_32117("thigh",
                class_5606.method_32108().method_32106(left)
                        .method_32101(36, 19).method_32097(-2.5F, -0.5F, -2.5F, 5, 7, 5),
                class_5603.method_32092(-0.4F, 0, 0));
        final class_5610 shin = thigh.method_32117("shin",
                class_5606.method_32108().method_32106(left)
                        .method_32101(30, 35).method_32097(-1.5F, 0, -1.5F, 3, 6, 3),
                class_5603.method_32091(0, 6, 0, 0.8F, 0, 0));
        shin.method_32117("foot",
                class_5606.method_32108().method_32106(left)
                        .method_32101(0, 46).method_32097(-2, -1, -4.5F, 4, 2, 6),
                class_5603.method_32091(0, 6, 0, -0.4F, 0, 0));
    }

    @Override
    public void method_17087(final WerewolfForm form, final float limbSwing, final float limbSwingAmount,
                             final float age, final float yaw, final float pitch) {
        // The base pose comes first, so the tail values below are not overwritten.
        super.method_17087(form, limbSwing, limbSwingAmount, age, yaw, pitch);

        // The tail lifts with movement and sways slowly over time.
        tail.field_3654 = 0.65F + limbSwingAmount * 0.35F + class_3532.method_15374(age * 0.07F) * 0.04F;
        // Yaw swings with the walk cycle, scaled by movement amount, plus ±0.06 of slow sway when
        // standing still.
        tail.field_3675 = class_3532.method_15362(limbSwing * 0.6662F) * 0.35F * limbSwingAmount
                + class_3532.method_15374(age * 0.05F) * 0.06F;
    }
}
