package dev.prince.grimwake.cravings.client;

import dev.prince.grimwake.cravings.GluttonyHudSync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1299;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_490;
import net.minecraft.class_5136;
import net.minecraft.class_7923;

import org.joml.Quaternionf;

/**
 * The client half of the Gluttony panel. It draws the numbers {@link GluttonyHudSync} sends,
 * and reads the origin's own action bar image as data when nothing is synced.
 *
 * <p>Three modes, set by {@code /gluttonyhud}: 1 = our panel (default),
 * 0 = nothing at all, 2 = show the origin's image as an action bar again.
 */
public final class GluttonyHud implements ClientModInitializer {

	static final Path FILE = FabricLoader.getInstance().getConfigDir()
			.resolve("grimwake_reborn").resolve("gluttony_hud.properties");

	/** 1 = panel, 0 = hidden, 2 = classic action bar. */
	static volatile int mode = 1;

	/** Last received state. */
	static volatile State state;

	/**
	 * Each update builds a fresh State and publishes it whole through the volatile field; draw
	 * takes one snapshot per frame.
	 */
	static final class State {
		boolean synced; // full panel shown; otherwise fall back to the image-read stomach and HP
		boolean demo;
		/**
		 * bonus100 is HP times 100; the four countdowns are in ticks as of `at`.
		 */
		int full, bonus100, charge, quake, vomit, flood;
		final String[] crave = {"", "", ""};
		final boolean[] done = new boolean[3];
		int completed, bonusPct, minNew, bonusMin;
		String fav = "";
		// Extended line; `ext` stays false when the server sent no extended fields.
		boolean ext;
		int share;          // % of each hit swallowed
		int gorge10, gorgeMax; // gorge level x10, and its cap
		int melee10;        // melee bonus x10
		int bell, bellCd, emp;
		long at;            // client-clock receive time — the countdowns are derived from it
		long gulpAt = -999L; // client time of the last gulp (drives the swallow line's flash)
	}

