package dev.prince.grimwake.cthulhu.abilities.mixin;

import dev.prince.grimwake.cthulhu.abilities.CthView;

import net.minecraft.class_1657;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Movement side of "you are in the water" for players.
 */
@Mixin(class_1657.class)
public abstract class CthPlayerMixin {
    /**
     * In {@code method_6091}, a fluid state never reads as empty while the player swims through air.
     */
    @Redirect(method = "method_6091(Lnet/minecraft/class_243;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3610;method_15769()Z"), require = 0)
    private boolean cth2$airHasFluid(class_3610 state) {
        // Air is checked first, so while swimming through air the state is never queried and false
        // ("not empty") comes back. With no ordinal given, every such call in the method is
        // redirected.
        return !CthView.air((class_1657) (Object) this) && state.method_15769();
    }
}
