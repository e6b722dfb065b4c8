/*
 * Rolls a captured mob's loot table for a player, reduces the results to three single-item rewards
 * drawn at random and weighted by stack count, and hands them to the player. grant is the entry
 * point: it retries rewards left over from earlier grants, then calls roll, which calls three, and
 * passes each reward to deliver. Rewards that deliver cannot place are queued per player UUID in
 * the Pending object fetched from the server under one fixed key, and retried at the start of that
 * player's next grant. enrage stands apart and marks a living mob with a tag, a flag and four
 * effects.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_181;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_52;
import net.minecraft.class_5819;
import net.minecraft.class_8567;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class HunterSubdueRewards {
	public static final String RAGE_TAG = "grimwake_hunter_subdue_enraged";
	public static final int RAGE_COLOR = 0xD32F2F;
	public static final int REWARD_COUNT = 3;
	/**
	 * Bounds the loot evaluations in roll, so a table that keeps producing nothing is tried at
	 * most 16 times before the empty result is accepted.
	 */
	public static final int MAX_LOOT_ROLLS = 16;
	/**
	 * Caps the stacks collected in roll and considered in three, which also bounds the count total
	 * used for weighting.
	 */
	public static final int MAX_CANDIDATE_STACKS = 4096;

	private HunterSubdueRewards() {
	}

	/**
	 * Returns an empty list when the mob's world is not a class_3218 or its server differs from
	 * the player's. Otherwise the context names the mob, its position, a damage source built from
	 * the player, and the player in three more roles plus its luck.
	 */
	public static List<class_1799> roll(class_3222 player, class_1308 mob) {
		if (!(mob.method_37908() instanceof class_3218 world) || mob.method_5682() != player.method_5682()) {
			return List.of();
		}
		class_52 table = player.method_5682().method_3857().getLootTable(mob.method_5989());
		class_1282 damageSource = player.method_48923().method_48802(player);
		class_8567 context = new class_8567.class_8568(world)
			.method_51874(class_181.field_1226, mob)
			.method_51874(class_181.field_24424, mob.method_19538())
			.method_51874(class_181.field_1231, damageSource)
			.method_51874(class_181.field_1230, player)
			.method_51874(class_181.field_1227, player)
			.method_51874(class_181.field_1233, player)
			.method_51871(player.method_7292())
			.method_51875(class_173.field_1173);
		ArrayList<class_1799> candidates = new ArrayList<>();
		// The loop ends as soon as one evaluation yields any stack, so a second evaluation runs
		// only after an empty one.
		for (int attempt = 0; attempt < MAX_LOOT_ROLLS && candidates.isEmpty(); attempt++) {
			table.method_51880(context, mob.method_51851(), stack -> {
				// The size check applies inside a single evaluation too, so one large table cannot
				// push the list past 4096.
				if (!stack.method_7960() && stack.method_7947() > 0 && candidates.size() < MAX_CANDIDATE_STACKS) {
					candidates.add(stack.method_7972());
				}
			});
		}
		return three(candidates, world.method_8409());
	}

	/**
	 * Filters again so any list can be passed in, then draws REWARD_COUNT picks with replacement,
	 * so one stack can be chosen more than once. An empty input, or one holding only empty stacks,
	 * gives an empty list rather than three items.
	 */
	public static List<class_1799> three(List<class_1799> candidates, class_5819 random) {
		List<class_1799> legalCandidates = candidates.stream()
			.filter(stack -> !stack.method_7960() && stack.method_7947() > 0)
			.limit(MAX_CANDIDATE_STACKS)
			.toList();
		long total = 0L;
		for (class_1799 stack : legalCandidates) {
			total += stack.method_7947();
		}
		if (total <= 0L) {
			return List.of();
		}
		ArrayList<class_1799> result = new ArrayList<>(REWARD_COUNT);
		for (int i = 0; i < REWARD_COUNT; i++) {
			// Pick one item, weighted by stack count
			long chosen = Math.floorMod(random.method_43055(), total);
			// Example: counts 2, 5, 1 give total 8; chosen 0–1 hits the first stack, 2–6 the
			// second after subtracting 2, and 7 the third. floorMod keeps chosen within 0..total-1
			// even for a negative random long, so the walk ends on a stack.
			for (class_1799 stack : legalCandidates) {
				if (chosen < stack.method_7947()) {
					class_1799 one = stack.method_7972();
					// Each reward has count 1, whatever the count of the stack it came from.
					one.method_7939(1);
					result.add(one);
					break;
				}
				chosen -= stack.method_7947();
			}
		}
		return result;
	}

	/**
	 * Does nothing on the client or without a server. Pending rewards are retried before rolling,
	 * so older items go out first. A failed or empty roll ends with a chat message and no reward.
	 * The success texts say 3 items because three returns REWARD_COUNT picks whenever any
	 * candidate exists.
	 */
	public static void grant(class_3222 player, class_1308 mob) {
		if (player.method_37908().field_9236 || player.method_5682() == null) {
			return;
		}
		retryPending(player);
		List<class_1799> rewards;
		try {
			rewards = roll(player, mob);
		} catch (RuntimeException exception) {
			LoggerFactory.getLogger("Grimwake Hunter").warn("Capture reward loot evaluation failed for {}", mob.method_5864(), exception);
			player.method_7353(class_2561.method_43470("Creature captured. Its loot table could not produce a capture reward."), false);
			return;
		}
		if (rewards.isEmpty()) {
			player.method_7353(class_2561.method_43470("Creature captured. No eligible drops were found in its loot table."), false);
			return;
		}
		// Counts the rewards that went to Pending instead of the player, for the message.
		int pending = 0;
		for (class_1799 stack : rewards) {
			if (!deliver(player, stack)) {
				Pending.get(player.method_5682()).add(player.method_5667(), stack);
				pending++;
			}
		}
		// Called once after all rewards are handled, not once per stack.
		player.method_31548().method_5431();
		player.field_7512.method_7623();
		player.method_7353(class_2561.method_43470(pending == 0
			? "Capture reward: 3 items from this creature's loot table."
			: "Capture reward: 3 items. " + pending + " safely stored until the next capture because item delivery was blocked."), false);
	}

	/**
	 * Inserts into the inventory only when some slot is empty or holds a matching stack below its
	 * limit. Anything left is spawned as an item entity 0.5 above the player, with the player's
	 * UUID set on it. Returns false only when that spawn fails, after discarding the entity, so
	 * the caller queues the reward.
	 */
	private static boolean deliver(class_3222 player, class_1799 reward) {
		class_1799 remaining = reward.method_7972();
		boolean capacity = false;
		for (class_1799 current : player.method_31548().field_7547) {
			// By precedence, an empty slot passes alone, while a matching stack also needs a count
			// below the smaller of its own limit and the inventory's limit.
			if (current.method_7960() || class_1799.method_31577(current, remaining) && current.method_7947() < Math.min(current.method_7914(), player.method_31548().method_5444())) {
				capacity = true;
				break;
			}
		}
		if (capacity) {
			player.method_31548().method_7394(remaining);
		}
		if (remaining.method_7960()) {
			return true;
		}
		class_1542 dropped = new class_1542(player.method_51469(), player.method_23317(), player.method_23318() + 0.5D, player.method_23321(), remaining.method_7972());
		dropped.method_6988();
		dropped.method_48349(player.method_5667());
		if (player.method_51469().method_8649(dropped)) {
			return true;
		}
		dropped.method_31472();
		return false;
	}

	private static void retryPending(class_3222 player) {
		Pending state = Pending.get(player.method_5682());
		// The list is removed before delivery, so stacks that fail again are re-added through add
		// instead of duplicating old entries; method_80 follows because the removal changed the
		// state.
		List<class_1799> old = state.items.remove(player.method_5667());
		if (old == null) {
			return;
		}
		state.method_80();
		for (class_1799 stack : old) {
			if (!deliver(player, stack)) {
				state.add(player.method_5667(), stack);
			}
		}
	}

	/**
	 * Holds undelivered rewards keyed by player UUID. add and retryPending are the only writers in
	 * this class.
	 */
	public static final class Pending extends class_18 {
		private final Map<UUID, List<class_1799>> items = new HashMap<>();

		public static Pending get(MinecraftServer server) {
			return server.method_30002().method_17983().method_17924(Pending::read, Pending::new, "grimwake_hunter_subdue_rewards");
		}

		private void add(UUID id, class_1799 stack) {
			this.items.computeIfAbsent(id, x -> new ArrayList<>()).add(stack.method_7972());
			method_80();
		}

		/**
		 * Keys that are not valid UUIDs are skipped by catching IllegalArgumentException. Entries
		 * are requested with type 10 and cast to class_2487, and empty stacks are dropped, so a
		 * UUID whose entries are all empty gets no map entry.
		 */
		public static Pending read(class_2487 nbt) {
			Pending result = new Pending();
			for (String key : nbt.method_10541()) {
				try {
					UUID id = UUID.fromString(key);
					for (class_2520 value : nbt.method_10554(key, 10)) {
						class_1799 stack = class_1799.method_7915((class_2487)value);
						if (!stack.method_7960()) {
							result.items.computeIfAbsent(id, x -> new ArrayList<>()).add(stack);
						}
					}
				}
				catch (IllegalArgumentException ignored) {
				}
			}
			return result;
		}

		@Override
		public class_2487 method_75(class_2487 nbt) {
			this.items.forEach((id, stacks) -> {
				class_2499 list = new class_2499();
				for (class_1799 stack : stacks) {
					list.add(stack.method_7953(new class_2487()));
				}
				nbt.method_10566(id.toString(), list);
			});
			return nbt;
		}
	}

	/**
	 * Skipped on the client and for mobs that are not alive. Adds the tag, sets the marker flag
	 * when the mob implements HunterSubdueRageMarker, and applies four effects with duration -1 at
	 * amplifiers 1, 0, 1 and 0.
	 */
	public static void enrage(class_1308 mob) {
		if (mob.method_37908().field_9236 || !mob.method_5805()) {
			return;
		}
		mob.method_5780(RAGE_TAG);
		if (mob instanceof HunterSubdueRageMarker marker) {
			marker.grimwake$subdueEnraged(true);
		}
		mob.method_6092(new class_1293(class_1294.field_5910, -1, 1));
		mob.method_6092(new class_1293(class_1294.field_5904, -1, 0));
		mob.method_6092(new class_1293(class_1294.field_5907, -1, 1));
		mob.method_6092(new class_1293(class_1294.field_5912, -1, 0));
	}
}
