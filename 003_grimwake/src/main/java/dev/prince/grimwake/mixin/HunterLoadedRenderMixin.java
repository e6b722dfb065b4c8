/*
 * Draws the loaded ammo on top of a ranged weapon after the item renderer has drawn the weapon. A
 * crossbow shows whatever HunterWeaponAmmo.loaded reports. A bow shows HunterWeaponAmmo.ammo only
 * while the local player is drawing that very stack. The ammo is drawn in the weapon's transformed
 * space with a small offset, tilt and shrink, inside its own push and pop.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterWeaponAmmo;

import net.minecraft.class_1087;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_918.class)
public abstract class HunterLoadedRenderMixin {
    @Inject(method = "renderItem(Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;IILnet/minecraft/client/render/model/BakedModel;)V",
        at = @At("TAIL"))
    private void grimwake$loaded(class_1799 ranged, class_811 mode, boolean left, class_4587 matrices, class_4597 consumers, int light, int overlay, class_1087 model, CallbackInfo callback) {
        // Only these four transformation modes draw the overlay; every other mode returns at once.
        if (mode != class_811.field_4322 && mode != class_811.field_4321
            && mode != class_811.field_4320
            && mode != class_811.field_4323) return;
        var client = class_310.method_1551();
        // The bow branch compares with ==, so only the exact stack being used counts, not an equal
        // bow. With no local player it falls through to the empty stack.
        class_1799 weapon = ranged.method_7909() instanceof class_1764 ? HunterWeaponAmmo.loaded(ranged)
            : client.field_1724 != null && ranged.method_7909() instanceof class_1753 && client.field_1724.method_6115()
                && client.field_1724.method_6030() == ranged
            ? HunterWeaponAmmo.ammo(client.field_1724, ranged) : class_1799.field_8037;
        if (weapon.method_7960()) return;
        matrices.method_22903();
        // Re-applies the weapon model's transformation for this mode and hand, because the item
        // renderer's own matrix push has already been popped at the tail.
        model.method_4709().method_3503(mode).method_23075(left, matrices);
        // The x offset is mirrored for the left hand, e.g. 0.08 becomes -0.08, so the ammo sits on
        // the same side of the weapon in either hand.
        matrices.method_22904(left ? -0.08 : 0.08, 0.07, -0.07);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(-45.0f));
        matrices.method_22905(0.65f, 0.65f, 0.65f);
        client.method_1480().method_23178(weapon, class_811.field_4319, light, overlay, matrices, consumers, client.field_1687, 0);
        // Matches the push above so none of these transforms leak into later rendering.
        matrices.method_22909();
    }
}
