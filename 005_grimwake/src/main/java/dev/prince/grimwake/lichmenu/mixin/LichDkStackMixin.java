/*
 * Passes each value returned by class_1799's method_7926 through LichMenuDk.attributes, together
 * with the stack and the slot, and returns that result to callers in place of the original.
 */
package dev.prince.grimwake.lichmenu.mixin;

import com.google.common.collect.Multimap;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.prince.grimwake.lichmenu.LichMenuDk;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets LichMenuDk adjust the attribute modifiers an item stack reports for a
 * slot.
 */
@Mixin(value = class_1799.class, priority = 100)
public abstract class LichDkStackMixin {

    /**
     * remap = false uses the method string as written; priority 100 is below Mixin's default of
     * 1000.
     */
    @ModifyReturnValue(method = "method_7926(Lnet/minecraft/class_1304;)Lcom/google/common/collect/Multimap;",
            at = @At("RETURN"), remap = false)
    private Multimap<class_1320, class_1322> grimwake$lichDkPower(
            Multimap<class_1320, class_1322> original, class_1304 slot) {
        return LichMenuDk.attributes((class_1799) (Object) this, slot, original);
    }
}
