package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.HunterSubdue;
import dev.prince.grimwake.HunterWebArrows;
import java.nio.file.Path;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1667;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Soul shots: an arrow loosed from a bow sealed with a captured beast's soul carries a third of its bonus. */
class BlacksmithSoulShotsTest {
    @TempDir Path run;

    @Test
    void aSealedBowsShotDealsItsSoulBonus() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        assertTrue(Grimwake.select(p, "hunter:hunter", "human", false).startsWith("Character confirmed"));
        p.method_5808(0.5, 64, 0.5, 0, 0);
        class_1309 zombie = (class_1309) class_1299.field_6051.method_5883(p.method_51469());
        zombie.method_5808(0.5, 64, 5.5, 0, 0);
        p.method_51469().method_8649(zombie);
        for (int i = 0; i < HunterWebArrows.MAX; i++) HunterWebArrows.hit(null, p, zombie);
        console.run("/grimwake_hunter_subdue capture");

        // Beast Binding at the forge seals the captive into the held bow.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8102));
        BlacksmithSoulLedger.Quote quote = BlacksmithSoulLedger.quote(p, HunterSubdue.list(p).get(0).token());
        assertTrue(BlacksmithSoulLedger.seal(p, quote).endsWith("soul is sealed in this weapon."), quote.denial());

        // The bow looses its arrow.
        class_1667 arrow = new class_1667(new class_1299<>(class_1667::new, class_1311.field_17715, class_4048.method_18384(0.5f, 0.5f)), p.method_51469());
        arrow.method_7432(p);
        arrow.method_18799(new class_243(0, 0, 3));
        p.method_51469().method_8649(arrow);
        assertTrue(arrow.method_5752().contains(BlacksmithSoulShots.TAG));
        // An arrow's own 2 plus a third of the soul's bonus.
        assertEquals(2.0 + quote.damageBonus() / 3.0, arrow.method_7448(), 1e-9);
    }
}
