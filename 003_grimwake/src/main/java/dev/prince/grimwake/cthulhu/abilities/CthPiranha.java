/*
 * A summoned fish entity with two modes, chosen by a synced boolean. A fighting fish circles its
 * owner in staggered rings, homes on a lunge point while lungeLeft lasts, and bites a target it
 * touches on a 16-tick rhythm. A decoy follows the owner in a formation that blends an idle orbit
 * with a trailing line, and turns down most interactions and damage. The overridden restSpot,
 * moveToward, face, pickTarget and strike hooks each branch on isDecoy. steerDecoy reads the
 * orbitTangent, ownerMotion and followBlend that charmGoal last computed. The decoy flag survives
 * saving through the DECOY_NBT byte.
 */
package dev.prince.grimwake.cthulhu.abilities;

import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.GeoSummon;

import net.minecraft.class_3532;

/** A magical Piranha — a GEO-modeled fish summon that orbits the owner and darts at foes. */
public class CthPiranha extends GeoSummon {

	public static final String TAG = "gw.cth2.piranha";
	/** NBT flag marking a cosmetic charm-fish decoy. */
	public static final String DECOY_NBT = "cth_charm_decoy";
	/**
	 * Formation index; it picks the angle step of about 2.4 radians per slot, the ring radius, the
	 * height tier and the side offset in restSpot and charmGoal.
	 */
	int slot;
	/**
	 * Formation size, used to centre side offsets and to spread idle ring angles; makeDecoy and
	 * reslot clamp it to at least 1.
	 */
	int count = 1;
	/**
	 * Synced decoy flag, registered with default false in method_5693, so it reads false until
	 * makeDecoy or method_5749 sets it.
	 */
	private static final net.minecraft.class_2940<Boolean> DECOY =
			net.minecraft.class_2945.method_12791(CthPiranha.class, net.minecraft.class_2943.field_13323);
	/**
	 * Last seat offset from the owner, computed by charmGoal; the far-decoy snap in method_5773
	 * reuses it, and it stays zero until charmGoal first runs.
	 */
	private net.minecraft.class_243 offset = net.minecraft.class_243.field_1353;
	/**
	 * Decoy steering direction; steerDecoy rotates it in limited yaw and pitch steps and rebuilds
	 * it from those angles, and face reads it.
	 */
	private net.minecraft.class_243 heading = new net.minecraft.class_243(0, 0, 1);
	/**
	 * Together with hasOwnerPos, this lets charmGoal measure the owner's displacement since its
	 * previous call.
	 */
	private net.minecraft.class_243 lastOwnerPos = net.minecraft.class_243.field_1353;
	/**
	 * Exponentially smoothed horizontal owner displacement: each call keeps 72% of the old value
	 * and adds 28% of the new one.
	 */
	private net.minecraft.class_243 ownerMotion = net.minecraft.class_243.field_1353;
	/**
	 * Per-tick velocity of a point riding the idle orbit, handed from charmGoal to steerDecoy.
	 */
	private net.minecraft.class_243 orbitTangent = net.minecraft.class_243.field_1353;
	/**
	 * Current decoy speed, moved toward a target speed by at most +0.018 or -0.012 per steering
	 * call.
	 */
	private double speedNow = 0.12D;
	private double orbitPhase;
	private double trailYaw;
	/**
	 * 0 means pure idle orbit and 1 means pure trailing formation; charmGoal eases it between the
	 * two.
	 */
	private double followBlend;
	/**
	 * Ticks left during which the owner still counts as moving after they stop.
	 */
	private int movingHold;
	private boolean hasOwnerPos;
	/**
	 * Client tick of the last status-4 event; it starts 100 ticks in the past.
	 */
	public int biteAge = -100;
	int wardReady;
	int biteReady;
	/** Rush-lunge state: while {@link #lungeLeft} > 0 the fish home onto {@link #lungeTo}
	 *  instead of orbiting. */
	int lungeLeft;
	/**
	 * Tick before which face eases pitch and yaw by 30% per call instead of snapping to the
	 * velocity.
	 */
	int calmUntil;
	/**
	 * Lunge point; it may be null, so restSpot checks it as well as lungeLeft.
	 */
	net.minecraft.class_243 lungeTo;

