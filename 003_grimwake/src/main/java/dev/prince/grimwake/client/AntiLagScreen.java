/*
 * Builds and runs a full-screen settings and diagnostics menu for the Anti-Lag options held as
 * static state in Performance, plus server-side recovery requests sent through GrimwakeClient.
 * Each time the screen is set up, or the tab, the snapshot message or the settings change,
 * rebuild() recomputes the frame layout, clears every widget and adds the header, tab rail, the
 * current tab's widgets and the footer links. Every frame, render eases the intro and accent,
 * calls sample() at most every 250 ms to refresh the cached numbers, then draws panels, the tab's
 * custom content, the widgets and the info strip. Every setting change goes through edit(), which
 * pushes a Performance.capture() onto a 20-deep undo history before mutating.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.geo.client.GeoLod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_761;

/**
 * The Anti-Lag screen: presets, effect and form settings, per-origin modes, live
 * diagnostics and recovery actions. It only changes what the player sees.
 */
public final class AntiLagScreen extends class_437 {
	/**
	 * Glass alpha levels handed to MenuTheme.glass and their hover increments; the draw code
	 * writes the same values as literals (184 + hover * 48 for cards, 180 + hover * 58 for
	 * buttons, 224 for a selected tab, 196 for panels).
	 */
	static final int EDGE_TOP = 154;
	static final int EDGE_BOTTOM = 176;
	static final int PANEL = 196;
	static final int BUTTON = 180;
	static final int BUTTON_HOVER = 58;
	static final int CARD = 184;
	static final int CARD_HOVER = 48;
	static final int CARD_OFF = 144;
	static final int STATUS = 208;
	static final int PLAQUE = 236;
	static final int BRACKET = 179;
	static final int HOVER_BAR = 224;
	static final int TAB_SELECTED = 224;
	/**
	 * Packed RGB text colours. DIM marks disabled or secondary text, SECOND section headings, MID
	 * inactive labels, OFF_LABEL preset and link labels while inactive, DANGER the armed reset
	 * link.
	 */
	static final int LABEL = 14538960;
	static final int BODY = 13617341;
	static final int DESC = 14999254;
	static final int SECOND = 12104362;
	static final int MID = 11051674;
	static final int DIM = 9209470;
	static final int TITLE2 = 14538704;
	static final int DANGER = 14711402;
	static final int SEALED = 16743304;
	static final int OFF_LABEL = 7301734;
	/**
	 * INTRO_MS, HOVER_TAU and DROP match the literals used in render and tickHover: a 280 ms intro
	 * ease, a 60 ms hover time constant and an 8 px slide-in offset.
	 */
	static final float INTRO_MS = 280.0F;
	static final float TITLE_SCALE = 1.5F;
	static final float TITLE_MIX = 0.85F;
	static final float HOVER_TAU = 60.0F;
	static final float DROP = 8.0F;
	/**
	 * Status colours shared by the FPS number, the scope's 30 and 50 FPS lines, the spike marks,
	 * the server cell and the log line kinds.
	 */
	static final int GOOD = 8378020;
	static final int WARN = 15253850;
	static final int BAD = 14704730;
	static final int ACCENT_ON = 8380616;
	static final int ACCENT_IDLE = 12957856;

	/**
	 * Exposes the palette to tests as one int array; the tail entries come from the active
	 * MenuTheme and OriginScreen, so the result changes with the chosen theme.
	 */
	static int[] paletteForTests() {
		return new int[]{154, 176, 196, 180, 58, 184, 48, 144, 208, 236, 179, 224, 14538960, 13617341, 14999254,
				12104362, 11051674, 9209470, 14538704, 14711402, 16743304, 7301734, 280, 15, 85, 60, 8, 12957856,
				OriginScreen.metal(), MenuTheme.glass(196), MenuTheme.glass(180), MenuTheme.etching(90),
				MenuTheme.etching(102), OriginScreen.readable(8380616, 0.55F)};
	}

	/**
	 * Index order is the tab number: rebuild and render both switch on it, HINTS and TAB_SUBS are
	 * parallel to it, and key handling wraps with modulo 6, so all four must stay the same length
	 * and order.
	 */
	static final String[] TAB_NAMES = {"OVERVIEW", "EFFECTS", "MODELS & FORMS", "ORIGINS", "DIAGNOSTICS", "RECOVER"};
	static final String[] TAB_SUBS = {"Presets and the main switches.", "Abilities: blades, arrows, particles.",
			"How other players look.", "Per origin: lighten or switch one off.",
			"Live cost per origin, numbers and the log.", "Fix a stuck form, skin or place."};
	/**
	 * Parallel arrays indexed by PresetCard.index; PRESETS maps a card to the Performance preset
	 * it applies and that card's selection check.
	 */
	static final String[] PRESET_NAMES = {"QUALITY", "BALANCED", "PERFORMANCE", "POTATO"};
	static final String[] PRESET_INFO = {"Quality: everything on, detail out to 96 blocks.",
			"Balanced: the default look. Forms and effects at full, detail to 48 blocks.",
			"Performance: fewer effects, simple poses past 24 blocks, no animation packs.",
			"Potato: other players show as normal players. Minimal effects."};
	static final Performance.Preset[] PRESETS = {Performance.Preset.QUALITY, Performance.Preset.BALANCED,
			Performance.Preset.PERFORMANCE, Performance.Preset.POTATO};
	/**
	 * Ordered so an index equals the Performance.effects value stored by the segmented row;
	 * EFFECT_SHORT keeps the same order for narrow rows.
	 */
	static final String[] EFFECT_NAMES = {"MINIMAL", "REDUCED", "FULL"};
	/**
	 * Indexed by tab in drawInfo and shown only when nothing is hovered, focused or recently
	 * announced.
	 */
	static final String[] HINTS = {"Pick a preset, or press the refresh arrow at the top if something looks broken.",
			"Effects only change what you see. Damage never changes.",
			"Inside the dashed ring other players move fully; outside they are simple.",
			"Click a hexagon: AUTO, LIGHT or PLAIN for that origin. Brighter means it costs more.",
			"Press SIMULATE A LAG SPIKE to watch auto-reduce step in and out.",
			"Pause or rescue yourself if you are stuck. Nothing here changes how the game plays."};
	static final String[] TIPS = {"START HERE",
			"Pick a preset. Balanced is the default look. The refresh arrow at the top fixes a stuck form or model without relogging."};
	/**
	 * Indexed by origin 0 to 14. buildOrigins falls back to these when the full name is too wide,
	 * and the cost list uses them as row labels, printing "Other" for profiler rows past the end.
	 */
	static final String[] HEX_SHORT = {"Vampire", "Hex", "Lich", "Eldritch", "Hunter", "Hollow", "Goblin", "Hoarder",
			"Candle", "Glutton", "Beelz", "Sculk", "Reanim", "Icarus", "Shulker"};
	static final String[] EFFECT_SHORT = {"MIN", "RED", "FULL"};
	static final int GAP = 4;

	/** Row kinds. */
	static final int TOGGLE = 0;
	/**
	 * A Row's kind decides its control width, how clicks and arrow keys change the value, and how
	 * it draws.
	 */
	static final int SEG = 1;
	static final int SLIDER = 2;

	/**
	 * Screen restored on close.
	 */
	private final class_437 parent;
	/**
	 * Current tab, 0 to 5; it survives rebuild, so the same tab is rebuilt after a resize or
	 * setting change.
	 */
	private int tab;

	/**
	 * Hidden on setup and restored on removal so the overlay is not drawn over this screen.
	 */
	private final MenuHud hud = new MenuHud();
	/**
	 * Current accent RGB, eased each frame toward the hovered origin's colour or the on/idle
	 * colour.
	 */
	private int accent = ACCENT_IDLE;
	/**
	 * The accent drawn last frame; -1 means none yet, so the first frame snaps to the target
	 * instead of easing from black.
	 */
	private int shown = -1;
	/**
	 * Start time of the intro fade, taken from the same millisecond clock render reads.
	 */
	private long opened = class_156.method_658();
	/**
	 * Time of the previous frame; zero means no frame yet, so the first frame uses 16 ms.
	 */
	private long lastFrame;
	/**
	 * Elapsed frame time clamped to 100 ms, so a stall does not make the easing jump.
	 */
	private float frameMs = 16f;
	/**
	 * Intro progress from 0 to 1; every draw multiplies its alpha by it.
	 */
	private float intro;
	private int ticks;
	/**
	 * Latest notice from say(); drawInfo shows it for 6 seconds when nothing is hovered.
	 */
	private String notice = "";
	private long noticeAt;
	/**
	 * Server snapshot message already announced; a different one triggers a notice and a rebuild
	 * in the tick.
	 */
	private String lastMessage;
	/**
	 * Skin recovery status already announced, compared each tick.
	 */
	private String lastSkinStatus = SkinRecovery.status;
	/**
	 * Styled text per raw string from MenuText.apply; once it holds more than 800 entries it is
	 * emptied and refilled on demand.
	 */
	private final Map<String, class_2561> texts = new HashMap<>();
	/**
	 * One wrap result per text; the stored width makes a call with a different width wrap again
	 * and overwrite the entry.
	 */
	private record Wrapped(int width, List<class_5481> lines) {}
	private final Map<String, Wrapped> wrapped = new HashMap<>();
	/**
	 * Per-letter coloured title, rebuilt only when titleAccent differs from the current accent.
	 */
	private class_5250 titleText;
	private int titleAccent = -1;
	/**
	 * Undo stack of captured settings, newest at the tail, at most 20 entries; the footer sizes
	 * its undo link for "UNDO (20)".
	 */
	private final ArrayDeque<Performance.State> history = new ArrayDeque<>();
	/**
	 * Until this clock time, a second reset click performs the reset; zero means disarmed.
	 */
	private long resetArmUntil;

	// Layout.
	private int fx, fy, fw, fh, hh, footY, footH, bodyY0, bodyY1, railX, railW, tabH, cx0;
	/**
	 * Scope strip, main column, budget tubes and footer info strip geometry; infoW is set by
	 * footer() and infoLines by layout().
	 */
	private int scopeY, scopeH, mainX, mainY, mainW, mainH, tubeX, tubeW, infoW, infoLines;
	/**
	 * True for small windows; switches many sizes, scales and optional labels throughout layout
	 * and drawing.
	 */
	private boolean tight;
	private float infoScale;
	/**
	 * Live preview rectangle on the effects and forms tabs.
	 */
	private int sceneX, sceneY, sceneW, sceneH;
	/**
	 * Log rectangle on the diagnostics tab.
	 */
	private int logX, logY, logW, logH;

	// Widgets and their rollover help.
	static final String H_ENABLED = "Master switch. Off: everything draws at full quality and the settings are not used.";
	static final String H_PRESET = "Quick setups: Quality, Balanced, Performance, Potato. Changing a setting by hand makes it Custom.";
	static final String H_FORMS = "Hidden shows other players as normal players. Yours always shows. Helps the most in big crowds.";
	static final String H_RANGE = "Past this distance other players' forms use simpler animations.";
	static final String H_POSES = "Only Me turns off the attack poses on other players' forms.";
	static final String H_MOB = "Fresh Animations and other EMF packs on forms. Off runs faster.";
	static final String H_EFFECTS = "How many blades, arrows and particles abilities draw. Damage stays the same.";
	static final String H_AUTO = "Under 30 FPS for 3 s it switches to lighter visuals until you're back over 50 FPS for 5 s.";
	static final String H_MOTION = "Fades and hover effects in the menus.";
	static final String H_COSM = "Hidden by default. Shown uses compatible race-model attachment only. Icarus wings and Traveler's Backpack stay visible either way. Human is unchanged; item stats and abilities never change.";
	static final String H_UNFOCUSED = "While the window is in the background or minimised: lighter visuals and no menu motion (like Dynamic FPS).";
	static final String H_REFRESH = "Refresh all: forms, skins, effects, models, origin info, chunks (also runs on every join)";
	static final String H_RESET = "Puts every Anti-Lag setting back to the game defaults (Anti-Lag off, Balanced). Click twice to confirm. Undo brings your settings back.";
	static final String H_UNDO = "Brings back the settings from before your last change.";
	static final String H_SIM = "Pretends your FPS drops under 30 for a few seconds so you can watch auto-reduce step in and step back out.";
	static final String H_CLOSE = "Close this screen.";
	static final String H_SCOPE = "The frame time of the last 15 seconds. The dashed lines are 30 and 50 FPS. A red mark is where auto-reduce stepped in, a green one where it stepped out.";
	static final String H_SCENE = "A live preview: other players at 7 to 88 blocks. Inside the dashed ring they move fully, past the red ring nothing is drawn. Your settings change it at once.";
	static final String H_LOG = "What auto-reduce, the window focus, refreshes and origin changes did.";
	static final String H_RECORD = "For recording or streaming: nothing is lightened by itself - no auto-reduce, no lighter visuals while unfocused, no effect culling or thinning. Your own settings still apply.";
	static final String H_COST = "Effect cost per origin, measured live while this screen is open: draws a frame and microseconds a frame. The bar is relative to the busiest origin. Cast something to see it.";
	static final String H_BUDGET = "The shared effect budget: points drawn out of the limit this frame (far, ambient effects thin first), and effects behind you or off screen that were skipped (culled / tested).";

	/**
	 * One button per tab, replaced on every rebuild; selectTab focuses the current one.
	 */
	private final TabButton[] tabButtons = new TabButton[6];
	/**
	 * Kept so refreshAll can start its spin animation.
	 */
	private IconButton refreshButton;
	/**
	 * Footer links; undoLink is re-enabled each frame from the history, so render needs footer()
	 * to have run.
	 */
	private Link undoLink;
	private Link resetLink;
	/**
	 * Only set on the diagnostics tab; cleared to null by rebuild.
	 */
	private MenuButton simButton;

	// Live numbers, refreshed a few times a second.
	private long sampleAt;
	/**
	 * FPS, its status colour, and effect models drawn against the cap parsed from GeoLod stats.
	 */
	private int fps, fpsColor, fxUsed, fxCap;
	/**
	 * Entity counts from the world renderer's debug line; -1 means the line could not be parsed.
	 */
	private int entDrawn = -1, entLoaded = -1;
	private String fpsText = "0", refreshText = "";
	/**
	 * Ten diagnostics cells parallel to CELL_NAMES: value text, colour and top-left corner.
	 */
	private final String[] cellValue = new String[10];
	private final int[] cellColor = new int[10];
	private final int[] cellX = new int[10], cellY = new int[10];
	/**
	 * Cell and grid geometry. capY is shared: the overview's CUSTOM plaque, the origins caption
	 * and the recover headings each set it.
	 */
	private int cellW, cellH, capY, cellsX, cellsY, cellsW, cellRows, rowsBottom;
	/**
	 * Log entries wrapped to the current width, one element per drawn line.
	 */
	private List<LogLine> logLines = new ArrayList<>();
	/**
	 * A wrapped log line; first marks an entry's first line, the only one that prints the time.
	 */
	private record LogLine(String time, class_5481 text, int kind, boolean first) {}
	/**
	 * Log serial and width the lines were wrapped for; -1 forces a rewrap.
	 */
	private int logSerialSeen = -1, logWidthSeen = -1;
	/**
	 * Text the info strip showed last frame, exposed to tests.
	 */
	private String hoverHelp = "";

	/** The four budget tubes: fill fraction, gradient colours and the number above each. */
	private final float[] tubeFrac = new float[4];
	/**
	 * Gradient top and bottom colours per tube; the MS tube turns red past 33.3 ms.
	 */
	private final int[] tubeTops = new int[4], tubeBottoms = new int[4];
	/**
	 * Number above each tube, capped at 999 in sample().
	 */
	private final String[] tubeText = {"0", "0", "0", "0"};
	static final String[] TUBE_NAMES = {"FX", "MDL", "FRM", "MS"};
	/**
	 * Rollover help per tube, picked by hoverArea from the mouse's tube column.
	 */
	static final String[] TUBE_HELP = {
			"Effect models drawn this frame out of the cap: 64 at Full, 32 at Reduced, 16 at Minimal.",
			"Forms and effect models drawn this frame.",
			"Other players' forms drawn this frame.",
			"Frame time in ms. 33 ms is 30 FPS, 20 ms is 50 FPS."};

