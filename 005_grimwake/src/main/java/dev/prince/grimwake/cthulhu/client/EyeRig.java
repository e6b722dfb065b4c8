package dev.prince.grimwake.cthulhu.client;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.model.GeoModel;

/**
 * Per-bone scale and offset patches for the eye model. While armed, the patches are re-applied
 * to the GeoModel's bones on every {@link #apply} call. Any failure while applying disarms the rig.
 */
public final class EyeRig {
    private EyeRig() {}

    private static final Map<String, float[]> MUL = new HashMap<>();
    private static final Map<String, float[]> ADD = new HashMap<>();
    private static final Map<String, Float> ABS = new HashMap<>();
    private static float lid = -1f;
    private static boolean armed;
    /** Number of successful applications of the patches. */
    public static long applied;
    /** Last lid close the rig applied. */
    public static volatile float lastLid;

    public static void scale(String bone, float x, float y, float z) { MUL.put(bone, new float[] {x, y, z}); }
    /** Override scale DIRECTLY (abs) rather than multiplying. */
    public static void scaleTo(String bone, float s) { ABS.put(bone, s); }
    public static void move(String bone, float x, float y, float z) { ADD.put(bone, new float[] {x, y, z}); }
    /**
     * Clamped into 0..1. The value -1 set by disarm() means no lid patch at all.
     */
    public static void lids(float close) { lid = Math.max(0f, Math.min(1f, close)); }

    public static void arm() { armed = true; }
    public static boolean armed() { return armed; }

    /** Drop every patch so nothing stale is left behind. */
    public static void disarm() {
        armed = false;
        MUL.clear();
        ADD.clear();
        ABS.clear();
        lid = -1f;
    }

    /**
     * Multipliers and offsets act on the bone's current values, so each call builds on what the
     * bone already holds. ABS runs first, so a bone patched by both ends at s times m.
     */
    public static void apply(GeoModel<?> model) {
        if (!armed || model == null) return;
        try {
            ABS.forEach((name, s) -> model.getBone(name).ifPresent(b -> {
                b.setScaleX(s);
                b.setScaleY(s);
                b.setScaleZ(s);
            }));
            MUL.forEach((name, m) -> model.getBone(name).ifPresent(b -> {
                b.setScaleX(b.getScaleX() * m[0]);
                b.setScaleY(b.getScaleY() * m[1]);
                b.setScaleZ(b.getScaleZ() * m[2]);
            }));
            ADD.forEach((name, v) -> model.getBone(name).ifPresent(b -> {
                b.setPosX(b.getPosX() + v[0]);
                b.setPosY(b.getPosY() + v[1]);
                b.setPosZ(b.getPosZ() + v[2]);
            }));
            if (lid >= 0f) {
                // Both lids get the same value, never below a small visibility floor.
                float c = Math.max(0.02f, lid);
                // The max only ever raises a lid's Y scale, never lowers it. Lid 0 still gives
                // 0.02.
                model.getBone("lid_up").ifPresent(b -> b.setScaleY(Math.max(b.getScaleY(), c)));
                model.getBone("lid_dn").ifPresent(b -> b.setScaleY(Math.max(b.getScaleY(), c)));
                lastLid = lid;
            }
            applied++;
        } catch (RuntimeException | LinkageError e) {
            // The patches stay stored. arm() re-enables the same set, and only disarm() clears
            // them.
            armed = false; // a patch the model can't take disarms the rig
        }
    }
}
