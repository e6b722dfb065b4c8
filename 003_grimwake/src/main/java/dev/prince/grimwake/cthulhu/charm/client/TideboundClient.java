package dev.prince.grimwake.cthulhu.charm.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1685;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;

/**
 * Client half of the tidebound spirit: remembers a stack per entity id and
 * draws it as a spinning, scaled-up item model oriented along the entity.
 */
public final class TideboundClient {

	private TideboundClient() {
	}

	/** Stack per entity id, and the time each entry was last put. */
	private static final Map<Integer, class_1799> ITEMS = new HashMap<>();
	/**
	 * Keyed in step with ITEMS; every put and removal touches both.
	 */
	private static final Map<Integer, Long> AT = new HashMap<>();

	static void put(int id, class_1799 s, long now) {
		ITEMS.put(id, s);
		AT.put(id, now);
	}

	public static class_1799 stackFor(int id) {
		return ITEMS.isEmpty() ? null : ITEMS.get(id);
	}

	static void clear() {
		ITEMS.clear();
		AT.clear();
	}

	/** Drops entries last put more than 60 ticks ago whose entity is no
	 *  longer in the world. */
	static void prune(class_310 c, long now) {
		if (ITEMS.isEmpty() || c.field_1687 == null) return;
		// Keeps an entry if it is 60 ticks old or less, or its entity still exists.
		AT.entrySet().removeIf(e -> {
			boolean old = now - e.getValue() > 60L
					&& c.field_1687.method_8469(e.getKey()) == null;
			if (old) ITEMS.remove(e.getKey());
			return old;
		});
	}

	public static int knownForTests() {
		return ITEMS.size();
	}

	/** Count of spirits drawn by {@link #render}, for diagnostics. */
	public static long drawn;

	/** Draws the carried-item fish into {@code m}. Returns whether drawn. */
	public static boolean render(class_1685 e, class_1799 stack, float delta, class_4587 m, class_4597 vcp, int light) {
		class_310 c = class_310.method_1551();
		if (c.field_1687 == null) return false;
		// Push and the pop in finally stay paired even if drawing throws.
		m.method_22903();
		try {
			// Orient along the entity's interpolated yaw and pitch.
			m.method_22907(class_7833.field_40716.rotationDegrees(class_3532.method_16439(delta, e.field_5982, e.method_36454()) - 90f));
			m.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_16439(delta, e.field_6004, e.method_36455()) + 90f));
			// Spin with the entity's age.
			float t = (e.field_6012 + delta) * 38f;
			m.method_22907(class_7833.field_40716.rotationDegrees(t));
			m.method_22907(class_7833.field_40718.rotationDegrees(-135f));
			m.method_22905(1.5f, 1.5f, 1.5f);

			// Draw the stack with its fixed-display model.
			c.method_1480().method_23178(stack, class_811.field_4319,
					light, class_4608.field_21444,
					m, vcp, c.field_1687, e.method_5628());
			// Counted only when the item draw returned without throwing.
			drawn++;
		} finally {
			m.method_22909();
		}
		return true;
	}
}