	// Scratch arrays for the hexagon corners, reused every frame.
	private final double[] hvx = new double[6], hvy = new double[6];
	/** Each origin hexagon's icon position and size, drawn after the mesh. */
	private final double[] hexIconX = new double[15], hexIconY = new double[15],
			hexIconS = new double[15];
	/** The hexagon names and their plate widths, measured once per layout. */
	private final String[] hexName = new String[15];
	/**
	 * Name plate width per hexagon: the scaled name width plus 6, at most hexW - 5.
	 */
	private final double[] hexNameW = new double[15];
	/** The styled title, rebuilt when the accent changes. */
	private class_2561 styledTitle;
	/** Cached scene text, refreshed a few times a second like the numbers. */
	private String sceneHud = "";
	/**
	 * Preview scale from AntiLagScene.scale, used to place the scene's HUD line and decide how
	 * much of it to show.
	 */
	private double sceneK = 1.0;
	/**
	 * Cell labels; sample() rewrites the SERVER label to include TPS when a fresh report exists.
	 */
	private final String[] cellLabel = new String[10];
	/** The measured cost list: rows by micros/frame, straight off the profiler. */
	private GrimProfiler.Snapshot snap;
	/**
	 * True when the snapshot is live and measured any effect time.
	 */
	private boolean snapLive;
	/**
	 * Profiler row indices sorted by microseconds a frame, descending; 16 slots match the 16 rows
	 * sample() scans.
	 */
	private final int[] costOrder = new int[16];
	/**
	 * Rows with any draws or time, and how many of them the layout has room for.
	 */
	private int costCount, costRows;
	/**
	 * Largest measured microseconds; bar lengths are relative to it.
	 */
	private float costMax;
	/**
	 * Cost list rectangle, above the log in column B.
	 */
	private int costX, costY, costW, costH;
	/**
	 * Two budget lines under the diagnostics cells.
	 */
	private String budgetText = "", budgetText2 = "";

	/**
	 * Takes the current snapshot message as already seen, so the first tick does not announce it
	 * again, and fills the cells with "-" until the first sample.
	 */
	public AntiLagScreen(class_437 parent) {
		super(class_2561.method_43470("Anti-Lag"));
		this.parent = parent;
		Grimwake.Snapshot s = GrimwakeClient.snapshot;
		this.lastMessage = s == null ? "" : s.message();
		for (int i = 0; i < CELL_NAMES.length; i++) this.cellValue[i] = "-";
		for (int i = 0; i < CELL_NAMES.length; i++) this.cellLabel[i] = CELL_NAMES[i];
	}

	/**
	 * Suppliers handed to MenuButton so its hover colour and fade follow the live accent and
	 * intro.
	 */
	private int accent() { return this.accent; }
	private float fade() { return this.intro; }

	/**
	 * Returning false keeps the game running behind this screen.
	 */
	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * Closing goes back to the screen that opened this one.
	 */
	@Override
	public void method_25419() {
		this.field_22787.method_1507(this.parent);
	}

	/**
	 * Runs when the screen is shown and again after a resize; rebuild recomputes every position
	 * from the current size. The profiler collects per-origin numbers only while diagnostics are
	 * flagged open.
	 */
	@Override
	protected void method_25426() {
		this.hud.hide();
		GrimProfiler.diagnosticsOpen(true);
		rebuild();
	}

	/**
	 * Undoes the setup: shows the overlay again and stops the profiler's diagnostics mode before
	 * the base class cleanup.
	 */
	@Override
	public void method_25432() {
		this.hud.restore();
		GrimProfiler.diagnosticsOpen(false);
		super.method_25432();
	}

	/**
	 * The counter starts at 0, so the first tick sends a request at once, then every 20 ticks.
	 */
	@Override
	public void method_25393() {
		// Ask the server for fresh performance numbers every 20 ticks while this screen is open.
		if (ticks++ % 20 == 0) GrimwakeClient.request("perf", "", "", false);
		// Announces each new non-blank skin recovery status once.
		if (!SkinRecovery.status.equals(this.lastSkinStatus)) {
			this.lastSkinStatus = SkinRecovery.status;
			if (!this.lastSkinStatus.isBlank()) say(this.lastSkinStatus);
		}
		Grimwake.Snapshot s = GrimwakeClient.snapshot;
		// A new server message also rebuilds, because the recover tab reads the snapshot when it
		// creates its buttons (pause label, enabled states).
		if (s != null && !s.message().equals(this.lastMessage)) {
			this.lastMessage = s.message();
			if (!this.lastMessage.isBlank()) say(this.lastMessage);
			rebuild();
		}
	}

	/**
	 * Sets the footer notice and restarts its 6 second display window.
	 */
	private void say(String text) {
		this.notice = text;
		this.noticeAt = class_156.method_658();
	}

	/**
	 * Returns the cached styled text; the cache is emptied wholesale past 800 entries instead of
	 * evicting single entries.
	 */
	private class_2561 t(String s) {
		class_2561 v = this.texts.get(s);
		if (v == null) {
			if (this.texts.size() > 800) this.texts.clear();
			v = MenuText.apply(s);
			this.texts.put(s, v);
		}
		return v;
	}

	/**
	 * Width of the styled text at scale 1, so callers multiply by their own scale.
	 */
	private int tw(String s) {
		return this.field_22793.method_27525(t(s));
	}

	/**
	 * Trims a raw string to a pixel width; a negative width is treated as zero.
	 */
	private String trim(String text, int w) {
		return this.field_22793.method_27523(text, Math.max(0, w));
	}

	/**
	 * Draws at any position and scale by pushing a translate and scale around a draw at the
	 * origin; the colour is faded by the intro.
	 */
	void textAt(class_332 context, String text, double x, double y, float scale, int color, boolean shadow) {
		class_4587 matrices = context.method_51448();
		matrices.method_22903();
		matrices.method_22904(x, y, 0d);
		matrices.method_22905(scale, scale, 1f);
		context.method_51439(this.field_22793, t(text), 0, 0, MenuDraw.text(color, this.intro), shadow);
		matrices.method_22909();
	}

	/**
	 * Unscaled text at integer coordinates with shadow, faded by the intro.
	 */
	private void text(class_332 context, String s, int x, int y, int color) {
		context.method_27535(this.field_22793, t(s), x, y, MenuDraw.text(color, this.intro));
	}

	/** Draw a string scaled down when it would overflow the width it was laid out for. */
	private void drawFit(class_332 context, String text, double x, double y, double w, float scale, int color) {
		int width = Math.max(1, tw(text));
		float s = width * scale > w ? Math.max(scale * 0.7f, (float) (w / width)) : scale;
		textAt(context, width * s > w ? trim(text, (int) (w / s)) : text, x, y, s, color, true);
	}

	/** An L-shaped corner bracket. */
	private static void bracket(class_332 context, int x, int y, int sx, int sy, int n, int color) {
		context.method_25294(x, y, x + sx * n, y + sy, color);
		context.method_25294(x, y, x + sx, y + sy * n, color);
		context.method_25294(x - 1, y - 1, x + 1, y + 1, color);
	}

	/**
	 * Combines an RGB colour with an alpha fraction via OriginPedestalFx.
	 */
	private static int argb(int rgb, float alpha) {
		return OriginPedestalFx.argb(rgb, alpha);
	}

	private static int b(boolean v) {
		return v ? 1 : 0;
	}

	/** Wrap text to a pixel width, memoized. */
	private List<class_5481> wrap(String text, int width) {
		Wrapped w = this.wrapped.get(text);
		if (w != null && w.width == width) return w.lines;
		if (this.wrapped.size() > 300) this.wrapped.clear();
		List<class_5481> lines = this.field_22793.method_1728(t(text), width);
		this.wrapped.put(text, new Wrapped(width, lines));
		return lines;
	}

	/** The first variant of a label that fits the given width; the last one otherwise. */
	private String fit(int w, String... options) {
		for (String o : options) if (this.field_22793.method_1727(o) + 10 <= w) return o;
		return options[options.length - 1];
	}

	// == layout ==============================================================

	private void layout() {
		this.fw = Math.min(448, this.field_22789 - 8);
		this.fh = Math.min(264, this.field_22790 - 6);
		this.fx = (this.field_22789 - this.fw) / 2;
		this.fy = (this.field_22790 - this.fh) / 2;
		this.tight = this.fh < 205 || this.fw < 380;
		this.hh = this.tight ? 20 : 31;
		this.footH = this.tight ? 22 : 27;
		this.infoScale = this.tight ? 0.625f : 0.75f;
		this.infoLines = (this.footH - 4) / Math.round(8 * this.infoScale + 1);

		// The body runs between the header and footer with small gaps; bodyY1 is the bottom every
		// column and the tab rail use.
		this.bodyY0 = this.fy + this.hh + 2;
		this.footY = this.fy + this.fh - this.footH - 2;
		this.bodyY1 = this.footY - 3;

		// Tight mode narrows the rail to 24 px, which makes TabButton drop its labels and show
		// icons only.
		this.railX = this.fx + 6;
		this.railW = this.tight ? 24 : 76;
		this.cx0 = this.railX + this.railW + 4;

		// The frame-time scope sits on top of the content area.
		this.scopeY = this.bodyY0;
		this.scopeH = this.tight ? 22 : 36;

		// The budget tubes take a fixed-width strip at the right; the main column is what remains
		// between the rail and the tubes, under the scope.
		int right = this.fx + this.fw - 6;
		this.tubeW = this.tight ? 38 : 56;
		this.tubeX = right - this.tubeW;
		this.mainX = this.cx0;
		this.mainY = this.scopeY + this.scopeH + 4;
		this.mainW = this.tubeX - 4 - this.mainX;
		this.mainH = this.bodyY1 - this.mainY;
		// Six tabs with 2 px gaps share the body height, clamped to 16-26 px. A 200 px body gives
		// (200 - 10) / 6 = 31, so 26.
		this.tabH = Math.max(16, Math.min(26, (this.bodyY1 - this.bodyY0 - 10) / 6));
	}

	/** Panel plates drawn behind the widgets, four ints (x, y, w, h) each. */
	private final int[] panels = new int[48];
	private int panelCount;

	private void addPanel(int x, int y, int w, int h) {
		if (this.panelCount * 4 + 4 > this.panels.length) return;
		this.panels[this.panelCount * 4] = x;
		this.panels[this.panelCount * 4 + 1] = y;
		this.panels[this.panelCount * 4 + 2] = w;
		this.panels[this.panelCount * 4 + 3] = h;
		this.panelCount++;
	}

	/** The row height that fits n rows in avail pixels, capped at comfortable clicking. */
	private static int rowH(int n, int avail) {
		if (n * 24 + (n - 1) * 2 <= avail) return 24;
		if (n * 20 + (n - 1) * 2 <= avail) return 20;
		return Math.max(15, Math.min(18, (avail - (n - 1) * 2) / n));
	}

	/**
	 * Registers a widget as a drawable child of the screen; rebuild removes them all again.
	 */
	private <T extends class_4185> T add(T w) {
		return this.method_37063(w);
	}

	/**
	 * A MenuButton reads the accent and intro through suppliers, so it needs no rebuild when they
	 * change.
	 */
	private MenuButton button(int bx, int by, int bw, int bh, String label, Runnable run, String description) {
		return this.method_37063(new MenuButton(bx, by, bw, bh, label, run, this::accent, this::fade, description));
	}

	/**
	 * Everything is rebuilt from scratch: children and focus cleared, caches reset, hexes nulled
	 * so render's hover search skips them on other tabs, and logSerialSeen set to -1 to force a
	 * rewrap. layout() must run first because header, tabs and builders read its fields; footer()
	 * runs last and sets infoW for drawInfo.
	 */
	private void rebuild() {
		method_37067();
		method_25395(null);
		this.wrapped.clear();
		this.panelCount = 0;
		this.simButton = null;
		this.resetLink = null;
		this.undoLink = null;
		Arrays.fill(this.hexes, null);
		this.logSerialSeen = -1;
		layout();
		header();

		for (int i = 0; i < this.tabButtons.length; i++)
			this.tabButtons[i] = add(new TabButton(this.railX, this.bodyY0 + i * (this.tabH + 2), this.railW, this.tabH, i));

		// The budget tubes' plate, on every tab.
		addPanel(this.tubeX, this.mainY, this.tubeW, this.mainH);
		switch (this.tab) {
			case 0 -> buildOverview();
			case 1 -> buildEffects();
			case 2 -> buildForms();
			case 3 -> buildOrigins();
			case 4 -> buildDiagnostics();
			default -> buildRecover();
		}
		footer();
		// Forces the next render to sample, so new cells, tubes and scene text are filled at once.
		this.sampleAt = 0;
	}

	/**
	 * Widths are computed right to left from the frame edge, 3 px apart; the master button is as
	 * wide as its longer label plus 24 px for the lamp and padding.
	 */
	private void header() {
		// Right side, right to left: close, refresh-all, then the master switch.
		int bh = 16;
		int by = this.fy + (this.tight ? 2 : 4);
		int masterW = Math.max(tw("ANTI-LAG: OFF"), tw("ANTI-LAG: ON")) + 24;
		int closeX = this.fx + this.fw - 6 - bh;
		int refreshX = closeX - 3 - bh;
		int masterX = refreshX - 3 - masterW;
		add(new Master(masterX, by, masterW, bh));
		this.refreshButton = add(new IconButton(refreshX, by, bh, bh, true));
		add(new IconButton(closeX, by, bh, bh, false));
	}

	/**
	 * Link widths are measured from their longest labels at the info scale, so the armed reset
	 * label and a full undo count fit; the info strip gets the width left of them.
	 */
	private void footer() {
		int right = this.fx + this.fw - 6;
		int resetW = Math.round(tw("CLICK AGAIN TO RESET") * this.infoScale) + 10;
		int undoW = Math.round(tw("UNDO (20)") * this.infoScale) + 10;
		this.resetLink = add(new Link(right - resetW, this.footY + this.footH - Math.round(8 * this.infoScale) - 6, resetW, Math.round(8 * this.infoScale) + 6, "reset", H_RESET));
		this.undoLink = add(new Link(right - resetW - 4 - undoW, this.resetLink.method_46427(), undoW, this.resetLink.method_25364(), "undo", H_UNDO));
		this.infoW = right - resetW - 4 - undoW - 6 - (this.fx + 6);
	}

	/**
	 * Two equal columns with a 4 px gap; an odd remainder goes to column B.
	 */
	private void buildOverview() {
		int colA = (this.mainW - 4) / 2;
		int colB = this.mainW - 4 - colA;
		int ax = this.mainX, bx = this.mainX + colA + 4;
		int pad = 5;
		addPanel(ax, this.mainY, colA, this.mainH);
		addPanel(bx, this.mainY, colB, this.mainH);

		// Column A: the four preset cards and the CUSTOM plaque under them. Column B: three toggles.
		int customH = this.tight ? 11 : 13;
		// Four cards share what remains after padding, the CUSTOM plaque and gaps, clamped to
		// 16-26 px. mainH 150 with a 13 px plaque: (150 - 10 - 13 - 8) / 4 = 29, so 26.
		int cardH = Math.max(16, Math.min(26, (this.mainH - 2 * pad - customH - 8) / 4));
		int y = this.mainY + pad;
		for (int i = 0; i < 4; i++) {
			add(new PresetCard(ax + 8, y, colA - 16, cardH, i));
			y += cardH + 2;
		}
		// The plaque position goes into shared fields that drawOverview reads; capY sits 1 px
		// under the last card.
		this.capY = y + 1;
		this.cellsX = ax + 8;
		this.cellsW = colA - 16;
		this.cellH = customH;

		y = this.mainY + pad;
		// Row height for the three toggles in column B, each helper returning the next row's top.
		int rh = rowH(3, this.mainH - 2 * pad);
		y = autoRow(bx + 8, y, colB - 16, rh);
		y = unfocusedRow(bx + 8, y, colB - 16, rh);
		y = recordRow(bx + 8, y, colB - 16, rh);

		// The start-here tip fills the rest of panel B's height.
		this.tipX = bx + 8;
		this.tipY = y + 2;
		this.tipW = colB - 16;
		this.tipH = this.mainY + this.mainH - pad - this.tipY;
	}

	private int tipX, tipY, tipW, tipH;

