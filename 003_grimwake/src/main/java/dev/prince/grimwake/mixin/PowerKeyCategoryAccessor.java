package dev.prince.grimwake.mixin;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for the key binding's otherwise final category field. */
@Mixin(class_304.class)
public interface PowerKeyCategoryAccessor {
    @Mutable @Accessor("category") void grimwakeCategory(String category);
}
