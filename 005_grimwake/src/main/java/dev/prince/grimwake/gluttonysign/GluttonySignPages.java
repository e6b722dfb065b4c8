/*
 * Renders the pages of a player's in-game menu sign. build picks a layout from the open page
 * number and, for pages other than -1 and 4, reads a fresh Data snapshot. That snapshot comes from
 * per-player scoreboard objectives, a live swallow breakdown and, on page 2 only, a cravings
 * snapshot. Each layout then issues drawing, text and hit-area calls on the Sign and returns a
 * status line. signature reads the same snapshot and folds in only the values that page shows,
 * with timers in whole seconds, so two successive hashes can be compared. The file also holds the
 * creature-id table that meal type indexes point into, the craving pool, and name and icon lookups
 * that share one icon cache.
 */
package dev.prince.grimwake.gluttonysign;

import dev.prince.grimwake.cravings.GluttonyCravings;
import dev.prince.grimwake.cravings.GluttonyGorge;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * The sign's page layouts, one method each. Each reads a {@link Data} snapshot and issues
 * draw calls on the {@link GluttonySign} facade.
 */
public final class GluttonySignPages {

  /**
   * No instances: every member is static.
   */
  private GluttonySignPages() {}

  /**
   * Text scales passed to the Sign's text calls: TITLE_SCALE for headers, the others in falling
   * order for emphasis, card text, chips and sub-lines; lines() will not shrink below 0.23 unless
   * given a smaller scale, so SUB at 0.24 has almost no room to shrink.
   */
  static final float TITLE_SCALE = 0.5f;
  static final float EMPHASIS = 0.30f;
  static final float STRONG = 0.28f;
  static final float CARD = 0.28f;
  static final float CHIP = 0.26f;
  static final float CHIP_SMALL = 0.25f;
  static final float SUB = 0.24f;

  /**
   * Colours as 0xRRGGBB ints; some go straight in as a text colour, others are wrapped by
   * GluttonySign.rgb for chips, plates, bars and frames.
   */
  static final int AMBER = 0xE7A13B;
  static final int PEACH = 0xFFB8A8;
  static final int ROSE = 0xE07A8A;
  static final int GOLD = 0xE5D39C;
  static final int BILE = 0x9CCB4B;
  static final int RUST = 0xE39A5A;
  static final int EARTH = 0xC9A36B;
  static final int VILE = 0xB7D957;
  static final int FLOOD = 0x6FB34A;
  static final int MAUVE = 0xC58E9D;
  static final int BLOOD = 0xE0504A;
  static final int BONE = 0xD9D2BE;

  /**
   * Centre x of the three card columns, 132 apart; the abilities, gorge, stomach and cravings
   * pages all place three cards per row on them.
   */
  private static final float[] COLS = {86, 218, 350};
  /**
   * Header row y for every page but the start page.
   */
  private static final float HEAD_Y = 20f;

  /**
   * One rite card on the abilities page: title, two description lines and icon.
   */
  private record Rite(String name, String[] desc, class_1792 icon) {}

    /**
     * Order matters: the index is compared with Data.choice, sent as "choice:i", and index 2 is
     * the only rite that shows the charge countdown ring.
     */
    private static final Rite[] RITES = {
      new Rite("GRAB & GULP", new String[] {"HOLD WEAK PREY, GULP IN 1S", "PRIMARY AGAIN: THROW IT"}, class_1802.field_8389),
      new Rite("SPIT-UP CHAMPION", new String[] {"YOUR STRONGEST MEAL FIGHTS", "FOR YOU FOR 20S"}, class_1802.field_8511),
      new Rite(
          "BOAR CHARGE",
          new String[] {"CHARGE 10 BLOCKS", "PIN AND SLAM A BIG FOE"},
          class_1802.field_41304)
    };
  /**
   * Parallel arrays for the four cooldown tags, in the order of the rests array built in
   * abilities: charge, bile, flood, bell.
   */
  private static final String[] TAG_NAME = {"BOAR CHARGE", "VILE BILE", "BILE FLOOD", "DINNER BELL"};
  private static final int[] TAG_COLOR = {RUST, VILE, FLOOD, AMBER};
  /**
   * TAG_LENGTH[0] is also the full length the charge ring on rite 2 is drawn against.
   */
  private static final int[] TAG_LENGTH = {200, 160, 300, 600};

  /** A player's score on the named objective, or 0 when there is none. */
  static int score(MinecraftServer server, class_3222 p, String name) {
    // Reads only when the objective lookup is non-null and the board reports an entry for this
    // player on it; otherwise 0.
    class_2995 board = server.method_3845();
    class_266 objective = board.method_1165(name);
    if (objective != null && board.method_1183(p.method_5820(), objective)) {
      return board.method_1180(p.method_5820(), objective).method_1126();
    }
    // Missing objectives therefore read as 0 in every Data field, so deadlines read as already
    // passed and every meal slot as empty.
    return 0;
  }

  /** Per-player state read from the scoreboard for one render. */
  static final class Data {
    /**
     * Read once per snapshot; every deadline field below (due, charge, quake, vomit, flood,
     * bellEnd, bellReady) is compared with it, and minutes() and secs() treat the differences as
     * ticks at 20 per second.
     */
    long now;
    /**
     * Selected rite index, held to 0..2 by read.
     */
    int choice;
    /**
     * Read from its own objective but not drawn or hashed anywhere in this class.
     */
    int small;
    /**
     * Twelve meal slots in parallel arrays: type indexes TYPE_TABLE, hp and used are in hundredths
     * of a health point, spat is 1 once the meal was spat up, and due is the deadline after which
     * the slot counts as empty.
     */
    final int[] type = new int[12];
    final int[] hp = new int[12];
    final int[] used = new int[12];
    final int[] spat = new int[12];
    final long[] due = new long[12];
    long charge, quake, vomit, flood;
    /**
     * Filled only when read is asked for cravings; otherwise the three ids stay empty, which
     * nameOf shows as "NO CRAVING YET", and all craving numbers stay 0.
     */
    final String[] cr = {"", "", ""};
    final int[] cd = {0, 0, 0};
    String crfav = "";
    int crmin;
    int crdone;
    int crbon;
    int crbmin;
    /**
     * swallow is the scoreboard's share percentage, the fallback for share(); gorge10 and melee10
     * are in tenths and are shown through tenths().
     */
    int swallow;
    int gorge10;
    int gorgeMax;
    int melee10;
    int empower;
    long bellEnd;
    long bellReady;
    /**
     * Starts empty; share() and part() use it only when it has at least six entries, entry 4 being
     * the total share and entries 0 to 3 the four parts.
     */
    float[] parts = new float[0];

    /**
     * Makes 73 scoreboard lookups per call: choice and small, five per slot for twelve slots, then
     * four ability deadlines and seven gorge and bell values.
     */
    static Data read(class_3222 p, boolean cravings) {
      MinecraftServer s = p.method_5682();
      Data d = new Data();
      d.now = s.method_30002().method_8510();
      d.choice = score(s, p, "ry.choice");
      // Any out-of-range choice falls back to rite 0, so the picked highlight always lands on one
      // of the three cards.
      if (d.choice < 0 || d.choice > 2) {
        d.choice = 0;
      }
      d.small = score(s, p, "ry.small");
      // Each slot i reads objectives named with the suffix i, 0 to 11.
      for (int i = 0; i < 12; i++) {
        d.type[i] = score(s, p, "ry.type" + i);
        d.hp[i] = score(s, p, "ry.hp" + i);
        d.used[i] = score(s, p, "ry.used" + i);
        d.spat[i] = score(s, p, "ry.spat" + i);
        d.due[i] = score(s, p, "ry.due" + i);
      }
      d.charge = score(s, p, "ry.tuntil");
      d.quake = score(s, p, "ry.quakeuntil");
      d.vomit = score(s, p, "ry.vomituntil");
      d.flood = score(s, p, "ry.flooduntil");
      d.swallow = score(s, p, "gt.swallow");
      d.gorge10 = score(s, p, "gt.gorge");
      // Kept at 1 or more so the gorge bar's divisor, 10 * gorgeMax, is never zero.
      d.gorgeMax = Math.max(1, score(s, p, "gt.gorgemax"));
      d.melee10 = score(s, p, "gt.gmelee");
      d.empower = score(s, p, "gt.gempow");
      d.bellEnd = score(s, p, "gt.bellend");
      d.bellReady = score(s, p, "gt.bellcd");
      // A linkage error or runtime exception from the breakdown does not stop the render; parts
      // stays empty.
      try {
        d.parts = GluttonyGorge.breakdown(p);
      } catch (LinkageError | RuntimeException absent) {
        d.parts = new float[0]; // no breakdown: share() falls back to the scoreboard value
      }
      // Only page 2 asks for cravings, both in build and in signature.
      if (cravings) {
        GluttonyCravings.Snapshot snap = GluttonyCravings.snapshot(p);
        // Copies three ids and done flags; a done flag is stored as 1, otherwise 0.
        for (int i = 0; i < 3; i++) {
          d.cr[i] = snap.ids()[i];
          d.cd[i] = snap.done()[i] ? 1 : 0;
        }
        d.crfav = snap.fav();
        d.crmin = snap.minutesToNew();
        d.crdone = snap.completed();
        d.crbon = snap.bonusPct();
        d.crbmin = snap.bonusMinutes();
      }
      return d;
    }

