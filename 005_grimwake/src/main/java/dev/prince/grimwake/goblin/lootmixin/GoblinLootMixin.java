package dev.prince.grimwake.goblin.lootmixin;

import dev.prince.grimwake.goblin.GoblinLuck;

import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_3222;
import net.minecraft.class_47;
import net.minecraft.class_52;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extra loot rolls from {@link GoblinLuck}: after {@code method_328} generates loot for a context with the required
 * parameters and a server player as its entity, the table is rolled again as many times as
 * {@code GoblinLuck.extraRolls} asks for.
 */
@Mixin(class_52.class)
public abstract class GoblinLootMixin {

	/** Set while the extra rolls run, so they do not trigger further extra rolls. */
	@Unique
	private static final ThreadLocal<Boolean> grimwake$busy = ThreadLocal.withInitial(() -> Boolean.FALSE);

	@Inject(method = "method_328(Lnet/minecraft/class_47;Ljava/util/function/Consumer;)V", at = @At("RETURN"))
	private void grimwake$goblinLuck(class_47 context, Consumer<class_1799> consumer, CallbackInfo ci) {
		// The nested method_328 calls below also reach RETURN; without this guard each extra roll
		// would add more rolls.
		if (grimwake$busy.get()) return;
		if (!context.method_300(class_181.field_24424) || !context.method_300(class_181.field_1226)) return;
		// contexts carrying any of these parameters get no extra rolls
		if (context.method_300(class_181.field_1224)
				|| context.method_300(class_181.field_1229)
				|| context.method_300(class_181.field_1231)) return;
		// Entities other than a server player get no extra rolls.
		if (!(context.method_296(class_181.field_1226) instanceof class_3222 player)) return;
		int extra = GoblinLuck.extraRolls(player, context.method_294());
		// Zero or negative means no extra rolls.
		if (extra <= 0) return;

		// Per-thread flag, so loot generated on other threads is unaffected.
		grimwake$busy.set(true);
		try {
			// Every extra roll reuses the same context and consumer.
			for (int i = 0; i < extra; i++) {
				((class_52) (Object) this).method_328(context, consumer);
			}
		} finally {
			// Reset in finally so a throwing roll cannot leave this thread's extra rolls switched
			// off.
			grimwake$busy.set(false);
		}
	}
}
