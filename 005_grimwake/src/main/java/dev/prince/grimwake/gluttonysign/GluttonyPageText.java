/*
 * Tilts the text displays of open world menus to follow a folded sign surface, rewriting each
 * display's transformation once per server tick. attach validates the arguments and records a
 * per-owner binding from a menu piece key to its position, scale and label, and registers the tick
 * and server-stopped hooks on first use. apply walks every owner in the static MENUS map. It drops
 * menus and bindings that are no longer valid, and rewrites a display only when its binding
 * changed or its stored transformation no longer matches the last one written. Each binding
 * remembers the untilted input so repeated passes never stack the tilt.
 */
package dev.prince.grimwake.gluttonysign;

import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_4590;
import net.minecraft.class_8113;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps bound page text displays tilted to match the folded sign leaves,
 * re-applying their transformation whenever it is reset.
 */
public final class GluttonyPageText {
	/**
	 * Caps distinct owners; attach silently ignores a new owner once 64 are bound.
	 */
	private static final int MAX_MENUS = 64;
	private static final int MAX_TEXTS = 96;
	private static final float WIDTH = 4.36F, HEIGHT = 2.94F;
	private static final float FOLD_DEPTH = 0.055F;
	private static final float FOLD_SLOPE = 0.22F / 8.72F;
	private static final double CENTER_Y = 0.14D;

	/**
	 * Keyed by owner UUID; insertion order fixes the order apply visits menus.
	 */
	private static final Map<UUID, BoundMenu> MENUS = new LinkedHashMap<>();
	private static boolean initialized;
	private static long applies;

	/**
	 * Attach compares the menu by identity, so a new menu object for the same owner replaces all
	 * earlier bindings.
	 */
	private static final class BoundMenu {
		final WorldMenu menu;
		final Map<String, Binding> texts = new LinkedHashMap<>();

		BoundMenu(WorldMenu menu) {
			this.menu = menu;
		}
	}

	/**
	 * changed forces the next apply to rewrite; lastApplied is the transformation read back after
	 * the last write, and lastInput is the untilted value it was built from.
	 */
	private static final class Binding {
		final Piece piece;
		double x, y;
		float scale;
		String label;
		boolean changed = true;
		class_2520 lastApplied;
		class_2487 lastInput;

		Binding(Piece piece, double x, double y, float scale, String label) {
			this.piece = piece;
			update(x, y, scale, label);
		}

		void update(double x, double y, float scale, String label) {
			this.x = x;
			this.y = y;
			this.scale = scale;
			this.label = label;
			this.changed = true;
		}
	}

