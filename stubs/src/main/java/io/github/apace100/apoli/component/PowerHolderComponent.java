// Stand-in for building and running the mod here: a plain replacement of Apoli, not its code.
package io.github.apace100.apoli.component;

import dev.onyxstudios.cca.api.v3.component.ComponentKey;

import io.github.apace100.apoli.power.Power;
import io.github.apace100.apoli.power.PowerType;

import net.minecraft.class_2960;

/** The powers an entity holds. */
public interface PowerHolderComponent {
    ComponentKey<PowerHolderComponent> KEY = new ComponentKey<>(new class_2960("apoli", "powers"));

    <T extends Power> T getPower(PowerType<T> powerType);
}