	/** Lunge at a point. */
	public void lungeAt(net.minecraft.class_243 point) {
		lungeTo = point;
		// Counted down once per server tick after the base tick, so homing lasts 7 ticks.
		lungeLeft = 7;
		calmUntil = this.field_6012 + 22;   // ease facing through the dart, then settle
		// Status 4 makes method_5711 on the client record biteAge, the same event a bite sends.
		method_37908().method_8421(this, (byte) 4);
	}

	public CthPiranha(net.minecraft.class_1299<? extends CthPiranha> type,
					  net.minecraft.class_1937 world) {
		super(type, world);
		this.field_5960 = true;
		this.field_6194 = 0;   // no experience on death
	}

	public static net.minecraft.class_5132.class_5133 attributes() {
		return net.minecraft.class_1308.method_26828()
				.method_26868(net.minecraft.class_5134.field_23716, 6.0D)
				.method_26868(net.minecraft.class_5134.field_23721, 1.0D)
				.method_26868(net.minecraft.class_5134.field_23719, 0.5D)
				.method_26868(net.minecraft.class_5134.field_23720, 0.9D);
	}

	@Override public net.minecraft.class_2960 assetId() { return GeoModels.id("domain_piranha"); }
	@Override protected String title() { return "Eldritch Piranha"; }

	/** Render scale of the piranha model. */
	@Override public float modelScale() { return 0.36F; }

	/** Record the owner and the lifetime. */
	public void bindOwner(net.minecraft.class_3222 player, int lifeTicks) {
		this.owner = player.method_5667();
		this.lifetime = lifeTicks;
	}

	/** Sets the remaining life; the lifetime is stored as an absolute tick. */
	public void setLife(int ticksLeft) { this.lifetime = this.field_6012 + ticksLeft; }
	/**
	 * Inverse of setLife: after setLife(100) at age 40, lifetime is 140, and at age 90 lifeLeft
	 * returns 50.
	 */
	public int lifeLeft() { return this.lifetime - this.field_6012; }

	public int slot() { return this.slot; }

	/** Turns this fish into a cosmetic charm decoy bound to the owner at the given slot. */
	public void makeDecoy(net.minecraft.class_3222 player, int slot, int count) {
		this.field_6011.method_12778(DECOY, true);
		this.owner = player.method_5667();
		this.lifetime = 1073741823;   // effectively never expires
		this.slot = slot;
		this.count = Math.max(1, count);
		this.method_5875(true);
		// The phase is chosen so that charmGoal's angle, orbitPhase + slot × step, starts at the
		// fish's current bearing from the owner, and the first orbit goal lies where it already
		// sits.
		net.minecraft.class_243 fromOwner = this.method_19538().method_1020(player.method_19538());
		double angle = Math.atan2(fromOwner.field_1350, fromOwner.field_1352);
		this.orbitPhase = angle - slot * 2.399963229728653D;
		// Perpendicular to the owner-to-fish direction, so it starts out swimming along the orbit;
		// at angle 0 the heading is (0, 0, 1).
		this.heading = new net.minecraft.class_243(-Math.sin(angle), 0.0D, Math.cos(angle));
		this.face(0.0F);   // align pitch/yaw with the initial heading
		// Owner yaw in radians plus a quarter turn; charmGoal uses its cos and sin as the trailing
		// forward axis.
		this.trailYaw = Math.toRadians(player.method_36454()) + Math.PI / 2.0D;
		// Seeded so the first charmGoal call measures owner movement from the moment of
		// conversion.
		this.lastOwnerPos = player.method_19538();
		this.hasOwnerPos = true;
	}

	// Synced charm-fish variant.
	private static final net.minecraft.class_2940<Integer> CHARM_FISH =
			net.minecraft.class_2945.method_12791(CthPiranha.class, net.minecraft.class_2943.field_13327);

