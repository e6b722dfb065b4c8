/*
 * Draws a marked arrow as its stored weapon item in place of the arrow model. At the head of
 * render it reads grimwake$weapon() through HunterWeaponProjectile; if method_7960 holds, it
 * returns and vanilla drawing proceeds. Otherwise it pushes a matrix, rotates by yaw and pitch
 * blended with tickDelta, scales, renders the item with the given light, pops and cancels.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterWeaponProjectile;

import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_876;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_876.class)
public abstract class HunterProjectileRenderMixin {
	@Inject(method = "render(Lnet/minecraft/entity/projectile/PersistentProjectileEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At("HEAD"), cancellable = true)
	private void grimwake$render(class_1665 arrow, float yaw, float tickDelta, class_4587 matrices, class_4597 consumers, int light, CallbackInfo info) {
		class_1799 weapon = ((HunterWeaponProjectile) arrow).grimwake$weapon();
		if (weapon.method_7960()) return;
		matrices.method_22903();
		matrices.method_22907(class_7833.field_40716.rotationDegrees(class_3532.method_16439(tickDelta, arrow.field_5982, arrow.method_36454()) - 90.0F));
		matrices.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_16439(tickDelta, arrow.field_6004, arrow.method_36455()) - 45.0F));
		// Scaling by 0.8 on each axis draws the item at four fifths of its size.
		matrices.method_22905(0.8F, 0.8F, 0.8F);
		class_310.method_1551().method_1480().method_23178(weapon, class_811.field_4319, light, class_4608.field_21444, matrices, consumers, arrow.method_37908(), arrow.method_5628());
		// The pop matches the push above, and the cancel stops the vanilla arrow from being drawn
		// over the item.
		matrices.method_22909();
		info.cancel();
	}
}
