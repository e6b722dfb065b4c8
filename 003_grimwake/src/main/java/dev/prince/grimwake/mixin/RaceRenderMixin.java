/*
 * Changes how the living-entity renderer draws players that RaceRenderer takes over. After the
 * main render pass, a class_742 player gets an extra RaceRenderer.render pass. While
 * RaceRenderer.active holds, the body model draw and its skin layer are suppressed; otherwise the
 * model colour is multiplied by the owner's fur tint. Each feature layer call is wrapped so a
 * layer can be skipped or scaled depending on viewpoint, distance and race.
 */
package dev.prince.grimwake.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.prince.grimwake.client.Performance;
import dev.prince.grimwake.client.RaceRenderer;

import net.minecraft.class_1002;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_742;
import net.minecraft.class_922;
import net.minecraft.class_976;
import net.minecraft.class_980;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks vanilla living-entity rendering. {@code method_4054} is the
 * intermediary name of the living-entity render method.
 */
@Mixin(class_922.class)
public abstract class RaceRenderMixin {
	@Inject(method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V", at = @At("TAIL"))
	private void grimwake$body(
			class_1309 entity,
			float entityYaw,
			float tickDelta,
			class_4587 matrices,
			class_4597 vertexConsumers,
			int light,
			CallbackInfo ci
	) {
		// Runs at TAIL, after vanilla's body and layers, so the extra pass draws last.
		if (entity instanceof class_742 player) {
			RaceRenderer.render(player, entityYaw, tickDelta, matrices, vertexConsumers, light);
		}
	}

	@Inject(method = "method_24302(Lnet/minecraft/class_1309;ZZZ)Lnet/minecraft/class_1921;", at = @At("RETURN"), cancellable = true)
	private void grimwake$hideSkin(
			class_1309 entity,
			boolean showBody,
			boolean translucent,
			boolean showOutline,
			CallbackInfoReturnable<class_1921> cir
	) {
		// Overrides at RETURN whatever layer vanilla picked, on every call where active holds.
		if (RaceRenderer.active(entity)) cir.setReturnValue(null);
	}

	@WrapOperation(
			method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/class_583;method_2828(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;IIFFFF)V"
			)
	)
	private void grimwake$skin(
			class_583 model,
			class_4587 matrices,
			class_4588 vertices,
			int light,
			int overlay,
			float red,
			float green,
			float blue,
			float alpha,
			Operation<Void> original,
			class_1309 entity
	) {
		// The trailing entity is the render method's own argument, captured by the wrap. When
		// active holds, the model draw is skipped entirely.
		if (RaceRenderer.active(entity)) return;
		class_742 owner = RaceRenderer.owner(entity);
		// -1 means no tint and is used when there is no owner. Any negative furTint result
		// likewise leaves the colour alone.
		int fur = owner == null ? -1 : RaceRenderer.furTint(owner);
		if (fur >= 0) {
			// Each 8-bit channel of a 0xRRGGBB tint scales its factor. For example, 0x80FF40 turns
			// red into red*128/255 (about 0.50), keeps green, and turns blue into blue*64/255
			// (about 0.25).
			red *= ((fur >> 16) & 0xff) / 255f;
			green *= ((fur >> 8) & 0xff) / 255f;
			blue *= (fur & 0xff) / 255f;
		}
		original.call(model, matrices, vertices, light, overlay, red, green, blue, alpha);
	}

	@WrapOperation(
			method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/class_3887;method_4199(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1297;FFFFFF)V"
			)
	)
	private void grimwake$features(
			class_3887 feature,
			class_4587 matrices,
			class_4597 vertexConsumers,
			int light,
			class_1297 entity,
			float limbAngle,
			float limbDistance,
			float tickDelta,
			float animationProgress,
			float headYaw,
			float headPitch,
			Operation<Void> original
	) {
		if (entity instanceof class_742 player && RaceRenderer.firstPerson(player) && feature instanceof class_976) return;
		class_742 owner = RaceRenderer.owner(entity);
		if (owner != null) {
			// With an owner seen in first person, only class_989 layers pass. class_1002 and
			// class_980 layers also need Performance.nearby to hold.
			if (RaceRenderer.firstPerson(owner) && !(feature instanceof class_989)) return;
			if ((feature instanceof class_1002 || feature instanceof class_980) && !Performance.nearby(owner)) return;
		}
		if (entity instanceof class_742 player && RaceRenderer.nonHuman(player)) {
			boolean active = RaceRenderer.active(player);
			// Layers are matched by class name strings, so the listed classes are never referenced
			// and need not be installed.
			String type = feature.getClass().getName();
			boolean equipment = type.equals("io.wispforest.accessories.client.AccessoriesRenderLayer")
					|| type.equals("dev.emi.trinkets.TrinketFeatureRenderer");
			boolean preservedWing = type.equals("dev.cammiescorner.icarus.client.renderers.WingsLayer")
					|| type.startsWith("com.tiviacz.travelersbackpack.client.renderer.Backpack");
			// For a non-human player these checks run in order: first person while active skips
			// every layer, the two excluded prefixes always skip, and unlisted third-party layers
			// skip. After that, an inactive player draws no layers and vanilla layers never draw,
			// so only listed equipment or wing layers get past.
			if (active && RaceRenderer.firstPerson(player)) return;
			if (type.startsWith("dev.tr7zw.skinlayers.") || type.startsWith("gg.essential.")) return;
			if (!type.startsWith("net.minecraft.") && !equipment && !preservedWing) return;
			if (!active) return;
			if (type.startsWith("net.minecraft.")) return;
			float scale = RaceRenderer.featureScale(player);
			// Scales within 0.01 of 1 count as unchanged; for example, 1.005 goes to the plain
			// call at the end.
			if (Math.abs(scale - 1f) > 0.01f) {
				matrices.method_22903();
				try {
					// Shifting up 1.501, scaling and shifting back pivots the scale at that height
					// instead of the origin. The call in finally runs even if the layer throws, so
					// the opening call is always balanced.
					matrices.method_46416(0f, 1.501f, 0f);
					matrices.method_22905(scale, scale, scale);
					matrices.method_46416(0f, -1.501f, 0f);
					original.call(feature, matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
				} finally {
					matrices.method_22909();
				}
				return;
			}
		}
		original.call(feature, matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
	}
}
