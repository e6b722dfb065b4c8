/*
 * At the head of the journal's sequence method, replaces its first command source parameter with
 * HunterBackAnchor's result, so the sequence runs from the player's back anchor when one is found.
 */
package dev.prince.grimwake.hunteranchor.mixin;

import dev.prince.grimwake.HunterBestiaryJournal;
import dev.prince.grimwake.hunteranchor.HunterBackAnchor;

import net.minecraft.class_2168;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = HunterBestiaryJournal.class, remap = false)
public abstract class JournalSequenceAnchorMixin {
    @ModifyVariable(method = "sequence", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private static class_2168 grimwake$hunterAnchor(class_2168 source) {
        return HunterBackAnchor.place(source);
    }
}
