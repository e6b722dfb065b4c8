package dev.prince.grimwake;

import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1766;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_5134;

/** Enderman race check, melee weapon detection and the fist damage bonus. */
public final class RaceCombat {
    public static final String ENDERMAN = "enderman";
    /** Modifier id for the fist damage bonus. */
    public static final UUID FIST = UUID.fromString("69690000-ef60-40d9-8fe2-000000000005");
    /** Fist damage bonus before difficulty and pack scaling. */
    public static final double FIST_BONUS = 5d;

    /**
     * False when there is no form or when the form's body is missing from the catalog.
     */
    public static boolean enderman(class_1657 player) {
        RaceForms.Form form = RaceForms.current(player);
        if (form == null) return false;
        Catalog.Body body = Catalog.body(form.body());
        return body != null && ENDERMAN.equals(body.race());
    }

    public static boolean meleeWeapon(class_1799 stack) {
        // Empty stacks and class_1811 items never count. Otherwise the listed item classes count,
        // as does any stack carrying a modifier for that attribute in that slot.
        if (stack.method_7960() || stack.method_7909() instanceof class_1811) return false;
        class_1792 item = stack.method_7909();
        return item instanceof class_1829 || item instanceof class_1766 || item instanceof class_1835
                || !stack.method_7926(class_1304.field_6173).get(class_5134.field_23721).isEmpty();
    }

    /** Scaled by difficulty and pack strength on the server; unscaled on the client. */
    public static double fistBonus(class_1657 player) {
        // A player with no server also gets the plain 5. On difficulty 3 with pack strength 1, the
        // bonus is 5 × 1.15 = 5.75.
        if (player.method_37908().field_9236 || player.method_5682() == null) return FIST_BONUS;
        return FIST_BONUS * RaceStats.scale(player.method_37908().method_8407().method_5461(),
                CharacterStore.get(player.method_5682()).raceMultiplier);
    }
}
