/*
 * Adds a command that puts the held weapon's enchantment damage bonus against a single tagged
 * nearby target into the caller's vh.damage score, scaled to hundredths.
 */
package dev.prince.grimwake;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2170;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_3222;

public final class VampireHuntEnchants implements ModInitializer {
    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                class_2170.method_9247("grimwake_hunt_enchants")
                        .executes(context -> apply(context.getSource().method_9207()))));
    }

    /**
     * An empty stack gives 0; otherwise the bonus is class_1890.method_8218 of the weapon and the
     * target's method_6046 value.
     */
    public static float bonusForTests(class_1799 weapon, class_1309 target) {
        return weapon.method_7960() ? 0.0F : class_1890.method_8218(weapon, target.method_6046());
    }

    private static int apply(class_3222 owner) {
        class_1799 weapon = owner.method_6079();
        if (weapon.method_7960() || !owner.method_5805()) {
            return 0;
        }
        List<class_1309> targets = owner.method_51469().method_8390(class_1309.class,
                owner.method_5829().method_1014(24), entity -> entity != owner
                        && entity.method_5805()
                        && entity.method_5752().contains("bso.target"));
        // Exactly one live entity tagged "bso.target" within 24 blocks is required; none or
        // several changes nothing.
        if (targets.size() != 1) {
            return 0;
        }
        // The objective is looked up, never created, so the command does nothing until it exists.
        class_266 objective = owner.method_7327().method_1165("vh.damage");
        if (objective == null) {
            return 0;
        }
        float bonus = bonusForTests(weapon, targets.get(0));
        // A non-finite or negative bonus is ignored, so the score never drops.
        if (!Float.isFinite(bonus) || bonus < 0.0F) {
            return 0;
        }
        class_267 damage = owner.method_7327().method_1180(owner.method_5820(), objective);
        // The sum is done in long and then clamped to 0..Integer.MAX_VALUE: score 150 with bonus
        // 2.5 gives 150 + 250 = 400.
        long combined = (long) damage.method_1126() + Math.round(bonus * 100.0F);
        damage.method_1128((int) Math.max(0L, Math.min(Integer.MAX_VALUE, combined)));
        return 1;
    }
}
