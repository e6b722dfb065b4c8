/*
 * Adds Simply Swords native gem sockets to a single non-stackable item whose GrimwakeSoul tag has
 * id, creator and a positive int epoch. This applies only when that mod is loaded and the item is
 * not registered under its namespace. The mod's classes, fields and methods are found by
 * reflection once, lazily and under a lock, and then cached. prepare edits a copy, flags it for
 * extra sockets, asks the mod to initialize them and checks the result. Any failure returns the
 * original stack and logs at most one warning per process.
 */
package dev.prince.grimwake.blacksmith;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7923;

import org.slf4j.LoggerFactory;

public final class BlacksmithSimplySockets {
    /**
     * Set on the first warning so later failures stay silent.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    private static Api api;
    /**
     * Marks that loading was attempted, so a failed load is not retried and api stays null.
     */
    private static boolean resolved;

    private BlacksmithSimplySockets() {
    }

    /**
     * Every rejection returns the same stack instance unchanged.
     */
    public static class_1799 prepare(class_1799 stack) {
        if (stack == null || stack.method_7960() || stack.method_7947() != 1 || stack.method_7914() != 1
                || !FabricLoader.getInstance().isModLoaded("simplyswords")
                || "simplyswords".equals(class_7923.field_41178.method_10221(stack.method_7909()).method_12836())) {
            return stack;
        }
        class_2487 soul = stack.method_7941("GrimwakeSoul");
        if (soul == null || !soul.method_25928("id") || !soul.method_25928("creator")
                || !soul.method_10573("epoch", 3) || soul.method_10550("epoch") <= 0) return stack;

        try {
            Api installed = resolve();
            if (installed == null) return stack;
            // Leave items that Simply Swords already handles or that carry its socket data untouched.
            if (installed.unique.isInstance(stack.method_7909()) || installed.runic.isInstance(stack.method_7909())
                    || installed.filler.isInstance(stack.method_7909())
                    || (boolean) installed.contains.invoke(installed.gem, stack)
                    || (boolean) installed.contains.invoke(installed.flag, stack)
                    || (boolean) installed.awakening.invoke(null, stack)
                    || (boolean) installed.managed.invoke(null, stack)) return stack;

            // Only the copy is mutated, so a failure below leaves the caller's stack intact.
            class_1799 prepared = stack.method_7972();
            installed.set.invoke(installed.flag, prepared, true);
            // Throwing sends control to the catch, which discards the half-prepared copy and
            // returns the original.
            if (!(boolean) installed.initialize.invoke(null, prepared)) {
                throw new IllegalStateException("Native sockets were not initialized");
            }
            Object runic = installed.get.invoke(installed.gem, prepared);
            // The prepared copy must expose gem power with both runic and nether slots, report
            // additional sockets and be managed; otherwise it is rejected.
            if (runic == null || !(boolean) installed.runicSlot.invoke(runic)
                    || !(boolean) installed.netherSlot.invoke(runic)
                    || !(boolean) installed.additional.invoke(null, prepared)
                    || !(boolean) installed.managed.invoke(null, prepared)) {
                throw new IllegalStateException("Native socket contract was not met");
            }
            return prepared;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            warn(ex);
            return stack;
        }
    }

    /**
     * Synchronized so concurrent callers load the API at most once.
     */
    private static synchronized Api resolve() throws ReflectiveOperationException {
        if (!resolved) {
            resolved = true;
            try {
                api = Api.load();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                warn(ex);
            }
        }
        return api;
    }

    /**
     * Reports the cause of an InvocationTargetException, since that wrapper only carries the mod's
     * real exception.
     */
    private static void warn(Throwable ex) {
        if (WARNED.compareAndSet(false, true)) {
            LoggerFactory.getLogger("Grimwake/Sockets").warn(
                    "Optional native Simply Swords socket integration unavailable; original weapon data preserved.",
                    ex instanceof InvocationTargetException && ex.getCause() != null ? ex.getCause() : ex);
        }
    }

    /**
     * Holds the two component key objects, three item classes that are left alone, and the
     * reflected methods that prepare calls.
     */
    private record Api(Object gem, Object flag, Class<?> unique, Class<?> runic, Class<?> filler,
                       Method contains, Method get, Method set, Method managed, Method initialize,
                       Method runicSlot, Method netherSlot, Method awakening, Method additional) {
        /**
         * Any missing class, field or method throws here, and resolve then leaves the API null.
         */
        static Api load() throws ReflectiveOperationException {
            Class<?> registry = Class.forName("net.sweenus.simplyswords.registry.ComponentTypeRegistry");
            Class<?> key = Class.forName("net.sweenus.simplyswords.item.component.StackComponentKey");
            Class<?> additional = Class.forName("net.sweenus.simplyswords.api.AdditionalGemSocketApi");
            Class<?> power = Class.forName("net.sweenus.simplyswords.power.GemPowerComponent");
            return new Api(registry.getField("GEM_POWER").get(null),
                    registry.getField("ADDITIONAL_GEM_SOCKETS").get(null),
                    Class.forName("net.sweenus.simplyswords.item.UniqueWeaponItem"),
                    Class.forName("net.sweenus.simplyswords.item.RunicSwordItem"),
                    Class.forName("net.sweenus.simplyswords.power.GemPowerFiller"),
                    key.getMethod("contains", class_1799.class), key.getMethod("get", class_1799.class),
                    key.getMethod("set", class_1799.class, Object.class),
                    additional.getMethod("isManaged", class_1799.class),
                    additional.getMethod("ensureInitialized", class_1799.class),
                    power.getMethod("hasRunicPower"), power.getMethod("hasNetherPower"),
                    Class.forName("net.sweenus.simplyswords.api.AwakeningApi")
                            .getMethod("usesAwakeningProgression", class_1799.class),
                    additional.getMethod("hasAdditionalSockets", class_1799.class));
        }
    }
}
