/*
 * Routes the multimap an item stack's method_7926 returns for a slot through
 * GoblinForgeItems.attributes, whose result replaces it; the stack and slot are passed along.
 */
package dev.prince.grimwake.goblinforge.mixin;

import com.google.common.collect.Multimap;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.prince.grimwake.goblinforge.GoblinForgeItems;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = class_1799.class, priority = 100)
public abstract class GoblinForgeStackMixin {
	@ModifyReturnValue(method = "method_7926(Lnet/minecraft/class_1304;)Lcom/google/common/collect/Multimap;", at = @At("RETURN"), remap = false)
	private Multimap<class_1320, class_1322>
			grimwake$goblinForge(Multimap<class_1320, class_1322> original, class_1304 slot) {
		// The double cast lets the mixin refer to itself as the target stack type.
		return GoblinForgeItems.attributes((class_1799) (Object) this, slot, original);
	}
}
