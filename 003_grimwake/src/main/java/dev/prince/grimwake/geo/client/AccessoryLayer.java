package dev.prince.grimwake.geo.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.GrimFxBudget;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.client.RaceRenderer;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.GeoNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1007;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_742;

/**
 * Worn geo gear, drawn as a player feature layer. Each piece attaches to a body part (head,
 * either shoulder, neck, body or floating), runs damped-spring inertia off the wearer's movement,
 * eases in and out on show/hide, and may throw ember motes.
 */
public final class AccessoryLayer extends class_3887<class_742, class_591<class_742>> {
    public AccessoryLayer(class_3883<class_742, class_591<class_742>> context) { super(context); }

    /** Distance (blocks) from the camera beyond which worn gear is culled. */
    public static final double MAX = 48;
    /** Distance (blocks) within which the motion springs run. */
    public static final double SPRINGS = 16.0;
    /** Distance (blocks) within which ambient embers are emitted. */
    public static final double EMBERS = 32.0;
    /** Player model render scale; spring offsets are divided by it to land in model units. */
    private static final float MODEL_SCALE = 0.9375f;
    /** Degrees to radians. */
    private static final float RAD = 0.017453292f;

    // ---- per-player state ----

    /** Per-piece physics state, integrated on the render clock (dt in seconds). */
    static final class Motion {
        boolean live;
        double t;
        // Position spring offset and velocity in world units, kicked by the wearer's acceleration
        // and by reactions, relaxing back toward zero.
        class_243 off = class_243.field_1353, offV = class_243.field_1353, lastPos = class_243.field_1353, lastVel = class_243.field_1353;
        // Look springs (yaw, pitch) and the roll accent, in degrees.
        float yaw, yawV, pitch, pitchV, roll, rollV;

        /**
         * −99 puts the last flare far in the past.
         */
        double flareAt = -99;
        double emberDebt, emberAt;
        void reset() { live = false; }
    }

    static final class Worn {
        final GeoModels.Accessory def;
        int flags, color;
        double shownAt;
        /**
         * −1 means shown; any value of 0 or more is the hide time of a running fade-out.
         */
        double hiddenAt = -1;
        float alphaAtHide = 1f;
        final Motion motion = new Motion();
        /** World position of its pivot last frame: ember bursts feed on it. Null until seen. */
        class_243 center;

        /** A named clip (show/hide) waiting to be triggered by the next draw. */
        String cue;
        int cuePrio;
        double cueAt;

        Worn(GeoModels.Accessory d) { def = d; }
    }

    static final class Wearer {
        final UUID uuid; // who put it on; validated against the entity every frame
        final class_638 world;
        final List<Worn> worn = new ArrayList<>();

        Wearer(UUID u, class_638 w) { uuid = u; world = w; }
    }

    private static final Map<Integer, Wearer> WEARERS = new HashMap<>();

    private static class_638 lastWorld;

    // ---- per-accessory hooks ----

    /** Extra opacity for an accessory, multiplied onto its own alpha. */
    public interface Fade {
        /** Called on the render thread for every drawn frame of a piece. */
        float alpha(class_742 player, float delta);
    }
    /**
     * Replaces an accessory's draw. The layer still runs the physics, attach point, fade and
     * budgets; the implementation receives the already composed pose matrix.
     *
     * @param flags   snapshot flags (2 hunting)
     * @param alpha   piece opacity including the fade
     * @param glow    brightness factor (hunt brighten and reaction flare)
     * @param color   the chosen tint as RGB (0 for the default)
     * @param hiding  the piece is fading out
     * @param age     seconds since show, or since hide while hiding
     * @param distSq  squared distance to the camera
     * @param shadowPass whether this is a shadow pass
     * @param sprites origin effect level (2 when the accessory has no origin)
     * @return whether anything was drawn
     */
    public interface CustomDraw {
        boolean draw(class_4587 m, class_4597 consumers, int light, class_742 player, int flags, float alpha, float glow,
                int color, boolean hiding, double age, double distSq, float delta, boolean shadowPass,
                int sprites);
    }

    /** Per-accessory extra fade, read per piece per drawn frame. */
    public static final Map<class_2960, Fade> FADES = new HashMap<>();
    /** Accessories still drawn while their wearer is invisible. */
    public static final Set<class_2960> SHOW_WHEN_INVISIBLE = new HashSet<>();
    /** Per-accessory draw replacements. */
    public static final Map<class_2960, CustomDraw> CUSTOM = new HashMap<>();

