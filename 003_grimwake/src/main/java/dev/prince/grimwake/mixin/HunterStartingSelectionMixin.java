/*
 * Hooks the Origins PlayerOriginComponent so HunterStartingCompanion learns when a server player
 * picks hunter:hunter on the origins:origin layer, and when a loaded player already has it. The
 * setOrigin HEAD hook records whether the layer's previous origin was hunter:hunter, and the
 * RETURN hook passes that flag to selected. readFromNbt sets grimwake$readingOrigin for its
 * duration so that restored origins skip both hooks, and on return it calls loadedHunter if
 * currentHunter holds.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterStartingCompanion;
import dev.prince.grimwake.OriginsCompat;

import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "io.github.apace100.origins.component.PlayerOriginComponent", remap = false)
public abstract class HunterStartingSelectionMixin {
	@Shadow(remap = false)
	@Final
	private class_1657 player;

	// Set while the component loads from NBT so restored origins are not treated as fresh selections
	@Unique
	private boolean grimwake$readingOrigin;

	@Unique
	private boolean grimwake$wasHunter;

	@Inject(method = "setOrigin", at = @At("HEAD"), remap = false)
	private void grimwake$before(@Coerce Object layer, @Coerce Object origin, CallbackInfo info) {
		// The flag is reset first so a value left from an earlier setOrigin call can't reach
		// selected when the guard below fails.
		this.grimwake$wasHunter = false;
		if (this.player instanceof class_3222 && !this.grimwake$readingOrigin) {
			var previous = OriginsCompat.call(this, "getOrigin", layer);
			// A null previous origin leaves the flag false; re-picking hunter:hunter over
			// hunter:hunter passes true to selected.
			this.grimwake$wasHunter = previous != null && "hunter:hunter".equals(OriginsCompat.call(previous, "getIdentifier").toString());
		}
	}

	@Inject(method = "setOrigin", at = @At("RETURN"), remap = false)
	private void grimwake$selected(@Coerce Object layer, @Coerce Object origin, CallbackInfo info) {
		// Both identifiers must match, so a hunter origin on another layer, or a change made
		// during readFromNbt, doesn't call selected.
		if (this.player instanceof class_3222 player && !this.grimwake$readingOrigin && ("origins:origin".equals(OriginsCompat.call(layer, "getIdentifier").toString()) && "hunter:hunter".equals(OriginsCompat.call(origin, "getIdentifier").toString()))) {
			HunterStartingCompanion.selected(player, this.grimwake$wasHunter);
		}
	}

	@Inject(method = "readFromNbt", at = @At("HEAD"), remap = false)
	private void grimwake$loadStart(class_2487 nbt, CallbackInfo info) {
		this.grimwake$readingOrigin = true;
	}

	@Inject(method = "readFromNbt", at = @At("RETURN"), remap = false)
	private void grimwake$loadEnd(class_2487 nbt, CallbackInfo info) {
		this.grimwake$readingOrigin = false;
		// This runs on every load where currentHunter holds, not only after a change.
		if (this.player instanceof class_3222 player && HunterStartingCompanion.currentHunter(player)) HunterStartingCompanion.loadedHunter(player);
	}
}
