package dev.prince.grimwake.client;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.OriginScale;
import dev.prince.grimwake.RaceForms;
import dev.prince.grimwake.WolfForms;
import dev.prince.grimwake.mixin.LimbAnimatorAccessor;
import dev.prince.grimwake.mixin.LivingRendererScaleInvoker;
import dev.prince.grimwake.mixin.RaceFormEntityAccessor;
import dev.prince.grimwake.mixin.RaceFormLivingAccessor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1493;
import net.minecraft.class_1560;
import net.minecraft.class_1642;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4836;
import net.minecraft.class_5597;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_898;
import net.minecraft.class_922;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a transformed player as their new body model. The player's own model
 * is hidden; an entity of the form they changed into is rendered in their place,
 * with the client animation state copied each frame so it reacts to how they move.
 */
public final class RaceRenderer {

	/** The substitute entity for one player: what is drawn in place of their body. */
	private static final class Proxy {
		final String type;
		final boolean baby;
		final class_1309 entity;
		/**
		 * -1 marks a proxy that has never been synced, so its first sync() copies state unless
		 * Performance.frame itself is -1.
		 */
		long synced = -1;

		Proxy(String type, boolean baby, class_1309 entity) {
			this.type = type;
			this.baby = baby;
			this.entity = entity;
		}
	}

	/** player uuid -> living proxy. Rebuilt when the transformation changes. */
	private static final Map<UUID, Proxy> CACHE = new HashMap<>();

	/** Proxy identity -> owner. The proxies are never added to the world, so this
	 * is how a proxy is mapped back to its player. */
	private static final Map<class_1297, class_742> OWNERS = new IdentityHashMap<>();

	/** When set, the local player gets no form model. */
	public static boolean suppress;
	/** Set while the world pass draws; lets the camera player's form draw its first-person arms. */
	public static boolean worldPass;
	/** Whether the form being drawn right now is a baby. */
	public static boolean babyForm;
	/** Set while a first-person form with visible arms is being drawn. */
	public static boolean maskFirstPerson;

	/** The player whose entity a model proxy stands in for, or null. */
	public static class_742 owner(class_1297 entity) {
		// The isEmpty test skips hashing while nobody is transformed; a null entity gives null.
		return OWNERS.isEmpty() || entity == null ? null : OWNERS.get(entity);
	}

	/** Drop everything on world change so stale entities are not kept. */
	public static void clear() {
		CACHE.clear();
		OWNERS.clear();
		BROKEN.clear();
		FormMotion.clear();
	}

	/**
	 * Players whose form faulted while drawing. Their form stays off until this
	 * set is cleared: a mod that broke the renderer must not get to break it
	 * again the very next frame.
	 */
	private static final Set<UUID> BROKEN = new HashSet<>();
	private static final Logger LOG = LoggerFactory.getLogger("Grimwake");

	/**
	 * A form threw while drawing. Log the error, drop the form, and tell the
	 * player once per affected player.
	 */
	public static void failed(class_742 player, Throwable error) {
		// add() returns false for a player already in the set, so logging, forget() and the chat
		// line happen only on the first fault until clear().
		if (!BROKEN.add(player.method_5667())) {
			return; // already announced for this player
		}
		// Dropping the cached proxy means a later retry builds a fresh entity rather than reusing
		// the one that threw.
		forget(player.method_5667());
		LOG.error("Form for " + player.method_5820() + " broke while drawing, showing a normal player instead", error);
		class_746 me = class_310.method_1551().field_1724;
		if (me != null) {
			me.method_7353(class_2561.method_43470((player == me ? "Your form" : player.method_5820() + "'s form")
				+ " hit an error while drawing, so it shows a normal player for now. "
				+ "Anti-Lag > Refresh Forms tries again.").method_27692(class_124.field_1065), false);
		}
	}

	/** Drop one player's cached proxy (their transformation ended). */
	public static void forget(UUID id) {
		Proxy p = CACHE.remove(id);
		if (p != null) {
			OWNERS.remove(p.entity);
		}
		FormMotion.forget(id);
	}

	/** How many players currently have a cached form entity. */
	public static int cached() {
		return CACHE.size();
	}

