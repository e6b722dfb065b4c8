/*
 * Forces an outline for entities that HollowHarvestHumanAppearance.active marks, by making
 * isGlowing report true and getTeamColorValue report a fixed amber color.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.client.HollowHarvestHumanAppearance;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class HollowHarvestHumanOutlineMixin {
    @Inject(method = "isGlowing", at = @At("RETURN"), cancellable = true)
    private void hollowHarvest$amberEdge(CallbackInfoReturnable<Boolean> cir) {
        // Injected at RETURN, so an entity that already glows keeps true and only a false result
        // is overridden.
        if (HollowHarvestHumanAppearance.active((class_1297) (Object) this)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getTeamColorValue", at = @At("HEAD"), cancellable = true)
    private void hollowHarvest$edgeColor(CallbackInfoReturnable<Integer> cir) {
        if (HollowHarvestHumanAppearance.active((class_1297) (Object) this)) {
            // 0xE9A545 splits into red 0xE9, green 0xA5 and blue 0x45; it is returned at HEAD, so
            // team colors are ignored for these entities.
            cir.setReturnValue(0xE9A545);
        }
    }
}
