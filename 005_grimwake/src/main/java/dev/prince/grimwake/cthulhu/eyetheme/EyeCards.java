package dev.prince.grimwake.cthulhu.eyetheme;

import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.CthulhuScale;
import dev.prince.grimwake.cthulhu.CthulhuStore;
import dev.prince.grimwake.cthulhu.abilities.CthGlide;
import dev.prince.grimwake.cthulhu.companion.PatronProgress;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_3222;

/**
 * The words shown on the Abyssal Glide and Moon cards, worded for the player whose window is being
 * drawn.
 */
public final class EyeCards {

  /** The player whose cards are being built, set while the ritual window is drawn. */
  public static volatile class_3222 cardPlayer;

  private EyeCards() {}

  /** The last words built for a real player, kept for inspection. */
  public static volatile String lastMoonDesc = "";

  public static volatile String lastMoonCost = "";

  public static volatile String lastGlideDesc = "";

  public static volatile String lastGlideMessage = "";

  /** The glide card's id. */
  public static final String GLIDE_ID = "glide";

  /** The unlock ids checked against {@code PatronProgress}. */
  public static final String GLIDE_LOCK = "abyssal_glide";

  public static final String MOON_LOCK = "moon";

  /** Where the glide card sits. */
  public static final double GLIDE_X = -1.35;
  public static final double GLIDE_Y = 0.95;

  /** The glide card. */
  public static CthulhuMenu.Art glideArt() {
    // Built with no player, so the card shows the unsealed words and leaves lastGlideDesc
    // untouched.
    return new CthulhuMenu.Art(
        GLIDE_ID,
        "",
        "ABYSSAL GLIDE",
        "DEEP",
        glideDesc(null),
        "FREE",
        walkCooldown() + "s BEFORE YOU WALK AGAIN",
        "SELF",
        "minecraft:phantom_membrane",
        0,
        true,
        GLIDE_X,
        GLIDE_Y,
        0.30f,
        0.42f);
  }

  /** Seconds spent walking after a double jump. */
  static int walkSeconds() {
    return 20;
  }

  /** Seconds before walking can be chosen again. */
  static int walkCooldown() {
    return 60;
  }

  private static final Pattern AT = Pattern.compile("OPENS AT (\\d+)");

  /**
   * The unlock point of an ability: the {@code NEED} map of {@code PatronProgress} if it can be read,
   * else the number in the lock text, else the fallback.
   */
  @SuppressWarnings("unchecked")
  static int need(class_3222 p, String id, int fallback) {
    try {
      // The NEED map is read by reflection. Only an Integer entry is used; a missing key or any
      // other type falls through to the lock text.
      Field f = PatronProgress.class.getDeclaredField("NEED");
      f.setAccessible(true);
      Object v = ((Map<String, Object>) f.get(null)).get(id);
      if (v instanceof Integer) return (Integer) v;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      // fall through to the lock text
    }
    try {
      // With no player there is no lock text, so the fallback is returned.
      String lock = p == null ? null : PatronProgress.lock(p, id);
      if (lock == null) return fallback;
      Matcher m = AT.matcher(lock);
      if (!m.find()) return fallback;
      // "OPENS AT 20" gives 20. Digits too large for an int throw NumberFormatException, which is
      // caught and gives the fallback.
      return Integer.parseInt(m.group(1));
    } catch (RuntimeException | LinkageError e) {
      return fallback;
    }
  }

  /**
   * A null player counts as unlocked, and so does any failure while asking.
   */
  static boolean locked(class_3222 p, String id) {
    try {
      return p != null && !PatronProgress.allows(p, id);
    } catch (RuntimeException | LinkageError e) {
      // show the ability as available rather than fail
      return false;
    }
  }

  /**
   * Reads as 0 when the count cannot be read.
   */
  static int tidal(class_3222 p) {
    try {
      return PatronProgress.tidal(p);
    } catch (RuntimeException | LinkageError e) {
      return 0;
    }
  }

  static int offerings(class_3222 p) {
    try {
      return PatronProgress.offerings(p);
    } catch (RuntimeException | LinkageError e) {
      return 0;
    }
  }

  public static boolean glideLocked(class_3222 p) {
    return locked(p, GLIDE_LOCK);
  }

  /** The glide card's description, with the seal in front while it is still locked. */
  public static String glideDesc(class_3222 p) {
    String open =
        "You swim the air: the ocean's physics on land, no fall damage, always on. "
            + "Double jump to walk for "
            + walkSeconds()
            + "s; double jump again to swim at once.";
    String body =
        locked(p, GLIDE_LOCK)
            ? "SEALED until "
                + need(p, GLIDE_LOCK, 20)
                + " tidal offerings (you have "
                + tidal(p)
                + "): kills in or beside water, or with a trident. "
                + open
            : open;
    // Only words built for a real player are kept, so the player-less card build does not
    // overwrite them.
    if (p != null) lastGlideDesc = body;
    return body;
  }

