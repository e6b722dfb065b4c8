/*
 * Cancels damage at its start when the source carries the class_8103.field_42247 tag and its
 * method_5529() is a player in wolf form. Returning false reports that no damage was dealt.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.WolfForms;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_8103;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Projectiles shot by a player in wolf form deal no damage. */
@Mixin(class_1309.class)
public abstract class WolfProjectileMixin {
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void grimwake$noWeaponProjectile(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Sources without the tag return at once, so untagged damage caused by a wolf-form player
        // still applies.
        if (!source.method_48789(class_8103.field_42247)) {
            return;
        }
        if (source.method_5529() instanceof class_1657 wolf
                && WolfForms.active(wolf)) {
            cir.setReturnValue(false);
        }
    }
}
