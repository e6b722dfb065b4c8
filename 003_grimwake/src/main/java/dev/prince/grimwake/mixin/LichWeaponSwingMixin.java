/*
 * After the server handles a hand-swing packet, passes main-hand swings whose 5.0-reach
 * method_5745 result is not field_1332 to LichWeaponJealousy.swing.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.LichWeaponJealousy;

import net.minecraft.class_1268;
import net.minecraft.class_239;
import net.minecraft.class_2879;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class LichWeaponSwingMixin {
    @Shadow public class_3222 field_14140;

    @Inject(method = "onHandSwing", at = @At("TAIL"))
    private void grimwake$missedSwing(class_2879 packet, CallbackInfo ci) {
        // Swings of the other hand are ignored.
        if (packet.method_12512() != class_1268.field_5808) return;
        if (field_14140.method_5745(5.0, 0.0F, false).method_17783() != class_239.class_240.field_1332) {
            LichWeaponJealousy.swing(field_14140);
        }
    }
}
