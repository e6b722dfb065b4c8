package dev.prince.grimwake.worldmenu;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1799;

/**
 * One display entity owned by a menu. Every mutator is a no-op when the value is unchanged, so styles
 * can be applied idempotently every frame; changes only flag the piece dirty and {@link #flush} writes
 * them to the entity once.
 */
public final class Piece {

	public enum Kind {
		ITEM, TEXT, BLOCK
	}

	final WorldMenu menu;
	final String key;
	final Kind kind;

	/** Layer this piece belongs to — {@code "frame"} for the stable chrome or {@code "page"}. */
	String layer = "frame";
	/** Scratch flag used by {@link WorldMenu#page} to reconcile a page's contents. */
	boolean seen = true;

	class_1297 entity;
	double x, y, z; // layout position, relative to the menu's anchor, yaw and pitch
	boolean moved = true; // position changed but not yet applied
	float sx = 1f, sy = 1f, sz = 1f; // live scale (before hide and hover/pulse)
	float shiftX, shiftY, shiftZ; // local-space translation
	float spin; // degrees
	boolean hidden;
	/** Set when any style attribute changed since the last flush; the entity NBT is only rewritten then. */
	boolean dirty = true;
	int smooth = 0; // interpolation ticks for the next change only
	class_1799 stack = class_1799.field_8037;
	/** Item display mode name; {@code "fixed"} by default. */
	String itemMode = "fixed";
	net.minecraft.class_2561 text = net.minecraft.class_2561.method_43473();
	int lineWidth = 200;
	int textBg = 0x00000000, textAlpha = -1;
	String align = "center";
	net.minecraft.class_2680 block;
	String billboard = "fixed"; // billboard mode names: fixed, center, horizontal, vertical
	int light = 15; // light level, used for both block and sky
	float viewRange = 2.0f; // entity view range

	int glowColor = -1; // >= 0 enables the coloured glow outline
	float hoverScale = 1f, pulse = 1f; // owner-state scale, composed with hide
	/** Idle floating offset along the vertical axis — applied only to {@link #floaty} pieces. */
	float idleY;
	/** False keeps the piece still while the rest of the menu bobs. */
	boolean floaty;
	/** Set while the piece waits for its grow-in: it spawns at zero scale and is skipped by the menu's flush. */
	boolean growIn;
	/** Stack shown instead of {@link #stack} while hovered. */
	net.minecraft.class_1799 hoverStack;
	float hoverLift;
	float tiltX;

	public Piece floaty(boolean f) {
		floaty = f;
		return this;
	}

	public boolean alive() {
		return entity != null && !entity.method_31481();
	}

	public class_1297 entity() {
		return entity;
	}

	/** True while this piece still waits to grow in. */
	public boolean growing() {
		return growIn;
	}

	public UUID uuid() {
		return entity == null ? null : entity.method_5667();
	}

	public String key() {
		return key;
	}

	Piece(WorldMenu menu, String key, Kind kind) {
		this.menu = menu;
		this.key = key;
		this.kind = kind;
	}

	// ===== fluent mutators — each flags dirty only when the value actually changes =====

