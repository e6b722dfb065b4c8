/*
 * Emits glowing quads around an attached entity: render draws spiralling ribbons and, for
 * non-human targets, flame-like tongues rising from a base, all scaled by the
 * Performance.effects() tier into a buffer for the attachment texture. Static counters record
 * calls and vertices for tests.
 */
package dev.prince.grimwake.client;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

public final class HollowHarvestSoulAura {
	/**
	 * Counts render calls that reach the buffer; tier 0 returns before this is bumped, and nothing
	 * here resets it.
	 */
	private static long draws;
	private static long vertices;

	public static long drawCountForTests() {
		return draws;
	}

	public static long vertexCountForTests() {
		return vertices;
	}

	public static int maxVerticesPerAttachmentForTests() {
		// Vertex budget of the highest effects tier: two ribbons of twelve quads
		// plus eight tongue quads.
		return 2 * 12 * 4 + 8 * 4;
	}

	public static void render(class_4587 stack, class_4597 providers, class_2960 attachment,
			float age, float width, float base, float height, boolean human) {
		int tier = Performance.effects();
		if (tier == 0) return;
		class_4588 consumer = providers.getBuffer(class_1921.method_23580(attachment));
		// Tier 1 halves segments and tongues; humans get one ribbon and no tongues, so at tier 2 a
		// human emits 12 quads and a non-human 2 * 12 + 8 = 32.
		int segments = tier == 1 ? 6 : 12;
		int ribbons = human ? 1 : 2;
		int tongues = human ? 0 : tier == 1 ? 4 : 8;

		for (int ribbon = 0; ribbon < ribbons; ribbon++) {
			for (int i = 0; i < segments; i++) {
				double p0 = (double) i / segments, p1 = (double) (i + 1) / segments;
				// Each ribbon sweeps a 4.55-radian arc whose start turns with age; the second
				// ribbon runs the opposite way and starts half a turn around.
				double angle0 = age * .047 * (ribbon == 0 ? 1 : -1) + ribbon * Math.PI + p0 * 4.55;
				double angle1 = age * .047 * (ribbon == 0 ? 1 : -1) + ribbon * Math.PI + p1 * 4.55;
				float radius = width * (human ? 1.18F : 1.13F);
				// Ribbon half-thickness widens from 0.045 to 0.185 of the height between the first
				// segment and the last.
				float half0 = (float) (height * (.045 + p0 * .14));
				float half1 = (float) (height * (.045 + p1 * .14));
				float y0 = base - height * (float) (.15 + .24 * Math.sin(angle0 * 1.6 + age * .025 + ribbon));
				float y1 = base - height * (float) (.15 + .24 * Math.sin(angle1 * 1.6 + age * .025 + ribbon));
				float x0 = (float) Math.cos(angle0) * radius;
				float z0 = (float) Math.sin(angle0) * radius;
				float x1 = (float) Math.cos(angle1) * radius;
				float z1 = (float) Math.sin(angle1) * radius;
				int color = human ? 0xF9CC6E : (ribbon == 0 ? 0x98F036 : 0xD8FFA2);
				// Alpha rises along the ribbon: a non-human ribbon at tier 2 goes from 10 on the
				// first segment to (int)(100 * (11/12 + 0.1)) = 101 on the last.
				int alpha = (int) ((human ? 45 : 100) * (p0 + .1));
				vertex(consumer, stack, x0, y0 - half0, z0, color, alpha);
				vertex(consumer, stack, x1, y1 - half1, z1, color, alpha);
				vertex(consumer, stack, x1, y1 + half1, z1, color, alpha);
				vertex(consumer, stack, x0, y0 + half0, z0, color, alpha);
			}
		}

		for (int i = 0; i < tongues; i++) {
			double angle = i * Math.PI * 2 / tongues + Math.sin(age * .035 + i) * .17;
			float x = (float) Math.cos(angle) * width;
			float z = (float) Math.sin(angle) * width;
			float thickness = width * .29F;
			// Tongue length swings between 0.35 and 0.95 of the height; the tip narrows to 5% of
			// the thickness and fades to alpha 0.
			float length = height * (.65F + .3F * (float) Math.sin(age * .18 + i * 1.73));
			float sideX = -(float) Math.sin(angle) * thickness;
			float sideZ = (float) Math.cos(angle) * thickness;
			float curl = (float) Math.sin(age * .09 + i) * width * .24F;
			vertex(consumer, stack, x - sideX, base, z - sideZ, 0x64C41C, 90);
			vertex(consumer, stack, x + sideX, base, z + sideZ, 0xA8FF39, 160);
			vertex(consumer, stack, x + sideX * .05F + curl, base - length, z + sideZ * .05F, 0xE2FFB5, 0);
			vertex(consumer, stack, x - sideX * .05F + curl, base - length * .97F, z - sideZ * .05F, 0xB2FA55, 0);
		}
		++draws;
	}

	private static void vertex(class_4588 consumer, class_4587 stack, float x, float y, float z,
			int rgb, int alpha) {
		class_4587.class_4665 entry = stack.method_23760();
		// Alpha is capped at 255 before packing, and the colour channels come from shifting the
		// 0xRRGGBB value.
		consumer.method_22918(entry.method_23761(), x, y, z).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
				Math.min(255, alpha)).method_22913(.9375F, .5F).method_22922(class_4608.field_21444).method_22916(15728880)
				.method_23763(entry.method_23762(), 0, 1, 0).method_1344();
		++vertices;
	}

	private HollowHarvestSoulAura() {
	}
}
