/*
 * Registers a status effect that repeatedly slows the entity it is on with a cobweb-style movement
 * multiplier, plus a permission-level-2 command, grimwake_beel_web, whose apply and clear
 * subcommands add or remove the effect on the command's executing entity. apply takes its inputs
 * from scoreboard objectives: an owner id and a duration from the holders #webowner and
 * #webseconds in ro.tmp, and a tier from the target's own bz.wtier score. The effect is credited
 * to the first online player whose ro.id score equals the owner and who passes eligible; with no
 * such player nothing is applied.
 */
package dev.prince.grimwake;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4081;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class BeelzebubWebbing implements ModInitializer {

    /**
     * A single instance is both registered as grimwake_reborn:cobwebbed and used by the clear
     * subcommand.
     */
    public static final class_1291 COBWEBBED = new WebEffect();

    /** Slows the entity as if caught in a cobweb; higher amplifiers slow it more. */
    private static final class WebEffect extends class_1291 {
        /**
         * Indexed by the clamped amplifier; smaller components slow more, so tier 1 uses (0.60,
         * 0.50, 0.60) and tier 3 uses (0.10, 0.05, 0.10).
         */
        private static final class_243[] SLOW = {
            new class_243(0.60, 0.50, 0.60), new class_243(0.35, 0.20, 0.35),
            new class_243(0.10, 0.05, 0.10)
        };
        WebEffect() {
            // The constructor also attaches a -0.3 attribute modifier under a fixed UUID string,
            // so every application carries the same modifier identity.
            super(class_4081.field_18272, 0xE8E0C7);
            method_5566(class_5134.field_23719,
                    "f69c5b49-8be3-49cf-938d-5da9581375df", -0.3,
                    class_1322.class_1323.field_6331);
        }

        @Override
        public boolean method_5552(int duration, int amplifier) {
            // Returning true for every duration and amplifier asks for method_5572 to run on each
            // update check.
            return true;
        }

        @Override
        public void method_5572(class_1309 entity, int amplifier) {
            // The amplifier is clamped into 0..2, so negative values use the first row and
            // anything above 2 uses the last.
            entity.method_5844(class_2246.field_10343.method_9564(),
                    SLOW[Math.min(2, Math.max(0, amplifier))]);
        }
    }

    /**
     * A missing objective yields 0; if ro.id is missing as well, an owner of 0 then matches any
     * candidate.
     */
    private static int score(class_1309 entity, String holder, String key) {
        class_269 scoreboard = entity.method_37908().method_8428();
        class_266 objective = scoreboard.method_1165(key);
        return objective == null ? 0 : scoreboard.method_1180(holder, objective).method_1126();
    }

    /**
     * Unlike the check in BeelzebubSounds, this reads store.caps with the raw origin id and
     * applies no checks on the player entity itself; a cap of 0 rejects, and a missing cap
     * defaults to -1 and passes.
     */
    public static boolean eligible(class_3222 player) {
        CharacterStore store = CharacterStore.get(player.method_5682());
        CharacterStore.Character character = store.player(player.method_5667());
        return character.confirmed && !character.paused
                && "royal_origins:beelzebub".equals(character.origin)
                && store.caps.getOrDefault(character.origin, -1) != 0;
    }

    private static int apply(class_1309 target) {
        MinecraftServer server = target.method_5682();
        // Returning 0 gives the command a failure result when there is no server or method_5805 is
        // false.
        if (server == null || !target.method_5805()) return 0;

        int owner = score(target, "#webowner", "ro.tmp");
        class_3222 attacker = server.method_3760().method_14571().stream()
                .filter(candidate -> score(candidate, candidate.method_5820(), "ro.id") == owner)
                .filter(BeelzebubWebbing::eligible).findFirst().orElse(null);
        if (attacker == null) return 0;

        // The tier is clamped to 1..3, with a missing score treated as 1; tier - 1 then gives
        // amplifiers 0..2, matching SLOW's rows.
        int tier = Math.min(3, Math.max(1, score(target, target.method_5820(), "bz.wtier")));
        int seconds = score(target, "#webseconds", "ro.tmp");
        // Durations outside 1..9 seconds are rejected; 3 seconds becomes 60 ticks below.
        if (seconds < 1 || seconds > 9) return 0;

        target.method_37222(
                new class_1293(COBWEBBED, seconds * 20, tier - 1, false, false, false),
                attacker);
        return 1;
    }

    @Override
    public void onInitialize() {
        class_2378.method_10230(class_7923.field_41174,
                new class_2960("grimwake_reborn", "cobwebbed"), COBWEBBED);

        CommandRegistrationCallback.EVENT.register((dispatcher, registries, env) ->
                dispatcher.register(class_2170.method_9247("grimwake_beel_web")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("apply")
                                .executes(context -> {
                                    // A source with no entity, or one that fails the instanceof
                                    // check, gets 0.
                                    var entity = context.getSource().method_9228();
                                    return entity instanceof class_1309 target
                                            ? apply(target) : 0;
                                }))
                        .then(class_2170.method_9247("clear")
                                .executes(context -> {
                                    var entity = context.getSource().method_9228();
                                    if (entity instanceof class_1309 target)
                                        return target.method_6016(COBWEBBED) ? 1 : 0;
                                    return 0;
                                }))));
    }
}