    /**
     * A slot is full only with at least one hundredth of health and a deadline still ahead: hp 0,
     * or due equal to now, both read as empty.
     */
    boolean valid(int slot) {
      return hp[slot] >= 1 && due[slot] > now;
    }

    /**
     * Health still to borrow from a full slot, never negative: hp 500 and used 120 give 380, shown
     * by hp() as 3.80; an empty slot gives 0 whatever its scores.
     */
    int left(int slot) {
      // Hundredths, the scoreboard's own precision.
      return valid(slot) ? Math.max(0, hp[slot] - used[slot]) : 0;
    }

    /**
     * Number of full slots, 0 to 12.
     */
    int full() {
      int n = 0;
      for (int i = 0; i < 12; i++) {
        if (valid(i)) {
          n++;
        }
      }
      return n;
    }

    /**
     * Sum of left() over all twelve slots, in hundredths; empty slots add nothing.
     */
    int bonus() {
      int n = 0;
      for (int i = 0; i < 12; i++) {
        n += left(i);
      }
      return n;
    }

    /**
     * Whole minutes left, rounded up at 1200 ticks a minute and never below 1: 1201 ticks left
     * give (1201 + 1199) / 1200 = 2, one tick gives 1.
     */
    int minutes(int slot) {
      return (int) Math.max(1, (due[slot] - now + 1199) / 1200);
    }

    /**
     * Ticks until a deadline, clamped to 0..1000000, so a passed deadline reads 0 and a far one
     * stays bounded.
     */
    long rest(long until) {
      return Math.max(0, Math.min(1000000, until - now));
    }

    /**
     * 2 means ready (three or more full slots and at least one hundredth borrowed); 1 means ready
     * but the flood deadline is still ahead; 0 means not ready, even while a flood runs.
     */
    int feast() {
      int state = (full() >= 3 && bonus() >= 1) ? 2 : 0;
      return (state == 2 && flood > now) ? 1 : state;
    }

    /**
     * parts[4] is rounded to a whole percent, so 12.5 shows as 13.
     */
    int share() {
      // The live breakdown when present, otherwise the scoreboard value.
      return parts.length >= 6 ? Math.round(parts[4]) : swallow;
    }

    /**
     * One breakdown entry, or 0 when the breakdown is missing; callers pass 0 to 3.
     */
    float part(int slot) {
      return parts.length >= 6 ? parts[slot] : 0f;
    }

    /**
     * Ticks the bell keeps ringing, clamped like rest().
     */
    long ringing() {
      return Math.max(0, Math.min(1000000, bellEnd - now));
    }

    /**
     * Ticks until the bell can ring again, clamped like rest().
     */
    long bellRest() {
      return Math.max(0, Math.min(1000000, bellReady - now));
    }
  }

  /** Dispatches on the open page. */
  static String build(GluttonySign.Sign sign, GluttonySignMenu.Open open) {
    // Pages -1 and 4 never read Data; the others read it, asking for cravings only on page 2.
    if (open.page == -1) {
      return start(sign, open);
    }
    if (open.page == 4) {
      return GluttonyTable.build(sign, open);
    }
    Data d = Data.read(sign.menu.owner(), open.page == 2);
    // Page 0 and any page number not listed fall to the abilities layout.
    return switch (open.page) {
      case 1 -> stomach(sign, open, d);
      case 2 -> cravings(sign, open, d);
      case 3 -> gorge(sign, open, d);
      default -> abilities(sign, open, d);
    };
  }

  // The start page: the four abilities around the body, the price and the start button.

  /** A start-page ability node: name, trigger binding, description. */
  private record Node(String name, String key, String[] lines, class_1792 icon, int tone, String info) {}

  /**
   * Index order ties each node to NODE_ANGLE, its "node:i" hit id and nodeInfo; nodes 1 and 2 are
   * the upper pair that get connecting dots and labels under the plate.
   */
  static final Node[] NODES = {
    new Node(
        "GRAB & GULP",
        "PRIMARY",
        new String[] {"GULP WEAK PREY.", "BORROW HALF ITS HP."},
        class_1802.field_8389,
        PEACH,
        "Primary grabs weak prey and gulps it a second later: borrow half its health."),
    new Node(
        "VILE BILE",
        "SECONDARY",
        new String[] {"CORROSIVE BILE.", "SNEAK + PRIMARY: FLOOD."},
        class_1802.field_8777,
        VILE,
        "Secondary retches corrosive bile. Sneak + Primary pours it out as a flood."),
    new Node(
        "SWALLOW & GORGE",
        "PASSIVE",
        new String[] {"SWALLOW PART OF", "EVERY HIT: GORGE."},
        class_1802.field_8463,
        GOLD,
        "Part of every hit is swallowed. It becomes Gorge for tusks, charge and bile."),
    new Node(
        "DINNER BELL",
        "SNEAK + TERTIARY",
        new String[] {"CALLS MONSTERS IN.", "TERTIARY: SHRINK."},
        class_1802.field_16315,
        AMBER,
        "Sneak + Tertiary rings the Dinner Bell: monsters come. Tertiary shrinks you."),
  };
  /**
   * Degrees counted from the right and turning upward, around the point (240, 208) at radius
   * NODE_RING.
   */
  static final float[] NODE_ANGLE = {165f, 125f, 55f, 15f};
  static final float NODE_RING = 150f;
  /**
   * Plate radius; also half the side of each node's square hit area.
   */
  static final float NODE_R = 19f;
  static final float BODY_FEET = 197f;
  static final float BODY_H = 86f;
  static final float HUB_R = 52f;
  static final float HUB_Y = 199f;
  static final String START_HINT = "ONE START CLICK. YOUR HUNGER IS SAVED.";

  /**
   * Node 0 at 165 degrees: 240 + 150 * cos 165 ≈ 240 - 144.9 = 95.1, near the left edge.
   */
  static float nodeX(int index) {
    return 240f + NODE_RING * (float) Math.cos(Math.toRadians(NODE_ANGLE[index]));
  }

  /**
   * Subtracts the sine because y grows downward: node 2 at 55 degrees gives 208 - 150 * 0.819 ≈
   * 85.1, high on the page.
   */
  static float nodeY(int index) {
    return 208f - NODE_RING * (float) Math.sin(Math.toRadians(NODE_ANGLE[index]));
  }

