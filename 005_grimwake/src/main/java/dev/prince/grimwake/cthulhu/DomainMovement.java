package dev.prince.grimwake.cthulhu;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/** Shared movement rules for entities inside an aquatic domain. */
public final class DomainMovement {

    public static boolean player(class_1657 player) {
        // Flying players are not treated as swimming.
        return !player.method_31549().field_7479 && DomainView.swims(player);
    }

    public static boolean water(class_1309 entity) {
        return entity instanceof class_1657 playerUnit ? player(playerUnit)
                : entity instanceof class_1308 mob && CthulhuDomains.virtualWater(mob);
    }

    // In domain water, a pathing mob with a visible target drifts up or down toward it.
    public static void travel(class_1309 entity) {
        if (!water(entity)) return;
        entity.method_38785();
        if (!(entity instanceof class_1314 mob) || entity.method_5765()
                || entity.method_5799()) return;
        class_1309 target = mob.method_5968();
        if (target == null || !target.method_5805() || !mob.method_6057(target)) return;
        // Difference between the two body centres, each taken as feet plus half the height.
        double dy = target.method_23318() + target.method_17682() * 0.5 - (mob.method_23318() + mob.method_17682() * 0.5);
        // Inside 0.4 blocks there is no push, so the mob does not bob around its target's level.
        if (Math.abs(dy) < 0.4) return;
        class_243 velocity = mob.method_18798();
        // The push is 1.5% of the gap, capped at ±0.04 per tick. A gap of 2 gives 0.03, and a gap
        // of 5 gives 0.04.
        double vertical = Math.max(-0.04, Math.min(0.04, dy * 0.015));
        // Total vertical speed stays within ±0.22.
        mob.method_18799(new class_243(velocity.field_1352,
                Math.max(-0.22, Math.min(0.22, velocity.field_1351 + vertical)), velocity.field_1350));
    }
}
