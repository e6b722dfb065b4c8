/*
 * Tracks per-player blend weights for attack and climb poses and writes them onto the rig of
 * whichever model renders that player's form. update advances a State at most once per distinct
 * time value; it ramps drive up while the player acts and fades it afterwards, and it ramps climb
 * the same way. apply snapshots part poses into RESTORE before editing them, blends in the player
 * model's arms and body by the eased drive, and, while EmfBridge is active, syncs which parts are
 * paused on the proxy. restore must later be called with the same model to put the snapshots back.
 * clear and forget resume paused parts before dropping state.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.WolfForms;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1839;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5603;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_922;

public final class FormMotion {
    /**
     * time is NaN until the first update. lastAction starts far in the past, so the hold check
     * passes at once, and comboSince below zero means no combo timer is running.
     */
    static final class State {
        float time = Float.NaN;
        float drive;
        float climb;
        float lastAction = -1000f;
        float comboSince = -1f;
        class_1297 owner;
        class_1297 proxy;
        /**
         * Compared by identity; the set of parts currently paused through EmfBridge for owner and
         * proxy.
         */
        final Set<class_630> paused =
                Collections.newSetFromMap(new IdentityHashMap<>());
        // Parts of overlay models that copy the form's pose; paused together
        // with the driven parts.
        final Set<class_630> overlays =
                Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * RESTORE keeps, per model instance, the original pose of each edited part until restore
     * removes it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<class_583<?>, Map<class_630, class_5603>> RESTORE =
            new IdentityHashMap<>();

    /**
     * These are in the time units of update: drive climbs from 0 to 1 in IN units, waits HOLD
     * units after the last action, then falls to 0 in OUT units, or in OUT_MOVING units while
     * moving.
     */
    private static final float IN = 2f;
    private static final float HOLD = 2f;
    private static final float OUT = 6f;
    private static final float OUT_MOVING = 3f;

    /**
     * Resumes every state that still has paused parts before discarding, so no proxy is left
     * paused.
     */
    public static void clear() {
        for (State state : STATES.values()) {
            if (!state.paused.isEmpty() && state.owner != null) {
                EmfBridge.resume(state.owner, state.proxy);
            }
        }
        STATES.clear();
        RESTORE.clear();
    }

    public static void forget(UUID id) {
        State state = STATES.remove(id);
        if (state != null && !state.paused.isEmpty() && state.owner != null) {
            EmfBridge.resume(state.owner, state.proxy);
        }
    }

    /**
     * Returns the last eased drive without advancing it; players with no state get 0.
     */
    public static float weight(class_742 player) {
        State state = STATES.get(player.method_5667());
        return state == null ? 0f : ease(state.drive);
    }

    /**
     * Smoothstep after clamping to [0, 1]; 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    private static float ease(float value) {
        value = class_3532.method_15363(value, 0f, 1f);
        return value * value * (3f - 2f * value);
    }

    /**
     * field_6252 counts as acting at once. While attacking, the first call stamps comboSince, and
     * the attack counts only for 60 units after it before falling through to the item check; a
     * player without state counts as acting. A pause in attacking resets the stamp.
     */
    static boolean acting(class_742 player) {
        if (player.field_6252) return true;
        if (FormCombatAnimation.attacking(player)) {
            State state = STATES.get(player.method_5667());
            float time = player.field_6012;
            if (state == null) return true;
            if (state.comboSince < 0) state.comboSince = time;
            if (time - state.comboSince < 60f) return true;
        } else {
            State state = STATES.get(player.method_5667());
            if (state != null) state.comboSince = -1f;
        }
        // Only using an item whose use action is one of the four listed values counts.
        if (!player.method_6115()) return false;
        class_1839 use = player.method_6030().method_7976();
        return use == class_1839.field_8949
                || use == class_1839.field_8953
                || use == class_1839.field_8951
                || use == class_1839.field_8947;
    }

    /**
     * Any one of the four conditions counts as moving; the third compares
     * field_42108.method_48566() with 0.12.
     */
    private static boolean moving(class_742 player) {
        return player.method_5624() || player.method_18276()
                || player.field_42108.method_48566() > 0.12f
                || player.method_5681();
    }

    public static float prepare(class_742 player, float delta) {
        return ease(update(player, delta).drive);
    }

    /**
     * A repeated time returns early, so several render passes in one frame advance the state only
     * once.
     */
    private static State update(class_742 player, float delta) {
        State state = STATES.computeIfAbsent(player.method_5667(),
                id -> new State());
        float time = player.field_6012 + delta;
        if (time == state.time) return state;

        // dt is 0 on the first update and is clamped to [0, 10] afterwards; a 30-unit gap counts
        // as 10, which is enough to empty a full drive at OUT = 6.
        float dt = Float.isNaN(state.time)
                ? 0f : class_3532.method_15363(time - state.time, 0f, 10f);
        state.time = time;

        // Ramp in while acting; fade out faster while moving, otherwise
        // after a short hold.
        if (Performance.detailed(player) && !WolfForms.active(player)
                && acting(player)) {
            state.lastAction = time;
            // Each acting update adds at least 0.25 / IN, so the first update, where dt is 0,
            // already raises drive from 0 to 0.125.
            state.drive = Math.min(1f, state.drive + Math.max(dt, 0.25f) / IN);
        } else if (moving(player)) {
            state.drive = Math.max(0f, state.drive - dt / OUT_MOVING);
        } else if (time - state.lastAction > HOLD) {
            state.drive = Math.max(0f, state.drive - dt / OUT);
        }

        // Climbing requires method_6101 while method_24828, method_5799 and field_7479 are all
        // false.
        boolean climbing = player.method_6101() && !player.method_24828()
                && !player.method_5799() && !player.method_31549().field_7479;
        // climb ramps in like drive and always fades at the OUT_MOVING rate.
        state.climb = climbing
                ? Math.min(1f, state.climb + Math.max(dt, 0.25f) / IN)
                : Math.max(0f, state.climb - dt / OUT_MOVING);
        return state;
    }

    /**
     * Returns null unless the dispatcher's renderer is a class_922 whose model is a class_591.
     */
    public static class_591<?> playerModelOf(class_742 player) {
        class_897<? super class_742> renderer =
                class_310.method_1551().method_1561().method_3953(player);
        return renderer instanceof class_922<?, ?> living
                && living.method_4038() instanceof class_591<?> model
                ? model : null;
    }

    public static void apply(class_742 player, class_1297 proxy,
                             class_583<?> model, float delta) {
        FormRig rig = FormRig.of(model);
        if (rig == null || WolfForms.active(player)) return;

        State state = update(player, delta);
        // A new proxy releases the pauses held on the old one and drops the overlay parts
        // collected for it.
        if (state.proxy != proxy) {
            release(state);
            state.overlays.clear();
            state.proxy = proxy;
        }
        state.owner = player;

        float attack = ease(state.drive);
        // Attack takes priority over climbing: attack 0.25 with a fully eased climb gives climb
        // 0.75, and attack 1 gives 0.
        float climb = ease(state.climb) * (1f - attack);
        boolean sneak = player.method_18276();
        boolean biped = model instanceof class_572;

        // Snapshots are taken before any edit, so restore can undo the sneak offsets, the climb
        // and the blend.
        if (attack > 0 || climb > 0 || (sneak && !biped)) {
            save(model, rig);
        }

        // Added on top of the angles already set this frame, and only for models that are not
        // class_572.
        if (sneak && !biped) {
            rig.body().field_3654 += 0.5f;
            rig.rightArm().field_3654 += 0.4f;
            rig.leftArm().field_3654 += 0.4f;
        }

        if (climb > 0) climb(player, rig, climb, delta);

        if (attack > 0) {
            class_591<?> src = playerModelOf(player);
            if (src != null) {
                // The rest offsets passed here cancel the source arm's own rest position; see
                // blend.
                blend(rig.rightArm(), src.field_3401, attack,
                        -5f, 2f, 0f);
                blend(rig.leftArm(), src.field_27433, attack,
                        5f, 2f, 0f);
                blend(rig.body(), src.field_3391, attack,
                        0f, 0f, 0f);
            }
        }

        // Keep the player model's outer skin layers aligned with the driven
        // parts.
        if ((attack > 0 || climb > 0) && model instanceof class_591<?> skin) {
            skin.field_3486.method_17138(rig.rightArm());
            skin.field_3484.method_17138(rig.leftArm());
            skin.field_3483.method_17138(rig.body());
            skin.field_3479.method_17138(rig.rightLeg());
            skin.field_3482.method_17138(rig.leftLeg());
        }

        // want is rebuilt every frame, so parts that stop being driven are dropped from the paused
        // set at the next sync.
        if (EmfBridge.active()) {
            Set<class_630> want =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            // Without mob animations every rig part is paused; otherwise only
            // the parts currently being driven.
            if (!Performance.mobAnimations(player)) {
                add(want, rig.rightArm(), rig.leftArm(), rig.body(),
                        rig.head(), rig.hat(), rig.rightLeg(), rig.leftLeg());
            } else {
                if (attack > 0) {
                    add(want, rig.rightArm(), rig.leftArm(), rig.body());
                }
                if (climb > 0) {
                    add(want, rig.rightArm(), rig.leftArm(),
                            rig.body(), rig.rightLeg(), rig.leftLeg());
                }
                if (sneak) {
                    add(want, rig.rightArm(), rig.leftArm(), rig.body(),
                            rig.head(), rig.hat(), rig.rightLeg(),
                            rig.leftLeg());
                }
            }
            // Overlay parts join only when something else is paused, so overlays alone never cause
            // a pause.
            if (!want.isEmpty()) want.addAll(state.overlays);
            sync(state, want);
        }
    }

    /**
     * Copies seven parts from context onto overlay and returns false when there is no owner, the
     * two models are the same, either is not a class_572, or the overlay has no rig. When new
     * overlay parts appear while parts are already paused, it re-syncs so they are paused as well.
     */
    public static boolean overlay(class_1297 proxy, class_583<?> context,
                                  class_583<?> overlay) {
        class_742 player = RaceRenderer.owner(proxy);
        if (player == null || context == overlay
                || !(context instanceof class_572<?> from)
                || !(overlay instanceof class_572<?> to)) {
            return false;
        }
        FormRig rig = FormRig.of(overlay);
        if (rig == null) return false;

        save(overlay, rig);
        to.field_3398.method_17138(from.field_3398);
        to.field_3394.method_17138(from.field_3394);
        to.field_3391.method_17138(from.field_3391);
        to.field_3401.method_17138(from.field_3401);
        to.field_27433.method_17138(from.field_27433);
        to.field_3392.method_17138(from.field_3392);
        to.field_3397.method_17138(from.field_3397);

        State state = STATES.get(player.method_5667());
        if (state != null && EmfBridge.active()) {
            int before = state.overlays.size();
            add(state.overlays, to.field_3398, to.field_3394,
                    to.field_3391, to.field_3401, to.field_27433,
                    to.field_3392, to.field_3397);
            if (!state.paused.isEmpty() && state.overlays.size() != before) {
                Set<class_630> want =
                        Collections.newSetFromMap(new IdentityHashMap<>());
                want.addAll(state.paused);
                want.addAll(state.overlays);
                sync(state, want);
            }
        }

        return true;
    }

    /**
     * Adds every part that method_32088 yields for each non-null argument.
     */
    private static void add(Set<class_630> set, class_630... parts) {
        for (class_630 part : parts) {
            if (part != null) part.method_32088().forEach(set::add);
        }
    }

    /**
     * Does nothing when the set is unchanged, releases everything when it is empty, and otherwise
     * replaces paused with want and pauses it all in one call.
     */
    private static void sync(State state, Set<class_630> want) {
        if (want.equals(state.paused)) return;
        if (want.isEmpty()) {
            release(state);
            return;
        }
        state.paused.clear();
        state.paused.addAll(want);
        EmfBridge.pause(state.owner, state.proxy,
                want.toArray(class_630[]::new));
    }

    /**
     * Resumes only when something was paused and an owner is known; paused is cleared either way.
     */
    private static void release(State state) {
        if (!state.paused.isEmpty() && state.owner != null) {
            EmfBridge.resume(state.owner, state.proxy);
        }
        state.paused.clear();
    }

    /**
     * Lerps by weight toward the source pose. The position target is rest + from - restOffset, so
     * a source arm at x = -5 with restX = -5 maps to the target's own rest x, and a source at -4
     * maps to rest + 1.
     */
    private static void blend(class_630 to, class_630 from, float weight,
                              float restX, float restY, float restZ) {
        if (to == null || from == null || weight <= 0) return;
        class_5603 rest = to.method_41921();
        to.field_3657 = class_3532.method_16439(weight, to.field_3657,
                rest.field_27702 + from.field_3657 - restX);
        to.field_3656 = class_3532.method_16439(weight, to.field_3656,
                rest.field_27703 + from.field_3656 - restY);
        to.field_3655 = class_3532.method_16439(weight, to.field_3655,
                rest.field_27704 + from.field_3655 - restZ);
        to.field_3654 = class_3532.method_16439(weight, to.field_3654,
                from.field_3654);
        to.field_3675 = class_3532.method_16439(weight, to.field_3675,
                from.field_3675);
        to.field_3674 = class_3532.method_16439(weight, to.field_3674,
                from.field_3674);
    }

    /**
     * The phase comes from the height interpolated by delta between field_6036 and method_23318,
     * times 2.4, so the arms and legs swing in opposite directions as the player rises.
     */
    private static void climb(class_742 player, FormRig rig,
                              float weight, float delta) {
        float phase = (float) class_3532.method_16436(delta,
                player.field_6036, player.method_23318()) * 2.4f;
        float swing = class_3532.method_15374(phase);

        set(rig.rightArm(), weight, -2.55f + swing * 0.38f, 0.08f, 0f);
        set(rig.leftArm(), weight, -2.55f - swing * 0.38f, -0.08f, 0f);
        set(rig.body(), weight, 0f, 0f, 0f);
        // Legs are set only when both exist, which keeps rigs without legs to their arms and body.
        if (rig.hasLegs()) {
            set(rig.rightLeg(), weight, -0.35f - swing * 0.35f, 0f, 0f);
            set(rig.leftLeg(), weight, -0.35f + swing * 0.35f, 0f, 0f);
        }
    }

    /**
     * Lerps each angle toward its target by weight; a null part is skipped.
     */
    private static void set(class_630 part, float weight,
                            float pitch, float yaw, float roll) {
        if (part == null) return;
        part.field_3654 = class_3532.method_16439(weight,
                part.field_3654, pitch);
        part.field_3675 = class_3532.method_16439(weight,
                part.field_3675, yaw);
        part.field_3674 = class_3532.method_16439(weight,
                part.field_3674, roll);
    }

    /**
     * putIfAbsent keeps the first snapshot taken for each part until restore removes the model's
     * entry, so saving again in the same frame cannot record an already edited pose.
     */
    private static void save(class_583<?> model, FormRig rig) {
        Map<class_630, class_5603> saved =
                RESTORE.computeIfAbsent(model, key -> new IdentityHashMap<>());
        for (class_630 part : new class_630[] {
                rig.rightArm(), rig.leftArm(), rig.body(), rig.head(),
                rig.hat(), rig.rightLeg(), rig.leftLeg()
        }) {
            if (part != null) saved.putIfAbsent(part, part.method_32084());
        }
        if (model instanceof class_591<?> skin) {
            for (class_630 part : new class_630[] {
                    skin.field_3486, skin.field_3484, skin.field_3483,
                    skin.field_3479, skin.field_3482
            }) {
                saved.putIfAbsent(part, part.method_32084());
            }
        }
    }

    /**
     * Removing the entry makes the next frame's save take fresh snapshots.
     */
    public static void restore(class_583<?> model) {
        if (RESTORE.isEmpty()) return;
        Map<class_630, class_5603> saved = RESTORE.remove(model);
        if (saved != null) saved.forEach(class_630::method_32085);
    }
}
