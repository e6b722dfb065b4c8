package dev.prince.grimwake.cthulhu.bestiary.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;

import org.slf4j.LoggerFactory;

/** Built-in item renderer of the Bestiary's creature stack: draws the species named in the
 *  stack's NBT (Type, Lit, Face, Seed, Tint, Icon, as BestiaryPage.creature writes them) with its
 *  own entity model, fitted into the item's unit cube and tinted as a ghost. */
public final class CreatureRender {
	private CreatureRender() {}

	/** Packed light for Lit 0, 1 and 2 when the stack carries no tint. */
	private static final int[] LIGHT = {0x500050, 0xA000A0, 15728880};
	/** Longest side of a fitted creature, in item units. */
	private static final float EXTENT = 0.8f;

	private static boolean ready;
	private static class_638 world;
	private static final Map<class_2960, class_1297> PROTOTYPES = new HashMap<>();
	private static final Map<class_2960, Fit> FITS = new HashMap<>();
	private static final Set<class_2960> FAILED = new HashSet<>();

	public static void init() {
		if (ready) return;
		ready = true;
		// Prototypes belong to the world they were made in.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
	}

	public static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
		class_310 client = class_310.method_1551();
		class_2487 tag = stack.method_7969();
		if (client == null || client.field_1687 == null || tag == null) return;
		if (client.field_1687 != world) {
			reset();
			world = client.field_1687;
		}
		class_2960 id = class_2960.method_12829(tag.method_10558("Type"));
		class_1297 creature = id == null ? null : prototype(id);
		if (creature == null) return;
		int lit = Math.max(0, Math.min(2, tag.method_10571("Lit")));
		int tint = tag.method_10550("Tint");
		boolean icon = tag.method_10577("Icon");
		// Tank creatures face left (-1) or right (1) and bob out of step by their seed; the card
		// icon turns three-quarters toward the reader and holds still.
		float yaw = icon ? 145f : tag.method_10571("Face") < 0 ? -90f : 90f;
		float bob = icon ? 0f : 0.03f * (float) Math.sin((world.method_8510() + tag.method_10550("Seed")) * 0.1);
		try {
			@SuppressWarnings("unchecked")
			class_897<class_1297> renderer = (class_897<class_1297>) client.method_1561().method_3953(creature);
			Fit fit = FITS.get(id);
			if (fit == null) {
				Bounds bounds = new Bounds();
				renderer.method_3936(creature, 0f, 0f, new class_4587(), layer -> bounds, 15728880);
				fit = bounds.fit();
				FITS.put(id, fit);
			}
			matrices.method_22903();
			matrices.method_46416(0.5f, 0.5f + bob, 0.5f);
			matrices.method_22905(fit.size, fit.size, fit.size);
			matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
			matrices.method_46416(-fit.cx, -fit.cy, -fit.cz);
			class_4597 out = tint == 0 ? providers : layer -> new Tint(providers.getBuffer(layer), tint);
			try {
				renderer.method_3936(creature, 0f, 0f, matrices, out, LIGHT[lit]);
			} finally {
				matrices.method_22909();
			}
		} catch (RuntimeException | LinkageError error) {
			fail(id, error);
		}
	}

	/** One living entity per species, made once in the current world. */
	private static class_1297 prototype(class_2960 id) {
		class_1297 known = PROTOTYPES.get(id);
		if (known != null || FAILED.contains(id)) return known;
		try {
			if (!class_7923.field_41177.method_10250(id)) throw new IllegalArgumentException("Unknown creature type");
			class_1297 made = class_7923.field_41177.method_10223(id).method_5883(world);
			if (!(made instanceof class_1309)) throw new IllegalArgumentException("Creature type is not living");
			PROTOTYPES.put(id, made);
			return made;
		} catch (RuntimeException | LinkageError error) {
			fail(id, error);
			return null;
		}
	}

	private static void fail(class_2960 id, Throwable error) {
		PROTOTYPES.remove(id);
		FITS.remove(id);
		// Logged once per species until the next reset.
		if (FAILED.add(id)) LoggerFactory.getLogger("Grimwake Bestiary")
				.warn("Bestiary creature {} is not drawn: {}", id, error.toString());
	}

	static void reset() {
		PROTOTYPES.clear();
		FITS.clear();
		FAILED.clear();
		world = null;
	}

	private record Fit(float cx, float cy, float cz, float size) {}

	/** Takes only vertex positions, to measure a model's extent. */
	static final class Bounds implements class_4588 {
		private double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
		private double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		private int vertices;

		@Override
		public class_4588 method_22912(double x, double y, double z) {
			if (++vertices > 100_000 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
				throw new IllegalStateException("Creature model bounds exceed the probe budget");
			minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
			return this;
		}

		/** Scales the longest side to EXTENT, so the model fits the cube at any yaw. */
		Fit fit() {
			double size = EXTENT / Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
			if (vertices == 0 || !Double.isFinite(size) || size <= 0.0 || size > 1000.0)
				throw new IllegalStateException("Invalid creature model geometry");
			return new Fit((float) ((minX + maxX) / 2), (float) ((minY + maxY) / 2), (float) ((minZ + maxZ) / 2), (float) size);
		}

		@Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
		@Override public class_4588 method_22913(float u, float v) { return this; }
		@Override public class_4588 method_22917(int u, int v) { return this; }
		@Override public class_4588 method_22921(int u, int v) { return this; }
		@Override public class_4588 method_22914(float x, float y, float z) { return this; }
		@Override public void method_35666() {}
		@Override public void method_22901(int r, int g, int b, int a) {}
		@Override public void method_1344() {}
	}

	/** Multiplies vertex colours by a fixed ARGB, with a flat overlay and full-bright light. */
	static final class Tint implements class_4588 {
		final class_4588 out;
		final int r, g, b, a;

		Tint(class_4588 out, int argb) {
			this.out = out;
			a = argb >>> 24 & 0xFF;
			r = argb >> 16 & 0xFF;
			g = argb >> 8 & 0xFF;
			b = argb & 0xFF;
		}

		@Override public class_4588 method_22912(double x, double y, double z) { out.method_22912(x, y, z); return this; }
		@Override public class_4588 method_1336(int r, int g, int b, int a) { out.method_1336(r * this.r / 255, g * this.g / 255, b * this.b / 255, a * this.a / 255); return this; }
		@Override public class_4588 method_22913(float u, float v) { out.method_22913(u, v); return this; }
		@Override public class_4588 method_22917(int u, int v) { out.method_22917(0, 10); return this; }
		@Override public class_4588 method_22921(int u, int v) { out.method_22921(240, 240); return this; }
		@Override public class_4588 method_22914(float x, float y, float z) { out.method_22914(x, y, z); return this; }
		@Override public void method_1344() { out.method_1344(); }
		@Override public void method_22901(int r, int g, int b, int a) { out.method_22901(r * this.r / 255, g * this.g / 255, b * this.b / 255, a * this.a / 255); }
		@Override public void method_35666() { out.method_35666(); }
	}
}
