package dev.prince.grimwake.client;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.OriginScale;
import dev.prince.grimwake.RaceForms;
import dev.prince.grimwake.WolfForms;
import dev.prince.grimwake.mixin.LimbAnimatorAccessor;
import dev.prince.grimwake.mixin.LivingRendererScaleInvoker;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1642;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4836;
import net.minecraft.class_5597;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_922;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders players wearing a race form as the mob the race body swaps to,
 * scaled by the origin's model factors. A form with its own arm shapes draws
 * them in their place on screen.
 */
public final class RaceRenderer {
    /** Per-player mob proxy, with what it was built for and when. */
    private static final class Proxy {
        final String type;
        final boolean baby;
        final class_1309 entity;

        /** Performance frame this proxy was last synced for. */
        long synced = -1;

        Proxy(String type, boolean baby, class_1309 entity) {
            this.type = type;
            this.baby = baby;
            this.entity = entity;
        }
    }

    /**
     * Holds one proxy per player UUID. A new proxy is built only when type, baby flag or world
     * changes.
     */
    private static final Map<UUID, Proxy> CACHE = new HashMap<>();

    /** Player by drawn mob proxy, so a proxy draws like its player. */
    private static final Map<class_1297, class_742> OWNERS = new IdentityHashMap<>();

    /** Owning player of a drawn proxy, so inside renderers can follow. */
    public static class_742 owner(class_1297 entity) {
        // Skips the lookup entirely while no proxy is registered.
        return OWNERS.isEmpty() || entity == null ? null : OWNERS.get(entity);
    }

    /** When set, the local player is drawn without its form. */
    public static boolean suppress;

    /** True while drawing the world, not the inventory preview. */
    public static boolean worldPass;

    /** True while drawing a baby form. */
    public static boolean babyForm;

    /** True while drawing the masked first person view. */
    public static boolean maskFirstPerson;

    /**
     * Also clears the broken marks, so every broken form gets another try.
     */
    public static void clear() {
        CACHE.clear();
        OWNERS.clear();
        BROKEN.clear();
        FormMotion.clear();
    }

    /** Players whose form model threw once. Drawn normally after. */
    private static final Set<UUID> BROKEN = new HashSet<>();

    private static final Logger LOG = LoggerFactory.getLogger("Grimwake");

    /**
     * A player's form broke while drawing. Logs it and tells the local
     * player once; the player is drawn normally after.
     */
    public static void failed(class_742 player, Throwable bad) {
        // Set.add returns false for a player already marked. The log line and chat message
        // therefore happen at most once per player until clear().
        if (!BROKEN.add(player.method_5667())) {
            return;
        }
        // The proxy is dropped so nothing keeps using the failed model.
        forget(player.method_5667());
        LOG.error("Form for " + player.method_5820()
                + " broke while drawing, showing a normal player instead", bad);
        class_746 me = class_310.method_1551().field_1724;
        if (me != null) {
            me.method_7353(class_2561.method_43470(
                            (player == me ? "Your form" : player.method_5820() + "'s form")
                                    + " hit an error while drawing, so it shows a normal player for now."
                                    + " Anti-Lag > Refresh Forms tries again.")
                    .method_27692(class_124.field_1065), false);
        }
    }

    public static void forget(UUID player) {
        Proxy old = CACHE.remove(player);
        if (old != null) {
            // Keeps OWNERS in step with CACHE, so a dropped proxy no longer maps to its player.
            OWNERS.remove(old.entity);
        }
        FormMotion.forget(player);
    }

    public static int cached() {
        return CACHE.size();
    }

