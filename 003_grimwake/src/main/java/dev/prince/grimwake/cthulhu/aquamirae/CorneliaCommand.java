/*
 * Registers one command tree under two roots and turns the results of CorneliaAlly and
 * AquamiraeQuest into chat lines. Leaves return 1 on success and 0 otherwise, and the
 * operator-only admin branch unlocks, resets, force-summons or awards single quest steps for the
 * executing player.
 */
package dev.prince.grimwake.cthulhu.aquamirae;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** {@code /eldritch cornelia ...} and the same tree under {@code /cthulhu}. */
final class CorneliaCommand {
    private CorneliaCommand() {
    }

    /** Tab-completion of step ids from the quest's step table. */
    private static final SuggestionProvider<class_2168> STEP_IDS = (ctx, builder) -> {
        // Suggests every step id from STEPS, without filtering by what has been typed.
        for (AquamiraeQuest.Step step : AquamiraeQuest.STEPS) {
            builder.suggest(step.id());
        }
        return builder.buildFuture();
    };

    static void init() {
        // Both roots are registered on every command registration callback.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            dispatcher.register(root("eldritch"));
            dispatcher.register(root("cthulhu"));
        });
    }

    private static boolean mine(class_2168 source) {
        // Operators at level 2 and players whose Eldritch origin is active pass; the check guards
        // both the root and "cornelia".
        return source.method_9259(2)
                || source.method_9228() instanceof class_3222 sp && CthulhuOrigin.active(sp);
    }

    private static LiteralArgumentBuilder<class_2168> root(String word) {
        return class_2170.method_9247(word).requires(CorneliaCommand::mine)
                .then(class_2170.method_9247("cornelia").requires(CorneliaCommand::mine)
                .executes(ctx -> say(ctx.getSource(),
                        CorneliaAlly.summon(ctx.getSource().method_9207()),
                        "Only an Eldritch can raise the Drowned Captain."))
                .then(class_2170.method_9247("dismiss").executes(ctx -> {
                    // The reason "sent away" does not start with "the caster", so dismiss also
                    // sends the sink message as well as this reply.
                    class_3222 p = ctx.getSource().method_9207();
                    return say(ctx.getSource(), CorneliaAlly.dismissOf(p.method_5667(), "sent away")
                            ? "THE DROWNED CAPTAIN IS SENT BACK" : "SHE IS NOT AT YOUR SIDE", "");
                }))
                .then(class_2170.method_9247("quest").executes(ctx -> {
                    class_3222 player = ctx.getSource().method_9207();
                    // An operator who is not Eldritch gets no lines and a result of 0.
                    if (!CthulhuOrigin.active(player)) {
                        return 0;
                    }
                    for (String line : AquamiraeQuest.lines(player)) {
                        ctx.getSource().method_9226(() -> class_2561.method_43470(line).method_27692(class_124.field_1075), false);
                    }
                    // The command's result is the quest count, not the number of lines shown.
                    return AquamiraeQuest.count(player);
                }))
                /* Operator tools for testing the quest and the summon. */
                .then(class_2170.method_9247("admin").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("unlock").executes(ctx -> {
                    AquamiraeQuest.unlockAll(ctx.getSource().method_9207());
                    return 1;
                }))
                .then(class_2170.method_9247("reset").executes(ctx -> {
                    AquamiraeQuest.reset(ctx.getSource().method_9207());
                    return 1;
                }))
                .then(class_2170.method_9247("force").executes(ctx -> say(ctx.getSource(),
                        CorneliaAlly.summon(ctx.getSource().method_9207(), true), "")))
                .then(class_2170.method_9247("step")
                .then(class_2170.method_9244("step", StringArgumentType.word()).suggests(STEP_IDS)
                .executes(ctx -> {
                    class_3222 player = ctx.getSource().method_9207();
                    String id = StringArgumentType.getString(ctx, "step");
                    // An unknown id prints the list of steps as an error and returns 0.
                    if (AquamiraeQuest.step(id) == null) {
                        ctx.getSource().method_9213(class_2561.method_43470("Steps: eerie_bay, fangs, horn, captain."));
                        return 0;
                    }
                    // Returns 1 only when award reports that the step was granted.
                    return AquamiraeQuest.award(player, id) ? 1 : 0;
                })))));
    }

    private static int say(class_2168 source, String line, String whenEmpty) {
        // An empty line from the caller means a refusal, so the fallback text is shown instead; an
        // empty fallback prints nothing.
        String out = line.isEmpty() ? whenEmpty : line;
        if (!out.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470(out).method_27692(class_124.field_1075), false);
        }
        // The result follows the caller's line, not the fallback: a refused summon returns 0, but
        // a non-empty answer such as "SHE IS ALREADY AT YOUR SIDE" returns 1.
        return line.isEmpty() ? 0 : 1;
    }
}
