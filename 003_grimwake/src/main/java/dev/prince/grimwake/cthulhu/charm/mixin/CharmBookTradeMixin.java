/*
 * After class_3853.class_1648's method_7246 builds a class_1914, the stack from that object's
 * method_8250 is handed to CharmBooks.process, together with the random the method received.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.CharmBooks;

import net.minecraft.class_1297;
import net.minecraft.class_1914;
import net.minecraft.class_3853;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3853.class_1648.class)
public abstract class CharmBookTradeMixin {
    @Inject(
            method = "method_7246(Lnet/minecraft/class_1297;Lnet/minecraft/class_5819;)Lnet/minecraft/class_1914;",
            at = @At("RETURN"),
            require = 0
    )
    private void cth6$charmBooks(class_1297 trader, class_5819 random, CallbackInfoReturnable<class_1914> cir) {
        class_1914 offer = cir.getReturnValue();
        // A null result is skipped. The offer is never replaced and the return value of process is
        // discarded, so only changes made to the stack itself carry over.
        if (offer != null) {
            CharmBooks.process(offer.method_8250(), random);
        }
    }
}