	public Piece at(double x, double y, double z) {
		if (this.x != x || this.y != y || this.z != z) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.moved = true;
			this.dirty = true;
		}
		return this;
	}

	public Piece scale(float s) {
		return scale(s, s, s);
	}

	public Piece scale(float x, float y, float z) {
		if (sx != x || sy != y || sz != z) {
			sx = x;
			sy = y;
			sz = z;
			dirty = true;
		}
		return this;
	}

	/**
	 * Offsets the piece in the entity's local space, so it turns with the menu and rides the intro,
	 * hover and idle motion.
	 */
	public Piece shift(float x, float y, float z) {
		if (shiftX != x || shiftY != y || shiftZ != z) {
			shiftX = x;
			shiftY = y;
			shiftZ = z;
			dirty = true;
		}
		return this;
	}

	/** Spins the piece about its vertical axis, in degrees. */
	public Piece spin(float degrees) {
		if (spin != degrees) {
			spin = degrees;
			dirty = true;
		}
		return this;
	}

	/** Owner hover state: an item may show a second stack and/or move toward the viewer. */
	void hoverFx(net.minecraft.class_1799 stack, float lift) {
		if (hoverStack != stack || hoverLift != lift) {
			hoverStack = stack;
			hoverLift = lift;
			dirty = true;
		}
	}

	/** Tilts the piece about its horizontal axis, in degrees. */
	public Piece tilt(float degrees) {
		if (tiltX != degrees) {
			tiltX = degrees;
			dirty = true;
		}
		return this;
	}

	public Piece hidden(boolean h) {
		if (hidden != h) {
			hidden = h;
			dirty = true;
		}
		return this;
	}

	/** Smooth (interpolate) the NEXT change over this many ticks. Also marks the piece dirty. */
	public Piece smooth(int ticks) {
		this.smooth = ticks;
		this.dirty = true;
		return this;
	}

	public Piece light(int l) {
		if (light != l) {
			light = l;
			dirty = true;
		}
		return this;
	}

	public Piece billboard(String mode) {
		if (!billboard.equals(mode)) {
			billboard = mode;
			dirty = true;
		}
		return this;
	}

	public Piece glow(int rgb) {
		if (glowColor != rgb) {
			glowColor = rgb;
			dirty = true;
		}
		return this;
	}

	public Piece stack(net.minecraft.class_1799 s) {
		if (!net.minecraft.class_1799.method_7973(stack, s)) {
			stack = s.method_7972();
			dirty = true;
		}
		return this;
	}

	/** The item display mode, by name: {@code fixed}, {@code gui}, … */
	public Piece itemMode(String mode) {
		if (!itemMode.equals(mode)) {
			itemMode = mode;
			dirty = true;
		}
		return this;
	}

	/** Shows a glass piece with the given model and colour. */
	public Piece glass(int model, int rgb) {
		return stack(WorldMenus.glass(model, rgb));
	}

	/** Recolours a glass piece, preserving its model. No-op on anything else. */
	public Piece tint(int rgb) {
		if (stack.method_31574(WorldMenus.GLASS_PIECE))
			return stack(WorldMenus.glass(WorldMenus.glassModel(stack), rgb));
		return this;
	}

	public Piece text(net.minecraft.class_2561 t) {
		if (!t.equals(text)) {
			text = t;
			dirty = true;
		}
		return this;
	}

	public Piece lineWidth(int w) {
		if (lineWidth != w) {
			lineWidth = w;
			dirty = true;
		}
		return this;
	}

	public Piece align(String a) {
		if (!align.equals(a)) {
			align = a;
			dirty = true;
		}
		return this;
	}

	public Piece background(int argb) {
		if (textBg != argb) {
			textBg = argb;
			dirty = true;
		}
		return this;
	}

	public Piece opacity(int o) {
		if (textAlpha != o) {
			textAlpha = o;
			dirty = true;
		}
		return this;
	}

	public Piece block(net.minecraft.class_2680 s) {
		if (block != s) {
			block = s;
			dirty = true;
		}
		return this;
	}

	/** Reassigns this piece to another layer. */
	public Piece layer(String l) {
		this.layer = l;
		return this;
	}

	/** Owner-state animation: hover grow and click pulse, composed multiplicatively with everything else. */
	void effect(float hover, float press) {
		if (hoverScale != hover || pulse != press) {
			hoverScale = hover;
			pulse = press;
			dirty = true;
		}
	}

	// ===== spawn, tick, remove =====

	net.minecraft.class_243 worldPos() {
		return menu.world(x, y, z);
	}

	void spawn() {
		// Pieces waiting to grow in are written at zero scale until the intro starts
		net.minecraft.class_3218 world = menu.serverWorld();
		net.minecraft.class_1299<?> type = switch (kind) {
			case ITEM -> net.minecraft.class_1299.field_42456;
			case TEXT -> net.minecraft.class_1299.field_42457;
			case BLOCK -> net.minecraft.class_1299.field_42460;
		};
		entity = type.method_5883(world);
		if (entity == null)
			return; // the type could not create an entity
		net.minecraft.class_243 p = worldPos();
		entity.method_5808(p.field_1352, p.field_1351, p.field_1350, menu.yaw, menu.pitch);
		entity.method_5875(true); // no gravity
		entity.method_5684(true); // invulnerable
		entity.method_5780("gw.menu");
		entity.method_5780("gw.menu." + menu.owner.method_5845());
		WorldMenus.track(entity.method_5667());
		moved = false;
		write(growIn); // zero scale while waiting to grow in
		if (!world.method_8649(entity)) { // spawn refused; the next flush retries
			WorldMenus.untrack(entity.method_5667());
			entity = null;
			moved = true;
			dirty = true;
			return;
		}
		dirty = growIn;
	}

	void flush() {
		if (!dirty || !alive())
			return;
		if (moved) {
			net.minecraft.class_243 p = worldPos();
			entity.method_5808(p.field_1352, p.field_1351, p.field_1350, menu.yaw, menu.pitch);
			moved = false;
		}
		write(false);
		dirty = false;
	}

	/** Rewrites this piece's entity data in one pass. {@code zero} flattens the scale. */
	private void write(boolean zero) {
		net.minecraft.class_2487 patch = new net.minecraft.class_2487();
		float k = (hidden || zero ? 0f : 1f) * hoverScale * pulse; // hide wins over hover/pulse
		net.minecraft.class_2487 tr = new net.minecraft.class_2487();
		// text displays are turned around to read from the menu side, plus spin and tilt
		double r = Math.toRadians(spin + (kind == Kind.TEXT ? 180 : 0)) / 2, a = Math.toRadians(tiltX) / 2;
		float sb = (float) Math.sin(r), cb = (float) Math.cos(r);
		float sa = (float) Math.sin(a), ca = (float) Math.cos(a);
		tr.method_10566("left_rotation", floats(sa * cb, ca * sb, sa * sb, ca * cb));
		tr.method_10566("right_rotation", floats(0f, 0f, 0f, 1f));
		// Block displays render from their minimum corner; centre them on the position
		float ox = 0, oy = 0, oz = 0;
		if (kind == Kind.BLOCK) {
			ox = -sx * k / 2;
			oy = -sy * k / 2;
			oz = -sz * k / 2;
		}
		tr.method_10566("translation", floats(shiftX + ox, shiftY + oy + idleY, shiftZ + oz - hoverLift));
		tr.method_10566("scale", floats(sx * k, sy * k, sz * k));
		patch.method_10566("transformation", tr);
		if (smooth > 0 && !zero) {
			patch.method_10569("start_interpolation", 0);
			patch.method_10569("interpolation_duration", smooth);
		} else
			patch.method_10569("interpolation_duration", 0);
		patch.method_10582("billboard", billboard);
		net.minecraft.class_2487 br = new net.minecraft.class_2487();
		br.method_10569("sky", light);
		br.method_10569("block", light);
		patch.method_10566("brightness", br);
		patch.method_10548("view_range", viewRange);
		if (glowColor >= 0) {
			patch.method_10556("Glowing", true);
			patch.method_10569("glow_color_override", glowColor);
		} else
			patch.method_10556("Glowing", false);
		switch (kind) {
			case ITEM -> {
				net.minecraft.class_1799 shown = hoverStack != null ? hoverStack : stack;
				net.minecraft.class_2487 item = new net.minecraft.class_2487();
				(shown.method_7960() ? new net.minecraft.class_1799(net.minecraft.class_1802.field_8077) : shown).method_7953(item);
				patch.method_10566("item", item);
				patch.method_10582("item_display", itemMode);
			}
			case TEXT -> {
				patch.method_10582("text", net.minecraft.class_2561.class_2562.method_10867(text));
				patch.method_10582("alignment", align);
				patch.method_10569("background", textBg);
				patch.method_10569("line_width", lineWidth);
				patch.method_10556("shadow", true);
				patch.method_10567("text_opacity", (byte) textAlpha);
			}
			case BLOCK -> {
				if (block != null)
					patch.method_10566("block_state", net.minecraft.class_2512.method_10686(block));
			}
		}
		net.minecraft.class_2487 c = entity.method_5647(new net.minecraft.class_2487());
		c.method_10543(patch);
		UUID u = entity.method_5667();
		entity.method_5651(c);
		entity.method_5826(u); // keep the entity's uuid across the data rewrite
		smooth = 0; // a smoothing window spans exactly one change
	}

	static net.minecraft.class_2499 floats(float... v) {
		net.minecraft.class_2499 l = new net.minecraft.class_2499();
		for (float f : v)
			l.add(net.minecraft.class_2494.method_23244(f));
		return l;
	}

	void remove() {
		if (entity != null) {
			WorldMenus.untrack(entity.method_5667());
			if (!entity.method_31481())
				entity.method_31472();
		}
	}

}
