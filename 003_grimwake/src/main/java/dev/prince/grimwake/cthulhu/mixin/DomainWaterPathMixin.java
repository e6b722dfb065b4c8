package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;

import net.minecraft.class_12;
import net.minecraft.class_1308;
import net.minecraft.class_1422;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_7;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Inside a fish's swim domain, an air block is reported to the path node
 * evaluation as {@code class_7.field_18}, so the fish can path through the
 * domain's virtual water.  Every other case falls through to vanilla.
 */
@Mixin(class_12.class)
public abstract class DomainWaterPathMixin {
    /**
     * require = 0 keeps a missing target from failing the load. The hook then never runs and fish
     * path as in vanilla.
     */
    @Inject(method = "method_25(Lnet/minecraft/class_1922;IIILnet/minecraft/class_1308;)Lnet/minecraft/class_7;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$virtualWaterNode(class_1922 world, int x, int y, int z, class_1308 mob,
            CallbackInfoReturnable<class_7> cir) {
        if (!(mob instanceof class_1422 fish)) return;
        CthulhuDomain d = CthulhuDomains.swimDomain(fish);
        // The block's centre is tested, so a block counts only when its midpoint lies in the
        // domain. No domain means vanilla.
        if (d == null || !d.contains(new class_243(x + 0.5, y + 0.5, z + 0.5))) return;
        // Only air is replaced. Solid or fluid blocks inside the domain keep their vanilla node
        // type.
        if (world.method_8320(new class_2338(x, y, z)).method_26215()) cir.setReturnValue(class_7.field_18);
    }
}
