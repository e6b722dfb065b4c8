/*
 * Three API methods are found by reflection on first use and cached in static fields. pause and
 * resume then apply them to an owner entity and a proxy entity. Any lookup or call error sets
 * failed, which turns every later call into a no-op until rearm clears both the flag and the
 * cache.
 */
package dev.prince.grimwake.client;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_630;

import org.slf4j.LoggerFactory;

/** Optional, reflective bridge to the Entity Model Features animation API, used to pause and resume
 * its custom animations on model parts. If EMF or its API is missing or changes, the bridge disables itself. */
public final class EmfBridge {
    /**
     * Whether the mod is loaded is checked once, when the class initialises.
     */
    private static final boolean LOADED = FabricLoader.getInstance().isModLoaded("entity_model_features");
    private static boolean failed;
    private static Method of, pause, resume;

    private static boolean ready() {
        if (!LOADED || failed) return false;
        // A non-null value marks a finished lookup, because a failure partway through sets failed,
        // which is tested first.
        if (of != null) return true;
        try {
            Class<?> api = Class.forName("traben.entity_model_features.EMFAnimationApi");
            Class<?> emf = Class.forName("traben.entity_model_features.utils.EMFEntity");
            of = api.getMethod("emfEntityOf", class_1297.class);
            pause = api.getMethod("pauseCustomAnimationsForThesePartsOfEntity", emf, class_630[].class);
            resume = api.getMethod("resumeAllCustomAnimationsForEntity", emf);
            return true;
        } catch (ReflectiveOperationException | LinkageError error) { fail(error); return false; }
    }

    public static boolean active() { return ready(); }

    public static void pause(class_1297 owner, class_1297 proxy, class_630[] parts) {
        // An empty parts array returns early. Unlike resume, this method does not check proxy for
        // null.
        if (parts.length == 0 || !ready()) return;
        try {
            pause.invoke(null, of.invoke(null, owner), parts);
            pause.invoke(null, of.invoke(null, proxy), parts);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) { fail(error); }
    }

    public static void resume(class_1297 owner, class_1297 proxy) {
        if (!ready()) return;
        try {
            resume.invoke(null, of.invoke(null, owner));
            if (proxy != null) resume.invoke(null, of.invoke(null, proxy));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) { fail(error); }
    }

    /**
     * The next call will repeat the reflective lookup.
     */
    public static void rearm() { failed = false; resume = pause = of = null; }

    private static void fail(Throwable error) {
        // Only the first failure is logged.
        if (!failed) LoggerFactory.getLogger("Grimwake").warn("Entity Model Features bridge disabled; custom mob animations may override form combat poses", error);
        failed = true;
    }
}