	/**
	 * Column A holds the setting rows, column B the live preview; tight mode gives the rows 66% of
	 * the width.
	 */
	private void buildEffects() {
		int colA = this.mainW * (this.tight ? 66 : 54) / 100;
		int colB = this.mainW - 4 - colA;
		int bx = this.mainX + colA + 4;
		int pad = 5;
		addPanel(this.mainX, this.mainY, colA, this.mainH);
		addPanel(bx, this.mainY, colB, this.mainH);

		// The record row is added only if five rows still get 20 px or more, otherwise four rows
		// share the height.
		boolean withRecord = rowH(5, this.mainH - 2 * pad) >= 20;
		int rh = rowH(withRecord ? 5 : 4, this.mainH - 2 * pad);
		int y = this.mainY + pad;
		int x = this.mainX + 8, w = colA - 16;
		// Repeats Row's own segment sizing (widest label at 0.75 plus 8, three segments and two 2
		// px gaps) to choose short labels before the row is built, comparing with the row's inner
		// width w - 10.
		int segNeed = 0;
		for (String o : EFFECT_NAMES) segNeed = Math.max(segNeed, tw(o));
		segNeed = 3 * (Math.round(segNeed * 0.75f) + 8) + 4;
		// Each add returns the widget, so its top plus the row height and a 2 px gap gives the
		// next row's top.
		y = add(new Row(x, y, w, rh, SEG, "ABILITY EFFECTS", H_EFFECTS, true,
				segNeed <= w - 10 ? EFFECT_NAMES : EFFECT_SHORT,
				() -> Performance.effects, v -> {
			Performance.effects = v;
			Performance.changed();
		}, "effects")).method_46427() + rh + 2;
		y = motionRow(x, y, w, rh);
		y = autoRow(x, y, w, rh);
		y = unfocusedRow(x, y, w, rh);
		if (withRecord) recordRow(x, y, w, rh);

		// The live preview fills column B.
		this.sceneX = bx + 8;
		this.sceneY = this.mainY + 6;
		this.sceneW = colB - 16;
		this.sceneH = this.mainH - 12;
		this.sceneK = AntiLagScene.scale(this.sceneW, this.sceneH);
	}

	/**
	 * Same two-column split as effects with five rows. The cosmetics row is built with needsOn
	 * false, so it stays usable with Anti-Lag off.
	 */
	private void buildForms() {
		int colA = this.mainW * (this.tight ? 62 : 56) / 100;
		int colB = this.mainW - 4 - colA;
		int bx = this.mainX + colA + 4;
		int pad = 5;
		addPanel(this.mainX, this.mainY, colA, this.mainH);
		addPanel(bx, this.mainY, colB, this.mainH);

		int rh = rowH(5, this.mainH - 2 * pad);
		int y = this.mainY + pad;
		int x = this.mainX + 8, w = colA - 16;
		y = add(new Row(x, y, w, rh, TOGGLE, "OTHER PLAYERS' FORMS", H_FORMS, true,
				new String[]{"HIDDEN", "SHOWN"}, () -> b(Performance.otherForms), v -> {
			Performance.otherForms = v == 1;
			Performance.changed();
		}, "otherForms")).method_46427() + rh + 2;
		// The slider stores an index into Performance.RANGES; rangeIndex maps the current range
		// back to an index.
		y = add(new Row(x, y, w, rh, SLIDER, "FULL DETAIL RANGE", H_RANGE, true, null,
				this::rangeIndex, v -> {
			Performance.range = Performance.RANGES[v];
			Performance.changed();
		}, "range")).method_46427() + rh + 2;
		y = add(new Row(x, y, w, rh, TOGGLE, "COMBAT POSES", H_POSES, true,
				new String[]{"ONLY ME", "EVERYONE"}, () -> b(Performance.everyonePoses), v -> {
			Performance.everyonePoses = v == 1;
			Performance.changed();
		}, "poses")).method_46427() + rh + 2;
		// The label gets " (N/A)" when EmfBridge reports inactive; the row itself stays clickable.
		y = add(new Row(x, y, w, rh, TOGGLE, "MOB ANIMATION PACKS" + (EmfBridge.active() ? "" : " (N/A)"),
				H_MOB, true, new String[]{"OFF", "ON"}, () -> b(Performance.mobAnimations), v -> {
			Performance.mobAnimations = v == 1;
			Performance.changed();
		}, "mobAnimations")).method_46427() + rh + 2;
		add(new Row(x, y, w, rh, TOGGLE, "RACE COSMETICS", H_COSM, false,
				new String[]{"HIDDEN", "SHOWN"}, () -> b(Performance.raceCosmetics), v -> {
			Performance.raceCosmetics = v == 1;
			Performance.changed();
		}, "raceCosmetics"));

		this.sceneX = bx + 8;
		this.sceneY = this.mainY + 6;
		this.sceneW = colB - 16;
		this.sceneH = this.mainH - 12;
		this.sceneK = AntiLagScene.scale(this.sceneW, this.sceneH);
	}

	/**
	 * Linear search for the current range; a value not in RANGES shows as index 3.
	 */
	private int rangeIndex() {
		for (int i = 0; i < Performance.RANGES.length; i++) if (Performance.RANGES[i] == Performance.range) return i;
		return 3;
	}

	/**
	 * Shared row builders used by several tabs; each returns the y for the next row.
	 */
	private int autoRow(int x, int y, int w, int rh) {
		add(new Row(x, y, w, rh, TOGGLE, "AUTO-REDUCE ON LOW FPS", H_AUTO, true,
				new String[]{"OFF", "ON"}, () -> b(Performance.autoReduce), v -> {
			Performance.autoReduce = v == 1;
			Performance.changed();
		}, "autoReduce"));
		return y + rh + 2;
	}

	private int unfocusedRow(int x, int y, int w, int rh) {
		add(new Row(x, y, w, rh, TOGGLE, "WHILE UNFOCUSED", H_UNFOCUSED, true,
				new String[]{"NO CHANGE", "LIGHTER"}, () -> b(Performance.lightUnfocused), v -> {
			Performance.lightUnfocused = v == 1;
			Performance.changed();
		}, "lightUnfocused"));
		return y + rh + 2;
	}

	private int motionRow(int x, int y, int w, int rh) {
		add(new Row(x, y, w, rh, TOGGLE, "MENU MOTION", H_MOTION, true,
				new String[]{"OFF", "ON"}, () -> b(Performance.menuMotion), v -> {
			Performance.menuMotion = v == 1;
			Performance.changed();
		}, "menuMotion"));
		return y + rh + 2;
	}

	/**
	 * Record mode goes through Performance.setRecordMode instead of a field write plus changed(),
	 * and does not need Anti-Lag on.
	 */
	private int recordRow(int x, int y, int w, int rh) {
		add(new Row(x, y, w, rh, TOGGLE, "RECORD MODE", H_RECORD, false,
				new String[]{"OFF", "ON"}, () -> b(Performance.recordMode), v -> Performance.setRecordMode(v == 1),
				"record"));
		return y + rh + 2;
	}

	/** The hex field takes the whole main column under one caption strip. */
	private int hexPanelX, hexPanelY, hexPanelW, hexPanelH;

	/**
	 * Three rows of five pointy-top hexagons with the middle row shifted half a step: the widest
	 * row spans 5.5 widths and 4.5 gaps, and the grid is 2.5 heights plus two gaps tall. Width is
	 * the smaller fit. availW 300 gives byW 52.9; availH 120 gives (116 / 2.5) * 0.866 = 40.2, so
	 * hexW 40.2, hexH 46.4, and labels show because hexW >= 30.
	 */
	private void buildOrigins() {
		hexPanelX = this.mainX;
		hexPanelY = this.mainY;
		hexPanelW = this.mainW;
		hexPanelH = this.mainH;
		addPanel(hexPanelX, hexPanelY, hexPanelW, hexPanelH);

		// Three rows of five pointy-top hexagons, the middle row shifted half a step.
		int capH = this.tight ? 8 : 10;
		double availW = hexPanelW - 14, availH = hexPanelH - capH - 10;
		double gap = 2;
		double byW = (availW - 4.5 * gap) / 5.5;
		double byH = (availH - 2 * gap) / 2.5 * Math.sqrt(3) / 2;
		this.hexW = Math.max(16, Math.min(byW, byH));
		this.hexH = this.hexW * 2 / Math.sqrt(3);
		this.hexStepX = this.hexW + gap;
		this.hexStepY = this.hexH * 0.75 + gap;
		this.hexLabels = this.hexW >= 30;
		double gridW = this.hexW + 4.5 * this.hexStepX, gridH = this.hexH + 2 * this.hexStepY;
		this.hexGridX = hexPanelX + (hexPanelW - gridW) / 2;
		this.hexGridY = hexPanelY + capH + 6 + (availH - gridH) / 2;
		// The caption rides the strip above the grid.
		this.capY = hexPanelY + 5;

		// Index to row and column: origin 7 is row 1, column 2, shifted right by half a step.
		for (int i = 0; i < 15; i++) {
			int r = i / 5, c = i % 5;
			double cx = this.hexGridX + this.hexW / 2 + c * this.hexStepX
					+ ((r == 1) ? this.hexStepX / 2 : 0);
			double cy = this.hexGridY + this.hexH / 2 + r * this.hexStepY;
			this.hexes[i] = add(new Hex(i, cx, cy));
			// Names are measured here, once per layout: the short name if the full one
			// does not fit, trimmed if even that is too wide.
			this.hexHelpKey[i] = -1;
			String name = Performance.ORIGINS.get(i).name();
			// Names are drawn at 0.625 and need 5 px of margin: full name, then short name, then a
			// trimmed short name.
			name = tw(name) * 0.625 > this.hexW - 5 ? HEX_SHORT[i] : name;
			if (tw(name) * 0.625 > this.hexW - 5) name = trim(name, (int) ((this.hexW - 5) / 0.625));
			// Without labels the names and plate widths are blanked so drawHexes skips them.
			this.hexName[i] = this.hexLabels ? name : "";
			this.hexNameW[i] = this.hexLabels ? Math.min(this.hexW - 5, tw(name) * 0.625 + 6) : 0;
		}

		// Caption fitted to the strip that carries it.
		String[] captions = {
				"CLICK A HEXAGON: AUTO, LIGHT OR PLAIN. BRIGHTER = COSTS MORE (AN ESTIMATE)",
				"CLICK A HEXAGON: AUTO, LIGHT OR PLAIN. BRIGHTER = COSTS MORE",
				"CLICK A HEXAGON: AUTO, LIGHT, PLAIN"};
		// 18 px of slack so a caption never touches the strip's edge.
		float cs = this.tight ? 0.5f : 0.625f;
		this.hexCaption = captions[captions.length - 1];
		for (String c : captions) if (tw(c) * cs + 18 <= hexPanelW) { this.hexCaption = c; break; }
	}

	/** The honeycomb cells, built once per layout. */
	private final Hex[] hexes = new Hex[15];
	/** Per-origin hover, eased toward 0 or 1. */
	private final float[] hexHover = new float[15];
	/** Help text cache per origin: refreshed when its key changes, not per frame. */
	private final int[] hexHelpKey = new int[15];
	private final String[] hexHelpText = new String[15];
	/** The hexagon under the mouse, found each frame in render. */
	private int hoverHex = -1;
	/**
	 * Hexagon size, grid origin and centre-to-centre steps; Hex.hit and drawHexes read them every
	 * frame.
	 */
	private double hexW, hexH, hexGridX, hexGridY, hexStepX, hexStepY;
	private boolean hexLabels = true;
	private String hexCaption = "";

	/**
	 * Column A gets the cells; tight mode splits 50/50, otherwise 52% for the cells.
	 */
	private void buildDiagnostics() {
		int colA = this.mainW * (this.tight ? 50 : 52) / 100;
		int colB = this.mainW - 4 - colA;
		int bx = this.mainX + colA + 4;
		int pad = 5;
		addPanel(this.mainX, this.mainY, colA, this.mainH);
		addPanel(bx, this.mainY, colB, this.mainH);

		// Column A: the live numbers in a two-column grid, as many rows as fit, with
		// room for the text lines under them.
		this.cellsX = this.mainX + 8;
		this.cellsY = this.mainY + pad;
		this.cellsW = colA - 16;
		this.cellW = (this.cellsW - 4) / 2;
		this.cellH = this.tight ? 17 : 24;
		int lastLine = this.tight ? 0 : 20;
		this.cellRows = Math.max(1, Math.min(5, (this.mainH - 2 * pad - lastLine + 2) / (this.cellH + 2)));
		for (int i = 0; i < CELL_NAMES.length; i++) {
			this.cellX[i] = this.cellsX + (i % 2) * (this.cellW + 4);
			this.cellY[i] = this.cellsY + (i / 2) * (this.cellH + 2);
		}
		this.rowsBottom = this.cellsY + this.cellRows * (this.cellH + 2);

		// Column B: the measured per-origin cost list, the log under it, the simulate button last.
		int btnH = this.tight ? 14 : 16;
		this.logX = bx + 8;
		this.logW = colB - 16;
		// The cost list gets as many rows as leave the log its minimum height.
		int rowH = this.tight ? 7 : 9;
		int headH = this.tight ? 0 : 8;
		int logMin = this.tight ? 24 : 40;
		int costRows = this.tight ? 3 : 6;
		// Cost rows take what is left after the button, the log minimum and the heading. mainH 150
		// regular: (150 - 10 - 16 - 3 - 40 - 3 - 8) / 9 = 7, capped at 6; costH = 8 + 54 + 3 = 65
		// and the log gets 150 - 10 - 16 - 3 - 65 = 56 px.
		this.costRows = Math.max(0, Math.min(costRows, (this.mainH - 2 * pad - btnH - 3 - logMin - 3 - headH) / rowH));
		this.costX = this.logX;
		this.costW = this.logW;
		this.costY = this.mainY + pad;
		this.costH = this.costRows > 0 ? headH + this.costRows * rowH + 3 : 0;
		this.logY = this.mainY + pad + this.costH;
		this.logH = this.mainH - 2 * pad - btnH - 3 - this.costH;

		// The label is the longest that fits; the press shows whatever Performance.simulate()
		// returns as a notice.
		this.simButton = button(bx + 8, this.mainY + this.mainH - pad - btnH, colB - 16, btnH,
				fit(colB - 16, "SIMULATE A LAG SPIKE", "SIMULATE SPIKE", "SIMULATE"),
				() -> say(Performance.simulate()), H_SIM);
	}

	/**
	 * Column A has client-side refresh buttons; column B has server actions that need the snapshot
	 * and an open request channel.
	 */
	private void buildRecover() {
		int colA = (this.mainW - 4) / 2;
		int colB = this.mainW - 4 - colA;
		int ax = this.mainX, bx = this.mainX + colA + 4;
		int pad = 5;
		addPanel(ax, this.mainY, colA, this.mainH);
		addPanel(bx, this.mainY, colB, this.mainH);
		Grimwake.Snapshot s = GrimwakeClient.snapshot;
		// server is true only with a snapshot, so the s.character() reads below that follow server
		// && are never reached with a null snapshot.
		boolean server = s != null && ClientPlayNetworking.canSend(Grimwake.REQUEST);

		// Tight mode uses shorter buttons and gaps and drops the 10 px heading room.
		int bh = this.tight ? 15 : 16;
		int gap = this.tight ? 2 : 3;
		int w = colA - 16;
		int x = ax + 8;
		int y = this.mainY + pad + (this.tight ? 0 : 10);
		this.capY = this.mainY + pad;
		// Clears the cached forms locally and asks the server to resend them.
		button(x, y, w, bh, "FORMS", () -> {
			RaceRenderer.clear();
			GrimwakeClient.request("resync", "", "", false);
			say("Forms reloaded.");
		}, "Refresh forms. Fixes a form that's stuck, invisible or looks wrong. No relog needed.");
		y += bh + gap;
		button(x, y, w, bh, "SKINS", () -> {
			SkinRecovery.refresh(this.field_22787, true);
			say("Checking skins...");
		}, "Refresh skins. Wrong skin or a Steve/Alex skin? Minecraft only grabs skins once when it starts. This tries again.");
		y += bh + gap;
		// Counts before clearing so the notice reports how many were removed, singular for one.
		button(x, y, w, bh, "EFFECTS", () -> {
			int n = CombatArtRenderer.visualCount();
			CombatArtRenderer.clearVisuals();
			say("Cleared " + n + " effect" + (n == 1 ? "" : "s") + ".");
		}, "Clears leftover ability effects on your screen.");
		// The tip under the buttons takes the rest of column A.
		y += bh + gap + 2;
		this.tipX = x;
		this.tipY = y;
		this.tipW = w;
		this.tipH = this.mainY + this.mainH - pad - y;

		// Right column: pause, rescue, return and the spawn options, greyed without the server.
		int w2 = colB - 16, x2 = bx + 8, y2 = this.mainY + pad + (this.tight ? 0 : 10);
		// The label is chosen from the paused state at build time; a changed server message
		// rebuilds and relabels it.
		MenuButton pause = button(x2, y2, w2, bh,
				fit(w2, s != null && s.character().paused ? "RESUME MY ORIGIN" : "PAUSE MY ORIGIN",
						s != null && s.character().paused ? "RESUME" : "PAUSE"),
				() -> GrimwakeClient.request("pause", "", "", false),
				"Turns off your race stuff (stats, form, diet) for now. Origins powers keep working. Can't use it in combat.");
		pause.field_22763 = server;
		y2 += bh + gap;
		MenuButton rescue = button(x2, y2, w2, bh, fit(w2, "MOVE TO WORLD SPAWN", "TO SPAWN"),
				() -> GrimwakeClient.request("rescue", "", "", false),
				"Stuck somewhere? Pause first, then this takes you to spawn. Your spot gets saved.");
		// Rescue is usable only while paused, matching its help text.
		rescue.field_22763 = server && s.character().paused;
		y2 += bh + gap;
		// Greyed until a return point is saved.
		MenuButton back = button(x2, y2, w2, bh,
				fit(w2, "RETURN TO PREVIOUS LOCATION", "RETURN TO LAST SPOT", "RETURN"),
				() -> GrimwakeClient.request("return", "", "", false),
				"Takes you back to your saved spot once it's loaded and safe.");
		// Return stays greyed until the server reports a saved return dimension.
		back.field_22763 = server && !s.character().returnDimension.isEmpty();
		y2 += bh + gap;
		boolean crashSpawn = s != null && s.character().autoRecovery;
		MenuButton crash = button(x2, y2, w2, bh,
				fit(w2, "CRASH SPAWN: " + (crashSpawn ? "ON" : "OFF"), "CRASH: " + (crashSpawn ? "ON" : "OFF")),
				() -> GrimwakeClient.request("crashspawn", "", "", false),
				"On: if your game crashes, next time you join you get sent to world spawn so you're not stuck where it crashed. Your spot gets saved for Return. Off by default.");
		crash.field_22763 = server;
		y2 += bh + gap;
		boolean safe = s != null && !s.character().safeSpawnOff;
		MenuButton spawn = button(x2, y2, w2, bh,
				fit(w2, "SAFE SPAWN: " + (safe ? "ON" : "OFF"), "SAFE: " + (safe ? "ON" : "OFF")),
				() -> GrimwakeClient.request("safespawn", "", "", false),
				"On: after you join or respawn you can't get hurt and mobs ignore you till you walk a few blocks, hit something, or 30 sec pass. Good for slow loading.");
		spawn.field_22763 = server;
	}

