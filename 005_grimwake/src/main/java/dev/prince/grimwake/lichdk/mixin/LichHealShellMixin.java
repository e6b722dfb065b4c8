package dev.prince.grimwake.lichdk.mixin;

import dev.prince.grimwake.lichdk.LichDeathKnight;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports healing of a server player to LichDeathKnight.healed before the
 * heal runs. Errors in the hook are ignored.
 */
@Mixin(value = class_1309.class, priority = 500)
public abstract class LichHealShellMixin
{
	/**
	 * At HEAD, amount is reported as it was passed in, before the heal runs.
	 */
	@Inject(method = "method_6025(F)V", at = @At("HEAD"))
	private void grimwake$lichdkHealShell(float amount, CallbackInfo info)
	{
		if ((Object) this instanceof class_3222 player)
		{
			try
			{
				// Only RuntimeException is swallowed, so a failing hook never stops the heal.
				LichDeathKnight.healed(player, amount);
			}
			catch (RuntimeException ignored)
			{}
		}
	}
}
