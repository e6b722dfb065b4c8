/*
 * Exposes the static OFF set and FAILS map of EldritchGuard so compat code can edit them.
 */
package dev.prince.grimwake.compat.mixin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "dev.prince.grimwake.cthulhu.EldritchGuard", remap = false)
public interface GuardAccess {
    @Accessor(value = "OFF", remap = false)
    static Set<String> off() {
        // Never runs once the mixin is applied, since the accessor body is replaced.
        throw new AssertionError();
    }

    @Accessor(value = "FAILS", remap = false)
    static Map<String, AtomicInteger> failures() {
        throw new AssertionError();
    }
}
