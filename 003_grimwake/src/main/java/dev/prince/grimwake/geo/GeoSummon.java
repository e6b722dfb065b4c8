package dev.prince.grimwake.geo;

import dev.prince.grimwake.GrimProfiler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base for GeckoLib-animated summons. A summon hovers beside its owner, attacks what the
 * owner is fighting, and vanishes when its lifetime ends or the owner is gone, in another
 * dimension, or too far away.
 */
public abstract class GeoSummon extends class_1314 implements GeoEntity {
	/** Entity status byte that triggers the attack animation on the client. */
	public static final byte STATUS_ATTACK = 4;

	/** Command tags marking entities a summon must never target. */
	public static final Set<String> COMPANION_TAGS = Set.of(
			"fr.pet", "vb.bound", "li.mount", "ht.pet",
			"ro.pet", "ro.steed", "sculk.bonded", "sculk.hound",
			"ss.phantom", "ss.leech",
			"hx.familiar", "hx.contract",
			"grimwake_protected", "grimwake.sinbound"
	);

	/** Idle loop animations, cached by name. */
	private static final Map<String, RawAnimation> LOOPS = new HashMap<>();

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	protected UUID owner;
	/**
	 * Lifetime in ticks. spawn replaces it with a clamped value, so 600 applies only to summons
	 * created some other way.
	 */
	protected int lifetime = 600;
	/**
	 * Ticks until the next strike. It counts down once per server tick and is set to 20 after each
	 * strike attempt made in reach.
	 */
	protected int cooldown;

