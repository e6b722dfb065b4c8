package dev.prince.grimwake.reanimgear.mixin;

import dev.prince.grimwake.reanimgear.ReanimatorGear;

import net.minecraft.class_1308;
import net.minecraft.class_1547;
import net.minecraft.class_1642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Lets {@link ReanimatorGear} change the damage zombies and skeletons set on their
 * headgear while burning in sunlight.
 */
@Mixin({ class_1642.class, class_1547.class })
public abstract class CreationSunMixin {
	@ModifyArg(method = "method_6007()V", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/class_1799;method_7974(I)V"),
			index = 0)
	private int grimwake$noSunWear(int damage) {
		// The returned value replaces the argument passed to method_7974 inside method_6007.
		// Returning damage unchanged keeps the default behaviour.
		return ReanimatorGear.sunWear((class_1308) (Object) this, damage);
	}
}
