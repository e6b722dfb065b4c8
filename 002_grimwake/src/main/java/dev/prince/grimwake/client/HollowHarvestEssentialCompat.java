package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestConfig;
import dev.prince.grimwake.mixin.HollowHarvestFeatureAccess;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1007;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;

/**
 * Essential cosmetics compatibility at night.
 *
 * <p>When Essential is detected and the config enables it, Essential's cosmetic feature layers are hidden
 * on night-transformed players. Each Essential {@link class_3887} layer (class name under {@value #PREFIX})
 * is wrapped in a pass-through {@link Gate} that skips its draw for a night-transformed player and
 * otherwise delegates.
 */
public final class HollowHarvestEssentialCompat {
    /** Package prefix of the Essential layers to wrap. */
    public static final String PREFIX = "gg.essential.";

    /**
     * Whether Essential was found, at init or by the one in-world recheck.
     */
    private static boolean present;
    private static boolean initialized;
    /** Test hook: forces "present" so the render gate can be exercised without Essential. */
    private static boolean forced;
    /**
     * Set once and never cleared, so the in-world recheck happens at most once per run.
     */
    private static boolean rechecked;

    private static long hiddenDraws;
    private static long wrapped;

    private HollowHarvestEssentialCompat() {}

    /**
     * The loader is asked first. Failing that, a known Essential class is probed.
     */
    private static boolean detect() {
        try {
            if (FabricLoader.getInstance().isModLoaded("essential")) return true;
        } catch (RuntimeException ignored) {}
        // initialize=false so a class-presence probe never runs mod static code.
        try {
            Class.forName("gg.essential.cosmetics.EssentialModelRenderer", false,
                HollowHarvestEssentialCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
            return false;
        }
    }

    public static void init() {
        // Guards against registering the tick listener twice.
        if (initialized) return;
        initialized = true;
        present = detect();
        ClientTickEvents.END_CLIENT_TICK.register(HollowHarvestEssentialCompat::tick);
    }

    public static boolean present() { return present || forced; }

    /**
     * Whether Essential cosmetics should be hidden for {@code entity}: the compat must be detected AND
     * enabled AND the entity must be a night-transformed player (so normal rendering is untouched).
     */
    public static boolean hides(class_1297 entity) {
        return (present || forced)
            && entity instanceof class_742 player
            && HollowHarvestConfig.get().essentialHideAtNight
            && HollowHarvestNightRenderer.transformed(player);
    }

    private static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        // Recheck once in a world in case Essential was not detected at startup.
        if (!present && !rechecked) {
            rechecked = true;
            present = detect();
        }
        // Runs only on ticks where the world's time counter is a multiple of 20, and not at all
        // when Essential is absent.
        if (!present || client.field_1687.method_8510() % 20L != 0L) return;
        if (!HollowHarvestConfig.get().essentialHideAtNight) return;
        try {
            // Every player's renderer is revisited each pass. attach skips existing Gates, so
            // repeat passes add nothing.
            for (class_742 player : client.field_1687.method_18456()) {
                if ((Object) client.method_1561().method_3953(player) instanceof class_1007 renderer) {
                    attach(renderer, PREFIX);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Replace every Essential cosmetic layer on {@code renderer} with a pass-through {@link Gate}, once.
     */
    public static int attach(class_1007 renderer, String prefix) {
        final List<class_3887<?, ?>> features;
        try {
            // The renderer's own feature list is changed in place, so the renderer draws the
            // replacements.
            features = ((HollowHarvestFeatureAccess) (Object) renderer).hollowHarvest$features();
        } catch (RuntimeException | LinkageError e) {
            // If the list cannot be reached, nothing is wrapped and 0 is returned.
            return 0;
        }
        int n = 0;
        for (int i = 0; i < features.size(); i++) {
            class_3887<?, ?> layer = features.get(i);
            // Already wrapped; checking this first is what makes repeat calls harmless.
            if (layer instanceof Gate) continue;
            if (layer.getClass().getName().startsWith(prefix)) {
                // Replacing by index keeps each layer's place in the draw order.
                features.set(i, new Gate(renderer, (class_3887<class_742, class_591<class_742>>) layer));
                n++;
                wrapped++;
            }
        }
        return n;
    }

    /** Pass-through wrapper: draws the inner Essential layer unless the entity is a night-transformed player. */
    private static final class Gate extends class_3887<class_742, class_591<class_742>> {
        private final class_3887<class_742, class_591<class_742>> inner;

        Gate(class_1007 context, class_3887<class_742, class_591<class_742>> inner) {
            super((class_3883<class_742, class_591<class_742>>) context);
            this.inner = inner;
        }

        @Override
        public void method_4199(class_4587 matrices, class_4597 consumers, int light, class_742 player,
                                float limbAngle, float limbDistance, float tickDelta, float animationProgress,
                                float headYaw, float headPitch) {
            // hides() is checked on every draw. Config or night changes apply without unwrapping
            // the layer.
            if (hides(player)) { hiddenDraws++; return; }
            inner.method_4199(matrices, consumers, light, player, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
        }
    }

    // ---- test / diagnostic surface ----

    public static long hiddenDrawsForTests() { return hiddenDraws; }
    public static long wrappedForTests() { return wrapped; }
    public static void forceForTests(boolean on) { forced = on; }
    /** Test: whether {@code layer} is the compat's pass-through wrapper. */
    public static boolean isGateForTests(Object layer) { return layer instanceof Gate; }
}