  /** Draws the start page: the ability nodes around the body, the price and the start button. */
  static String start(GluttonySign.Sign sign, GluttonySignMenu.Open open) {
    sign.shape(1);
    sign.header("start-title", "GLUTTONY", 240, 48, TITLE_SCALE, sign.word(6), 196, 284, 6);
    // The pitch.
    lines(
        sign,
        "start-fantasy",
        new String[] {"AN INSATIABLE ZOGLIN BRUTE.", "EVERYTHING WEAKER IS DINNER."},
        sign.lean(240, 71),
        71,
        150,
        SUB,
        sign.soft());

    // The hub plate, the body, and dots leading out to the two upper nodes.
    sign.plate(sign.lean(240, HUB_Y), HUB_Y, HUB_R, 5, 256);
    sign.body(sign.lean(240, BODY_FEET), BODY_FEET, BODY_H, sign.menu.owner());
    // For each upper node, two dots on the line from the hub centre toward it, at radii 58 and 64
    // and sizes 1.1 and 0.8; dividing by len makes the spacing the same for both nodes.
    for (int i = 1; i <= 2; i++) {
      float dx = nodeX(i) - 240f;
      float dy = nodeY(i) - HUB_Y;
      float len = (float) Math.hypot(dx, dy);
      for (int k = 0; k < 2; k++) {
        float r = 58 + 6 * k;
        float x = 240 + dx / len * r;
        float y = HUB_Y + dy / len * r;
        sign.dot(sign.lean(x, y), y, 1.1f - 0.3f * k, 5, true);
      }
    }
    for (int i = 0; i < NODES.length; i++) {
      Node node = NODES[i];
      float x = nodeX(i);
      float y = nodeY(i);
      float lx = sign.lean(x, y);
      String key = "node-" + i;
      int plate = sign.plate(lx, y, NODE_R, GluttonySign.rgb(node.tone), 0);
      sign.icon(node.icon, lx, y, 18, false);
      // Upper nodes are labelled below their plate, the side nodes beside it.
      boolean top = i == 1 || i == 2;
      // Side labels are centred 57 units out (plate radius 19, a gap of 7, half of the 62-unit
      // room): right of node 0, left of node 3.
      float cx = top ? x : i == 0 ? x + NODE_R + 7 + 31 : x - NODE_R - 7 - 31;
      float room = top ? 84 : 62;
      // Upper labels start just under the plate; side labels start 17 above the node centre so the
      // block sits beside it.
      float y0 = top ? y + NODE_R + 3 : y - 17;
      sign.textFit(key + "-name", node.name, sign.lean(cx, y0 + 4), y0 + 4, room, STRONG, 1, sign.word(3));
      // The key is boxed in the node's own tone: it is the trigger you press.
      float kw = Math.min(room, GluttonySign.width(node.key, CHIP_SMALL) + 14);
      // The key chip spans kw and is shifted 3 units left of the label centre; its text gets 6
      // units less room than the chip.
      sign.chip(cx - kw / 2 - 3, y0 + 10, cx + kw / 2 - 3, y0 + 21, GluttonySign.rgb(node.tone), 0);
      sign.textFit(key + "-key", node.key, sign.lean(cx, y0 + 15.5f), y0 + 15.5f, kw - 6, CHIP_SMALL, 1, node.tone);
      lines(sign, key + "-lines", node.lines, sign.lean(cx, y0 + 31), y0 + 31, room, SUB, sign.soft());
      // The hit area is the plate's bounding square, centred on the leaned x.
      sign.hit("button-" + key, "node:" + i, lx - NODE_R, y - NODE_R, lx + NODE_R, y + NODE_R, key + "-name", 6, plate);
    }
    // The price and the one commitment: a single start click and your hunger is saved.
    sign.chip(12, 224, 176, 284, 9, 0);
    float px = sign.lean(97, 254);
    sign.text("start-price-title", "THE PRICE", px, 234, STRONG, AMBER);
    lines(sign, "start-price", new String[] {
      "CARRION STOMACH: FOOD GIVES", "HALF SATURATION. TWICE YOUR SIZE.", "AN EMPTY BELLY HUNTS."
    }, px, 256, 148, SUB, sign.soft());
    // Only START GLUTTONY and CLOSE get hit areas on this page; the tab and stash chips are drawn
    // without any.
    int begin = sign.chip("label-start", "START GLUTTONY", 186, 226, 318, 262, 3, 16, 0.38f);
    sign.hitChip("button-start", "start", begin, "label-start");
    // A non-blank message replaces the hint, trimmed and drawn in ink; otherwise the default hint
    // is drawn in the soft colour.
    String hint = (open.message != null && !open.message.isBlank())
      ? open.message.trim() : START_HINT;
    sign.textFit("start-hint", hint, sign.lean(255, 276), 276, 150, SUB, 2, open.message != null && !open.message.isBlank() ? sign.ink() : sign.soft());
    // Chip boxes for the tabs, two rows of two, taken by tab index.
    float[][] asleep = {
      {328, 224, 396, 239}, {404, 224, 472, 239}, {328, 243, 396, 258}, {404, 243, 472, 258}
    };
    for (int g = 0; g < GluttonySign.TABS.length; g++) {
      sign.chip("start-tab-" + g, GluttonySign.TABS[g], asleep[g][0], asleep[g][1], asleep[g][2], asleep[g][3], 4, 2, 0.27f);
    }
    int close = sign.chip(328, 264, 396, 284, 9, 0);
    sign.text("label-close", "CLOSE", sign.lean(365, 274), 274, EMPHASIS, sign.palette.close());
    sign.hitChip("button-close", "close", close, "label-close");
    sign.chip("start-stash", "STASH", 404, 264, 472, 284, 4, 2, EMPHASIS);
    // The default hint is returned even when a message was drawn in its place.
    return START_HINT;
  }

  /**
   * Skips five characters, so "node:3" and "node-3" both parse; a non-number, an id shorter than
   * five characters or an index outside NODES gives an empty string.
   */
  static String nodeInfo(String id) {
    int index;
    try {
      index = Integer.parseInt(id.substring(5));
    } catch (RuntimeException e) {
      return "";
    }
    return index >= 0 && index < NODES.length ? NODES[index].info : "";
  }

  /**
   * Top to bottom: the header with meal count and borrowed health, the three rite cards, three
   * always-on cards, then the feast banner, bell banner and cooldown tags.
   */
  static String abilities(GluttonySign.Sign sign, GluttonySignMenu.Open open, Data d) {
    sign.header("abil-title", "GLUTTONY", 96, HEAD_Y, TITLE_SCALE, sign.word(6), 46, 146, 6);
    int full = d.full();
    String stomach = "STOMACH " + full + " / 12";
    sign.textD("abil-stomach", stomach, 198, HEAD_Y, GluttonySign.fit(stomach, 84, CARD), AMBER);
    // Fills full / 12: three meals fill a quarter.
    sign.bar(sign.lean(246, HEAD_Y), HEAD_Y, 70, 8, full / 12f, 5, 12, 0);
    sign.textFitD("abil-borrowed", "BORROWED +" + hp(d.bonus()) + " HP", 370, HEAD_Y, 100, CARD, 1, ROSE);

    float room = GluttonySign.cardRoom(124, 70);
    for (int i = 0; i < 3; i++) {
      Rite r = RITES[i];
      float x = COLS[i];
      float y = 71;
      float lx = sign.lean(x, y);
      boolean picked = d.choice == i;
      String key = "rite-" + i;
      int card = sign.card(lx, y, 124, 70, picked ? 1 : 0);
      sign.mainIcon(r.icon, lx, 52, 24, false);
      // Only the charge rite counts down: a ring ending at sign.now() + rest against the 200-tick
      // TAG_LENGTH[0], labelled with secs() rounded up.
      long rest = (i == 2) ? d.rest(d.charge) : 0;
      if (rest > 0) {
        sign.ring(lx, 52, 16, 5, sign.now() + rest, TAG_LENGTH[0]);
        sign.text(key + "-cd", secs(rest) + " S", lx, 52, EMPHASIS, sign.white());
      }
      sign.textFit(key + "-name", r.name, lx, 74, room, CARD, 1, picked ? sign.word(3) : sign.ink());
      lines(sign, key + "-desc", r.desc, lx, 88, room, SUB, sign.soft());
      // Card and chip both send "choice:i"; the chip's hit area is linked to its card.
      int chip = sign.chip(key + "-chip", picked ? "ON PRIMARY" : "SET PRIMARY", x - 46, 109, x + 40, 124, picked ? 3 : 5, picked ? 16 : 0, CHIP_SMALL);
      sign.hitCard("button-" + key, "choice:" + i, card, key + "-name");
      sign.hitChip("button-" + key + "-chip", "choice:" + i, chip, key + "-name", 1, card);
    }

    // The always-on states as plain cards: stomach, swallow share and shrink.
    String[] wideTitle = {"STOMACH", "SWALLOW " + d.share() + "%", "SHRINK"};
    // Hit ids per card: "choice:11" for stomach, "gorge" for swallow, "choice:21" for shrink.
    String[] wideSub = {full + " OF 12 MEALS", "OF EVERY HIT", "TERTIARY KEY"};
    String[] wideId = {"choice:11", "gorge", "choice:21"};
    class_1792[] wideIcon = {class_1802.field_8261, class_1802.field_8463, class_1802.field_8575};
    int[] wideTone = {PEACH, MAUVE, sign.ink()};
    for (int i = 0; i < 3; i++) {
      float x = COLS[i];
      float y = 141;
      float lx = sign.lean(x, y);
      String key = "wide-" + i;
      int card = sign.card(lx, y, 124, 24, 0);
      sign.icon(wideIcon[i], lx - 46, y, 15, false);
      float[] t = GluttonySign.beside(lx, 124, 24, lx - 46 + 7.5f);
      sign.textFit(key, wideTitle[i], t[0], y - 3.5f, t[1], CARD, 1, wideTone[i]);
      sign.textFit(key + "-sub", wideSub[i], t[0], y + 5, t[1], SUB, 1, sign.soft());
      sign.hitCard("button-" + key, wideId[i], card, key);
    }

    // Great Feast: ready with three meals in, recovering while a flood still runs.
    int feast = d.feast();
    // Chip style per feast state: lit when ready, dimmer variants while recovering or short of
    // meals.
    int banner = sign.chip(24, 158, 178, 198, feast == 2 ? 3 : 4, feast == 2 ? 16 : feast == 1 ? 0 : 2);
    float cx = sign.lean(104, 178);
    int tone = feast == 2 ? sign.palette.onLit() : feast == 1 ? sign.soft() : sign.palette.chipDim();
    sign.textFit("feast-title", "GREAT FEAST / BILE FLOOD", cx, 171, 136, EMPHASIS, 1, tone);
    String sub = feast == 2 ? "SNEAK + PRIMARY: POUR OUT " + full + " MEALS"
      : feast == 1 ? "SNEAK + PRIMARY: RECOVERING"
      : "NEEDS 3 MEALS (YOU HAVE " + full + ")";
    // The second line turns flood-coloured only while recovering; otherwise it takes the title's
    // tone.
    sign.textFit("feast-sub", sub, cx, 186, 140, SUB, 2, feast == 1 ? FLOOD : tone);
    sign.hitChip("button-feast", "feast", banner, "feast-title");

    // The Dinner Bell: lit while it rings, then the rest until it can ring again.
    bellBanner(sign, d, 186, 158, 300, 198, "bell");

    // Cooldown tags: charge, bile, flood and bell.
    sign.card(sign.lean(360, 178), 178, 104, 40, 0);
    // Same order as the TAG arrays: charge, bile, flood, bell.
    long[] rests = {d.rest(d.charge), d.rest(d.vomit), d.rest(d.flood), d.bellRest()};
    for (int i = 0; i < 4; i++) {
      // Rows 8.7 apart from 165, so the four tags span 165 to about 191 inside the card centred at
      // 178.
      float y = 165 + i * 8.7f;
      long rest = rests[i];
      // A tag on cooldown is its colour mixed halfway toward 0x2A2523; a ready tag keeps full
      // colour and reads READY.
      int tone2 = rest > 0 ? GluttonySign.mix(TAG_COLOR[i], 0x2A2523, 0.5f) : TAG_COLOR[i];
      leftText(sign, "tag-" + i, TAG_NAME[i], 315, y, SUB, tone2);
      rightText(sign, "tag-" + i + "-time", rest > 0 ? secs(rest) + " S" : "READY", 405, y, SUB, tone2);
    }
    return "Choose an ability for Primary. Feed the hunger.";
  }

