/*
 * Runs the client half of a companion eye that floats beside players whose origin matches
 * ELDRITCH. Packet handlers parse on the network thread and hand their values to client.execute,
 * so every static map is touched only on the client thread. tick refreshes the origin check, key
 * pulses, the menu-moon scan and per-owner perception into each Pet. render then walks the players
 * once per frame and decides who gets an eye. For each one, draw eases mood weights, places the
 * eye through its EyeFollow or the menu moon pose, springs the rotation, builds the expression and
 * draws the model; the guard bubble and the lasers follow. Pets exist only for owners render has
 * drawn, so tick perceives nothing for an owner until the first frame creates its Pet.
 */
package dev.prince.grimwake.cthulhu.companion;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.client.Performance;
import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.abilities.client.MiniDome;
import dev.prince.grimwake.cthulhu.client.CthGlow;
import dev.prince.grimwake.cthulhu.client.DomainVisuals;
import dev.prince.grimwake.cthulhu.client.EyeRig;
import dev.prince.grimwake.cthulhu.client.MoonModel;
import dev.prince.grimwake.geo.client.GwGeoFx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4590;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Client side of the Eye companion: the floating eye beside Eldritch players, its moods, gaze,
 * visits, guard bubble and lasers, and the /eyecompanion command that sets who can see it.
 */
public final class EyeCompanionClient implements ClientModInitializer {

   /**
    * Compared by equals with the origin value read reflectively in eldritchLocal, so only an exact
    * string match grants the local eye.
    */
   static final String ELDRITCH = "cthulhu:child_of_cthulhu";
   /**
    * Read once by load during client init and rewritten by save each time the mode or size
    * changes.
    */
   static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("grimwake_reborn")
      .resolve("eye_companion.properties");
   /** 0 off, 1 only you (default), 2 everyone. */
   static volatile int mode = 1;
   /** Model scale; 0.16 is about a pumpkin head. */
   static volatile float size = 0.16F;

   /** Per-owner state packet: state, target entity id and fatigue (0..100). */
   public static final class_2960 STATE = new class_2960("grimwake_reborn", "eye_companion_state");

   /**
    * State codes carried by the STATE packet. The handler clamps incoming bytes to 0..5, so every
    * stored state is one of these six.
    */
   public static final int IDLE = 0;
   public static final int SIPHON = 1;
   public static final int TIRED = 2;
   public static final int SCARED = 3;
   public static final int HAPPY = 4;
   public static final int VISIT = 5;

   /**
    * Filled only from the MODES packet. Owners at mode 0 or below are removed rather than stored,
    * and render draws another player's eye only when the stored value is 2.
    */
   private static final Map<UUID, Byte> OTHERS = new HashMap<>(); // 0 = off, else mode
   /** Per-owner accent theme index mirrored from the sync. */
   private static final Map<UUID, Byte> THEMES = new HashMap<>();

   /** A laser the server reported from an owner's eye to a target entity, drawn for a few ticks. */
   private record Laser(UUID owner, int target, long at) {}

   /**
    * Appended by the LASER handler and capped at 24 by dropping the oldest. lasers() prunes
    * entries older than 8 ticks each frame.
    */
   private static final List<Laser> LASERS = new ArrayList<>();

   /**
    * Created lazily by render the first time an owner's eye is drawn and removed when that owner
    * stops qualifying. tick runs perception only for owners present here.
    */
   private static final Map<UUID, Pet> PETS = new HashMap<>();
   /**
    * Created by the first STATE packet or a test hook. tick decays any non-idle, non-held state
    * back to IDLE once the server stops refreshing it.
    */
   private static final Map<UUID, Net> NET = new HashMap<>();
   /**
    * Last pressed flag per key binding, so tick can fire a pulse on the press edge only.
    */
   private static final Map<class_304, Boolean> KEYS = new HashMap<>();
   /**
    * True when field_1755 is non-null or any display entity sat in the last scan box. draw uses it
    * to decide the back pose.
    */
   private static boolean menu;
   /**
    * Countdown to the next menu scan; tick resets it to 5 so the nearby entity query runs every
    * fifth tick.
    */
   private static int menuCheck;
   /** Entity id of the nearest menu moon item display (-1 = none). */
   private static int menuMoonId = -1;
   /** Ids of all nearby menu moon item displays. */
   private static final Set<Integer> MOON_IDS = ConcurrentHashMap.newKeySet();
   /**
    * Cached result of eldritchLocal, refreshed every 40 ticks through originCheck rather than
    * reflecting every frame.
    */
   private static boolean localEldritch;
   private static int originCheck;

   /**
    * Reflective handles looked up on first use from the runtime class of the first snapshot and
    * reused afterwards.
    */
   private static Method SNAP_CHARACTER;
   private static Field CHAR_ORIGIN;
   /**
    * Latched by any reflective failure. After that eldritchLocal answers false for the rest of the
    * session.
    */
   private static boolean reflFail;
   /** World time of the last frame in which the local eye was drawn; the menu moon display is
    * hidden only while this is fresh. */
   private static long localDrawnAt = -1_000L;

   /** The latest state the server reported for one eye. */
   private static final class Net {

      /**
       * Clamped to 0..5 by the STATE handler.
       */
      int state;
      /**
       * -1 means no target; draw looks the id up and drops it if the entity is missing or out of
       * range.
       */
      int target = -1;
      /**
       * Capped at 100; draw divides by 100 to get a 0..1 fatigue fraction.
       */
      int fatigue;
      /**
       * World time of the last accepted packet. It starts far in the past so a new Net reads as
       * stale at once.
       */
      long at = -100_000L;
      /** Set by the test hooks; incoming state packets do not overwrite it. */
      boolean held;
   }

   /** Guard channel state per owner: aim target, the current cast, its bubble and cooldown. */
   private static final class Guard {

      /**
       * Set by guard op 0; draw leans and gazes toward this entity while it is valid.
       */
      int aimId = -1;
      /**
       * Entity id of the shot from op 1. Draw tracks it for the guard direction and the watch
       * point.
       */
      int shotId = -1;
      int shooterId = -1;
      /**
       * Value from the cast packet, stored only.
       */
      int eta;
      /**
       * -1e9 means never cast; the code tests below -1e8 for unset. endAt < castAt means the cast
       * is still live.
       */
      double castAt = -1e9D;
      double endAt = -1e9D;
      /**
       * Point from the cast payload. draw aims toward it when the shot entity and bubble spot both
       * sit on the guard origin.
       */
      double sx;
      double sy;
      double sz;
      /**
       * Bubble spot: the cast's server estimate, replaced by the exact pop point on op 2.
       */
      double bx;
      double by;
      double bz;
      /**
       * Bubble radius; a pop packet replaces it only with a positive value.
       */
      double r = 0.85D;
      boolean popped;
      /**
       * World time when the cooldown ends. cdTicks divides the remaining ticks to get the 0..1
       * cooldown fraction.
       */
      double readyAt = -1e9D;
      double cdTicks = 200D;
      double readyFlashAt = -1e9D;
      /**
       * Counters reported by guardForTests.
       */
      long casts;
      long pops;
      long fizzles;
   }

   private static final Map<UUID, Guard> GUARDS = new HashMap<>();
   /** Whether the model has a usable guard_cast clip; null until first asked. */
   private static Boolean guardClip;
   /**
    * Latched by the first failure in bubble(); later frames skip the bubble but still draw the
    * eye.
    */
   private static boolean bubbleFail;
   /**
    * Counters exposed for diagnostics: bubbles drawn and guard packets handled.
    */
   public static long bubbles;
   public static long guardPackets;

   /** Per-pet animation state. Every channel eases toward its goal and one-shots (blink, siphon
    * open/close, startle) keep their own clocks. All client time. */
   private static final class Pet {

      /**
       * Key into PETS and NET; also seeds the random stream, so the same owner gets the same
       * sequence after every recreation.
       */
      final UUID owner;
      final Random rng;
      /**
       * Phase offset in [0, 2π) that desynchronizes bob, drift, sway and the idle clip between
       * eyes. Its half (above or below π) also picks the roll sign.
       */
      final double seed;
      /** The owner's accent index, mirrored each frame from the theme sync. */
      int theme = 1;
      /**
       * Holds the placement used by every non-menu frame. Its px/py/pz are the base position that
       * procedural motion is added to.
       */
      final EyeFollow f;
      /** Identity hash of the world the eye was last placed in. */
      int worldId;
      /** Render yaw/pitch/roll in degrees, each driven by a spring. */
      double yaw;
      /**
       * Velocities paired with yaw/pitch/roll and integrated by spring(); startle and cast kicks
       * add to them directly.
       */
      double yawV;
      double pitch;
      double pitchV;
      double roll;
      double rollV;
      /** Below zero until the first frame sets it. */
      double sc = -1D;
      /**
       * Spring velocity for sc.
       */
      double scV;
      /** World time at the last render, for the integrator. */
      double lastT = -1D;

      /**
       * World time at creation. It drives the 8-tick fade-in and the idle clip clock.
       */
      double born;
      /**
       * Accumulated phases advanced by dt each frame, so their rates can change smoothly without
       * jumps.
       */
      double bobPh;
      double driftPh;
      double breathPh;
      double tentPh;
      double irisPh;

      /** The pose drawn last frame. */
      double dx;
      /**
       * Last drawn world position. happy, lasers, the looker test and the test hooks read it.
       */
      double dy;
      double dz;
      double dScale;
      double dYaw;
      double dPitch;
      double dRoll;

      /** Mood weights, 0..1, eased toward the current state. */
      float wTired;
      /**
       * Eased toward 0 or 1 in draw at per-mood rates. wTired may also settle at a fatigue-based
       * level up to 0.35.
       */
      float wScared;
      float wSiphon;
      float wSleepy;
      float wCurious;
      float wWary;
      float wItem;
      /**
       * Spike length eased toward a goal; 0.30 is the calm baseline.
       */
      float spike = 0.30F;
      /**
       * Eased pupil scale, 1.0 at rest.
       */
      float pupil = 1.0F;
      /**
       * Eased lid closure before blinks are merged in.
       */
      float lid;
      /**
       * Eased jaw opening before oscillations and clicks are added.
       */
      float jaw;

      /** One-shots: world time at which each started. */
      double happyAt = -1e9D;
      /**
       * Setting startleAt to -1e9 clears the 16-tick gate in startle.
       */
      double startleAt = -1e9D;
      /**
       * Stamped by a local key press or a PULSE packet. It drives the swell and the pulse clip for
       * 0.7–0.8 s.
       */
      double pulseAt = -1e9D;
      double yawnAt = -1e9D;
      /**
       * Next scheduled times for yawn, sigh and blink, in world ticks.
       */
      double nextYawn;
      double sighAt = -1e9D;
      double nextSigh;
      /**
       * Edge stamps for entering and leaving SIPHON, which time the feed_open/feed_hold and
       * feed_close clips.
       */
      double siphonAt = -1e9D;
      double closeAt = -1e9D;
      /**
       * Setting blinkAt to -1e9 makes blinkCurve return 0, cancelling a blink in progress.
       */
      double blinkAt = -1e9D;
      double nextBlink;
      /** Next ambient saccade: a small twitching shift of where the eye looks. */
      double nextSac;
      /**
       * Next time a sleep bubble particle may spawn.
       */
      double nextBubble;
      /**
       * Chosen per happy moment: true means a barrel roll, false a forward loop.
       */
      boolean barrel;
      /**
       * 18% of blinks repeat 0.22 blink-seconds later.
       */
      boolean blinkTwice;
      /**
       * Siphon flag from the previous frame, for edge detection.
       */
      boolean wasSiphon;
      /** Last eye state, so transitions fire their one-shot exactly once. */
      int lastState;
      /**
       * Saccade target offsets in degrees, redrawn at nextSac.
       */
      float sacYaw;
      float sacPitch;
      /** The damped gaze offset in degrees. */
      float gYaw;
      float gPitch;
      /**
       * Curiosity target: -1 for none; curiousKind is 0 creature, 1 hostile, 2 item; curiousUntil
       * bounds how long it is kept.
       */
      int curiousId = -1;
      int curiousKind;
      long curiousUntil;
      /**
       * Next world tick on which the curiosity scan runs.
       */
      long nextScan;
      /** Owner state seen last tick, to detect moving, swinging, being hurt. */
      double ox;
      double oy;
      double oz;
      float oyaw;
      float opitch;
      /**
       * Last tick the owner moved or pressed an ability key; draw treats over 600 idle ticks as
       * sleepy.
       */
      long lastActive;
      /**
       * Previous value of the owner's field_6235, so a hurt is seen only when it rises from 0.
       */
      int lastHurt;
      /**
       * World ticks of the owner's last swing and hurt, used to keep the follow out of calm for
       * 100 ticks.
       */
      long lastSwing = -1_000L;
      long lastHurtAt = -1_000L;
      /**
       * Earliest tick for the next distraction query.
       */
      long nextLook;
      /** Owner velocity in blocks per second, sampled once per tick. */
      double ovx;
      double ovy;
      double ovz;
      /**
       * -1e9 means no visit; anything above -1e8 is a visit start in world ticks.
       */
      double visitAt = -1e9D;
      /**
       * Scale multiplier for the vanish and reappear at both ends of a visit.
       */
      double visitScale = 1D;
      int visitId = -1;
      /**
       * Bitmask of visit sound cues already played; bit i marks cue i.
       */
      int visitSnd;
      /**
       * Set once the eye has teleported to the visited entity, and once it has returned.
       */
      boolean visitPlaced;
      boolean visitBack;
      /** The player looking at the eye, and since when. */
      int lookId = -1;
      /**
       * lookSince starts a sustained look; lookUntil is a 12-tick grace after the last frame the
       * looker was seen.
       */
      double lookSince;
      double lookUntil;
      float wLook;

      /**
       * Threat from the 5-tick scan in tickOwner; threatUntil expires it and threatHostile marks a
       * hostile one.
       */
      int threatId = -1;
      long threatUntil;
      boolean threatHostile;
      /**
       * Eased weights for any threat and for a hostile one.
       */
      float wThreat;
      float wThreatH;
      /** Tentacle curl during a visit, 0..1. */
      float curl;
      /**
       * Eased weight of the guard aim target.
       */
      float wAim;
      /**
       * Guard cast weight, 0..1: rises at cast start and falls after pop or fizzle.
       */
      float castW;
      /** Bubble drawn this frame: center, radius, alpha, pop progress (-1 = none), growth age. */
      double bubX;
      double bubY;
      double bubZ;
      double bubR;
      double bubA;
      /**
       * -1 means no pop; otherwise 0..1 pop progress passed to MiniDome.light.
       */
      double bubPop = -1D;
      double bubT;
      /**
       * castAt of the cast already reacted to, so the kick and particles fire once per cast.
       */
      double lastCast = -1e9D;
      /**
       * Cooldown fraction from this frame, stored for guardForTests.
       */
      double cdK;
      /**
       * Last interpolated position of the shot entity, for guardForTests.
       */
      double shotX;
      double shotY;
      double shotZ;
      /**
       * True while the local eye guards and would otherwise sit on the menu moon. render then
       * leaves localDrawnAt stale so the moon display shows again.
       */
      boolean castAway;
      /** Idle gestures: jaw clicks, grinds, stretches and slow blinks on their own clocks. */
      double clickAt = -1e9D;
      double grindAt = -1e9D;
      double stretchAt = -1e9D;
      double slowBlinkAt = -1e9D;
      double nextClick;
      double nextGrind;
      double nextStretch;
      double nextSlowBlink;
      /**
       * Number of jaw clicks in the current click gesture: 1, or 3 with 30% chance.
       */
      int clickN = 1;
      /** Peak speed since the last test reset, and the speed last frame. */
      double maxSpeed;
      double lastSpeed;
      /** The clip currently driven (diagnostics). */
      String clip = "idle";
      /**
       * Count of visit cues played, for extrasForTests.
       */
      long visitSounds;

      /**
       * Times are world ticks. Randomized first deadlines spread the gestures out; for example the
       * first blink lands between now+20 and now+59.
       */
      Pet(UUID owner, double now) {
         this.owner = owner;
         // XOR of both UUID halves gives one 64-bit seed. Its low 10 bits map to seed: a value of
         // 511 gives 511/1023·2π ≈ 3.14.
         long s = owner.getLeastSignificantBits() ^ owner.getMostSignificantBits();
         this.rng = new Random(s);
         this.seed = (s & 0x3FFL) / 1023D * Math.PI * 2D;
         this.born = now;
         this.lastActive = (long) now;
         this.nextBlink = now + 20D + rng.nextInt(40);
         this.nextYawn = now + 200D;
         this.nextSigh = now + 100D;
         // The follow gets its own seed derived from s, so its randomness is separate from rng.
         // solidAt is handed to it as the solid test.
         this.f = new EyeFollow(s ^ 0x5EE0E7L);
         this.f.solid = EyeCompanionClient::solidAt;
         this.nextClick = now + 100D + rng.nextInt(100);
         this.nextGrind = now + 300D + rng.nextInt(200);
         this.nextStretch = now + 500D + rng.nextInt(400);
         this.nextSlowBlink = now + 300D + rng.nextInt(300);
      }
   }

