package dev.prince.grimwake.client;

import dev.prince.grimwake.WolfForms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_5603;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

/**
 * Blends the player model's action, climbing and sneaking posture onto a form's
 * rig, pauses the matching EMF animations, and restores the rig afterwards.
 */
public final class FormMotion {
    /**
     * Per-player blend state: frame time, action and climb drive, the last head
     * readout, and the EMF parts currently paused for this player.
     */
    static final class State {
        /**
         * NaN marks "never updated", so the first update uses dt = 0.
         */
        float time = Float.NaN;
        float drive;
        float climb;
        /** Frame time the player was last seen acting. */
        float lastAction = -1000f;
        /** Tick a sustained attack animation began, or -1 when none is running. */
        float comboSince = -1f;
        final float[] head = new float[7];
        boolean headSeen;
        /** The player this state belongs to. */
        net.minecraft.class_1297 owner;
        /** The proxy entity the player is currently drawn as. */
        net.minecraft.class_1297 proxy;
        /** Parts currently paused in EMF; {@link #sync} adjusts it. */
        final java.util.Set<net.minecraft.class_630> paused =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        /** Overlay-model parts seen for this player. */
        final java.util.Set<net.minecraft.class_630> overlays =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    }

    /**
     * Keyed by player UUID. Entries live until forget() or clear().
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Saved part poses to restore, keyed by model identity. */
    private static final Map<class_583<?>, Map<class_630, class_5603>> RESTORE =
            new java.util.IdentityHashMap<>();

    /** Ticks to ramp the drive in, and ticks held at full before it is released. */
    private static final float IN = 2f;
    private static final float HOLD = 2f;
    /** Ticks a resting form takes to let go of a finished action. */
    private static final float OUT = 6f;
    /** Ticks a moving form takes to let go of a finished action. */
    private static final float OUT_MOVING = 3f;

    public static void clear() {
        // Pauses are lifted before the states are dropped; otherwise those EMF parts would stay
        // paused.
        for (State s : STATES.values()) {
            if (!s.paused.isEmpty() && s.owner != null) {
                EmfBridge.resume(s.owner, s.proxy);
            }
        }
        STATES.clear();
        RESTORE.clear();
    }

    public static void forget(java.util.UUID id) {
        State s = STATES.remove(id);
        if (s != null && !s.paused.isEmpty() && s.owner != null) {
            EmfBridge.resume(s.owner, s.proxy);
        }
    }

    public static float weight(class_742 player) {
        State s = STATES.get(player.method_5667());
        return s == null ? 0f : ease(s.drive);
    }

    /** Smoothstep of the drive. */
    private static float ease(float x) {
        return easedActionWeight(x);
    }

    /**
     * The drive-to-weight curve: a smoothstep over the drive clamped to [0, 1],
     * with a non-finite drive giving 0.
     */
    public static float easedActionWeight(float drive) {
        float x = Float.isFinite(drive) ? Math.max(0f, Math.min(1f, drive)) : 0f;
        // Smoothstep. A drive of 0.5 gives 0.5, 0.25 gives 0.15625, and 1 gives 1.
        return x * x * (3f - 2f * x);
    }

    /**
     * Is she doing anything worth borrowing an animation for?
     *
     * <p>Swinging, casting, a Better Combat attack, or using an item with one of
     * the listed use actions.
     */
    static boolean acting(class_742 p) {
        if (p.field_6252) return true;
        // Other mods' animations.
        if (FormCombatAnimation.action(p)) return true;
        if (FormCombatAnimation.attacking(p)) {
            State s = STATES.get(p.method_5667());
            float t = p.field_6012;
            // With no state yet, an attack counts as acting without starting the combo clock.
            if (s == null) return true;
            // Measured in whole entity ticks (field_6012, no partial tick).
            if (s.comboSince < 0f) s.comboSince = t;
            // A sustained attack animation counts as action only for its first 60 ticks.
            if (t - s.comboSince < 60f) return true;
        } else {
            State s = STATES.get(p.method_5667());
            // Any frame without an attack resets the combo clock.
            if (s != null) s.comboSince = -1f;
        }
        if (!p.method_6115()) return false;
        var use = p.method_6030().method_7976();
        return use == net.minecraft.class_1839.field_8949
                || use == net.minecraft.class_1839.field_8953
                || use == net.minecraft.class_1839.field_8951
                || use == net.minecraft.class_1839.field_8947
                || use == net.minecraft.class_1839.field_8950
                || use == net.minecraft.class_1839.field_8946
                || use == net.minecraft.class_1839.field_27079
                || use == net.minecraft.class_1839.field_42717;
    }

