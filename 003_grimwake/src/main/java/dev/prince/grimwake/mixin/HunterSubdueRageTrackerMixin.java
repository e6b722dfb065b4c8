/*
 * Gives every class_1308 a boolean rage flag kept in its data tracker, exposed through
 * HunterSubdueRageMarker as a getter and setter and read by HunterSubdueRageColorMixin for its
 * colour. The flag starts false, is saved to NBT only when true, and on load is set from either
 * the GrimwakeSubdueEnraged key or a grimwake_hunter_subdue_enraged entry in the Tags list.
 */
package dev.prince.grimwake.mixin;

import dev.prince.grimwake.HunterSubdueRageMarker;

import net.minecraft.class_1308;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class HunterSubdueRageTrackerMixin implements HunterSubdueRageMarker {
	@Unique
	private static final class_2940<Boolean> grimwake$RAGE = class_2945.method_12791(class_1308.class, class_2943.field_13323);

	@Override
	public boolean grimwake$subdueEnraged() {
		return ((class_1308) (Object) this).method_5841().method_12789(grimwake$RAGE);
	}

	@Override
	public void grimwake$subdueEnraged(boolean enraged) {
		((class_1308) (Object) this).method_5841().method_12778(grimwake$RAGE, enraged);
	}

	@Inject(method = "initDataTracker", at = @At("TAIL"))
	private void grimwake$init(CallbackInfo info) {
		((class_1308) (Object) this).method_5841().method_12784(grimwake$RAGE, false);
	}

	@Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
	private void grimwake$save(class_2487 nbt, CallbackInfo info) {
		// The key is written only when true, so calm mobs add nothing to their NBT.
		if (this.grimwake$subdueEnraged()) nbt.method_10556("GrimwakeSubdueEnraged", true);
	}

	@Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
	private void grimwake$load(class_2487 nbt, CallbackInfo info) {
		boolean enraged = nbt.method_10577("GrimwakeSubdueEnraged");
		// The command tag also marks a mob as enraged
		for (class_2520 tag : nbt.method_10554("Tags", 8)) {
			if (tag.method_10714().equals("grimwake_hunter_subdue_enraged")) enraged = true;
		}
		// The loaded value is applied even when false, overwriting whatever the tracker held
		// before loading.
		this.grimwake$subdueEnraged(enraged);
		// The tag name is passed to method_5780 whenever the flag is set, so a mob enraged only
		// through GrimwakeSubdueEnraged also gets the tag.
		if (enraged) ((class_1308) (Object) this).method_5780("grimwake_hunter_subdue_enraged");
	}
}
