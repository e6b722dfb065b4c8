/*
 * Tracks each player's hostile-kill progress for a Fortune system. Kills feed a per-player Bank
 * that grants spin credits and level-up points; a spin rolls a Prize into the bank's saved list,
 * and a later claim delivers that prize's items and effects. Banks live in a world-saved Store
 * keyed by player UUID, and each count is clamped to its cap when read back from NBT. initialize
 * hooks the server tick, join, disconnect and death events: the tick claims due payouts from the
 * in-memory PAYOUT map and re-applies the five stat attribute modifiers every 20 ticks. Menu code
 * reads choices and sends button codes through act, which first checks that the player can act.
 */
package dev.prince.grimwake;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1267;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Hollow Harvest's hostile-kill Fortune reels, offering stash and small permanent growth tree. */
public final class HollowHarvestFortune {
	/**
	 * Upper bound on banked spin credits; credit stops turning kill progress into credits at this
	 * count, and starter and gift bonuses are capped with Math.min.
	 */
	public static final int CREDIT_CAP = 99;
	/**
	 * Maximum number of saved prizes: spin refuses at this size, and only this many are written to
	 * or read back from NBT.
	 */
	public static final int PRIZE_CAP = 64;
	/**
	 * Highest legend level; credit stops levelling here, and because each level gives one point,
	 * ranks plus points never exceed the level after a read.
	 */
	public static final int LEVEL_CAP = 50;
	/**
	 * Per-stat rank ceiling, checked by Bank.spend and applied when reading saved ranks.
	 */
	public static final int RANK_CAP = 10;
	/**
	 * Delay in server ticks between a spin and its payout; at 20 ticks per second this is the 4
	 * second reveal named in the menu text.
	 */
	public static final int SPIN_TICKS = 80;
	/**
	 * Weights that prepareGift sums to size the random roll which resultForRoll then maps to a
	 * prize result.
	 */
	private static final int[] WEIGHTS = FortuneWeaponRewards.legacyWeights();

	/** Rolls a prize for the player's pull count using the player's random source. */
	static int hollowRoll(class_3222 player) {
		// The tier comes from the lifetime pull count, the same scaling spin uses; bank creates
		// the player's entry if it does not exist yet.
		return HollowHarvestSlotBalance.roll(HollowHarvestSlotBalance.tier(bank(player).pulls), player.method_6051()::method_43048);
	}
	/**
	 * Icon per prize result, indexed by the same result number as TITLES; giftIcon falls back here
	 * when the prize is neither a resolved weapon nor a creature prize.
	 */
	private static final class_1792[] ICONS = {
		class_1802.field_8791, class_1802.field_8713, class_1802.field_8229, class_1802.field_8620,
		class_1802.field_8695, class_1802.field_8687, class_1802.field_8463, class_1802.field_8287,
		class_1802.field_8477, class_1802.field_8058, class_1802.field_8288, class_1802.field_8153,
		class_1802.field_8073, class_1802.field_22020, class_1802.field_8477, class_1802.field_8137,
		class_1802.field_22022, class_1802.field_8719, class_1802.field_8840, class_1802.field_8183,
		class_1802.field_8693, class_1802.field_8137, class_1802.field_8477, class_1802.field_22020,
		class_1802.field_22028, class_1802.field_8802, class_1802.field_8106, class_1802.field_20399,
		class_1802.field_8470, class_1802.field_8712, class_1802.field_8251, class_1802.field_17517
	};
	/**
	 * Display names indexed by prize result; their length also bounds which saved result numbers
	 * Prize.read accepts.
	 */
	private static final String[] TITLES = {
		"Three Dark Omens", "Ore Vein", "Harvest Supper", "Iron Offering", "Gilded Offering",
		"Emerald Offering", "Candied Apples", "Bottled Memories", "Diamond Harvest",
		"Champion's Vestments", "Fated Relic", "Raven Offering", "Lady of Luck",
		"Deep Offering", "Diamond Jackpot", "A Little Wish", "Modded Weapon Cache",
		"Tamed Companion", "Mythic Hatchling", "Day of Strength", "Pumpkin Patch",
		"Starfall Jackpot", "Diamond Hoard", "Netherite Hoard", "Armoury Set",
		"Weapon Rack", "Treasure Field", "Day on the Moon", "Mob Magnet", "Fate's Debt",
		"Lost Road", "Pocket Sized"
	};

	/**
	 * Returns a placeholder title for any index outside TITLES instead of throwing.
	 */
	public static String title(int result) {
		return result >= 0 && result < TITLES.length ? TITLES[result] : "Unwritten Fortune";
	}
	/**
	 * STATS, STAT_ICONS, ATTRIBUTES, AMOUNTS, GAINS and MODIFIERS are parallel arrays indexed by
	 * stat 0 to 4, matching Bank.ranks and the stat buttons 242 to 246.
	 */
	private static final String[] STATS = {"Might", "Vigor", "Guard", "Stride", "Tempo"};
	private static final class_1792[] STAT_ICONS = {
			class_1802.field_8371, class_1802.field_8279, class_1802.field_8255,
			class_1802.field_8370, class_1802.field_8557};
	private static final class_1320[] ATTRIBUTES = {class_5134.field_23721, class_5134.field_23716, class_5134.field_23724, class_5134.field_23719, class_5134.field_23723};
	/**
	 * Bonus per rank; refresh multiplies it by the rank, so rank 4 of the second stat gives 2.0 *
	 * 4 = 8.0.
	 */
	private static final double[] AMOUNTS = {0.5D, 2.0D, 0.5D, 0.002D, 0.1D};
	private static final String[] GAINS = {
			"+0.5 attack damage", "+1 maximum heart", "+0.5 armor",
			"+0.002 movement speed", "+0.1 attack speed"};
	/**
	 * Fixed modifier ids let refresh and clearAttributes find and remove exactly the modifier this
	 * class added to each attribute.
	 */
	private static final UUID[] MODIFIERS = {
		UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0060"),
		UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0061"),
		UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0062"),
		UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0063"),
		UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0064")
	};
	/**
	 * Items allowed as wish bindings; checked when binding, when reading saved wishes and when
	 * drawing a wish prize.
	 */
	private static final Set<class_1792> WISH_SAFE = Set.of(
			class_1802.field_8713,
			class_1802.field_8620, class_1802.field_8695, class_1802.field_8687,
			class_1802.field_8477, class_1802.field_22020, class_1802.field_22021,
			class_1802.field_27063, class_1802.field_8155, class_1802.field_27022,
			class_1802.field_8725, class_1802.field_8759, class_1802.field_8894,
			class_1802.field_8183, class_1802.field_8634, class_1802.field_8070,
			class_1802.field_8614, class_1802.field_8073, class_1802.field_8864,
			class_1802.field_8463, class_1802.field_8071, class_1802.field_8287,
			class_1802.field_17518, class_1802.field_17519, class_1802.field_22016,
			class_1802.field_27024, class_1802.field_8606, class_1802.field_8276,
			class_1802.field_8745, class_1802.field_8153, class_1802.field_8371,
			class_1802.field_8802, class_1802.field_22022, class_1802.field_8403,
			class_1802.field_8377, class_1802.field_22024, class_1802.field_8255,
			class_1802.field_8102, class_1802.field_8399, class_1802.field_8547,
			class_1802.field_8288, class_1802.field_8805, class_1802.field_8058,
			class_1802.field_8348, class_1802.field_8285, class_1802.field_22027,
			class_1802.field_22028, class_1802.field_22029, class_1802.field_22030
	);
	/**
	 * Guards initialize so the event handlers are registered only once.
	 */
	private static boolean initialized;
	public static final int STARTER_SPINS = 1;
	public static final int STARTER_REROLLS = 3;
	/**
	 * Due payout tick per player UUID; held only in memory, so entries vanish on restart or
	 * disconnect while the prize itself remains in the saved bank.
	 */
	private static final java.util.Map<UUID, Long> PAYOUT = new java.util.HashMap<>();

