/*
 * Tests the Gluttony spray command. It is refused before the origin check passes; then one spray
 * goes down +z, a second press comes during the rest, and twenty ticks let the coat and puddle
 * act. The static helpers are shared with the crowd test in this package: they spawn zombies,
 * answer the origin predicate and get or create Steve's scores.
 */
package dev.prince.grimwake.glutvomit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gluttony's Vile Bile through its command: the spray, its coats and puddles, and its refusals. */
class VileBileTest {
    @TempDir Path run;

    /**
     * A zombie entity type built in place, 0.6 wide and 1.95 high, used for every target.
     */
    static final class_1299<class_1642> ZOMBIE =
            new class_1299<>(class_1642::new, class_1311.field_6302, class_4048.method_18384(0.6f, 1.95f));

    /**
     * Spawns one zombie at the given point with no rotation and returns it so tests can read its
     * coats and health.
     */
    static class_1642 zombie(class_3218 world, double x, double y, double z) {
        class_1642 z0 = new class_1642(ZOMBIE, world);
        z0.method_5808(x, y, z, 0, 0);
        world.method_8649(z0);
        return z0;
    }

    /** The origin datapack's predicate, as the server answers it for a Gluttony player. */
    static void gluttony(Console console) {
        // Registers execute if predicate rykard:origin on the server's dispatcher with a result of
        // 1, so that predicate passes for Steve.
        console.server.method_3734().method_9235().register(LiteralArgumentBuilder.<class_2168>literal("execute")
                .then(LiteralArgumentBuilder.<class_2168>literal("if").then(LiteralArgumentBuilder.<class_2168>literal("predicate")
                        .then(LiteralArgumentBuilder.<class_2168>literal("rykard:origin").executes(c -> 1)))));
    }

    static class_267 score(Console console, String name) {
        class_2995 sb = console.server.method_3845();
        // Reuses the objective when one of that name exists and creates it otherwise, so repeated
        // calls with one name read the same score.
        class_266 o = sb.method_1165(name) != null ? sb.method_1165(name)
                : sb.method_1168(name, class_274.field_1468, class_2561.method_43470(name), class_274.class_275.field_1472);
        // Returns Steve's score on that objective, since every test here joins as Steve.
        return sb.method_1180("Steve", o);
    }

    @Test
    void sprayCoatsWhatItPassesLeavesAPuddleAndRests() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        // Runs before gluttony(), so the refusal for a player without the origin is checked first.
        console.run("/grimwake_vile_bile");
        assertTrue(console.lines.contains("[action bar] Vile Bile belongs to Gluttony."), console.lines.toString());
        gluttony(console);
        class_3218 world = p.method_51469();
        double x = p.method_23317(), y = p.method_23318(), z = p.method_23321();
        // Keeps the spot but sets yaw and pitch to 0, facing +z, where every target stands.
        p.method_5808(x, y, z, 0, 0);
        class_1642 near = zombie(world, x, y, z + 3);
        // 10.5 blocks down the stream; the spray must leave it uncoated, and it gets its coat from
        // the puddle later.
        class_1642 beyond = zombie(world, x, y, z + 10.5);
        // A block under the stream's path at z + 9.3, one below Steve's feet; exactly one puddle
        // is expected after the spray.
        world.method_8501(class_2338.method_49637(x, y - 1, z + 9.3), class_2246.field_10009.method_9564());
        // Starts the bonus at 500; the spray takes 100, leaving the 400 checked below.
        score(console, "ry.bonus").method_1128(500);
        // Stores one remembered meal, which the spray must clear.
        MealMemory.rememberForTests(p, "minecraft:cooked_beef");
        Wire.SENT.clear();

        console.run("/grimwake_vile_bile");
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[action bar] VILE BILE"), console.lines.toString());
        assertTrue(console.lines.get(console.lines.size() - 1).endsWith("1 coated"), console.lines.toString());
        assertEquals(1, AcidCoats.stacksForTests(near));
        assertEquals(0, AcidCoats.stacksForTests(beyond));
        assertEquals(1, AcidPuddles.puddlesForTests());
        assertTrue(MealMemory.memoryForTests(p).isEmpty());
        assertTrue(Wire.SENT.stream().anyMatch(s -> s.channel().equals(VileBile.SPRAY) && s.player() == p));

        // A second press inside the rest is refused.
        console.run("/grimwake_vile_bile");
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[action bar] Vile Bile rests: 8s."), console.lines.toString());
        // The refused press costs nothing, so the bonus is still 400.
        assertEquals(400, score(console, "ry.bonus").method_1126());

        // The coat bites once a second; the puddle stings the one standing in it.
        float before = near.method_6032();
        // Runs twenty ticks, one second, so the coat bites near once. In the same second the
        // puddle stings beyond once and gives it one coat.
        for (int i = 0; i < 20; i++) console.tick();
        assertTrue(near.method_6032() < before, "the coat bites");
        assertEquals(1, AcidPuddles.stungForTests(beyond));
        assertEquals(1, AcidCoats.stacksForTests(beyond));
    }
}
