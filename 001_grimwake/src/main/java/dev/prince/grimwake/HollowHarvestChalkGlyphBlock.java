/*
 * The glyph block drawn by chalk: a thin 12 by 12 mark with a horizontal FACING property that
 * defaults to field_11043 and is set when the mark is drawn. It turns to air when the block below
 * loses its solid top face. When the block at its position becomes a different block, it erases
 * the ritual store's record, which is how both sneak-erasing and ordinary breaking clear
 * ownership.
 */
package dev.prince.grimwake;

import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

/** Thin owned floor mark; no block entity or NBT is used. */
public final class HollowHarvestChalkGlyphBlock extends class_2248 {
	public static final class_2753 FACING = class_2741.field_12481;
	/**
	 * In pixels: 2 to 14 on x and z, 0 to 0.75 in height.
	 */
	private static final class_265 SHAPE = method_9541(2, 0, 2, 14, .75, 14);
	public final HollowHarvestChalk.Kind kind;

	public HollowHarvestChalkGlyphBlock(HollowHarvestChalk.Kind kind, class_4970.class_2251 settings) {
		super(settings);
		this.kind = kind;
		method_9590(method_9595().method_11664().method_11657(FACING, class_2350.field_11043));
	}

	@Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(FACING); }
	@Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return SHAPE; }
	/**
	 * The same solid-top test the chalk item applies before drawing.
	 */
	@Override public boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) { return world.method_8320(pos.method_10074()).method_26206(world, pos.method_10074(), class_2350.field_11036); }
	@Override public class_2680 method_9559(class_2680 state, class_2350 dir, class_2680 neighbor, class_1936 world, class_2338 pos, class_2338 neighborPos) {
		// Only updates from below can dislodge the mark; the others defer to the superclass.
		return dir == class_2350.field_11033 && !method_9558(state, world, pos) ? class_2246.field_10124.method_9564() : super.method_9559(state, dir, neighbor, world, pos, neighborPos);
	}
	@Override public void method_9536(class_2680 previous, class_1937 world, class_2338 pos, class_2680 replacement, boolean moved) {
		// Compares blocks, not states, so a facing change on redraw keeps the ownership record.
		if (previous.method_26204() != replacement.method_26204() && world instanceof class_3218 server) HollowHarvestRitualStore.get(server.method_8503()).eraseGlyph(server, pos);
		super.method_9536(previous, world, pos, replacement, moved);
	}
}
