package dev.prince.grimwake.lichdk.mixin;

import dev.prince.grimwake.lichdk.LichDeathKnight;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales lich magic damage taken by any living entity with its caster's
 * death knight bonus, through LichDeathKnight.scaleSpell.
 */
@Mixin(class_1309.class)
public abstract class LichSpellScaleMixin
{
	/** Rewrites the damage amount before the method body reads it. */
	@ModifyVariable(method = "method_5643(Lnet/minecraft/class_1282;F)Z", at = @At("HEAD"),
		argsOnly = true)
	private float grimwake$lichdkSpell(float amount, class_1282 source, float original)
	{
		return LichDeathKnight.scaleSpell((class_1309) (Object) this, source, amount);
	}
}
