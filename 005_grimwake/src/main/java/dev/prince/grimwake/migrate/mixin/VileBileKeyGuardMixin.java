package dev.prince.grimwake.migrate.mixin;

import dev.prince.grimwake.migrate.GrimwakeMigrate;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the vile bile cast stop with "KEY GUARD" for players carrying the Key
 * Guard.
 *
 * Pseudo-mixin: the target class may be absent, and {@code require = 0} lets
 * the injection skip quietly then.
 */
@Pseudo
@Mixin(targets = "dev/prince/grimwake/glutvomit/VileBile", remap = false)
public abstract class VileBileKeyGuardMixin {

    /**
     * Injected at HEAD and cancellable, so setting the return value skips the whole cast body.
     * When keyGuard is false, the original cast runs unchanged.
     */
    @Inject(
            method = "cast(Lnet/minecraft/class_3222;)Ljava/lang/String;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void grimwake$migrateKeyGuard(class_3222 p, CallbackInfoReturnable<String> cir) {
        if (GrimwakeMigrate.keyGuard(p)) {
            cir.setReturnValue("KEY GUARD");
        }
    }
}
