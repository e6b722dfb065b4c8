/*
 * Exposes getItemStack of the nested class_8113.class_8122 type through an invoker named
 * grimwake$portalItem, returning its class_1799.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_1799;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_8113.class_8122.class)
public interface SculkPortalDisplayAccessor {
	@Invoker("getItemStack")
	class_1799 grimwake$portalItem();
}
