/*
 * Registers a command at permission level 2 with open, render and choose subcommands that run a
 * scoreboard-driven menu showing up to five captured creatures, each with a release button. render
 * draws the page through HunterBestiaryJournal calls and stores, per player, the tokens of the
 * captives it showed. choose reads the clicked button value from the #choice score, maps it back
 * to an index in that stored list and calls HunterSubdue.release. The stored lists are dropped on
 * disconnect and cleared when the server stops, so until render runs again choose returns 0 for
 * that player.
 */
package dev.prince.grimwake;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1299;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class HunterSubduedMenu implements ModInitializer {
	/**
	 * Value kept in ht.page while this menu is shown; choose acts only when ht.page equals it, and
	 * render writes the same -9 literally.
	 */
	public static final int PAGE = -9;
	/**
	 * Release buttons report RELEASE_BASE plus the slot, so slot 3 reports 28003 and choose
	 * subtracts 28000 to get index 3 back.
	 */
	public static final int RELEASE_BASE = 28000;
	public static final int OPEN_CHOICE = 244;
	/**
	 * Static state shared by render and choose: the captive tokens each player's last render
	 * showed, in screen order.
	 */
	private static final Map<UUID, List<UUID>> DISPLAYED = new HashMap<>();

	@Override
	public void onInitialize() {
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(class_2170.method_9247("grimwake_hunter_subdued")
			.requires(source -> source.method_9259(2))
			.then(class_2170.method_9247("open").executes(context -> open(context.getSource())))
			.then(class_2170.method_9247("render").executes(context -> render(context.getSource())))
			.then(class_2170.method_9247("choose").executes(context -> choose(context.getSource())))));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> DISPLAYED.remove(handler.field_14140.method_5667()));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> DISPLAYED.clear());
	}

	private static boolean eligible(class_2168 source) {
		class_3222 player = source.method_44023();
		return player != null && HunterRain.eligible(player);
	}

	/**
	 * A missing objective reads as 0, so checks such as ht.ui == 1 fail instead of throwing.
	 */
	private static int score(class_3222 player, String name) {
		class_266 objective = player.method_7327().method_1165(name);
		return objective == null ? 0 : player.method_7327().method_1180(player.method_5820(), objective).method_1126();
	}

	/**
	 * Needs ht.page to exist and sets it to PAGE. If ht.ui is then 1, it runs the rerender
	 * function; otherwise it renders directly.
	 */
	public static int open(class_2168 source) {
		if (!eligible(source)) {
			return 0;
		}
		class_3222 player = source.method_44023();
		class_266 objective = player.method_7327().method_1165("ht.page");
		if (objective == null) {
			return 0;
		}
		player.method_7327().method_1180(player.method_5820(), objective).method_1128(PAGE);
		return score(player, "ht.ui") == 1 ? HunterBestiaryJournal.run(source, "function hunter:menu/rerender") : render(source);
	}

	public static int render(class_2168 source) {
		if (!eligible(source)) {
			return 0;
		}
		class_3222 player = source.method_44023();
		List<HunterSubdue.Captive> entries = HunterSubdue.list(player);
		// Stores the first five tokens before drawing, so screen slot n matches index n in choose.
		DISPLAYED.put(player.method_5667(), entries.stream().limit(5).map(HunterSubdue.Captive::token).toList());
		return HunterBestiaryJournal.sequence(source, () -> {
			HunterBestiaryJournal.run(source, "function hunter:menu/begin");
			HunterBestiaryJournal.run(source, "scoreboard players set @s ht.page -9");
			HunterBestiaryJournal.run(source, "function hunter:hud/decorate");
			HunterBestiaryJournal.text(source, 358, 126, class_2561.method_43470("SUBDUED"), 0.34f, 190);
			for (int slot = 0; slot < 5; slot++) {
				// slot % 3 picks the column and slot / 3 the row: slot 4 sits at px 350.5 + 423 =
				// 773.5 and py 212 + 347 = 559.
				double px = 350.5+(slot%3)*423;
				double py = 212+(slot/3)*347;
				if (slot >= entries.size()) {
					HunterBestiaryJournal.text(source, px, py, class_2561.method_43470("Empty capture slot"), .22f, 220);
					HunterBestiaryJournal.text(source, px, py+165, class_2561.method_43470("Weaken a wild creature\nthen use Subdue"), .17f, 200);
					continue;
				}
				HunterSubdue.Captive captive = entries.get(slot);
				HunterBestiaryJournal.text(source, px, py, class_2561.method_43470(captive.name()), .23f, 210);
				Optional<class_1299<?>> type = class_7923.field_41177.method_17966(captive.type());
				if (type.isPresent()) {
					class_1826 egg = class_1826.method_8019(type.get());
					// Uses class_1802.field_8448 as the icon when method_8019 returns null for the
					// type.
					var icon = egg == null ? class_1802.field_8448 : egg;
					String item = "{id:\"grimwake_reborn:hunter_menu_panel\",Count:1b,tag:{poster:17,entity_type:\""+captive.type()+"\",fallback:\""+class_7923.field_41178.method_10221(icon)+"\"}}";
					// Project the slot's screen position into eye-anchored local coordinates
					double z = 2.24;
					// Slot 0 with px 350.5 gives x = (0.5 − 0.22819) × 4.2 × 2.24 / 2.4941 × 1.12
					// ≈ 1.148. With py + 126 = 338, y ≈ 0.529, so the preview sits 126 below the
					// name's row.
					double x = ((0.5-px/1536.0)*4.2)*z/2.4941*1.12;
					double y = (((0.5-(py+126)/1024.0)*2.8)+0.05)*z/2.4941*1.12;
					// Locale.ROOT keeps the dot as decimal separator in the command string
					// whatever the server locale.
					HunterBestiaryJournal.run(source, String.format(Locale.ROOT,
						"execute anchored eyes positioned ^%.5f ^%.5f ^%.5f run summon minecraft:item_display ~ ~ ~ {Tags:[\"ht.menu\",\"ht.new\",\"ht.preview\"],item:%s,item_display:\"gui\",billboard:\"center\",brightness:{sky:15,block:15},transformation:{translation:[0f,0f,0f],left_rotation:[0f,0f,0f,1f],right_rotation:[0f,0f,0f,1f],scale:[.90f,.90f,.35f]}}", x, y, z, item));
					HunterBestiaryJournal.run(source, "function hunter:menu/stamp");
				} else {
					// An unregistered type loses only its preview. The captive stays listed and
					// keeps its release button.
					HunterBestiaryJournal.text(source, px, py+126, class_2561.method_43470("Unavailable mod type\nStored safely"), .16f, 200);
				}
				HunterBestiaryJournal.text(source, px, py+218, class_2561.method_43470("Max HP "+HunterBestiaryDetails.number(captive.maxHealth())+" · Escape "+HunterSubdue.escapeChance(captive.maxHealth())+"%"+(captive.legacy() ? "\nLegacy capture" : "")), .14f, 225);
				HunterBestiaryJournal.text(source, px, py+274, class_2561.method_43470("Release creature"), .20f, 220);
				HunterBestiaryJournal.button(source, px, py+274, 350, 46, RELEASE_BASE+slot);
			}
			HunterBestiaryJournal.text(source, 1196.5, 559, class_2561.method_43470("CAPTURE & ESCAPE"), .22f, 230);
			HunterBestiaryJournal.text(source, 1196.5, 641, class_2561.method_43470(entries.size()+" / 5 creatures stored\nCapture at 50 HP or less\n300+ max HP: capture at 100 HP"), .16f, 230);
			HunterBestiaryJournal.text(source, 1196.5, 744, class_2561.method_43470("Every 20 online minutes:\none creature gets an escape roll.\nEscape: 20% +5% per 50 max HP."), .15f, 230);
			HunterBestiaryJournal.text(source, 1196.5, 815, class_2561.method_43470("Release restores full health.\nEscape enrages until death."), .14f, 230);
			HunterBestiaryJournal.text(source, 773.5, 902.5, class_2561.method_43470("Back to Field Journal"), .24f, 250);
			HunterBestiaryJournal.button(source, 773.5, 902.5, 500, 57, 230);
		});
	}

	/**
	 * Acts only when ht.ui is 1, ht.page is PAGE and ht.tmp exists. #choice minus RELEASE_BASE
	 * must index the stored list, so the back button's 230 gives −27770 and returns 0. The
	 * rerender runs after any release attempt, whatever release returned.
	 */
	public static int choose(class_2168 source) {
		if (!eligible(source)) {
			return 0;
		}
		class_3222 player = source.method_44023();
		if (score(player, "ht.ui") != 1 || score(player, "ht.page") != PAGE) {
			return 0;
		}
		class_266 objective = player.method_7327().method_1165("ht.tmp");
		if (objective == null) {
			return 0;
		}
		int slot = player.method_7327().method_1180("#choice", objective).method_1126()-RELEASE_BASE;
		List<UUID> tokens = DISPLAYED.getOrDefault(player.method_5667(), List.of());
		if (slot < 0 || slot >= tokens.size()) {
			return 0;
		}
		int result = HunterSubdue.release(player, tokens.get(slot));
		HunterBestiaryJournal.run(source, "function hunter:menu/rerender");
		return result;
	}
}
