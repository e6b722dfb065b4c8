/*
 * Makes a mob drop a player who counts as hidden: a class_3222 that passes method_5715 while the
 * apoli power lootgoblin:stealth_state is active with value 1. forget checks the mob's target, its
 * method_6065 entity and two brain memories against hidden, clears each one that holds a hidden
 * player, and then calls method_6340 on the navigation when the target or the first memory was
 * cleared.
 */
package dev.prince.grimwake.goblin;

import io.github.apace100.apoli.component.PowerHolderComponent;
import io.github.apace100.apoli.power.PowerType;
import io.github.apace100.apoli.power.PowerTypeRegistry;
import io.github.apace100.apoli.power.VariableIntPower;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

public final class GoblinStealth {
    private GoblinStealth() {
    }

    public static boolean hidden(class_1297 entity) {
        // apoli is checked before PowerState, so the power lookups run only when that mod is
        // loaded.
        return entity instanceof class_3222 player
                && player.method_5715()
                && FabricLoader.getInstance().isModLoaded("apoli")
                && PowerState.hidden(player);
    }

    public static void forget(class_1308 mob) {
        // When method_8608 holds, nothing is cleared.
        if (mob.method_37908().method_8608()) {
            return;
        }
        boolean targetHidden = hidden(mob.method_5968());
        if (targetHidden) {
            mob.method_5980(null);
        }
        if (hidden(mob.method_6065())) {
            mob.method_6015(null);
        }
        // The non-short-circuit | makes forgetMemory run even when targetHidden is already true.
        boolean memoryChanged = targetHidden | forgetMemory(mob, class_4140.field_22355);
        // This result is ignored, so clearing only this memory never triggers the navigation call.
        forgetMemory(mob, class_4140.field_18452);
        if (memoryChanged) {
            mob.method_5942().method_6340();
        }
    }

    /**
     * Returns true only when the memory is registered in the brain, holds an entity, and that
     * entity is hidden; the memory is erased in that case.
     */
    private static boolean forgetMemory(class_1308 mob, class_4140<class_1309> memory) {
        class_4095<?> brain = mob.method_18868();
        if (!brain.method_18896(memory)) {
            return false;
        }
        Optional<class_1309> target = brain.method_46873(memory);
        if (target.isPresent() && hidden(target.get())) {
            brain.method_18875(memory);
            return true;
        }
        return false;
    }

    private static final class PowerState {
        private static final class_2960 STATE = new class_2960("lootgoblin:stealth_state");

        // The player counts as hidden while the stealth state power is active and set to 1.
        static boolean hidden(class_3222 player) {
            // With no such power registered, nobody counts as hidden.
            if (!PowerTypeRegistry.contains(STATE)) {
                return false;
            }
            PowerType<?> power = PowerTypeRegistry.get(STATE);
            PowerHolderComponent component = PowerHolderComponent.KEY.get(player);
            // A missing power or a power of another type fails the instanceof check and yields
            // false.
            return component.getPower(power) instanceof VariableIntPower value
                    && value.isActive()
                    && value.getValue() == 1;
        }
    }
}
