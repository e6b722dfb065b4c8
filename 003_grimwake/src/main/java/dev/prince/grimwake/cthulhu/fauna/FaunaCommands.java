/*
 * Builds the /cthfauna command tree and routes each subcommand to FaunaApi, FaunaConfig,
 * FaunaSpecies or the CthulhuFauna counters. list, on, off and reset act on the UUID of the
 * class_3222 taken from the source by method_9207. status and reload are additionally gated by
 * method_9259(2). Species suggestions are drawn from FaunaSpecies.all() on each completion, so
 * they follow whatever list is current. Every executor reports through method_9226 with false and
 * returns 1, except set, which returns 0 when the switch is refused.
 */
package dev.prince.grimwake.cthulhu.fauna;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2232;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * /cthfauna: list, on, off, reset for players; status and reload for admins (level 2).
 * Species names complete from the species list.
 */
final class FaunaCommands {
    private FaunaCommands() {
    }

    static void register(CommandDispatcher<class_2168> dispatcher, class_7157 registry, class_2170.class_5364 env) {
        // Any id is accepted by the argument parser itself; unknown ids are only turned away later
        // by FaunaApi.setOn.
        var species = class_2170.method_9244("species", class_2232.method_9441())
                .suggests((c, b) -> class_2172.method_9257(
                        FaunaSpecies.all().stream().map(FaunaSpecies.Species::id), b));
        dispatcher.register(class_2170.method_9247("cthfauna")
                .then(class_2170.method_9247("list").executes(c -> list(c)))
                .then(class_2170.method_9247("on").then(species.executes(c -> set(c, true))))
                .then(class_2170.method_9247("off").then(class_2170.method_9244("species", class_2232.method_9441())
                        .suggests((c, b) -> class_2172.method_9257(
                                FaunaSpecies.all().stream().map(FaunaSpecies.Species::id), b))
                        .executes(c -> set(c, false))))
                .then(class_2170.method_9247("reset").executes(c -> {
                    class_3222 p = c.getSource().method_9207();
                    // Forgets every explicit choice of this player, so isOn falls back to each
                    // species' default; this never fails, so it always reports and returns 1.
                    FaunaApi.reset(c.getSource().method_9211(), p.method_5667());
                    c.getSource().method_9226(() -> class_2561.method_43470(
                            "Domain creatures: back to the defaults."), false);
                    return 1;
                }))
                .then(class_2170.method_9247("status").requires(s -> s.method_9259(2)).executes(c -> {
                    // A snapshot of the static counters: BY_ENTITY.size() gives the creatures out,
                    // POPS.size() the domes, and BAD is printed through its string form.
                    c.getSource().method_9226(() -> class_2561.method_43470(
                            "Domain fauna: " + CthulhuFauna.BY_ENTITY.size() + " out in "
                                    + CthulhuFauna.POPS.size() + " dome(s); spawned " + CthulhuFauna.spawnedTotal
                                    + ", vanished " + CthulhuFauna.vanishedTotal + ", pulled back " + CthulhuFauna.clampsTotal
                                    + ", bites " + CthulhuFauna.bitesTotal + "; skipped species "
                                    + CthulhuFauna.BAD), false);
                    return 1;
                }))
                .then(class_2170.method_9247("reload").requires(s -> s.method_9259(2)).executes(c -> {
                    // FaunaConfig.load keeps the previous values on any read or write error, so
                    // this message appears even when the file could not be read.
                    FaunaConfig.load();
                    FaunaSpecies.invalidate();
                    c.getSource().method_9226(() -> class_2561.method_43470(
                            "Domain fauna settings reloaded."), false);
                    return 1;
                })));
    }

    private static int list(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_3222 p = c.getSource().method_9207();
        MinecraftServer server = c.getSource().method_9211();
        // The count includes species that are on by default, e.g. "Domain creatures (3/12 on): +a
        // -b". onCount walks every species through isOn, so the store is read once per species
        // here and again in the loop below.
        StringBuilder sb = new StringBuilder("Domain creatures (" + FaunaApi.onCount(server, p.method_5667()) + "/"
                + FaunaApi.MAX_ON + " on): ");
        for (FaunaSpecies.Species sp : FaunaSpecies.all()) {
            boolean on = FaunaApi.isOn(server, p.method_5667(), sp);
            // A "+" marks a species that is on and a "-" one that is off; the trailing space is
            // removed by trim when the message is sent.
            sb.append(on ? "+" : "-").append(sp.id()).append(' ');
        }
        c.getSource().method_9226(() -> class_2561.method_43470(sb.toString().trim()), false);
        return 1;
    }

    private static int set(CommandContext<class_2168> c, boolean on) throws CommandSyntaxException {
        class_3222 p = c.getSource().method_9207();
        class_2960 id = class_2232.method_9443(c, "species");
        // setOn also returns true when the species is already in the requested state, so repeating
        // "on x" reports success.
        boolean ok = FaunaApi.setOn(c.getSource().method_9211(), p.method_5667(), id, on);
        c.getSource().method_9226(() -> class_2561.method_43470(ok
                ? id + (on ? " is on." : " is off.")
                : ("Cannot switch " + id + (on ? " on (unknown, or " + FaunaApi.MAX_ON + " already on)." : " off."))),
                false);
        // For example, with 12 species already on, "on x" gives ok false, the message "Cannot
        // switch x on (unknown, or 12 already on).", and a result of 0. An off-switch can only
        // fail for an unknown id.
        return ok ? 1 : 0;
    }
}
