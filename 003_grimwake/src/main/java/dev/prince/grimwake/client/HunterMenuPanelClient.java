/*
 * Renders the hunter-board panel item through a built-in item renderer that onInitializeClient
 * registers. The stack's NBT tag "poster" picks one of four paths: a creature card, a cycling item
 * icon, a single full-panel art quad, or a whole board of paper, cards, ornaments, art and dragon
 * stamps. Board drawing works in a 1536 by 1024 pixel space, which point, stampPoint and artPoint
 * map onto the unit square with both axes flipped. render sets the shared palette, bindingPalette,
 * hover lifts, cooldown state and pageTime before any helper reads them, so the helpers only work
 * when called from inside render. Whenever PackSafe.shaderPack() is true, a PackSafe branch
 * replaces the custom shader layers, and static counters report draw counts to tests.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HunterForgeBench;
import dev.prince.grimwake.HunterForgeCategoryIcons;
import dev.prince.grimwake.HunterForgeThemes;
import dev.prince.grimwake.HunterMenuGeometry;
import dev.prince.grimwake.HunterMenuPanels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1109;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1921;
import net.minecraft.class_1935;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3966;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4668;
import net.minecraft.class_5134;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_8113;
import net.minecraft.class_8150;

public final class HunterMenuPanelClient extends class_1921 implements ClientModInitializer {
	/**
	 * artShader and stampShader stay null until the core-shader callback registered in
	 * onInitializeClient assigns them. While a shader is null and no shader pack is active, the
	 * art path returns early and so does the sheet-2 stamp path.
	 */
	private static class_5944 artShader;
	private static class_5944 stampShader;
	private static final class_2960 PACK_WHITE = new class_2960("minecraft", "textures/misc/white.png");
	/**
	 * PACK_FILL is referenced only by packBackdrop, which draws with it in place of the
	 * translucent PAPER backdrop.
	 */
	private static final class_1921 PACK_FILL = PackSafe.opaqueFill(PACK_WHITE);
	/**
	 * Under a shader pack, packBackdrop fills the board area 60..1488 by 40..960 with one opaque
	 * quad in the given colour. Nothing is drawn during a shadow pass. Each corner is flipped into
	 * unit space the same way point does it; for example x=60 becomes 1 - 60/1536 ≈ 0.961.
	 */
	private static void packBackdrop(class_4597 providers, class_4587 m, int rgb) {
		if (PackSafe.shadowPass()) return;
		class_1921 layer = PACK_FILL;
		class_4588 out = providers.getBuffer(layer);
		for (float[] p : new float[][]{{60, 40}, {1488, 40}, {1488, 960}, {60, 960}})
			PackSafe.vertex(out, m.method_23760(), 1f - p[0] / 1536f, 1f - p[1] / 1024f,
					0.5001f, rgb, 255, 0.5f, 0.5f);
		// Only a class_4597.class_4598 provider gets method_22994 for this layer; other providers
		// are left as they are.
		if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(layer);
	}
	// Untextured, translucent geometry for the board's paper, borders and ornaments.
	private static final class_1921 PAPER = class_1921.method_24049("hunter_board_geometry",
			class_290.field_1576, class_293.class_5596.field_27382, 8192, false, false,
			class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(class_757::method_34540))
					.method_23615(field_21370).method_23604(field_21348).method_23603(field_21345).method_23616(field_21350).method_23617(false));
	// Depth-only backing quads drawn behind the paper.
	private static final class_1921 DEPTH = class_1921.method_24049("hunter_board_depth",
			class_290.field_1576, class_293.class_5596.field_27382, 256, false, false,
			class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(class_757::method_34540))
					.method_23604(field_21348).method_23603(field_21345).method_23616(field_21351)
					.method_23617(false));
	/**
	 * LEATHER is the dark colour for dead cards, unselected tabs, arrow buttons and the seal's
	 * inner disc.
	 */
	private static final int LEATHER = 0x4A3323;
	/**
	 * backing repeats the board outline and the side tab (18..111 by 360..664) on the DEPTH layer,
	 * with colour 0 at alpha 255. Both callers run it only after the PAPER buffer has been handed
	 * to method_22994.
	 */
	private static void backing(class_4597 providers, class_4587 m) {
		class_4588 out = providers.getBuffer(DEPTH);
		box(out, m, 60, 40, 1488, 960, 0, 255, 0.5f);
		box(out, m, 18, 360, 111, 664, 0, 255, 0.5f);
		if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(DEPTH);
	}
	// Bitmask of cards that still accept clicks; without the tag every card is live.
	private static int liveCards(class_2487 n) {
		// -1 has every bit set, so every (live & 1 << slot) test passes when the tag is missing. A
		// tag value of 5 (0b101) leaves only slots 0 and 2 clickable.
		return n == null || !n.method_10545("clicks") ? -1 : n.method_10550("clicks");
	}
	/**
	 * These three arrays are filled in onInitializeClient. ART and ART_TEX are indexed by poster
	 * kind 1..32, and entries 0, 9 and 17 stay null. DECOR_TEX holds one texture per decor sheet
	 * 0..3.
	 */
	private static final class_1921[] ART = new class_1921[33];
	private static final class_2960[] ART_TEX = new class_2960[33];
	private static final class_2960[] DECOR_TEX = new class_2960[4];
	/**
	 * artFx returns null for a kind outside the array or a kind without a texture (0, 9, 17).
	 * Every caller then skips the draw instead of failing.
	 */
	private static class_1921 artFx(int kind) {
		return kind >= 0 && kind < ART_TEX.length && ART_TEX[kind] != null
				? PackSafe.glassDepth(ART_TEX[kind], false) : null;
	}
	/**
	 * Sheets 0, 1 and 3 use their texture directly. Sheet 2 is routed through PackBake.alphaMask,
	 * and a null result skips the stamp.
	 */
	private static class_1921 stampFx(int sheet) {
		if (DECOR_TEX[sheet] == null) return null;
		if (sheet != 2) return PackSafe.glass(DECOR_TEX[sheet]);
		class_2960 id = PackBake.alphaMask(DECOR_TEX[sheet]);
		return id == null ? null : PackSafe.glass(id);
	}
	/**
	 * The side stamps all come from sheet 2 (indices 20..25). They are drawn only when the stamp
	 * shader has loaded or the shader-pack path is active.
	 */
	private static boolean stampReady() { return stampShader != null || PackSafe.shaderPack(); }
	/**
	 * ART_DRAWS counts, per kind, the art quads submitted by both the poster path and
	 * illustration. artDrawsForTests reads it.
	 */
	private static final long[] ART_DRAWS = new long[33];
	private static final class_1921[] DECOR = new class_1921[4];
	// Per-dragon crop boxes in decor-sheet texels: sheet, left, top, right, bottom.
	private static final float[][] DRAGONS = {
			{0,0,0,418,418},{0,418,0,836,418},{0,836,0,1254,418},
			{0,0,418,418,836},{0,418,418,836,836},{0,836,418,1254,836},
			{0,0,836,418,1254},{0,418,836,836,1254},{0,836,836,1254,1254},
			{1,35,10,400,400},{1,415,20,710,405},{1,715,10,1180,464},{1,1185,110,1435,395},
			{1,35,455,400,740},{1,405,450,740,743},{1,770,460,1135,750},{1,1185,468,1435,715},
			{1,25,748,419,1040},{1,419,760,765,1040},{1,770,750,1140,1080},
			{2,0,0,512,512},{2,512,0,1024,512},{2,1024,0,1536,512},
			{2,0,512,512,1024},{2,512,512,1024,1024},{2,1024,512,1536,1024},
			{3,86,45,432,443},{3,494,66,850,425},{3,910,13,1300,509},{3,1338,81,1741,450},
			{3,15,496,438,868},{3,434,528,840,871},{3,902,531,1324,872}};
	/**
	 * draws counts full render passes, both posters and boards. stashDraws counts boards with a
	 * non-zero "stash", and highlightDraws counts card hover frames.
	 */
	private static long draws;
	private static long stashDraws;
	private static long highlightDraws;
	/** Prepared once per visible template so animation never builds item state. */
	private static final Map<class_1799, List<class_1799>> CYCLES = new WeakHashMap<>();
	/** Counts only real icon passes. */
	private static long iconDraws;
	/** Theme palette for the panel currently being rendered. */
	private static HunterForgeThemes.Palette palette = HunterForgeThemes.palette(0);

	/** Whether the current panel is a binding or workbench page. */
	private static boolean bindingPalette;

	/** Test-visible category accounting for representative theme renders. */
	private static final Map<String, Long> CATEGORY_DRAWS = new HashMap<>();
	/**
	 * sealDraws rises once for each cooldown seal or end-of-cooldown flash drawn in seal.
	 */
	private static long sealDraws;
	/** Direct proof that a cooldown actually painted its seal on the page. */
	public static long sealDrawsForTests() { return sealDraws; }

	// Extends the render layer class only to reach its protected render phases.
	public HunterMenuPanelClient() {
		super("hunter_board_factory", class_290.field_1576, class_293.class_5596.field_27382, 8192, false, true,
				() -> {}, () -> {});
	}

	@Override
	public void onInitializeClient() {
		HunterCreaturePreviewRenderer.initialize();
		for (int sheet = 0; sheet < 4; sheet++) {
			// Sheet 0 gets the first ornament name, sheet 1 the second, sheet 2 the pattern sheet
			// and sheet 3 the fine ornament sheet.
			String name = sheet == 0 ? "dragon-ornaments-black-1-v1" : sheet == 1 ? "dragon-ornaments-black-2-v2"
					: sheet == 2 ? "dragon-patterns-black-3-v1" : "dragon-ornaments-fine-4-v1";
			DECOR_TEX[sheet] = new class_2960("grimwake_reborn", "textures/gui/hunter_bounty/" + name + ".png");
			// Sheet 2 is tinted through the stamp shader; the others use the stock textured shader.
			DECOR[sheet] = class_1921.method_24049("hunter_dragon_stamp_" + sheet, class_290.field_1575,
					class_293.class_5596.field_27382, 1024, false, false,
					class_1921.class_4688.method_23598()
							.method_34578(new class_4668.class_5942(sheet == 2 ? (() -> stampShader) : class_757::method_34543))
							.method_34577(new class_4668.class_4683(DECOR_TEX[sheet], false, false)).method_23615(field_21370)
							.method_23604(field_21348).method_23603(field_21345).method_23616(field_21350).method_23617(false));
		}
		// Kinds 9 and 17 are drawn as items and creatures, not as flat art.
		for (int i = 1; i <= 32; i++) {
			// Skipping 9 and 17 leaves ART[9] and ART[17] null. render handles both kinds before
			// it reaches the ART lookup.
			if (i == 9 || i == 17) continue;
			// Kinds 25..32 index the eight forge names by i - 25. Kinds 7 and 8 have fixed names.
			// The remaining kinds are renumbered to close the gaps at 7..9 and 17: 1..6 stay as
			// they are, 10..16 become 7..13, and 18..24 become 14..20. For example, kind 18 loads
			// beast-14-cutout-v1.
			String name = i >= 25
					? new String[]{"forge-craft-cutout-v1", "forge-stash-cutout-v1", "forge-saving-cutout-v1",
							"forge-mastery-cutout-v1", "forge-home-cutout-v1", "forge-link-cutout-v1",
							"forge-copper-cutout-v1", "forge-iron-cutout-v1"}[i - 25]
					: i == 7 ? "arrow-rain-ballista-v1"
					: i == 8 ? "bestiary-creature-cutout-v1"
					: "beast-" + (i >= 18 ? i - 4 : i >= 10 ? i - 3 : i) + "-cutout-v1";
			ART_TEX[i] = new class_2960("grimwake_reborn", "textures/gui/hunter_bounty/" + name + ".png");
			// The shader supplier reads artShader each time it is called, so these layers can be
			// built before the shader callback has supplied a program.
			ART[i] = class_1921.method_24049("hunter_board_art_" + i, class_290.field_1575,
					class_293.class_5596.field_27382, 256, false, true,
					class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> artShader))
							.method_34577(new class_4668.class_4683(ART_TEX[i], false, false)).method_23615(field_21370)
							.method_23604(field_21348).method_23603(field_21345).method_23616(field_21349)
							.method_23617(false));
		}
		// The callback stores each loaded program in its static field. The layer suppliers and the
		// null checks in render, illustration and dragonStamp all read those fields.
		CoreShaderRegistrationCallback.EVENT.register(context -> {
			context.register(new class_2960("grimwake_reborn", "hunter_art"), class_290.field_1575, program -> artShader = program);
			context.register(new class_2960("grimwake_reborn", "hunter_stamp"), class_290.field_1575, program -> stampShader = program);
		});
		// From here on every PANEL stack in the world draws through render.
		BuiltinItemRendererRegistry.INSTANCE.register(HunterMenuPanels.PANEL, HunterMenuPanelClient::render);
	}

	private static void render(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 providers, int light, int overlay) {
		// When the tag is null, kind is 0. So reaching the kind 17 or kind 9 branches implies n is
		// non-null.
		class_2487 n = stack.method_7969();
		int kind = n == null ? 0 : n.method_10550("poster");
		palette = HunterForgeThemes.palette(n == null ? 0 : n.method_10550("hunter_theme"));
		// Computed once per frame, before any vertex goes through point.
		bindingPalette = n != null
				&& (n.method_10550("page") >= -26 && n.method_10550("page") <= -24 || workbench(n.method_10550("page")));
		// Kind 17 hands the whole draw to another renderer; the "bz" flag chooses which one.
		if (kind == 17) {
			if (n.method_10577("bz")) BeelzebubSpiderCard.render(stack, matrices, providers, overlay);
			else HunterCreaturePreviewRenderer.render(stack, matrices, providers, overlay);
			return;
		}
		// Icon cards cycle through their accepted items every two seconds.
		if (kind == 9) {
			class_310 client = class_310.method_1551();
			// The lambda reads the template's own tag, not n. Its result is cached per stack, so
			// changing "icons" on the same stack later does not rebuild the list.
			List<class_1799> icons = CYCLES.computeIfAbsent(stack, template -> {
				List<class_1799> result = new ArrayList<>();
				class_2487 data = template.method_7969();
				class_2499 pool = data.method_10554("icons", 10);
				int category = data.method_10550("category");
				String wanted = data.method_10558("forge_category");
				// Only the first 24 entries of "icons" are considered.
				for (int i = 0; i < Math.min(24, pool.size()); i++) {
					class_1799 candidate = class_1799.method_7915(pool.method_10602(i));
					// An empty "forge_category" falls back to acceptIcon with the numeric
					// "category". Otherwise HunterForgeCategoryIcons.accepts decides.
					if (wanted.isEmpty() ? acceptIcon(candidate, category) : HunterForgeCategoryIcons.accepts(candidate, wanted))
						result.add(candidate);
				}
				// The fallback item keeps the list non-empty, so the floorMod by icons.size()
				// below has a non-zero divisor.
				if (result.isEmpty())
					result.add(new class_1799((class_1935) class_7923.field_41178.method_10223(new class_2960(data.method_10558("fallback")))));
				return List.copyOf(result);
			});
			// The icon list is still cached when there is no world, but nothing is drawn.
			if (client.field_1687 == null) return;
			// Integer division by 40 advances one icon every 40 world ticks. For example, time 100
			// with "icon_offset" 1 gives 100/40 + 1 = 3, and with two icons floorMod(3, 2) = 1
			// picks the second. floorMod keeps negative offsets in range.
			class_1799 icon = icons.get(Math.floorMod(client.field_1687.method_8510() / 40L + n.method_10550("icon_offset"), icons.size()));
			// The push and pop around the translation keep the matrices unchanged for the caller.
			matrices.method_22903();
			matrices.method_46416(0.5f, 0.5f, 0.5f);
			// Full-bright light so the icon reads the same anywhere.
			client.method_1480().method_23178(icon, class_811.field_4317, 0xF000F0, overlay, matrices, providers, client.field_1687, 0);
			matrices.method_22909();
			iconDraws++;
			String forgeCategory = n.method_10558("forge_category");
			// Only icons with a named forge category are tallied, keyed by that name.
			if (!forgeCategory.isEmpty()) CATEGORY_DRAWS.merge(forgeCategory, 1L, Long::sum);
			return;
		}
		// Poster kinds: a single full-panel art quad.
		if (kind >= 1 && kind <= 32) {
			// Kinds 9 and 17 have already returned, so ART[kind] and ART_TEX[kind] are non-null
			// for every kind reaching this branch.
			boolean fx = PackSafe.shaderPack();
			// With neither the custom shader nor a shader pack, the poster is skipped entirely.
			if (artShader == null && !fx) return;
			float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
			if (fx) {
				// A shadow pass draws no poster.
				if (PackSafe.shadowPass()) return;
				try {
					class_1921 layer = artFx(kind);
					if (layer == null) return;
					PackSafe.fallback("hunter-art");
					class_4588 out = providers.getBuffer(layer);
					int alpha = 255;
					// These vertices are in unit coordinates, not board pixels. u is reversed
					// against x (x=1 gets u0), which matches the horizontal flip the board helpers
					// apply.
					PackSafe.vertex(out, matrices.method_23760(), 1f, 1f, 0.5f, 255, 255, 255, alpha, u0, v0);
					PackSafe.vertex(out, matrices.method_23760(), 0f, 1f, 0.5f, 255, 255, 255, alpha, u1, v0);
					PackSafe.vertex(out, matrices.method_23760(), 0f, 0f, 0.5f, 255, 255, 255, alpha, u1, v1);
					PackSafe.vertex(out, matrices.method_23760(), 1f, 0f, 0.5f, 255, 255, 255, alpha, u0, v1);
					if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(layer);
					ART_DRAWS[kind]++;
					draws++;
				} catch (RuntimeException | LinkageError e) { PackSafe.fail("hunter art", e); }
				return;
			}
			PackSafe.custom("hunter-art");
			class_4588 out = providers.getBuffer(ART[kind]);
			int alpha = 255;
			// vertex writes the unit-square positions directly at z 0.5, with no palette or flip.
			vertex(out, matrices, 1, 1, u0, v0, alpha);
			vertex(out, matrices, 0, 1, u1, v0, alpha);
			vertex(out, matrices, 0, 0, u1, v1, alpha);
			vertex(out, matrices, 1, 0, u0, v1, alpha);
			if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(ART[kind]);
			ART_DRAWS[kind]++;
			draws++;
			return;
		}
		// Binding and workbench pages draw through binding and skip the paper board below.
		int bindingPage = n == null ? 0 : n.method_10550("page");
		if (bindingPage >= -26 && bindingPage <= -24 || workbench(bindingPage)) {
			binding(bindingPage, n, matrices, providers);
			return;
		}
		// The pack flag changes three things below: the backdrop becomes the opaque PACK_FILL
		// quad, the paper strips are skipped, and panelBox forces alpha to 255.
		boolean pack = PackSafe.shaderPack();
		if (pack) packBackdrop(providers, matrices, 0x302118);
		class_4588 out = providers.getBuffer(PAPER);
		// hover is null unless the player aims at a class_8150 near a board; every hover test
		// below checks for null first.
		float[] hover = hoverPoint();
		// "stash" 2 gives a 4x2 grid, 3 gives a 3x1 grid, and any other value gives 3x2.
		int stash = n == null ? 0 : n.method_10550("stash");
		int columns = stash == 2 ? 4 : 3;
		int rows = stash == 3 ? 1 : 2;
		// Detail pages (page ≥ 1000000) draw two fixed cards instead of the grid and disable hover
		// lifting.
		boolean detail = n != null && n.method_10550("page") >= 1000000;
		if (!pack) box(out, matrices, 60, 40, 1488, 960, 0x302118, 205, 0.5f);
		border(out, matrices, 72, 52, 1476, 948, 5, 0x9D7744, 240);
		border(out, matrices, 82, 62, 1466, 938, 1.5f, 0xC6A36C, 190);
		for (float x : new float[]{82, 1466}) for (float y : new float[]{62, 938}) diamond(out, matrices, x, y, 10, 0xDCB875, 235);
		panelBox(providers, out, matrices, 18, 360, 111, 664, 0x5A401D, 255, 0.497f);
		border(out, matrices, 22, 364, 107, 660, 3, 0xD5B164, 255);
		border(out, matrices, 30, 375, 99, 649, 1.5f, 0xA78345, 235);
		diamond(out, matrices, 64.5f, 378, 6, 0xF1D994, 255);
		diamond(out, matrices, 64.5f, 646, 6, 0xF1D994, 255);
		// used and live are slot bitmasks over columns * rows bits.
		int used = usedCards(n, columns * rows);
		int live = liveCards(n);
		// -99 when n is null, so no page comparison below matches.
		int pageNo = n == null ? -99 : n.method_10550("page");
		int hoverSlot = -1;
		// The search stops at the first used, live card containing the hover point. Unused or dead
		// cards never become hoverSlot.
		if (!detail && hover != null) {
			for (int col = 0; col < columns && hoverSlot < 0; col++) for (int row = 0; row < rows; row++) {
				int slot = row * columns + col;
				if ((used & 1 << slot) == 0 || (live & 1 << slot) == 0) continue;
				float step = columns == 4 ? 317.25f : 423f;
				// Cells are step wide minus a 28 px gap, and 325 px tall, or 672 px for a single
				// row. For example, col 1 and row 0 in a 3-column grid gives l=576, r=971, t=185,
				// b=510.
				float l = 153 + col * step, t = 185 + row * 347, r = l + step - 28, b = t + (rows == 1 ? 672 : 325);
				if (in(hover[0], hover[1], l, t, r, b)) { hoverSlot = slot; break; }
			}
		}
		// On the main page the two small cards (slots 2 and 5) never lift.
		boolean liftable = !detail && stash == 0 && (pageNo != 0 || hoverSlot < 0 || hoverSlot != 2 && hoverSlot != 5);
		// living has to run before the card loop because it updates LIFT, which the card offsets,
		// stamps and illustrations read this frame. Stash and detail pages pass -1, so all their
		// lifts ease back to zero.
		pageTime = living(liftable ? hoverSlot : -1);
		// COOLING is cleared on every main-page frame. seal sets it again for slots still cooling,
		// and coolAlpha reads it later when the illustrations are drawn, so the seals must be
		// drawn first.
		if (pageNo == 0) Arrays.fill(COOLING, false);
		if (!detail) for (int col = 0; col < columns; col++) for (int row = 0; row < rows; row++) {
			int slot = row * columns + col;
			if ((used & 1 << slot) == 0) continue;
			boolean clickable = (live & 1 << slot) != 0;
			// Dead cards use the LEATHER colour instead of paper.
			int paper = clickable ? 0xDECAA4 : LEATHER;
			float step = columns == 4 ? 317.25f : 423f;
			float l = 153 + col * step, t0 = 185 + row * 347, r = l + step - 28, b0 = t0 + (rows == 1 ? 672 : 325);
			// lift goes from 0 to LIFT_PX (6 px) and moves the card up; t0 and b0 keep the resting
			// position.
			float lift = LIFT[slot] * LIFT_PX, t = t0 - lift, b = b0 - lift;
			// A lifted card leaves a soft stepped shadow at its resting place.
			if (lift > 0.2f) for (int s = 0; s < 4; s++)
				box(out, matrices, l + 4 - s * 3, t0 + 8 - s * 3, r - 4 + s * 3, b0 + 8 + s * 3, 0, Math.round(13 * lift / 6), 0.5f);
			panelBox(providers, out, matrices, l + 4, t, r - 4, b, paper, 255, 0.499f);
			// The paper is overdrawn as 24 vertical strips, each inset 0..4 px at top and bottom
			// for a worn edge. This is skipped under a shader pack.
			if (!pack) for (int strip = 0; strip < 24; strip++) {
				float a = l + strip * (r - l) / 24, c = l + (strip + 1) * (r - l) / 24;
				// For example, strip 3 of the card at col 1, row 0 gives (21 + 11 + 0) % 5 = 2, so
				// that strip is inset 2 px.
				float wear = (strip * 7 + col * 11 + row * 3) % 5;
				box(out, matrices, a, t + wear, c, b - wear, paper, 255, 0.499f);
			}
			border(out, matrices, l + 15, t + 14, r - 15, b - 14, 1.5f, 0x816440, 145);
			box(out, matrices, l + 65, t + 58, r - 65, t + 60, 0x816440, 195, 0.498f);
			diamond(out, matrices, (l + r) / 2, t + 59, 5, 0xA2824E, 240);
			// The hover test uses the resting rectangle t0..b0, so lifting the card does not move
			// its hover area. The frame itself follows the lifted t and b.
			if (clickable && hover != null && in(hover[0], hover[1], l, t0, r, b0)) {
				for (int i = 5; i >= 1; i--) border(out, matrices, l + 8 - i, t + 8 - i, r - 8 + i, b - 8 + i, 2, 0xFFE3A0, 25 + i * 12);
				border(out, matrices, l + 8, t + 8, r - 8, b - 8, 3, 0xFFD174, 240);
				highlightDraws++;
			}
			// The equipped card gets a dark frame and a banner above it.
			if (stash == 0 && n != null && n.method_10550("page") == 0 && n.method_10550("equipped") == slot + 1) {
				border(out, matrices, l + 2, t + 2, r - 2, b - 2, 4, 0x822F28, 235);
				border(out, matrices, l + 11, t + 11, r - 11, b - 11, 1.5f, 0x822F28, 150);
				float cx = (l + r) / 2;
				panelBox(providers, out, matrices, cx - 80, t - 13, cx + 80, t + 11, 0x822F28, 250, 0.497f);
				border(out, matrices, cx - 77, t - 10, cx + 77, t + 8, 1.5f, 0xDCB875, 255);
				diamond(out, matrices, cx - 80, t - 1, 6, 0xDCB875, 240);
				diamond(out, matrices, cx + 80, t - 1, 6, 0xDCB875, 240);
			}
			// Only cards on non-main, non-stash pages get the warm glow behind their art.
			if (stash == 0 && n != null && n.method_10550("page") != 0)
				glow(out, matrices, (l + r) / 2, t + 174, 65, 47, 0xE9B961, 52);
			// A two-tone rivet is drawn at each of the four corners.
			for (float x : new float[]{l + 17, r - 17}) for (float y : new float[]{t + 14, b - 14}) {
				box(out, matrices, x - 6, y - 6, x + 6, y + 6, 0x5B3C17, 255, 0.497f);
				box(out, matrices, x - 3, y - 4, x + 4, y + 3, 0xD5A04C, 255, 0.496f);
			}
			// The seal sits 52 px in from the card's right edge. It is drawn only for slots 0..4,
			// matching the five-entry cooldown arrays.
			if (stash == 0 && pageNo == 0 && slot < 5) seal(out, matrices, r - 52, t + 100, slot, n, l, t, r, b);
		}
		// The detail layout has a wide left card (153..971) and a narrow right card (1000..1394).
		if (detail) for (float[] card : new float[][]{{153, 185, 971, 857}, {1000, 185, 1394, 857}}) {
			panelBox(providers, out, matrices, card[0], card[1], card[2], card[3], 0xDECAA4, 255, 0.499f);
			border(out, matrices, card[0] + 15, card[1] + 14, card[2] - 15, card[3] - 14, 1.5f, 0x816440, 145);
			box(out, matrices, card[0] + 65, card[1] + 78, card[2] - 65, card[1] + 80, 0x816440, 195, 0.498f);
			for (float x : new float[]{card[0] + 17, card[2] - 17}) for (float y : new float[]{card[1] + 14, card[3] - 14}) {
				box(out, matrices, x - 6, y - 6, x + 6, y + 6, 0x5B3C17, 255, 0.497f);
				box(out, matrices, x - 3, y - 4, x + 4, y + 3, 0xD5A04C, 255, 0.496f);
			}
		}
		// Page -23 adds a faint 3x3 grid of 92x60 cells on a 100 px column pitch and a 68 px row
		// pitch.
		if (n != null && n.method_10550("page") == -23) for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++) { float l = 627.5f + col * 100, t = 258 + row * 68;
				panelBox(providers, out, matrices, l, t, l + 92, t + 60, 0xCDB58B, 100, 0.498f);
				border(out, matrices, l, t, l + 92, t + 60, 1.2f, 0x816440, 105); }
		// The plaque in the top-left header.
		panelBox(providers, out, matrices, 153, 83, 563, 169, 0xDECAA4, 235, 0.498f);
		border(out, matrices, 160, 90, 556, 162, 2, 0x94754A, 240);
		for (int tab = 0; tab < 4; tab++) {
			float l = 612 + tab * 203;
			panelBox(providers, out, matrices, l, 94, l + 192, 165,
					tab == Math.max(0, Math.min(3, n == null ? 0 : n.method_10550("tab"))) ? 0x822F28 : LEATHER, 245, 0.498f);
			border(out, matrices, l + 8, 98, l + 184, 161, 2, 0xA2824E, 255);
			diamond(out, matrices, l + 8, 129.5f, 7, 0xDCB875, 240);
			diamond(out, matrices, l + 184, 129.5f, 7, 0xDCB875, 240);
		}
		// The small square button in the top-right corner.
		panelBox(providers, out, matrices, 1418, 72, 1482, 148, 0xDECAA4, 250, 0.498f);
		border(out, matrices, 1422, 76, 1478, 144, 2, 0x94754A, 255);
		int menuPage = n == null ? -99 : n.method_10550("page");
		// Pages 0 and -8 have a narrower footer flanked by two arrow buttons.
		float footerLeft = menuPage != 0 && menuPage != -8 ? 153 : 561.5f;
		float footerRight = menuPage != 0 && menuPage != -8 ? 1394 : 985.5f;
		panelBox(providers, out, matrices, footerLeft, 874, footerRight, 931, 0xDECAA4, 255, 0.498f);
		border(out, matrices, footerLeft + 4, 878, footerRight - 4, 927, 2, 0x94754A, 255);
		// Dividers split the footer 153..1394 into four 310.25 px parts; the same edges are used
		// for the stash buttons in buttonGlow.
		if (stash != 0) for (float x : new float[]{463.25f, 773.5f, 1083.75f})
			box(out, matrices, x, 882, x + 1.5f, 923, 0x94754A, 180, 0.497f);
		// The two 60 px arrow buttons, centred at 506 and 1041, sit beside the narrowed footer.
		if (menuPage == 0 || menuPage == -8) for (int x : new int[]{506, 1041}) {
			panelBox(providers, out, matrices, x - 30, 874, x + 30, 931, LEATHER, 245, 0.498f);
			border(out, matrices, x - 27, 878, x + 27, 927, 2, 0xA2824E, 255);
		}
		// Scattered specks, kept to the margin outside the content area.
		for (int i = 0; i < 65; i++) {
			// The multiply binds before the modulo. For i=1 that gives x=283, y=167, which lies
			// inside the content area and is skipped. For i=0 it gives x=110, y=70, which is
			// drawn.
			float x = 110 + i * 173 % 1320, y = 70 + i * 97 % 860;
			if (y < 82 || y > 934 || x < 148 || x > 1408) box(out, matrices, x, y, x + 7, y + 2, 0xAC8654, 100, 0.497f);
		}
		// Three bars on the main page's right side back the small illustrations drawn at x 1050.
		if (menuPage == 0) for (int y : new int[]{650, 727, 799}) {
			panelBox(providers, out, matrices, 1050, y - 30, 1350, y + 30, 0xD4B88A, 160, 0.497f);
			border(out, matrices, 1050, y - 30, 1350, y + 30, 2, 0xA2824E, 220);
		}
		if (menuPage == 0) {
			panelBox(providers, out, matrices, 1026, 449, 1366, 499, 0xD4B88A, 180, 0.497f);
			border(out, matrices, 1026, 449, 1366, 499, 2, 0xA2824E, 220);
		}
		// Motes and button glow go into the same PAPER buffer before it is handed on.
		motes(out, matrices, pageTime);
		buttonGlow(out, matrices, hover, menuPage, stash, detail);
		// The paper geometry is submitted before the depth backing and before any textured layer
		// below.
		if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(PAPER);
		backing(providers, matrices);
		int page = n == null ? -99 : n.method_10550("page");
		// The four large main-page cards pass their card slot (0, 1, 3, 4), so they lift with
		// hover and dim through coolAlpha while cooling. The three small illustrations pass no
		// slot and stay still.
		if (page == 0) {
			illustration(providers, matrices, 1, 185, 264, 526, 497, 0, coolAlpha(0));
			illustration(providers, matrices, 2, 608, 264, 949, 497, 1, coolAlpha(1));
			illustration(providers, matrices, 3, 185, 611, 526, 844, 3, coolAlpha(3));
			illustration(providers, matrices, 4, 608, 611, 949, 787, 4, coolAlpha(4));
			illustration(providers, matrices, 16, 1050, 614, 1130, 686);
			illustration(providers, matrices, 6, 1050, 691, 1130, 763);
			illustration(providers, matrices, 14, 1050, 763, 1130, 835);
		}
		if (page == -8) {
			// Six illustrations are laid out on the same 3x2 pitch as the cards, inset to l+32 and
			// t+79, with slot = card index.
			int[] kinds = {8, 11, 15, 12, 13, 10};
			for (int slot = 0; slot < 6; slot++) {
				float l = 185 + slot % 3 * 423, t = 264 + slot / 3 * 347;
				illustration(providers, matrices, kinds[slot], l, t, l + 341, t + 220, slot, 255);
			}
		}
		// The bestiary page pairs each of its six illustrations with card slots 0..5.
		if (page == -1) {
			illustration(providers, matrices, 22, 185, 230, 526, 395, 0, 255);
			illustration(providers, matrices, 23, 608, 230, 949, 395, 1, 255);
			illustration(providers, matrices, 24, 1031, 230, 1372, 395, 2, 255);
			illustration(providers, matrices, 18, 185, 574, 526, 745, 3, 255);
			illustration(providers, matrices, 20, 608, 574, 949, 745, 4, 255);
			illustration(providers, matrices, 19, 1031, 574, 1372, 745, 5, 255);
		}
		// Only slot 5's art on page -2, matching the forced used bit for that page in usedCards.
		if (page == -2) illustration(providers, matrices, 21, 1031, 592, 1372, 812, 5, 255);
		if (detail) {
			// 26 + floorMod(page, 7) always lands on a sheet-3 crop, 26..32, whatever the sign of
			// page.
			dragonStamp(providers, matrices, 26 + Math.floorMod(page, 7), 180, 777, 62, 62);
			dragonStamp(providers, matrices, 26 + Math.floorMod(page + 3, 7), 882, 777, 62, 62);
			// floorMod(page + 13, 33) can pick any crop, on any sheet.
			dragonStamp(providers, matrices, Math.floorMod(page + 13, DRAGONS.length), 1328, 818, 42, 31);
		}
		if (stampReady())
			for (int side = 0; side < 2; side++) for (int row = 0; row < 4; row++) {
				// Skip the left stamps that would cover the side tab.
				if (side == 0 && (row == 1 || row == 2)) continue;
				// 20 + floorMod(..., 6) always picks a sheet-2 crop, 20..25, so the 0xB89A60 tint
				// applies. Each row and side shifts the index, so neighbouring stamps differ.
				int index = 20 + Math.floorMod(page + row + side * 3, 6);
				dragonStamp(providers, matrices, index, side == 0 ? 98 : 1415, 225 + row * 170, 46, 48, 0xB89A60, 155);
			}
		if (!detail) for (int slot = 0; slot < columns * rows; slot++) {
			if ((used & 1 << slot) == 0) continue;
			// For example, page -1, slot 4 gives 1*6 + 4 = 10, which is crop 10 on sheet 1. Pages
			// at or above 1000 drop the 1000 before multiplying.
			int index = Math.floorMod((page >= 1000 ? page - 1000 : Math.abs(page)) * 6 + slot, DRAGONS.length);
			// lifted is negative (moving up) by the same amount as the card, so the stamp travels
			// with its card.
			float lifted = slot < LIFT.length ? -LIFT[slot] * LIFT_PX : 0;
			// Stash cards get small stamps near their top-left corner; other 2-row pages get
			// stamps a little lower; the main page and single-row layouts get large stamps near
			// the bottom. Slot 2 on the main page is the exception, placed high at 265.
			if (stash != 0)
				dragonStamp(providers, matrices, index, 180 + slot % columns * (columns == 4 ? 317.25f : 423),
						210 + slot / columns * 347, 36, 38);
			else if (page != 0 && rows == 2)
				dragonStamp(providers, matrices, index, 175 + slot % columns * 423, 253 + slot / columns * 347 + lifted, 40, 42);
			else
				dragonStamp(providers, matrices, index, 180 + slot % columns * (columns == 4 ? 317.25f : 423),
						(page == 0 && slot == 2 ? 265 : rows == 1 ? 779 : 432 + slot / columns * 347) + lifted, 58, 62);
		}
		if (stash != 0) stashDraws++;
		draws++;
	}

	/** Pages drawn as workbench bindings. */
	static boolean workbench(int page) {
		return page == -11 || page == -22 || page == -23 || page == -29;
	}

	/**
	 * n is non-null here, because binding is reached only when "page" was read from a present tag.
	 */
	private static void bench(class_4597 providers, class_4588 out, class_4587 m, class_2487 n) {
		bindingCard(providers, out, m, 153, 185, 745, 857);
		bindingCard(providers, out, m, 805, 185, 1394, 857);
		// Gutter between the two cards, with its rungs.
		panelBox(providers, out, m, 749, 180, 801, 862, 0x15171B, 255, 0.499f);
		border(out, m, 749, 180, 801, 862, 1.5f, 0x765321, 220);
		// Six rungs are drawn at y = 230, 348, 466, 584, 702 and 820.
		for (int y = 230; y <= 820; y += 118) {
			panelBox(providers, out, m, 762, y - 6, 788, y + 6, 0x2C2F36, 255, 0.498f);
			border(out, m, 762, y - 6, 788, y + 6, 1.5f, 0xC6A36C, 230);
		}
		box(out, m, 845, 637, 1354, 639, 0xAF945C, 175, 0.498f);
		box(out, m, 180, 560, 718, 562, 0xAF945C, 120, 0.498f);
		float[] hover = hoverPoint();
		// A missing "carried" tag gives -1, so no bag slot gets the carried rim.
		int carried = n.method_10545("carried") ? n.method_10550("carried") : -1;
		for (int i = 0; i < 36; i++) {
			// Bag and grid slot centres come from HunterForgeBench, so they match whatever
			// positions that class reports.
			slot(providers, out, m, (float) HunterForgeBench.bagX(i),
					(float) HunterForgeBench.bagY(i), 28, hover, i == carried ? 2 : 0);
		}
		for (int i = 0; i < 9; i++) {
			slot(providers, out, m, (float) HunterForgeBench.gridX(i),
					(float) HunterForgeBench.gridY(i), 36, hover, 0);
		}
		// The large output slot gets mark 1 (a gold rim and glow) when "craft_ready" is set.
		slot(providers, out, m, 1225, 392, 52, hover, n.method_10577("craft_ready") ? 1 : 0);
		float ay = 718;
		slot(providers, out, m, 880, ay, 40, hover, 0);
		slot(providers, out, m, 1010, ay, 40, hover, 0);
		// Of the three slots in the row at y 718, only the largest one reacts to "anvil_ready".
		slot(providers, out, m, 1140, ay, 46, hover, n.method_10577("anvil_ready") ? 1 : 0);
	}

	/**
	 * cx and cy are the slot centre and r is its half-size. mark 2 means carried, mark 1 means
	 * ready, and 0 means plain.
	 */
	private static void slot(class_4597 providers, class_4588 out, class_4587 m,
			float cx, float cy, float r, float[] hover, int mark) {
		panelBox(providers, out, m, cx - r, cy - r, cx + r, cy + r, 0x2C2F36, 240, 0.498f);
		boolean over = hover != null && Math.abs(hover[0] - cx) <= r && Math.abs(hover[1] - cy) <= r;
		// Rim colour priority is carried, then ready, then hovered, then plain. A plain slot gets
		// a thin 1.2 px rim at alpha 200; any other state gets a 2.5 px rim at 255.
		int rim = mark == 2 ? 0xF1D994 : mark == 1 ? 0xE8BD64 : over ? 0xD3AD60 : 0x8C7444;
		border(out, m, cx - r, cy - r, cx + r, cy + r,
				(mark <= 0 && !over) ? 1.2f : 2.5f, rim, mark <= 0 && !over ? 200 : 255);
		// Marked or hovered slots add four outer rings, 2 px apart, fading outward from alpha 58
		// to 28.
		if (mark > 0 || over) for (int i = 4; i >= 1; i--)
			border(out, m, cx - r - i * 2, cy - r - i * 2,
					cx + r + i * 2, cy + r + i * 2, 1.5f, rim, 18 + i * 10);
	}

	/**
	 * binding uses the same frame geometry as render in a dark palette, then picks a body by page
	 * before the footer and stamps are drawn.
	 */
	private static void binding(int page, class_2487 n, class_4587 m, class_4597 providers) {
		boolean pack = PackSafe.shaderPack();
		if (pack) packBackdrop(providers, m, 0x111419);
		class_4588 out = providers.getBuffer(PAPER);
		if (!pack) box(out, m, 60, 40, 1488, 960, 0x111419, 222, 0.5f);
		border(out, m, 72, 52, 1476, 948, 5, 0x9D7744, 240);
		border(out, m, 82, 62, 1466, 938, 1.5f, 0xC6A36C, 190);
		for (float x : new float[]{82, 1466}) for (float y : new float[]{62, 938}) diamond(out, m, x, y, 10, 0xDCB875, 235);
		panelBox(providers, out, m, 18, 360, 111, 664, 0xAE8238, 255, 0.497f);
		border(out, m, 22, 364, 107, 660, 3, 0xE1C183, 255);
		border(out, m, 30, 375, 99, 649, 1.5f, 0x765321, 235);
		for (int y : new int[]{378, 646}) diamond(out, m, 64.5f, y, 6, 0xF1D994, 255);
		panelBox(providers, out, m, 153, 83, 563, 169, 0x23262C, 255, 0.498f);
		border(out, m, 160, 90, 556, 162, 2, 0xB39559, 240);
		for (int tab = 0; tab < 4; tab++) {
			float l = 612 + tab * 203;
			panelBox(providers, out, m, l, 94, l + 192, 165, tab == Math.max(0, Math.min(3, n.method_10550("tab"))) ? 0x3D3932 : 0x23262C, 255, 0.498f);
			border(out, m, l + 8, 98, l + 184, 161, 2, 0xA2824E, 255);
			diamond(out, m, l + 8, 129.5f, 7, 0xDCB875, 240);
			diamond(out, m, l + 184, 129.5f, 7, 0xDCB875, 240);
		}
		panelBox(providers, out, m, 1418, 72, 1482, 148, 0xC6A36C, 255, 0.498f);
		border(out, m, 1422, 76, 1478, 144, 2, 0x94754A, 255);
		// Page -24 draws two wide cards with two small controls between them. Page -29 draws the
		// bench. Page -26 draws seven cards. Pages -25, -11, -22 and -23 draw the six-card grid.
		if (page == -24) {
			for (float[] r : new float[][]{{153, 185, 704, 857}, {843, 185, 1394, 857}})
				bindingCard(providers, out, m, r[0], r[1], r[2], r[3]);
			panelBox(providers, out, m, 716, 474, 831, 550, 0x373329, 255, 0.498f);
			border(out, m, 720, 478, 827, 546, 2, 0xD3AD60, 255);
			panelBox(providers, out, m, 716, 731, 831, 789, 0x25282E, 255, 0.498f);
			border(out, m, 720, 735, 827, 785, 1.5f, 0xB39559, 255);
		} else if (page == -29) {
			bench(providers, out, m, n);
		} else if (page != -25 && !workbench(page)) {
			for (int i = 0; i < 7; i++) {
				// Four cards sit on the top row, centred 321 px apart from 292. Three sit on the
				// bottom row, offset half a pitch to 452.5.
				float x = i < 4 ? 292 + 321 * i : 452.5f + 321 * (i - 4);
				float t = i < 4 ? 185 : 532;
				bindingCard(providers, out, m, x - 139, t, x + 139, t + 325);
			}
		} else {
			// This grid uses the same used and live bitmasks as the paper board. Dead cards take
			// the brown fill in bindingCard.
			int used = usedCards(n, 6), live = liveCards(n);
			for (int i = 0; i < 6; i++) if ((used & (1 << i)) != 0) {
				float l = 153 + (i % 3) * 423, t = 185 + (i / 3) * 347;
				bindingCard(providers, out, m, l, t, l + 395, t + 325, (live & (1 << i)) != 0);
			}
			if (page == -23) for (int row = 0; row < 3; row++)
				for (int col = 0; col < 3; col++) { float l = 627.5f + col * 100, t = 258 + row * 68;
					panelBox(providers, out, m, l, t, l + 92, t + 60, 0x2C2F36, 235, 0.498f);
					border(out, m, l, t, l + 92, t + 60, 1.2f, 0xAF945C, 200); }
		}
		panelBox(providers, out, m, 153, 874, 1394, 931, 0x23262C, 255, 0.498f);
		border(out, m, 157, 878, 1390, 927, 2, 0xB39559, 255);
		// stash is passed as 0, so a hovered footer glows as one full-width button.
		buttonGlow(out, m, hoverPoint(), page, 0, false);
		// As in render, the PAPER buffer is handed to method_22994 before the depth backing and
		// the stamps.
		if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(PAPER);
		backing(providers, m);
		if (stampReady())
			for (int side = 0; side < 2; side++) for (int row = 0; row < 4; row++) {
				// Skip the left stamps that would cover the side tab.
				if (side == 0 && (row == 1 || row == 2)) continue;
				int index = 20 + Math.floorMod(page + row + side * 3, 6);
				dragonStamp(providers, m, index, side == 0 ? 98 : 1415, 225 + row * 170, 46, 48, 0xB89A60, 130);
			}
		// Page -24 adds two faint large sheet-2 stamps (alpha 55) in the bottom corners.
		if (page == -24 && stampReady()) {
			dragonStamp(providers, m, 22, 172, 756, 80, 76, 0xB89A60, 55);
			dragonStamp(providers, m, 24, 1320, 757, 58, 65, 0xB89A60, 55);
		}
		draws++;
	}
	/**
	 * Binding cards without a live mask are drawn as clickable.
	 */
	private static void bindingCard(class_4597 providers, class_4588 out, class_4587 m, float l, float t, float r, float b) {
		bindingCard(providers, out, m, l, t, r, b, true);
	}
	private static void bindingCard(class_4597 providers, class_4588 out, class_4587 m, float l, float t, float r, float b, boolean clickable) {
		panelBox(providers, out, m, l, t, r, b, clickable ? 0x202329 : 0x2B2620, 250, 0.499f);
		border(out, m, l + 12, t + 12, r - 12, b - 12, 1.5f, 0xAF945C, 170);
		// Header rule with a centre diamond.
		box(out, m, l + 65, t + 58, r - 65, t + 60, 0xAF945C, 175, 0.498f);
		diamond(out, m, (l + r) / 2, t + 59, 5, 0xB39559, 235);
		for (float x : new float[]{l + 16, r - 16}) for (float y : new float[]{t + 14, b - 14}) diamond(out, m, x, y, 4, 0xC6A36C, 190);
	}
	/**
	 * Stamps drawn without a colour use tint 0 and alpha 100. Only sheet 2 uses the tint, so a
	 * sheet-2 stamp drawn this way comes out black.
	 */
	private static void dragonStamp(class_4597 providers, class_4587 m, int index, float left, float top, float width, float height) {
		dragonStamp(providers, m, index, left, top, width, height, 0, 100);
	}
	// Sheet 2 needs the stamp shader, or a baked alpha mask under a shader pack.
	private static void dragonStamp(class_4597 providers, class_4587 m, int index, float left, float top, float width, float height, int rgb, int alpha) {
		float[] c = DRAGONS[index];
		int sheet = (int) c[0];
		boolean pf = PackSafe.shaderPack();
		// Without a shader pack, sheet 2 needs stampShader; the other sheets draw through the
		// stock shader set in DECOR.
		if (!pf && sheet == 2 && stampShader == null) return;
		// Sheet sizes in texels, used to turn crop boxes into 0..1 UVs. For example, crop 0's
		// right edge is 418/1254 ≈ 0.333.
		float vw = sheet == 0 ? 1254 : sheet == 1 ? 1448 : sheet == 2 ? 1536 : 1774;
		float vh = sheet == 0 ? 1254 : sheet == 1 ? 1086 : sheet == 2 ? 1024 : 887;
		// The crop is fitted inside the box, keeping its aspect ratio, and centred. For example,
		// crop 10 is 295x385 (ratio ≈ 0.766); in a 46x48 box that gives w = min(46, 48*0.766) ≈
		// 36.8, h = 48, shifted right by about 4.6 px.
		float ratio = (c[3] - c[1]) / (c[4] - c[2]);
		float w = Math.min(width, height * ratio), h = w / ratio;
		float l = left + (width - w) / 2, t = top + (height - h) / 2;
		// Only sheet 2 is tinted; the ornament sheets draw in white.
		int color = sheet == 2 ? rgb : 0xFFFFFF;
		if (pf) {
			if (PackSafe.shadowPass()) return;
			try {
			// Under a shader pack, the PackSafe layer from stampFx replaces DECOR[sheet]. Failures
			// go to PackSafe.fail and skip the stamp.
			class_1921 layer = stampFx(sheet);
			if (layer == null) return;
			PackSafe.fallback(sheet == 2 ? "hunter-stamp" : "hunter-decor");
			class_4588 out = providers.getBuffer(layer);
			stampPointFx(out, m, l, t, c[1] / vw, c[2] / vh, color, alpha);
			stampPointFx(out, m, l + w, t, c[3] / vw, c[2] / vh, color, alpha);
			stampPointFx(out, m, l + w, t + h, c[3] / vw, c[4] / vh, color, alpha);
			stampPointFx(out, m, l, t + h, c[1] / vw, c[4] / vh, color, alpha);
			if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(layer);
			} catch (RuntimeException | LinkageError e) { PackSafe.fail("hunter stamp", e); }
			return;
		}
		PackSafe.custom(sheet == 2 ? "hunter-stamp" : "hunter-decor");
		class_4588 out = providers.getBuffer(DECOR[sheet]);
		stampPoint(out, m, l, t, c[1] / vw, c[2] / vh, color, alpha);
		stampPoint(out, m, l + w, t, c[3] / vw, c[2] / vh, color, alpha);
		stampPoint(out, m, l + w, t + h, c[3] / vw, c[4] / vh, color, alpha);
		stampPoint(out, m, l, t + h, c[1] / vw, c[4] / vh, color, alpha);
		if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(DECOR[sheet]);
	}
	/**
	 * Stamps sit at z 0.494, the lowest value of any board quad in this class.
	 */
	private static void stampPointFx(class_4588 out, class_4587 m, float x, float y, float u, float v, int rgb, int alpha) {
		PackSafe.vertex(out, m.method_23760(), 1f - x / 1536f, 1f - y / 1024f, 0.494f, rgb, alpha, u, v);
	}
	/**
	 * Unlike point, stampPoint does not pass the colour through the palette, so stamp tints are
	 * unthemed.
	 */
	private static void stampPoint(class_4588 out, class_4587 m, float x, float y, float u, float v, int rgb, int alpha) {
		out.method_22918(m.method_23760().method_23761(), 1f - x / 1536f, 1f - y / 1024f, 0.494f)
				.method_22913(u, v).method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
	}
	// Outline of a rotated square, one thin quad per edge.
	private static void diamond(class_4588 out, class_4587 m, float x, float y, float radius, int rgb, int alpha) {
		float[][] p = {{x, y - radius}, {x + radius, y}, {x, y + radius}, {x - radius, y}};
		for (int i = 0; i < 4; i++) {
			float[] a = p[i], b = p[(i + 1) % 4];
			// n is the edge's unit normal. Offsetting both ends by ±n makes each edge quad 2 px
			// thick.
			float dx = b[0] - a[0], dy = b[1] - a[1], len = (float) Math.sqrt(dx * dx + dy * dy);
			float nx = -dy / len, ny = dx / len;
			point(out, m, a[0] + nx, a[1] + ny, 0.497f, rgb, alpha);
			point(out, m, b[0] + nx, b[1] + ny, 0.497f, rgb, alpha);
			point(out, m, b[0] - nx, b[1] - ny, 0.497f, rgb, alpha);
			point(out, m, a[0] - nx, a[1] - ny, 0.497f, rgb, alpha);
		}
	}

	/**
	 * Bit i set in the result means slot i is drawn. For example, 6 slots give all = 0b111111.
	 */
	private static int usedCards(class_2487 n, int slots) {
		int all = (1 << slots) - 1;
		// Without a cards tag every slot counts as used.
		if (n == null || !n.method_10545("cards")) return all;
		// Some pages force certain slots on whatever "cards" holds. Page 0 forces slots 0, 1, 3, 4
		// and 5, page -2 forces slot 5, and pages -8 and -1 force all six. So on the main page
		// slot 2 depends only on the tag. The final mask drops any bits beyond the slot count.
		int page = n.method_10550("page"), painted = page == 0 ? 0b111011
				: (page == -8 || page == -1) ? 0b111111 : page == -2 ? 0b100000 : 0;
		return (n.method_10550("cards") | painted) & all;
	}
	/**
	 * hoverPoint returns null unless the crosshair target is a class_3966 whose entity is a
	 * class_8150. It then uses the nearest class_8113.class_8122 entity holding a poster-0 PANEL
	 * within the starting limit of 36.
	 */
	private static float[] hoverPoint() {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1724 == null
				|| !(client.field_1765 instanceof class_3966 hit)
				|| !(hit.method_17782() instanceof class_8150)) return null;
		class_8113.class_8122 board = null; double best = 36;
		for (class_1297 entity : client.field_1687.method_18112())
			if (entity instanceof class_8113.class_8122 item
					&& item.method_49782() != null
					&& item.method_49782().comp_1322().method_31574(HunterMenuPanels.PANEL)
					&& item.method_49782().comp_1322().method_7948().method_10550("poster") == 0) {
				double dist = item.method_5858(client.field_1724);
				if (dist < best) { board = item; best = dist; }
			}
		if (board == null) return null;
		// The basis comes from the board entity's yaw turned 180 degrees and its negated pitch.
		// basis[2] is the direction the look ray is projected on.
		class_243[] basis = HunterMenuGeometry.basis(board.method_36454() - 180f, -board.method_36455());
		float tick = client.method_1488();
		class_243 eye = client.field_1724.method_5836(tick);
		class_243 aim = client.field_1724.method_5828(tick);
		double depth = aim.method_1026(basis[2]);
		// A look ray nearly parallel to the board, or pointing away from it, gives depth below
		// 0.001 and no hover.
		if (depth < 1.0E-3) return null;
		// The aim vector is scaled by the board's distance along basis[2] divided by depth, then
		// added to the eye. Subtracting the board position leaves the hit point relative to the
		// board centre.
		class_243 point = eye.method_1019(aim.method_1021(
				board.method_19538().method_1020(eye).method_1026(basis[2]) / depth))
				.method_1020(board.method_19538());
		// 4.704 world units span 1536 px and 3.136 span 1024 px, both centred on 768 and 512. A
		// hit at the centre gives (768, 512); an offset of +2.352 along basis[0] gives x = 0.
		return new float[] {(float) (768 - point.method_1026(basis[0]) / 4.704 * 1536),
				(float) (512 - point.method_1026(basis[1]) / 3.136 * 1024)};
	}

	/**
	 * glow draws four filled ellipses from full size down to a quarter, each at alpha/4, so the
	 * overlaps build up toward the centre. For example, alpha 52 gives 13 per ring, up to about 52
	 * at the middle. Each 15-degree wedge repeats the centre vertex to turn a quad into a
	 * triangle.
	 */
	private static void glow(class_4588 out, class_4587 m, float cx, float cy, float rx, float ry, int rgb, int alpha) {
		for (int ring = 4; ring >= 1; ring--) for (int edge = 0; edge < 24; edge++) {
			double a = edge * Math.PI / 12, b = (edge + 1) * Math.PI / 12;
			float scale = ring / 4f;
			point(out, m, cx, cy, 0.496f, rgb, alpha / 4);
			point(out, m, cx + (float) Math.cos(a) * rx * scale, cy + (float) Math.sin(a) * ry * scale, 0.496f, rgb, alpha / 4);
			point(out, m, cx + (float) Math.cos(b) * rx * scale, cy + (float) Math.sin(b) * ry * scale, 0.496f, rgb, alpha / 4);
			point(out, m, cx, cy, 0.496f, rgb, alpha / 4);
		}
	}
	/**
	 * in is inclusive on every edge.
	 */
	private static boolean in(float x, float y, float l, float t, float r, float b) {
		return x >= l && x <= r && y >= t && y <= b; }

	// The living board: motes, hover lifts, button glow and cooldown seals.
	/** Alpha multiplier for the cooldown seal being drawn. */
	private static float sealA = 1f;
	/** Animation time in seconds (world ticks plus partial tick). */
	private static double pageTime;
	/**
	 * LIFT has one eased value per card slot, enough for the largest 4x2 grid. Each value runs
	 * from 0 at rest to 1 when fully lifted.
	 */
	private static final float[] LIFT = new float[8];
	private static final float LIFT_PX = 6f;
	private static int lastHoverSlot = -1;
	/**
	 * lastNanos is 0 before the first frame, which forces a fresh session.
	 */
	private static long lastNanos;
	// Per-slot cooldown seal state, reset whenever the cooldown timestamp changes.
	private static final boolean[] COOLING = new boolean[5], WAS_COOLING = new boolean[5];
	private static final double[] FLASH_AT = new double[5], COOL_SINCE = new double[5];
	/**
	 * Starting at Long.MIN_VALUE makes the first seal call reset the cooldown arrays.
	 */
	private static long lastSealStamp = Long.MIN_VALUE;

	/**
	 * living eases the lifts, plays a click when the hover changes, and returns the animation
	 * clock.
	 */
	private static double living(int hoverSlot) {
		class_310 client = class_310.method_1551();
		long now = System.nanoTime();
		// A gap of more than 0.6 s between frames starts a fresh hover session.
		boolean fresh = lastNanos == 0 || now - lastNanos > 600_000_000L;
		if (fresh) { Arrays.fill(LIFT, 0); lastHoverSlot = hoverSlot; }
		// dt is capped at 0.1 s, so a slow frame cannot overshoot the ease.
		float dt = fresh ? 0 : Math.min(0.1f, (now - lastNanos) / 1e9f);
		lastNanos = now;
		// Exponential ease toward the hovered slot.
		float k = 1 - (float) Math.exp(-dt * 14f);
		for (int i = 0; i < LIFT.length; i++) LIFT[i] += ((i == hoverSlot ? 1f : 0f) - LIFT[i]) * k;
		// Tick when the hover moves onto a new card.
		if (hoverSlot != lastHoverSlot) {
			// No sound plays when the hover leaves every card (hoverSlot -1); only the tracked
			// slot updates.
			if (hoverSlot >= 0 && client.method_1483() != null)
				client.method_1483().method_4873(class_1109.method_4757(class_3417.field_14765, 1.9f, 0.12f));
			lastHoverSlot = hoverSlot;
		}
		// World ticks plus the partial tick, divided by 20, gives seconds. The clock is 0 with no
		// world.
		return client.field_1687 == null ? 0
				: (client.field_1687.method_8510() + client.method_1488()) / 20.0;
	}
	/**
	 * Eighteen motes alternate between the left and right margins and rise from y 920 to 80 before
	 * wrapping.
	 */
	private static void motes(class_4588 out, class_4587 m, double t) {
		for (int i = 0; i < 18; i++) {
			boolean left = i % 2 == 0;
			// (i * 7 % 3) gives speeds of 0.035, 0.055 and 0.075 cycles per second, so one rise
			// takes about 28.6, 18.2 or 13.3 seconds.
			double speed = 0.035 + 0.02 * (i * 7 % 3);
			double y01 = (t * speed + i * 0.137) % 1.0;
			float y = (float) (920 - y01 * 840), x = left ? 92 + i * 37 % 48 : 1408 + i * 29 % 50;
			// The sine fades each mote in at the bottom and out at the top. Motes at alpha 3 or
			// below are not drawn.
			int alpha = (int) Math.round(Math.sin(y01 * Math.PI) * 190);
			if (alpha > 3) box(out, m, x, y, x + 4, y + 4, 0xF1D58F, alpha, 0.497f);
		}
	}
	/**
	 * buttonGlow tests the tabs, the top-right button, the side tab and the footer in that order,
	 * and only the first match glows.
	 */
	private static void buttonGlow(class_4588 out, class_4587 m, float[] hover, int page, int stash, boolean detail) {
		if (hover == null) return;
		float x = hover[0], y = hover[1];
		float[] r = null;
		for (int tab = 0; tab < 4 && r == null; tab++) { float l = 612 + tab * 203; if (in(x, y, l, 94, l + 192, 165)) r = new float[]{l, 94, l + 192, 165}; }
		if (r == null && in(x, y, 1418, 72, 1482, 148)) r = new float[]{1418, 72, 1482, 148};
		if (r == null && in(x, y, 18, 360, 111, 664)) r = new float[]{18, 360, 111, 664};
		if (r == null && y >= 874 && y <= 931) {
			// On pages 0 and -8 the footer has three hit areas: the left arrow, the right arrow
			// and the narrowed centre bar.
			if (page == 0 || page == -8) { for (float[] f : new float[][]{{476,874,536,931},{1011,874,1071,931},{561.5f,874,985.5f,931}}) if (in(x,y,f[0],f[1],f[2],f[3])) { r = f; break; } }
			// Stash footer: four equal buttons, each glowing on its own.
			else if (stash != 0) { float[] s = {153, 463.25f, 773.5f, 1083.75f, 1394}; for (int i = 0; i < 4; i++) if (x >= s[i] && x <= s[i + 1]) { r = new float[]{s[i], 874, s[i + 1], 931}; break; } }
			else if (x >= 153 && x <= 1394) r = new float[]{153, 874, 1394, 931};
		}
		if (r == null) return;
		for (int i = 5; i >= 1; i--) border(out, m, r[0]-i, r[1]-i, r[2]+i, r[3]+i, 2, 0xFFE3A0, 25 + i * 12);
		border(out, m, r[0], r[1], r[2], r[3], 3, 0xFFD174, 240);
	}
	/**
	 * A cooling main-page slot dims its illustration to alpha 140. Out-of-range slots and
	 * non-cooling slots get 255.
	 */
	private static int coolAlpha(int slot) {
		return slot < 0 || slot >= COOLING.length || !COOLING[slot] ? 255 : 140;
	}
	/**
	 * disc is a full circle starting at the top (-90 degrees).
	 */
	private static void disc(class_4588 out, class_4587 m, float cx, float cy, float r, int rgb, int alpha) {
		pie(out, m, cx, cy, r, rgb, alpha, -90, 360);
	}
	private static void pie(class_4588 out, class_4587 m, float cx, float cy, float r, int rgb, int alpha, float from, float sweep) {
		// About 30 wedges per full turn, with at least 2. For example, a 90-degree sweep gives
		// round(7.5) = 8 wedges.
		int steps = Math.max(2, Math.round(sweep / 360 * 30));
		// sealA scales every pie, arc and glyph alpha, which makes the seal fade in and flash out
		// as one. seal resets it to 1 afterwards.
		alpha = Math.round(alpha * sealA);
		for (int i = 0; i < steps; i++) {
			double a = Math.toRadians(from + sweep * i / steps), b = Math.toRadians(from + sweep * (i + 1) / steps);
			point(out, m, cx, cy, 0.497f, rgb, alpha);
			point(out, m, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, 0.497f, rgb, alpha);
			point(out, m, cx + (float) Math.cos(b) * r, cy + (float) Math.sin(b) * r, 0.497f, rgb, alpha);
			point(out, m, cx, cy, 0.497f, rgb, alpha);
		}
	}
	private static void arc(class_4588 out, class_4587 m, float cx, float cy, float r, float w, int rgb, int alpha, float from, float sweep) {
		// The arc uses 48 segments per full turn, and Math.abs allows negative sweeps.
		int steps = Math.max(2, Math.round(Math.abs(sweep) / 360 * 48));
		alpha = Math.round(alpha * sealA);
		for (int i = 0; i < steps; i++) {
			double a = Math.toRadians(from + sweep * i / steps), b = Math.toRadians(from + sweep * (i + 1) / steps);
			float ri = r - w / 2, ro = r + w / 2;
			point(out, m, cx + (float) Math.cos(a) * ri, cy + (float) Math.sin(a) * ri, 0.496f, rgb, alpha);
			point(out, m, cx + (float) Math.cos(a) * ro, cy + (float) Math.sin(a) * ro, 0.496f, rgb, alpha);
			point(out, m, cx + (float) Math.cos(b) * ro, cy + (float) Math.sin(b) * ro, 0.496f, rgb, alpha);
			point(out, m, cx + (float) Math.cos(b) * ri, cy + (float) Math.sin(b) * ri, 0.496f, rgb, alpha);
		}
	}
	// 3x5 bitmaps for the digits 0-9 and the letter 's'.
	private static final int[][] GLYPH = {
			{7,5,5,5,7},{2,6,2,2,7},{7,1,7,4,7},{7,1,7,1,7},{5,5,7,1,1},
			{7,4,7,1,7},{7,4,7,5,7},{7,1,1,1,1},{7,5,7,5,7},{7,5,7,1,7},{3,4,2,1,6}
	};
	/**
	 * Each glyph is 3 cells wide with a 1-cell gap, so n characters span (4n - 1) cells. For
	 * example, "12s" uses 3.4 px cells and 37.4 px in total, centred on cx.
	 */
	private static void glyphs(class_4588 out, class_4587 m, float cx, float cy, String s, int rgb) {
		int n = s.length(); float cell = n <= 3 ? 3.4f : 2.7f, w = (4 * n - 1) * cell;
		float x = cx - w / 2, y = cy - 2.5f * cell;
		for (int pass = 0; pass < 2; pass++) { // the first pass draws an offset dark shadow
			float ox = pass == 0 ? 1.2f : 0, oy = pass == 0 ? 1.2f : 0;
			int color = pass == 0 ? 0x2A1A0C : rgb, alpha = Math.round((pass == 0 ? 200 : 255) * sealA);
			for (int i = 0; i < n; i++) {
				// Any character other than a digit or 's' is skipped but still takes up its width.
				char c = s.charAt(i); int g = c == 's' ? 10 : c - '0'; if (g < 0 || g > 10) continue;
				for (int row = 0; row < 5; row++) for (int col = 0; col < 3; col++)
					if (((GLYPH[g][row] >> (2 - col)) & 1) != 0)
						box(out, m, x + ox + (i * 4 + col) * cell, y + oy + row * cell, x + ox + (i * 4 + col + 1) * cell, y + oy + (row + 1) * cell, color, alpha, 0.495f);
			}
		}
	}
	/** Draws one slot's cooldown seal, or its brief flash when the cooldown ends. */
	private static void seal(class_4588 out, class_4587 m, float cx, float cy, int slot, class_2487 n, float l, float t, float r, float b) {
		class_310 client = class_310.method_1551();
		// Nothing is drawn without a "cdr" array, a world, or a slot inside both the "cdr" and
		// "cdm" arrays.
		if (n == null || client.field_1687 == null || !n.method_10545("cdr") || slot >= 5) return;
		int[] cooling = n.method_10561("cdr"), total = n.method_10561("cdm"); if (slot >= cooling.length || slot >= total.length) return;
		long stamp = n.method_10537("cdt");
		// The reset is tied to slot 0 because, in render's column-major loop, slot 0 is visited
		// first. Changing the loop order would move the reset mid-frame.
		if (slot == 0 && stamp != lastSealStamp) {
			// A new timestamp means fresh cooldown data; forget the old state.
			lastSealStamp = stamp;
			Arrays.fill(WAS_COOLING, false); Arrays.fill(FLASH_AT, -1e9); Arrays.fill(COOL_SINCE, -1e9);
		}
		// Remaining ticks equal "cdr" minus the ticks elapsed since "cdt".
		double left = cooling[slot] - (client.field_1687.method_8510() - stamp + client.method_1488());
		if (left > 0) {
			if (!WAS_COOLING[slot]) { WAS_COOLING[slot] = true; COOL_SINCE[slot] = pageTime; }
			// The seal fades in over 0.35 s from the moment this slot started cooling.
			COOLING[slot] = true; sealA = (float) Math.max(0, Math.min(1, (pageTime - COOL_SINCE[slot]) / 0.35));
			// The divisor is the larger of "cdm" and "cdr", and at least 1. For example, cdr 200,
			// cdm 400 and 100 ticks elapsed leave 100 ticks, so done = 1 - 100/400 = 0.75, and the
			// label reads ceil(100/20) = "5s".
			float done = 1f - (float) Math.max(0, Math.min(1, left / Math.max(1, Math.max(total[slot], cooling[slot]))));
			disc(out, m, cx, cy, 28, 0x5B3C17, 255); disc(out, m, cx, cy, 25, LEATHER, 255);
			// Near-zero progress (0.4% or less) skips the pie and arc to avoid an empty sliver.
			if (done > 0.004f) pie(out, m, cx, cy, 23, 0xDCB875, 115, -90, 360 * done);
			if (done > 0.004f) arc(out, m, cx, cy, 24, 3, 0xF1D994, 255, -90, 360 * done);
			glyphs(out, m, cx, cy + 1, Math.max(1, (int) Math.ceil(left / 20)) + "s", 0xF7EBCB);
			sealA = 1; sealDraws++; return;
		}
		// Fire once when the cooldown runs out, then flash for 0.3 s.
		if (WAS_COOLING[slot]) {
			WAS_COOLING[slot] = false; FLASH_AT[slot] = pageTime;
			if (client.method_1483() != null)
				client.method_1483().method_4873(class_1109.method_4757(class_3417.field_26980, 1.6f, 0.35f));
		}
		// The flash lasts 0.3 s; FLASH_AT starts at -1e9, which keeps slots that never cooled out
		// of this window.
		double age = pageTime - FLASH_AT[slot]; if (age < 0 || age >= 0.3) return;
		// k falls from 1 to 0 over the flash and fades the full seal and the card's highlight
		// frame together.
		float k = 1 - (float) (age / 0.3); sealA = k; disc(out, m, cx, cy, 28, 0x5B3C17, 255);
		disc(out, m, cx, cy, 25, LEATHER, 255);
		pie(out, m, cx, cy, 23, 0xDCB875, 115, -90, 360); arc(out, m, cx, cy, 24, 3, 0xF1D994, 255, -90, 360); sealA = 1;
		for (int i = 5; i >= 1; i--) border(out, m, l + 8 - i, t + 8 - i, r - 8 + i, b - 8 + i, 2, 0xFFE3A0, Math.round((25 + i * 12) * k));
		border(out, m, l + 8, t + 8, r - 8, b - 8, 3, 0xFFD174, Math.round(240 * k));
		sealDraws++;
	}

	/**
	 * Without a slot, the art neither lifts nor pulses, and it draws at full alpha.
	 */
	private static void illustration(class_4597 providers, class_4587 m, int kind, float l, float t, float r, float b) {
		illustration(providers, m, kind, l, t, r, b, -1, 255);
	}
	private static void illustration(class_4597 providers, class_4587 m, int kind, float l, float t, float r, float b, int slot, int alpha) {
		// hw and hh are 44% of the box half-extents... more precisely, 0.44 of the full width and
		// height, so the inset rectangle keeps 88% of each side.
		float cx = (l + r) / 2, cy = (t + b) / 2, hw = (r - l) * 0.44f, hh = (b - t) * 0.44f;
		// Inset the art to 88% of its area.
		l = cx - hw; r = cx + hw; t = cy - hh; b = cy + hh;
		// Everything but the ballista (kind 7) is drawn square.
		if (kind != 7) { float radius = Math.min(hw, hh); l = cx - radius; r = cx + radius; t = cy - radius; b = cy + radius; }
		// Hovered cards lift and gently pulse.
		if (slot >= 0 && slot < LIFT.length && LIFT[slot] > 0.001f) {
			// The scale swings between 1.015 and 1.035 times the lift, at 2.4 radians per second
			// of pageTime. The art rises by the same 6 px per unit lift as its card.
			float a = LIFT[slot], dy = -a * LIFT_PX, sc = 1 + a * (0.015f + 0.02f * (float) Math.sin(pageTime * 2.4));
			float ccx = (l + r) / 2, ccy = (t + b) / 2 + dy, w2 = (r - l) / 2 * sc, h2 = (b - t) / 2 * sc;
			l = ccx - w2; r = ccx + w2; t = ccy - h2; b = ccy + h2;
		}
		boolean fx = PackSafe.shaderPack();
		// Lift is computed even when no art shader is available, but without a shader or a shader
		// pack nothing is drawn.
		if (artShader == null && !fx) return;
		float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
		if (fx) {
			if (PackSafe.shadowPass()) return;
			try {
				class_1921 layer = artFx(kind);
				if (layer == null) return;
				PackSafe.fallback("hunter-art");
				class_4588 out = providers.getBuffer(layer);
				artPointFx(out, m, l, t, u0, v0, alpha);
				artPointFx(out, m, r, t, u1, v0, alpha);
				artPointFx(out, m, r, b, u1, v1, alpha);
				artPointFx(out, m, l, b, u0, v1, alpha);
				if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(layer);
				ART_DRAWS[kind]++;
			} catch (RuntimeException | LinkageError e) { PackSafe.fail("hunter illustration", e); }
			return;
		}
		// The custom path writes into ART[kind]. For the kinds passed from render that entry is
		// non-null, since none of them is 9 or 17.
		PackSafe.custom("hunter-art");
		class_4588 out = providers.getBuffer(ART[kind]);
		artPoint(out, m, l, t, u0, v0, alpha);
		artPoint(out, m, r, t, u1, v0, alpha);
		artPoint(out, m, r, b, u1, v1, alpha);
		artPoint(out, m, l, b, u0, v1, alpha);
		if (providers instanceof class_4597.class_4598 immediate) immediate.method_22994(ART[kind]);
		ART_DRAWS[kind]++;
	}
	/**
	 * Art sits at z 0.495, between the glyph boxes and the stamps.
	 */
	private static void artPointFx(class_4588 out, class_4587 m, float x, float y, float u, float v, int alpha) {
		PackSafe.vertex(out, m.method_23760(), 1f - x / 1536f, 1f - y / 1024f,
				0.495f, 255, 255, 255, alpha, u, v);
	}
	private static void artPoint(class_4588 out, class_4587 m, float x, float y, float u, float v, int alpha) {
		out.method_22918(m.method_23760().method_23761(), 1f - x / 1536f, 1f - y / 1024f, 0.495f)
				.method_22913(u, v).method_1336(255, 255, 255, alpha).method_1344();
	}
	/**
	 * All four bars lie inside l..r and t..b, so a border of width w never extends past its
	 * rectangle.
	 */
	private static void border(class_4588 out, class_4587 m, float l, float t, float r, float b, float w, int rgb, int alpha) {
		box(out, m, l, t, r, t + w, rgb, alpha, 0.498f); box(out, m, l, b - w, r, b, rgb, alpha, 0.498f);
		box(out, m, l, t, l + w, b, rgb, alpha, 0.498f); box(out, m, r - w, t, r, b, rgb, alpha, 0.498f);
	}

	/**
	 * providers is not used. Under a shader pack, alpha is forced to 255 so panels come out
	 * opaque.
	 */
	private static void panelBox(class_4597 providers, class_4588 paper, class_4587 m, float l, float t, float r, float b, int rgb, int alpha, float z) {
		box(paper, m, l, t, r, b, rgb, PackSafe.shaderPack() ? 255 : alpha, z);
	}

	/**
	 * Vertex order is top-left, top-right, bottom-right, bottom-left, matching the quad order used
	 * everywhere else.
	 */
	private static void box(class_4588 out, class_4587 m, float l, float t, float r, float b, int rgb, int alpha, float z) {
		point(out, m, l, t, z, rgb, alpha); point(out, m, r, t, z, rgb, alpha); point(out, m, r, b, z, rgb, alpha); point(out, m, l, b, z, rgb, alpha);
	}

	private static void point(class_4588 out, class_4587 m, float x, float y, float z, int rgb, int alpha) {
		// Every flat colour passes through the active theme palette.
		rgb = palette.color(rgb, bindingPalette);
		// x and y are flipped so board pixel (0, 0) lands at unit (1, 1) and (1536, 1024) lands at
		// (0, 0).
		out.method_22918(m.method_23760().method_23761(), 1f - x / 1536f, 1f - y / 1024f, z)
				.method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).method_1344();
	}

	/**
	 * vertex is the only vertex writer that takes unit coordinates directly, and render's poster
	 * path is its only caller.
	 */
	private static void vertex(class_4588 out, class_4587 m, float x, float y, float u, float v, int alpha) {
		out.method_22918(m.method_23760().method_23761(), x, y, 0.5f).method_22913(u, v).method_1336(255, 255, 255, alpha).method_1344();
	}
	/**
	 * These counters only grow; nothing in this class resets them.
	 */
	public static long drawsForTests() { return draws; }
	public static long stashDrawsForTests() { return stashDraws; }
	/** Direct proof that hover painted the gold tone and only hover did. */
	public static long highlightDrawsForTests() { return highlightDraws; }
	/** Actual icon submissions. */
	public static long iconDrawsForTests() { return iconDraws; }
	/** Which theme path a representative icon submission used. */
	public static long categoryDrawsForTests(String category) { return CATEGORY_DRAWS.getOrDefault(category, 0L); }
	/** Art passes drawn for the given kind. */
	public static long artDrawsForTests(int kind) { return kind < 0 || kind >= ART_DRAWS.length ? 0 : ART_DRAWS[kind]; }

	/** Whether an icon fits the category: 1 armour, 3 bows, otherwise any weapon. */
	public static boolean acceptIcon(class_1799 stack, int category) {
		// Empty stacks and panel stacks are rejected before any category test.
		if (stack.method_7960() || stack.method_31574(HunterMenuPanels.PANEL)) return false;
		class_1792 item = stack.method_7909();
		boolean bow = item instanceof class_1753 || item instanceof class_1764;
		// Outside categories 1 and 3, an item also counts if its attribute modifiers for
		// class_1304.field_6173 contain class_5134.field_23721.
		return category == 1 ? item instanceof class_1738
				: category == 3 ? bow
				: bow || item instanceof class_1829 || item instanceof class_1743 || item instanceof class_1835
						|| stack.method_7926(class_1304.field_6173).containsKey(class_5134.field_23721);
	}
}
