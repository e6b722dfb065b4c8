/*
 * After an optional bow item builds its projectile, marks that projectile with the ammo stack it
 * was built from through HunterDragonArrows.mark. Only results of the hooked projectile class are
 * marked, and any other returned projectile type passes through unchanged. @Pseudo lets the mixin
 * be skipped when that bow class is absent.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterDragonArrows;

import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.sweenus.simplybows.item.unique.SimplyBowItem", remap = false)
public abstract class HunterDragonSimplyArrowMixin {
    @Inject(method = "createArrowEntity", at = @At("RETURN"), remap = false)
    private void grimwake$payload(
        class_1937 world,
        class_1309 shooter,
        class_1799 bow,
        class_1799 ammo,
        boolean critical,
        CallbackInfoReturnable<class_1676> callback
    ) {
        if (callback.getReturnValue() instanceof class_1665 arrow) {
            HunterDragonArrows.mark(arrow, ammo);
        }
    }
}
