/*
 * Wraps the Consumer of item stacks passed into class_52's method_328. Each stack the wrapper
 * receives goes through CharmBooks.process, using the random taken from the context argument,
 * before it reaches the original consumer.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.charm.CharmBooks;

import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_47;
import net.minecraft.class_52;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_52.class)
public abstract class CharmBookLootMixin {
    @ModifyVariable(
            method = "method_328(Lnet/minecraft/class_47;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0
    )
    private Consumer<class_1799> cth6$charmBooks(Consumer<class_1799> out, class_47 context) {
        // A null consumer is returned unchanged instead of being wrapped, so the original call
        // sees the same null.
        if (out == null) {
            return out;
        }
        // The random is fetched once per call and shared by every stack that passes through the
        // wrapper.
        class_5819 random = context.method_294();
        return stack -> {
            CharmBooks.process(stack, random);
            out.accept(stack);
        };
    }
}