	/**
	 * One menu button: action is the code passed to act, and title and detail are display text.
	 */
	public record Choice(int action, class_1792 icon, String title, String detail) {}

	/**
	 * A rolled reward; result indexes TITLES and ICONS, items holds at most four stacks once read
	 * back, and creature is filled only for creature prizes.
	 */
	public static final class Prize {
		public int result;
		/** Saved weapon identity for Modded Weapon Cache prizes. */
		public String weaponId = "";
		/**
		 * Creature id for creature prizes; Prize.read rejects a creature prize saved with this
		 * left empty.
		 */
		public String creature = "";
		public final List<class_1799> items = new ArrayList<>();
		/**
		 * Serializes the result, the weapon id only for result 16, the creature only when set, and
		 * each item stack as its own compound.
		 */
		public class_2487 nbt() {
			class_2487 tag = new class_2487();
			tag.method_10569("result", result);
			if (result == 16) FortuneWeaponRewards.writeWeaponId(tag, weaponId);
			if (!creature.isEmpty()) tag.method_10582("creature", creature);
			class_2499 list = new class_2499();
			for (class_1799 stack : items) list.add(stack.method_7953(new class_2487()));
			tag.method_10566("items", list);
			return tag;
		}
		/**
		 * Rebuilds a prize, returning null for an out-of-range result, for a creature prize
		 * without a creature, or for a weapon prize without a readable id; Bank.read then drops
		 * that entry.
		 */
		public static Prize read(class_2487 tag) {
			int result = tag.method_10550("result");
			if (result < 0 || result >= TITLES.length) return null;
			Prize prize = new Prize();
			prize.result = result;
			prize.creature = tag.method_10558("creature");
			if (HollowHarvestSlots.creaturePrize(result) && prize.creature.isEmpty()) return null;
			// Weapon prizes ignore any saved item list and rebuild their stack from the saved id,
			// so items stays empty if the weapon cannot be resolved at load time.
			if (result == 16) {
				prize.weaponId = FortuneWeaponRewards.readWeaponId(tag);
				if (prize.weaponId == null) return null;
				resolveWeapon(prize);
				return prize;
			}
			// Keeps at most four stacks and drops empty ones or ones whose count exceeds the stack
			// maximum, so a damaged save cannot produce oversized stacks.
			class_2499 list = tag.method_10554("items", 10);
			for (int i = 0; i < Math.min(4, list.size()); i++) {
				class_1799 stack = class_1799.method_7915(list.method_10602(i));
				if (!stack.method_7960() && stack.method_7947() > 0 && stack.method_7947() <= stack.method_7914()) prize.items.add(stack);
			}
			return prize;
		}
	}

	/**
	 * Per-player progress: kills counts toward the next level, spinKills toward the next spin
	 * credit, and pulls is the lifetime spin count that sets the prize tier.
	 */
	public static final class Bank {
		public int credits, kills, level, points, pulls, spinKills;
		public final int[] ranks = new int[5];
		/** Bound wish items; empty until the player binds one. */
		public final class_1799[] wishes = {class_1799.field_8037, class_1799.field_8037, class_1799.field_8037};
		public final List<Prize> prizes = new ArrayList<>();
		/**
		 * Server times in ticks, compared with now(); each matching action is refused until the
		 * current time reaches its value.
		 */
		public long spinAfter, claimAfter, spendAfter;
		/**
		 * Discovery flags set by discover once the player has carried a matching item; they unlock
		 * netherite wishes and gate some prize contents.
		 */
		public boolean foundNetherite, starter, foundDiamond;
		/** Server time to restore this player's base scale after shrinking. */
		public long shrinkUntil;
		/**
		 * Kills needed for the next level: 25 at level 0, 30 at level 1, 45 at level 4.
		 */
		public int needed() { return 25 + level * 5; }

		/**
		 * Counts one kill toward level and spin progress and returns whether it raised the level.
		 */
		public boolean credit(boolean boss) {
			boolean leveled = false;
			// Levels stop at LEVEL_CAP, after which kills no longer grows; because kills rises by
			// one and stays below needed(), it reaches needed() exactly and resets to 0 before the
			// level rises.
			if (level < LEVEL_CAP && ++kills >= needed()) {
				kills -= needed();
				level++;
				points++;
				leveled = true;
			}
			HollowHarvestSlotBalance.Config balance = HollowHarvestSlotBalance.config();
			// A boss kill adds the configured boss credit instead of 1.
			spinKills += boss ? balance.bossKillCredit() : 1;
			// Turns progress into credits; with a requirement of 10, a progress of 23 gives 2
			// credits and leaves 3, unless CREDIT_CAP is reached first.
			while (spinKills >= balance.slotKillRequirement() && credits < CREDIT_CAP) {
				spinKills -= balance.slotKillRequirement();
				credits++;
			}
			// While credits are full, progress is held just below one requirement so it cannot
			// pile up past a single spin.
			if (credits >= CREDIT_CAP) spinKills = Math.min(spinKills, balance.slotKillRequirement() - 1);
			return leveled;
		}

		/**
		 * Rejects an out-of-range index, having no points, or a maxed rank, changing nothing in
		 * those cases.
		 */
		public boolean spend(int stat) {
			if (stat < 0 || stat >= ranks.length || points <= 0 || ranks[stat] >= RANK_CAP) return false;
			points--;
			ranks[stat]++;
			return true;
		}

		/**
		 * Writes each field under its own key; prizes beyond PRIZE_CAP are not written.
		 */
		public class_2487 nbt() {
			class_2487 tag = new class_2487();
			tag.method_10569("credits", credits);
			tag.method_10569("kills", kills);
			tag.method_10569("level", level);
			tag.method_10569("points", points);
			tag.method_10539("ranks", ranks);
			tag.method_10544("spinAfter", spinAfter);
			tag.method_10544("claimAfter", claimAfter);
			tag.method_10544("spendAfter", spendAfter);
			tag.method_10556("foundNetherite", foundNetherite);
			tag.method_10556("starter", starter);
			tag.method_10556("foundDiamond", foundDiamond);
			tag.method_10544("shrinkUntil", shrinkUntil);
			tag.method_10569("pulls", pulls);
			tag.method_10569("spinKills", spinKills);
			class_2499 wishList = new class_2499();
			for (class_1799 wish : wishes) wishList.add(wish.method_7953(new class_2487()));
			tag.method_10566("wishes", wishList);
			class_2499 list = new class_2499();
			for (Prize prize : prizes.stream().limit(PRIZE_CAP).toList()) list.add(prize.nbt());
			tag.method_10566("prizes", list);
			return tag;
		}

