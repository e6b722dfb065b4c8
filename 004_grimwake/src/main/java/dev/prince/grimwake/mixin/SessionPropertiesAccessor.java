/*
 * Mixin generates the getter, so other code can cast the class_310 instance to this interface and
 * read its sessionPropertyMap field.
 */
package dev.prince.grimwake.mixin;

import com.mojang.authlib.properties.PropertyMap;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the client's session property map. */
@Mixin(class_310.class)
public interface SessionPropertiesAccessor {
    @Accessor("sessionPropertyMap")
    PropertyMap grimwake$sessionProperties();
}