    /** The player's current form proxy, built if needed; null = no form. */
    public static class_1309 model(class_742 player) {
        if (suppress && player == class_310.method_1551().field_1724) {
            return null;
        }
        // The isEmpty check avoids hashing the UUID in the usual case where nothing is broken.
        if (!BROKEN.isEmpty() && BROKEN.contains(player.method_5667())) {
            return null;
        }
        Catalog.Body body = RaceForms.body(player);
        RaceForms.Form form = RaceForms.current(player);
        if (body == null || form == null) {
            // Once the form is gone, its proxy is dropped, so a later form starts fresh.
            if (!CACHE.isEmpty() && CACHE.containsKey(player.method_5667())) {
                forget(player.method_5667());
            }
            return null;
        }
        // A form hidden for performance keeps its cached proxy, so it is reused once shown again.
        if (!Performance.showForm(player)) {
            return null;
        }
        Proxy cached = CACHE.get(player.method_5667());
        // A world change also forces a rebuild, so a proxy never outlives the world it was made
        // in.
        if (cached == null || !cached.type.equals(body.entity())
                || cached.baby != form.baby()
                || cached.entity.method_37908() != player.method_37908()) {
            class_1297 made = class_1299.method_5898(body.entity())
                    .map(type -> type.method_5883(player.method_37908()))
                    .orElse(null);
            // An unknown entity id or a non-living entity returns null and leaves any old proxy in
            // place. The build is tried again on the next call.
            if (!(made instanceof class_1309 living)) {
                return null;
            }
            if (made instanceof class_1642 baby) {
                baby.method_7217(form.baby());
            }
            if (made instanceof class_4836 pig) {
                pig.method_7217(form.baby());
            }
            // The proxy never runs its own AI.
            if (made instanceof class_1308 mob) {
                mob.method_5977(true);
                mob.method_7217(form.baby());
            }
            // This is a name-based UUID, so the same player and entity id always give the proxy
            // the same UUID.
            made.method_5826(UUID.nameUUIDFromBytes(
                    ("grimwake:form:" + player.method_5667() + ":" + body.entity())
                            .getBytes(StandardCharsets.UTF_8)));
            // The replaced proxy's owner entry and motion state go before the new one is stored.
            if (cached != null) {
                OWNERS.remove(cached.entity);
                FormMotion.forget(player.method_5667());
            }
            cached = new Proxy(body.entity(), form.baby(), living);
            CACHE.put(player.method_5667(), cached);
            OWNERS.put(living, player);
        }
        return cached.entity;
    }

    /**
     * Copies the player's animation, movement and equipment state onto the
     * proxy, once per frame.
     */
    private static void sync(class_742 player, Proxy proxy) {
        // Several draws in one frame share a single copy of the player's state.
        if (proxy.synced == Performance.frame) {
            return;
        }
        proxy.synced = Performance.frame;
        class_1309 entity = proxy.entity;
        // Copying the limb animator makes the mob's walk cycle match the player's.
        var p = (LimbAnimatorAccessor) entity.field_42108;
        var s = (LimbAnimatorAccessor) player.field_42108;
        p.grimwake$setPrevSpeed(s.grimwake$getPrevSpeed());
        p.grimwake$setSpeed(s.grimwake$getSpeed());
        p.grimwake$setPos(s.grimwake$getPos());
        // Age, position, rotation and body state follow the player.
        entity.field_6012 = player.field_6012;
        entity.method_33574(player.method_19538());
        entity.field_6014 = player.field_6014;
        entity.field_6036 = player.field_6036;
        entity.field_5969 = player.field_5969;
        entity.field_6038 = player.field_6038;
        entity.field_5971 = player.field_5971;
        entity.field_5989 = player.field_5989;
        entity.method_36456(player.method_36454());
        entity.method_36457(player.method_36455());
        entity.field_5982 = player.field_5982;
        entity.field_6004 = player.field_6004;
        entity.field_6283 = player.field_6283;
        entity.field_6220 = player.field_6220;
        entity.field_6241 = player.field_6241;
        entity.field_6259 = player.field_6259;
        entity.field_6251 = player.field_6251;
        entity.field_6229 = player.field_6229;
        entity.field_6252 = player.field_6252;
        entity.field_6279 = player.field_6279;
        entity.field_6266 = player.field_6266;
        entity.field_6235 = player.field_6235;
        entity.field_6254 = player.field_6254;
        entity.field_6213 = player.field_6213;
        entity.method_24830(player.method_24828());
        // Movement state for the pose.
        entity.method_5660(player.method_5715());
        entity.method_5728(player.method_5624());
        entity.method_5796(player.method_5681());
        entity.method_18380(player.method_18376());
        entity.method_5648(player.method_5767());
        entity.method_18799(player.method_18798());
        entity.method_32317(player.method_32312());
        Optional<class_2338> bed = player.method_18398();
        if (bed.isPresent()) {
            entity.method_18402(bed.get());
        } else if (entity.method_18398().isPresent()) {
            entity.method_18399();
        }
        // Wolf forms wear nothing; other forms wear the player's equipment.
        boolean wolf = WolfForms.active(player);
        for (class_1304 slot : class_1304.values()) {
            class_1799 wanted = wolf ? class_1799.field_8037 : player.method_6118(slot);
            // Compared by reference, so equipment is set only when the stack instance differs.
            if (entity.method_6118(slot) != wanted) {
                entity.method_5673(slot, wanted);
            }
        }
        // Item use follows the player's active hand.
        if (player.method_6115()) {
            // Use is restarted only when it is not running or the hand changed, so it is not
            // restarted every frame.
            if (!entity.method_6115() || entity.method_6058() != player.method_6058()) {
                entity.method_6019(player.method_6058());
            }
        } else if (entity.method_6115()) {
            entity.method_6021();
        }
        // Mob proxies never show an attack pose and take the player's main arm.
        if (entity instanceof class_1308 mob) {
            if (mob.method_6510()) {
                mob.method_19540(false);
            }
            // The mob's flag is true exactly when the player's main arm equals field_6182.
            mob.method_5937(player.method_6068() == class_1306.field_6182);
        }
    }

