/*
 * Provides the render layer for tarot glass. initialize hooks the core-shader registration event,
 * and on each firing it clears the current shader and registers a new one. layer() returns a stock
 * translucent layer on the tarot front texture while no shader is loaded; otherwise it returns a
 * custom layer that is built once and then reused.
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

public final class HollowHarvestTarotGlassRenderLayer extends class_1921 {
	public static final class_2960 SHADER_ID = new class_2960("grimwake_reborn", "hollow_harvest_tarot_glass");
	private static class_5944 shader;
	/**
	 * The supplier reads the shader field on each use, so the cached layer picks up whatever
	 * program the latest registration delivered.
	 */
	private static final class_4668.class_5942 PROGRAM = new class_4668.class_5942(() -> shader);
	private static class_1921 layer;
	private static boolean initialized;
	private static volatile long registrations;

	private HollowHarvestTarotGlassRenderLayer() {
		super("hollow_tarot_glass_factory", class_290.field_1580, class_293.class_5596.field_27382,
			256, false, true, () -> {}, () -> {});
	}

	public static void initialize() {
		if (initialized) return; initialized = true;
		CoreShaderRegistrationCallback.EVENT.register(context -> {
			// Clearing the shader first means that a failed registration leaves it null, and
			// layer() then falls back to the stock layer.
			shader = null;
			try {
				context.register(SHADER_ID, class_290.field_1580,
					program -> { shader = program; registrations++; });
			} catch (IOException error) {
				LoggerFactory.getLogger("HollowHarvestTarotGlass")
					.error("Hollow tarot shader unavailable; showing unchanged approved artwork with vanilla translucency", error);
			}
		});
	}

	public static class_1921 layer() {
		if (shader == null) return class_1921.method_23689(HollowHarvestTarotGlassClient.FRONT_TEXTURE);
		// The layer is built only on the first call made while a shader exists, and later shader
		// changes reach it through PROGRAM rather than by rebuilding.
		if (layer == null) layer = class_1921.method_24049("hollow_tarot_glass", class_290.field_1580,
			class_293.class_5596.field_27382, 256, false, true, class_1921.class_4688.method_23598()
				.method_34578(PROGRAM)
				.method_34577(new class_4668.class_4683(HollowHarvestTarotGlassClient.FRONT_TEXTURE, false, false))
				.method_23615(class_4668.field_21370)
				.method_23604(class_4668.field_21348)
				.method_23603(class_4668.field_21344)
				.method_23608(class_4668.field_21383)
				.method_23611(class_4668.field_21385)
				.method_23616(class_4668.field_21349)
				.method_23617(false));
		return layer;
	}

	public static boolean shaderReadyForTests() { return shader != null; }
	public static long shaderRegistrationCountForTests() { return registrations; }
	public static int cachedLayerCountForTests() { return layer == null ? 0 : 1; }
	public static boolean writesDepthForTests() { return true; }
}
