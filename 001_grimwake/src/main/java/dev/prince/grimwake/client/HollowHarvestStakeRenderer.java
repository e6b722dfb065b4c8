/*
 * Renders stake entities with item models rather than a textured mesh: initialize registers the
 * renderer for the stake entity type, and method_3936 draws either a small spinning mask item or
 * the stake item turned according to its state. Each branch pushes the matrix stack and pops it in
 * finally, so the caller's stack stays balanced even when drawing throws.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestSpells;
import dev.prince.grimwake.HollowHarvestStakeEntity;
import dev.prince.grimwake.HollowHarvestStakeItem;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_897;

public final class HollowHarvestStakeRenderer extends class_897<HollowHarvestStakeEntity> {
    private static final class_1799 MODEL =
            new class_1799(HollowHarvestStakeItem.STAKE);

    public static void initialize() {
        EntityRendererRegistry.register(HollowHarvestSpells.STAKE_TYPE,
                HollowHarvestStakeRenderer::new);
    }

    private HollowHarvestStakeRenderer(class_5617.class_5618 context) {
        super(context);
        // Sets the shadow radius to 0, so stakes cast no shadow.
        field_4673 = 0;
    }

    @Override
    public class_2960 method_3931(HollowHarvestStakeEntity entity) {
        return new class_2960("grimwake_reborn",
                "textures/item/grave_stake.png");
    }

	private static final class_1799 MASK = new class_1799(class_1802.field_17519);

    @Override
    public void method_3936(HollowHarvestStakeEntity entity, float yaw, float delta,
                       class_4587 matrices, class_4597 consumers,
                       int light) {
		// Mask stakes yaw toward their horizontal heading and tumble 24 degrees per tick, with the
		// partial tick smoothing the spin.
		if (entity.mask()) {
			matrices.method_22903();
			try {
				class_243 v = entity.method_18798();
				matrices.method_22904(0, .12, 0);
				matrices.method_22907(class_7833.field_40716.rotation(
						(float) Math.atan2(v.field_1352, v.field_1350)));
				matrices.method_22907(class_7833.field_40714.rotationDegrees(
						(entity.field_6012 + delta) * 24));
				matrices.method_22905(.42F, .42F, .42F);
				class_310.method_1551().method_1480()
						.method_23178(MASK, class_811.field_4315,
								15728880, class_4608.field_21444, matrices,
								consumers, entity.method_37908(), entity.method_5628());
			} finally {
				matrices.method_22909();
			}
			// Returning here keeps the mask branch from also drawing the stake model.
			return;
		}
		matrices.method_22903();
        try {
            if (entity.orbiting()) {
                // Orbiting stakes share one rotation of 4 degrees per tick, offset 60 degrees per
                // slot so six slots space evenly; slot 2 at age 0 sits at 120 degrees.
                matrices.method_22907(class_7833.field_40716.rotationDegrees(
                        (entity.field_6012 + delta) * 4F + entity.slot() * 60));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180F));
            } else {
                class_243 v = entity.method_18798();
                double horizontal = Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
                matrices.method_22907(class_7833.field_40716.rotation(
                        (float) Math.atan2(v.field_1352, v.field_1350)));
                // Pitch is a quarter turn minus the climb angle: level flight gives pi/2 and
                // straight down gives pi, so the model follows its velocity.
                matrices.method_22907(class_7833.field_40714.rotation(
                        (float) (Math.PI / 2.0 - Math.atan2(v.field_1351, horizontal))));
            }
            matrices.method_22905(.48F, .48F, .48F);
            class_310.method_1551().method_1480().method_23178(MODEL,
                    class_811.field_4315, 15728880,
                    class_4608.field_21444, matrices, consumers,
                    entity.method_37908(), entity.method_5628());
        } finally {
            matrices.method_22909();
        }
    }
}
