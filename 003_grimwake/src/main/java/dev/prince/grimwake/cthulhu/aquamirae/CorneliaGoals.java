package dev.prince.grimwake.cthulhu.aquamirae;

import dev.prince.grimwake.cthulhu.CthulhuAllies;
import dev.prince.grimwake.cthulhu.aquamirae.mixin.MobGoalsAccessor;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1355;
import net.minecraft.class_1379;
import net.minecraft.class_1405;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Goals for the Drowned Captain as an ally: a target goal that follows the caster's fights, and a goal
 * that keeps her near the caster.
 */
final class CorneliaGoals {
    private CorneliaGoals() {
    }

    /** Replaces all her target goals with Fight and her wandering with Follow. */
    static void install(class_1308 mob, UUID owner) {
        class_1355 targets = ((MobGoalsAccessor) mob).cth5$targets();
        class_1355 goals = ((MobGoalsAccessor) mob).cth5$goals();
        // Every target goal is removed. Only goals of type class_1379 are removed from the goal
        // list; the rest stay.
        targets.method_35113(g -> true);
        targets.method_6277(1, new Fight(mob, owner));
        goals.method_35113(g -> g instanceof class_1379);
        goals.method_6277(4, new Follow(mob, owner));
    }

    /** The caster, if online on this server. */
    static class_3222 ownerOf(class_1308 mob, UUID owner) {
        return mob.method_37908() instanceof class_3218 sw && sw.method_8503() != null
                ? sw.method_8503().method_3760().method_14602(owner) : null;
    }

    /** Whether she may fight this target: alive, not a player, within 40 blocks, not one of the
     *  caster's allies and not one of the mod's own tagged creatures. */
    static boolean valid(class_1308 self, class_3222 owner, class_1309 other) {
        if (other == null || other == self || other == owner || !other.method_5805() || other.method_7325()
                || other instanceof class_1657) {
            return false;
        }
        // Distances are compared squared: 1600 is 40 blocks.
        if (self.method_5858(other) > 1600) {
            return false;
        }
        if (CthulhuAllies.isAlly(owner, other)) {
            return false;
        }
        Set<String> tags = other.method_5752();
        // Excluding TAG keeps raised Captains, including other casters' ones, from fighting each
        // other.
        return !tags.contains("gw.cth.fauna") && !tags.contains("gw.cth.spirit")
                && !tags.contains("gw.cth.charmed") && !tags.contains("gw.cth.entranced")
                && !tags.contains(CorneliaAlly.TAG);
    }

    /** Picks her target from the caster's fight: whoever the caster recently hit or was hit by, else the
     *  nearest mob near the caster that is a monster or targets the caster or an ally. Checks every six
     *  ticks. */
    static final class Fight extends class_1405 {
        private final UUID owner;
        private class_1309 pick;

        Fight(class_1308 mob, UUID owner) {
            super(mob, false, false);
            this.owner = owner;
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18408));
        }

        @Override
        public boolean method_6264() {
            // The goal can only start when field_6012 is a multiple of 6, which limits how often
            // choose scans for targets.
            if ((this.field_6660.field_6012 % 6) != 0) {
                return false;
            }
            class_3222 player = ownerOf(this.field_6660, this.owner);
            if (player == null) {
                return false;
            }
            this.pick = choose(player);
            return this.pick != null;
        }

        @Override
        public void method_6269() {
            // Her target is set before super's start runs.
            this.field_6660.method_5980(this.pick);
            super.method_6269();
        }

        @Override
        public boolean method_6266() {
            class_3222 player = ownerOf(this.field_6660, this.owner);
            class_1309 target = this.field_6660.method_5968();
            // She drops the target as soon as the caster goes offline or valid fails, for example
            // past 40 blocks.
            return player != null && target != null && valid(this.field_6660, player, target)
                    && super.method_6266();
        }

        private class_1309 choose(class_3222 owner) {
            class_1309 target = owner.method_6065();
            // A hit counts only if it was within the last 120 ticks (6 seconds). Targets the
            // caster dealt damage to come before targets that hit the caster.
            if (valid(this.field_6660, owner, target) && owner.field_6012 - owner.method_6117() < 120) {
                return target;
            }
            target = owner.method_6052();
            if (valid(this.field_6660, owner, target) && owner.field_6012 - owner.method_6083() < 120) {
                return target;
            }
            class_1308 best = null;
            double bestDist = Double.MAX_VALUE;
            for (class_1308 candidate : this.field_6660.method_37908().method_8390(class_1308.class,
                    owner.method_5829().method_1009(16, 8, 16),
                    mob -> hostileToTeam(owner, mob))) {
                double dist = this.field_6660.method_5858(candidate);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = candidate;
                }
            }
            return best;
        }

        private boolean hostileToTeam(class_3222 owner, class_1308 candidate) {
            if (!valid(this.field_6660, owner, candidate)) {
                return false;
            }
            class_1309 candidateTarget = candidate.method_5968();
            return candidate instanceof class_1569 || candidateTarget == owner
                    || candidateTarget != null && CthulhuAllies.isAlly(owner, candidateTarget);
        }
    }

    /** Walks her back to the caster when she has no target and is more than 9 blocks away; she stops
     *  within 4 blocks. */
    static final class Follow extends class_1352 {
        private final class_1308 mob;
        private final UUID owner;
        private int cooldown;

        Follow(class_1308 mob, UUID owner) {
            this.mob = mob;
            this.owner = owner;
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
        }

        @Override
        public boolean method_6264() {
            class_3222 player = ownerOf(this.mob, this.owner);
            // She starts following beyond 9 blocks (81 squared) and keeps on until within 4 (16).
            // The gap keeps the goal from flickering on and off.
            return player != null && this.mob.method_5968() == null
                    && player.method_37908() == this.mob.method_37908()
                    && this.mob.method_5858(player) > 81;
        }

        @Override
        public boolean method_6266() {
            class_3222 player = ownerOf(this.mob, this.owner);
            return player != null && this.mob.method_5968() == null
                    && player.method_37908() == this.mob.method_37908()
                    && this.mob.method_5858(player) > 16;
        }

        @Override
        public void method_6269() {
            this.cooldown = 0;
        }

        @Override
        public void method_6268() {
            // She repaths once every 8 ticks. start resets the cooldown to 0, so the first tick
            // acts at once.
            if (--this.cooldown > 0) {
                return;
            }
            this.cooldown = 8;
            class_3222 player = ownerOf(this.mob, this.owner);
            if (player == null) {
                return;
            }
            if (this.mob.method_5858(player) > 2304){
                /* Beyond 48 blocks she is moved next to the caster instead of walking. */
                this.mob.method_5942().method_6340();
                // Navigation is stopped and she is placed 1.5 blocks off the caster on both x and
                // z.
                this.mob.method_20620(player.method_23317() + 1.5, player.method_23318(), player.method_23321() + 1.5);
            } else {
                this.mob.method_5942().method_6335(player, 1.25);
            }
        }

        @Override
        public void method_6270() {
            this.mob.method_5942().method_6340();
        }
    }
}
