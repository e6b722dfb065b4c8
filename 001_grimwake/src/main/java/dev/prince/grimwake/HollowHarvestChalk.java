/*
 * Registers once, for each Kind, a glyph block and a chalk item under the grimwake_reborn
 * namespace, kept in enum maps so item and kind can map between kinds, items and block states.
 * Using chalk on the top face of solid ground places that kind's glyph, facing the way the player
 * faces, and records the owner in the ritual store. Using it on one's own existing glyph redraws
 * it, or erases it when sneaking. Each drawn mark costs one durability, out of the kind's charges.
 */
package dev.prince.grimwake;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

/**
 * Ritual chalk items and the floor glyphs they draw, one of each per kind.
 */
public final class HollowHarvestChalk {
	/**
	 * color is the RGB used in tooltips, and charges becomes the item's maximum durability.
	 */
	public enum Kind {
		ASHEN("ashen", 0xD7D3C7, 64, -1),
		MARIGOLD("marigold", 0xEDB347, 48, 0),
		VIGIL("vigil", 0x7DC7C3, 48, 1),
		EMBER("ember", 0xE16945, 32, 2);
		public final String id;
		public final int color;
		public final int charges;
		public final int ritual;
		Kind(String id, int color, int charges, int ritual) { this.id = id; this.color = color; this.charges = charges; this.ritual = ritual; }
	}

	/**
	 * Both maps are empty until initialize runs, so item returns null before then.
	 */
	private static final Map<Kind, HollowHarvestChalkGlyphBlock> GLYPHS = new EnumMap<>(Kind.class);
	private static final Map<Kind, class_1792> ITEMS = new EnumMap<>(Kind.class);
	private static boolean initialized;

	private HollowHarvestChalk() {}

	public static void initialize() {
		if (initialized) return;
		initialized = true;
		for (Kind kind : Kind.values()) {
			HollowHarvestChalkGlyphBlock block = new HollowHarvestChalkGlyphBlock(kind, class_4970.class_2251.method_9637()
					.method_9632(0f).method_9634().method_22488().method_42327());
			// Ids are the kind id plus a suffix, for example "ember_glyph" and "ember_chalk".
			GLYPHS.put(kind, class_2378.method_10230(class_7923.field_41175, new class_2960("grimwake_reborn", kind.id + "_glyph"), block));
			ITEMS.put(kind, class_2378.method_10230(class_7923.field_41178, new class_2960("grimwake_reborn", kind.id + "_chalk"), new ChalkItem(kind)));
		}
	}

	public static class_1792 item(Kind kind) { return ITEMS.get(kind); }
	/**
	 * Null for any state that is not a glyph block; the chalk item uses this to detect a click on
	 * an existing glyph.
	 */
	public static Kind kind(class_2680 state) { return state.method_26204() instanceof HollowHarvestChalkGlyphBlock glyph ? glyph.kind : null; }

	/**
	 * Reduces a block offset from the circle's center to the horizontal
	 * direction pointing back toward the center; z takes precedence over x.
	 */
	public static class_2350 inward(class_2338 offset) {
		// The z axis wins: (3, 0, -2) yields field_11035 even though x is nonzero. The offset (0,
		// 0, 0) falls through to field_11039.
		return offset.method_10260() < 0 ? class_2350.field_11035 : offset.method_10260() > 0 ? class_2350.field_11043
				: offset.method_10263() < 0 ? class_2350.field_11034 : class_2350.field_11039;
	}

	/** Chalk item whose durability counts the marks it can still draw. */
	private static final class ChalkItem extends class_1792 {
		private final Kind kind;
		/**
		 * Durability counts marks spent, so a fresh stack holds exactly charges marks.
		 */
		ChalkItem(Kind kind) { super(new class_1792.class_1793().method_7895(kind.charges)); this.kind = kind; }