	/** True when a summon class does not declare its own pickTarget, so the cached pick
	 *  can be used instead. */
	private static final ClassValue<Boolean> BASE_PICK = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			// Walks from the runtime class up to GeoSummon, not including GeoSummon itself. An
			// override anywhere in between disables the cached path, and only the exact
			// pickTarget(class_3222) signature counts.
			for (Class<?> c = type; c != null && c != GeoSummon.class; c = c.getSuperclass()) {
				try {
					c.getDeclaredMethod("pickTarget", class_3222.class);
					return false;
				}
				catch (NoSuchMethodException ignored) {
				}
			}
			// ClassValue computes this once per class, so the reflection runs only on the first
			// lookup.
			return true;
		}
	};

	protected GeoSummon(class_1299<? extends GeoSummon> type, class_1937 world) {
		super(type, world);
		method_5875(true);
		field_6194 = 0;
	}

	/** GeckoLib model/animation/texture handle for this summon's species. */
	public abstract class_2960 assetId();

	protected abstract String title();

	/** Render scale; subclasses may override. */
	public float modelScale() {
		return 1.0F;
	}

	/** Spawn a companion for <code>owner</code> beside them; null if it could not be spawned. */
	public static <T extends GeoSummon> T spawn(class_1299<T> type, class_3222 owner, int seconds) {
		T s = type.method_5883(owner.method_51469());
		if (s == null) return null;
		s.owner = owner.method_5667();
		// Seconds are clamped to 1..3600 before conversion, so lifetime runs from 20 to 72000
		// ticks; 10 seconds gives 200.
		s.lifetime = class_3532.method_15340(seconds, 1, 3600) * 20;
		// The position is set before the world add, so the summon enters the world already at the
		// rest spot.
		class_243 at = s.restSpot(owner);
		s.method_5808(at.field_1352, at.field_1351, at.field_1350, owner.method_36454(), 0.0F);
		// A refused add returns null and plays no sound. Callers get null for either failure.
		if (!owner.method_51469().method_8649(s)) return null;
		owner.method_51469().method_43128(null, at.field_1352, at.field_1351, at.field_1350,
				class_3417.field_14610, class_3419.field_15254, 0.4F, 1.3F);
		return s;
	}

	public UUID ownerUuid() {
		return owner;
	}

	public class_3222 owner() {
		if (owner == null || !(method_37908() instanceof class_3218 w)) return null;
		// Reuse the cached owner only while it is still alive, present and in this world.
		class_3222 cached = ownerCache;
		// The UUID check rejects a cached player that no longer matches owner, for example after
		// owner was reassigned from NBT.
		if (cached != null && !cached.method_31481() && cached.method_5805()
				&& cached.method_37908() == method_37908() && owner.equals(cached.method_5667()))
			return cached;
		// When the cache cannot be used, the UUID is looked up again; a failed lookup also clears
		// the cache.
		class_3222 p = w.method_8503().method_3760().method_14602(owner);
		// An owner who is dead or in another dimension counts as gone.
		p = (p != null && p.method_5805() && p.method_37908() == method_37908()) ? p : null;
		ownerCache = p;
		return p;
	}

	/** Last resolved owner, reused across ticks. */
	private class_3222 ownerCache;

	protected void method_5959() {
	}

	public boolean method_31746() {
		return false;
	}

	public boolean method_5974(double distance) {
		return false;
	}

	public boolean method_5810() {
		return false;
	}

	protected class_2561 method_23315() {
		return class_2561.method_43470(title());
	}

	@Override
	public boolean method_5679(class_1282 source) {
		// The owner cannot hurt their own summon.
		if (owner != null && source.method_5529() != null && owner.equals(source.method_5529().method_5667()))
			return true;
		return super.method_5679(source);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (method_37908().method_8608()) return;
		// Counting down before the check keeps strikes exactly 20 ticks apart: set to 20 on tick
		// T, the cooldown reaches 0 on tick T+20.
		if (cooldown > 0) cooldown--;
		class_3222 o = owner();
		// The leash is 48 blocks, compared squared (2304). Being past the lifetime, or having no
		// owner, also ends the summon.
		if (o == null || field_6012 > lifetime || method_5858(o) > 48.0 * 48.0) { vanish(); return; }
		// Summons that override pickTarget rerun it every tick; the others reuse the memo.
		class_1309 target = BASE_PICK.get(getClass()) ? pickCached(o) : pickTarget(o);
		method_5980(target);
		if (target == null) {
			moveToward(restSpot(o), 0.32);
			face(o.method_36454());
			return;
		}
		// Aims at 60% of the target's height rather than at its feet.
		class_243 aim = target.method_19538().method_1031(0.0, target.method_17682() * 0.6, 0.0);
		moveToward(aim, 0.55);
		class_243 d = aim.method_1020(method_19538());
		// Direction to yaw in degrees. A target straight along +z gives atan2(1, 0) = 90, minus 90
		// = 0. Along +x it gives -90.
		face((float) (class_3532.method_15349(d.field_1350, d.field_1352) * (180.0F / (float) Math.PI)) - 90.0F);
		// Melee reach is 1.6 blocks (2.56 squared).
		if (cooldown <= 0 && method_5858(target) < 1.6 * 1.6) {
			strike(target);
			cooldown = 20;
		}
	}

	protected void strike(class_1309 target) {
		// The attack status is sent only when the hit lands. A missed strike still costs the
		// cooldown but plays no animation.
		if (method_6121(target)) method_37908().method_8421(this, STATUS_ATTACK);
	}

	/** Rest point: beside and slightly behind the owner, above head height, following their
	 *  body yaw and bobbing gently. */
	protected class_243 restSpot(class_3222 o) {
		double yaw = Math.toRadians(o.field_6283);
		// At yaw 0, right is (-1, 0, 0) and back is (0, 0, -1), so the spot sits 0.75 toward -x
		// and 0.30 toward -z.
		class_243 right = new class_243(-Math.cos(yaw), 0.0, -Math.sin(yaw));
		class_243 back = new class_243(Math.sin(yaw), 0.0, -Math.cos(yaw));
		// The height bobs between 1.87 and 2.03 above the owner's position, with a period of about
		// 52 ticks (2π / 0.12).
		return o.method_19538()
				.method_1019(right.method_1021(0.75))
				.method_1019(back.method_1021(0.30))
				.method_1031(0.0, 1.95 + 0.08 * Math.sin((double) field_6012 * 0.12), 0.0);
	}

	/** Closes the gap toward a point with a damped velocity step and clears fall distance. */
	protected void moveToward(class_243 goal, double speed) {
		class_243 d = goal.method_1020(method_19538());
		double len = d.method_1033();
		// The step is the smaller of speed and 35% of the remaining distance, so the approach
		// eases in: 1 block away at speed 0.55 gives 0.35. Within 0.05 blocks the wanted step is
		// zero.
		class_243 want = len < 0.05 ? class_243.field_1353 : d.method_1021(Math.min(speed, len * 0.35) / len);
		// Keeps 55% of the old velocity and adds 45% of the wanted step.
		method_18799(method_18798().method_1021(0.55).method_1019(want.method_1021(0.45)));
		field_6017 = 0.0F;
	}

	protected void face(float yaw) {
		method_36456(yaw);
		field_6283 = yaw;
		field_6241 = yaw;
	}

	protected class_1309 pickTarget(class_3222 o) {
		class_1309 hit = o.method_6052();
		// The last hit target counts only while at most 100 ticks (5 seconds) separate the owner's
		// age from the stamp. Otherwise the attacker is tried.
		if (hit != null && o.field_6012 - o.method_6083() <= 100 && mayTarget(o, hit)) return hit;
		class_1309 by = o.method_6065();
		if (by != null && mayTarget(o, by)) return by;
		return null;
	}

	/** Memo over pickTarget: it is rerun when the owner's attack/attacker inputs change, the
	 *  held target is no longer valid, or every RESCAN ticks. */
	private class_1309 picked;
	private class_1309 seenHit;
	private class_1309 seenBy;
	private int seenStamp;
	private int rescanAt;

	private static final int RESCAN = 4;

	private class_1309 pickCached(class_3222 o) {
		class_1309 hit = o.method_6052();
		class_1309 by = o.method_6065();
		int stamp = o.method_6083();
		// Inputs are compared by identity. Between scans, only the held target's life, removal and
		// world are rechecked; range and tags wait for the next scan, at most RESCAN ticks away.
		boolean scan = field_6012 >= rescanAt || hit != seenHit || by != seenBy || stamp != seenStamp
				|| (picked != null && (!picked.method_5805() || picked.method_31481()
						|| picked.method_37908() != method_37908()));
		if (scan) {
			seenHit = hit;
			seenBy = by;
			seenStamp = stamp;
			// Scheduling from the current age means an early scan also pushes back the next timed
			// one.
			rescanAt = field_6012 + RESCAN;
			picked = pickTarget(o);
			if (GrimProfiler.on) GrimProfiler.summonScans++;
		}
		else if (GrimProfiler.on) GrimProfiler.summonSkips++;
		return picked;
	}

	public static boolean mayTarget(class_3222 owner, class_1309 e) {
		if (e == null || !e.method_5805() || e.method_31481() || e == owner) return false;
		// Only targets in the owner's dimension and within range.
		if (e.method_37908() != owner.method_37908() || e.method_5858(owner) > 24.0 * 24.0) return false;
		// Never the owner's own summons, pets, or anything carrying a companion tag.
		if (e instanceof GeoSummon s && owner.method_5667().equals(s.owner)) return false;
		if (e instanceof class_1321 t && t.method_6181() && owner.method_5667().equals(t.method_6139())) return false;
		for (String tag : e.method_5752()) if (COMPANION_TAGS.contains(tag)) return false;
		// Players pass only when both per-player flag checks are false and the server and owner
		// checks allow it. With no server, players are never targets.
		if (e instanceof class_1657 pl)
			return !pl.method_7337() && !pl.method_7325()
					&& owner.method_5682() != null && owner.method_5682().method_3852() && owner.method_7256(pl);
		return true;
	}

	public void vanish() {
		if (method_37908() instanceof class_3218 w)
			w.method_14199(class_2398.field_11251, method_23317(), method_23318() + method_17682() * 0.5, method_23321(), 8, 0.2, 0.2, 0.2, 0.01);
		method_31472();
	}

	@Override
	public void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		// Owner is written only when set, and reading keeps the current owner when the tag is
		// absent. An ownerless summon finds no owner and vanishes on its next server tick.
		if (owner != null) nbt.method_25927("Owner", owner);
		nbt.method_10569("Lifetime", lifetime);
	}

	@Override
	public void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		if (nbt.method_25928("Owner")) owner = nbt.method_25926("Owner");
		lifetime = nbt.method_10550("Lifetime");
	}

	/** On the client, the attack status triggers the attack animation instead of the
	 *  vanilla handling. */
	@Override
	public void method_5711(byte status) {
		if (status == GeoSummon.STATUS_ATTACK && method_37908().method_8608()) {
			cache.getManagerForId(method_5628()).tryTriggerAnimation("react", "attack");
		}
		else super.method_5711(status);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A looping idle controller, and a react controller that only plays triggered animations.
		GeoModels.Asset asset = GeoModels.asset(assetId());
		// LOOPS is static and never cleared. It is keyed by animation name, so summons with the
		// same idle name share one RawAnimation.
		RawAnimation idle = LOOPS.computeIfAbsent(asset.idle(), n -> RawAnimation.begin().thenLoop(n));
		// The idle controller blends over 4 ticks. react uses 0 and returns STOP, so it plays only
		// triggered animations.
		controllers.add(new AnimationController<GeoSummon>(this, "base", 4,
				state -> state.setAndContinue(idle)));
		AnimationController<GeoSummon> react = new AnimationController<>(this, "react", 0,
				state -> PlayState.STOP);
		// Only names the asset lists are registered, so the attack status animates only assets
		// that list "attack".
		for (String t : asset.triggers())
			react.triggerableAnim(t, RawAnimation.begin().thenPlay(t));
		controllers.add(react);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	/** Test/QA observable state: owner presence, lifetime, current target. */
	public String stateForTests() {
		// owner() may refresh ownerCache as a side effect.
		class_1309 t = method_5968();
		return "owner " + (owner() != null ? "online" : "gone")
				+ ", age " + field_6012 + "/" + lifetime
				+ ", target " + (t == null ? "none" : t.method_5864().method_35050());
	}
}
