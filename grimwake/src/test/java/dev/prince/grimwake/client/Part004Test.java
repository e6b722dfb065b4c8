/*
 * Ties the orb recipe editor, the safe spawn toggle, the wolf form and the werewolf entity to a
 * started client console. One console and one level-4 player are shared. Commands and gated menu
 * requests change the player's CharacterStore entry, the recipes.json config and the recipe data
 * pack in the world folder. Each test reads these back. Tests read their starting state before
 * they toggle anything, and they put the operator level back, so the order they run in does not
 * matter.
 */
package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.OrbRecipes;
import dev.prince.grimwake.RaceForms;
import dev.prince.grimwake.WerewolfForm;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_2540;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 004 joined to the start: the orb recipe editor, safe spawn, the wolf form and the werewolf entity. */
class Part004Test {
    /**
     * Static so the start method can use it. The world, config and pack folders live here for all
     * tests.
     */
    @TempDir static Path run;
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
    }

    /** Sends a menu request as the client does and lets the server's two-tick request gate pass. */
    private static String request(String action, String origin, String body) {
        // Three ticks clear the two-tick gate, so the request is not refused for coming too soon.
        for (int i = 0; i < 3; i++) console.tick();
        GrimwakeClient.request(action, origin, body, false);
        // The answer is read from the snapshot straight after the request, with no tick in
        // between.
        return GrimwakeClient.snapshot.message();
    }

    /**
     * Looks up Steve's stored character on every call, so each check sees the current entry.
     */
    private static CharacterStore.Character character() {
        return CharacterStore.get(console.server).player(console.player.method_5667());
    }

    /**
     * Counts the files in the recipes folder of the world's grimwake_orb_recipes pack. If the
     * folder is missing, Files.list throws. The try-with-resources closes the directory stream.
     */
    private static long packFiles() throws Exception {
        Path dir = console.server.method_27050(class_5218.field_24186).resolve("grimwake_orb_recipes/data/grimwake_reborn/recipes");
        try (var files = Files.list(dir)) { return files.count(); }
    }

    @Test
    void recipeCommandsListTheRecipesAndTurnCraftingOffInTheConfigAndThePack() throws Exception {
        console.run("/grimwake recipes list");
        // Uses contains rather than the last line, so the check holds whatever other output comes
        // after it.
        assertTrue(console.lines.contains("[chat] Origin orb recipes:\n- origin_orb_membrane (shaped, 1 orb)\n"
            + "- origin_orb_blaze (shaped, 1 orb)\n- origin_orb_shulker (shaped, 1 orb)"), console.lines.toString());
        // One file per recipe: three recipes give three files.
        assertEquals(3, packFiles());

        console.run("/grimwake recipes crafting false");
        assertEquals("[chat] Origin orb crafting off.", console.lines.get(console.lines.size() - 1));
        String config = Files.readString(run.resolve("config/grimwake_reborn/recipes.json"));
        // The config keeps the recipes but records enabled as false.
        assertTrue(config.contains("\"enabled\": false") && config.contains("origin_orb_blaze"), config);
        // With crafting off the recipes stay in the config, but the data pack no longer holds any.
        assertEquals(0, packFiles());
        console.run("/grimwake recipes list");
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[chat] Origin orb recipes (crafting off):"));

        console.run("/grimwake recipes crafting true");
        // Turning crafting back on writes all three files again, and it leaves the pack as the
        // other tests expect.
        assertEquals(3, packFiles());
    }

    @Test
    void operatorsOpenRequestOpensTheEditorWithTheListAndOthersAreRefused() {
        console.run("/grimwake menu");
        OriginScreen menu = assertInstanceOf(OriginScreen.class, console.minecraft.field_1755);
        // Presses every widget labelled exactly ORB RECIPES. The loop does not stop at the first
        // match.
        for (var w : menu.method_25396())
            if (((class_339) w).method_25369().getString().equals("ORB RECIPES")) ((class_4185) w).method_25306();
        RecipeScreen editor = assertInstanceOf(RecipeScreen.class, console.minecraft.field_1755);
        // The editor lists the recipes in the config's order: membrane, blaze, shulker.
        assertEquals(List.of("origin_orb_membrane", "origin_orb_blaze", "origin_orb_shulker"), editor.recipes.stream().map(r -> r.name).toList());
        // The editor keeps the chooser as its parent.
        assertSame(menu, editor.parent);

        // The server checks every request, whatever the client shows.
        console.minecraft.method_1507(null);
        // Drops Steve to level 0 just for the send, then puts 4 back before asserting. A failed
        // assertion then cannot leave the shared player without operator rights for later tests.
        console.server.method_3760().setOperator(console.player.method_5667(), 0);
        class_2540 open = PacketByteBufs.create();
        // The open action is written with a maximum string length of 16.
        open.method_10788("open", 16);
        ClientPlayNetworking.send(OrbRecipes.CHANNEL, open);
        console.server.method_3760().setOperator(console.player.method_5667(), 4);
        assertEquals("[action bar] Only ops or the world owner can change the origin orb recipes.", console.lines.get(console.lines.size() - 1));
        assertNull(console.minecraft.field_1755);
    }

    @Test
    void safeSpawnRequestTogglesTheSettingAndSaysSo() {
        // Reads the current flag first, so the test holds whether another test already toggled it.
        boolean off = character().safeSpawnOff;
        String first = request("safespawn", "", "");
        assertEquals(!off, character().safeSpawnOff);
        String second = request("safespawn", "", "");
        assertEquals(off, character().safeSpawnOff);
        // The two replies are put in on-then-off order, whichever way the flag started.
        assertEquals(List.of("Safe spawn off.", "Safe spawn on. After you join or respawn you can't get hurt till you move a bit."),
            off ? List.of(second, first) : List.of(first, second));
    }

    @Test
    void wolfRequestTogglesTheWerewolfsFormAndSendsTheFormPacket() {
        // Werewolves are off until an operator opens the race, and then only a werewolf transforms.
        assertEquals("The werewolf transformation is turned off for now.", request("wolf", "", ""));
        // The cap command with -1 opens the werewolf race. The next reply asks for a confirmed
        // Werewolf race instead of saying it is off.
        console.run("/grimwake cap race werewolf -1");
        assertEquals("Choose and confirm the Werewolf race to transform.", request("wolf", "", ""));
        assertEquals("Character confirmed and locked. Use an Origin Orb to choose again.", request("select", "hunter:hunter", "werewolf"));

        // Records how many packets were already sent, so only packets from the toggle below are
        // searched.
        int sent = Wire.SENT.size();
        assertEquals("Wolf form: attack to bite. Weapons disabled; +0.2 bite damage per XP level.", request("wolf", "", ""));
        assertTrue(character().wolfForm);
        assertTrue(Wire.SENT.subList(sent, Wire.SENT.size()).stream().anyMatch(s -> s.channel().equals(RaceForms.SYNC)));
        // After the toggle, the client's form table holds grimwake:wolf with false for this
        // player.
        assertEquals(new RaceForms.Form("grimwake:wolf", false), RaceForms.CLIENT.get(console.player.method_5667()));

        for (int i = 0; i < 20; i++) console.tick();
        // The second toggle returns the player, and the client's form goes back to werewolf with
        // false.
        assertEquals("Returned to humanoid form.", request("wolf", "", ""));
        assertEquals(new RaceForms.Form("werewolf", false), RaceForms.CLIENT.get(console.player.method_5667()));
    }

    @Test
    void werewolfEntityIsRegisteredWithItsRenderer() {
        assertNotNull(WerewolfForm.TYPE);
        // Looking up the registry by WerewolfForm.ID must return the very same type object.
        assertSame(WerewolfForm.TYPE, class_7923.field_41177.method_10223(WerewolfForm.ID));
        // A renderer must be registered for that type.
        assertNotNull(EntityRendererRegistry.RENDERERS.get(WerewolfForm.TYPE));
    }
}
