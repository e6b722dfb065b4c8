/*
 * Swaps two string constants in HunterCommands' static initializer, so the change applies once,
 * when the class loads.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.HunterCommands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Rewrites two of the help lines in HunterCommands. */
@Mixin(value = HunterCommands.class, remap = false)
public abstract class HunterHelpTextMixin {

    /**
     * No ordinal is given, so every occurrence of this text in the static initializer is replaced.
     */
    @ModifyConstant(method = "<clinit>",
            constant = @Constant(stringValue = "open the menu (again: next page)"), remap = false)
    private static String grimwake$secondary(String old) {
        return "the repair page: store or recall a loadout (again: close)";
    }

    @ModifyConstant(method = "<clinit>",
            // the second occurrence of this text (ordinal 1)
            constant = @Constant(stringValue = "the Field Journal", ordinal = 1), remap = false)
    private static String grimwake$sneakSecondary(String old) {
        // This text is a returned value, not a constant in the class, so the handler above does
        // not rewrite it again.
        return "open the menu (again: next page)";
    }
}
