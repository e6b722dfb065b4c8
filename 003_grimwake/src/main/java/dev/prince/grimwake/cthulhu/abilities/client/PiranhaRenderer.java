/*
 * Renders the piranha entity with GwGeoFx, or with TropicalFishFx for decoys of charm variant 0,
 * using an alpha that fades near the camera and, for decoys, over their first second. Every draw
 * runs inside GrimProfiler timing and can be skipped by the level OriginFxGate reports. Public
 * static counters record draws, decoy clip choices, the highest decoy alpha and the lowest
 * world-up component, and samplePetClock keeps one sample per entity UUID to count decoy animation
 * times that stalled or went backwards between ticks. The counters and the clock map are static,
 * so all renderer instances share them.
 */
package dev.prince.grimwake.cthulhu.abilities.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.abilities.CthPiranha;
import dev.prince.grimwake.cthulhu.charm.client.FishGlow;
import dev.prince.grimwake.cthulhu.charm.client.TropicalFishFx;
import dev.prince.grimwake.geo.client.GeoLod;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

/** Draws the piranha pack and its decoys. */
public final class PiranhaRenderer extends class_897<CthPiranha> {
    public static final class_2960 MODEL = GwGeoFx.id("domain_piranha");
    public static final class_2960 TEXTURE = new class_2960("grimwake_reborn",
            "textures/domain_piranha.png");

    /** Full GeckoLib draws submitted. */
    public static long draws;

    /** Decoy draw attempts. */
    public static long decoyDraws;

    /** Decoy draws that were not the calm swim clip. */
    public static long decoyOddClips;

    /** Largest tint alpha submitted for a decoy. */
    public static float decoyAlphaMax;

    /** Lowest world-up component seen while drawing a decoy. */
    public static float minWorldUpY = 1f;

    /** Pet clock samples taken on a later tick than the previous one of the same variant. */
    public static long petClockSamples;

    /** Of those, samples whose time did not advance. */
    public static long petClockStalls;

    /** Of those, samples whose time went backwards. */
    public static long petClockRegressions;

    /**
     * Cleared when the world object changes or when it reaches 128 entries.
     */
    private static final Map<UUID, ClockSample> PET_CLOCKS
            = new HashMap<>();
    /**
     * Compared by identity, so any new world instance empties the clock map.
     */
    private static Object clockWorld;

    private static final class ClockSample {
        long tick;
        double seconds;
        int variant;

        ClockSample(long tick, double seconds, int variant) {
            this.tick = tick;
            this.seconds = seconds;
            this.variant = variant;
        }
    }

    public static void resetPetClockForTests() {
        PET_CLOCKS.clear();
        clockWorld = null;
        petClockSamples = petClockStalls = petClockRegressions = 0;
    }

    /**
     * A sample counts only against one of the same variant from an earlier tick; old tick 100 at
     * 5.0 s and new tick 101 at 5.0 s is a stall, and 4.9 s is a stall and a regression.
     */
    private static void samplePetClock(CthPiranha e, double seconds, int variant) {
        if (clockWorld != e.method_37908()) {
            PET_CLOCKS.clear();
            clockWorld = e.method_37908();
        }
        long tick = e.method_37908().method_8510();
        UUID id = e.method_5667();
        ClockSample old = PET_CLOCKS.get(id);
        if (old != null && old.variant == variant && tick > old.tick) {
            petClockSamples++;
            if (seconds <= old.seconds + 1.0E-5) {
                petClockStalls++;
                if (seconds < old.seconds - 1.0E-5) petClockRegressions++;
            }
        }
        // On a repeated tick with the same variant the first frame's sample is kept, so later
        // frames of the next tick compare against it.
        if (old == null || tick > old.tick || old.variant != variant) {
            // Clearing everything at 128 bounds the map at the cost of losing all comparisons that
            // tick.
            if (PET_CLOCKS.size() >= 128) PET_CLOCKS.clear();
            PET_CLOCKS.put(id, new ClockSample(tick, seconds, variant));
        }
    }

