package dev.prince.grimwake.reanimgear;

import dev.prince.grimwake.reanimgear.mixin.SmithingTransformAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1738;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1831;
import net.minecraft.class_1852;
import net.minecraft.class_1856;
import net.minecraft.class_1863;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_5455;
import net.minecraft.class_8059;
import net.minecraft.class_8060;
import net.minecraft.server.MinecraftServer;

/**
 * Derives what a piece of gear can be broken back into, from the server's own
 * crafting and smithing recipes.
 *
 * <h3>Which recipe is "the" recipe</h3>
 *
 * Special crafting recipes and recipes that consume their own output are skipped.
 * Of the rest, a recipe making a single item is preferred, ties go to the one with
 * fewer ingredients, and remaining ties to the lexicographically least id. Only when
 * no crafting recipe produces the item is a smithing-transform recipe used.
 *
 * <h3>Which ingredient is "the" ingredient</h3>
 *
 * An ingredient can list several alternatives. The first one that is neither
 * wearable nor leaves a crafting remainder is taken; failing that, the first one.
 *
 * <h3>Recursion</h3>
 *
 * Wearable ingredients (tools, weapons, armour) are broken down into their own
 * materials, up to {@link #MAX_DEPTH} steps deep. A smithing addition is only
 * broken down when it yields at least two materials. Ingredients that leave a
 * crafting remainder are not counted.
 */
public final class Salvage {
	/** Fraction of the materials returned for a fully worn piece. */
	public static final double KEEP = 0.50;

	/** Fraction of the materials returned for an undamaged or undamageable piece. */
	public static final double KEEP_FULL = 0.75;

	private Salvage() {
	}

	/** How many recipe steps deep {@link #compute} may recurse. */
	private static final int MAX_DEPTH = 3;

	private static final Map<class_1792, Map<class_1792, Double>> CACHE = new HashMap<>();

	static void clear() {
		CACHE.clear();
	}

	/**
	 * What breaking this piece returns.
	 *
	 * <p>Integer counts, and never an empty list for a piece that had a material:
	 * if every share rounds down to zero, one of the largest share is returned.
	 */
	public static List<class_1799> materials(MinecraftServer server, class_1799 piece) {
		if (server == null || piece == null || piece.method_7960()) {
			return List.of();
		}
		Map<class_1792, Double> full = cost(server, piece.method_7909());
		if (full.isEmpty()) {
			return List.of();
		}
		// Track the largest share for the fallback while walking the map.
		double factor = factor(piece);
		ArrayList<class_1799> out = new ArrayList<>();
		class_1792 best = null;
		double bestQty = -1;
		for (Map.Entry<class_1792, Double> e : full.entrySet()) {
			// The 1e-6 lets a product that lands just under a whole number still count, so a share
			// of 4.0 at factor 0.75 gives 3 even if the product comes out as 2.9999999. A share of
			// 3.0 at factor 0.5 gives 1.5, which floors to 1.
			int n = (int) Math.floor(e.getValue() * factor + 1e-6);
			// The comparison is strict, so a near-equal later share never replaces the earlier
			// one. The largest share is taken before the zero check, so it is known even when
			// nothing survives the rounding.
			if (e.getValue() > bestQty + 1e-9) {
				bestQty = e.getValue();
				best = e.getKey();
			}
			if (n > 0) {
				out.add(new class_1799(e.getKey(), n));
			}
		}
		if (out.isEmpty() && best != null) {
			out.add(new class_1799(best, 1));
		}
		return out;
	}

	/**
	 * The fraction kept, scaled between {@link #KEEP} and {@link #KEEP_FULL} by the
	 * durability the piece has left.
	 */
	public static double factor(class_1799 piece) {
		int max = piece.method_7936();
		if (max <= 0) {
			return KEEP_FULL;
		}
		// With max 250, damage 0 gives 249/249 = 1 and so KEEP_FULL, and damage 249 gives 0 and so
		// KEEP. The max(1, ...) keeps a max of 1 from dividing by zero; such a piece always gets
		// KEEP.
		double left = (double) Math.max(0, max - piece.method_7919() - 1) / Math.max(1, max - 1);
		return KEEP + (KEEP_FULL - KEEP) * Math.min(1.0, left);
	}