    /** Sprinting, sneaking, walking (limb speed above 0.12) or swimming. */
    private static boolean moving(class_742 p) {
        return p.method_5624() || p.method_18276()
                || p.field_42108.method_48566() > 0.12f
                || p.method_5681();
    }

    /**
     * Advance this player's state for the frame and return the eased action weight.
     * Calls with the same frame time do not advance it again.
     */
    public static float prepare(class_742 player, float delta) {
        return ease(update(player, delta).drive);
    }

    private static State update(class_742 player, float delta) {
        State s = STATES.computeIfAbsent(player.method_5667(), k -> new State());
        // Time in ticks plus the partial tick, so one tick spans many frames.
        float t = player.field_6012 + delta;
        // prepare() and apply() may both run in a frame; the second call must not advance the
        // drive twice.
        if (t == s.time) return s;
        // dt is held to [0, 10] ticks, so a backwards time step gives 0 and a long pause cannot
        // jump more than 10.
        float dt = Float.isNaN(s.time) ? 0f
                : net.minecraft.class_3532.method_15363(t - s.time, 0f, 10f);
        s.time = t;

        // When the form is not detailed or WolfForms is active, acting is ignored and the drive
        // only releases.
        if (Performance.detailed(player) && !WolfForms.active(player) && FormMotion.acting(player)) {
            s.lastAction = t;
            // At least 0.25 ticks per step, so even a zero-dt update raises the drive by 0.125.
            // From 0 it reaches full after 2 ticks.
            s.drive = Math.min(1f, s.drive + Math.max(dt, 0.25f) / IN);
        } else if (moving(player)) {
            // Moving releases faster than standing still.
            s.drive = Math.max(0f, s.drive - dt / OUT_MOVING);
        } else if (t - s.lastAction > HOLD) {
            // At rest, release waits until 2 ticks after the last action, then takes 6 ticks from
            // full.
            s.drive = Math.max(0f, s.drive - dt / OUT);
        }
        boolean climbing = player.method_6101() && !player.method_24828()
                && !player.method_5799()
                && !player.method_31549().field_7479;
        // Climb ramps in like the drive and falls off over 3 ticks.
        s.climb = climbing ? Math.min(1f, s.climb + Math.max(dt, 0.25f) / IN)
                : Math.max(0f, s.climb - dt / 3f);
        return s;
    }

    /** The player's own renderer model, or null if it is not a player model. */
    public static class_591<?> playerModelOf(class_742 player) {
        var renderer = net.minecraft.class_310.method_1551()
                .method_1561().method_3953(player);
        if (renderer instanceof net.minecraft.class_922<?, ?> living
                && living.method_4038() instanceof class_591<?> model) {
            return model;
        }
        return null;
    }

