package dev.prince.grimwake.mixin;

import net.minecraft.class_624;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Front legs of the wolf model, used to draw the paws. */
@Mixin(class_624.class)
public interface WolfModelAccessor {
    /**
     * The names must match the wolf model's mapped field names.
     */
    @Accessor("rightFrontLeg")
    class_630 grimwake$rightPaw();

    @Accessor("leftFrontLeg")
    class_630 grimwake$leftPaw();
}
