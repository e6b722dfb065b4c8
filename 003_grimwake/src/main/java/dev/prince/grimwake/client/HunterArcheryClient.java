/*
 * Receives Hunter status frames from the server, keeps them in static fields, counts them down
 * each client tick and draws a bow, arrow and sword HUD at the right edge of the screen through
 * custom layers. The network handler writes the state only on the client thread through
 * client.execute. The tick handler then decrements the timers and drops all state after 40 ticks
 * without a frame, and render reads that state each frame. Per-quad data goes to the shader
 * through vertex colour: red carries the part kind, green the opacity, blue the rage or arrow
 * alpha, and alpha the opening state. HawksMark keeps the mark target and trails of the player's
 * arrows, sampled on tick and drawn after entities.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.HunterArchery;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4668;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client HUD and world rendering for Hunter archery. */
public final class HunterArcheryClient extends class_1921 implements ClientModInitializer {
	/**
	 * Texture ids in the grimwake_reborn namespace; BOW and SWORD are each wrapped into a layer
	 * below.
	 */
	private static final class_2960 BOW = new class_2960(
			"grimwake_reborn",
			"textures/gui/hunter/bow-three-arrows-v1.png"
	);
	private static final class_2960 SWORD = new class_2960(
			"grimwake_reborn",
			"textures/gui/hunter/sword-horizontal-v1.png"
	);

	/**
	 * Both enabled and visual must be true for render to draw; reset() clears both.
	 */
	private static boolean enabled;
	private static boolean visual;
	private static int charges;
	private static int refill; // ticks until next charge
	private static int rapid; // Rapid Fire ticks remaining
	private static int rage; // percent
	/**
	 * Clamped to 0..2 on receipt and written as state*127 into vertex alpha, so the shader sees 0,
	 * 127 or 254.
	 */
	private static int state;
	/**
	 * Counts HUD renders that pass every guard; only drawsForTests reads it.
	 */
	private static long draws;
	/**
	 * Ticks since the last status frame; each frame sets it to 0.
	 */
	private static int age;
	/**
	 * Set by the shader registration callback; the layers read it through a supplier at draw time,
	 * so they can be built while it is still null.
	 */
	private static class_5944 shader;
	private static final class_1921 BOW_LAYER =
	layer("bow", BOW);
	private static final class_1921 SWORD_LAYER =
	layer("sword", SWORD);
	/**
	 * Indexed by charge slot 0..2; render draws slot i with mode 2+i.
	 */
	private static final class_1921[] ARROW_LAYERS = {
		layer("arrow_left",
		new class_2960("grimwake_reborn",
		"textures/gui/hunter/arrow-left-gold-v2.png")),
		layer("arrow_middle",
		new class_2960("grimwake_reborn",
		"textures/gui/hunter/arrow-middle-gold-v2.png")),
		layer("arrow_right",
		new class_2960("grimwake_reborn",
		"textures/gui/hunter/arrow-right-gold-v2.png"))
	};

	/**
	 * Passes no-op setup and cleanup actions to the superclass.
	 */
	public HunterArcheryClient() {
		super("hunter_hud_factory", class_290.field_1575, class_293.class_5596.field_27382, 256,
				false, true, () -> {}, () -> {});
	}

	/**
	 * Builds the layer "hunter_hud_"+name with buffer size 256. It binds the given texture and
	 * reads the shader through the static field at draw time, so every layer shares the one
	 * registered shader.
	 */
	private static class_1921
	layer(String name, class_2960 texture) {
		return class_1921.method_24049("hunter_hud_" + name, class_290.field_1575,
				class_293.class_5596.field_27382, 256, false, true,
				class_1921.class_4688.method_23598().method_34578(new class_4668.class_5942(() -> shader))
						.method_34577(new class_4668.class_4683(texture, true, false)).method_23615(field_21370)
						.method_23604(field_21346).method_23603(field_21345).method_23616(field_21350)
						.method_23617(false));
	}

