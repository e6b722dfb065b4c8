package dev.prince.grimwake.cthulhu;

import dev.prince.grimwake.client.OriginScreen;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.server.Console;

/** Picks an origin the way a player does: the menu command, then the chooser's buttons. */
final class Chooser {
    private Chooser() {}

    static void pick(Console console, String origin) {
        console.run("/grimwake menu");
        OriginScreen screen = (OriginScreen) console.minecraft.field_1755;
        for (String label : new String[] {origin, "NEXT", "Human", "NEXT", "Human", "NEXT"}) press(console, screen, label);
    }

    /** Presses the button whose label starts so; the ticks let the server's request gate pass. */
    private static void press(Console console, OriginScreen screen, String label) {
        for (int i = 0; i < 3; i++) console.tick();
        for (var w : screen.method_25396())
            if (((class_339) w).method_25369().getString().startsWith(label)) { ((class_4185) w).method_25306(); return; }
        throw new AssertionError("no " + label + " button");
    }
}
