/*
 * Once per tick per player, reads which BetterCombat attack animation object is playing and clears
 * the combo timer in that player's form state when the object changes. The reflective handles are
 * looked up on first use, and one failure turns the watch off for good, reported through
 * FormFollow.fail. The last animation seen is kept per form state in a weak map, so an entry goes
 * away once its state is collected.
 */
package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.combatfeel.mixin.FormStateAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_742;

/** Watches BetterCombat's attack animation: a change of animation restarts the combo timer. */
public final class AttackWatch {
    /**
     * Both BetterCombat and its animation library must be loaded; otherwise every call returns
     * before any reflection.
     */
    private static final boolean BC = FabricLoader.getInstance().isModLoaded("bettercombat")
            && FabricLoader.getInstance().isModLoaded("player-animator");

    private static boolean ready;
    private static boolean broken;
    private static Field attack;
    private static Field base;
    private static Method animation;

    /**
     * Keyed by the form state object, not the player. A missing entry reads as null, so a first
     * animation of null causes no restart.
     */
    private static final Map<Object, Object> SWING = Collections.synchronizedMap(new WeakHashMap<>());

    static volatile long restarts;

    private static boolean ready() {
        if (!BC || broken) return false;
        if (ready) return true;
        try {
            attack = class_742.class.getDeclaredField("attackAnimation");
            attack.setAccessible(true);
            base = Class.forName("net.bettercombat.client.animation.AttackAnimationSubStack").getField("base");
            animation = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer").getMethod("getAnimation");
            ready = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
            // Never cleared, so after one failure no later lookup is tried.
            broken = true;
            FormFollow.fail(t);
            return false;
        }
    }

    /** Current swing animation object, or `null`. */
    static Object swing(class_742 player) {
        if (!ready()) return null;
        try {
            Object stack = attack.get(player);
            if (stack == null) return null;
            Object layer = base.get(stack);
            return layer == null ? null : animation.invoke(layer);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
            broken = true;
            FormFollow.fail(t);
            return null;
        }
    }

    /** Start-of-tick: restart this player's combo timer when the attack animation has changed. */
    public static void beforeUpdate(class_742 player) {
        if (!FormFollow.enabled || !BC) return;
        if (!(FormFollow.stateOf(player) instanceof FormStateAccessor state)) return;
        Object now = swing(player);
        Object was = SWING.get(state);
        // Compared by identity: a new animation object counts as a change even when it plays the
        // same move.
        if (now == was) return;
        SWING.put(state, now);
        // A negative value means no combo is running; only a running timer is reset and counted in
        // restarts.
        if (state.getCfComboSince() >= 0) {
            state.setCfComboSince(-1f);
            restarts++;
        }
    }
}
