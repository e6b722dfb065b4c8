package dev.prince.grimwake.candledecay.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.candledecay.CandleDecay;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Client side of candle decay: draws the vignette, the snuffed candle with its
 * flame and smoke, and a short note, driven by the state byte the server sends
 * (0 lit, 1 unlit, 2 doused).
 */
public final class CandleDecayHud implements ClientModInitializer {

  static final class_2960 VIGNETTE = new class_2960("grimwake_reborn", "textures/candle/unlit_vignette.png");
  static final class_2960 CANDLE = new class_2960("grimwake_reborn", "textures/candle/snuffed_candle.png");

  // Flame pixels: x, y, colour index.
  private static final int[][] FLAME = {
      {8, 2, 0}, // base
      {8, 1, 1},
      {7, 1, 2},
      {9, 1, 2},
      {8, 0, 3}, // flickering tip
  };
  private static final int[] COOL = {0x4062c4, 0x96befa, 0x5c80d6, 0xd6e8ff};
  private static final int[] WARM = {0xe25c18, 0xffd678, 0xf68c28, 0xfff6d6};
  private static final int NOTE_COOL = 0xc4d2ee;
  private static final int SMOKE = 0xb0bad2;

  /**
   * The fade step is 1/FADE_IN per tick, so lit to fully out takes 15 ticks and back takes 10.
   */
  private static final int FADE_IN = 15;
  private static final int FADE_OUT = 10;
  /**
   * The note is fully gone once age reaches 100.
   */
  private static final int NOTE_TICKS = 100;
  private static final int COOL_TICKS = 20;

  // The last state received from the server.
  private static volatile int state;
  private static int shown; // the state the current visit displays (note wording)

  // 0..1, lerped; everything below reads the interpolated value.
  private static float amount;
  private static float prevAmount;
  /**
   * These start values keep the note and the relight colour curve inactive before any packet. With
   * age -1000 the note's fade-in is 0, and lit 1000 is far past 14.
   */
  private static int age = -1000; // ticks since the candle went out
  private static int lit = 1000;  // ticks since it was relit

  // Counters read by tests.
  private static int frames;
  private static int noteFrames;
  private static int packets;
  private static float lastAlpha;

