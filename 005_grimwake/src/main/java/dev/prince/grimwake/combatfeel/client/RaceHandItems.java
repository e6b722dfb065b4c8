/*
 * Draws held items on race-body models and skips any entity without a race owner. For each item
 * the pose is pushed, moved to the model's arm, re-centred over the race arm's cached bounds from
 * FirstPersonFit, given TorchHold's arm frame and turned into the item frame. Combat motion is
 * then layered on for owners drawn in detail, and the item goes to the item renderer.
 * TorchHold.armDone and the pose pop sit in a finally block so the matrix stack stays balanced
 * even when a step throws.
 */
package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.client.FormCombatAnimation;
import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.Performance;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3881;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_989;

/**
 * The held-item layer for race bodies: draws held items at the race
 * model's arm, only for entities that have a race owner.
 */
public class RaceHandItems<T extends class_1309, M extends class_583<T> & class_3881>
    extends class_989<T, M> {
    /** Master switch. */
    public static volatile boolean enabled = true;

    /** Held items drawn. */
    static volatile long draws;

    private final class_759 items;

    public RaceHandItems(final class_3883<T, M> parent, final class_759 items) {
        super(parent, items);
        this.items = items;
    }

    /**
     * Draws only for entities with a race owner.
     */
    @Override
    public void method_17162(final class_4587 pose, final class_4597 buffers,
                       final int packedLight, final T entity, final float limbSwing, final float limbSwingAmount,
                       final float partialTicks, final float ageInTicks, final float headYaw, final float headPitch) {
        // Both the master switch and the owner lookup gate the whole layer, so entities without a
        // race owner get no held items from it.
        if (!enabled || RaceRenderer.owner(entity) == null) {
            return;
        }
        super.method_17162(pose, buffers, packedLight, entity, limbSwing, limbSwingAmount,
            partialTicks, ageInTicks, headYaw, headPitch);
    }

    @Override
    protected void method_4192(final class_1309 entity, final class_1799 item,
                                     final class_811 context, final class_1306 side, final class_4587 pose,
                                     final class_4597 buffers, final int packedLight) {
        // An empty stack returns before the push, so no pop is owed.
        if (item.method_7960()) {
            return;
        }
        // Popped in the finally below, so every exit, including a thrown error, leaves the stack
        // balanced.
        pose.method_22903();

        try {
            M model = method_17165();

            model.method_2803(side, pose);

            // Center the item over the race arm's bounds, near the hand end.
            FormRig rig = FormRig.of(model);
            class_630 part = rig == null ? null : side == class_1306.field_6183 ? rig.rightArm() : rig.leftArm();
            float[] bounds = part == null ? null : FirstPersonFit.bounds(part);

            // Bounds are in model pixels, and the shift divides by 16 to get block units. Example:
            // a right arm spanning x -3..1 with max y 12 gives dx = -1 - (-1) = 0 and dy = 2, a
            // 0.125 shift on y. Null bounds (no rig, no boxes or an unreadable part) skip the
            // shift.
            if (bounds != null) {
                float axis = side == class_1306.field_6183 ? -1.0f : 1.0f;
                float dx = (bounds[0] + bounds[3]) / 2.0f - axis;
                float dy = bounds[4] - 10.0f;
                float dz = (bounds[2] + bounds[5]) / 2.0f;

                pose.method_46416(dx / 16.0f, dy / 16.0f, dz / 16.0f);
            }
            TorchHold.armFrame(entity, side, pose);

            // Turn into the held item's frame.
            pose.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
            pose.method_22907(class_7833.field_40716.rotationDegrees(180.0f));

            boolean left = side == class_1306.field_6182;
            // The x offset mirrors by side: -1/16 for the left hand, +1/16 for the right.
            pose.method_46416((left ? -1 : 1) / 16.0F, 0.125f, -0.625f);

            // Combat motion on the item, for owners drawn in detail.
            class_742 owner = RaceRenderer.owner(entity);

            if (owner != null) {
                // A nested try means a motion failure is logged once and only drops the motion;
                // the item below is still drawn.
                try {
                    if (Performance.detailed(owner)) {
                        FormCombatAnimation.item(owner, side, pose,
                            class_310.method_1551().method_1488(), FormMotion.weight(owner));
                    }
                } catch (RuntimeException | LinkageError e) {
                    FormFollow.fail(e);
                }
            }
            items.method_3233(entity, item, context, left, pose, buffers, packedLight);
            draws++;
        } finally {
            // Runs on every exit, including an exit before armFrame was reached.
            TorchHold.armDone();
            pose.method_22909();
        }
    }
}