	/**
	 * The entity to draw in this player's place for their current transformation,
	 * or null when the native path does not apply (not in a body form, form
	 * rendering is off, or the entity is unavailable here).
	 */
	public static class_1309 model(class_742 player) {
		if (suppress && player == class_310.method_1551().field_1724) {
			return null;
		}
		// A player whose form faulted gets no form model.
		if (!BROKEN.isEmpty() && BROKEN.contains(player.method_5667())) {
			return null;
		}
		Catalog.Body body = RaceForms.body(player);
		RaceForms.Form form = RaceForms.current(player);
		if (body == null || form == null) {
			// The form ended, so release its proxy and owner entry.
			if (!CACHE.isEmpty() && CACHE.containsKey(player.method_5667())) {
				forget(player.method_5667());
			}
			return null;
		}
		if (!Performance.showForm(player)) {
			return null; // form rendering turned off for this player
		}
		Proxy cached = CACHE.get(player.method_5667());
		// Rebuild when the body entity id, the baby flag or the world changed; a proxy made for an
		// old world is never reused.
		if (cached == null || !cached.type.equals(body.entity())
			|| cached.baby != form.baby() || cached.entity.method_37908() != player.method_37908()) {
			// An unknown entity id gives an empty Optional and so null; nothing is cached, so the
			// lookup is retried on every call.
			class_1297 made = class_1299.method_5898(body.entity())
				.map(et -> et.method_5883(player.method_37908())).orElse(null);
			// A type that is not living is never cached either and returns null each time.
			if (!(made instanceof class_1309 living)) {
				return null;
			}
			// Baby bodies use the vanilla baby flag.
			if (made instanceof class_1642 zombie) {
				zombie.method_7217(form.baby());
			}
			if (made instanceof class_4836 hog) {
				hog.method_7217(form.baby());
			}
			if (made instanceof class_1308 mob) {
				mob.method_5977(true); // AI off
				mob.method_7217(form.baby());
			}
			// A UUID that is deterministic per player and body.
			made.method_5826(UUID.nameUUIDFromBytes((
				"grimwake:form:" + player.method_5667() + ":" + body.entity())
				.getBytes(StandardCharsets.UTF_8)));
			// Without this, OWNERS would keep the replaced entity and map it to this player.
			if (cached != null) {
				// Drop the replaced proxy's owner entry and its motion state.
				OWNERS.remove(cached.entity);
				FormMotion.forget(player.method_5667());
			}
			cached = new Proxy(body.entity(), form.baby(), living);
			CACHE.put(player.method_5667(), cached);
			OWNERS.put(living, player);
		}
		// Werewolf bodies take the player's chosen colour, applied every call.
		if ("bewitchment:werewolf".equals(cached.type)) {
			// Applied on every call, not only when built, so a colour change shows without
			// rebuilding the proxy.
			WerewolfColorClient.apply(cached.entity, player.method_5667());
		}
		return cached.entity;
	}

