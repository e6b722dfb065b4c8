/*
 * Keeps per-player Fortune state for Hollow Harvest players (spin credits, a queue of saved
 * prizes, kill-based levels, five stat ranks and three bound wishes) in a world-saved Store keyed
 * by player UUID. initialize registers server hooks: kills feed Bank.credit, a refresh every 20
 * ticks reapplies rank modifiers and grants the one-time starter, and the PAYOUT map auto-claims a
 * spun prize once its reel delay ends. act routes menu action codes to spin, claim, spend and
 * wish. spin picks a result by weight and prepare turns it into a Prize; claim then passes the
 * oldest saved prize to deliverGift, which first runs giftPrerequisite. Code that changes a Bank
 * calls dirty afterwards so the Store gets written.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;

/** Fortune spins, saved prizes, growth ranks and wishes for Hollow Harvest players. */
public final class HollowHarvestFortune {
	/**
	 * Upper bound on saved spin credits; credit, the starter grant and the bonus-spin prizes all
	 * stop at this value.
	 */
	public static final int CREDIT_CAP = 99;
	/**
	 * Most prizes a Bank may hold: spin refuses to add more, and nbt and read drop anything past
	 * this count.
	 */
	public static final int PRIZE_CAP = 64;
	/**
	 * Highest legend level; once reached, credit stops counting kills, so no further growth points
	 * are earned.
	 */
	public static final int LEVEL_CAP = 50;
	/**
	 * Maximum rank per stat; spend refuses past it and read clamps saved ranks to it.
	 */
	public static final int RANK_CAP = 10;
	/**
	 * Reel delay in world ticks; spin sets spinAfter this far ahead, and claim cannot run until
	 * then.
	 */
	public static final int SPIN_TICKS = 80;
	/** Legacy reels table used when preparing gifts. */
	private static final int[] WEIGHTS = FortuneWeaponRewards.legacyWeights();
	/** Weight of each Fortune result on the reels; zero means the result is never rolled. */
	private static final int[] HOLLOW_WEIGHTS = {
			5, 10, 8, 8, 7, 6, 5, 6, 5, 2, 3, 3, 2, 2, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0,
			7, 10, 4, 3, 2, 0, 0, 2
	};

	/**
	 * Weighted pick over HOLLOW_WEIGHTS (total 104): the roll is reduced by each weight in turn
	 * and the first index that drives it negative wins. Example: a roll of 17 becomes 12 after
	 * result 0, 2 after result 1 and -6 after result 2, so result 2 is chosen. Indexes with weight
	 * zero (16 to 23, 29, 30) can never win, so those results only come from other paths such as
	 * HollowHarvestSlots.special.
	 */
	static int hollowRoll(net.minecraft.class_3222 player) {
		int roll = player.method_6051().method_43048(java.util.Arrays.stream(HOLLOW_WEIGHTS).sum());
		for (int result = 0; result < HOLLOW_WEIGHTS.length; result++) {
			roll -= HOLLOW_WEIGHTS[result];
			if (roll < 0) return result;
		}
		return 3;
	}

	/**
	 * Icon per Fortune result, indexed by result number and the same length as TITLES; giftIcon
	 * falls back to it for ordinary prizes.
	 */
	private static final net.minecraft.class_1792[] ICONS = {
			net.minecraft.class_1802.field_8791, net.minecraft.class_1802.field_8713, net.minecraft.class_1802.field_8229,
			net.minecraft.class_1802.field_8620, net.minecraft.class_1802.field_8695, net.minecraft.class_1802.field_8687,
			net.minecraft.class_1802.field_8463, net.minecraft.class_1802.field_8287, net.minecraft.class_1802.field_8477,
			net.minecraft.class_1802.field_8058, net.minecraft.class_1802.field_8288, net.minecraft.class_1802.field_8153,
			net.minecraft.class_1802.field_8073, net.minecraft.class_1802.field_22020, net.minecraft.class_1802.field_8477,
			net.minecraft.class_1802.field_8137, net.minecraft.class_1802.field_22022, net.minecraft.class_1802.field_8719,
			net.minecraft.class_1802.field_8840,
			net.minecraft.class_1802.field_8183, net.minecraft.class_1802.field_8693,
			net.minecraft.class_1802.field_8137, net.minecraft.class_1802.field_8477, net.minecraft.class_1802.field_22020,
			net.minecraft.class_1802.field_22028, net.minecraft.class_1802.field_8802, net.minecraft.class_1802.field_8106,
			net.minecraft.class_1802.field_20399, net.minecraft.class_1802.field_8470, net.minecraft.class_1802.field_8712,
			net.minecraft.class_1802.field_8251, net.minecraft.class_1802.field_17517
	};
	/**
	 * Display name per result; its length is the range check for valid results in Prize.read and
	 * giftPrerequisite.
	 */
	private static final String[] TITLES = {
			"Three Dark Omens", "Ore Vein", "Harvest Supper", "Iron Offering", "Gilded Offering", "Emerald Offering", "Candied Apples",
			"Bottled Memories", "Diamond Harvest", "Champion's Vestments", "Fated Relic", "Raven Offering",
			"Lady of Luck", "Deep Offering", "Diamond Jackpot", "A Little Wish", "Modded Weapon Cache",
			"Tamed Companion", "Mythic Hatchling", "Day of Strength", "Pumpkin Patch", "Starfall Jackpot", "Diamond Hoard",
			"Netherite Hoard", "Armoury Set", "Weapon Rack", "Treasure Field", "Day on the Moon", "Mob Magnet",
			"Fate's Debt", "Lost Road", "Pocket Sized"
	};

	/**
	 * Gives a placeholder title for any index outside TITLES instead of throwing.
	 */
	public static String title(int result) {
		return result >= 0 && result < TITLES.length ? TITLES[result] : "Unwritten Fortune";
	}
	/**
	 * STATS, STAT_ICONS, ATTRIBUTES, AMOUNTS, GAINS and MODIFIERS are parallel arrays indexed by
	 * stat 0 to 4, matching Bank.ranks.
	 */
	private static final String[] STATS = {"Might", "Vigor", "Guard", "Stride", "Tempo"};
	private static final net.minecraft.class_1792[] STAT_ICONS = {
			net.minecraft.class_1802.field_8371, net.minecraft.class_1802.field_8279, net.minecraft.class_1802.field_8255,
			net.minecraft.class_1802.field_8370, net.minecraft.class_1802.field_8557
	};
	private static final net.minecraft.class_1320[] ATTRIBUTES = {
			net.minecraft.class_5134.field_23721, net.minecraft.class_5134.field_23716, net.minecraft.class_5134.field_23724,
			net.minecraft.class_5134.field_23719, net.minecraft.class_5134.field_23723
	};
	/**
	 * Bonus per rank; refresh multiplies it by the rank, for example Vigor rank 3 gives 2.0 × 3 =
	 * 6.0.
	 */
	private static final double[] AMOUNTS = {0.5, 2.0, 0.5, 0.002D, 0.1};
	private static final String[] GAINS = {"+0.5 attack damage", "+1 maximum heart", "+0.5 armor", "+0.002 movement speed", "+0.1 attack speed"};
	/**
	 * A fixed modifier id per stat lets refresh and clearAttributes find and replace this mod's
	 * own modifier without touching others.
	 */
	private static final java.util.UUID[] MODIFIERS = {
			java.util.UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0060"),
			java.util.UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0061"),
			java.util.UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0062"),
			java.util.UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0063"),
			java.util.UUID.fromString("78210f7a-386d-4cba-9562-7af594fe0064")
	};