		@Override
		public void method_7851(class_1799 stack, class_1937 world, List<class_2561> lines, class_1836 context) {
			lines.add(class_2561.method_43471("item.grimwake_reborn." + kind.id + "_chalk.tooltip").method_27694(style -> style.method_36139(kind.color)));
			lines.add(class_2561.method_43470("Draw on solid ground while facing the circle's center.").method_27694(style -> style.method_36139(0xABA29D)));
			// Remaining marks are maximum minus damage: 48 charges with damage 10 shows 38.
			lines.add(class_2561.method_43470("Sneak-use your glyph to erase it. " + (method_7841() - stack.method_7919()) + " marks remain.").method_27694(style -> style.method_36139(0xABA29D)));
		}

		@Override
		public class_1269 method_7884(class_1838 context) {
			class_1657 player = context.method_8036();
			if (player == null) return class_1269.field_5811;
			class_1937 world = context.method_8045();
			// Clicking an existing glyph targets the glyph itself: redraw it or, when sneaking, erase it.
			boolean existing = HollowHarvestChalk.kind(world.method_8320(context.method_8037())) != null;
			// An existing glyph is redrawn in place; otherwise the mark goes in the block above
			// the clicked one.
			class_2338 pos = existing ? context.method_8037() : context.method_8037().method_10084();
			// New marks only come from clicks on a top face; clicks on an existing glyph may use
			// any face.
			if (context.method_8038() != class_2350.field_11036 && !existing) return class_1269.field_5814;
			// The client stops here, and every check and change runs on the server.
			if (world.field_9236) return class_1269.field_5812;
			if (player instanceof class_3222 owner && world instanceof class_3218 serverWorld) {
				HollowHarvestRitualStore store = HollowHarvestRitualStore.get(owner.method_5682());
				// Read once before the checks, because it decides both ownership and whether the
				// 256-mark cap applies.
				HollowHarvestRitualStore.Glyph old = store.glyph(serverWorld, pos);
				if (!world.method_22340(pos) || !world.method_24794(pos) || !world.method_8621().method_11952(pos)
						|| !world.method_8505(player, pos)) return failure(owner, "You cannot draw a glyph on that ground.");
				// A glyph that has no store record counts as foreign too.
				if (existing && (old == null || !owner.method_5667().equals(old.owner()))) return failure(owner, "That glyph belongs to another circle. Break it normally before drawing your own.");
				if (existing && player.method_5715()) {
					// Spends no chalk. Setting air triggers the glyph block's replacement hook,
					// which removes the store record.
					world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
					return class_1269.field_5812;
				}
				if (!existing && !world.method_8320(pos).method_26215()) return failure(owner, "The glyph needs an empty floor space above solid ground.");
				if (!world.method_8320(pos.method_10074()).method_26206(world, pos.method_10074(), class_2350.field_11036)) return failure(owner, "Chalk needs a solid upper surface.");
				// The cap counts only new positions, so a player at 256 marks can still redraw
				// their own glyphs.
				if (old == null && store.glyphCount(owner.method_5667()) >= 256) return failure(owner, "Your circle already holds 256 marks. Erase unused glyphs first.");
				class_2680 glyph = GLYPHS.get(kind).method_9564()
						.method_11657(HollowHarvestChalkGlyphBlock.FACING, player.method_5735());
				// An identical state is left alone and still counts as a redraw; a failed
				// placement returns before any record or durability change.
				if (world.method_8320(pos) != glyph && !world.method_8652(pos, glyph, 3)) return failure(owner, "The glyph could not settle; no chalk was spent.");
				// A redraw that changes only the facing keeps the same block, so the block's hook
				// does not erase the record being refreshed here.
				store.markGlyph(serverWorld, pos, owner.method_5667());
				// Costs one durability; the callback runs if the chalk breaks.
				context.method_8041().method_7956(1, player, who -> who.method_20236(context.method_20287()));
				return class_1269.field_5812;
			}
			return class_1269.field_5814;
		}

		private class_1269 failure(class_3222 player, String message) {
			// The message is sent to the action bar in a muted red.
			player.method_7353(class_2561.method_43470(message).method_27694(style -> style.method_36139(0xDF9070)), true);
			return class_1269.field_5814;
		}
	}
}
