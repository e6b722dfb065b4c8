/*
 * Mixin accessor interface exposing a model part's cuboid list and its child map keyed by name.
 */
package dev.prince.grimwake.combatfeel.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads class_630's private cuboid list and child map.
 */
@Mixin(class_630.class)
public interface ModelPartAccessor {

    /**
     * Accessors return the field's own object, so changing this list changes the part.
     */
    @Accessor("field_3663")
    List<class_630.class_628> getCfCuboids();

    @Accessor("field_3661")
    Map<String, class_630> getCfChildren();
}
