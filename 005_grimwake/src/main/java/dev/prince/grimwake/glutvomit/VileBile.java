package dev.prince.grimwake.glutvomit;

import dev.prince.grimwake.CombatArts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_266;
import net.minecraft.class_267;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5743;
import net.minecraft.class_7923;

import org.joml.Vector3f;

/**
 * Vile Bile, Gluttony's Secondary: the caster retches the latest meal it remembers as a stream
 * of acid along its look. Every valid body the stream passes gets an Acid Coat, and where it
 * lands on the ground it leaves an acid puddle. Each spit spends a little borrowed health
 * ({@code ry.bonus}, HP x100) and rests {@value #COOLDOWN} ticks on {@code ry.vomituntil}.
 * The datapack's key runs {@code /grimwake_vile_bile}; the spray is drawn by VileBileClient.
 */
public final class VileBile implements ModInitializer {
	/** The channel the spray is sent on. */
	public static final class_2960 SPRAY = new class_2960("grimwake_reborn", "vile_bile");
	/** Acid-green dust drifting off coats. */
	public static final class_5743 ACID_DUST =
			new class_5743(new Vector3f(0.74F, 0.92F, 0.16F), new Vector3f(0.34F, 0.50F, 0.06F), 0.8F);

	static final double RANGE = 9.0;
	static final int COOLDOWN = 160;
	/** Borrowed health spent per spit, HP x100. */
	static final int COST = 100;
	/** Acid pool of a full-strength spit, HP x100, and the seconds a coat burns. */
	static final int POOL = 600;
	static final int SECONDS = 6;
	static final int PUDDLE_LIFE = 160;
	static final int MAX_HITS = 16;
	/** Spray packets go to players this close to the landing point. */
	static final double WATCH = 64.0;

