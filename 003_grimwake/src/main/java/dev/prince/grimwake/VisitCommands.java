/*
 * Builds the /visit command tree and routes each verb to VisitService. Every node is guarded by a
 * predicate built from three checks: listing(), whether the feature is open for the source, and op
 * level. Handlers resolve the sending player, apply the seal check where needed, delegate, and
 * turn the resulting Outcome into 1 or 0. help() prints clickable rows whose click events carry
 * the matching command text, and registration happens once, through the Fabric command callback.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * /visit: walk to someone, call them to you, answer or cancel a pending
 * offer, and the op switches that open or seal the feature.
 */
public final class VisitCommands {
    private VisitCommands() {}

    /**
     * Any failure from OriginCommands, including a LinkageError when it cannot be loaded, counts
     * as false. The rules below then fall back to showing every player command and gating only the
     * op ones.
     */
    private static boolean listing() {
        try {
            return OriginCommands.listing();
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }
    /**
     * A failing lookup counts as sealed, so the rules hide the player verbs instead of letting the
     * exception escape a requires() check.
     */
    private static boolean open(net.minecraft.class_2168 source) {
        try {
            return VisitService.enabled(source.method_9211());
        } catch (RuntimeException e) {
            return false;
        }
    }
    private static boolean op(net.minecraft.class_2168 source) { return source.method_9259(2); }

    // While listing() holds, the player commands only show where /visit is
    // enabled; ops still see the root and the switches.
    private static final Predicate<net.minecraft.class_2168> ROOT_RULE = s -> !listing() || open(s) || op(s);
    /**
     * Worked cases with listing() true. Sealed and op: ROOT true, PLAYER false, OP false, ENABLE
     * true, so only the root and enable are shown. Open and op: ENABLE turns false and OP true, so
     * disable replaces enable. With listing() false, OP and ENABLE both reduce to op(s).
     */
    private static final Predicate<net.minecraft.class_2168> PLAYER_RULE = s -> !listing() || open(s);
    private static final Predicate<net.minecraft.class_2168> OP_RULE = s -> op(s) && (!listing() || open(s));
    private static final Predicate<net.minecraft.class_2168> ENABLE_RULE = s -> op(s) && (!listing() || !open(s));

    // Suggests the names whose offers wait on this player.
    private static final SuggestionProvider<net.minecraft.class_2168> WAITING = (ctx, b) -> {
        // A source with no player, such as the console, gets an empty suggestion list.
        class_3222 p = ctx.getSource().method_44023();
        return class_2172.method_9265(
                p == null ? java.util.List.of() : VisitService.waitingNames(p.method_5667()), b);
    };

    public static void init() {
        // A RuntimeException while building the tree is logged, not propagated out of the
        // registration callback.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> {
            try {
                VisitCommands.register(dispatcher);
            } catch (RuntimeException e) {
                Visit.LOG.error("/{} could not be registered", Visit.ROOT, e);
            }
        });
    }

    /**
     * Only OK yields 1, so every refusal or failure outcome reports 0 as the command result.
     */
    private static int code(VisitService.Outcome o) {
        return o == VisitService.Outcome.OK ? 1 : 0;
    }

    /**
     * The seal check runs before the target argument is resolved, so a sealed feature refuses
     * before any player lookup. method_9207 declares CommandSyntaxException and is where a
     * non-player sender stops.
     */
    private static int go(CommandContext<net.minecraft.class_2168> c, VisitService.Mode mode)
            throws CommandSyntaxException {
        class_3222 me = c.getSource().method_9207();
        if (VisitService.refuseIfSealed(me)) return 0;
        class_3222 to = class_2186.method_9315(c, "player");
        return code(VisitService.request(me, to, mode));
    }

    private static int force(CommandContext<net.minecraft.class_2168> c) throws CommandSyntaxException {
        class_3222 me = c.getSource().method_9207();
        if (VisitService.refuseIfSealed(me)) return 0;
        return code(VisitService.force(me, class_2186.method_9315(c, "player")));
    }

    /**
     * The name is null for a bare /visit accept; VisitService decides which waiting offer that
     * means.
     */
    private static int accept(CommandContext<net.minecraft.class_2168> c, String name)
            throws CommandSyntaxException {
        return code(VisitService.accept(c.getSource().method_9207(), name));
    }

    private static int deny(CommandContext<net.minecraft.class_2168> c, String name)
            throws CommandSyntaxException {
        return code(VisitService.deny(c.getSource().method_9207(), name));
    }

    private static int cancel(CommandContext<net.minecraft.class_2168> c) throws CommandSyntaxException {
        return code(VisitService.cancel(c.getSource().method_9207()));
    }

    /**
     * Past the seal check this always reports 1, whatever toggle changed.
     */
    private static int toggle(CommandContext<net.minecraft.class_2168> c) throws CommandSyntaxException {
        class_3222 me = c.getSource().method_9207();
        if (VisitService.refuseIfSealed(me)) return 0;
        VisitService.toggle(me);
        return 1;
    }

    /**
     * The key depends on the requested state and on whether setEnabled changed anything. Example:
     * /visit enable while already enabled gives changed=false, so key is "enabled.again". The
     * final true argument passes the feedback on beyond the sender.
     */
    private static int flip(CommandContext<net.minecraft.class_2168> c, boolean on) {
        boolean changed = VisitService.setEnabled(c.getSource().method_9211(), on);
        String key = on ? (changed ? "enabled" : "enabled.again")
                : (changed ? "disabled" : "disabled.again");
        c.getSource().method_9226(() -> VisitText.of(key), true);
        return 1;
    }

    /**
     * While sealed, only ops get a successful result (1), with two explanatory lines. Players get
     * the refusal from refuseIfSealed, a non-player source gets "sealed", and both of those return
     * 0.
     */
    private static int help(CommandContext<net.minecraft.class_2168> c) {
        net.minecraft.class_2168 s = c.getSource();
        boolean open = open(s);
        boolean ops = op(s);
        class_3222 p = s.method_44023();
        if (!open) {
            if (ops) {
                // ops are told the feature is sealed and how to open it
                s.method_9226(() -> VisitText.of("help.sealed"), false);
                s.method_9226(() -> VisitText.of("sealed.op", Visit.ROOT), false);
                return 1;
            } else if (p != null) {
                // The boolean result is ignored here; 0 is returned either way.
                VisitService.refuseIfSealed(p);
            } else {
                s.method_9226(() -> VisitText.of("sealed"), false);
            }
            return 0;
        }
        s.method_9226(() -> VisitText.of("help.title"), false);
        // one clickable line per verb
        for (String[] verb : new String[][] {
                {"help.go", ""},
                {"help.call", "call "},
                {"help.accept", "accept "},
                {"help.deny", "deny "},
                {"help.cancel", "cancel"},
                {"help.toggle", "toggle"} }) {
            // Each row's click text is "/visit " plus the suffix. The empty suffix of help.go
            // gives "/visit ", which matches the bare player shorthand.
            s.method_9226(() -> row(verb[0], verb[1]), false);
        }
        if (ops) {
            s.method_9226(() -> row("help.force", "force "), false);
            // This point is only reached while the feature is open, so the op row offers disable
            // rather than enable.
            s.method_9226(() -> row("help.enable", "disable"), false);
            s.method_9226(() -> VisitText.of("help.open"), false);
        }
        // Both numbers are read from CONFIG at the moment the line is built, so a reloaded config
        // shows at once.
        s.method_9226(() -> VisitText.of("help.rules",
                Visit.CONFIG.channelSeconds, Visit.CONFIG.cooldownSeconds), false);
        s.method_9226(() -> VisitText.of("help.more"), false);
        return 1;
    }

    /**
     * Attaches a click event carrying the command text. Example: key "help.accept" with suggest
     * "accept " carries "/visit accept ". The label gets Visit.ROOT as its argument.
     */
    private static class_2561 row(String key, String suggest) {
        return VisitText.of(key, Visit.ROOT).method_27694(st -> st.method_10958(
                new class_2558(class_2558.class_2559.field_11745, "/" + Visit.ROOT + " " + suggest)));
    }

    /**
     * Brigadier prefers a matching literal child over an argument, so a player whose name equals a
     * subcommand word such as "help" or "to" is reached through /visit to rather than the bare
     * shorthand. accept and deny take a plain word, not a player selector, so they can name an
     * offerer who is no longer resolvable as a player.
     */
    public static void register(CommandDispatcher<net.minecraft.class_2168> d) {
        d.register(net.minecraft.class_2170.method_9247(Visit.ROOT)
                .requires(ROOT_RULE)
                .executes(VisitCommands::help)
                .then(net.minecraft.class_2170.method_9247("help").requires(PLAYER_RULE)
                        .executes(VisitCommands::help))
                // offered only while the feature is sealed
                .then(net.minecraft.class_2170.method_9247("enable").requires(ENABLE_RULE)
                        .executes(c -> flip(c, true)))
                .then(net.minecraft.class_2170.method_9247("disable").requires(OP_RULE)
                        .executes(c -> flip(c, false)))
                .then(net.minecraft.class_2170.method_9247("accept").requires(PLAYER_RULE)
                        .executes(c -> accept(c, null))
                        .then(net.minecraft.class_2170.method_9244("player",
                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                .suggests(WAITING)
                                .executes(c -> accept(c,
                                        com.mojang.brigadier.arguments.StringArgumentType.getString(c, "player")))))
                .then(net.minecraft.class_2170.method_9247("deny").requires(PLAYER_RULE)
                        .executes(c -> deny(c, null))
                        .then(net.minecraft.class_2170.method_9244("player",
                                        com.mojang.brigadier.arguments.StringArgumentType.word())
                                .suggests(WAITING)
                                .executes(c -> deny(c,
                                        com.mojang.brigadier.arguments.StringArgumentType.getString(c, "player")))))
                .then(net.minecraft.class_2170.method_9247("cancel").requires(PLAYER_RULE)
                        .executes(VisitCommands::cancel))
                .then(net.minecraft.class_2170.method_9247("toggle").requires(PLAYER_RULE)
                        .executes(VisitCommands::toggle))
                .then(net.minecraft.class_2170.method_9247("call").requires(PLAYER_RULE)
                        .then(net.minecraft.class_2170.method_9244("player",
                                        class_2186.method_9305())
                                .executes(c -> go(c, VisitService.Mode.CALL))))
                .then(net.minecraft.class_2170.method_9247("to").requires(PLAYER_RULE)
                        .then(net.minecraft.class_2170.method_9244("player",
                                        class_2186.method_9305())
                                .executes(c -> go(c, VisitService.Mode.GO))))
                .then(net.minecraft.class_2170.method_9247("force").requires(OP_RULE)
                        .then(net.minecraft.class_2170.method_9244("player",
                                        class_2186.method_9305())
                                .executes(VisitCommands::force)))
                // shorthand for /visit to <player>
                .then(net.minecraft.class_2170.method_9244("player", class_2186.method_9305())
                        .requires(PLAYER_RULE)
                        .executes(c -> go(c, VisitService.Mode.GO))));
    }
}
