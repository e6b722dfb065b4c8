/*
 * Animates and draws a hollow carved head with glowing eyes, a mouth and a small light that flies
 * in and out through the mouth. A caller keeps one Rig per head and each frame writes its in*
 * fields, calls setFrame for the head's world frame, aim for gaze, events for one-shot triggers
 * and update to ease the expression, blink, gaze and light motion; draw then emits geometry.
 * Rig.mode picks the renderer: mode 0 cuts procedural eye and mouth polygons out of the front
 * wall, while modes 1 and 2 (only when the packaged face textures load) draw textured face grids
 * through drawOld. Scratch arrays and the single VertexSink are static, so calls must not run
 * concurrently.
 */
package dev.prince.grimwake.client;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class HollowHarvestHeadFace {
	private HollowHarvestHeadFace() {
	}

	/**
	 * Head-local sizes: W and H are the half-width and half-height of the shell, D is the z of the
	 * front face drawn by piece, TW is wall thickness (inner surfaces sit at W - TW) and MS scales
	 * local offsets into world units in world().
	 */
	public static final double W = 0.29;
	public static final double H = 0.28;
	public static final double D = 0.29;
	public static final double TW = 0.045;
	public static final double MS = 0.9375;


	/**
	 * Expression ids; each one indexes a row of EXPR, SQ, TINT and GLOWMIX, a name in FACE_NAMES,
	 * and a column of FACE_TEX and FACE_GLOW.
	 */
	public static final int GRIN = 0;
	public static final int ANGRY = 1;
	public static final int SCARED = 2;
	public static final int SMUG = 3;
	public static final int LAUGH = 4;
	public static final int HURT = 5;
	public static final int YAWN = 6;


	/**
	 * States of the flying light driven by pixie(); each value also indexes STATE_NAMES in
	 * describe().
	 */
	public static final int HOME = 0;
	public static final int PEEK = 1;
	public static final int SIT = 2;
	public static final int OUT = 3;
	public static final int EYES = 4;
	public static final int HIDE = 5;
	public static final int ROAR = 6;
	public static final int YAWN_S = 7;
	public static final String[] STATE_NAMES = { "home", "peek", "sit", "out", "eyes", "hide", "roar", "yawn" };

	/**
	 * Eye centre offsets in head-local units; the procedural eyes sit at (-EYE_X, EYE_Y) and
	 * (EYE_X, EYE_Y).
	 */
	public static final double EYE_X = 0.112;
	public static final double EYE_Y = 0.078;

	/**
	 * Column indices into each EXPR row and into Rig.cur. update eases EO through PU, BY through
	 * BAR, SM through WB and GL with separate time constants, and computes MO on its own.
	 */
	private static final int EO = 0, SL = 1, HP = 2, ES = 3;
	private static final int PU = 4, BY = 5, BA = 6, BAR = 7;
	private static final int MO = 8, SM = 9, MW = 10, TE = 11, SK = 12, WB = 13, GL = 14;
	/**
	 * One row of 15 target values per expression, in the column order of the index constants
	 * above; update eases Rig.cur toward the row of the current expression.
	 */
	private static final double[][] EXPR = {
		{1.00, 0.12, 0.0, 1.00, 1.00, 0.10, 0.10, 0.30, 0.40, 0.75, 1.00, 0.55, 0.0, 0.00, 1.00},
		{0.78, 0.85, 0.0, 1.00, 0.55, -0.35, 0.95, 0.0, 0.64, -0.35, 1.05, 1.00, 0.0, 0.00, 1.25},
		{1.28, -0.40, 0.0, 1.20, 0.45, 0.80, -0.70, 0.5, 0.46, -0.10, 0.72, 0.15, 0.0, 0.80, 0.70},
		{0.62, 0.25, 0.0, 1.00, 1.00, 0.15, 0.25, 0.20, 0.16, 0.55, 0.95, 0.30, 0.8, 0.00, 0.95},
		{0.55, 0.0, 1.0, 1.00, 0.80, 0.55, 0.00, 0.80, 0.90, 1.00, 1.12, 0.80, 0.0, 0.00, 1.20},
		{0.14, -0.70, 0.0, 1.05, 0.80, 0.10, -0.95, 0.00, 0.22, -0.70, 1.00, 1.00, 0.0, 0.50, 1.15},
		{0.22, -0.20, 0.0, 1.00, 0.70, 0.50, -0.10, 0.40, 1.00, 0.00, 0.72, 0.10, 0.0, 0.00, 0.85}
	};
	/**
	 * Eye shape ids, used as indices into EYE_SHAPE.
	 */
	public static final int TRI = 0;
	public static final int ROUND = 1;
	public static final int SLIT = 2;
	public static final int DIAMOND = 3;
	/**
	 * Per-set look: eye shape, eye size factor es, pupil factor pu, brow thickness bt and tilt
	 * bias bb, mouth width mw and height mh, zigzag depth te, zigzag count tn, a flat-sided mouth
	 * profile when sq is true, and a smile offset sm added to the expression's SM.
	 */
	public record Style(int eye, double es, double pu, double bt, double bb,
		double mw, double mh, double te, int tn, boolean sq, double sm) {
	}

	/**
	 * Indexed by Rig.inSet modulo 5 through Rig.style().
	 */
	public static final Style[] STYLES = {
		new Style(TRI, 1.00, 1.00, 0.80, 0.00, 1.00, 1.00, 0.80, 6, false, 0.00),
		new Style(ROUND, 1.00, 1.00, 0.60, 0.00, 0.85, 1.10, 0.30, 4, false, 0.20),
		new Style(SLIT, 1.10, 0.90, 1.40, 0.35, 1.00, 0.85, 0.90, 5, true, -0.10),
		new Style(ROUND, 1.30, 1.25, 0.50, -0.10, 0.62, 0.80, 0.00, 2, false, 0.15),
		new Style(DIAMOND, 1.05, 1.00, 0.90, 0.00, 1.20, 1.00, 1.00, 8, false, 0.25)
	};

	/**
	 * Per-set probabilities for PEEK, SIT, OUT and HOME, in that order, read cumulatively by
	 * pixNext; each row sums to 1.00.
	 */
	private static final double[][] WEIGHTS = {
		{0.42, 0.22, 0.16, 0.20}, {0.30, 0.25, 0.30, 0.15},
		{0.20, 0.40, 0.05, 0.35}, {0.55, 0.10, 0.20, 0.15},
		{0.25, 0.20, 0.40, 0.15}
	};


	/**
	 * Global switches read on every update and drawOld: CARVE_MOUTH selects mode 2 over mode 1,
	 * and FACE_MAPPING picks how drawOld colours the face (3 glass, 4 ink, others remapped there).
	 */
	public static boolean CARVE_MOUTH = false;
	public static int FACE_MAPPING = 3;

	public static final String[] FACE_NAMES = { "grin", "angry", "scared", "smug", "laugh", "hurt", "yawn" };
	/**
	 * Five sets by seven expressions of texture ids, filled by the static block below.
	 */
	static final class_2960[][] FACE_TEX = new class_2960[5][7];
	static final class_2960[][] FACE_GLOW = new class_2960[5][7];

	static {
		for (int s = 0; s < 5; s++) {
			for (int e = 0; e < 7; e++) {
				// For s = 0 and e = 0 this builds "textures/hollow/head_jaw_l1_grin" with ".png"
				// for the face and "_glow.png" for the glow.
				String n = "textures/hollow/head_jaw_l" + (s + 1) + "_" + FACE_NAMES[e];
				FACE_TEX[s][e] = new class_2960("grimwake_reborn", n + ".png");
				FACE_GLOW[s][e] = new class_2960("grimwake_reborn", n + "_glow.png");
			}
		}
	}
	// Per face: left eye box | right eye box | mouth box followed by 20 column top:bottom spans | blink flag
	private static final String[] FACE_DATA = {
		"3,3,8,8|12,3,17,8|2,9,18,15 - - 9:11 9:12 9:13 10:14 11:14 11:15 10:15 10:15 10:15 10:15 11:15 11:14 10:14 9:13 9:12 9:11 - -|1",
		"2,4,9,8|11,4,18,8|2,10,18,16 - - 13:16 12:16 12:15 11:15 11:14 11:15 11:15 10:14 10:15 12:15 11:15 11:14 11:15 11:15 12:16 13:16 - -|1",
		"3,2,8,8|12,2,17,8|6,10,14,15 - - - - - - 11:15 11:15 10:14 10:14 11:15 11:15 10:14 11:14 - - - - - -|1",
		"3,5,8,8|12,3,17,8|4,9,17,14 - - - - 12:14 12:14 12:14 13:14 12:14 12:14 12:14 12:14 11:13 11:13 10:12 10:12 9:12 - - -|1",
		"2,3,9,8|11,3,18,8|3,9,17,17 - - - 9:13 9:14 10:15 11:16 9:16 9:16 10:17 10:17 9:16 9:16 11:16 10:15 9:14 9:13 - - -|0",
		"3,4,8,8|12,4,17,8|3,11,17,14 - - - 12:14 12:14 11:13 11:13 12:14 12:14 11:13 11:13 12:14 12:14 11:13 11:13 12:14 12:14 - - -|0",
		"2,5,9,7|11,5,18,7|7,10,13,17 - - - - - - - 11:15 10:16 10:17 10:17 10:16 11:15 - - - - - - -|0",
		"3,3,8,8|12,3,17,8|2,10,18,15 - - 10:11 10:12 10:13 10:14 10:14 10:14 10:15 10:15 10:15 10:15 10:14 10:14 10:14 10:13 10:12 10:11 - -|1",
		"3,4,8,8|12,4,17,8|5,12,15,15 - - - - - 12:15 12:15 12:15 12:15 12:15 12:15 12:15 12:15 12:15 12:15 - - - - -|1",
		"2,2,8,8|12,2,18,8|8,11,12,16 - - - - - - - - 12:15 11:16 11:16 12:15 - - - - - - - -|1",
		"3,6,8,8|12,3,17,8|4,10,17,15 - - - - 13:14 12:15 12:15 12:15 12:15 12:14 12:14 12:14 12:14 11:13 10:13 10:12 10:11 - - -|1",
		"2,3,9,8|11,3,18,8|3,10,17,16 - - - 10:11 10:14 10:15 10:15 10:16 10:16 10:16 10:16 10:16 10:16 10:15 10:15 10:14 10:11 - - -|0",
		"2,3,8,8|12,3,18,8|9,11,12,15 - - - - - - - - - 11:15 11:15 12:14 - - - - - - - -|0",
		"2,5,9,8|11,5,18,8|7,10,13,16 - - - - - - - 12:14 10:16 10:16 10:16 10:16 12:14 - - - - - - -|0",
		"3,5,8,8|12,5,17,8|3,10,17,14 - - - 10:14 10:14 11:14 12:14 11:14 11:14 12:14 12:14 11:14 11:14 12:14 11:14 10:14 10:14 - - -|1",
		"2,2,9,8|11,2,18,8|3,11,17,15 - - - 11:14 11:15 12:13 11:15 11:15 12:13 11:15 11:15 12:13 11:15 11:15 12:13 11:15 11:14 - - -|1",
		"3,4,8,8|12,4,17,8|5,11,15,14 - - - - - 12:14 12:14 11:13 12:14 12:14 12:14 11:13 12:14 12:14 12:14 - - - - -|1",
		"3,5,8,8|11,4,18,8|5,10,17,14 - - - - - 12:14 12:14 12:14 12:14 12:14 12:14 12:14 12:14 11:14 11:14 10:13 11:12 - - -|1",
		"2,5,9,8|11,5,18,8|3,10,17,16 - - - 10:16 10:16 11:16 11:16 10:16 10:16 11:16 11:16 10:16 10:16 11:16 11:16 10:16 10:16 - - -|0",
		"2,2,9,8|11,2,18,8|4,11,16,14 - - - - 11:14 11:14 12:13 11:14 12:14 12:13 11:14 12:13 11:14 12:14 12:13 11:14 - - - -|0",
		"2,6,9,8|11,3,18,5|6,9,14,16 - - - - - - 13:16 9:16 9:16 9:16 9:16 9:16 9:16 13:16 - - - - - -|0",
		"3,2,8,8|12,2,17,8|7,12,13,14 - - - - - - - 12:13 12:14 12:14 12:14 12:14 12:13 - - - - - - -|1",
		"3,4,8,9|12,4,17,9|7,12,13,14 - - - - - - - 13:14 13:14 12:14 12:14 13:14 13:14 - - - - - - -|1",
		"2,1,8,9|12,1,18,9|9,12,11,15 - - - - - - - - - 12:15 12:15 - - - - - - - - -|1",
		"3,6,8,8|12,2,17,8|7,11,13,14 - - - - - - - 13:14 13:14 13:14 13:14 12:14 11:13 - - - - - - -|1",
		"2,2,9,8|11,2,18,8|6,11,14,16 - - - - - - 11:14 11:15 11:15 11:16 11:16 11:15 11:15 11:14 - - - - - -|0",
		"3,3,8,8|12,3,17,8|6,12,14,14 - - - - - - 13:14 13:14 12:13 12:14 13:14 12:13 12:14 13:14 - - - - - -|0",
		"3,7,8,8|13,7,17,8|8,10,12,16 - - - - - - - - 11:15 10:16 10:16 11:15 - - - - - - - -|0",
		"3,2,8,8|12,2,17,8|1,9,19,16 - 9:10 9:12 9:13 11:14 10:14 9:15 11:16 10:16 10:15 10:16 10:16 10:15 10:15 11:14 9:14 9:13 9:12 9:10 -|1",
		"2,3,9,8|11,3,18,8|2,10,18,15 - - 10:15 11:15 10:15 11:15 11:15 10:15 11:15 10:15 10:15 11:15 10:15 11:15 10:15 10:15 11:15 10:15 - -|1",
		"3,2,8,9|12,2,17,9|7,11,13,16 - - - - - - - 12:14 11:16 11:16 11:16 11:16 12:14 - - - - - - -|1",
		"3,5,8,8|12,2,17,7|3,7,18,14 - - - 11:14 11:14 11:14 10:13 10:13 10:13 9:13 9:13 9:12 9:12 8:12 7:12 7:12 7:11 7:11 - -|1",
		"2,2,9,8|11,2,18,8|2,9,18,17 - - 9:13 9:14 10:15 9:16 9:16 10:17 9:17 9:17 10:17 9:17 9:17 10:16 9:16 10:15 10:14 9:13 - -|0",
		"2,2,9,8|11,2,18,8|2,11,18,14 - - 12:14 12:14 11:13 11:13 12:14 12:14 11:13 11:13 12:14 12:14 11:13 11:13 12:14 12:14 11:13 11:13 - -|0",
		"2,5,9,8|11,5,18,7|7,9,13,17 - - - - - - - 10:15 10:16 9:17 9:17 10:16 10:15 - - - - - - -|0"
	};

	/**
	 * Parsed form of FACE_DATA: 35 faces, indexed set * 7 + expression as in faceIndex.
	 */
	static final int[][][] FEYE = new int[35][2][];
	static final int[][] FMOUTH = new int[35][];
	static final boolean[] FBLINK = new boolean[35];

	static {
		for (int i = 0; i < 35; i++) {
			// Splits a face string on "|" into left eye, right eye, mouth and blink parts; an eye
			// part is four comma-separated ints used as x0, y0, x1, y1 grid cells, and "-" leaves
			// that eye null.
			String[] part = FACE_DATA[i].split("\\|");
			for (int sd = 0; sd < 2; sd++) {
				FEYE[i][sd] = part[sd].equals("-") ? null : ints(part[sd]);
			}
			if (!part[2].equals("-")) {
				// The mouth part is space separated: a four-int box, then 20 column tokens. The
				// array holds the box at 0..3 and each column c's top and bottom rows at 4 + 2c
				// and 5 + 2c, giving 44 ints; a "-" column stores -1 in both slots.
				String[] tok = part[2].split(" ");
				int[] m = new int[44];
				int[] bb = ints(tok[0]);
				System.arraycopy(bb, 0, m, 0, 4);
				for (int c = 0; c < 20; c++) {
					String x = tok[1 + c];
					if (x.equals("-")) {
						m[4 + c * 2] = -1;
						m[5 + c * 2] = -1;
					} else {
						String[] tb = x.split(":");
						m[4 + c * 2] = Integer.parseInt(tb[0]);
						m[5 + c * 2] = Integer.parseInt(tb[1]);
					}
				}
				FMOUTH[i] = m;
			}
			// Only the literal "1" enables blinking for that face.
			FBLINK[i] = part[3].equals("1");
		}
	}

	/**
	 * Per-expression x and y scale targets; update eases Rig.sqx and sqy toward them, and drawOld
	 * squashes the textured face by them.
	 */
	private static final double[][] SQ = {
		{1.0, 1.0}, {1.03, 0.94}, {0.97, 1.06}, {1.0, 0.98}, {1.02, 1.03}, {1.03, 0.92}, {0.98, 1.05}
	};
	/**
	 * Per-expression RGB multipliers used for the textured face when it is not in glass mapping.
	 */
	private static final float[][] TINT = {
		{1.0f, 1.0f, 1.0f}, {1.0f, 0.86f, 0.8f}, {0.92f, 0.96f, 1.0f}, {1.0f, 1.0f, 1.0f},
		{1.0f, 1.0f, 0.96f}, {1.0f, 0.94f, 0.94f}, {1.0f, 1.0f, 1.0f}
	};
	/**
	 * Per-expression (hot, white) amounts passed to glowColour to shift the glow colour.
	 */
	private static final double[][] GLOWMIX = {
		{0.0, 0.0}, {0.45, 0.3}, {0.4, 0.55}, {0.0, 0.0}, {0.0, 0.0}, {0.3, 0.95}, {0.0, 0.0}
	};
	/**
	 * For each eye shape: sample positions u in -1..1, the top profile and the bottom profile.
	 * eyePoly scales u by the eye half-width and the profiles by eye height times openness; TRI
	 * has a flat bottom at -1 and a peaked top.
	 */
	private static final double[][][] EYE_SHAPE = {
		{{-1.0, -0.5, 0.0, 0.5, 1.0}, {-1.0, 0.0, 1.0, 0.0, -1.0}, {-1.0, -1.0, -1.0, -1.0, -1.0}},
		{{-1.0, -0.82, -0.58, -0.3, 0.0, 0.3, 0.58, 0.82, 1.0},
			{0.0, 0.57, 0.81, 0.95, 1.0, 0.95, 0.81, 0.57, 0.0},
			{0.0, -0.57, -0.81, -0.95, -1.0, -0.95, -0.81, -0.57, 0.0}},
		{{-1.0, -0.9, 0.9, 1.0}, {0.0, 0.6, 0.6, 0.0}, {0.0, -0.6, -0.6, 0.0}},
		{{-1.0, 0.0, 1.0}, {0.0, 1.0, 0.0}, {0.0, -1.0, 0.0}}
	};
	/**
	 * Three-point diamond used for every shape when detail is 0 or below.
	 */
	private static final double[][][] EYE_SHAPE_LOW = {
		{{-1.0, 0.0, 1.0}, {0.0, 1.0, 0.0}, {0.0, -1.0, 0.0}}
	};

	/**
	 * Parses a comma-separated list of ints; a malformed entry throws during class initialisation.
	 */
	private static int[] ints(String t) {
		String[] p = t.split(",");
		int[] o = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			o[i] = Integer.parseInt(p[i]);
		}
		return o;
	}

	/**
	 * Null means resource presence has not been checked yet; after the first check the answer is
	 * kept for the life of the class.
	 */
	private static Boolean oldOk;

	/**
	 * Reports whether the packaged face textures exist by probing only the first face and glow
	 * pair; any RuntimeException during the lookup counts as absent, and the result is cached so
	 * the lookup runs once.
	 */
	static boolean oldFaces() {
		if (oldOk == null) {
			try {
				class_3300 rm = class_310.method_1551().method_1478();
				oldOk = rm.method_14486(FACE_TEX[0][0]).isPresent() && rm.method_14486(FACE_GLOW[0][0]).isPresent();
			} catch (RuntimeException e) {
				oldOk = false;
			}
		}
		return oldOk;
	}
	/**
	 * FPX is the size of one face-grid cell and FTOP the y of grid row 0, so fcx(0) = -0.29 = -W
	 * and fcx(20) = 0.29 = W, and fry(18) = 0.261 - 0.522 = -FTOP.
	 */
	static final double FPX = 0.028999999999999998;
	static final double FTOP = 0.261;

	static double fcx(double c) {
		return -W + c * FPX;
	}

	static double fry(double r) {
		return FTOP - r * FPX;
	}

	/**
	 * Clamps a channel to 0..255.
	 */
	private static int cl(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/**
	 * Computes one pixel of a procedural 16x16 tile, one case per T_ tile index; n is a
	 * deterministic jitter in -4..4, for example x = 1, y = 1 gives (7 + 13) % 9 - 4 = -2.
	 */
	static int[] skinPx(int tile, int x, int y) {
		int n = (x * 7 + y * 13) % 9 - 4;
		int r, g, b;
		switch (tile) {
			case 0 -> {
				// Tile 0 darkens every fourth column into a groove, brightens columns with x % 4
				// == 2, and darkens the top and bottom rows.
				int gr = (x % 4 == 0) ? 26 : 0;
				int hl = (x % 4 == 2) ? 10 : 0;
				int edge = (y == 0 || y == 15) ? 14 : 0;
				r = 158 + n + hl - gr - edge;
				g = 67 + n + (hl >> 1) - (gr >> 1) - (edge >> 1);
				b = 21 + n;
			}
			case 1 -> {
				// e is the distance to the nearest tile border; the centre block with x and y in
				// 6..9 is darkest, the outer two-pixel ring is dark, and every third ring inside
				// gets a middle shade.
				int e = Math.min(Math.min(x, 15 - x), Math.min(y, 15 - y));
				if (e >= 6 && e <= 9 && x >= 6 && x <= 9 && y >= 6 && y <= 9) {
					r = 70;
					g = 34;
					b = 14;
				} else if (e < 2) {
					r = 111;
					g = 54;
					b = 25;
				} else if (e % 3 == 0) {
					r = 154;
					g = 79;
					b = 34;
				} else {
					r = 189;
					g = 105;
					b = 44;
				}
			}
			case 2 -> {
				r = 232 + n * 2;
				g = 168 + n * 2;
				b = 70 + n;
			}
			case 3 -> {
				r = 52 + n;
				g = 24 + n;
				b = 10;
			}
			case 4 -> {
				// x * 5 % 7 runs 0..6, so each column shifts red and green by -3..3 to form
				// vertical stripes.
				r = 86 + (x * 5 % 7) - 3;
				g = 52 + (x * 5 % 7) - 3;
				b = 28;
			}
			case 5 -> {
				// Vein pixels are the centre column x = 8 plus every fifth row within four pixels
				// of it.
				boolean vein = x == 8 || (y % 5 == 0 && Math.abs(x - 8) < 5);
				r = 58 + (vein ? 18 : 0);
				g = 112 + ((x + y) % 5 * 2 - 4) + (vein ? 18 : 0);
				b = 36;
			}
			case 6 -> {
				r = 46 + n;
				g = 24 + n;
				b = 12;
			}
			case 7 -> {
				r = 74;
				g = 134 + (y % 3 - 1) * 4;
				b = 42;
			}
			case 8 -> {
				r = 255;
				g = 255;
				b = 255;
			}
			default -> {
				r = 26;
				g = 16;
				b = 12;
			}
		}
		// Channel values can leave 0..255 through jitter, so each is clamped before returning.
		return new int[] { cl(r), cl(g), cl(b) };
	}

	/**
	 * Set before the textures are built, so the build is attempted at most once even if it throws.
	 */
	private static boolean ready;

	/**
	 * Returns the radial glow texture id after making sure the generated textures are registered.
	 */
	public static class_2960 sprite() {
		ensureTextures();
		return GLOW;
	}

	/**
	 * Builds and registers two textures on first use. The skin is a 256x16 strip of sixteen 16x16
	 * tiles where tiles 10..15 are black; each pixel is packed opaque with p[0] in the low byte
	 * and p[2] in bits 16..23.
	 */
	static void ensureTextures() {
		if (ready) {
			return;
		}
		ready = true;
		class_1060 tm = class_310.method_1551().method_1531();

		class_1011 skin = new class_1011(256, 16, true);
		for (int tile = 0; tile < 16; tile++) {
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					int[] p = tile < 10 ? skinPx(tile, x, y) : new int[] { 0, 0, 0 };
					skin.method_4305(tile * 16 + x, y, 0xff000000 | (p[2] << 16) | (p[1] << 8) | p[0]);
				}
			}
		}
		tm.method_4616(SKIN, new class_1043(skin));

		// The glow is a 32x32 radial falloff written to all four channels. Pixel (15, 15) has r =
		// 0.707 / 15.5 = 0.046, so a = 0.954^2.1 * 1.15 = 1.04, clamped to 1 and stored as 255;
		// pixels with r >= 1 are fully transparent.
		class_1011 glow = new class_1011(32, 32, true);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				double r = Math.hypot(x - 15.5, y - 15.5) / 15.5;
				double a = r >= 1 ? 0 : Math.pow(1 - r, 2.1) * 1.15;
				int v = (int) (255 * class_3532.method_15350(a, 0, 1));
				glow.method_4305(x, y, (v << 24) | (v << 16) | (v << 8) | v);
			}
		}
		tm.method_4616(GLOW, new class_1043(glow));
	}

	/**
	 * A shape made of vertical spans: for each of n ascending x samples, top and bot give the
	 * upper and lower edge. cx, cy, a and hmax describe the centre, half-width and peak
	 * half-height, and the gate fields give the point the flying light aims at when passing
	 * through a mouth.
	 */
	public static final class Poly {
		public final double[] xs = new double[48];
		public final double[] top = new double[48];
		public final double[] bot = new double[48];
		public int n;
		public double cx, cy, a, hmax;
		public double gateX, gateY;
		public boolean noSmile, hasGate;

		/**
		 * Linearly interpolates arr at x between neighbouring samples, holding the end values
		 * outside the sampled range. The scan relies on xs being ascending; when two samples share
		 * an x the right-hand value is taken instead of dividing by zero.
		 */
		double interp(double[] arr, double x) {
			if (x <= xs[0])
				return arr[0];
			if (x >= xs[n - 1])
				return arr[n - 1];
			int i = 0;
			while (xs[i + 1] < x)
				i++;
			double d = xs[i + 1] - xs[i];
			return d < 1e-9 ? arr[i + 1] : arr[i] + (arr[i + 1] - arr[i]) * (x - xs[i]) / d;
		}

		/**
		 * True when (x, y) lies within the sampled x range and strictly between the interpolated
		 * bottom and top, widened by 0.004; an empty shape contains nothing.
		 */
		public boolean contains(double x, double y) {
			if (n == 0 || x < xs[0] || x > xs[n - 1])
				return false;
			return y > interp(bot, x) - 0.004 && y < interp(top, x) + 0.004;
		}
	}

	/**
	 * Samples one eye outline into p. side is -1 for the left eye and 1 for the right, and uin
	 * mirrors u so that uin = 1 is always the inner corner. If eye height times openness falls
	 * below 0.0035, n stays 0, which draw treats as a closed eye.
	 */
	static void eyePoly(Poly p, int side, double cx, double cy, double ew, double eh, int shape, int detail,
		double open, double slant, double happy) {
		p.n = 0;
		p.cx = cx;
		p.cy = cy;
		if (eh * open < 0.0035) {
			return;
		}
		double[][] S = detail <= 0 ? EYE_SHAPE_LOW[0] : EYE_SHAPE[shape];
		int n = S[0].length;
		// At detail 1 round eyes keep every second sample, so the 9 round samples become 5
		// (indices 0, 2, 4, 6, 8).
		int step = detail == 1 && shape == ROUND ? 2 : 1;
		int k = 0;
		for (int i = 0; i < n; i += step) {
			double u = S[0][i];
			double uin = side < 0 ? u : -u;
			double yt = cy + eh * open * S[1][i];
			double yb = cy + eh * open * S[2][i];
			// Slant lowers the top edge in proportion to (uin + 1) / 2, from nothing at the outer
			// corner to 0.9 * eh * slant at the inner corner; a positive slant also raises the
			// inner bottom edge.
			double shift = slant * eh * 0.9 * (uin + 1) / 2;
			yt -= shift;
			if (slant > 0) {
				yb += slant * 0.25 * eh * (uin + 1) / 2;
			}
			// Happy raises the bottom edge most at the centre (1 - u * u) and keeps the top at
			// least 0.3 * eh above it at the centre, so the eye curves into an arc.
			if (happy > 0) {
				yb += happy * eh * 1.25 * (1 - u * u);
				yt = Math.max(yt, yb + eh * 0.3 * (1 - u * u * 0.5));
			}
			// Forces top >= bottom so interp and front never see inverted spans.
			if (yt < yb) {
				yt = yb;
			}
			p.xs[k] = cx + u * ew;
			p.top[k] = yt;
			p.bot[k] = yb;
			k++;
		}
		p.n = k;
	}

	/**
	 * Builds the procedural mouth as M + 1 samples from -a to a with M = 2N. With tn = 6, detail 2
	 * gives 13 samples, detail 1 gives 7 and detail 0 gives 5 with no zigzag, so every result has
	 * at least five samples. hmax runs from 0.0125 * mh when closed to 0.115 * mh when fully open.
	 */
	static void mouthPoly(Poly p, Style sty, double mo, double sm, double mw, double te, double sk, double wb,
		double t, int detail) {
		double a = 0.225 * mw * sty.mw();
		double cy = -0.118;
		double o = class_3532.method_15350(mo, 0, 1);
		double hmax = (0.0125 + 0.1025 * o) * sty.mh();
		double s = sm + sty.sm();
		double tA = class_3532.method_15350(te * sty.te(), 0, 1);
		int N = Math.max(2, sty.tn());
		if (detail == 1) {
			N = Math.max(2, N / 2);
		}
		if (detail <= 0) {
			N = 2;
			tA = 0;
		}
		int M = 2 * N;
		p.n = M + 1;
		p.cx = 0;
		p.cy = cy;
		p.a = a;
		p.hmax = hmax;
		p.noSmile = false;
		p.hasGate = false;
		for (int i = 0; i <= M; i++) {
			double u = -1 + i * 2.0 / M;
			double x = a * u;
			double pw = sty.sq() ? 5 : 2;
			double q = sty.sq() ? 0.4 : 0.65;
			// The half-height follows (1 - |u|^pw)^q, a rounded profile for pw 2 and q 0.65 and a
			// flatter, boxier one for pw 5 and q 0.4. Flat-sided styles also hold the end samples
			// at half of hmax so the corners stay blunt.
			double ht = hmax * Math.pow(Math.max(0, 1 - Math.pow(Math.abs(u), pw)), q);
			if (sty.sq()) {
				ht = Math.max(ht, hmax * 0.5 * (Math.abs(u) > 0.99 ? 1 : 0));
			}
			// The centre line bends with the smile (s * 0.07 * (u * u - 0.4), so positive s lifts
			// the ends above the middle), tilts with skew and wobbles with a 38 rad/s sine that
			// travels across u.
			double yc = cy + s * 0.07 * (u * u - 0.4) + sk * 0.045 * u + wb * 0.011 * Math.sin(t * 38 + u * 9);
			// The zigzag depth A is capped by 0.052 * tA, by 85% of the full opening times tA, and
			// by the opening minus 0.012. Even samples lose A from the top and odd samples gain A
			// on the bottom, so the two edges form interleaved points.
			double A = Math.max(0, Math.min(tA * 0.052, Math.min(tA * 2 * ht * 0.85, 2 * ht - 0.012)));
			double yt = yc + ht - (i % 2 == 0 ? A : 0);
			double yb = yc - ht + (i % 2 == 1 ? A : 0);
			// Keeps at least a 0.004 gap around the midpoint so the mouth never inverts.
			if (yt < yb + 0.004) {
				double m = (yt + yb) / 2;
				yt = m + 0.002;
				yb = m - 0.002;
			}
			p.xs[i] = x;
			p.top[i] = yt;
			p.bot[i] = yb;
		}
	}

	/**
	 * Picks the interior sample nearest xWant on the lower edge, adding 0.05 to samples that are
	 * not local minima so a dip is preferred. With fewer than three samples the loop does not run
	 * and sample 1 is returned.
	 */
	static void lipPoint(Poly m, double xWant, double[] out) {
		int best = 1;
		double bd = 1e9;
		for (int i = 1; i < m.n - 1; i++) {
			boolean valley = m.bot[i] <= m.bot[i - 1] + 1e-6 && m.bot[i] <= m.bot[i + 1] + 1e-6;
			double d = Math.abs(m.xs[i] - xWant) + (valley ? 0 : 0.05);
			if (d < bd) {
				bd = d;
				best = i;
			}
		}
		out[0] = m.xs[best];
		out[1] = m.bot[best];
	}
	/**
	 * Scratch output for lipPoint, shared by every Rig.
	 */
	private static final double[] LIP = new double[2];

	/**
	 * Mutable animation state for one head. Fields named in* are inputs the caller writes before
	 * update, aim and events; the rest are eased values, timers, light motion and diagnostics read
	 * back by draw, numbers and describe.
	 */
	public static final class Rig {
		/**
		 * Starts as a copy of the GRIN row, so the first frames ease from a grin.
		 */
		final double[] cur = EXPR[GRIN].clone();
		double eb = 1;
		double blinkAt;
		/**
		 * -1 means no blink is running; blinkAt is the time the next blink starts.
		 */
		double blink = -1;
		double lookX, lookY;
		double gazeTX, gazeTY, nextSac;
		double flick = 1;
		/**
		 * NaN until the first update that has a positive dt.
		 */
		double t = Double.NaN;
		public int expr;
		final Random rnd;
		final int seed;
		/**
		 * Timestamps of events already acted on by events(); starting at -99 lets any later event
		 * time count as new.
		 */
		double seenRoar = -99, seenWince = -99, seenKill = -99, seenAtk = -99, seenYawn = -99;
		double gazeScan = -99;
		int gazeId = -1;
		/**
		 * Event timestamps written by the caller; -99 keeps every time window such as t - inHit <
		 * 0.3 closed until a real event arrives.
		 */
		public double inAtk = -99, inHit = -99, inKill = -99, inAbility = -99, inYawn = -99;
		public double inGazeX, inGazeY;
		public boolean inCombat;
		public boolean inHasGaze;
		/**
		 * Detail level: 0 or below is the cheapest, 1 halves particle counts and samples, 2 or
		 * more enables brows, pupils, vines and extra glows in full.
		 */
		public int inDetail = 2;
		public int inSet, inOwner;
		/**
		 * When 0 or more, pixie() uses this state instead of the priority chain.
		 */
		public int forced = -1;
		/**
		 * Light position in head-local units, with z pointing out of the front face; it starts
		 * inside the head at z = 0.10.
		 */
		public final double[] pos = { 0, -0.11, 0.10 };
		public final double[] vel = new double[3];
		public int state = HOME;
		public int side = 1;
		public int eye;
		/**
		 * t0 is when the current light state began and until is when it should end.
		 */
		double t0 = 0, until = 1.4, phase;
		double eyeAt;
		/**
		 * gig and gigLen define the giggle window; the other values are countdowns and levels
		 * driven by pixie(), and need is the mouth opening pixie() asks update to hold on the next
		 * frame.
		 */
		double gig = -99, gigLen = 1.0, nextGig = 3.0, flash, wing, trailIn, sparkIn, need;
		double sitX = 0.07;
		public boolean giggling;
		/**
		 * The five most recent light positions, newest first; trailN counts how many slots are
		 * filled, up to 5.
		 */
		public final double[][] trail = new double[5][3];
		public int trailN;
		public final Poly eyeL = new Poly(), eyeR = new Poly(), mouth = new Poly();
		double eyeW, eyeH;
		/**
		 * The head's world origin and its three axis vectors, written by setFrame and read by
		 * world, local, aim and camDist.
		 */
		public double ox, oy, oz, xx, xy, xz, yx, yy, yz, zx, zy, zz;
		public int mode;
		public int prevExpr;
		public int mapping;
		double exprAt = -99;
		double sqx = 1, sqy = 1;
		boolean hInit;
		/**
		 * Per-column mouth spans smoothed over time for the textured faces; hInit stays false
		 * until faceMouth first seeds them.
		 */
		final double[] hTop = new double[20], hBot = new double[20], hOpen = new double[20];
		public final double[] eyeCx = new double[2], eyeCy = new double[2];
		public final boolean[] eyeOk = new boolean[2];
		/**
		 * Counts and settings from the last draw, kept for diagnostics.
		 */
		public int quadsA, quadsB, shellMode, stanceRgb, stationaryLights, pixieLights;
		public long updates;
		public double lastMo, lastGl, camDist;
		public float shellAlpha = 1f;

		/**
		 * Seeds the Random from id, so two rigs with the same id produce the same random sequence;
		 * the first blink comes after 1.5..3.5 s and the first giggle after 2..5 s.
		 */
		public Rig(int id) {
			this.seed = id;
			this.rnd = new Random(id * 104729L + 7);
			this.blinkAt = 1.5 + rnd.nextDouble() * 2.0;
			this.nextGig = 2.0 + rnd.nextDouble() * 3.0;
		}

		/**
		 * floorMod keeps negative inSet values inside 0..4.
		 */
		public Style style() {
			return STYLES[Math.floorMod(inSet, STYLES.length)];
		}

		public double[] cur() {
			return cur;
		}

		public double blinkOpen() {
			return eb;
		}

		public double lookX() {
			return lookX;
		}

		public double lookY() {
			return lookY;
		}

		public double flicker() {
			return flick;
		}

		/**
		 * MO may ease down to -0.2, so the reported opening is clamped to 0..1.
		 */
		public double mouthOpen() {
			return class_3532.method_15350(cur[MO], 0, 1);
		}

		public double eyeOpen() {
			return cur[EO] * eb;
		}

		public double pupil() {
			return cur[PU];
		}
	}

	/**
	 * Copies the three components of o, x, y and z into flat fields, in the order world() reads
	 * them.
	 */
	public static void setFrame(Rig r, class_243 o, class_243 x, class_243 y, class_243 z) {
		r.ox = o.field_1352;
		r.oy = o.field_1351;
		r.oz = o.field_1350;
		r.xx = x.field_1352;
		r.xy = x.field_1351;
		r.xz = x.field_1350;
		r.yx = y.field_1352;
		r.yy = y.field_1351;
		r.yz = y.field_1350;
		r.zx = z.field_1352;
		r.zy = z.field_1351;
		r.zz = z.field_1350;
	}

	/**
	 * Maps a head-local point to world space as origin plus the axis-weighted sum scaled by MS;
	 * for example (1, 0, 0) lands at the origin plus 0.9375 times the x axis.
	 */
	public static void world(Rig r, double fx, double fy, double fz, double[] out) {
		double s = MS;
		out[0] = r.ox + (r.xx * fx + r.yx * fy + r.zx * fz) * s;
		out[1] = r.oy + (r.xy * fx + r.yy * fy + r.zy * fz) * s;
		out[2] = r.oz + (r.xz * fx + r.yz * fy + r.zz * fz) * s;
	}

	/**
	 * Projects a world-space direction onto the rig axes, which undoes the rotation in world()
	 * when the axes are orthonormal; MS is not applied because only a direction is wanted.
	 */
	static void local(Rig r, double dx, double dy, double dz, double[] out) {
		out[0] = dx * r.xx + dy * r.xy + dz * r.xz;
		out[1] = dx * r.yx + dy * r.yy + dz * r.yz;
		out[2] = dx * r.zx + dy * r.zy + dz * r.zz;
	}

	/**
	 * Advances one rig by dt seconds at clock t. dt is capped at 0.05 and a non-positive dt
	 * returns with nothing changed. A change of expression records prevExpr and exprAt, which
	 * drawOld uses for its 0.14 s cross-fade.
	 */
	public static void update(Rig r, double dt, double t, int expr) {
		dt = Math.min(dt, 0.05);
		if (dt <= 0) {
			return;
		}
		r.updates++;
		r.t = t;
		if (expr != r.expr) {
			r.prevExpr = r.expr;
			r.exprAt = t;
		}
		r.expr = expr;
		int detail = r.inDetail;
		Style sty = r.style();
		// Mode is chosen again every frame: 0 without the packaged textures, otherwise 2 when
		// CARVE_MOUTH is set and 1 when it is not.
		r.mode = oldFaces() ? (CARVE_MOUTH ? 2 : 1) : 0;
		double[] E = EXPR[expr];
		double[] c = r.cur;
		// Each k is 1 - exp(-dt / tau), a frame-rate independent easing step; with dt = 0.05 and
		// tau = 0.06, kf = 1 - exp(-0.833) = 0.565 of the remaining gap is closed.
		double kf = 1 - Math.exp(-dt / 0.06);
		double kb = 1 - Math.exp(-dt / 0.10);
		double km = 1 - Math.exp(-dt / 0.09);
		double kg = 1 - Math.exp(-dt / 0.15);
		// EO through PU covers columns 0..4 and SM through WB columns 9..13; MO (column 8) is
		// skipped here and eased below.
		for (int i = EO; i <= PU; i++) {
			c[i] += (E[i] - c[i]) * kf;
		}
		for (int i = BY; i <= BAR; i++) {
			c[i] += (E[i] - c[i]) * kb;
		}
		for (int i = SM; i <= WB; i++) {
			c[i] += (E[i] - c[i]) * km;
		}
		c[GL] += (E[GL] - c[GL]) * kg;
		double[] sq = SQ[expr];
		r.sqx += (sq[0] - r.sqx) * kb;
		r.sqy += (sq[1] - r.sqy) * kb;
		double mo = E[MO];
		// Laughing swings the mouth target between 0.40 and 0.84 at 4.6 Hz.
		if (expr == LAUGH) {
			mo = 0.62 + 0.22 * Math.sin(t * Math.PI * 2 * 4.6);
		}
		// The giggle envelope is a half sine over 55% of gigLen and adds an 11 Hz chatter of up to
		// 0.12 to the mouth target.
		double gl = r.gigLen * 0.55;
		double ga = t - r.gig;
		double gEnv = (ga >= 0 && ga < gl) ? Math.sin(Math.PI * ga / gl) : 0;
		mo += 0.12 * gEnv * Math.sin(t * Math.PI * 2 * 11);
		// A yawn lasts 2.3 s and holds the mouth at least at a half sine that peaks fully open at
		// 1.15 s.
		double ya = (t - r.inYawn) / 2.3;
		if (ya >= 0 && ya < 1) {
			mo = Math.max(mo, Math.sin(Math.PI * ya));
		}
		// An ability opens the mouth from 0 to 1 over 0.12 s, then lets it close linearly to 0.5
		// at 0.9 s.
		double ra = t - r.inAbility;
		if (ra >= 0 && ra < 0.9) {
			mo = Math.max(mo, ra < 0.12 ? ra / 0.12 : 1 - (ra - 0.12) / 0.78 * 0.5);
		}
		// need comes from the previous pixie() call and keeps the mouth open wide enough for the
		// light to pass.
		mo = Math.max(mo, r.need);
		// Laughing uses a 0.03 s time constant instead of 0.07 so the fast oscillation is not
		// smoothed away.
		c[MO] += (class_3532.method_15350(mo, -0.2, 1) - c[MO]) * (1 - Math.exp(-dt / (expr == LAUGH ? 0.03 : 0.07)));
		double bl = 1;
		// A blink closes and reopens the eyes along 1 - sin(pi * ph) over 0.17 s. Afterwards there
		// is a 15% chance of a second blink after 0.22 s; otherwise the next comes in 1.8..5.2 s.
		if (r.blink < 0 && t >= r.blinkAt) {
			r.blink = 0;
		}
		if (r.blink >= 0) {
			r.blink += dt;
			double ph = r.blink / 0.17;
			bl = ph < 1 ? 1 - Math.sin(Math.PI * ph) : 1;
			if (ph >= 1) {
				r.blink = -1;
				r.blinkAt = t + (r.rnd.nextDouble() < 0.15 ? 0.22 : 1.8 + r.rnd.nextDouble() * 3.4);
			}
		}
		// HURT keeps the eyes fully open by ignoring the blink factor.
		r.eb = expr == HURT ? 1 : bl;
		// Picks a new idle gaze target at each saccade time; SCARED looks again every 0.35..0.75 s
		// with full amplitude, other expressions every 1.2..3.6 s at 0.7 amplitude, and vertical
		// range is 70% of horizontal.
		if (t >= r.nextSac) {
			r.nextSac = t + (expr == SCARED ? 0.35 + r.rnd.nextDouble() * 0.4 : 1.2 + r.rnd.nextDouble() * 2.4);
			double amp = expr == SCARED ? 1.0 : 0.7;
			r.gazeTX = (r.rnd.nextDouble() * 2 - 1) * amp;
			r.gazeTY = (r.rnd.nextDouble() * 2 - 1) * amp * 0.7;
		}
		// A gaze supplied by aim() replaces the random idle target.
		double gx = r.inHasGaze ? r.inGazeX : r.gazeTX;
		double gy = r.inHasGaze ? r.inGazeY : r.gazeTY;
		double kl = 1 - Math.exp(-dt / 0.07);
		r.lookX += (class_3532.method_15350(gx, -1, 1) - r.lookX) * kl;
		r.lookY += (class_3532.method_15350(gy, -1, 1) - r.lookY) * kl;
		// Flicker is 0.86 plus three unrelated sines, ranging about 0.715..1.005, offset by seed
		// so heads do not pulse together; for 0.3 s after a hit it is forced to 1.25.
		r.flick = 0.86 + 0.06 * Math.sin(t * 11.3 + r.seed) + 0.05 * Math.sin(t * 6.7 + 1.3 + r.seed)
			+ 0.035 * Math.sin(t * 23.1 + r.seed * 2.1);
		if (t - r.inHit < 0.3) {
			r.flick = 1.25;
		}
		r.lastMo = c[MO];
		r.lastGl = r.flick * c[GL];
		// Mode 0 rebuilds the procedural mouth polygon; the textured modes rebuild the mouth from
		// the face grid and record eye centres instead. pixie() runs last because it reads the
		// mouth just built.
		if (r.mode == 0) {
			mouthPoly(r.mouth, sty, c[MO], c[SM], c[MW], c[TE], c[SK], c[WB], t, detail);
		} else {
			faceMouth(r, expr, dt, c[MO]);
			faceEyes(r, expr);
		}
		pixie(r, dt, t, expr, detail);
	}
	/**
	 * Switches the light to a new state, with a new random orbit phase and side. A positive dwell
	 * sets the duration; otherwise it is drawn per state, and entering ROAR releases a particle
	 * burst at the current position.
	 */
	private static void pixTo(Rig r, int state, double dwell, double t) {
		r.state = state;
		r.t0 = t;
		r.phase = r.rnd.nextDouble() * Math.PI * 2;
		r.side = r.rnd.nextBoolean() ? -1 : 1;
		r.eyeAt = t;
		r.until = t + (dwell > 0 ? dwell : switch (state) {
			case HOME -> 1.2 + r.rnd.nextDouble() * 1.4;
			case PEEK -> 1.1 + r.rnd.nextDouble() * 0.8;
			case SIT -> 2.2 + r.rnd.nextDouble() * 2.0;
			case OUT -> 2.2 + r.rnd.nextDouble() * 1.4;
			case EYES, HIDE -> 9.0;
			case ROAR -> 0.9;
			case YAWN_S -> 2.1;
			default -> 2.0;
		});
		if (state == ROAR) {
			burst(r, 12, 1.0, r.pos[0], r.pos[1], r.pos[2], t);
		}
	}

	/**
	 * Draws the next idle state from the set's cumulative weights in the order PEEK, SIT, OUT,
	 * HOME; if rounding leaves x above the last cumulative sum, pick stays 0, which is HOME. After
	 * SIT or OUT the light returns HOME with 70% chance and PEEKs otherwise.
	 */
	private static void pixNext(Rig r, double t) {
		double[] w = WEIGHTS[Math.floorMod(r.inSet, WEIGHTS.length)];
		double x = r.rnd.nextDouble();
		double acc = 0;
		int pick = 0;
		int[] order = { PEEK, SIT, OUT, HOME };
		for (int i = 0; i < 4; i++) {
			acc += w[i];
			if (x <= acc) {
				pick = order[i];
				break;
			}
		}
		if (r.state == SIT || r.state == OUT) {
			pick = r.rnd.nextDouble() < 0.7 ? HOME : PEEK;
		}
		pixTo(r, pick, 0, t);
	}

	/**
	 * Releases n particles at a head-local point. Detail 0 releases none and detail 1 halves n
	 * with a minimum of one; the point is converted to world space through the shared WP buffer
	 * before handing it to HollowHarvestHeadPixie.burst with the owner id.
	 */
	static void burst(Rig r, int n, double speed, double fx, double fy, double fz, double t) {
		if (r.inDetail <= 0) {
			return;
		}
		if (r.inDetail == 1) {
			n = Math.max(1, n / 2);
		}
		world(r, fx, fy, fz, WP);
		HollowHarvestHeadPixie.burst(r.inOwner, WP[0], WP[1], WP[2], n, speed, r.rnd, t);
	}
	private static final double[] WP = new double[3];

	/**
	 * Runs the light for one frame: chooses a state, computes its target, routes it through the
	 * mouth when it must change sides of the front wall, integrates a damped spring toward the
	 * target, then updates sparks, giggles and the trail.
	 */
	private static void pixie(Rig r, double dt, double t, int expr, int detail) {
		Poly m = r.mouth;
		double[] p = r.pos;
		double[] v = r.vel;
		double[] cur = r.cur;
		boolean painted = r.mode == 1;
		// The gate is the aim point for passing through the mouth: the tallest open column for
		// textured faces, or the mouth centre shifted by the smile term at u = 0 (s * 0.07 * -0.4)
		// for the procedural mouth.
		double gx = m.hasGate ? m.gateX : m.cx;
		double gy = m.hasGate ? m.gateY : m.cy + (m.noSmile ? 0 : cur[SM] * 0.07 * -0.4);
		double gw = m.a * 0.4;
		boolean hurtHold = expr == HURT || expr == SCARED || t - r.inHit < 1.3;
		boolean roarHold = t - r.inAbility < 0.9;
		boolean yawnHold = t - r.inYawn < 2.3;
		boolean angry = expr == ANGRY || r.inCombat;
		boolean happy = expr == LAUGH || (t - r.inKill < 2.2);
		// State priority, highest first: forced, hurt or scared, roar, yawn, angry or in combat,
		// happy; -1 means no state is demanded.
		int want = r.forced >= 0 ? r.forced
			: hurtHold ? HIDE
			: roarHold ? ROAR
			: yawnHold ? YAWN_S
			: angry ? EYES
			: happy ? OUT
			: -1;
		if (want >= 0) {
			if (r.state != want) {
				pixTo(r, want, 0, t);
				if (want == OUT && happy) {
					giggle(r, 0.8, t);
				}
			} else if (want == OUT && t > r.until) {
				pixTo(r, OUT, 0, t);
			}
		} else if (r.state == HIDE || r.state == ROAR || r.state == EYES || r.state == YAWN_S) {
			pixTo(r, r.state == ROAR ? OUT : HOME, r.state == ROAR ? 1.4 : 1.2, t);
		} else if (t > r.until) {
			pixNext(r, t);
		}

		int st = r.state;
		double lt = t - r.t0;
		boolean outside = false;
		// Finds the lip point on the chosen side before the switch, since PEEK and SIT place the
		// light on it.
		lipPoint(m, r.sitX * r.side, LIP);
		double tx, ty, tz;
		switch (st) {
			case PEEK -> {
				// PEEK rises 0.022 above the lip along a half sine over the state's duration,
				// which is floored at 0.3 s to avoid dividing by a tiny span.
				double u = class_3532.method_15350(lt / Math.max(0.3, r.until - r.t0), 0, 1);
				double up = Math.sin(Math.PI * u);
				tx = LIP[0];
				ty = LIP[1] + 0.012 + 0.022 * up;
				tz = painted ? 0.26 : 0.276;
			}
			case SIT -> {
				outside = !painted;
				tx = LIP[0] + 0.006 * Math.sin(t * 3.1);
				ty = LIP[1] + 0.034 + 0.003 * Math.sin(t * 5.2);
				tz = painted ? 0.276 : 0.306;
			}
			case OUT -> {
				outside = true;
				double ph = lt * 1.9 + r.phase;
				// OUT follows a one-to-two Lissajous path in x and y in front of the face, with z
				// swinging between 0.46 and 0.66.
				tx = 0.27 * Math.sin(ph);
				ty = -0.01 + 0.17 * Math.sin(2 * ph + 0.6) + 0.04;
				tz = 0.56 + 0.10 * Math.cos(ph);
			}
			case EYES -> {
				outside = true;
				// EYES switches to the other eye every 0.65 s and hovers there, using the grid eye
				// centre from faceEyes in textured modes when that eye exists.
				if (t - r.eyeAt > 0.65) {
					r.eye = 1 - r.eye;
					r.eyeAt = t;
				}
				double ex = (r.eye == 1 ? 1 : -1) * EYE_X;
				if (r.mode != 0 && r.eyeOk[r.eye]) {
					tx = r.eyeCx[r.eye] + 0.008 * Math.sin(t * 7);
					ty = r.eyeCy[r.eye] + 0.008 * Math.cos(t * 8);
				} else {
					tx = ex + 0.01 * Math.sin(t * 7);
					ty = EYE_Y + 0.01 * Math.cos(t * 8);
				}
				tz = painted ? 0.26 : 0.324;
			}
			case HIDE -> {
				tx = 0.012 * Math.sin(t * 31) * (1 + cur[WB]);
				ty = gy - 0.03 + 0.006 * Math.sin(t * 27);
				tz = 0.09;
			}
			case ROAR -> {
				outside = true;
				// ROAR first pops to just outside the mouth for 0.14 s, then flies further out to
				// z = 0.75.
				if (lt < 0.14) {
					tx = gx;
					ty = gy;
					tz = 0.41;
				} else {
					tx = gx + 0.03 * Math.sin(t * 9);
					ty = gy + 0.05;
					tz = 0.75;
				}
			}
			case YAWN_S -> {
				outside = true;
				double u = class_3532.method_15350(lt / 2.0, 0, 1);
				tx = 0;
				ty = gy + 0.04 + 0.10 * Math.sin(Math.PI * Math.min(1, u * 1.2));
				tz = 0.36 + 0.05 * Math.sin(Math.PI * u);
			}
			default -> {
				tx = 0.055 * Math.sin(t * 0.8 + r.seed) + 0.03 * Math.sin(t * 1.9);
				ty = gy + 0.004 + 0.012 * Math.sin(t * 1.7);
				tz = 0.17 + 0.03 * Math.sin(t * 0.6);
			}
		}
		// nearGate uses a 0.02 square for textured mouths and, for the procedural mouth, a box at
		// least 0.05 wide (half of 0.4 * a otherwise) and 0.045 tall.
		boolean nearGate = m.noSmile ? (Math.abs(p[0] - gx) < 0.02 && Math.abs(p[1] - gy) < 0.02)
			: (Math.abs(p[0] - gx) < Math.max(0.05, gw * 0.5) && Math.abs(p[1] - gy) < 0.045);
		// The front wall spans z from W - TW = 0.245 to 0.29; beyond 0.294 counts as outside and
		// below 0.270 as inside.
		boolean isOut = p[2] > 0.294;
		boolean isIn = p[2] < 0.270;
		double need = 0;
		// Painted faces have no holes, so the light moves freely. Otherwise a light on the wrong
		// side aims at the gate and asks for a 0.7 mouth opening; it only pushes through (to 0.380
		// going out, 0.200 going in) once it is near the gate, not too far back, and the mouth is
		// at least half open, otherwise it waits at 0.220 or 0.380.
		if (painted) {
			need = 0;
		} else if (outside && !isOut) {
			need = 0.7;
			tx = gx;
			ty = gy;
			tz = nearGate && !(p[2] < 0.20) && !(cur[MO] < 0.5) ? 0.380 : 0.220;
		} else if (!outside && !isIn) {
			need = 0.7;
			tx = gx;
			ty = gy;
			tz = nearGate && !(p[2] > 0.39) && !(cur[MO] < 0.5) ? 0.200 : 0.380;
		} else if (st == PEEK) {
			need = 0.34;
		} else if (st == SIT) {
			need = 0.50;
		}
		r.need = need;
		// K is the spring stiffness and C is 82% of critical damping 2 * sqrt(K); with K = 110, C
		// = 2 * 10.49 * 0.82 = 17.2.
		double K = st == ROAR && lt < 0.4 ? 260 : (st == EYES ? 150 : 110);
		double C = 2 * Math.sqrt(K) * 0.82;
		// Integrates at about 120 Hz, velocity first and then position; dt = 0.05 gives ceil(6) =
		// 6 substeps of 0.0083 s, and speed is capped at 2.4, or 4.0 during ROAR.
		int sub = Math.max(1, (int) Math.ceil(dt * 120));
		double h = dt / sub;
		double cap = st == ROAR ? 4.0 : 2.4;
		for (int i = 0; i < sub; i++) {
			v[0] += (K * (tx - p[0]) - C * v[0]) * h;
			v[1] += (K * (ty - p[1]) - C * v[1]) * h;
			v[2] += (K * (tz - p[2]) - C * v[2]) * h;
			double sp = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			if (sp > cap) {
				double k = cap / sp;
				v[0] *= k;
				v[1] *= k;
				v[2] *= k;
			}
			p[0] += v[0] * h;
			p[1] += v[1] * h;
			p[2] += v[2] * h;
		}
		// Keeps the light inside a fixed box around the head.
		p[0] = class_3532.method_15350(p[0], -0.5, 0.5);
		p[1] = class_3532.method_15350(p[1], -0.42, 0.46);
		p[2] = class_3532.method_15350(p[2], -0.22, 0.62);
		// A light left inside the wall slab outside the mouth hole is pushed out of it to the
		// nearer side: above the midpoint 0.2675 it goes to 0.295, otherwise to 0.240.
		if (!painted && p[2] > 0.241 && p[2] < 0.294
			&& !(m.noSmile ? false : nearGate)
			&& !m.contains(p[0], p[1])) {
			p[2] = p[2] > 0.2675 ? 0.295 : 0.240;
		}
		// The startle flash fades from 1 to 0 in about 0.45 s.
		r.flash = Math.max(0, r.flash - dt * 2.2);
		double gl = r.gigLen * 0.55;
		double ga = t - r.gig;
		r.giggling = ga >= 0 && ga < gl;
		// While giggling, one or two sparks are released every 0.045 s.
		if (r.giggling) {
			r.sparkIn -= dt;
			if (r.sparkIn <= 0) {
				r.sparkIn = 0.045;
				burst(r, 1 + (r.rnd.nextBoolean() ? 1 : 0), 0.5, p[0], p[1], p[2], t);
			}
		}
		// A new giggle is scheduled only between giggles: every 1.1..2.1 s while happy, otherwise
		// every 4..9 s, and it only starts in the idle states.
		if (!r.giggling && t > r.nextGig) {
			r.nextGig = t + (happy ? 1.1 + r.rnd.nextDouble() : 4 + r.rnd.nextDouble() * 5);
			if (st == HOME || st == PEEK || st == SIT || st == OUT) {
				giggle(r, 1.0, t);
			}
		}
		double spd = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// A fast-moving light sheds a spark with chance dt * 14 per frame, about 0.7 at dt = 0.05.
		if (spd > 0.5 && r.rnd.nextDouble() < dt * 14) {
			burst(r, 1, 0.25, p[0], p[1], p[2], t);
		}
		// Every 0.03 s the trail shifts one slot older and stores the current position in slot 0.
		r.trailIn -= dt;
		if (r.trailIn <= 0) {
			r.trailIn = 0.03;
			for (int i = 4; i > 0; i--) {
				r.trail[i][0] = r.trail[i - 1][0];
				r.trail[i][1] = r.trail[i - 1][1];
				r.trail[i][2] = r.trail[i - 1][2];
			}
			r.trail[0][0] = p[0];
			r.trail[0][1] = p[1];
			r.trail[0][2] = p[2];
			if (r.trailN < 5) {
				r.trailN++;
			}
		}
		// Wing phase advances at 60 rad/s while giggling and 34 rad/s otherwise.
		r.wing += dt * (r.giggling ? 60 : 34);
	}

	/**
	 * Starts a giggle at t lasting len; pixie() uses 55% of len as the active window.
	 */
	public static void giggle(Rig r, double len, double t) {
		r.gig = t;
		r.gigLen = len;
	}

	/**
	 * Sets the flash to full and releases eight particles at the light.
	 */
	public static void startle(Rig r, double t) {
		r.flash = 1;
		burst(r, 8, 0.6, r.pos[0], r.pos[1], r.pos[2], t);
	}

	/**
	 * Edge-detects the caller's event timestamps: each fires once, only after its time has been
	 * reached and only if it is more than 0.001 newer than the last one handled. A roar releases
	 * 14 particles, a hit startles and a kill giggles for 1.6 s.
	 */
	public static void events(Rig r, double t) {
		if (r.inAbility <= t + 1e-6 && r.inAbility > r.seenRoar + 0.001) {
			r.seenRoar = r.inAbility;
			burst(r, 14, 0.9, r.pos[0], r.pos[1], r.pos[2], t);
		}
		if (r.inHit <= t + 1e-6 && r.inHit > r.seenWince + 0.001) {
			r.seenWince = r.inHit;
			startle(r, t);
		}
		if (r.inKill <= t + 1e-6 && r.inKill > r.seenKill + 0.001) {
			r.seenKill = r.inKill;
			giggle(r, 1.6, t);
		}
	}

	/**
	 * Sets inGazeX and inGazeY from a target, or leaves inHasGaze false. The target is the attack
	 * target, then the owner when lookAtOwner is set, then the lowest-scoring entity from a
	 * periodic scan around the owner; gazes beyond 14 or within 0.2 of the head are dropped.
	 */
	public static void aim(Rig r, class_1657 owner, class_1297 attackTarget, boolean lookAtOwner, double clock, int detail) {
		r.inHasGaze = false;
		if (detail <= 0) {
			return;
		}
		class_1297 target = attackTarget;
		if (target == null && lookAtOwner) {
			target = owner;
		}
		if (target == null) {
			class_1937 world = owner.method_37908();
			// Rescans every 0.5 s at detail 2 and every 1.0 s at detail 1. Scores are
			// method_5858(owner), scaled by 0.4 for class_1569 instances so those win at longer
			// range, and the winner's id is cached for the frames between scans.
			if (clock >= r.gazeScan) {
				r.gazeScan = clock + (detail >= 2 ? 0.5 : 1.0);
				r.gazeId = -1;
				double best = 1e9;
				for (class_1309 e : world.method_8390(
					class_1309.class, owner.method_5829().method_1014(10),
					x -> x != owner && x.method_5805() && !x.method_5767() && !x.method_7325())) {
					double d = e.method_5858(owner) * (e instanceof class_1569 ? 0.4 : 1.0);
					if (d < best) {
						best = d;
						r.gazeId = e.method_5628();
					}
				}
			}
			if (r.gazeId >= 0) {
				target = owner.method_37908().method_8469(r.gazeId);
			}
		}
		if (target == null || !target.method_5805()) {
			return;
		}
		double dx = target.method_23317() - r.ox;
		double dy = target.method_23320() - r.oy;
		double dz = target.method_23321() - r.oz;
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 0.2 || len > 14) {
			return;
		}
		// Converts the unit direction into rig axes. A target behind the head (local z < 0) snaps
		// the gaze to the side of its x sign, 1.4 before clamping; otherwise x and y are scaled by
		// 1.8 and clamped to -1..1.
		local(r, dx / len, dy / len, dz / len, LOC);
		double side = LOC[2] < 0 ? Math.signum(LOC[0] == 0 ? 1 : LOC[0]) * 1.4 : LOC[0] * 1.8;
		r.inHasGaze = true;
		r.inGazeX = class_3532.method_15350(side, -1, 1);
		r.inGazeY = class_3532.method_15350(LOC[1] * 1.8, -1, 1);
	}
	private static final double[] LOC = new double[3];

	/**
	 * Tile indices into the SKIN strip, matching the cases in skinPx.
	 */
	public static final int T_SIDE = 0, T_TOP = 1, T_FLESH = 2, T_INNER = 3;
	public static final int T_STEM = 4, T_LEAF = 5, T_DARK = 6, T_VINE = 7, T_WHITE = 8, T_THREAD = 9;

	/**
	 * Ids under which ensureTextures registers the generated skin strip and glow sprite.
	 */
	public static final class_2960 SKIN = new class_2960("grimwake_reborn", "textures/hollow_harvest/head_skin_generated.png");
	public static final class_2960 GLOW = new class_2960("grimwake_reborn", "textures/hollow_harvest/head_glow_generated.png");

	/**
	 * Per-pass vertex state: the consumer, the pose, light, alpha, full-bright alpha boost,
	 * whether to emit back faces and whether to bake directional shading. One instance, SINK, is
	 * reused by every draw.
	 */
	private static final class VertexSink {
		class_4588 c;
		class_4587.class_4665 e;
		int light, alpha, boost, wallBoost;
		boolean both, bake;
		float gain = 1f;
		int quads;

		/**
		 * Emits one vertex. When baking and not full-bright, colour is scaled by gain times a
		 * normal-weighted factor: 0.64 for x-facing, 0.82 for z-facing, 1 for up and 0.5 for down,
		 * so a (0, 0, 1) normal with gain 1.25 gives 1.025.
		 */
		void v(double fx, double fy, double fz, float nx, float ny, float nz, float u, float v, float r, float g, float b) {
			float k = 1f;
			if (bake && light != 0xF000F0) {
				float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
				float sum = ax + ay + az;
				k = gain * (sum < 1e-4f ? 1f : (ax * 0.64f + az * 0.82f + (ny > 0 ? ay : ay * 0.5f)) / sum);
			}
			// y and z of both position and normal are negated on the way out; the alpha boost
			// applies only to vertices at light 0xF000F0.
			c.method_22918(e.method_23761(), (float) fx, (float) -fy, (float) -fz)
				.method_1336(ch(r * k), ch(g * k), ch(b * k), light == 0xF000F0 ? Math.min(255, alpha + boost) : alpha)
				.method_22913(u, v)
				.method_22922(class_4608.field_21444)
				.method_22916(light)
				.method_23763(e.method_23762(), nx, -ny, -nz)
				.method_1344();
		}
	}

	/**
	 * Converts 0..1 to a rounded 0..255 channel, for example 0.5 gives 128.
	 */
	private static int ch(float v) {
		int i = (int) (v * 255 + 0.5f);
		return i < 0 ? 0 : (i > 255 ? 255 : i);
	}

	/**
	 * Emits four vertices textured with one tile of the 16-tile strip (u from tile / 16 to (tile +
	 * 1) / 16, v from 0 to 1); with q.both it repeats them in reverse order so the face is visible
	 * from behind, still counting one quad.
	 */
	private static void quad(VertexSink q, int tile, double ax, double ay, double az, double bx, double by,
		double bz, double cx, double cy, double cz, double dx, double dy, double dz,
		float nx, float ny, float nz, float r, float g, float b) {
		float u0 = tile / 16f;
		float u1 = (tile + 1) / 16f;
		q.v(ax, ay, az, nx, ny, nz, u0, 0, r, g, b);
		q.v(bx, by, bz, nx, ny, nz, u1, 0, r, g, b);
		q.v(cx, cy, cz, nx, ny, nz, u1, 1, r, g, b);
		q.v(dx, dy, dz, nx, ny, nz, u0, 1, r, g, b);
		if (q.both) {
			q.v(dx, dy, dz, nx, ny, nz, u0, 1, r, g, b);
			q.v(cx, cy, cz, nx, ny, nz, u1, 1, r, g, b);
			q.v(bx, by, bz, nx, ny, nz, u1, 0, r, g, b);
			q.v(ax, ay, az, nx, ny, nz, u0, 0, r, g, b);
		}
		q.quads++;
	}
	private static final double[] QP = new double[12];
	private static final float[] QC = new float[12];
	private static final float[] QU = new float[8];

	/**
	 * Emits a quad whose four corners each take their own position, colour and uv from the packed
	 * arrays.
	 */
	private static void quadC(VertexSink q, double[] p, float[] col, float[] uv, float nx, float ny, float nz) {
		for (int i = 0; i < 4; i++) {
			q.v(p[i * 3], p[i * 3 + 1], p[i * 3 + 2], nx, ny, nz, uv[i * 2], uv[i * 2 + 1],
				col[i * 3], col[i * 3 + 1], col[i * 3 + 2]);
		}
		q.quads++;
	}

	/**
	 * Fills the shared QP corner buffer in corner order a, b, c, d.
	 */
	private static void setP(double ax, double ay, double az, double bx, double by, double bz,
		double cx, double cy, double cz, double dx, double dy, double dz) {
		QP[0] = ax;
		QP[1] = ay;
		QP[2] = az;
		QP[3] = bx;
		QP[4] = by;
		QP[5] = bz;
		QP[6] = cx;
		QP[7] = cy;
		QP[8] = cz;
		QP[9] = dx;
		QP[10] = dy;
		QP[11] = dz;
	}

	private static void fillC(float r, float g, float b) {
		for (int i = 0; i < 4; i++) {
			QC[i * 3] = r;
			QC[i * 3 + 1] = g;
			QC[i * 3 + 2] = b;
		}
	}

	/**
	 * Sets QU to the full extent of one strip tile.
	 */
	private static void tileUv(int tile) {
		float u0 = tile / 16f, u1 = (tile + 1) / 16f;
		QU[0] = u0;
		QU[1] = 0;
		QU[2] = u1;
		QU[3] = 0;
		QU[4] = u1;
		QU[5] = 1;
		QU[6] = u0;
		QU[7] = 1;
	}

	/**
	 * Shades the front face darker toward its edges: 1 at the centre and 1 - 0.20 - 0.12 = 0.68 at
	 * the corners.
	 */
	private static float fs(double x, double y) {
		return (float) (1 - 0.20 * (x / W) * (x / W) - 0.12 * (y / H) * (y / H));
	}

	/**
	 * Maps a front-face point into the T_SIDE tile: x from -W..W to the tile's 16 pixels of the
	 * 256-pixel strip, and y from H at v = 0 down to -H at v = 1.
	 */
	private static void uvAt(int corner, double x, double y) {
		QU[corner * 2] = (float) ((T_SIDE * 16 + (x + W) / (2 * W) * 16) / 256);
		QU[corner * 2 + 1] = (float) ((H - y) / (2 * H));
	}

	/**
	 * Draws one front-wall strip at z = D between xl and xr, from the bottom edge (bl, br) to the
	 * top edge (tl, tr), skipped when both ends have no height.
	 */
	private static void piece(VertexSink q, double xl, double xr, double bl, double br, double tl, double tr) {
		if (tl - bl < 1e-5 && tr - br < 1e-5) {
			return;
		}
		final double zz = D;
		setP(xl, bl, zz, xr, br, zz, xr, tr, zz, xl, tl, zz);
		float a = fs(xl, bl), b = fs(xr, br), c = fs(xr, tr), d = fs(xl, tl);
		QC[0] = QC[1] = QC[2] = a;
		QC[3] = QC[4] = QC[5] = b;
		QC[6] = QC[7] = QC[8] = c;
		QC[9] = QC[10] = QC[11] = d;
		uvAt(0, xl, bl);
		uvAt(1, xr, br);
		uvAt(2, xr, tr);
		uvAt(3, xl, tl);
		quadC(q, QP, QC, QU, 0, 0, 1);
	}

	private static final double[] IV = new double[16];

	/**
	 * Draws the front wall with holes. All hole x samples plus the wall edges become sorted,
	 * de-duplicated slab boundaries; in each slab the holes covering it are ordered bottom-up,
	 * wall pieces fill the gaps and full-bright rim quads of depth TW line each hole's top and
	 * bottom. Side rims close each hole's left and right ends. BX holds up to 160 boundaries and
	 * extra samples are dropped.
	 */
	private static void front(VertexSink q, Poly[] holes, int nh, float wr, float wg, float wb, int inner) {
		final double lo = -H;
		// wallBoost raises alpha only on full-bright vertices, which here are the rims.
		q.boost = q.wallBoost;
		int nb = 0;
		BX[nb++] = -W;
		BX[nb++] = W;
		for (int h = 0; h < nh; h++) {
			Poly p = holes[h];
			for (int i = 0; i < p.n && nb < BX.length - 1; i++) {
				BX[nb++] = p.xs[i];
			}
		}
		Arrays.sort(BX, 0, nb);
		int nu = 0;
		for (int i = 0; i < nb; i++) {
			if (nu == 0 || BX[i] - BX[nu - 1] > 1e-5) {
				BX[nu++] = BX[i];
			}
		}
		for (int c = 0; c < nu - 1; c++) {
			double xl = BX[c], xr = BX[c + 1];
			int ni = 0;
			for (int h = 0; h < nh; h++) {
				Poly p = holes[h];
				// A hole takes part only if its sampled x range covers the whole slab and it has a
				// measurable opening there.
				if (p.n < 2 || p.xs[0] > xl + 1e-6 || p.xs[p.n - 1] < xr - 1e-6) {
					continue;
				}
				double tl = p.interp(p.top, xl), tr = p.interp(p.top, xr);
				double bl = p.interp(p.bot, xl), br = p.interp(p.bot, xr);
				if (tl - bl < 1e-4 && tr - br < 1e-4) {
					continue;
				}
				int o = ni * 4;
				IV[o] = tl;
				IV[o + 1] = tr;
				IV[o + 2] = bl;
				IV[o + 3] = br;
				ni++;
			}
			// Insertion sort of the slab's intervals by the sum of their two bottom heights, so
			// pieces are emitted from the bottom up.
			for (int i = 1; i < ni; i++) {
				double a = IV[i * 4], b = IV[i * 4 + 1], cc = IV[i * 4 + 2], d = IV[i * 4 + 3];
				int j = i - 1;
				while (j >= 0 && IV[j * 4 + 2] + IV[j * 4 + 3] > cc + d) {
					for (int k = 0; k < 4; k++) {
						IV[(j + 1) * 4 + k] = IV[j * 4 + k];
					}
					j--;
				}
				IV[(j + 1) * 4] = a;
				IV[(j + 1) * 4 + 1] = b;
				IV[(j + 1) * 4 + 2] = cc;
				IV[(j + 1) * 4 + 3] = d;
			}
			// cl and cr track the highest top reached so far, so overlapping holes never produce a
			// wall piece inside another hole.
			double cl = lo, cr = lo;
			for (int i = 0; i < ni; i++) {
				double tl = IV[i * 4], tr = IV[i * 4 + 1], bl = IV[i * 4 + 2], br = IV[i * 4 + 3];
				q.light = inner;
				piece(q, xl, xr, cl, cr, bl, br);
				q.light = 0xF000F0;
				quad(q, T_FLESH, xl, bl, W, xr, br, W, xr, br, W - TW, xl, bl, W - TW, 0, 1, 0, wr, wg, wb);
				quad(q, T_FLESH, xl, tl, W, xr, tr, W, xr, tr, W - TW, xl, tl, W - TW, 0, -1, 0, wr, wg, wb);
				cl = Math.max(cl, tl);
				cr = Math.max(cr, tr);
			}
			q.light = inner;
			piece(q, xl, xr, cl, cr, H, H);
		}
		q.light = 0xF000F0;
		for (int h = 0; h < nh; h++) {
			Poly p = holes[h];
			if (p.n < 2) {
				continue;
			}
			int n = p.n;
			if (p.top[0] - p.bot[0] > 1e-4) {
				quad(q, T_FLESH, p.xs[0], p.bot[0], W, p.xs[0], p.top[0], W, p.xs[0], p.top[0], W - TW,
					p.xs[0], p.bot[0], W - TW, 1, 0, 0, wr, wg, wb);
			}
			if (p.top[n - 1] - p.bot[n - 1] > 1e-4) {
				quad(q, T_FLESH, p.xs[n - 1], p.bot[n - 1], W, p.xs[n - 1], p.top[n - 1], W, p.xs[n - 1],
					p.top[n - 1], W - TW, p.xs[n - 1], p.bot[n - 1], W - TW, -1, 0, 0, wr, wg, wb);
			}
		}
		q.boost = 0;
	}
	private static final double[] BX = new double[160];
	private static final double[][] BOXW = new double[8][3];

	/**
	 * Draws a box centred at (cx, cy, cz), rotated by rz about z and then rx about x, with all six
	 * faces on one tile and white colour.
	 */
	private static void box(VertexSink q, double cx, double cy, double cz, double sx, double sy, double sz,
		int tile, double rz, double rx) {
		double hx = sx / 2, hy = sy / 2, hz = sz / 2;
		double c1 = Math.cos(rz), s1 = Math.sin(rz), c2 = Math.cos(rx), s2 = Math.sin(rx);
		double[][] k = {
			{-hx, -hy, hz}, {hx, -hy, hz}, {hx, hy, hz}, {-hx, hy, hz},
			{hx, -hy, -hz}, {-hx, -hy, -hz}, {-hx, hy, -hz}, {hx, hy, -hz}
		};
		double[][] w = BOXW;
		for (int i = 0; i < 8; i++) {
			double X = k[i][0] * c1 - k[i][1] * s1, Y = k[i][0] * s1 + k[i][1] * c1, Z = k[i][2];
			w[i][0] = cx + X;
			w[i][1] = cy + Y * c2 - Z * s2;
			w[i][2] = cz + Y * s2 + Z * c2;
		}
		int[][] f = { {0, 1, 2, 3}, {4, 5, 6, 7}, {5, 0, 3, 6}, {1, 4, 7, 2}, {3, 2, 7, 6}, {5, 4, 1, 0} };
		float[][] n = { {0, 0, 1}, {0, 0, -1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0} };
		for (int i = 0; i < 6; i++) {
			quad(q, tile, w[f[i][0]][0], w[f[i][0]][1], w[f[i][0]][2], w[f[i][1]][0], w[f[i][1]][1], w[f[i][1]][2],
				w[f[i][2]][0], w[f[i][2]][1], w[f[i][2]][2], w[f[i][3]][0], w[f[i][3]][1], w[f[i][3]][2],
				n[i][0], n[i][1], n[i][2], 1, 1, 1);
		}
	}

	/**
	 * Draws the back, left, right, top and bottom faces of the shell; the front comes from front()
	 * or piece().
	 */
	private static void shell(VertexSink q) {
		final double lo = -H;
		quad(q, T_SIDE, W, lo, -W, -W, lo, -W, -W, H, -W, W, H, -W, 0, 0, -1, 1, 1, 1);
		quad(q, T_SIDE, -W, lo, -W, -W, lo, W, -W, H, W, -W, H, -W, -1, 0, 0, 1, 1, 1);
		quad(q, T_SIDE, W, lo, W, W, lo, -W, W, H, -W, W, H, W, 1, 0, 0, 1, 1, 1);
		quad(q, T_TOP, -W, H, W, W, H, W, W, H, -W, -W, H, -W, 0, 1, 0, 1, 1, 1);
		quad(q, T_SIDE, -W, lo, -W, W, lo, -W, W, lo, W, -W, lo, W, 0, -1, 0, 1, 1, 1);
	}

	/**
	 * Draws the inner back, side, top and bottom walls inset by TW with per-corner colours, bright
	 * toward the back and dark near the front opening; both draw paths pass flick 0, which takes
	 * wallCol's dark branch.
	 */
	private static void inside(VertexSink q, float cr, float cg, float cb, double flick) {
		double iw = W - TW, ih = H - TW, zf = W - TW, zb = -zf;
		float k = (float) flick;
		float[] dark = { 0.12f, 0.06f, 0.03f };
		q.light = 0xF000F0;
		setP(iw, -ih, zb, -iw, -ih, zb, -iw, ih, zb, iw, ih, zb);
		wallCol(QC, 0, dark, cr, cg, cb, k, 0.90f);
		wallCol(QC, 1, dark, cr, cg, cb, k, 0.90f);
		wallCol(QC, 2, dark, cr, cg, cb, k, 0.90f);
		wallCol(QC, 3, dark, cr, cg, cb, k, 0.90f);
		tileUv(T_INNER);
		quadC(q, QP, QC, QU, 0, 0, 1);
		setP(-iw, -ih, zf, -iw, -ih, zb, -iw, ih, zb, -iw, ih, zf);
		wallCol(QC, 0, dark, cr, cg, cb, k, 0.22f);
		wallCol(QC, 1, dark, cr, cg, cb, k, 0.85f);
		wallCol(QC, 2, dark, cr, cg, cb, k, 0.85f);
		wallCol(QC, 3, dark, cr, cg, cb, k, 0.22f);
		tileUv(T_INNER);
		quadC(q, QP, QC, QU, 1, 0, 0);
		setP(iw, -ih, zb, iw, -ih, zf, iw, ih, zf, iw, ih, zb);
		wallCol(QC, 0, dark, cr, cg, cb, k, 0.85f);
		wallCol(QC, 1, dark, cr, cg, cb, k, 0.22f);
		wallCol(QC, 2, dark, cr, cg, cb, k, 0.22f);
		wallCol(QC, 3, dark, cr, cg, cb, k, 0.85f);
		tileUv(T_INNER);
		quadC(q, QP, QC, QU, -1, 0, 0);
		setP(-iw, ih, zb, iw, ih, zb, iw, ih, zf, -iw, ih, zf);
		wallCol(QC, 0, dark, cr, cg, cb, k, 0.85f);
		wallCol(QC, 1, dark, cr, cg, cb, k, 0.85f);
		wallCol(QC, 2, dark, cr, cg, cb, k, 0.22f);
		wallCol(QC, 3, dark, cr, cg, cb, k, 0.22f);
		tileUv(T_INNER);
		quadC(q, QP, QC, QU, 0, -1, 0);
		setP(-iw, -ih, zf, iw, -ih, zf, iw, -ih, zb, -iw, -ih, zb);
		wallCol(QC, 0, dark, cr, cg, cb, k, 0.22f);
		wallCol(QC, 1, dark, cr, cg, cb, k, 0.22f);
		wallCol(QC, 2, dark, cr, cg, cb, k, 0.95f);
		wallCol(QC, 3, dark, cr, cg, cb, k, 0.95f);
		tileUv(T_INNER);
		quadC(q, QP, QC, QU, 0, 1, 0);
	}

	/**
	 * With positive flick, blends a dark base toward 80% of the candle colour times flick by a;
	 * otherwise brightens the dark base by up to 1.6x with a.
	 */
	private static void wallCol(float[] col, int corner, float[] dark, float cr, float cg, float cb, float flick, float a) {
		if (flick <= 0) {
			float m = 1 + 0.6f * a;
			col[corner * 3] = dark[0] * m;
			col[corner * 3 + 1] = dark[1] * m;
			col[corner * 3 + 2] = dark[2] * m;
			return;
		}
		float lr = cr * 0.8f * flick, lg = cg * 0.8f * flick, lb = cb * 0.8f * flick;
		col[corner * 3] = dark[0] + (lr - dark[0]) * a;
		col[corner * 3 + 1] = dark[1] + (lg - dark[1]) * a;
		col[corner * 3 + 2] = dark[2] + (lb - dark[2]) * a;
	}

	/**
	 * Draws a GLOW sprite quad facing +z in both windings so it shows from either side; colours
	 * summing below 0.012 are skipped.
	 */
	private static void glowQuad(VertexSink q, double cx, double cy, double cz, double hw, double hh,
		float r, float g, float b) {
		if (r + g + b < 0.012f) {
			return;
		}
		q.v(cx - hw, cy - hh, cz, 0, 0, 1, 0, 1, r, g, b);
		q.v(cx + hw, cy - hh, cz, 0, 0, 1, 1, 1, r, g, b);
		q.v(cx + hw, cy + hh, cz, 0, 0, 1, 1, 0, r, g, b);
		q.v(cx - hw, cy + hh, cz, 0, 0, 1, 0, 0, r, g, b);
		q.v(cx - hw, cy + hh, cz, 0, 0, 1, 0, 0, r, g, b);
		q.v(cx + hw, cy + hh, cz, 0, 0, 1, 1, 0, r, g, b);
		q.v(cx + hw, cy - hh, cz, 0, 0, 1, 1, 1, r, g, b);
		q.v(cx - hw, cy - hh, cz, 0, 0, 1, 0, 1, r, g, b);
		q.quads++;
	}
	private static final double[] BXs = new double[8], BYs = new double[8];

	/**
	 * Draws a ribbon of quads along a polyline, offsetting each segment by thick along its normal;
	 * zero-length segments use a length of 1 to avoid dividing by zero.
	 */
	private static void strip(VertexSink q, double[] px, double[] py, int n, double thick, double z, int tile) {
		for (int i = 0; i < n - 1; i++) {
			double dx = px[i + 1] - px[i], dy = py[i + 1] - py[i];
			double ln = Math.hypot(dx, dy);
			if (ln < 1e-6) {
				ln = 1;
			}
			double nx = -dy / ln * thick, ny = dx / ln * thick;
			quad(q, tile, px[i] - nx, py[i] - ny, z, px[i + 1] - nx, py[i + 1] - ny, z,
				px[i + 1] + nx, py[i + 1] + ny, z, px[i] + nx, py[i] + ny, z, 0, 0, 1, 1, 1, 1);
		}
	}
	/**
	 * Scratch list of up to three holes (two eyes and a mouth) passed to front and facePieces.
	 */
	private static final Poly[] HOLES = new Poly[3];

	/**
	 * Distance from the camera to the head origin, or 0 when there is no field_1773 to ask.
	 */
	private static double camDist(Rig r) {
		class_4184 cam = class_310.method_1551().field_1773 == null
			? null : class_310.method_1551().field_1773.method_19418();
		if (cam == null) {
			return 0;
		}
		class_243 p = cam.method_19326();
		double dx = p.field_1352 - r.ox, dy = p.field_1351 - r.oy, dz = p.field_1350 - r.oz;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Draws a rig. Modes 1 and 2 go to drawOld; mode 0 builds the eye holes, draws shell, front,
	 * inside, brows, stem, leaf and vines into the SKIN layer, then eye, mouth, pupil and light
	 * glows into the GLOW layer.
	 */
	public static void draw(Rig r, class_4587 matrices, class_4597 consumers, int inner, float alpha,
		boolean translucent, int stanceRgb, double t) {
		if (r.mode != 0) {
			drawOld(r, matrices, consumers, inner, alpha, translucent, stanceRgb, t);
			return;
		}
		ensureTextures();
		int detail = r.inDetail;
		Style sty = r.style();
		double[] c = r.cur;
		float sr = ((stanceRgb >> 16) & 0xFF) / 255f;
		float sg = ((stanceRgb >> 8) & 0xFF) / 255f;
		float sb = ((stanceRgb) & 0xFF) / 255f;
		// Candle colour blends the stance colour 28% toward (1, 0.85, 0.5); for black, 0x000000,
		// it is (0.28, 0.238, 0.14).
		float cr = sr + (1 - sr) * 0.28f;
		float cg = sg + (0.85f - sg) * 0.28f;
		float cb = sb + (0.50f - sb) * 0.28f;
		double flick = r.flick;
		double gl = flick * c[GL];
		r.quadsA = 0;
		r.quadsB = 0;
		double ew = 0.062 * sty.es() * c[ES];
		double eh = 0.058 * sty.es() * c[ES];
		double ex = EYE_X * (sty.eye() == SLIT ? 1.04 : 1.0);
		r.eyeW = ew;
		r.eyeH = eh;
		double open = c[EO] * r.eb;
		eyePoly(r.eyeL, -1, -ex, EYE_Y, ew, eh, sty.eye(), detail, open, c[SL], c[HP]);
		eyePoly(r.eyeR, 1, ex, EYE_Y, ew, eh, sty.eye(), detail, open, c[SL], c[HP]);
		int nh = 0;
		// A closed eye (n == 0) is left out of the holes and later drawn as a dark bar; the mouth
		// always has at least five samples, so it is always added.
		if (r.eyeL.n > 0) {
			HOLES[nh++] = r.eyeL;
		}
		if (r.eyeR.n > 0) {
			HOLES[nh++] = r.eyeR;
		}
		HOLES[nh++] = r.mouth;

		VertexSink q = SINK;
		q.e = matrices.method_23760();
		q.light = inner;
		q.both = false;
		q.quads = 0;
		q.boost = 0;
		boolean spirit = detail >= 1;
		double dist = camDist(r);
		float shellA = alpha;
		if (spirit) {
			// far runs from 0 at 8 blocks to 1 at 35 blocks, lifting the shell alpha from its base
			// toward 0.85. The alpha factor is 0.5 + 0.5 * alpha above 0.4 and 1.75 * alpha below,
			// meeting at 0.7; at detail 2, distance 8 and alpha 1 the shell alpha is 0.5.
			double far = class_3532.method_15350((dist - 8.0) / 27.0, 0, 1);
			double base = detail >= 2 ? 0.50 : 0.62;
			double a0 = base + (0.85 - base) * far;
			shellA = (float) (a0 * (alpha >= 0.4f ? (0.5 + 0.5 * alpha) : alpha * 1.75f));
		}
		q.alpha = ch(shellA);
		q.bake = spirit;
		q.gain = 1.25f;
		q.wallBoost = spirit ? 72 : 0;
		q.c = consumers.getBuffer(spirit ? class_1921.method_42600(SKIN)
			: (translucent ? class_1921.method_23580(SKIN) : class_1921.method_23578(SKIN)));
		shell(q);

		// Rim colour is white blended 28% toward the stance colour and dimmed by 0.72..1 with
		// flicker.
		float k = (float) (0.72 + 0.28 * flick);
		float wr = (1 + (sr - 1) * 0.28f) * k;
		float wg = (1 + (sg - 1) * 0.28f) * k;
		float wb = (1 + (sb - 1) * 0.28f) * k;
		front(q, HOLES, nh, wr, wg, wb, inner);
		inside(q, cr, cg, cb, 0);

		q.light = inner;
		// A closed eye is drawn as a thin dark bar just in front of the face at its centre height.
		if (r.eyeL.n == 0) {
			quad(q, T_DARK, -ex - ew, 0.074, 0.294, -ex + ew, 0.074, 0.294,
				-ex + ew, 0.082, 0.294, -ex - ew, 0.082, 0.294, 0, 0, 1, 1, 1, 1);
		}
		if (r.eyeR.n == 0) {
			quad(q, T_DARK, ex - ew, 0.074, 0.294, ex + ew, 0.074, 0.294,
				ex + ew, 0.082, 0.294, ex - ew, 0.082, 0.294, 0, 0, 1, 1, 1, 1);
		}

		if (detail >= 1) {
			int segs = detail >= 2 ? 5 : 3;
			for (int side = -1; side <= 1; side += 2) {
				// Brows start above the eye by an amount that grows with eye size and BY; BA plus
				// the style bias tilts them across s, and BAR arches the middle. The x term runs
				// from the outer end toward the centre on each side.
				double by0 = EYE_Y + 0.06 * sty.es() * c[ES] + 0.03 + c[BY] * 0.05;
				double bl = EYE_Y * (0.85 + 0.15 * sty.es());
				for (int i = 0; i <= segs; i++) {
					double s = -1 + i * 2.0 / segs;
					BXs[i] = side * ex + (-side) * s * bl;
					BYs[i] = by0 - (c[BA] + sty.bb()) * 0.055 * s + c[BAR] * 0.02 * (1 - s * s);
				}
				strip(q, BXs, BYs, segs + 1, 0.016 * sty.bt(), 0.296, T_DARK);
			}
		}

		box(q, 0, 0.335, 0, 0.07, 0.11, 0.07, T_STEM, 0, 0);
		box(q, -0.07, 0.292, 0, 0.15, 0.028, 0.11, T_LEAF, 0.2, 0);

		// At detail 2 two vines of three segments each sway with time, each segment turning 0.5
		// rad more than the last.
		if (detail >= 2) {
			for (int v = 0; v < 2; v++) {
				double px = 0.02 + 0.05 * v;
				double py = 0.38;
				double ang = 0.4 + v * 0.9;
				for (int s = 0; s < 3; s++) {
					double sw = Math.sin(t * 1.3 + s * 0.9 + v) * 0.12;
					box(q, px, py, v == 1 ? 0.03 : -0.03, 0.045, 0.016, 0.016,
						T_VINE, ang + sw + s * 0.5, 0);
					px += 0.04 * Math.cos(ang + s * 0.5);
					py += 0.03 * Math.sin(ang + s * 0.5) - 0.004 * s;
				}
			}
		}
		r.quadsA = q.quads;
		q.quads = 0;
		r.shellMode = spirit ? 1 : 0;
		r.shellAlpha = spirit ? shellA : alpha;
		r.stanceRgb = stanceRgb;
		r.camDist = dist;

		q.c = consumers.getBuffer(class_1921.method_23026(GLOW));
		q.both = false;
		q.bake = false;
		q.boost = 0;
		q.light = 0xF000F0;
		q.alpha = 255;
		float fa = alpha;

		// Eye glows sit behind the front face at z = 0.24 and are twice the eye size; the mouth
		// glow brightens with the square root of the opening.
		float eg = (float) (0.20 * gl) * fa;
		if (r.eyeL.n > 0) {
			glowQuad(q, -ex, EYE_Y, 0.24, ew * 2, eh * 2, sr * eg, sg * eg, sb * eg);
		}
		if (r.eyeR.n > 0) {
			glowQuad(q, ex, EYE_Y, 0.24, ew * 2, eh * 2, sr * eg, sg * eg, sb * eg);
		}
		double sp = class_3532.method_15350(c[MO], 0, 1);
		float mg = (float) ((0.22 + 0.30 * Math.sqrt(sp)) * gl) * fa;
		glowQuad(q, 0, r.mouth.cy, 0.296, r.mouth.a * 1.25, 0.12, sr * mg, sg * mg, sb * mg);

		if (detail >= 2) {
			float sg2 = (float) (0.3 * gl) * fa;
			if (r.eyeL.n > 0) {
				glowQuad(q, -ex, EYE_Y, 0.296, ew * 1.8, eh * 2.0, sr * sg2, sg * sg2, sb * sg2);
			}
			if (r.eyeR.n > 0) {
				glowQuad(q, ex, EYE_Y, 0.296, ew * 1.8, eh * 2.0, sr * sg2, sg * sg2, sb * sg2);
			}
		}

		if (detail >= 1) {
			// During EYES the eye the light is visiting is dimmed to 35%.
			int near = r.state == EYES ? r.eye : -1;
			for (int idx = 0; idx < 2; idx++) {
				Poly h = idx == 0 ? r.eyeL : r.eyeR;
				if (h.n == 0) {
					continue;
				}
				double cx = idx == 0 ? -ex : ex;
				// The pupil follows the gaze by up to half the eye width and 30% of its height
				// (never less than 40% of the opening); SCARED adds a fast jitter and ANGRY or
				// HURT narrows it to a slit.
				double ps = ew * 0.6 * c[PU] * sty.pu();
				double gx = class_3532.method_15350(r.lookX, -1, 1) * (ew * 0.5)
					+ (r.expr == SCARED ? Math.sin(t * 47 + idx) * 0.004 : 0);
				double gy = class_3532.method_15350(r.lookY, -1, 1) * (eh * 0.3 * Math.max(0.4, open));
				double dim = near == idx ? 0.35 : 1.0;
				double hot = r.expr == ANGRY ? 1.15 : 1.0;
				boolean slit = r.expr == ANGRY || r.expr == HURT;
				double hw = slit ? ps * 0.5 : ps;
				double hh = slit ? ps * 1.1 : ps;
				float pv = (float) (dim * hot * gl * 0.95) * fa;
				float mr = sr + (1 - sr) * 0.55f, mg2 = sg + (1 - sg) * 0.55f, mb = sb + (1 - sb) * 0.55f;
				glowQuad(q, cx + gx, EYE_Y + gy, 0.215, hw, hh, mr * pv, mg2 * pv, mb * pv);
				float wv = (float) (dim * 0.9) * fa;
				glowQuad(q, cx + gx, EYE_Y + gy, 0.216, hw * 0.4, hh * 0.4, wv, wv, wv);
			}
		}

		// Two glow sprites follow the light, held at z <= 0.23 so they stay behind the front face.
		if (spirit) {
			double[] pp = r.pos;
			double pz = Math.min(pp[2], 0.23);
			float l1 = (float) (0.47 * gl) * fa;
			float l2 = (float) (0.23 * gl) * fa;
			glowQuad(q, pp[0], pp[1], pz, 0.30, 0.30, sr * l1, sg * l1, sb * l1);
			glowQuad(q, pp[0], pp[1], pz - 0.15, 0.34, 0.34, sr * l2, sg * l2, sb * l2);
		}
		r.stationaryLights = 0;
		r.pixieLights = spirit ? 2 : 0;
		r.quadsB = q.quads;
	}
	/**
	 * Index into FEYE, FMOUTH and FBLINK: set (inSet modulo 5) times 7 plus the expression.
	 */
	private static int faceIndex(Rig r, int expr) {
		return Math.floorMod(r.inSet, 5) * 7 + expr;
	}

	/**
	 * Builds the textured mouth polygon from the face grid. Each of 20 columns eases toward its
	 * target top, bottom and openness with a 0.07 s time constant; an empty column collapses to
	 * its current midline (or the box midline before seeding) so it closes instead of jumping.
	 */
	private static void faceMouth(Rig r, int expr, double dt, double mo) {
		Poly m = r.mouth;
		int[] M = FMOUTH[faceIndex(r, expr)];
		double k = 1 - Math.exp(-dt / 0.07);
		double midY = M == null ? fry(12) : fry((M[1] + M[3]) / 2.0);

		for (int c = 0; c < 20; c++) {
			boolean has = M != null && M[4 + c * 2] >= 0;
			double pp = has ? 1 : 0;
			double tt, bb;
			if (has) {
				tt = fry(M[4 + c * 2]);
				bb = fry(M[5 + c * 2]);
			} else {
				tt = bb = r.hInit ? (r.hTop[c] + r.hBot[c]) / 2.0 : midY;
			}
			if (!r.hInit) {
				r.hTop[c] = tt;
				r.hBot[c] = bb;
				r.hOpen[c] = pp;
			} else {
				r.hTop[c] += (tt - r.hTop[c]) * k;
				r.hBot[c] += (bb - r.hBot[c]) * k;
				r.hOpen[c] += (pp - r.hOpen[c]) * k;
			}
		}
		r.hInit = true;
		// Scales the opening relative to the expression's own MO, clamped to 0.7..1.5; on GRIN (MO
		// 0.40) a mouth opening of 1 gives 1 + 0.6 * 0.6 = 1.36.
		double s = class_3532.method_15350(1 + 0.6 * (mo - EXPR[expr][MO]), 0.7, 1.5);

		int first = -1, last = -1;
		for (int c = 0; c < 20; c++) {
			if (r.hOpen[c] > 0.2) {
				if (first < 0) {
					first = c;
				}
				last = c;
			}
		}
		m.noSmile = true;
		m.n = 0;
		m.cx = 0;
		m.cy = midY;
		m.a = 0.10;
		m.hmax = 0.10;
		// With no column open, a 0.1-wide closed slit at midY keeps the polygon non-empty.
		if (first < 0) {
			m.n = 2;
			m.xs[0] = -0.05;
			m.xs[1] = 0.05;
			m.top[0] = m.top[1] = midY + 0.002;
			m.bot[0] = m.bot[1] = midY - 0.002;
			return;
		}
		final double eps = 0.0012;
		// Each column from first to last becomes two samples inset by eps, keeping xs strictly
		// ascending for interp; closed columns inside the range get zero height, and their span is
		// never less than 0.008 when open.
		for (int c = first; c <= last; c++) {
			boolean open = r.hOpen[c] > 0.2;
			double mid = (r.hTop[c] + r.hBot[c]) / 2.0;
			double h = open ? Math.max(0.008, (r.hTop[c] - r.hBot[c]) / 2.0 * s) : 0;
			m.xs[m.n] = fcx(c) + eps;
			m.top[m.n] = mid + h;
			m.bot[m.n] = mid - h;
			m.n++;
			m.xs[m.n] = fcx(c + 1) - eps;
			m.top[m.n] = mid + h;
			m.bot[m.n] = mid - h;
			m.n++;
		}
		m.cx = (fcx(first) + fcx(last + 1)) / 2.0;
		m.a = (fcx(last + 1) - fcx(first)) / 2.0;
		if (M != null) {
			m.cy = fry((M[1] + M[3]) / 2.0);
		}
		// The gate is set at the centre of the tallest open column.
		int bt = -1;
		double bh = -1;
		for (int c = first; c <= last; c++) {
			double hh = r.hOpen[c] > 0.2 ? r.hTop[c] - r.hBot[c] : -1;
			if (hh > bh) {
				bh = hh;
				bt = c;
			}
		}
		if (bt >= 0) {
			m.gateX = (fcx(bt) + fcx(bt + 1)) / 2.0;
			m.gateY = (r.hTop[bt] + r.hBot[bt]) / 2.0;
			m.hasGate = true;
		}
	}

	/**
	 * Records each grid eye's centre for pixie's EYES state, with eyeOk false where that face has
	 * no eye box.
	 */
	private static void faceEyes(Rig r, int expr) {
		int fi = faceIndex(r, expr);
		for (int sd = 0; sd < 2; sd++) {
			int[] b = FEYE[fi][sd];
			r.eyeOk[sd] = b != null;
			if (b != null) {
				r.eyeCx[sd] = (fcx(b[0]) + fcx(b[2])) / 2.0;
				r.eyeCy[sd] = (fry(b[1]) + fry(b[3])) / 2.0;
			}
		}
	}

	/**
	 * The face grid starts 16 pixels down a 64-pixel texture; fu maps x from -W..W to u 0..20/64,
	 * and fv maps grid row r to (16 + r) / 64, since (FTOP - fry(r)) / FPX = r.
	 */
	private static final float FYO = 16f / 64;

	private static float fu(double x) {
		return (float) ((x + W) / (2 * W) * 20 / 64);
	}

	private static float fv(double y) {
		return (float) ((FYO * 64 + (FTOP - y) / FPX) / 64);
	}

	/**
	 * Same slab method as front(), but spans are clipped to -FTOP..FTOP and only flat face pieces
	 * are emitted with no rims; x is scaled by sx, and y by sy then shifted by dy, for the squash
	 * and bounce.
	 */
	private static void facePieces(VertexSink q, Poly[] holes, int nh, double z, float cr, float cg, float cb,
		double sx, double sy, double dy) {
		int nb = 0;
		BX[nb++] = -W;
		BX[nb++] = W;
		for (int h = 0; h < nh; h++) {
			Poly p = holes[h];
			for (int i = 0; i < p.n && nb < BX.length - 1; i++) {
				BX[nb++] = p.xs[i];
			}
		}
		Arrays.sort(BX, 0, nb);
		int nu = 0;
		for (int i = 0; i < nb; i++) {
			if (nu == 0 || BX[i] - BX[nu - 1] > 1e-5) {
				BX[nu++] = BX[i];
			}
		}
		for (int c = 0; c < nu - 1; c++) {
			double xl = BX[c], xr = BX[c + 1];
			int ni = 0;
			for (int h = 0; h < nh; h++) {
				Poly p = holes[h];
				if (p.n < 2 || p.xs[0] > xl + 1e-6 || p.xs[p.n - 1] < xr - 1e-6) {
					continue;
				}
				double tl = p.interp(p.top, xl), tr = p.interp(p.top, xr);
				double bl = p.interp(p.bot, xl), br = p.interp(p.bot, xr);
				if (tl - bl < 1e-4 && tr - br < 1e-4) {
					continue;
				}
				int o = ni * 4;
				IV[o] = Math.min(FTOP, tl);
				IV[o + 1] = Math.min(FTOP, tr);
				IV[o + 2] = Math.max(-FTOP, bl);
				IV[o + 3] = Math.max(-FTOP, br);
				ni++;
			}
			for (int i = 1; i < ni; i++) {
				double a = IV[i * 4], b = IV[i * 4 + 1], cc = IV[i * 4 + 2], d = IV[i * 4 + 3];
				int j = i - 1;
				while (j >= 0 && IV[j * 4 + 2] + IV[j * 4 + 3] > cc + d) {
					for (int k = 0; k < 4; k++) {
						IV[(j + 1) * 4 + k] = IV[j * 4 + k];
					}
					j--;
				}
				IV[(j + 1) * 4] = a;
				IV[(j + 1) * 4 + 1] = b;
				IV[(j + 1) * 4 + 2] = cc;
				IV[(j + 1) * 4 + 3] = d;
			}
			double cl = -FTOP, cr2 = -FTOP;
			for (int i = 0; i < ni; i++) {
				facePiece(q, z, cr, cg, cb, sx, sy, dy, xl, xr, cl, cr2, IV[i * 4 + 2], IV[i * 4 + 3]);
				cl = Math.max(cl, IV[i * 4]);
				cr2 = Math.max(cr2, IV[i * 4 + 1]);
			}
			facePiece(q, z, cr, cg, cb, sx, sy, dy, xl, xr, cl, cr2, FTOP, FTOP);
		}
	}

	/**
	 * Emits one flat face piece with grid texture coordinates taken from its unscaled corners.
	 */
	private static void facePiece(VertexSink q, double z, float cr, float cg, float cb,
		double sx, double sy, double dy, double xl, double xr, double bl, double br, double tl, double tr) {
		if (tl - bl < 1e-5 && tr - br < 1e-5) {
			return;
		}
		q.v(xl * sx, bl * sy + dy, z, 0, 0, 1, fu(xl), fv(bl), cr, cg, cb);
		q.v(xr * sx, br * sy + dy, z, 0, 0, 1, fu(xr), fv(br), cr, cg, cb);
		q.v(xr * sx, tr * sy + dy, z, 0, 0, 1, fu(xr), fv(tr), cr, cg, cb);
		q.v(xl * sx, tl * sy + dy, z, 0, 0, 1, fu(xl), fv(tl), cr, cg, cb);
		if (q.both) {
			q.v(xl * sx, tl * sy + dy, z, 0, 0, 1, fu(xl), fv(tl), cr, cg, cb);
			q.v(xr * sx, tr * sy + dy, z, 0, 0, 1, fu(xr), fv(tr), cr, cg, cb);
			q.v(xr * sx, br * sy + dy, z, 0, 0, 1, fu(xr), fv(br), cr, cg, cb);
			q.v(xl * sx, bl * sy + dy, z, 0, 0, 1, fu(xl), fv(bl), cr, cg, cb);
		}
		q.quads++;
	}

	/**
	 * Draws one grid eye as its own quad, shifted by the gaze and with its height scaled by blink;
	 * texture coordinates come from the unshifted box, so the eye's pixels move with it.
	 */
	private static void faceEye(VertexSink q, int[] b, double z, float cr, float cg, float cb,
		double sx, double sy, double dy, double gxs, double gys, double blink) {
		double x0 = fcx(b[0]) + gxs, x1 = fcx(b[2]) + gxs;
		double cy = (fry(b[1]) + fry(b[3])) / 2.0 + gys;
		double hh = (fry(b[1]) - fry(b[3])) / 2.0 * blink;
		float u0 = fu(fcx(b[0])), u1 = fu(fcx(b[2]));
		float vt = (float) ((FYO * 64 + b[1]) / 64), vb = (float) ((FYO * 64 + b[3]) / 64);
		q.v(x0 * sx, (cy - hh) * sy + dy, z, 0, 0, 1, u0, vb, cr, cg, cb);
		q.v(x1 * sx, (cy - hh) * sy + dy, z, 0, 0, 1, u1, vb, cr, cg, cb);
		q.v(x1 * sx, (cy + hh) * sy + dy, z, 0, 0, 1, u1, vt, cr, cg, cb);
		q.v(x0 * sx, (cy + hh) * sy + dy, z, 0, 0, 1, u0, vt, cr, cg, cb);
		if (q.both) {
			q.v(x0 * sx, (cy + hh) * sy + dy, z, 0, 0, 1, u0, vt, cr, cg, cb);
			q.v(x1 * sx, (cy + hh) * sy + dy, z, 0, 0, 1, u1, vt, cr, cg, cb);
			q.v(x1 * sx, (cy - hh) * sy + dy, z, 0, 0, 1, u1, vb, cr, cg, cb);
			q.v(x0 * sx, (cy - hh) * sy + dy, z, 0, 0, 1, u0, vb, cr, cg, cb);
		}
		q.quads++;
	}

	/**
	 * Draws one face layer. With pieces, the eye boxes become rectangular holes and are redrawn
	 * slightly in front (z + 0.001) so they can blink, dim and follow the gaze; with carved, the
	 * mouth is also a hole. Blinking faces keep at least 10% eye height.
	 */
	private static void faceInto(VertexSink q, Rig r, int expr, double z, float cr, float cg, float cb,
		boolean pieces, boolean carved, double sx, double sy, double dy,
		float dimNear, int near, double gxs, double gys, double blink) {
		int fi = faceIndex(r, expr);
		int nh = 0;
		if (pieces) {
			for (int sd = 0; sd < 2; sd++) {
				int[] b = FEYE[fi][sd];
				Poly p = sd == 0 ? r.eyeL : r.eyeR;
				if (b == null) {
					p.n = 0;
				} else {
					p.n = 2;
					p.xs[0] = fcx(b[0]);
					p.xs[1] = fcx(b[2]);
					p.top[0] = p.top[1] = fry(b[1]);
					p.bot[0] = p.bot[1] = fry(b[3]);
					HOLES[nh++] = p;
				}
			}
		}
		if (carved) {
			HOLES[nh++] = r.mouth;
		}
		facePieces(q, HOLES, nh, z, cr, cg, cb, sx, sy, dy);
		if (pieces) {
			for (int sd = 0; sd < 2; sd++) {
				int[] b = FEYE[fi][sd];
				if (b == null) {
					continue;
				}
				double bl = FBLINK[fi] ? Math.max(0.1, blink) : 1.0;
				float dim = near == sd ? dimNear : 1f;
				faceEye(q, b, z + 0.001, cr * dim, cg * dim, cb * dim, sx, sy, dy, gxs, gys, bl);
			}
		}
	}

	/**
	 * Textured renderer for modes 1 and 2: draws the shell and a solid or mouth-carved front, then
	 * the face layer for the current expression (cross-faded from the previous one during the
	 * first 0.14 s), then light glows and, except for ink mapping, a glowing face overlay.
	 */
	private static void drawOld(Rig r, class_4587 matrices, class_4597 consumers, int inner, float alpha,
		boolean translucent, int stanceRgb, double t) {
		ensureTextures();
		int detail = r.inDetail;
		int set = Math.floorMod(r.inSet, 5);
		int e = r.expr;
		int fi = set * 7 + e;
		double[] c = r.cur;
		float sr = ((stanceRgb >> 16) & 0xFF) / 255f;
		float sg = ((stanceRgb >> 8) & 0xFF) / 255f;
		float sb = (stanceRgb & 0xFF) / 255f;
		float cr = sr + (1 - sr) * 0.28f;
		float cg = sg + (0.85f - sg) * 0.28f;
		float cb = sb + (0.50f - sb) * 0.28f;
		double flick = r.flick;
		double gl = flick * c[GL];
		boolean spirit = detail >= 1;
		boolean carved = r.mode == 2;
		boolean pieces = detail >= 2;
		r.quadsA = 0;
		r.quadsB = 0;
		double dist = camDist(r);
		float shellA = alpha;
		if (spirit) {
			double far = class_3532.method_15350((dist - 8.0) / 27.0, 0, 1);
			double base = detail >= 2 ? 0.50 : 0.62;
			double a0 = base + (0.85 - base) * far;
			shellA = (float) (a0 * (alpha >= 0.4f ? (0.5 + 0.5 * alpha) : alpha * 1.75f));
		}
		// FACE_MAPPING 2 and 5 become 1, and anything outside 1..4 becomes 3.
		int map = FACE_MAPPING == 2 ? 1 : (FACE_MAPPING == 5 ? 1 : FACE_MAPPING);
		if (map < 1 || map > 4) {
			map = 3;
		}
		r.mapping = map;
		boolean glass = map == 3;
		boolean ink = map == 4;
		float fadeF = alpha >= 0.4f ? (0.5f + 0.5f * alpha) : alpha * 1.75f;
		// Glass and ink faces use 90% and 92% of the alpha factor when spirit is on; other
		// mappings use the shell alpha raised by 25%, capped at 1.
		float faceA = glass ? (spirit ? 0.90f * fadeF : alpha)
			: ink ? (spirit ? 0.92f * fadeF : alpha)
			: (spirit ? Math.min(1.0f, shellA * 1.25f) : alpha);
		float[] gc = glowColour(sr, sg, sb, GLOWMIX[e][0], GLOWMIX[e][1]);
		VertexSink q = SINK;
		q.e = matrices.method_23760();
		q.light = inner;
		q.both = false;
		q.quads = 0;
		q.boost = 0;
		q.alpha = ch(shellA);
		q.bake = spirit;
		q.gain = 1.25f;
		q.wallBoost = spirit ? 72 : 0;
		q.c = consumers.getBuffer(spirit ? class_1921.method_42600(SKIN)
			: (translucent ? class_1921.method_23580(SKIN) : class_1921.method_23578(SKIN)));
		shell(q);
		float k0 = (float) (0.72 + 0.28 * flick);
		float wr = (1 + (sr - 1) * 0.28f) * k0;
		float wg = (1 + (sg - 1) * 0.28f) * k0;
		float wb = (1 + (sb - 1) * 0.28f) * k0;
		// Carving cuts the mouth through the front wall; otherwise the front is one solid piece.
		if (carved) {
			HOLES[0] = r.mouth;
			front(q, HOLES, 1, wr, wg, wb, inner);
		} else {
			piece(q, -W, W, -H, -H, H, H);
		}
		// The inside is drawn only when it can show through, either because the shell is
		// translucent or because the mouth is carved.
		if (spirit || carved) {
			inside(q, cr, cg, cb, 0);
		}
		q.light = inner;
		box(q, 0, 0.335, 0, 0.07, 0.11, 0.07, T_STEM, 0, 0);
		box(q, -0.07, 0.292, 0, 0.15, 0.028, 0.11, T_LEAF, 0.2, 0);
		if (detail >= 2) {
			for (int v = 0; v < 2; v++) {
				double px = 0.02 + 0.05 * v;
				double py = 0.38;
				double ang = 0.4 + v * 0.9;
				for (int s = 0; s < 3; s++) {
					double sw = Math.sin(t * 1.3 + s * 0.9 + v) * 0.12;
					box(q, px, py, v == 1 ? 0.03 : -0.03, 0.045, 0.016, 0.016,
						T_VINE, ang + sw + s * 0.5, 0);
					px += 0.04 * Math.cos(ang + s * 0.5);
					py += 0.03 * Math.sin(ang + s * 0.5) - 0.004 * s;
				}
			}
		}
		int quadsA = q.quads;
		q.quads = 0;
		// Squash and bounce apply only to uncarved faces, keeping a carved mouth aligned with the
		// hole cut in the wall.
		double sx = 1, sy = 1, dy = 0;
		if (!carved && detail >= 1) {
			sx = r.sqx;
			sy = r.sqy;
			dy = (e == LAUGH ? 0.007 * Math.sin(t * 26) : 0)
				+ (r.giggling ? 0.003 * Math.sin(t * 44) : 0);
		}
		double fade = class_3532.method_15350((t - r.exprAt) / 0.14, 0, 1);
		float[] tint = TINT[e];
		class_2960[][] faceTexs = glass ? FACE_GLOW : FACE_TEX;
		float gk = (float) (0.85 + 0.15 * flick);
		q.bake = false;
		q.light = inner;
		q.boost = 0;
		// The outgoing expression is drawn at z = 0.292 just behind the incoming one at 0.293,
		// fading as fade goes from 0 to 1; it has no eye holes, so its eyes are not redrawn.
		if (fade < 1.0 && r.prevExpr != e && detail >= 1) {
			q.alpha = ch(faceA * (float) (1 - fade));
			q.c = consumers.getBuffer(layerOf(faceTexs[set][r.prevExpr], spirit, translucent));
			float[] tp = glass ? glassColour(glowColour(sr, sg, sb, GLOWMIX[r.prevExpr][0], GLOWMIX[r.prevExpr][1]), gk)
				: TINT[r.prevExpr];
			HOLES[0] = r.mouth;
			facePieces(q, HOLES, carved ? 1 : 0, 0.292, tp[0], tp[1], tp[2], sx, sy, dy);
		}
		q.alpha = ch(faceA * (float) (fade < 1.0 && detail >= 1 ? fade : 1.0));
		q.c = consumers.getBuffer(layerOf(faceTexs[set][e], spirit, translucent));
		float[] fc = glass ? glassColour(gc, gk) : tint;
		double open = c[EO] * r.eb;
		double gxs = class_3532.method_15350(r.lookX, -1, 1) * 0.8 * FPX;
		double gys = class_3532.method_15350(r.lookY, -1, 1) * 0.5 * FPX;
		int near = r.state == EYES ? r.eye : -1;
		faceInto(q, r, e, 0.293, fc[0], fc[1], fc[2], pieces, carved, sx, sy, dy,
			1f, near, gxs, gys, r.eb);
		r.quadsA = quadsA + q.quads;
		q.quads = 0;
		r.shellMode = spirit ? 1 : 0;
		r.shellAlpha = spirit ? shellA : alpha;
		r.stanceRgb = stanceRgb;
		r.camDist = dist;
		q.both = false;
		q.light = 0xF000F0;
		q.alpha = 255;
		float fa = alpha;
		int quadsB = 0;
		if (detail >= 1) {
			q.c = consumers.getBuffer(class_1921.method_23026(GLOW));
			double[] pp = r.pos;
			double pz = Math.min(pp[2], 0.23);
			float l1 = (float) (0.47 * gl) * fa;
			float l2 = (float) (0.23 * gl) * fa;
			glowQuad(q, pp[0], pp[1], pz, 0.30, 0.30, sr * l1, sg * l1, sb * l1);
			glowQuad(q, pp[0], pp[1], pz - 0.15, 0.34, 0.34, sr * l2, sg * l2, sb * l2);
			if (detail >= 2) {
				float eg = (float) (0.18 * gl) * fa;
				for (int sd = 0; sd < 2; sd++) {
					int[] b = FEYE[fi][sd];
					if (b != null) {
						glowQuad(q, (fcx(b[0]) + fcx(b[2])) / 2.0, (fry(b[1]) + fry(b[3])) / 2.0, 0.296,
							(b[2] - b[0]) * FPX * 0.9, (b[3] - b[1]) * FPX * 0.9, sr * eg, sg * eg, sb * eg);
					}
				}
				int[] M = FMOUTH[fi];
				if (M != null) {
					float mg = (float) (0.22 * gl) * fa;
					glowQuad(q, fcx((M[0] + M[2]) / 2.0), fry((M[1] + M[3]) / 2.0), 0.296,
						(M[2] - M[0]) * FPX * 0.62, (M[3] - M[1]) * FPX * 0.9, sr * mg, sg * mg, sb * mg);
				}
			}
			quadsB += q.quads;
			q.quads = 0;
		}
		r.stationaryLights = 0;
		r.pixieLights = detail >= 1 ? 2 : 0;
		// Overlay level rises from 35% to 100% of the glow as the cross-fade completes and is
		// reduced to 55% in glass mapping.
		float lvl = (float) (gl * (0.35 + 0.65 * fade)) * fa * (glass ? 0.55f : 1f);
		// Ink mapping stops before the glowing overlays.
		if (ink) {
			r.quadsB = quadsB;
			q.both = false;
			return;
		}
		// Overlays are emitted double-sided.
		q.both = true;
		if (fade < 1.0 && r.prevExpr != e && detail >= 1) {
			float[] gp = glowColour(sr, sg, sb, GLOWMIX[r.prevExpr][0], GLOWMIX[r.prevExpr][1]);
			float lp = (float) (gl * (1.0 - fade)) * fa;
			q.c = consumers.getBuffer(class_1921.method_23026(FACE_GLOW[set][r.prevExpr]));
			HOLES[0] = r.mouth;
			facePieces(q, HOLES, carved ? 1 : 0, 0.295, gp[0] * lp, gp[1] * lp, gp[2] * lp, sx, sy, dy);
		}
		q.c = consumers.getBuffer(class_1921.method_23026(FACE_GLOW[set][e]));
		q.both = true;
		faceInto(q, r, e, 0.295, gc[0] * lvl, gc[1] * lvl, gc[2] * lvl,
			pieces, carved, sx, sy, dy, 0.35f, near, gxs, gys, r.eb);
		r.quadsB = quadsB + q.quads;
		q.both = false;
	}

	/**
	 * Chooses the render layer for a face texture: method_42600 when spirit, otherwise
	 * method_23580 or method_23578 depending on translucent.
	 */
	private static class_1921 layerOf(class_2960 tex, boolean spirit, boolean translucent) {
		return spirit ? class_1921.method_42600(tex)
			: (translucent ? class_1921.method_23580(tex) : class_1921.method_23578(tex));
	}

	/**
	 * Brightens a colour by 5% plus 0.10 per channel, caps it at 1 and scales by k.
	 */
	private static float[] glassColour(float[] c, float k) {
		return new float[] {
			Math.min(1f, c[0] * 1.05f + 0.10f) * k,
			Math.min(1f, c[1] * 1.05f + 0.10f) * k,
			Math.min(1f, c[2] * 1.05f + 0.10f) * k
		};
	}

	/**
	 * Pushes the stance colour toward (1, 0.36, 0.16) by hot, then toward white by white. For
	 * ANGRY (0.45, 0.3) from black: red 0.45 then 0.615, green 0.162 then 0.413, blue 0.072 then
	 * 0.350.
	 */
	private static float[] glowColour(float sr, float sg, float sb, double hot, double white) {
		float r = sr, g = sg, b = sb;
		r += (float) ((1 - r) * hot);
		g += (float) ((0.36 - g) * hot);
		b += (float) ((0.16 - b) * hot);
		r += (float) ((1 - r) * white);
		g += (float) ((1 - g) * white);
		b += (float) ((1 - b) * white);
		return new float[] { r, g, b };
	}

	/**
	 * The one vertex sink shared by every draw call.
	 */
	private static final VertexSink SINK = new VertexSink();

	/**
	 * Returns mouth opening, eye opening, pupil, brow angle, brow y, face glow and the two look
	 * values, in that order.
	 */
	public static double[] numbers(Rig r) {
		double[] c = r.cur;
		return new double[] {
			r.mouthOpen(), r.eyeOpen(), c[PU], c[BA], c[BY], r.flick * c[GL], r.lookX, r.lookY
		};
	}

	/**
	 * Locale.ROOT keeps the decimal separator a dot whatever the default locale.
	 */
	public static String describe(Rig r) {
		return String.format(Locale.ROOT,
			"expr %d, pixie %s at (%.3f %.3f %.3f), mouth open %.2f, eyes %.2f, face glow %.2f",
			r.expr, STATE_NAMES[r.state], r.pos[0], r.pos[1], r.pos[2],
			r.mouthOpen(), r.eyeOpen(), r.flick * r.cur[GL]);
	}
}