	public void onInitializeClient() {
		load();
		GluttonyMenuFx.init();

		ClientPlayNetworking.registerGlobalReceiver(GluttonyHudSync.ID, (client, handler, buf, sender) -> {
			State n = new State();
			n.synced = true;
			n.full = buf.readByte();
			n.bonus100 = buf.readInt();
			n.charge = buf.method_10816();
			n.quake = buf.method_10816();
			n.vomit = buf.method_10816();
			n.flood = buf.method_10816();
			for (int i = 0; i < 3; i++) { n.crave[i] = buf.method_10800(64); n.done[i] = buf.readBoolean(); }
			n.completed = buf.readByte();
			n.bonusPct = buf.method_10816();
			n.minNew = buf.method_10816();
			n.bonusMin = buf.method_10816();
			n.fav = buf.method_10800(64);
			// Extended fields, read only when the server sent them.
			try {
				// A leading number of 1 or more marks the extended block; an empty tail or a 0
				// leaves ext false, and ext also stays false when gorgeMax is 0.
				if (buf.isReadable() && buf.method_10816() >= 1) {
					n.share = buf.method_10816();
					n.gorge10 = buf.method_10816();
					n.gorgeMax = buf.method_10816();
					n.melee10 = buf.method_10816();
					n.bell = buf.method_10816();
					n.bellCd = buf.method_10816();
					n.emp = buf.method_10816();
					n.ext = n.gorgeMax > 0;
				}
			} catch (RuntimeException ignored) {
				n.ext = false;
			}
			// The state is swapped on the client thread, so the world clock and the previous state
			// are read on the same thread that draws.
			client.execute(() -> {
				// Stamp arrival with the client world's clock; the countdowns are measured from it.
				if (client.field_1687 != null) n.at = client.field_1687.method_8510();
				State old = state;
				// A gulp is only seen as a rise in gorge10 between two extended updates; the first
				// update never flashes.
				n.gulpAt = old == null ? -999L : old.gulpAt;
				if (old != null && old.ext && n.ext && n.gorge10 > old.gorge10) n.gulpAt = n.at;
				state = n;
			});
		});

		// Never carry numbers across servers.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> state = null);
		// Dropping the Zoglin keeps it from holding on to the old world.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { state = null; zoglin = null; });

		// A failing draw turns the panel off instead of failing every frame.
		HudRenderCallback.EVENT.register((ctx, delta) -> {
			try {
				draw(ctx, delta);
			} catch (RuntimeException | LinkageError e) {
				// Not saved, so the next start goes back to the stored mode.
				mode = 0;
			}
		});

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
				ClientCommandManager.literal("gluttonyhud")
						.executes(c -> { c.getSource().sendFeedback(class_2561.method_43470(status())); return 1; })
						.then(ClientCommandManager.literal("on").executes(c -> {
							set(1); c.getSource().sendFeedback(class_2561.method_43470("Gluttony HUD: on (bottom left).")); return 1; }))
						.then(ClientCommandManager.literal("off").executes(c -> {
							set(0); c.getSource().sendFeedback(class_2561.method_43470(
									"Gluttony HUD: off (the old action bar stays hidden too).")); return 1; }))
						.then(ClientCommandManager.literal("classic").executes(c -> {
							set(2); c.getSource().sendFeedback(class_2561.method_43470(
									"Gluttony HUD: the old action bar image is back.")); return 1; }))
						.then(ClientCommandManager.literal("demo").executes(c -> {
							demo(); c.getSource().sendFeedback(class_2561.method_43470(
									"Gluttony HUD: sample numbers for 30 seconds.")); return 1; }))));
	}

	private static String status() {
		return "Gluttony HUD: " + (mode == 0 ? "off" : mode == 2 ? "classic action bar" : "on (bottom left)")
				+ ". /gluttonyhud on | off | classic";
	}

	private static void set(int m) { mode = m; save(); }

	private static void load() {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(FILE)) { p.load(in); } catch (IOException e) { return; }
		// Clamped to 0..2; a missing file or a non-numeric value keeps the default of 1.
		try { mode = Math.max(0, Math.min(2, Integer.parseInt(p.getProperty("mode", "1").trim()))); }
		catch (NumberFormatException ignored) { }
	}

	private static void save() {
		Properties p = new Properties();
		p.setProperty("mode", String.valueOf(mode));
		try {
			// Write failures are ignored; the new mode still applies for this session.
			Files.createDirectories(FILE.getParent());
			try (OutputStream out = Files.newOutputStream(FILE)) {
				p.store(out, "Gluttony HUD: mode 1 = the panel, 0 = nothing, 2 = the origin's own action bar image");
			}
		} catch (IOException ignored) { }
	}

	public static void demo() {
		class_310 c = class_310.method_1551();
		if (c.field_1687 == null) return;
		State s = new State();
		s.demo = true; s.synced = true;
		s.full = 7; s.bonus100 = 1420; s.charge = 80; s.quake = 0; s.vomit = 160; s.flood = 0;
		s.crave[0] = "minecraft:skeleton"; s.done[0] = true;
		s.crave[1] = "minecraft:creeper";
		s.crave[2] = "minecraft:piglin";
		s.completed = 1; s.bonusPct = 15; s.minNew = 95; s.bonusMin = 40;
		s.ext = true; s.share = 33; s.gorge10 = 184; s.gorgeMax = 30; s.melee10 = 30;
		s.bell = 90; s.bellCd = 510; s.emp = 0;
		s.at = c.field_1687.method_8510();
		// 600 ticks is the 30 seconds the command promises. A real sync packet replaces the demo
		// at once.
		demoUntil = s.at + 600;
		state = s;
	}

	private static long demoUntil;

	/**
	 * Reads the stomach glyph and the bonus HP suffix out of an action bar message and
	 * returns whether the message should be hidden. The message object itself is never touched.
	 */
	public static boolean interceptActionbar(class_2561 message) {
		if (message == null) return false;
		StringBuilder all = new StringBuilder();
		int[] glyph = {-1};
		message.method_27658((style, s) -> {
			class_2960 f = style.method_27708();
			if (f != null && "rykard".equals(f.method_12836())) {
				for (int i = 0; i < s.length(); i++) {
					char ch = s.charAt(i);
					// Maps the range to a stomach index of 0..12; if several glyphs appear, the
					// last one counts.
					if (ch >= 0xE800 && ch <= 0xE80C) glyph[0] = ch - 0xE800;
				}
			}
			all.append(s);
			return Optional.empty();
		}, class_2583.field_24360);
		if (glyph[0] < 0) return false; // not the modpack's stats bar — leave it strictly alone

		class_310 c = class_310.method_1551();
		State old = state;
		// Synced data wins for 80 ticks after it arrives, the same span draw keeps it visible;
		// after that the image read replaces it, demo included.
		if (c.field_1687 != null && (old == null || !old.synced
				|| c.field_1687.method_8510() - old.at >= 80)) {
			State n = new State();
			n.full = glyph[0];
			Matcher m = BONUS.matcher(all.toString());
			if (m.find()) {
				// "+1.5 BONUS HP" gives 150; no match or a bad number leaves 0.
				try { n.bonus100 = (int) Math.round(Double.parseDouble(m.group(1)) * 100); }
				catch (NumberFormatException ignored) { }
			}
			n.at = c.field_1687.method_8510();
			state = n;
		}
		// The bar is read in every mode, but it stays visible only in mode 2.
		return mode != 2;
	}

	private static final java.util.regex.Pattern BONUS = java.util.regex.Pattern
			.compile("\\+(\\d+(?:\\.\\d+)?)\\s*BONUS HP");

	// ===== rendering =====

	static final float SCALE = 0.6f;      // the panel shrunk; everything below is in its units
	static final float OPAQUE = 1.0f;

	// ===== colors (ARGB) =====

	static final int AMBER_HUD = 0xFF_E7A13B;
	static final int PEACH = 0xFF_FFB8A8;
	static final int PEACH_HI = 0xFF_FFC9B8;
	static final int PEACH_LO = 0xFF_E58F7E;
	static final int ROSE = 0xFF_E07A8A;
	static final int GOLD = 0xFF_E5D39C;
	static final int BONE = 0xFF_D9D2BE;
	static final int BILE = 0xFF_9CCB4B;
	static final int RUST = 0xFF_E39A5A;
	static final int EARTH = 0xFF_C9A36B;
	static final int VILE = 0xFF_B7D957;
	static final int FLOOD = 0xFF_6FB34A;
	static final int MAUVE = 0xFF_C58E9D;
	static final int GORGE = 0xFF_E0504A;
	static final int GORGE_HI = 0xFF_F06A5E;
	static final int GORGE_LO = 0xFF_A8323A;
	static final int BRASS = 0xFF_E7A13B;

	/** The idle Zoglin body, created on first render and recreated when the world changes. */
	private static class_5136 zoglin;
	private static boolean modelBroken;

	/** 0xFFrrggbb, opaque. Used wherever the panel lerps colors. */
	private static int mix(int a, int b, float f) {
		// The alpha of both inputs is dropped. Example: mix(0xFF000000, 0xFFFFFFFF, 0.5f) =
		// 0xFF7F7F7F.
		int r = (int) ((a >> 16 & 0xff) + ((b >> 16 & 0xff) - (a >> 16 & 0xff)) * f);
		int g = (int) ((a >> 8 & 0xff) + ((b >> 8 & 0xff) - (a >> 8 & 0xff)) * f);
		int bl = (int) ((a & 0xff) + ((b & 0xff) - (a & 0xff)) * f);
		return 0xff000000 | r << 16 | g << 8 | bl;
	}

	private static String fmt(double v) {
		return String.format(Locale.ROOT, "%.1f", v);
	}

	/** The entity type's display name, or the raw id when it can't be resolved. */
	private static String name(String id) {
		try {
			return class_7923.field_41177.method_17966(new class_2960(id)).map(t -> t.method_5897().getString()).orElse(id);
		} catch (RuntimeException e) {
			return id;
		}
	}

	/** Ticks remaining of a countdown that was {@code ticks} long at time {@code at}. */
	private static int left(int ticks, long at, long now) {
		// Never negative. Example: 100 ticks stamped at 1000, now 1030, gives 70.
		return (int) Math.max(0L, ticks - (now - at));
	}

	/** Scales the alpha channel of an ARGB color. */
	private static int al(int argb, float f) {
		// With f = 1.0 the color comes back unchanged.
		return (int) ((argb >>> 24) * f) << 24 | argb & 0xffffff;
	}

	// ===== draw =====

	static void draw(class_332 ctx, float delta) {
		class_310 c = class_310.method_1551();
		State s = state;
		if (mode != 1 || s == null || c.field_1724 == null || c.field_1687 == null || c.field_1690.field_1842) return;
		long now = c.field_1687.method_8510();
		// Demo runs until its deadline; real data goes stale when no update arrives in time.
		if (s.demo ? now > demoUntil : now - s.at > (s.synced ? 80 : 140)) return;
		class_4587 ms = ctx.method_51448();
		ms.method_22903();
		ms.method_22905(SCALE, SCALE, 1.0f);
		try {
			// The screen height is passed in scaled units so the panel sits at the bottom: 360 /
			// 0.6 = 600.
			panel(ctx, c, s, now, delta, (int) (ctx.method_51443() / SCALE));
		} finally {
			// Popped in finally so a throw doesn't leave the scale applied for the rest of the
			// HUD.
			ms.method_22909();
		}
	}

	private static void panel(class_332 ctx, class_310 c, State s, long now, float delta, int screenH) {
		class_327 font = c.field_1772;
		String l1 = "STOMACH " + s.full + "/12";
		String l3 = "BORROWED +" + fmt(s.bonus100 / 100.0) + " HP";
		String l4 = null;
		if (s.synced) {
			int next = -1;
			for (int i = 0; i < 3; i++) {
				// The first craving that is neither done nor empty is shown.
				if (!s.done[i] && !s.crave[i].isEmpty()) { next = i; break; }
			}
			if (next >= 0) {
				// The multiplier grows by 0.25 per completed craving: completed = 1 gives x2.25.
				l4 = "CRAVING " + name(s.crave[next]) + " x"
						+ String.format(Locale.ROOT, "%.2f", (200 + 25 * s.completed) / 100.0) + "  "
						+ s.completed + "/3";
			} else if (!s.crave[0].isEmpty()) {
				l4 = "CRAVINGS DONE 3/3  +" + s.bonusPct + "% meals";
			}
		}
		String[] tn = {"CHARGE", "QUAKE", "VILE BILE", "FLOOD"};
		int[] tc = {RUST, EARTH, VILE, FLOOD};
		int[] tl = {0, 0, 0, 0};
		if (s.synced) {
			tl[0] = left(s.charge, s.at, now);
			tl[1] = left(s.quake, s.at, now);
			tl[2] = left(s.vomit, s.at, now);
			tl[3] = left(s.flood, s.at, now);
		}
		boolean ext = s.synced && s.ext;
		int bell = ext ? left(s.bell, s.at, now) : 0;
		int bellCd = ext ? left(s.bellCd, s.at, now) : 0;
		String l5 = ext ? "SWALLOW " + s.share + "% OF EACH HIT" : null;
		String l5b = ext && bell > 0 ? "  BELL +15%" : "";
		String l6 = ext
				? "GORGE " + fmt(s.gorge10 / 10.0) + "/" + s.gorgeMax
				+ (s.melee10 > 0 ? "  +" + fmt(s.melee10 / 10.0) + " MELEE" : "") : null;
		int textX = 52;
		int w = textX + Math.max(Math.max(font.method_1727(l1), font.method_1727(l3)),
				Math.max(l4 == null ? 0 : font.method_1727(l4), s.synced ? 142 : 96)) + 8;
		if (ext) w = Math.max(w, textX + Math.max(font.method_1727(l5 + l5b), font.method_1727(l6)) + 8);
		// Example: synced, extended, with a craving line: 32 + 10 + 25 + 31 + 5 = 103.
		int h = 32 + (l4 != null ? 10 : 0) + (ext ? 25 : 0) + (s.synced ? (ext ? 31 : 21) : 0) + 5;
		int x0 = 6;
		int y0 = screenH - 6 - h;

		// Backdrop, border and a corner accent.
		int edge = mix(PEACH, 0xFF140E0C, 0.35f);
		ctx.method_25294(x0, y0, x0 + w, y0 + h, 0xB8140E0C);
		ctx.method_25294(x0, y0, x0 + w, y0 + 1, edge);
		ctx.method_25294(x0, y0 + h - 1, x0 + w, y0 + h, edge);
		ctx.method_25294(x0, y0, x0 + 1, y0 + h, edge);
		ctx.method_25294(x0 + w - 1, y0, x0 + w, y0 + h, edge);
		ctx.method_25294(x0, y0, x0 + 9, y0 + 2, PEACH);
		ctx.method_25294(x0, y0, x0 + 2, y0 + 9, PEACH);
		model(ctx, c, x0 + 27, y0 + h - 8, now, delta);

		int x = x0 + textX;
		int y = y0 + 4;
		ctx.method_25303(font, l1, x, y, al(PEACH, OPAQUE));
		y += 11;
		// Twelve stomach pips.
		for (int i = 0; i < 12; i++) {
			int cx = x + i * 8;
			if (i < s.full) {
				ctx.method_25296(cx, y, cx + 7, y + 5, al(PEACH_HI, OPAQUE), al(PEACH_LO, OPAQUE));
			} else {
				ctx.method_25294(cx, y, cx + 7, y + 5, 0xFF5A413C);
				ctx.method_25294(cx + 1, y + 1, cx + 6, y + 4, 0xFF1E1513);
			}
		}
		y += 8;
		ctx.method_25303(font, l3, x, y, al(ROSE, OPAQUE));
		y += 10;
		if (l4 != null) {
			ctx.method_25303(font, l4, x, y, al(GOLD, OPAQUE));
			y += 10;
		}
		if (ext) {
			float t = (now + delta) / 20.0f;
			// Brief flash on the swallow line after a gulp.
			float gulp = Math.max(0.0f, 1.0f - (now + delta - s.gulpAt) / 10.0f);
			int sw = gulp > 0.0f ? mix(MAUVE, PEACH_HI, gulp * 0.8f) : MAUVE;
			ctx.method_25303(font, l5, x, y, al(sw, OPAQUE));
			if (!l5b.isEmpty()) {
				ctx.method_25303(font, l5b, x + font.method_1727(l5), y,
						al(mix(BRASS, 0xFFFFF0C8, 0.25f + 0.25f * (float) Math.sin(t * 9.0f)), OPAQUE));
			}
			y += 10;
			ctx.method_25303(font, l6, x, y, al(GORGE, OPAQUE));
			y += 10;
			// Gorge bar, pulsing when full, with a tick every 6 items.
			int bw = 95;
			// At least 1, so the division below never divides by zero.
			int cap = Math.max(1, s.gorgeMax);
			// Example: gorge10 184 with cap 30 gives 184 / 300 of 95, i.e. 58 pixels.
			int fillW = (int) Math.round(bw * Math.min(1.0, s.gorge10 / (cap * 10.0)));
			ctx.method_25294(x, y, x + bw, y + 3, 0xFF5A413C);
			ctx.method_25294(x + 1, y + 1, x + bw - 1, y + 2, 0xFF1E1513);
			if (fillW > 0) {
				int hi = s.gorge10 >= cap * 10 ? mix(GORGE_HI, 0xFFFFE0D8, 0.2f + 0.2f * (float) Math.sin(t * 6.0f))
						: GORGE_HI;
				ctx.method_25296(x, y, x + fillW, y + 3, al(hi, OPAQUE), al(GORGE_LO, OPAQUE));
			}
			// For cap 30, ticks fall at 6, 12, 18 and 24; none at the cap itself.
			for (int k = 6; k < cap; k += 6) {
				int nx = x + bw * k / cap;
				ctx.method_25294(nx, y, nx + 1, y + 3, 0xC0140E0C);
			}
			y += 5;
		}
		if (s.synced) {
			y++;
			// Ability cooldowns in a 2x2 grid, dimmed while counting down.
			for (int i = 0; i < 4; i++) {
				int tx = x + i % 2 * 84;
				int ty = y + i / 2 * 10;
				// Rounds ticks up to whole seconds: 21 ticks shows 2s, 20 shows 1s.
				String label = tn[i] + (tl[i] > 0 ? " " + (tl[i] + 19) / 20 + "s" : "");
				int col = al(tl[i] > 0 ? mix(tc[i], 0xFF2A2523, 0.5f) : tc[i], OPAQUE);
				ctx.method_25294(tx, ty + 2, tx + 3, ty + 5, col);
				ctx.method_25303(font, label, tx + 6, ty, col);
			}
			if (ext) {
				int ty = y + 20;
				String label = bell > 0 ? "RINGING " + (bell + 19) / 20 + "s"
						: "BELL" + (bellCd > 0 ? " " + (bellCd + 19) / 20 + "s" : "");
				int col = bell > 0 ? mix(BRASS, 0xFFFFF0C8, 0.2f + 0.2f * (float) Math.sin((now + delta) / 20.0f * 9.0f))
						: bellCd > 0 ? mix(BRASS, 0xFF2A2523, 0.5f) : BRASS;
				ctx.method_25294(x, ty + 2, x + 3, ty + 5, al(col, OPAQUE));
				ctx.method_25303(font, label, x + 6, ty, al(col, OPAQUE));
			}
		}
	}

	private static void model(class_332 ctx, class_310 c, int cx, int feetY, long now, float delta) {
		model(ctx, c, cx, feetY, now, delta, 16);
	}

	/** Draws the Zoglin as an icon; returns false when it can't be drawn. */
	public static boolean zoglinIcon(class_332 ctx, double x, double y, double size) {
		class_310 c = class_310.method_1551();
		// Once the model has failed, callers get false and draw their own fallback.
		if (c.field_1687 == null || modelBroken) return false;
		class_4587 ms = ctx.method_51448();
		ms.method_22903();
		try {
			ms.method_22904(x, y, 0.0);
			// The model is laid out in 16-unit space and scaled to the requested size.
			float k = (float) (size / 16.0);
			ms.method_22905(k, k, 1.0f);
			model(ctx, c, 0, 7, c.field_1687.method_8510(), 0.0f, 9);
		} catch (RuntimeException | LinkageError e) {
			modelBroken = true;
			return false;
		} finally {
			ms.method_22909();
		}
		return !modelBroken;
	}

	/** Draws the swaying, bobbing Zoglin; any failure disables it for good. */
	private static void model(class_332 ctx, class_310 c, int cx, int feetY, long now, float delta, int size) {
		if (modelBroken) return;
		try {
			// Recreated when the world changes, so the icon never renders against a world that is
			// gone.
			if (zoglin == null || zoglin.method_37908() != c.field_1687) {
				zoglin = new class_5136(class_1299.field_23696, c.field_1687);
			}
			// Dividing by 20 turns ticks into seconds for the sway, nod and bob phases.
			double t = (now + c.method_1488()) / 20.0;
			float yaw = 214.0f;
			float sway = (float) Math.sin(t * 1.1) * 6.0f;
			float nod = (float) Math.sin(t * 1.7) * 3.5f;
			zoglin.field_6220 = yaw;
			zoglin.field_6283 = yaw;
			zoglin.field_6241 = zoglin.field_6259 = yaw + 9.0f + sway;
			zoglin.method_36456(yaw);
			zoglin.field_5982 = yaw;
			zoglin.method_36457(8.0f + nod);
			zoglin.field_6004 = 8.0f + nod;
			zoglin.field_6012 = (int) (t * 40.0);
			Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI);
			Quaternionf tilt = new Quaternionf().rotateX(0.14f);
			class_4587 ms = ctx.method_51448();
			ms.method_22903();
			try {
				ms.method_22904(0.0, Math.sin(t * 2.4) * 0.35, 0.0);
				class_490.method_48472(ctx, cx, feetY, size, flip, tilt, zoglin);
			} finally {
				ms.method_22909();
			}
		} catch (RuntimeException | LinkageError e) {
			// Any failure here switches the model off for the rest of the session; the panel keeps
			// drawing without it.
			modelBroken = true;
		}
	}
}
