/*
 * Hooks the start and end of RaceRenderer.render. At the start FirstPersonArms may draw; if it
 * does, render is cancelled and neither form bracket runs. Otherwise beginForm runs and endForm
 * follows at render's return.
 */
package dev.prince.grimwake.combatfeel.mixin;

import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.combatfeel.client.FirstPersonArms;
import dev.prince.grimwake.combatfeel.client.FirstPersonFit;
import dev.prince.grimwake.combatfeel.client.FormFollow;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps RaceRenderer.render: if {@link FirstPersonArms} draws the arms itself the original
 * render is cancelled, otherwise the render is bracketed by {@link FirstPersonFit}'s form
 * begin and end.
 */
@Mixin(value = RaceRenderer.class, remap = false)
public abstract class RaceRenderHooks {

    /**
     * cancellable = true is what allows ci.cancel() to stop render at its head.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false,
            require = 0)
    private static void grimwake$cfBegin(class_742 player, float yaw,
            float delta, class_4587 matrices,
            class_4597 consumers, int light,
            CallbackInfo ci) {
        // Starts false, so an exception from draw leads to the regular render path.
        boolean drawn = false;
        try {
            drawn = FirstPersonArms.draw(player, delta, matrices, consumers, light);
        } catch (RuntimeException | LinkageError e) {
            // a failure falls back to the regular render
            FormFollow.fail(e);
        }
        // Returning here skips beginForm; endForm is skipped as well, because a cancel at HEAD
        // returns before render's own return points, so the pair stays matched.
        if (drawn) { ci.cancel(); return; }
        FirstPersonFit.beginForm(player);
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false, require = 0)
    private static void grimwake$cfEnd(class_742 player, float yaw,
            float delta, class_4587 matrices,
            class_4597 consumers, int light,
            CallbackInfo ci) {
        // endForm gets the buffers, light and delta that render was given.
        FirstPersonFit.endForm(player, delta, consumers, light);
    }
}
