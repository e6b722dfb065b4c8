package dev.prince.grimwake.combatfeel;

import java.util.UUID;

import net.minecraft.class_1792;

/**
 * Reaches the vanilla attack speed modifier id, a protected static of the
 * item class, through a subclass.
 */
final class VanillaWeaponIds extends class_1792 {
    /**
     * The superclass requires a constructor, but attackSpeed is static, so no instance is needed.
     */
    private VanillaWeaponIds() {
        super(new class_1792.class_1793());
    }

    static UUID attackSpeed() {
        return class_1792.field_8001;
    }
}
