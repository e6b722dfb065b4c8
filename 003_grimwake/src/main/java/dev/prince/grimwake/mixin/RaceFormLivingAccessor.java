/*
 * Exposes direct setters for four class_1309 fields, and an invoker that runs its setLivingFlag
 * method.
 */
package dev.prince.grimwake.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1309.class)
public interface RaceFormLivingAccessor {
    @Accessor("activeItemStack")
    void grimwake$setActiveItemStack(class_1799 stack);

    @Accessor("itemUseTimeLeft")
    void grimwake$setItemUseTimeLeft(int ticks);

    @Accessor("leaningPitch")
    void grimwake$setLeaningPitch(float pitch);

    @Accessor("lastLeaningPitch")
    void grimwake$setLastLeaningPitch(float pitch);

    /**
     * Unlike the setters above, this calls the method itself, so its own body runs.
     */
    @Invoker("setLivingFlag")
    void grimwake$setRenderLivingFlag(int flag, boolean active);
}