	// == actions =============================================================

	private void edit(Runnable change) {
		this.history.addLast(Performance.capture());
		if (this.history.size() > 20) this.history.removeFirst();
		change.run();
	}

	/**
	 * Restores the newest captured state and rebuilds, since rows and cards read the enabled flag
	 * only when they are built.
	 */
	private void undo() {
		if (this.history.isEmpty()) return;
		Performance.restore(this.history.removeLast());
		say("Undone.");
		rebuild();
	}

	/**
	 * First click arms the reset for 3.2 s and the link shows "CLICK AGAIN TO RESET"; a second
	 * click in time resets through edit, so the reset itself can be undone.
	 */
	private void resetClick() {
		long now = class_156.method_658();
		if (now < this.resetArmUntil) {
			this.resetArmUntil = 0;
			edit(Performance::resetDefaults);
			say("Settings are back to the defaults.");
			rebuild();
		} else {
			this.resetArmUntil = now + 3200;
		}
	}

	/**
	 * Asks the server to resync only when the request channel is open; the spin timestamp starts
	 * the arrow's 800 ms animation.
	 */
	private void refreshAll() {
		Performance.refresh(this.field_22787, "button", 5);
		if (ClientPlayNetworking.canSend(Grimwake.REQUEST)) GrimwakeClient.request("resync", "", "", false);
		if (this.refreshButton != null) this.refreshButton.spinAt = class_156.method_658();
		say("Refreshed everything.");
	}

	/**
	 * Base for the screen's own widgets: help text for the info strip, eased hover and an id that
	 * the test hooks search by.
	 */
	private abstract class Glass extends class_4185 {
		/** The rollover description shown in the info strip. */
		String help;
		/** Per-widget hover ease (0-1). */
		float hov;
		long last;
		String id;

		Glass(int x, int y, int w, int h, String label, Runnable run, String help) {
			// The label and press action go to the base button; a null help becomes empty so
			// drawInfo can test isEmpty.
			super(x, y, w, h, class_2561.method_43470(label), (bt) -> run.run(), field_40754);
			this.help = help == null ? "" : help;
		}

		/** Hovered or focused, while active. */
		boolean over() {
			return this.field_22763 && (method_49606() || method_25370());
		}

		/**
		 * Plain hover test used by drawInfo; Hex replaces it with the screen's shared hover index.
		 */
		boolean hovered() {
			return method_49606();
		}

		/** Eases the hover value toward over; instant when menu motion is off. */
		float tickHover(boolean over) {
			long now = class_156.method_658();
			float dt = this.last == 0 ? 16f : Math.min(100, now - this.last);
			this.last = now;
			return this.hov = Performance.menuMotion() ? MenuDraw.approach(this.hov, over ? 1f : 0f, dt, 60f) : (over ? 1f : 0f);
		}

		/** A glass panel with a slanted accent bar at its left edge while hovered. */
		void slanted(class_332 context, int x, int y, int w, int h, float hv, int glass) {
			MenuDraw.panel(context, AntiLagScreen.this.field_22793, x, y, w, h, MenuTheme.glass(glass), false, AntiLagScreen.this.intro);
			if (hv > 0.02f) {
				MenuDraw.polygon(context, new double[][]{{x + 5, y + 1}, {x + 7, y + 1}, {x + 2, y + h - 1}, {x, y + h - 1}},
						MenuDraw.fade(((int) (hv * 224) << 24) | AntiLagScreen.this.accent, AntiLagScreen.this.intro));
			}
		}

		/** The shared card body (presets and setting rows). */
		void card(class_332 context, int x, int y, int w, int h, float hv, boolean sel) {
			// The selected border pulses while menu motion is on.
			float pulse = sel && Performance.menuMotion()
					? 0.78f + 0.22f * (float) Math.sin(class_156.method_658() / 320.0) : 1f;
			int own = OriginScreen.readable(AntiLagScreen.this.accent, 0.52f);
			OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
			mesh.plate(x, y, w, h, MenuDraw.fade(MenuTheme.glass(this.field_22763
					? Math.min(255, (int) (184 + hv * 48 + (sel ? 28.800001f : 0))) : 144), AntiLagScreen.this.intro));
			// Selected borders use the pulsing alpha, hovered ones fade in from 40%, others use
			// the theme's etched line.
			int border = sel ? ((int) (255 * pulse) << 24) | own
					: (hv > 0.02f ? ((int) (255 * (0.4f + 0.6f * hv)) << 24) | own
					: MenuTheme.etching(0x5A));
			mesh.outline(x, y, w, h, 1, MenuDraw.fade(border, AntiLagScreen.this.intro));
			mesh.end();
		}
	}

	/**
	 * A tab in the left rail; a press selects its tab without moving focus.
	 */
	private final class TabButton extends Glass {
		final int index;
		String[] lines;

		TabButton(int x, int y, int w, int h, int index) {
			super(x, y, w, h, TAB_NAMES[index], () -> AntiLagScreen.this.selectTab(index, false),
					TAB_NAMES[index] + ": " + TAB_SUBS[index]);
			this.index = index;
			this.id = "tab:" + index;
			// Split the name into two lines only when it does not fit the label column.
			int avail = w - 8 - 12 - 4;
			String name = TAB_NAMES[index];
			if (w < 60) this.lines = new String[0]; // narrow rail: icon only
			else if (AntiLagScreen.this.field_22793.method_1727(name) * 0.75 > avail && name.contains(" ")) {
				int cut = name.lastIndexOf(' ');
				this.lines = new String[]{name.substring(0, cut), name.substring(cut + 1)};
			} else this.lines = new String[]{name};
		}

		@Override
		public void method_48579(class_332 context, int mx, int my, float delta) {
			// A selected tab is drawn shifted 3 px right and narrower, at full highlight.
			boolean sel = this.index == AntiLagScreen.this.tab;
			float hv = tickHover(over());
			int x = method_46426() + (sel ? 3 : 0), y = method_46427(), w = method_25368() - (sel ? 3 : 0), h = method_25364();
			slanted(context, x, y, w, h, sel ? 1f : hv, sel ? 224 : (int) (180 + hv * 58));
			// The icon, then the label lines beside it.
			int iz = h >= 22 ? 12 : 10;
			double ix = lines.length == 0 ? x + (w - iz) / 2.0 : x + 8;
			double iy = y + (h - iz) / 2.0;
			AntiLagIcons.draw(context, AntiLagIcons.tab(this.index), ix + iz / 2.0, iy + iz / 2.0, iz + 2, false);
			int col = sel ? 0xffffff : MenuDraw.mix(0xffddd8d0, 0xff000000 | AntiLagScreen.this.accent, hv) & 0xffffff;
			if (lines.length == 1)
				textAt(context, lines[0], ix + iz + 4, y + (h - 6) / 2.0, 0.75f, col, true);
			else if (lines.length == 2) {
				textAt(context, lines[0], ix + iz + 4, y + h / 2.0 - 6.5, 0.75f, col, true);
				textAt(context, lines[1], ix + iz + 4, y + h / 2.0 + 0.5, 0.75f, col, true);
			}
		}

	}

	/**
	 * The master switch flips Anti-Lag through edit and rebuilds, because every card and row takes
	 * its enabled state from Performance.enabled when constructed.
	 */
	private final class Master extends Glass {
		Master(int x, int y, int w, int h) {
			super(x, y, w, h, "ANTI-LAG", () -> {
				AntiLagScreen.this.edit(Performance::toggle);
				AntiLagScreen.this.rebuild();
			}, H_ENABLED);
			this.id = "enabled";
		}

		@Override
		public void method_48579(class_332 context, int mx, int my, float delta) {
			float hv = tickHover(over());
			boolean on = Performance.enabled;
			int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
			slanted(context, x, y, w, h, hv, (int) (180 + hv * 58));
			// The indicator lamp.
			OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
			// The lamp glows in the accent only while Anti-Lag is on.
			int lamp = on ? OriginScreen.readable(AntiLagScreen.this.accent, 0.6f) : DIM;
			mesh.halo(x + 11, y + h / 2.0, on ? 6 : 0, lamp, 0.30f * AntiLagScreen.this.intro, 12);
			mesh.rect(x + 9, y + h / 2.0 - 2, x + 13, y + h / 2.0 + 2, argb(lamp, AntiLagScreen.this.intro));
			mesh.end();
			String label = on ? "ANTI-LAG: ON" : "ANTI-LAG: OFF";
			int col = on
					? MenuDraw.mix(0xff000000 | OriginScreen.readable(AntiLagScreen.this.accent, 0.6f), -1, hv * 0.5f) & 0xffffff
					: MenuDraw.mix(0xffb0aaa2, 0xff000000 | AntiLagScreen.this.accent, hv) & 0xffffff;
			// Centred in the space right of the lamp.
			text(context, label, x + 17 + (w - 17 - 6 - tw(label)) / 2, y + (h - 8) / 2, col);
		}

	}

	/**
	 * Square button drawing either the refresh arrow or a close cross; refresh calls refreshAll,
	 * close closes the screen.
	 */
	private final class IconButton extends Glass {
		final boolean refresh;
		long spinAt;

		IconButton(int x, int y, int w, int h, boolean refresh) {
			super(x, y, w, h, refresh ? "Refresh" : "Close",
					refresh ? AntiLagScreen.this::refreshAll : AntiLagScreen.this::method_25419, refresh ? H_REFRESH : H_CLOSE);
			this.refresh = refresh;
			this.id = refresh ? "refresh" : "close";
		}

		@Override
		public void method_48579(class_332 context, int mx, int my, float delta) {
			float hv = tickHover(over());
			int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
			slanted(context, x, y, w, h, hv, (int) (180 + hv * 58));
			double cx = x + w / 2.0 + 1, cy = y + h / 2.0;
			int col = argb(MenuDraw.mix(0xffddd8d0, 0xff000000 | AntiLagScreen.this.accent, hv) & 0xffffff, AntiLagScreen.this.intro);
			OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
			// An open arc of 1.55 pi radians with an arrowhead at its end, pointing along the
			// arc's tangent; during the 800 ms after a click the whole glyph rotates one eased
			// turn.
			if (this.refresh) {
				// The arrow spins once over 800 ms after a click.
				long now = class_156.method_658();
				double spin = 0;
				if (Performance.menuMotion() && now - this.spinAt < 800)
					spin = MenuDraw.ease((now - this.spinAt) / 800f) * Math.PI * 2;
				double r = 3.6;
				double a0 = -Math.PI * 0.35 + spin, a1 = a0 + Math.PI * 1.55;
				mesh.arc(cx, cy, r, r, 1.5, col, 16, a0, a1);
				double ex = cx + Math.cos(a1) * r, ey = cy + Math.sin(a1) * r;
				double tx = -Math.sin(a1), ty = Math.cos(a1);
				double nx = Math.cos(a1), ny = Math.sin(a1);
				mesh.tri(ex + tx * 3.4, ey + ty * 3.4, col, ex + nx * 2.6, ey + ny * 2.6, col, ex - nx * 2.6, ey - ny * 2.6, col);
			} else {
				mesh.line(cx - 3, cy - 3, cx + 3, cy + 3, 1.5, col);
				mesh.line(cx - 3, cy + 3, cx + 3, cy - 3, 1.5, col);
			}
			mesh.end();
		}

	}

	/**
	 * Preset cards are inactive while Anti-Lag is off and their help says so; pressing applies the
	 * preset through edit without rebuilding.
	 */
	private final class PresetCard extends Glass {
		final int index;

		PresetCard(int x, int y, int w, int h, int index) {
			super(x, y, w, h, PRESET_NAMES[index],
					() -> AntiLagScreen.this.edit(() -> Performance.apply(PRESETS[index])), PRESET_INFO[index]);
			this.index = index;
			this.field_22763 = Performance.enabled;
			this.id = "preset:" + PRESET_NAMES[index];
			if (!this.field_22763) help = "Anti-Lag is off, so this is not used. " + help;
		}

		@Override
		public void method_48579(class_332 context, int mx, int my, float delta) {
			float hv = tickHover(over());
			// Selection is read each frame from Performance.preset(), so a hand change showing as
			// Custom deselects every card.
			boolean sel = Performance.preset() == PRESETS[this.index];
			int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
			card(context, x, y, w, h, hv, sel && this.field_22763);
			int iz = Math.min(h - 6, 16);
			double ix = x + 6, iy = y + (h - iz) / 2.0;
			// A halo behind the icon when selected or hovered.
			int own = OriginScreen.readable(AntiLagScreen.this.accent, 0.52f);
			if (this.field_22763 && (sel || hv > 0.02f)) {
				OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
				mesh.halo(ix + iz / 2.0, iy + iz / 2.0, iz * 0.95, own,
						((sel ? 0.28f : 0) + hv * 0.32f) * AntiLagScreen.this.intro, 16);
				mesh.end();
			}
			AntiLagIcons.draw(context, AntiLagIcons.preset(this.index), ix + iz / 2.0, iy + iz / 2.0, iz, !this.field_22763);
			int col = !this.field_22763 ? OFF_LABEL : (sel ? 0xffffff : MenuDraw.mix(0xffd8d2ca, -1, hv) & 0xffffff);
			textAt(context, PRESET_NAMES[index], ix + iz + 6, y + (h - 8) / 2.0, 1f, col, true);
		}

	}

	/**
	 * Getter and setter of a row's value as an index: 0/1 for toggles, an option index for
	 * segments, a RANGES index for the slider.
	 */
	private interface IntGet {
		int get();
	}

	private interface IntSet {
		void set(int value);
	}

	/** A setting row: a toggle, a segmented choice or the range slider. */
	private final class Row extends Glass {
		final int kind;
		final String label;
		final String[] opts;
		final IntGet get;
		final IntSet set;
		final boolean stacked;
		final boolean needsOn;
		int ctlX, ctlW, segW, trackW;
		boolean pushed;
		int lastIdx = -1;
		String valueText = "";

