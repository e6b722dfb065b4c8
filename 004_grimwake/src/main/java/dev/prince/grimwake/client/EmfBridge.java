/*
 * Connects to Entity Model Features only through reflection, so the mod need not be on the
 * classpath. The first call to ready() looks up three API methods and caches them. Any lookup or
 * call failure logs a warning once and latches failed, which turns every later call into a no-op
 * for the rest of the run.
 */
package dev.prince.grimwake.client;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_630;

import org.slf4j.LoggerFactory;

/** Reflective bridge to Entity Model Features for pausing and resuming its custom animations during form combat poses. */
public final class EmfBridge {
    private static final boolean LOADED = FabricLoader.getInstance().isModLoaded("entity_model_features");
    private static boolean failed;
    private static Method of;
    private static Method pause, resume;

    private static boolean ready() {
        // LOADED is fixed when the class loads, and failed never resets, so either one disables
        // the bridge for good.
        if (!LOADED || failed) return false;
        if (of != null) return true;
        try {
            Class<?> api = Class.forName("traben.entity_model_features.EMFAnimationApi");
            Class<?> emf = Class.forName("traben.entity_model_features.utils.EMFEntity");
            of = api.getMethod("emfEntityOf", class_1297.class);
            pause = api.getMethod("pauseCustomAnimationsForThesePartsOfEntity", emf, class_630[].class);
            resume = api.getMethod("resumeAllCustomAnimationsForEntity", emf);
            return true;
        }
        catch (ReflectiveOperationException | LinkageError e) { fail(e); return false; }
    }

    public static boolean active() { return ready(); }
    /**
     * Pauses the same parts on both the owner and its proxy entity; an empty parts array returns
     * before any lookup is attempted.
     */
    public static void pause(class_1297 owner, class_1297 proxy, class_630[] parts) {
        if (parts.length == 0 || !ready()) return;
        try {
            pause.invoke(null, of.invoke(null, owner), parts);
            pause.invoke(null, of.invoke(null, proxy), parts);
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) { fail(e); }
    }
    /**
     * Resumes all custom animations for the owner, and for the proxy too when one is given.
     */
    public static void resume(class_1297 owner, class_1297 proxy) {
        if (!ready()) return;
        try { resume.invoke(null, of.invoke(null, owner));
            if (proxy != null) resume.invoke(null, of.invoke(null, proxy));
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) { fail(e); }
    }
    private static void fail(Throwable e) { if (!failed) LoggerFactory.getLogger("Grimwake").warn("Entity Model Features bridge disabled; custom mob animations may override form combat poses", e); failed = true; }
}