	/**
	 * Items allowed as wishes; read, wish and result 15 in prepare all check membership here.
	 */
	private static final java.util.Set<net.minecraft.class_1792> WISH_SAFE = java.util.Set.of(
			net.minecraft.class_1802.field_8713, net.minecraft.class_1802.field_8620, net.minecraft.class_1802.field_8695,
			net.minecraft.class_1802.field_8687, net.minecraft.class_1802.field_8477, net.minecraft.class_1802.field_22020,
			net.minecraft.class_1802.field_22021, net.minecraft.class_1802.field_27063, net.minecraft.class_1802.field_8155,
			net.minecraft.class_1802.field_27022, net.minecraft.class_1802.field_8725, net.minecraft.class_1802.field_8759,
			net.minecraft.class_1802.field_8894, net.minecraft.class_1802.field_8183, net.minecraft.class_1802.field_8634,
			net.minecraft.class_1802.field_8070, net.minecraft.class_1802.field_8614, net.minecraft.class_1802.field_8073,
			net.minecraft.class_1802.field_8864, net.minecraft.class_1802.field_8463, net.minecraft.class_1802.field_8071,
			net.minecraft.class_1802.field_8287, net.minecraft.class_1802.field_17518, net.minecraft.class_1802.field_17519,
			net.minecraft.class_1802.field_22016, net.minecraft.class_1802.field_27024, net.minecraft.class_1802.field_8606,
			net.minecraft.class_1802.field_8276, net.minecraft.class_1802.field_8745, net.minecraft.class_1802.field_8153,
			net.minecraft.class_1802.field_8371, net.minecraft.class_1802.field_8802, net.minecraft.class_1802.field_22022,
			net.minecraft.class_1802.field_8403, net.minecraft.class_1802.field_8377, net.minecraft.class_1802.field_22024,
			net.minecraft.class_1802.field_8255, net.minecraft.class_1802.field_8102, net.minecraft.class_1802.field_8399,
			net.minecraft.class_1802.field_8547, net.minecraft.class_1802.field_8288, net.minecraft.class_1802.field_8805,
			net.minecraft.class_1802.field_8058, net.minecraft.class_1802.field_8348, net.minecraft.class_1802.field_8285,
			net.minecraft.class_1802.field_22027, net.minecraft.class_1802.field_22028, net.minecraft.class_1802.field_22029,
			net.minecraft.class_1802.field_22030
	);

	/**
	 * Guard that makes a repeated initialize call return before it registers the event handlers a
	 * second time.
	 */
	private static boolean initialized;
	public static final int STARTER_SPINS = 1;
	public static final int STARTER_REROLLS = 3;
	/**
	 * Pending auto-claims kept in memory only: player UUID to the world tick at which payouts
	 * should claim for them. It is filled by spin and emptied by payouts or on disconnect.
	 */
	private static final Map<UUID, Long> PAYOUT = new HashMap<>();

	/**
	 * Saved Fortune state for one player. The three *After fields and shrinkUntil are world-tick
	 * timestamps compared against now.
	 */
	public static final class Bank {
		public int credits, kills, level, points;
		public final int[] ranks = new int[5];
		/**
		 * Unbound wish slots hold the same constant that wish stores when a slot is cleared.
		 */
		public final class_1799[] wishes = {class_1799.field_8037, class_1799.field_8037, class_1799.field_8037};
		public final List<Prize> prizes = new ArrayList<>();
		public long spinAfter, claimAfter, spendAfter;
		public boolean foundNetherite, starter, foundDiamond;
		public long shrinkUntil;

		/**
		 * Kills needed for the next level grow by 5 per level: 25 at level 0, 30 at level 1, 270
		 * at level 49.
		 */
		public int needed() { return 25 + level * 5; }

		/**
		 * Counts one kill and may roll a spin credit. Returns whether the kill caused a level-up;
		 * kills carry over past the threshold, and needed() is read before level increases.
		 * Example: at level 0 the 25th kill resets kills to 0 and makes level 1 with one point. A
		 * hostile kill earns a credit when chance is below 0.25, any other kill when it is below
		 * 0.05, and only while credits are under CREDIT_CAP.
		 */
		public boolean credit(float chance, boolean hostile) {
			boolean levelUp = false;
			if (level < LEVEL_CAP && ++kills >= needed()) {
				kills -= needed(); level++; points++;
				levelUp = true;
			}
			if (chance < (hostile ? 0.25F : 0.05F) && credits < CREDIT_CAP) credits++;
			return levelUp;
		}

		/**
		 * Spends one growth point on a stat. It returns false, with nothing changed, for an
		 * out-of-range index, no points, or a rank already at RANK_CAP.
		 */
		public boolean spend(int stat) {
			if (stat < 0 || stat >= ranks.length || points <= 0 || ranks[stat] >= RANK_CAP) return false;
			points--; ranks[stat]++;
			return true;
		}

		/**
		 * Serializes every field under fixed keys. Wishes are written as item tags, and prizes are
		 * cut to the first PRIZE_CAP so a save never holds more than read will load.
		 */
		public net.minecraft.class_2487 nbt() {
			net.minecraft.class_2487 tag = new net.minecraft.class_2487();
			tag.method_10569("credits", credits); tag.method_10569("kills", kills);
			tag.method_10569("level", level); tag.method_10569("points", points);
			tag.method_10539("ranks", ranks); tag.method_10544("spinAfter", spinAfter);
			tag.method_10544("claimAfter", claimAfter); tag.method_10544("spendAfter", spendAfter);
			tag.method_10556("foundNetherite", foundNetherite); tag.method_10556("starter", starter);
			tag.method_10556("foundDiamond", foundDiamond); tag.method_10544("shrinkUntil", shrinkUntil);
			net.minecraft.class_2499 wishTags = new net.minecraft.class_2499();
			for (class_1799 stack : wishes) wishTags.add(stack.method_7953(new net.minecraft.class_2487()));
			tag.method_10566("wishes", wishTags);
			net.minecraft.class_2499 prizeTags = new net.minecraft.class_2499();
			for (Prize prize : prizes.stream().limit(PRIZE_CAP).toList()) prizeTags.add(prize.nbt());
			tag.method_10566("prizes", prizeTags);
			return tag;
		}