  /** The Dinner Bell as a chip: ringing, resting, or the hint to ring it. */
  private static void bellBanner(GluttonySign.Sign s, Data d, float x0, float y0, float x1, float y1, String key) {
    // Ringing wins over resting: when both deadlines are ahead, the chip is lit and shows the
    // ringing time.
    long ring = d.ringing();
    long rest = d.bellRest();
    boolean on = ring > 0;
    int chip = s.chip(x0, y0, x1, y1, GluttonySign.rgb(AMBER), on ? 16 : rest > 0 ? 2 : 0);
    float mid = (y0 + y1) / 2f;
    float cx = s.lean((x0 + x1) / 2 + 3, mid);
    // Text room is the chip width less 16.
    float room = x1 - x0 - 16;
    int tone = on ? s.palette.onLit() : rest > 0 ? s.palette.chipDim() : AMBER;
    s.textFit(key + "-title", "DINNER BELL", cx, mid - 7, room, EMPHASIS, 1, tone);
    String sub = on ? "RINGING " + secs(ring) + " S: SWALLOW +15%"
      : rest > 0 ? "RESTS " + secs(rest) + " S" : "SNEAK + TERTIARY: TAUNT";
    s.textFit(key + "-sub", sub, cx, mid + 7, room, SUB, 2, on ? tone : rest > 0 ? s.soft() : s.ink());
    // Both the abilities page and the gorge page send the same "gorge-bell" action; only the
    // element keys differ.
    s.hitChip("button-" + key, "gorge-bell", chip, key + "-title");
  }

  /**
   * The Gorge page: the swallow breakdown, the pool and what it is spent on.
   * {@link #gorgeInfo} holds the matching help text.
   */
  static String gorge(GluttonySign.Sign sign, GluttonySignMenu.Open open, Data d) {
    // Three bands: swallow breakdown and pool cards, three spend cards, then the bell banner and
    // the lining card.
    sign.header("gorge-title", "THE GORGE", 96, HEAD_Y, TITLE_SCALE, sign.word(6), 46, 146, 6);
    sign.textFitD("gorge-share", "SWALLOW " + d.share() + "%", 214, HEAD_Y, 80, CARD, 1, MAUVE);
    sign.textFitD("gorge-pool", "GORGE " + tenths(d.gorge10) + " / " + d.gorgeMax, 304, HEAD_Y, 90, CARD, 1, BLOOD);
    sign.textFitD("gorge-melee", "+" + tenths(d.melee10) + " MELEE", 386, HEAD_Y, 70, CARD, 1, RUST);

    // The swallow share and its four parts, each against its cap.
    float y = 79;
    float lx = sign.lean(125, y);
    int card = sign.card(lx, y, 202, 86, 0);
    leftText(sign, "sw-title", "SWALLOW", 35, 47, CARD, sign.ink());
    rightText(sign, "sw-share", d.share() + "% OF EACH HIT", 215, 47, CARD, MAUVE);
    String[] label = {"BODY", "MEALS", "BORROWED", "DINNER BELL"};
    int[] tone = {BONE, PEACH, ROSE, AMBER};
    // Each bar fills part / cap: a body part of 6 against cap 12 fills half.
    float[] cap = {12, 18, 10, 15};
    String[] why = {
      pct(d.part(0)) + " / 12%", pct(d.part(1)) + " / 18%", pct(d.part(2)) + " / 10%",
      d.part(3) > 0 ? "+15%" : "RING IT: +15%"
    };
    for (int i = 0; i < 4; i++) {
      float ry = 61 + 11 * i;
      // The bell row dims when its part is 0 or less, which includes a missing breakdown, since
      // part() then returns 0.
      boolean off = i == 3 && d.part(3) <= 0;
      int c = off ? GluttonySign.mix(tone[i], 0x2A2523, 0.5f) : tone[i];
      leftText(sign, "sw-" + i, label[i], 35, ry, SUB, c);
      sign.bar(sign.lean(92, ry), ry, 70, 4, d.part(i) / cap[i], GluttonySign.rgb(tone[i]), 0, 0);
      rightText(sign, "sw-" + i + "-v", why[i], 215, ry, SUB, c);
    }
    sign.textFit("sw-cap", "CAP 35%, 50% UNDER THE BELL", lx, 108, 180, SUB, 1, sign.soft());
    sign.hitCard("button-sw", "gorge:swallow", card, "sw-title");

    // The pool: the one number every spend reads, its rules, and the last cast's reach.
    float gx = sign.lean(323, y);
    int pool = sign.card(gx, y, 178, 86, 0);
    leftText(sign, "gp-title", "GORGE", 245, 47, CARD, sign.ink());
    rightText(sign, "gp-value", tenths(d.gorge10) + " / " + d.gorgeMax, 401, 47, EMPHASIS, BLOOD);
    // gorge10 is in tenths, so the fraction divides by ten times the max: 45 tenths with a max of
    // 30 fill 4.5 / 30 = 0.15.
    sign.bar(sign.lean(245, 60), 60, 156, 6, d.gorge10 / (10f * d.gorgeMax), GluttonySign.rgb(BLOOD), 5, 0);
    sign.textFit("gp-melee", "+" + tenths(d.melee10) + " MELEE DAMAGE", gx, 73, 156, CARD, 1, RUST);
    sign.textFit(
        "gp-cast",
        d.empower > 0 ? "LAST CAST HIT +" + d.empower + "%" : "NO CAST FED YET",
        gx, 84, 156, SUB, 1, d.empower > 0 ? BLOOD : sign.faint());
    lines(sign, "gp-how", new String[] {"FILLS FROM EVERY HIT YOU TAKE", "DRAINS AFTER 5 S UNHURT"}, gx, 100, 156, SUB, sign.soft());
    sign.hitCard("button-gp", "gorge:pool", pool, "gp-title");

    // What the Gorge is spent on.
    String[] spendTitle = {"MELEE", "CHARGE / FLOOD", "MEALS"};
    String[] spendSub = {"+1 DAMAGE PER 6 GORGE", "EAT HALF: UP TO +45%", "EAT 15: UP TO +45% HP"};
    String[] spendId = {"gorge:melee", "gorge:casts", "gorge:meals"};
    class_1792[] spendIcon = {class_1802.field_8606, class_1802.field_41304, class_1802.field_8261};
    for (int i = 0; i < 3; i++) {
      float x = COLS[i];
      float sy = 144;
      float sx = sign.lean(x, sy);
      String key = "spend-" + i;
      int c = sign.card(sx, sy, 124, 32, 0);
      sign.icon(spendIcon[i], sx - 46, sy, 15, false);
      float[] t = GluttonySign.beside(sx, 124, 32, sx - 46 + 7.5f);
      sign.textFit(key, spendTitle[i], t[0], sy - 5, t[1], CARD, 1, sign.ink());
      sign.textFit(key + "-sub", spendSub[i], t[0], sy + 5, t[1], SUB, 1, BLOOD);
      sign.hitCard("button-" + key, spendId[i], c, key);
    }

    // The Dinner Bell and the lining.
    bellBanner(sign, d, 24, 166, 236, 198, "gbell");
    float lnx = sign.lean(328, 182);
    int lining = sign.card(lnx, 182, 168, 32, 0);
    sign.textFit("ln-title", "LINING", lnx, 175, 150, CARD, 1, ROSE);
    sign.textFit("ln-sub", "30% OF EVERY SWALLOW BECOMES BORROWED HP", lnx, 188, 150, SUB, 2, sign.soft());
    sign.hitCard("button-ln", "gorge:lining", lining, "ln-title");
    return "Hits you swallow fill the Gorge. Spend it on melee, charges, floods and meals.";
  }