    /**
     * Blend the player's action, climb and sneak posture onto the proxy model's rig,
     * and pause the matching EMF animations.
     */
    public static void apply(
                    class_742 player,
                    net.minecraft.class_1297 proxy,
                    class_583<?> model,
                    float delta) {
        FormRig rig = FormRig.of(model);
        if (rig == null) return;
        // State is not advanced while WolfForms is active.
        if (dev.prince.grimwake.WolfForms.active(player)) return;
        State s = update(player, delta);
        // A new proxy: lift the pauses made for the old one first.
        if (s.proxy != proxy) {
            release(s);
            // Overlay parts belonged to the old proxy's layers.
            s.overlays.clear();
            s.proxy = proxy;
        }
        s.owner = player;
        float attack = ease(s.drive);
        // Action overrides climbing. For example, an attack of 0.5 with full climb leaves a climb
        // of 0.5.
        float climb = ease(s.climb) * (1f - attack);

        boolean sneak = player.method_18276();
        // Non-biped rigs get a sneak lean of their own; it is saved so restore() undoes it.
        boolean biped = (Object) model instanceof net.minecraft.class_572;
        // Saved before any write, so restore() can return the rig to its pre-frame pose.
        if (attack > 0f || climb > 0f || (sneak && !biped))
            save(model, rig);
        if (sneak && !biped) {
            // These are added, not set, so they depend on restore() resetting the parts before the
            // next apply().
            rig.body().field_3654 += 0.5f;
            rig.rightArm().field_3654 += 0.4f;
            rig.leftArm().field_3654 += 0.4f;
        }
        if (climb > 0f) climb(player, rig, climb, delta);

        class_591<?> src = playerModelOf(player);
        if (attack > 0f && src != null) {
            blend(rig.rightArm(), src.field_3401, attack, -5f, 2f, 0f);
            blend(rig.leftArm(), src.field_27433, attack, 5f, 2f, 0f);
            blend(rig.body(), src.field_3391, attack, 0f, 0f, 0f);
            turn(rig.head(), src.field_3398, attack);
            // Keep the hat layer on the head.
            if (rig.hat() != null && rig.head() != null) {
                rig.hat().field_3654 = rig.head().field_3654;
                rig.hat().field_3675 = rig.head().field_3675;
                rig.hat().field_3674 = rig.head().field_3674;
            }
        }
        // Recorded whenever both heads exist, even when attack is 0.
        if (rig.head() != null && src != null) {
            class_630 h = rig.head();
            s.head[0] = h.field_3654;
            s.head[1] = h.field_3675;
            s.head[2] = h.field_3674;
            s.head[3] = src.field_3398.field_3654;
            s.head[4] = src.field_3398.field_3675;
            s.head[5] = src.field_3398.field_3674;
            s.head[6] = attack;
            s.headSeen = true;
        }
        // Player models also carry sleeve, jacket and pants layers; they follow the rig.
        if (attack > 0f || climb > 0f)
        if ((Object) model instanceof class_591<?> skin) {
            skin.field_3486.method_17138(rig.rightArm());
            skin.field_3484.method_17138(rig.leftArm());
            skin.field_3483.method_17138(rig.body());
            skin.field_3479.method_17138(rig.rightLeg());
            skin.field_3482.method_17138(rig.leftLeg());
        }

        if (EmfBridge.active()) {
            java.util.Set<class_630> want =
                    java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            // Without mob animations the whole rig is held; otherwise only the
            // parts written this frame.
            if (!Performance.mobAnimations(player)) {
                add(want, rig.rightArm(), rig.leftArm(), rig.body(), rig.head(),
                        rig.hat(), rig.rightLeg(), rig.leftLeg());
            } else {
                if (attack > 0f)
                    add(want, rig.rightArm(), rig.leftArm(), rig.body(),
                            rig.head(), rig.hat());
                if (climb > 0f)
                    add(want, rig.rightArm(), rig.leftArm(), rig.body(),
                            rig.rightLeg(), rig.leftLeg());
                if (sneak)
                    add(want, rig.rightArm(), rig.leftArm(), rig.body(),
                            rig.head(), rig.hat(), rig.rightLeg(), rig.leftLeg());
            }
            // Overlay parts stay paused alongside the rig.
            if (!want.isEmpty()) want.addAll(s.overlays);
            sync(s, want);
        }
    }

    /**
     * Copy the context model's posture onto an overlay-layer model, saving the
     * overlay's parts so {@link #restore} can undo it.
     *
     * @return whether her posture was applied at all
     */
    public static boolean overlay(net.minecraft.class_1297 proxy, class_583<?> context, class_583<?> overlay) {
        class_742 player = RaceRenderer.owner(proxy);
        // A model is never copied onto itself.
        if (player == null || context == overlay) return false;
        if ((Object) context instanceof net.minecraft.class_572<?> from
                && (Object) overlay instanceof net.minecraft.class_572<?> to) {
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
            FormMotion.State s = STATES.get(player.method_5667());
            if (s != null && EmfBridge.active()) {
                int before = s.overlays.size();
                add(s.overlays, to.field_3398, to.field_3394, to.field_3391,
                        to.field_3401, to.field_27433, to.field_3392, to.field_3397);
                // New overlay parts while pauses are held: add them to the pause.
                if (!s.paused.isEmpty() && s.overlays.size() != before) {
                    java.util.Set<class_630> want =
                            java.util.Collections.newSetFromMap(
                                    new java.util.IdentityHashMap<>());
                    want.addAll(s.paused);
                    want.addAll(s.overlays);
                    sync(s, want);
                }
            }
            return true;
        }
        return false;
    }

    private static void add(java.util.Set<class_630> set, class_630... parts) {
        for (class_630 part : parts)
            if (part != null) part.method_32088().forEach(set::add);
    }

    /** Move the pause lines to {@code want}, adjusting rather than recomputing. */
    private static void sync(FormMotion.State s, java.util.Set<class_630> want) {
        // An unchanged set avoids calling EmfBridge again.
        if (want.equals(s.paused)) return;
        if (want.isEmpty()) {
            release(s);
            return;
        }
        // The pause call receives the full wanted set, and paused mirrors it exactly.
        s.paused.clear();
        s.paused.addAll(want);
        EmfBridge.pause(
                s.owner, s.proxy, want.toArray(class_630[]::new));
    }

    private static void release(FormMotion.State s) {
        if (!s.paused.isEmpty() && s.owner != null)
            EmfBridge.resume(s.owner, s.proxy);
        s.paused.clear();
    }

