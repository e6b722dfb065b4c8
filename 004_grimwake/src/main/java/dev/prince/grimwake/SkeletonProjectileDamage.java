/*
 * Adjusts the damage of projectiles shot by players whose confirmed body is of the skeleton race,
 * scaling it with RaceStats, the world's method_5461 value and the store's race multiplier. Any
 * case that does not apply returns the amount unchanged.
 */
package dev.prince.grimwake;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.class_8103;

/** Scales projectile damage dealt by players of the skeleton race. */
public final class SkeletonProjectileDamage {
    private SkeletonProjectileDamage() { }

    public static float amount(class_1309 target, class_1282 source, float amount) {
        // Gives the damage back unchanged on the client side, for zero, negative or non-finite
        // amounts, for sources without the field_42247 tag, and when the attacker is not a server
        // player.
        if (target.method_37908().field_9236 || amount <= 0.0F || !Float.isFinite(amount)
                || !source.method_48789(class_8103.field_42247)
                || !(source.method_5529() instanceof class_3222 owner)) return amount;
        CharacterStore store = CharacterStore.get(owner.method_5682());
        // Reads the map directly, so a player without a character record gets null and is handled
        // below.
        CharacterStore.Character c = store.players.get(owner.method_5667());
        if (c == null || c.paused || Capacity.raceDisabled(owner)) return amount;
        Catalog.Body body = Catalog.body(c.body);
        Catalog.Origin origin = Catalog.origin(c.origin);
        // Both the body's and the origin's requirements must be met by installed mods.
        if (body == null || !"skeleton".equals(body.race()) || origin == null
                || !Catalog.available(body.requires(), Grimwake::installed)
                || !Catalog.available(origin.requires(), Grimwake::installed)) return amount;
        double scale = RaceStats.scale(owner.method_37908().method_8407().method_5461(), store.raceMultiplier);
        // With a projectile bonus of 0.25 the multiplier is 1.25, so 6 damage becomes 7.5.
        double multiplier = 1.0 + RaceStats.projectile(body, scale);
        if (body.sunDamage() > 0 && Grimwake.sunExposed(owner)) multiplier *= RaceStats.sunFactor(body.sunDamage());
        // Capped at Float.MAX_VALUE so a huge product cannot become infinity when cast to float.
        return (float) Math.min(Float.MAX_VALUE, amount * multiplier);
    }
}