		Row(int x, int y, int w, int h, int kind, String label, String help, boolean needsOn, String[] opts, IntGet get,
				IntSet set, String id) {
			super(x, y, w, h, label, () -> {}, help);
			this.kind = kind;
			this.label = label;
			this.opts = opts;
			this.get = get;
			this.set = set;
			this.needsOn = needsOn;
			this.id = id;
			this.stacked = h >= 20;
			this.field_22763 = Performance.enabled || !needsOn;
			if (!this.field_22763) this.help = "Anti-Lag is off, so this is not used. " + help;
			// Control width: toggles fit their widest option at 0.75 scale plus 10; segments fit
			// the widest option plus 8, times the count, plus 2 px gaps; the slider is a track
			// plus room for its value text.
			int ix = x + 5, iw = w - 10;
			if (kind == TOGGLE) {
				int m = 0;
				for (String o : opts) m = Math.max(m, tw(o));
				this.ctlW = Math.round(m * 0.75f) + 10;
			} else if (kind == SEG) {
				int m = 0;
				for (String o : opts) m = Math.max(m, tw(o));
				this.segW = Math.round(m * 0.75f) + 8;
				this.ctlW = this.segW * opts.length + 2 * (opts.length - 1);
			} else {
				// Regular stacked sliders show "N BLOCKS" at 0.625, others just the number at
				// 0.75, so the value room is measured the same way as it will be drawn.
				int val = !AntiLagScreen.this.tight && this.stacked ? Math.round(tw("96 BLOCKS") * 0.625f)
						: Math.round(tw("96") * 0.75f);
				this.trackW = this.stacked ? Math.min(iw - val - 8, 110) : Math.min(44, Math.max(20, iw / 3));
				this.ctlW = this.trackW + 6 + val;
			}
			// Stacked rows put the control under the label, flat rows at the right edge.
			this.ctlX = this.stacked ? ix : ix + iw - this.ctlW;
		}

		/**
		 * Keyboard press: toggles flip, segments step forward and wrap, the slider steps forward
		 * and wraps from the last range back to the first.
		 */
		@Override
		public void method_25306() {
			if (!this.field_22763) return;
			if (this.kind == TOGGLE) AntiLagScreen.this.edit(() -> this.set.set(1 - this.get.get()));
			else if (this.kind == SEG) AntiLagScreen.this.edit(() -> this.set.set((this.get.get() + 1) % this.opts.length));
			else AntiLagScreen.this.edit(() -> this.set.set((this.get.get() + 1) % Performance.RANGES.length));
		}

		/**
		 * A segment click picks the segment under the mouse, each segment plus its 2 px gap wide.
		 * With segW 30, a click 40 px right of ctlX is floor(40 / 32) = 1. Clicking the selected
		 * one does nothing, so no undo entry is pushed.
		 */
		@Override
		public void method_25348(double mx, double my) {
			if (!this.field_22763) return;
			if (this.kind == TOGGLE) {
				method_25306();
			} else if (this.kind == SEG) {
				int i = (int) Math.floor((mx - this.ctlX) / (this.segW + 2));
				if (mx >= this.ctlX && i >= 0 && i < this.opts.length && i != this.get.get())
					AntiLagScreen.this.edit(() -> this.set.set(i));
			} else {
				// Clearing pushed makes each new press start its own undo step.
				this.pushed = false;
				slide(mx);
			}
		}

		@Override
		protected void method_25349(double mx, double my, double dx, double dy) {
			if (this.kind == SLIDER && this.field_22763) slide(mx);
		}

		@Override
		public void method_25357(double mx, double my) {
			this.pushed = false;
		}

		/** One undo step per drag: the state is captured on the first change only. */
		private void slide(double mx) {
			int n = Performance.RANGES.length;
			int i = (int) Math.round(Math.max(0, Math.min(1, (mx - this.ctlX) / this.trackW)) * (n - 1));
			if (i == this.get.get()) return;
			if (!this.pushed) {
				AntiLagScreen.this.history.addLast(Performance.capture());
				if (AntiLagScreen.this.history.size() > 20) AntiLagScreen.this.history.removeFirst();
				this.pushed = true;
			}
			this.set.set(i);
		}

		/** Left and right arrows step a segmented row or the slider. */
		boolean keyAdjust(int key) {
			if (this.field_22763 && this.kind != TOGGLE && (key == 263 || key == 262)) {
				int n = this.kind == SEG ? this.opts.length : Performance.RANGES.length;
				int i = Math.max(0, Math.min(n - 1, this.get.get() + (key == 262 ? 1 : -1)));
				if (i != this.get.get()) AntiLagScreen.this.edit(() -> this.set.set(i));
				return true;
			}
			return false;
		}

		@Override
		public void method_48579(class_332 context, int mx, int my, float delta) {
			float hv = tickHover(over());
			int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
			card(context, x, y, w, h, hv, false);
			int lc = this.field_22763 ? MenuDraw.mix(0xffb8b2aa, 0xffddd8d0, hv) & 0xffffff : DIM;
			int own = OriginScreen.readable(AntiLagScreen.this.accent, 0.6f);
			int ix = x + 5, iw = w - 10;
			int cy;
			// Stacked rows draw the label at the top and the control near the bottom; flat rows
			// fit the label into the space left of the control.
			if (this.stacked) {
				drawFit(context, this.label, ix, y + (h >= 24 ? 3 : 2), iw, h >= 24 ? 0.75f : 0.625f, lc);
				cy = y + h - (h >= 24 ? 12 : 11);
			} else {
				drawFit(context, this.label, ix, y + (h - 6) / 2.0, this.ctlX - ix - 6, 0.75f, lc);
				cy = y + (h - 9) / 2;
			}
			int c = this.field_22763 ? own : DIM;
			OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
			// Toggles light only when on; segments highlight the chosen one; the slider draws a
			// track, a filled part, one tick per range and a thumb at idx / (n - 1).
			if (this.kind == TOGGLE) {
				boolean on = this.get.get() == 1;
				int cc = this.field_22763 && on ? own : DIM;
				mesh.plate(this.ctlX, cy, this.ctlW, 9, argb(cc, 0.16f * AntiLagScreen.this.intro));
				mesh.outline(this.ctlX, cy, this.ctlW, 9, 0.6, argb(cc, 0.75f * AntiLagScreen.this.intro));
			} else if (this.kind == SEG) {
				for (int i = 0; i < this.opts.length; i++) {
					boolean on = this.get.get() == i;
					int cc = this.field_22763 && on ? own : DIM;
					double sx = this.ctlX + i * (this.segW + 2);
					mesh.plate(sx, cy, this.segW, 9, argb(cc, (on ? 0.28f : 0.06f) * AntiLagScreen.this.intro));
					mesh.outline(sx, cy, this.segW, 9, 0.6,
							argb(this.field_22763 && on ? own : MenuTheme.etching(255) & 0xffffff,
									(on ? 0.9f : 0.4f) * AntiLagScreen.this.intro));
				}
			} else {
				int n = Performance.RANGES.length;
				int idx = this.get.get();
				double fr = (double) idx / (n - 1);
				mesh.rect(this.ctlX, cy + 3, this.ctlX + this.trackW, cy + 6, argb(0xffffff, 0.2f * AntiLagScreen.this.intro));
				mesh.rect(this.ctlX, cy + 3, this.ctlX + this.trackW * fr, cy + 6, argb(c, 0.9f * AntiLagScreen.this.intro));
				for (int i = 0; i < n; i++) {
					double sx = this.ctlX + (double) (this.trackW * i) / (n - 1);
					mesh.rect(sx, cy + 6, sx + 0.6, cy + 8, argb(0xffffff, 0.35f * AntiLagScreen.this.intro));
				}
				double px = this.ctlX + this.trackW * fr;
				mesh.rect(px - 0.5, cy, px + 0.5, cy + 9, argb(0xffffff, 0.95f * AntiLagScreen.this.intro));
			}
			mesh.end();
			// Text runs after the mesh is ended so it lands on top of the plates.
			if (this.kind == TOGGLE) {
				String v = this.opts[this.get.get()];
				textAt(context, v, this.ctlX + (this.ctlW - tw(v) * 0.75f) / 2, cy + 1.5,
						0.75f, c == own && this.get.get() == 1 ? 0xffffff : DIM, true);
			} else if (this.kind == SEG) {
				for (int i = 0; i < this.opts.length; i++) {
					boolean on = this.get.get() == i;
					textAt(context, this.opts[i],
							this.ctlX + i * (this.segW + 2) + (this.segW - tw(this.opts[i]) * 0.75f) / 2, cy + 1.5,
							0.75f, this.field_22763 && on ? 0xffffff : on ? DIM : MID, true);
				}
			} else {
				int idx = this.get.get();
				// The slider's value text is rebuilt only when its index changes.
				if (idx != this.lastIdx) {
					this.lastIdx = idx;
					this.valueText = !AntiLagScreen.this.tight && this.stacked ? Performance.RANGES[idx] + " BLOCKS"
							: Integer.toString(Performance.RANGES[idx]);
				}
				textAt(context, this.valueText, this.ctlX + this.trackW + 6,
						cy + (!AntiLagScreen.this.tight && this.stacked ? 2.0 : 1.5),
						!AntiLagScreen.this.tight && this.stacked ? 0.625f : 0.75f,
						this.field_22763 ? 0xffffff : DIM, true);
			}
		}
	}

	/** One origin's hexagon. Click or Enter cycles AUTO -> LIGHT -> PLAIN; right-click
	 *  goes back. Geometry only changes in rebuild. */
	private final class Hex extends Glass {
		final int index;
		final double cx, cy;

		Hex(int index, double cx, double cy) {
			super((int) Math.floor(cx - AntiLagScreen.this.hexW / 2), (int) Math.floor(cy - AntiLagScreen.this.hexH / 2),
					(int) Math.ceil(AntiLagScreen.this.hexW), (int) Math.ceil(AntiLagScreen.this.hexH),
					Performance.ORIGINS.get(index).name(), () -> {}, "");
			this.index = index;
			this.cx = cx;
			this.cy = cy;
			this.id = "origin:" + Performance.ORIGINS.get(index).key();
		}

		/** Exact pointy-top hexagon containment. */
		boolean hit(double mx, double my) {
			double dx = Math.abs(mx - this.cx), dy = Math.abs(my - this.cy);
			double hw = AntiLagScreen.this.hexW / 2, r = AntiLagScreen.this.hexH / 2;
			return dx <= hw && dy <= r - (dx / hw) * (r / 2);
		}

		/**
		 * Hover and click detection use the exact shape instead of the bounding box.
		 */
		@Override
		public boolean method_25405(double mx, double my) {
			return this.field_22764 && hit(mx, my);
		}

		@Override
		protected boolean method_25361(double mx, double my) {
			return this.field_22763 && hit(mx, my);
		}

		/**
		 * Left click steps forward and right click steps back, both with the button sound; other
		 * buttons and misses fall through to other widgets.
		 */
		@Override
		public boolean method_25402(double mx, double my, int button) {
			if (this.field_22763 && this.field_22764 && (button == 0 || button == 1) && hit(mx, my)) {
				this.method_25354(AntiLagScreen.this.field_22787.method_1483());
				cycle(button == 1);
				return true;
			}
			return false;
		}

		/**
		 * Goes through edit for undo and clears the help key so the new mode shows in the info
		 * strip immediately.
		 */
		void cycle(boolean back) {
			Performance.OriginInfo o = Performance.ORIGINS.get(this.index);
			AntiLagScreen.this.edit(() -> Performance.cycleOriginMode(o, back));
			AntiLagScreen.this.hexHelpKey[this.index] = -1;
		}

		@Override
		public void method_25306() {
			if (this.field_22763) cycle(false);
		}

		/**
		 * The screen computes the single hovered hexagon each frame, so overlapping bounding boxes
		 * cannot mark two cells hovered.
		 */
		@Override
		boolean hovered() {
			return this.index == AntiLagScreen.this.hoverHex;
		}

		/**
		 * Draws nothing itself; drawHexes paints every cell in one mesh, and this call only keeps
		 * the help text current for drawInfo.
		 */
		@Override
		public void method_48579(class_332 context, int mx, int my, float delta) {
			this.help = hexHelp(this.index, Performance.ORIGINS.get(this.index));
		}
	}

	/**
	 * Footer text link; kind "reset" runs the two-click reset, any other kind runs undo.
	 */
	private final class Link extends Glass {
		final String kind;

		Link(int x, int y, int w, int h, String kind, String help) {
			super(x, y, w, h, kind, () -> {
				if (kind.equals("reset")) AntiLagScreen.this.resetClick();
				else AntiLagScreen.this.undo();
			}, help);
			this.kind = kind;
			this.id = kind;
		}

		@Override
		public void method_48579(class_332 context, int mx, int my, float delta) {
			float hv = tickHover(over());
			// The reset label and colour come from whether the arm window is still open, checked
			// each frame.
			boolean armed = this.kind.equals("reset") && class_156.method_658() < AntiLagScreen.this.resetArmUntil;
			String label = this.kind.equals("reset") ? (armed ? "CLICK AGAIN TO RESET" : "RESET TO DEFAULTS")
					: AntiLagScreen.this.history.isEmpty() ? "UNDO" : "UNDO (" + AntiLagScreen.this.history.size() + ")";
			int col = !this.field_22763 ? OFF_LABEL
					: armed ? DANGER : MenuDraw.mix(0xffa8a29a, 0xff000000 | AntiLagScreen.this.accent, hv) & 0xffffff;
			// An armed reset flickers while menu motion is on.
			if (armed && Performance.menuMotion())
				col = MenuDraw.mix(0xffe07a6a, -1,
						0.25f * (0.5f + 0.5f * (float) Math.sin(class_156.method_658() / 140.0))) & 0xffffff;
			// Text is right-aligned 3 px inside the box; the underline shows on hover and stays
			// lit while armed.
			float w = tw(label) * AntiLagScreen.this.infoScale;
			double x = method_46426() + method_25368() - w - 3f;
			double y = method_46427() + 3;
			textAt(context, label, x, y, AntiLagScreen.this.infoScale, col, true);
			if (this.field_22763 && (hv > 0.02f || armed))
				context.method_25294((int) x, (int) (y + 8f * AntiLagScreen.this.infoScale + 1.0), (int) (x + w),
						(int) (y + 8f * AntiLagScreen.this.infoScale + 2.0),
						MenuDraw.fade((int) (Math.max(hv, armed ? 1f : 0f) * 204) << 24
								| (armed ? DANGER : AntiLagScreen.this.accent), AntiLagScreen.this.intro));
		}
	}

	/** The help text for one origin, cached until its mode, cost or measurement changes. */
	private String hexHelp(int i, Performance.OriginInfo o) {
		float us = measured(i);
		GrimProfiler.Row row = us < 0 ? null : snap.rows()[i];
		int mode = Performance.originMode(o);
		int pct = Math.round(cost(o) * 100);
		int key = mode * 1_000 + pct + (Performance.enabled ? 10_000 : 0)
				+ (row == null ? 0 : (1 + Math.min(900, Math.round(us / 4))) * 100_000);
		if (this.hexHelpKey[i] != key || this.hexHelpText[i] == null) {
			this.hexHelpKey[i] = key;
			// Measured draws and microseconds are shown only when the row has any; otherwise the
			// estimate is shown, with a note if the profiler is live but this origin draws
			// nothing.
			this.hexHelpText[i] = o.name() + ": " + o.note() + ". "
					+ (mode == -1 ? "Follows the main settings."
					: mode == 1 ? "LIGHT: its effects are reduced."
					: "PLAIN: its forms and effects are off.") + (row != null && (row.microsPerFrame() > 0 || row.drawsPerFrame() > 0)
					? " Measured now: " + Math.round(row.drawsPerFrame()) + " draws and "
							+ Math.round(row.microsPerFrame()) + " us a frame (worst "
							+ Math.round(row.peakMicros()) + " us); ticks about "
							+ Math.round(o.server() * 100) + " (an estimate)."
					: " Draws about " + pct + ", ticks about " + Math.round(o.server() * 100)
							+ " (an estimate" + (this.snapLive ? "; nothing of it is drawing right now" : "") + ").")
					+ (Performance.enabled ? " Click: AUTO, LIGHT, PLAIN. Right-click goes back."
					: " Anti-Lag is off, so this is not used.");
		}
		return this.hexHelpText[i];
	}

	/** Format milliseconds; values of 100 and more drop the decimal. */
	private static String ms(float v) {
		return String.format(Locale.ROOT, v >= 100 ? "%.0f ms" : "%.1f ms", v);
	}

	/** Measured microseconds a frame for a profiler row, or -1 without live numbers. */
	private float measured(int i) {
		return this.snap != null && this.snap.live() && i >= 0 && i < this.snap.rows().length
				? this.snap.rows()[i].microsPerFrame() : -1f;
	}

