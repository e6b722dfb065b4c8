/*
 * Drives the Eldritch, fauna and charm-fish commands through one started console with a joined
 * player, Steve. Each reply is checked as the newest console line, and where a command stores
 * something, the stored value is checked too. Both tests share the static console and player, so
 * any state one test leaves behind is still there for the other.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.cthulhu.charm.CharmVariant;
import java.nio.file.Path;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Eldritch commands, run by an operator through the started mod. */
class EldritchCommandsTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
        p = console.join("Steve", 4);
    }

    /**
     * Returns the newest console line. Each check must come straight after the command whose reply
     * it reads, and an empty log would throw here.
     */
    private static String last() { return console.lines.get(console.lines.size() - 1); }

    @Test
    void helpAndAbyssWithinTheArgumentBounds() {
        console.run("/eldritch help");
        assertTrue(last().startsWith("[chat] Eldritch: Secondary raises the Drowned Moon"), last());
        console.run("/eldritch admin abyss 300");
        console.run("/eldritch abyss");
        assertTrue(last().startsWith("[chat] Abyss 300 / 800 "), last());

        // 5000 is over the argument's upper bound of 800, so the command is refused before it runs
        // and the stored abyss stays at the 300 set above.
        console.run("/eldritch admin abyss 5000");
        assertTrue(last().startsWith("[chat] Integer must not be more than 800, found 5000"), last());
        assertEquals(300, CthulhuStore.get(console.server).p(p).abyss);
    }

    @Test
    void faunaListAndCharmFishChoice() {
        console.run("/cthfauna list");
        assertTrue(last().startsWith("[chat] Domain creatures (1/12 on): +grimwake_reborn:domain_piranha"), last());

        console.run("/charmfish salmon");
        assertEquals("[chat] Your Eldritch Charm fish are now salmon.", last());
        assertEquals(CharmVariant.SALMON, CharmVariant.variantOf(console.server, p.method_5667()));
    }
}
