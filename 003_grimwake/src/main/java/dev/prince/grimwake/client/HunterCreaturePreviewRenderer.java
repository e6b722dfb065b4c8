/*
 * Draws an item stack as a small 3D preview of the creature type named by its "entity_type" tag,
 * or as a flat item icon when that cannot be done. All state is static and shared: the current
 * world, the selected type id, one cached prototype mob, its computed fit, and a set of ids that
 * failed. The hooks installed by initialize clear that cache on disconnect, on resource reload, on
 * a world change, and when no render has happened for more than 10 ticks. Each render reuses the
 * prototype and fit while the same id keeps being requested.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HunterMenuPanels;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;

import org.slf4j.LoggerFactory;

public final class HunterCreaturePreviewRenderer {
	private static boolean initialized;
	private static class_638 world;
	private static class_2960 selected;
	private static class_1308 prototype;
	private static Fit fit;
	private static final Set<class_2960> FAILED = new HashSet<>();
	private static long lastRender;
	private static long draws;
	private static long fallbacks;

	private static long creations;

	public static void initialize() {
		// The guard makes repeated calls harmless, so the hooks are registered only once.
		if (initialized) return;
		initialized = true;
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
		ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
				new SimpleSynchronousResourceReloadListener() {
					@Override
					public class_2960 getFabricId() {
						return new class_2960("grimwake_reborn", "hunter_creature_preview");
					}

					@Override
					public void method_14491(class_3300 manager) {
						reset();
					}
				});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// A new world clears FAILED as well, so ids that failed before are tried again.
			if (client.field_1687 != world) {
				reset();
				world = client.field_1687;
			}
			// Drop the cached preview once it has not been rendered for a while
			if (world == null || world.method_8510() - lastRender <= 10L) return;
			prototype = null;
			selected = null;
			fit = null;
		});
	}


	public static void render(class_1799 stack, class_4587 incoming, class_4597 providers, int overlay) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) return;
		if (world != client.field_1687) {
			reset();
			world = client.field_1687;
		}
		lastRender = world.method_8510();
		class_2487 tag = stack.method_7969();
		class_2960 id = tag == null ? null : class_2960.method_12829(tag.method_10558("entity_type"));
		// A missing tag, a null id or an id absent from the registry all go to the icon.
		if (id == null || !class_7923.field_41177.method_10250(id)) {
			fallback(stack, incoming, providers, overlay);
			return;
		}
		// A new id discards the old prototype and fit. It is tried only if it has not failed
		// before, and each attempt increments creations.
		if (!id.equals(selected)) {
			prototype = null;
			fit = null;
			selected = id;
			if (!FAILED.contains(id)) try {
				class_1297 made = class_7923.field_41177.method_10223(id).method_5883(world);
				creations++;
				if (!(made instanceof class_1308 mob)) throw new IllegalArgumentException("Preview type is not a mob");
				prototype = mob;
			} catch (RuntimeException | LinkageError error) { fail(id, error); }
		}
		// A failed id has a null prototype here, so it draws the icon without another creation
		// attempt.
		if (prototype == null || FAILED.contains(id)) {
			fallback(stack, incoming, providers, overlay);
			return;
		}
		// Work is done on a copy, so the caller's matrix stack is never translated, scaled or
		// rotated.
		class_4587 local = copy(incoming);
		try {
			class_897<? super class_1308> renderer = client.method_1561().method_3953(prototype);
			if (fit == null) {
				// Render once into a vertex sink that only records the model's bounds
				Bounds bounds = new Bounds();
				class_4587 probe = new class_4587();
				probe.method_22907(class_7833.field_40716.rotationDegrees(145.0F));
				renderer.method_3936(prototype, 145.0F, 0.0F, probe, layer -> bounds, 15728880);
				fit = bounds.fit();
			}
			// Translating, scaling and then rotating places the measured box centre at 0.5. For
			// example, with cy 0.9 and size 0.2667, y is 0.26, and 0.26 + 0.9 × 0.2667 = 0.5.
			local.method_46416(0.5F - fit.cx * fit.size, 0.5F - fit.cy * fit.size, 0.5F - fit.cz * fit.size);
			local.method_22905(fit.size, fit.size, fit.size);
			local.method_22907(class_7833.field_40716.rotationDegrees(145.0F));
			renderer.method_3936(prototype, 145.0F, 0.0F, local, providers, 15728880);
			draws++;
		} catch (RuntimeException | LinkageError error) {
			fail(id, error);
			fallback(stack, incoming, providers, overlay);
		}
	}

	/**
	 * Only the two matrices of the top entry are copied into a fresh stack.
	 */
	private static class_4587 copy(class_4587 incoming) {
		class_4587 local = new class_4587();
		local.method_23760().method_23761().set(incoming.method_23760().method_23761());
		local.method_23760().method_23762().set(incoming.method_23760().method_23762());
		return local;
	}



	private record Fit(float cx, float cy, float cz, float size, float width, float height, int vertices) {}

	private static final class Bounds implements class_4588 {
		/**
		 * The infinite starting values let the first vertex set both the minimum and the maximum.
		 */
		private double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
		private double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		private int vertices;

		@Override
		public class_4588 method_22912(double x, double y, double z) {
			// More than 100,000 vertices or a non-finite coordinate aborts the probe; render
			// catches this and marks the id failed.
			if (++vertices > 100_000 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
				throw new IllegalStateException("Detached model bounds exceed safe probe budget");
			minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
			return this;
		}

		Fit fit() {
			double width = maxX - minX, height = maxY - minY;
			// The larger of width and height is scaled to 0.48. For example, a box 0.6 wide and
			// 1.8 tall gives size 0.2667, making it 0.16 by 0.48.
			double size = 0.48D / Math.max(width, height);
			// Zero vertices give a non-finite extent, and a flat box gives infinity; an extent
			// under 0.00048 gives a size over 1000. All of these are rejected.
			if (vertices == 0 || !Double.isFinite(size) || size <= 0.0D || size > 1000.0D)
				throw new IllegalStateException("Invalid detached model geometry");
			return new Fit((float) ((minX + maxX) / 2.0D), (float) ((minY + maxY) / 2.0D), (float) ((minZ + maxZ) / 2.0D),
					(float) size, (float) (width * size), (float) (height * size), vertices);
		}

		/**
		 * Colour, texture, light, normal and end calls are accepted and ignored; only positions
		 * matter for the bounds.
		 */
		@Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
		@Override public class_4588 method_22913(float u, float v) { return this; }
		@Override public class_4588 method_22917(int u, int v) { return this; }
		@Override public class_4588 method_22921(int u, int v) { return this; }
		@Override public class_4588 method_22914(float x, float y, float z) { return this; }
		@Override public void method_35666() {}
		@Override public void method_22901(int r, int g, int b, int a) {}
		@Override public void method_1344() {}
	}

	private static void fail(class_2960 id, Throwable error) {
		prototype = null;
		fit = null;
		// Set.add returns true only the first time, so each id is logged once until the next
		// reset.
		if (FAILED.add(id)) LoggerFactory.getLogger("Grimwake Hunter Preview")
				.warn("Using icon fallback for detached creature preview {}: {}", id, error.toString());
	}

	private static void fallback(class_1799 stack, class_4587 incoming, class_4597 providers, int overlay) {
		class_310 client = class_310.method_1551();
		class_2487 tag = stack.method_7969();
		class_2960 id = tag == null ? null : class_2960.method_12829(tag.method_10558("fallback"));
		// An unknown or missing "fallback" id uses the default item.
		class_1792 item = id != null && class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : class_1802.field_8448;
		// A panel item is never drawn as its own fallback icon; use the default item instead
		if (item == HunterMenuPanels.PANEL) item = class_1802.field_8448;

		class_4587 local = copy(incoming);
		// The icon is centred at 0.5 and scaled to 0.27.
		local.method_46416(0.5F, 0.5F, 0.5F);
		local.method_22905(0.27F, 0.27F, 0.27F);
		client.method_1480().method_23178(new class_1799(item), class_811.field_4317, 15728880,
				overlay, local, providers, client.field_1687, 0);
		fallbacks++;
	}


	/**
	 * The draw, fallback and creation counters are not cleared here, so they keep counting across
	 * resets.
	 */
	public static void reset() {
		prototype = null;
		fit = null;
		selected = null;
		world = null;
		FAILED.clear();
		lastRender = 0L;
	}

	public static long drawsForTests() { return draws; }
	public static long fallbacksForTests() { return fallbacks; }
	public static long creationsForTests() { return creations; }
	public static class_1308 prototypeForTests() { return prototype; }


	public static class_2960 selectedForTests() { return selected; }
	/**
	 * Returns the scaled width, the scaled height and the vertex count as floats, or null when
	 * nothing has been fitted.
	 */
	public static float[] fitForTests() { return fit == null ? null : new float[] { fit.width, fit.height, fit.vertices }; }

	private HunterCreaturePreviewRenderer() {}
}
