/*
 * Extends the list returned by class_1890's method_8229 so that stacks CthulhuEnchant.shield
 * accepts, and CthulhuEnchant.armor does not, can receive CthulhuEnchant.CHARM. At most one entry
 * is added, and only when the charm's own flags permit it, the list does not already hold it, and
 * one of its levels has a power window containing the given power.
 */
package dev.prince.grimwake.cthulhu.charm.mixin;

import dev.prince.grimwake.cthulhu.CthulhuEnchant;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1889;
import net.minecraft.class_1890;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1890.class)
public abstract class EnchantTableShieldMixin {
    @Inject(
            method = "method_8229(ILnet/minecraft/class_1799;Z)Ljava/util/List;",
            at = @At("RETURN"),
            require = 0
    )
    private static void cth6$shield(int power, class_1799 stack, boolean treasureAllowed, CallbackInfoReturnable<List<class_1889>> cir) {
        class_1887 charm = CthulhuEnchant.CHARM;
        if (charm == null || stack == null || stack.method_7960() || !CthulhuEnchant.shield(stack) || CthulhuEnchant.armor(stack)) {
            return;
        }
        // Skips when method_8193 is true while treasureAllowed is false, or when method_25950 is
        // false.
        if ((charm.method_8193() && !treasureAllowed) || !charm.method_25950()) {
            return;
        }
        List<class_1889> list = cir.getReturnValue();
        if (list == null) {
            return;
        }
        // Stops a duplicate entry when the original method already chose the charm.
        for (class_1889 enchantment : list) {
            if (enchantment.field_9093 == charm) {
                return;
            }
        }
        // Walks from method_8183 down to method_8187 and adds the first level whose range from
        // method_8182 to method_20742 includes power, so the highest matching level wins. For
        // example, if levels 3 and 2 both cover power 20, level 3 is added. If no level matches,
        // nothing is added.
        for (int level = charm.method_8183(); level >= charm.method_8187(); level--) {
            if (power >= charm.method_8182(level) && power <= charm.method_20742(level)) {
                list.add(new class_1889(charm, level));
                return;
            }
        }
    }
}
