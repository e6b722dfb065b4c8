package dev.prince.grimwake.combatfeel.client;

import dev.prince.grimwake.WolfForms;
import dev.prince.grimwake.client.EmfBridge;
import dev.prince.grimwake.client.FormCombatAnimation;
import dev.prince.grimwake.client.FormMotion;
import dev.prince.grimwake.client.FormRig;
import dev.prince.grimwake.client.Performance;
import dev.prince.grimwake.combatfeel.mixin.FormStateAccessor;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5603;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.slf4j.LoggerFactory;

/**
 * Lets the race bodies follow combat swings: the form's attack drive is
 * pushed up when a swing lands, and while attacking the form's legs blend
 * toward the player model's legs. A failure is logged once and the old
 * form poses stay.
 */
public final class FormFollow {
    /** Master switch. Off = the old form poses entirely. */
    public static volatile boolean enabled = true;
    /** Blend timings, in ticks. */
    static final float ATTACK_IN = 0.75f;
    /**
     * The weight rises over ATTACK_IN ticks and falls over LEGS_OUT ticks.
     */
    static final float FORM_IN = 2.0f;
    static final float LEGS_OUT = 3.0f;

    /**
     * The time each form state was last boosted at, so one update time
     * boosts at most once.
     */
    private static final Map<Object, Float> BOOSTED = Collections.synchronizedMap(new WeakHashMap<>());

    /** Leg blend state kept across frames. */
    static final class Legs {
        float time = Float.NaN; // the time the weight was last updated at
        float weight; // the current leg blend weight
        float lastAttack = Float.NaN; // the time an attack was last seen
        boolean paused; // leg parts are handed to EMF as paused
    }

    /**
     * Leg state per form state object; weak keys, so an entry goes once its state is dropped.
     */
    private static final Map<Object, Legs> LEGS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Not volatile, so at most a few logs if several threads fail at once.
     */
    private static boolean warned;

    // Diagnostic counters.
    static volatile long legFrames;
    static volatile long boostFrames;
    static volatile long emfLegPauses;
    static volatile long legReleases;

    // Live weights for the combat readout.
    static volatile float lastLegWeight = -1.0f;
    static volatile float lastArmWeight = -1.0f;
    static volatile long lastLegNanos;

    private static Field statesField;

    /**
     * After a form state update: when a swing action lands at this very
     * time while attacking, push the attack drive up.
     */
    public static void afterUpdate(final class_742 player, final float delta,
                                   final Object state) {
        if (!enabled || !(state instanceof FormStateAccessor s)) {
            return;
        }
        // Partial-tick time, built the same way as the state's own time, so the exact float
        // compare below holds when both come from the same frame.
        float time = player.field_6012 + delta;

        if (s.getCfTime() != time) {
            return; // the state was not updated to this time
        }

        Float last = BOOSTED.get(state);

        if (last != null && last.floatValue() == time) {
            return; // already boosted at this time
        }
        BOOSTED.put(state, time);

        // The gap is clamped to 0..10 ticks, so a long pause boosts no more than 10 ticks would.
        float dt = last == null ? 0.0f : class_3532.method_15363(time - last, 0.0f, 10.0f);

        // The first visit only records the time, because there is no gap to scale the boost by.
        if (dt <= 0.0f) {
            return; // first visit or no time passed
        }

        // Boosts only when the swing action lands at this very time, while the drive is still
        // below 1 and the player is attacking.
        if (s.getCfLastAction() != time
            || s.getCfDrive() >= 1.0f
            || !FormCombatAnimation.attacking(player)) {
            return;
        }
        // 0.8333334 is 1 / 1.2, so the drive fills from 0 in 1.2 ticks. At least a quarter tick
        // counts: dt = 0.1 still adds 0.208.
        float drive = s.getCfDrive() + Math.max(dt, 0.25f) * 0.8333334f;

        s.setCfDrive(Math.min(1.0f, drive));
        boostFrames++;
    }