	/**
	 * The two tracked values must be registered here before isDecoy or charmVariant can read them.
	 */
	@Override protected void method_5693() {
		super.method_5693();
		this.field_6011.method_12784(DECOY, false);
		this.field_6011.method_12784(CHARM_FISH, 0);
	}

	public boolean isDecoy() { return this.field_6011.method_12789(DECOY); }

	public int charmVariant() { return this.field_6011.method_12789(CHARM_FISH); }

	public void setCharmVariant(int variant) { this.field_6011.method_12778(CHARM_FISH, variant); }

	public net.minecraft.class_243 wayOffset() { return this.offset; }

	/** Moves the fish to a new slot, shifting the orbit phase so it does not jump. */
	public void reslot(int slot, int count) {
		// Because charmGoal's angle is orbitPhase + slot × step, this keeps the angle unchanged:
		// going from slot 2 to slot 0 adds 2 steps to the phase and removes 2 from the slot term.
		this.orbitPhase += (this.slot - slot) * 2.399963229728653D;
		this.slot = slot;
		this.count = Math.max(1, count);
	}

	/**
	 * Both return false for every fish, whatever its mode.
	 */
	public boolean method_5863() { return false; }
	public boolean method_49108() { return false; }
	/**
	 * For decoys, each of the capability queries below returns false and the void hooks do
	 * nothing, while method_5659 and method_5753 return true; fighting fish defer to the base
	 * class.
	 */
	@Override public boolean method_30948() { return !isDecoy() && super.method_30948(); }
	@Override public boolean method_30949(net.minecraft.class_1297 entity) { return !isDecoy() && super.method_30949(entity); }
	@Override public void method_5697(net.minecraft.class_1297 target) {
		if (!isDecoy()) super.method_5697(target);
	}
	@Override protected boolean method_5818(net.minecraft.class_1297 passenger) { return !isDecoy() && super.method_5818(passenger); }
	@Override protected boolean method_48921() { return !isDecoy() && super.method_48921(); }
	@Override public boolean method_5873(net.minecraft.class_1297 vehicle, boolean force) { return !isDecoy() && super.method_5873(vehicle, force); }
	@Override public boolean method_5931(net.minecraft.class_1657 player) { return !isDecoy() && super.method_5931(player); }
	@Override public void method_5954(net.minecraft.class_1297 entity, boolean packet) { if (!isDecoy()) super.method_5954(entity, packet); }
	@Override public void method_5665(net.minecraft.class_2561 name) { if (!isDecoy()) super.method_5665(name); }
	@Override public boolean method_5732() { return !isDecoy() && super.method_5732(); }
	@Override public boolean method_33190() { return !isDecoy() && super.method_33190(); }
	@Override public boolean method_5659() { return isDecoy() || super.method_5659(); }
	@Override public boolean method_5753() { return isDecoy() || super.method_5753(); }
	@Override public boolean method_6049(net.minecraft.class_1293 effect) { return !isDecoy() && super.method_6049(effect); }
	@Override public boolean method_6086() { return !isDecoy() && super.method_6086(); }

	/** Damage types that may still end a decoy. */
	private static boolean endsPet(net.minecraft.class_1282 source) {
		// Only these two damage type keys reach a decoy; method_5643 and method_5679 both consult
		// this check.
		return source.method_49708(net.minecraft.class_8111.field_42347)
				|| source.method_49708(net.minecraft.class_8111.field_44869);
	}

	@Override
	public boolean method_5643(net.minecraft.class_1282 source, float amount) {
		// A decoy drops any other damage by returning false before the base handling runs.
		if (isDecoy()) {
			if (!endsPet(source)) return false;
		}
		return super.method_5643(source, amount);
	}

