/*
 * Immediate drawing helpers for the menu. mesh turns point lists into triangle fans and draws them
 * in one buffer with depth test and culling off and blending on. Colours are packed ARGB ints:
 * fade, text and mix adjust them, while approach and ease shape animation values for callers such
 * as MenuButton.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/** Overlaid paint for the menu. */
final class MenuDraw {

	static final class_2960 RUNES = new class_2960("minecraft", "alt");

	private MenuDraw() {
	}

	/**
	 * Draws a parallelogram slanted by 6 px and two etched lines inset from the top and bottom
	 * edges. When header is set and width is over 60, it also draws a title in the RUNES font.
	 */
	static void panel(class_332 g, class_327 tr, int x, int y, int width, int height, int color, boolean header, float alpha) {
		polygon(g, new double[][]{
				{x + 6, y},
				{x + width, y},
				{x + width - 6, y + height},
				{x, y + height}
		}, fade(color, alpha));

		int etch = fade(MenuTheme.etching(0x44), alpha);
		g.method_25292(x + 8, x + width - 2, y + 2, etch);
		g.method_25292(x + 2, x + width - 8, y + height - 2, etch);
		if (header && width > 60) {
			class_2561 title = class_2561.method_43470("ORIGINS")
					.method_27694(style -> style.method_27704(RUNES));
			g.method_51439(tr, title, x + 14, y + 3, etch, false);
		}
	}

	static void polygon(class_332 g, double[][] points, int color) {
		mesh(g, new double[][][]{points}, color);
	}

	/** Draws several polygons in one buffer. */
	static void mesh(class_332 g, double[][][] polygons, int color) {
		// A colour with zero alpha returns before any render state is touched.
		if (color >>> 24 == 0) {
			return;
		}
		g.method_51452();
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(class_757::method_34540);
		class_287 buffer = class_289.method_1348().method_1349();
		buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
		Matrix4f m = g.method_51448().method_23760().method_23761();
		int r = (color >> 16) & 0xFF;
		int gg = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		int a = color >>> 24;
		for (double[][] points : polygons) {
			// Fan triangulation: triangle i uses points 0, i and i+1, so four points give (0,1,2)
			// and (0,2,3). Shapes should be convex, and fewer than three points draw nothing.
			for (int i = 1; i < points.length - 1; i++) {
				for (int k = 0; k < 3; k++) {
					double[] p = points[k == 0 ? 0 : i + k - 1];
					buffer.method_22918(m, (float) p[0], (float) p[1], 0).method_1336(r, gg, b, a).method_1344();
				}
			}
		}
		class_286.method_43433(buffer.method_1326());
		// Turns blending off and culling and depth test back on after the draw, whatever their
		// state was before.
		RenderSystem.disableBlend();
		RenderSystem.enableCull();
		RenderSystem.enableDepthTest();
	}

	/** Draws an ellipse. */
	static void ellipse(class_332 g, double cx, double cy, double rx, double ry, int color) {
		// The 28 rim points are joined as a fan from the first point.
		int segments = 28;
		double[][] points = new double[segments][];
		for (int i = 0; i < segments; i++) {
			double angle = i * Math.PI * 2 / segments;
			points[i] = new double[]{
					cx + Math.cos(angle) * rx,
					cy + Math.sin(angle) * ry
			};
		}
		polygon(g, points, color);
	}

	/** Draws a soft glow as four stacked ellipses. */
	static void glow(class_332 g, double cx, double cy, double rx, double ry, int rgb, int peak) {
		// Rings go from largest to smallest, each with peak/4 alpha, so alpha builds toward the
		// centre where they overlap. For example, peak 0x80 gives 0x20 per ring.
		for (int i = 4; i >= 1; i--) {
			int a = (peak / 4) << 24;
			ellipse(g, cx, cy, rx * i / 4.0, ry * i / 4.0, a | (rgb & 0xFFFFFF));
		}
	}

	/** Scales only the alpha channel. */
	static int fade(int argb, float alpha) {
		if (alpha >= 1) {
			return argb;
		}
		// A negative alpha clamps to 0. For example, alpha byte 0xC0 at 0.5 becomes 0x60.
		int a = Math.round((argb >>> 24) * Math.max(0, alpha));
		return a << 24 | (argb & 0xFFFFFF);
	}

	/** Keeps text at least faintly visible. */
	static int text(int rgb, float alpha) {
		// Alpha is 0xFF times alpha, capped at 0xFF and never below 0x05. For example, 0.01 rounds
		// to 3 and is raised to 5.
		int a = Math.max(0x05, Math.round(0xFF * Math.min(1, alpha)));
		return a << 24 | (rgb & 0xFFFFFF);
	}

	/** Mixes two colours. */
	static int mix(int from, int to, float t) {
		// t is clamped to 0..1. Only the RGB channels interpolate, each truncated, and from's
		// alpha is kept.
		t = Math.max(0, Math.min(1, t));
		int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
		int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
		int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
		return (from & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	/** Moves a value toward a target with an exponential ease. */
	static float approach(float current, float target, float dtMs, float tau) {
		// The remaining distance shrinks by exp(-dt/tau), so the ease does not depend on frame
		// rate. With dt 16 and tau 60 about 77% remains, so hover goes from 0 to about 0.23 on the
		// first hot frame.
		return target + (current - target) * (float) Math.exp(-dtMs / Math.max(1, tau));
	}

	/** Ease-out cubic. */
	static float ease(float t) {
		t = Math.max(0, Math.min(1, t));
		// For example, t = 0.5 gives 0.875.
		return 1 - (1 - t) * (1 - t) * (1 - t);
	}
}
