package dev.prince.grimwake.betatester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_269;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Watches cooldown scoreboard objectives of beta testers and shortens a
 * freshly started cooldown to a fifth of its length.
 *
 * {@link Kind#COUNTDOWN} scores count down to zero; {@link Kind#UNTIL}
 * scores hold a game-time point; {@link Kind#UNTIL_CLOCK} scores hold a
 * point measured against a second score.
 */
final class BetaScores {
	enum Kind { COUNTDOWN, UNTIL, UNTIL_CLOCK }

	/** One watched objective. */
	record Spec(String obj, Kind kind, int step, String clockHolder, String clockObj, boolean sculk, int defer) {}

	/**
	 * step rounds cut values up to a multiple of itself, and defer delays the cut by that many
	 * server ticks.
	 */
	static Spec countdown(String o, int s) { return new Spec(o, Kind.COUNTDOWN, s, null, null, false, 0); }
	static Spec until(String o) { return new Spec(o, Kind.UNTIL, 1, null, null, false, 0); }

	/** The watched objectives. */
	static final List<Spec> SPECS = List.of(
		until("ry.tuntil"),
		until("ry.flooduntil"),
		until("ry.quakeuntil"),
		until("ry.vomituntil"),
		until("vr.cd"),
		until("ht.oil1"), until("ht.oil2"), until("ht.oil3"),
		until("lg.reveal"),
		new Spec("sculk.huntil", Kind.UNTIL, 1, null, null, true, 0),
		new Spec("sculk.wuntil", Kind.UNTIL, 1, null, null, true, 0),
		new Spec("cb.pointdue", Kind.UNTIL_CLOCK, 1, "#now", "cb.tmp", false, 0),
		new Spec("fr.groundcd", Kind.UNTIL_CLOCK, 1, "#clock", "fr.clock", false, 0),
		countdown("cb.arrowcd", 1),
		countdown("cb.cagecd", 1),
		countdown("cb.cooldown", 1),
		countdown("cb.famcd", 1),
		countdown("cb.novacd", 1),
		countdown("cb.rushcd", 1),
		countdown("cb.shellcd", 1),
		countdown("cb.stickycd", 1),
		countdown("cb.wickcd", 1),
		countdown("fr.corruptcd", 1),
		countdown("gt.castcd", 1),
		countdown("gt.echocd", 1),
		countdown("gt.fearcd", 1),
		countdown("gt.lanterncd", 1),
		countdown("ht.berserkcd", 5),
		countdown("ht.campcd", 5),
		countdown("ht.rushcd", 5),
		countdown("ht.standcd", 5),
		countdown("ht.totemcd", 5),
		countdown("ht.volleycd", 5),
		countdown("hx.cd", 1),
		countdown("hx.buffcd", 1),
		countdown("hx.sealcd", 1),
		countdown("lg.archcd", 1),
		countdown("lg.fixcd", 1),
		countdown("lg.rushcd", 1),
		countdown("lg.stealcd", 1),
		countdown("lg.throwcd", 1),
		countdown("lg.volleycd", 1),
		countdown("lg.acquirecd", 1),
		countdown("li.cd", 1),
		countdown("li.mcd", 1),
		countdown("li.pulse", 1),
		countdown("li.suffcd", 1),
		countdown("li.surveycd", 1),
		countdown("ro.spell", 1),
		countdown("ro.cd", 1),
		countdown("ro.candlecd", 1),
		countdown("ro.deathcd", 1),
		countdown("ro.vbolt", 1),
		countdown("sculk.infectcd", 1),
		countdown("ss.lcd", 1),
		countdown("ss.travelcd", 1),
		countdown("bvb.cd", 1),
		new Spec("ry.cool", Kind.COUNTDOWN, 20, null, null, false, 2));

	/**
	 * Game time is taken modulo M so that points fit in an int score.
	 */
	static final long M = 2147483647L;
	/** Sentinel: no sample taken yet. */
	private static final long UNKNOWN = Long.MIN_VALUE;

	/** last sample, parallel to SPECS, this session only */
	private static final Map<UUID, long[]> LAST = new HashMap<>();
	/** (holder, spec, opening sample, due tick) */
	private record Due(UUID id, int spec, int jump, int at) {}
	/**
	 * Cuts waiting for Spec.defer. An entry leaves when it falls due, or when its holder is
	 * forgotten or cleared.
	 */
	private static final List<Due> DUE = new ArrayList<>();
	/** cuts per objective */
	static final Map<String, Integer> CUTS = new HashMap<>();

	/**
	 * After forgetting, the next scan only records first samples and cuts nothing.
	 */
	static void forget(UUID id) { LAST.remove(id); DUE.removeIf(d -> d.id.equals(id)); }
	static void clear() { LAST.clear(); DUE.clear(); }

	static void tick(MinecraftServer server) {
		if (!BetaTester.anyServer()) return;
		class_2995 board = server.method_3845();
		int serverTick = server.method_3780();
		long now = server.method_30002().method_8510() % M;

		// Deferred cuts, applied once their delay has passed
		Iterator<Due> it = DUE.iterator();
		while (it.hasNext()) {
			Due d = it.next();
			// Not yet due, so the entry stays for a later tick.
			if (d.at > serverTick) continue;
			it.remove();
			class_3222 player = server.method_3760().method_14602(d.id);
			// The entry is dropped without a cut if the holder is offline or no longer a beta
			// tester.
			if (player == null || !BetaTester.on(player)) continue;
			Spec spec = SPECS.get(d.spec);
			class_266 o = board.method_1165(spec.obj);
			String holder = player.method_5820();
			if (o == null || !board.method_1183(holder, o)) continue;
			class_267 score = board.method_1180(holder, o);
			int v = score.method_1126();
			if (v > 0) {
				// The cut is based on the value at the rise, not the current one. For example,
				// ry.cool rising to 100 with step 20 gives 20. min keeps a value that already fell
				// lower.
				int target = Math.min(v, countdownTarget(d.jump, 0, spec.step));
				if (target != v) {
					score.method_1128(target);
					CUTS.merge(spec.obj, 1, Integer::sum);
				}
				v = target;
			}
			long[] last = LAST.get(d.id);
			// The next scan then measures from the cut value.
			if (last != null) last[d.spec] = v;
		}

		for (class_3222 p : server.method_3760().method_14571()) {
			if (!BetaTester.on(p)) continue;
			// One player's failure does not stop the scan for the others.
			try { player(server, board, p, serverTick, now); }
			catch (RuntimeException e) { BetaTester.LOG.debug("beta tester: score scan failed for {}", p.method_5820(), e); }
		}
	}

	private static void player(MinecraftServer s, class_269 board, class_3222 p, int serverTick, long now) {
		String holder = p.method_5820();
		long[] last = LAST.computeIfAbsent(p.method_5667(), k -> { long[] a = new long[SPECS.size()]; Arrays.fill(a, UNKNOWN); return a; });
		for (int i = 0; i < SPECS.size(); i++) {
			Spec spec = SPECS.get(i);
			class_266 obj = board.method_1165(spec.obj);
			// Missing objective: once it exists, its first sample is only recorded.
			if (obj == null) { last[i] = UNKNOWN; continue; }
			// No score counts as 0, so a first score appearing is treated as a rise.
			if (!board.method_1183(holder, obj)) { last[i] = 0; continue; }
			class_267 score = board.method_1180(holder, obj);
			int v = score.method_1126();
			long prev = last[i];
			// A first sample is never cut, so a cooldown already running is left as it is.
			if (prev == UNKNOWN) { last[i] = v; continue; }
			if (prev == v) continue;
			int set = v;
			if (spec.kind == Kind.COUNTDOWN) {
				// a rise above the last sample means a cooldown was just started
				int floor = prev == UNKNOWN ? 0 : (int) prev;
				// Only rises are cut. Falls are the normal countdown.
				if (v > floor && v > 0) {
					if (spec.defer > 0) {
						// cut later, from tick(), once the delay has passed
						DUE.add(new Due(p.method_5667(), i, v, serverTick + spec.defer));
						last[i] = v;
						continue;
					}
					// For example, 0 rising to 100 with step 1 gives 20. Rising to 12 with step 5
					// gives ceil(2.4) = 3, rounded up to 5.
					set = countdownTarget(v, floor, spec.step);
				}
			} else {
				long clock;
				if (spec.kind == Kind.UNTIL) {
					clock = now;
				} else {
					class_266 clockObj = board.method_1165(spec.clockObj);
					// without a readable clock the remaining time is unknown,
					// so only record the sample
					if (clockObj == null || !board.method_1183(spec.clockHolder, clockObj)) {
						last[i] = v; continue;
					}
					clock = board.method_1180(spec.clockHolder, clockObj).method_1126();
				}
				// Both values are ticks remaining. A rise means a cooldown was started or
				// extended.
				long value = remaining(v, clock, spec.sculk), before = prev == UNKNOWN ? 0 : remaining(prev, clock, spec.sculk);
				if (value > before) {
					// A fifth of the new remaining time, at least 1, never below what remained
					// before. For example, clock 1000 and v 1600 give 600 remaining, set to 1120.
					long re = Math.max(before, Math.max(1, (long) Math.ceil(value * 0.2)));
					if (re < value) {
						// M is the same point as 0 modulo M, so remaining() reads it as due at 0.
						if (spec.sculk) {
							long c = (clock + re) % M; // 0 is the unwritten store
							set = (int) (c == 0 ? M : c);
						} else {
							set = (int) (clock + re);
						}
					}
				}
			}
			// Every written change is counted per objective in CUTS.
			if (set != v) { score.method_1128(set); CUTS.merge(spec.obj, 1, Integer::sum); }
			last[i] = set; // the next rise is measured from the cut value
		}
	}

	/** A fifth of the opening value, rounded up to a multiple of step, never below the floor. */
	static int countdownTarget(int opening, int floor, int step) {
		int target = (int) Math.ceil(opening * 0.2);
		// For example, opening 12 with step 5: ceil(2.4) = 3, rounded up to 5.
		if (step > 1) target = ((target + step - 1) / step) * step;
		// at least 1, at most the opening value
		target = Math.min(opening, Math.max(1, target));
		// The result is never below floor, even when floor exceeds opening.
		return Math.max(Math.max(0, floor), target);
	}

	/** Ticks from {@code clock} until {@code x} lands, with wrap-around modulo {@link #M}. */
	static long remaining(long x, long clock, boolean sculk) {
		if (sculk && x == 0) return 0; // an unset sculk timer, not a distance
		long d = (x - clock);
		// Shortest signed distance around the ring of size M. For example, x 10 and clock M − 10
		// give 20. Points already passed give 0.
		if (d > M / 2) d -= M;
		else if (d < -(M / 2)) d += M;
		return Math.max(0, d);
	}

}