	/**
	 * How costly this origin looks, 0 to 1: from its measured microseconds a frame when
	 * there are any, otherwise an estimate from its weight, its mode and the effect level.
	 */
	private float cost(Performance.OriginInfo o) {
		float us = measured(Performance.ORIGINS.indexOf(o));
		if (us > 0) return Math.min(1f, (float) Math.sqrt(us / 2000f));
		// Estimate until its effects draw.
		float c = o.client();
		if (Performance.enabled) {
			int mode = Performance.originMode(o);
			int level = mode == 0 ? 0 : mode == 1 ? Math.min(1, Performance.effects()) : Performance.effects();
			if (mode == 0) c *= 0.45f;
			c *= LEVEL_COST[level];
			if (level < 2) c *= EFFECT_COST[level];
		}
		// A fuller effect budget raises the estimate by up to 20%.
		float busy = this.fxCap > 0 ? Math.min(1f, (float) this.fxUsed / this.fxCap) : 0f;
		float est = Math.min(1f, c * (0.8f + 0.2f * busy));
		// A measured zero while the profiler is live dims the estimate.
		return (us == 0 && this.snapLive) ? est * 0.3f : est;
	}

	/** Level weights for the estimate: MINIMAL, REDUCED, FULL. */
	static final float[] LEVEL_COST = {
			0.55f, 0.8f, 1f};
	// A second weight by effect level, applied below FULL.
	static final float[] EFFECT_COST = {
			0.6f, 0.85f, 1f};

	/** The top rows of the measured cost list. */
	private void drawCostList(class_332 context) {
		if (this.costRows <= 0) return;
		if (!this.tight) textAt(context, "EFFECT COST PER ORIGIN", this.costX, this.costY, 0.625f, SECOND, true);
		int rowH = this.tight ? 7 : 9;
		int y0 = this.costY + (this.tight ? 0 : 8);
		if (this.costCount == 0) {
			textAt(context, this.snap == null || !this.snap.live()
					? "Waiting for numbers..." : "Nothing is drawing right now.",
					this.costX, y0 + 1, 0.625f, DIM, true);
			return;
		}
		int shown = Math.min(this.costRows, this.costCount);
		int nameW = this.tight ? 26 : 28;
		OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
		for (int k = 0; k < shown; k++) {
			int i = this.costOrder[k];
			GrimProfiler.Row r = this.snap.rows()[i];
			int y = y0 + k * rowH;
			int rgb = i < Performance.ORIGINS.size() ? Performance.ORIGINS.get(i).color() : MID;
			// Each bar is relative to the busiest origin, so the top row always fills its track;
			// at least 1 px is drawn.
			float f = this.costMax <= 0 ? 0 : Math.min(1f, r.microsPerFrame() / this.costMax);
			double bw = Math.max(8, this.costW - nameW - (this.tight ? 14 : 34));
			mesh.rect(this.costX + nameW, y + 2, this.costX + nameW + bw, y + rowH - 2,
					argb(0xffffff, 0.12f * this.intro));
			mesh.rect(this.costX + nameW, y + 2, this.costX + nameW + Math.max(1, bw * f), y + rowH - 2,
					argb(rgb, 0.90f * this.intro));
		}
		mesh.end();
		for (int k = 0; k < shown; k++) {
			int i = this.costOrder[k];
			GrimProfiler.Row r = this.snap.rows()[i];
			int y = y0 + k * rowH;
			textAt(context, i < HEX_SHORT.length ? HEX_SHORT[i] : "Other", this.costX, y + 1,
					this.tight ? 0.5f : 0.625f, 0xffffff, true);
			float us = r.microsPerFrame();
			// The tight layout shows only the microseconds.
			String v = this.tight ? "" + Math.round(us)
					: Math.round(r.drawsPerFrame()) + " | " + (us >= 1000 ? String.format(Locale.ROOT, "%.1f ms", us / 1000) : (Math.round(us) + " us"));
			textAt(context, v, this.costX + this.costW - tw(v) * 0.5f, y + 2, 0.5f,
					us >= 1000 ? WARN : MID, true);
		}
	}

	/** The last 14 log entries wrapped to the log width; rebuilt when the log or width changes. */
	private void rewrapLog() {
		if (this.logSerialSeen == Performance.logSerial && this.logWidthSeen == this.logW) return;
		this.logSerialSeen = Performance.logSerial;
		this.logWidthSeen = this.logW;
		this.logLines = new ArrayList<>();
		int n = Performance.logCount();
		int from = Math.max(0, n - 14);
		for (int i = from; i < n; i++) {
			long secs = Performance.logSeconds(i);
			String time = String.format(Locale.ROOT, "%02d:%02d", secs / 60 % 100, secs % 60);
			List<class_5481> lines = this.field_22793.method_1728(t(Performance.logText(i)), (int) ((this.logW - 30) / 0.75f));
			boolean first = true;
			for (class_5481 line : lines) {
				this.logLines.add(new LogLine(time, line, Performance.logKind(i), first));
				first = false;
			}
		}
	}

	// == frame ===============================================================

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		long now = class_156.method_658();
		this.frameMs = this.lastFrame == 0 ? 16 : Math.min(100, now - this.lastFrame);
		this.lastFrame = now;
		// Menu motion off skips the intro and the accent slide.
		boolean motion = Performance.menuMotion();
		this.intro = motion ? MenuDraw.ease((now - this.opened) / 280f) : 1f;
		sample(now);

		// Drops focus on a widget that rebuild removed, so keys do not go to a stale element.
		if (this.method_25399() != null && !method_25396().contains(this.method_25399())) this.method_25395(null);
		int hexAt = -1;
		for (int i = 0; this.tab == 3 && i < this.hexes.length; i++)
			if (this.hexes[i] != null && this.hexes[i].hit(mouseX, mouseY)) { hexAt = i; break; }
		this.hoverHex = hexAt;
		// The accent eases toward the hovered origin's colour.
		int target = hexAt >= 0 ? Performance.ORIGINS.get(hexAt).color()
				: Performance.enabled ? ACCENT_ON : ACCENT_IDLE;
		// The accent moves 1 - exp(-frameMs / 90) of the way per frame, about 16% at 16 ms, so
		// fading speed is independent of frame rate.
		this.accent = (this.shown < 0 || !motion) ? target
				: MenuDraw.mix(0xff000000 | this.shown, 0xff000000 | target, 1 - (float) Math.exp(-this.frameMs / 90f)) & 0xffffff;
		this.shown = this.accent;

		class_4587 matrices = context.method_51448();
		matrices.method_22903();
		matrices.method_46416(0f, (1 - this.intro) * 8, 0f);

		// Soft gradients behind the header and footer edges, 46 and 54 px tall.
		context.method_25296(0, 0, this.field_22789, 46, MenuDraw.fade(MenuTheme.glass(0x9a), this.intro), 0);
		context.method_25296(0, this.field_22790 - 54, this.field_22789, this.field_22790, 0, MenuDraw.fade(MenuTheme.glass(0xb0), this.intro));

		drawHeader(context);
		drawScope(context);
		for (int i = 0; i < this.panelCount; i++)
			MenuDraw.panel(context, this.field_22793, this.panels[i * 4], this.panels[i * 4 + 1], this.panels[i * 4 + 2], this.panels[i * 4 + 3], MenuTheme.glass(196), false, this.intro);
		drawTubes(context);

		switch (this.tab) {
			case 0 -> drawOverview(context);
			case 1, 2 -> drawScene(context);
			case 3 -> drawHexes(context, mouseX, mouseY);
			case 4 -> drawDiagnostics(context);
			default -> drawRecover(context);
		}

		drawOrnaments(context);
		// The undo link is enabled only while history has entries, set before the widgets draw.
		this.undoLink.field_22763 = !this.history.isEmpty();
		super.method_25394(context, mouseX, mouseY, delta);

