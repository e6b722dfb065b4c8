package dev.prince.grimwake.goblin.dodgemixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.prince.grimwake.goblin.GoblinDodge;

import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1927;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Explosion knockback for dodging players. {@code class_1927.method_8348} pushes struck entities
 * ({@code method_18799(knockback)}) and records each affected player's knockback in a map ({@code put(player, push)}).
 * Both writes are skipped when {@link GoblinDodge} says the entity or player is dodging this explosion.
 */
@Mixin(class_1927.class)
public abstract class GoblinBlastMixin {

	/** The velocity push on a struck entity. */
	@WrapOperation(method = "method_8348()V", remap = false,
			at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_18799(Lnet/minecraft/class_243;)V", remap = false))
	private void grimwake$dodgedNoShove(class_1297 entity, class_243 push, Operation<Void> original) {
		boolean skip = false;
		try {
			// GoblinDodge gets the entity with this explosion's method_8349 result; skip stays
			// false unless that call returns true without throwing.
			skip = GoblinDodge.noShove(entity, ((class_1927) (Object) this).method_8349());
		} catch (RuntimeException | LinkageError ignored) {
			// on failure the push is applied as usual
		}
		// A skipped entity gets no push from this call and keeps its velocity.
		if (!skip) original.call(entity, push);
	}

	/** The per-player knockback map entry. */
	@WrapOperation(method = "method_8348()V", remap = false,
			at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", remap = false))
	private Object grimwake$dodgedNoPush(Map<Object, Object> players, Object player, Object push,
			Operation<Object> original) {
		boolean skip = false;
		try {
			skip = GoblinDodge.noPush(player, ((class_1927) (Object) this).method_8349());
		} catch (RuntimeException | LinkageError ignored) {
			// on failure the entry is recorded as usual
		}
		// A skipped entry returns null, as Map.put does for a new key, and leaves the map
		// unchanged.
		return skip ? null : original.call(players, player, push);
	}
}
