/*
 * Registers a grimwake_reborn:honeyed status effect once. Other code can then give an entity that
 * effect for as long as its BeelzebubWebbing.COBWEBBED effect has left, or test whether an entity
 * has it.
 */
package dev.prince.grimwake;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_4081;
import net.minecraft.class_7923;

public final class BeelzebubHoney {
    public static class_1291 HONEYED;

    private BeelzebubHoney() {
    }

    public static void register() {
        // Repeat calls return early, so the registry entry is created only once.
        if (HONEYED != null) return;
        HONEYED = class_2378.method_10230(class_7923.field_41174, new class_2960("grimwake_reborn", "honeyed"),
                new class_1291(class_4081.field_18273, 0xE8B030) {
                });
    }

    public static void mark(class_1309 entity) {
        class_1291 web = BeelzebubWebbing.COBWEBBED;
        // mark does nothing before either effect is registered, or when the entity has no
        // COBWEBBED instance.
        if (web == null || HONEYED == null || entity == null) return;
        class_1293 instance = entity.method_6112(web);
        if (instance == null) return;
        entity.method_6092(new class_1293(
                HONEYED, instance.method_5584(), 0, false, false, false));
    }

    public static boolean has(class_1309 entity) {
        return HONEYED != null && entity.method_6059(HONEYED);
    }
}
