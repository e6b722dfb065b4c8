package dev.prince.grimwake.hunterfix.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Access to a mob's goal selector and its peaceful-difficulty check. */
@Mixin(net.minecraft.class_1308.class)
public interface MobGoalsAccessor {
    /**
     * These names must match class_1308's members as written; Mixin generates the bodies.
     */
    @org.spongepowered.asm.mixin.gen.Accessor("field_6201")
    net.minecraft.class_1355 grimwake$goals();

    @org.spongepowered.asm.mixin.gen.Invoker("method_23734")
    boolean grimwake$disallowedInPeaceful();
}
