package dev.prince.grimwake.lichdk.mixin;

import dev.prince.grimwake.lichdk.LichDeathKnight;

import net.minecraft.class_1291;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports a Regeneration tick on a server player that is not below max
 * health to LichDeathKnight.healed as one point of healing.
 */
@Mixin(class_1291.class)
public abstract class LichRegenShellMixin
{
	@Inject(method = "method_5572(Lnet/minecraft/class_1309;I)V",
		at = @At("HEAD"))
	private void grimwake$lichdkRegen(class_1309 entity, int amplifier,
		CallbackInfo info)
	{
		// This runs for every effect's tick, so only Regeneration gets past this check. A player
		// below max health is not reported here.
		if ((Object) this != class_1294.field_5924 || !(entity instanceof class_3222 player)
			|| entity.method_6032() < entity.method_6063())
			return;
		try
		{
			// Always one point, whatever the amplifier.
			LichDeathKnight.healed(player, 1);
		}
		catch (RuntimeException ignored)
		{}
	}
}