		/**
		 * Rebuilds a Bank while clamping each value to its legal range. Level is read before kills
		 * so that kills can be capped at needed() - 1, which keeps a loaded bank from already
		 * owing a level-up.
		 */
		public static Bank read(net.minecraft.class_2487 tag) {
			Bank bank = new Bank();
			bank.credits = clamp(tag.method_10550("credits"), CREDIT_CAP);
			bank.level = clamp(tag.method_10550("level"), LEVEL_CAP);
			bank.kills = clamp(tag.method_10550("kills"), bank.needed() - 1);
			int[] restored = tag.method_10561("ranks");
			int usedPoints = 0;
			// Ranks plus unspent points may never exceed level, since each level grants one point.
			// Example: level 3 with saved ranks [10, 10, …] gives ranks [3, 0, 0, 0, 0] and 0
			// points.
			for (int i = 0; i < Math.min(5, restored.length); i++) {
				bank.ranks[i] = Math.min(clamp(restored[i], RANK_CAP), bank.level - usedPoints);
				usedPoints += bank.ranks[i];
			}
			bank.points = Math.min(clamp(tag.method_10550("points"), LEVEL_CAP), bank.level - usedPoints);
			// Negative saved timestamps become 0, which makes that cooldown already expired.
			bank.spinAfter = Math.max(0L, tag.method_10537("spinAfter"));
			bank.claimAfter = Math.max(0L, tag.method_10537("claimAfter"));
			bank.spendAfter = Math.max(0L, tag.method_10537("spendAfter"));
			bank.foundNetherite = tag.method_10577("foundNetherite");
			bank.starter = tag.method_10577("starter");
			bank.foundDiamond = tag.method_10577("foundDiamond");
			bank.shrinkUntil = Math.max(0L, tag.method_10537("shrinkUntil"));
			net.minecraft.class_2499 wishes = tag.method_10554("wishes", 10);
			for (int i = 0; i < Math.min(3, wishes.size()); i++) {
				// A loaded wish keeps only its item type; count and any other saved data on the
				// stack are dropped.
				class_1799 stack = class_1799.method_7915(wishes.method_10602(i));
				// Old/corrupt saves lose only an unsafe or locked wish, not the whole prize bank.
				if (wishSafe(stack.method_7909()) && (!netherite(stack.method_7909()) || bank.foundNetherite)) bank.wishes[i] = new class_1799(stack.method_7909());
			}
			net.minecraft.class_2499 prizes = tag.method_10554("prizes", 10);
			// At most PRIZE_CAP prizes are read; entries for which Prize.read returns null are
			// skipped, and the ones after them still load.
			for (int i = 0; i < Math.min(PRIZE_CAP, prizes.size()); i++) {
				Prize prize = Prize.read(prizes.method_10602(i));
				if (prize != null) bank.prizes.add(prize);
			}
			return bank;
		}
	}

	/**
	 * Limits a value to 0..max; a negative max from a caller would still give 0.
	 */
	private static int clamp(int value, int max) { return Math.max(0, Math.min(max, value)); }

	/**
	 * One menu button: action is the code act understands, and the other fields are shown to the
	 * player.
	 */
	public record Choice(int action, net.minecraft.class_1792 icon, String title, String detail) {}

	/** A prepared Fortune reward, saved until it is claimed. */
	public static final class Prize {
		/**
		 * Result index into TITLES and ICONS, and the value that prepare, deliverGift and
		 * giftDetail switch on.
		 */
		public int result;
		/**
		 * Used only for result 16, where it holds the weapon's registry id so the item can be
		 * rebuilt later.
		 */
		public String weaponId = "";
		/**
		 * Creature id for results that HollowHarvestSlots.creaturePrize accepts; read rejects such
		 * prizes when it is empty.
		 */
		public String creature = "";
		/**
		 * Stacks handed out on claim; read and giftPrerequisite both allow at most four, matching
		 * the inventory checks.
		 */
		public final List<class_1799> items = new ArrayList<>();

		public net.minecraft.class_2487 nbt() {
			net.minecraft.class_2487 tag = new net.minecraft.class_2487();
			// A weapon prize stores only its id through FortuneWeaponRewards. Its items are still
			// written, but read rebuilds them from the id.
			tag.method_10569("result", result); if (result == 16) FortuneWeaponRewards.writeWeaponId(tag, weaponId);
			if (!creature.isEmpty()) tag.method_10582("creature", creature);
			net.minecraft.class_2499 list = new net.minecraft.class_2499();
			for (class_1799 stack : items) list.add(stack.method_7953(new net.minecraft.class_2487()));
			tag.method_10566("items", list);
			return tag;
		}

		/**
		 * Returns null to drop a prize whose result is out of range, a creature prize with no
		 * creature, or a weapon prize with no readable id. Items are capped at four, and a stack
		 * is kept only if it is non-empty with a count between 1 and its per-stack limit.
		 */
		public static Prize read(net.minecraft.class_2487 tag) {
			int result = tag.method_10550("result");
			if (result < 0 || result >= TITLES.length) return null;
			Prize prize = new Prize();
			prize.result = result;
			prize.creature = tag.method_10558("creature");
			if (HollowHarvestSlots.creaturePrize(result) && prize.creature.isEmpty()) return null;
			if (result == 16) {
				prize.weaponId = FortuneWeaponRewards.readWeaponId(tag);
				if (prize.weaponId == null) return null;
				// The weapon id stays saved even if its mod is currently missing.
				resolveWeapon(prize);
				return prize;
			}
			net.minecraft.class_2499 list = tag.method_10554("items", 10);
			for (int i = 0; i < Math.min(4, list.size()); i++) {
				class_1799 stack = class_1799.method_7915(list.method_10602(i));
				if (!stack.method_7960() && stack.method_7947() > 0 && stack.method_7947() <= stack.method_7914()) prize.items.add(stack);
			}
			return prize;
		}
	}

	/**
	 * World-saved data holding one Bank per player UUID.
	 */
	public static final class Store extends net.minecraft.class_18 {
		public final Map<UUID, Bank> players = new HashMap<>();

		/**
		 * Creates and stores a blank Bank the first time an id is seen; this alone does not mark
		 * the Store dirty.
		 */
		public Bank player(UUID id) { return players.computeIfAbsent(id, ignored -> new Bank()); }

		/**
		 * Loads or creates the Store under the name "grimwake_hollow_fortune", using read as the
		 * loader and the no-argument constructor for a fresh one.
		 */
		public static Store get(net.minecraft.server.MinecraftServer server) {
			return server.method_30002().method_17983().method_17924(Store::read, Store::new, "grimwake_hollow_fortune");
		}

		/**
		 * Keys that do not parse as UUIDs are skipped one by one.
		 */
		public static Store read(net.minecraft.class_2487 root) {
			Store store = new Store();
			net.minecraft.class_2487 data = root.method_10562("players");
			for (String key : data.method_10541()) {
				try { store.players.put(UUID.fromString(key), Bank.read(data.method_10562(key))); }
				catch (IllegalArgumentException ignored) {
					/* A damaged single entry must not erase every other player's Fortune. */
				}
			}
			return store;
		}

		/**
		 * Writes every Bank under its UUID string, along with a version number of 1.
		 */
		@Override public net.minecraft.class_2487 method_75(net.minecraft.class_2487 root) {
			net.minecraft.class_2487 data = new net.minecraft.class_2487();
			players.forEach((id, bank) -> data.method_10566(id.toString(), bank.nbt()));
			root.method_10566("players", data); root.method_10569("version", 1);
			return root;
		}
	}

	/**
	 * Fortune applies only to players for whom HollowHarvestOrigin.active holds, and is switched
	 * off under the method_7337 check that act reports as Creative mode.
	 */
	private static boolean on(net.minecraft.class_3222 player) { return HollowHarvestOrigin.active(player) && !player.method_7337(); }
	/**
	 * Acting also requires that the player is not borrowing another body, which act reports as not
	 * being in their own body.
	 */
	private static boolean actable(net.minecraft.class_3222 player) { return on(player) && !HollowHarvestOrigin.borrowing(player); }
	/**
	 * Looks up the player's Bank in the server's Store, creating a blank one on first use.
	 */
	static Bank bank(net.minecraft.class_3222 player) { return Store.get(player.method_5682()).player(player.method_5667()); }
	static void dirty(net.minecraft.class_3222 player) { Store.get(player.method_5682()).method_80(); }
	/**
	 * Time source for every cooldown here, so spinAfter, claimAfter and spendAfter are all
	 * compared against the same clock.
	 */
	private static long now(net.minecraft.class_3222 player) { return player.method_5682().method_30002().method_8510(); }