  /** The help text per gorge element, for the dock. */
  static String gorgeInfo(Data d, String id) {
    // Only the swallow and pool texts read the snapshot; the rest are fixed, and any unknown id
    // gives an empty string.
    return switch (id) {
      case "gorge:swallow" -> "You swallow " + d.share() + "% of every hit: "
        + pct(d.part(0)) + "% from your size, " + pct(d.part(1)) + "% from "
        + d.full() + " meals, " + pct(d.part(2))
        + "% from borrowed health. Eat to swallow more.";
      case "gorge:pool" -> "Gorge fills with all you swallow and a quarter of what "
        + "lands, up to " + d.gorgeMax + ". After 5 s without a hit it drains 1 a second.";
      case "gorge:melee" -> "+1 melee damage per 6 Gorge (up to +5). Each hit that lands spends 1.";
      case "gorge:casts" -> "Boar Charge and Bile Flood eat half your Gorge: +3% "
        + "damage per point, up to +45%. Grab & Gulp with 6+ Gorge gulps in half a second.";
      case "gorge:meals" -> "Each meal eats up to 15 Gorge: +3% borrowed health per "
        + "point, up to +45%, and +25% more while the Dinner Bell rings.";
      case "gorge:lining" -> "30% of every swallowed point becomes borrowed health on "
        + "your freshest meal, up to 6 HP a minute. A bigger belly swallows more.";
      default -> "";
    };
  }

  static String stomach(GluttonySign.Sign sign, GluttonySignMenu.Open open, Data d) {
    // Twelve slots, six per sub-page, on a three-by-two grid of cards with page chips below.
    sign.header("stom-title", "THE STOMACH", 106, HEAD_Y, TITLE_SCALE, sign.word(6), 46, 166, 6);
    sign.textD("stom-tag", "TWELVE HUNGERS", 218, HEAD_Y, GluttonySign.fit("TWELVE HUNGERS", 60, SUB), sign.soft());
    sign.textD("stom-meals", "MEALS " + d.full() + " / 12", 304, HEAD_Y, CARD, PEACH);
    sign.textFitD(
        "stom-borrowed", "BORROWED +" + hp(d.bonus()) + " HP", 378, HEAD_Y, 90, CARD, 1, ROSE);

    // floorMod keeps the sub-page at 0 or 1 even for a negative counter: -1 gives 1, 2 gives 0.
    int page = Math.floorMod(open.stomachPage, 2);
    for (int j = 0; j < 6; j++) {
      // Sub-page 1 shows slots 6 to 11; the first three go on the row at y 61, the rest at 135.
      int slot = page * 6 + j;
      float x = COLS[j % 3];
      float y = j < 3 ? 61 : 135;
      float lx = sign.lean(x, y);
      String key = "meal-" + slot;
      // An empty slot gets a faint placeholder card and no hit area.
      if (!d.valid(slot)) {
        sign.card(lx, y, 124, 50, 6);
        sign.text(key + "-title", "MEAL " + (slot + 1), lx, y - 7, CARD, sign.faint());
        sign.text(key + "-detail", "EMPTY", lx, y + 8, SUB, sign.faint());
        continue;
      }
      boolean spat = d.spat[slot] == 1;
      int card = sign.card(lx, y, 124, 50, spat ? 2 : 0);
      sign.creature(typeId(d.type[slot]), creatureIcon(d.type[slot]), lx - 37, y, 26, spat, true);
      float[] t = GluttonySign.beside(lx, 124, 50, lx - 37 + 13);
      float room = t[1];
      // Returns the name with '\n' breaks, in up to two lines, and the scale it fits at.
      Object[] layout = GluttonySign.layout(creatureName(d.type[slot]), room, CARD, 2);
      String name = (String) layout[0];
      float k = (Float) layout[1];
      // Counts lines as one more than the number of breaks.
      int n = 1;
      for (int c = 0; c < name.length(); c++) {
        if (name.charAt(c) == '\n') {
          n++;
        }
      }
      float hn = GluttonySign.lineHeight(k);
      float hs = GluttonySign.lineHeight(SUB);
      // Centres the block on y: n name lines, a 2-unit gap, the HP line, another 2-unit gap and
      // the time line add up to n * hn + 2 * hs + 4.
      float top = y - (n * hn + 2 * hs + 4) / 2f;
      sign.text(key + "-name", name, t[0], top + n * hn / 2f, k, PEACH);
      sign.text(key + "-hp", "+" + hp(d.left(slot)) + " HP", t[0], top + n * hn + 2 + hs / 2, SUB, ROSE);
      sign.text(key + "-time", d.minutes(slot) + " MIN LEFT", t[0], top + n * hn + 2 + hs + 2 + hs / 2, SUB, AMBER);
      int chip = sign.chip(key + "-chip", spat ? "ALREADY SPAT UP" : "SPIT UP ALLY", x - 46, y + 28, x + 40, y + 44, 3, spat ? 2 : 0, CHIP_SMALL);
      // A spat meal keeps its card but gets no hit areas, so it cannot be chosen again; a live one
      // sends "choice:" with 100 plus the slot, 100 to 111.
      if (!spat) {
        sign.hitCard("button-" + key, "choice:" + (100 + slot), card, key + "-name");
        sign.hitChip("button-" + key + "-chip", "choice:" + (100 + slot), chip, key + "-name", 1, card);
      }
    }
    // Twelve meals, six to a page.
    int page0Chip = sign.chip("stom-page-0", "MEALS 1-6", 132, 182, 212, 198, 3, page == 0 ? 16 : 0, CHIP);
    int page1Chip = sign.chip("stom-page-1", "MEALS 7-12", 224, 182, 304, 198, 3, page == 1 ? 16 : 0, CHIP);
    // Only the other sub-page's chip is clickable: "choice:120" goes to the first, "choice:121" to
    // the second.
    if (page != 0) {
      sign.hitChip("button-stom-page-0", "choice:120", page0Chip, "stom-page-0");
    }
    if (page != 1) {
      sign.hitChip("button-stom-page-1", "choice:121", page1Chip, "stom-page-1");
    }
    return d.full() == 0 ? "Your stomach is empty. Grab and gulp something first."
      : "Click a meal to spit it up as an ally. Meals digest into borrowed health.";
  }