	// Decoys are invulnerable to everything except the endsPet sources; other fish ignore a fixed
	// set of damage types.
	public boolean method_5675() { return false; }
	public boolean method_6094() { return true; }
	protected void method_16077(net.minecraft.class_1282 source, boolean hitByPlayer) {}
	protected void method_23883() {}
	@Override public boolean method_5679(net.minecraft.class_1282 source) {
		// Decoy immunity is the exact inverse of endsPet; fighting fish add eight damage type keys
		// to the base immunity.
		if (isDecoy()) return !endsPet(source);
		return super.method_5679(source)
				|| source.method_49708(net.minecraft.class_8111.field_42340)
				|| source.method_49708(net.minecraft.class_8111.field_42345)
				|| source.method_49708(net.minecraft.class_8111.field_42342)
				|| source.method_49708(net.minecraft.class_8111.field_42341)
				|| source.method_49708(net.minecraft.class_8111.field_42335)
				|| source.method_49708(net.minecraft.class_8111.field_42337)
				|| source.method_49708(net.minecraft.class_8111.field_42338)
				|| source.method_49708(net.minecraft.class_8111.field_42352);
	}
	@Override public void method_5650(net.minecraft.class_1297.class_5529 reason) {
		// Every fish leaves the CthPiranhas registry on removal; only decoys also notify
		// CharmPets, and both happen before the base removal.
		CthPiranhas.unregister(this);
		if (isDecoy()) dev.prince.grimwake.cthulhu.charm.CharmPets.removed(this);
		super.method_5650(reason);
	}
	@Override public void method_6078(net.minecraft.class_1282 source) {
		super.method_6078(source);
		// Runs after the base death handling, and only for decoys.
		if (isDecoy()) dev.prince.grimwake.cthulhu.charm.CharmPets.killed(this);
	}

	@Override
	public void method_5773() {
		// Set again before the base tick as well as after it.
		this.field_5960 = true;
		// Applies the same call makeDecoy made, again on every tick.
		if (isDecoy()) this.method_5875(true);
		// Pull stragglers back near the owner before the movement tick.
		if (!this.method_37908().field_9236) {
			net.minecraft.class_3222 player = owner();
			if (player != null) {
				double distSq = this.method_5858(player);
				// 1024 is 32 squared, so a decoy snaps back once it is more than 32 blocks from
				// its owner.
				if (this.isDecoy() && distSq > 1024.0D) {
					// A decoy more than 32 blocks away is dropped back into its seat beside the
					// owner, keeping its swim speed.
					net.minecraft.class_243 seat = this.offset;
					// A seat shorter than 1.5 horizontally counts as unset, which covers the zero
					// offset before charmGoal has run.
					if (Math.hypot(seat.field_1352, seat.field_1350) < 1.5D) {
						// No usable seat yet: rebuild the default trailing seat for the current
						// slot/count.
						net.minecraft.class_243 trail = new net.minecraft.class_243(
								Math.cos(this.trailYaw), 0.0D, Math.sin(this.trailYaw));
						// Example: slot 0 of 3 gives a seat 2.5 behind the trail axis, 0.95 to the
						// negative side and 0.8 up.
						seat = trail.method_1021(-(2.5D + 0.35D * this.slot))
								.method_1019(new net.minecraft.class_243(-trail.field_1350, 0.0D,
										trail.field_1352).method_1021((this.slot - (this.count - 1) * 0.5D) * 0.95D))
								.method_1031(0.0D, 0.8D + 0.2D * this.slot, 0.0D);
					}
					net.minecraft.class_243 spot = player.method_19538().method_1019(seat);
					this.method_5808(spot.field_1352, spot.field_1351, spot.field_1350,
							this.method_36454(), this.method_36455());
					// Keeps the current speed along the heading, so the decoy resumes swimming
					// instead of stopping.
					this.method_18799(this.heading.method_1021(this.speedNow));
					this.lastOwnerPos = player.method_19538();
					this.hasOwnerPos = true;
					// The next charmGoal call then sees only one tick of owner movement and no
					// stale smoothed drift.
					this.ownerMotion = net.minecraft.class_243.field_1353;
				} else if (!this.isDecoy() && distSq > 400.0D && distSq <= 48.0D * 48.0D) {
					net.minecraft.class_243 spot = this.restSpot(player);
					this.method_5808(spot.field_1352, spot.field_1351, spot.field_1350,
							this.method_36454(), this.method_36455());
					this.method_18799(net.minecraft.class_243.field_1353);
				}
			}
		}
		super.method_5773();
		this.field_5960 = true;   // keep noClip on after the base tick
		// Count down the rush-lunge.
		if (!this.method_37908().field_9236 && lungeLeft > 0) lungeLeft--;
		if (!this.method_37908().field_9236 && !isDecoy() && this.cooldown <= 0) {   // decoys never bite
			net.minecraft.class_1309 target = this.method_5968();
			// A bite needs the fish's mid-height point inside the target's box grown by 0.9 on
			// every side.
			if (target != null && target.method_5805()
					&& target.method_5829().method_1014(0.9D)
							.method_1006(this.method_19538().method_1031(0.0D, this.method_17682() * 0.5D, 0.0D))) {
				this.strike(target);
				this.cooldown = 16;   // ~0.8s bite rhythm
			}
		}
		// Caps any larger cooldown set elsewhere to 16 on each server tick.
		if (!this.method_37908().field_9236 && this.cooldown > 16) this.cooldown = 16;
	}