	/**
	 * Registers every hook once; it also initializes HollowHarvestSlots and HollowHarvestTreasure
	 * first.
	 */
	public static void initialize() {
		if (initialized) return;
		initialized = true;
		HollowHarvestSlots.initialize();
		HollowHarvestTreasure.initialize();
		net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Pending payouts are checked every tick, but all online players are refreshed only
			// every 20 ticks, which bounds how long a rank change or a death can leave modifiers
			// stale.
			if (!PAYOUT.isEmpty()) payouts(server);
			if (server.method_3780() % 20 == 0) for (net.minecraft.class_3222 player : server.method_3760().method_14571()) refresh(player);
		});
		net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register(
				(handler, sender, server) -> refresh(handler.field_14140));
		net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.register(
				(handler, server) -> { if (!on(handler.field_14140)) clearAttributes(handler.field_14140); PAYOUT.remove(handler.field_14140.method_5667()); });
		net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
			// A dead player loses the stat modifiers; the periodic refresh puts them back for an
			// active player.
			if (victim instanceof net.minecraft.class_3222 dead) { clearAttributes(dead); return; }
			// Credit goes to a player who struck the blow directly, or to the online owner of an
			// attacking host entity; other killers earn nothing.
			net.minecraft.class_3222 killer = source.method_5529() instanceof net.minecraft.class_3222 direct
					? direct : source.method_5529() instanceof net.minecraft.class_1309 host
						? hostOwner(host) : null;
			if (killer != null) creditKill(killer, victim);
		});
	}

	/**
	 * Returns the owner only if they are online and the host's UUID is listed among that owner's
	 * hosts in HollowHarvestStore. An entity that merely names an owner is not enough.
	 */
	private static net.minecraft.class_3222 hostOwner(net.minecraft.class_1309 host) {
		UUID owner = HollowHarvestOrigin.hostOwner(host);
		if (owner == null || host.method_5682() == null) return null;
		net.minecraft.class_3222 player = host.method_5682().method_3760().method_14602(owner);
		return player != null && HollowHarvestStore.get(host.method_5682()).player(owner).hosts.stream()
				.anyMatch(summoned -> summoned.entity.equals(host.method_5667())) ? player : null;
	}

	/**
	 * Gives kill credit only when HollowHarvestCrusade.eligibleKill allows it. The random float
	 * from the player decides the credit roll, and a victim whose method_6063 value is above 100
	 * counts as hostile for the higher odds. Credits are compared before and after so the spin
	 * message appears only when one was actually gained.
	 */
	public static void creditKill(net.minecraft.class_3222 player, net.minecraft.class_1309 victim) {
		if (!HollowHarvestCrusade.eligibleKill(player, victim)) return;
		Bank bank = bank(player);
		int oldCredits = bank.credits;
		boolean levelUp = bank.credit(player.method_6051().method_43057(), victim.method_6063() > 100.0F);
		dirty(player);
		if (levelUp) player.method_7353(net.minecraft.class_2561.method_43470("Your legend grows. A Fortune point awaits in the Harvest grimoire."), false);
		if (bank.credits > oldCredits) player.method_7353(net.minecraft.class_2561.method_43470("A Gilded Fate spin is earned. Open the grimoire's Fortune page."), true);
	}

	/**
	 * Brings the five stat modifiers in line with the Bank, scans for discoveries, grants the
	 * starter once, and finally calls HollowHarvestTreasure.unshrink.
	 */
	public static void refresh(net.minecraft.class_3222 player) {
		Bank bank = bank(player);
		boolean active = on(player);
		for (int stat = 0; stat < 5; stat++) {
			net.minecraft.class_1324 instance = player.method_5996(ATTRIBUTES[stat]);
			if (instance == null) continue;
			double desired = AMOUNTS[stat] * bank.ranks[stat];
			net.minecraft.class_1322 existing = instance.method_6199(MODIFIERS[stat]);
			// An existing modifier is removed when Fortune is off, the rank gives zero, or its
			// amount no longer matches. Only then is a new one added, since the same id cannot be
			// added twice.
			if (existing != null && (!active || desired == 0 || existing.method_6186() != desired)) instance.method_6200(MODIFIERS[stat]);
			if (active && desired > 0 && instance.method_6199(MODIFIERS[stat]) == null) {
				instance.method_26835(new net.minecraft.class_1322(MODIFIERS[stat], "Hollow Harvest Fortune: " + STATS[stat], desired,
						net.minecraft.class_1322.class_1323.field_6328));
			}
		}
		// After modifiers change, the method_6032 value is capped at method_6063, so lowering a
		// stat leaves no value above its new limit.
		if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
		// Discovery only runs while a found flag is still false; once both are set the inventory
		// scan stops.
		if (active && (!bank.foundNetherite || !bank.foundDiamond)) discover(player);
		if (active && !bank.starter) {
			// Claim first: once it is durable, later refresh ticks cannot re-grant it.
			bank.starter = true;
			bank.credits = Math.min(CREDIT_CAP, bank.credits + STARTER_SPINS);
			dirty(player);
			HollowHarvestRunStore runs = HollowHarvestRunStore.get(player.method_5682());
			HollowHarvestRunStore.Run run = runs.player(player.method_5667());
			// The starter reroll grant is capped at 99 in the run store. The first hand is granted
			// only when the run has no rewards, earned cards or hand yet, so an existing run is
			// not topped up.
			run.freeRerolls = Math.min(99, run.freeRerolls + STARTER_REROLLS);
			if (run.rewards == 0 && run.earned.isEmpty() && run.hand.isEmpty()) run.rewards = 1;
			runs.method_80();
			player.method_7353(net.minecraft.class_2561.method_43470("Hollow Harvest starter: 1 Gilded Fate spin, a first hand of tarot cards and 3 free reshuffles.")
					.method_27694(style -> style.method_36139(0xF59B42)), false);
		}
		HollowHarvestTreasure.unshrink(player, bank);
	}

	/**
	 * Runs only while PAYOUT has entries. An entry whose tick has come is always removed, whether
	 * or not a claim happens: offline, non-actable or empty-bank players just lose the auto-claim.
	 * Entries that are not due stay queued.
	 */
	private static void payouts(net.minecraft.server.MinecraftServer server) {
		long tick = server.method_30002().method_8510();
		PAYOUT.entrySet().removeIf(entry -> {
			if (tick < entry.getValue()) return false;
			net.minecraft.class_3222 player = server.method_3760().method_14602(entry.getKey());
			if (player == null || !actable(player) || bank(player).prizes.isEmpty()) return true;
			int before = bank(player).prizes.size();
			// claim may refuse, for example when the inventory is full. Its message is still
			// shown, and the prize-count comparison below plays the sound only if a prize was
			// actually taken.
			String result = claim(player);
			player.method_7353(net.minecraft.class_2561.method_43470(result).method_27694(style -> style.method_36139(0xF2C14E)), true);
			if (bank(player).prizes.size() < before) player.method_37908().method_8396(null, player.method_24515(),
					net.minecraft.class_3417.field_14709, net.minecraft.class_3419.field_15248, 0.7F, 1.3F);
			HollowHarvestSlots.landed(player, result);
			HollowHarvestPumpkinControls.refreshFortune(player);
			return true;
		});
	}

	/**
	 * Removes all five Fortune modifiers regardless of rank, then caps the method_6032 value at
	 * method_6063 as refresh does.
	 */
	private static void clearAttributes(net.minecraft.class_3222 player) {
		for (int i = 0; i < 5; i++) { net.minecraft.class_1324 attribute = player.method_5996(ATTRIBUTES[i]); if (attribute != null) attribute.method_6200(MODIFIERS[i]); }
		if (player.method_6032() > player.method_6063()) player.method_6033(player.method_6063());
	}

	/**
	 * Counts any registry item whose path starts with "netherite" as netherite, which gates wishes
	 * and the larger rewards.
	 */
	private static boolean netherite(net.minecraft.class_1792 item) {
		return net.minecraft.class_7923.field_41178.method_10221(item).method_12832().startsWith("netherite");
	}

	public static boolean wishSafe(net.minecraft.class_1792 item) { return WISH_SAFE.contains(item); }

	/**
	 * Scans the inventory list field_7547 and sets foundNetherite and foundDiamond once matching
	 * items appear. The flags are never cleared, and the Store is marked dirty only when one
	 * changes.
	 */
	private static void discover(net.minecraft.class_3222 player) {
		Bank bank = bank(player);
		boolean changed = false;
		for (class_1799 stack : player.method_31548().field_7547) {
			if (stack.method_7960()) continue;
			if (!bank.foundNetherite && netherite(stack.method_7909())) { bank.foundNetherite = true; changed = true; }
			if (!bank.foundDiamond && (stack.method_31574(net.minecraft.class_1802.field_8477)
					|| stack.method_31574(net.minecraft.class_1802.field_8787)
					|| stack.method_31574(net.minecraft.class_1802.field_29022)
					|| stack.method_31574(net.minecraft.class_1802.field_8603))) {
				bank.foundDiamond = true; changed = true;
			}
		}
		if (changed) dirty(player);
	}

	public static String status(net.minecraft.class_3222 player) {
		Bank bank = bank(player);
		return bank.credits + " / " + CREDIT_CAP + " spins | " + bank.prizes.size() + " / " + PRIZE_CAP + " saved prizes | Legend "
				+ bank.level + " / " + LEVEL_CAP + " | " + bank.points + " growth points | " + bank.kills + " / " + bank.needed() + " kills";
	}
	/**
	 * Seconds left on the reel, rounded up by adding 19 before dividing by 20. Example: 21 ticks
	 * left gives 2 s, 20 ticks gives 1 s, and expired timers give 0.
	 */
	public static int spinSeconds(net.minecraft.class_3222 player) { return (int) Math.max(0, (bank(player).spinAfter - now(player) + 19) / 20); }
	/**
	 * Icon for the oldest saved prize, or a fixed default when none are saved.
	 */
	public static net.minecraft.class_1792 nextPrize(net.minecraft.class_3222 player) {
		Bank bank = bank(player);
		return bank.prizes.isEmpty() ? net.minecraft.class_1802.field_8397 : giftIcon(bank.prizes.get(0));
	}

	/**
	 * Page 1 lists stat upgrades as actions 242 to 246, page 2 lists wish slots as 247 to 249, and
	 * any other page number shows the main page (spin 240, claim 241, gift scrolls 250). Those
	 * codes must stay in step with act.
	 */
	public static List<Choice> choices(net.minecraft.class_3222 player, int page) {
		Bank bank = bank(player);
		if (page == 1) {
			List<Choice> choices = new ArrayList<>();
			for (int i = 0; i < 5; i++) choices.add(new Choice(242 + i, STAT_ICONS[i], STATS[i] + " " + bank.ranks[i] + " / " + RANK_CAP,
					GAINS[i] + " per rank. Spend 1 earned point."));
			return List.copyOf(choices);
		}
		if (page == 2) {
			List<Choice> choices = new ArrayList<>();
			for (int i = 0; i < 3; i++) choices.add(new Choice(247 + i, bank.wishes[i].method_7960()
					? net.minecraft.class_1802.field_8407 : bank.wishes[i].method_7909(),
					"Wish " + (i + 1), bank.wishes[i].method_7960() ? "Hold a discovered safe item and bind it here."
							: bank.wishes[i].method_7964().getString() + ". Hold an item to replace; empty hand clears."));
			return List.copyOf(choices);
		}
		return List.of(
				new Choice(240, net.minecraft.class_1802.field_8397, "Gilded Fate", bank.credits
						+ " earned spins. 4s reveal; rare prizes and brief curses."),
				new Choice(241, nextPrize(player), "Claim Offering", bank.prizes.isEmpty()
						? "No saved prize. Adventure to earn a spin." : TITLES[bank.prizes.get(0).result]
						+ ". " + bank.prizes.size() + " saved; inventory space required."),
				new Choice(250, HollowHarvestGift.item() == null ? net.minecraft.class_1802.field_8407
						: HollowHarvestGift.item(), "Fate Gift Scrolls",
						"Free: 50% chance / 15 minutes active play; 40% drop from mobs above 150 maximum HP."));
	}

	/**
	 * Refuses every action unless actable holds, then maps the code to a handler. Ranges 242 to
	 * 246 and 247 to 249 are turned into stat and wish indexes 0 to 4 and 0 to 2.
	 */
	public static String act(net.minecraft.class_3222 player, int action) {
		if (!actable(player)) return player.method_7337() && HollowHarvestOrigin.active(player)
				? "Fortune is paused in Creative mode. Switch to Survival to spin."
				: "Awaken and return to your own body before invoking Fortune.";
		if (action == 240) return spin(player);
		if (action == 241) return claim(player);
		if (action == 250) return HollowHarvestGift.status(player);
		if (action == 251) return HollowHarvestSlots.disc(player);
		if (action >= 242 && action <= 246) return spend(player, action - 242);
		if (action >= 247 && action <= 249) return wish(player, action - 247);
		return "That Fortune rite is unknown.";
	}

	/**
	 * Converts a roll over the legacy WEIGHTS total into a result, through FortuneWeaponRewards.
	 */
	public static int resultForRoll(int selection) { return FortuneWeaponRewards.legacyResultForRoll(selection); }

	/**
	 * Check order matters: cooldown, then credits, then a full queue, each refusing before
	 * anything is spent. discover runs before the roll so that prepare sees up-to-date found
	 * flags.
	 */
	private static String spin(net.minecraft.class_3222 player) {
		Bank bank = bank(player); long tick = now(player);
		if (tick < bank.spinAfter) return "Fate turns for " + spinSeconds(player) + "s.";
		if (bank.credits <= 0) return "Earn a Gilded Fate spin from hostile adventures first.";
		if (bank.prizes.size() >= PRIZE_CAP) return "Claim saved offerings before spinning again.";
		discover(player);
		HollowHarvestSlots.Lucky lucky = HollowHarvestSlots.special(player);
		int result = lucky != null ? lucky.result() : hollowRoll(player);
		// When the lucky result cannot be prepared, lucky is dropped and one ordinary roll is
		// tried instead. A thrown exception or a second null still returns without spending the
		// credit.
		Prize prize; try { prize = prepare(player, result); if (prize == null && lucky != null) { lucky = null; prize = prepare(player, hollowRoll(player)); } }
		catch (RuntimeException unavailable) { return "That offering is unavailable; no spin was spent."; }
		if (prize == null) return "That offering is unavailable; no spin was spent.";
		if (lucky != null) prize.creature = lucky.creature();
		// The credit is spent only after a prize exists. The prize's due tick also becomes the
		// PAYOUT time, so claim's spinAfter check has already passed when payouts fires.
		bank.credits--; bank.prizes.add(prize); bank.spinAfter = tick + SPIN_TICKS; dirty(player);
		PAYOUT.put(player.method_5667(), bank.spinAfter);
		HollowHarvestSlots.spun(player, prize, new class_1799(giftIcon(prize)), player.method_37908().method_8510());
		return "The reels spin...";
	}

	/**
	 * Builds a result-16 prize from a random weapon, recording its registry id so that read and
	 * resolveWeapon can rebuild it. Returns null when no weapon is available.
	 */
	private static Prize weaponPrize(net.minecraft.class_3222 player) {
		class_1799 stack = FortuneWeaponRewards.random(player);
		if (stack.method_7960()) return null;
		Prize prize = new Prize(); prize.result = 16;
		prize.weaponId = net.minecraft.class_7923.field_41178.method_10221(stack.method_7909()).toString();
		prize.items.add(stack); return prize;
	}

	/**
	 * Rebuilds the weapon stack from its saved id each time it is called, replacing any old items.
	 * Returns false and leaves items empty when the id no longer resolves; other results are left
	 * alone and give true.
	 */
	private static boolean resolveWeapon(Prize prize) {
		if (prize.result != 16) return true;
		class_1799 stack = FortuneWeaponRewards.resolve(prize.weaponId);
		prize.items.clear();
		if (stack.method_7960()) return false;
		prize.items.add(stack); return true;
	}

	/**
	 * Adds one stack whose count is capped by the item's method_7882 value, so each entry fits the
	 * single-slot count checks used on read and delivery.
	 */
	private static void item(Prize prize, net.minecraft.class_1792 item, int count) {
		prize.items.add(new class_1799(item, Math.min(count, item.method_7882())));
	}

	/** Builds the prize for a result, or null when it cannot be granted to this player right now. */
	private static Prize prepare(net.minecraft.class_3222 player, int result) {
		Prize prize = new Prize();
		prize.result = result;
		Bank bank = bank(player);
		switch (result) {
			// These results carry no items; their effects happen in deliverGift.
			case 0: case 11: case 12: case 17: case 18: case 19: case 20: case 26: case 27: case 28: case 31:
				break;
			case 1:
				item(prize, net.minecraft.class_1802.field_8620, 12);
				item(prize, net.minecraft.class_1802.field_8695, 8);
				item(prize, net.minecraft.class_1802.field_27022, 24);
				item(prize, net.minecraft.class_1802.field_8725, 24);
				break;
			case 2:
				item(prize, net.minecraft.class_1802.field_8176, 16);
				item(prize, net.minecraft.class_1802.field_8071, 8);
				break;
			case 3: item(prize, net.minecraft.class_1802.field_8620, 24); break;
			case 4:
				item(prize, net.minecraft.class_1802.field_8695, 16);
				item(prize, net.minecraft.class_1802.field_8463, 1);
				break;
			case 5: item(prize, net.minecraft.class_1802.field_8687, 16); break;
			case 6: item(prize, net.minecraft.class_1802.field_8463, 3); break;
			case 7: item(prize, net.minecraft.class_1802.field_8287, 32); break;
			case 8: item(prize, net.minecraft.class_1802.field_8477, 8); break;
			case 9:
				loot(player, prize, "armor_boots", net.minecraft.class_1802.field_8660);
				loot(player, prize, "armor_leggings", net.minecraft.class_1802.field_8396);
				loot(player, prize, "armor_chestplate", net.minecraft.class_1802.field_8523);
				loot(player, prize, "armor_helmet", net.minecraft.class_1802.field_8743);
				break;
			case 10: loot(player, prize, "artifact", net.minecraft.class_1802.field_8288); break;
			case 13:
				// Netherite players get 2 of the first item; everyone else gets 8 of the second.
				item(prize, bank.foundNetherite ? net.minecraft.class_1802.field_22020 : net.minecraft.class_1802.field_8477,
						bank.foundNetherite ? 2 : 8);
				break;
			case 14:
				item(prize, net.minecraft.class_1802.field_8477, 32);
				if (bank.foundNetherite) item(prize, net.minecraft.class_1802.field_22020, 4);
				item(prize, net.minecraft.class_1802.field_8463, 4);
				break;
			case 15: {
				// A random bound wish, or diamonds when no usable wish is bound.
				List<class_1799> wishes = java.util.Arrays.stream(bank.wishes)
						.filter(stack -> !stack.method_7960() && wishSafe(stack.method_7909())
								&& (!netherite(stack.method_7909()) || bank.foundNetherite)).toList();
				// One random usable wish, count 1, is picked with the player's random source; with
				// no usable wish, 8 of the fallback item are given.
				item(prize, wishes.isEmpty() ? net.minecraft.class_1802.field_8477
						: wishes.get(player.method_6051().method_43048(wishes.size())).method_7909(),
						wishes.isEmpty() ? 8 : 1);
				break;
			}
			case 21:
				item(prize, net.minecraft.class_1802.field_8137, 1);
				item(prize, net.minecraft.class_1802.field_8477, 24);
				item(prize, net.minecraft.class_1802.field_8687, 24);
				// Netherite players get the extra netherite reward and skip the final item,
				// because the break leaves the case early.
				if (bank.foundNetherite) { item(prize, net.minecraft.class_1802.field_22020, 2); break; }
				item(prize, net.minecraft.class_1802.field_8463, 4);
				break;
			case 22:
				// This and the next case return null until the matching discovery flag is set,
				// which makes spin fall back or refuse without spending.
				if (!bank.foundDiamond) return null;
				item(prize, net.minecraft.class_1802.field_8477, 64);
				break;
			case 23:
				if (!bank.foundNetherite) return null;
				item(prize, net.minecraft.class_1802.field_22020, 64);
				break;
			case 24: {
				List<class_1799> set = HollowHarvestTreasure.armorSet(player, bank.foundDiamond, bank.foundNetherite);
				// With no armour set available, the result becomes 9 (single loot pieces), so the
				// saved prize carries result 9 rather than 24.
				if (set.isEmpty()) return prepare(player, 9);
				prize.items.addAll(set);
				break;
			}
			case 25: {
				class_1799 first = HollowHarvestTreasure.weapon(player, bank.foundNetherite);
				if (first.method_7960()) return null;
				prize.items.add(first);
				// There is a 1 in 4 chance of a second weapon, added only if that roll produces
				// one.
				if (player.method_6051().method_43048(4) == 0) {
					class_1799 second = HollowHarvestTreasure.weapon(player, bank.foundNetherite);
					if (!second.method_7960()) prize.items.add(second);
				}
				break;
			}
			case 29:
				// Result 29 cannot be prepared when the world's method_8407 value equals
				// field_5801, and result 30 only when the world's key equals field_25179.
				if (player.method_51469().method_8407() == net.minecraft.class_1267.field_5801) return null;
				break;
			case 30:
				if (player.method_51469().method_27983() != net.minecraft.class_1937.field_25179) return null;
				break;
			default:
				return null;
		}
		return prize;
	}

	/**
	 * Rolls the "fortune_seeker" loot table with the player's position and the player as context.
	 * The first stack with a valid count is copied into the prize; if none qualifies, one fallback
	 * item is added, so each call adds exactly one stack.
	 */
	private static void loot(net.minecraft.class_3222 player, Prize prize, String table, net.minecraft.class_1792 fallback) {
		net.minecraft.class_8567 context = new net.minecraft.class_8567.class_8568(player.method_51469())
				.method_51874(net.minecraft.class_181.field_24424, player.method_19538())
				.method_51874(net.minecraft.class_181.field_1226, player)
				.method_51875(net.minecraft.class_173.field_1179);
		net.minecraft.class_52 selected = player.method_5682().method_3857()
				.getLootTable(new net.minecraft.class_2960("fortune_seeker", table));
		java.util.List<class_1799> loot = selected.method_51878(context);
		var stack = loot.stream().filter(item -> !item.method_7960()
				&& item.method_7947() > 0 && item.method_7947() <= item.method_7914()).findFirst();
		if (stack.isPresent()) prize.items.add(stack.get().method_7972());
		else item(prize, fallback, 1);
	}

	/** Rolls a random gift from the legacy weights, or a modded weapon. */
	public static Prize prepareGift(net.minecraft.class_3222 player) {
		// When FortuneWeaponRewards.chooseWeapon says so the gift is a weapon; otherwise it rolls
		// the legacy table through resultForRoll.
		return prepareGift(player, FortuneWeaponRewards.chooseWeapon(player)
				? 16
				: resultForRoll(player.method_6051().method_43048(java.util.Arrays.stream(WEIGHTS).sum())));
	}

	public static Prize prepareGift(net.minecraft.class_3222 player, int result) {
		// Discovery runs first so that found flags gate the gift. For result 11, players for whom
		// HollowHarvestOrigin.selected is false also get the 16-item stack that giftDetail
		// describes.
		discover(player);
		Prize prize = result == 16 ? weaponPrize(player) : prepare(player, result);
		if (prize != null && result == 11 && !HollowHarvestOrigin.selected(player)) item(prize, net.minecraft.class_1802.field_8153, 16);
		return prize;
	}
	/**
	 * Weapon prizes show their resolved item and creature prizes show the creature's egg.
	 * Everything else, including an unresolved weapon, uses ICONS by result.
	 */
	public static net.minecraft.class_1792 giftIcon(Prize prize) {
		if (prize == null) return net.minecraft.class_1802.field_8397;
		if (prize.result == 16 && resolveWeapon(prize)) return prize.items.get(0).method_7909();
		if (HollowHarvestSlots.creaturePrize(prize.result)) return HollowHarvestSlots.egg(prize.creature);
		return ICONS[prize.result];
	}
	public static String giftTitle(Prize prize) { return prize == null ? "Unwritten Fortune" : TITLES[prize.result]; }
	/**
	 * Describes what claiming will do. Effect-only results get fixed text, weapon and armour
	 * results list item names, and anything else lists counts and names of its items.
	 */
	public static String giftDetail(net.minecraft.class_3222 player, Prize prize) {
		if (prize == null) return "Choose Fortune to reveal one offering.";
		if (prize.result == 16 && !resolveWeapon(prize))
			return "The exact weapon stays saved until its mod returns.";
		if (prize.result == 0) return "5 seconds Wither and 10 seconds Slowness. Gear remains safe.";
		if (prize.result == 12) return "Luck V for 30 minutes.";
		if (HollowHarvestSlots.creaturePrize(prize.result))
			return "A tamed " + HollowHarvestSlots.creatureName(prize.creature)
					+ (prize.result == 18 ? " hatchling" : "") + " joins you.";
		if (prize.result == 19) return "Strength II, Speed II and Haste II for 10 minutes.";
		if (prize.result == 21)
			return prize.items.stream().map(item -> item.method_7947() + " " + item.method_7964().getString())
					.collect(java.util.stream.Collectors.joining(", ")) + " and 3 more spins.";
		if (prize.result == 20) return "12 tarot reshuffles and 4 spins.";
		if (prize.result == 24 || prize.result == 25) return prize.items.stream()
				.map(item -> item.method_7964().getString()).collect(java.util.stream.Collectors.joining(", "));
		if (prize.result == 26) return "Treasure chests rise from the ground around you.";
		if (prize.result == 27) return "Jump Boost III and Slow Falling for 10 minutes.";
		if (prize.result == 28) return "Nearby monsters are dragged to you, glowing.";
		if (prize.result == 29) return "A boss answers the reels, stronger than its own kind.";
		if (prize.result == 30) return "The road throws you somewhere far away.";
		if (prize.result == 31) return HollowHarvestTreasure.pehkui()
				? "Half size for 5 minutes." : "Slowness and Weakness for 2 minutes.";
		if (prize.result == 11) return HollowHarvestOrigin.selected(player)
				? "Your ravens offer up to 25 Dread; no pets spawn."
				: "16 feathers + Luck I for 60 seconds; no pets spawn.";
		return prize.items.stream().map(item -> item.method_7947() + " " + item.method_7964().getString())
				.collect(java.util.stream.Collectors.joining(", "));
	}
	/** Checks whether a prize can be delivered; returns the reason it cannot, or null. */
	public static String giftPrerequisite(net.minecraft.class_3222 player, Prize prize, int freeScrollSlots) {
		// Reject stale or corrupt prizes before any item is handed out.
		if (prize == null || prize.result < 0 || prize.result >= TITLES.length
				|| prize.items.size() > 4 || prize.items.stream().anyMatch(item -> item.method_7960()
					|| item.method_7947() < 1 || item.method_7947() > item.method_7914()))
			return "This offering is unavailable; your scroll is unchanged.";
		// The weapon is resolved here, which refills prize.items, before the slot count below uses
		// that list.
		if (prize.result == 16 && !resolveWeapon(prize))
			return "The weapon's mod is unavailable. Your exact offering and scroll stay saved.";
		if (HollowHarvestSlots.creaturePrize(prize.result) && !HollowHarvestSlots.known(prize.creature))
			return "That creature's mod is unavailable. Your offering stays saved until it returns.";
		// Counts empty slots 0 to 35. Only one scroll slot, the one the scroll frees on use, is
		// added on top. Example: 4 items with 3 free slots and freeScrollSlots 1 passes (3 + 1 ≥
		// 4); freeScrollSlots 5 still adds only 1.
		int free = 0;
		for (int slot = 0; slot < 36; slot++) if (player.method_31548().method_5438(slot).method_7960()) free++;
		if (free + Math.max(0, Math.min(1, freeScrollSlots)) < prize.items.size())
			return "Keep " + Math.max(0, prize.items.size() - Math.max(0, freeScrollSlots))
					+ " inventory slots free. Your scroll and offering stay saved.";
		// The raven prize is held back while Dread is already at 100, so that it is not wasted.
		if (prize.result == 11 && HollowHarvestOrigin.selected(player)
				&& HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).dread >= 100)
			return "Your Dread is full. The scroll and raven offering stay saved.";
		return null;
	}
	/** Delivers a prize to the player; null means nothing was delivered. */
	public static String deliverGift(net.minecraft.class_3222 player, Prize prize) {
		// Passes 0 scroll slots so the check needs a free inventory slot for every item. A null
		// return tells the caller nothing was delivered, and claim then restores the prize.
		if (giftPrerequisite(player, prize, 0) != null) return null;
		// Creature delivery is tried before any other effect, so a failure here returns null with
		// nothing changed.
		if (HollowHarvestSlots.creaturePrize(prize.result)
				&& !HollowHarvestSlots.deliverCreature(player, prize.creature, prize.result == 18)) return null;
		if (prize.result == 19) {
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5910, 12_000, 1));
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5904, 12_000, 1));
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5917, 12_000, 1));
		}
		// Results 20 and 21 add spin credits capped at CREDIT_CAP, and 20 also adds 12 rerolls
		// capped at 99. These are applied before the items are placed.
		if (prize.result == 21) {
			Bank bank = bank(player); bank.credits = Math.min(CREDIT_CAP, bank.credits + 3); dirty(player);
		}
		String prizeText = null;
		if (prize.result == 20) {
			Bank bank = bank(player); bank.credits = Math.min(CREDIT_CAP, bank.credits + 4); dirty(player);
			HollowHarvestRunStore runs = HollowHarvestRunStore.get(player.method_5682());
			HollowHarvestRunStore.Run run = runs.player(player.method_5667());
			run.freeRerolls = Math.min(99, run.freeRerolls + 12); runs.method_80();
		}
		if (prize.result == 26) {
			int spawned = HollowHarvestTreasure.treasureField(player);
			// A treasure field that spawns nothing counts as not delivered, so the prize goes back
			// into the queue.
			if (spawned == 0) return null; prizeText = spawned + " treasure chests rise around you.";
		}
		if (prize.result == 27) {
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5913, 12_000, 2));
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5906, 12_000, 0));
		}
		if (prize.result == 28) {
			int pulled = HollowHarvestTreasure.magnet(player);
			prizeText = pulled == 0 ? "The reels call, but no monster is near."
					: pulled + " monsters are dragged to you!";
		}
		if (prize.result == 29) {
			String boss = HollowHarvestTreasure.debt(player);
			prizeText = boss == null ? "The debt is forgiven this time."
					: boss + " comes for you in 5 seconds!";
		}
		if (prize.result == 30) {
			String destination = HollowHarvestTreasure.lostRoad(player);
			prizeText = destination == null ? "The road stays closed here."
					: "thrown to " + destination + ".";
		}
		if (prize.result == 31) HollowHarvestTreasure.shrink(player, bank(player));
		// Items go into empty slots in order, copied so that the saved Prize stacks are never the
		// ones handed out. giftPrerequisite already ensured there are enough slots.
		java.util.ArrayList<Integer> freeSlots = new java.util.ArrayList<>();
		for (int slot = 0; slot < 36; slot++)
			if (player.method_31548().method_5438(slot).method_7960()) freeSlots.add(slot);
		for (int i = 0; i < prize.items.size(); i++)
			player.method_31548().method_5447(freeSlots.get(i), prize.items.get(i).method_7972());
		player.method_31548().method_5431();
		if (prize.result == 0) {
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5920, 100, 0, false, false));
			player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5909, 200, 0, false, false));
		} else if (prize.result == 12) player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5926, 36_000, 4, false, false));
		else if (prize.result == 11) {
			if (HollowHarvestOrigin.selected(player)) {
				HollowHarvestStore store = HollowHarvestStore.get(player.method_5682());
				HollowHarvestStore.Soul soul = store.player(player.method_5667());
				// Selected players get 25 Dread, capped at 100; others get the short effect
				// instead.
				soul.dread = Math.min(100, soul.dread + 25); store.method_80();
			} else player.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5926, 1_200,
					0, false, false));
		}
		player.field_7512.method_7623();
		// Outcome text from a world event, such as a magnet or boss, takes priority over the
		// static giftDetail line.
		return giftTitle(prize) + ": " + (prizeText != null ? prizeText : giftDetail(player, prize));
	}
	/**
	 * Claims the oldest saved prize. It refuses during the reel, during a 10-tick claim cooldown,
	 * with an empty queue, without enough free slots, or when Dread is full for the raven prize.
	 */
	private static String claim(net.minecraft.class_3222 player) {
		Bank bank = bank(player); long tick = now(player);
		if (tick < bank.spinAfter) return "Let the reels finish turning.";
		if (tick < bank.claimAfter) return "An offering is already being claimed.";
		if (bank.prizes.isEmpty()) return "No saved offerings wait. Adventure to earn a spin.";
		Prize prize = bank.prizes.get(0);
		java.util.ArrayList<Integer> free = new java.util.ArrayList<>();
		for (int i = 0; i < 36; i++) if (player.method_31548().method_5438(i).method_7960()) free.add(i);
		if (free.size() < prize.items.size()) return "Keep " + prize.items.size() + " inventory slots free. Your offering stays saved.";
		if (prize.result == 11 && HollowHarvestStore.get(player.method_5682())
				.player(player.method_5667()).dread >= 100) return "Your Dread is full. The raven offering stays saved.";
		// The prize is removed before delivery, so a second claim in the same moment cannot take
		// it again. If delivery returns null, it goes back to the front of the queue.
		bank.prizes.remove(0); bank.claimAfter = tick + 10; dirty(player);
		String delivered = deliverGift(player, prize);
		if (delivered == null) { bank.prizes.add(0, prize); dirty(player); return "The offering could not be delivered; it remains saved."; }
		// Results 20 and above return deliverGift's own text. Lower results get a fixed line here,
		// with 17 to 19 reusing giftDetail.
		if (prize.result >= 20) return delivered;
		return TITLES[prize.result] + (prize.result == 11 ? ": your ravens offer up to 25 Dread (not spawned pets)."
				: prize.result == 0 ? ": a brief 5s Wither / 10s Slowness curse."
				: prize.result == 12 ? ": Luck V for 30 minutes."
				: prize.result >= 17 ? ": " + giftDetail(player, prize)
				: " claimed.");
	}

	/**
	 * Spends one point, then starts a 10-tick cooldown shared with wish. refresh is called right
	 * away so the new modifier applies without waiting for the periodic pass.
	 */
	private static String spend(net.minecraft.class_3222 player, int stat) {
		Bank bank = bank(player);
		if (now(player) < bank.spendAfter) return "Let that growth point settle.";
		if (!bank.spend(stat)) return bank.ranks[stat] >= RANK_CAP ? "That growth has reached its tenth rank." : "Defeat more hostile creatures to earn a growth point.";
		bank.spendAfter = now(player) + 10; dirty(player); refresh(player);
		return STATS[stat] + " grows to " + bank.ranks[stat] + " / " + RANK_CAP + ". " + GAINS[stat] + ".";
	}

	/**
	 * An empty hand clears the slot; any other held item must be in WISH_SAFE. discover runs
	 * before the netherite check so that carried netherite can unlock the wish in this same call.
	 * Only the item type is stored, as a fresh stack.
	 */
	private static String wish(net.minecraft.class_3222 player, int index) {
		Bank bank = bank(player);
		if (now(player) < bank.spendAfter) return "Let that wish settle.";
		class_1799 held = player.method_6047();
		if (!held.method_7960() && !wishSafe(held.method_7909())) return "That item is not in the survival-safe wish catalogue.";
		discover(player);
		if (!held.method_7960() && netherite(held.method_7909()) && !bank.foundNetherite) return "Discover netherite before wishing for it.";
		bank.wishes[index] = held.method_7960() ? class_1799.field_8037 : new class_1799(held.method_7909());
		bank.spendAfter = now(player) + 10; dirty(player);
		return held.method_7960() ? "Wish " + (index + 1) + " cleared."
				: "Wish " + (index + 1) + " binds " + held.method_7964().getString() + ". Wishes grant a clean item, never copied NBT.";
	}

	private HollowHarvestFortune() {}
}
