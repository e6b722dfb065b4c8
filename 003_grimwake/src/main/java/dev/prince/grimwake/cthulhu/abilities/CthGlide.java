package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.cthulhu.CthulhuDomain;
import dev.prince.grimwake.cthulhu.CthulhuDomains;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.server.MinecraftServer;

/** Abyssal Glide (toggle). Costs 1 ABYSS a second; it is free in water or
 *  inside a dome you own or are allied with. Fall distance is reset while
 *  gliding. */
public final class CthGlide {

    /** No minimum air time: toggling takes effect immediately. */
    public static final int MIN_AIR_TICKS = 0;

    /**
     * Counts both starts and ends of a glide.
     */
    private static long toggles = 0;

    private CthGlide() {}

    public static long togglesForTests() { return toggles; }

    public static boolean gliding(class_3222 player) {
        return CthView.GLIDE.contains(player.method_5667());
    }

    /** @param want true/false to set, null to flip. */
    public static String toggle(class_3222 player, Boolean want) {
        if (!CthulhuAbilities.active(player)) return "ONLY A CHILD OF CTHULHU";
        boolean on = gliding(player);
        boolean target = want == null ? !on : want;
        // Asking for the state already held succeeds without change, so toggle(true) twice is a
        // no-op.
        if (target == on) return "";
        if (!target) {
            end(player, "YOU SETTLE");
            return "";
        }
        if (player.method_7325() || player.method_5765()) {
            return "YOU CANNOT GLIDE NOW";
        }
        // Starting needs only 1 ABYSS and spends nothing. The first charge comes on the next tick
        // that is a multiple of 20.
        if (!free(player) && CthulhuOrigin.abyss(player) < 1) {
            return "NEEDS ABYSS TO GLIDE \u00b7 ABYSS " + CthulhuOrigin.abyss(player)
                    + "/800";
        }
        CthView.GLIDE.add(player.method_5667());
        // anyGlide must stay equal to GLIDE being non-empty. Every place that adds or removes an
        // entry updates it.
        CthView.anyGlide = true;
        toggles++;
        player.field_6017 = 0;
        CthulhuAbilities.sendState(player);
        player.method_7353(class_2561.method_43470(
                "ABYSSAL GLIDE \u00b7 SPRINT TO SWIM \u00b7 DOUBLE JUMP TO SETTLE"), true);
        return "";
    }

    /** Ends the glide, showing {@code line} on the action bar unless empty. */
    static void end(class_3222 player, String line) {
        // Ending a player who is not gliding does nothing: no message, no counter change.
        if (!CthView.GLIDE.remove(player.method_5667())) return;
        CthView.anyGlide = !CthView.GLIDE.isEmpty();
        toggles++;
        player.field_6017 = 0;
        CthulhuAbilities.sendState(player);
        if (!line.isEmpty()) player.method_7353(class_2561.method_43470(line), true);
    }

    /** Ends every glide at once, without messages or state updates. */
    static void endAll() {
        // Unlike end(), this leaves fall distance and the toggle counter alone.
        CthView.GLIDE.clear();
        CthView.anyGlide = false;
    }

    /** Free airtime: in water (eyes or feet), or inside a dome you own or
     *  are allied with. */
    public static boolean free(class_3222 player) {
        class_1937 world = player.method_37908();
        if (world.method_8316(class_2338.method_49638(player.method_33571()))
                .method_15767(class_3486.field_15517)
                || world.method_8316(player.method_24515())
                .method_15767(class_3486.field_15517)) {
            return true;
        }
        // Skips the dome lookup when no domains are active.
        if (CthulhuDomains.ACTIVE.isEmpty()) return false;
        CthulhuDomain d = CthulhuDomains.at(player.method_51469(), player.method_19538());
        return d != null && (d.owner.equals(player.method_5667()) || d.ally(player));
    }

    // ============================== ticking ==============================

    static void tick(MinecraftServer server) {
        if (CthView.GLIDE.isEmpty()) return;
        int now = server.method_3780();
        // Iterates over a copy because end() and the removal below change GLIDE mid-loop.
        for (UUID id : List.copyOf(CthView.GLIDE)) {
            class_3222 player = server.method_3760().method_14602(id);
            // A player who is no longer online is dropped quietly.
            if (player == null) {
                CthView.GLIDE.remove(id);
                CthView.anyGlide = !CthView.GLIDE.isEmpty();
                continue;
            }
            if (!player.method_5805() || player.method_7325() || player.method_5765()
                    || !CthulhuAbilities.active(player)) {
                end(player, "");
                continue;
            }
            player.field_6017 = 0;   // no fall damage while gliding
            // The charge runs once every 20 server ticks, which is 1 ABYSS a second. It is timed
            // by the server tick count, not per player.
            if (now % 20 != 0) continue;
            // The free check comes first so nothing is spent in water or a friendly dome.
            if (!free(player) && !CthulhuOrigin.spend(player, 1)) {
                end(player, "THE TIDE LETS GO \u00b7 NO ABYSS");
            }
        }
    }
}
