/*
 * Enforces barehanded fighting for players that RaceCombat.enderman accepts. The HEAD hook on
 * attack cancels a swing with a melee weapon. For an empty main hand it instead adds a FIST
 * attack-damage modifier sized by RaceCombat.fistBonus. The RETURN hook then strips that modifier,
 * so the bonus exists only for the duration of that one attack call.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.RaceCombat;

import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Endermen fight barehanded: an attack with a melee weapon is cancelled, and an
 * empty-handed attack gets a temporary "Ender fist" damage bonus that is removed
 * again once the attack returns.
 */
@Mixin(class_1657.class)
public abstract class EndermanAttackMixin {

    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void grimwake$enderStart(class_1297 target, CallbackInfo ci) {
        class_1657 p = (class_1657) (Object) this;
        if (!RaceCombat.enderman(p)) return;
        class_1799 stack = p.method_6047();
        if (RaceCombat.meleeWeapon(stack)) {
            // The swing is cancelled on both sides, but only the server-side world sends the
            // action-bar message, so the player sees it once.
            if (!p.method_37908().field_9236) {
                p.method_7353(class_2561.method_43470("Endermen can't fight with weapons. Use your hands."), true);
            }
            ci.cancel();
            return;
        }
        class_1324 attribute = p.method_5996(class_5134.field_23721);
        if (attribute != null && stack.method_7960()) {
            // Removing any leftover FIST modifier first means the add never meets an existing
            // modifier with the same id.
            attribute.method_6200(RaceCombat.FIST);
            attribute.method_26835(new class_1322(
                    RaceCombat.FIST, "Ender fist", RaceCombat.fistBonus(p),
                    class_1322.class_1323.field_6328));
        }
    }

    @Inject(method = "attack", at = @At("RETURN"))
    private void grimwake$enderEnd(class_1297 target, CallbackInfo ci) {
        class_1324 attribute = ((class_1657) (Object) this)
                .method_5996(class_5134.field_23721);
        // The check keeps removal a no-op on attacks that never added the modifier, such as
        // non-Enderman players or non-empty hands.
        if (attribute != null && attribute.method_6199(RaceCombat.FIST) != null) {
            attribute.method_6200(RaceCombat.FIST);
        }
    }
}
