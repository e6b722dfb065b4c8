/*
 * Registers the /hunter command tree and routes each subcommand either to Java helpers such as
 * HunterForgeCraft, BlacksmithForgeCrafting and OriginAbilityStorage, or to hunter: datapack
 * functions run as the calling player. Every branch except help first passes the hunter gate,
 * which messages the player and returns 0 when they are not eligible. Menu paging and ability
 * equipping work through the ht.ui, ht.page and ht.ability scoreboard values. Those values are
 * read before a function call and written before it, so the function sees them.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.prince.grimwake.blacksmith.BlacksmithForgeCrafting;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * /hunter: short, suggesting command paths for the Field Menu, the Field
 * Journal, the ability storage and ability equipping, backed by the hunter:
 * functions. Plus /hunter help, which lists every command and control.
 */
public final class HunterCommands implements ModInitializer {
	/**
	 * Order matters: an ability's position plus one is the number stored in ht.ability by equip.
	 * The same array feeds the equip suggestions and the lookup, so the two always agree.
	 */
	private static final String[] ABILITIES = {"rush", "rapid_fire", "arrow_rain", "ricochet", "subdue"};

	/**
	 * Each row is {first, text}. "#" marks a section heading, a "key:" prefix marks a control row,
	 * and anything else is a clickable command row. See help for how each kind is rendered.
	 */
	private static final String[][] HELP = {
		{"#", "MENUS"},
		{"/hunter menu", "the Combat page"},
		{"/hunter journal", "the Field Journal"},
		{"/hunter storage", "Field Supplies, your ability storage"},
		{"#", "COMBAT"},
		{"/hunter equip <ability>", "put rush, rapid_fire, arrow_rain, ricochet or subdue on Primary"},
		{"/hunter next", "the next ability on Primary"},
		{"#", "FORGE"},
		{"/hunter forge <item>", "that item's blueprint with a Forge button (no item: the Workbench)"},
		{"/hunter bench", "the Forge bench: crafting grid + anvil"},
		{"/hunter workbench", "the Forge workbench"},
		{"/hunter table", "the classic crafting window"},
		{"/hunter smithing", "the smithing table, anywhere"},
		{"#", "SIN WEAPONS"},
		{"/hunter glint", "your sin weapon coat look: style s1..s6, next, default or off"},
		{"/hunter soul", "summon or close the beast in the sealed weapon you hold"},
		{"#", "FIELD"},
		{"/hunter arrows stock", "Dragon Piercing Arrows in reserve (withdraw takes them out)"},
		{"/hunter subdue capture", "subdue the creature you aim at"},
		{"/hunter copper", "copper stewards: craft, home, link, send-all, station"},
		{"/hunter chest <category>", "label the chest in your hand for the forge"},
		{"#", "CONTROLS"},
		{"key:Primary Ability", "fire the equipped ability where you aim"},
		{"key:Sneak + Primary Ability", "next combat ability"},
		{"key:Secondary Ability", "open the menu (again: next page)"},
		{"key:Sneak + Secondary Ability", "the Field Journal"},
		{"key:Sinbound key", "holding a sealed weapon: summon, then close / roam (set it in Controls)"},
		{"key:Sneak + Sinbound key", "dismiss the summoned beast"},
		{"key:Controls", "Controls > Grimwake holds Primary Ability, Secondary Ability and Ternary Ability; the Origins keys work the same way"},
	};

