package dev.prince.grimwake.wingjump.client;

import com.mojang.brigadier.context.CommandContext;

import dev.prince.grimwake.CeilingWalking;
import dev.prince.grimwake.wingjump.WingJump;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Client half of wing jump. Three modes, chosen with {@code /wingjump}:
 * <ul>
 *   <li><b>tap</b> (default): press jump, then press jump again in the air and
 *       your wings lift you upward from the top of the apex.</li>
 *   <li><b>hold</b>: jump and keep jump held through the jump; at the top your
 *       wings take over until jump is released.</li>
 *   <li><b>off</b>: a normal jump.</li>
 * </ul>
 * The lift's start, flaps and end are reported to the server.
 */
public final class WingJumpClient implements ClientModInitializer {

	public static final int OFF = 0;

	public static final int TAP = 1;

	public static final int HOLD = 2;

	static final String[] NAMES = {"off", "tap", "hold"};

	/**
	 * 24 ticks make six 4-tick flaps.
	 */
	static final int LIFT_TICKS = 24;

	static final int FADE_TICKS = 7;

	static final Path FILE = FabricLoader.getInstance().getConfigDir()
		.resolve("grimwake-wingjump.properties");

	public static volatile int mode = TAP;

	/** The one-time nudge has already been shown (persisted). */
	public static volatile boolean hinted;

	static boolean wasOnGround = true;

	static boolean prevJump;

	/** This jump may still begin a lift (cleared by a server cancel). */
	static boolean jumpArmed;

	/** Tap mode saw the press; start at the next apex. */
	static boolean tapArmed;

	static boolean used;

	static boolean lifting;

	/** Hold mode: the lift ends when jump is released. */
	static boolean releaseEnds;

	static double prevVy;

	static int liftTick;

	static int airTicks;

	static int beeCheck;

	static boolean bee;

	public static volatile int liftsForTests;

	public static volatile int cancelsForTests;

	public static volatile int hintsForTests;

	public static volatile int lastLiftTicksForTests;

	public static volatile int lastStartAirTicksForTests;

	public static volatile boolean liftingForTests;

	public static volatile double lastStartVyForTests;