	@Override
	public void onInitializeClient() {
		HunterRicochetClient.init();
		SinGlint.init();
		// Registers the core shader used by the HUD layers.
		CoreShaderRegistrationCallback.EVENT.register(registry ->
		registry.register(
		new class_2960(
		"grimwake_reborn","hunter_hud"),class_290.field_1575,
		program -> shader = program));
		// Status frame:
		// enabled, charges, refill ticks, Rapid Fire ticks, then optional
		// rage%, opening state, and arrow-aim visual flag.
		ClientPlayNetworking.registerGlobalReceiver(HunterArchery.STATUS, (client, handler, buf, sender) -> {
			// Reads in the server's write order: a boolean, an unsigned byte, then two
			// method_10816 values. The later fields are read only while bytes remain, so shorter
			// frames default to 0 or false. The mark trailer comes after them, so a frame carrying
			// it must also carry all three optional fields.
			boolean on = buf.readBoolean();
			int count = buf.readUnsignedByte();
			int next = buf.method_10816();
			int active = buf.method_10816();
			int value = buf.isReadable() ? buf.readUnsignedByte() : 0;
			int mode = buf.isReadable() ? buf.readUnsignedByte() : 0;
			boolean ready = buf.isReadable() && buf.readBoolean();
			// Optional trailer: Hawk's Mark target id+1 and ticks remaining.
			int mark = buf.isReadable() ? buf.method_10816() : 0;
			int markTicks = buf.isReadable() ? buf.method_10816() : 0;
			client.execute(() -> {
				int had = charges;
				long t = System.currentTimeMillis();
				// Stamps the slots that just filled. With had=1 and count=3, slots 1 and 2 get the
				// current time and start their 260ms swell. If the count drops, nothing is
				// stamped.
				for (int i = had; i < Math.min(3, count); i++)POP_AT[i] = t;
				// A change in charges or rage, or active Rapid Fire, restarts the idle count.
				if (count != had || value != rage || active > 0)idle = 0;
				// span is the denominator of the refill progress. After a reset it starts at
				// max(next,300), so next=120 gives 300. Later it changes only when next jumps more
				// than 10 above the local refill, as when a new cycle starts: refill 5 and next
				// 200 give span 200.
				if (span <= 0)span = Math.max(next,300);
				else if(next>refill+10)span=next;
				enabled = on;
				charges = Math.min(3, count);
				refill = next;
				rapid = active;
				rage = Math.min(100, value);
				state = Math.min(2, mode);
				visual = ready;
				age = 0;
				// Shared flag: true only while the HUD is enabled and Rapid Fire is running.
				HunterArchery.clientRapid = on && active > 0;
				HawksMark.update(mark, markTicks);
			});
		});
		// Disconnecting clears the HUD state and the mark, including its trails.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
			{ reset(); HawksMark.clear(); });
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			HawksMark.tick(client);
			// Without a fresh status frame for 40 ticks the HUD state is dropped.
			if (client.field_1687 == null || ++age > 40) {
				reset();
				return;
			}
			// Counts down locally between frames; the next frame overwrites both values.
			if (refill > 0)refill--;
			if (rapid > 0)rapid--;
			HunterArchery.clientRapid = enabled && rapid > 0;
			// Ticks spent fully charged with no rage and no Rapid Fire; drives the HUD idle fade.
			if (charges == 3 && rage == 0 && rapid == 0)idle++;
			else idle = 0;
		});
		HudRenderCallback.EVENT.register((drawContext, tickDelta) -> render(drawContext));
		// Profiler slot 4 times mark rendering, and the finally block stops it even if rendering
		// throws.
		WorldRenderEvents.AFTER_ENTITIES.register(context -> {
			long pf = GrimProfiler.start();
			try { HawksMark.render(context); } finally { GrimProfiler.stop(4, pf); }
		});
	}

	/** Client state only: target id+1 (0=none) and ticks remaining. */
	static final class HawksMark {
		/**
		 * Target id+1 and ticks left, as set by update().
		 */
		private static int target;
		private static int left;
		/** Recent world positions of the player's own arrows, keyed by entity id. */
		private static final java.util.Map<Integer,java.util.ArrayDeque<class_243>> THREADS=new java.util.HashMap<>();
		/**
		 * THREAD caps the points kept per trail; MAX_ARROWS caps the arrows sampled per tick.
		 */
		private static final int THREAD=12, MAX_ARROWS=24;
		/**
		 * AMBER is used by the wider back pass and GOLD by the front pass.
		 */
		private static final int GOLD=0xFFB838, AMBER=0x6E4206;
		static void update(int id,int ticks){target=id;left=ticks;}
		static void clear(){left=0;target=0;THREADS.clear();}
		/**
		 * Clears every trail when the world or player is missing, the mark has expired or the
		 * effects level is 0.
		 */
		static void tick(class_310 c){
			if(left>0)left--;
			if(c.field_1687==null||c.field_1724==null){THREADS.clear();return;}
			if(left<=0){THREADS.clear();return;}
			int fx=OriginFxGate.level(4);
			if(fx==0){THREADS.clear();return;}
			// Reduced effects level samples only every other tick.
			if(fx==1&&(c.field_1687.method_8510()&1L)==1L)return;
			java.util.HashSet<Integer> seen=new java.util.HashSet<>();
			int n=0;
			for(net.minecraft.class_1297 e:c.field_1687.method_18112()){
				// Skips entities that are not class_1665 instances owned by the local player, or
				// that fail the 0.04 or 9216 (96 squared) thresholds.
				if(!(e instanceof net.minecraft.class_1665 a)||a.method_24921()!=c.field_1724||a.method_18798().method_1027()<0.04||a.method_5858(c.field_1724)>9216)continue;
				// Past 24 arrows sampling stops; the unsampled arrows lose their trails at
				// retainAll because they are not in seen.
				if(++n>MAX_ARROWS)break;
				seen.add(a.method_5628());
				net.minecraft.class_243 p=a.method_19538();
				java.util.ArrayDeque<class_243> t=THREADS.computeIfAbsent(a.method_5628(),k->new java.util.ArrayDeque<>());
				// Keeps the newest 12 positions and drops the oldest first.
				t.addLast(p);while(t.size()>THREAD)t.removeFirst();
			}
			THREADS.keySet().retainAll(seen);
		}
		static void render(WorldRenderContext context){
			class_310 c=class_310.method_1551();
			if(c.field_1687==null||left<=0||context.matrixStack()==null||context.consumers()==null||OriginFxGate.off(4))return;
			class_4184 cam=context.camera();class_243 camPos=cam.method_19326();Matrix4f m=context.matrixStack().method_23760().method_23761();
			// Fades out over the last 10 ticks: 5 ticks left gives 0.5, and 10 or more gives 1.
			float fade=Math.min(1f,left/10f);
			class_1297 prey=target>0?c.field_1687.method_8469(target-1):null;
			// Interpolated position raised by the entity height plus 0.55, minus the camera
			// position, since the matrix works relative to the camera.
			class_243 at=prey==null?null:prey.method_30950(context.tickDelta()).method_1031(0,prey.method_17682()+0.55,0).method_1020(camPos);
			// Axes rotated by the camera orientation so the arcs face the viewer.
			Vector3f right=new Vector3f(1,0,0).rotate(cam.method_23767()),up=new Vector3f(0,1,0).rotate(cam.method_23767());
			float spin=(c.field_1687.method_8510()+context.tickDelta())*0.09f;
			// Pass 0 draws a wider amber backing on a different layer; pass 1 draws gold over it.
			for(int pass=0;pass<2;pass++){
				boolean back=pass==0;
				class_4588 buf=context.consumers().getBuffer(back?class_1921.method_49042():class_1921.method_23593());
				int rgb=back?AMBER:GOLD;float grow=back?1.9f:1.0f;
				// Rotating arcs and arrowheads above the marked target.
				if(at!=null){float r=0.34f;float w=0.035f*grow;
					// Three arcs 120 degrees apart, each made of eight 0.09 rad segments, so each
					// arc spans 0.72 rad.
					for(int arc=0;arc<3;arc++)for(int s=0;s<8;s++){
						double a0=spin+arc*Math.PI*2/3+s*0.09,a1=a0+0.09;
						ring(buf,m,at,right,up,(float)a0,(float)a1,r,w,rgb,(int)(150*fade));
					}
					// Three short marks on a radius 0.12 larger, turning the other way at 1.3
					// times the speed and offset by 60 degrees.
					for(int k=0;k<3;k++){
						double a=-spin*1.3+k*Math.PI*2/3+Math.PI/3;
						ring(buf,m,at,right,up,(float)(a-0.05),(float)(a+0.05),r+0.12f,0.07f*(back?1.4f:1.0f),rgb,(int)(130*fade));
					}
				}
				for(java.util.ArrayDeque<class_243> t:THREADS.values()){
					if(t.size()<2)continue;
					class_243[] pts=t.toArray(new class_243[0]);
					for(int i=1;i<pts.length;i++){
						// Fades and thins toward the oldest point: with 12 points, the oldest
						// segment gets 1/12 and the newest 11/12.
						float a=(float)i/pts.length;
						thread(buf,m,pts[i-1].method_1020(camPos),pts[i].method_1020(camPos),0.025f*a*grow,rgb,(int)((back?120:160)*a*fade));
					}
				}
			}
		}
		/**
		 * Corners are generated as (inner,a0), (inner,a1), (outer,a0), (outer,a1). The order
		 * 0,1,3,2 walks around the quad's edge instead of across its diagonal.
		 */
		private static void ring(class_4588 b,Matrix4f m,class_243 at,Vector3f right,Vector3f up,float a0,float a1,float r,float w,int rgb,int a){
			float[][] p=new float[4][];int i=0;
			for(float rr:new float[]{r-w,r+w})for(float ang:new float[]{a0,a1}){
				float cx=(float)Math.cos(ang)*rr,cy=(float)Math.sin(ang)*rr;
				p[i++]=new float[]{(float)at.field_1352+right.x()*cx+up.x()*cy,(float)at.field_1351+right.y()*cx+up.y()*cy,(float)at.field_1350+right.z()*cx+up.z()*cy};
			}
			int[]order={0,1,3,2};
			for(int k:order)b.method_22918(m,p[k][0],p[k][1],p[k][2]).method_1336(rgb>>16&255,rgb>>8&255,rgb&255,a).method_1344();
		}
		private static void thread(class_4588 b, Matrix4f m, class_243 a, class_243 z, float w, int rgb, int alpha) {
			class_243 dir = z.method_1020(a);
			// Crossing the direction with the camera-relative midpoint gives a sideways offset
			// facing the camera. Segments whose offset comes out non-finite are skipped.
			class_243 side = dir.method_1036(a.method_1019(z).method_1021(0.5)).method_1029().method_1021(w);
			if (!Double.isFinite(side.field_1352)) return;
			class_243[] p = {a.method_1020(side), z.method_1020(side), z.method_1019(side), a.method_1019(side)};
			for (class_243 v : p) b.method_22918(m, (float)v.field_1352, (float)v.field_1351, (float)v.field_1350).method_1336(rgb>>16&255, rgb>>8&255, rgb&255, alpha).method_1344();
		}
	}

	/**
	 * Returns early unless enabled and visual are set, a player exists, the two other client
	 * fields checked are in the required state and the shader has loaded.
	 */
	private static void render(class_332 drawContext) {
		class_310 c = class_310.method_1551();
		if (!enabled
				|| !visual
				|| c.field_1724 == null
				|| c.field_1690.field_1842
				|| c.field_1755 != null
				|| shader == null) return;
		int width = c.method_22683().method_4486(), height = c.method_22683().method_4502();
		// HUD size follows the window, clamped, at 80% of the base layout.
		int w = Math.round(0.80f * Math.max(66, Math.min(108, Math.min(width / 5, (height - 60) / 2))));
		int h = Math.round(w * 1.05f);
		int x = width - w - 8;
		int y = Math.max(8, Math.min(height / 2 - h / 2, height - h - 52));
		int swordY = y + Math.round(h * 0.92f);
		// Keeps the sword height at 375/2074 of the width: 86 gives 16.
		int swordH = Math.round(w * 375f / 2074f);
		long now = System.currentTimeMillis();
		// Frame time is capped at 250ms and is 0 on the first frame.
		float dt = lastFrame == 0 ? 0f : Math.min(250L, now - lastFrame);
		lastFrame = now;
		float target = idle > 200 ? 0.55f : 1f;
		// Moves opacity toward the target exponentially: an 18ms frame closes 10% of the gap.
		opacity += (target - opacity) * Math.min(1f, dt / 180f);
		int g = Math.round(opacity * 255f);
		drawContext.method_51452();
		// Bow uses mode 0; blue is the rage scaled so 100% gives 255.
		quad(drawContext, BOW_LAYER, x, y, w, h, 0, 0, 1, 1, 0, 1.0f, g, Math.round(rage * 2.55f));
		for (int i = 0; i < 3; i++) {
			float scale = 1.0f;
			float alpha;
			// Filled slots are fully opaque. The next empty slot shows refill progress, so span
			// 300 with refill 150 gives 0.425. Under 30 ticks it flickers by up to 0.12 more.
			if (i < charges) {
				alpha = 1.0f;
				// A newly gained charge briefly swells for 260ms.
				long since = now - POP_AT[i];
				if (since >= 0 && since < 260)scale = 1f + 0.06f * (float)Math.sin(Math.PI * since / 260.0);
			}
			else if (i == charges && refill > 0 && refill <= span) {
				alpha = 0.20f + 0.45f * (1f - refill / (float)span);
				if (refill < 30)alpha += 0.12f * (0.5f + 0.5f * (float)Math.sin(now / 110.0));
			}
			else continue;
			// Rapid Fire scales the alpha between 0.5 and 1.0.
			if (rapid > 0)alpha *= 0.75f + 0.25f * (float)Math.sin(now / 90.0);
			quad(drawContext, ARROW_LAYERS[i], x, y, w, h, 0, 0, 1, 1, 2 + i, scale, g, Math.round(Math.max(0, Math.min(1, alpha)) * 255f));
		}
		// The sword pulses at full rage or in opening state 1.
		float pulse = rage < 100 && state != 1 ? 1f : 1f + 0.035f * (float)Math.sin(now / 180.0);
		quad(drawContext, SWORD_LAYER, x, swordY, w, swordH, 0.020257827f, 0.26381215f, 0.9751381f, 0.78176796f,
		1, pulse, g, Math.round(rage * 2.55f));
		drawContext.method_51452();
		draws++;
	}

	// Idle fade state: after 200 idle ticks the HUD fades toward 55% opacity.
	// POP_AT holds the time each charge slot was last filled.
	private static float opacity = 1f;
	/**
	 * 0 means no frame has been drawn yet.
	 */
	private static long lastFrame;
	private static int idle, span;
	private static final long[] POP_AT = new long[3];

	/**
	 * Test accessors expose the refill timers directly.
	 */
	public static int refillSpanForTests() {
		return span;
	}

	public static int refillForTests() {
		return refill;
	}

	private static void quad(
			class_332 drawContext,
			class_1921 layer,
			int x,
			int y,
			int w,
			int h,
			float u0,
			float v0,
			float u1,
			float v1,
			int mode,
			float scale,
			int green,
			int blue) {
		class_4588 b = drawContext.method_51450().getBuffer(layer);
		Matrix4f m = drawContext.method_51448().method_23760().method_23761();
		// Kind = mode*64, clamped to 255: the bow gives 0, the sword 64, and the arrows 128, 192
		// and 255.
		int kind = Math.min(255, mode * 64);
		float cx = x + w / 2f, cy = y + h / 2f;
		// Scales about the centre, so a swell grows the quad in place.
		float x0 = cx - w * scale / 2f, x1 = cx + w * scale / 2f, y0 = cy - h * scale / 2f, y1 = cy + h * scale / 2f;
		// Vertices run bottom-left, bottom-right, top-right, top-left in screen coordinates.
		b.method_22918(m, x0, y1, 0).method_22913(u0, v1).method_1336(kind, green, blue, state * 127).method_1344();
		b.method_22918(m, x1, y1, 0).method_22913(u1, v1).method_1336(kind, green, blue, state * 127).method_1344();
		b.method_22918(m, x1, y0, 0).method_22913(u1, v0).method_1336(kind, green, blue, state * 127).method_1344();
		b.method_22918(m, x0, y0, 0).method_22913(u0, v0).method_1336(kind, green, blue, state * 127).method_1344();
	}

	/**
	 * Zeroing span makes the next status frame seed it again.
	 */
	private static void reset() {
		visual = enabled = false;
		span = state = rage = age = rapid = refill = charges = 0;
		HunterArchery.clientRapid = false;
	}

	/**
	 * These accessors return -1 while the HUD is disabled, to tell "off" apart from a zero value.
	 */
	public static int chargesForTests() {
		return enabled ? charges : -1;
	}

	public static int rageForTests() {
		return enabled ? rage : -1;
	}

	public static int stateForTests() {
		return enabled ? state : -1;
	}

	public static long drawsForTests() {
		return draws;
	}
}