    public PiranhaRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0f;
    }

    @Override
    public class_2960 method_3931(CthPiranha e) {
        return TEXTURE;
    }

    @Override
    public void method_3936(CthPiranha e, float yaw, float delta, class_4587 m, class_4597 vcp,
            int light) {
        // stop runs in finally, so the timing closes even when rendering throws.
        long pf = GrimProfiler.start();
        try {
            render0(e, yaw, delta, m, vcp, light);
        } finally {
            GrimProfiler.stop(3, pf);
        }
    }

    private void render0(CthPiranha e, float yaw, float delta, class_4587 m, class_4597 vcp,
            int light) {
        int fx = OriginFxGate.level(3);
        // Level 0 draws nothing; level 1 draws only entities with even ids.
        if (fx <= 0 || (fx == 1 && (e.method_5628() & 1) == 1)) return;
        // Distance from the camera to the middle of the body.
        class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        class_243 p = e.method_30950(delta);
        double cd = p.method_1031(0, e.method_17682() * 0.5, 0).method_1022(cam);
        // Fade out close to the camera; decoys also fade in over their first second.
        float alpha = (float) ((e.isDecoy() ? 0.55
                * class_3532.method_15350((e.field_6012 + delta) / 20.0, 0, 1) : 0.62)
                * class_3532.method_15350((cd - 0.9) / 1.0, 0, 1));
        // Anything 0.9 blocks or closer has alpha 0 and is skipped, as is anything beyond 48
        // blocks.
        if (alpha <= 0.02f || cd > 48) return;
        if (e.isDecoy() && alpha > decoyAlphaMax) decoyAlphaMax = alpha;
        float y = class_3532.method_17821(delta, e.field_5982, e.method_36454());
        // Interpolated pitch is held within ±25 degrees.
        float pitch = class_3532.method_15363(class_3532.method_16439(delta, e.field_6004,
                e.method_36455()), -25.0F, 25.0F);
        double t = e.field_6012 + delta;
        // Charm variant 0 decoys draw as a tropical fish.
        if (e.isDecoy() && e.charmVariant() == 0) {
            m.method_22903();
            try {
                m.method_22904(0, e.method_17682() * 0.5, 0);
                // The id × 7 tick offset gives each decoy its own phase; lastWorldUpY is read
                // after the draw sets it.
                TropicalFishFx.draw(m, vcp, y, pitch, 1.0f, t + e.method_5628() * 7.0,
                        e.method_5628(), alpha, null, false, true);
                minWorldUpY = Math.min(minWorldUpY, TropicalFishFx.lastWorldUpY);
                samplePetClock(e, (t + e.method_5628() * 7.0) / 20.0, 0);
            } finally {
                m.method_22909();
            }
            return;
        }
        // Seconds since the last bite, negative when biteAge is ahead of the current time.
        double since = (t - e.biteAge) / 20.0;
        double speed = e.method_18798().method_1033();
        boolean decoy = e.isDecoy();
        // The bite clip plays for 0.4 s, 8 ticks: at 7 ticks since the bite (0.35 s) it bites, and
        // at 8 (0.4 s) it does not.
        boolean biting = !decoy && since >= 0 && since < 0.4;
        // Decoys always take the swim clip; other fish switch to fast_swim above 0.16 blocks per
        // tick.
        String anim = biting ? "bite" : decoy ? "swim"
                : speed > 0.16 ? "fast_swim" : "swim";
        // Each fish gets its own phase.
        double dt = biting ? since : t / 20.0 + e.method_5628() * 0.31;
        if (decoy) {
            decoyDraws++;
            if (!"swim".equals(anim)) decoyOddClips++;
        }
        m.method_22903();
        boolean drawn;
        try {
            m.method_22904(0, e.method_17682() * 0.5, 0);
            // The model is turned by 180 − yaw, then tilted by the negated pitch before scaling.
            m.method_22907(class_7833.field_40716.rotationDegrees(180.0F - y));
            if (pitch != 0) m.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
            float s = e.modelScale();
            m.method_22905(s, s, s);
            if (decoy) minWorldUpY = Math.min(minWorldUpY,
                    GeoLod.worldUpY(m, 0, 1, 0));
            // Decoys run on the continuous clock.
            drawn = decoy ? GwGeoFx.drawContinuous(MODEL, anim, dt, m, vcp, 0xF000F0,
                            class_1799.field_8037, -1, alpha,
                            (long) e.method_5628() * 31 + 7)
                    : GwGeoFx.draw(MODEL, anim, dt, m, vcp, 0xF000F0, class_1799.field_8037, -1,
                            alpha, (long) e.method_5628() * 31 + 7);
            // Only draws that report success are counted here and in the profiler.
            if (drawn) { draws++; GrimProfiler.draws(3, 1); }
        } finally {
            m.method_22909();
        }
        // The halo gets its own push and pop because the model's pose was already popped; it is
        // 1.25 × the model scale at 0.2 × the alpha.
        if (decoy && drawn) {
            // Recorded as variant 1, so these times are never compared with the variant 0 times
            // from the tropical fish path.
            samplePetClock(e, dt, 1);
            m.method_22903();
            try {
                m.method_22904(0, e.method_17682() * 0.5, 0);
                FishGlow.halo(m, vcp, 1.25f * e.modelScale(), FishGlow.TEAL,
                        0.2f * alpha, t + e.method_5628() * 7.0, e.method_5628());
            } finally {
                m.method_22909();
            }
        }
    }
}
