/*
 * Registers a board item and a seal item under the grimwake_reborn namespace, then builds stacks
 * of them with a display color and an alpha stored as NBT int tags; color() and alpha() read those
 * tags back and use defaults when they are absent. initialize() must run before any stack method,
 * because themed() throws while the item fields are still null. The other public constants are
 * fixed layout numbers: scales, offsets, depths, a hit size and five node positions.
 */
package dev.prince.grimwake;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class HollowHarvestAbilityUiLibrary {
	public static final class_2960 BOARD_ID = id("hollow_harvest_ritual_board");
	public static final class_2960 SEAL_ID = id("hollow_harvest_ritual_seal");
	public static final float BOARD_SCALE = 2.90F;
	public static final float SEAL_SCALE = 0.70F;
	public static final float ICON_SCALE = 0.28F;
	public static final double BOARD_Y = -0.04D;
	/**
	 * The four depths decrease in order: board 2.64, seal 2.56, content 2.47, click 2.39. Each
	 * layer therefore sits at a smaller depth than the one listed before it.
	 */
	public static final double BOARD_DEPTH = 2.64D;
	public static final double SEAL_DEPTH = 2.56D;
	public static final double CONTENT_DEPTH = 2.47D;
	public static final double CLICK_DEPTH = 2.39D;
	public static final float HIT_WIDTH = 0.7055F;
	public static final float HIT_HEIGHT = 0.748F;
	public static final double ICON_Y_OFFSET = 0.16D;
	public static final double TITLE_Y_OFFSET = -0.08D;
	public static final double DETAIL_Y_OFFSET = -0.26D;
	public static final float TITLE_SCALE = 0.166F;
	public static final float DETAIL_SCALE = 0.117F;
	public static final int ORIGINAL_WARM = 0xFFFFFF;
	public static final int AMBER = 0xFFDDB2;
	public static final int EMBER = 0xFF8C69;
	public static final String COLOR_TAG = "HollowUiColor";
	public static final String ALPHA_TAG = "HollowUiAlpha";

	public record Node(double x, double y) {
	}

	public static final List<Node> NODES = List.of(
		new Node(0.00D, 1.00D), new Node(1.13D, 0.18D), new Node(0.71D, -1.04D),
		new Node(-0.71D, -1.04D), new Node(-1.13D, 0.18D));

	private static class_1792 board;
	private static class_1792 seal;

	private HollowHarvestAbilityUiLibrary() {
	}

	private static class_2960 id(String path) {
		return new class_2960("grimwake_reborn", path);
	}

	/**
	 * Calling this more than once is harmless. The board field doubles as the done flag, so a
	 * second call returns before touching the registry.
	 */
	public static void initialize() {
		if (board != null) {
			return;
		}
		board = register(BOARD_ID);
		seal = register(SEAL_ID);
	}

	/**
	 * Returns the entry already registered under this id instead of registering it again, so this
	 * code registers each id at most once.
	 */
	private static class_1792 register(class_2960 id) {
		if (class_7923.field_41178.method_10250(id)) {
			return class_7923.field_41178.method_10223(id);
		}
		return class_2378.method_10230(class_7923.field_41178, id,
			new class_1792(new class_1792.class_1793().method_7889(1)));
	}

	public static class_1792 boardItem() {
		return board;
	}

	public static class_1792 sealItem() {
		return seal;
	}

	public static class_1799 boardStack() {
		return boardStack(ORIGINAL_WARM, 255);
	}

	public static class_1799 sealStack() {
		return sealStack(ORIGINAL_WARM, 255);
	}

	public static class_1799 boardStack(int rgb, int alpha) {
		return themed(board, rgb, alpha);
	}

	public static class_1799 sealStack(int rgb, int alpha) {
		return themed(seal, rgb, alpha);
	}

	/**
	 * Fails fast when initialize() has not run. Color keeps only the low 24 bits and alpha is
	 * clamped to 0..255; for example, rgb 0x12FF8C69 with alpha 300 is stored as 0xFF8C69 and 255.
	 */
	private static class_1799 themed(class_1792 item, int rgb, int alpha) {
		if (item == null) {
			throw new IllegalStateException("Register Hollow ritual UI pieces before use");
		}
		class_1799 stack = new class_1799(item);
		stack.method_7948().method_10569(COLOR_TAG, rgb & 0x00FFFFFF);
		stack.method_7948().method_10569(ALPHA_TAG, Math.max(0, Math.min(255, alpha)));
		return stack;
	}

	/**
	 * Returns ORIGINAL_WARM when the stack has no NBT, or when the tag is missing or not an int.
	 * Stored values are masked to 24 bits again on read.
	 */
	public static int color(class_1799 stack) {
		class_2487 nbt = stack.method_7969();
		// 3 is the NBT int tag type
		return nbt != null && nbt.method_10573(COLOR_TAG, 3)
			? nbt.method_10550(COLOR_TAG) & 0x00FFFFFF : ORIGINAL_WARM;
	}

	/**
	 * Uses the same fallback pattern with 255 as the default. The clamp also covers tags written
	 * by other code, so -7 reads as 0.
	 */
	public static int alpha(class_1799 stack) {
		class_2487 nbt = stack.method_7969();
		return nbt != null && nbt.method_10573(ALPHA_TAG, 3)
			? Math.max(0, Math.min(255, nbt.method_10550(ALPHA_TAG))) : 255;
	}
}