	@Override
	public void onInitialize() {
		CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) ->
				dispatcher.register(class_2170.method_9247("grimwake_vile_bile").executes(ctx -> {
					class_3222 p = ((class_2168) ctx.getSource()).method_44023();
					if (p == null) return 0;
					String result = cast(p);
					p.method_7353(class_2561.method_43470(result), true);
					return result.startsWith("VILE BILE") ? 1 : 0;
				})));
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			AcidCoats.tick(server);
			AcidPuddles.tick(server);
		});
		// The coats and puddles are static, so they are emptied to keep them out of the next server run.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			AcidCoats.clear();
			AcidPuddles.clear();
		});
	}

	/** Runs a command as the player at permission level 4, silently; its result, or 0 when it fails. */
	public static int run(class_3222 p, String command) {
		try {
			return p.method_5682().method_3734().method_44252(p.method_5671().method_9206(4).method_9217(), command);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The acid's damage source, crediting the owner when there is one. */
	public static class_1282 acid(class_3218 world, class_3222 owner) {
		return owner == null ? world.method_48963().method_48831() : world.method_48963().method_48815(owner, owner);
	}

	/** Whether the acid may touch this body: the caster's own rule for victims, or any living non-player without one. */
	public static boolean valid(class_1309 e, class_3222 caster) {
		if (e == null || !e.method_5805() || e instanceof class_1531 || e.method_5752().contains("grimwake_protected"))
			return false;
		if (caster == null)
			return !(e instanceof class_1657);
		return CombatArts.eligibleVictim(caster, e, false);
	}

	/** Spits, or says why not. A spit's message starts with "VILE BILE". */
	public static String cast(class_3222 p) {
		if (!p.method_5805() || p.method_7325())
			return "Vile Bile needs a living body.";
		if (run(p, "execute if predicate rykard:origin") <= 0)
			return "Vile Bile belongs to Gluttony.";
		if (score(p, "ry.small") == 1)
			return "Too small to spit: grow back first.";
		class_3218 world = p.method_51469();
		long now = p.method_5682().method_30002().method_8510();
		long until = score(p, "ry.vomituntil");
		if (until > now)
			return "Vile Bile rests: " + ((until - now + 19) / 20) + "s.";

		class_1792 meal = MealMemory.takeLatest(p);
		// A remembered meal feeds the acid by its hunger: 8 hunger or more is full strength.
		int hunger = meal != null && meal.method_19264() != null ? meal.method_19264().method_19230() : 0;
		float strength = Math.min(1f, 0.4f + hunger * 0.075f);
		int pool = Math.round(POOL * strength);
		int borrowed = score(p, "ry.bonus");
		put(p, "ry.bonus", borrowed - Math.min(COST, Math.max(0, borrowed)));
		put(p, "ry.vomituntil", (int) Math.min(Integer.MAX_VALUE, now + COOLDOWN));

		class_243 look = p.method_5828(1F);
		class_243 mouth = p.method_33571().method_1031(0, -0.16, 0).method_1019(look.method_1021(0.3));
		class_243 far = mouth.method_1019(look.method_1021(RANGE));
		class_3965 block = world.method_17742(new class_3959(mouth, far, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, p));
		boolean landed = block != null && block.method_17783() != class_239.class_240.field_1333;
		class_243 end = landed ? block.method_17784() : far;

		// Bodies within 0.6 of the stream, nearest first.
		List<class_1309> hits = new ArrayList<>();
		for (class_1309 e : world.method_8390(class_1309.class, p.method_5829().method_18804(end.method_1020(p.method_19538()))
				.method_1014(1.0), e -> e != p && valid(e, p))) {
			if (e.method_5829().method_1014(0.6).method_992(mouth, end).isPresent())
				hits.add(e);
		}
		hits.sort((a, b) -> Double.compare(a.method_5858(p), b.method_5858(p)));
		if (hits.size() > MAX_HITS)
			hits.subList(MAX_HITS, hits.size()).clear();
		List<UUID> spared = new ArrayList<>();
		for (class_1309 e : hits) {
			AcidCoats.add(e, p.method_5667(), pool, SECONDS);
			spared.add(e.method_5667());
		}

		// A puddle where the stream meets the ground, or on the ground up to three blocks under its end.
		class_243 puddle = null;
		class_3965 down = world.method_17742(new class_3959(end, end.method_1031(0, -3, 0),
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
		if (down != null && down.method_17783() != class_239.class_240.field_1333)
			puddle = down.method_17784();
		float radius = 0.8f + 0.9f * strength;
		if (puddle != null)
			AcidPuddles.add(world, puddle, radius, PUDDLE_LIFE, p.method_5667(), pool / 2, spared);

		int seed = p.method_6051().method_43054();
		int land = Math.max(1, Math.min(6, (int) Math.round(mouth.method_1022(end) / 2.0)));
		for (class_3222 watcher : world.method_18456()) {
			if (watcher.method_5707(end) > WATCH * WATCH || !ServerPlayNetworking.canSend(watcher, SPRAY))
				continue;
			ServerPlayNetworking.send(watcher, SPRAY,
					spray(p, mouth, end, strength, seed, land, puddle, radius, hits));
		}
		world.method_43128(null, p.method_23317(), p.method_23320(), p.method_23321(), class_3417.field_19198,
				class_3419.field_15248, 0.8f, 0.7f + world.field_9229.method_43057() * 0.2f);
		return "VILE BILE" + (meal != null ? " · " + class_7923.field_41178.method_10221(meal) : "")
				+ (hits.isEmpty() ? "" : " · " + hits.size() + " coated");
	}

	/** The spray packet, in the order VileBileClient reads it. */
	private static class_2540 spray(class_3222 p, class_243 mouth, class_243 end, float strength, int seed, int land,
			class_243 puddle, float radius, List<class_1309> hits) {
		class_2540 buf = PacketByteBufs.create();
		buf.method_10804(p.method_5628());
		buf.writeDouble(mouth.field_1352);
		buf.writeDouble(mouth.field_1351);
		buf.writeDouble(mouth.field_1350);
		buf.writeDouble(end.field_1352);
		buf.writeDouble(end.field_1351);
		buf.writeDouble(end.field_1350);
		buf.writeFloat(strength);
		buf.writeInt(seed);
		buf.method_10804(land);
		buf.writeByte(puddle == null ? 0 : 1);
		if (puddle != null) {
			buf.writeDouble(puddle.field_1352);
			buf.writeDouble(puddle.field_1351);
			buf.writeDouble(puddle.field_1350);
			buf.writeFloat(radius);
			buf.method_10804(PUDDLE_LIFE);
			buf.method_10804(land);
		}
		buf.writeByte(hits.size());
		for (class_1309 e : hits)
			buf.method_10804(e.method_5628());
		return buf;
	}

	private static int score(class_3222 p, String name) {
		class_2995 sb = p.method_5682().method_3845();
		class_266 o = sb.method_1165(name);
		if (o == null || !sb.method_1183(p.method_5820(), o))
			return 0;
		return sb.method_1180(p.method_5820(), o).method_1126();
	}

	private static void put(class_3222 p, String name, int value) {
		class_2995 sb = p.method_5682().method_3845();
		class_266 o = sb.method_1165(name);
		if (o == null)
			o = sb.method_1168(name, class_274.field_1468, class_2561.method_43470(name), class_274.class_275.field_1472);
		class_267 s = sb.method_1180(p.method_5820(), o);
		if (s.method_1126() != value)
			s.method_1128(value);
	}
}