	/** Copy the player's live state onto the proxy once per frame (a cheap dirty
	 * check, so the feature layers that share one proxy copy it once, not once
	 * each). */
	private static void sync(class_742 player, Proxy proxy) {
		// Several layers call this each frame; only the first per frame copies.
		if (proxy.synced == Performance.frame) {
			return;
		}
		proxy.synced = Performance.frame;
		class_1309 m = proxy.entity;
		// Limb animator: drives the walk cycle and swing.
		LimbAnimatorAccessor dst = (LimbAnimatorAccessor) m.field_42108;
		LimbAnimatorAccessor src = (LimbAnimatorAccessor) player.field_42108;
		dst.grimwake$setPrevSpeed(src.grimwake$getPrevSpeed());
		dst.grimwake$setSpeed(src.grimwake$getSpeed());
		dst.grimwake$setPos(src.grimwake$getPos());

		// Copy current and previous values alike, or interpolation between them jumps.
		m.field_6012 = player.field_6012;
		m.method_33574(player.method_19538());
		// Previous positions and rotation, for interpolation.
		m.field_6014 = player.field_6014;
		m.field_6036 = player.field_6036;
		m.field_5969 = player.field_5969;
		m.field_6038 = player.field_6038;
		m.field_5971 = player.field_5971;
		m.field_5989 = player.field_5989;
		m.method_36456(player.method_36454());
		m.method_36457(player.method_36455());
		m.field_5982 = player.field_5982;

		// Body and head rotation, hand swing and hurt/death timers.
		m.field_6004 = player.field_6004;
		m.field_6283 = player.field_6283;
		m.field_6220 = player.field_6220;
		m.field_6241 = player.field_6241;
		m.field_6259 = player.field_6259;
		m.field_6251 = player.field_6251;
		m.field_6229 = player.field_6229;
		m.field_6252 = player.field_6252;
		m.field_6279 = player.field_6279;
		m.field_6266 = player.field_6266;
		m.field_6235 = player.field_6235;
		m.field_6254 = player.field_6254;
		m.field_6213 = player.field_6213;

		m.method_24830(player.method_24828());
		m.method_5660(player.method_5715());
		m.method_5728(player.method_5624());
		m.method_5796(player.method_5681());
		m.method_18380(player.method_18376());
		m.method_5648(player.method_5767());
		m.method_18799(player.method_18798());
		m.method_32317(player.method_32312());

		RaceFormLivingAccessor look = (RaceFormLivingAccessor) m;
		// Partial ticks 1 and 0 give the current and previous leaning values.
		look.grimwake$setLeaningPitch(player.method_6024(1.0F));
		look.grimwake$setLastLeaningPitch(player.method_6024(0.0F));

		// Flags the player's render derives each frame.
		RaceFormEntityAccessor flags = (RaceFormEntityAccessor) m;
		flags.grimwake$setRenderTouchingWater(player.method_5799());
		flags.grimwake$setRenderVehicle(player.method_5854());

		Optional<class_2338> bed = player.method_18398();
		if (bed.isPresent()) {
			m.method_18402(bed.get());
		} else if (m.method_18398().isPresent()) {
			m.method_18399();
		}

		boolean wolf = WolfForms.active(player);
		// The player's equipment, or none in a wolf form.
		for (class_1304 slot : class_1304.values()) {
			class_1799 gear = wolf ? class_1799.field_8037 : player.method_6118(slot);
			// Reference comparison: the slot is only set when it holds a different stack instance.
			if (m.method_6118(slot) != gear) {
				m.method_5673(slot, gear);
			}
		}
		// Mirror the player's item use, except in a wolf form.
		if (!wolf && player.method_6115()) {
			// Flag 1 mirrors item use; flag 2 follows which hand is in use. Both are reset in the
			// else branch so use does not stick.
			look.grimwake$setRenderLivingFlag(1, true);
			look.grimwake$setRenderLivingFlag(2,
				player.method_6058() == class_1268.field_5810);
			look.grimwake$setActiveItemStack(player.method_6030());
			look.grimwake$setItemUseTimeLeft(player.method_6014());
		} else {
			look.grimwake$setRenderLivingFlag(1, false);
			look.grimwake$setRenderLivingFlag(2, false);
			look.grimwake$setActiveItemStack(class_1799.field_8037);
			look.grimwake$setItemUseTimeLeft(0);
		}
		if (m instanceof class_1308 mob) {
			if (mob.method_6510()) {
				mob.method_19540(false);
			}
			// Follows the player's main arm, checked every frame.
			mob.method_5937(player.method_6068() == class_1306.field_6182);
		}
		// A beast in the wolf model is shown angry.
		if (m instanceof class_1493 pup) {
			// 600 for a beast in the wolf model, otherwise 0. Set every frame, so leaving beast
			// form clears it.
			pup.method_29514(WolfForms.beast(player) && !WolfForms.uprightModel() ? 600 : 0);
		}
		// Endermen carry the player's held block; any other held item shows as a default block.
		if (m instanceof class_1560 man) {
			// The main hand wins; the off hand is used only when the main hand is empty, and null
			// is carried when both are empty.
			class_1799 stack = player.method_6047();
			if (stack.method_7960()) {
				stack = player.method_6079();
			}
			man.method_7032(stack.method_7960() ? null
				: stack.method_7909() instanceof class_1747 item
					? item.method_7711().method_9564()
					: class_2246.field_10499.method_9564());
		}
	}

