package dev.prince.grimwake.cthulhu.mixin;

import dev.prince.grimwake.cthulhu.EldritchGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts players inside a domain into the swimming state when
 * {@code DomainView.swims} says so, skipping vanilla's swim update. Skipped
 * entirely when no domain is active on this side.
 */
@Mixin(net.minecraft.class_1297.class)
public abstract class DomainSwimMixin {

    @Inject(method = "method_5790()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void grimwake$domainSwim(CallbackInfo ci) {
        // Only players are handled. Other entities keep vanilla's swim update.
        if (!((Object) this instanceof net.minecraft.class_1657 p)) return;
        // The world's side flag picks DomainView.any or CthulhuDomains.ACTIVE, so each side
        // returns early when it has no domain.
        if (p.method_37908().field_9236
                ? !dev.prince.grimwake.cthulhu.DomainView.any
                : dev.prince.grimwake.cthulhu.CthulhuDomains.ACTIVE.isEmpty()) return;
        if (EldritchGuard.off("dome-swim")) return;
        try {
            // Swimming is forced and vanilla's update cancelled only when swims agrees. Otherwise
            // vanilla decides, and may clear swimming.
            if (dev.prince.grimwake.cthulhu.DomainView.swims(p)) {
                p.method_5796(true);
                ci.cancel();
            }
        } catch (Throwable t) {
            EldritchGuard.fail("dome-swim", t, 3);
        }
    }
}
