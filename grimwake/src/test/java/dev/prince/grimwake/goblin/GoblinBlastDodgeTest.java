/*
 * Forces one Loot Goblin dodge on Steve, then hits him twice from the same skull and owner on one
 * tick. The first hit uses the skull's own damage type and the second the game's explosion type.
 * Both hits must be refused and his health left unchanged. This shows the blast is dodged because
 * the projectile was, not by a fresh roll.
 */
package dev.prince.grimwake.goblin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1322;
import net.minecraft.class_1642;
import net.minecraft.class_1677;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8109;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Loot Goblin that dodges an explosive projectile dodges its blast on the same tick too, without a roll. */
class GoblinBlastDodgeTest {
    @TempDir Path run;

    @Test
    void theBlastOfADodgedSkullIsDodgedToo() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        // Adds a -0.15 modifier named GoblinDodge.PENALTY_NAME to Steve before any hit lands.
        p.method_5996(class_5134.field_23716).method_26835(new class_1322(UUID.randomUUID(), GoblinDodge.PENALTY_NAME, -0.15,
                class_1322.class_1323.field_6331));
        // The owner is a zombie-type entity named wither; only its role as the skull's owner
        // matters here.
        class_1642 wither = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        class_1677 skull = new class_1677(new class_1299<>(class_1677::new, class_1311.field_17715,
                class_4048.method_18384(0.3125f, 0.3125f)), p.method_51469());
        class_8109 sources = p.method_51469().method_48963();
        float health = p.method_6032();

        // Forces a dodge on the next roll only, so the second hit has no forced roll behind it.
        GoblinDodge.forceNextForTests(p);
        assertFalse(p.method_5643(sources.method_48797(class_8111.field_42321, skull, wither), 4f));
        // The game's explosion damage type, one of minecraft:is_explosion.
        class_5321 explosion = class_5321.method_29179(class_7924.field_42534, new class_2960("explosion"));
        // Same skull and owner on the same tick, so this blast counts as part of the dodged
        // projectile and is refused too.
        assertFalse(p.method_5643(sources.method_48797(explosion, skull, wither), 6f));
        assertEquals(health, p.method_6032());
    }
}
