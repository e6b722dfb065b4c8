/*
 * Checks each function execution before it starts. It returns 0 and skips the function when the id
 * names a blocked weapon art and the source's method_9228() is a class_3222 in wolf form.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.WolfForms;

import java.util.Set;

import net.minecraft.class_2158;
import net.minecraft.class_2168;
import net.minecraft.class_2991;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player in wolf form cannot run the blade or arrowfall weapon-art functions. */
@Mixin(class_2991.class)
public abstract class WolfLegacyArtsMixin {
    @Inject(method = "execute(Lnet/minecraft/server/function/CommandFunction;Lnet/minecraft/server/command/ServerCommandSource;)I", at = @At("HEAD"), cancellable = true)
    private void grimwake$weaponArts(class_2158 function, class_2168 source, CallbackInfoReturnable<Integer> cir) {
        String id = function.method_9194().toString();
        // Every id under basic_origins:blades/ counts as a blade art except the four listed ones.
        // For example, basic_origins:blades/dismiss still runs in wolf form, while any other
        // blades id is blocked.
        boolean blade = id.startsWith("basic_origins:blades/")
                && !Set.of("basic_origins:blades/dismiss", "basic_origins:blades/cleanup", "basic_origins:blades/identify", "basic_origins:blades/hunt_finish").contains(id);
        if ((blade || id.equals("hunter:arrowfall/cast"))
                && source.method_9228() instanceof class_3222 player
                && WolfForms.active(player)) {
            // The 0 stands in for the function's result, and the function body never runs.
            cir.setReturnValue(0);
        }
    }
}
