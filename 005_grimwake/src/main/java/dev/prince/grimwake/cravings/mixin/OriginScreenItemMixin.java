/*
 * Swaps porkchop item stacks for the Zoglin icon when the GUI draws items, but only while an
 * OriginScreen is open.
 */
package dev.prince.grimwake.cravings.mixin;

import dev.prince.grimwake.client.OriginScreen;
import dev.prince.grimwake.cravings.client.GluttonyHud;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the Zoglin icon in place of porkchop items, only while the origin screen is open. */
@Mixin(class_332.class)
public abstract class OriginScreenItemMixin {

    @Inject(method = "method_51427(Lnet/minecraft/class_1799;II)V", at = @At("HEAD"), cancellable = true)
    private void grimwake$zoglinWheel(class_1799 stack, int x, int y, CallbackInfo ci) {
        // Null and non-porkchop stacks draw normally.
        if (stack == null || !stack.method_31574(class_1802.field_8389)) return;
        // Under any other screen, porkchops keep their usual look.
        if (!(class_310.method_1551().field_1755 instanceof OriginScreen)) return;
        // The +8 offsets move the item's corner to the middle of its 16-pixel square, so (20, 30)
        // becomes (28, 38).
        if (GluttonyHud.zoglinIcon((class_332) (Object) this, x + 8, y + 8, 16.0)) ci.cancel();
    }
}
