package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.DomainView;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Outline predicate: while the local player holds the item, nearby living
 * entities (other than armor stands) are outlined.
 */
public final class OwnerGlow {
	public static long asked;
	private OwnerGlow() {}

	public static boolean wants(class_1297 e) {
		// Only living entities; armor stands are excluded.
		if (!(e instanceof class_1309) || e instanceof class_1531)
			return false;
		class_310 c = class_310.method_1551();
		class_746 p = c.field_1724;
		// The local player is never outlined, nor entities from another world.
		if (p == null || e == p || e.method_37908() != c.field_1687
				|| !CthulhuHud.holds()) return false;
		int fx = OriginFxGate.level(3);
		if (fx <= 0) return false;
		// Range widens at full quality and while inside the local domain.
		double r = (fx >= 2 ? 32 : 20) + (DomainView.insideLocal ? 16 : 0);
		// Counts only checks that reach the range test.
		asked++;
		return e.method_5858(p) <= r * r;
	}

	/** Outline colour, depending on whether the player is inside the domain. */
	public static int colour(class_1297 e) {
		// The entity is not consulted; colour depends only on insideLocal.
		return DomainView.insideLocal ? 9106146 : 6269344;
	}
}
