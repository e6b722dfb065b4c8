package dev.prince.grimwake.gluttonysign;

/**
 * Canvas-space layout of the gluttony sign.
 */
public final class GluttonySlots {
	/** Design canvas size. */
	public static final float CANVAS_W = 480f, CANVAS_H = 292f;

	public static final float MACHINE_H = 212f;

	public static final float SIGN_W = 4.40f;

	/**
	 * Keeps the canvas aspect: 4.40 × 292 / 480 = 2.6766667.
	 */
	public static final float SIGN_H = 2.6766667f;

	/* ===================== Tab row ===================== */

	public static final float[] TAB_ROW = { 224f, 252f };

	public static final float[] NAV_ROW = { 258f, 286f };

	/** Tab row start, pitch and width. */
	public static final float TAB_X0 = 8f, TAB_STEP = 117f, TAB_W = 109f;

	public static final float CHIP_LEAN = 6;

	/* ===================== Board ===================== */
	public static final float BOARD_W = 436f;
	public static final float BOARD_R = 20;

	/**
	 * Tab i starts at TAB_X0 + i × TAB_STEP; the last ends at 8 + 3 × 117 + 109 = 468, inside the
	 * canvas.
	 */
	public static final int TAB_COUNT = 4;

	/** Handle span and radius. */
	public static final float HANDLE_Y0 = 74, HANDLE_Y1 = 142, HANDLE_R = 12;

	/** Board corner mounting holes. */
	public static final float HOLE_HANG_X = 24, HOLE_HANG_Y = 24, HOLE_R = 7;

	/** Handle-panel mounting hole. */
	public static final float HOLE_HANDLE_X = 458f, HOLE_HANDLE_Y = 108f;

	/**
	 * At 0, leanX returns x unchanged; LEAN 10 would shift y = 0 by 10 and y = 146 by 5.
	 */
	public static final float LEAN = 0f;

	/** Shifts x by LEAN, fully at y = 0 and not at all at the canvas bottom. */
	public static float leanX(float x, float y) { return x * 1f + LEAN * (1f - y / CANVAS_H); }

	private GluttonySlots() {}
}
