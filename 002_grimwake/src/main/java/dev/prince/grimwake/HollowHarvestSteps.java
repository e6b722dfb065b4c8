package dev.prince.grimwake;

import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.minecraft.class_4050;

/**
 * Decides whether a player's step sounds are hushed. Server-side players are checked with
 * {@link #hovering}; client-side players are checked through the registered {@link #client} answer.
 */
public final class HollowHarvestSteps {
	/**
	 * Holds only static members; it is never instantiated.
	 */
	private HollowHarvestSteps() {
	}

	/**
	 * The client answer: whether this player's steps are hushed on the client. Null until registered;
	 * a missing answer means the step is not hushed.
	 */
	public static volatile Predicate<class_1657> client;

	/** Test-only switch: while on, every decision below bumps a counter. Off in production. */
	private static volatile boolean counting;
	private static final java.util.concurrent.atomic.LongAdder
		CLIENT_HELD = new java.util.concurrent.atomic.LongAdder(),
		CLIENT_PLAYED = new java.util.concurrent.atomic.LongAdder(),
		SERVER_HELD = new java.util.concurrent.atomic.LongAdder(),
		SERVER_PLAYED = new java.util.concurrent.atomic.LongAdder();

	/** Whether this entity's steps are hushed. Anything that is not a player never is. */
	public static boolean hush(class_1297 entity) {
		if (!(entity instanceof class_1657 p)) return false;
		boolean world = p.method_37908().method_8608();
		boolean held;
		if (world) {
			// Read the volatile field once, so the null check and the call use the same answer
			// even if it is swapped meanwhile.
			Predicate<class_1657> answer = client;
			held = answer != null && answer.test(p);
		} else {
			// On the server only server players are checked; any other player object there is
			// never hushed.
			held = p instanceof class_3222 sp && hovering(sp);
		}
		// Picks one of four counters by side and result. Nothing is counted while the switch is
		// off.
		if (counting) (world
			? held ? CLIENT_HELD : CLIENT_PLAYED
			: held ? SERVER_HELD : SERVER_PLAYED).increment();
		return held;
	}

	/** Whether this player is hovering: in a plain standing or crouching pose, not spectating,
	 *  invisible, sleeping, gliding, riding, swimming or climbing, with the origin active and the
	 *  hover mode on (mode 1) or set to night only (mode 0) while it is night. */
	public static boolean hovering(class_3222 p) {
		class_4050 pose = p.method_18376();
		// Only these two poses can hover; every other pose returns false before the remaining
		// checks.
		if (pose != class_4050.field_18076 && pose != class_4050.field_18081) return false;
		if (p.method_7325() || p.method_5767() || p.method_6113() || p.method_6128()
			|| p.method_5765() || p.method_5681() || p.method_6101()) return false;
		if (!HollowHarvestOrigin.active(p)) return false;
		int mode = HollowHarvestLook.hover(p);
		// && binds tighter than ||, so mode 1 always hovers, mode 0 only at night, and any other
		// mode never.
		return mode == 1 || mode == 0 && HollowHarvestOrigin.nightTime(p.method_51469());
	}

	/** Test-only: count decisions while {@code on}. */
	public static void countForTests(boolean on) {
		counting = on;
	}

	/** Test-only: zero every meter. */
	public static void resetForTests() {
		CLIENT_HELD.reset();
		CLIENT_PLAYED.reset();
		SERVER_HELD.reset();
		SERVER_PLAYED.reset();
	}

	/** Test-only: client held, client played, server held, server played. */
	public static long[] countsForTests() {
		return new long[]{CLIENT_HELD.sum(), CLIENT_PLAYED.sum(), SERVER_HELD.sum(), SERVER_PLAYED.sum()};
	}
}