		drawInfo(context, mouseX, mouseY, now);
		matrices.method_22909();
	}

	/**
	 * The title is 1.5x, or 1x in tight mode, followed by the gem and, in regular mode, a subtitle
	 * and an underline that grows with the intro.
	 */
	private void drawHeader(class_332 context) {
		class_4587 matrices = context.method_51448();
		float ts = this.tight ? 1.0f : 1.5f;
		// The title fades letter by letter from white into the accent.
		if (this.titleText == null || this.titleAccent != this.accent) {
			String word = "ANTI-LAG";
			this.titleText = class_2561.method_43473();
			for (int i = 0; i < word.length(); i++) {
				// Letter i mixes from white toward the accent by i / 7 * 0.85, so the last letter
				// of "ANTI-LAG" is 85% accent.
				int color = MenuDraw.mix(-1, 0xff000000 | this.accent,
						(float) i / (word.length() - 1) * 0.85f) & 0xffffff;
				this.titleText.method_10852(class_2561.method_43470(String.valueOf(word.charAt(i)))
						.method_27694(st -> st.method_36139(color)));
			}
			this.titleAccent = this.accent;
			this.styledTitle = MenuText.apply(this.titleText);
		}
		class_2561 styled = this.styledTitle;
		int x0 = this.fx + 6, y0 = this.fy + (this.tight ? 6 : 4);
		matrices.method_22903();
		matrices.method_46416(x0, y0, 0f);
		matrices.method_22905(ts, ts, 1f);
		context.method_27535(this.field_22793, styled, 0, 0, MenuDraw.text(0xffffff, this.intro));
		matrices.method_22909();
		int tx = x0 + Math.round(this.field_22793.method_27525(styled) * ts) + 7;
		drawTitleGem(context, tx + 3, y0 + (this.tight ? 4 : 7));
		if (!this.tight) {
			text(context, "PERFORMANCE", tx + 11, y0 + 4, TITLE2);
			String sub = "ONLY CHANGES WHAT YOU SEE";
			text(context, sub, x0, this.fy + 19, OriginScreen.readable(this.accent, 0.55f));
			// An accent underline that grows in with the intro.
			int underline = (int) (this.field_22793.method_27525(t(sub)) * this.intro);
			context.method_25294(x0, this.fy + 29, x0 + underline, this.fy + 30, MenuDraw.fade(0xcc000000 | this.accent, this.intro));
		}
	}

	/**
	 * A diamond of half-size k: filled with the accent, a light upper-right and dark lower-left
	 * facet, and metal edges; the gold theme blends the fill toward the metal colour.
	 */
	private void drawTitleGem(class_332 context, double x, double y) {
		boolean gold = "Royal Gold".equals(MenuTheme.name());
		int metal = OriginScreen.metal();
		double k = this.tight ? 3.4 : 4.2;
		int fill = gold ? MenuDraw.mix(0xff000000 | this.accent, 0xff000000 | metal, 0.3f) & 0xffffff
				: MenuDraw.mix(0xff000000 | this.accent, -1, 0.1f) & 0xffffff;
		OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
		int light = argb(0xffffff, 0.35f * this.intro), dark = argb(0, 0.30f * this.intro);
		mesh.quad(x, y - k, x + k, y, x, y + k, x - k, y, argb(fill, this.intro));
		mesh.tri(x, y - k, light, x + k, y, light, x, y, light).tri(x - k, y, dark, x, y + k, dark, x, y, dark);
		int edge = argb(metal, 0.8f * this.intro);
		mesh.line(x, y - k, x + k, y, 0.6, edge).line(x + k, y, x, y + k, 0.6, edge)
				.line(x, y + k, x - k, y, 0.6, edge).line(x - k, y, x, y - k, 0.6, edge);
		mesh.end();
	}

	/**
	 * Brackets sit 3 px outside the body on all four corners with arms of 9 px.
	 */
	private void drawOrnaments(class_332 context) {
		// Metal corner brackets around the body.
		int c = MenuDraw.fade(0xb3000000 | OriginScreen.metal(), this.intro);
		int x0 = this.fx + 2, x1 = this.fx + this.fw - 3;
		int y0 = this.bodyY0 - 3, y1 = this.bodyY1 + 3;
		bracket(context, x0, y0, 1, 1, 9, c);
		bracket(context, x1, y0, -1, 1, 9, c);
		bracket(context, x0, y1, 1, -1, 9, c);
		bracket(context, x1, y1, -1, -1, 9, c);
		// The gold theme gets a small metal gem on the top edge.
		if ("Royal Gold".equals(MenuTheme.name())) {
			OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
			int g = argb(OriginScreen.metal(), 0.6f * this.intro);
			double px = this.fx + fw / 2.0;
			double py = y0;
			mesh.quad(px, py - 2.5, px + 2.5, py, px, py + 2.5, px - 2.5, py, g);
			mesh.end();
		}
	}

	/**
	 * The scope maps 0-50 ms onto its height, so lines at 33.3 and 20 ms mark 30 and 50 FPS.
	 * History has 75 slots spaced (gw - 2) / 74 apart and is right-aligned: with 10 samples the
	 * first is drawn at slot 65. Values above 50 ms are clamped to the top.
	 */
	private void drawScope(class_332 context) {
		int x = this.cx0, y = this.scopeY, w = this.fx + this.fw - 6 - this.cx0, h = this.scopeH;
		MenuDraw.panel(context, this.field_22793, x, y, w, h, MenuTheme.glass(196), false, this.intro);
		// The big FPS number.
		float ns = this.tight ? 1.5f : 2f;
		int numW = this.tight ? 34 : 46;
		textAt(context, this.fpsText, x + 10, y + (this.tight ? (h - 8 * ns) / 2 : 4), ns, this.fpsColor, true);
		if (!this.tight) textAt(context, "FPS", x + 10, y + 23, 0.625f, DIM, true);

		int gx = x + numW + 12, gy = y + 4, gw = x + w - 10 - gx, gh = h - 8;
		// Under 30 px there is no graph, only the number.
		if (gw < 30) return;
		OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
		mesh.plate(gx, gy, gw, gh, MenuDraw.fade(MenuTheme.glass(112), this.intro));
		mesh.outline(gx, gy, gw, gh, 1, MenuDraw.fade(MenuTheme.etching(0x66), this.intro));
		// The two budget lines: 30 FPS and 50 FPS, as a fraction of a 50 ms window.
		double top = 50.0, base = gy + gh - 1.5, span = gh - 3;
		double y30 = base - Math.min(1, 33.3 / top) * span;
		double y50 = base - Math.min(1, 20 / top) * span;
		mesh.rect(gx + 1, y30, gx + gw - 1, y30 + 0.6, argb(BAD, 0.5f * this.intro));
		mesh.rect(gx + 1, y50, gx + gw - 1, y50 + 0.6, argb(GOOD, 0.45f * this.intro));
		int n = Performance.histCount();
		if (n >= 2) {
			double step = (gw - 2) / 74.0;
			int lineC = argb(OriginScreen.readable(this.accent, 0.6f), 0.95f * this.intro);
			int fillTop = argb(this.accent, 0.32f * this.intro), fillBot = argb(this.accent, 0.0f);
			double px = 0, py = 0;
			for (int i = 0; i < n; i++) {
				double ex = gx + 1 + (i + 75 - n) * step;
				double ey = base - Math.min(1, Performance.histMs(i) / top) * span;
				if (i > 0) {
					// The filled area under the line, fading downward.
					mesh.tri(px, py, fillTop, ex, ey, fillTop, ex, base, fillBot)
							.tri(px, py, fillTop, ex, base, fillBot, px, base, fillBot);
					mesh.line(px, py, ex, ey, 1, lineC);
				}
				// Marks 1 and 2 draw red and green bars for auto-reduce stepping in and out; any
				// other non-zero mark uses the accent.
				byte mark = Performance.histMark(i);
				if (mark != 0)
					mesh.rect(ex, gy + 1, ex + 1, gy + gh - 1, argb(mark == 1 ? BAD : mark == 2 ? GOOD : OriginScreen.readable(this.accent, 0.6f), 0.9f * this.intro));
				px = ex;
				py = ey;
			}
		}
		mesh.end();
		if (!this.tight && gw > 80) {
			textAt(context, "30", gx + gw - 9, y30 - 5, 0.5f, SEALED, false);
			textAt(context, "50", gx + gw - 9, y50 - 5, 0.5f, GOOD, false);
		}
	}

	/**
	 * Four tubes share the strip with 2 or 3 px gaps. tubeW 56 gives w 44 and (44 - 9) / 4 = 8 px
	 * each; under 2 px the tubes are skipped.
	 */
	private void drawTubes(class_332 context) {
		int x = this.tubeX + 6, w = this.tubeW - 12;
		int top = this.mainY + (this.tight ? 6 : 19), bottom = this.mainY + this.mainH - (this.tight ? 6 : 10);
		// The tight layout drops the header and the labels.
		if (!this.tight) textAt(context, "BUDGETS", this.tubeX + 9, this.mainY + 4, 0.75f, SECOND, true);
		int gap = this.tight ? 2 : 3, tubeWidth = (w - 3 * gap) / 4;
		if (tubeWidth < 2) return;
		OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
		for (int i = 0; i < 4; i++) {
			double tx = x + i * (tubeWidth + gap);
			int th = bottom - top;
			float f = Math.max(0, Math.min(1, this.tubeFrac[i]));
			mesh.plate(tx, top, tubeWidth, th, MenuDraw.fade(0x80000000, this.intro));
			mesh.outline(tx, top, tubeWidth, th, 1, MenuDraw.fade(MenuTheme.etching(0x77), this.intro));
			// The fill rises from the bottom inside a 1 px border; below half a pixel nothing is
			// filled.
			double fillH = (th - 2) * f, fillY = top + th - 1 - fillH;
			if (fillH > 0.5) {
				int topColor = argb(this.tubeTops[i], 0.95f * this.intro);
				int bottomColor = argb(this.tubeBottoms[i], 0.95f * this.intro);
				mesh.tri(tx + 1, fillY, topColor, tx + tubeWidth - 1, fillY, topColor, tx + tubeWidth - 1, top + th - 1, bottomColor)
						.tri(tx + 1, fillY, topColor, tx + tubeWidth - 1, top + th - 1, bottomColor, tx + 1, top + th - 1, bottomColor);
				// A 1 px highlight riding the level.
				mesh.rect(tx + 1, fillY, tx + tubeWidth - 1, fillY + 1, argb(0xffffff, 0.45f * this.intro));
			}
		}
		mesh.end();
		if (!this.tight)
			for (int i = 0; i < 4; i++) {
				double tx = x + i * (tubeWidth + gap);
				textAt(context, this.tubeText[i], tx + (tubeWidth - tw(this.tubeText[i]) * 0.625f) / 2, top - 7.5, 0.625f, 0xffffff, true);
				textAt(context, TUBE_NAMES[i], tx + (tubeWidth - tw(TUBE_NAMES[i]) * 0.5f) / 2, bottom + 3, 0.5f, DIM, false);
			}
	}

	/**
	 * The plaque lights when the current settings match no preset.
	 */
	private void drawOverview(class_332 context) {
		// The CUSTOM plaque under the preset cards.
		boolean custom = Performance.preset() == Performance.Preset.CUSTOM;
		int color = custom ? OriginScreen.readable(this.accent, 0.6f) : DIM;
		OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
		mesh.plate(this.cellsX, this.capY, this.cellsW, this.cellH, argb(color, (custom ? 0.16f : 0.06f) * this.intro));
		mesh.outline(this.cellsX, this.capY, this.cellsW, this.cellH, 0.6, argb(color, (custom ? 0.75f : 0.35f) * this.intro));
		mesh.end();
		textAt(context, "CUSTOM", this.cellsX + 6, this.capY + (this.cellH - 6) / 2.0, 0.75f, custom ? 0xffffff : MID, true);
		String sub = custom ? "your own mix" : (this.cellsW < 112 ? "when changed" : "when you change one");
		textAt(context, sub, this.cellsX + 6 + tw("CUSTOM") * 0.75f + 6, this.capY + (this.cellH - 5) / 2.0, 0.625f, DIM, true);

		drawTip(context, TIPS[0], TIPS[1]);
	}

	/** A tip with an accent bar, its heading and as many wrapped lines as fit. */
	private void drawTip(class_332 context, String head, String body) {
		if (this.tipH < 14 || this.tipW < 40) return;
		context.method_25294(this.tipX, this.tipY, this.tipX + 1, this.tipY + this.tipH, MenuDraw.fade(0xcc000000 | this.accent, this.intro));
		textAt(context, head, this.tipX + 5, this.tipY + 1, 0.625f, OriginScreen.readable(this.accent, 0.6f), true);
		int lines = (this.tipH - 8) / 6;
		int n = 0;
		for (class_5481 line : wrap(body, (int) ((this.tipW - 8) / 0.75f))) {
			if (n >= lines) break;
			class_4587 matrices = context.method_51448();
			matrices.method_22903();
			matrices.method_22904(this.tipX + 5, this.tipY + 8 + n * 6.5, 0d);
			matrices.method_22905(0.75f, 0.75f, 1f);
			context.method_51430(this.field_22793, line, 0, 0, MenuDraw.text(BODY, this.intro), true);
			matrices.method_22909();
			n++;
		}
	}

	// == diagnostics =========================================================

	static final String[] CELL_NAMES = {"FPS", "FRAME", "EFFECTS", "MODELS", "ENTITIES", "SERVER", "THIS MOD", "DATAPACKS", "PING", "FORMS"};
	// Rollover help for each cell.
	static final String[] CELL_HELP = {
			"Frames per second right now. Under 30 is red, under 55 yellow.",
			"How long one frame takes. 33 ms is 30 FPS, 20 ms is 50 FPS.",
			"Effect models drawn this frame out of the cap: 64 at Full, 32 at Reduced, 16 at Minimal.",
			"Forms and effect models drawn this frame.",
			"Entities drawn out of the ones loaded around you.",
			"How long the server takes per tick. Over 50 ms it lags (under 20 TPS).",
			"Time this mod's own server code takes per tick.",
			"Time the datapack functions take per tick on the server.",
			"Round trip to the server in ms.",
			"Other players' forms drawn this frame and the time they took."};

	/**
	 * Draws only the cells the layout has rows for (up to 10), in two passes so labels sit over
	 * the plates.
	 */
	private void drawDiagnostics(class_332 context) {
		OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
		int shownCells = Math.min(10, this.cellRows * 2);
		for (int i = 0; i < shownCells; i++) {
			mesh.plate(this.cellX[i], this.cellY[i], this.cellW, this.cellH, MenuDraw.fade(MenuTheme.glass(112), this.intro));
			mesh.outline(this.cellX[i], this.cellY[i], this.cellW, this.cellH, 0.6, MenuDraw.fade(MenuTheme.etching(68), this.intro));
		}
		mesh.end();
		for (int i = 0; i < shownCells; i++) {
			if (this.tight) {
				drawFit(context, this.cellLabel[i], this.cellX[i] + 3, this.cellY[i] + 2, this.cellW - 6, 0.5f, DIM);
				drawFit(context, this.cellValue[i], this.cellX[i] + 3, this.cellY[i] + 8, this.cellW - 6, 0.75f, this.cellColor[i]);
			} else {
				drawFit(context, this.cellLabel[i], this.cellX[i] + 4, this.cellY[i] + 2, this.cellW - 8, 0.625f, DIM);
				drawFit(context, this.cellValue[i], this.cellX[i] + 4, this.cellY[i] + 10, this.cellW - 8, 1f, this.cellColor[i]);
			}
		}
		// The refresh and budget lines fit in the 20 px reserved under the cells, so tight mode
		// leaves them out.
		if (!this.tight) {
			drawFit(context, this.refreshText, this.cellsX + 1, this.rowsBottom + 1, this.cellsW, 0.625f, OriginScreen.readable(this.accent, 0.6f));
			drawFit(context, this.budgetText, this.cellsX + 1, this.rowsBottom + 8, this.cellsW, 0.625f, MID);
			drawFit(context, this.budgetText2, this.cellsX + 1, this.rowsBottom + 15, this.cellsW, 0.625f, DIM);
		}
		drawCostList(context);
		rewrapLog();
		// Newest line at the bottom, walking up; the time shows on an entry's first line only.
		int lineH = 7;
		int y = this.logY + this.logH - lineH;
		class_4587 matrices = context.method_51448();
		for (int i = this.logLines.size() - 1; i >= 0 && y >= this.logY; y -= lineH, i--) {
			LogLine l = this.logLines.get(i);
			matrices.method_22903();
			matrices.method_46416(this.logX, y, 0f);
			matrices.method_22905(0.75f, 0.75f, 1f);
			if (l.first) context.method_51439(this.field_22793, t(l.time), 0, 0, MenuDraw.text(DIM, this.intro), true);
			context.method_51430(this.field_22793, l.text, 40, 0,
					MenuDraw.text(l.kind == 2 ? WARN : l.kind == 1 ? GOOD : 0x9ec6ff, this.intro), true);
			matrices.method_22909();
		}
		if (this.logLines.isEmpty())
			textAt(context, "Nothing yet. Auto-reduce, refreshes and window focus changes show up here.", this.logX, this.logY + 2,
					0.625f, DIM, true);
	}

	/**
	 * Headings are placed at capY; column B's x repeats buildRecover's split of (mainW - 4) / 2.
	 */
	private void drawRecover(class_332 context) {
		if (!this.tight) {
			textAt(context, "REFRESH PARTS", this.mainX + 9, this.capY, 0.75f, SECOND, true);
			textAt(context, "IF YOU ARE STUCK", this.mainX + (this.mainW - 4) / 2 + 4 + 9, this.capY, 0.75f, SECOND, true);
		}
		drawTip(context, "REFRESH ALL",
				"The refresh arrow at the top right does all of these and more, and runs by itself on every join.");
	}

	/** The info strip: hovered help, then focused help, then a recent notice, then the tab hint. */
	private void drawInfo(class_332 context, int mx, int my, long now) {
		String info = "";
		boolean hovered = false;
		for (class_364 child : method_25396()) {
			if (child instanceof Glass g && g.hovered()) {
				info = g.help;
				hovered = true;
				break;
			}
			if (child instanceof MenuButton mb && mb.method_49606()) {
				info = mb.description;
				hovered = true;
				break;
			}
		}
		if (!hovered) info = hoverArea(mx, my);
		if (info.isEmpty()) {
			hovered = false;
			for (class_364 child : method_25396()) {
				if (child instanceof Glass g && g.method_25370()) {
					info = g.help;
					hovered = true;
					break;
				}
				if (child instanceof MenuButton mb && mb.method_25370()) {
					info = mb.description;
					hovered = true;
					break;
				}
			}
		} else {
			hovered = true;
		}
		boolean isNotice = false;
		if (!hovered && !this.notice.isBlank() && now - this.noticeAt < 6000) {
			info = this.notice;
			isNotice = true;
		}
		if (info.isEmpty())
			info = Performance.enabled ? HINTS[this.tab]
					: "Anti-Lag is off, so everything draws at full quality. Turn it on to use these settings. " + HINTS[this.tab];
		this.hoverHelp = info;
		int ix = this.fx + 6;
		MenuDraw.panel(context, this.field_22793, ix, this.footY, this.infoW, this.footH,
				MenuTheme.glass(!hovered && !isNotice ? 144 : 208), false, this.intro);
		int color = isNotice ? OriginScreen.readable(this.accent, 0.62f) : hovered ? DESC : 0xb5aea5;
		int n = 0;
		int lineH = Math.round(8 * this.infoScale + 1);
		class_4587 matrices = context.method_51448();
		// Wraps at the strip width divided by the scale and draws at most infoLines lines; longer
		// help is cut off.
		for (class_5481 line : wrap(info, (int) ((this.infoW - 18) / this.infoScale))) {
			if (n >= this.infoLines) break;
			matrices.method_22903();
			matrices.method_46416(ix + 9, this.footY + 2 + n * lineH, 0f);
			matrices.method_22905(this.infoScale, this.infoScale, 1f);
			context.method_51430(this.field_22793, line, 0, 0, MenuDraw.text(color, this.intro), true);
			matrices.method_22909();
			n++;
		}
	}

	/** Help for the non-widget areas under the mouse: scope, tubes, scene, cells, cost list, log. */
	private String hoverArea(int mx, int my) {
		int sx = this.cx0, sw = this.fx + this.fw - 6 - this.cx0;
		if (mx >= sx && mx < sx + sw && my >= this.scopeY && my < this.scopeY + this.scopeH) return H_SCOPE;
		if (mx >= this.tubeX && mx < this.tubeX + this.tubeW && my >= this.mainY && my < this.mainY + this.mainH) {
			int w = this.tubeW - 12;
			int gap = this.tight ? 2 : 3;
			int tubeWidth = Math.max(1, (w - 3 * gap) / 4);
			int i = (mx - (this.tubeX + 6)) / (tubeWidth + gap);
			return TUBE_HELP[Math.max(0, Math.min(3, i))];
		}
		if ((this.tab == 1 || this.tab == 2) && mx >= this.sceneX && mx < this.sceneX + this.sceneW
				&& my >= this.sceneY && my < this.sceneY + this.sceneH)
			return H_SCENE;
		if (this.tab == 4) {
			for (int i = 0; i < Math.min(10, this.cellRows * 2); i++)
				if (mx >= this.cellX[i] && mx < this.cellX[i] + this.cellW && my >= this.cellY[i] && my < this.cellY[i] + this.cellH)
					return CELL_HELP[i];
			if (this.costRows > 0 && mx >= this.costX && mx < this.costX + this.costW && my >= this.costY && my < this.costY + this.costH)
				return H_COST;
			// The budget help covers the two lines drawn 8 and 15 px under the cells.
			if (!this.tight && mx >= this.cellsX && mx < this.cellsX + this.cellsW && my >= this.rowsBottom + 7 && my < this.rowsBottom + 22)
				return H_BUDGET;
			if (mx >= this.logX && mx < this.logX + this.logW && my >= this.logY && my < this.logY + this.logH)
				return H_LOG;
		}
		return "";
	}

	/**
	 * Test hooks; resetting sampleAt makes sample() bypass its 250 ms throttle.
	 */
	public void sampleNowForTests() {
		this.sampleAt = 0;
		sample(class_156.method_658());
	}

	int tabForTests() {
		return this.tab;
	}

	public float heatForTests(int origin) {
		return origin >= 0 && origin < Performance.ORIGINS.size()
				? cost(Performance.ORIGINS.get(origin)) : 0f;
	}

	public String budgetLinesForTests() {
		return this.budgetText + " | " + this.budgetText2;
	}

	public String costListForTests() {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < this.costCount; k++) {
			GrimProfiler.Row r = this.snap.rows()[this.costOrder[k]];
			if (k > 0) sb.append("; ");
			sb.append(GrimProfiler.KEYS[this.costOrder[k]])
					.append(' ').append(String.format(Locale.ROOT, "%.1f draws %.0f us",
							r.drawsPerFrame(), r.microsPerFrame()));
		}
		return sb.toString();
	}

	public int costRowsForTests() {
		return this.costRows;
	}

	/** Switch to a tab, optionally focusing its button. */
	void selectTab(int index, boolean focus) {
		if (index < 0 || index >= this.tabButtons.length) return;
		if (index != this.tab) {
			this.tab = index;
			rebuild();
		}
		if (focus && this.tabButtons[this.tab] != null) method_25395(this.tabButtons[this.tab]);
	}

	boolean resetArmedForTests() {
		return class_156.method_658() < this.resetArmUntil;
	}

	int undoDepthForTests() {
		return this.history.size();
	}

	public boolean pressForTests(String id) {
		for (class_364 child : method_25396()) {
			if (child instanceof Glass g && id.equals(g.id) && g.field_22763) {
				g.method_25306();
				return true;
			}
		}
		return false;
	}

	public List<String> idsForTests() {
		ArrayList<String> out = new ArrayList<>();
		for (class_364 child : method_25396()) if (child instanceof Glass g && g.id != null) out.add(g.id);
		return out;
	}

	public String hoverHelpForTests() {
		return this.hoverHelp;
	}

	public String helpForTests(String id) {
		for (class_364 child : method_25396()) {
			if (child instanceof Glass g && id.equals(g.id)) return g.help;
		}
		return "";
	}

	int[][] boxesForTests() {
		return new int[][]{
				{this.fx, this.fy, this.fw, this.fh},
				{this.railX, this.bodyY0, this.railW, this.bodyY1 - this.bodyY0},
				{this.cx0, this.scopeY, this.fx + this.fw - 6 - this.cx0, this.scopeH},
				{this.mainX, this.mainY, this.mainW, this.mainH},
				{this.tubeX, this.mainY, this.tubeW, this.mainH},
				{this.fx + 6, this.footY, this.infoW, this.footH}
		};
	}

	/**
	 * 267 is Page Down and 266 Page Up; (tab + 5) % 6 steps back one tab with wraparound.
	 */
	@Override
	public boolean method_25404(int key, int scan, int modifiers) {
		// Page Down / Page Up switch tabs; the focused row takes the arrow keys.
		if (key == 267) {
			selectTab((this.tab + 1) % 6, true);
			return true;
		}
		if (key == 266) {
			selectTab((this.tab + 5) % 6, true);
			return true;
		}
		// A focused Row gets the arrow keys first; anything else goes to the base screen.
		if (method_25399() instanceof Row r && r.keyAdjust(key)) return true;
		return super.method_25404(key, scan, modifiers);
	}

	/** The live preview scene with its line of numbers. */
	private void drawScene(class_332 context) {
		OriginPedestalFx.Mesh scene = OriginPedestalFx.Mesh.begin(context);
		scene.outline(this.sceneX - 1, this.sceneY - 1, this.sceneW + 2, this.sceneH + 2, 1,
				MenuDraw.fade(MenuTheme.etching(0x5A), this.intro));
		scene.end();
		AntiLagScene.draw(context, this.sceneX, this.sceneY, this.sceneW, this.sceneH, this.intro);
		double k = this.sceneK;
		double ox = this.sceneX + (this.sceneW - 116 * k) / 2;
		double oy = this.sceneY + (this.sceneH - 73 * k) / 2;
		textAt(context, this.sceneHud, ox + 3 * k, oy + 63.5 * k,
				(float) Math.max(0.4, Math.min(0.75, k * 0.62)), 0xe8e2c8, true);
	}

	/** The origin honeycomb: fill by cost, border by mode, a cost bar, the icon and the name. */
	private void drawHexes(class_332 context, int mx, int my) {
		textAt(context, this.hexCaption, this.hexPanelX + 9, this.capY,
				this.tight ? 0.5f : 0.625f, DIM, true);
		boolean motion = Performance.menuMotion();
		OriginPedestalFx.Mesh mesh = OriginPedestalFx.Mesh.begin(context);
		int face = MenuTheme.glass(0xff) & 0xffffff;
		for (int i = 0; i < this.hexes.length; i++) {
			Performance.OriginInfo o = Performance.ORIGINS.get(i);
			Hex hx = this.hexes[i];
			if (hx == null) continue;
			int mode = Performance.originMode(o);
			float heat = cost(o);
			boolean over = hx.field_22763 && (i == this.hoverHex || hx.method_25370());
			this.hexHover[i] = motion ? MenuDraw.approach(this.hexHover[i],
					over ? 1f : 0f, this.frameMs, 70) : (over ? 1f : 0f);
			float hv = this.hexHover[i];
			int fill = MenuDraw.mix(0xff000000 | face, 0xff000000 | o.color(),
					Math.min(1f, heat * 0.62f + hv * 0.14f)) & 0xffffff;
			boolean plain = mode == 0, off = !Performance.enabled;
			if (plain || off) fill = AntiLagIcons.gray(fill, plain ? 0.85f : 0.5f);
			float a = (plain ? 0.55f : off ? 0.6f : 0.78f) + hv * 0.17f;
			// Corners run clockwise from the top point; six triangles share the centre vertex.
			int ci = argb(fill, a * this.intro), cr = argb(fill, a * 0.72f * this.intro);
			double cx = hx.cx, cy = hx.cy, hw = this.hexW / 2, r = this.hexH / 2;
			this.hvx[0] = cx; this.hvy[0] = cy - r;
			this.hvx[1] = cx + hw; this.hvy[1] = cy - r / 2;
			this.hvx[2] = cx + hw; this.hvy[2] = cy + r / 2;
			this.hvx[3] = cx; this.hvy[3] = cy + r;
			this.hvx[4] = cx - hw; this.hvy[4] = cy + r / 2;
			this.hvx[5] = cx - hw; this.hvy[5] = cy - r / 2;
			for (int k = 0; k < 6; k++) {
				int k2 = (k + 1) % 6;
				mesh.tri(cx, cy, ci, this.hvx[k], this.hvy[k], cr, this.hvx[k2], this.hvy[k2], cr);
			}
			// Border: origin colour on hover, warn for LIGHT, grey for PLAIN, white when focused.
			int own = OriginScreen.readable(o.color(), 0.52f);
			// Border: hover fades in the origin colour; otherwise LIGHT is amber, PLAIN grey and
			// AUTO the etched line; a focused cell gets a thick white border.
			int border = hv > 0.02f ? ((int) (255 * (0.4f + 0.6f * hv)) << 24) | own
					: (mode == 1 ? 0xe0e8c15a : plain ? 0xc0a8a29a : MenuTheme.etching(0x5A));
			border = hx.method_25370() ? 0xffffffff : border;
			border = MenuDraw.fade(border, this.intro);
			for (int k = 0; k < 6; k++) {
				int k2 = (k + 1) % 6;
				mesh.line(this.hvx[k], this.hvy[k], this.hvx[k2], this.hvy[k2],
						hx.method_25370() ? 1.6 : 1.0, border);
			}
			// With labels the icon sits in the upper part and is clamped to 10-26 px; without
			// labels it is centred and 42% of the height. Hover lifts it 1.2 px.
			double iz = this.hexLabels ? Math.max(10, Math.min(26, this.hexH * 0.36)) : this.hexH * 0.42;
			double iy = (this.hexLabels ? cy - this.hexH * 0.40 : cy - iz / 2 - this.hexH * 0.06) - hv * 1.2;
			if (hv > 0.02f && !plain) mesh.halo(cx, iy + iz / 2, iz * 0.95, own, hv * 0.30f * this.intro, 14);
			// The icon is drawn after the mesh.
			this.hexIconX[i] = cx;
			this.hexIconY[i] = iy + iz / 2;
			this.hexIconS[i] = iz;
			// A backing plate for the name.
			if (this.hexLabels) {
				double pw = this.hexNameW[i], ph = 7, py = cy + this.hexH * 0.10;
				double px = cx - pw / 2;
				mesh.plate(px, py, pw, ph, MenuDraw.fade(MenuTheme.glass(0xec), this.intro));
				mesh.outline(px, py, pw, ph, 0.6,
						argb(mode == 1 ? WARN : plain ? MID : own,
								(hv > 0.02f || mode != -1 ? 0.85f : 0.35f) * this.intro));
			}
			// The cost bar.
			double bw = this.hexW * 0.5, bx = cx - bw / 2, by = cy + this.hexH * (this.hexLabels ? 0.34 : 0.30);
			mesh.rect(bx, by, bx + bw, by + 2, argb(0xffffff, 0.18f * this.intro));
			mesh.rect(bx, by, bx + bw * Math.min(1, heat), by + 2, argb(own, 0.95f * this.intro));
		}
		mesh.end();
		boolean allOff = !Performance.enabled;
		for (int i = 0; i < this.hexes.length; i++)
			if (this.hexes[i] != null)
				AntiLagIcons.draw(context, AntiLagIcons.origin(i), this.hexIconX[i], this.hexIconY[i],
						this.hexIconS[i], allOff || Performance.originMode(Performance.ORIGINS.get(i)) == 0);
		// Names last, over every plate and icon.
		for (int i = 0; this.hexLabels && i < this.hexes.length; i++) {
			Hex hx = this.hexes[i];
			if (hx == null) continue;
			int mode = Performance.originMode(Performance.ORIGINS.get(i));
			textAt(context, this.hexName[i], hx.cx - this.hexNameW[i] / 2 + 3, hx.cy + this.hexH * 0.10 + 1.2,
					0.625f, mode == 0 ? MID : 0xffffff, true);
			// The mode tag under the name, when the hexagon is tall enough.
			if (mode != -1 && this.hexH >= 40) {
				String tag = mode == 1 ? "LIGHT" : "PLAIN";
				textAt(context, tag, hx.cx - tw(tag) * 0.5 / 2,
						hx.cy + this.hexH * 0.10 + 8.5, 0.5f, mode == 1 ? WARN : MID, true);
			}
		}
	}

	// == dynamic state =======================================================

	private void sample(long now) {
		if (now - this.sampleAt < 250 && this.sampleAt != 0) return;
		this.sampleAt = now;
		this.fps = Math.max(1, Performance.shownFps(this.field_22787));

		Performance.ServerReport report = Performance.server;
		// A server report counts only if it arrived within the last 5 s of wall-clock time.
		boolean fresh = report != null && System.currentTimeMillis() - report.received() < 5000;
		// GOOD needs 55+ FPS and no fresh report over 35 ms a tick; WARN needs 30+ FPS and none
		// over 50 ms; else BAD. 60 FPS with a fresh 40 ms report is WARN.
		this.fpsColor = this.fps >= 30 && !(fresh && report.mspt() > 50) ? (this.fps >= 55 && !(fresh && report.mspt() > 35) ? GOOD : WARN) : BAD;
		this.fpsText = Integer.toString(this.fps);

		this.fxCap = GeoLod.cap();
		// Draws are parsed from GeoLod's stats text; a failed parse gives -1, clamped to 0.
		this.fxUsed = Math.max(0, drawsOf(GeoLod.statsForTests()));

		// Entities drawn and loaded, parsed from the world renderer's debug line.
		this.entDrawn = -1;
		this.entLoaded = -1;
		try {
			class_761 world = this.field_22787.field_1769;
			if (world != null) {
				String statsText = world.method_3272();
				int eStart = statsText.indexOf("E: ");
				int slash = statsText.indexOf('/', eStart), comma = statsText.indexOf(',', slash);
				if (eStart >= 0 && slash > eStart && comma > slash) {
					this.entDrawn = Integer.parseInt(statsText.substring(eStart + 3, slash).trim());
					this.entLoaded = Integer.parseInt(statsText.substring(slash + 1, comma).trim());
				}
			}
		} catch (RuntimeException ignored) {}

		this.cellValue[0] = this.fpsText;
		this.cellColor[0] = this.fpsColor;
		// The FRAME cell is derived from the FPS number, not measured on its own: 60 FPS gives
		// 16.7 ms.
		this.cellValue[1] = ms(1000f / this.fps);
		this.cellColor[1] = 0xffffff;
		this.cellValue[2] = this.fxUsed + "/" + this.fxCap;
		this.cellColor[2] = 0xffffff;
		int models = Performance.formsDrawn + this.fxUsed;
		this.cellValue[3] = Integer.toString(models);
		this.cellColor[3] = 0xffffff;
		this.cellValue[4] = this.entDrawn < 0 ? "-" : (this.entDrawn + "/" + this.entLoaded);
		this.cellColor[4] = 0xffffff;
		if (fresh) {
			// TPS is 1000 / mspt, with mspt raised to at least 50 so TPS caps at 20: 100 ms a tick
			// shows 10 TPS.
			float tps = Math.min(20, 1000f / Math.max(50, report.mspt()));
			this.cellLabel[5] = "SERVER  " + String.format(Locale.ROOT, "%.0f", tps) + " TPS";
			this.cellValue[5] = ms(report.mspt());
			this.cellValue[6] = ms(report.grimwakeMs());
			this.cellValue[7] = ms(report.functionsMs());
			this.cellColor[5] = report.mspt() > 50 ? BAD : report.mspt() > 35 ? WARN : 0xffffff;
			this.cellColor[6] = this.cellColor[7] = 0xffffff;
		} else {
			this.cellLabel[5] = CELL_NAMES[5];
			// Without a fresh report the server cells show "..." while a request channel is open
			// and "n/a" without one.
			String none = ClientPlayNetworking.canSend(Grimwake.REQUEST) ? "..." : "n/a";
			this.cellValue[5] = this.cellValue[6] = this.cellValue[7] = none;
			this.cellColor[5] = this.cellColor[6] = this.cellColor[7] = DIM;
		}
		float msNow = 1000f / this.fps;
		// The tubes: fill fraction, number and gradient colours for each budget.
		this.tubeFrac[0] = (float) this.fxUsed / Math.max(1, this.fxCap);
		this.tubeFrac[1] = models / 40f;
		this.tubeFrac[2] = (float) Performance.formsDrawn / Math.max(8, Performance.formsDrawn);
		this.tubeFrac[3] = msNow / 34f;
		this.tubeText[0] = Integer.toString(Math.min(999, this.fxUsed));
		this.tubeText[1] = Integer.toString(Math.min(999, models));
		this.tubeText[2] = Integer.toString(Math.min(999, Performance.formsDrawn));
		this.tubeText[3] = Integer.toString(Math.min(999, Math.round(msNow)));
		this.tubeTops[0] = 0xffd27a;
		this.tubeBottoms[0] = 0xb4802a;
		this.tubeTops[1] = 0x7fe0c8;
		this.tubeBottoms[1] = 0x2f8f84;
		this.tubeTops[2] = 0x9ec6ff;
		this.tubeBottoms[2] = 0x3a6aa8;
		this.tubeTops[3] = msNow > 33.3f ? BAD : 0xaab0b8;
		this.tubeBottoms[3] = msNow > 33.3f ? 0x8a2a26 : 0x5b626b;

		// The scene's line of numbers, shorter when the preview is small.
		this.sceneHud = (this.sceneK >= 1.1 ? "FORMS " + Performance.formsDrawn + "  " : "")
				+ "FX " + this.fxUsed + "/" + this.fxCap + "  " + this.fps + " FPS"
				+ (Performance.lighter() && this.sceneK >= 1.3 ? "  LIGHTER" : "");

		int ping = ping();
		this.cellValue[8] = ping < 0 ? "-" : (ping + " ms");
		this.cellColor[8] = 0xffffff;
		this.cellValue[9] = Performance.formsDrawn + " ("
				+ String.format(Locale.ROOT, "%.1f", Performance.formMs) + " ms)";
		this.cellColor[9] = 0xffffff;

		// The measured cost list: rows with any draws or time, sorted by microseconds a
		// frame with an insertion scan.
		this.snap = GrimProfiler.snapshot();
		this.snapLive = this.snap.live() && this.snap.totalMicros() > 0;
		this.costCount = 0;
		this.costMax = 0;
		if (this.snap.live()) {
			for (int i = 0; i < 16; i++) {
				GrimProfiler.Row r = this.snap.rows()[i];
				if (r.microsPerFrame() <= 0 && r.drawsPerFrame() <= 0) continue;
				int at = this.costCount++;
				while (at > 0 && this.snap.rows()[this.costOrder[at - 1]].microsPerFrame() < r.microsPerFrame()) {
					this.costOrder[at] = this.costOrder[at - 1];
					at--;
				}
				this.costOrder[at] = i;
				this.costMax = Math.max(this.costMax, r.microsPerFrame());
			}
		}
		// The first budget line reports why nothing is limited (off or record mode) before giving
		// budget, thinned and culled counts.
		this.budgetText = !Performance.enabled ? "EFFECT BUDGET: ANTI-LAG IS OFF"
				: Performance.recordMode ? "RECORD MODE: NOTHING THINNED OR CULLED"
				: "BUDGET " + GrimFxBudget.used() + "/" + GrimFxBudget.limit()
						+ "  THINNED " + GrimFxBudget.thinned()
						+ "  CULLED " + FxCull.culled() + "/" + FxCull.checked();
		// The gate percent is the fast share of all gate checks, "-" when there were none.
		long gates = this.snap.gateFast() + this.snap.gateSlow();
		this.budgetText2 = this.snap.live()
				? "MEASURED " + this.snap.frames() + " FR  "
						+ Math.round(this.snap.totalMicros()) + " US FX  GATE "
						+ (gates == 0 ? "-" : (Math.round(100.0 * this.snap.gateFast() / gates) + "%"))
				: "WAITING FOR THE FIRST FRAMES...";

		// Elapsed time is whole seconds below a minute and whole minutes after; a zero refresh
		// time omits the "ago" part.
		long ago = Performance.refreshedAt == 0 ? -1 : (System.currentTimeMillis() - Performance.refreshedAt) / 1000;
		this.refreshText = "LAST REFRESH: " + Performance.lastRefresh
				+ (ago < 0 ? "" : ", " + (ago < 60 ? ago + " s" : (ago / 60) + " min") + " ago")
				+ " (" + Performance.refreshes + " so far, also on every join)";
	}

	/** The number after "this frame " up to the next '/' in a stats line, or -1. */
	private static int drawsOf(String stats) {
		try {
			int i = stats.indexOf("this frame ");
			if (i < 0) return -1;
			i += 11;
			int j = stats.indexOf('/', i);
			return Integer.parseInt(stats.substring(i, j).trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Latency from the local player's entry in the player list; -1 without a connection, a player
	 * or an entry, which the PING cell shows as "-".
	 */
	private int ping() {
		class_634 handler = this.field_22787.method_1562();
		if (handler == null || this.field_22787.field_1724 == null) return -1;
		class_640 entry = handler.method_2871(this.field_22787.field_1724.method_5667());
		return entry == null ? -1 : entry.method_2959();
	}

}
