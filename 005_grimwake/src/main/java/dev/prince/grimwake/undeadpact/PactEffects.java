/*
 * Mirrors each player's pact state as status effects. For each kin, the latest betrayal mark in
 * Betrayal.MARKS becomes the betrayer effect, and the player's live rallies in Horde.RALLY become
 * the horde effect, whose amplifier counts them. register must run before the effects are used;
 * tick calls refresh every 20 ticks, and show rewrites an effect only when it would visibly
 * change.
 */
package dev.prince.grimwake.undeadpact;

import java.util.UUID;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4081;
import net.minecraft.class_7923;

/**
 * Indicator status effects showing a player's active betrayal marks and horde rallies.
 */
public final class PactEffects {

    static final class Indicator extends class_1291 {
        Indicator(class_4081 c, int color) { super(c, color); }
        @Override public boolean method_5552(int d, int a) { return false; }  // status-only
    }

    public static final class_1291 HORDE = new Indicator(class_4081.field_18271, 0x5E8F3C);
    public static final class_1291 PIGLIN_HORDE = new Indicator(class_4081.field_18271, 0xE2B13C);
    public static final class_1291 BETRAYER = new Indicator(class_4081.field_18272, 0x8E1B1B);
    public static final class_1291 PIGLIN_BETRAYER = new Indicator(class_4081.field_18272, 0xC2452A);

    /**
     * Registers all four under the grimwake_reborn namespace; UndeadPact.onInitialize calls this
     * before any tick handler is set up.
     */
    static void register() {
        class_2378.method_10230(class_7923.field_41174, new class_2960("grimwake_reborn", "horde"), HORDE);
        class_2378.method_10230(class_7923.field_41174, new class_2960("grimwake_reborn", "piglin_horde"), PIGLIN_HORDE);
        class_2378.method_10230(class_7923.field_41174, new class_2960("grimwake_reborn", "betrayer"), BETRAYER);
        class_2378.method_10230(class_7923.field_41174, new class_2960("grimwake_reborn", "piglin_betrayer"), PIGLIN_BETRAYER);
    }

    /**
     * Any kin other than PIGLIN gets the plain undead effect.
     */
    static class_1291 horde(Kin kin) { return kin == Kin.PIGLIN ? PIGLIN_HORDE : HORDE; }
    static class_1291 betrayer(Kin kin) { return kin == Kin.PIGLIN ? PIGLIN_BETRAYER : BETRAYER; }

    /** Syncs the player's indicator effects with the current marks and rallies. */
    public static void refresh(class_3222 player) {
        long now = player.method_51469().method_8510();
        UUID id = player.method_5667();
        for (Kin kin : Kin.values()) {
            long betrayal = 0;
            // Takes the latest end time across this kin's marks for the player; a mark already
            // past can win here, but show then receives 0 and removes the effect.
            for (var entry : Betrayal.MARKS.entrySet()) {
                var mark = entry.getValue();
                if (mark.kin() == kin && mark.player().equals(id) && mark.until() > betrayal)
                    betrayal = mark.until();
            }
            show(player, betrayer(kin), betrayal > now ? (int) (betrayal - now) : 0, 0);

            long rally = 0;
            // Example: three live rallies give amplifier 2, eight give 5, and one gives 0.
            int helpers = 0;
            for (var companion : Horde.RALLY.values())
                if (companion.kin() == kin && companion.owner().equals(id) && companion.until() > now) {
                    helpers++;
                    if (companion.until() > rally) rally = companion.until();
                }
            // Each extra rally raises the amplifier by one, capped at 5.
            show(player, horde(kin), rally > now ? (int) (rally - now) : 0,
                    Math.max(0, Math.min(5, helpers - 1)));
        }
    }

    static void show(class_3222 player, class_1291 effect, int ticks, int amplifier) {
        class_1293 current = player.method_6112(effect);
        // A zero or negative duration means nothing is active, so any effect still showing is
        // removed.
        if (ticks <= 0) {
            if (current != null) player.method_6016(effect);
            return;
        }
        // Avoid packet spam while preserving the exact class/amplifier meaning.
        if (current != null && current.method_5578() == amplifier
                && Math.abs(current.method_5584() - ticks) <= 30) return;
        // Example: a showing 580 against a new 600 differs by 20 and is kept, which covers the
        // 20-tick gap between refreshes; a changed amplifier or a gap above 30 replaces the
        // effect.
        if (current != null) player.method_6016(effect);
        player.method_6092(new class_1293(effect, ticks,
                amplifier, false, false, true));
    }

    static void tick(class_3218 world) {
        if (world.method_8510() % 20 != 0) return;
        // Players still wearing any indicator are refreshed even after both maps are empty, so the
        // last effects are removed instead of running out on their own.
        boolean active = !Betrayal.MARKS.isEmpty() || !Horde.RALLY.isEmpty();
        for (class_3222 player : world.method_18456()) {
            if (active || player.method_6059(HORDE) || player.method_6059(PIGLIN_HORDE)
                    || player.method_6059(BETRAYER) || player.method_6059(PIGLIN_BETRAYER))
                refresh(player);
        }
    }

    /**
     * Test hook listing name=duration/amplifier for each indicator, with 0/0 when the effect is
     * absent.
     */
    public static String stateForTests(class_3222 player) {
        StringBuilder b = new StringBuilder();
        for (Object[] e : new Object[][]{{"betrayer", BETRAYER}, {"horde", HORDE},
                {"piglin_betrayer", PIGLIN_BETRAYER}, {"piglin_horde", PIGLIN_HORDE}}) {
            class_1293 i = player.method_6112((class_1291) e[1]);
            b.append(b.length() == 0 ? "" : " ").append(e[0]).append('=')
                    .append(i == null ? 0 : i.method_5584()).append('/').append(i == null ? 0 : i.method_5578());
        }
        return b.toString();
    }
}
