/*
 * Lets SinGlint add its own entries to the sorted layer-to-buffer map field_20957 once the
 * class_4599 constructor returns. It also passes along the result of method_23000. Any runtime or
 * linkage error thrown by SinGlint is swallowed, so building the object never fails because of it.
 */
package dev.prince.grimwake.blacksmith.mixin;

import dev.prince.grimwake.client.SinGlint;

import java.util.SortedMap;

import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_4599;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers the {@link SinGlint} layer buffers. */
@Mixin(class_4599.class)
public abstract class SinGlintBufferMixin {
    @Shadow @Final private SortedMap<class_1921, class_287> field_20957;

    /**
     * Because require is 0, this mixin still applies if the constructor target cannot be found, in
     * which case no SinGlint buffers are added.
     */
    @Inject(method = "<init>()V", at = @At("RETURN"), require = 0)
    private void grimwake$sinGlintBuffers(CallbackInfo ci) {
        try { SinGlint.addBuffers(this.field_20957, ((class_4599) (Object) this).method_23000()); }
        catch (RuntimeException | LinkageError ignored) { /* buffers stay as they are */ }
    }
}
