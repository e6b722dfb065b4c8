package dev.prince.grimwake.hollowstash.mixin;

import dev.prince.grimwake.hollowstash.HollowStash;
import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.WorldMenu;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The two seams into the storage menu: drawing a page and handling a click.
 */
@Mixin(targets = "dev/prince/grimwake/HollowHarvestStorageMenu", remap = false)
public abstract class HollowStashPageMixin {
    /**
     * Draws the page through the stash and cancels the original draw when the
     * stash handled it. The session is taken as {@code Object} through
     * {@link Coerce @Coerce}.
     */
    @Inject(method = "page(Ldev/prince/grimwake/HollowHarvestStorageMenu$Open;Ljava/lang/String;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void hollowstash$page(@Coerce Object state, String message, CallbackInfo ci) {
        // When draw returns false, the original page method runs unchanged.
        if (HollowStash.draw(state, message)) {
            ci.cancel();
        }
    }

    /**
     * Hands the click to the stash before the menu first reads its button,
     * and cancels the rest of the handler when the stash took it.
     */
    @Inject(method = "lambda$open$3(Lnet/minecraft/class_3222;Ldev/prince/grimwake/HollowHarvestStorageMenu$Open;"
                + "Ldev/prince/grimwake/worldmenu/WorldMenu;Ldev/prince/grimwake/worldmenu/MenuClick;)V",
            at = @At(value = "INVOKE", target = "Ldev/prince/grimwake/worldmenu/MenuClick;button()Ljava/lang/String;",
                     ordinal = 0, remap = false),
            cancellable = true, remap = false)
    private static void hollowstash$click(class_3222 player, @Coerce Object state,
            WorldMenu menu, MenuClick click, CallbackInfo ci) {
        // Whatever the lambda does before its first button() call has already run when the stash
        // is asked; ordinal 0 picks that first call. The target is named lambda$open$3, so adding
        // or reordering lambdas in open moves it.
        if (HollowStash.click(player, state, menu, click)) {
            ci.cancel();
        }
    }
}