	@Override
	protected net.minecraft.class_243 restSpot(net.minecraft.class_3222 player) {
		// A lunge takes precedence over the idle ring; it is ignored when lungeTo is null.
		if (!isDecoy() && lungeLeft > 0 && lungeTo != null) return lungeTo;   // rush-lunge
		if (isDecoy()) return charmGoal(player);
		// Idle: circle the owner in staggered rings and heights.
		double angle = 6.283185307179586D * slot / Math.max(1, count) + field_6012 * (slot % 2 == 0 ? 0.05D : -0.05D);
		// Radius 1.5 to 3.0 from the fractional part of slot × 0.381966; slot 1 gets about 2.07.
		double ring = 1.5D + 1.5D * ((slot * 0.381966D) % 1.0D);
		// A bob between 0.35 and 1.25, plus a tier of 0, 0.45 or 0.9 by slot % 3.
		double height = 0.35D + 0.9D * (0.5D + 0.5D * Math.sin(field_6012 * 0.06D + slot * 1.7D)) + (slot % 3) * 0.45D;
		return player.method_19538().method_1031(
				Math.cos(angle) * ring, height, Math.sin(angle) * ring);
	}

	private net.minecraft.class_243 charmGoal(net.minecraft.class_3222 player) {
		net.minecraft.class_243 ownerPos = player.method_19538();
		// Owner displacement since the previous call; it is zero until a previous position is
		// known.
		net.minecraft.class_243 movement = hasOwnerPos ? ownerPos.method_1020(lastOwnerPos) : net.minecraft.class_243.field_1353;
		this.lastOwnerPos = ownerPos;
		this.hasOwnerPos = true;
		double horizontalSpeed = Math.hypot(movement.field_1352, movement.field_1350);
		// More than 1.5 blocks of horizontal movement in one call is treated as a jump and
		// ignored.
		if (horizontalSpeed > 1.5D) {
			movement = net.minecraft.class_243.field_1353;
			horizontalSpeed = 0.0D;
		}
		this.ownerMotion = this.ownerMotion.method_1021(0.72D)
				.method_1019(new net.minecraft.class_243(movement.field_1352, 0.0D, movement.field_1350)
						.method_1021(0.28D));
		// Movement has hysteresis: the trailing formation holds for a few ticks after the owner
		// stops, and the blend eases in faster than it eases out.
		if (horizontalSpeed > 0.018D) {
			this.movingHold = 5;
		} else if (this.movingHold > 0) {
			this.movingHold--;
		}
		double movingTarget = this.movingHold > 0 ? 1.0D : 0.0D;
		// Eases 12% of the gap toward 1 when moving and 6% toward 0 otherwise; from 0, one moving
		// call gives 0.12.
		this.followBlend += (movingTarget - this.followBlend) * (movingTarget > this.followBlend ? 0.12D : 0.06D);
		if (horizontalSpeed > 0.018D) {
			double targetYaw = Math.atan2(movement.field_1350, movement.field_1352);
			// The yaw difference is wrapped into the range -π to π, then turned by at most 0.11
			// radians per call.
			double turn = Math.atan2(Math.sin(targetYaw - this.trailYaw), Math.cos(targetYaw - this.trailYaw));
			this.trailYaw += class_3532.method_15350(turn, -0.11D, 0.11D);
		}
		// One slow shared orbit, nearly halted while the owner moves.
		double omega = 0.029D;
		// Orbiting slows to 8% of its speed at a full follow blend.
		this.orbitPhase += omega * (1.0D - 0.92D * this.followBlend);
		double angle = this.orbitPhase + this.slot * 2.399963229728653D
				+ 0.13D * Math.sin(this.field_6012 * 0.013D + this.slot * 1.4D);
		// Radius is 2.35 plus 0.27 per slot, with a wobble of up to ±0.25.
		double radius = 2.35D + 0.27D * this.slot + 0.25D * Math.sin(this.field_6012 * 0.015D + this.slot * 1.3D);
		net.minecraft.class_243 idle = new net.minecraft.class_243(
				Math.cos(angle) * radius,
				0.7D + 0.22D * this.slot + 0.13D * Math.sin(this.field_6012 * 0.022D + this.slot * 1.8D),
				Math.sin(angle) * radius);
		// The derivative of the idle position with respect to phase, times omega: the velocity of
		// a full-speed orbit.
		this.orbitTangent = new net.minecraft.class_243(-Math.sin(angle) * radius * omega,
				0.0D, Math.cos(angle) * radius * omega);
		net.minecraft.class_243 trailForward = new net.minecraft.class_243(
				Math.cos(this.trailYaw), 0.0D, Math.sin(this.trailYaw));
		net.minecraft.class_243 right = new net.minecraft.class_243(
				-trailForward.field_1350, 0.0D, trailForward.field_1352);
		// Centres the line on the trail axis; with 3 fish, slots 0, 1 and 2 sit at -0.95, 0 and
		// 0.95 before the wobble.
		double side = (this.slot - (this.count - 1) * 0.5D) * 0.95D
				+ 0.12D * Math.sin(this.field_6012 * 0.017D + this.slot * 1.7D);
		// Each slot trails 2.1 + 0.42 × slot behind, with its own height.
		net.minecraft.class_243 trail = trailForward.method_1021(-(2.1D + 0.42D * this.slot))
				.method_1019(right.method_1021(side))
				.method_1031(0.0D, 0.75D + 0.21D * this.slot
						+ 0.12D * Math.sin(this.field_6012 * 0.019D + this.slot * 1.6D), 0.0D);
		// Blend between the idle orbit and the trailing formation.
		this.offset = idle.method_1021(1.0D - this.followBlend)
				.method_1019(trail.method_1021(this.followBlend));
		return ownerPos.method_1019(this.offset);
	}

