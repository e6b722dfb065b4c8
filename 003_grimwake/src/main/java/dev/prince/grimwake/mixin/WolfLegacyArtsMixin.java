/*
 * Cancels selected attack functions with result 0 before they run, when the executing entity is a
 * class_3222 that WolfForms.active reports as being in wolf form.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.WolfForms;

import net.minecraft.class_2158;
import net.minecraft.class_2168;
import net.minecraft.class_2960;
import net.minecraft.class_2991;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2991.class)
public abstract class WolfLegacyArtsMixin {
	@Inject(method = "method_12904(Lnet/minecraft/class_2158;Lnet/minecraft/class_2168;)I", at = @At("HEAD"), cancellable = true)
	private void grimwake$weaponArts(
			class_2158 function,
			class_2168 source,
			CallbackInfoReturnable<Integer> cir
	) {
		class_2960 id = function.method_9194();
		String namespace = id.method_12836();
		String path = id.method_12832();

		// The namespace picks the rule. In basic_origins, any path under blades/ counts except the
		// five listed ones, so blades/identify is excluded. Any other namespace counts only as
		// hunter:arrowfall/cast.
		boolean wolfArt = namespace.equals("basic_origins")
				? path.startsWith("blades/")
					&& !path.equals("blades/dismiss")
					&& !path.equals("blades/cleanup")
					&& !path.equals("blades/cleanup_each")
					&& !path.equals("blades/identify")
					&& !path.equals("blades/hunt_finish")
				: namespace.equals("hunter") && path.equals("arrowfall/cast");
		// Sources whose entity is not a class_3222 never match, and the function runs as usual.
		if (wolfArt && source.method_9228() instanceof class_3222 caster && WolfForms.active(caster)) {
			// Skip the Blades/Hunter attack function for players in a wolf form, returning 0.
			cir.setReturnValue(0);
		}
	}
}
