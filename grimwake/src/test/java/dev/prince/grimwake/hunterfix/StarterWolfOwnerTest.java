/*
 * Makes Steve a confirmed hunter, gets a wolf by calling the starter-wolf mixin handler directly,
 * and checks the wolf is tamed by him and spared by summons and charms. It then lets the wolf kill
 * a zombie, which must add one kill to Steve's hunt. Last, it takes a bounty from skip through
 * accept to the quarry's spawn, where the wolf's kill must bring a claimed-bounty chat line.
 */
package dev.prince.grimwake.hunterfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.CthulhuCharm;
import dev.prince.grimwake.geo.GeoSummon;
import dev.prince.grimwake.hunterfix.mixin.StarterWolfMixin;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1493;
import net.minecraft.class_1642;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The Hunter's starting wolf is a tamed pup of theirs: the summons and charms spare it, and its kills credit the hunt and the bounty. */
class StarterWolfOwnerTest {
    @TempDir Path run;

    @Test
    void starterWolfIsTheHuntersAndItsKillsAreCreditedToThem() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        class_3218 w = p.method_51469();

        // The host runs StarterWolfMixin at the head of HunterStartingCompanion.prepare for the wolf id.
        Method pup = StarterWolfMixin.class.getDeclaredMethod("grimwake$wolfPup", class_3222.class, class_2960.class, CallbackInfoReturnable.class);
        pup.setAccessible(true);
        // Created cancellable, because Mixin lets a handler set a return value only on a
        // cancellable callback.
        CallbackInfoReturnable<class_1308> info = new CallbackInfoReturnable<>("prepare", true);
        pup.invoke(null, p, HunterFixHelpers.WOLF, info);
        class_1493 wolf = (class_1493) info.getReturnValue();
        assertNotNull(wolf);
        // The wolf must be tamed and a baby, and the third flag must be false.
        assertTrue(wolf.method_6181() && wolf.method_6109() && !wolf.method_24345());
        assertEquals(p.method_5667(), wolf.method_6139());
        // Spawned into the world before the summon and charm checks run on it.
        w.method_8649(wolf);
        assertFalse(GeoSummon.mayTarget(p, wolf));
        assertTrue(CthulhuCharm.owned(wolf));

        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), w);
        zombie.method_5808(0.5, 64, 3.5, 0, 0);
        w.method_8649(zombie);
        // A 1000-point hit with the wolf as attacker kills the zombie outright, and the kill must
        // be credited to Steve's hunt.
        zombie.method_5643(wolf.method_48923().method_48812(wolf), 1000f);
        HunterFixState.Hunt h = HunterFixState.get(console.server).hunt(p.method_5667());
        assertEquals(1, h.kills);

        // Skips the offered bounty, waits 40 ticks, then accepts the next one, which must leave
        // the bounty active.
        console.run("/hunter bounty skip");
        console.run("tick 40");
        console.run("/hunter bounty accept");
        assertEquals(HunterBounty.ACTIVE, h.bountyState, console.lines.toString());
        // Puts a block at y 63 under the bounty spot and stands Steve on it, so the quarry appears
        // during the next 40 ticks.
        w.method_8501(new class_2338(h.bx, 63, h.bz), class_2246.field_10009.method_9564());
        p.method_5808(h.bx + 0.5, 64, h.bz + 0.5, 0, 0);
        console.run("tick 40");
        // The quarry is looked up in the world by the bounty's stored mob id.
        class_1309 quarry = (class_1309) w.method_14190(h.bountyMob);
        assertNotNull(quarry, console.lines.toString());
        quarry.method_5643(wolf.method_48923().method_48812(wolf), 10000f);
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[chat] BOUNTY CLAIMED · ")), console.lines.toString());
    }
}