  static String cravings(GluttonySign.Sign sign, GluttonySignMenu.Open open, Data d) {
    // Three craving cards over two plates: the digestion bonus and the favourite food.
    sign.header("crave-title", "CRAVINGS", 96, HEAD_Y, TITLE_SCALE, sign.word(6), 46, 146, 6);
    sign.textFitD("crave-done", "SATISFIED " + d.crdone + " / 3", 224, HEAD_Y, 90, CARD, 1, GOLD);
    sign.textFitD("crave-new", "NEW CRAVINGS IN " + d.crmin + " MIN", 352, HEAD_Y, 120, SUB, 1, sign.soft());

    // The three current cravings.
    float room = GluttonySign.cardRoom(124, 96);
    for (int i = 0; i < 3; i++) {
      float x = COLS[i];
      float y = 84;
      float lx = sign.lean(x, y);
      boolean done = d.cd[i] == 1;
      String key = "crave-" + i;
      int card = sign.card(lx, y, 124, 96, done ? 2 : 0);
      if (done) {
        // A satisfied craving gets a bile-coloured frame.
        sign.frame(lx, y, 128, 100, GluttonySign.rgb(BILE), 0);
      }
      // Each card draws the craving's creature through its id; nameOf turns an empty id into "NO
      // CRAVING YET".
      sign.creature(d.cr[i], GluttonySignPages.itemStackFor(d.cr[i]), lx, 60, 30, done, true);
      sign.textFit(key + "-name", GluttonySignPages.nameOf(d.cr[i]), lx, 88, room, CARD, 2, done ? BILE : sign.ink());
      if (done) {
        lines(sign, key + "-detail", new String[] {"SATISFIED"}, lx, 110, room, SUB, BILE);
      } else {
        lines(sign, key + "-detail", new String[] {"EAT IT: ITS MEAL", "GIVES x" + craveMultiplier(d) + " HEALTH"}, lx, 106, room, SUB, sign.soft());
        sign.textFit(key + "-feed", "+" + feedText(d) + " TO MEALS IN YOU", lx, 119, room, SUB, 1, ROSE);
      }
      // Done chips use the bile colour and the lit style; pending chips use style 5.
      int chip = sign.chip(key + "-chip", done ? "DONE" : "NOT YET", x - 40, 135, x + 34, 151, done ? GluttonySign.rgb(BILE) : 5, done ? 16 : 0, CHIP_SMALL);
      sign.hitCard("button-" + key, "craving:" + i, card, key + "-name");
      sign.hitChip("button-" + key + "-chip", "craving:" + i, chip, key + "-name", 1, card);
    }

    // The carry-ons: what eating a craving buys across the whole stomach.
    float[] px = {120, 320};
    float[] pw = {192, 184};
    String[] ptitle = {"DIGESTION BONUS", "FAVOURITE FOOD"};
    String[] pid = {"craving-bonus", "craving-fav"};
    // Both detail lines are built once, in the order of ptitle.
    String[] pdetail = {bonusLine(d), favouriteLine(d)};
    for (int i = 0; i < 2; i++) {
      float y = 176;
      float lx = sign.lean(px[i], y);
      String key = "plate-" + i;
      int card = sign.card(lx, y, pw[i], 40, 0);
      // The favourite plate shows the favourite creature when one is set; otherwise, and always
      // for the bonus plate, a fixed item icon.
      if (i == 1 && !d.crfav.isEmpty()) {
        sign.creature(d.crfav, GluttonySignPages.itemStackFor(d.crfav), lx - pw[i] / 2 + 24, y, 18, false, false);
      } else {
        sign.icon(class_1802.field_8071, lx - pw[i] / 2 + 24, y, 18, false);
      }
      float[] t = GluttonySign.beside(lx, pw[i], 40, lx - pw[i] / 2 + 24 + 9);
      sign.textFit(key + "-title", ptitle[i], t[0], y - 9, t[1], CARD, 1, sign.ink());
      sign.textFit(key + "-detail", pdetail[i], t[0], y + 6, t[1], SUB, 2, GOLD);
      sign.hitCard("button-" + key, pid[i], card, key + "-title");
    }
    return "Eat a craved creature for a bigger meal. A satisfied craving boosts every meal for an hour.";
  }

  /** A fed craving's meal multiplier, as text. */
  private static String craveMultiplier(Data d) {
    // 2.00 plus 0.25 per satisfied craving, with the count clamped to 0..2: 0 gives 2.00, 1 gives
    // 2.25, 2 or more give 2.50; Locale.ROOT keeps the decimal point a dot.
    return String.format(Locale.ROOT, "%.2f", (200 + 25 * Math.max(0, Math.min(2, d.crdone))) / 100.0);
  }

  private static String feedText(Data d) {
    // The feed amount comes from GluttonyCravings, keyed by the satisfied count.
    return GluttonyCravings.feedText(d.crdone);
  }

  /**
   * Minutes are shown as at least 1, so an active bonus with 0 minutes left reads "1 MORE MIN".
   */
  private static String bonusLine(Data d) {
    return d.crbon > 0
      ? "+" + d.crbon + "% ON EVERY MEAL FOR " + Math.max(1, d.crbmin) + " MORE MIN"
      : "NONE: SATISFY A CRAVING FOR +15% FOR AN HOUR";
  }

  private static String favouriteLine(Data d) {
    // Empty means no favourite set; a set id is named through nameOf.
    if (d.crfav.isEmpty()) {
      return "NONE: /CRAVINGS FAVORITE <CREATURE>";
    }
    String who = GluttonySignPages.nameOf(d.crfav);
    return who + ": x1.5 ON EVERY MEAL, 30% TO BE CRAVED";
  }

  /**
   * "craving:" with 0, 1 or 2 gives that craving's text; a bad or out-of-range number gives empty;
   * "craving-bonus" gives the bonus text; any other id falls to the favourite text.
   */
  static String cravingInfo(Data d, String id) {
    if (id.startsWith("craving:")) {
      int i;
      try {
        i = Integer.parseInt(id.substring(8));
      } catch (NumberFormatException e) {
        return "";
      }
      if (i < 0 || i > 2) {
        return "";
      }
      String name = GluttonySignPages.nameOf(d.cr[i]);
      return d.cd[i] == 1
        ? name + " is satisfied. New cravings come every two hours."
        : "Eat a " + name.toLowerCase(Locale.ROOT) + ": its meal gives x"
            + craveMultiplier(d) + " health, the meals in you gain " + feedText(d)
            + ", and every meal gets +15% for an hour.";
    }
    if (id.equals("craving-bonus")) {
      return d.crbon > 0
        ? "Digestion bonus: +" + d.crbon + "% on every meal for " + Math.max(1, d.crbmin) + " more minutes."
        : "No digestion bonus. Satisfy a craving for +15% on every meal for an hour (more for each one).";
    }
    return d.crfav.isEmpty()
      ? "No favourite food. Pick one with /cravings favorite <creature>: x1.5 on every meal of it."
      : "Favourite food: " + GluttonySignPages.nameOf(d.crfav).toLowerCase(Locale.ROOT)
          + ", x1.5 on every meal of it, and a 30% chance to be craved.";
  }

  /** A hash of what the open page shows, to tell when it needs redrawing. */
  static long signature(GluttonySignMenu.Open open) {
    // The start page always hashes to -7, so nothing drawn on it enters the hash; page 4 hashes
    // through GluttonyTable.
    if (open.page == -1) {
      return -7;
    }
    if (open.page == 4) {
      return GluttonyTable.signature(open);
    }
    class_3222 p = open.menu.owner();
    Data d = Data.read(p, open.page == 2);
    // Each page mixes in its number and the stomach sub-page, so changing either changes the hash.
    long h = open.page * 31L + Math.floorMod(open.stomachPage, 2);
    switch (open.page) {
      case 1 -> {
        h = h * 31 + d.full();
        h = h * 31 + d.bonus();
        for (int i = 0; i < 12; i++) {
          boolean v = d.valid(i);
          // An empty slot adds 0; a full one adds 1 plus weighted type, health left, minutes and
          // spat flag, so a change in any of them alters the hash.
          h = h * 31 + (v ? 1 + d.type[i] * 7 + d.left(i) * 13 + d.minutes(i) * 17 + d.spat[i] * 19 : 0);
        }
      }
      case 2 -> {
        for (int i = 0; i < 3; i++) {
          h = h * 31 + d.cr[i].hashCode();
          h = h * 31 + d.cd[i];
        }
        h = h * 31 + d.crfav.hashCode();
        h = h * 31 + d.crmin;
        h = h * 31 + d.crdone;
        h = h * 31 + d.crbon;
        h = h * 31 + d.crbmin;
      }
      case 3 -> {
        h = h * 31 + d.share();
        for (int i = 0; i < 4; i++) {
          // Parts enter in tenths of a percent, so 12.34 and 12.36 hash differently while 12.31
          // and 12.34 do not.
          h = h * 31 + Math.round(d.part(i) * 10);
        }
        h = h * 31 + d.gorge10;
        h = h * 31 + d.gorgeMax;
        h = h * 31 + d.melee10;
        h = h * 31 + d.empower;
        // Timers enter in whole seconds through secs(), so a countdown changes the hash about
        // every 20 ticks instead of every tick.
        h = h * 31 + secs(d.ringing());
        h = h * 31 + secs(d.bellRest());
        h = h * 31 + d.full();
      }
      default -> {
        h = h * 31 + d.choice;
        h = h * 31 + d.full();
        h = h * 31 + d.bonus();
        h = h * 31 + d.feast();
        h = h * 31 + d.share();
        for (long until : new long[] {d.charge, d.vomit, d.flood}) {
          h = h * 31 + secs(d.rest(until));
        }
        h = h * 31 + secs(d.ringing());
        h = h * 31 + secs(d.bellRest());
      }
    }
    return h;
  }

  // Shared text helpers.

  static String pct(float percent) {
    // One decimal with a dot in every locale: 12.34 gives "12.3".
    return String.format(Locale.ROOT, "%.1f", percent);
  }

  /**
   * 37 tenths give "3.7".
   */
  static String tenths(int tenthsValue) {
    return String.format(Locale.ROOT, "%.1f", tenthsValue / 10.0);
  }

