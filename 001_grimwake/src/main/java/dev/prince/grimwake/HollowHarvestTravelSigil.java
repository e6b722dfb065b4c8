/*
 * Registers two single-stack items, the travel sigil and the page eye, under fixed ids, reusing an
 * item already registered under an id instead of adding a duplicate. initialize runs once, keyed
 * on sigil being set, and until then every getter returns null. item and sigilItem return the same
 * item.
 */
package dev.prince.grimwake;

import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class HollowHarvestTravelSigil {
    public static final class_2960 ID = new class_2960("grimwake_reborn", "hollow_harvest_travel_sigil");
    public static final class_2960 EYE_ID = new class_2960("grimwake_reborn", "hollow_harvest_page_eye");
    private static class_1792 sigil;
    private static class_1792 eye;

    private HollowHarvestTravelSigil() {}

    public static void initialize() {
        if (sigil != null) return;
        sigil = register(ID);
        eye = register(EYE_ID);
    }

    private static class_1792 register(class_2960 id) {
        return class_7923.field_41178.method_10250(id)
                ? class_7923.field_41178.method_10223(id)
                : class_2378.method_10230(class_7923.field_41178, id, new class_1792(new class_1792.class_1793().method_7889(1)));
    }

    public static class_1792 item() { return sigil; }

    public static class_1792 sigilItem() { return sigil; }

    public static class_1792 eyeItem() { return eye; }

    public static boolean readyForTests() {
        return sigil != null && eye != null;
    }
}
