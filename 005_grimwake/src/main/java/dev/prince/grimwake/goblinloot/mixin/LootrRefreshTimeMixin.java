/*
 * Swaps Lootr's configured refresh time, as read inside ChestUtil.startRefresh, for 144000 ticks
 * when the thread-local flag marks the chest as a Minecells one.
 */
package dev.prince.grimwake.goblinloot.mixin;

import dev.prince.grimwake.goblinloot.MinecellsLoot;

import net.zestyblaze.lootr.config.ConfigManager;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Uses {@link MinecellsLoot#REFRESH_TICKS} as the refresh time while a
 * Minecells chest is being refreshed. */
@Mixin(targets = "net.zestyblaze.lootr.util.ChestUtil", remap = false)
public abstract class LootrRefreshTimeMixin {
	@Redirect(method = "startRefresh",
		at = @At(value = "FIELD", target = "Lnet/zestyblaze/lootr/config/ConfigManager$Refresh;refresh_value:I", opcode = Opcodes.GETFIELD))
	private static int grimwake$minecellsRefreshTime(ConfigManager.Refresh refresh) {
		// The flag is whatever the isRefreshing hook last set on this thread; until it is set it
		// starts false, which keeps the configured value.
		return Boolean.TRUE.equals(MinecellsLoot.REFRESHING.get()) ? MinecellsLoot.REFRESH_TICKS : refresh.refresh_value;
	}
}
