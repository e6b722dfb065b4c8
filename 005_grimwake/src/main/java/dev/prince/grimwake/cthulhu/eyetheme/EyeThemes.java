package dev.prince.grimwake.cthulhu.eyetheme;

import dev.prince.grimwake.cthulhu.client.CthGlow;

import net.minecraft.class_2960;

/**
 * The eye's colour themes: picks the texture and glow a themed eye is drawn with and how strongly
 * its glow shows.
 */
public final class EyeThemes {

  private EyeThemes() {}

  /** The model every eye is drawn from; only draws of this model are themed. */
  public static final class_2960 EYE_MODEL =
      new class_2960("grimwake_reborn", "fx/cthulhu_maw_sigil");
  /** The eye's default texture. */
  public static final class_2960 EYE_TEXTURE =
      new class_2960("grimwake_reborn", "textures/fx/cthulhu_maw_sigil.png");
  /** The eye's default glow texture. */
  public static final class_2960 EYE_GLOW =
      new class_2960("grimwake_reborn", "textures/fx/cthulhu_maw_sigil_glow.png");

  /** The theme keys; a theme's number is its index here. */
  public static final String[] KEYS = {
    "abyss_teal", "tidal_cyan", "seafoam", "hadal_blue", "pearl",
    "amethyst", "venom", "crimson", "orchid", "ember"
  };

  /** Each theme's body colour (0xRRGGBB), index-aligned with {@link #KEYS}. */
  static final int[] BODY = {
    0x40D67A, 0x3FCBF5, 0x41D9B3, 0x4067FF, 0x9DB8C8,
    0x8C33E8, 0x75D62F, 0xD12A43, 0xE031C3, 0xF09B3A
  };

  /** Each theme's rim colour, index-aligned; the reference brightness for {@link #strength}. */
  static final int[] RIM = {
    0x58ED91, 0x5CE8F5, 0xB3F2DB, 0x7A96FF, 0xEAF6FF,
    0xBC7AFF, 0x94F54E, 0xFF6B81, 0xFF80EA, 0xFFB35C
  };

  /** The theme used for a missing or out-of-range one. */
  public static final int DEFAULT = 1;

  /** Each theme's texture and glow ids, built once. */
  private static final class_2960[] TEX = new class_2960[KEYS.length];

  private static final class_2960[] GLOW = new class_2960[KEYS.length];

  static {
    // The ids are built once here, so each draw only indexes an array.
    for (int i = 0; i < KEYS.length; i++) {
      TEX[i] =
          new class_2960(
              "grimwake_reborn", "textures/fx/eye/cthulhu_maw_sigil_" + KEYS[i] + ".png");
      GLOW[i] =
          new class_2960(
              "grimwake_reborn", "textures/fx/eye/cthulhu_maw_sigil_" + KEYS[i] + "_glow.png");
    }
  }

  /** The theme set by the current draw context, or -1 to use {@link #local}. */
  static int context = -1;
  /** 1 when the context draws at full strength, otherwise 0. */
  static int contextKind;
  /** The theme of the eye being drawn, or -1 outside a themed draw. */
  static int drawing = -1;
  static float gain = 1.0f;
  /** The local player's own theme. */
  public static volatile int local = 1;
  /** Themed draws counted per kind; kind 3 is a draw without a context. */
  public static final long[] draws = new long[4];
  public static final int[] lastTheme = {-1, -1, -1, -1};
  public static volatile String lastTexture = "";
  public static volatile String lastGlow = "";
  public static volatile float lastGain = 1.0f;
  public static volatile int lastTint;
  public static volatile boolean enabled = true;
  static int kind = 3;

  public static class_2960 texture(int theme) {
    return TEX[clamp(theme)];
  }

  public static class_2960 glow(int theme) {
    return GLOW[clamp(theme)];
  }

  public static int clamp(int t) {
    return t >= 0 && t < KEYS.length ? t : DEFAULT;
  }

  public static void setEnabledForTests(boolean on) {
    enabled = on;
  }

  /** Sets the theme for the draws that follow; kind 2 draws at full strength. */
  public static void context(int theme, int kind) {
    // A negative theme clears the context so that local is used. An out-of-range theme becomes
    // DEFAULT.
    context = theme < 0 ? -1 : clamp(theme);
    contextKind = kind == 2 ? 1 : 0;
    EyeThemes.kind = kind;
  }

  public static void clearContext() {
    context = -1;
    kind = 3;
    contextKind = 0;
  }

  /** Starts a draw; only the eye model is themed. */
  public static void begin(class_2960 id, int tint) {
    // Reset first, so that an early return leaves the draw unthemed.
    drawing = -1;
    if (!enabled || id == null || !EYE_MODEL.equals(id)) return;
    // A set context takes precedence over the local player's theme.
    drawing = clamp(context >= 0 ? context : local);
    gain = contextKind == 1 ? 1.0f : strength(tint, drawing);
    // The kind indexes draws and lastTheme, so it must be 0–3.
    int k = context >= 0 ? kind : 3;
    draws[k]++;
    lastTheme[k] = drawing;
    lastGain = gain;
    lastTint = tint;
  }

  public static void end() {
    drawing = -1;
    gain = 1.0f;
  }

  public static boolean active() {
    return drawing >= 0;
  }

  public static float gainForDraw() {
    return gain;
  }

  public static class_2960 glowForDraw() {
    // Outside a themed draw, drawing is -1 and clamps to DEFAULT's glow.
    class_2960 g = glow(drawing);
    lastGlow = g.toString();
    return g;
  }

  public static class_2960 textureForDraw() {
    class_2960 t = texture(drawing);
    lastTexture = t.toString();
    return t;
  }

  /**
   * How bright the tint is compared with the theme's own soul colour: the sum of the tint's channels
   * over the sum of the reference's, capped at 1.6.
   */
  static float strength(int tint, int theme) {
    int rim = RIM[theme];
    float r = ((rim >> 16) & 0xFF) / 255f;
    float g = ((rim >> 8) & 0xFF) / 255f;
    float b = (rim & 0xFF) / 255f;
    // This estimate pulls each channel 85% of the way toward (0.45, 0.78, 1.0). For example, a
    // channel of 0 becomes 0.3825. CthGlow.soul replaces it when it answers.
    float sr = r + (0.45f - r) * 0.85f;
    float sg = g + (0.78f - g) * 0.85f;
    float sb = b + (1.0f - b) * 0.85f;
    try {
      float[] soul = CthGlow.soul(rim, 0.85f);
      if (soul != null && soul.length >= 3) {
        sr = soul[0];
        sg = soul[1];
        sb = soul[2];
      }
    } catch (RuntimeException | LinkageError ignored) {
      // keep the local estimate
    }
    float ref = Math.round(sr * 255f) + Math.round(sg * 255f) + Math.round(sb * 255f);
    float have = ((tint >> 16) & 0xFF) + ((tint >> 8) & 0xFF) + (tint & 0xFF);
    // Guards against dividing by a zero reference.
    if (ref <= 0f) return 1.0f;
    // For example, a tint whose channels sum to 300 against a reference of 600 gives 0.5. The
    // result stays within 0–1.6.
    return Math.max(0f, Math.min(1.6f, have / ref));
  }

  /** The theme whose body colour matches the tint exactly, or {@code -1}. */
  public static int fromBodyTint(int argb) {
    // Alpha is ignored, and only an exact RGB match counts.
    int c = argb & 0xFFFFFF;
    for (int i = 0; i < BODY.length; i++) if (BODY[i] == c) return i;
    return -1;
  }
}