	@Override
	public void onInitialize() {
		// The root requires a non-null player, so sources without one never see /hunter. With no
		// subcommand it prints help. "workbench" and a bare "forge" both pass null to
		// HunterForgeCraft.command, and "bench", "craft" and "anvil" all reach
		// HunterForgeCraft.bench.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess,
				environment) -> dispatcher.register(class_2170.method_9247("hunter")
				.requires(s -> s.method_44023() != null)
				.executes(c -> help(c.getSource()))
				.then(class_2170.method_9247("menu")
						.executes(c -> menu(c.getSource(), 0)))
				.then(class_2170.method_9247("journal")
						.executes(c -> menu(c.getSource(), -8)))
				.then(class_2170.method_9247("workbench")
				.executes(c -> hunter(c.getSource()) ? HunterForgeCraft.command(
						c.getSource(), null) : 0))
				.then(class_2170.method_9247("forge")
				.executes(c -> hunter(c.getSource()) ? HunterForgeCraft.command(
						c.getSource(), null) : 0)
				.then(class_2170.method_9244("item", StringArgumentType.greedyString())
						.suggests((c, b) -> {
							// Suggestions can be requested for a source without a player; in that
							// case it offers nothing rather than calling names with null.
							var p = c.getSource().method_44023();
							return p == null ? b.buildFuture() : class_2172.method_9265(
									HunterForgeCraft.names(p), b);
						})
						.executes(c -> hunter(c.getSource()) ? HunterForgeCraft.command(
								c.getSource(), StringArgumentType.getString(c, "item")) : 0)))
				.then(class_2170.method_9247("bench")
				.executes(c -> hunter(c.getSource()) ? HunterForgeCraft.bench(
						c.getSource()) : 0))
				.then(class_2170.method_9247("help")
						.executes(c -> help(c.getSource())))
				.then(class_2170.method_9247("craft")
				.executes(c -> hunter(c.getSource()) ? HunterForgeCraft.bench(
						c.getSource()) : 0))
				.then(class_2170.method_9247("anvil")
				.executes(c -> hunter(c.getSource()) ? HunterForgeCraft.bench(
						c.getSource()) : 0))
				.then(class_2170.method_9247("table")
				.executes(c -> hunter(c.getSource()) ? BlacksmithForgeCrafting
						.openTable(c.getSource().method_44023()) : 0))
				.then(class_2170.method_9247("smithing")
				.executes(c -> hunter(c.getSource()) ? BlacksmithForgeCrafting
						.openSmithing(c.getSource().method_44023()) : 0))
				.then(class_2170.method_9247("storage")
						.executes(c -> storage(c.getSource())))
				.then(class_2170.method_9247("next")
						.executes(c -> function(c.getSource(), "hunter:key/cycle")))
				.then(class_2170.method_9247("equip")
						.then(class_2170.method_9244("ability", StringArgumentType.word())
								.suggests((c, b) -> class_2172.method_9253(ABILITIES, b))
								.executes(c -> equip(c.getSource(),
										StringArgumentType.getString(c, "ability")))))));
	}

	/**
	 * Shared gate for the shortcuts. It returns true only for a non-null, eligible player. An
	 * ineligible player gets a notice, and a missing player gets nothing.
	 */
	private static boolean hunter(class_2168 s) {
		var p = s.method_44023();
		if (p != null && HunterRain.eligible(p)) return true;
		if (p != null) p.method_7353(class_2561.method_43470(
				"These shortcuts belong to an active Hunter.")
				.method_27694(st -> st.method_36139(0xD6C49C)), false);
		return false;
	}

	/**
	 * Runs the command text through the server's dispatcher from a source derived from the
	 * player's own, passing method_9206(4) and method_9217. It returns whatever the dispatcher
	 * returns.
	 */
	private static int run(class_3222 p, String command) {
		return p.method_5682().method_3734().method_44252(
				p.method_5671().method_9206(4).method_9217(), command);
	}

	/**
	 * Returns 0 when no objective with this name exists, so a missing ht.ui reads the same as a
	 * closed menu.
	 */
	private static int score(class_3222 p, String name) {
		var o = p.method_7327().method_1165(name);
		return o == null ? 0 : p.method_7327().method_1180(p.method_5820(), o).method_1126();
	}

	/**
	 * Plain pass-through: gate first, then run "function " plus the given name.
	 */
	private static int function(class_2168 s, String name) {
		return hunter(s) ? run(s.method_44023(), "function " + name) : 0;
	}

	/**
	 * Page 0 only opens the menu. For any other page, such as the journal's -8, the menu is opened
	 * first unless ht.ui already reads 1. Then ht.page is set and the rerender draws that page, so
	 * the page value must be written before rerender runs.
	 */
	private static int menu(class_2168 s, int page) {
		if (!hunter(s)) return 0;
		var p = s.method_44023();
		if (page == 0) return run(p, "function hunter:menu/open");
		if (score(p, "ht.ui") != 1) run(p, "function hunter:menu/open");
		run(p, "scoreboard players set @s ht.page " + page);
		return run(p, "function hunter:menu/rerender");
	}

	/**
	 * The hunter menu is closed before the storage opens, and the storage's result becomes the
	 * command result.
	 */
	private static int storage(class_2168 s) {
		if (!hunter(s)) return 0;
		var p = s.method_44023();
		run(p, "function hunter:menu/close");
		return OriginAbilityStorage.open(p);
	}

	/**
	 * Matching ignores case. For example, "Arrow_Rain" lowercases to index 2, so ht.ability is set
	 * to 3 before hunter:key/equipped runs. An unknown name lists the valid ones and returns 0
	 * without touching the score.
	 */
	private static int equip(class_2168 s, String name) {
		if (!hunter(s)) return 0;
		var p = s.method_44023();
		int index = Arrays.asList(ABILITIES).indexOf(name.toLowerCase(Locale.ROOT));
		if (index < 0) {
			p.method_7353(class_2561.method_43470(
					"Abilities: rush, rapid_fire, arrow_rain, ricochet, subdue.")
					.method_27694(st -> st.method_36139(0xD6C49C)), false);
			return 0;
		}
		run(p, "scoreboard players set @s ht.ability " + (index + 1));
		return run(p, "function hunter:key/equipped");
	}

	/**
	 * Needs a player to message and returns 1 once every row has been sent.
	 */
	private static int help(class_2168 s) {
		var p = s.method_44023();
		if (p == null) return 0;
		p.method_7353(class_2561.method_43470(
				"HUNTER · commands and controls (click a command to type it)")
				.method_27694(st -> st.method_36139(0xF3D079).method_10982(true)), false);
		for (String[] line : HELP) {
			// Heading rows print only their text, bold.
			if (line[0].equals("#")) {
				p.method_7353(class_2561.method_43470(" " + line[1])
						.method_27694(st -> st.method_36139(0xC9A15A).method_10982(true)), false);
			} else if (line[0].startsWith("key:")) {
				// substring(4) drops the "key:" prefix, so "key:Controls" shows as "[Controls]".
				p.method_7353(class_2561.method_43470("  [" + line[0].substring(4) + "]")
						.method_27694(st -> st.method_36139(0xD8CDB4))
						.method_10852(class_2561.method_43470("  " + line[1])
						.method_27694(st -> st.method_36139(0x9C8F72))), false);
			} else {
				// The click text cuts everything from " <" on and adds a space. For example,
				// "/hunter equip <ability>" puts "/hunter equip " in the chat box, while "/hunter
				// next" becomes "/hunter next ".
				p.method_7353(class_2561.method_43470("  " + line[0])
						.method_27694(st -> st.method_36139(0xEDE3CC).method_10958(new class_2558(
								class_2558.class_2559.field_11745, line[0].replaceAll(" <.*", "") + " ")))
						.method_10852(class_2561.method_43470("  " + line[1])
						.method_27694(st -> st.method_36139(0x9C8F72))), false);
			}
		}
		return 1;
	}
}
