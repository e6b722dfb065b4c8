/*
 * Raises a positive, finite additive damage fraction by the attacker's race projectile bonus, only
 * when the source carries the checked damage tag and comes from a player. Every other case,
 * including client-side targets and paused, race-disabled or unavailable characters, returns the
 * fraction unchanged. The bonus comes from RaceStats.projectile, using a scale built from the
 * world difficulty and the store's race multiplier.
 */
package dev.prince.grimwake;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_8103;

/** Scales player projectile damage by the attacker's race bonus. */
public final class SkeletonProjectileDamage {
    /** The result is capped at the largest finite float. */
    public static float amount(class_1309 target, class_1282 source, float additiveFraction) {
        if (target.method_37908().field_9236 || additiveFraction <= 0 || !Float.isFinite(additiveFraction)
                || !source.method_48789(class_8103.field_42247)
                || !(source.method_5529() instanceof class_3222 player)) return additiveFraction;
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character character = store.players.get(player.method_5667());
        // Reads store.players directly; a player with no character entry keeps the input fraction.
        if (character == null || character.paused) return additiveFraction;
        if (Capacity.raceDisabled(player)) return additiveFraction;
        Catalog.Body body = Catalog.body(character.body);
        Catalog.Origin origin = Catalog.origin(character.origin);
        if (body == null || origin == null || !Catalog.available(body.requires(), Grimwake::installed)
                || !Catalog.available(origin.requires(), Grimwake::installed)) {
            return additiveFraction;
        }
        double scale = RaceStats.scale(player.method_37908().method_8407().method_5461(), store.raceMultiplier);
        // RaceStats.projectile never goes below -0.5, so the multiplier is at least 0.5. A
        // fraction of 0.4 with a bonus of 0.2 gives 0.48.
        double result = additiveFraction * (1.0 + RaceStats.projectile(body, scale));
        return (float) Math.min(Float.MAX_VALUE, result);
    }
}