    /** True when the entity is a player drawn as a form. */
    public static boolean active(class_1309 entity) {
        // Calling this can build and cache a proxy as a side effect of model().
        return entity instanceof class_742 player && model(player) != null;
    }

    /**
     * How much larger the form's body draws than the plain player, for
     * features drawn on top of it; clamped to 0.2 to 3.
     */
    public static float featureScale(class_742 player) {
        class_1309 entity = model(player);
        if (entity == null) {
            return 1.0F;
        }
        class_898 dispatcher = class_310.method_1551().method_1561();
        float mob = rendererScale(dispatcher.method_3953(entity), entity);
        float self = rendererScale(dispatcher.method_3953(player), player);
        // Mob scale × height factor, halved for a baby form. For example, mob 1.0, height 1.2 and
        // baby give 0.6. Against a player scale of 0.9375 that is 0.64, which is inside the 0.2 to
        // 3 clamp.
        float body = mob * OriginScale.modelFactors(player, entity)[1] * (entity.method_6109() ? 0.5F : 1.0F);
        return class_3532.method_15363(body / self, 0.2F, 3.0F);
    }

    /** The vertical scale a living renderer applies to the entity; 1 otherwise. */
    private static float rendererScale(class_897<?> renderer, class_1309 entity) {
        if (renderer instanceof LivingRendererScaleInvoker scaler) {
            class_4587 probe = new class_4587();
            // The probe starts from an identity matrix, so m11 holds only what the renderer
            // applied. Zero, negative, NaN and infinite values fall back to 1.
            scaler.grimwake$scale(entity, probe, 0.0F);
            float scale = probe.method_23760().method_23761().m11();
            return scale > 0.0F && Float.isFinite(scale) ? scale : 1.0F;
        }
        return 1.0F;
    }

    /**
     * Whether this world pass draws the camera's own player in first person.
     */
    public static boolean firstPerson(class_742 player) {
        var client = class_310.method_1551();
        return worldPass && client.method_1560() == player
                && client.field_1690.method_31044().method_31034();
    }