	/**
	 * Idempotent, so repeated attach calls register the hooks only once.
	 */
	private static void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		ServerTickEvents.END_SERVER_TICK.register(server -> apply());
		// Clearing on stop keeps bindings from carrying into a later server start.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> MENUS.clear());
	}

	public static void attach(
			WorldMenu menu,
			String key,
			double x,
			double y,
			float scale,
			String label
	) {
		// Invalid input is dropped without error: |x| up to 2.28, |y| up to HEIGHT, and scale in
		// (0, 2].
		if (menu == null || key == null || label == null
				|| key.length() > 160
				|| label.length() > 2048
				|| !Double.isFinite(x) || !Double.isFinite(y)
				|| Math.abs(x) > 2.28F
				|| Math.abs(y) > HEIGHT
				|| !Float.isFinite(scale) || scale <= 0.0F || scale > 2.0F) {
			return;
		}
		Piece piece = menu.piece(key);
		if (piece == null) {
			return;
		}
		initialize();
		UUID owner = menu.owner().method_5667();
		BoundMenu bound = MENUS.get(owner);
		if (bound == null || bound.menu != menu) {
			// The cap blocks only new owners; replacing an existing owner's menu is always
			// allowed.
			if (!MENUS.containsKey(owner) && MENUS.size() >= MAX_MENUS) {
				return;
			}
			bound = new BoundMenu(menu);
			MENUS.put(owner, bound);
		}
		Binding binding = bound.texts.get(key);
		// Same key and same piece: update in place and keep lastApplied and lastInput.
		if (binding != null && binding.piece == piece) {
			binding.update(x, y, scale, label);
			return;
		}
		// Only new keys count against the cap; a key whose piece changed gets a fresh binding.
		if (binding == null && bound.texts.size() >= MAX_TEXTS) {
			return;
		}
		bound.texts.put(key, new Binding(piece, x, y, scale, label));
	}

	/**
	 * tiltK grows from 0 at the centre to 1 at |x| = 2.18; the head fraction goes from 0.455 to
	 * 0.5, e.g. x = 2.18 gives 0.14 + 0.5 * 2.94 = 1.61.
	 */
	private static double leafTopY(double x) {
		double tiltK = Math.min(1.0D, Math.abs(x) / (WIDTH * 0.5D));
		double headT = 0.455D + 0.045D * tiltK;
		return CENTER_Y + headT * HEIGHT;
	}

	/**
	 * The foot fraction goes from -0.50 to -0.48, e.g. x = 0 gives 0.14 - 1.47 = -1.33.
	 */
	private static double leafBottomY(double x) {
		double tiltK = Math.min(1.0D, Math.abs(x) / (WIDTH * 0.5D));
		double footT = -0.50D + 0.02D * tiltK;
		return CENTER_Y + footT * HEIGHT;
	}

	/**
	 * Interpolates 0.02 at the leaf bottom to 0.045 at the top, scaled by HEIGHT / (WIDTH / 2) ≈
	 * 1.349 and signed by x; y outside the leaf extrapolates. Example x = 2.18, y = 0.14: bottom
	 * -1.271, top 1.61, vertical ≈ 0.490, slope ≈ 0.0322, result ≈ 0.0435.
	 */
	public static double slopeAt(double x, double y) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || Math.abs(x) < 0.0001D) {
			return 0.0D;
		}
		double bottom = leafBottomY(x);
		double top = leafTopY(x);
		double vertical = (y - bottom) / (top - bottom);
		double slope = 0.02D + vertical * (0.045D - 0.02D);
		return Math.signum(x) * HEIGHT / (WIDTH * 0.5D) * slope;
	}

	/**
	 * For x = 2.18, y = 0.14 this gives about 2.49 degrees.
	 */
	public static double angleDegreesForTests(double x, double y) {
		return Math.toDegrees(Math.atan(slopeAt(x, y)));
	}

	public static long appliedCountForTests() {
		return applies;
	}

	public static int boundCountForTests() {
		int count = 0;
		for (BoundMenu menu : MENUS.values()) {
			count += menu.texts.size();
		}
		return count;
	}

	private static void apply() {
		for (Iterator<BoundMenu> menuIterator = MENUS.values().iterator(); menuIterator.hasNext(); ) {
			BoundMenu bound = menuIterator.next();
			WorldMenu menu = bound.menu;
			class_3222 owner = menu.owner();
			// Drops the whole menu when the owner is removed or dead, has no server, or is no
			// longer the object the server returns for its UUID, or when the menu is neither open
			// nor closing.
			if (owner.method_31481() || !owner.method_5805()
					|| owner.method_5682() == null
					|| owner.method_5682().method_3760().method_14602(owner.method_5667()) != owner
					|| !(menu.isOpen() || menu.isClosing())) {
				menuIterator.remove();
				continue;
			}
			for (Iterator<Map.Entry<String, Binding>> iterator
					= bound.texts.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, Binding> entry = iterator.next();
				Binding binding = entry.getValue();
				Piece piece = binding.piece;
				// The menu now maps this key to another piece, so this binding is stale.
				if (menu.piece(entry.getKey()) != piece) {
					iterator.remove();
					continue;
				}
				// The entity is not present yet; keep the binding and retry next tick.
				if (piece.entity() == null) {
					continue;
				}
				// The entity is not of the required display type or is removed, so the binding is
				// dropped.
				if (!(piece.entity() instanceof class_8113.class_8123 display) || display.method_31481()) {
					iterator.remove();
					continue;
				}
				// Fast path that skips reading the data compound while nothing is marked changed
				// on either side.
				if (!binding.changed && binding.lastApplied != null
						&& !display.method_5841().method_12786()) {
					continue;
				}

				class_2487 compound = display.method_5647(new class_2487());
				class_2520 current = compound.method_10580("transformation");
				// Nothing reset the transformation since the last write.
				if (!binding.changed && current != null && current.equals(binding.lastApplied)) {
					continue;
				}
				// Start from the untilted input while the entity still holds the last applied output.
				class_2487 source = current != null && current.equals(binding.lastApplied)
						&& binding.lastInput != null
						? binding.lastInput
						: compound.method_10562("transformation");
				// Otherwise the entity's value was changed elsewhere, so that value becomes the
				// new untilted input.
				binding.lastInput = source.method_10553();
				// Type 5 asks for lists of float tags; missing or malformed lists have no 3
				// entries and the pass is skipped with changed still set.
				class_2499 scaleList = source.method_10554("scale", 5);
				class_2499 translationList = source.method_10554("translation", 5);
				if (scaleList.size() != 3 || translationList.size() != 3) {
					continue;
				}

				// Absolute values drop any mirroring in the input scale.
				float scaleX = Math.abs(scaleList.method_10604(0));
				float scaleY = Math.abs(scaleList.method_10604(1));
				float scaleZ = Math.abs(scaleList.method_10604(2));
				if (!Float.isFinite(scaleX) || !Float.isFinite(scaleY) || !Float.isFinite(scaleZ)) {
					continue;
				}
				// A label "a\nb" counts 2 lines, which moves the anchor down by 0.25 * scaleY.
				int lineCount = 1;
				for (int index = 0; index < binding.label.length(); index++) {
					if (binding.label.charAt(index) == '\n') {
						lineCount += 1;
					}
				}

				double slope = slopeAt(binding.x, binding.y);
				double normalZ = Math.abs(binding.x) < 0.0001D
						? 0.0D
						: Math.signum(binding.x) * FOLD_SLOPE;
				float zOffset = 0.0F;

				// The columns map local x to plusY, local y to plusX (up with plusY's part
				// removed) and local z to plusZ. With no tilt they are (-1,0,0), (0,1,0) and
				// (0,0,-1).
				Vector3f plusY = new Vector3f(-1f, (float) slope, (float) normalZ).normalize();
				Vector3f plusX = new Vector3f(0f, 1f, 0f)
						.sub(new Vector3f(plusY).mul(plusY.y))
						.normalize();
				Vector3f plusZ = new Vector3f(plusY).cross(plusX).normalize();
				Matrix3f rotation = new Matrix3f()
						.setColumn(0, plusY)
						.setColumn(1, plusX)
						.setColumn(2, plusZ);
				Quaternionf quaternion = new Quaternionf().setFromNormalized(rotation).normalize();
				// Shifts the input translation by -0.025 * scaleX along plusY and by -0.125 per
				// line times scaleY along plusX.
				float cornerX = -0.025F * scaleX;
				float cornerY = (zOffset - 0.125F * lineCount) * scaleY;
				Vector3f translation = new Vector3f(
						translationList.method_10604(0),
						translationList.method_10604(1),
						translationList.method_10604(2)
				)
						.add(new Vector3f(plusY).mul(cornerX))
						.add(new Vector3f(plusX).mul(cornerY));

				class_4590 affine = new class_4590(
						translation,
						quaternion,
						new Vector3f(scaleX, scaleY, scaleZ),
						new Quaternionf()
				);
				// If encoding fails the display is left untouched and the binding stays changed.
				Optional<class_2520> encoded = class_4590.field_42532.encodeStart(
						class_2509.field_11560,
						affine
				).result();
				if (encoded.isEmpty()) {
					continue;
				}
				compound.method_10566("transformation", encoded.get());
				UUID identity = display.method_5667();
				// The UUID is saved before the reload and set back after it, so the entity keeps
				// its identity.
				display.method_5651(compound);
				display.method_5826(identity);
				// The stored form is read back because later passes compare against exactly what
				// the entity holds.
				class_2520 normalized = display.method_5647(new class_2487())
						.method_10580("transformation");
				binding.lastApplied = normalized == null ? null : normalized.method_10707();
				binding.changed = false;
				applies += 1L;
			}
			// A menu with no bindings left is dropped as well.
			if (bound.texts.isEmpty()) {
				menuIterator.remove();
			}
		}
	}

	private GluttonyPageText() {
	}
}
