/*
 * Drives the Village Blacksmith origin end to end on a server with a client screen. start() picks
 * the origin through the chooser's buttons, and the first test checks that result. The other tests
 * share that player and server. They cover the forge menu: the disassemble quote and roll, the
 * craft grid's place and take-back clicks, and the full equipped set page. They also cover the
 * placement mixins that tag a built golem with its smith. Menu clicks fire the use or attack
 * entity events directly on button hitboxes after a few ticks. Private fields and mixin handlers
 * are reached by reflection.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.blacksmith.mixin.BlacksmithGolemSpawnMixin;
import dev.prince.grimwake.blacksmith.mixin.BlacksmithPlacementMixin;
import dev.prince.grimwake.client.GrimwakeClient;
import dev.prince.grimwake.client.OriginScreen;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1439;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_5819;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The village blacksmith: picked in the chooser, its forge menu, and the golem a placement builds. */
class VillageBlacksmithTest {
    /**
     * Static so the server, the player and the chosen origin from start() carry into every test.
     */
    @TempDir static Path run;
    static Console console;
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        // The true argument gives a client as well, whose current screen is read right after.
        console = new Console(true, run, line -> {}).start();
        p = console.join("Steve", 4);
        // Opens the chooser on the client; assertInstanceOf fails if some other screen is showing.
        console.run("/grimwake menu");
        OriginScreen screen = assertInstanceOf(OriginScreen.class, console.minecraft.field_1755);
        // The second page of the wheel, then the picks as a player clicks them.
        for (String label : new String[] {"\u203a", "Village Blacksmith", "NEXT", "Human", "NEXT", "Human", "NEXT"}) press(screen, label);
    }

    @Test
    void pickedInTheChooserItsForgeMenuOpens() {
        // The confirmation message is read from the client's snapshot, and the stored origin from
        // the server's record.
        assertEquals("Character confirmed and locked. Use an Origin Orb to choose again.", GrimwakeClient.snapshot.message());
        assertEquals(VillageBlacksmith.ID, CharacterStore.get(console.server).player(p.method_5667()).origin);
        console.run("/grimwake_forge menu");
        // Only checks that the menu built some parts and an anvil-strike button.
        assertFalse(VillageBlacksmithMenu.partsForTests(p).isEmpty());
        assertNotNull(VillageBlacksmithMenu.buttonForTests(p, "anvil-strike"));
    }

    @Test
    void anIronSwordDisassemblesIntoItsRepairIngots() throws Exception {
        // The sword must be in hand before the menu opens and before each disassemble click.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8371));
        console.run("/grimwake_forge menu");
        click("disassemble");
        Field text = Piece.class.getDeclaredField("text");
        text.setAccessible(true);
        String quote = ((class_2561) text.get(WorldMenus.get(p).piece("message"))).getString();
        // The first click only quotes the chance and yield, here 40% and two iron ingots, and
        // takes nothing yet.
        assertTrue(quote.startsWith("40% success: {item.minecraft.iron_ingot=2}."), quote);

        p.field_5974 = new class_5819() {}; // the roll comes up 0, under the 40% chance
        click("disassemble");
        assertTrue(console.lines.contains("[chat] Disassembled. Materials returned to your forge."), console.lines.toString());
        // The sword is used up, leaving the hand empty.
        assertTrue(p.method_6047().method_7960());
        // Sums ingot counts over every matching stack in the forge's stored inventory, so two
        // ingots split over stacks still pass.
        assertEquals(2, BlacksmithState.get(p).player(p.method_5667()).inventory.stream()
            .filter(s -> s.method_31574(class_1802.field_8620)).mapToInt(class_1799::method_7947).sum());
    }

    /**
     * Right click only; the two-argument overload below also offers a left click.
     */
    private static void click(String button) {
        for (int i = 0; i < 5; i++) console.tick();
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            WorldMenus.get(p).findButton(button).entities().get(0), null);
    }

    @Test
    void placementUpgradesTheIronGolemItBuildsAndNoOtherOne() throws Exception {
        // A placement on the top face of the block at 0, 64, 0, with the item in the main hand.
        class_1750 context = new class_1750(p, class_1268.field_5808, new class_1799(class_1802.field_17519),
                new class_3965(new class_243(0.5, 64, 0.5), class_2350.field_11036, new class_2338(0, 64, 0), false));
        // One callback object is shared by the begin and end handlers, as when both are injected
        // into the same call.
        CallbackInfoReturnable<class_1269> info = new CallbackInfoReturnable<>("method_7712", true, class_1269.field_5812);
        BlacksmithPlacementMixin item = new BlacksmithPlacementMixin();
        // The handlers are private mixin methods, so they are found by name and called by
        // reflection.
        Method begin = handler(BlacksmithPlacementMixin.class, "grimwake$beginPlacement"), end = handler(BlacksmithPlacementMixin.class, "grimwake$endPlacement");
        Method spawn = handler(BlacksmithGolemSpawnMixin.class, "grimwake$upgradePlacement");

        // As the patched place(): begin, the carved pumpkin spawns the golem it built, end.
        begin.invoke(item, context, info);
        // Called with a null receiver, as a static handler. It returns the golem after any
        // upgrade.
        class_1439 built = (class_1439) spawn.invoke(null, new class_1439(null, p.method_51469()));
        end.invoke(item, context, info);
        // A second golem spawned after end, which should come back untouched.
        class_1439 later = (class_1439) spawn.invoke(null, new class_1439(null, p.method_51469()));

        // The golem built during placement carries the player's UUID as its smith and the
        // protected tag; the later one has no smith.
        assertEquals(p.method_5667(), ((BlacksmithIronGuard.Carrier) built).grimwake$smith());
        assertTrue(built.method_5752().contains("grimwake_protected"));
        assertEquals(null, ((BlacksmithIronGuard.Carrier) later).grimwake$smith());
    }

    @Test
    void craftGridKeepsTheStickUntilALeftClickTakesItBack() {
        console.run("/grimwake_forge menu");
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8600, 2));
        // A right click with two sticks puts one in cell 4, leaving one in hand and an item piece
        // shown in the cell.
        click("grid:4", false);
        assertEquals(1, p.method_6047().method_7947());
        assertNotNull(WorldMenus.get(p).piece("grid:4-item"));
        // The left click takes the stick back, so the inventory holds both again.
        click("grid:4", true);
        assertEquals(2, p.method_31548().method_18861(class_1802.field_8600));
    }

    @Test
    void fullEquippedSetShowsTheArmourWornOrNone() throws Exception {
        console.run("/grimwake_forge menu");
        // Upgrades, then set, opens the equipment page.
        click("upgrades", false);
        click("set", false);
        Field text = Piece.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("FULL EQUIPPED ARMOR SET", ((class_2561) text.get(WorldMenus.get(p).piece("equipment-label"))).getString());
        // No second equipment piece is drawn while nothing is worn.
        assertNull(WorldMenus.get(p).piece("equipment-2"));

        // Worn armour is shown in its slot's place: feet, legs, chest, head.
        p.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        click("set", false);
        Field stack = Piece.class.getDeclaredField("stack");
        stack.setAccessible(true);
        // The piece's private stack field is read by reflection to check it shows the worn item.
        assertTrue(((class_1799) stack.get(WorldMenus.get(p).piece("equipment-2"))).method_31574(class_1802.field_8523));
    }

    /** A right click (use) or left click (attack) on the button's first box, after the menu's click debounce. */
    private static void click(String key, boolean left) {
        // Five ticks before each click keep it outside the menu's click debounce.
        for (int i = 0; i < 5; i++) console.tick();
        class_1297 box = WorldMenus.get(p).findButton(key).entities().get(0);
        // Attack for a left click, use for a right one, on the same hitbox.
        if (left) AttackEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, box, null);
        else UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, box, null);
    }

    private static void press(OriginScreen screen, String label) {
        // Three ticks before each press give the screen time to rebuild its widgets after the last
        // one.
        for (int i = 0; i < 3; i++) console.tick();
        // Presses the first widget whose text starts with the label; the casts expect every child
        // to be a button.
        for (var w : screen.method_25396())
            if (((class_339) w).method_25369().getString().startsWith(label)) { ((class_4185) w).method_25306(); return; }
        // Fails naming the label when no widget matches.
        throw new AssertionError("no " + label);
    }

    private static Method handler(Class<?> mixin, String name) {
        // Takes the first declared method with that name and makes it accessible, since mixin
        // handlers are private.
        for (Method m : mixin.getDeclaredMethods()) if (m.getName().equals(name)) { m.setAccessible(true); return m; }
        throw new AssertionError(name);
    }
}