	@Override
	public void onInitializeClient() {
		load();
		ClientTickEvents.END_CLIENT_TICK.register(WingJumpClient::tick);
		ClientPlayNetworking.registerGlobalReceiver(WingJump.CANCEL,
			(client, handler, buf, sender) -> client.execute(() -> {
				cancelsForTests++;
				if (lifting) {
					// Server-initiated, so no end packet is sent back.
					stop(false);
				}
				// Cancelled, not escaped: no lift until you touch ground.
				used = true;
				jumpArmed = false;
				tapArmed = false;
			}));
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
			dispatcher.register(ClientCommandManager.literal("wingjump")
				.executes(WingJumpClient::show)
				.then(ClientCommandManager.literal("tap").executes(ctx -> set(ctx, TAP)))
				.then(ClientCommandManager.literal("hold").executes(ctx -> set(ctx, HOLD)))
				.then(ClientCommandManager.literal("off").executes(ctx -> set(ctx, OFF)))));
	}

	static int show(CommandContext<FabricClientCommandSource> ctx) {
		ctx.getSource().sendFeedback(class_2561.method_43470(
				"Wing jump: " + NAMES[mode]
					+ "  (/wingjump tap | hold | off)")
			.method_27692(class_124.field_1065));
		return 1;
	}

	static int set(CommandContext<FabricClientCommandSource> ctx, int m) {
		mode = m;
		save();
		String how = m == TAP
			? "jump, then press Jump again in the air: your wings lift you from the top of the jump."
			: m == HOLD
			? "jump and keep Jump held: at the top of the jump your wings take over."
			: "your wings stay folded; a normal jump.";
		ctx.getSource().sendFeedback(class_2561.method_43470(
				"Wing jump " + NAMES[m].toUpperCase() + ": ")
			.method_27692(class_124.field_1065)
			.method_10852(class_2561.method_43470(how).method_27692(class_124.field_1080)));
		return 1;
	}

	/** Headless test seam: set the mode by name, fresh state. */
	public static String setModeForTests(String name) {
		// An unknown name leaves the mode unchanged.
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				mode = i;
			}
		}
		reset();
		return NAMES[mode];
	}

	public static String modeName() {
		return NAMES[mode];
	}

	public static int liftsForTests() {
		return liftsForTests;
	}

	public static int cancelsForTests() {
		return cancelsForTests;
	}

	public static int hintsForTests() {
		return hintsForTests;
	}

	public static int lastLiftTicksForTests() {
		return lastLiftTicksForTests;
	}

	public static int lastStartAirTicksForTests() {
		return lastStartAirTicksForTests;
	}

	public static double lastStartVyForTests() {
		return lastStartVyForTests;
	}

	public static boolean liftingForTests() {
		return liftingForTests;
	}

	public static boolean hinted() {
		return hinted;
	}

	static void reset() {
		if (lifting) {
			stop(false);
		}
		wasOnGround = true;
		prevJump = false;
		jumpArmed = false;
		tapArmed = false;
		used = false;
		lifting = false;
		liftingForTests = false;
	}

	static void tick(class_310 mc) {
		class_746 p = mc.field_1724;
		// This clears the flags directly instead of calling `stop`, so no end packet is attempted
		// without a world.
		if (p == null || mc.field_1687 == null) {
			lifting = false;
			liftingForTests = false;
			return;
		}
		boolean jump = mc.field_1690.field_1903.method_1434();
		boolean ground = p.method_24828();
		double vy = p.method_18798().field_1351;
		// The flight check runs on the first tick and then every 10 ticks, so `bee` can lag the
		// real state by up to 9 ticks.
		if (--beeCheck <= 0) {
			bee = WingJump.hasFlight(p);
			beeCheck = 10;
		}
		boolean blocked = !bee || mode == OFF || p.method_7325()
			|| p.method_31549().field_7479 || p.method_5765()
			|| p.method_6128() || p.method_5799() || p.method_5771() || p.method_5681()
			|| p.method_20232() || p.method_6101() || CeilingWalking.active(p);
		boolean jumpedNow = false;
		if (ground) {
			if (lifting) {
				stop(true);
			}
			jumpArmed = false;
			tapArmed = false;
			used = false;
			airTicks = 0;
		} else {
			airTicks++;
			// Takeoff is the first airborne tick after a grounded one, with jump held and vy above
			// 0.2. `jumpedNow` keeps this same tick out of the start checks below, so the takeoff
			// press never counts as the second tap.
			if (wasOnGround && jump && vy > 0.2 && !lifting) {
				// Just left the ground with jump held: this jump may start
				// a lift, unless one was already used before landing.
				jumpedNow = true;
				// `used` is cleared on every grounded tick, so it can only be set here by a cancel
				// that arrived after the last grounded tick.
				jumpArmed = !used;
				tapArmed = false;
				if (bee && !hinted && mode != OFF) {
					hint(p);
				}
			}
		}
		if (lifting) {
			if (blocked || (releaseEnds && !jump)) {
				// Released or blocked: the lift ends here.
				stop(true);
			} else {
				lift(p);
			}
		} else if (jumpArmed && !used && !ground && !jumpedNow) {
			if (blocked) {
				if (mode == OFF || !bee) {
					// Only off mode or lost flight disarm the whole jump. Other blocks leave it
					// armed, so a lift can still start in this jump once they clear.
					jumpArmed = false; // burned for the whole jump
				}
			} else if (mode == TAP) {
				// Tap: the press may come any time in the air; start at the
				// apex, wherever the press fell.
				if (jump && !prevJump) {
					tapArmed = true;
				}
				// If the second press comes after the apex, vy is already at or below 0, so the
				// lift starts on that same tick.
				if (tapArmed && vy <= 0.0) {
					// Passing `jump` means a tap-mode lift begun with jump still down ends on
					// release. A lift begun with jump up runs all 24 ticks.
					start(p, jump, vy);
				}
			} else if (mode == HOLD) {
				if (!jump) {
					jumpArmed = false;
				} else if (prevVy > 0.0 && vy <= 0.0) {
					start(p, true, vy);
				}
			}
		}
		wasOnGround = ground;
		prevJump = jump;
		// This is read again rather than reusing `vy`, so it includes any velocity `lift()` wrote
		// this tick.
		prevVy = p.method_18798().field_1351;
	}

	/** The actual lift start: apex detected, thresholds already passed. */
	static void start(class_746 p, boolean held, double vy) {
		lifting = true;
		liftingForTests = true;
		used = true;
		jumpArmed = false;
		tapArmed = false;
		releaseEnds = held;
		liftTick = 0;
		liftsForTests++;
		lastStartVyForTests = vy;
		lastStartAirTicksForTests = airTicks;
		send((byte) 0);
		// The first lift tick is applied in the start tick itself, with no one-tick gap.
		lift(p);
	}

	/**
	 * One tick of lift velocity. Per 4-tick flap: 0.12, 0.09, then 0.065
	 * twice, fading over the last 7 ticks.
	 */
	static void lift(class_746 p) {
		int t = liftTick;
		int phase = t % 4;
		// With t=20 (phase 0, 4 ticks left) the speed is 0.12 × 4/7 ≈ 0.069. The last tick, t=23,
		// gives 0.065 × 1/7 ≈ 0.009.
		double v = phase == 0 ? 0.12 : phase == 1 ? 0.09 : 0.065;
		int left = LIFT_TICKS - t;
		if (left < FADE_TICKS) {
			v *= left / (double) FADE_TICKS;
		}
		class_243 vel = p.method_18798();
		// Replace the vertical velocity, never add to it.
		p.method_18800(vel.field_1352, v, vel.field_1350);
		p.field_6017 = 0.0f;
		// Flap packets go at t = 4, 8, 12, 16 and 20. The start packet covers t=0.
		if (t > 0 && phase == 0) {
			send((byte) 1);
		}
		liftTick++;
		// A full lift ends itself here and reports the end, so `stop` must tolerate being reached
		// from both here and `tick`.
		if (liftTick >= LIFT_TICKS) {
			stop(true);
		}
	}

	static void stop(boolean tellServer) {
		if (!lifting) {
			return;
		}
		lifting = false;
		liftingForTests = false;
		lastLiftTicksForTests = liftTick;
		if (tellServer) {
			send((byte) 2);
		}
	}

	static void send(byte kind) {
		try {
			// Servers without this channel get nothing, and nothing fails.
			if (!ClientPlayNetworking.canSend(WingJump.C2S)) {
				return;
			}
			class_2540 buf = PacketByteBufs.create();
			buf.writeByte(kind);
			ClientPlayNetworking.send(WingJump.C2S, buf);
		} catch (Throwable ignored) {
			// Best-effort.
		}
	}

	/**
	 * One-time chat nudge. The key name is a translatable, so it follows
	 * your binding.
	 */
	static void hint(class_746 p) {
		hinted = true;
		hintsForTests++;
		save();
		p.method_7353(class_2561.method_43470("Your tiny wings can lift you. ")
			.method_27692(class_124.field_1065)
			.method_10852(class_2561.method_43470("Press ").method_27692(class_124.field_1080))
			.method_10852(class_2561.method_43472("key.jump").method_27692(class_124.field_1054))
			.method_10852(class_2561.method_43470(" again in the air (tap), or keep it held "
				+ "through the jump (hold). Change it with ")
				.method_27692(class_124.field_1080))
			.method_10852(class_2561.method_43470("/wingjump tap|hold|off")
				.method_27692(class_124.field_1054)), false);
	}

	static void load() {
		try {
			if (!Files.exists(FILE)) {
				return;
			}
			Properties pr = new Properties();
			try (Reader r = Files.newBufferedReader(FILE)) {
				pr.load(r);
			}
			String m = pr.getProperty("mode", "tap");
			// An unknown or missing mode in the file leaves the current mode, TAP by default.
			for (int i = 0; i < NAMES.length; i++) {
				if (NAMES[i].equals(m)) {
					mode = i;
				}
			}
			hinted = Boolean.parseBoolean(pr.getProperty("hinted", "false"));
		} catch (Throwable ignored) {
			// Defaults stand.
		}
	}

	static void save() {
		try {
			Properties pr = new Properties();
			pr.setProperty("mode", NAMES[mode]);
			pr.setProperty("hinted", String.valueOf(hinted));
			Files.createDirectories(FILE.getParent());
			try (Writer w = Files.newBufferedWriter(FILE)) {
				pr.store(w, "Grimwake wing jump (Beelzebub): /wingjump tap | hold | off");
			}
		} catch (Throwable ignored) {
			// Best-effort.
		}
	}
}