	/** Materials per crafted item, cached; empty when no recipe leads back. */
	public static Map<class_1792, Double> cost(MinecraftServer server, class_1792 item) {
		// The cache is keyed by item alone and an entry stays until clear(). A lookup that failed
		// is cached as well and is not retried.
		Map<class_1792, Double> hit = CACHE.get(item);
		if (hit != null) {
			return hit;
		}
		Map<class_1792, Double> r;
		try {
			r = compute(server, item, 0, new HashSet<>());
		} catch (RuntimeException e) {
			// A failed lookup is logged and cached as having no materials.
			ReanimatorGear.LOG.warn("Salvage lookup failed for {}", item, e);
			r = null;
		}
		// A null result becomes an empty map, so a missing route is cached too. Cached maps are
		// unmodifiable.
		r = r == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(r));
		CACHE.put(item, r);
		return r;
	}

	/** Number of cached entries, for the unit tests. */
	public static int cachedForTests() {
		return CACHE.size();
	}

	private static Map<class_1792, Double> compute(MinecraftServer server, class_1792 item, int depth,
			Set<class_1792> path) {
		// The path holds only the items on the current chain of calls. This stops cycles but still
		// lets sibling ingredients reach the same item.
		if (depth > MAX_DEPTH || !path.add(item)) {
			return null;
		}
		try {
			class_1863 recipes = server.method_3772();
			class_5455.class_6890 reg = server.method_30611();
			class_1799 self = new class_1799(item);
			class_3955 best = null;
			int bestScore = Integer.MAX_VALUE;
			String bestId = "";
			for (class_3955 r : recipes.method_30027(class_3956.field_17545)) {
				if (r instanceof class_1852) {
					continue;
				}
				class_1799 out;
				try {
					out = r.method_8110(reg);
				} catch (RuntimeException bad) {
					continue; // a result that cannot be read is not a route back
				}
				if (out == null || out.method_7960() || out.method_7909() != item) {
					continue;
				}
				int n = 0;
				boolean usesItself = false;
				for (class_1856 ing : r.method_8117()) {
					// Empty ingredients are skipped here and later, so they neither count toward n
					// nor add materials.
					if (ing.method_8103()) {
						continue;
					}
					n++;
					// A recipe that consumes the item it produces is not how the
					// item was made.
					if (ing.method_8093(self)) {
						usesItself = true;
					}
				}
				if (usesItself || n == 0) {
					continue;
				}
				// Prefer a single output, then fewer ingredients, then the least id.
				int score = (out.method_7947() == 1 ? 0 : 1000) + n;
				String id = r.method_8114().toString();
				if (score < bestScore || (score == bestScore && id.compareTo(bestId) < 0)) {
					bestScore = score;
					best = r;
					bestId = id;
				}
			}
			if (best != null) {
				LinkedHashMap<class_1792, Double> map = new LinkedHashMap<>();
				// Each slot is charged 1/made per item. With 2 outputs, every ingredient adds 0.5.
				// The max(1, ...) guards against a count of zero.
				int made = Math.max(1, best.method_8110(reg).method_7947());
				for (class_1856 ing : best.method_8117()) {
					if (!ing.method_8103()) {
						// Each slot calls add on its own, so an ingredient used in three slots
						// merges to 3 times its share.
						add(server, map, ing, 1.0 / made, depth, path, false);
					}
				}
				return map;
			}
			// No crafting recipe: fall back to a smithing-transform recipe that
			// produces the item, splitting it into its base and addition.
			for (class_8059 r : recipes.method_30027(class_3956.field_25388)) {
				if (!(r instanceof class_8060 t)) {
					continue;
				}
				class_1799 out;
				try {
					out = r.method_8110(reg);
				} catch (RuntimeException bad) {
					continue; // a result that cannot be read is not a route back
				}
				if (out == null || out.method_7960() || out.method_7909() != item) {
					continue;
				}
				SmithingTransformAccessor a = (SmithingTransformAccessor) t;
				LinkedHashMap<class_1792, Double> map = new LinkedHashMap<>();
				add(server, map, a.grimwake$base(), 1.0, depth, path, false);
				add(server, map, a.grimwake$addition(), 1.0, depth, path, true);
				// An empty result becomes null so the caller treats it as no route.
				return map.isEmpty() ? null : map;
			}
			return null;
		} finally {
			// Runs on every exit, including null returns and exceptions, so the path never keeps a
			// finished item.
			path.remove(item);
		}
	}

	/**
	 * Tools, weapons, armour and anything damageable; such ingredients are broken
	 * down into their own materials rather than counted as they are.
	 */
	static boolean wearable(class_1799 s) {
		return s.method_7963()
				|| s.method_7909() instanceof class_1831
				|| s.method_7909() instanceof class_1738;
	}

	private static void add(MinecraftServer server, Map<class_1792, Double> map, class_1856 ing, double qty, int depth,
			Set<class_1792> path, boolean addition) {
		if (ing == null || ing.method_8103()) {
			return;
		}
		class_1799[] stacks = ing.method_8105();
		if (stacks.length == 0) {
			return;
		}
		// stacks[0] stands when every alternative is wearable or leaves a remainder.
		class_1799 pick = stacks[0];
		for (class_1799 s : stacks) {
			// Prefer an alternative that is neither wearable nor leaves a remainder.
			if (!wearable(s) && !s.method_7909().method_7857()) {
				pick = s;
				break;
			}
		}
		class_1792 it = pick.method_7909();
		if (it.method_7857()) {
			return; // an ingredient that leaves a remainder, like a bucket, is not counted
		}
		if (wearable(pick)) {
			// Wearable ingredients are broken down into their own materials.
			Map<class_1792, Double> sub = compute(server, it, depth + 1, path);
			if (sub != null) {
				sub.forEach((k, v) -> map.merge(k, v * qty, Double::sum));
			}
			return;
		}
		if (addition) {
			// A smithing addition is only broken down when it yields at least two
			// materials; otherwise it is counted as it is below.
			Map<class_1792, Double> sub = compute(server, it, depth + 1, path);
			// An addition with a single material keeps the addition itself rather than that one
			// material.
			if (sub != null && sub.size() >= 2) {
				sub.forEach((k, v) -> map.merge(k, v * qty, Double::sum));
				return;
			}
		}
		// The ingredient's stack count multiplies its share, at least 1.
		map.merge(it, qty * Math.max(1, pick.method_7947()), Double::sum);
	}
}
