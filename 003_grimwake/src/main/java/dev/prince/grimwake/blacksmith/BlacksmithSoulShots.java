/*
 * Makes a player's arrow-like shots hit harder when the weapon in hand carries soul damage, and
 * keeps the name colour of soul-marked items matched to their sin. The entity-load hook finds the
 * shooter's held stack, asks shooter() whether it counts as ranged, and reads BlacksmithSoulLedger
 * for the bonus. A server tick hook runs recolor() over each online player's inventory every 100
 * ticks, using frame() and framed() to pick and apply the hue. TAG marks shots that already got
 * the bonus.
 */
package dev.prince.grimwake.blacksmith;

import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1665;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1839;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/** Shots fired from ranged weapons carrying soul damage gain extra damage. */
public final class BlacksmithSoulShots implements ModInitializer {
    static final String TAG = "grimwake.soul_shot";
    static final double SPEED = 3.0;

    /**
     * Turns each id string into an item tag key in the item registry, keeping the order given.
     */
    private static List<class_6862<class_1792>> tags(String... ids) {
        return java.util.stream.Stream.of(ids)
                .map(id -> class_6862.method_40092(class_7924.field_41197, new class_2960(id))).toList();
    }

    // Item tags that mark ranged and melee weapons.
    private static final List<class_6862<class_1792>> SHOOTERS = tags("c:bows", "c:crossbows",
            "c:ranged_weapons", "c:guns", "grimwake_reborn:soul_ranged_weapons");
    private static final List<class_6862<class_1792>> WEAPONS = tags("c:spears", "c:tridents", "c:weapons",
            "c:melee_weapons", "c:tools", "minecraft:swords", "minecraft:axes", "grimwake_reborn:soul_weapons");

    /**
     * Checks the cheap type test first, then the two use actions, and only then scans every
     * SHOOTERS tag.
     */
    public static boolean shooter(class_1799 stack) {
        if (stack.method_7909() instanceof class_1811) return true;
        class_1839 action = stack.method_7976();
        return action == class_1839.field_8953 || action == class_1839.field_8947
                || SHOOTERS.stream().anyMatch(stack::method_31573);
    }

    /**
     * Wider than shooter(): any BlacksmithGear weapon, any shooter, or anything in a WEAPONS tag.
     */
    public static boolean sealable(class_1799 stack) {
        return BlacksmithGear.weapon(stack) || shooter(stack) || WEAPONS.stream().anyMatch(stack::method_31573);
    }

    static void recolor(class_3222 player) {
        class_1661 inventory = player.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 item = inventory.method_5438(slot);
            class_2487 mark = item.method_7941("GrimwakeSoul");
            // Items without the GrimwakeSoul compound, or failing method_7938, are left alone.
            if (mark == null || !item.method_7938()) continue;
            int want = frame(mark.method_10550("sin"));
            class_5251 color = item.method_7964().method_10866().method_10973();
            // The name is only rewritten when its colour is missing or differs, so a pass over an
            // inventory that is already correct changes nothing.
            if (color == null || color.method_27716() != want)
                item.method_7977(framed(item.method_7964().method_27661(), mark.method_10550("sin")));
        }
    }

    // One distinct frame hue per sin.
    static final int[] FRAME = { 0x9966CC, 0xE0B050, 0xE05A8A, 0x4CAF6A,
                                 0xB87333, 0xD23C3C, 0x7A8BA8 };

    /**
     * floorMod keeps the index in range for any int: sin 9 gives index 2 and 0xE05A8A, and sin -1
     * gives index 6 and 0x7A8BA8.
     */
    static int frame(int sin) { return FRAME[Math.floorMod(sin, FRAME.length)]; }

    public static class_5250 framed(class_5250 name, int sin) {
        return name.method_27694(style -> style.method_36139(frame(sin)).method_10978(false));
    }

    // Soul damage of a ranged weapon; zero for anything else.
    private static double bonus(class_1799 item) {
        return shooter(item) ? BlacksmithSoulLedger.damage(item) : 0.0;
    }

    @Override
    public void onInitialize() {
        SinGlintStyle.init();
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // A shot already carrying TAG is skipped, so loading the same entity again cannot
            // stack the bonus.
            if (!(entity instanceof class_1665 shot)
                    || shot.method_5752().contains(TAG) || shot.method_18798().method_1027() < 1.0) return;
            class_1297 owner = shot.method_24921();
            if (!(owner instanceof class_3222 player)) return;  // only player shots get the bonus
            // Mainhand first, offhand second.
            double bonus = bonus(player.method_6047());
            // The offhand is only consulted when the mainhand gives nothing, so a mainhand bonus
            // wins even if the offhand's is larger.
            if (bonus <= 0.0) bonus = bonus(player.method_6079());
            if (bonus <= 0.0) return;
            shot.method_5780(TAG);
            // Adds a third of the soul damage: soul damage 6.0 raises the shot's value by 2.0.
            shot.method_7438(shot.method_7448() + bonus / 3.0);
        });
        // Every 100 ticks, refresh the frame colour of soul-marked item names.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Only ticks that are multiples of 100 pass: tick 200 runs, tick 250 returns.
            if (server.method_3780() % 100 != 0) return;
            for (class_3222 player : server.method_3760().method_14571()) recolor(player);
        });
    }
}
