package dev.prince.grimwake.combatfeel;

import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.item.v1.ModifyItemAttributeModifiersCallback;
import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Gives a torch held in the main hand a weapon attack speed, so it swings
 * slower than a bare hand.
 */
public final class CombatFeel implements ModInitializer {
    /** The torches item tag. */
    public static final class_6862<class_1792> TORCHES = class_6862.method_40092(class_7924.field_41197, new class_2960("hunter", "torches"));

    /**
     * Read once at class load; the modifier below uses this same object, and speedIdForTests
     * checks it by identity.
     */
    static final UUID WEAPON_SPEED = VanillaWeaponIds.attackSpeed();

    /** Attack speed added to a torch in the main hand. */
    public static final double TORCH_SPEED = -2.4;

    /**
     * Whether the stack is in the torches tag. Never throws: any failure
     * reads as "not a torch".
     */
    public static boolean torch(class_1799 stack) {
        try {
            // Null and empty stacks count as not a torch without reaching the tag lookup.
            return stack != null && !stack.method_7960() && stack.method_31573(TORCHES);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onInitialize() {
        ModifyItemAttributeModifiersCallback.EVENT.register((stack, slot, modifiers) -> {
            // Only the main hand is changed, so an off-hand torch keeps its modifiers.
            if (slot != class_1304.field_6173) return;
            if (!torch(stack)) return;
            // Leave an attack speed that is already there alone.
            if (modifiers.containsKey(class_5134.field_23723)) return;
            // With the player's base attack speed of 4, a torch swings at 4 - 2.4 = 1.6 per
            // second.
            modifiers.put(class_5134.field_23723, new class_1322(
                WEAPON_SPEED, "Weapon modifier", TORCH_SPEED, class_1322.class_1323.field_6328));
        });
    }

    /**
     * The summed additive attack speed on the main hand of the stack given,
     * or NaN if there is none.
     */
    public static double torchSpeedForTests(class_1799 stack) {
        double sum = 0;
        boolean any = false;
        for (var m : stack.method_7926(class_1304.field_6173).get(class_5134.field_23723)) {
            if (m.method_6182() == class_1322.class_1323.field_6328) {
                sum += m.method_6186(); any = true;
            }
        }
        // NaN tells no additive modifier apart from modifiers that sum to 0, such as +1 and -1.
        return any ? sum : Double.NaN;
    }

    /** Describes the id of the main hand attack speed modifier. */
    public static String speedIdForTests(class_1799 stack) {
        String answer = "no attack speed modifier";
        for (var m : stack.method_7926(class_1304.field_6173).get(class_5134.field_23723)) {
            // Identity is checked before equality; without an identical id, the last modifier seen
            // sets the answer.
            if (m.method_6189() == WEAPON_SPEED) return "the same object as Item.ATTACK_SPEED_MODIFIER_ID";
            if (m.method_6189().equals(WEAPON_SPEED)) answer = "an equal but different UUID object";
            else answer = "another id " + m.method_6189();
        }
        return answer;
    }
}
