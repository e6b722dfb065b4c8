package dev.prince.grimwake.lichdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.MixinTargets;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1657;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8110;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Death Knight bonus in the damage a zombie takes from a started lich's magic, through the damage hook's handler. */
class LichSpellScaleTest {
    @TempDir Path run;

    @Test
    void startedLichsMagicHitsWithTheUnholyBonus() throws Exception {
        // Eternal Attributes' unholy power, which its mod registers and gives players: 20 points is a bonus of 1.0.
        class_1320 unholy = class_2378.method_10230(class_7923.field_41190, LichDeathKnight.UNHOLY, new class_1320("attribute.unholy", 0, 0, 1024));
        FabricDefaultAttributeRegistry.register(class_1299.field_6097, class_1657.method_26956().method_26868(unholy, 20));
        Console console = new Console(false, run, line -> {}).start();
        class_3222 lich = console.join("Steve", 4);
        class_269 board = lich.method_7327();
        board.method_1180("Steve", board.method_1168("li.started", class_274.field_1468, class_2561.method_43470("li.started"),
                class_274.class_275.field_1472)).method_1128(1);
        console.run("/lichdk info");
        assertTrue(console.lines.get(console.lines.size() - 1).contains("Now: magic x2.00"), console.lines.toString());

        class_1309 zombie = MixinTargets.patchedZombie("dev/prince/grimwake/lichdk/mixin/LichSpellScaleMixin", lich.method_51469());
        lich.method_51469().method_8649(zombie);
        // A damage type that the data pack files under grimwake:lich_flat.
        class_6880<class_8110> lichFlat = new class_6880<>() {
            public boolean method_40220(class_6862 tag) { return tag == LichDeathKnight.LICH_MAGIC; }
        };
        float health = zombie.method_6032();
        assertTrue(damage(zombie, new class_1282(lichFlat, lich), 3f));
        assertEquals(health - 6f, zombie.method_6032(), 1e-4);
        // Other damage from the same lich is left as it is.
        zombie.field_6008 = 0;
        assertTrue(damage(zombie, new class_1282(null, lich), 3f));
        assertEquals(health - 9f, zombie.method_6032(), 1e-4);
    }

    /** What the patched class_1309.method_5643 does: its amount first goes through the mixin's handler. */
    private static boolean damage(class_1309 victim, class_1282 source, float amount) throws Exception {
        Method handler = victim.getClass().getDeclaredMethod("grimwake$lichdkSpell", float.class, class_1282.class, float.class);
        handler.setAccessible(true);
        return victim.method_5643(source, (float) handler.invoke(victim, amount, source, amount));
    }
}
