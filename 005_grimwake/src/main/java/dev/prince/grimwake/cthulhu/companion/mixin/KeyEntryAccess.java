package dev.prince.grimwake.cthulhu.companion.mixin;

import net.minecraft.class_304;
import net.minecraft.class_459;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the key binding of one keybind row, so {@link HideDuplicateKeysMixin} can pick out the
 *  rows it hides. */
@Mixin(class_459.class_462.class)
public interface KeyEntryAccess {
    /**
     * The name must match the target field exactly, or the accessor fails.
     */
    @Accessor("field_2740")
    class_304 grimwake$binding();
}