	/**
	 * The wolf-model fur tint for this player (RGB), or -1 for no tint when the
	 * player is not in a wolf form or the upright model is used.
	 */
	public static int furTint(class_742 player) {
		if (player == null
			|| WolfForms.uprightModel() || !WolfForms.active(player)) {
			return -1;
		}
		boolean beast = WolfForms.beast(player);
		int m = WerewolfColorClient.color(player.method_5667());
		// A negative colour means none chosen.
		if (m < 0) {
			// No colour chosen: a fixed brown, darker for the beast.
			return beast ? 0x5E4838 : 0x8C6C50;
		}
		// The chosen colour blended with white.
		int target = MenuDraw.mix(-1, 0xFF000000 | m, 0.8F) & 0xFFFFFF;
		if (!beast) {
			return target;
		}
		// The beast is darkened a little further.
		return MenuDraw.mix(0xFF000000 | target, 0xFF000000, 0.18F) & 0xFFFFFF;
	}

	/** Whether to draw this player's own model as their new body this frame. */
	public static boolean active(class_1309 entity) {
		// model() may build and cache a proxy as a side effect.
		return entity instanceof class_742 player && model(player) != null;
	}

	/**
	 * Whether this player has a non-human form: a wolf form, or a body that is
	 * neither of the human race nor the vanilla player entity. {@code false} for
	 * the local player while {@code suppress} is on.
	 */
	public static boolean nonHuman(class_1297 entity) {
		if (!(entity instanceof class_742 p)) {
			return false;
		}
		if (suppress && p == class_310.method_1551().field_1724) {
			return false;
		}
		// Wolf forms count before the body test below.
		if (WolfForms.active(p)) {
			return true;
		}
		RaceForms.Form form = RaceForms.current(p);
		Catalog.Body b = form == null ? null
			: Catalog.body(form.body());
		// A body counts only when both its race is not human and its entity is not the vanilla
		// player.
		return b != null && !"human".equals(b.race())
			&& !"minecraft:player".equals(b.entity());
	}

	/** Whether this player's cosmetics are drawn on the form proxy: the player has a
	 *  non-human form, race cosmetics are on, and the proxy renders with a biped
	 *  model. */
	public static boolean cosmetics(class_1297 entity) {
		if (!(entity instanceof class_742 p) || !nonHuman(p) || !Performance.raceCosmetics) {
			return false;
		}
		class_1309 proxy = model(p);
		if (proxy == null) return false;
		class_897<? super class_1309> proxyRenderer = class_310.method_1551().method_1561().method_3953(proxy);
		// Cosmetics need a living renderer whose model is biped; any other renderer gets none.
		if (!(proxyRenderer instanceof class_922<?, ?> pl) || !(pl.method_4038() instanceof class_572)) {
			return false;
		}
		return true;
	}

