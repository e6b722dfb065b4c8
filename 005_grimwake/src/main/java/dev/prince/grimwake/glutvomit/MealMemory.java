/*
 * Saved server data that records, per player UUID, the registry ids of the last eight qualifying
 * foods they ate. ate filters a consumed stack and appends its id; takeLatest pops ids newest
 * first until one resolves to a usable item. read and method_75 turn the map into and out of a
 * compound holding one string list per player. Each change calls method_80 so the data is written
 * again.
 */
package dev.prince.grimwake.glutvomit;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_1814;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Saved per-player record of the foods most recently eaten. Keeps the newest
 * {@value #KEEP} item ids for each player.
 */
public final class MealMemory extends class_18 {
	static final int KEEP = 8;

	/**
	 * In each deque the oldest meal sits at the front and the newest at the back.
	 */
	final Map<UUID, ArrayDeque<String>> eaten = new HashMap<>();

	public static MealMemory get(MinecraftServer server) {
		// Looks the instance up in the server's saved-data store under a fixed key, building it
		// with read when stored data exists or the empty constructor otherwise.
		return server.method_30002().method_17983()
				.method_17924(MealMemory::read, MealMemory::new, "grimwake_vile_bile_meals");
	}

	static MealMemory read(class_2487 n) {
		var m = new MealMemory();
		class_2487 all = n.method_10562("eaten");
		for (String key : all.method_10541()) {
			try {
				var q = new ArrayDeque<String>();
				// Type 8 is the NBT string tag, so only string entries are read.
				class_2499 list = all.method_10554(key, 8);
				for (int i = 0; i < list.size(); i++)
					q.addLast(list.method_10608(i));
				// A key that is not a valid UUID throws here and that player's entry is skipped.
				m.eaten.put(UUID.fromString(key), q);
			} catch (IllegalArgumentException ignored) {
			}
		}
		return m;
	}

	public class_2487 method_75(class_2487 n) {
		class_2487 all = new class_2487();
		eaten.forEach((id, q) -> {
			// Empty deques are not written, so a player with no meals left disappears from the
			// saved data.
			if (q.isEmpty())
				return;
			class_2499 list = new class_2499();
			for (String s : q)
				list.add(class_2519.method_23256(s));
			all.method_10566(id.toString(), list);
		});
		n.method_10566("eaten", all);
		return n;
	}

	/**
	 * Remember the item of {@code stack} if it is food of the matching rarity
	 * and {@code p} passes the {@code rykard:origin} predicate.
	 */
	public static void ate(class_3222 p, class_1799 stack) {
		if (stack == null || stack.method_7960() || !stack.method_19267() || stack.method_7932() != class_1814.field_8906)
			return;
		// A result of zero or less means the predicate did not hold for the player.
		if (VileBile.run(p, "execute if predicate rykard:origin") <= 0)
			return;
		remember(p, class_7923.field_41178.method_10221(stack.method_7909()).toString());
	}

	private static void remember(class_3222 p, String id) {
		MealMemory m = get(p.method_5682());
		ArrayDeque<String> q = m.eaten.computeIfAbsent(p.method_5667(), k -> new ArrayDeque<>());
		q.addLast(id);
		// After the ninth meal the size is 9, so the oldest id is dropped to keep eight.
		while (q.size() > KEEP)
			q.removeFirst();
		m.method_80();
	}

	/** Removes and returns the latest usable meal; invalid ids and unknown items are dropped on the way. */
	static class_1792 takeLatest(class_3222 p) {
		MealMemory m = get(p.method_5682());
		ArrayDeque<String> q = m.eaten.get(p.method_5667());
		while (q != null && !q.isEmpty()) {
			class_2960 id = class_2960.method_12829(q.removeLast());
			// Marked dirty on each pop, since the id is gone for good even if it is then skipped.
			m.method_80();
			if (id == null)
				continue;
			class_1792 item = class_7923.field_41178.method_10223(id);
			if (item == class_1802.field_8162)
				continue;
			return item;
		}
		return null;
	}

	public static java.util.List<String> memoryForTests(class_3222 p) {
		ArrayDeque<String> q = get(p.method_5682()).eaten.get(p.method_5667());
		// Returns a copy, so tests cannot change the stored deque.
		return q == null ? java.util.List.of() : new java.util.ArrayList<>(q);
	}

	public static void rememberForTests(class_3222 p, String id) {
		remember(p, id);
	}

	public static void forgetForTests(class_3222 p) {
		MealMemory m = get(p.method_5682());
		m.eaten.remove(p.method_5667());
		m.method_80();
	}
}
