package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * CthulhuNet.readDomain bounds the theme with the constant 4; it is
 * raised here to at least 9 so every theme is read.
 */
@Mixin(targets = "dev/prince/grimwake/cthulhu/CthulhuNet", remap = false)
public abstract class DomainThemeReadMixin {

    @ModifyConstant(method = "readDomain", constant = @Constant(intValue = 4),
                    remap = false)
    private static int grimwake$allThemes(final int count) {
        // max keeps any larger bound. Every literal 4 in readDomain is raised, not only the theme
        // bound.
        return Math.max(count, 9);
    }
}