  @Override
  public void onInitializeClient() {
    ClientPlayNetworking.registerGlobalReceiver(CandleDecay.PACKET, (client, handler, buf, sender) -> {
      // Read on the network thread, apply on the client thread.
      int value = buf.readByte();
      // packets is counted on the client thread, next to the state change.
      client.execute(() -> {
        packets++;
        set(value);
      });
    });
    // Drop any state left over from a previous session.
    ClientPlayConnectionEvents.JOIN.register((h, s, client) -> reset());
    ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> reset());
    ClientTickEvents.END_CLIENT_TICK.register(CandleDecayHud::tick);
    HudRenderCallback.EVENT.register((ctx, delta) -> {
      // A failure while drawing drops the frame instead of crashing the game.
      try {
        draw(ctx, delta);
      } catch (RuntimeException ignored) {
      }
    });
  }

  private static void reset() {
    state = 0;
    shown = 0;
    prevAmount = 0f;
    amount = 0f;
    age = -1000;
    lit = 1000;
  }

  private static void set(int value) {
    // age restarts only on a lit-to-out change. Switching between 1 and 2 keeps age, so only the
    // note wording changes. Relighting keeps shown, so the fading note keeps its last wording.
    int was = state;
    state = value;
    if (value > 0) {
      if (was == 0) {
        age = 0; // a fresh visit starts from the beginning
      }
      shown = value;
    } else if (was > 0) {
      lit = 0; // relit
    }
  }

  private static void tick(class_310 client) {
    // The previous value is kept so draw can interpolate between ticks by delta.
    prevAmount = amount;
    // With no world, the fade snaps to 0 and age and lit stop counting.
    if (client.field_1687 == null) {
      prevAmount = 0f;
      amount = 0f;
      return;
    }
    if (state > 0) {
      amount = Math.min(1f, amount + 1f / FADE_IN);
      age++;
    } else {
      amount = Math.max(0f, amount - 1f / FADE_OUT);
      lit++;
    }
  }

  /** RGB + alpha as a drawContext colour. */
  private static int argb(int rgb, float alpha) {
    // Alpha is clamped to 0..1 before scaling, so 0.5 gives 127.
    int a = (int) (class_3532.method_15363(alpha, 0f, 1f) * 255);
    return (a << 24) | (rgb & 0xffffff);
  }

  /**
   * Each channel is interpolated with t clamped to 0..1. For example, mix(0x000000, 0xff0000, 0.5)
   * gives 0x7f0000.
   */
  private static int mix(int a, int b, float t) {
    t = class_3532.method_15363(t, 0f, 1f);
    int r = (int) (((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * t);
    int g = (int) (((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * t);
    int bl = (int) ((a & 0xff) + ((b & 0xff) - (a & 0xff)) * t);
    return (r << 16) | (g << 8) | bl;
  }

  private static float smooth(float x) {
    x = class_3532.method_15363(x, 0f, 1f);
    // Smoothstep 3x² − 2x³: an input of 0.25 gives 0.15625, and 0.5 gives 0.5.
    return x * x * (3 - 2 * x);
  }

  static void draw(class_332 ctx, float delta) {
    class_310 client = class_310.method_1551();
    // Hidden together with the HUD.
    if (client.field_1724 == null || client.field_1687 == null || client.field_1690.field_1842) {
      return;
    }
    float a = prevAmount + (amount - prevAmount) * delta;
    float fade = smooth(a);
    if (fade <= 0.004f || client.field_1724.method_7325() || !client.field_1724.method_5805()) {
      return;
    }

    int w = ctx.method_51421();
    int h = ctx.method_51443();

    // Seconds from the world clock, driving the breathing and the flicker.
    float t = (client.field_1687.method_8510() + delta) / 20f;
    // breath swings between 0.80 and 1.00.
    float breath = 0.90f + 0.10f * (float) Math.sin(t * 1.25);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    ctx.method_51422(1, 1, 1, fade * breath);
    ctx.method_25293(
        VIGNETTE, 0, 0, w, h, 0, 0, 256, 256, 256, 256);

    // Left of the hotbar, pushed further out when the offhand slot is drawn there.
    int cx = w / 2 - 91 - 6 - 16;
    int cy = h - 19; // the strip's bottom row
    if (client.field_1724.method_6068() == class_1306.field_6183 && !client.field_1724.method_6079().method_7960()) {
      cx -= 29;
    }

    ctx.method_51422(1, 1, 1, fade);
    ctx.method_25290(CANDLE, cx, cy, 0, 0, 16, 16, 16, 16);
    ctx.method_51422(1, 1, 1, 1);

    // Flame colour: cools over 20 ticks after going out, warms back over 10
    // after being relit.
    float heat = lit < FADE_OUT + 4 && state == 0
        ? 1f - smooth((lit + delta) / FADE_OUT)
        : smooth((age + delta) / 20f);
    // flicker stays between 0.44 and 1.00. The tip pixel takes 85% of it.
    float flicker = 0.72f + 0.18f * (float) Math.sin(t * 7.3)
        + 0.10f * (float) Math.sin(t * 12.9 + 1.3);
    // The tip sways +1 pixel while sin is above 0.55, −1 while below −0.6, and stays put
    // otherwise.
    int sx = Math.sin(t * 2.1) > 0.55 ? 1 : Math.sin(t * 2.1) < -0.6 ? -1 : 0;

    for (int[] p : FLAME) {
      // heat 0 gives the WARM colour and heat 1 the COOL one, for the same index.
      int col = mix(WARM[p[2]], COOL[p[2]], heat);
      float pa = fade * (p[2] == 3 ? flicker * 0.85f : flicker);
      int x = cx + p[0] + (p[2] == 3 ? sx : 0);
      int y = cy + p[1];
      ctx.method_25294(x, y, x + 1, y + 1, argb(col, pa));
    }

    // Smoke rising from the wick.
    for (int k = 0; k < 4; k++) {
      // Each of the 4 puffs loops every 2 seconds, a quarter cycle apart. A puff rises 14 pixels,
      // grows to 2 pixels after 40% of its loop, and fades linearly.
      float u = ((t * 0.5f) + k / 4f) % 1f;
      float px = cx + 8 + (float) Math.sin(u * 6 + k) * 2.2f * u;
      float py = cy - u * 14f;
      int s = u < 0.4f ? 1 : 2;
      ctx.method_25294((int) px, (int) py, (int) px + s, (int) py + s,
          argb(SMOKE, 0.45f * (1f - u) * fade));
    }

    // The reason note: fades in, then out by the end of NOTE_TICKS.
    float note = Math.min(smooth((age + delta) / 8f), 1f - smooth((age + delta - (NOTE_TICKS - 20)) / 20f)) * fade;
    // The note fades in over age 0 to 8 and out over age 80 to 100. At age 90 it sits at half
    // strength.
    if (note > 0.02f) {
      String word = shown == 2 ? "Soaked \u00b7 decay paused" : "Snuffed \u00b7 decay paused";
      class_327 font = client.field_1772;
      int tw = font.method_1727(word);
      int ax = cx - 4 - tw;
      int ay = cy + 4;
      int alpha = (int) (note * 255);
      // The note is not drawn when its alpha is under 8.
      if (alpha >= 8) {
        ctx.method_25303(font, word, ax, ay, (alpha << 24) | NOTE_COOL);
        noteFrames++;
      }
    }

    RenderSystem.disableBlend();
    frames++;
    // This keeps the fade of the last frame actually drawn. Frames that return early leave it
    // unchanged.
    lastAlpha = fade;
  }

  // ---- test seams ----

  public static int stateForTests() {
    return state;
  }

  public static float amountForTests() {
    return amount;
  }

  public static int framesForTests() {
    return frames;
  }

  public static int noteFramesForTests() {
    return noteFrames;
  }

  public static int packetsForTests() {
    return packets;
  }

  public static float lastAlphaForTests() {
    return lastAlpha;
  }
}
