/*
 * Hooks the tail of the keybind list constructor, after every row exists. It walks a copy of the
 * entries and removes each key row whose binding's method_1431 value is in HIDDEN, using
 * KeyEntryAccess to read the binding. Rows of any other type stay. The class extends the list's
 * superclass so the mixin can call the inherited methods.
 */
package dev.prince.grimwake.cthulhu.companion.mixin;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_459;
import net.minecraft.class_6599;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Removes the Origins primary / secondary / ternary "Activate Power" rows from the keybind list
 *  once the list is built, so they are never drawn. The keybinds themselves are untouched. */
@Mixin(class_459.class)
public abstract class HideDuplicateKeysMixin extends class_4265<class_459.class_461> {

    /**
     * Matched exactly against each binding's method_1431 value, so a binding with any other name
     * is kept.
     */
    private static final Set<String> HIDDEN = Set.of(
            "key.origins.primary_active",
            "key.origins.secondary_active",
            "key.origins.ternary_active");

    /**
     * Exists only because the superclass has no no-argument constructor. Mixin does not merge this
     * constructor into the target.
     */
    protected HideDuplicateKeysMixin(
            class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        super(client, width, height, top, bottom, itemHeight);
    }

    @Inject(method = "<init>(Lnet/minecraft/class_6599;Lnet/minecraft/class_310;)V", at = @At("TAIL"))
    private void grimwake$hideDuplicateKeys(class_6599 parent, class_310 client, CallbackInfo ci) {
        // Iterates a copy because method_25330 removes from the live list, and changing that list
        // mid-loop would throw ConcurrentModificationException.
        for (class_459.class_461 entry : new ArrayList<>(method_25396())) {
            // Entries that are not class_462 rows fail the instanceof test and are never removed.
            if (entry instanceof class_459.class_462 row
                    && HIDDEN.contains(((KeyEntryAccess) row).grimwake$binding().method_1431())) {
                method_25330(entry);
            }
        }
    }

    /** Returns the list's focused element. */
    @Nullable
    public class_364 method_25399() {
        // Delegates to the superclass method_25336 and returns its result, which may be null.
        return super.method_25336();
    }
}