   /**
    * Registers every receiver, connection hook, tick and render callback, and the command. Nothing
    * else in the class starts the flow.
    */
   @Override
   public void onInitializeClient() {
      // Load runs before any hook is registered, so mode and size are already restored when JOIN
      // calls sendMode.
      load();
      // MODES payload: a count, then per owner a UUID, a mode byte and a theme byte. At most 512
      // entries are read. Parsing stays on the network thread and only the finished maps reach the
      // client thread.
      ClientPlayNetworking.registerGlobalReceiver(EyeCompanionServer.MODES, (client, handler, buf, sender) -> {
         int n = buf.method_10816();
         LinkedHashMap<UUID, Byte> in = new LinkedHashMap<>();
         HashMap<UUID, Byte> th = new HashMap<>();
         for (int i = 0; i < n && i < 512; i++) {
            UUID id = buf.method_10790();
            in.put(id, buf.readByte());
            th.put(id, buf.readByte());
         }
         client.execute(() -> {
            for (Map.Entry<UUID, Byte> e : in.entrySet()) {
               // Mode 0 or below drops the owner from all four per-owner maps. A later re-enable
               // starts a fresh Pet and Net.
               if (e.getValue() <= 0) {
                  OTHERS.remove(e.getKey());
                  THEMES.remove(e.getKey());
                  PETS.remove(e.getKey());
                  NET.remove(e.getKey());
               } else {
                  OTHERS.put(e.getKey(), e.getValue());
                  THEMES.put(e.getKey(), th.get(e.getKey()));
               }
            }
         });
      });
      // A pulse only marks an existing pet. Without a Pet the packet has no effect.
      ClientPlayNetworking.registerGlobalReceiver(EyeCompanionServer.PULSE, (client, handler, buf, sender) -> {
         UUID id = buf.method_10790();
         client.execute(() -> {
            Pet pet = PETS.get(id);
            if (pet != null && client.field_1687 != null) pet.pulseAt = client.field_1687.method_8510();
         });
      });
      // The laser's timestamp is world time at arrival; lasers() fades it over 7 ticks and drops
      // it after 8.
      ClientPlayNetworking.registerGlobalReceiver(EyeCompanionServer.LASER, (client, handler, buf, sender) -> {
         UUID id = buf.method_10790();
         int target = buf.method_10816();
         client.execute(() -> {
            if (client.field_1687 != null) {
               LASERS.add(new Laser(id, target, client.field_1687.method_8510()));
               while (LASERS.size() > 24) LASERS.remove(0);
            }
         });
      });
      // STATE payload: UUID, signed state byte, target varint and fatigue byte read unsigned. A
      // fatigue byte of 200 is read as 200 and capped to 100, which draw turns into 1.0.
      ClientPlayNetworking.registerGlobalReceiver(STATE, (client, handler, buf, sender) -> {
         UUID id = buf.method_10790();
         int st = buf.readByte();
         int tg = buf.method_10816();
         int fat = buf.readByte() & 0xFF;
         client.execute(() -> {
            if (client.field_1687 == null) return;
            Net n = NET.computeIfAbsent(id, k -> new Net());
            // A held Net belongs to a test hook, so network updates are ignored until it is
            // released.
            if (n.held) return;
            n.state = Math.max(0, Math.min(5, st));
            n.target = tg;
            n.fatigue = Math.min(100, fat);
            // Arrival time feeds tick's stale-state timeout.
            n.at = client.field_1687.method_8510();
         });
      });
      // The op byte selects the payload layout: op 0 and op 3 carry one id, op 1 two ids, six
      // doubles and an int, op 2 an id, three doubles, a float and an int. Op 4 and unknown ops
      // read nothing more.
      ClientPlayNetworking.registerGlobalReceiver(EyeCompanionServer.GUARD, (client, handler, buf, sender) -> {
         UUID id = buf.method_10790();
         int op = buf.readByte();
         int a = -1;
         int b = -1;
         int n = 0;
         float r = 0F;
         double[] v = new double[6];
         // 0 aim, 1 cast, 2 pop, 3 fizzle, 4 ready
         switch (op) {
            case 0 -> a = buf.method_10816();
            case 1 -> {
               a = buf.method_10816();
               b = buf.method_10816();
               for (int i = 0; i < 6; i++) v[i] = buf.readDouble();
               n = buf.method_10816();
            }
            case 2 -> {
               a = buf.method_10816();
               for (int i = 0; i < 3; i++) v[i] = buf.readDouble();
               r = buf.readFloat();
               n = buf.method_10816();
            }
            case 3 -> a = buf.method_10816();
            default -> {
            }
         }
         // Final copies let the lambda capture the values parsed above. Bookkeeping happens in
         // guardPacket on the client thread.
         final int fa = a, fb = b, fn = n;
         final float fr = r;
         client.execute(() -> guardPacket(client, id, op, fa, fb, v, fr, fn));
      });
      // Each join clears every leftover per-server map and announces the saved mode to the new
      // server.
      ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
         clearAll();
         sendMode();
      });
      ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearAll());
      ClientTickEvents.END_CLIENT_TICK.register(EyeCompanionClient::tick);
      WorldRenderEvents.AFTER_ENTITIES.register(EyeCompanionClient::render);
      // Bare and status both print status(). me, everyone and off go through set, which saves and
      // sends. size is bounded to 0.05..0.6 by the argument type and is only saved locally; no
      // packet is sent.
      ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
         ClientCommandManager.literal(
            "eyecompanion")
               .executes(c -> {
                  c.getSource().sendFeedback(class_2561.method_43470(status()));
                  return 1;
               })
               .then(
                  ClientCommandManager.literal(
                     "status")
                        .executes(
                           c -> {
                              c.getSource().sendFeedback(class_2561.method_43470(status()));
                              return 1;
                           }))
               .then(
                  ClientCommandManager.literal(
                     "me")
                        .executes(
                           c -> {
                              set(1);
                              c.getSource().sendFeedback(class_2561.method_43470("Eye companion: only you can see yours."));
                              return 1;
                           }))
               .then(
                  ClientCommandManager.literal(
                     "everyone")
                        .executes(
                           c -> {
                              set(2);
                              c.getSource().sendFeedback(class_2561.method_43470("Eye companion: everyone can see yours."));
                              return 1;
                           }))
               .then(
                  ClientCommandManager.literal(
                     "off")
                        .executes(
                           c -> {
                              set(0);
                              c.getSource().sendFeedback(class_2561.method_43470("Eye companion: off."));
                              return 1;
                           }))
               .then(
                  ClientCommandManager.literal(
                     "size")
                        .then(
                           ClientCommandManager.argument(
                              "scale",
                              DoubleArgumentType.doubleArg(0.05D, 0.6D))
                                 .executes(
                                    c -> {
                                       size = (float) DoubleArgumentType.getDouble(c, "scale");
                                       save();
                                       c.getSource().sendFeedback(class_2561.method_43470("Eye companion size: " + String.format(Locale.ROOT, "%.2f", size) + " (0.16 is about a pumpkin head)."));
                                       return 1;
                                    })))));
   }

   /**
    * Empties every per-connection map, so no eye, laser, guard or key edge from a previous server
    * carries over. mode, size, localEldritch and menu are left as they are.
    */
   private static void clearAll() {
      OTHERS.clear();

      THEMES.clear();
      LASERS.clear();

      PETS.clear();
      NET.clear();
      GUARDS.clear();

      KEYS.clear();

      MOON_IDS.clear();

      menuMoonId = -1;
   }

   /** Guard channel intake on the client thread: cast, pop, fizzle and cooldown bookkeeping, so
    * the pose code downstream only reads. */
   private static void guardPacket(
      class_310 c,
      UUID owner,
      int op,
      int a,
      int b,
      double[] v,
      float r,
      int n
   ) {
      // Without a world there is no clock to stamp, so the packet is dropped.
      if (c.field_1687 == null) return;
      double now = c.field_1687.method_8510();
      // A Guard is created on the first packet for an owner and lives until clearAll.
      Guard g = GUARDS.computeIfAbsent(owner, k -> new Guard());
      guardPackets++;
      switch (op) {
         case 0 -> g.aimId = a;
         // A cast sets endAt back to never, making endAt < castAt, which draw and fizzle treat as
         // a live cast.
         case 1 -> {
            g.castAt = now;
            g.endAt = -1e9D;
            g.popped = false;
            g.shotId = a;
            g.shooterId = b;
            g.sx = v[0];
            g.sy = v[1];
            g.sz = v[2];
            g.bx = v[3];
            g.by = v[4];
            g.bz = v[5];
            g.eta = n;
            g.casts++;
         }
         case 2 -> {
            // A pop with no live cast of its own starts a fresh one at this moment.
            if (g.castAt < -1e8D || now - g.castAt > 80D || g.endAt >= g.castAt) {
               g.castAt = now;
               g.shotId = a;
            }
            g.endAt = now;
            g.popped = true;
            g.bx = v[0];
            g.by = v[1];
            g.bz = v[2];
            g.r = r > 0 ? r : g.r;
            // cdTicks is floored at 1 because draw divides by it. Example: n=200 gives readyAt
            // now+200; 50 ticks later draw computes cdK = 150/200 = 0.75.
            g.cdTicks = Math.max(1, n);
            g.readyAt = now + n;
            g.pops++;
            // Particles spawn at the pop point using the radius just chosen.
            popFx(c, g.bx, g.by, g.bz, g.r);
         }
         case 3 -> {
            // A fizzle ends only a live cast; a late fizzle after a pop or for no cast changes
            // nothing.
            if (g.castAt > -1e8D && g.endAt < g.castAt) {
               g.endAt = now;
               g.popped = false;
               g.fizzles++;
            }
         }
         case 4 -> {
            // Cooldown cleared early: snap it open and flash.
            if (g.readyAt > now) g.readyAt = now;
            g.readyFlashAt = now;
         }
         default -> {}
      }
   }

   /** Burst of particles on a sphere where the bubble popped, plus a small ring; gated by
    * OriginFxGate. */
   private static void popFx(class_310 c, double x, double y, double z, double r) {
      // OriginFxGate level 0 spawns nothing. Level 1 spawns 14 shell particles and 4 ring ones;
      // level 2 or more spawns 30 and 8.
      int fx = OriginFxGate.level(3);
      if (c.field_1687 == null || fx < 1) return;
      class_5819 rnd = c.field_1687.field_9229;
      int n = fx >= 2 ? 30 : 14;
      for (int i = 0; i < n; i++) {
         // th is uniform around the vertical axis. ph = acos(u) with u uniform in -1..1 makes
         // cos(ph) uniform, which spreads points evenly over the sphere's surface instead of
         // clumping at the poles.
         double th = rnd.method_43058() * Math.PI * 2D;
         double ph = Math.acos(rnd.method_43058() * 2D - 1D);
         double nx = Math.sin(ph) * Math.cos(th);
         double ny = Math.cos(ph);
         double nz = Math.sin(ph) * Math.sin(th);
         // Radius jitter from 0.85r to 1.10r gives the shell some thickness.
         double rr = r * (0.85D + rnd.method_43058() * 0.25D);
         c.field_1687
            .method_8406(
               (i % 3) == 0 ? class_2398.field_11202 : ((i % 3) == 1 ? class_2398.field_11241 : class_2398.field_11247),
               x + nx * rr,
               y + ny * rr,
               z + nz * rr,
               nx * 0.06D,
               ny * 0.06D + 0.02D,
               nz * 0.06D
            );
      }
      // The ring: particles from the center in random horizontal directions at 0.08..0.14, lifted
      // 0.03..0.08.
      for (int i = 0; i < (fx >= 2 ? 8 : 4); i++) {
         double th = rnd.method_43058() * Math.PI * 2D;
         double s = 0.08D + rnd.method_43058() * 0.06D;
         c.field_1687.method_8406(
            class_2398.field_28479,
            x,
            y,
            z,
            Math.cos(th) * s,
            0.03D + rnd.method_43058() * 0.05D,
            Math.sin(th) * s
         );
      }
   }

   /**
    * Any mode other than 0 or 1 reads as everyone, matching how the server side is addressed by
    * set.
    */
   private static String status() {
      return "Eye companion: "
         + (mode == 0 ? "off" : mode == 1 ? "only you see it" : "everyone sees it")
         + ", size "
         + String.format(Locale.ROOT, "%.2f", size)
         + ". Only Eldritch players have one. /eyecompanion me | everyone | off | size <0.05-0.6>";
   }

   /**
    * The order keeps disk and server in step. The local mode changes first, then is saved, then
    * sent when a connection can take it.
    */
   private static void set(int m) {
      mode = m;
      save();
      sendMode();
   }

   private static void sendMode() {
      // canSend is false before a connection exists or when the server lacks the channel; JOIN
      // resends the mode later.
      if (!ClientPlayNetworking.canSend(EyeCompanionServer.MODE)) return;
      class_2540 out = PacketByteBufs.create();
      out.writeByte(mode);
      ClientPlayNetworking.send(EyeCompanionServer.MODE, out);
   }

   /**
    * A missing or unreadable file returns early and keeps the defaults (mode 1, size 0.16).
    */
   private static void load() {
      Properties p = new Properties();
      try (InputStream in = Files.newInputStream(FILE)) {
         p.load(in);
      } catch (IOException e) {
         return;
      }

      // Each key is parsed and clamped on its own, so a bad mode does not block the size. Example:
      // "size=2" loads as 0.6 and "mode=7" as 2.
      try {
         mode = Math.max(0, Math.min(2, Integer.parseInt(p.getProperty("mode", "1").trim())));
      } catch (NumberFormatException e) {
      }
      try {
         size = Math.max(0.05F, Math.min(0.6F, Float.parseFloat(p.getProperty("size", "0.16").trim())));
      } catch (NumberFormatException e) {
      }
   }

   /**
    * IO errors are swallowed; the new setting still holds in memory until restart.
    */
   private static void save() {
      Properties p = new Properties();
      p.setProperty("mode", "" + mode);
      p.setProperty("size", "" + size);
      try {
         Files.createDirectories(FILE.getParent());
         try (OutputStream out = Files.newOutputStream(FILE)) {
            p.store(
               out,
               "Eye companion: mode 0 off, 1 only you, 2 everyone; size 0.05-0.6 (0.16 = about a pumpkin head)"
            );
         }
      } catch (IOException e) {
      }
   }

   /** Am I Eldritch? Reads Grimwake's client snapshot reflectively; if anything is missing the
    * answer is false from then on. */
   private static boolean eldritchLocal() {
      // Once reflFail is latched the answer stays false for the session. A null snapshot or
      // character returns false without latching, so it is retried on the next origin check.
      if (reflFail) return false;
      try {
         Object snap = Class.forName("dev.prince.grimwake.client.GrimwakeClient").getField("snapshot").get(null);
         if (snap == null) return false;
         // Method and field handles come from the runtime class of the first snapshot seen and are
         // reused afterwards.
         if (SNAP_CHARACTER == null) SNAP_CHARACTER = snap.getClass().getMethod("character");
         Object ch = SNAP_CHARACTER.invoke(snap);
         if (ch == null) return false;
         if (CHAR_ORIGIN == null) CHAR_ORIGIN = ch.getClass().getField("origin");
         return ELDRITCH.equals(CHAR_ORIGIN.get(ch));
      } catch (ReflectiveOperationException | RuntimeException e) {
         reflFail = true;
         return false;
      }
   }

   /** Is this item display the menu moon? Checks the GeoModel tag of its item; any failure
    * answers no. */
   private static boolean isMenuMoon(class_8113.class_8122 ide) {
      // Reads the GeoModel string from the displayed stack's NBT. Missing data or any runtime
      // exception answers false, so an unexpected display never counts as the moon.
      try {
         class_8113.class_8122.class_8226 d = ide.method_49782();
         if (d == null) return false;
         class_2487 n = d.comp_1322().method_7969();
         return n != null && n.method_10558("GeoModel").endsWith("cthulhu_maw_sigil");
      } catch (RuntimeException e) {
         return false;
      }
   }

   /** Hide the menu moon display only while the local eye was drawn within the last few ticks
    * and no domain of ours is up. */
   public static boolean hidesMenuEye(class_1297 e) {
      // Cheap checks run first. MOON_IDS comes from tick's 5-tick scan, and only the local
      // Eldritch player with the eye enabled hides anything.
      if (MOON_IDS.isEmpty() || mode <= 0 || !localEldritch || !MOON_IDS.contains(e.method_5628())) return false;
      class_310 c = class_310.method_1551();
      // localDrawnAt is set by render only when the local eye really drew off-guard. Example:
      // drawn at 1000, checked at 1006, the gap is 6 > 5 and the moon display shows again.
      return c.field_1687 != null
         && c.field_1724 != null
         && c.field_1687.method_8510() - localDrawnAt <= 5L
         && !domainUp(c.field_1724.method_5667());
   }

   /**
    * Linear scan of DomainView.LIST; true when any listed domain belongs to owner.
    */
   private static boolean domainUp(UUID owner) {
      if (DomainView.LIST.isEmpty()) return false;
      for (DomainView.D d : DomainView.LIST) {
         if (d.owner.equals(owner)) return true;
      }
      return false;
   }

   /**
    * Returns the motion level: 0 when Performance.menuMotion() is off, else mapped from
    * OriginFxGate (2 or more → 2, 1 → 1, else 0). If Performance cannot be linked it assumes full
    * motion. draw needs 1 for rig overrides and drift, 2 for the extra roll sway.
    */
   private static int alive() {
      try {
         if (!Performance.menuMotion()) return 0;
      } catch (LinkageError e) {
         return 2;
      }
      int fx = OriginFxGate.level(3);
      return fx >= 2 ? 2 : fx == 1 ? 1 : 0;
   }

   /** Per client tick: refresh the origin check, pulse on ability keys, scan for the menu moon,
    * time out stale states and run per-owner perception. */
   private static void tick(class_310 c) {
      // Nothing runs without a world and player.
      if (c.field_1687 == null || c.field_1724 == null) return;
      // originCheck starts at 0, so the first tick checks at once, then every 40 ticks.
      if (--originCheck <= 0) {
         originCheck = 40;
         localEldritch = eldritchLocal();
      }
      long now = c.field_1687.method_8510();
      // Pulse once on the press edge of any origins/Grimwake key.
      if (mode > 0 && localEldritch && c.field_1755 == null) {
         for (class_304 k : c.field_1690.field_1839) {
            String n = k.method_1431();
            if (!n.startsWith("key.origins.") && !n.startsWith("key.grimwake")) continue;
            boolean down = k.method_1434();
            boolean was = KEYS.getOrDefault(k, false);
            KEYS.put(k, down);
            // Press edge only: holding a key pulses once. The local pet reacts at once and an
            // empty PULSE packet tells the server.
            if (down && !was) {
               Pet pet = PETS.get(c.field_1724.method_5667());
               if (pet != null) {
                  pet.pulseAt = now;
                  pet.lastActive = now; // being used is not being sleepy
               }
               if (ClientPlayNetworking.canSend(EyeCompanionServer.PULSE)) {
                  ClientPlayNetworking.send(EyeCompanionServer.PULSE, PacketByteBufs.create());
               }
            }
         }
      }
      // The scan box spans 9 × 6 × 9 blocks around the player (−4.5..+4.5 horizontally, −1.5..+4.5
      // vertically). Any display entity inside sets menu, but only those isMenuMoon accepts enter
      // MOON_IDS. The nearest by squared distance becomes menuMoonId.
      if (--menuCheck <= 0) {
         menuCheck = 5;
         boolean m = c.field_1755 != null;
         // The set is rebuilt from scratch each scan, so displays that left the box drop out.
         MOON_IDS.clear();
         menuMoonId = -1;
         double best = 1e9D;
         for (class_8113 e : c.field_1687
            .method_8390(
               class_8113.class,
               new class_238(
                  c.field_1724.method_19538().method_1031(-4.5D, -1.5D, -4.5D),
                  c.field_1724.method_19538().method_1031(4.5D, 4.5D, 4.5D)
               ),
               x -> true
            )) {
            m = true;
            if (e instanceof class_8113.class_8122 ide && isMenuMoon(ide)) {
               MOON_IDS.add(ide.method_5628());
               double q = ide.method_5858(c.field_1724);
               if (q < best) {
                  best = q;
                  menuMoonId = ide.method_5628();
               }
            }
         }
         menu = m;
      }

      for (Net n : NET.values()) {
         // Without a fresh packet, SIPHON and TIRED fall back to IDLE after 60 ticks, VISIT after
         // 130 and the rest after 80. Example: SIPHON at 1000 with no refresh becomes IDLE at
         // 1061. Held test states never decay.
         if (!n.held && n.state != IDLE
            && now - n.at > switch (n.state) {
               case SIPHON, TIRED -> 60L;
               case VISIT -> 130L;
               default -> 80L;
            }) {
            n.state = IDLE;
         }
      }
      for (Pet pet : PETS.values()) {
         // Owners whose player is not loaded on this client are skipped.
         class_1657 p = c.field_1687.method_18470(pet.owner);
         if (p == null) continue;
         tickOwner(c, pet, p, now);
      }
   }

   /** Per-owner perception, once per tick: owner velocity, noticing moves, swings and hurts,
    * threat tracking, distractions and the curiosity target. */
   private static void tickOwner(class_310 c, Pet pet, class_1657 p, long now) {
      // Difference between current and stored prior coordinates, times 20 ticks per second, gives
      // blocks per second. A step of 0.1 per tick reads as 2.
      pet.ovx = (p.method_23317() - p.field_6014) * 20D;
      pet.ovy = (p.method_23318() - p.field_6036) * 20D;
      pet.ovz = (p.method_23321() - p.field_5969) * 20D;
      // Counts as activity: over 0.015 blocks of Manhattan travel, over 1.2° of wrapped yaw or
      // pitch change, or either of the two player flags tested after them.
      boolean moved = Math.abs(p.method_23317() - pet.ox) + Math.abs(p.method_23318() - pet.oy) + Math.abs(p.method_23321() - pet.oz) > 0.015D
         || Math.abs(class_3532.method_15393(p.method_36454() - pet.oyaw)) > 1.2F
         || Math.abs(p.method_36455() - pet.opitch) > 1.2F
         || p.field_6252
         || p.method_6115();
      pet.ox = p.method_23317();
      pet.oy = p.method_23318();
      pet.oz = p.method_23321();
      pet.oyaw = p.method_36454();
      pet.opitch = p.method_36455();
      if (moved) {
         // A dozing eye jerks awake on any movement.
         if (pet.wSleepy > 0.5F) startle(pet, now, 0.55F, null);
         pet.lastActive = now;
      }
      if (p.field_6252) pet.lastSwing = now;
      // Only the rising edge of field_6235 from 0 counts as a new hurt, so a long hurt stretch
      // startles once.
      if (p.field_6235 > 0 && pet.lastHurt == 0) {
         startle(pet, now, 1.0F, null);
         pet.lastHurtAt = now;
      }
      pet.lastHurt = p.field_6235;

      // Everything below needs the eye's placed position from the follow.
      if (!pet.f.placed) return;
      class_243 at = new class_243(pet.f.px, pet.f.py, pet.f.pz);

      Net net = NET.get(pet.owner);
      // Threat scan every fifth world tick, within 16 blocks, with candidates filtered by the
      // predicate.
      if (now % 5L == 0L) {
         // Threat: the closest living thing approaching the owner, hostiles and the held one
         // preferred.
         class_1297 best = null;
         double bs = 1e9D;
         boolean bh = false, bc = false;
         for (class_1297 e : c.field_1687
            .method_8333(p, p.method_5829().method_1014(16D), x -> x instanceof class_1309 && x.method_5805() && !x.method_5767() && !x.method_7325() && !(x instanceof class_1531))) {
            double tx = p.method_23317() - e.method_23317(),
               tz = p.method_23321() - e.method_23321();
            double d = Math.sqrt(tx * tx + tz * tz);
            // Horizontal distance must be 1.2..16 blocks; anything hugging the owner is ignored.
            if (d < 1.2D || d > 16D) continue;
            // Approach speed is the entity's per-tick horizontal motion projected on the direction
            // to the owner, in blocks per second. Example: 10 blocks east moving 0.1 west per tick
            // gives (−0.1·−10)·20/10 = 2 > 0.8, so it is coming.
            double app = ((e.method_23317() - e.field_6014) * tx + (e.method_23321() - e.field_5969) * tz) * 20D / d;
            boolean coming = app > 0.8D;
            boolean held = e.method_5628() == pet.threatId && now < pet.threatUntil;
            if (!coming && !held) continue;
            boolean hostile = e instanceof class_1569;
            // Lower score wins. Hostile subtracts 6 and the held threat 3, so a hostile at 10
            // blocks (score 4) beats a passive one at 5 (score 5).
            double s = d - (hostile ? 6 : 0) - (held ? 3 : 0);
            if (s < bs) {
               bs = s;
               best = e;
               bh = hostile;
               bc = coming;
            }
         }
         if (best != null) {
            // The 30-tick deadline renews only for an approaching or new threat. One that stopped
            // approaching keeps its old deadline and lapses.
            if (bc || best.method_5628() != pet.threatId) pet.threatUntil = now + 30L;
            pet.threatId = best.method_5628();
            pet.threatHostile = bh;
         }
      }
      boolean menace = now < pet.threatUntil && pet.threatHostile;

      Guard gd = GUARDS.get(pet.owner);
      // Guarding means an aim target is set or a cast happened within the last 60 ticks.
      boolean guarding = gd != null && (gd.aimId >= 0 || now - gd.castAt < 60D);
      // The follow is calm only with no swing or hurt in 100 ticks, no server target or state, no
      // hostile threat, no guarding and no visit.
      pet.f.calm = now - pet.lastSwing > 100L
         && now - pet.lastHurtAt > 100L
         && (net == null || net.target < 0 && net.state == IDLE)
         && !menace
         && !guarding
         && pet.visitAt < -1e8D;
      // The distraction query runs at most every 10 ticks and only when the follow asks for one.
      // An empty result calls noDistraction(3).
      if (now >= pet.nextLook && pet.f.wantsDistraction()) {
         pet.nextLook = now + 10L;
         double[] th = findDistraction(c, pet, p);
         if (th == null) pet.f.noDistraction(3D);
         else pet.f.distract(th[0], th[1], th[2], (int) th[3]);
      }
      // Something near the owner died just after a swing: a happy moment.
      if (now - pet.lastSwing < 40L) {
         // Looks for field_6213 equal to 1 within 6 blocks, within 40 ticks of a swing. Several
         // matches call happy repeatedly, but its 30-tick gate gives one hop.
         for (class_1309 e : c.field_1687
            .method_8390(
               class_1309.class,
               p.method_5829().method_1014(6D),
               x -> x != p && x.field_6213 == 1 && !(x instanceof class_1531)
            )) {
            happy(pet, now);
         }
      }
      // Curiosity scan: keep the current target while it lasts, else take the nearest item or
      // creature (items weighted closer).
      if (now >= pet.nextScan) {
         pet.nextScan = now + 8L;
         // The current target is kept while it passes method_5805, stays within 7.5 blocks of the
         // eye (56.25 = 7.5²) and before curiousUntil.
         class_1297 cur = pet.curiousId >= 0 ? c.field_1687.method_8469(pet.curiousId) : null;
         boolean keep = cur != null && cur.method_5805() && cur.method_5707(at) < 56.25D && now < pet.curiousUntil;
         if (!keep) {
            class_1297 best = null;
            // 36 is 6² to match the 6-block search box. Items count at 0.6 of their squared
            // distance: an item 5 blocks away (25 → 15) beats a creature at 4 blocks (16).
            double bd = 36D;
            int kind = 0;
            for (class_1297 e : c.field_1687
               .method_8333(
                  p,
                  new class_238(at, at).method_1014(6D),
                  x -> x.method_5805() && (x instanceof class_1542
                     || x instanceof class_1309 && !(x instanceof class_1657) && !(x instanceof class_1531))
               )) {
               double q = e.method_5707(at);
               if (e instanceof class_1542) q *= 0.6D;
               if (q < bd) {
                  bd = q;
                  best = e;
               }
            }
            if (best != null) {
               kind = best instanceof class_1542 ? 2 : best instanceof class_1569 ? 1 : 0;
               boolean fresh = best.method_5628() != pet.curiousId;
               // A new hostile within 3.2 blocks of the owner startles the eye.
               if (fresh && kind == 1 && best.method_5858(p) < 3.2D * 3.2D && pet.curiousKind != 1) {
                  startle(pet, now, 0.8F, best);
               }
               pet.curiousId = best.method_5628();
               pet.curiousKind = kind;
               // Only a fresh target gets a new 40..79 tick lease; a reselected one keeps its old
               // deadline.
               if (fresh) pet.curiousUntil = now + 40L + pet.rng.nextInt(40);
            } else pet.curiousId = -1;
         }
      }
   }

   /** A jolt: the body gets an impulse up and away from the cause, the rotation springs a kick,
    * and any blink is cancelled. No-op within 16 ticks of the last one. */
   private static void startle(Pet pet, double now, float k, class_1297 from) {
      // Startles within 16 ticks of the previous one are dropped, so overlapping causes give one
      // jolt.
      if (now - pet.startleAt < 16D) return;
      pet.startleAt = now;
      double ax = 0D, az = 0D;
      // The push is horizontal and away from the cause's position, normalized. A null cause, or
      // one within 0.001 blocks horizontally, leaves only the upward part.
      if (from != null) {
         ax = pet.f.px - from.method_23317();
         az = pet.f.pz - from.method_23321();
         double l = Math.sqrt(ax * ax + az * az);
         if (l > 1e-3D) {
            ax /= l;
            az /= l;
         }
      }
      // Impulses scale with k: 1.6k horizontal, 2.3k up, a yaw kick of 160k with random sign and
      // 120k of pitch. With k=1 the eye spins about 160°/s at first.
      pet.f.vx += ax * 1.6D * k;
      pet.f.vz += az * 1.6D * k;
      pet.f.vy += 2.3D * k;
      pet.yawV += (pet.rng.nextBoolean() ? 1 : -1) * 160 * k;
      pet.pitchV += 120F * k;
      pet.blinkAt = -1e9D;
   }

   /** A good moment: the eye hops, sometimes with a barrel roll instead of a loop, and sheds a
    * ring of particles. At most once every 30 ticks. */
   private static void happy(Pet pet, double now) {
      // Repeat calls within 30 ticks are ignored. 45% of hops are barrel rolls, the rest forward
      // loops, chosen here and read by draw.
      if (now - pet.happyAt < 30D) return;
      pet.happyAt = now;
      pet.barrel = pet.rng.nextFloat() < 0.45F;
      pet.f.vy += 1.6D;
      class_310 c = class_310.method_1551();
      if (c.field_1687 != null && OriginFxGate.level(3) >= 1 && pet.f.placed) {
         // Seven particles evenly around the last drawn pose, each angle jittered by up to 0.4
         // rad, moving outward at 0.035 with a small lift.
         for (int i = 0; i < 7; i++) {
            double a = i * Math.PI * 2D / 7D + pet.rng.nextDouble() * 0.4D;
            c.field_1687
               .method_8406(
                  class_2398.field_28479,
                  pet.dx + Math.cos(a) * 0.18D,
                  pet.dy + 0.05D,
                  pet.dz + Math.sin(a) * 0.18D,
                  Math.cos(a) * 0.035D,
                  0.03D + pet.rng.nextDouble() * 0.03D,
                  Math.sin(a) * 0.035D
               );
         }
      }
   }

   /**
    * Twelve particles scattered within ±0.15 of the point with small random velocities, plus four
    * at the center drifting up. Visits call it at both ends of a teleport; nothing spawns below FX
    * level 1.
    */
   private static void puff(class_310 c, double x, double y, double z, Random r) {
      if (c.field_1687 == null || OriginFxGate.level(3) < 1) return;
      for (int i = 0; i < 12; i++) {
         c.field_1687
            .method_8406(
               class_2398.field_23190,
               x + (r.nextDouble() - 0.5D) * 0.3D,
               y + (r.nextDouble() - 0.5D) * 0.3D,
               z + (r.nextDouble() - 0.5D) * 0.3D,
               (r.nextDouble() - 0.5D) * 0.08D,
               (r.nextDouble() - 0.5D) * 0.08D,
               (r.nextDouble() - 0.5D) * 0.08D
            );
      }
      for (int i = 0; i < 4; i++) {
         c.field_1687
            .method_8406(
               class_2398.field_11233,
               x,
               y,
               z,
               (r.nextDouble() - 0.5D) * 0.05D,
               0.01D,
               (r.nextDouble() - 0.5D) * 0.05D
            );
      }
   }

   /** Is the point inside the bounding box of a block's collision shape? No world or no shape
    * reads as free. */
   static boolean solidAt(double x, double y, double z) {
      // Uses the bounding box of the whole collision shape, so any point inside that box counts as
      // solid even where the shape is stepped or hollow. Bounds are inclusive, and a non-empty
      // state with an empty shape reads as free.
      class_638 w = class_310.method_1551().field_1687;
      if (w == null) return false;
      class_2338 bp = class_2338.method_49637(x, y, z);
      class_2680 st = w.method_8320(bp);
      if (st.method_26215()) return false;
      class_265 sh = st.method_26220(w, bp);
      if (sh.method_1110()) return false;
      class_238 b = sh.method_1107();
      double fx = x - bp.method_10263(), fy = y - bp.method_10264(), fz = z - bp.method_10260();
      return fx >= b.field_1323 && fx <= b.field_1320
         && fy >= b.field_1322 && fy <= b.field_1325
         && fz >= b.field_1321 && fz <= b.field_1324;
   }

   /** Something for the eye to glance at: a visible item or peaceful creature, or a sampled
    * block (logs, ores, light sources, water surfaces) with line of sight from the owner.
    * Candidates are weighted randomly; null means nothing found.
    *
    * Returns { x, y, z, kind } — kind 1 = item, 0 = creature, 2..5 = block kinds. */
   private static double[] findDistraction(class_310 c, Pet pet, class_1657 p) {
      // Entities and sampled blocks share one randomized contest: each candidate rolls a weight
      // and replaces the best only when it beats the current best weight.
      class_638 w = c.field_1687;
      if (w == null) return null;
      class_243 eye = p.method_33571();
      Random rng = pet.rng;

      double[] best = null;
      double bw = 0D;
      for (class_1297 e : w.method_8333(
         p,
         p.method_5829().method_1014(7.5D),
         x -> x.method_5805() && !x.method_5767() && (x instanceof class_1542 || x instanceof class_1309
            && !(x instanceof class_1569) && !(x instanceof class_1657) && !(x instanceof class_1531))
      )) {
         double dd = e.method_5739(p);
         // Candidates must be 2.5..7.5 blocks from the owner; nearer ones are not worth a glance.
         if (dd < 2.5D || dd > 7.5D) continue;
         boolean item = e instanceof class_1542;
         // Items roll 0..3 and creatures 0..2. The roll happens before the raycast, so weak rolls
         // skip the raycast.
         double wgt = (item ? 3 : 2) * rng.nextDouble(); // items catch the eye more often
         if (wgt <= bw) continue;
         // Aims at 60% of the entity's height.
         class_243 pt = e.method_19538().method_1031(0D, e.method_17682() * 0.6D, 0D);
         class_3965 hit = w.method_17742(
            new class_3959(eye, pt, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p)
         );
         // Rejected when the ray hits something whose squared distance from the eye falls more
         // than 0.25 short of the aim point's.
         if (hit.method_17783() != class_239.class_240.field_1333 && hit.method_17784().method_1025(eye) < pt.method_1025(eye) - 0.25D) continue;
         bw = wgt;
         // The look point sits 0.15 above an item, or at the top of a creature.
         best = new double[] { e.method_23317(), e.method_23318() + (item ? 0.15D : e.method_17682()), e.method_23321(), item ? 1D : 0D };
      }

      class_2338.class_2339 bp = new class_2338.class_2339();
      // 64 random samples in a box ±7 blocks horizontally and −3..+3 vertically around the owner.
      // Only block centers 2.5..7.5 blocks away are kept.
      for (int i = 0; i < 64; i++) {
         int x = class_3532.method_15357(p.method_23317() + (rng.nextDouble() * 2D - 1D) * 7D);
         int y = class_3532.method_15357(p.method_23318()) + rng.nextInt(7) - 3;
         int z = class_3532.method_15357(p.method_23321() + (rng.nextDouble() * 2D - 1D) * 7D);
         double ddx = x + 0.5D - p.method_23317(), ddy = y + 0.5D - p.method_23318(), ddz = z + 0.5D - p.method_23321();
         double dd = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
         if (dd < 2.5D || dd > 7.5D) continue;
         bp.method_10103(x, y, z);
         class_2680 st = w.method_8320(bp);
         if (st.method_26215()) continue;
         int k;
         double wgt;
         // The first matching test sets kind and base weight: the tag check → 2 (1.6), ore names →
         // 3 (2.2), a method_26213 value of 10 or more → 5 (1.3), the fluid check with air above →
         // 4 (0.8). Anything else is skipped.
         if (st.method_26164(class_3481.field_20339)) {
            k = 2;
            wgt = 1.6D;
         } else if (class_7923.field_41175.method_10221(st.method_26204()).method_12832().endsWith("_ore")) {
            k = 3;
            wgt = 2.2D;
         } else if (st.method_26213() >= 10) {
            k = 5;
            wgt = 1.3D;
         } else if (st.method_26227().method_15767(class_3486.field_15517) && w.method_8320(bp.method_10084()).method_26215()) {
            k = 4;
            wgt = 0.8D;
         } else continue;
         wgt *= rng.nextDouble();
         if (wgt <= bw) continue;
         class_3965 bh = w.method_17742(
            new class_3959(
               eye,
               class_243.method_24953(bp),
               class_3959.class_3960.field_17559,
               class_3959.class_242.field_1347,
               p
            )
         );
         // Accepted only if the ray's first hit is this same block, so hidden blocks never win.
         // The point is pushed 0.12 out along the hit face's normal, so the eye looks at the
         // visible face.
         if (bh.method_17783() != class_239.class_240.field_1333 && bh.method_17777().equals(bp)) {
            class_2350 n = bh.method_17780();
            class_243 hp = bh.method_17784();
            bw = wgt;
            best = new double[] { hp.field_1352 + n.method_10148() * 0.12D, hp.field_1351 + n.method_10164() * 0.12D, hp.field_1350 + n.method_10165() * 0.12D, k };
         }
      }
      return best;
   }

   /** Critically damped spring step toward a goal, closed form over the real dt. Results land
    * in the sx/sv scratch. */
   private static double sx, sv;

   /**
    * Exact solution of a critically damped spring over dt: x = goal + (y + (v +
    * w·y)·dt)·e^(−w·dt), plus its derivative. Big frames cannot overshoot. Example: x=0, v=0,
    * goal=1, w=9, dt=0.05 gives sx ≈ 0.076 and sv ≈ 2.58.
    */
   private static void spring(double x, double v, double goal, double w, double dt) {
      double y = x - goal;
      double e = Math.exp(-w * dt);
      double t = (v + w * y) * dt;
      sx = goal + (y + t) * e;
      sv = (v - w * t) * e;
   }

   /** Frame-rate-independent easing toward a target weight. */
   private static double ease(float w, float goal, double rate, double dt) {
      // Moves the fraction 1 − e^(−rate·dt) of the gap, with rate per second. Example: rate 6, dt
      // 0.05 covers 26% of the way from 0 to 1.
      return w + (goal - w) * (1D - Math.exp(-rate * dt));
   }

   /**
    * Clamps to 0..1 and applies 3t² − 2t³. Example: 0.25 → 0.156, 0.5 → 0.5.
    */
   private static double smooth01(double t) {
      t = Math.max(0D, Math.min(1D, t));
      return t * t * (3D - 2D * t);
   }

   /** World pose of the menu moon as the item display renders it:
    * { x, y, z, scale, yaw, pitch, roll }, or null on any failure. */
   private static double[] menuPose(class_310 c, class_8113.class_8122 e, float delta, class_243 cam) {
      // Rebuilds the display's transform chain in a fresh matrix stack, then breaks the result
      // into position, mean scale and yaw/pitch/roll. The eye can then sit exactly where the moon
      // model renders. Any runtime or linkage error returns null, and draw falls back to normal
      // placement.
      try {
         class_8113.class_8229 rs = e.method_49777();
         class_8113.class_8122.class_8226 data = e.method_49782();
         if (rs == null || data == null) return null;
         class_1799 stack = data.comp_1322();
         class_2487 nbt = stack.method_7969();
         class_4587 ms = new class_4587();
         class_243 at = e.method_30950(delta);
         // Translation is camera-relative, like the rendered display; cam is added back at the
         // end.
         ms.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
         class_4184 camera = c.field_1773.method_19418();
         final float r = (float) (Math.PI / 180D);
         // One rotation per billboard mode reported by rs.comp_1329(): the entity's own rotation,
         // or rotations built from the entity's and the camera's angles.
         Quaternionf bill = switch (rs.comp_1329()) {
            case field_42406 -> new Quaternionf(e.method_48863());
            case field_42408 -> new Quaternionf().rotationYXZ(-r * e.method_36454(), -r * camera.method_19329(), 0F);
            case field_42407 -> new Quaternionf().rotationYXZ((float) Math.PI - r * camera.method_19330(), r * e.method_36455(), 0F);
            case field_42409 -> new Quaternionf().rotationYXZ((float) Math.PI - r * camera.method_19330(), -r * camera.method_19329(), 0F);
         };
         ms.method_22907(bill);
         ms.method_34425(((class_4590) rs.comp_1328().method_48888(e.method_48844(delta))).method_22936());
         ms.method_22907(class_7833.field_40716.rotation((float) Math.PI));
         // Applies the stack's model transform through the method_23075 call on the chain from
         // c.method_1480(), so held-model offsets match.
         c.method_1480().method_4019(stack, c.field_1687, null, e.method_5628()).method_4709().method_3503(data.comp_1323()).method_23075(false, ms);
         // Net vertical shift is GeoY (clamped to ±2). GeoScale (clamped 0.05..4) scales about a
         // point 0.5 up, so the model grows around its middle.
         ms.method_46416(-0.5F, -0.5F, -0.5F);
         float lift = nbt != null && nbt.method_10573("GeoY", 99) ? class_3532.method_15363(nbt.method_10583("GeoY"), -2F, 2F) : 0F;
         float g = nbt != null && nbt.method_10573("GeoScale", 99) ? class_3532.method_15363(nbt.method_10583("GeoScale"), 0.05F, 4F) : 1F;
         ms.method_46416(0.5F, lift, 0.5F);
         if (g != 1F) {
            ms.method_46416(0F, 0.5F, 0F);
            ms.method_22905(g, g, g);
            ms.method_46416(0F, -0.5F, 0F);
         }
         Matrix4f mat = ms.method_23760().method_23761();
         Vector3f t = mat.getTranslation(new Vector3f());
         Vector3f s = mat.getScale(new Vector3f());
         Quaternionf q = mat.getNormalizedRotation(new Quaternionf());
         Vector3f f = q.transform(new Vector3f(0F, 0F, -1F));
         // Yaw and pitch come from where the model's −Z axis points: forward (0,0,1) gives yaw 0,
         // (−1,0,0) gives 90°.
         double yaw = Math.toDegrees(Math.atan2(-f.x, f.z));
         double pitch = Math.toDegrees(Math.asin(class_3532.method_15363(f.y, -1F, 1F)));
         Quaternionf base = new Quaternionf(class_7833.field_40716.rotationDegrees((float) (180D - yaw)))
            .mul(class_7833.field_40714.rotationDegrees((float) pitch));
         // The up vector is expressed in the frame of the yaw/pitch base built the same way draw
         // builds its quaternion. An upright model reads roll 0.
         Vector3f up = base.conjugate(new Quaternionf()).transform(q.transform(new Vector3f(0F, 1F, 0F)));
         double roll = Math.toDegrees(Math.atan2(-up.x, up.y));
         // Same layout as draw expects: x, y, z, scale, yaw, pitch, roll.
         return new double[] { t.x + cam.field_1352, t.y + cam.field_1351, t.z + cam.field_1350, (s.x + s.y + s.z) / 3D, yaw, pitch, roll };
      } catch (RuntimeException | LinkageError ex) {
         return null;
      }
   }

   /**
    * Bone names built once in the static block, so the per-frame tentacle loop allocates no
    * strings.
    */
   private static final String[][] TENT = new String[5][3];
   /** The last menu moon pose, for the menu fit test hook. */
   private static volatile double[] lastMenu;
   /**
    * Count of successful model draws, shown by describeForTests.
    */
   public static long draws;

   static {
      for (int i = 0; i < 5; i++) for (int j = 0; j < 3; j++) TENT[i][j] = "tent_" + i + "_" + j;
   }

   /**
    * Runs after entities each frame. Each qualifying player gets draw then bubble, and lasers run
    * last so beams start at this frame's eye positions.
    */
   private static void render(WorldRenderContext ctx) {
      class_310 c = class_310.method_1551();
      class_4587 m = ctx.matrixStack();
      class_4597 vcp = ctx.consumers();
      if (c.field_1687 == null || c.field_1724 == null || m == null || vcp == null) return;
      // With no local eye allowed and no other owner announced, pets are cleared so stale
      // animation does not resume later.
      boolean any = mode > 0 && localEldritch || !OTHERS.isEmpty();
      if (!any) {
         if (!PETS.isEmpty()) PETS.clear();
         return;
      }
      class_243 cam = ctx.camera().method_19326();
      float delta = ctx.tickDelta();
      long now = c.field_1687.method_8510();
      // Fractional world time in ticks; draw measures every clock against it.
      double T = now + delta;
      for (class_1657 p : c.field_1687.method_18456()) {
         boolean self = p == c.field_1724;
         // The local player needs the mode on and the Eldritch origin; others need mode 2. Mode 1
         // owners are not drawn for others here.
         boolean wears = self ? mode > 0 && localEldritch : OTHERS.getOrDefault(p.method_5667(), (byte) 0) == 2;
         if (!wears) {
            // An eye on a visit is drawn even when its owner keeps it private.
            Net vn = NET.get(p.method_5667());
            Pet vp = PETS.get(p.method_5667());
            // Visit override: a VISIT state under 110 ticks old, unless a visit older than 105
            // ticks is recorded, or a visit in progress on the pet. A private eye is then drawn
            // while it visits.
            wears = vn != null && vn.state == VISIT && now - vn.at <= 110L
               && (vp == null || vp.visitAt < -1e8D || T - vp.visitAt < 105D)
               || vp != null && vp.visitAt > -1e8D && T - vp.visitAt < 105D;
         }
         // Skips players failing the two state checks and owners with a domain up. Beyond 64
         // blocks (4096 squared) the eye is skipped without removing its Pet, so its state
         // survives until it comes back.
         if (wears && !p.method_7325() && !p.method_5767() && !domainUp(p.method_5667())) {
            if (p.method_5649(cam.field_1352, cam.field_1351, cam.field_1350) > 4096D) continue;
            Pet pet = PETS.computeIfAbsent(p.method_5667(), k -> new Pet(k, T));
            // Theme index clamped into DomainVisuals.ACCENT, defaulting to 1 when none was synced.
            pet.theme = Math.max(0, Math.min(DomainVisuals.ACCENT.length - 1, THEMES.getOrDefault(p.method_5667(), (byte) 1)));
            try {
               // localDrawnAt advances only for the local eye drawn while not pulled off the moon
               // by guarding, which is what hidesMenuEye reads.
               if (draw(c, m, vcp, cam, pet, p, self, delta, now, T) && self && !pet.castAway) localDrawnAt = now;
            } catch (RuntimeException | LinkageError e) {
               // A failed draw disarms the rig, and the bubble is still attempted.
               EyeRig.disarm();
            }
            bubble(ctx, m, vcp, cam, pet);
            continue;
         }
         // Players who no longer qualify lose their Pet; the next showing starts fresh, with its
         // fade-in.
         PETS.remove(p.method_5667());
      }
      lasers(c, m, vcp, cam, delta, now);
      // Above 64 pets, drops those whose owner is not in the world, since the loop above never
      // visits absent players.
      if (PETS.size() > 64) PETS.keySet().removeIf(id -> c.field_1687.method_18470(id) == null);
   }

   /** One frame of one eye: moods, placement, gaze, rotation springs, expression and the draw.
    * Returns whether the model was drawn. */
   private static boolean draw(class_310 c, class_4587 m, class_4597 vcp, class_243 cam, Pet pet, class_1657 p, boolean self, float delta, long now, double T) {
      // dt in seconds, clamped to 0..0.1, with 0.05 on the first frame. Example: frames at
      // T=1000.0 and 1000.5 give 0.5/20 = 0.025 s. The clamp keeps springs sane after a pause.
      double dt = pet.lastT < 0D ? 0.05D : Math.max(0D, Math.min(0.1D, (T - pet.lastT) / 20D));
      pet.lastT = T;
      double secs = T / 20D;
      int al = alive();
      Net net = NET.get(p.method_5667());
      int state = net == null ? IDLE : net.state;
      // The hop fires on the transition into HAPPY only.
      if (state == HAPPY && pet.lastState != HAPPY) happy(pet, T);
      // A visit starts on the transition into VISIT with a target, unless one began within the
      // last 105 ticks (5.25 s). The sound bitmask and placement flags are reset.
      if (state == VISIT && pet.lastState != VISIT && net.target >= 0 && (pet.visitAt < -1e8D || T - pet.visitAt > 105D)) {
         pet.visitAt = T;
         pet.visitId = net.target;
         pet.visitSnd = 0;
         pet.visitPlaced = false;
         pet.visitBack = false;
      }
      pet.lastState = state;
      class_8113.class_8122 moon = null;
      if (self && menuMoonId >= 0 && c.field_1687.method_8469(menuMoonId) instanceof class_8113.class_8122 ide) moon = ide;
      Guard g = GUARDS.get(p.method_5667());
      // cT is seconds since the cast (99 with no guard). eT is seconds since the end, −1 while the
      // cast is live.
      double cT = g == null ? 99D : (T - g.castAt) / 20D;
      double eT = g != null && !(g.endAt < g.castAt) ? (T - g.endAt) / 20D : -1D;
      boolean ended = eT >= 0D;
      // A live cast counts for 3.2 s. After the end, 0.7 s more for a pop and 0.4 s for a fizzle.
      // Example: cast at 1000, no follow-up, casting until T=1064.
      boolean casting = g != null && g.castAt > -1e8D && (ended ? eT < (g.popped ? 0.7D : 0.4D) : cT < 3.2D);
      pet.castAway = casting && moon != null;
      // The moon pose is skipped while casting, so guarding pulls the local eye off the moon.
      double[] mp = moon != null && !casting ? menuPose(c, moon, delta, cam) : null;
      boolean atMenu = mp != null;
      // back: a menu context with no usable moon pose.
      boolean back = self && menu && !atMenu && !casting;
      if (atMenu) lastMenu = mp;
      boolean siphon = state == SIPHON;
      boolean tired = state == TIRED;
      boolean scared = state == SCARED;
      float fat = net == null ? 0F : net.fatigue / 100F;
      class_1297 target = net != null && net.target >= 0 ? c.field_1687.method_8469(net.target) : null;
      // The server target is dropped when it fails method_5805 or is beyond 40 blocks of the owner
      // (1600 squared).
      if (target != null && (!target.method_5805() || target.method_5858(p) > 1600D)) target = null;
      class_1297 curious = !atMenu && pet.curiousId >= 0 ? c.field_1687.method_8469(pet.curiousId) : null;
      // Sleepy after 600 idle ticks (30 s) in IDLE, never at the menu or in back.
      boolean sleepy = !atMenu && !back && state == IDLE && T - pet.lastActive > 600D;
      pet.wSiphon = (float) ease(pet.wSiphon, siphon && !atMenu ? 1F : 0F, 6D, dt);
      // TIRED drives the weight to 1. Otherwise fatigue alone reaches at most 0.35: fatigue 60
      // gives 0.21. The menu goal is 0.
      pet.wTired = (float) ease(pet.wTired, tired ? 1F : atMenu ? 0F : Math.min(0.35F, fat * 0.35F), 2.2D, dt);
      // Fear rises fast (rate 14) and fades slowly (3). Sleepiness creeps in slowly (0.35) and
      // clears fast (4).
      pet.wScared = (float) ease(pet.wScared, scared && !atMenu ? 1F : 0F, scared ? 14D : 3D, dt);
      pet.wSleepy = (float) ease(pet.wSleepy, sleepy ? 1F : 0F, sleepy ? 0.35D : 4D, dt);
      EyeFollow f = pet.f;
      boolean dis = !atMenu && f.distracted();
      // Curious: a creature target or a non-item distraction. Wary: a hostile target without a
      // distraction. Item: an item target or item distraction.
      pet.wCurious = (float) ease(pet.wCurious, curious != null && pet.curiousKind == 0 || dis && f.dKind != 1 ? 1F : 0F, 3D, dt);
      pet.wWary = (float) ease(pet.wWary, curious != null && pet.curiousKind == 1 && !dis ? 1F : 0F, 4D, dt);
      pet.wItem = (float) ease(pet.wItem, curious != null && pet.curiousKind == 2 || dis && f.dKind == 1 ? 1F : 0F, 3D, dt);
      // Siphon edges time the feed_open/feed_hold and feed_close clips.
      if (siphon && !pet.wasSiphon) pet.siphonAt = T;
      if (!siphon && pet.wasSiphon) pet.closeAt = T;
      pet.wasSiphon = siphon;
      double hT = (T - pet.happyAt) / 20D;
      double sT = (T - pet.startleAt) / 20D;
      double puT = (T - pet.pulseAt) / 20D;
      // The happy weight decays as e^(−1.4·hT) and is cut at 1.8 s; hT=0.5 gives 0.50. Startle
      // decays four times faster for 1.2 s.
      float happyW = hT < 1.8D ? (float) Math.exp(-hT * 1.4D) : 0F;
      float startW = sT < 1.2D ? (float) Math.exp(-sT * 4D) : 0F;
      // While sleepy above 0.5, a yawn fires every 180..319 ticks. When alert, the next yawn is
      // pushed 120 ticks out whenever it falls within 60, so none fires right after dozing off.
      if (pet.wSleepy > 0.5F && T >= pet.nextYawn) {
         pet.yawnAt = T;
         pet.nextYawn = T + 180D + pet.rng.nextInt(140);
      }
      if (pet.wSleepy < 0.2F && pet.nextYawn < T + 60D) pet.nextYawn = T + 120D;
      // While tired above 0.6, a sigh fires every 100..179 ticks.
      if (pet.wTired > 0.6F && T >= pet.nextSigh) {
         pet.sighAt = T;
         pet.nextSigh = T + 100D + pet.rng.nextInt(80);
      }
      double yT = (T - pet.yawnAt) / 20D;
      // Yawn is sin² over 2.4 s, peaking at 1.2 s; the sigh is a half sine over 1.3 s.
      float yawn = yT < 2.4D ? (float) Math.pow(Math.sin(Math.PI * yT / 2.4D), 2D) : 0F;
      double sgT = (T - pet.sighAt) / 20D;
      float sigh = sgT < 1.3D ? (float) Math.sin(Math.PI * sgT / 1.3D) : 0F;
      class_4184 camera = c.field_1773.method_19418();
      // Camera look direction from its pitch and yaw, used for the local looker test and the
      // follow.
      class_243 cl = class_243.method_1030(camera.method_19329(), camera.method_19330());

      // Visit: cut short when the visited entity is gone, far, or the state moved on.
      double vT = (T - pet.visitAt) / 20D;
      class_1297 vis = pet.visitAt > -1e8D ? c.field_1687.method_8469(pet.visitId) : null;
      // Within the first 4.6 s, the visit is cut short when the visited entity is missing, fails
      // method_5805, is beyond 32 blocks (1024), the eye is at the menu or the state moved on.
      // visitAt is rewound 92 ticks so vT = 4.6 and the normal exit plays.
      if (pet.visitAt > -1e8D && vT < 4.6D && (vis == null || !vis.method_5805() || vis.method_5858(p) > 1024D
         || atMenu || state != VISIT && state != IDLE)) {
         pet.visitAt = T - 92D;
         vT = 4.6D;
      }
      // Casting rewinds further, to 4.75 s, skipping the shrink and going straight to the return.
      if (casting && pet.visitAt > -1e8D && vT < 4.75D) {
         pet.visitAt = T - 95D;
         vT = 4.75D;
      }
      // The eye is at the visited entity only between 0.15 and 4.75 s, and only while that entity
      // exists.
      boolean visitOn = pet.visitAt > -1e8D && vT >= 0.15D && vT < 4.75D && vis != null;

      class_1297 threat = !atMenu && now < pet.threatUntil ? c.field_1687.method_8469(pet.threatId) : null;
      if (threat != null && !threat.method_5805()) threat = null;
      boolean menace = threat != null && pet.threatHostile;
      pet.wThreat = (float) ease(pet.wThreat, threat != null ? 1F : 0F, 5D, dt);
      pet.wThreatH = (float) ease(pet.wThreatH, menace ? 1F : 0F, 5D, dt);

      // Who is looking straight at the eye.
      class_1657 looker = null;
      // Finds the player whose view ray passes closest to the eye, within 0.4..24 blocks. The
      // allowed angle is atan2(0.32, d) + 2.5°; at d=4 that is about 7.1°. best starts at 9 rad,
      // above any acos result.
      if (!atMenu && !visitOn && pet.f.placed) {
         double best = 9D;
         class_243 at = new class_243(pet.dx, pet.dy, pet.dz);
         for (class_1657 q : c.field_1687.method_18456()) {
            if (q.method_7325() || q.method_5767()) continue;
            // When the local player is the camera entity, the camera position and look are used.
            boolean me = q == c.field_1724 && c.method_1560() == q;
            class_243 eye = me ? cam : q.method_5836(delta);
            class_243 lk = me ? cl : q.method_5828(delta);
            class_243 to = at.method_1020(eye);
            double d = to.method_1033();
            if (d < 0.4D || d > 24D) continue;
            double ang = Math.acos(class_3532.method_15350(to.method_1026(lk) / d, -1D, 1D));
            double lim = Math.atan2(0.32D, d) + Math.toRadians(2.5D);
            if (ang < lim && ang < best) {
               best = ang;
               looker = q;
            }
         }
      }
      if (looker != null) {
         // A new looker, or a return after the grace ran out, restarts the look timer.
         if (looker.method_5628() != pet.lookId || T > pet.lookUntil) pet.lookSince = T;
         pet.lookId = looker.method_5628();
         pet.lookUntil = T + 12D;
      }
      // A look counts only after 6 ticks of sustained gaze and lasts 12 ticks past the last frame
      // seen.
      class_1297 lookE = T < pet.lookUntil && T - pet.lookSince >= 6D ? c.field_1687.method_8469(pet.lookId) : null;
      pet.wLook = (float) ease(pet.wLook, lookE != null ? 1F : 0F, lookE != null ? 5D : 2.5D, dt);

      class_1297 aimE = !atMenu && g != null && g.aimId >= 0 ? c.field_1687.method_8469(g.aimId) : null;
      // The aim target is dropped when it fails method_5805 or is beyond 32 blocks.
      if (aimE != null && (!aimE.method_5805() || aimE.method_5858(p) > 1024D)) aimE = null;
      pet.wAim = (float) ease(pet.wAim, aimE != null ? 1F : 0F, aimE != null ? 7D : 3D, dt);
      class_1297 shotE = casting && !ended && g.shotId >= 0 ? c.field_1687.method_8469(g.shotId) : null;
      if (shotE != null && !shotE.method_5805()) shotE = null;
      // The shot's position is recorded for guardForTests whenever it is a class_1676 that passes
      // method_5805.
      if (casting && g.shotId >= 0 && c.field_1687.method_8469(g.shotId) instanceof class_1676 se && se.method_5805()) {
         class_243 sp = se.method_30950(delta);
         pet.shotX = sp.field_1352;
         pet.shotY = sp.field_1351;
         pet.shotZ = sp.field_1350;
      }
      // Guard geometry: origin at the owner's chest, direction toward the shot, bubble spot.
      class_243 gO = null;
      class_243 gU = null;
      class_243 gB = null;
      if (casting) {
         // Guard origin sits 0.35 below the owner's eye height. The direction points at the shot,
         // else the bubble spot, else the payload point, else the owner's look.
         gO = p.method_30950(delta).method_1031(0D, p.method_5751() - 0.35D, 0D);
         class_243 toward = shotE != null ? shotE.method_30950(delta).method_1020(gO) : new class_243(g.bx, g.by, g.bz).method_1020(gO);
         if (toward.method_1027() < 0.0001D) toward = new class_243(g.sx, g.sy, g.sz).method_1020(gO);
         gU = toward.method_1027() < 1e-6D ? p.method_5828(delta) : toward.method_1029();
         // The bubble spot is the server's pop point after a pop, else 1.4 blocks along the guard
         // direction.
         gB = ended && g.popped ? new class_243(g.bx, g.by, g.bz) : gO.method_1019(gU.method_1021(1.4D));
         // Cast weight rises over the first 0.06 s. After a pop it holds 0.12 s, then fades by
         // 0.62 s; after a fizzle it fades over 0.35 s.
         pet.castW = (float) (ended ? g.popped ? 1D - smooth01((eT - 0.12D) / 0.5D) : 1D - smooth01(eT / 0.35D) : smooth01(cT / 0.06D));
         // Once per cast: cancel any blink, kick the yaw by ±60, and lay six particles on the line
         // from eye to bubble spot at k = 0, 0.2 … 1.
         if (pet.lastCast != g.castAt) {
            pet.lastCast = g.castAt;
            pet.blinkAt = -1e9D;
            pet.yawV += (pet.rng.nextBoolean() ? 1 : -1) * 60;
            if (OriginFxGate.level(3) >= 1) {
               for (int i = 0; i < 6; i++) {
                  double k = i / 5D;
                  c.field_1687.method_8406(class_2398.field_11247, pet.dx + (gB.field_1352 - pet.dx) * k,
                     pet.dy + (gB.field_1351 - pet.dy) * k, pet.dz + (gB.field_1350 - pet.dz) * k, 0D, 0.02D, 0D);
               }
            }
         }
      } else {
         pet.castW = 0F;
      }
      // Fraction of cooldown left, 0..1; 0 once readyAt has passed.
      double cdK = g != null && !(g.readyAt <= T) ? class_3532.method_15350((g.readyAt - T) / g.cdTicks, 0D, 1D) : 0D;
      pet.cdK = cdK;
      double rfT = g == null ? 99D : (T - g.readyFlashAt) / 20D;
      // The ready flash decays as e^(−5t) and is cut at 0.8 s.
      float readyFlash = rfT >= 0D && rfT < 0.8D ? (float) Math.exp(-rfT * 5D) : 0F;

      class_243 pp = p.method_30950(delta);
      // Body yaw interpolated with delta. fwd is its horizontal forward: yaw 0 gives (0,0,1).
      double bodyYaw = Math.toRadians(class_3532.method_17821(delta, p.field_6220, p.field_6283));
      class_243 fwd = new class_243(-Math.sin(bodyYaw), 0D, Math.cos(bodyYaw));
      // Motion rate factor: full tiredness and sleepiness together leave 0.25.
      float slow = 1F - 0.4F * pet.wTired - 0.35F * pet.wSleepy;
      // A different world object forces a fresh placement.
      int wid = System.identityHashCode(c.field_1687);
      if (pet.worldId != wid) {
         pet.worldId = wid;
         f.placed = false;
      }
      // Snapshots taken before placement moves the eye: a fresh flag, the teleport count and the
      // old position. They detect snaps and measure speed.
      boolean fresh = !f.placed;
      long tps = f.teleports;
      double ox = f.px;
      double oy = f.py;
      double oz = f.pz;
      double gScale;
      // At the menu, the first frame jumps onto the moon with zero velocity. Later frames spring
      // each axis toward it with w=9 and write the result through hold.
      if (atMenu) {
         gScale = mp[3];
         if (!f.placed) {
            f.px = mp[0];
            f.py = mp[1];
            f.pz = mp[2];
            f.vz = 0D;
            f.vy = 0D;
            f.vx = 0D;
         }
         spring(f.px, f.vx, mp[0], 9D, dt);
         double nx = sx;
         double nvx = sv;
         spring(f.py, f.vy, mp[1], 9D, dt);
         double ny = sx;
         double nvy = sv;
         spring(f.pz, f.vz, mp[2], 9D, dt);
         f.hold(nx, ny, sx, nvx, nvy, sv);
      } else {
         // Follow scale shrinks up to 16% with fear, grows 6% with siphon, shrinks 5% with
         // tiredness. Example: size 0.16 and full fear gives 0.24·0.84 ≈ 0.20.
         gScale = size * 1.5F * (1D - 0.16D * pet.wScared + 0.06D * pet.wSiphon - 0.05D * pet.wTired);
         // Owner, camera, mood and target inputs are written into the follow each frame before
         // step runs.
         f.ox = pp.field_1352;
         f.oy = pp.field_1351;
         f.oz = pp.field_1350;
         f.ovx = pet.ovx;
         f.ovy = pet.ovy;
         f.ovz = pet.ovz;
         f.eyeH = p.method_5751();
         f.height = p.method_17682();
         f.bodyYaw = bodyYaw;
         f.sprinting = p.method_5624();
         f.flying = p.method_31549().field_7479 || p.method_6128();
         f.hasCamera = true;
         f.cx = cam.field_1352;
         f.cy = cam.field_1351;
         f.cz = cam.field_1350;
         f.lx = cl.field_1352;
         f.ly = cl.field_1351;
         f.lz = cl.field_1350;
         f.firstPerson = self && c.field_1690.method_31044().method_31034() && c.method_1560() == p;
         f.wTired = pet.wTired;
         f.wSleepy = pet.wSleepy;
         f.wScared = pet.wScared;
         f.wSiphon = pet.wSiphon;
         f.siphon = siphon;
         f.scared = scared;
         f.back = back;
         f.hasTarget = target != null;
         if (target != null) {
            class_243 tp = target.method_30950(delta);
            f.tx = tp.field_1352;
            f.ty = tp.field_1351 + target.method_17682() * 0.5D;
            f.tz = tp.field_1350;
         }
         // Lean weight reaches 0.22 for full curiosity or item interest and goes negative when
         // wariness dominates.
         float lw = 0.22F * Math.max(pet.wCurious, pet.wItem) - 0.12F * pet.wWary;
         f.hasLean = curious != null && !siphon && !back && lw != 0F;
         if (f.hasLean) {
            class_243 lp = curious.method_30950(delta);
            f.leanX = lp.field_1352;
            f.leanY = lp.field_1351 + curious.method_17682() * 0.5D;
            f.leanZ = lp.field_1350;
            f.leanW = lw;
         }
         // Later assignments override earlier ones: aim beats menace, and menace beats curiosity.
         if (menace && !siphon && !back) {
            class_243 lp = threat.method_30950(delta);
            f.hasLean = true;
            f.leanX = lp.field_1352;
            f.leanY = lp.field_1351 + threat.method_17682() * 0.5D;
            f.leanZ = lp.field_1350;
            f.leanW = 0.25D;
         }
         if (aimE != null && !siphon && !back) {
            class_243 lp = aimE.method_30950(delta);
            f.hasLean = true;
            f.leanX = lp.field_1352;
            f.leanY = lp.field_1351 + aimE.method_17682() * 0.7D;
            f.leanZ = lp.field_1350;
            f.leanW = 0.22F;
         }
         if (visitOn) {
            // Hover in front of the visited entity's face.
            class_243 eye = vis.method_30950(delta).method_1031(0D, vis.method_5751(), 0D);
            class_243 lk = vis.method_5828(delta);
            class_243 hz = new class_243(lk.field_1352, 0D, lk.field_1350);
            if (hz.method_1027() < 0.04D) hz = class_243.method_1030(0F, vis.method_36454());
            hz = hz.method_1029();
            class_243 spot = eye.method_1019(hz.method_1021(1.5D)).method_1031(0D, class_3532.method_15350(lk.field_1351, -0.6D, 0.6D) * 0.45D, 0D);
            if (solidAt(spot.field_1352, spot.field_1351, spot.field_1350)) spot = eye.method_1019(hz.method_1021(1D));
            if (solidAt(spot.field_1352, spot.field_1351, spot.field_1350)) spot = eye.method_1031(0D, 0.9D, 0D);
            // The first visit frame teleports with a puff at both ends. The speed baseline is
            // reset so the jump does not count as motion.
            if (!pet.visitPlaced) {
               pet.visitPlaced = true;
               puff(c, pet.dx, pet.dy, pet.dz, pet.rng);
               f.hold(spot.field_1352, spot.field_1351, spot.field_1350, 0D, 0D, 0D);
               puff(c, spot.field_1352, spot.field_1351, spot.field_1350, pet.rng);
               ox = f.px;
               oy = f.py;
               oz = f.pz;
            } else {
               // Later frames glide toward the moving spot at rate 1.6/s.
               double k = 1D - Math.exp(-1.6D * dt);
               f.hold(f.px + (spot.field_1352 - f.px) * k, f.py + (spot.field_1351 - f.py) * k, f.pz + (spot.field_1350 - f.pz) * k, 0D, 0D, 0D);
            }
            // Visit scale: 0 until 0.15 s, grows to 1 by 0.4 s, shrinks back to 0 between 4.6 and
            // 4.75 s.
            pet.visitScale = vT < 0.4D ? smooth01((vT - 0.15D) / 0.25D) : vT > 4.6D ? Math.max(0D, 1D - (vT - 4.6D) / 0.15D) : 1D;
            if (vis == c.field_1724) {
               // Sound cues at fixed visit times, each played once.
               double[] at = { 0.15D, 0.9D, 1.7D, 2.7D, 3.4D, 4.6D };
               for (int i = 0; i < at.length; i++) {
                  if (vT >= at[i] && (pet.visitSnd & 1 << i) == 0) {
                     pet.visitSnd |= 1 << i;
                     pet.visitSounds++;
                     // Cue 5 uses one sound at volume 0.25, pitch 1.7. Cues 1 and 3 use another at
                     // 1.0/0.5. The rest use a third at 0.9/0.75.
                     class_3414 snd = i == 5 ? class_3417.field_14879 : i != 1 && i != 3 ? class_3417.field_38068 : class_3417.field_23060;
                     c.field_1687.method_8486(f.px, f.py, f.pz, snd, class_3419.field_15251,
                        i == 5 ? 0.25F : i != 1 && i != 3 ? 0.9F : 1.0F,
                        i == 5 ? 1.7F : i != 1 && i != 3 ? 0.75F : 0.5F, false);
                  }
               }
            }
         } else {
            // The return happens once at 4.75 s: puff, place back at the owner, puff. The speed
            // baseline is reset.
            if (pet.visitAt > -1e8D && vT >= 4.75D && !pet.visitBack) {
               pet.visitBack = true;
               puff(c, f.px, f.py, f.pz, pet.rng);
               f.place();
               puff(c, f.px, f.py, f.pz, pet.rng);
               ox = f.px;
               oy = f.py;
               oz = f.pz;
            }
            // Outside the visit window, scale shrinks to 0 in the first 0.15 s and regrows between
            // 4.75 and 5.0 s. After 5.05 s the visit is cleared.
            pet.visitScale = pet.visitAt < -1e8D ? 1D
               : vT < 0.15D ? Math.max(0D, 1D - vT / 0.15D) : Math.min(1D, smooth01((vT - 4.75D) / 0.25D));
            if (pet.visitAt > -1e8D && vT > 5.05D) {
               pet.visitAt = -1e9D;
               pet.visitScale = 1D;
            }
            // watched is true only when the sustained looker is the owner.
            f.watched = lookE != null && lookE == p;
            if (casting && pet.castW > 0.05F) {
               // Guarding: move in front of the owner toward the shot, off to the side in first person.
               class_243 spot = gO.method_1019(gU.method_1021(0.95D)).method_1031(0D, 0.08D, 0D);
               if (guardFirstPerson(c, p, self)) {
                  class_243 sd = gU.method_1036(new class_243(0D, 1D, 0D));
                  if (sd.method_1027() < 0.0001D) sd = new class_243(1D, 0D, 0D);
                  spot = gO.method_1019(gU.method_1021(0.95D)).method_1019(sd.method_1029().method_1021(0.42D)).method_1031(0D, -0.2D, 0D);
               }
               if (solidAt(spot.field_1352, spot.field_1351, spot.field_1350)) spot = gO.method_1019(gU.method_1021(0.6D));
               // Approach rate 26/s in the first 0.5 s of a cast, then 12/s.
               double k = 1D - Math.exp(-(cT < 0.5D ? 26 : 12) * dt);
               f.hold(f.px + (spot.field_1352 - f.px) * k, f.py + (spot.field_1351 - f.py) * k, f.pz + (spot.field_1350 - f.pz) * k, 0D, 0D, 0D);
            } else {
               f.step(dt, T / 20D);
            }
            // The follow's edges: an inspection triggers a blink, a noticed event a startle.
            if (f.inspectEdge) {
               pet.blinkAt = T;
               pet.blinkTwice = false;
            }
            if (f.noticedEdge) startle(pet, T, 0.75F, null);
         }
      }

      // Where the eye looks, in priority order, and how strongly.
      class_243 watchPt = null;
      float ww = 0F;
      if (casting) {
         watchPt = shotE != null ? shotE.method_30950(delta) : gB.method_1019(gU.method_1021(3D));
         ww = 1F;
      } else if (siphon && target != null) {
         watchPt = target.method_30950(delta).method_1031(0D, target.method_17682() * 0.5D, 0D);
         ww = pet.wSiphon;
      } else if (scared && target != null) {
         watchPt = target.method_30950(delta).method_1031(0D, target.method_17682() * 0.5D, 0D);
         ww = 0.75F * pet.wScared;
      } else if (visitOn) {
         watchPt = vis.method_30950(delta).method_1031(0D, vis.method_5751(), 0D);
         ww = 1F;
      } else if (aimE != null) {
         watchPt = aimE.method_30950(delta).method_1031(0D, aimE.method_5751(), 0D);
         ww = 0.95F;
      } else if (menace) {
         watchPt = threat.method_30950(delta).method_1031(0D, threat.method_17682() * 0.6D, 0D);
         ww = 0.9F;
      } else if (lookE != null) {
         watchPt = lookE == c.field_1724 && c.method_1560() == lookE ? cam : lookE.method_5836(delta);
         ww = 0.95F * Math.max(0.5F, pet.wLook);
      } else if (threat != null) {
         watchPt = threat.method_30950(delta).method_1031(0D, threat.method_17682() * 0.6D, 0D);
         ww = 0.8F;
      } else if (dis) {
         watchPt = new class_243(f.thX, f.thY, f.thZ);
         ww = 0.92F;
      } else if (curious != null) {
         watchPt = curious.method_30950(delta).method_1031(0D, curious.method_17682() * 0.5D, 0D);
         ww = 0.65F * Math.max(pet.wCurious, Math.max(pet.wItem, pet.wWary));
      }
      // When not locked on by siphon, visit, looker, cast or aim, hurrying cuts the watch weight
      // by up to 75%.
      if (!siphon && !visitOn && lookE == null && !casting && aimE == null) ww *= (float) (1D - 0.75D * f.wHurry);
      double brT = T / 20D - f.brakeAt;
      // Brake pitch is a half sine over 0.6 s after the follow's brakeAt.
      float brake = !atMenu && brT >= 0D && brT < 0.6D ? (float) Math.sin(Math.PI * brT / 0.6D) : 0F;
      double fYaw;
      double fPitch;
      double fRoll;
      if (atMenu) {
         fYaw = mp[4];
         fPitch = mp[5];
         fRoll = mp[6];
      } else {
         // Face the owner's look, blended toward travel direction and then the watch point.
         class_243 look = p.method_5828(delta);
         class_243 face = new class_243(look.field_1352, look.field_1351 * 0.6D, look.field_1350);
         // Travel-direction weight: 0 below 0.3 blocks/s, rising to 0.7 at 1.8 (speed 1.05 gives
         // 0.35), or wHurry if larger. Being looked at and aiming reduce it.
         double wm = !visitOn && !casting
            ? Math.max(class_3532.method_15350((f.speed - 0.3D) / 1.5D, 0D, 1D) * 0.7D, f.wHurry) * (1D - 0.85D * pet.wLook) * (1D - 0.8D * pet.wAim)
            : 0D;
         if (f.speed > 0.15D && !back && !visitOn && !casting) {
            class_243 mv = new class_243(f.vx, f.vy * 0.5D, f.vz);
            double ml = mv.method_1033();
            if (ml > 0.0001D) {
               double fl0 = face.method_1033();
               // The face is normalized before blending, so weights mix directions rather than
               // lengths.
               if (fl0 > 0.0001D) face = face.method_1021((1D - wm) / fl0).method_1019(mv.method_1021(wm / ml));
            }
         }
         if (watchPt != null && !back) {
            class_243 to = watchPt.method_1023(f.px, f.py, f.pz);
            double l = to.method_1033();
            if (l > 0.001D) {
               double fl0 = face.method_1033();
               if (fl0 > 0.0001D) face = face.method_1021((1.0F - ww) / fl0).method_1019(to.method_1021(ww / l));
            }
         }
         double fl = face.method_1033();
         // A degenerate face falls back to the body forward.
         if (fl < 0.0001D) face = fwd;
         else face = face.method_1021(1D / fl);
         fYaw = Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350));
         fPitch = Math.toDegrees(Math.asin(class_3532.method_15350(face.field_1351, -1D, 1D)));
         // Idle look-around from the follow's pauseW: up to ±55° yaw and ±10° pitch, faded out as
         // the watch weight rises.
         double about = f.pauseW * (1.0F - Math.min(1.0F, ww));
         fYaw += 55D * about * Math.sin(secs * 0.9D + pet.seed);
         fPitch += 10D * about * Math.sin(secs * 1.3D);
         // Pitch drops 14° when tired, 22° when sleepy and 16° when hurrying, and rises 14° while
         // braking.
         fPitch -= 14.0F * pet.wTired + 22.0F * pet.wSleepy;
         fPitch -= 16D * f.wHurry;
         fPitch += 14.0F * brake;
         // Curious roll is ±14° by seed half. The follow's bank is damped up to 70% by fear.
         fRoll = (pet.seed > Math.PI ? 14 : -14) * (pet.wCurious + 0.8D * pet.wItem) + f.bank * (1D - 0.7D * pet.wScared);
         // During a visit the offsets are discarded: pure face direction, with roll tilting to
         // ±30° between 0.4 and 3 s.
         if (visitOn) {
            fYaw = Math.toDegrees(Math.atan2(-face.field_1352, face.field_1350));
            fPitch = Math.toDegrees(Math.asin(class_3532.method_15350(face.field_1351, -1D, 1D)));
            fRoll = (pet.seed > Math.PI ? 30 : -30) * smooth01((vT - 0.4D) / 2.6D);
         }
      }
      // A fresh placement or a teleport snaps the springs.
      if (fresh || f.teleports != tps) {
         pet.yaw = fYaw;
         pet.pitch = fPitch;
         pet.roll = fRoll;
         pet.rollV = 0D;
         pet.pitchV = 0D;
         pet.yawV = 0D;
         pet.sc = gScale;
         pet.scV = 0D;
         ox = f.px;
         oy = f.py;
         oz = f.pz;
      }
      // Spring stiffness. Calm alone gives 6; a full cast adds 14, for 20 plus the other terms.
      double aw = atMenu ? 9D
         : back ? 5D
         : visitOn ? 9D
         : 6.0F * slow + 4.0F * pet.wScared + 3.0F * pet.wSiphon + 3D * f.wHurry + 2.0F * pet.wLook + 3.0F * pet.wAim + 14.0F * pet.castW;
      // Goal is the current yaw plus the wrapped difference, so the spring takes the short way.
      // Example: yaw 170, target −170 → goal 190, rewrapped to −170.
      spring(pet.yaw, pet.yawV, pet.yaw + class_3532.method_15338(fYaw - pet.yaw), aw, dt);
      pet.yaw = class_3532.method_15338(sx);
      pet.yawV = sv;
      spring(pet.pitch, pet.pitchV, fPitch, aw, dt);
      pet.pitch = sx;
      pet.pitchV = sv;
      // Roll springs at 80% stiffness for a looser tilt.
      spring(pet.roll, pet.rollV, pet.roll + class_3532.method_15338(fRoll - pet.roll), aw * 0.8D, dt);
      pet.roll = class_3532.method_15338(sx);
      pet.rollV = sv;
      spring(pet.sc, pet.scV, gScale, atMenu ? 9D : 7D, dt);
      // Scale is floored at 0.01 so the spring cannot flip or zero the model.
      pet.sc = Math.max(0.01D, sx);
      pet.scV = sv;
      if (dt > 0.0001D) {
         // Frame speed in blocks per second, from the placement change only. Read by the speed
         // test hooks.
         double sp = Math.sqrt((f.px - ox) * (f.px - ox) + (f.py - oy) * (f.py - oy) + (f.pz - oz) * (f.pz - oz)) / dt;
         pet.lastSpeed = sp;
         if (sp > pet.maxSpeed) pet.maxSpeed = sp;
      }

      // Procedural motion on top of the follow position.
      double mood = 1D + 1.6D * happyW + 0.9D * pet.wScared + 0.4D * pet.wSiphon + 1.4D * f.wHurry;
      pet.bobPh += dt * 2.2D * slow * (atMenu ? 0.6D : 1D);
      pet.driftPh += dt * 0.55D * slow;
      pet.breathPh += dt * (1.1D * slow + 1.2D * pet.wSiphon);
      pet.tentPh += dt * mood * slow;
      pet.irisPh += dt * (1D + 1.5D * pet.wSiphon + 2.0F * pet.castW) * (1D - 0.6D * cdK);
      double calmK = 1D - 0.7D * f.wHurry;
      // At the menu only a 0.012 bob. Otherwise up to 0.07 plus a 0.02 second harmonic, reduced by
      // tiredness, sleep and hurry.
      double bob = atMenu ? 0.012D * Math.sin(pet.bobPh + pet.seed)
         : calmK * (0.07D * (1D - 0.5D * pet.wTired) * (1D - 0.3D * pet.wSleepy)) * Math.sin(pet.bobPh + pet.seed) + 0.02D * Math.sin(pet.bobPh * 2.3D + 1D);
      double drX = 0D;
      double drZ = 0D;
      // Horizontal drift needs motion level 1 or more.
      if (!atMenu && al >= 1) {
         drX = calmK * 0.06D * Math.sin(pet.driftPh + pet.seed);
         drZ = calmK * 0.04D * Math.sin(2D * pet.driftPh + pet.seed * 0.7D);
      }
      // Hop is |sin| bounces of 0.14 decaying as e^(−1.6·hT).
      double hop = happyW > 0F ? 0.14D * Math.abs(Math.sin(Math.PI * hT * 3.2D)) * Math.exp(-hT * 1.6D) : 0D;
      // Tremor amplitude is 0.014 at full fear plus 0.02 at full startle, driven by sines of T in
      // ticks.
      double tr = pet.wScared * 0.014D + startW * 0.02D;
      double tX = tr * (Math.sin(T * 2.9D) + Math.sin(T * 4.7D + 1D)) * 0.5D;
      double tY = tr * Math.sin(T * 3.7D + 2D);
      double tZ = tr * (Math.sin(T * 3.3D + 0.5D) + Math.sin(T * 5.1D)) * 0.5D;
      // Happy loop: one forward somersault unless this one is a barrel roll.
      double loopPh = !atMenu && happyW > 0F && !pet.barrel && hT < 0.8D ? Math.PI * 2D * smooth01(hT / 0.8D) : 0D;
      double lfx = -Math.sin(Math.toRadians(pet.yaw));
      double lfz = Math.cos(Math.toRadians(pet.yaw));
      double lr = 0.3D * Math.sin(loopPh);
      double lu = 0.3D * (1D - Math.cos(loopPh));
      double dx = f.px + drX + tX + lfx * lr;
      double dy = f.py + bob + hop + tY - 0.06D * sigh + lu;
      double dz = f.pz + drZ + tZ + lfz * lr;
      double yaw = pet.yaw;
      double pitch = pet.pitch + Math.toDegrees(loopPh);
      double roll = pet.roll;
      if (happyW > 0F) {
         // A barrel roll adds 360° over 0.75 s; both variants get a decaying wobble.
         roll += (pet.barrel ? 360D * smooth01(hT / 0.75D) : 0D) + 16D * Math.sin(hT * 22D) * Math.exp(-hT * 2.5D);
         yaw += 10D * Math.sin(hT * 17D) * Math.exp(-hT * 2.5D);
      }
      // A 1.3 s decaying wobble after the follow's hurryAt.
      double huT = T / 20D - f.hurryAt;
      if (!atMenu && huT >= 0D && huT < 1.3D) {
         double k = Math.exp(-huT * 2.6D);
         roll += 18D * Math.sin(huT * 15D) * k;
         yaw += 7D * Math.sin(huT * 11D + 1D) * k;
      }
      if (pet.wScared > 0F) {
         yaw += 2.2D * pet.wScared * Math.sin(T * 3.1D);
         roll += 2.6D * pet.wScared * Math.sin(T * 4.3D + 0.5D);
      }
      roll += 6.0F * pet.wSleepy * Math.sin(secs * 0.5D + pet.seed);
      pitch += 10.0F * yawn + 6.0F * pet.wItem * Math.sin(T * 0.45D) - 8.0F * sigh;
      if (!atMenu && al >= 2) roll += 2.2D * Math.sin(secs * 0.57D + pet.seed) + 0.8D * Math.sin(secs * 1.31D);

      // Idle gestures only fire while nothing else is going on.
      boolean calmFace = !atMenu && !siphon && !scared && !tired && !visitOn && pet.wSleepy < 0.3F
         && pet.wThreatH < 0.3F && pet.wAim < 0.3F && pet.castW < 0.05F;
      if (T >= pet.nextClick) {
         if (calmFace) {
            pet.clickAt = T;
            pet.clickN = pet.rng.nextFloat() < 0.3F ? 3 : 1;
         }
         pet.nextClick = T + 120D + pet.rng.nextInt(160);
      }
      if (T >= pet.nextGrind) {
         if (calmFace) pet.grindAt = T;
         pet.nextGrind = T + 300D + pet.rng.nextInt(300);
      }
      if (T >= pet.nextStretch) {
         if (calmFace && f.speed < 2D) pet.stretchAt = T;
         pet.nextStretch = T + 600D + pet.rng.nextInt(600);
      }
      if (T >= pet.nextSlowBlink) {
         if (calmFace) pet.slowBlinkAt = T;
         pet.nextSlowBlink = T + 400D + pet.rng.nextInt(400);
      }
      double ckT = (T - pet.clickAt) / 20D;
      float click = 0F;
      // Each click takes 0.16 s: a +1.8 half-sine snap over 0.06 s, then a −0.7 rebound over 0.1
      // s. Triple clicks follow back to back.
      for (int i = 0; i < pet.clickN; i++) {
         double u = ckT - i * 0.16D;
         if (u >= 0D && u < 0.16D) {
            click += (float) (u < 0.06D ? 1.8D * Math.sin(Math.PI * u / 0.12D) : -0.7D * Math.sin(Math.PI * (u - 0.06D) / 0.1D));
         }
      }
      double grT = (T - pet.grindAt) / 20D;
      // Grind oscillates at 5 Hz under a half-sine envelope over 1.3 s.
      float grind = grT >= 0D && grT < 1.3D
         ? (float) (0.4D * Math.sin(grT * Math.PI * 2D * 5D) * Math.sin(Math.PI * grT / 1.3D))
         : 0F;
      double stT = (T - pet.stretchAt) / 20D;
      float jawStretch = stT >= 0D && stT < 1.8D ? (float) Math.pow(Math.sin(Math.PI * stT / 1.8D), 2D) : 0F;
      double sbT = (T - pet.slowBlinkAt) / 20D;
      // Slow blink closes over 0.45 s, holds until 0.7 s and reopens by 1.3 s.
      float slowBlink = sbT < 0D ? 0F
         : sbT < 0.45D ? (float) smooth01(sbT / 0.45D)
         : sbT < 0.7D ? 1F : sbT < 1.3D ? (float) (1D - smooth01((sbT - 0.7D) / 0.6D)) : 0F;
      pitch += 8.0F * jawStretch;
      // Visit expression: grin to 5.8 between 0.8 and 3.4 s, pupil shrink over 0.3..1.8 s,
      // tentacle curl to 0.85 over 0.4..2.4 s.
      float grin = visitOn ? (float) (5.8D * smooth01((vT - 0.8D) / 2.6D)) : 0F;
      float vShrink = visitOn ? (float) smooth01((vT - 0.3D) / 1.5D) : 0F;
      pet.curl = visitOn ? (float) (0.85D * smooth01((vT - 0.4D) / 2D)) : 0F;
      double breath = 1D + (atMenu ? 0.012D : 0.022D) * Math.sin(pet.breathPh + pet.seed);
      double swell = puT < 0.7D ? 1D + 0.18D * Math.sin(Math.PI * puT / 0.7D) : 1D;
      double squash = happyW > 0F ? 1D + 0.08D * Math.sin(hT * 20D) * Math.exp(-3D * hT) : 1D;
      // visitScale is ignored at the menu so the eye keeps the moon's size.
      double scale = pet.sc * breath * swell * squash * (atMenu ? 1D : pet.visitScale);
      // Built like the base in menuPose, so angles read from the moon reproduce its orientation
      // here.
      Quaternionf q = new Quaternionf(class_7833.field_40716.rotationDegrees((float) (180D - yaw)))
         .mul(class_7833.field_40714.rotationDegrees((float) pitch))
         .mul(class_7833.field_40718.rotationDegrees((float) roll));
      // Stored for happy particles, lasers, the looker test and the test hooks, all of which read
      // the last drawn pose.
      pet.dx = dx;
      pet.dy = dy;
      pet.dz = dz;
      pet.dScale = scale;
      pet.dYaw = yaw;
      pet.dPitch = pitch;
      pet.dRoll = roll;

      // Guard bubble: grows from the eye toward the bubble spot, then pops or shrinks back.
      pet.bubR = 0D;
      pet.bubPop = -1D;
      // The bubble grows from the eye toward the spot as grow goes 0→1 between 0.03 and 0.25 s,
      // with radius 10%→100% and alpha from 0.25. A pop swells 35% and fades over 0.6 s at the pop
      // point. A fizzle shrinks back into the eye over 0.35 s.
      if (casting) {
         double grow = ended && g.popped ? 1D : smooth01((cT - 0.03D) / 0.22D);
         double r = g.r * (0.1D + 0.9D * grow);
         double a = Math.min(1D, 0.25D + grow);
         double pop = -1D;
         class_243 ctr = new class_243(dx, dy, dz).method_35590(gB, grow);
         if (ended && g.popped) {
            double popT = eT / 0.6D;
            r *= 1D + 0.35D * smooth01(popT);
            a = 1D - smooth01(popT);
            pop = Math.min(1D, popT);
            ctr = gB;
         } else if (ended) {
            double k = smooth01(eT / 0.35D);
            ctr = ctr.method_35590(new class_243(dx, dy, dz), k);
            r *= 1D - k;
            a *= 1D - k;
         }
         // Alpha drops to 55% in first person so the bubble does not blind the player.
         if (guardFirstPerson(c, p, self)) a *= 0.55D;
         // Only visible bubbles are stored; bubR stays 0 otherwise and bubble() returns early.
         if (r > 0.02D && a > 0.01D) {
            pet.bubX = ctr.field_1352;
            pet.bubY = ctr.field_1351;
            pet.bubZ = ctr.field_1350;
            pet.bubR = r;
            pet.bubA = a;
            pet.bubPop = pop;
            pet.bubT = Math.max(0D, cT);
         }
      }

      double siT = (T - pet.siphonAt) / 20D;
      double clT = (T - pet.closeAt) / 20D;
      String clip;
      double t;
      // Clip priority: guard, siphon, closing, flinch, pulse, then idle.
      if (casting && pet.castW > 0.05F) {
         boolean gc = guardClip();
         clip = gc ? "guard_cast" : "pulse";
         // guard_cast holds its pose at 0.4 s during a live cast and continues from 0.4 + eT after
         // a pop. Without that clip, pulse plays on cast age.
         t = gc ? ended && g.popped ? 0.4D + eT : Math.min(Math.max(0D, cT), 0.4D) : Math.max(0D, cT);
      } else if (!atMenu && siphon) {
         if (siT < 0.6D) {
            clip = "feed_open";
            t = siT;
         } else {
            clip = "feed_hold";
            t = siT - 0.6D;
         }
      } else if (!atMenu && clT < 1.3D) {
         clip = "feed_close";
         t = clT;
      } else if (!atMenu && sT < 0.6D) {
         clip = "flinch";
         t = sT;
      } else if (!atMenu && (hT < 0.8D || puT < 0.8D)) {
         clip = "pulse";
         t = Math.min(hT, puT);
      } else {
         clip = "idle";
         // The idle clip is offset by seed·1.9 s so nearby eyes are not in step.
         t = Math.max(0D, (T - pet.born) / 20D + pet.seed * 1.9D);
      }
      pet.clip = clip;

      boolean frantic = pet.wScared > 0.5F;
      if (T >= pet.nextBlink) {
         pet.blinkAt = T;
         pet.blinkTwice = pet.rng.nextFloat() < 0.18F;
         // Next blink in 44..119 ticks, stretched up to 1.8× when sleepy.
         pet.nextBlink = T + (44 + pet.rng.nextInt(76)) * (1D + 0.8D * pet.wSleepy);
      }
      double heavy = 1.0F + 2.0F * Math.max(pet.wSleepy, pet.wTired);
      // heavy slows blinks up to 3× when sleepy or tired. The second blink of a pair starts 0.22
      // blink-seconds later.
      double bT = (T - pet.blinkAt) / 20D / heavy;
      float blink = (float) (blinkCurve(bT) + (pet.blinkTwice ? blinkCurve(bT - 0.22D) : 0D));
      blink = Math.max(blink, slowBlink);
      boolean wide = pet.castW > 0.2F;
      // No blinking while frantic, startled, visiting or wide-eyed from a cast.
      if (frantic || startW > 0.3F || visitOn || wide) blink = 0F;
      float smile = hT < 0.9D ? (float) (0.42D * Math.sin(Math.PI * Math.min(1D, hT / 0.9D))) : 0F;
      float droop = (float) (0.5D * pet.wTired + 0.78D * pet.wSleepy + 0.06D * pet.wSleepy * Math.sin(pet.breathPh) + 0.12D * pet.wSiphon + 0.25D * yawn);
      // The lid settles toward the larger of droop and smile, or 30% of a jaw stretch. It opens
      // fully under the same four conditions.
      float lidGoal = !frantic && !(startW > 0.3F) && !visitOn && !wide ? Math.max(Math.max(droop, smile), 0.3F * jawStretch) : 0F;
      pet.lid = (float) ease(pet.lid, lidGoal, 10D, dt);
      float lid = Math.min(1F, Math.max(blink, pet.lid));
      float darkK = 1F;
      if (!atMenu) {
         try {
            // The light value 0..15 scales the pupil: 0 gives 1.3, 15 gives 0.92. A lookup failure
            // keeps 1.
            int light = c.field_1687.method_22339(class_2338.method_49637(dx, dy, dz));
            darkK = 1F + 0.3F * (1F - light / 15F) - 0.08F * (light / 15F);
         } catch (RuntimeException e) {
         }
      }
      // Pupil goal is a product: interest, happiness, sleep and yawns widen it; wariness, fear,
      // threat, being looked at, visits, aim and the cast's first 0.3 s narrow it. It widens again
      // from 0.18 s into the cast.
      float pupilGoal = (float) (1D + 0.32D * pet.wItem + 0.38D * happyW + 0.15D * pet.wSleepy + 0.25D * yawn)
         * (1F - 0.3F * pet.wWary) * (1F - 0.58F * pet.wScared) * (1F - 0.45F * pet.wThreatH)
         * (1F - 0.12F * pet.wLook) * (1F - 0.6F * vShrink) * darkK * (1F - 0.5F * pet.wAim)
         * (1F - 0.45F * pet.castW * (float) Math.max(0D, 1D - cT / 0.3D))
         * (1F + 0.4F * pet.castW * (float) smooth01((cT - 0.18D) / 0.2D));
      // Pupil easing is slow during visits (2.5), fast while casting (24), else 14.
      pet.pupil = (float) ease(pet.pupil, pupilGoal, visitOn ? 2.5D : casting ? 24D : 14D, dt);
      float pupil = pet.pupil * (float) (1D - 0.65D * startW);
      float jawGoal = (float) (7.0F * yawn + 2.2D * happyW * Math.abs(Math.sin(hT * 9D)) + 1.1D * pet.wTired
         + 2.5D * startW - 3.1D * pet.wScared + 2.4D * pet.wThreatH + 4.5D * jawStretch + grin + 2.6D * pet.wAim
         + 3.4D * pet.castW);
      // Jaw easing rate: 18 when scared, 20 while casting, 3 during visits, else 9.
      pet.jaw = (float) ease(pet.jaw, jawGoal, pet.wScared > 0.3F ? 18D : casting ? 20D : visitOn ? 3D : 9D, dt);
      float jaw = pet.jaw + (float) (0.35D * pet.wScared * Math.sin(T * 5.7D))
         + (float) (0.55D * pet.wSiphon * Math.sin(T * 2.8D)) + click
         + (float) (0.4D * pet.wThreatH * Math.sin(T * 6.3D)) + (float) (0.25D * vShrink * Math.sin(T * 1.3D))
         + (float) (0.45D * pet.wAim * Math.sin(T * 6.9D));
      // Spike extension follows the strongest weighted mood. Full fear gives 1.1, so the goal is
      // 0.3 + 0.8 = 1.1 before the tired and sleepy cuts.
      float out = Math.max(Math.max(Math.max(1.1F * pet.wScared, 0.85F * pet.wWary),
         Math.max(0.95F * pet.wThreatH, 1.15F * vShrink)),
         Math.max(1.0F * pet.wSiphon, Math.max(1.25F * happyW, 1.3F * startW)));
      out = Math.max(out, Math.max(0.95F * pet.wAim, 1.3F * pet.castW));
      float spikeGoal = (0.3F + Math.max(0F, out - 0.3F)) * (1F - 0.4F * pet.wTired) * (1F - 0.6F * pet.wSleepy);
      pet.spike = (float) ease(pet.spike, spikeGoal, 12D, dt);

      // Saccades: small random gaze jumps, smaller while focused.
      if (T >= pet.nextSac) {
         float a = atMenu ? 2.5F
            : frantic ? 9.0F
            : !(pet.wSiphon > 0.5F) && f.dState != 2 && lookE == null && !menace && aimE == null && !casting
            ? curious == null && !dis && threat == null ? 6.0F : 2.2F : 0.8F;
         float b = a * 0.7F;
         pet.sacYaw = (pet.rng.nextFloat() - 0.5F) * 2F * a;
         pet.sacPitch = (pet.rng.nextFloat() - 0.5F) * 2F * b;
         // Intervals: 3..7 ticks frantic, 20..59 at the menu, otherwise 10..35.
         pet.nextSac = T + (frantic ? 3 + pet.rng.nextInt(5) : atMenu ? 20 + pet.rng.nextInt(40) : 10 + pet.rng.nextInt(26));
      }
      float phi = visitOn ? 0F : pet.sacYaw;
      float theta = visitOn ? 0F : pet.sacPitch;
      // The watch point goes into the eye's local frame; its yaw and pitch are added to the
      // saccade, then clamped to ±24° and ±17°.
      if (!atMenu && watchPt != null) {
         Vector3f l = q.conjugate(new Quaternionf())
            .transform(new Vector3f((float) (watchPt.field_1352 - dx), (float) (watchPt.field_1351 - dy), (float) (watchPt.field_1350 - dz)));
         float len = l.length();
         if (len > 0.001D) {
            l.div(len);
            theta += (float) Math.toDegrees(Math.asin(class_3532.method_15363(l.y, -1F, 1F)));
            phi += (float) Math.toDegrees(Math.atan2(-l.x, -l.z));
         }
      }
      phi = class_3532.method_15363(phi, -24F, 24F);
      theta = class_3532.method_15363(theta, -17F, 17F);
      // Gaze smoothing rate 22/s, 40/s when frantic.
      float gk = (float) (1D - Math.exp(-dt * (frantic ? 40 : 22)));
      pet.gYaw += (phi - pet.gYaw) * gk;
      pet.gPitch += (theta - pet.gPitch) * gk;

      // Glow dims with tiredness and sleep, pulses with siphon and flickers with fear. Happiness
      // and startle add brightness; values above 1 whiten in tint.
      double glow = (1D - 0.45D * pet.wTired) * (1D - 0.4D * pet.wSleepy)
         * (1D + (0.22D + 0.2D * Math.sin(secs * Math.PI * 2D * 2.2D)) * pet.wSiphon)
         * (1D - 0.15D * pet.wScared * (0.5D + 0.5D * Math.sin(T * 1.9D))) + 0.35D * happyW + 0.45D * startW;
      double excited = Math.max(Math.max(f.wHurry * 0.6D, pet.wThreatH), happyW);
      glow *= 1D + 0.22D * excited * (0.5D + 0.5D * Math.sin(secs * Math.PI * 2D * 1.6D));
      if (visitOn) glow *= 0.7D + 0.3D * Math.sin(secs * Math.PI * 2D * 0.4D);
      // After a pop a flash decays as e^(−7t) for 0.5 s; casting brightens and cooldown dims.
      double popFlash = ended && g != null && g.popped && eT < 0.5D ? Math.exp(-eT * 7D) : 0D;
      glow = glow * (1D + 0.6D * pet.castW) * (1D - 0.45D * cdK) + 0.5D * popFlash + 0.35D * readyFlash;
      float[] gc = CthGlow.soul(DomainVisuals.ACCENT[pet.theme], 0.85F);
      // Menace and aiming shift the glow toward red.
      float bloodK = Math.max(pet.wThreatH, 0.8F * pet.wAim);
      if (bloodK > 0.01F) {
         float k = 0.8F * bloodK * (float) (0.8D + 0.2D * Math.sin(secs * Math.PI * 2D * 1.6D));
         // Red rises toward 1 while green and blue drop by up to 75% of k. k itself peaks at 0.8,
         // so the color never fully saturates.
         gc = new float[] { gc[0] + (1F - gc[0]) * k, gc[1] * (1F - 0.75F * k), gc[2] * (1F - 0.75F * k) };
      }
      int tint = tint(gc, glow);
      // Fades in over 8 ticks after birth to at most 0.66 alpha, 8% less when sleepy.
      float alpha = 0.66F * (float) Math.min(1D, (T - pet.born) / 8D) * (1F - 0.08F * pet.wSleepy);
      // Bone overrides are set only at motion level 1 or more and before the draw. Gaze angles are
      // negated for the eye bone.
      if (al >= 1) {
         GwGeoFx.bone("eye", -pet.gPitch, -pet.gYaw, 0F);
         float spin = (float) (pet.irisPh * 7D + 5D * Math.sin(secs * 0.9D));
         float ring = (float) (-pet.irisPh * 11D + 6D * Math.sin(secs * 1.3D + 1D));
         GwGeoFx.bone("iris", 0F, 0F, spin % 360F);
         GwGeoFx.bone("iris_ring", 0F, 0F, ring % 360F);
         tentacles(pet, q, dx, dy, dz, siphon ? target : null, happyW, secs, T, atMenu ? 0F : (float) f.wHurry);
         EyeRig.lids(lid);
         EyeRig.scale("pupil", pupil, Math.min(1.2F, 0.9F + 0.1F * pupil), 1F);
         EyeRig.move("jaw_up", grind, jaw, 0F);
         EyeRig.move("jaw_dn", -grind, -jaw, 0F);
         float irisK = (1F - 0.22F * vShrink) * (1F - 0.14F * (float) cdK);
         if (irisK != 1F) EyeRig.scale("iris", irisK, irisK, 1F);
         if (pet.wScared > 0.05F) {
            float k = 1F - 0.05F * pet.wScared;
            EyeRig.scale("jaw_up", k, k, k);
            EyeRig.scale("jaw_dn", k, k, k);
         }
         // Twelve spikes ripple with phase offsets 30° apart; scale is floored at 0.05.
         for (int i = 0; i < 12; i++) {
            float rip = 1F
               + (float) (0.12D * Math.sin(secs * 6D + i * Math.PI / 6D)) * (pet.wSiphon + happyW)
               + (float) (0.06D * pet.wScared * Math.sin(T * 3D + i));
            EyeRig.scaleTo("spike_" + i, Math.max(0.05F, pet.spike * rip));
         }
         float eyePop = (float) (1D + 0.12D * startW + 0.06D * happyW
            + 0.035D * pet.wSiphon * Math.sin(secs * Math.PI * 2D * 2.2D) + 0.1D * pet.castW
            + 0.06D * pet.wAim);
         if (eyePop != 1F) EyeRig.scale("eye", eyePop, eyePop, eyePop);
         float halo = (float) ((1D + 0.15D * pet.wSiphon * Math.sin(secs * Math.PI * 2D * 2.2D)
            - 0.15D * pet.wTired) * (1D - 0.25D * cdK) + 0.3D * readyFlash);
         if (halo != 1F) EyeRig.scale("glow_halo", halo, halo, halo);
      }
      // Sleep bubbles rise every 30..59 ticks while sleepiness is above 0.7.
      if (pet.wSleepy > 0.7F && T >= pet.nextBubble && OriginFxGate.level(3) >= 1) {
         pet.nextBubble = T + 30D + pet.rng.nextInt(30);
         c.field_1687.method_8406(class_2398.field_11241, dx + 0.05D, dy + scale * 0.25D, dz, 0D, 0.02D, 0D);
      }
      // Push and pop sit around a try/finally, so the shared matrix stack stays balanced and the
      // rig is disarmed even if the draw throws.
      m.method_22903();
      boolean ok;
      try {
         m.method_22904(dx - cam.field_1352, dy - cam.field_1351, dz - cam.field_1350);
         m.method_22907(q);
         // Stretch along the travel axis when hurrying, volume preserved.
         float sz = atMenu ? 1F : (float) (1D + 0.22D * f.wHurry * class_3532.method_15350(f.speed / 8D, 0D, 1D) - 0.1D * brake);
         float sxy = (float) (1D / Math.sqrt(sz));
         m.method_22905((float) scale * sxy, (float) scale * sxy, (float) scale * sz);
         EyeRig.arm();
         // Passes the clip and its time, the tint and alpha, and a per-owner seed from the UUID
         // hash.
         ok = GwGeoFx.draw(MoonModel.ID, clip, t, m, vcp, 15728880, class_1799.field_8037, tint, alpha, p.method_5667().hashCode() ^ 0x5EE0E7EL);
      } finally {
         EyeRig.disarm();
         m.method_22909();
      }
      if (ok) draws++;
      return ok;
   }

   private static void bubble(WorldRenderContext ctx, class_4587 m, class_4597 vcp, class_243 cam, Pet pet) {
      // Skipped after an earlier failure or when too small or faint.
      if (bubbleFail || pet.bubR <= 0.02D || pet.bubA <= 0.01D) return;
      try {
         if (OriginFxGate.level(3) < 1) return;
         class_243 rel = new class_243(pet.bubX - cam.field_1352, pet.bubY - cam.field_1351, pet.bubZ - cam.field_1350);
         double dist = rel.method_1033();
         // Culled when the bubble's near surface is over 48 blocks away. The inside flag tells
         // MiniDome the camera is within the radius.
         if (dist - pet.bubR > 48D) return;
         Vector3f up = new Vector3f(ctx.camera().method_19336());
         Vector3f left = new Vector3f(ctx.camera().method_35689());
         MiniDome.shell(m, vcp, rel, pet.bubR, dist < pet.bubR, pet.bubT, pet.theme, (float) pet.bubA, false, left, up);
         MiniDome.light(m, vcp, rel, pet.bubR, pet.bubT, pet.theme, pet.owner.getLeastSignificantBits(), (float) pet.bubA, pet.bubPop, false, left, up);
         bubbles++;
      } catch (RuntimeException | LinkageError e) {
         // The first failure disables the bubble for the session and logs once; the guard behavior
         // itself is unaffected.
         bubbleFail = true;
         LoggerFactory.getLogger("Grimwake/EyeCompanion")
            .warn("The Eye companion's guard bubble cannot be drawn (the eye still guards): {}", e.toString());
      }
   }

   /**
    * Same first-person test draw uses for the follow's firstPerson flag.
    */
   private static boolean guardFirstPerson(class_310 c, class_1657 p, boolean self) {
      return self && c.field_1690.method_31044().method_31034() && c.method_1560() == p;
   }

   private static boolean guardClip() {
      // Only a clip longer than 0.5 s counts. Until the model is ready the answer is false but not
      // cached.
      if (guardClip != null) return guardClip;
      try {
         if (!GwGeoFx.ready(MoonModel.ID)) return false;
         guardClip = GwGeoFx.length(MoonModel.ID, "guard_cast") > 0.5D;
      } catch (RuntimeException | LinkageError e) {
         guardClip = false;
      }
      return guardClip;
   }

   /** Lid closure over a blink, in seconds: shut fast, hold, open slower. */
   private static double blinkCurve(double t) {
      // In seconds: closes over 0.055, holds until 0.085, opens over 0.09. Example: t = 0.13 gives
      // 1 − 0.045/0.09 = 0.5.
      if (t < 0D) return 0D;
      if (t < 0.055D) return t / 0.055D;
      if (t < 0.085D) return 1D;
      if (t < 0.175D) return 1D - (t - 0.085D) / 0.09D;
      return 0D;
   }

   /** Glow color as ARGB; glow above 1 blends toward white. */
   private static int tint(float[] gc, double glow) {
      // Glow is floored at 0.15. Above 1 the white mix is (g − 1)·0.6, capped at 0.45. Example:
      // glow 1.5 gives w = 0.3, so each channel becomes c·0.7 + 0.3. Alpha is always fully opaque.
      double g = Math.max(0.15D, glow);
      double w = g > 1D ? Math.min(0.45D, (g - 1D) * 0.6D) : 0D;
      int r = (int) Math.round(255D * Math.min(1D, gc[0] * Math.min(1D, g) * (1D - w) + w));
      int gg = (int) Math.round(255D * Math.min(1D, gc[1] * Math.min(1D, g) * (1D - w) + w));
      int b = (int) Math.round(255D * Math.min(1D, gc[2] * Math.min(1D, g) * (1D - w) + w));
      return 0xFF000000 | (r << 16) | (gg << 8) | b;
   }

   /** The five tentacles, three bones each: phase-offset sway, reaching toward the siphon
    * target, curling back under fear, drooping under fatigue, trailing when hurrying. */
   private static void tentacles(
      Pet pet,
      Quaternionf q,
      double dx,
      double dy,
      double dz,
      class_1297 target,
      float happyW,
      double secs,
      double T,
      float hurry
   ) {
      // limp weakens sway with tiredness and sleep. Fear and siphon damp the amplitude and
      // happiness boosts it.
      float limp = 1F - 0.45F * pet.wTired - 0.5F * pet.wSleepy;
      float ampK = limp * (1F + 0.8F * happyW) * (1F - 0.4F * pet.wScared) * (1F - 0.5F * pet.wSiphon);
      float reachX = 0F, reachZ = 0F, reachW = 0F;
      if (target != null && pet.wSiphon > 0.01F) {
         // The target direction goes into the eye's local frame. asin(−z) and atan2(x, −y) give
         // the root angles that point a tentacle at it, clamped to ±75°.
         Vector3f l = q.conjugate(new Quaternionf()).transform(
            new Vector3f(
               (float) (target.method_23317() - dx),
               (float) (target.method_23323(0.5D) - dy),
               (float) (target.method_23321() - dz)
            )
         );
         float len = l.length();
         if (len > 0.001D) {
            l.div(len);
            // Body-local direction to the root rotation that points the tentacle at it.
            float rx = (float) Math.asin(class_3532.method_15363(-l.z, -1F, 1F));
            float rz = (float) Math.atan2(l.x, -l.y);
            reachX = class_3532.method_15363((float) -Math.toDegrees(rx), -75F, 75F);
            reachZ = class_3532.method_15363((float) Math.toDegrees(rz), -75F, 75F);
            reachW = pet.wSiphon;
         }
      }
      for (int i = 0; i < 5; i++) {
         double ph = i * 1.37D + pet.seed * 0.9D;
         for (int j = 0; j < 3; j++) {
            // Each segment lags the one above by 0.75 rad, so waves travel toward the tips.
            // Amplitude grows from 4 to 7 to 10 along the tentacle.
            double w = pet.tentPh * (0.90D + 0.11D * i) - j * 0.75D + ph;
            float amp = (4.0F + j * 3.0F) * ampK;
            float rx = (float) (amp * Math.sin(w) + (j == 2 ? 2.4D * limp * Math.sin(secs * 4.1D + i * 2.1D) : 0D));
            float rz = (float) (amp * 0.8D * Math.sin(w * 0.73D + 1.9D + i) + (j == 2 ? 1.8D * limp * Math.sin(secs * 3.3D + i * 1.3D) : 0D));
            // Offsets in order: droop when tired or sleepy, curl back under fear, trail when
            // hurrying, curl during visits, and a fan during casts. (i − 2)·9 spreads the five
            // roots from −18° to +18°.
            rx += 6.0F * (pet.wTired + pet.wSleepy) * (j + 1) * 0.5F;
            rx -= 35.0F * pet.wScared;
            rx += hurry * (16.0F + 10.0F * j) * (1F - pet.wScared);
            rx -= 32F * pet.curl;
            rx += (float) (5F * pet.curl * Math.sin(T * 0.35D + i * 1.7D + j));
            rx -= pet.castW * (j == 0 ? 26F : 12F);
            rz += pet.castW * (i - 2) * 9F;
            // Root segments blend 85% toward the reach angles by siphon weight; outer ones only
            // wiggle.
            if (j == 0) {
               rx += (reachX - rx) * reachW * 0.85F;
               rz += (reachZ - rz) * reachW * 0.85F;
            } else {
               rx += -8F * reachW * Math.sin(T * 0.60D + i + j);
            }
            GwGeoFx.bone(TENT[i][j], rx, 0F, rz);
         }
      }
   }

   /** Draw each recent laser as a fading two-layer beam from the owner's eye to its target. */
   private static void lasers(class_310 c, class_4587 m, class_4597 vcp, class_243 cam, float delta, long now) {
      if (LASERS.isEmpty()) return;
      // Lasers are pruned after 8 ticks, then fade linearly over 7 ticks including the partial
      // tick.
      LASERS.removeIf(old -> now - old.at() > 8L);
      class_4588 vc = vcp.getBuffer(EyeLayers.GLOW);
      Matrix4f mat = m.method_23760().method_23761();
      for (Laser l : LASERS) {
         Pet pet = PETS.get(l.owner());
         class_1297 target = c.field_1687.method_8469(l.target());
         // Skipped when the owner's eye is not placed or the target is not loaded.
         if (pet == null || !pet.f.placed || target == null) continue;
         double age = now - l.at() + delta;
         float fade = (float) Math.max(0D, 1D - age / 7D);
         if (fade <= 0F) continue;
         class_243 a = new class_243(pet.dx, pet.dy, pet.dz);
         class_243 b = target.method_30950(delta).method_1031(0D, target.method_17682() * 0.55D, 0D);
         int acc = DomainVisuals.ACCENT[Math.max(0, Math.min(DomainVisuals.ACCENT.length - 1, pet.theme))];
         // Halo color is the owner's accent blended 55% toward a fixed color. The core is blended
         // 70% further toward another fixed color.
         int mix = blend(acc, 6469375, 0.55F);
         float[] halo = CthGlow.soul(mix, 0.9F);
         float[] core = CthGlow.soul(blend(mix, 16777215, 0.7F), 1F);
         // Two beams: a wide halo (0.07) at 55% and a thin core (0.025) at 95%. Intensity goes
         // into the color, since only RGB is faded.
         beam(vc, mat, cam, a, b, 0.07F, halo, 0.55F * fade);
         beam(vc, mat, cam, a, b, 0.025F, core, 0.95F * fade);
      }
   }

   private static int blend(int a, int b, float k) {
      // Per-channel linear mix: k = 0 returns a, k = 1 returns b. Mixing 0x000000 with 0xFF0000 at
      // 0.5 gives 0x800000.
      int r = Math.round((a >> 16 & 0xFF) * (1F - k) + (b >> 16 & 0xFF) * k);
      int g = Math.round((a >> 8 & 0xFF) * (1F - k) + (b >> 8 & 0xFF) * k);
      int bl = Math.round((a & 0xFF) * (1F - k) + (b & 0xFF) * k);
      return r << 16 | g << 8 | bl;
   }

   /** A camera-facing strip from a to b, bright in the middle and fading to black at both edges. */
   private static void beam(class_4588 vc, Matrix4f mat, class_243 cam, class_243 a, class_243 b, float w, float[] rgb, float k) {
      // side is perpendicular to both the beam and the view toward its midpoint, so the strip
      // faces the camera. A zero-length beam or an end-on view draws nothing.
      class_243 dir = b.method_1020(a);
      if (dir.method_1027() < 1e-6D) return;
      class_243 mid = a.method_1019(b).method_1021(0.5D).method_1020(cam);
      class_243 side = dir.method_1036(mid);
      if (side.method_1027() < 1e-9D) return;
      side = side.method_1029().method_1021(w);
      class_243 A = a.method_1020(cam);
      class_243 B = b.method_1020(cam);
      float r = rgb[0] * k;
      float g = rgb[1] * k;
      float bl = rgb[2] * k;
      // Two quads share the beam's axis: each runs from black at an outer edge to full color on
      // the axis.
      quad(vc, mat, A.method_1020(side), A, B, B.method_1020(side), 0F, 0F, 0F, r, g, bl);
      quad(vc, mat, A, A.method_1019(side), B.method_1019(side), B, r, g, bl, 0F, 0F, 0F);
   }

   private static void quad(class_4588 vc, Matrix4f mat, class_243 p1, class_243 p2, class_243 p3, class_243 p4,
      float r1, float g1, float b1, float r2, float g2, float b2) {
      // Vertices 1 and 4 take the first color and 2 and 3 the second, so color varies across the
      // strip's width, not its length.
      vc.method_22918(mat, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350).method_22915(r1, g1, b1, 1F).method_1344();
      vc.method_22918(mat, (float) p2.field_1352, (float) p2.field_1351, (float) p2.field_1350).method_22915(r2, g2, b2, 1F).method_1344();
      vc.method_22918(mat, (float) p3.field_1352, (float) p3.field_1351, (float) p3.field_1350).method_22915(r2, g2, b2, 1F).method_1344();
      vc.method_22918(mat, (float) p4.field_1352, (float) p4.field_1351, (float) p4.field_1350).method_22915(r1, g1, b1, 1F).method_1344();
   }

   /**
    * Null when there is no local player or the local eye has not been drawn yet.
    */
   private static Pet local() {
      class_310 c = class_310.method_1551();
      return c.field_1724 == null ? null : PETS.get(c.field_1724.method_5667());
   }

   /** Hold the local eye in a given state; a negative state releases it back to the network. */
   public static void stateForTests(int state, int target, int fatigue) {
      // Held states ignore STATE packets and never decay in tick. A negative state releases the
      // hold and resets to idle with no target.
      class_310 c = class_310.method_1551();
      if (c.field_1724 == null || c.field_1687 == null) return;
      Net n = NET.computeIfAbsent(c.field_1724.method_5667(), k -> new Net());
      if (state < 0) {
         n.held = false;
         n.state = IDLE;
         n.target = -1;
         n.fatigue = 0;
         return;
      }
      n.held = true;
      n.state = state;
      n.target = target;
      n.fatigue = fatigue;
      n.at = c.field_1687.method_8510();
      Pet pet = local();
      // HAPPY also hops at once through happy, subject to its 30-tick gate.
      if (pet != null && state == HAPPY) happy(pet, c.field_1687.method_8510());
   }

   public static void sleepForTests(boolean on) {
      class_310 c = class_310.method_1551();
      Pet pet = local();
      if (pet == null || c.field_1687 == null) return;
      // lastActive is set 800 ticks back, past the 600-tick sleepy threshold, and the weight jumps
      // to 1 instead of easing. Waking resets lastActive to now.
      pet.lastActive = on ? c.field_1687.method_8510() - 800L : c.field_1687.method_8510();
      if (on) pet.wSleepy = 1F;
   }

   public static void startleForTests() {
      class_310 c = class_310.method_1551();
      Pet pet = local();
      if (pet == null || c.field_1687 == null) return;
      // Clearing the 16-tick gate makes this startle always fire.
      pet.startleAt = -1e9D;
      startle(pet, c.field_1687.method_8510(), 1F, null);
   }

   /** Zero the observed speed maximum. */
   public static void resetMotionForTests() {
      Pet pet = local();
      if (pet != null) pet.maxSpeed = 0D;
   }

   public static double maxSpeedForTests() {
      Pet pet = local();
      // −1 signals no local eye.
      return pet == null ? -1D : pet.maxSpeed;
   }

   /** { distance to the menu moon, rendered/native scale, yaw error + pitch error in degrees }. */
   public static double[] menuFitForTests() {
      Pet pet = local();
      double[] mp = lastMenu;
      // Null without a local eye, a recorded menu pose or a current menu moon. A scale ratio of 1
      // and an angle error of 0 mean an exact fit.
      if (pet == null || mp == null || menuMoonId < 0) return null;
      double d = Math.sqrt((pet.dx - mp[0]) * (pet.dx - mp[0]) + (pet.dy - mp[1]) * (pet.dy - mp[1]) + (pet.dz - mp[2]) * (pet.dz - mp[2]));
      double ang = Math.abs(class_3532.method_15338(pet.dYaw - mp[4])) + Math.abs(pet.dPitch - mp[5]);
      return new double[] { d, pet.dScale / mp[3], ang };
   }

   /** The pose and mood state as one string, for diagnostics. */
   public static String describeForTests() {
      Pet pet = local();
      if (pet == null) return "no companion";
      // The state reads 0 when no Net exists for the owner.
      Net n = NET.get(pet.owner);
      return String.format(
         Locale.ROOT,
         "state %d clip %s scale %.3f yaw %.1f pitch %.1f roll %.1f lid %.2f jaw %.2f pupil %.2f spike %.2f "
            + "tired %.2f scared %.2f siphon %.2f sleepy %.2f curious %.2f/%.2f/%.2f menu %b back %b drawn %d rig %d",
         n == null ? 0 : n.state,
         pet.clip,
         pet.dScale,
         pet.dYaw,
         pet.dPitch,
         pet.dRoll,
         EyeRig.lastLid,
         pet.jaw,
         pet.pupil,
         pet.spike,
         pet.wTired,
         pet.wScared,
         pet.wSiphon,
         pet.wSleepy,
         pet.wCurious,
         pet.wWary,
         pet.wItem,
         lastMenu != null && menuMoonId >= 0,
         menu,
         draws,
         EyeRig.applied
      );
   }

   /** The mood weights in a fixed order (tired, scared, siphon, sleepy, curious, wary, item). */
   public static float[] moodsForTests() {
      Pet pet = local();
      // Null when there is no local eye.
      return pet == null ? null : new float[] { pet.wTired, pet.wScared, pet.wSiphon, pet.wSleepy, pet.wCurious, pet.wWary, pet.wItem };
   }

   public static String clipForTests() {
      Pet pet = local();
      // Returns "none" when no local eye exists.
      return pet == null ? "none" : pet.clip;
   }

   /** { dx, dy, dz, scale, yaw, pitch, roll, lid, jaw, pupil, spike }. */
   public static double[] poseForTests() {
      Pet pet = local();
      return pet == null ? null : new double[] { pet.dx, pet.dy, pet.dz, pet.dScale, pet.dYaw, pet.dPitch, pet.dRoll, pet.lid, pet.jaw, pet.pupil, pet.spike };
   }

   /**
    * Out-of-range modes are clamped to 0..2, then saved and sent like the command.
    */
   public static void modeForTests(int m) {
      set(Math.max(0, Math.min(2, m)));
   }

   /** The follow's internals: {px, py, pz, mode, hurry, distractState, speed, wHurry,
    * distractions, hurries, gx, gy, gz, blocked, teleports, bank, kind, thX, thY, thZ}. */
   public static double[] followForTests() {
      // Null when there is no local eye; booleans read as 1 or 0.
      Pet pet = local();
      if (pet == null) return null;
      EyeFollow f = pet.f;
      return new double[] {
         f.px, f.py, f.pz, f.mode, f.hurry ? 1D : 0D, f.dState, f.speed, f.wHurry,
         f.distractions, f.hurries, f.gx, f.gy, f.gz, f.blocked, f.teleports, f.bank, f.dKind,
         f.thX, f.thY, f.thZ
      };
   }

   /** Looker, threat and visit readback as plain numbers. */
   public static double[] extrasForTests() {
      // The looker id is reported only under draw's sustained-look rule, else −1. Visit age is in
      // seconds, −1 with no visit.
      Pet pet = local();
      class_310 c = class_310.method_1551();
      if (pet == null || c.field_1687 == null) return null;
      double T = c.field_1687.method_8510();
      return new double[] {
         T < pet.lookUntil && T - pet.lookSince >= 6D ? pet.lookId : -1D, pet.wLook,
         T < pet.threatUntil ? pet.threatId : -1D, pet.threatHostile ? 1D : 0D, pet.wThreatH,
         pet.visitAt > -1e8D ? (T - pet.visitAt) / 20D : -1D, pet.visitId,
         pet.jaw, pet.pupil, pet.lid, pet.visitScale, pet.visitSounds, pet.curl
      };
   }

   /** Guard readback: { aimId, wAim, castW, cast age s, bubble radius, bx, by, bz, alpha, pop,
    * cdK, casts, pops, fizzles, pupil, jaw, guard-clip(1/0), bubbles, dx, dy, dz, packets,
    * shot x/y/z, bubble spot x/y/z }. */
   public static double[] guardForTests() {
      // Cast age reads 99 with no cast, and bubble-spot values read 0 with no Guard.
      Pet pet = local();
      class_310 c = class_310.method_1551();
      if (pet == null || c.field_1687 == null) return null;
      Guard g = GUARDS.get(pet.owner);
      double T = c.field_1687.method_8510();
      return new double[] {
         g == null ? -1D : g.aimId, pet.wAim, pet.castW,
         g == null || g.castAt < -1e8D ? 99D : (T - g.castAt) / 20D,
         pet.bubR, pet.bubX, pet.bubY, pet.bubZ, pet.bubA, pet.bubPop, pet.cdK,
         g == null ? 0D : g.casts, g == null ? 0D : g.pops, g == null ? 0D : g.fizzles,
         pet.pupil, pet.jaw, "guard_cast".equals(pet.clip) ? 1D : 0D,
         bubbles, pet.dx, pet.dy, pet.dz,
         guardPackets, pet.shotX, pet.shotY, pet.shotZ,
         g == null ? 0D : g.bx, g == null ? 0D : g.by, g == null ? 0D : g.bz
      };
   }

   /** kind -2 blocks distractions for a while, other negatives allow one right away, and
    * kind >= 0 distracts toward the given point. */
   public static void distractForTests(double x, double y, double z, int kind) {
      // −2 pushes the follow's nextDistract 1000 past its t. Other negatives zero both gates, so
      // tickOwner queries on its next tick if the follow wants a distraction.
      Pet pet = local();
      if (pet == null) return;
      if (kind == -2) {
         pet.f.nextDistract = pet.f.t + 1000D;
      } else if (kind < 0) {
         pet.f.nextDistract = 0D;
         pet.nextLook = 0L;
      } else {
         pet.f.distract(x, y, z, kind);
      }
   }
}
