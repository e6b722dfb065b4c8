/*
 * Checks the copper workshop's aimed actions on a server shared by both tests. Steve first links a
 * chest he looks at and relabels it with category set. He then picks a category and right-clicks a
 * second chest through the use-block event. Alex labels held chests from the forge journal's
 * data-pack click path. He then places one by calling the placement mixin's begin and end handlers
 * around a hand-set chest block, which must link and rename it. The two players stand 100 blocks
 * apart so their chests do not mix.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.HunterForgeMenu;
import dev.prince.grimwake.blacksmith.mixin.BlacksmithPlacementMixin;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2621;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The copper workshop's aimed commands: link the chest looked at, label it with a category, or pick one and right-click a chest. */
class CopperLinkTest {
    @TempDir static Path run;
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
    }

    @Test
    void linkAndCategorySetTakeTheChestLookedAt() {
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        // The chest position is three blocks in front of the player, inside the six-block reach
        // the command asks for.
        class_2338 chest = new class_2338(0, 65, 3);

        console.run("/grimwake_copper link metal");
        // The first link fails because no chest has been placed yet.
        assertEquals("[chat] Look at a storage chest or barrel within six blocks.", last(console));
        p.method_51469().method_8501(chest, class_2246.field_10034.method_9564());
        // home is run before linking, in both tests.
        console.run("/grimwake_copper home");
        console.run("/grimwake_copper link metal");
        // Linking leaves the chest's contents unchanged, as the reply states.
        assertEquals("[chat] Storage linked: metal. Its contents were not changed.", last(console));
        console.run("/grimwake_copper category set food");
        assertTrue(last(console).startsWith("[chat] Labelled "), last(console));
        // category set replaces the earlier metal link, so the links map now gives food for that
        // position.
        assertEquals("food", BlacksmithState.get(p).player(p.method_5667()).links.get(chest));
        // The category set also renames the chest block entity.
        assertEquals("Food Chest", ((class_2621) p.method_51469().method_8321(chest)).method_5797().getString());

        // Pick a category, then right-click a second chest, as the game fires the click.
        class_2338 second = new class_2338(2, 64, 2);
        p.method_51469().method_8501(second, class_2246.field_10034.method_9564());
        console.run("/grimwake_copper category pick wood");
        // The event's invoker is called directly with a hit on the second chest's top face, the
        // same path a real right-click takes.
        UseBlockCallback.EVENT.invoker().interact(p, p.method_51469(), class_1268.field_5808,
                new class_3965(class_243.method_24953(second), class_2350.field_11036, second, false));
        // The picked category is applied to the clicked chest, and the link below confirms it.
        assertTrue(last(console).startsWith("[chat] Labelled Wood"), last(console));
        assertEquals("wood", BlacksmithState.get(p).player(p.method_5667()).links.get(second));
    }

    @Test
    void foodLabelFromTheForgeJournalLinksAndNamesTheChestPlaced() throws Exception {
        class_3222 p = console.join("Alex", 2);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // Alex stands at x 100.5, away from Steve's chests at the origin.
        p.method_5808(100.5, 64, 0.5, 0, 0);
        console.run("/grimwake_copper home");
        // Three chests are held, the stack the journal page is drawn for and then labels.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8106, 3));

        // The journal's second chest page, drawn for the held chests, then its Food card clicked as its data pack does.
        score(p, "ht.ui", p.method_5820(), 1);
        score(p, "ht.page", p.method_5820(), HunterForgeMenu.CHESTS_MORE);
        console.run("/grimwake_hunter_forge render");
        // BASE + 55 is the Food card's id on the CHESTS_MORE page.
        score(p, "ht.tmp", "#choice", HunterForgeMenu.BASE + 55);
        console.run("/grimwake_hunter_forge choose");
        assertTrue(last(console).startsWith("[chat] Labeled all 3 chest(s) as Food Chest."), last(console));

        // Placed on top of the floor block clicked, as the patched place() brackets it.
        class_2338 floor = new class_2338(102, 63, 2), placed = floor.method_10084();
        p.method_51469().method_8501(floor, class_2246.field_10009.method_9564());
        // The use context carries the labelled chests from the main hand and a hit on the floor's
        // top face at 102.5, 64, 2.5.
        class_1750 context = new class_1750(p, class_1268.field_5808, p.method_6047(),
                new class_3965(new class_243(102.5, 64, 2.5), class_2350.field_11036, floor, false));
        // The callback is cancellable and starts with field_5812, the value the handlers receive.
        CallbackInfoReturnable<class_1269> info = new CallbackInfoReturnable<>("method_7712", true, class_1269.field_5812);
        BlacksmithPlacementMixin item = new BlacksmithPlacementMixin();
        // begin runs before the chest exists and end runs after it is set, so the order of these
        // three calls matters.
        handler("grimwake$beginPlacement").invoke(item, context, info);
        p.method_51469().method_8501(placed, class_2246.field_10034.method_9564());
        handler("grimwake$endPlacement").invoke(item, context, info);

        // After end, the chat confirms the link under the category taken from the stack's label.
        assertEquals("[chat] Storage linked as food.", last(console));
        assertEquals("food", BlacksmithState.get(p).player(p.method_5667()).links.get(placed));
        assertEquals("Food Chest", ((class_2621) p.method_51469().method_8321(placed)).method_5797().getString());
    }

    /**
     * Sets a score on the player's server scoreboard, creating the objective on its first use.
     */
    private static void score(class_3222 p, String objective, String holder, int value) {
        class_2995 board = p.method_5682().method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(holder, o).method_1128(value);
    }

    /**
     * Finds the handler by name among the mixin's declared methods and makes it callable whatever
     * its visibility. It fails the test with the name if no method has that name.
     */
    private static Method handler(String name) {
        for (Method m : BlacksmithPlacementMixin.class.getDeclaredMethods()) if (m.getName().equals(name)) { m.setAccessible(true); return m; }
        throw new AssertionError(name);
    }

    /**
     * Returns the newest console line.
     */
    private static String last(Console console) {
        return console.lines.get(console.lines.size() - 1);
    }
}