    /**
     * Draws the player as its form's proxy mob. In first person only the
     * arms are drawn, and wolf forms draw nothing.
     */
    public static void render(class_742 player, float yaw, float delta, class_4587 matrices,
                              class_4597 consumers, int light) {
        class_1309 entity = model(player);
        if (entity == null) {
            return;
        }
        Proxy proxy = CACHE.get(player.method_5667());
        if (proxy == null) {
            return;
        }
        long start = System.nanoTime();
        var client = class_310.method_1551();

        class_897<? super class_1309> renderer = client.method_1561().method_3953(entity);
        // These maps record each part's earlier visibility. The outer finally restores it on
        // success, on failure and on early return.
        IdentityHashMap<class_630, Boolean> hidden = new IdentityHashMap<>();
        IdentityHashMap<class_630, Boolean> wholeHidden = new IdentityHashMap<>();
        // A renderer that throws marks the form broken; the player then draws normally.
        try {
            sync(player, proxy);
            if (firstPerson(player)) {
                if (WolfForms.active(player) || !(renderer instanceof class_922<?, ?> living)) {
                    // Returning here still runs the outer finally, which restores the parts and
                    // records the time.
                    return;
                }
                if (living.method_4038() instanceof class_572<?> held) {
                    for (var part : new class_630[]{held.field_3398, held.field_3394,
                            held.field_3391, held.field_3392, held.field_3397, held.field_3401,
                            held.field_27433}) {
                        // The prior state is recorded before method_2805(false) changes every
                        // part.
                        hidden.put(part, part.field_3665);
                    }
                    if (held instanceof class_591<?> humanoid) {
                        for (class_630 part : new class_630[]{humanoid.field_3483, humanoid.field_3486,
                                humanoid.field_3484, humanoid.field_3479, humanoid.field_3482}) {
                            hidden.put(part, part.field_3665);
                        }
                    }
                    held.method_2805(false);
                    // Only the arms and their sleeves stay visible.
                    held.field_27433.field_3665 = true;
                    held.field_3401.field_3665 = true;
                    // This flag is set only in this branch and is cleared by the inner finally
                    // after the draw.
                    maskFirstPerson = true;
                    if (held instanceof class_591<?> humanoidKeep) {
                        humanoidKeep.field_3486.field_3665 = true;
                        humanoidKeep.field_3484.field_3665 = true;
                    }
                } else {
                    if (!(living.method_4038() instanceof class_5597<?> shaped)
                            || FormRig.of(living.method_4038()) == null) {
                        return;
                    }
                    // Forms with their own arm rig hide everything but those arms.
                    FormRig rig = FormRig.of(living.method_4038());
                    // Every part of the model is hidden first, and then only the rig's arm
                    // subtrees are shown again.
                    shaped.method_32008().method_32088().forEach(part -> {
                        wholeHidden.put(part, part.field_38456);
                        part.field_38456 = true;
                    });
                    rig.rightArm().method_32088().forEach(part -> part.field_38456 = false);
                    rig.leftArm().method_32088().forEach(part -> part.field_38456 = false);
                }
            }
            // A fresh stack copies only the top entry. Scaling therefore never touches the
            // caller's matrices and needs no pop.
            var scaled = new class_4587();
            scaled.method_23760().method_23761().set(matrices.method_23760().method_23761());
            scaled.method_23760().method_23762().set(matrices.method_23760().method_23762());
            try {
                // Width scales x and z, height scales y.
                float[] model = OriginScale.modelFactors(player, entity);
                // Width 1.1 and height 0.9 give a scale of (1.1, 0.9, 1.1).
                scaled.method_22905(model[0], model[1], model[0]);
                // This is true only for the duration of the renderer call.
                babyForm = entity.method_6109();
                renderer.method_3936(entity, yaw, delta, scaled, consumers, light);
            } finally {
                babyForm = false;
                maskFirstPerson = false;
            }
        } catch (RuntimeException | LinkageError bad) {
            // After this the player is listed as broken, and model() returns null for them.
            failed(player, bad);
            return;
        } finally {
            hidden.forEach((part, wasVisible) -> part.field_3665 = wasVisible);
            wholeHidden.forEach((part, was) -> part.field_38456 = was);
            // The timing includes early returns and failed draws.
            Performance.recordForm(System.nanoTime() - start);
        }
    }

    /** The proxy mob's texture; null = no form. */
    public static class_2960 texture(class_742 player) {
        class_1309 entity = model(player);
        return entity == null ? null
                : class_310.method_1551().method_1561().method_3953(entity).method_3931(entity);
    }
}
