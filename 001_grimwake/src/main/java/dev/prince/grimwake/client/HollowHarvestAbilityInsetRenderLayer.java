/*
 * Supplies the render layer used for ability ink, drawn with a core shader that is registered
 * through Fabric's shader registration callback. initialize hooks that callback once. layer()
 * returns null while no shader is stored, so callers fall back to their plain path; otherwise it
 * builds one layer and caches it, and the layer's program reads the current shader through a
 * supplier.
 */
package dev.prince.grimwake.client;

import java.io.IOException;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;
import net.minecraft.class_5944;

import org.slf4j.LoggerFactory;

/**
 * Render layer for the Hollow ability book's ink, backed by a core shader
 * registered through Fabric. No layer is returned while the shader is unavailable.
 */
public final class HollowHarvestAbilityInsetRenderLayer extends class_1921 {
	private static class_5944 shader;
	/**
	 * The supplier is read when the layer draws, so the cached layer picks up a replaced shader
	 * without being rebuilt.
	 */
	private static final class_4668.class_5942 PROGRAM = new class_4668.class_5942(() -> shader);
	private static class_1921 layer;
	private static boolean initialized;
	private static volatile long registrations;

	private HollowHarvestAbilityInsetRenderLayer() {
		super("hollow_ability_ink_factory", class_290.field_1575,
			class_293.class_5596.field_27382, 256, false, false, () -> {}, () -> {});
	}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		CoreShaderRegistrationCallback.EVENT.register(context -> {
			// Cleared first, so a failed registration leaves layer() returning null instead of an
			// older shader.
			shader = null;
			try {
				context.register(new class_2960("grimwake_reborn", "hollow_harvest_ability_ink"),
					class_290.field_1575, created -> {
						shader = created;
						++registrations;
					});
			} catch (IOException error) {
				// The shader stays null after this, so both ink renderers take their fallbacks.
				LoggerFactory.getLogger("HollowHarvestAbilityInk").error(
					"Inset ink unavailable: fallback leaves and native action labels remain visible", error);
			}
		});
	}

	public static class_1921 layer() {
		if (shader == null) return null;
		// Built on the first call that finds a shader and kept afterwards; the shader check above
		// still decides whether it is returned.
		if (layer == null) {
			layer = class_1921.method_24049("hollow_ability_ink",
				class_290.field_1575,
				class_293.class_5596.field_27382, 256, false, true,
				class_1921.class_4688.method_23598()
					.method_34578(PROGRAM)
					.method_34577(new class_4668.class_4683(HollowHarvestAbilityPanelsClient.TEXTURE, false, false))
					.method_23615(class_4668.field_21370)
					.method_23604(class_4668.field_21348)
					.method_23603(class_4668.field_21345)
					.method_23616(class_4668.field_21349)
					.method_23617(false));
		}
		return layer;
	}

	public static boolean shaderReadyForTests() {
		return shader != null;
	}

	public static long registrationCountForTests() {
		return registrations;
	}

	public static int cachedLayerCountForTests() {
		return layer == null ? 0 : 1;
	}
}