		/**
		 * Rebuilds a bank from NBT, clamping each value so that a damaged or hand-edited save
		 * stays within the caps.
		 */
		public static Bank read(class_2487 tag) {
			Bank bank = new Bank();
			bank.credits = clamp(tag.method_10550("credits"), CREDIT_CAP);
			bank.level = clamp(tag.method_10550("level"), LEVEL_CAP);
			// Level is read before kills because kills is bounded by needed(), which depends on
			// the level; at level 2 the bound is 35 - 1 = 34.
			bank.kills = clamp(tag.method_10550("kills"), bank.needed() - 1);
			int[] saved = tag.method_10561("ranks");
			int spent = 0;
			// Ranks are capped so their running total never exceeds the level: at level 3 with
			// saved ranks 2 and 2, the first stays 2 and the second becomes 1.
			for (int i = 0; i < Math.min(bank.ranks.length, saved.length); i++) {
				bank.ranks[i] = Math.min(clamp(saved[i], RANK_CAP), bank.level - spent);
				spent += bank.ranks[i];
			}
			// Points are limited to what the level leaves after the ranks, keeping ranks plus
			// points at most the level.
			bank.points = Math.min(clamp(tag.method_10550("points"), LEVEL_CAP), bank.level - spent);
			// Saved times are floored at 0; a time already in the past simply means no cooldown.
			bank.spinAfter = Math.max(0L, tag.method_10537("spinAfter"));
			bank.claimAfter = Math.max(0L, tag.method_10537("claimAfter"));
			bank.spendAfter = Math.max(0L, tag.method_10537("spendAfter"));
			bank.foundNetherite = tag.method_10577("foundNetherite");
			bank.starter = tag.method_10577("starter");
			bank.foundDiamond = tag.method_10577("foundDiamond");
			bank.shrinkUntil = Math.max(0L, tag.method_10537("shrinkUntil"));
			bank.pulls = clamp(tag.method_10550("pulls"), 1_000_000);
			bank.spinKills = clamp(tag.method_10550("spinKills"), 999);
			class_2499 wishes = tag.method_10554("wishes", 10);
			for (int i = 0; i < Math.min(3, wishes.size()); i++) {
				class_1799 wish = class_1799.method_7915(wishes.method_10602(i));
				// A saved wish is kept only if its item is still in WISH_SAFE and, for netherite
				// items, foundNetherite (read above) is set; it is rebuilt as a fresh single
				// stack, so no saved count or tags carry over.
				if (wishSafe(wish.method_7909()) && (!netherite(wish.method_7909()) || bank.foundNetherite)) bank.wishes[i] = new class_1799(wish.method_7909());
			}
			class_2499 prizes = tag.method_10554("prizes", 10);
			// Unreadable prizes are skipped rather than failing the whole bank.
			for (int i = 0; i < Math.min(PRIZE_CAP, prizes.size()); i++) {
				Prize prize = Prize.read(prizes.method_10602(i));
				if (prize != null) bank.prizes.add(prize);
			}
			return bank;
		}
	}

	/**
	 * World-saved data holding one Bank per player UUID.
	 */
	public static final class Store extends class_18 {
		public final Map<UUID, Bank> players = new HashMap<>();
		/**
		 * Creates and stores an empty bank on first lookup, so callers never receive null.
		 */
		public Bank player(UUID id) { return players.computeIfAbsent(id, ignored -> new Bank()); }
		/**
		 * Loads or creates the store from the overworld's persistent state under a fixed name, so
		 * all dimensions share one set of banks.
		 */
		public static Store get(MinecraftServer server) {
			return server.method_30002()
					.method_17983().method_17924(Store::read, Store::new, "grimwake_hollow_fortune");
		}
		public static Store read(class_2487 root) {
			Store store = new Store();
			class_2487 players = root.method_10562("players");
			// Keys that are not valid UUIDs make UUID.fromString throw IllegalArgumentException
			// and are skipped.
			for (String id : players.method_10541()) {
				try { store.players.put(UUID.fromString(id), Bank.read(players.method_10562(id))); }
				catch (IllegalArgumentException ignored) { }
			}
			return store;
		}
		@Override
		public class_2487 method_75(class_2487 root) {
			class_2487 players = new class_2487();
			this.players.forEach((id, bank) -> players.method_10566(id.toString(), bank.nbt()));
			root.method_10566("players", players);
			root.method_10569("version", 1);
			return root;
		}
	}

	/**
	 * Clamps into 0 to max inclusive; clamp(120, 99) is 99 and clamp(-5, 99) is 0.
	 */
	private static int clamp(int value, int max) { return Math.max(0, Math.min(max, value)); }
	/**
	 * Fortune is on when HollowHarvestOrigin reports the player active and the player is not in
	 * Creative mode.
	 */
	private static boolean on(class_3222 player) {
		return HollowHarvestOrigin.active(player)
				&& !player.method_7337();
	}
	/**
	 * Taking an action also requires that HollowHarvestOrigin does not report the player as
	 * borrowing.
	 */
	private static boolean actable(class_3222 player) {
		return on(player) && !HollowHarvestOrigin.borrowing(player);
	}
	/**
	 * Looks up the bank for this player's UUID, creating it if absent.
	 */
	static Bank bank(class_3222 player) {
		return Store.get(player.method_5682()).player(player.method_5667());
	}
	/**
	 * Marks the whole store for saving; called after each bank change.
	 */
	static void dirty(class_3222 player) {
		Store.get(player.method_5682()).method_80();
	}
	/**
	 * Current time from the overworld, the same clock used for every Bank cooldown and for PAYOUT.
	 */
	private static long now(class_3222 player) {
		return player.method_5682().method_30002().method_8510();
	}

