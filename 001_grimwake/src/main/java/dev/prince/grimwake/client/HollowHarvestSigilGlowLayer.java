/*
 * Supplies one shared render layer for the glow: layer() returns the static GLOW built once at
 * class load, and the private constructor passes empty setup and clear actions to the superclass.
 */
package dev.prince.grimwake.client;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4668;
import net.minecraft.class_757;

public final class HollowHarvestSigilGlowLayer extends class_1921 {
	/**
	 * Reads the superclass's protected shared phase fields through this subclass, which extending
	 * class_1921 makes reachable.
	 */
	private static final class_1921 GLOW = class_1921.method_24049("hollow_moon_seal_glow",
			class_290.field_1576, class_293.class_5596.field_27382, 4096, false, true,
			class_1921.class_4688.method_23598()
					.method_34578(new class_4668.class_5942(class_757::method_34540))
					.method_23615(HollowHarvestSigilGlowLayer.field_21370)
					.method_23604(HollowHarvestSigilGlowLayer.field_21348)
					.method_23603(HollowHarvestSigilGlowLayer.field_21344)
					.method_23616(HollowHarvestSigilGlowLayer.field_21349).method_23617(false));

	private HollowHarvestSigilGlowLayer() {
		super("hollow_moon_seal_factory", class_290.field_1576, class_293.class_5596.field_27382,
				4096, false, true, () -> {
				}, () -> {
				});
	}

	public static class_1921 layer() {
		return GLOW;
	}
}
