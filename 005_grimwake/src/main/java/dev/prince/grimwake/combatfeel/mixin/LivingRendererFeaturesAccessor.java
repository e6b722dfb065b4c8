package dev.prince.grimwake.combatfeel.mixin;

import java.util.List;

import net.minecraft.class_3887;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Opens the living-entity renderer's feature list so this jar's held-item renderer can be
 * added to it. Vanilla {@link class_922} keeps the list private.
 */
@Mixin(class_922.class)
public interface LivingRendererFeaturesAccessor {

    /**
     * field_4738 is the renderer's feature list itself, so adding to it changes which layers are
     * drawn.
     */
    @Accessor("field_4738")
    List<class_3887<?, ?>> getCfFeatures();
}