	/**
	 * Repeat calls return at once; on the first call it loads the slot balance and the other
	 * subsystems, then registers the event handlers.
	 */
	public static void initialize() {
		if (initialized) return;
		initialized = true;
		HollowHarvestSlotBalance.load();
		HollowHarvestSlots.initialize();
		HollowHarvestTreasure.initialize();
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Payouts run only when something is pending, while the modifier refresh runs for all
			// online players once every 20 ticks.
			if (!PAYOUT.isEmpty()) payouts(server);
			if (server.method_3780() % 20 == 0) for (class_3222 player : server.method_3760().method_14571()) refresh(player);
		});
		// Joining re-applies the modifiers and can grant the starter bonus right away.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> refresh(handler.field_14140));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Pending payouts are dropped on disconnect; the prize itself stays saved in the bank.
			// Modifiers stay while Fortune is on, so the saved health keeps its Vigor hearts.
			if (!on(handler.field_14140)) clearAttributes(handler.field_14140);
			PAYOUT.remove(handler.field_14140.method_5667());
		});
		// A dying player loses the stat modifiers; refresh adds them back on a later pass while
		// Fortune is on.
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof class_3222 player) {
				clearAttributes(player);
				return;
			}
			// Credit goes to the attacker when it is a player, otherwise to the owner of a host
			// creature, as checked below.
			class_3222 owner = source.method_5529() instanceof class_3222 p ? p : null;
			// Kills by a host creature count toward the online player who owns it.
			if (owner == null && source.method_5529() instanceof class_1309 host) {
				java.util.UUID ownerId = HollowHarvestOrigin.hostOwner(host);
				if (ownerId != null && host.method_5682() != null) {
					class_3222 candidate = host.method_5682().method_3760()
							.method_14602(ownerId);
					// Only a host still listed in the owner's store credits the kill.
					if (candidate != null && HollowHarvestStore.get(host.method_5682())
							.player(ownerId).hosts.stream().anyMatch(h ->
							h.entity.equals(host.method_5667()))) owner = candidate;
				}
			}
			if (owner != null) creditKill(owner, entity);
		});
	}

	/**
	 * Credits a kill only if HollowHarvestCrusade accepts it, saves the bank, and sends a chat
	 * line on level-up plus either a spin-earned line or a progress hint.
	 */
	public static void creditKill(class_3222 player, class_1309 victim) {
		if (!HollowHarvestCrusade.eligibleKill(player, victim)) return;
		Bank bank = bank(player);
		int earnedBefore = bank.credits;
		int progressBefore = bank.spinKills;
		// Victims whose maximum health is above 100 count as boss kills for spin progress.
		boolean leveled = bank.credit(victim.method_6063() > 100.0F);
		dirty(player);
		if (leveled) player.method_7353(class_2561.method_43470(
				"Your legend grows. A Fortune point awaits in the Harvest grimoire."), false);
		if (bank.credits > earnedBefore) {
			player.method_7353(class_2561.method_43470(
					"A Gilded Fate spin is earned. Open the grimoire's Fortune page."), true);
		} else if (bank.credits < CREDIT_CAP && bank.spinKills / 10 > progressBefore / 10) {
			player.method_7353(class_2561.method_43470("Fate's reels warm: " + bank.spinKills
					+ " / " + HollowHarvestSlotBalance.slotKillRequirement()
					+ " kills to the next spin."), true);
		}
	}

	/**
	 * Brings the five stat modifiers in line with the bank, then clamps health, runs discovery and
	 * grants the starter once.
	 */
	public static void refresh(class_3222 player) {
		Bank bank = bank(player);
		boolean on = on(player);
		for (int index = 0; index < ATTRIBUTES.length; index++) {
			class_1324 attribute = player.method_5996(ATTRIBUTES[index]);
			if (attribute == null) continue;
			double value = AMOUNTS[index] * bank.ranks[index];
			class_1322 existing = attribute.method_6199(MODIFIERS[index]);
			// A modifier is removed when Fortune is off, when its rank is 0, or when its amount no
			// longer matches, as happens after spending a point.
			if (existing != null && (!on || value == 0.0D || existing.method_6186() != value)) {
				attribute.method_6200(MODIFIERS[index]);
			}
			// Adds the modifier only when it is missing, so an unchanged one is left in place each
			// pass; Might at rank 3 gets 0.5 * 3 = 1.5.
			if (on && value > 0.0D && attribute.method_6199(MODIFIERS[index]) == null) {
				attribute.method_26835(new class_1322(MODIFIERS[index],
						"Hollow Harvest Fortune: " + STATS[index], value,
						class_1322.class_1323.field_6328));
			}
		}
		// Removing Vigor lowers maximum health, which could leave current health above the new
		// maximum, so health is clamped down.
		if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
		// Discovery repeats on each refresh until both flags are set.
		if (on && (!bank.foundNetherite || !bank.foundDiamond)) discover(player);
		if (on && !bank.starter) starter(player, bank);
		// Runs whether or not Fortune is on, so a shrink can still be undone.
		HollowHarvestTreasure.unshrink(player, bank);
	}

	/**
	 * Marks the starter as given before anything else, so it is granted once per bank, then adds
	 * the spin and the reshuffles.
	 */
	private static void starter(class_3222 player, Bank bank) {
		bank.starter = true;
		bank.credits = Math.min(CREDIT_CAP, bank.credits + STARTER_SPINS);
		dirty(player);
		HollowHarvestRunStore runs = HollowHarvestRunStore.get(player.method_5682());
		HollowHarvestRunStore.Run run = runs.player(player.method_5667());
		run.freeRerolls = Math.min(99, run.freeRerolls + STARTER_REROLLS);
		// The first tarot hand reward is set only when the run has no rewards, earned cards or
		// hand yet.
		if (run.rewards == 0 && run.earned.isEmpty() && run.hand.isEmpty()) run.rewards = 1;
		runs.method_80();
		player.method_7353(class_2561.method_43470(
					"Hollow Harvest starter: " + STARTER_SPINS + " Gilded Fate spin, a first hand of tarot cards and "
					+ STARTER_REROLLS + " free reshuffles.")
				.method_27694(style -> style.method_36139(0xF59B42)), false);
	}

	/**
	 * Handles due entries from PAYOUT; each due entry is removed whether or not its claim
	 * succeeds.
	 */
	private static void payouts(net.minecraft.server.MinecraftServer server) {
		long now = server.method_30002().method_8510();
		PAYOUT.entrySet().removeIf(entry -> {
			if (now < entry.getValue()) return false;
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			// An offline, inactive or prize-less player loses only the pending payout; the prize
			// stays in the bank for a manual claim.
			if (player == null || !actable(player) || bank(player).prizes.isEmpty()) return true;
			int before = bank(player).prizes.size();
			String message = claim(player);
			player.method_7353(class_2561.method_43470(message).method_27694(style -> style.method_36139(0xF2C14E)), true);
			// The sound plays only when the claim actually removed a prize.
			if (bank(player).prizes.size() < before) {
				player.method_37908().method_8396(null, player.method_24515(),
						net.minecraft.class_3417.field_14709, net.minecraft.class_3419.field_15248, 0.7F, 1.3F);
			}
			// The slot display receives the outcome text whether or not the claim succeeded.
			HollowHarvestSlots.landed(player, message);
			HollowHarvestPumpkinControls.refreshFortune(player);
			return true;
		});
	}

	/**
	 * Removes all five modifiers unconditionally and clamps health to the reduced maximum.
	 */
	private static void clearAttributes(class_3222 player) {
		for (int index = 0; index < ATTRIBUTES.length; index++) {
			class_1324 attribute = player.method_5996(ATTRIBUTES[index]);
			if (attribute != null) attribute.method_6200(MODIFIERS[index]);
		}
		if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
	}

	/**
	 * Counts any item whose registry id path begins with "netherite" as netherite.
	 */
	private static boolean netherite(class_1792 item) {
		return class_7923.field_41178.method_10221(item).method_12832().startsWith("netherite");
	}

	/** True for the survival-safe common items a wish will bind. */
	public static boolean wishSafe(class_1792 item) {
		return WISH_SAFE.contains(item);
	}

	/**
	 * Scans the inventory's main list, sets each missing discovery flag when a matching stack is
	 * found, and saves only when a flag changed.
	 */
	private static void discover(class_3222 player) {
		Bank bank = bank(player);
		boolean changed = false;
		for (class_1799 stack : player.method_31548().field_7547) {
			if (stack.method_7960()) continue;
			if (!bank.foundNetherite && netherite(stack.method_7909())) {
				bank.foundNetherite = true;
				changed = true;
			}
			// Any one of these four items counts as finding diamond.
			if (!bank.foundDiamond && (stack.method_31574(class_1802.field_8477)
					|| stack.method_31574(class_1802.field_8787)
					|| stack.method_31574(class_1802.field_29022)
					|| stack.method_31574(class_1802.field_8603))) {
				bank.foundDiamond = true;
				changed = true;
			}
		}
		if (changed) dirty(player);
	}

	/**
	 * One-line summary of spins, saved prizes, legend level, points and kill progress.
	 */
	public static String status(class_3222 player) {
		Bank bank = bank(player);
		return bank.credits + " / " + CREDIT_CAP + " spins | " + bank.prizes.size() + " / " + PRIZE_CAP + " saved prizes | Legend "
				+ bank.level + " / " + LEVEL_CAP + " | " + bank.points
				+ " growth points | " + bank.kills + " / " + bank.needed() + " kills";
	}

	/**
	 * Rounds the ticks left up to whole seconds: 41 ticks left gives (41 + 19) / 20 = 3, and a
	 * spinAfter already past gives 0.
	 */
	public static int spinSeconds(class_3222 player) {
		return (int) Math.max(0L, (bank(player).spinAfter - now(player) + 19L) / 20L);
	}

	/**
	 * Icon of the oldest saved prize, which is the one claim delivers next.
	 */
	public static class_1792 nextPrize(class_3222 player) {
		Bank bank = bank(player);
		return bank.prizes.isEmpty() ? class_1802.field_8397 : giftIcon(bank.prizes.get(0));
	}

	/**
	 * Page 1 lists the five stats (codes 242 to 246), page 2 the three wishes (247 to 249), and
	 * any other page shows spin, claim and gift scrolls (240, 241, 250).
	 */
	public static List<Choice> choices(class_3222 player, int page) {
		Bank bank = bank(player);
		if (page == 1) {
			List<Choice> choices = new ArrayList<>();
			for (int index = 0; index < STATS.length; index++) {
				choices.add(new Choice(242 + index, STAT_ICONS[index],
						STATS[index] + " " + bank.ranks[index] + " / " + RANK_CAP,
						GAINS[index] + " per rank. Spend 1 earned point."));
			}
			return List.copyOf(choices);
		}
		if (page == 2) {
			List<Choice> choices = new ArrayList<>();
			for (int index = 0; index < 3; index++) {
				choices.add(new Choice(247 + index,
						bank.wishes[index].method_7960() ? class_1802.field_8407 : bank.wishes[index].method_7909(), "Wish " + (index + 1),
						bank.wishes[index].method_7960() ? "Hold a discovered safe item and bind it here."
								: bank.wishes[index].method_7964().getString() + ". Hold an item to replace; empty hand clears."));
			}
			return List.copyOf(choices);
		}
		return List.of(
				new Choice(240, class_1802.field_8397, "Gilded Fate",
						bank.credits + " earned spins; " + bank.spinKills + " / "
								+ HollowHarvestSlotBalance.slotKillRequirement()
								+ " kills to the next. 4s reveal; rare prizes and brief curses."),
				new Choice(241, nextPrize(player), "Claim Offering",
						bank.prizes.isEmpty() ? "No saved prize. Adventure to earn a spin."
								: TITLES[bank.prizes.get(0).result] + ". " + bank.prizes.size()
										+ " saved; inventory space required."),
				new Choice(250, HollowHarvestGift.item() == null ? class_1802.field_8407 : HollowHarvestGift.item(), "Fate Gift Scrolls",
						"Free: 50% chance / 15 minutes active play; 40% drop from mobs above 150 maximum HP."));
	}

	/**
	 * Sends a button code to its handler after the actable check; an unknown code returns a
	 * message instead of failing, and 251 goes to HollowHarvestSlots.disc.
	 */
	public static String act(class_3222 player, int action) {
		if (!actable(player)) {
			// The message depends on whether Creative mode is the only thing blocking the player.
			return player.method_7337() && HollowHarvestOrigin.active(player)
					? "Fortune is paused in Creative mode. Switch to Survival to spin."
					: "Awaken and return to your own body before invoking Fortune.";
		}
		if (action == 240) return spin(player);
		if (action == 241) return claim(player);
		if (action == 250) return HollowHarvestGift.status(player);
		if (action == 251) return HollowHarvestSlots.disc(player);
		if (action >= 242 && action <= 246) return spend(player, action - 242);
		if (action >= 247 && action <= 249) return wish(player, action - 247);
		return "That Fortune rite is unknown.";
	}

	/**
	 * Mapping a weighted roll to a result is left to FortuneWeaponRewards.
	 */
	public static int resultForRoll(int roll) {
		return FortuneWeaponRewards.legacyResultForRoll(roll);
	}

	/**
	 * Spends a credit to draw a prize, adds it to the bank at once, and schedules its payout
	 * SPIN_TICKS later.
	 */
	private static String spin(class_3222 player) {
		Bank bank = bank(player);
		long now = now(player);
		// Checks run in order: cooldown, credits, then a full prize list.
		if (now < bank.spinAfter) return "Fate turns for " + spinSeconds(player) + "s.";
		if (bank.credits <= 0) return "Earn a Gilded Fate spin from hostile adventures first.";
		if (bank.prizes.size() >= PRIZE_CAP) return "Claim saved offerings before spinning again.";
		// Discovery runs first so that the prize contents reflect items the player holds now.
		discover(player);
		// The prize tier scales with how many times the player has spun.
		int tier = HollowHarvestSlotBalance.tier(bank.pulls);
		String creature = "";
		Prize drawn = null;
		try {
			// Up to 12 draws; a draw is thrown away when its creature prize finds no creature or
			// prepare returns null, as a Diamond Hoard does before diamond is found.
			for (int tries = 0; tries < 12 && drawn == null; tries++) {
				int prizeId = HollowHarvestSlotBalance.roll(tier,
						player.method_6051()::method_43048);
				String rolledCreature = "";
				if (!HollowHarvestSlots.creaturePrize(prizeId)
						|| (rolledCreature = HollowHarvestSlots.creature(player,
						prizeId == 18)) != null) {
					Prize rolled = prepare(player, prizeId, tier);
					if (rolled != null) {
						drawn = rolled;
						creature = rolledCreature;
					}
				}
			}
		} catch (RuntimeException providerUnavailable) {
			// Any runtime failure while drawing returns here, before the credit is spent.
			return "That offering is unavailable; no spin was spent.";
		}
		Prize prepared = drawn;
		if (prepared == null) return "That offering is unavailable; no spin was spent.";
		if (!creature.isEmpty()) prepared.creature = creature;
		// Credits, pull count and cooldown change only once a prize is in hand, so a failed spin
		// costs nothing.
		bank.credits--;
		bank.pulls++;
		bank.prizes.add(prepared);
		bank.spinAfter = now + SPIN_TICKS;
		dirty(player);
		// The payout comes due at the same tick the spin cooldown ends.
		PAYOUT.put(player.method_5667(), bank.spinAfter);
		// Starts the reel display; the prize is claimed once the payout tick comes due.
		HollowHarvestSlots.spun(player, prepared, new class_1799(giftIcon(prepared)),
				player.method_37908().method_8510());
		return "The reels spin...";
	}

	/**
	 * Builds a result 16 prize from a random weapon, recording its registry id so the exact weapon
	 * can be rebuilt after loading; an empty stack gives null.
	 */
	private static Prize weaponPrize(class_3222 player) {
		class_1799 stack = FortuneWeaponRewards.random(player);
		if (stack.method_7960()) return null;
		Prize prize = new Prize();
		prize.result = 16;
		prize.weaponId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
		prize.items.add(stack);
		return prize;
	}

	/**
	 * Replaces a weapon prize's items with the stack resolved from its id and reports whether that
	 * worked; any other result returns true without changes.
	 */
	private static boolean resolveWeapon(Prize prize) {
		if (prize.result != 16) return true;
		class_1799 stack = FortuneWeaponRewards.resolve(prize.weaponId);
		prize.items.clear();
		if (stack.method_7960()) return false;
		prize.items.add(stack);
		return true;
	}

	/**
	 * Caps the count at the item's maximum stack size, so one call adds at most one full stack.
	 */
	private static void item(Prize prize, class_1792 item, int count) {
		prize.items.add(new class_1799(item, Math.min(count, item.method_7882())));
	}

	/**
	 * Gift prizes use a fixed tier of 3 rather than the pull-based tier.
	 */
	private static Prize prepare(class_3222 player, int result) {
		return prepare(player, result, 3);
	}
	/**
	 * Fills a prize for a result, or returns null when that result cannot be granted right now;
	 * effect-only results get no items here.
	 */
	private static Prize prepare(class_3222 player, int result, int tier) {
		Prize prize = new Prize();
		prize.result = result;
		Bank bank = bank(player);
		switch (result) {
			// These results carry no items at this point; their effects or creatures are applied
			// in deliverGift.
			case 0, 11, 12, 17, 18, 19, 20, 26, 27, 28, 31 -> { }
			case 1 -> {
				item(prize, class_1802.field_8620, 12);
				item(prize, class_1802.field_8695, 8);
				item(prize, class_1802.field_27022, 24);
				item(prize, class_1802.field_8725, 24);
			}
			case 2 -> {
				item(prize, class_1802.field_8176, 16);
				item(prize, class_1802.field_8071, 8);
			}
			case 3 -> item(prize, class_1802.field_8620, 24);
			case 4 -> {
				item(prize, class_1802.field_8695, 16);
				item(prize, class_1802.field_8463, 1);
			}
			case 5 -> item(prize, class_1802.field_8687, 16);
			case 6 -> item(prize, class_1802.field_8463, 3);
			case 7 -> item(prize, class_1802.field_8287, 32);
			case 8 -> item(prize, class_1802.field_8477, 8);
			case 9 -> {
				loot(player, prize, "armor_boots", class_1802.field_8660);
				loot(player, prize, "armor_leggings", class_1802.field_8396);
				loot(player, prize, "armor_chestplate", class_1802.field_8523);
				loot(player, prize, "armor_helmet", class_1802.field_8743);
			}
			case 10 -> loot(player, prize, "artifact", class_1802.field_8288);
			// The found-netherite flag switches both the item and the count, 2 versus 8.
			case 13 -> item(prize, bank.foundNetherite ? class_1802.field_22020 : class_1802.field_8477,
					bank.foundNetherite ? 2 : 8);
			case 14 -> {
				item(prize, class_1802.field_8477, 32);
				if (bank.foundNetherite) item(prize, class_1802.field_22020, 4);
				item(prize, class_1802.field_8463, 4);
			}
			case 15 -> {
				// Picks one bound wish at random among those whose item is still in WISH_SAFE and
				// allowed by netherite discovery; with none left it gives 8 of a fixed item
				// instead.
				List<class_1799> wishes = java.util.Arrays.stream(bank.wishes)
						.filter(item -> !item.method_7960() && wishSafe(item.method_7909())
								&& (!netherite(item.method_7909()) || bank.foundNetherite)).toList();
				item(prize, wishes.isEmpty() ? class_1802.field_8477
						: wishes.get(player.method_6051().method_43048(wishes.size())).method_7909(),
						wishes.isEmpty() ? 8 : 1);
			}
			case 21 -> {
				item(prize, class_1802.field_8137, 1);
				item(prize, class_1802.field_8477, 24);
				item(prize, class_1802.field_8687, 24);
				if (bank.foundNetherite) item(prize, class_1802.field_22020, 2);
				else item(prize, class_1802.field_8463, 4);
			}
			case 22 -> {
				// Each hoard needs its discovery flag; returning null makes spin try another draw.
				if (!bank.foundDiamond) return null;
				item(prize, class_1802.field_8477, 64);
			}
			case 23 -> {
				if (!bank.foundNetherite) return null;
				item(prize, class_1802.field_22020, 64);
			}
			case 24 -> {
				List<class_1799> armour = HollowHarvestTreasure.armorSet(player,
						bank.foundDiamond, bank.foundNetherite, tier);
				// An empty armour set falls back to result 9, which loots one piece from each of
				// the four armour tables.
				if (armour.isEmpty()) return prepare(player, 9, tier);
				prize.items.addAll(armour);
			}
			case 25 -> {
				// One weapon, with a one-in-four chance of a second; an empty first
				// roll voids the prize.
				class_1799 first = HollowHarvestTreasure.weapon(player,
						bank.foundNetherite, tier);
				if (first.method_7960()) return null;
				prize.items.add(first);
				if (player.method_6051().method_43048(4) == 0) {
					class_1799 second = HollowHarvestTreasure.weapon(player,
							bank.foundNetherite, tier);
					if (!second.method_7960()) prize.items.add(second);
				}
			}
			case 29 -> {
				// Result 29 is refused at the difficulty checked here, and result 30 anywhere
				// outside the dimension checked below.
				if (player.method_51469().method_8407() == class_1267.field_5801) return null;
			}
			case 30 -> {
				if (player.method_51469().method_27983() != class_1937.field_25179) return null;
			}
			// Unknown results, including 16 which only weaponPrize builds, give null.
			default -> { return null; }
		}
		return prize;
	}

	/**
	 * Rolls a loot table in the fortune_seeker namespace at the player's position and keeps a copy
	 * of the first valid stack, otherwise adds one of the fallback item.
	 */
	private static void loot(class_3222 player, Prize prize, String table, class_1792 fallback) {
		net.minecraft.class_8567 parameters = new net.minecraft.class_8567.class_8568(player.method_51469())
				.method_51874(net.minecraft.class_181.field_24424, player.method_19538())
				.method_51874(net.minecraft.class_181.field_1226, player)
				.method_51875(net.minecraft.class_173.field_1179);
		ObjectArrayList<class_1799> generated = player.method_5682().method_3857()
				.getLootTable(new net.minecraft.class_2960("fortune_seeker", table))
				.method_51878(parameters);
		Optional<class_1799> safe = generated.stream()
				.filter(stack -> !stack.method_7960() && stack.method_7947() > 0
						&& stack.method_7947() <= stack.method_7914())
				.findFirst();
		if (safe.isPresent()) prize.items.add(safe.get().method_7972());
		else item(prize, fallback, 1);
	}

	/**
	 * Picks a weapon prize when FortuneWeaponRewards says so, otherwise rolls in [0, sum of
	 * WEIGHTS) and maps the roll through resultForRoll.
	 */
	public static Prize prepareGift(class_3222 player) {
		return prepareGift(player, FortuneWeaponRewards.chooseWeapon(player)
				? 16 : resultForRoll(
				player.method_6051().method_43048(java.util.Arrays.stream(WEIGHTS).sum())));
	}
	/**
	 * Runs discovery, builds the prize, and adds 16 of an extra item to a Raven Offering when no
	 * origin is selected.
	 */
	public static Prize prepareGift(class_3222 player, int result) {
		discover(player);
		Prize prize = result == 16
				? weaponPrize(player) : prepare(player, result);
		if (prize != null && result == 11 && !HollowHarvestOrigin.selected(player))
			item(prize, class_1802.field_8153, 16);
		return prize;
	}
	/**
	 * A resolved weapon uses its own item, a creature prize uses its creature's egg, and anything
	 * else, an unresolved weapon included, uses the ICONS entry.
	 */
	public static class_1792 giftIcon(Prize prize) {
		if (prize == null) return class_1802.field_8397;
		if (prize.result == 16 && resolveWeapon(prize))
			return prize.items.get(0).method_7909();
		if (HollowHarvestSlots.creaturePrize(prize.result))
			return HollowHarvestSlots.egg(prize.creature);
		return ICONS[prize.result];
	}

	/**
	 * Null gives the placeholder title; otherwise the result indexes TITLES directly.
	 */
	public static String giftTitle(Prize prize) {
		return prize == null ? "Unwritten Fortune" : TITLES[prize.result];
	}

	/**
	 * The unresolved-weapon check comes first, and resolveWeapon also refreshes the items that the
	 * generic list at the end prints.
	 */
	public static String giftDetail(class_3222 player, Prize prize) {
		if (prize == null) return "Choose Fortune to reveal one offering.";
		if (prize.result == 16
				&& !resolveWeapon(prize))
			return "The exact weapon stays saved until its mod returns.";
		if (prize.result == 0) return "5 seconds Wither and 10 seconds Slowness. Gear remains safe.";
		if (prize.result == 12) return "Luck V for 30 minutes.";
		if (HollowHarvestSlots.creaturePrize(prize.result))
			return "A tamed " + HollowHarvestSlots.creatureName(prize.creature)
					+ (prize.result == 18 ? " hatchling" : "")
					+ " joins you.";
		if (prize.result == 19) return "Strength II, Speed II and Haste II for 10 minutes.";
		if (prize.result == 21)
			return prize.items.stream().map(stack -> stack.method_7947() + " " + stack.method_7964().getString())
					.collect(java.util.stream.Collectors.joining(", ")) + " and 3 more spins.";
		if (prize.result == 20) return "12 tarot reshuffles and 4 spins.";
		if (prize.result == 24 || prize.result == 25)
			return prize.items.stream().map(stack -> stack.method_7964().getString())
					.collect(java.util.stream.Collectors.joining(", "));
		if (prize.result == 26) return "Treasure chests rise from the ground around you.";
		if (prize.result == 27) return "Jump Boost III and Slow Falling for 10 minutes.";
		if (prize.result == 28) return "Nearby monsters are dragged to you, glowing.";
		if (prize.result == 29) return "A boss answers the reels, stronger than its own kind.";
		if (prize.result == 30) return "The road throws you somewhere far away.";
		if (prize.result == 31)
			return HollowHarvestTreasure.pehkui() ? "Half size for 5 minutes."
					: "Slowness and Weakness for 2 minutes.";
		if (prize.result == 11)
			return HollowHarvestOrigin.selected(player)
					? "Your ravens offer up to 25 Dread; no pets spawn."
					: "16 feathers + Luck I for 60 seconds; no pets spawn.";
		// Default detail: each stack as its count and name, joined by commas.
		return prize.items.stream()
				.map(stack -> stack.method_7947() + " " + stack.method_7964().getString())
				.collect(java.util.stream.Collectors.joining(", "));
	}

	/**
	 * Returns null when the prize can be delivered now, otherwise the reason; it checks the
	 * prize's shape, weapon and creature availability, free slots, and then Dread.
	 */
	public static String giftPrerequisite(class_3222 player, Prize prize, int reservedSlots) {
		if (prize == null || prize.result < 0 || prize.result >= TITLES.length
				|| prize.items.size() > 4 || prize.items.stream()
				.anyMatch(stack -> stack.method_7960() || stack.method_7947() < 1
						|| stack.method_7947() > stack.method_7914())) {
			return "This offering is unavailable; your scroll is unchanged.";
		}
		if (prize.result == 16 && !resolveWeapon(prize)) {
			return "The weapon's mod is unavailable. Your exact offering and scroll stay saved.";
		}
		if (HollowHarvestSlots.creaturePrize(prize.result)
				&& !HollowHarvestSlots.known(prize.creature)) {
			return "That creature's mod is unavailable. Your offering stays saved until it returns.";
		}
		int free = 0;
		// Counts empty slots among the first 36 inventory indexes, the same range deliverGift
		// fills.
		for (int index = 0; index < 36; index++) {
			if (player.method_31548().method_5438(index).method_7960()) free++;
		}
		if (free + Math.max(0, Math.min(1, reservedSlots)) < prize.items.size()) {
			int needed = Math.max(0, prize.items.size() - Math.max(0, reservedSlots));
			return "Keep " + needed + " inventory slots free. Your scroll and offering stay saved.";
		}
		if (prize.result == 11 && HollowHarvestOrigin.selected(player)
				&& HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).dread >= 100) {
			return "Your Dread is full. The scroll and raven offering stay saved.";
		}
		return null;
	}

	/**
	 * Applies a prize's effects and items and returns its message, or null when prerequisites
	 * fail, the creature cannot be delivered or a treasure field places no chests.
	 */
	public static String deliverGift(class_3222 player, Prize prize) {
		// The creature is delivered before any other perk, so a failed creature
		// stops the gift with nothing else granted.
		if (giftPrerequisite(player, prize, 0) != null) return null;
		if (HollowHarvestSlots.creaturePrize(prize.result)
				&& !HollowHarvestSlots.deliverCreature(player, prize.creature,
				prize.result == 18)) return null;
		// Each of the three effects lasts 12000 ticks at amplifier 1.
		if (prize.result == 19) {
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5910, 12000, 1));
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5904, 12000, 1));
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5917, 12000, 1));
		}
		// Starfall Jackpot also adds three spins, capped at CREDIT_CAP.
		if (prize.result == 21) {
			Bank bank = bank(player);
			bank.credits = Math.min(CREDIT_CAP, bank.credits + 3);
			dirty(player);
		}
		String extra = null;
		// Pumpkin Patch adds four spins and twelve reshuffles, capped at CREDIT_CAP and 99.
		if (prize.result == 20) {
			Bank bank = bank(player);
			bank.credits = Math.min(CREDIT_CAP, bank.credits + 4);
			dirty(player);
			HollowHarvestRunStore runs = HollowHarvestRunStore.get(player.method_5682());
			HollowHarvestRunStore.Run run = runs.player(player.method_5667());
			run.freeRerolls = Math.min(99, run.freeRerolls + 12);
			runs.method_80();
		}
		if (prize.result == 26) {
			int chests = HollowHarvestTreasure.treasureField(player,
					HollowHarvestSlotBalance.tier(bank(player).pulls));
			// A treasure field with no chests aborts here; claim then puts the prize back in the
			// bank.
			if (chests == 0) return null;
			extra = chests + " treasure chests rise around you.";
		}
		if (prize.result == 27) {
			player.method_6092(new net.minecraft.class_1293(
					net.minecraft.class_1294.field_5913, 12000, 2));
			player.method_6092(new net.minecraft.class_1293(
					net.minecraft.class_1294.field_5906, 12000, 0));
		}
		if (prize.result == 28) {
			int drawn = HollowHarvestTreasure.magnet(player);
			extra = drawn == 0 ? "The reels call, but no monster is near."
					: drawn + " monsters are dragged to you!";
		}
		if (prize.result == 29) {
			String boss = HollowHarvestTreasure.debt(player);
			extra = boss == null ? "The debt is forgiven this time."
					: boss + " comes for you in 5 seconds!";
		}
		if (prize.result == 30) {
			String road = HollowHarvestTreasure.lostRoad(player);
			extra = road == null ? "The road stays closed here."
					: "thrown to " + road + ".";
		}
		if (prize.result == 31) HollowHarvestTreasure.shrink(player, bank(player));
		// giftPrerequisite was called with no reserved slots, so there are at least as many empty
		// slots as items and each item gets its own slot.
		ArrayList<Integer> free = new ArrayList<>();
		for (int index = 0; index < 36; index++)
			if (player.method_31548().method_5438(index).method_7960()) free.add(index);
		for (int index = 0; index < prize.items.size(); index++)
			player.method_31548().method_5447(free.get(index), prize.items.get(index).method_7972());
		player.method_31548().method_5431();
		// Timed effects for results 0, 12 and 11 without a selected origin are applied after the
		// items, each with both boolean flags false.
		if (prize.result == 0) {
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5920, 100, 0, false, false));
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 200, 0, false, false));
		} else if (prize.result == 12) {
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5926, 36000, 4, false, false));
		} else if (prize.result == 11) {
			if (HollowHarvestOrigin.selected(player)) {
				HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
				HollowHarvestStore.Soul soul = store.player(player.method_5667());
				// Dread is capped at 100, so adding 25 at 90 gives 100.
				soul.dread = Math.min(100, soul.dread + 25);
				store.method_80();
			} else {
				player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5926, 1_200, 0, false, false));
			}
		}
		player.field_7512.method_7623();
		// extra replaces the detail text for results that report what happened.
		return giftTitle(prize) + ": " + (extra != null ? extra : giftDetail(player, prize));
	}

	/**
	 * Delivers the oldest saved prize after checking the cooldowns, free slots and Dread.
	 */
	private static String claim(class_3222 player) {
		Bank bank = bank(player);
		long now = now(player);
		if (now < bank.spinAfter) return "Let the reels finish turning.";
		if (now < bank.claimAfter) return "An offering is already being claimed.";
		if (bank.prizes.isEmpty()) return "No saved offerings wait. Adventure to earn a spin.";
		Prize prize = bank.prizes.get(0);
		ArrayList<Integer> free = new ArrayList<>();
		for (int index = 0; index < 36; index++) {
			if (player.method_31548().method_5438(index).method_7960()) free.add(index);
		}
		// This message asks for the prize's full item count rather than the shortfall.
		if (free.size() < prize.items.size()) {
			return "Keep " + prize.items.size() + " inventory slots free. Your offering stays saved.";
		}
		if (prize.result == 11 && HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).dread >= 100) {
			return "Your Dread is full. The raven offering stays saved.";
		}
		// The prize is removed and claimAfter set before delivery, so a second claim within 10
		// ticks is refused; a failed delivery puts the prize back at the front.
		bank.prizes.remove(0);
		bank.claimAfter = now + 10L;
		dirty(player);
		String delivered = deliverGift(player, prize);
		if (delivered == null) {
			bank.prizes.add(0, prize);
			dirty(player);
			return "The offering could not be delivered; it remains saved.";
		}
		// Results 20 and up return deliverGift's own message, which may report an outcome; lower
		// results build a fixed message.
		if (prize.result >= 20) return delivered;
		return TITLES[prize.result] + (prize.result == 11
						? ": your ravens offer up to 25 Dread (not spawned pets)."
						: prize.result == 0 ? ": a brief 5s Wither / 10s Slowness curse."
								: prize.result == 12 ? ": Luck V for 30 minutes."
										: prize.result >= 17 ? ": " + giftDetail(player, prize) : " claimed.");
	}

	/**
	 * Spends a point under a 10-tick cooldown and calls refresh so the new modifier applies at
	 * once.
	 */
	private static String spend(class_3222 player, int stat) {
		Bank bank = bank(player);
		if (now(player) < bank.spendAfter) return "Let that growth point settle.";
		// On failure the rank is checked first; if it is below the cap, the cause is having no
		// points.
		if (!bank.spend(stat)) return bank.ranks[stat] >= RANK_CAP
				? "That growth has reached its tenth rank."
				: "Defeat more hostile creatures to earn a growth point.";
		bank.spendAfter = now(player) + 10L;
		dirty(player);
		refresh(player);
		return STATS[stat] + " grows to " + bank.ranks[stat] + " / " + RANK_CAP + ". " + GAINS[stat] + ".";
	}

	/**
	 * Binds the held item to a wish slot, or clears the slot when the hand is empty, subject to
	 * WISH_SAFE and netherite discovery.
	 */
	private static String wish(class_3222 player, int slot) {
		Bank bank = bank(player);
		if (now(player) < bank.spendAfter) return "Let that wish settle.";
		class_1799 held = player.method_6047();
		if (!held.method_7960() && !wishSafe(held.method_7909()))
			return "That item is not in the survival-safe wish catalogue.";
		// Discovery runs before the netherite check, so holding netherite counts as having found
		// it.
		discover(player);
		if (!held.method_7960() && netherite(held.method_7909()) && !bank.foundNetherite)
			return "Discover netherite before wishing for it.";
		// Stores a fresh single stack of the item type, dropping the held count and tags.
		bank.wishes[slot] = held.method_7960() ? class_1799.field_8037 : new class_1799(held.method_7909());
		// Shares spendAfter with stat spending, so either action delays the other by 10 ticks.
		bank.spendAfter = now(player) + 10L;
		dirty(player);
		return held.method_7960() ? "Wish " + (slot + 1) + " cleared."
				: "Wish " + (slot + 1) + " binds " + held.method_7964().getString()
						+ ". Wishes grant a clean item, never copied NBT.";
	}

	/**
	 * Private constructor; every member is static.
	 */
	private HollowHarvestFortune() { }
}
