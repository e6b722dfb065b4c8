package dev.prince.grimwake.goblinloot;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.loot.v2.LootTableEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_219;
import net.minecraft.class_2960;
import net.minecraft.class_44;
import net.minecraft.class_55;
import net.minecraft.class_77;
import net.minecraft.class_7923;

/** Adds a rare chance of a Simply Swords weapon to Minecells' loot tables. */
public final class MinecellsLoot implements ModInitializer {
	/**
	 * One roll per table, passing 8% of the time.
	 */
	public static final float SWORD_CHANCE = 0.08f;
	/** Refresh time, in ticks, used by Lootr for Minecells chests. */
	public static final int REFRESH_TICKS = 2 * 24 * 3000; //two hours, 20 ticks a second
	/** Set by the refresh mixin to whether the chest being checked is a Minecells
	 * one; read by the refresh-time redirect. */
	public static final ThreadLocal<Boolean> REFRESHING = ThreadLocal.withInitial(() -> false);
	static final String[] KINDS = {"chakram", "claymore", "cutlass", "glaive", "greataxe", "greathammer", "halberd", "katana", "longsword", "rapier", "sai", "scythe", "spear", "twinblade", "warglaive"};
	/** Materials, with their entry weights in WEIGHTS. */
	static final String[] METALS = {"iron", "gold", "diamond", "netherite", "runic"};
	/**
	 * Parallel to METALS. With all kinds present, iron makes up 6 of each kind's 16 weight.
	 */
	static final int[] WEIGHTS = {6, 5, 3, 1, 1};

	@Override
	public void onInitialize() {
		// Both mods must be loaded, otherwise no tables are changed.
		if (!FabricLoader.getInstance().isModLoaded("minecells")) return;
		if (!FabricLoader.getInstance().isModLoaded("simplyswords")) return;
		LootTableEvents.MODIFY.register((resources, loot, id, table, source) -> {
			if (!minecellsRoot(id)) return;
			var pool = class_55.method_347()
				.method_352(class_44.method_32448(1.0F))
				.method_356(class_219.method_932(SWORD_CHANCE));
			int n = 0;
			for (int m = 0; m < METALS.length; m++) {
				for (String kind : KINDS) {
					var item = new class_2960("simplyswords", METALS[m] + "_" + kind);
					// Skips metal and kind pairs that are not registered items.
					if (!class_7923.field_41178.method_10250(item)) continue;
					var it = class_7923.field_41178.method_10223(item);
					pool.method_351(class_77.method_411(it).method_437(WEIGHTS[m]));
					n++;
				}
			}
			// A pool with no entries is not added.
			if (n > 0) table.method_336(pool);
		});
	}
	/** True for any Minecells chest loot table. */
	public static boolean minecellsChest(class_2960 id) {
		// A null id gives false.
		return id != null && "minecells".equals(id.method_12836()) && id.method_12832().startsWith("chests/");
	}
	/** Minecells chest tables outside chests/common/ and chests/special/,
	 * other than the Promenade rune chest. */
	public static boolean minecellsRoot(class_2960 id) {
		if (!minecellsChest(id)) return false;
		String p = id.method_12832();
		return !p.startsWith("chests/common/")
			&& !p.startsWith("chests/special/")
			&& !p.equals("chests/promenade_rune");
	}
}
