package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_1665;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1893;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Hunter's one-handed weapon loaded into a crossbow flies as its shot, and the bow's Punch drives the target along it. */
class HunterWeaponAmmoTest {
    @TempDir Path run;

    @Test
    void punchFromTheCrossbowPushesTheTargetAlongTheShot() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // Facing south (yaw 0), with a zombie five blocks ahead.
        p.method_5808(0.5, 64, 0.5, 0, 0);
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        zombie.method_5808(0.5, 64, 5.5, 0, 0);
        p.method_51469().method_8649(zombie);

        class_1799 crossbow = new class_1799(class_1802.field_8399);
        crossbow.method_7978(class_1893.field_9116, 2);
        p.method_6122(class_1268.field_5808, crossbow);
        p.method_6122(class_1268.field_5810, new class_1799(class_1802.field_8371));
        // What the crossbow's loading and its use do for a Hunter holding a one-handed weapon.
        assertTrue(HunterWeaponAmmo.load(p, crossbow));
        assertTrue(HunterWeaponAmmo.fireCrossbow(p, crossbow));
        class_1665 shot = null;
        for (class_1297 e : p.method_51469().method_27909()) if (e instanceof class_1665 a) shot = a;
        // The weapon lands as the shot's entity hit does.
        HunterWeaponAmmo.hit(shot, zombie);
        assertTrue(zombie.method_6032() < zombie.method_6063());
        // Punch 2 is a knockback of 1.0 along the shot (south), none across it.
        class_243 v = zombie.method_18798();
        assertEquals(1.0, v.field_1350, 0.01);
        assertEquals(0.0, v.field_1352, 0.05);
    }
}