    static void init() {
        ClientPlayNetworking.registerGlobalReceiver(GeoNet.ACCESSORIES, (client, handler, buf, sender) -> {
            GeoNet.Snapshot s;
            try {
                // Parse failures are caught here, before anything is queued. The client thread
                // then sees only complete snapshots.
                s = GeoNet.readSnapshot(buf);
            } catch (RuntimeException e) {
                // An unparseable snapshot is dropped, never a disconnect.
                return;
            }
            client.execute(() -> {
                // Work queued from an older connection, or arriving with no world, is ignored.
                // Handler identity ties it to the connection that received it.
                if (client.method_1562() != handler || client.field_1687 == null) return;
                apply(client, s);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(GeoNet.ACCESSORY_EVENT, (client, handler, buf, sender) -> {
            GeoNet.Event e;
            try {
                e = GeoNet.readEvent(buf);
            } catch (RuntimeException x) {
                return;
            }
            client.execute(() -> {
                if (client.method_1562() != handler || client.field_1687 == null) return;
                react(client, e);
            });
        });
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> clear());
        // A new connection starts with fresh geo draw state.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> GeoDraw.reset());
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            Wearer w = WEARERS.remove(entity.method_5628());
            if (w != null) forget(entity.method_5628(), w);
        });
        ClientTickEvents.END_CLIENT_TICK.register(AccessoryLayer::tick);
        WorldRenderEvents.START.register(context -> {
            worldPass = true;
            cameraPos = context.camera().method_19326();
            // Without a matrix stack, the previous frame's viewInverse is kept.
            if (context.matrixStack() != null)
                viewInverse = new org.joml.Matrix4f(context.matrixStack().method_23760().method_23761()).invert();
        });
        WorldRenderEvents.END.register(context -> worldPass = false);
        WorldRenderEvents.AFTER_ENTITIES.register(Embers::render);
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (type, renderer, helper, context) -> { if (renderer instanceof class_1007 player) helper.register(new AccessoryLayer(player)); });
    }

    private static void clear() { for (var e : WEARERS.entrySet()) forget(e.getKey(), e.getValue()); WEARERS.clear(); Embers.clear(); }