    /**
     * After the form pose is applied: fit the arms and let the legs
     * follow; the combat readout sees every pass.
     */
    public static void afterApply(final class_742 player, final class_1297 proxy,
                                  final class_583<?> model, final float delta) {
        try {
            follow(player, proxy, model, delta);
        } finally {
            if (CombatReadout.ON) {
                CombatReadout.applied(player, model);
            }
        }
    }

    private static void follow(final class_742 player, final class_1297 proxy,
                               final class_583<?> model, final float delta) {
        // The arm fit has its own switch.
        FirstPersonFit.fitArms(player, model);

        // Checked after the arm fit, which has its own switch.
        if (!enabled) {
            return;
        }
        FormRig rig = FormRig.of(model);

        // Wolf forms are left out.
        if (rig == null || WolfForms.active(player) || !Performance.detailed(player)) {
            return;
        }

        if (rig.hasLegs()) {
            Object state = stateOf(player);
            if (!(state instanceof FormStateAccessor s)) {
                return; // no form state or reflection miss
            }
            float armWeight = FormMotion.weight(player);
            float legs = legWeight(player, s, LEGS.computeIfAbsent(state, k -> new Legs()), armWeight,
                player.field_6012 + delta);

            // Readout values come only from the local player.
            if (CombatReadout.ON && player == class_310.method_1551().field_1724) {
                lastLegWeight = legs;
                lastArmWeight = armWeight;
                lastLegNanos = System.nanoTime();
            }

            Legs legState = LEGS.get(state);

            // A weight at zero releases the legs once; paused is cleared on release, so later
            // frames skip it.
            if (legs <= 0.0f) {
                // Fully unwound: release the paused legs once.
                if (legState != null && legState.paused) {
                    releaseLegs(player, proxy, s, legState);
                }
                return;
            }
            class_591<?> body = FormMotion.playerModelOf(player);

            if (body == null) {
                return;
            }
            // Offsets are taken against the player model's rest leg pivots (+/-1.9, 12, 0).
            blend(rig.rightLeg(), body.field_3392, legs, -1.9f, 12.0f, 0.0f);
            blend(rig.leftLeg(), body.field_3397, legs, 1.9f, 12.0f, 0.0f);
            legFrames++;

            // Only while EMF mob animations draw: pause the legs there so
            // its animation leaves them to the blend.
            if (EmfBridge.active() && Performance.mobAnimations(player) && legState != null) {
                pauseLegs(player, proxy, rig, s, legState);
            }
        }
    }

    /**
     * The leg blend weight: while attacking it rises toward the arm
     * weight, while the last swing's action is still current it holds,
     * and after that it falls off over LEGS_OUT. Never above the arm
     * weight; zero once the arm weight is.
     */
    static float legWeight(final class_742 player, final FormStateAccessor s,
                           final Legs state, final float armWeight, final float time) {
        // A second call at the same time does not advance; it only caps the weight by the current
        // arm weight.
        if (time == state.time) {
            return Math.min(state.weight, armWeight);
        }
        // The first call has no gap, so dt is 0.
        float dt = Float.isNaN(state.time) ? 0.0f : class_3532.method_15363(time - state.time, 0.0f, 10.0f);

        state.time = time;

        if (FormCombatAnimation.attacking(player)) {
            state.lastAttack = time;
            // At least a quarter tick counts: 0.25 / 0.75 adds 0.333 per call, so the weight fills
            // from 0 in 0.75 ticks.
            state.weight = Math.min(armWeight, state.weight + Math.max(dt, 0.25f) / ATTACK_IN);
        } else if (!Float.isNaN(state.lastAttack)
            && s.getCfLastAction() <= state.lastAttack + 1.0e-3f) {
            // No new action since the last attack: hold.
            state.weight = Math.min(state.weight, armWeight);
        } else {
            // Released: fall off.
            state.lastAttack = Float.NaN;
            // Falls from 1 to 0 over 3 ticks; dt = 1 takes off 0.333.
            state.weight = Math.max(0.0f, Math.min(armWeight, state.weight - dt / LEGS_OUT));
        }

        // A zero arm weight resets the state, so the next attack starts from 0.
        if (armWeight <= 0.0f) {
            state.weight = 0.0f;
            state.lastAttack = Float.NaN;
        }
        return state.weight;
    }

