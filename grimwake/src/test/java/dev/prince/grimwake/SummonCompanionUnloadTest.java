package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1493;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A court companion whose chunk unloads keeps its record. */
class SummonCompanionUnloadTest {
    @TempDir Path run;

    @Test
    void anUnloadedCompanionKeepsItsRecord() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        console.join("Admin", 4);
        console.run("/grimwake cap origin royal_origins:beelzebub -1");
        class_3222 beel = console.join("Beel", 0);
        beel.method_5808(0.5, 64, 0.5, 0, 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(beel.method_5667());
        c.origin = "royal_origins:beelzebub";
        c.confirmed = true;
        class_3218 w = beel.method_51469();
        class_1493 pet = class_1299.field_6055.method_5883(w);
        pet.method_5808(2.5, 64, 0.5, 0, 0);
        pet.method_5780("ro.pet");
        pet.method_5780("ro.demoncourt");
        w.method_8649(pet);
        class_269 board = console.server.method_3845();
        score(board, beel.method_5820(), "ro.id", 5);
        score(board, beel.method_5820(), "ro.gen", 1);
        score(board, pet.method_5820(), "ro.owner", 5);
        score(board, pet.method_5820(), "ro.gen", 1);
        console.run("/grimwake_summons recall");
        pet.method_5650(class_1297.class_5529.field_27000);
        assertEquals(1, SummonCompanionStorage.get(console.server).method_75(new class_2487()).method_10554("records", 10).size());
    }

    private static void score(class_269 board, String holder, String name, int value) {
        var objective = board.method_1170(name);
        if (objective == null) objective = board.method_1168(name, class_274.field_1468, class_2561.method_43470(name), class_274.class_275.field_1472);
        board.method_1180(holder, objective).method_1128(value);
    }
}
