/*
 * Alters HunterForgeHome in two ways. choose may be answered by HunterFixHelpers.heldChest for one
 * specific page and choice pair before its own code runs. Two hint strings, one in render and one
 * in choose, are replaced with text describing both the held-stack route and the placed-chest
 * route.
 */
package dev.prince.grimwake.hunterfix.mixin;

import dev.prince.grimwake.HunterForgeHome;
import dev.prince.grimwake.hunterfix.HunterFixHelpers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Lets the forge home link a held chest stack, and updates its hints to match. */
@Mixin(value = HunterForgeHome.class, remap = false)
public abstract class ForgeHomeHeldChestMixin {

    /** The storage link choice is answered from the held chest when possible. */
    @Inject(method = "choose(Lnet/minecraft/class_2168;II)I",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void grimwake$heldChest(net.minecraft.class_2168 source, int page, int choice,
                                            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Integer> cir) {
        // Only the pair page -18 with choice 29071 is intercepted; every other call to choose runs
        // unchanged.
        if (page == -18 && choice == 29071) {
            Integer r = HunterFixHelpers.heldChest(source);
            // A null from heldChest means no answer, so choose falls through to its normal
            // handling. Any non-null Integer becomes choose's result and its body is skipped.
            if (r != null) {
                cir.setReturnValue(r);
            }
        }
    }

    /** The home screen's hint text. */
    @ModifyConstant(method = "render(Lnet/minecraft/class_2168;I)V",
            constant = @Constant(stringValue = "Face a chest, then open\nHome & Sorting"), remap = false)
    private static String grimwake$hint(String old) {
        // The old value is ignored, and the replacement keeps a two-line layout through the
        // newline.
        return "Hold a chest stack to label it\n"
                + "or face a placed chest";
    }

    /**
     * The match is on the exact sentence; if a single character differs, no constant is found and
     * the old text stays.
     */
    @ModifyConstant(method = "choose(Lnet/minecraft/class_2168;II)I",
            constant = @Constant(stringValue = "Face an unlocked chest or barrel inside your "
                    + "home forge, then reopen Home & Sorting."), remap = false)
    private static String grimwake$hint2(String old) {
        return "Hold a chest (stack) and press Link Storage to label it, then place it "
                + "inside your home forge; or face a placed, unlocked chest or barrel there "
                + "and reopen Home & Sorting.";
    }
}
