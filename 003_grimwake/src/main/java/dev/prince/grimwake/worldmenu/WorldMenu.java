package dev.prince.grimwake.worldmenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * A server-driven 3D menu opened in front of a player: display entities placed on a plane in front of
 * an anchor, with a server-side raycast for hover and clicks routed to handlers on the server.
 *
 * <p>Drive the whole surface inside {@link #frame} (and {@link #page} for per-page content).
 */
public final class WorldMenu {

	/** Interpolation ticks of the grow-in animation. */
	public static final int INTRO_TICKS = 8;
	/** Ticks the close animation runs before the entities are removed. */
	public static final int OUTRO_TICKS = 6;
	/** Distance from the eye to the menu plane, meters. */
	public static final double DEFAULT_DISTANCE = 2.47;
	final class_3222 owner;
	final class_3218 world;
	final class_243 eye; // snapshot of the anchor at open — the menu never re-follows the player
	final float yaw, pitch;
	final double distance;
	final Map<String, Piece> pieces = new LinkedHashMap<>();
	final Map<String, Button> buttons = new LinkedHashMap<>();
	private final class_243 fwd, left, up;

	/** Layer routing for newly created elements: {@code "frame"} (stable chrome) or {@code "page"}. */
	String layer = "frame";
	/** True until the first tick: pieces created now grow in. */
	boolean introWindow = true;
	/** Set once close() or closeNow() runs. */
	boolean closing;
	int age;
	/** Age at which a closing menu is removed; armed by close(). */
	int closeAt = -1;
	/** Age at which the click pulse reverts. */
	int pulseUntil = -1;
	/** Set once the grow-in has been started. */
	private boolean introDone;
	/** Click callback. */
	private java.util.function.Consumer<MenuClick> clickHandler = c -> {};
	/** Runs once when the menu begins to close. */
	private Runnable closeHandler = () -> {};
	private net.minecraft.class_3414 clickSound = net.minecraft.class_3417.field_15015.comp_349();
	private float clickPitch = 1.2f;
	private Button hoveredButton;
	private String pressed = "";
	/** Idle-float amplitude, meters; 0 disables the bob. */
	float idle;
	/** Idle phase: floaty pieces rest -idle or +idle off target and swap every 40 ticks from this. */
	int idlePhase;
	/** Hover callback: receives the hovered button id, or null when nothing is hovered. */
	private java.util.function.BiConsumer<class_3222, String> hoverHandler = (o, id) -> {};
	/** Hover enter/leave — driven by the server's own raycast. */
	public WorldMenu onHover(java.util.function.BiConsumer<class_3222, String> handler) {
		hoverHandler = handler;
		return this;
	}

	private float hoverGrow = 1.08f;

	/** Maximum distance given when the menu was opened. */
	final double maxDist;

	/** Project the whole menu in the direction the player is looking. */
	WorldMenu(class_3222 owner, double distance) {
		this(owner, owner.method_33571(), owner.method_36454(), owner.method_36455(), distance, 6.0);
	}

	/** Anchored at any world point with a yaw and no pitch. */
	WorldMenu(class_3222 owner, class_243 anchor, float yaw, double distance, double maxDist) {
		this(owner, anchor, yaw, 0f, distance, maxDist);
	}

	/** Full anchor with yaw and pitch. */
	private WorldMenu(class_3222 owner, class_243 anchor, float yaw, float pitch, double distance, double maxDist) {
		this.owner = owner;
		this.world = owner.method_51469();
		this.eye = anchor;
		this.yaw = yaw;
		this.pitch = pitch;
		this.distance = distance;
		this.maxDist = maxDist;
		double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch);
		fwd = new class_243(-Math.sin(ry) * Math.cos(rp), -Math.sin(rp), Math.cos(ry) * Math.cos(rp));
		left = new class_243(Math.cos(ry), 0, Math.sin(ry));
		up = fwd.method_1036(left);
	}

	public class_3222 owner() {
		return owner;
	}

	/** True while this menu owns the player's menu slot. */
	public boolean isOpen() {
		return !closing && WorldMenus.get(owner) == this;
	}

	public boolean isClosing() {
		return closing;
	}

	/** The anchor point the menu plane is projected from. */
	public class_243 anchor() {
		return eye;
	}

	/** The plane's +local-X direction. */
	public class_243 right() {
		return left.method_1021(-1);
	}

	/** Converts layout units to a world position: +x right, +y up, +z away from the anchor. */
	public class_243 world(double x, double y, double z) {
		return eye.method_1019(left.method_1021(-x)).method_1019(up.method_1021(y))
				.method_1019(fwd.method_1021(distance + z));
	}

	class_3218 serverWorld() {
		return world;
	}

	// ===== snapshots (do not mutate the maps through these) =====

	public Collection<Piece> pieces() {
		return pieces.values();
	}

	/** The live entities of all pieces, plus every box of every button. */
	public java.util.List<class_1297> entities() {
		ArrayList<class_1297> out = new ArrayList<>();
		for (Piece p : pieces.values())
			if (p.entity != null)
				out.add(p.entity);
		for (Button b : buttons.values())
			out.addAll(b.boxes);
		return out;
	}

	public Piece piece(String key) {
		return pieces.get(key);
	}

	public Button findButton(String key) {
		return buttons.get(key);
	}

	/** True until the first tick, while newly created pieces still grow in. */
	public boolean intro() {
		return introWindow;
	}

	/** Click sink. Receives a {@link MenuClick} snapshot. */
	public WorldMenu onClick(java.util.function.Consumer<MenuClick> handler) {
		clickHandler = handler;
		return this;
	}

	/** Close sink — runs once when the menu begins to close. */
	public WorldMenu onClose(Runnable handler) {
		closeHandler = handler;
		return this;
	}

	/** Every button's click sound. */
	public WorldMenu clickSound(net.minecraft.class_3414 sound, float pitch) {
		clickSound = sound;
		clickPitch = pitch;
		return this;
	}

	/** Hover growth ratio for buttons; 1.0 disables. Default 1.08. */
	public WorldMenu hoverGrow(float scale) {
		hoverGrow = scale;
		return this;
	}

	/** Amplitude (meters) of the idle floating bob of floaty pieces. Default 0 (off). */
	public WorldMenu idleFloat(float amplitude) {
		idle = amplitude;
		return this;
	}

	// ===== element declaration — get-or-create, diffed visuals, sticky across frame() rebuilds =====

	private Piece get(String key, Piece.Kind kind) {
		Piece p = pieces.get(key);
		if (p != null && p.kind != kind) { // key kept, kind changed: the old entity dies
			p.remove();
			pieces.remove(key);
			p = null;
		}
		if (p == null) {
			p = new Piece(this, key, kind);
			p.layer = layer;
			p.growIn = introWindow && !closing; // only pieces created before the first tick grow in
			pieces.put(key, p);
		}
		p.seen = true;
		return p;
	}

	/** Gets-or-creates an item piece and returns it for styling. */
	public Piece item(String key) {
		return get(key, Piece.Kind.ITEM);
	}

	public Piece item(String key, net.minecraft.class_1799 stack, double x, double y, double z, float scale) {
		return item(key).stack(stack).at(x, y, z).scale(scale);
	}

	public Piece text(String key) {
		return get(key, Piece.Kind.TEXT);
	}

	public Piece text(String key, net.minecraft.class_2561 text, double x, double y, double z, float scale) {
		return text(key).text(text).at(x, y, z).scale(scale);
	}

	public Piece block(String key) {
		return get(key, Piece.Kind.BLOCK);
	}

	public Piece block(String key, net.minecraft.class_2680 state, double x, double y, double z, float scale) {
		return block(key).block(state).at(x, y, z).scale(scale);
	}

	/** Gets-or-creates a button. */
	public Button button(String key) {
		Button b = buttons.get(key);
		if (b == null) {
			b = new Button(this, key);
			b.layer = layer;
			buttons.put(key, b);
		}
		b.seen = true;
		return b;
	}

	/** As {@link #item(String, net.minecraft.class_1799, double, double, double, float)} but for the click volume. */
	public Button button(String key, String id, double x, double y, double z, float w, float h) {
		return button(key).id(id).area(x, y, z, w, h);
	}

	/** Removes a piece or button by key (no-op if absent). Its entity dies immediately. */
	public void remove(String key) {
		Piece p = pieces.remove(key);
		if (p != null)
			p.remove();
		Button b = buttons.remove(key);
		if (b != null)
			b.remove();
	}

	/** Rebuilds the page layer: after {@code build}, page pieces and buttons not touched are removed. */
	public WorldMenu page(java.util.function.Consumer<WorldMenu> build) {
		for (Piece p : pieces.values())
			if (p.layer.equals("page"))
				p.seen = false;
		for (Button b : buttons.values())
			if (b.layer.equals("page"))
				b.seen = false;
		String before = layer;
		layer = "page";
		try {
			build.accept(this);
		} finally {
			layer = before;
		}
		pieces.values().removeIf(p -> {
			if (p.layer.equals("page") && !p.seen) {
				p.remove();
				return true;
			}
			return false;
		});
		buttons.values().removeIf(b -> {
			if (b.layer.equals("page") && !b.seen) {
				b.remove();
				return true;
			}
			return false;
		});
		return this;
	}

	/** Opens the frame layer: everything declared inside is chrome that survives page rebuilds. */
	public WorldMenu frame(java.util.function.Consumer<WorldMenu> build) {
		String before = layer;
		layer = "frame";
		try {
			build.accept(this);
		} finally {
			layer = before;
		}
		return this;
	}

	// ===== per-tick machinery =====

	/** Spawns any missing entities and flushes dirty transforms. Cheap when nothing changed. */
	public void flush() {
		for (Piece p : pieces.values()) {
			if (p.entity == null) {
				if (!closing)
					p.spawn(); // a closing menu must not birth new entities
				continue;
			}
			if (!p.growIn) // growing pieces wait for the grow-in tick
				p.flush();
		}
		for (Button b : buttons.values())
			b.layout();
	}

	/**
	 * Starts the close animation: every piece shrinks away over {@link #OUTRO_TICKS}, then the menu
	 * is removed.
	 */
	public void close() {
		if (closing)
			return;
		closing = true;
		// counted in menu age ticks
		closeAt = age + OUTRO_TICKS + 1;
		// re-layout every button for the closing state
		for (Button b : buttons.values())
			b.layoutDirty = true;
		for (Button b : buttons.values())
			b.layout();
		// shrink every spawned piece away
		for (Piece p : pieces.values()) {
			p.growIn = false; // a still-booting piece must not rerun its grow-in mid-hide
			if (p.entity != null)
				p.hidden(true).smooth(OUTRO_TICKS);
		}
		flush();
		WorldMenus.menuClosing(this);
		try {
			closeHandler.run();
		} catch (RuntimeException e) { // a failing handler must not stop the close
			WorldMenus.LOG.warn("world menu close failed", e);
		}
	}

	/** Removes every entity at once, without animation. */
	public void closeNow() {
		boolean first = !closing;
		closing = true;
		for (Piece p : pieces.values())
			p.remove();
		for (Button b : buttons.values())
			b.remove();
		pieces.clear();
		buttons.clear();
		WorldMenus.menuGone(this);
		if (first)
			try {
				closeHandler.run();
			} catch (RuntimeException e) { // a failing handler must not abort teardown
				WorldMenus.LOG.warn("world menu close failed", e);
			}
	}

	void tick() {
		if (!closing) {
			if (age == 0)
				introWindow = false; // pieces created from now on appear without growing in
			// one tick after spawning, grow the waiting pieces to their full size
			if (age == 1 && !introDone) {
				introDone = true;
				for (Piece p : pieces.values())
					if (p.growIn) {
						p.growIn = false;
						p.smooth(INTRO_TICKS);
						p.dirty = true;
					}
			}
			// every 40 ticks floaty pieces swap between +idle and -idle
			if (idle > 0 && age > 0 && age % 40 == 0) {
				idlePhase ^= 1;
				for (Piece p : pieces.values())
					if (p.floaty) {
						p.idleY = idlePhase == 1 ? idle : -idle;
						p.dirty = true;
						if (p.smooth == 0)
							p.smooth = 40;
					}
			}
			hover();
			if (pulseUntil >= 0 && age >= pulseUntil) { // pulse done: settle to the hover state
				pulseUntil = -1;
				if (!pressed.isEmpty()) {
					Piece p = pieces.get(pressed);
					if (p != null)
						p.effect(hoveredButton != null && hoveredButton.hoverKey.equals(pressed) ? hoverGrow : 1f,
								1f);
					pressed = "";
				}
			}
		}
		flush();
		age++;
		if (closing && closeAt >= 0 && age >= closeAt)
			closeNow(); // the close animation has finished
	}

	/** Server-side raycast from the owner's eyes over 6 blocks; the nearest enabled button gets the hover. */
	private void hover() {
		if (buttons.isEmpty()) {
			if (hoveredButton != null)
				setHover(null);
			return;
		}
		net.minecraft.class_243 start = owner.method_33571();
		net.minecraft.class_243 end = start.method_1019(owner.method_5828(1f).method_1021(6));
		Button best = null;
		double bestD = Double.MAX_VALUE;
		for (Button b : buttons.values()) {
			if (!b.enabled)
				continue;
			double d = b.ray(start, end);
			if (d < bestD) {
				bestD = d;
				best = b;
			}
		}
		if (best != hoveredButton)
			setHover(best);
	}

	private void setHover(Button now) {
		Button old = hoveredButton;
		hoveredButton = now;
		if (old != null)
			hoverEffects(old, false);
		if (now != null)
			hoverEffects(now, true);
		try {
			hoverHandler.accept(owner, now == null ? null : now.id);
		} catch (RuntimeException e) {
			WorldMenus.LOG.warn("world menu hover failed", e);
		}
	}

	/** Everything a hovered button does: its hover piece grows, its item swaps stack, its lift piece moves. */
	private void hoverEffects(Button b, boolean on) {
		Piece grow = pieces.get(b.hoverKey);
		if (grow != null) {
			grow.effect(on ? hoverGrow : 1f, grow.pulse);
			grow.smooth(3);
		}
		Piece item = pieces.get(b.itemKey);
		if (item != null) {
			item.hoverFx(on ? b.hoverStack : null, item.hoverLift);
			item.smooth(3);
		}
		Piece lift = pieces.get(b.liftKey);
		if (lift != null) {
			lift.hoverFx(lift.hoverStack, on ? b.lift : 0);
			lift.smooth(3);
		}
	}

	/** Handles a button click; the sneak state is passed along to the handler. */
	void click(Button b, boolean left) {
		if (closing || b.id == null)
			return;
		// short press pulse, reverted after a few ticks
		Piece p = pieces.get(b.hoverKey);
		if (p != null) {
			p.effect(hoverGrow * 0.9f, 0.92f);
			p.smooth(2);
			pressed = b.hoverKey;
			pulseUntil = age + 3;
		}
		owner.method_51469().method_43128(null, owner.method_23317(), owner.method_23318(),
				owner.method_23321(), clickSound, net.minecraft.class_3419.field_15248, 0.5f, clickPitch);
		try {
			clickHandler.accept(new MenuClick(owner, b.id, left, owner.method_5715()));
		} catch (RuntimeException e) {
			WorldMenus.LOG.warn("world menu click failed", e);
		}
	}
}
