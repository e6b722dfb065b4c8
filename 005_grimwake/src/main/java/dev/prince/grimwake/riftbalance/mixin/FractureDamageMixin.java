package dev.prince.grimwake.riftbalance.mixin;

import dev.prince.grimwake.cthulhu.abilities.FractureCombat;

import java.util.ArrayDeque;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Amplifica o dano recebido por uma entidade viva conforme o
 * {@link FractureCombat} e informa o resultado ao fim do dano.
 */
@Mixin(class_1309.class)
public abstract class FractureDamageMixin {

    /** Pilha de quadros de dano em andamento (danos aninhados empilham). */
    @Unique private ArrayDeque<FractureCombat.Frame> grimwake$riftHits;

    @ModifyVariable(method = "method_5643(Lnet/minecraft/class_1282;F)Z",
            at = @At("HEAD"), argsOnly = true, remap = true, require = 1)
    private float grimwake$riftDamage(float amount, class_1282 source, float original) {
        class_1309 self = (class_1309) (Object) this;
        FractureCombat.Hit hit = FractureCombat.begin(self, source);

        // A pilha só é criada quando há fratura ou já há um quadro aberto.
        if (hit != FractureCombat.NONE
                || grimwake$riftHits != null && !grimwake$riftHits.isEmpty()) {
            if (grimwake$riftHits == null) {
                grimwake$riftHits = new ArrayDeque<>(2);
            }
            if (grimwake$riftHits.size() >= 8) {
                // Proteção contra a pilha crescer sem limite.
                grimwake$riftHits.clear();
            }
            grimwake$riftHits.push(new FractureCombat.Frame(hit, self.method_6032()));
        }
        return FractureCombat.boost(hit, amount);
    }

    @Inject(method = "method_5643(Lnet/minecraft/class_1282;F)Z", at = @At("RETURN"),
            remap = true, require = 1)
    private void grimwake$riftAfter(class_1282 source, float amount,
                                    CallbackInfoReturnable<Boolean> returnable) {
        if (grimwake$riftHits == null || grimwake$riftHits.isEmpty()) {
            return;
        }
        FractureCombat.Frame frame = grimwake$riftHits.pop();
        double after = ((class_1309) (Object) this).method_6032();
        if (!grimwake$riftHits.isEmpty()) {
            // Dano aninhado: soma no quadro de baixo.
            grimwake$riftHits.peek().children += frame.total(after);
        }
        FractureCombat.finish(frame.hit, returnable.getReturnValueZ(), frame.exclusive(after));
    }
}
