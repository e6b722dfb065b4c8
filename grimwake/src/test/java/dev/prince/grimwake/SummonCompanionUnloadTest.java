/*
 * Checks that a court wolf adopted by the summon recall stays recorded after the wolf entity is
 * removed from the world. It reuses the setup helpers of TamedPrizeAndCompanionTest to give Beel
 * the beelzebub origin and recall a wolf. It then removes the wolf with the reason field_27000 and
 * reads back the storage's saved records.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_1297;
import net.minecraft.class_1493;
import net.minecraft.class_2487;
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
        TamedPrizeAndCompanionTest.character(console, beel, "royal_origins:beelzebub");
        class_1493 pet = TamedPrizeAndCompanionTest.recalledCourtWolf(console, beel);
        pet.method_5650(class_1297.class_5529.field_27000);
        // The storage is written into a fresh compound, and the compound entries (tag type 10)
        // under records are counted. A count of 1 means the removal left the record in place.
        assertEquals(1, SummonCompanionStorage.get(console.server).method_75(new class_2487()).method_10554("records", 10).size());
    }
}
