/*
 * Hooks damage, death and drops of every class_1309 into UndeadRelations. Before each damage call
 * it saves a ticket from UndeadRelations.begin and the current health. After the call it passes
 * the ticket and the accepted result to finish, then passes the old health to hurt. Death is
 * reported after vanilla death handling, and drops are cancelled for converted mobs.
 */
package dev.prince.grimwake.undead.mixin;

import dev.prince.grimwake.undead.UndeadRelations;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wires {@link UndeadRelations} into living damage, death and drops. */
@Mixin(class_1309.class)
public abstract class UndeadLivingMixin {

    /**
     * A stack rather than a single slot, because damage may be called again on the same entity
     * before the outer call returns; each RETURN pops the entry that its own HEAD pushed.
     */
    @Unique
    private final Deque<Object[]> grimwake$transactions = new ArrayDeque<>();

    @Inject(method = "damage", at = @At("HEAD"))
    private void grimwake$before(class_1282 source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        grimwake$transactions.push(new Object[]{
                UndeadRelations.begin(self, source), self.method_6032()});
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void grimwake$after(class_1282 source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        // Skips a RETURN that has no matching HEAD entry, so pop never throws on an empty deque.
        if (grimwake$transactions.isEmpty()) return;
        Object[] state = grimwake$transactions.pop();
        UndeadRelations.finish((UndeadRelations.Ticket) state[0], cir.getReturnValue());
        // The health captured before damage lets hurt tell whether health actually dropped.
        UndeadRelations.hurt((class_1309) (Object) this, source, (Float) state[1],
                cir.getReturnValue());
    }

    @Inject(method = "onDeath", at = @At("TAIL"))
    private void grimwake$conversion(class_1282 source, CallbackInfo ci) {
        UndeadRelations.death((class_1309) (Object) this, source);
    }

    @Inject(method = "drop", at = @At("HEAD"), cancellable = true)
    private void grimwake$noFarming(class_1282 source, CallbackInfo ci) {
        if (UndeadRelations.converted((class_1309) (Object) this)) ci.cancel();
    }
}