    /**
     * Hand EMF the form's paused parts plus every leg part as paused.
     */
    private static void pauseLegs(final class_742 player, final class_1297 proxy,
                                  final FormRig rig, final FormStateAccessor s, final Legs state) {
        Set<class_630> paused = s.getCfPaused();

        // Nothing is paused when the form pauses nothing; paused is cleared so no release is sent
        // later.
        if (paused.isEmpty()) {
            state.paused = false;
            return;
        }
        // An identity set, so parts are matched by reference.
        Set<class_630> want = Collections.newSetFromMap(new IdentityHashMap<>());

        want.addAll(paused);

        int before = want.size();

        rig.rightLeg().method_32088().forEach(want::add);
        rig.leftLeg().method_32088().forEach(want::add);

        if (want.size() == before) {
            // paused keeps its earlier value, so a later release still depends on it.
            return; // the legs were already paused
        }
        EmfBridge.pause(player, proxy, want.toArray(class_630[]::new));
        state.paused = true;
        emfLegPauses++;
    }

    /**
     * Hand EMF back the form's own paused set, without the legs.
     */
    private static void releaseLegs(final class_742 player, final class_1297 proxy,
                                    final FormStateAccessor s, final Legs state) {
        // Cleared first, so the release is attempted once even when EMF is inactive or the form's
        // set is empty.
        state.paused = false;

        Set<class_630> paused = s.getCfPaused();

        if (!paused.isEmpty() && EmfBridge.active()) {
            EmfBridge.pause(player, proxy, paused.toArray(class_630[]::new));
            legReleases++;
        }
    }

    /**
     * The player's entry in FormMotion's STATES map, or null on a
     * reflection miss.
     */
    static Object stateOf(final class_742 player) {
        try {
            // The field is looked up once and cached; after a failed lookup it stays null, so the
            // next call tries again.
            if (statesField == null) {
                Field f = FormMotion.class.getDeclaredField("STATES");

                f.setAccessible(true);
                statesField = f;
            }
            return ((Map<?, ?>) statesField.get(null)).get(player.method_5667());
        } catch (ReflectiveOperationException | RuntimeException e) {
            fail(e);
            return null;
        }
    }

    /**
     * Lerp a part's pivot and rotation toward the source part by the
     * weight; the pivot keeps the part's rest position, offset by the
     * source's pivot minus the given rest values.
     */
    static void blend(final class_630 part, final class_630 source, final float weight,
                      final float restX, final float restY, final float restZ) {
        if (part == null || source == null || weight <= 0.0f) {
            return;
        }
        class_5603 rest = part.method_41921();

        // method_16439 is a lerp from the second argument to the third: weight 1 gives the full
        // target. A form rest x of -2.5 with the source pivot at -1.0 targets -2.5 + (-1.0 + 1.9)
        // = -1.6.
        part.field_3657 = class_3532.method_16439(weight, part.field_3657, rest.field_27702 + source.field_3657 - restX);
        part.field_3656 = class_3532.method_16439(weight, part.field_3656, rest.field_27703 + source.field_3656 - restY);
        part.field_3655 = class_3532.method_16439(weight, part.field_3655, rest.field_27704 + source.field_3655 - restZ);
        part.field_3654 = class_3532.method_16439(weight, part.field_3654, source.field_3654);
        part.field_3675 = class_3532.method_16439(weight, part.field_3675, source.field_3675);
        part.field_3674 = class_3532.method_16439(weight, part.field_3674, source.field_3674);
    }

    /**
     * Log the first error only; the old poses are used.
     */
    public static void fail(final Throwable e) {
        // Only the first failure is logged; later ones are silent.
        if (!warned) {
            warned = true;
            LoggerFactory.getLogger("Grimwake").warn(
                "Combat feel (race bodies following Better Combat) hit an error;"
                    + " the old form poses are used", e);
        }
    }
}