  /** The message shown when the glide card is clicked. */
  public static String glideMessage(class_3222 p) {
    String words;
    if (locked(p, GLIDE_LOCK)) {
      // The MORE count is floored at 0, so having more than needed never shows a negative number.
      int need = need(p, GLIDE_LOCK, 20);
      int have = tidal(p);
      words =
          "SEALED \u00b7 ABYSSAL GLIDE OPENS AT "
              + need
              + " TIDAL OFFERINGS \u00b7 "
              + Math.max(0, need - have)
              + " MORE\nA tidal offering is a kill in or beside water, or with a trident \u00b7 /patron";
    } else {
      // With a null player or any failure, both stay false and the third wording is shown.
      boolean swim = false;
      boolean walk = false;
      try {
        swim = CthGlide.gliding(p);
        walk = CthGlide.walking(p, p.method_5682().method_3780());
      } catch (RuntimeException | LinkageError ignored) {
        // read as neither swimming nor walking
      }
      words =
          swim
              ? "ABYSSAL GLIDE \u00b7 you swim the air \u00b7 double jump to walk for "
                  + walkSeconds() + "s"
              : walk
                  ? "ABYSSAL GLIDE \u00b7 you walk \u00b7 swimming returns by itself \u00b7 "
                      + "double jump to swim now"
                  : "ABYSSAL GLIDE \u00b7 you swim the air again in a moment \u00b7 "
                      + "double jump to walk for "
                      + walkSeconds() + "s";
    }
    lastGlideMessage = words;
    return words;
  }

  /** The Moon card's description, with its duration scaled for the player. */
  public static String moonDesc(class_3222 p) {
    // The default is 40 s when there is no player or the scale cannot be read. For example, dur
    // 1.5 and growth 1.2 give round(40 × 1.5 × 1.2) = 72 s.
    int dur = 40;
    try {
      if (p != null) {
        CthulhuStore.P rec = CthulhuStore.get(p.method_5682()).p(p);
        dur =
            (int)
                Math.round(
                    40.0
                        * CthulhuScale.dur(CthulhuScale.v(p))
                        * CthulhuScale.growth(rec.level(0, 2)));
      }
    } catch (RuntimeException | LinkageError ignored) {
    }
    String open =
        "A dome rises round you and a hungry eye charms and eats inside it. Lasts "
            + dur
            + "s, +3s a meal (+120s at most). Short of Abyss? Spare health pays the rest: 1 HP per 10.";
    String body =
        locked(p, MOON_LOCK)
            ? "SEALED until "
                + need(p, MOON_LOCK, 1000)
                + " offerings (you have "
                + offerings(p)
                + "): every kill is an offering. "
                + open
            : open;
    if (p != null) lastMoonDesc = body;
    return body;
  }

  public static String moonCost(class_3222 p) {
    String cost = "200 ABYSS OR HEALTH";
    if (p != null) lastMoonCost = cost;
    return cost;
  }

  /** The Moon's cooldown, shortened by the player's level. */
  public static String moonCooldown(class_3222 p) {
    // For example, a shorten factor of 0.8 gives round(150 × 0.8) = 120 s. Without a player or on
    // failure it stays 150.
    long seconds = 150L;
    try {
      if (p != null) {
        seconds =
            Math.round(
                150.0 * CthulhuScale.shorten(CthulhuStore.get(p.method_5682()).p(p).level(0, 5)));
      }
    } catch (RuntimeException | LinkageError ignored) {
    }
    return seconds + "s ONCE IT SETS";
  }

  /** The dome's start and full size, scaled for the player and capped at the hard maximum. */
  public static String moonRange(class_3222 p) {
    double start = CthulhuConfig.domeStart;
    double max = CthulhuConfig.domeMax;
    try {
      if (p != null) {
        double rad = CthulhuScale.rad(CthulhuScale.v(p));
        double growth = CthulhuScale.growth(CthulhuStore.get(p.method_5682()).p(p).level(0, 1));
        // Neither size goes above domeHardMax, and max is never below start. For example, with
        // domeStart 6, domeMax 18, rad × growth = 2 and domeHardMax 30, the card reads 12-30.
        start = Math.min(CthulhuConfig.domeHardMax, CthulhuConfig.domeStart * rad * growth);
        max =
            Math.min(
                CthulhuConfig.domeHardMax, Math.max(start, CthulhuConfig.domeMax * rad * growth));
      }
    } catch (RuntimeException | LinkageError ignored) {
    }
    return Math.round(start) + "-" + Math.round(max) + " BLOCK DOME";
  }
}
