/*
 * Takes over class_922's method_4054 for specially shown players. Minion renders and stillness
 * renders replace the call entirely. Floating players are drawn by calling method_4054 again on
 * the same renderer with a wrapped vertex provider, an empty helmet slot and field_1842 forced
 * true, then restoring everything. A static nesting counter tells that inner call apart from the
 * outer one, so only the outer call performs the takeover. Because the original call is then
 * cancelled, name labels are drawn here with a vertical offset.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestMinionRenderer;
import dev.prince.grimwake.client.HollowHarvestNightRenderer;
import dev.prince.grimwake.client.HollowHarvestStillnessClient;

import net.minecraft.class_1007;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1100 is above the Mixin default of 1000, so this mixin is applied after
 * default-priority mixins on class_922.
 */
@Mixin(value = class_922.class, priority = 1100)
public abstract class HollowHarvestNightPlayerMixin {
    /**
     * Counts the re-entrant method_4054 calls this mixin has started. It is static, so all
     * renderer instances share it. It changes only around the inner call and is decremented in a
     * finally block, so it returns to zero even if rendering throws.
     */
    @Unique private static int hollowHarvest$nested;

    @Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$nightBody(class_1309 entity, float yaw, float delta, class_4587 matrices,
            class_4597 consumers, int light, CallbackInfo ci) {
        // Re-entrant render of a floating body: hide head and hat, render the rest normally
        if (hollowHarvest$nested > 0) {
            // The inner call clears the visibility flags of field_3398 and field_3394. The outer
            // call saved those flags beforehand and restores them in its finally block, so the
            // change lasts for this one draw only.
            if (entity instanceof class_742 player
                    && (Object) this instanceof class_1007 renderer
                    && HollowHarvestNightRenderer.floating(player)) {
                ((class_591<?>) (Object) renderer.method_4038()).field_3398.field_3665 = false;
                ((class_591<?>) (Object) renderer.method_4038()).field_3394.field_3665 = false;
            }
            // Returning without cancelling lets the inner call run the vanilla body render with
            // the outer call's state changes in effect.
            return;
        }
        // A true result means HollowHarvestMinionRenderer already drew the entity. The check comes
        // before the player test, so it applies to any class_1309.
        if (HollowHarvestMinionRenderer.render(entity, yaw, delta, matrices, consumers, light)) {
            ci.cancel();
            return;
        }
        // Everything past this point handles class_742 entities only; all others render normally.
        if (!(entity instanceof class_742 player)) return;
        HollowHarvestNightLabelInvoker label = (HollowHarvestNightLabelInvoker) this;
        // When HollowHarvestStillnessClient.renderWorld draws the player, the vanilla body is
        // skipped and only the label is placed, shifted on y by visualHeight minus method_17682.
        // For example, 1.0 and 1.8 give a shift of -0.8.
        if (HollowHarvestStillnessClient.renderWorld(player, yaw, delta, matrices, consumers, light)) {
            if (label.hollowHarvest$hasLabel(entity)) {
                // Push and pop sit in try/finally so the matrix stack stays balanced even if label
                // drawing throws.
                matrices.method_22903();
                try {
                    matrices.method_46416(0.0F, HollowHarvestStillnessClient.visualHeight(player)
                            - player.method_17682(), 0.0F);
                    label.hollowHarvest$label(entity, entity.method_5476(), matrices, consumers, light);
                } finally {
                    matrices.method_22909();
                }
            }
            ci.cancel();
            return;
        }
        // Players that are neither still-rendered nor floating fall through to the unchanged
        // vanilla render.
        if (!HollowHarvestNightRenderer.floating(player)) return;
        class_310 client = class_310.method_1551();
        // field_1842 is saved here, forced true for the inner call, and restored in the finally
        // block.
        boolean hud = client.field_1690.field_1842;
        class_2371<class_1799> armor = player.method_31548().field_7548;
        // Slot 3 of field_7548 is set to field_8037 for the inner draw, and this same stack object
        // is put back afterwards.
        class_1799 helmet = armor.get(3);
        class_591<class_742> model = (Object) this instanceof class_1007 renderer
                ? (class_591) (Object) renderer.method_4038() : null;
        // The flags are read before the inner call changes them. When model is null because the
        // renderer is not a class_1007, nothing is saved or restored.
        boolean headShown = model == null || model.field_3398.field_3665;
        boolean hatShown = model == null || model.field_3394.field_3665;
        // The counter goes up before the inner call, so that call sees nested > 0 and takes the
        // early branch instead of recursing again.
        hollowHarvest$nested++;
        client.field_1690.field_1842 = true;
        armor.set(3, class_1799.field_8037);
        // The inner call receives the provider returned by HollowHarvestNightRenderer.skinned, so
        // all of its geometry goes through that wrapper.
        try {
            ((class_922) (Object) this).method_4054(entity, yaw, delta, matrices,
                    HollowHarvestNightRenderer.skinned(player, consumers), light);
        } finally {
            // Each change is undone in the finally block even if the inner render throws, and the
            // model flags return to the values read before the inner call cleared them.
            armor.set(3, helmet);
            client.field_1690.field_1842 = hud;
            hollowHarvest$nested--;
            if (model != null) {
                model.field_3398.field_3665 = headShown;
                model.field_3394.field_3665 = hatShown;
            }
        }
        if (label.hollowHarvest$hasLabel(entity)) {
            matrices.method_22903();
            try {
                // Floating labels are lifted by labelLift, which also takes the frame's delta,
                // instead of by the stillness height offset.
                matrices.method_46416(0.0F, HollowHarvestNightRenderer.labelLift(player, delta), 0.0F);
                label.hollowHarvest$label(entity, entity.method_5476(), matrices, consumers, light);
            } finally {
                matrices.method_22909();
            }
        }
        // The cancel comes after both the body and the label are drawn, so vanilla method_4054
        // does not draw the player a second time.
        ci.cancel();
    }
}