	/**
	 * Whether this equipped item is a cosmetic that is kept on the form even
	 * with race cosmetics off: items from the Traveler's Backpack mod.
	 */
	public static boolean preservedCosmetic(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return false;
		}
		// Compares only the namespace of the item's registry id.
		return "travelersbackpack".equals(class_7923.field_41178.method_10221(stack.method_7909()).method_12836());
	}

	/** The proxy's biped model posed as this player, or null when there is none or
	 *  race cosmetics are off. */
	public static class_583<?> cosmeticModel(class_742 player, float limb, float limbSpeed,
			float tickDelta, float animProgress, float yaw, float pitch) {
		return cosmeticModel(player, limb, limbSpeed, tickDelta, animProgress, yaw, pitch, false);
	}

	/** Like {@link #cosmeticModel(class_742, float, float, float, float, float, float)},
	 *  but regardless of the race-cosmetics toggle. */
	public static class_583<?> preservedCosmeticModel(class_742 player, float limb, float limbSpeed,
			float tickDelta, float animProgress, float yaw, float pitch) {
		return cosmeticModel(player, limb, limbSpeed, tickDelta, animProgress, yaw, pitch, true);
	}

	private static class_583<?> cosmeticModel(class_742 player, float limb, float limbSpeed,
			float tickDelta, float animProgress, float yaw, float pitch, boolean preservedOnly) {
		// preservedOnly skips the race-cosmetics toggle but still needs a non-human form.
		if (!nonHuman(player) || !(preservedOnly || Performance.raceCosmetics)) {
			return null;
		}
		class_1309 proxy = model(player);
		// Read after model(), which may just have created this entry.
		Proxy cached = CACHE.get(player.method_5667());
		if (proxy == null || cached == null) {
			return null;
		}
		class_897<? super class_1309> render = class_310.method_1551().method_1561().method_3953(proxy);
		if (!(render instanceof class_922<?, ?> pl) || !(pl.method_4038() instanceof class_572)) {
			return null;
		}
		// Sync before posing so the model reads this frame's state, not the last one.
		sync(player, cached);
		// Pose the proxy's model as the player.
		class_583<class_1309> m = (class_583<class_1309>) pl.method_4038();
		m.field_3447 = proxy.method_6055(tickDelta);
		m.field_3449 = player.method_5765();
		m.field_3448 = proxy.method_6109();
		if (m instanceof class_572<?> biped) {
			biped.field_3400 = player.method_18276();
			biped.field_3396 = player.method_6024(tickDelta);
			// Both arm poses are reset on every call, so a pose set elsewhere does not carry over.
			biped.field_3395 = class_572.class_573.field_3409;
			biped.field_3399 = class_572.class_573.field_3409;
		}
		m.method_2816(proxy, limb, limbSpeed, tickDelta);
		m.method_2819(proxy, limb, limbSpeed, animProgress, yaw, pitch);
		return m;
	}

	/**
	 * The factor to scale the cosmetic feature renders by: the proxy form's drawn
	 * scale relative to the player it stands in for, so a smaller or larger form
	 * wears its gear at the right size. 1.0 when there's no form proxy.
	 */
	public static float featureScale(class_742 player) {
		class_1309 form = model(player);
		if (form == null) return 1.0F;
		// Ratio of the form's renderer scale (with the player's size factor and the
		// baby halving) to the player renderer's scale, clamped to 0.2..3.
		class_898 dispatcher = class_310.method_1551().method_1561();
		// Example: form scale 1.0, height factor 1.2 and adult, over a player scale of 0.9375,
		// gives 1.28. A baby halves that to 0.64. A ratio of 5 would clamp to 3.
		float f = rendererScale(dispatcher.method_3953(form), form)
			* OriginScale.modelFactors(player, form)[1]
			* (form.method_6109() ? 0.5F : 1.0F)
			/ rendererScale(dispatcher.method_3953(player), player);
		return class_3532.method_15363(f, 0.2F, 3.0F);
	}

	/** The vertical scale this renderer applies to the entity, measured by replaying
	 *  its scale step on a fresh matrix stack. 1.0 when it cannot be replayed or the
	 *  result is not a positive finite number. */
	private static float rendererScale(class_897<?> renderer, class_1309 probe) {
		if (!(renderer instanceof LivingRendererScaleInvoker scaler)) {
			return 1.0F;
		}
		// A fresh stack starts as identity, so after the scale step m11 holds its vertical factor
		// alone. Replayed at partial tick 0.
		class_4587 replay = new class_4587();
		scaler.grimwake$scale(probe, replay, 0.0F);
		float measured = replay.method_23760().method_23761().m11();
		// NaN fails the > 0 test and infinity fails isFinite; both fall back to 1.0.
		return measured > 0.0F && Float.isFinite(measured) ? measured : 1.0F;
	}

	/**
	 * Whether this player's form is being drawn in first person: during the world
	 * or first-person pass, the player is the camera entity, and the camera is in
	 * first person or not thirdperson-detached.
	 */
	public static boolean firstPerson(class_742 player) {
		class_310 mc = class_310.method_1551();
		return (worldPass || FormCombatAnimation.firstPersonPass())
			&& mc.method_1560() == player
			&& (mc.field_1690.method_31044().method_31034() || !mc.field_1773.method_19418().method_19333());
	}

	/**
	 * Draw the player's new body model in their place. In first person only the
	 * arms of the form are shown (nothing for a wolf form); the parts' visibility
	 * is restored afterwards. A fault while drawing turns the form off for this
	 * player.
	 */
	public static void render(class_742 player, float yaw, float tickDelta,
			class_4587 matrices, class_4597 consumers, int light) {
		class_1309 form = model(player);
		if (form == null) return;
		Proxy proxyRef = CACHE.get(player.method_5667());
		if (proxyRef == null) return;
		// Timing starts before sync, and the finally block records it even on an early return or a
		// fault.
		long frameBegin = System.nanoTime();
		class_310 mc = class_310.method_1551();
		class_897<? super class_1309> renderer = mc.method_1561().method_3953(form);

		// Prior visible / hidden flags of the parts changed for first person.
		IdentityHashMap<class_630, Boolean> before = new IdentityHashMap<>();
		IdentityHashMap<class_630, Boolean> hidden = new IdentityHashMap<>();
		try {
			sync(player, proxyRef);
			if (firstPerson(player)) {
				// Returning inside the try still runs the finally block. In first person a wolf
				// form or a non-living renderer draws nothing.
				if (WolfForms.active(player) || !(renderer instanceof class_922<?, ?> living)) {
					return;
				}
				if (living.method_4038() instanceof class_572<?> biped) {
					for (class_630 part : new class_630[] {
						biped.field_3398, biped.field_3394, biped.field_3391, biped.field_3392,
						biped.field_3397, biped.field_3401, biped.field_27433
					}) {
						// Saved before anything is hidden, so the finally block restores the exact
						// prior state.
						before.put(part, part.field_3665);
					}
					if (biped instanceof class_591<?> skin) {
						for (class_630 part : new class_630[] {
							skin.field_3483, skin.field_3486, skin.field_3484,
							skin.field_3479, skin.field_3482
						}) {
							before.put(part, part.field_3665);
						}
					}
					// Everything hidden but the arms and sleeves.
					biped.method_2805(false);
					biped.field_27433.field_3665 = true;
					biped.field_3401.field_3665 = true;
					// Set only on the biped path, and always reset by the inner finally, even if
					// drawing throws.
					maskFirstPerson = true;
					if (biped instanceof class_591<?> skin) {
						skin.field_3484.field_3665 = true;
						skin.field_3486.field_3665 = true;
					}
				} else {
					// A single-part model with a known rig: hide all but its arms.
					if (!(living.method_4038() instanceof class_5597<?> root)
							|| FormRig.of(living.method_4038()) == null) {
						return;
					}
					FormRig rig = FormRig.of(living.method_4038());
					root.method_32008().method_32088().forEach(part -> {
						// Record each part's prior flag before hiding it. The arm parts sit in
						// this same tree, so they must be shown again only afterwards.
						hidden.put(part, part.field_38456);
						part.field_38456 = true;
					});
					rig.rightArm().method_32088().forEach(part -> part.field_38456 = false);
					rig.leftArm().method_32088().forEach(part -> part.field_38456 = false);
				}
			}
			// Drawn on a copy of only the caller's top pose, so the scale below never leaks into
			// the caller's stack.
			class_4587 stack = new class_4587();
			stack.method_23760().method_23761().set(matrices.method_23760().method_23761());
			stack.method_23760().method_23762().set(matrices.method_23760().method_23762());
			try {
				// Per-player size around the form.
				float[] fit = OriginScale.modelFactors(player, form);
				// fit[0] scales x and z, fit[1] scales y.
				stack.method_22905(fit[0], fit[1], fit[0]);
				// Read during the draw below; reset in finally so a throw cannot leave it set.
				babyForm = form.method_6109();
				renderer.method_3936(form, yaw, tickDelta, stack, consumers, light);
			} finally {
				babyForm = false;
				maskFirstPerson = false;
			}
		} catch (RuntimeException | LinkageError e) {
			// Contain the fault to this player: failed() logs it and tells the player once.
			failed(player, e);
			return;
		} finally {
			// Runs on success, early return and fault alike, so the shared model's part flags are
			// always put back.
			before.forEach((part, was) -> part.field_3665 = was);
			hidden.forEach((part, was) -> part.field_38456 = was);
			Performance.recordForm(System.nanoTime() - frameBegin);
		}
	}

	/**
	 * The drawn model's texture, or null when there is no drawn model.
	 */
	public static class_2960 texture(class_742 player) {
		class_1309 form = model(player);
		if (form == null) return null;
		// This may build a proxy through model() just to look up the texture.
		return class_310.method_1551().method_1561().method_3953(form).method_3931(form);
	}
}