    private static void blend(class_630 to, class_630 from, float weight, float restX, float restY, float restZ) {
        // A weight of 0 or less leaves the part untouched.
        if (to == null || from == null || weight <= 0f) return;
        // Positions follow the source part's offset from its own rest
        // (restX/Y/Z), applied on top of this part's default pose.
        class_5603 rest = to.method_41921();
        // At weight 1 the part sits at its default offset plus the source's offset from (restX,
        // restY, restZ).
        to.field_3657 = net.minecraft.class_3532.method_16439(
                weight, to.field_3657, rest.field_27702 + from.field_3657 - restX);
        to.field_3656 = net.minecraft.class_3532.method_16439(
                weight, to.field_3656, rest.field_27703 + from.field_3656 - restY);
        to.field_3655 = net.minecraft.class_3532.method_16439(
                weight, to.field_3655, rest.field_27704 + from.field_3655 - restZ);
        to.field_3654 = net.minecraft.class_3532.method_16439(weight, to.field_3654, from.field_3654);
        to.field_3675 = net.minecraft.class_3532.method_16439(weight, to.field_3675, from.field_3675);
        to.field_3674 = net.minecraft.class_3532.method_16439(weight, to.field_3674, from.field_3674);
    }

    /** Turn a part toward another's rotation by the shortest angle, scaled by weight. */
    private static void turn(class_630 to, class_630 from, float weight) {
        if (to == null || from == null || weight <= 0f) return;
        to.field_3654 += shortest(from.field_3654 - to.field_3654) * weight;
        to.field_3675 += shortest(from.field_3675 - to.field_3675) * weight;
        to.field_3674 += shortest(from.field_3674 - to.field_3674) * weight;
    }

    /** The shorter way around, so a turn toward 179° does not unwind the long way. */
    private static float shortest(float angle) {
        float tau = (float) (Math.PI * 2);
        // % keeps the sign, so the result lies in (-2π, 2π) before wrapping. For example, 3π/2
        // becomes -π/2.
        angle %= tau;
        if (angle > Math.PI) return angle - tau;
        if (angle < -Math.PI) return angle + tau;
        return angle;
    }

    /**
     * The rig head angles, the player model head angles and the action weight.
     * Null if never seen.
     */
    public static float[] headReadout(class_742 player) {
        State s = STATES.get(player.method_5667());
        // A copy, so callers cannot change the stored readout.
        return s != null && s.headSeen ? s.head.clone() : null;
    }

    /** Climbing pose; the arm and leg swing follows the player's height. */
    private static void climb(class_742 player, FormRig rig, float weight,
                              float delta) {
        // Phase follows the interpolated height, so one full arm cycle covers 2π / 2.4 ≈ 2.6
        // blocks climbed.
        float phase = (float) net.minecraft.class_3532.method_16436(
                delta, player.field_6036, player.method_23318()) * 2.4f;
        float swing = net.minecraft.class_3532.method_15374(phase);
        set(rig.rightArm(), weight, -2.55f + swing * 0.38f, 0.08f, 0f);
        set(rig.leftArm(), weight, -2.55f - swing * 0.38f, -0.08f, 0f);
        set(rig.body(), weight, 0f, 0f, 0f);
        // Rigs without legs keep their own leg pose.
        if (rig.hasLegs()) {
            set(rig.rightLeg(), weight, -0.35f - swing * 0.35f, 0f, 0f);
            set(rig.leftLeg(), weight, -0.35f + swing * 0.35f, 0f, 0f);
        }
    }

    /** Blend a part's rotation toward the given angles. */
    private static void set(class_630 part, float weight, float pitch, float yaw, float roll) {
        if (part == null) return;
        part.field_3654 = net.minecraft.class_3532.method_16439(weight, part.field_3654, pitch);
        part.field_3675 = net.minecraft.class_3532.method_16439(weight, part.field_3675, yaw);
        part.field_3674 = net.minecraft.class_3532.method_16439(weight, part.field_3674, roll);
    }

    private static void save(class_583<?> model, FormRig rig) {
        Map<class_630, class_5603> saved = RESTORE.computeIfAbsent(model,
                k -> new java.util.IdentityHashMap<>());
        for (class_630 part : new class_630[] {rig.rightArm(), rig.leftArm(), rig.body(), rig.head(), rig.hat(), rig.rightLeg(), rig.leftLeg()})
            if (part != null) saved.putIfAbsent(part, part.method_32084());
        // Player models' outer layers too.
        if ((Object) model instanceof class_591<?> skin)
            for (class_630 part : new class_630[] {skin.field_3486, skin.field_3484, skin.field_3483, skin.field_3479, skin.field_3482})
                saved.putIfAbsent(part, part.method_32084());
    }

    public static void restore(class_583<?> model) {
        // Skips the identity lookup when nothing is saved.
        if (RESTORE.isEmpty()) return;
        // Removed, so the next frame saves a fresh pose.
        Map<class_630, class_5603> saved = RESTORE.remove(model);
        if (saved != null) saved.forEach(class_630::method_32085);
    }
}