	@Override
	protected void moveToward(net.minecraft.class_243 goal, double always) {
		if (isDecoy()) {
			steerDecoy(goal);
			return;
		}
		// Glide to the goal and ease into it; a requested speed of 0.5 or more uses a fixed cruise.
		net.minecraft.class_243 delta = goal.method_1020(method_19538());
		double distance = delta.method_1033();
		// Example: distance 4 with always 0.1 gives max(0.1, min(1.4, 0.88)) = 0.88.
		double speed = always >= 0.5D ? 0.36D : Math.max(always, Math.min(1.4D, distance * 0.22D));
		if (this.lungeLeft > 0) speed = Math.min(speed, 0.45D);   // cap speed during a lunge
		// Each step covers at most half the remaining distance, and within 0.05 the goal wants no
		// motion.
		net.minecraft.class_243 want = distance < 0.05D
				? net.minecraft.class_243.field_1353 : delta.method_1021(Math.min(speed, distance * 0.5D) / distance);
		// The new velocity is half the old velocity plus half the wanted one, which smooths
		// direction changes.
		this.method_18799(this.method_18798().method_1021(0.5D).method_1019(want.method_1021(0.5D)));
		this.field_6017 = 0.0F;
	}

	private void steerDecoy(net.minecraft.class_243 goal) {
		net.minecraft.class_243 delta = goal.method_1020(method_19538());
		// Steer toward the goal with limited turn rate and acceleration, keeping clear of the
		// other fish and the owner.
		net.minecraft.class_243 want = delta.method_1021(0.085D)
				.method_1019(this.orbitTangent.method_1021(1.0D - this.followBlend))
				.method_1019(this.ownerMotion.method_1021(this.followBlend));
		net.minecraft.class_243 clearance = net.minecraft.class_243.field_1353;
		if (this.owner != null) {
			// Separation only considers decoys that CharmPets lists for the same owner.
			for (CthPiranha other : dev.prince.grimwake.cthulhu.charm.CharmPets.of(this.owner)) {
				if (other == this || other.method_31481()) continue;
				net.minecraft.class_243 away = this.method_19538().method_1020(other.method_19538());
				double d = away.method_1033();
				// When two fish coincide, a slot-based direction stands in so they can still
				// separate.
				if (d < 1.0E-3D) {
					away = new net.minecraft.class_243(Math.cos(this.slot * 2.4D), 0.0D, Math.sin(this.slot * 2.4D));
					d = 1.0D;
				}
				// The push grows as fish get closer: its size is (2.1 - d) / 2.1, so at d = 1.05
				// it is 0.5.
				if (d < 2.1D) clearance = clearance.method_1019(away.method_1021(((2.1D - d) / d) / 2.1D));
			}
		}
		net.minecraft.class_3222 owner = owner();
		if (owner != null) {
			// Keeps clear of a point one block above the owner; within 2 blocks the push has size
			// 2 - d.
			net.minecraft.class_243 away = this.method_19538()
					.method_1020(owner.method_19538().method_1031(0.0D, 1.0D, 0.0D));
			double d = away.method_1033();
			if (d > 1.0E-3D && d < 2.0D) clearance = clearance.method_1019(away.method_1021((2.0D - d) / d));
		}
		clearance = clearance.method_1021(0.18D);
		want = want.method_1019(clearance);
		// With nothing wanted, the decoy keeps drifting along its heading.
		if (want.method_1027() < 1.0E-6D) want = this.heading.method_1021(0.06D);
		double currentYaw = Math.atan2(this.heading.field_1350, this.heading.field_1352);
		double wantYaw = Math.atan2(want.field_1350, want.field_1352);
		double yawTurn = Math.atan2(Math.sin(wantYaw - currentYaw), Math.cos(wantYaw - currentYaw));
		// Yaw turns at most 0.12 radians per call toward the wanted direction.
		double yaw = currentYaw + class_3532.method_15350(yawTurn, -0.12D, 0.12D);
		double horizontal = Math.hypot(want.field_1352, want.field_1350);
		double wantPitch = class_3532.method_15350(Math.atan2(want.field_1351, horizontal), -Math.toRadians(20.0D), Math.toRadians(20.0D));
		double pitch = Math.asin(class_3532.method_15350(this.heading.field_1351, -1.0D, 1.0D));
		// Pitch moves at most 0.04 radians per call toward a target clamped to ±20 degrees.
		pitch += class_3532.method_15350(wantPitch - pitch, -0.04D, 0.04D);
		this.heading = new net.minecraft.class_243(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
		// Speed follows the wanted velocity, clamped; the cap is higher while trailing.
		double minSpeed = 0.015D + 0.055D * (1.0D - this.followBlend);
		double speedTarget = class_3532.method_15350(want.method_1033(), minSpeed, this.followBlend > 0.5D ? 0.46D : 0.24D);
		if (owner != null) {
			double behind = this.method_5739(owner);
			// When method_5739 to the owner exceeds 8, speed is raised to at least 0.18 + 0.04 per
			// extra unit, capped at 0.5; at 10 that gives 0.26.
			if (behind > 8.0D) {
				// Catch up when falling far behind the owner.
				speedTarget = Math.max(speedTarget, Math.min(0.50D, 0.18D + 0.04D * (behind - 8.0D)));
			}
		}
		this.speedNow += class_3532.method_15350(speedTarget - this.speedNow, -0.012D, 0.018D);
		this.method_18799(this.heading.method_1021(this.speedNow));
		this.field_6017 = 0.0F;
	}

	@Override
	protected void face(float bodyYaw) {
		if (isDecoy()) {
			double horizontal = Math.hypot(this.heading.field_1352, this.heading.field_1350);
			// Converts the heading to yaw and pitch in degrees.
			float headYaw = (float) (class_3532.method_15349(-this.heading.field_1352, this.heading.field_1350) * 57.2957763671875D);
			float headPitch = (float) -(class_3532.method_15349(this.heading.field_1351, horizontal) * 57.2957763671875D);
			// Decoys face along their steering heading, pitch capped at 20 degrees.
			this.method_36457(class_3532.method_15363(headPitch, -20.0F, 20.0F));
			super.face(headYaw);
			return;
		}
		// Face along the swimming velocity; just after a lunge, ease toward it instead.
		net.minecraft.class_243 v = this.method_18798();
		double hr = Math.hypot(v.field_1352, v.field_1350);
		// Below 0.03 horizontal speed the incoming bodyYaw and the current pitch are kept, which
		// avoids jitter while hovering.
		if (hr > 0.03D) {
			bodyYaw = (float) (class_3532.method_15349(-v.field_1352, v.field_1350) * 57.2957763671875D);
			float wantPitch = (float) -(class_3532.method_15349(v.field_1351, hr) * 57.2957763671875D);
			if (this.field_6012 < this.calmUntil) { // dart first, settle later
				this.method_36457(class_3532.method_16439(0.3F, this.method_36455(), wantPitch));
				bodyYaw = class_3532.method_17821(0.3F, this.method_36454(), bodyYaw);
			} else this.method_36457(wantPitch);
		}
		super.face(bodyYaw);
	}

	@Override
	protected net.minecraft.class_1309 pickTarget(net.minecraft.class_3222 player) {
		if (isDecoy()) return null;   // decoys never attack
		// A target supplied by CthPiranhas comes first.
		net.minecraft.class_1309 inHand = CthPiranhas.target(player);
		if (inHand != null) return inHand;
		// Otherwise defend the owner against a foe that hit them within the last 3 seconds and
		// is within 20 blocks.
		net.minecraft.class_1309 swing = player.method_6065();
		// Otherwise the fish picks the last attacker from method_6065, if method_6117 was no more
		// than 60 ticks ago, it is within 20 blocks and CthAim accepts it as a foe.
		if (swing != null && player.field_6012 - player.method_6117() <= 60
				&& swing.method_5858(player) <= 400.0
				&& CthAim.foe(player, swing)) return swing;
		return null;
	}

	@Override
	protected void strike(net.minecraft.class_1309 target) {
		if (isDecoy()) return;   // decoys never bite
		net.minecraft.class_3222 player = owner();
		// Requires an online owner, a living target and a server world.
		if (player == null || !target.method_5805() || !(this.method_37908() instanceof net.minecraft.class_3218 serverLevel)) return;
		CthPiranhas.bite(player, target);
		this.method_37908().method_8421(this, (byte) 4);   // bite -> client records biteAge for the animation
	}

	@Override
	public void method_5711(byte status) {
		// Status 4 is consumed on the client and not passed to super; every other status, and any
		// status on the server, goes to super.
		if (status == 4 && this.method_37908().method_8608()) { this.biteAge = this.field_6012; return; }
		super.method_5711(status);
	}

	@Override
	public void method_5652(net.minecraft.class_2487 nbt) {
		super.method_5652(nbt);
		// Only decoys write the flag, and method_5749 restores DECOY when it is nonzero.
		if (isDecoy()) nbt.method_10567(DECOY_NBT, (byte) 1);
	}

	@Override
	public void method_5749(net.minecraft.class_2487 nbt) {
		super.method_5749(nbt);
		if (nbt.method_10571(DECOY_NBT) != 0) this.field_6011.method_12778(DECOY, true);
	}
}