  /**
   * Rounds up to whole seconds at 20 ticks each: 21 ticks give 2, 20 give 1, 0 or less give 0.
   */
  static long secs(long ticks) {
    return ticks <= 0 ? 0 : (ticks + 19) / 20;
  }

  /**
   * 250 hundredths give "2.50".
   */
  static String hp(int hundredths) {
    return String.format(Locale.ROOT, "%.2f", hundredths / 100.0);
  }

  /** Draws the lines as one block; all shrink together when the widest one does not fit. */
  private static void lines(
      GluttonySign.Sign sign, String key, String[] lines, float lx, float y, float room, float scale, int color) {
    // The block's scale follows its widest line, so every line shrinks by the same factor.
    float widest = 0;
    for (String line : lines) {
      widest = Math.max(widest, GluttonySign.width(line, scale));
    }
    // Shrinks by room / widest but never below 0.23 unless scale is already smaller: widest 200 in
    // room 100 at scale 0.24 gives max(0.23, 0.12) = 0.23, so the floor wins.
    float k = widest <= room ? scale : Math.max(Math.min(scale, 0.23f), scale * room / widest);
    sign.text(key, String.join("\n", lines), lx, y, k, color);
  }

  /**
   * Shifts the centre right by half the text width so the text starts at x; rightText shifts left
   * so it ends at x.
   */
  private static void leftText(GluttonySign.Sign sign, String key, String value, float x, float y, float scale, int color) {
    sign.text(key, value, sign.lean(x + GluttonySign.width(value, scale) / 2, y), y, scale, color);
  }

  private static void rightText(GluttonySign.Sign sign, String key, String value, float x, float y, float scale, int color) {
    sign.text(key, value, sign.lean(x - GluttonySign.width(value, scale) / 2, y), y, scale, color);
  }

  /** Icon cache by meal type; craving pool places use negative keys. */
  private static final Map<Integer, class_1792> ICONS = new HashMap<>();
  /**
   * Items for these ids, used by itemFor only when the egg lookup gives nothing.
   */
  private static final Map<String, class_1792> HEADS = Map.of(
      "minecraft:giant", class_1802.field_8470,
      "minecraft:wither", class_1802.field_8791,
      "minecraft:iron_golem", class_1802.field_17519,
      "minecraft:snow_golem", class_1802.field_17519,
      "minecraft:illusioner", class_1802.field_8288,
      "minecraft:ender_dragon", class_1802.field_8712);

  /** Every creature id a meal's type index can name, in index order. */
  private static final String TYPE_TABLE =
    "ad_astra:corrupted_lunarian,ad_astra:glacian_ram,ad_astra:lunarian,ad_astra:lunarian_wandering_trader,ad_astra:martian_raptor,ad_astra:mogler,ad_astra:pygro,ad_astra:pygro_brute,ad_astra:star_crawler,ad_astra:sulfur_creeper,ad_astra:zombified_mogler,ad_astra:zombified_pygro,adventurez:amethyst_golem,adventurez:blackstone_golem,adventurez:blaze_guardian,adventurez:brown_fungus,adventurez:deer,adventurez:desert_rhino,adventurez:dragon,adventurez:ender_whale,adventurez:enderwarthog,adventurez:iguana,adventurez:mammoth,adventurez:mini_blackstone_golem,adventurez:necromancer,adventurez:nightmare,adventurez:orc,adventurez:piglin_beast,adventurez:red_fungus,adventurez:shaman,adventurez:skeleton_vanguard,adventurez:soul_reaper,adventurez:summoner,adventurez:the_eye,adventurez:void_shade,adventurez:void_shadow,adventurez:wither_puppet,aquamirae:anglerfish,aquamirae:captain_cornelia,aquamirae:eel,aquamirae:golden_moth,aquamirae:maw,aquamirae:maze_mother,aquamirae:pillagers_patrol,aquamirae:spinefish,aquamirae:tortured_soul,archon:mana_leech,artifacts:mimic,besmirchment:beelzebub,besmirchment:werepyre,bewitchment:baphomet,bewitchment:demon,bewitchment:ghost,bewitchment:hellhound,bewitchment:herne,bewitchment:leonard,bewitchment:lilith,bewitchment:owl,bewitchment:raven,bewitchment:snake,bewitchment:toad,bewitchment:vampire,bewitchment:werewolf,biomeswevegone:man_o_war,biomeswevegone:oddion,biomeswevegone:pumpkin_warden,brewery:beer_elemental,companions:broken_dinamo,companions:cornelius,companions:croissant_dragon,companions:golden_allay,companions:hostile_imp,companions:hostile_puppet_glove,companions:illager_golem,companions:living_candle,companions:sacred_pontiff,companions:teddy,companions:wild_antlion,creeperoverhaul:badlands_creeper,creeperoverhaul:bamboo_creeper,creeperoverhaul:beach_creeper,creeperoverhaul:cave_creeper,creeperoverhaul:dark_oak_creeper,creeperoverhaul:desert_creeper,creeperoverhaul:dripstone_creeper,creeperoverhaul:hills_creeper,creeperoverhaul:jungle_creeper,creeperoverhaul:mushroom_creeper,creeperoverhaul:ocean_creeper,creeperoverhaul:savannah_creeper,creeperoverhaul:snowy_creeper,creeperoverhaul:spruce_creeper,creeperoverhaul:swamp_creeper,deeperdarker:angler_fish,deeperdarker:sculk_centipede,deeperdarker:sculk_leech,deeperdarker:sculk_snapper,deeperdarker:shattered,deeperdarker:shriek_worm,deeperdarker:sludge,deeperdarker:stalker,derelict:charming_spider,derelict:daddy_long_legs,derelict:jumping_spider,derelict:spiny_spider,derelict:web_caster,eldritch_end:aberration,eldritch_end:dendler,eldritch_end:eye,eldritch_end:tentacle,eldritch_end:undead_tentacle,estrogen:moth,friendsandfoes:copper_golem,friendsandfoes:crab,friendsandfoes:glare,friendsandfoes:iceologer,friendsandfoes:mauler,friendsandfoes:moobloom,friendsandfoes:rascal,friendsandfoes:tuff_golem,friendsandfoes:wildfire,geckolib:bat,geckolib:bike,geckolib:cool_kid,geckolib:fake_glass,geckolib:gremlin,geckolib:mutant_zombie,geckolib:parasite,geckolib:race_car,graveyard:acolyte,graveyard:corrupted_pillager,graveyard:corrupted_vindicator,graveyard:ghoul,graveyard:lich,graveyard:nameless_hanged,graveyard:nightmare,graveyard:reaper,graveyard:revenant,graveyard:skeleton_creeper,graveyard:wraith,minecells:buzzcutter,minecells:disgusting_worm,minecells:grenadier,minecells:inquisitor,minecells:kamikaze,minecells:leaping_zombie,minecells:mutated_bat,minecells:protector,minecells:rancid_rat,minecells:runner,minecells:scorpion,minecells:sewers_tentacle,minecells:shieldbearer,minecells:shocker,minecells:sweeper,minecells:undead_archer,minecraft:allay,minecraft:axolotl,minecraft:bat,minecraft:bee,minecraft:blaze,minecraft:camel,minecraft:cat,minecraft:cave_spider,minecraft:chicken,minecraft:cod,minecraft:cow,minecraft:creeper,minecraft:dolphin,minecraft:donkey,minecraft:drowned,minecraft:elder_guardian,minecraft:enderman,minecraft:endermite,minecraft:evoker,minecraft:fox,minecraft:frog,minecraft:ghast,minecraft:giant,minecraft:glow_squid,minecraft:goat,minecraft:guardian,minecraft:hoglin,minecraft:horse,minecraft:husk,minecraft:illusioner,minecraft:iron_golem,minecraft:llama,minecraft:magma_cube,minecraft:mooshroom,minecraft:mule,minecraft:ocelot,minecraft:panda,minecraft:parrot,minecraft:phantom,minecraft:pig,minecraft:piglin,minecraft:piglin_brute,minecraft:pillager,minecraft:polar_bear,minecraft:pufferfish,minecraft:rabbit,minecraft:ravager,minecraft:salmon,minecraft:sheep,minecraft:shulker,minecraft:silverfish,minecraft:skeleton,minecraft:skeleton_horse,minecraft:slime,minecraft:sniffer,minecraft:snow_golem,minecraft:spider,minecraft:squid,minecraft:stray,minecraft:strider,minecraft:tadpole,minecraft:trader_llama,minecraft:tropical_fish,minecraft:turtle,minecraft:vex,minecraft:villager,minecraft:vindicator,minecraft:wandering_trader,minecraft:warden,minecraft:witch,minecraft:wither,minecraft:wither_skeleton,minecraft:wolf,minecraft:zoglin,minecraft:zombie,minecraft:zombie_horse,minecraft:zombie_villager,minecraft:zombified_piglin,mobs_of_mythology:automaton,mobs_of_mythology:chupacabra,mobs_of_mythology:drake,mobs_of_mythology:kobold,mobs_of_mythology:kobold_warrior,mobs_of_mythology:sporeling,mutantmonsters:creeper_minion,mutantmonsters:mutant_creeper,mutantmonsters:mutant_enderman,mutantmonsters:mutant_skeleton,mutantmonsters:mutant_snow_golem,mutantmonsters:mutant_zombie,mutantmonsters:mutant_zombie_villager,mutantmonsters:spider_pig,mythicmounts:acencia,mythicmounts:archelon,mythicmounts:colelytra,mythicmounts:courierbird,mythicmounts:direwolf,mythicmounts:dragon,mythicmounts:firebird,mythicmounts:geckotoalizard,mythicmounts:griffon,mythicmounts:moth,mythicmounts:netherbat,mythicmounts:nightmare,mythicmounts:nudibranch,mythicmounts:ridinglizard,naturalist:alligator,naturalist:bass,naturalist:bear,naturalist:bluejay,naturalist:boar,naturalist:butterfly,naturalist:canary,naturalist:cardinal,naturalist:caterpillar,naturalist:catfish,naturalist:coral_snake,naturalist:deer,naturalist:dragonfly,naturalist:duck,naturalist:elephant,naturalist:finch,naturalist:firefly,naturalist:giraffe,naturalist:hippo,naturalist:lion,naturalist:lizard,naturalist:rattlesnake,naturalist:rhino,naturalist:robin,naturalist:snail,naturalist:snake,naturalist:sparrow,naturalist:tortoise,naturalist:vulture,naturalist:zebra,oxidized:copper_golem,promenade:capybara,promenade:duck,promenade:lush_creeper,promenade:sunken_skeleton,rpg-minibosses:archmage_fire,rpg-minibosses:gemini_alpha,rpg-minibosses:gemini_beta,rpg-minibosses:juggernaut,rpg-minibosses:magus,rpg-minibosses:mercenary,rpg-minibosses:minor_archmage_fire,rpg-minibosses:minor_juggernaut,rpg-minibosses:minor_mercenary,rpg-minibosses:minor_templar,rpg-minibosses:minor_trickster,rpg-minibosses:templar,rpg-minibosses:trickster,saintsdragons:atroxiia,saintsdragons:cindervane,saintsdragons:ignivorus,saintsdragons:latcher,saintsdragons:moop,saintsdragons:mossback,saintsdragons:nulljaw,saintsdragons:raevyx,saintsdragons:stegonaut,saintsdragons:varasuchus,saintsdragons:volitans,saintsdragons:whettled,saintsdragons:winged,soulsweapons:accursed_lord_boss,soulsweapons:big_chungus,soulsweapons:chaos_monarch,soulsweapons:dark_sorcerer,soulsweapons:day_stalker,soulsweapons:draugr_boss,soulsweapons:evil_forlorn,soulsweapons:forlorn,soulsweapons:frost_giant,soulsweapons:moonknight,soulsweapons:night_prowler,soulsweapons:night_shade,soulsweapons:remnant,soulsweapons:returning_knight,soulsweapons:rime_spectre,soulsweapons:soul_reaper_ghost,soulsweapons:withered_demon,spellbladenext:magus,supplementaries:red_merchant,swampier_swamps:dragonfly,testosterone:rat,the_bumblezone:bee_queen,the_bumblezone:beehemoth,the_bumblezone:honey_slime,the_bumblezone:rootmin,the_bumblezone:sentry_watcher,the_bumblezone:variant_bee,vinery:mule,vinery:wandering_winemaker";
  /**
   * Split once from TYPE_TABLE on first use by typeId or eatableTypes; stored meal types are
   * indexes into it, so inserting, removing or reordering entries changes the creature an existing
   * index names, while appending keeps old indexes.
   */
  private static String[] types;

