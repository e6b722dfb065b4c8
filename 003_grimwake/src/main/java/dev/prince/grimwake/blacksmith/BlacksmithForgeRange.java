package dev.prince.grimwake.blacksmith;

import net.minecraft.class_2338;

/// The per-axis distance within which a target position counts as in range of
/// the forge.
public final class BlacksmithForgeRange {
	/// Limits in blocks from the anchor position.
	public static final int HORIZONTAL = 256;
	public static final int VERTICAL = 256;

	private BlacksmithForgeRange() {
	}

	public static boolean contains(class_2338 anchor, class_2338 target) {
		// Long math keeps the difference from overflowing at extreme coordinates.
		return anchor != null
				&& target != null
				&& Math.abs((long) target.method_10263() - (long) anchor.method_10263()) <= HORIZONTAL
				&& Math.abs((long) target.method_10260() - (long) anchor.method_10260()) <= HORIZONTAL
				&& Math.abs((long) target.method_10264() - (long) anchor.method_10264()) <= VERTICAL;
	}
}
