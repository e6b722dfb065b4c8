/*
 * Client-side rendering for six hollow harvest weapons: each is drawn from a flat item model, with
 * an animated lantern at a fixed socket and a short glow and grow cue after weapon events.
 * initialize registers the bow's model predicates, the extra flat models, one builtin renderer per
 * weapon and a disconnect hook. event records the latest event per owner-and-weapon key in EVENTS
 * and triggers a lantern clip. render later reads that entry to derive glow and scale. EVENTS, LOG
 * and the draw counters are static state shared by these paths.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.HollowHarvestArmory;
import dev.prince.grimwake.geo.GeoModels;
import dev.prince.grimwake.geo.client.GeoDraw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.model.BakedModelManagerHelper;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.minecraft.class_1087;
import net.minecraft.class_1309;
import net.minecraft.class_1753;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5272;
import net.minecraft.class_742;
import net.minecraft.class_811;

public final class HollowHarvestArmoryClient
{
	/**
	 * Index order matters: position i matches SPOT, LANTERN_SIZES, weaponItem(i) and the low bits
	 * of instance keys, with index 5 being the bow.
	 */
	public static final String[] IDS = { "wraith_sabre", "gallows_cleaver", "reaping_scythe", "gravehook", "burial_spade", "cinder_bow" };
	// The lantern socket in each model's own pixel space.
	private static final float[][] SPOT = { {2.5f, 13.5f}, {2.5f, 13.5f}, {3.0f, 12.5f}, {2.5f, 13.5f}, {2.5f, 13.0f}, {3.0f, 10.0f} };
	public static final float LANTERN_SCALE = 0.62f;
	// Per-weapon lantern scale; the scythe's lantern is drawn smaller.
	private static final float[] LANTERN_SIZES = { 0.62f, 0.62f, 0.42f, 0.62f, 0.62f, 0.62f };
	public static final GeoModels.Asset LANTERN = GeoModels.register(GeoModels.conventional(
			GeoModels.id("hollow/armory_lantern"), "idle", List.of("summon", "art", "combo_link", "combo_finish", "recall"),
			1.0f, 15));

	private record Event(int kind, int step, double at) {}
	private static final Map<Long, Event> EVENTS = new HashMap<>();
	private static final List<String> LOG = new ArrayList<>();
	private static boolean initialized;
	private static long draws, lanterns;

	private HollowHarvestArmoryClient() {}

	/**
	 * The flag makes repeat calls no-ops, so predicates, models and renderers are registered only
	 * once.
	 */
	public static void initialize()
	{
		if (initialized)
			return;
		initialized = true;

		class_1792 bow = HollowHarvestArmory.weaponItem(5);
		class_5272.method_27879(bow, new class_2960("pulling"),
				(stack, world, entity, seed) -> entity != null && entity.method_6115() && entity.method_6030() == stack ? 1.0f : 0.0f);
		class_5272.method_27879(bow, new class_2960("pull"),
				(stack, world, entity, seed) -> entity != null && entity.method_6115() && entity.method_6030() == stack
						? class_1753.method_7722(stack.method_7935() - entity.method_6014()) : 0.0f);

		// Adds the flat models to model loading so render can look them up by flat(id).
		ModelLoadingPlugin.register(ctx -> {
			for (String id : IDS)
				ctx.addModels(flat(id));
		});

		for (int i = 0; i < IDS.length; i++) {
			final int weapon = i;
			class_1792 item = HollowHarvestArmory.weaponItem(i);
			// Weapons without an item, or resolving to the field_8162 item, get no renderer.
			if (item != null && item != class_1802.field_8162) {
				BuiltinItemRendererRegistry.INSTANCE.register(item,
						(stack, mode, matrices, consumers, light, overlay) ->
								render(weapon, stack, mode, matrices, consumers, light, overlay));
			}
		}
		// On disconnect each recorded lantern instance is released before EVENTS is emptied; LOG
		// is kept.
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
			for (long id : EVENTS.keySet())
				GeoDraw.forget(LANTERN.id(), id);
			EVENTS.clear();
		});
	}

	static class_2960 flat(String id)
	{
		return new class_2960("grimwake_reborn", "item/hollow_harvest_" + id + "_flat");
	}

	/**
	 * Packs owner and weapon into one key: weapon sits in the low three bits, so 0 to 5 never
	 * collide for one owner hash. A null owner gives just the weapon, e.g. weapon 2 gives key 2;
	 * long overflow wraps silently.
	 */
	static long instance(UUID owner, int weapon)
	{
		long h = owner == null ? 0L : owner.getMostSignificantBits() * 31L + owner.getLeastSignificantBits();
		return h * 8L + weapon;
	}

	// World time in seconds, or 0 without a world.
	private static double now()
	{
		class_310 cm = class_310.method_1551();
		return cm.field_1687 == null ? 0.0 : cm.field_1687.method_8510() / 20.0;
	}

	// Records the event for the owner's weapon, plays the matching lantern clip and logs it.
	public static void event(UUID owner, int weapon, int kind, int combo)
	{
		long inst = instance(owner, weapon);
		// Once more than 256 keys exist the whole map is dropped rather than evicting old ones.
		if (EVENTS.size() > 256)
			EVENTS.clear();
		EVENTS.put(inst, new Event(kind, combo, now()));
		class_2960 lantern = LANTERN.id();
		GeoDraw.trigger(lantern, inst, switch (kind)
		{
			case 0 -> "summon";
			case 1 -> "art";
			case 2 -> "combo_link";
			default -> "combo_finish";
		});
		// Removing before adding holds LOG at 33 entries at most.
		if (LOG.size() > 32)
			LOG.remove(0);
		// The weapon index is clamped to 0 to 5 only for the log text; the instance key uses it
		// unclamped.
		LOG.add(IDS[Math.max(0, Math.min(5, weapon))] + ' '
				+ (switch (kind) { case 0 -> "summon"; case 1 -> "art"; case 2 -> "link"; default -> "finisher"; })
				+ ' ' + combo);
	}

	private record Cue(float glow, float scale) {}

	// Lantern glow and weapon scale for the latest event at the current time.
	private static Cue cue(int level, Event e)
	{
		// Resting glow rises with level: level 1 gives 0.6, level 5 gives 1.0.
		float rest = 0.5f + 0.1f * level, glow = rest, scale = 1.0f;
		if (e == null)
			return new Cue(rest, scale);
		double a = now() - e.at();
		switch (e.kind())
		{
			case 0 ->
			{
				// Summon ramps glow from 0 to 1.6 in 0.25 s, then decays back to rest by 1.20 s;
				// at level 1 and a = 0.725 s, dying is 0.5 and glow 1.1.
				if (a < 0.25)
					glow = (float) (a / 0.25) * 1.6f;
				else if (a < 1.20)
				{
					float dying = (float) (1.0 - (a - 0.25) / 0.95);
					glow = rest + (1.6f - rest) * dying;
				}
			}
			// An art doubles the rest glow at 0.15 s and fades linearly to rest 1.15 s either
			// side.
			case 1 -> glow = rest * (1.0f + (float) Math.max(0.0, 1.0 - Math.abs(a - 0.15) / 1.15));
			// A link flashes harder for higher combo steps: step 2 adds 1.0, fading out over 0.9
			// s.
			case 2 -> glow = rest + (0.4f + 0.3f * e.step()) * (float) Math.max(0.0, 1.0 - a / 0.9);
			default -> glow = rest + 1.4f * (float) Math.max(0.0, 1.0 - a / 1.9);
		}
		// A summon grows the weapon from almost nothing, easing out.
		if (e.kind() == 0)
		{
			if (a < 0.25)
				scale = 0.02f;
			else if (a >= 1.05)
				scale = 1.0f;
			else
			{
				// Quadratic ease-out over 0.80 s, e.g. a = 0.65 gives f = 0.5 and scale 0.75.
				float f = (float) ((a - 0.25) / 0.80);
				scale = 1.0f - (1.0f - f) * (1.0f - f);
			}
		}
		return new Cue(glow, scale);
	}

	static float glow(int level, Event e)
	{
		return cue(level, e).glow();
	}

	/**
	 * Scale does not depend on level, so level 0 is passed.
	 */
	static float grow(Event e)
	{
		return cue(0, e).scale();
	}

	private static void render(int weapon, class_1799 stack, class_811 mode, class_4587 matrices, class_4597 consumers, int light, int overlay)
	{
		class_310 cm = class_310.method_1551();
		class_1087 model = BakedModelManagerHelper.getModel(cm.method_1554(), flat(IDS[weapon]));
		// Falls back to a model from the same manager when the flat model is absent.
		if (model == null)
			model = cm.method_1554().method_4744();
		class_1309 holder = null;
		if (cm.field_1687 != null)
		{
			// The first world player whose method_6030 is this exact stack becomes the holder for
			// model overrides.
			for (class_742 p : cm.field_1687.method_18456())
				if (p.method_6030() == stack)
				{
					holder = p;
					break;
				}
		}
		class_1087 override = model.method_4710().method_3495(model, stack, cm.field_1687, holder, 0);
		if (override != null)
			model = override;

		boolean leftHand = mode == class_811.field_4321 || mode == class_811.field_4323;
		boolean firstPerson = mode.method_29998();
		// The lantern is drawn in every hand view; only first-person views play cues.
		boolean hand = firstPerson || mode == class_811.field_4323 || mode == class_811.field_4320;
		class_2487 tag = stack.method_7969();
		// Without the tag the owner is null, so the key reduces to the weapon index and is shared
		// by every untagged copy.
		UUID owner = tag != null && tag.method_25928("HollowArmoryOwner") ? tag.method_25926("HollowArmoryOwner") : null;
		int level = tag != null && tag.method_10545("HollowLanternLevel")
				? class_3532.method_15340(tag.method_10550("HollowLanternLevel"), 1, 5) : 1;
		long inst = instance(owner, weapon);
		// Outside first person no event is read, so the lantern rests and the weapon keeps full
		// size.
		Event event = firstPerson ? EVENTS.get(inst) : null;
		// Maps the socket from 16-pixel space to block space centred on 0: 2.5 px gives x =
		// -0.34375.
		float x = SPOT[weapon][0] / 16f - 0.5f;
		float y = 0.5f - SPOT[weapon][1] / 16f;

		// Each push has its pop in a finally so the caller's matrix stack stays balanced even when
		// drawing throws.
		matrices.method_22903();
		try
		{
			matrices.method_46416(0.5f, 0.5f, 0.5f);
			model.method_4709().method_3503(mode).method_23075(leftHand, matrices);

			if (hand && GeoDraw.ready(LANTERN.id()))
			{
				matrices.method_22903();
				try
				{
					float s = LANTERN_SIZES[weapon];
					matrices.method_46416(x, y, 0.0f);
					matrices.method_22905(s, s, s);
					class_2960 tx = GeoModels.id("textures/hollow/armory_lantern_l" + level + ".png");
					class_2960 gl = GeoModels.id("textures/hollow/armory_lantern_l" + level + "_glow.png");
					if (GeoDraw.draw(LANTERN.id(), inst, matrices, consumers, light, "idle", null,
							1.0f, glow(level, event), tx, gl))
						lanterns++;
				}
				finally
				{
					matrices.method_22909();
				}
			}

			float scale = firstPerson ? grow(event) : 1.0f;
			if (scale < 0.999f)
			{
				// Scaling about the socket keeps the lantern point fixed while the weapon grows
				// out of it.
				matrices.method_46416(x, y, 0.0f);
				matrices.method_22905(scale, scale, scale);
				matrices.method_46416(-x, -y, 0.0f);
			}
			// The display mode's transform was applied above; this draw passes the fixed
			// field_4315 mode and the resolved model.
			cm.method_1480().method_23179(stack, class_811.field_4315, leftHand, matrices, consumers, light, overlay, model);
			draws++;
		}
		finally
		{
			matrices.method_22909();
		}
	}

	public static long drawCountForTests()
	{
		return draws;
	}

	public static long lanternDrawCountForTests()
	{
		return lanterns;
	}

	public static List<String> eventsForTests()
	{
		return List.copyOf(LOG);
	}

	/**
	 * Only LOG is cleared; recorded EVENTS remain.
	 */
	public static void clearEventsForTests()
	{
		LOG.clear();
	}
}