  /** The creature id for a meal type index, or null when the index is out of range. */
  static String typeId(int type) {
    // A negative or too-large index gives null, which creatureName shows as "UNKNOWN MEAL".
    if (types == null) {
      types = TYPE_TABLE.split(",");
    }
    return type >= 0 && type < types.length ? types[type] : null;
  }

  /**
   * A copy, so callers cannot change the cached array.
   */
  public static String[] eatableTypes() {
    if (types == null) {
      types = TYPE_TABLE.split(",");
    }
    return types.clone();
  }

  /** The display name for a creature id; an empty id reads as "NO CRAVING YET". */
  static String nameOf(String id) {
    // Uses the registered type's display name; when the id does not parse or is not registered,
    // falls back to the text after the first colon with underscores as spaces, or the whole id
    // when it has no colon, then applies GluttonySign.upper.
    if (id == null || id.isEmpty()) {
      return "NO CRAVING YET";
    }
    class_2960 parsed = class_2960.method_12829(id);
    class_1299<?> type = parsed == null ? null : class_7923.field_41177.method_17966(parsed).orElse(null);
    return GluttonySign.upper(type == null ? id.substring(id.indexOf(':') + 1).replace('_', ' ') : type.method_5897().getString());
  }

  /**
   * A new stack on each call, with no caching, unlike creatureIcon.
   */
  static class_1799 itemStackFor(String id) {
    return new class_1799(itemFor(id));
  }

  /**
   * Builds the translation key "entity.<namespace>.<path>" with '/' turned into '.':
   * "minecraft:zombie" becomes "entity.minecraft.zombie".
   */
  static String creatureName(int type) {
    String id = typeId(type);
    if (id == null) {
      return "UNKNOWN MEAL";
    }
    int colon = id.indexOf(':');
    String path = id.substring(colon + 1);
    String key = "entity." + id.substring(0, colon) + "." + path.replace('/', '.');
    String name = class_2561.method_43471(key).getString();
    if (name.isEmpty() || name.equals(key)) {
      // No translation: fall back to the id's path.
      name = path.replace('_', ' ').replace('/', ' ');
    }
    return GluttonySign.upper(name);
  }

  static class_1799 creatureIcon(int type) {
    // Each type's item is computed once and kept in ICONS; an out-of-range type caches the
    // fallback item under its index.
    return new class_1799(ICONS.computeIfAbsent(type, t -> itemFor(typeId(t))));
  }

  /**
   * Checks in order: the fallback item for a null or unparseable id, then the egg for a registered
   * entity type that has one, then HEADS, then the fallback item.
   */
  private static class_1792 itemFor(String id) {
    if (id == null) {
      return class_1802.field_8511;
    }
    class_2960 parsed = class_2960.method_12829(id);
    if (parsed == null) {
      return class_1802.field_8511;
    }
    class_1299<?> entity = class_7923.field_41177.method_17966(parsed).orElse(null);
    if (entity != null) {
      class_1826 egg = class_1826.method_8019(entity);
      if (egg != null) {
        return egg;
      }
    }
    return HEADS.getOrDefault(id, class_1802.field_8511);
  }

  /**
   * Place is 1-based: place 1 names POOL[0]; 0 or anything past POOL's 24 entries gives "NO
   * CRAVING YET".
   */
  static String poolName(int place) {
    if (place < 1 || place > POOL.length) {
      return "NO CRAVING YET";
    }
    class_1299<?> type = class_7923.field_41177.method_17966(new class_2960(POOL[place - 1])).orElse(null);
    // Same fallback as nameOf: the registered display name, or the text after the colon with
    // spaces for underscores.
    return GluttonySign.upper(type == null ? POOL[place - 1].substring(POOL[place - 1].indexOf(':') + 1).replace('_', ' ') : type.method_5897().getString());
  }

  /**
   * Out-of-range places get the fallback item without touching the cache; valid ones are cached
   * under -place, so they never collide with meal types 0 and up.
   */
  static class_1799 poolIcon(int place) {
    if (place < 1 || place > POOL.length) {
      return new class_1799(class_1802.field_8511);
    }
    return new class_1799(
        ICONS.computeIfAbsent(-place, t -> itemFor(POOL[place - 1])));
  }

  /** The craving pool, addressed by 1-based place. */
  static final String[] POOL = {
    "minecraft:zombie", "minecraft:skeleton", "minecraft:spider", "minecraft:cave_spider",
    "minecraft:creeper", "minecraft:enderman", "minecraft:witch", "minecraft:pillager",
    "minecraft:vindicator", "minecraft:piglin", "minecraft:hoglin", "minecraft:blaze",
    "minecraft:wither_skeleton", "minecraft:husk", "minecraft:drowned", "minecraft:stray",
    "minecraft:slime", "minecraft:magma_cube", "minecraft:phantom", "minecraft:zombified_piglin",
    "minecraft:silverfish", "minecraft:guardian", "minecraft:evoker", "minecraft:vex"
  };
}
