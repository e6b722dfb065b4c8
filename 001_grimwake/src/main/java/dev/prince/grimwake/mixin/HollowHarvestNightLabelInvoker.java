/*
 * Invoker interface exposing class_897's hasLabel and renderLabelIfPresent, so a renderer can be
 * cast to this type and those members called directly.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_897.class)
public interface HollowHarvestNightLabelInvoker {
    /**
     * HollowHarvestNightPlayerMixin uses the pair in order: it checks hasLabel, then draws the
     * name label at a shifted matrix position.
     */
    @Invoker("hasLabel")
    boolean hollowHarvest$hasLabel(class_1297 entity);
    @Invoker("renderLabelIfPresent")
    void hollowHarvest$label(class_1297 entity, class_2561 text, class_4587 matrices,
            class_4597 consumers, int light);
}
