/*
 * Drives two claims through a live server: a Hollow Harvest player claims a banked Fortune prize
 * that spawns a wolf, and Beel adopts a tagged court wolf through /grimwake_summons recall. Both
 * wolves must be tamed to their claimer. The companion storage is then stored and the server
 * stopped. A second server on the same folder rebuilds the wolf from the saved record and checks
 * that its owner still matches Beel's id. The static helpers recalledCourtWolf and character are
 * shared with SummonCompanionUnloadTest.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1493;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Fortune creature prize and an adopted court companion are tamed to their claimer, and the stored companion stays so over a restart. */
class TamedPrizeAndCompanionTest {
    @TempDir Path run;

    @Test
    void prizeAndCompanionAreTamedToTheirClaimerOverARestart() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        console.join("Admin", 4);
        // Both origins are capped with -1 before any player is given them, as in the other tests
        // that use them.
        console.run("/grimwake cap origin hollow_harvest:hollow_harvest -1");
        console.run("/grimwake cap origin royal_origins:beelzebub -1");
        class_3222 hollow = console.join("Reaper", 4);
        character(console, hollow, HollowHarvestOrigin.ID);
        for (int i = 0; i < 4; i++) console.tick();
        class_2540 buf = PacketByteBufs.create();
        // A one-byte input of value 1 is sent from the player on the origin's input channel, the
        // same way a client would send it.
        buf.writeByte(1);
        Wire.toServer(hollow, HollowHarvestOrigin.INPUT, buf);
        // The prize is added straight to the player's Fortune bank with the TAMED result and a
        // wolf creature, so act() has a banked prize to claim.
        HollowHarvestFortune.Prize prize = new HollowHarvestFortune.Prize();
        prize.result = HollowHarvestSlots.TAMED;
        prize.creature = "minecraft:wolf";
        HollowHarvestFortune.bank(hollow).prizes.add(prize);
        // act(hollow, 241) claims the banked prize, and the text it returns begins with the
        // tamed-companion message.
        assertTrue(HollowHarvestFortune.act(hollow, 241).startsWith("Tamed Companion: A tamed "));
        // Index 0 is safe to take here because no other wolf exists yet; Beel's court wolf is only
        // spawned further down.
        class_1493 won = wolves(hollow.method_51469()).get(0);
        assertTrue(won.method_6181());
        assertEquals(hollow.method_5667(), won.method_6139());

        class_3222 beel = console.join("Beel", 0);
        beel.method_5808(0.5, 64, 0.5, 0, 0);
        character(console, beel, "royal_origins:beelzebub");
        class_3218 w = beel.method_51469();
        // This lays a 13 by 13 floor at y 63, with x and z from -6 to 6, under Beel before the
        // wolf is spawned beside them.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) w.method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
        class_1493 pet = recalledCourtWolf(console, beel);
        assertTrue(pet.method_6181());
        assertEquals(beel.method_5667(), pet.method_6139());
        // The summons are stored explicitly before the stop, so the record is on disk for the
        // second server.
        console.run("/grimwake_summons store");
        console.stop();

        // The court companion is stored with its whole data; the stand-in keeps no world entities over a restart, so the stored record's body is what comes back.
        Console again = new Console(false, run, line -> {});
        // Beel rejoins the new server, and the assertions below compare the saved owner with this
        // rejoined player's id.
        class_3222 back = again.join("Beel", 0);
        // Only the first record is read, because this run stores a single court companion.
        class_2487 record = SummonCompanionStorage.get(again.server).method_75(new class_2487()).method_10554("records", 10).method_10602(0);
        // The entity is rebuilt from the record's body compound in the rejoined player's world.
        // The cast requires that the record holds a wolf.
        class_1493 kept = (class_1493) class_1299.method_17842(record.method_10562("body"), back.method_51469(), e -> e);
        assertTrue(kept.method_6181());
        assertEquals(back.method_5667(), kept.method_6139());
    }

    /**
     * Collects every wolf among the world's entities, in the order the world lists them.
     */
    private static java.util.List<class_1493> wolves(class_3218 w) {
        java.util.List<class_1493> out = new java.util.ArrayList<>();
        for (class_1297 e : w.method_27909()) if (e instanceof class_1493 wolf) out.add(wolf);
        return out;
    }

    /** A wolf of Beelzebub's court beside the player, adopted by /grimwake_summons recall. */
    static class_1493 recalledCourtWolf(Console console, class_3222 beel) {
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
        return pet;
    }

    /**
     * Writes the origin and the confirmed flag straight onto the CharacterStore record, without
     * going through any selection command.
     */
    static void character(Console console, class_3222 p, String origin) {
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = origin;
        c.confirmed = true;
    }

    /**
     * Looks up the objective by name and creates it only on first use, with the same name as its
     * display text. It then sets the holder's score, so repeated calls reuse one objective.
     */
    private static void score(class_269 board, String holder, String name, int value) {
        var objective = board.method_1170(name);
        if (objective == null) objective = board.method_1168(name, class_274.field_1468, class_2561.method_43470(name), class_274.class_275.field_1472);
        board.method_1180(holder, objective).method_1128(value);
    }
}