    /** Drops every wearer tracked against a world other than the current one. */
    private static void dropOtherWorlds(class_638 now) {
        Iterator<Map.Entry<Integer, Wearer>> it = WEARERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Wearer> e = it.next();
            // Worlds are compared by identity.
            if (e.getValue().world != now) { forget(e.getKey(), e.getValue()); it.remove(); }
        }
        Embers.clear();
    }

    /**
     * Resets render state: with {@code acceleratorChanged} every wearer is dropped, otherwise only
     * the motion springs restart cold.
     */
    static void rearm(boolean acceleratorChanged) {
        worldPass = false;
        Embers.clear();
        if (acceleratorChanged) {
            clear();
            // Clearing lastWorld makes the next tick treat the world as changed.
            lastWorld = null;
        } else
            for (Wearer w : WEARERS.values()) for (Worn x : w.worn) x.motion.reset();
    }

    /** Releases the geo draw state of every piece one entity wears. */
    private static void forget(int entityId, Wearer w) {
        for (Worn x : w.worn) GeoDraw.forget(x.def.asset().id(), entityId);
    }

    private static double now(class_310 c, float delta) { return c.field_1687 == null ? 0 : (c.field_1687.method_8510() + delta) / 20.0; }

    private static void tick(class_310 c) {
        // A null world counts as a change, so leaving a world drops every wearer.
        if (c.field_1687 != lastWorld) { dropOtherWorlds(c.field_1687); lastWorld = c.field_1687; }
        if (c.field_1687 == null || WEARERS.isEmpty()) return;
        double now = now(c, 0);
        for (var it = WEARERS.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            Wearer w = e.getValue();
            w.worn.removeIf(x -> {
                // A piece is dropped only after its fade-out has run plus a 0.1 s grace, so the
                // last drawn frame already has alpha 0. With fadeOut 10 ticks, alpha hits 0 at 0.5
                // s after hide and the piece goes once more than 0.6 s has passed.
                boolean gone = x.hiddenAt >= 0 && now - x.hiddenAt > x.def.motion().fadeOut() / 20.0 + 0.1;
                if (gone) GeoDraw.forget(x.def.asset().id(), e.getKey());
                return gone;
            });
            if (w.worn.isEmpty()) it.remove();
        }
    }

    // ---- snapshot application ----

    static void apply(class_310 c, GeoNet.Snapshot s) {
        // Counted before any validation, including snapshots that are then ignored.
        snapshots++;
        lastSnapshot = GeoNet.describe(s);
        class_1297 entity = c.field_1687.method_8469(s.entityId());
        // An unloaded entity (null) is still tracked by id. A loaded one must be a class_742 owned
        // by the snapshot's UUID.
        if (entity != null && (!(entity instanceof class_742) || !entity.method_5667().equals(s.owner()))) return;
        double now = now(c, 0);
        Wearer w = WEARERS.get(s.entityId());
        // If the id was reused in another world or by another owner, the old wearer's draw state
        // is released before a fresh one is built.
        if (w != null && (w.world != c.field_1687 || !w.uuid.equals(s.owner()))) { forget(s.entityId(), w); WEARERS.remove(s.entityId()); w = null; }
        if (w == null) {
            // An empty snapshot never creates a wearer. Tracking is capped at 512 wearers, and
            // snapshots for new wearers past that are ignored.
            if (s.worn().isEmpty() || WEARERS.size() >= 512) return;
            w = new Wearer(s.owner(), c.field_1687);
            WEARERS.put(s.entityId(), w);
        }
        // Start fading the worn pieces the snapshot no longer carries.
        for (Worn x : w.worn) if (x.hiddenAt < 0 && s.worn().stream().noneMatch(n -> n.id().equals(x.def.id()))) {
            // alphaAtHide keeps the alpha at the moment of hiding, so a piece hidden halfway
            // through its fade-in fades out from about 0.5 instead of popping to 1. Hide is queued
            // at priority 5, above show at 4.
            x.alphaAtHide = alpha(x, now); x.hiddenAt = now; cue(x, "hide", 5, now);
        }
        // Fold the carried set in: new pieces fade in only when flagged to, otherwise show at once.
        for (GeoNet.Worn n : s.worn()) {
            GeoModels.Accessory def = GeoModels.accessory(n.id());
            if (def == null) continue;
            Worn x = null;
            for (Worn y : w.worn) if (y.def == def) x = y;
            if (x == null) {
                x = new Worn(def);
                boolean appear = (n.flags() & 1) != 0;
                // Without the appear flag, shownAt is back-dated by a full fadeIn, so alpha is
                // already 1 on the first frame. With fadeIn 10 ticks, shownAt = now − 0.5 s.
                x.shownAt = appear ? now : now - def.motion().fadeIn() / 20.0;
                w.worn.add(x);
                if (appear) cue(x, "show", 4, now);
            } else if (x.hiddenAt >= 0) {
                // Shown again mid-fade-out: fade back in from the current alpha.
                float a = alpha(x, now);
                x.hiddenAt = -1;
                // Back-dating shownAt by a·fadeIn resumes the fade-in at the current alpha with no
                // jump. With a = 0.3 and fadeIn 20 ticks, shownAt = now − 0.3 s, so alpha(now) =
                // 0.3 / 1.0 = 0.3.
                x.shownAt = now - a * def.motion().fadeIn() / 20.0;
            }
            // Bit 1 is the one-shot "appear" request and is read only above. Only the remaining
            // bits are stored; bit 2 means hunting.
            x.flags = n.flags() & ~1;
            // Only 24 colour bits are kept. 0 stays the "default tint" value that drawOne maps to
            // -1.
            x.color = n.color() & 0xFFFFFF;
        }
    }

    /** One-shot reaction event: triggers the matching clip on each shown piece and kicks its
     *  springs. Events for wearers not tracked here are ignored. */
    static void react(class_310 c, GeoNet.Event e) {
        Wearer w = WEARERS.get(e.entityId());
        if (w == null) return;
        class_1297 p = c.field_1687.method_8469(e.entityId());
        if (!(p instanceof class_742 player) || !player.method_5667().equals(w.uuid)) return;
        reactions++;
        // e.event() indexes REACTIONS_BY_KIND and PRIORITY unchecked. It has to be below both
        // lengths, which is 3 for PRIORITY.
        REACTIONS_BY_KIND[e.event()]++;
        lastEvent = GeoNet.describe(e);
        double now = now(c, 0);
        for (Worn x : w.worn) {
            if (x.hiddenAt >= 0) continue;
            GeoModels.Motion mo = x.def.motion();
            Motion m = x.motion;
            // Forward from body yaw: yaw 0 gives (0, 0, 1), and yaw 90 gives (−1, 0, 0).
            double yaw = Math.toRadians(player.field_6283);
            class_243 fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
            String anim = switch (e.event()) {
                case 0 -> x.def.attackAnim();
                case 1 -> x.def.hitAnim();
                default -> x.def.huntAnim();
            };
            GeoDraw.trigger(x.def.asset().id(), e.entityId(), anim, PRIORITY[e.event()]);
            // Procedural layer: a velocity kick into the position spring (lunge, knock back, rise)
            // plus a roll slap on hits, and a brief glow flare.
            m.flareAt = now;
            if (e.event() == 0) m.offV = m.offV.method_1019(fwd.method_1021(mo.attackLunge()));
            else if (e.event() == 1) {
                m.offV = m.offV.method_1019(fwd.method_1021(-0.7 * mo.hitKick())).method_1031(0, 0.5 * mo.hitKick(), 0);
                // Seed parity picks the slap direction, so every client rolls the same way for the
                // same event.
                m.rollV += (e.seed() % 2 == 0 ? 220f : -220f);
            } else m.offV = m.offV.method_1031(0, 0.6, 0);
            // Ember burst off the piece's last pivot (not on hits).
            if (e.event() != 1 && x.center != null) Embers.burst(x, e.seed(), e.event() == 2 ? 10 : 5);
        }
    }

    /** Current opacity: ramps up over fadeIn after show, down from the hide-time alpha over fadeOut. */
    static float alpha(Worn x, double now) {
        GeoModels.Motion mo = x.def.motion();
        if (x.hiddenAt < 0)
            return (float) class_3532.method_15350((now - x.shownAt) / Math.max(0.05, mo.fadeIn() / 20.0), 0, 1);
        return (float) (x.alphaAtHide
                * (1 - class_3532.method_15350((now - x.hiddenAt) / Math.max(0.05, mo.fadeOut() / 20.0), 0, 1)));
    }

    /** Size factor for the fade: an overshooting ease while showing, a slight swell while hiding. */
    private static float scale(Worn x, float a) {
        // While hiding, a falls from 1 to 0, so the piece swells from 1.0 to 1.15 as it vanishes.
        if (x.hiddenAt >= 0) return 1f + 0.15f * (1f - a);
        float t = a - 1f;
        // This ease runs from 0.55 at a = 0 to exactly 1.0 at a = 1 and overshoots in between. At
        // a = 0.7, t = −0.3 gives 1 − 0.073 + 0.153 = 1.08, so the size is 0.55 + 0.45·1.08 ≈
        // 1.036.
        return 0.55f + 0.45f * (1f + 2.7f * t * t * t + 1.7f * t * t);
    }

    // ---- rendering ----

    /** True between WorldRenderEvents START and END: gates the first-person skip, distance
     *  budgets, springs and embers. */
    static boolean worldPass;
    /** Inverse of the world pass's view matrix, captured at START: maps camera-frame positions
     *  back to world offsets from the camera. */
    static org.joml.Matrix4f viewInverse = new org.joml.Matrix4f();
    /** World position of the camera this frame (set at the world pass start). */
    static class_243 cameraPos = class_243.field_1353;

    // Telemetry for gametests.
    private static long draws, firstPersonSkips, culled, reactions, snapshots;
    private static final long[] REACTIONS_BY_KIND = new long[GeoNet.EVENTS.length];
    /** Clip trigger priority per event kind (attack, hit, hunt). */
    static final int[] PRIORITY = {2, 1, 3};
    private static String lastSnapshot = "none", lastEvent = "none";

    /** Draw-budget cost per worn piece. */
    static final int PER_CLIP = 8;

    @Override
    public void method_4199(class_4587 matrices, class_4597 consumers, int light, class_742 player, float limb,
            float speed, float delta, float age, float headYaw, float headPitch) {
        if (WEARERS.isEmpty()) return;
        Wearer w = WEARERS.get(player.method_5628());
        // The UUID check stops gear from following an entity id that another player now holds.
        if (w == null || !player.method_5667().equals(w.uuid)) return;
        if (!GeoDraw.show) return;
        class_310 c = class_310.method_1551();
        // The local player in first person never sees their own gear.
        if (worldPass && c.method_1560() == player && c.field_1690.method_31044().method_31034()) {
            firstPersonSkips++;
            return;
        }
        if (player.method_7325() || RaceRenderer.nonHuman(player)) return;
        boolean invisible = player.method_5767();
        // If no accessory is allowed while invisible, the whole player is skipped before any
        // per-piece work.
        if (invisible && SHOW_WHEN_INVISIBLE.isEmpty()) return;
        // Outside the world pass (GUI) distance counts as zero.
        double d2 = worldPass
                ? distanceForTests >= 0 ? distanceForTests * distanceForTests : cameraPos.method_1025(player.method_30950(delta))
                : 0;
        if (d2 > MAX * MAX) { culled++; return; }
        double now = now(c, delta);
        boolean shadow = GeoDraw.shadowPass();
        if (worldPass) {
            int bc = GrimFxBudget.cls(distanceForTests < 0 && c.method_1560() == player, d2);
            // The main pass charges PER_CLIP per piece, counting at least one, so 3 pieces cost
            // 24. The shadow pass uses keep instead.
            if (shadow ? !GrimFxBudget.keep(bc, d2, player.method_5628())
                    : !GrimFxBudget.take(bc, d2, player.method_5628(), PER_CLIP * Math.max(1, w.worn.size()))) return;
        }
        for (Worn x : w.worn) {
            if (invisible && !SHOW_WHEN_INVISIBLE.contains(x.def.id())) continue;
            float a = alpha(x, now);
            if (a > 0f) {
                int ox = OriginFxGate.index(x.def.origin());
                // An origin at effect level 0 hides its pieces. A piece with no origin (index < 0)
                // is never gated here.
                if (ox >= 0 && OriginFxGate.level(ox) == 0) continue;
                Fade f = FADES.get(x.def.id());
                float fade = f == null ? 1f : f.alpha(player, delta);
                // Fades at or below 0.003 are treated as invisible and skip the draw entirely.
                if (fade > 0.003f) {
                    long pf = GrimProfiler.start();
                    drawOne(matrices, consumers, light, player, x, now, a, fade, d2, delta, shadow, ox);
                    GrimProfiler.stop(ox, pf);
                }
            }
        }
    }

    /** Seconds a queued cue waits for its trigger before being dropped. */
    private static final double CUE_TTL = 0.6;
    /** Queues a named clip, if the asset authors one. */
    private static void cue(Worn x, String name, int priority, double now) {
        // A clip the asset does not list is never queued. Any earlier queued cue then stays as it
        // was.
        if (!x.def.asset().triggers().contains(name)) return;
        x.cue = name;
        x.cuePrio = priority;
        x.cueAt = now;
    }

    /** Draws one worn piece: the springs, the attach transform, the fade scale and roll, the custom
     *  or default draw, and the embers. */
    private void drawOne(class_4587 m, class_4597 consumers, int light, class_742 p, Worn x,
            double now, float alpha, float fade, double distSq, float delta, boolean shadow, int ox) {
        GeoModels.Accessory def = x.def;
        GeoModels.Motion mo = def.motion();
        class_591<class_742> model = method_17165();
        // A queued cue is cleared once the trigger accepts it, or once it times out.
        if (x.cue != null && (GeoDraw.trigger(def.asset().id(), p.method_5628(), x.cue, x.cuePrio)
                || now - x.cueAt > CUE_TTL)) x.cue = null;

        float bodyYaw = class_3532.method_17821(delta, p.field_6220, p.field_6283);
        // Springs run only in the main world pass, within range, and when the origin's effect level allows.
        boolean springs = worldPass && !shadow && distSq <= SPRINGS * SPRINGS
                && (ox < 0 || OriginFxGate.level(ox) >= 2);
        class_630 part = switch (def.attach()) {
            case HEAD -> model.field_3398;
            case LEFT_SHOULDER -> model.field_27433;
            case RIGHT_SHOULDER -> model.field_3401;
            default -> model.field_3391;
        };
        Motion s = x.motion;
        if (springs) step(s, p, part, bodyYaw, now, delta, mo);
        else if (worldPass && !shadow) s.reset(); // out of range: restart cold on return
        boolean live = springs && s.live;

        // Hunting brightens; a reaction flare decays on top.
        float glow = 1f + ((x.flags & 2) != 0 ? 0.35f : 0) + 0.6f * (float) Math.exp(-(now - s.flareAt) * 4);
        m.method_22903();
        try {
            if (def.attach() != GeoModels.Attach.FLOAT) {
                if (def.attach() == GeoModels.Attach.HEAD) {
                    // Translate to the head pivot, then rotate by the spring-smoothed yaw and pitch
                    // (or the head's own angles when the springs are off).
                    m.method_46416(part.field_3657 / 16, part.field_3656 / 16, part.field_3655 / 16);
                    if (live) { class_243 o = toModel(s.off, bodyYaw); m.method_22904(o.field_1352, o.field_1351, o.field_1350); }
                    float yaw = live ? class_3532.method_15393(s.yaw - bodyYaw) * AccessoryLayer.RAD : part.field_3675;
                    float pitch = live ? s.pitch * AccessoryLayer.RAD : part.field_3654 * mo.pitchFollow();
                    m.method_22907(new org.joml.Quaternionf().rotationZYX(part.field_3674, yaw, pitch));
                } else if (def.attach() == GeoModels.Attach.NECK) {
                    // The head pivot without the head's rotation.
                    m.method_46416(model.field_3398.field_3657 / 16, model.field_3398.field_3656 / 16, model.field_3398.field_3655 / 16);
                } else {
                    part.method_22703(m);
                }
            }
            // Flip into the accessory model's axes.
            m.method_22905(-1f, -1f, 1f);
            // Center is in model pixels; scale and roll pivot about it.
            float cx = -mo.centerX() / 16f, cy = mo.centerY() / 16f, cz = mo.centerZ() / 16f;
            float sc = scale(x, alpha);
            // Roll: the spring accent plus a clamped bank from sideways spring velocity.
            float roll = live ? s.roll + class_3532.method_15363((float) lateral(s.offV, bodyYaw) * mo.bank() * 57f, -25f, 25f) : 0;
            if (sc != 1f || roll != 0) {
                m.method_46416(cx, cy, cz);
                if (roll != 0) m.method_22907(net.minecraft.class_7833.field_40718.rotationDegrees(roll));
                if (sc != 1f) m.method_22905(sc, sc, sc);
                m.method_46416(-cx, -cy, -cz);
            }
            boolean hunting = (x.flags & 2) != 0;
            // A colour of 0 becomes −1, with all channels at 255. Any other colour is made fully
            // opaque.
            int tint = x.color == 0 ? -1 : 0xFF000000 | x.color;
            CustomDraw custom = CUSTOM.get(def.id());
            boolean drawn = custom != null
                    ? custom.draw(m, consumers, light, p, x.flags, alpha * fade, glow, x.color,
                            x.hiddenAt >= 0, x.hiddenAt >= 0 ? now - x.hiddenAt : now - x.shownAt,
                            distSq, delta, shadow, ox < 0 ? 2 : OriginFxGate.level(ox))
                    : GeoDraw.draw(def.asset().id(), p.method_5628(), m, consumers, light,
                            def.asset().idle(), hunting ? def.modeAnim() : null,
                            alpha * fade, glow, tint);
            if (drawn) { draws++; GrimProfiler.draws(ox, 1); }

            // The piece's world pivot, kept for ember bursts; ambient embers only near and with live springs.
            if (worldPass && !shadow) {
                // The pivot is taken under the fully composed matrix after drawing. It is mapped
                // through viewInverse from this frame's START, so react bursts appear where the
                // piece was last seen.
                x.center = world(m.method_23760().method_23761(), cx, cy, cz);
                if (distSq <= EMBERS * EMBERS && live) Embers.emit(x, m.method_23760().method_23761(), now, alpha);
            }
        } finally {
            // The pop sits in finally, so a throwing draw still leaves the matrix stack balanced
            // for the other layers.
            m.method_22909();
        }
    }

    private static void step(Motion s, class_742 p, class_630 head, float bodyYaw, double now, float delta, GeoModels.Motion mo) {
        float targetYaw = bodyYaw + head.field_3675 * (180f / (float) Math.PI);
        float targetPitch = head.field_3654 * (180f / (float) Math.PI) * mo.pitchFollow();
        class_243 pos = p.method_30950(delta);

        // A gap over 0.5 s, or time running backwards, counts as a cold start. Resuming would
        // otherwise turn the whole gap into one huge velocity change.
        if (!s.live || Math.abs(now - s.t) > 0.5) {
            // Cold start / reappearance after a long absence: no phantom acceleration.
            s.live = true; s.t = now;
            s.yaw = targetYaw;
            s.pitch = targetPitch;
            s.rollV = s.roll = s.pitchV = s.yawV = 0;
            s.off = s.offV = class_243.field_1353;
            s.lastPos = pos; s.lastVel = class_243.field_1353;
            return;
        }
        double dt = now - s.t;
        // With dt of zero, the velocity division below would yield infinities, so the step is
        // skipped.
        if (dt <= 0) return; // same gametime: keep last frame's offset
        s.t = now;
        // Acceleration = velocity change, pushed into the spring; changes of 20 blocks/s or more
        // (teleports) are ignored.
        class_243 vel = pos.method_1020(s.lastPos).method_1021(1 / dt);
        s.lastPos = pos;
        class_243 dv = vel.method_1020(s.lastVel);
        s.lastVel = vel;
        // Subtracting the change in velocity makes the gear lag opposite to the wearer's
        // acceleration. The 0.35 factor sets how hard it is pushed.
        if (dv.method_1027() < 400) s.offV = s.offV.method_1020(dv.method_1021(0.35));
        // Damped-spring integration on a fixed micro-step of at most 1/120 s, so long frames stay stable.
        int n = Math.max(1, (int) Math.ceil(dt * 120));
        double h = dt / n;
        float f = mo.lookFreq(), z = mo.lookDamp(), sf = mo.swayFreq(), sz = mo.swayDamp();
        for (int i = 0; i < n; i++) {
            // This is semi-implicit Euler. Velocity is updated first, and the position uses the
            // new velocity, which keeps the stiff spring stable at this step size.
            s.offV = s.offV
                .method_1019(s.off.method_1021(-sf * sf)
                    .method_1020(s.offV.method_1021(2f * sz * sf))
                    .method_1021(h));
            s.off = s.off.method_1019(s.offV.method_1021(h));

            // The yaw error is wrapped, so the spring turns the short way across ±180°.
            s.yawV += (f * f * class_3532.method_15393(targetYaw - s.yaw) - 2f * z * f * s.yawV) * h;
            s.yaw += s.yawV * h;
            s.pitchV += (f * f * (targetPitch - s.pitch) - 2f * z * f * s.pitchV) * h;
            s.pitch += s.pitchV * h;

            // Roll accent: a stiff, well damped spring so a slap settles quickly.
            s.rollV += (-36f * s.roll - 3.6f * s.rollV) * h;
            s.roll += s.rollV * h;
        }
        // Visual cap on the spring offset.
        double len = s.off.method_1033();
        // Only the offset length is capped. The velocity is kept, so the spring pushes on from the
        // cap next frame.
        if (len > mo.swayMax()) s.off = s.off.method_1021(mo.swayMax() / len);
        s.yaw = class_3532.method_15393(s.yaw);
    }

    /** World-space offset into the player's model space (body yaw removed, model scale undone). */
    static class_243 toModel(class_243 w, float bodyYaw) {
        // With bodyYaw 0, t is 180°, c = −1 and s = 0. A world offset (x, y, z) then becomes (x,
        // −y, −z) / 0.9375.
        double t = Math.toRadians(180f - bodyYaw);
        double c = Math.cos(t);
        double s = Math.sin(t);
        double lx = w.field_1352 * c - w.field_1350 * s;
        double lz = w.field_1352 * s + w.field_1350 * c;
        return new class_243(-lx / MODEL_SCALE, -w.field_1351 / MODEL_SCALE, lz / MODEL_SCALE);
    }

    /** Sideways component of a world vector relative to the body yaw. */
    private static double lateral(class_243 v, float bodyYaw) {
        double y = Math.toRadians(bodyYaw);
        // With bodyYaw 0 this returns −vx.
        return v.field_1352 * -Math.cos(y) + v.field_1350 * -Math.sin(y);
    }

    /** A point under the given pose matrix, in world space. */
    static class_243 world(org.joml.Matrix4f m, float x, float y, float z) {
        org.joml.Vector3f v = m.transformPosition(new org.joml.Vector3f(x, y, z));
        // Camera frame back to a world offset from the camera.
        viewInverse.transformPosition(v);
        return cameraPos.method_1031(v.x, v.y, v.z);
    }

    /** Ember motes: a capped list of billboard sprites, or vanilla dust particles when sprites are not allowed. */
    static final class Embers {
        // Start position (world), velocity per second, birth time and life (s), color.
        record Ember(double x, double y, double z, double vx, double vy, double vz, double born, double life, int rgb) {}

        static final List<Ember> LIST = new ArrayList<>();
        static final int CAP = 96;
        static long emitted; // lifetime total for the tests (spawns, not instantaneous count)

        static void clear() { LIST.clear(); }

        /** Ambient emission around the piece's center, accrued over elapsed render time at a
         *  rate scaled by the effects tier and the piece's alpha. */
        static void emit(Worn x, org.joml.Matrix4f m, double now, float alpha) {
            GeoModels.Motion mo = x.def.motion();
            int tier = dev.prince.grimwake.client.Performance.effects();
            if (tier <= 0 || mo.emberRate() <= 0) return;
            // Elapsed time, clamped: a frame hitch must not dump a burst of debt.
            double dt = x.motion.emberAt <= 0 ? 0 : Math.min(0.1, Math.max(0, now - x.motion.emberAt));
            x.motion.emberAt = now;
            // Example: rate 20 per s, tier 1, alpha 1 and 0.05 s give 0.5 debt, so one mote every
            // other such frame.
            x.motion.emberDebt += mo.emberRate() * (tier == 1 ? 0.5 : 1) * alpha * dt;
            while (x.motion.emberDebt >= 1) { x.motion.emberDebt -= 1; spawn(x, m, now, RANDOM); }
        }

        /** A seeded puff around the piece's last world center. */
        static void burst(Worn x, int seed, int count) {
            // A fixed seed gives the same burst layout for the same event.
            java.util.Random r = new java.util.Random(seed);
            // No known position yet: nothing to burst from.
            class_243 c = x.center;
            if (c == null) return;
            class_310 mc = class_310.method_1551();
            double now = AccessoryLayer.now(mc, 0);
            for (int i = 0; i < count; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rr = x.def.motion().emberRadius() / 16d;
                // The ring lies in world X/Y around the pivot, flattened to 0.8 in Y. The radius
                // is in model pixels.
                add(c.method_1031(Math.cos(a) * rr, Math.sin(a) * rr * 0.8, 0),
                    new class_243((r.nextDouble() - 0.5) * 0.08, 0.02 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.08),
                    now, 0.7 + r.nextDouble() * 0.5, x.def.motion().emberColor());
            }
        }

        private static void spawn(Worn x, org.joml.Matrix4f m, double now, java.util.Random r) {
            GeoModels.Motion mo = x.def.motion();
            double a = r.nextDouble() * Math.PI * 2;
            // A point on the ember ring around the center, drifting slowly downward.
            class_243 at = AccessoryLayer.world(m, -(mo.centerX() + (float) (Math.sin(a) * mo.emberRadius())) / 16f,
                    (mo.centerY() + (float) (Math.cos(a) * mo.emberRadius())) / 16f, mo.centerZ() / 16f);
            add(at, new class_243((r.nextDouble() - 0.5) * 0.03, -(0.012 + r.nextDouble() * 0.02), (r.nextDouble() - 0.5) * 0.03),
                now, 1.0 + r.nextDouble() * 0.6, mo.emberColor());
        }

        private static void add(class_243 at, class_243 v, double now, double life, int rgb) {
            class_310 c = class_310.method_1551();
            // The particle fallback is not limited by CAP. It still counts toward emitted.
            if (!GeoDraw.spritesAllowed()) {
                // Sprites off: a vanilla dust particle in the ember's color instead.
                if (c.field_1687 != null) c.field_1687.method_8406(new net.minecraft.class_2390(
                        new org.joml.Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), 0.45f),
                        at.field_1352, at.field_1351, at.field_1350, v.field_1352, v.field_1351, v.field_1350);
                emitted++;
                return;
            }
            // Hard ceiling on live sprites.
            if (LIST.size() >= CAP) return;
            // Velocities arrive per tick; the list stores them per second.
            LIST.add(new Ember(at.field_1352, at.field_1351, at.field_1350, v.field_1352 * 20, v.field_1351 * 20, v.field_1350 * 20, now, life, rgb));
            emitted++;
        }

        static void render(WorldRenderContext context) {
            if (LIST.isEmpty()) return;
            class_310 c = class_310.method_1551();
            // Without a world or render context, pending motes are discarded rather than kept for
            // later.
            if (c.field_1687 == null || context.matrixStack() == null || context.consumers() == null) {
                LIST.clear();
                return;
            }
            double now = (c.field_1687.method_8510() + context.tickDelta()) / 20.0;
            class_243 cam = context.camera().method_19326();
            org.joml.Quaternionf rot = context.camera().method_23767();
            org.joml.Vector3f right = new org.joml.Vector3f(1, 0, 0).rotate(rot);
            org.joml.Vector3f up = new org.joml.Vector3f(0, 1, 0).rotate(rot);
            class_4588 buf = context.consumers().getBuffer(class_1921.method_23593());
            org.joml.Matrix4f mat = context.matrixStack().method_23760().method_23761();
            // Motes born more than 1 s in the future (game time moved back) are removed.
            LIST.removeIf(e -> now - e.born() > e.life() || now < e.born() - 1.0);
            for (Ember e : LIST) {
                // A mote born slightly after now is drawn at its start point.
                double a = Math.max(0, now - e.born());
                double k = 1.0 - a / e.life();
                // Linear drift, shrinking and fading over its life.
                float x = (float) (e.x() + e.vx() * a - cam.field_1352);
                float y = (float) (e.y() + e.vy() * a - cam.field_1351);
                float z = (float) (e.z() + e.vz() * a - cam.field_1350);
                // Size shrinks from 0.03 to 0.015 and alpha from 220 to 0 over the life.
                float size = (float) (0.03 * (0.5 + 0.5 * k));
                int r = (e.rgb() >> 16) & 255, g = (e.rgb() >> 8) & 255, b = e.rgb() & 255;
                int al = (int) (220 * k);
                // Both windings, so the quad shows whichever way faces are culled.
                float[][] q = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
                for (int side = 0; side < 2; side++) for (int i = 0; i < 4; i++) {
                    // The second side walks the corners in reverse to give the opposite winding.
                    float[] p = q[side == 0 ? i : 3 - i];
                    float px = p[0] * size, py = p[1] * size;
                    buf.method_22918(mat,
                            x + right.x() * px + up.x() * py,
                            y + right.y() * px + up.y() * py,
                            z + right.z() * px + up.z() * py).method_1336(r, g, b, al).method_1344();
                }
            }
        }
    }

    private static final java.util.Random RANDOM = new java.util.Random();

    /** Worn pieces of one wearer (gametests): id, flags, live alpha, and whether it is fading out. */
    public static String wornForTests(int entityId) {
        Wearer w = WEARERS.get(entityId);
        if (w == null || w.worn.isEmpty()) return "none";
        class_310 c = class_310.method_1551();
        double now = now(c, 0);
        StringBuilder b = new StringBuilder();
        for (Worn x : w.worn) {
            if (b.length() > 0) b.append("; ");
            b.append(x.def.id()).append(" flags ").append(x.flags)
                    .append(String.format(java.util.Locale.ROOT, " alpha %.2f", alpha(x, now)))
                    .append(x.hiddenAt >= 0 ? " fading out" : "");
        }
        return b.toString();
    }

    /** The last world pivot of a wearer's first worn piece (gametests). */
    public static double[] centerForTests(int entityId) {
        Wearer w = WEARERS.get(entityId);
        if (w == null || w.worn.isEmpty() || w.worn.get(0).center == null) return null;
        class_243 c = w.worn.get(0).center;
        return new double[]{c.field_1352, c.field_1351, c.field_1350};
    }

    // Spring state of the first worn piece (gametests): offset length, roll in degrees, and head yaw
    // minus spring yaw in degrees.
    public static double[] motionForTests(int entityId, float headYaw) {
        Wearer w = WEARERS.get(entityId);
        if (w == null || w.worn.isEmpty()) return null;
        Motion s = w.worn.get(0).motion;
        return new double[]{s.off.method_1033(), s.roll, class_3532.method_15393(headYaw - s.yaw)};
    }

    /** The clips playing on the base, mode and react channels of the first worn piece (gametests). */
    public static String playingForTests(int entityId) {
        Wearer w = WEARERS.get(entityId);
        if (w == null || w.worn.isEmpty()) return "none";
        class_2960 id = w.worn.get(0).def.asset().id();
        return "base " + GeoDraw.playing(id, entityId, "base")
            + ", mode " + GeoDraw.playing(id, entityId, "mode")
            + ", react " + GeoDraw.playing(id, entityId, "react");
    }
    public static long drawsForTests() { return draws; }
    public static long firstPersonSkipsForTests() { return firstPersonSkips; }
    public static long culledForTests() { return culled; }
    /** Test seam: overrides the camera distance (blocks) used by the render gates; negative uses
     *  the live distance. */
    static volatile double distanceForTests = -1;
    /**
     * Volatile because tests may set it from another thread than the render thread.
     */
    public static void distanceForTests(double blocks) { distanceForTests = blocks; }
    public static long reactionsForTests() { return reactions; }
    /** Reactions of one kind (gametests); -1 for an unknown kind. */
    public static long reactionsForTests(int kind) { return kind < 0 || kind >= REACTIONS_BY_KIND.length ? -1 : REACTIONS_BY_KIND[kind]; }
    /** Snapshots received, worn or not. */
    public static long snapshotsForTests() { return snapshots; }
    /** Description of the last snapshot received. */
    public static String lastSnapshotForTests() { return lastSnapshot; }
    /** Description of the last reaction received. */
    public static String lastEventForTests() { return lastEvent; }
    public static long embersForTests() { return Embers.emitted; }
    /** Entities currently tracked as wearing geo gear (gametests). */
    public static int wearersForTests() { return WEARERS.size(); }

}
