package dev.prince.grimwake.cthulhu;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * Targeting helpers for the drain: find the living entity a player is aiming at, with line of sight.
 */
public final class CthulhuDrain {
	private CthulhuDrain() {}

	/** Drain range in blocks. */
	public static final int RANGE = 24;

	/** The living target the player aims at within {@code range}, or null. A direct ray hit wins;
	 *  otherwise the visible target closest to the look direction inside a 7° cone. */
	static class_1309 aim(class_3222 p, double range) {
		class_243 eye = p.method_33571();
		class_243 dir = p.method_5828(1.0F);
		class_1937 world = p.method_37908();
		// Stop the search at the first block in the way.
		class_3965 block = world.method_17742(new class_3959(eye, eye.method_1019(dir.method_1021(range)),
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
		// When a block is hit, the range is cut to its distance plus 0.6. The margin lets an
		// entity right at the block face still be hit.
		double max = block.method_17783() == class_239.class_240.field_1333 ? range
				: Math.min(range, block.method_17784().method_1022(eye) + 0.6);
		class_3966 hit = class_1675.method_18075(p, eye, eye.method_1019(dir.method_1021(max)),
				p.method_5829().method_18804(dir.method_1021(max)).method_1014(1.0), target -> valid(p, target), max * max);
		if (hit != null && hit.method_17782() instanceof class_1309 l) return l;
		class_1309 best = null;
		// cos 7° ≈ 0.9925. Each accepted candidate raises the bar, so the one closest to the look
		// direction wins.
		double bestDot = Math.cos(Math.toRadians(7.0));
		for (class_1309 e : world.method_8390(class_1309.class, p.method_5829().method_1014(max),
				candidate -> valid(p, candidate) && candidate.method_5858(p) <= max * max)) {
			// The cone test aims at the target's mid-height.
			class_243 to = e.method_19538().method_1031(0.0, e.method_17682() / 2.0F, 0.0).method_1020(eye);
			double dot = to.method_1029().method_1026(dir);
			// The block ray runs only for candidates already inside the cone.
			if (dot >= bestDot && clear(p, e)) {
				bestDot = dot;
				best = e;
			}
		}
		return best;
	}

	/** Living, not the caster, not a spectator, not an ally, not a spirit; players only when PvP allows it. */
	private static boolean valid(class_3222 p, class_1297 e) {
		if (e instanceof class_1309 l && e != p && l.method_5805() && !l.method_7325() && !CthulhuAllies.isAlly(p, l)) {
			// A player target needs both the server check and the check against the caster to
			// pass.
			if (l instanceof class_1657 other && (!p.method_5682().method_3852() || !p.method_7256(other))) return false;
			return !CthulhuSpirits.isSpirit(l);
		}
		return false;
	}

	/** True if no block stands between {@code from}'s eyes and a point on {@code to}'s body. */
	static boolean clear(class_1297 from, class_1297 to) {
		class_1937 w = from.method_37908();
		class_243 a = from.method_33571();
		// The ray ends at 60% of the target's height, not at its feet.
		class_243 b = to.method_19538().method_1031(0.0, to.method_17682() * 0.6, 0.0);
		return w.method_17742(new class_3959(a, b, class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
				from)).method_17783() == class_239.class_240.field_1333;
	}
}
