/*
 * Replaces a player's death message with their display name followed by " returned to their
 * phylactery". Every condition must hold: the damage source matches class_8111.field_42347, the
 * player has the "la.lethal" tag, their CharacterStore character is a confirmed, unpaused
 * "lich:lich", and their "li.bound" score is exactly 1. Any failed check leaves the vanilla
 * message.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.CharacterStore;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_8111;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1282.class)
public abstract class LichReturnDeathMessageMixin {
    @Inject(method = "getDeathMessage", at = @At("RETURN"), cancellable = true)
    private void grimwake$phylacteryMessage(class_1309 entity, CallbackInfoReturnable<class_2561> result) {
        if (!(entity instanceof class_3222 player) || !((class_1282) (Object) this).method_49708(class_8111.field_42347)
                || !player.method_5752().contains("la.lethal")) return;
        CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667());
        // The literal goes first, so a null origin simply fails the test.
        if (!"lich:lich".equals(character.origin) || !character.confirmed || character.paused) return;
        class_2995 board = player.method_5682().method_3845();
        class_266 objective = board.method_1170("li.bound");
        // The score's existence is checked before it is read; a value of 0 or 2 keeps the default
        // message.
        if (objective == null || !board.method_1183(player.method_5820(), objective)
                || board.method_1180(player.method_5820(), objective).method_1126() != 1) return;
        result.setReturnValue(player.method_5476().method_27661().method_10852(class_2561.method_43470(" returned to their phylactery")));
    }
}
