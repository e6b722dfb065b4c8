/*
 * Gives other code read and write access to the attacking-player and player-hit-timer fields of
 * class_1309, so it can check or change which player holds kill credit and for how long.
 */
package dev.prince.grimwake.undead.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors to the {@code attackingPlayer} and {@code playerHitTimer} credit fields. */
@Mixin(class_1309.class)
public interface UndeadCreditAccess {
    @Accessor("attackingPlayer") class_1657 grimwake$getPlayer();
    @Accessor("attackingPlayer") void grimwake$setPlayer(class_1657 p);
    @Accessor("playerHitTimer") int grimwake$getTimer();
    @Accessor("playerHitTimer") void grimwake$setTimer(int t);
}
