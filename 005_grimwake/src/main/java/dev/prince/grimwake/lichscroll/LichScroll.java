/*
 * Registers the scroll commands at mod start: one callback adds a top-level lichscroll literal,
 * and a second, in the AFTER phase, grafts the same tree onto an existing lich node. branch()
 * builds that tree, whose leaves call seal, fade or status; each acts on the player running the
 * command through LichScrollData and replies in GREY text. The command result encodes the choice:
 * seal and status return 1 for sealed and 2 for auto, and fade returns 1 for on and 0 for off.
 */
package dev.prince.grimwake.lichscroll;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import dev.prince.grimwake.lichphyltrial.LichPhylTrial;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Commands for the conquest scroll HUD: /lichscroll, also added under /lich as
 * /lich scroll.
 */
public final class LichScroll implements ModInitializer {
    /** Command registration phase that /lich scroll is ordered after. */
    static final class_2960 ORIGIN_ROOTS = new class_2960("grimwake_reborn", "origin_roots");
    /** Phase in which /lich scroll is added. */
    static final class_2960 AFTER = new class_2960("grimwake_reborn", "lichscroll");

    /**
     * Packed RGB colour given to the reply style in say().
     */
    static final int GREY = 0xC9CFC6;

    @Override
    public void onInitialize() {
        System.setProperty("grimwake.lichscroll", "true");
        System.setProperty("grimwake.lichscroll.hud", "true");
        try {
            // Catching LinkageError rather than Exception lets startup go on when LichPhylTrial
            // cannot be loaded, while other runtime failures still propagate.
            LichPhylTrial.useScrollHud();
        } catch (LinkageError missing) {
            // Without the trial classes there is no HUD to switch over.
        }
        // Registers the tick, damage and disconnect hooks before any command can reach
        // LichScrollData.
        LichScrollData.init();
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> dispatcher.register(branch(class_2170.method_9247("lichscroll"))));
        // Both orderings place AFTER behind the default phase and ORIGIN_ROOTS, so a lich root
        // registered in either already exists when underLich searches the root.
        CommandRegistrationCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, AFTER);
        CommandRegistrationCallback.EVENT.addPhaseOrdering(ORIGIN_ROOTS, AFTER);
        CommandRegistrationCallback.EVENT.register(AFTER, (dispatcher, registryAccess, environment) -> underLich(dispatcher));
    }

    static LiteralArgumentBuilder<class_2168> branch(LiteralArgumentBuilder<class_2168> b) {
        // sealed and seal are aliases; the bare literal, fade alone and status all report the
        // current settings.
        return b.executes(c -> status(c))
                .then(class_2170.method_9247("sealed").executes(c -> seal(c, true)))
                .then(class_2170.method_9247("seal").executes(c -> seal(c, true)))
                .then(class_2170.method_9247("auto").executes(c -> seal(c, false)))
                .then(class_2170.method_9247("fade")
                        .executes(c -> status(c))
                        .then(class_2170.method_9247("on").executes(c -> fade(c, true)))
                        .then(class_2170.method_9247("off").executes(c -> fade(c, false))))
                .then(class_2170.method_9247("status").executes(c -> status(c)));
    }

    /**
     * Adds the scroll branch as "scroll" under /lich when that command exists,
     * following its redirect if it has one.
     */
    static void underLich(CommandDispatcher<class_2168> dispatcher) {
        try {
            CommandNode<class_2168> lich = dispatcher.getRoot().getChild("lich");
            if (lich == null) {
                return;
            }
            // Brigadier parses a redirecting node's input against its target's children, so the
            // child goes on the target for /lich scroll to resolve.
            if (lich.getRedirect() != null) {
                lich = lich.getRedirect();
            }
            // An existing scroll child is left in place, so a second run adds nothing.
            if (lich.getChild("scroll") == null) {
                lich.addChild(branch(class_2170.method_9247("scroll")).build());
            }
        } catch (RuntimeException reason) {
            // A failure only logs; the top-level lichscroll command registered in the earlier
            // phase is unaffected.
            System.err.println("[Grimwake lich scroll] /lich scroll was not added: " + reason);
        }
    }

    static void say(CommandContext<class_2168> c, String s) {
        c.getSource().method_9226(() -> class_2561.method_43470(s).method_27694(st -> st.method_36139(GREY)), false);
    }

    static int seal(CommandContext<class_2168> c, boolean sealed) throws CommandSyntaxException {
        // method_9207's CommandSyntaxException passes through the throws clause to Brigadier,
        // which reports it as a failed command.
        class_3222 p = c.getSource().method_9207();
        LichScrollData.setSealed(p, sealed);
        say(c, sealed
                ? "Lich conquest scroll: kept sealed. A conquest still makes its seal glow. /lich scroll auto opens it again."
                : "Lich conquest scroll: opens when a conquest begins and seals itself when it ends. /lich scroll sealed keeps it shut.");
        return sealed ? 1 : 2;
    }

    static int fade(CommandContext<class_2168> c, boolean on) throws CommandSyntaxException {
        class_3222 p = c.getSource().method_9207();
        LichScrollData.setFade(p, on);
        say(c, on
                ? "Lich conquest scroll: fades out while you fight, and back in 2 seconds after. /lich scroll fade off keeps it clear."
                : "Lich conquest scroll: stays clear in a fight. /lich scroll fade on fades it while you fight.");
        // Unlike seal, the off case returns 0 here.
        return on ? 1 : 0;
    }

    static int status(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_3222 p = c.getSource().method_9207();
        boolean sealed = LichScrollData.sealed(p);
        boolean fade = LichScrollData.fade(p);
        say(c, "Lich conquest scroll: " + (sealed ? "kept sealed" : "auto (opens during a conquest)")
                + ", combat fade " + (fade ? "on" : "off")
                + ". /lich scroll sealed | auto | fade on | fade off");
        return sealed ? 1 : 2;
    }
}
