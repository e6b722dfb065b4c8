/*
 * Calls ReanimatorGear.onDamageArmor directly, the way the Creation's armour hook does, on an
 * entity tagged fr.pet that wears two armour pieces, then reads each piece's damage value. With 4
 * damage from the first source type, the helmet wears by 1 and the chestplate stays at 0; the same
 * 4 from a second type then wears the chestplate to 1.
 */
package dev.prince.grimwake.reanimgear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Creation's armour wears from its hits, but fireproof netherite takes no wear from fire. */
class ReanimatorFireproofArmorTest {
    @TempDir Path run;

    @Test
    void fireWearsTheIronHelmetAndSparesTheNetheriteChestplate() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        // The entity is never added to the world; the gear method is handed it directly.
        class_1308 creation = (class_1308) class_1299.field_6051.method_5883(p.method_51469());
        creation.method_5780("fr.pet");
        class_1799 helmet = new class_1799(class_1802.field_8743), chest = new class_1799(class_1802.field_22028);
        creation.method_5673(class_1304.field_6169, helmet);
        creation.method_5673(class_1304.field_6174, chest);

        // The armour damage hook of the Creation (ReanimatorGear's mixin) hands each hit's amount here.
        ReanimatorGear.onDamageArmor(creation, p.method_51469().method_48963().method_48796(class_8111.field_42335, null), 4f, false);
        assertEquals(1, helmet.method_7919());
        assertEquals(0, chest.method_7919());
        ReanimatorGear.onDamageArmor(creation, p.method_51469().method_48963().method_48796(class_8111.field_42349, null), 4f, false);
        assertEquals(1, chest.method_7919());
    }
}
