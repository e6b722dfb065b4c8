package dev.prince.grimwake.gluttonysign;

import dev.prince.grimwake.OriginAbilityStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_4174;
import net.minecraft.class_7923;

/**
 * The table view of the gluttony sign: the stash laid out as plates on three rings, 18 to a
 * course, plus the sideboard, pantry, shelves, plate card and move pages.
 */
public final class GluttonyTable {
  private GluttonyTable() {}

  // The board geometry: the table's centre, its radius and where it is clipped.
  public static final float CX = 218f, CY = 206f, R = 146f, CLIP_Y = 201.5f;
  public static final float[] RING_R = {63f, 96f, 128f};
  public static final float[] PLATE_R = {11f, 12f, 12f};
  // The item icon size on each ring's plates.
  public static final float[] ITEM = {17f, 18.5f, 18.5f};

  /** Plate angles in degrees, per ring. */
  static final float[][] ANGLE = {{204f, 232f, 308f, 336f}, {200f, 228f, 256f, 284f, 312f, 340f}, {196f, 217.14f, 238.29f, 259.43f, 280.57f, 301.71f, 322.86f, 344f}};

  /**
   * This must equal the plate count of the three rings, 4 + 6 + 8. The course paging, the plate
   * hits and platesForTests all assume it.
   */
  public static final int PER_COURSE = 18;
  // The bust behind the table.
  public static final float BUST_X = 218f, BUST_BASE = 212f, BUST_PX = 4.6f, BUST_LOOK = 12f;
  public static final int LAY_TICKS = 48;
  public static final int TURN_TICKS = 14;
  // Ticks after a plate is served before it can be clicked.
  static final int LANDED = 9;

  // Ring and in-ring index of a plate slot: 4, 6 and 8 plates from the near ring out.
  public static int ring(int slot) {
    // Slots 0-3 form the near ring, 4-9 the middle and 10-17 the far ring: 4 + 6 + 8 = 18 =
    // PER_COURSE. Each ANGLE row must keep exactly that many entries, or angle() indexes past its
    // row.
    return slot < 4 ? 0 : slot < 10 ? 1 : 2;
  }

  public static int inRing(int slot) {
    return slot < 4 ? slot : slot < 10 ? slot - 4 : slot - 10;
  }

  public static float angle(int slot) {
    return ANGLE[ring(slot)][inRing(slot)];
  }

  public static float plateR(int slot) {
    return PLATE_R[ring(slot)];
  }

  public static float itemSize(int slot) {
    return ITEM[ring(slot)];
  }

  public static float x(int slot, float shift) {
    // The shift in degrees is added to the plate's fixed angle, so the same formula places a plate
    // at rest (shift 0) or part way through a turn.
    return CX + RING_R[ring(slot)] * (float) Math.cos(Math.toRadians(angle(slot) + shift));
  }

  public static float y(int slot, float shift) {
    return CY + RING_R[ring(slot)] * (float) Math.sin(Math.toRadians(angle(slot) + shift));
  }

  /** The plate's outline timing: further rings and later slots come later. */
  public static float outlineAt(int slot) {
    // For example, slot 12 is ring 2, index 2: 6 + 2 * 2.5 + 2 * 0.6 = 12.2.
    return 6f + ring(slot) * 2.5f + inRing(slot) * 0.6f;
  }

  /** Ticks until this plate has come to rest. Far rings land later. */
  public static int servedAt(int slot) {
    // For example, slot 12 gives 18 + 2 * 6 + 2 = 32 ticks. Slot 0 gives 18 ticks and slot 17
    // gives 18 + 12 + 7 = 37.
    return 18 + ring(slot) * 6 + inRing(slot);
  }

  // The filter chips and their boxes. GEAR is everything that is not food.
  static final String[] FILTERS = {"ALL", "MEAT", "CROPS", "SWEETS", "GEAR"};
  static final int ALL = 0, MEAT = 1, CROPS = 2, SWEETS = 3, GEAR = 4;
  static final float[][] FILTER_BOX = {{296f, 16f, 330f, 29f}, {336f, 16f, 372f, 29f}, {378f, 16f, 414f, 29f}, {330f, 35f, 372f, 48f}, {378f, 35f, 414f, 48f}};

  // What the table says while the bank can't be read.
  private static final String STASH_BUSY = "Your stash is busy or unavailable right now. Try again in a moment.";

  static final String[] SORTS = {"STASH", "A-Z", "MOST"};
  static final int ORDER = 0, NAME = 1, MOST = 2;
  static final int LETTERS = 28;

  // The chosen sort, per player; it outlives the menu.
  private static final Map<UUID, Integer> SORT = new HashMap<>();

  // Chip boxes: x0, y0, x1, y1.
  static final float[] COURSE_PREV = {16f, 37f, 30f, 51f}, COURSE_NEXT = {100f, 37f, 114f, 51f};
  static final float[] STORE = {16f, 66f, 90f, 81f}, FIND = {16f, 87f, 90f, 102f};
  static final float[] SHELF_CHIP = {16f, 108f, 84f, 122f};
  static final float[] LETTER_PREV = {342f, 56f, 352f, 70f}, LETTER_MID = {358f, 56f, 400f, 70f}, LETTER_NEXT = {406f, 56f, 416f, 70f};
  static final float[] SORT_BOX = {344f, 76f, 414f, 90f}, EXPORT = {344f, 96f, 414f, 110f};
  static final float[] BAG = {372f, 148f, 414f, 162f}, TOOLS = {372f, 168f, 414f, 182f};

  // Colours.
  static final int GOLD = 0xE2BA54, BILE = 0x9CCB4B, CREAM = 0xEADBC4;

  // The views. Every view is rebuilt from the State.
  static final int V_TABLE = 0, V_SIDEBOARD = 1, V_PANTRY = 2, V_SHELVES = 3, V_DETAIL = 4, V_MOVE = 5;
  static final String[] VIEW_NAMES = {"TABLE", "SIDEBOARD", "PANTRY", "SHELVES", "PLATE", "MOVE"};

  // The categories the bank files into. LIBRARY holds the enchanted books: they cannot be
  // moved off it, and nothing is moved onto it.
  static final String[] SHELF = {"ALL", "FOOD", "WEAPONS", "BLOCKS", "MATERIALS", "LIBRARY", "MOB EGGS"};
  static final int LIBRARY = 5;
  // The icons on the shelves' cards.
  private static final class_1792[] SHELF_ICON = {
    class_1802.field_8106, class_1802.field_8176, class_1802.field_8371, class_1802.field_20390,
    class_1802.field_8620, class_1802.field_8598, class_1802.field_8493
  };
  static final int[] MOVE_TO = {1, 2, 3, 4, 6, 0}; // the move page's destinations; 0 lets the bank sort it

  /**
   * One bank row as the table shows it.
   *
   * @param row the bank slot and its full tag
   * @param name the item's name
   * @param id the item id, what FIND matches
   * @param kind the filter it falls under: MEAT, CROPS, SWEETS or GEAR
   * @param hot whether the id reads as cooked food
   * @param shelf the bank category it is filed under
   */
  record Entry(
      OriginAbilityStorage.Row row,
      class_1799 stack,
      String name,
      String id,
      int kind,
      boolean hot,
      int shelf
  ) {}

  /** One read of the bank, shaped into a page's worth of plates plus what the header needs. */
  record Model(List<Entry> shown, int used, int capacity, int course, int courses, int matched, int total, boolean available) {}

  /** The table's state for one open menu. */
  static final class State {
    int course, filter, letter; // letter 0 is ALL; 1..26 are A..Z; 27 is the rest
    int view; // V_*
    int shelf; // the shelf on the table (0 is every shelf)
    String findItem = ""; // the find: an item id (find held) ...
    String findText = ""; // ... or a lowercase word to find by
    String findLabel = ""; // the name FIND wears
    class_1799 stored; // the stack just stored, to find it again after the merge
    int storedCount;
    class_2499 storedBefore; // the bank's rows before the store, to tell which row took it
    int justSlot = -1; // the plate a store has just laid, or -1
    int findSlot = -1; // where the find landed this course, or -1
    long justAt = -1_000L; // the moment a store laid its plate
    long laidAt = -1_000L; // the moment the table was last laid
    long turnAt = -1_000L;
    long reachAt = -1_000L; // the moment the hand last went for the hoard
    long chewAt = -1_000L;
    int turnDir;
    class_2499 prev = new class_2499(); // the plates a turn is leaving
    boolean bag; // STORE BAG is in progress
    boolean dirty = true;
    boolean findJump; // the find should turn to the course that holds its answer
    String hover = ""; // the hovered plate's text, "" for none
    Model model;
    String exportLabel = "EXPORT ALL"; // the export chip's label
    // Every entry from the last read, for the views that are not the table.
    List<Entry> all = List.of();
    // The stash's personal icon; empty when unset.
    class_1799 icon = class_1799.field_8037;
    // The open card, and the row asked for before the next read (-1 for none).
    Entry detail;
    int pendingRow = -1;
    // A move just changed the row: the next read finds the card's entry by its stack.
    boolean detailLoose;
    // When a busy or unavailable bank is read again.
    long retryAt = -1L;
    int retries;

    boolean finding() {
      return !findItem.isEmpty() || !findText.isEmpty();
    }
  }

  // How many times a table has been laid.
  static int lays;

  /** Lay the table: course one, every filter, shelf and find cleared, the table view. */
  static void lay(GluttonySignMenu.Open st) {
    State t = st.table;
    long now = st.menu.owner().method_37908().method_8510();
    t.course = 0;
    t.filter = ALL;
    t.letter = 0;
    t.view = V_TABLE;
    t.shelf = 0;
    t.findItem = "";
    t.findText = "";
    t.findLabel = "";
    t.findSlot = -1;
    t.justSlot = -1;
    t.stored = null;
    t.storedBefore = null;
    t.detail = null;
    t.pendingRow = -1;
    t.laidAt = now;
    t.turnAt = -1_000L;
    t.prev = new class_2499();
    t.dirty = true;
    t.hover = "";
    t.retries = 0;
    t.retryAt = -1L;
    // This counts lays across every player and menu, not per table.
    lays++;
    st.message = "STASH: the table is laid. Your hoard comes round, course by course.";
  }

  /**
   * Turn the board to another view. The table view takes the given shelf from course one
   * with the filter and letter cleared; the card views wait for the given row.
   */
  static void show(GluttonySignMenu.Open st, int view, int shelf, int row) {
    State t = st.table;
    t.view = view;
    t.hover = "";
    t.dirty = true;
    if (view == V_TABLE) {
      // The shelf is clamped to 0..6, the indices of SHELF.
      t.shelf = Math.max(0, Math.min(6, shelf));
      t.course = 0;
      t.filter = ALL;
      t.letter = 0;
    }
    if (view == V_DETAIL || view == V_MOVE) {
      t.detail = null;
      t.pendingRow = row;
    }
    st.message = view == V_TABLE && t.shelf == LIBRARY
        ? "THE LIBRARY: your enchanted books, laid on the table."
        : "";
  }

  /**
   * A busy or unavailable bank is read again once its retry time has passed.
   * True on the tick it asks again.
   */
  static boolean retry(GluttonySignMenu.Open st) {
    State t = st.table;
    // A retry is only due while the last read failed and no bag store is running; retryAt of -1
    // means none is scheduled.
    if (t.model == null || t.model.available() || t.bag || t.retryAt < 0L) {
      return false;
    }
    if (st.menu.owner().method_37908().method_8510() < t.retryAt) {
      return false;
    }
    t.dirty = true;
    return true;
  }

  /**
   * One step back. On the table itself this clears the shelf; false when there is nothing
   * left to step back from.
   */
  static boolean back(GluttonySignMenu.Open st) {
    State t = st.table;
    switch (t.view) {
      case V_SIDEBOARD -> { t.view = V_TABLE; st.message = ""; }
      case V_PANTRY, V_SHELVES -> { t.view = V_SIDEBOARD; st.message = ""; }
      case V_DETAIL -> { t.view = V_TABLE; t.detail = null; st.message = ""; }
      case V_MOVE -> { t.view = V_DETAIL; st.message = ""; }
      default -> {
        // On the table with no shelf chosen there is nothing to step back from, and the caller
        // gets false.
        if (t.shelf <= 0) return false;
        t.shelf = 0;
        t.course = 0;
        t.dirty = true;
        st.message = "Every shelf is on the table again.";
      }
    }
    t.hover = "";
    return true;
  }

  // The bank's data, only when it belongs to this player.
  private static class_2487 bank(class_3222 p) {
    OriginAbilityStorage.View view = OriginAbilityStorage.view(p, 0, 0);
    class_2487 bank = view == null ? null
        : p.method_5682().method_22827().method_22546(OriginAbilityStorage.WORK).method_10562("bank");
    // The bank is used only when its owner UUID is this player's; any other bank, or none, gives
    // null.
    return bank != null && bank.method_25928("owner") && p.method_5667().equals(bank.method_25926("owner")) ? bank : null;
  }

  // Reads the bank into the model: the entries, the icon, the open card, a just-stored
  // plate and the course to show.
  private static void refresh(class_3222 p, State t) {
    t.dirty = false;
    long time = p.method_37908().method_8510();
    OriginAbilityStorage.View view = OriginAbilityStorage.view(p, 0, 0);
    class_2487 bank = view == null ? null
        : p.method_5682().method_22827().method_22546(OriginAbilityStorage.WORK).method_10562("bank");
    boolean ours = bank != null && bank.method_25928("owner") && p.method_5667().equals(bank.method_25926("owner"));
    if (!ours) {
      // Ask again next tick for the first few tries, then every ten ticks.
      t.retryAt = time + (t.retries++ < 3 ? 1 : 10);
      // An unavailable read shows no plates and one course, and available is false. build keeps an
      // open card in that state instead of dropping back to the table.
      t.model = new Model(List.of(), 0, 0, 0, 1, 0, 0, false);
      return;
    }
    // A read that succeeds right after failed ones restarts the laying animation.
    if (t.retries > 0 && time - t.laidAt < 20L) {
      t.laidAt = time;
    }
    t.retries = 0;
    t.retryAt = -1L;
    class_2499 rows = bank.method_10554("items", 10);
    ArrayList<Entry> all = new ArrayList<>();
    for (int i = 0; i < rows.size(); i++) {
      class_2487 row = rows.method_10602(i);
      class_1799 stack;
      try {
        // A row tag that fails to parse becomes an empty stack instead of aborting the read, and
        // its name reads "Unknown item".
        stack = class_1799.method_7915(row.method_10562("item"));
      } catch (RuntimeException bad) {
        stack = class_1799.field_8037; // an unreadable tag shows as an unknown item
      }
      String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
      all.add(new Entry(new OriginAbilityStorage.Row(i, row.method_10553()), stack,
          stack.method_7960() ? "Unknown item" : stack.method_7964().getString(), id,
          kind(stack, id), hot(id), row.method_10550("category")));
    }
    t.all = List.copyOf(all);
    try {
      t.icon = bank.method_10573("icon", 10)
          ? class_1799.method_7915(bank.method_10562("icon"))
          : class_1799.field_8037;
    } catch (RuntimeException bad) {
      t.icon = class_1799.field_8037;
    }
    // A requested row opens its card; an open card is found again in the new read.
    if (t.pendingRow >= 0) {
      t.detail = t.pendingRow < all.size() ? all.get(t.pendingRow) : null;
      t.pendingRow = -1;
    } else if (t.detail != null) {
      // The same index first, then any row with the same data; after a move, any equal stack.
      Entry was = t.detail, found = null;
      int at = was.row().index();
      // The match tries the same index with identical row data first, then the first row anywhere
      // with identical data. The looser stack match runs only right after a move, because a move
      // changes the row's data.
      if (at < all.size() && all.get(at).row().data().equals(was.row().data())) found = all.get(at);
      else for (Entry e : all) {
        if (e.row().data().equals(was.row().data())) { found = e; break; }
      }
      if (found == null && t.detailLoose) {
        for (Entry e : all) {
          if (class_1799.method_7973(e.stack(), was.stack())) { found = e; break; }
        }
      }
      t.detail = found;
    }
    // detailLoose lasts for a single read, so later reads go back to strict matching.
    t.detailLoose = false;
    Entry target = null;
    class_1799 stored = t.stored;
    if (stored != null) {
      // The store went through if the hand changed. The stack either opened a new row (the
      // last matching one) or merged into a row that differs from the rows before.
      class_1799 now = p.method_6047();
      // The hand counts as changed if it is now empty, holds a different kind of stack, or holds
      // fewer than before. A deposit that took nothing leaves all three false, and no plate is
      // marked as just served.
      boolean moved = now.method_7960() || !class_1799.method_31577(now, stored) || now.method_7947() < t.storedCount;
      if (moved && t.storedBefore != null) {
        // If the bank gained a row, the stack opened a new one, and the highest-index matching row
        // is taken as it. Otherwise it merged, and the earlier rows are matched off one at a time:
        // the first row left over that matches the stored stack is the one that took it.
        if (all.size() > t.storedBefore.size()) {
          for (Entry e : all) if (class_1799.method_31577(e.stack(), stored) && (target == null || e.row().index() > target.row().index())) target = e;
        } else {
          // One equal earlier row is removed per current row, so duplicate rows cancel pair by
          // pair. A row repeated twice before and three times now leaves exactly one over.
          ArrayList<class_2520> before = new ArrayList<>(t.storedBefore);
          for (Entry e : all) {
            int k = before.indexOf(e.row().data());
            if (k >= 0) before.remove(k);
            else if (target == null && class_1799.method_31577(e.stack(), stored)) target = e;
          }
        }
      }
      t.stored = null;
      t.storedCount = 0;
      t.storedBefore = null;
    }
    // A stored stack the filters hide clears them, so it is on the table.
    List<Entry> rows2 = filtered(all, t, p);
    Entry served = target;
    // The filters are cleared by setting filter, letter and shelf to ALL, which only works because
    // ALL, letter 0 and shelf 0 all mean "no restriction".
    if (served != null && rows2.stream().noneMatch(e -> e.row().index() == served.row().index())) {
      t.filter = t.letter = t.shelf = ALL;
      rows2 = filtered(all, t, p);
    }
    int want = t.course;
    t.justSlot = t.findSlot = -1;
    // Turn to the course holding the stored stack.
    if (served != null) {
      // The stored row's place in the filtered list gives both the course and the slot. Row 40 of
      // the list is course 2 (40 / 18), slot 4 (40 % 18). The chew starts 16 ticks after the
      // reach.
      for (int i = 0; i < rows2.size(); i++) if (rows2.get(i).row().index() == served.row().index()) { want = i / PER_COURSE; t.justSlot = i % PER_COURSE; t.justAt = time; t.reachAt = time; t.chewAt = time + 16L; break; }
    }
    // Rounds up and never drops below one course, so an empty bank still shows "COURSE 1 / 1".
    // With 37 matching rows this gives (37 + 17) / 18 = 3 courses.
    int courses = Math.max(1, (rows2.size() + PER_COURSE - 1) / PER_COURSE);
    // The wanted course is clamped after the rows shrink, so the subList below always starts
    // within the list.
    int course = Math.max(0, Math.min(want, courses - 1));
    // A new find opens on the course that holds its first answer.
    if (t.finding() && t.findJump && t.justSlot < 0) {
      for (int i = 0; i < rows2.size(); i++) if (found(rows2.get(i), t)) { course = i / PER_COURSE; break; }
    }
    t.findJump = false;
    t.course = course;
    List<Entry> shown = List.copyOf(rows2.subList(course * PER_COURSE, Math.min(rows2.size(), course * PER_COURSE + PER_COURSE)));
    if (t.finding()) for (int i = 0; i < shown.size(); i++) if (found(shown.get(i), t)) { t.findSlot = i; break; }
    t.model = new Model(shown, view.used(), view.capacity(), course, courses, rows2.size(), rows.size(), true);
  }

  // The entries that pass the shelf, filter and letter, in the player's order.
  private static List<Entry> filtered(List<Entry> all, State t, class_3222 p) {
    ArrayList<Entry> rows = new ArrayList<>();
    for (Entry e : all) if (matches(e, t)) rows.add(e);
    rows.sort(order(sort(p)));
    return rows;
  }

  static boolean matches(Entry e, State t) {
    if (t.shelf > 0 && e.shelf() != t.shelf) return false;
    if (t.filter != ALL && e.kind() != t.filter) return false;
    // Letters 1-26 match that initial letter. Letter 27 matches any name whose first character is
    // outside A-Z, digits and symbols included, and an empty name is read as a space so it falls
    // there too.
    if (t.letter > 0) { // the last letter takes every name not starting with A..Z
      char c = e.name().isEmpty() ? ' ' : Character.toUpperCase(e.name().charAt(0));
      boolean rest = c < 'A' || c > 'Z';
      if (t.letter <= 26 ? c != 'A' + t.letter - 1 : !rest) return false;
    }
    return true;
  }

  // What the find hunts by: the item id when it was a held item, words when it read a page.
  static boolean found(Entry e, State t) {
    if (!t.findItem.isEmpty()) return t.findItem.equals(e.id());
    // A text find matches the lowercase name, or the id with spaces turned into underscores.
    // "cooked beef" matches the id minecraft:cooked_beef.
    return !t.findText.isEmpty() && (e.name().toLowerCase(java.util.Locale.ROOT).contains(t.findText)
        || e.id().contains(t.findText.replace(' ', '_')));
  }

  // The index is the tiebreaker in every order.
  static java.util.Comparator<Entry> order(int sort) {
    // Every order ends on the row index, so equal names or counts keep the bank's order and the
    // course pages stay stable between reads.
    var index = java.util.Comparator.<Entry>comparingInt(e -> e.row().index());
    var name = java.util.Comparator.<Entry, String>comparing(e -> e.name().toLowerCase(java.util.Locale.ROOT)).thenComparing(index);
    return switch (sort) {
      case NAME -> name;
      // Counts are negated so the largest stacks come first; ties fall back to name, then index.
      case MOST -> java.util.Comparator.<Entry>comparingInt(e -> -e.stack().method_7947()).thenComparing(name);
      default -> index;
    };
  }

  /** The player's order, wrapped into SORTS; unset reads as ORDER. */
  static int sort(class_3222 p) {
    // A stored value outside 0..2 wraps instead of indexing SORTS out of range.
    return Math.floorMod(SORT.getOrDefault(p.method_5667(), ORDER), SORTS.length);
  }

  // The ids and words that decide an item's kind.
  private static final Set<String> SWEET = Set.of("minecraft:cake", "minecraft:cookie", "minecraft:pumpkin_pie", "minecraft:honey_bottle", "minecraft:sugar",
      "minecraft:sweet_berries", "minecraft:glow_berries", "minecraft:golden_apple", "minecraft:enchanted_golden_apple", "minecraft:honeycomb", "minecraft:chorus_fruit");
  private static final Set<String> FLESH = Set.of(
      "minecraft:spider_eye", "minecraft:fermented_spider_eye", "minecraft:rabbit_stew", "minecraft:rabbit_foot", "minecraft:egg", "minecraft:turtle_egg");
  private static final Set<String> CROP = Set.of(
      "minecraft:wheat", "minecraft:wheat_seeds", "minecraft:beetroot_seeds", "minecraft:melon_seeds", "minecraft:pumpkin_seeds", "minecraft:pumpkin", "minecraft:melon",
      "minecraft:sugar_cane", "minecraft:cocoa_beans", "minecraft:nether_wart", "minecraft:hay_block", "minecraft:kelp", "minecraft:brown_mushroom", "minecraft:red_mushroom",
      "minecraft:carved_pumpkin", "minecraft:bamboo", "minecraft:cactus", "minecraft:torchflower_seeds", "minecraft:pitcher_pod");
  private static final String[] SWEET_WORDS = {"cake", "cookie", "pie", "candy", "chocolate", "honey", "sweet", "sugar", "jam", "donut", "doughnut", "muffin", "tart",
      "pudding", "ice_cream", "syrup", "caramel", "cupcake", "brownie"};
  private static final String[] FLESH_WORDS = {"beef", "pork", "mutton", "chicken", "rabbit", "cod", "salmon", "fish", "meat", "flesh", "steak", "bacon", "ham",
      "sausage", "jerky", "tentacle", "calamari", "crab", "shrimp"};

  /** Meat / crops / sweets / gear, from the id lists first, then the food data and the id's words. */
  static int kind(class_1799 stack, String id) {
    // With no colon in the id, indexOf gives -1 and path is the whole id.
    String path = id.substring(id.indexOf(':') + 1);
    // The fixed id lists are checked before the food data. That keeps sweet berries, honey and
    // golden apples as sweets and spider eyes as meat, whatever their food data says.
    if (SWEET.contains(id)) return SWEETS;
    if (FLESH.contains(id)) return MEAT;
    if (CROP.contains(id)) return CROPS;
    class_1792 item = stack.method_7909();
    // Food: meat by its food data, then sweets and meat by the words in its id; the rest are crops.
    if (item.method_19263()) {
      class_4174 food = item.method_19264();
      if (food != null && food.method_19232()) return MEAT;
      // Sweet words are checked before flesh words, so an id containing both is sorted as a sweet.
      for (String w : SWEET_WORDS) if (path.contains(w)) return SWEETS;
      for (String w : FLESH_WORDS) if (path.contains(w)) return MEAT;
      return CROPS;
    }
    if (stack.method_31574(class_1802.field_17534)) return SWEETS;
    return GEAR;
  }

  /** Whether the id reads as cooked food. */
  static boolean hot(String id) {
    String path = id.substring(id.indexOf(':') + 1);
    return path.startsWith("cooked_") || path.contains("stew") || path.contains("soup") || path.startsWith("baked_") || path.contains("roast")
        || path.equals("bread") || path.equals("pumpkin_pie");
  }

  /** The stack's enchantments as their printed names, comma-joined; "" for none. */
  static String enchantments(class_1799 stack) {
    try {
      // Any failure while reading the enchantments gives "" instead of breaking the hover or the
      // card.
      Map<class_1887, Integer> list = class_1890.method_8222(stack);
      if (list.isEmpty()) return "";
      ArrayList<String> out = new ArrayList<>();
      list.forEach((e, lvl) -> out.add(e.method_8179(lvl).getString()));
      return String.join(", ", out);
    } catch (RuntimeException bad) {
      return "";
    }
  }

  /** Run the bank's own commands with the menu's chat output kept quiet. */
  private static void runBank(class_3222 p, String... commands) {
    // The finally block clears the quiet flag even if a command throws, so later chat output is
    // never left muted.
    GluttonySignMenu.quiet = true;
    try {
      for (String c : commands) GluttonySignMenu.run(p, c);
    } finally {
      GluttonySignMenu.quiet = false;
    }
  }

  /**
   * Answer the board's keys. A plate click takes that stack back; a sneak-click opens its card.
   */
  static void click(class_3222 p, GluttonySignMenu.Open st, String id, boolean sneak) {
    State t = st.table;
    long now = p.method_37908().method_8510();
    if (t.model == null || t.dirty) refresh(p, t);
    Model m = t.model;
    if (id.startsWith("tb:plate:")) {
      if (t.view != V_TABLE) return;
      int k;
      // 9 is the length of "tb:plate:". Index checks against the shown list keep a stale or forged
      // slot from touching a row.
      try { k = Integer.parseInt(id.substring(9)); } catch (NumberFormatException e) { return; }
      if (k < 0 || k >= m.shown().size()) return;
      // A plate still landing or turning cannot be taken.
      if (now < t.laidAt + servedAt(k) + LANDED || now < t.turnAt + TURN_TICKS) {
        st.message = "That plate is still being served. Wait for it to land.";
        return;
      }
      Entry e = m.shown().get(k);
      if (sneak) {
        t.view = V_DETAIL;
        t.detail = e;
        t.hover = "";
        st.message = "";
        return;
      }
      String answer = OriginAbilityStorage.withdraw(p, e.row());
      boolean ok = answer.startsWith("Withdrew");
      st.message = ok ? e.name() + " x" + e.stack().method_7947() + " is back in your hands." : answer;
      if (ok) { t.reachAt = now; t.chewAt = -1_000L; }
      t.dirty = true;
      t.hover = "";
      return;
    }
    switch (id) {
      case "tb:prev", "tb:next" -> {
        // Sneak-click turns to the first or last course.
        int to = sneak ? (id.endsWith("next") ? m.courses() - 1 : 0)
            : m.course() + (id.endsWith("next") ? 1 : -1);
        to = Math.max(0, Math.min(to, m.courses() - 1));
        if (to != m.course()) {
          // The old course's plates are kept for the turn animation.
          t.prev = plates(m.shown(), t);
          t.turnAt = now;
          t.turnDir = to > m.course() ? 1 : -1;
          t.course = to;
          t.findSlot = -1;
          st.message = "COURSE " + (to + 1) + " / " + m.courses() + ": the table turns. The next "
              + PER_COURSE + " stacks come round.";
        }
        t.dirty = true;
      }
      case "tb:store" -> {
        // Remember the held stack and the bank's rows, so the next read can find where it went.
        class_1799 held = p.method_6047();
        // The held stack, its count and the bank's rows are captured before depositHand runs,
        // because the refresh compares against them. With an empty hand none of this is recorded.
        t.stored = held.method_7960() ? null : held.method_7972();
        t.storedCount = held.method_7947();
        class_2487 before = held.method_7960() ? null : bank(p);
        t.storedBefore = before == null ? null : before.method_10554("items", 10).method_10612();
        String answer = OriginAbilityStorage.depositHand(p);
        st.message = answer.startsWith("Stored") && t.stored != null
            ? t.stored.method_7964().getString() + " x" + t.storedCount + " is served on the table."
            : answer;
        t.dirty = true;
        t.findItem = "";
        t.findText = "";
        t.findLabel = "";
      }
      case "tb:find" -> {
        st.message = find(p, t);
        // The refresh runs at once instead of waiting for dirty, so findSlot is current when the
        // "not on the table" message is chosen.
        refresh(p, t);
        if (t.finding() && t.findSlot < 0) {
          st.message = "No " + t.findLabel.toLowerCase(java.util.Locale.ROOT) + " on the table"
              + (t.filter == ALL && t.letter == 0 && t.shelf == 0 ? "." : " under this filter. Pick ALL.");
        }
      }
      case "tb:letter-prev", "tb:letter-next" -> {
        // Sneak-click clears the letter.
        t.letter = sneak ? ALL : Math.floorMod(t.letter + (id.endsWith("next") ? 1 : -1), LETTERS);
        t.course = 0;
        t.dirty = true;
        st.message = "";
      }
      case "tb:letter" -> { t.letter = ALL; t.course = 0; t.dirty = true; st.message = ""; }
      case "tb:sort" -> {
        // Sneak steps the sort backwards. The choice is kept per player in SORT, not in the menu
        // state.
        int n = Math.floorMod(sort(p) + (sneak ? -1 : 1), SORTS.length);
        SORT.put(p.method_5667(), n);
        t.course = 0;
        t.dirty = true;
        st.message = n == MOST ? "Sorted: MOST. The biggest stacks sit nearest him."
            : n == NAME ? "Sorted: A-Z, from the near ring out." : "Sorted: STASH, the order the hoard was stored in.";
      }
      case "tb:export" -> {
        // A shelf table exports that shelf; a food filter exports the Food shelf; otherwise everything.
        int category = t.shelf > 0 ? t.shelf : (t.filter == MEAT || t.filter == CROPS || t.filter == SWEETS) ? MEAT : ALL;
        int before = m.used();
        OriginAbilityStorage.export(p, category);
        refresh(p, t);
        // The count of exported stacks is taken from how much `used` dropped across a fresh read,
        // not from what the bank function returns.
        int moved = before - t.model.used();
        String what = category == ALL ? "" : " from the " + SHELF[category] + " shelf";
        st.message = !t.model.available() ? STASH_BUSY
            : moved > 0 ? "Exported " + moved + (moved == 1 ? " stack" : " stacks") + what
            + " into the container. Overflow stays on the table."
            : "Nothing exported. Carry an empty chest or barrel, and face open ground. See the chat.";
      }
      case "tb:bag" -> {
        String answer = OriginAbilityStorage.depositInventory(p);
        // The bag flag is only set when hr.job reads 9 or more right after the deposit. Otherwise
        // the deposit's own answer is shown and tickBag never starts watching.
        t.bag = GluttonySignPages.score(p.method_5682(), p, "hr.job") >= 9;
        st.message = t.bag ? "STORE BAG: your main inventory is carried to the table. Hotbar and armour stay with you."
            : answer;
        if (t.bag) t.reachAt = now;
      }

      // The sideboard, the shelves and the pantry.
      case "tb:tools" -> { t.view = V_SIDEBOARD; st.message = ""; }
      case "tb:table" -> { t.view = V_TABLE; t.detail = null; st.message = ""; }
      case "tb:open:pantry" -> { t.view = V_PANTRY; st.message = ""; }
      case "tb:open:shelves" -> { t.view = V_SHELVES; st.message = ""; }
      case "tb:open:library" -> shelf(st, LIBRARY);
      case "tb:shelf-clear" -> shelf(st, ALL);
      case "tb:pantry:expand" -> {
        int before = m.capacity();
        runBank(p, "function hoarder:expand");
        refresh(p, t);
        int after = t.model.capacity();
        // Growth is judged by comparing capacity before and after a fresh read.
        st.message = after > before
            ? "The stash grew to " + after + " stacks. Extra chests stay with you."
            : p.method_6047().method_31574(class_1802.field_8106)
                ? "The stash keeps its size: only the Hoarder enlarges it with chests. Nothing was taken."
                : "Hold empty chests to expand the stash. See the chat.";
      }
      case "tb:pantry:pack" -> {
        int before = m.used();
        runBank(p, "function hoarder:crates/export");
        refresh(p, t);
        int moved = before - t.model.used();
        st.message = !t.model.available() ? STASH_BUSY
            : moved > 0
            ? "Packed " + moved + (moved == 1 ? " stack" : " stacks") + " into a chest. Place it to unpack them."
            : "Nothing packed. Hold one empty chest, or free a slot. See the chat.";
      }
      case "tb:pantry:icon" -> {
        if (p.method_6047().method_7960()) {
          st.message = "Hold the item you want as your stash icon.";
          break;
        }
        runBank(p, "function hoarder:ui/icon/set");
        refresh(p, t);
        // The icon only counts as set if, after the bank function runs, it is the held item.
        st.message = !t.icon.method_7960() && t.icon.method_31574(p.method_6047().method_7909())
            ? "Your stash icon is now " + t.icon.method_7964().getString() + ". The held item stays yours."
            : "The icon did not change. See the chat.";
      }
      case "tb:pantry:reset" -> {
        runBank(p, "function hoarder:ui/icon/reset");
        refresh(p, t);
        st.message = t.icon.method_7960() ? "Your stash icon is the original again."
            : "The icon did not change. See the chat.";
      }

      // The plate's card and the move page.
      case "tb:detail:take" -> {
        Entry e = t.detail;
        if (e == null) { t.view = V_TABLE; st.message = "That stack is no longer on the table."; break; }
        String answer = OriginAbilityStorage.withdraw(p, e.row());
        boolean ok = answer.startsWith("Withdrew");
        st.message = ok ? e.name() + " x" + e.stack().method_7947() + " is back in your hands." : answer;
        if (ok) { t.view = V_TABLE; t.detail = null; t.reachAt = now; }
        t.dirty = true;
      }
      case "tb:detail:move" -> {
        Entry e = t.detail;
        if (e == null) { t.view = V_TABLE; st.message = "That stack is no longer on the table."; break; }
        // Enchanted books never reach the move page; the MOVE SHELF chip is only dimmed for them,
        // so this refusal carries the rule.
        if (e.stack().method_31574(class_1802.field_8598)) {
          st.message = "Enchanted books stay in the Library; their levels and combining rules stay intact.";
          break;
        }
        t.view = V_MOVE;
        st.message = "";
      }
      case "tb:detail:craft" -> st.message = "Crafting from the stash is the Hoarder's own gift: the bank does not craft for a Gluttony.";
      case "tb:move:cancel" -> { t.view = V_DETAIL; st.message = ""; }
      default -> {
        if (id.startsWith("tb:filter:")) {
          int f;
          try { f = Integer.parseInt(id.substring(10)); } catch (NumberFormatException e) { return; }
          // Filter indices outside the chip range are clamped, not rejected. 10 is the length of
          // "tb:filter:".
          t.filter = Math.max(0, Math.min(FILTERS.length - 1, f));
          t.course = 0;
          t.dirty = true;
          st.message = t.filter == GEAR ? "GEAR: everything that is not food (weapons, armour, tools, gems, blocks)."
              : t.filter == ALL ? "" : FILTERS[t.filter] + " only.";
        } else if (id.startsWith("tb:shelf:")) {
          int c;
          try { c = Integer.parseInt(id.substring(9)); } catch (NumberFormatException e) { return; }
          // 9 is the length of "tb:shelf:", and the shelf is clamped to 0..6.
          shelf(st, Math.max(0, Math.min(6, c)));
        } else if (id.startsWith("tb:move:")) {
          move(p, st, id.substring(8));
        }
      }
    }
  }

  // Lay the table with one shelf only (0 for every shelf), clearing filter, letter and find.
  private static void shelf(GluttonySignMenu.Open st, int c) {
    State t = st.table;
    t.shelf = c;
    t.view = V_TABLE;
    t.course = t.filter = t.letter = 0;
    t.findItem = t.findText = t.findLabel = "";
    t.dirty = true;
    t.hover = "";
    st.message = c == ALL ? "Every shelf is on the table again."
        : c == LIBRARY ? "THE LIBRARY: your enchanted books, laid on the table."
        : "Only the " + SHELF[c] + " shelf is on the table.";
  }

  // Move the open card's item to another shelf through the bank's own function, then
  // re-read and find the entry again by its stack, since the rows may have shifted.
  private static void move(class_3222 p, GluttonySignMenu.Open st, String which) {
    State t = st.table;
    int dest;
    try {
      dest = Integer.parseInt(which);
    } catch (NumberFormatException e) {
      return;
    }
    // Only 0 and the shelves 1-4 and 6 are destinations. LIBRARY is refused here as well as
    // missing from MOVE_TO.
    if (dest < 0 || dest > 6 || dest == LIBRARY) return;
    t.dirty = true;
    // This reads again before moving, so the row index sent to the bank is that of the current
    // read and not of a stale card.
    refresh(p, t);
    Entry e = t.detail;
    if (e == null) { t.view = V_TABLE; st.message = "That stack is no longer on the table."; return; }
    // The destination goes out as 400 + dest in hr.button; the WEAPONS shelf (2) is sent as 402.
    // hr.move_rev is copied from hr.rev before the move is applied.
    runBank(p,
        "scoreboard players set @s hr.row " + e.row().index(),
        "scoreboard players operation @s hr.move_rev = @s hr.rev",
        "scoreboard players set @s hr.button " + (400 + dest),
        "function hoarder:category/apply");
    t.dirty = true;
    t.detailLoose = true;
    // The read after the move looks for the card by its stack, because the move rewrites the row's
    // data.
    refresh(p, t);
    Entry now = t.detail;
    // The move landed if the entry is still found and sits on the chosen shelf.
    boolean ok = now != null && (dest == 0 || now.shelf() == dest);
    t.view = now == null ? V_TABLE : V_DETAIL;
    st.message = !ok ? "The stack was not moved. See the chat."
        : dest == 0
            ? "Every " + e.name() + " is sorted by the bank again (now on "
                + SHELF[Math.max(0, Math.min(6, now.shelf()))] + ")."
            : "Every " + e.name() + " now sorts onto the " + SHELF[dest] + " shelf, future deposits too.";
  }

  /**
   * FIND HELD. A held book and quill finds the word on its first page; anything else finds
   * the held item. Clicking again while finding clears the find.
   */
  static String find(class_3222 p, State t) {
    if (t.finding()) {
      t.findItem = t.findText = t.findLabel = "";
      return "Find cleared.";
    }
    class_1799 held = p.method_6047();
    if (held.method_7960()) return "Hold an item to find it on the table, or a Book and Quill with a word on its first page.";
    t.findJump = true;
    if (held.method_31574(class_1802.field_8674)) {
      String w = firstPage(held);
      if (!w.isEmpty()) {
        t.findText = w.toLowerCase(java.util.Locale.ROOT);
        t.findLabel = GluttonySign.upper(w);
        return "Finding \"" + w + "\" on the table.";
      }
    }
    String name = held.method_7909().method_7848().getString();
    t.findItem = class_7923.field_41178.method_10221(held.method_7909()).toString();
    t.findLabel = GluttonySign.upper(name);
    return "FIND HELD: you hold " + name + ". Its plate is lit green.";
  }

  /** A writable book's first page, its first line, cut to 32 characters. */
  private static String firstPage(class_1799 book) {
    class_2487 tag = book.method_7969();
    if (tag == null) return "";
    class_2499 pages = tag.method_10554("pages", 8);
    if (pages.isEmpty()) return "";
    String w = pages.method_10608(0).strip();
    int nl = w.indexOf('\n');
    if (nl >= 0) w = w.substring(0, nl).strip();
    // The first line of the first page is stripped and kept to at most 32 characters. A book with
    // no tag or no pages finds nothing, and find() then falls back to finding the book and quill
    // itself.
    return w.length() > 32 ? w.substring(0, 32).strip() : w;
  }

  /**
   * The hovered plate's text: its name, count, enchantments and ring. True when it changed.
   */
  static boolean hover(GluttonySignMenu.Open st, String id) {
    State t = st.table;
    String text = "";
    if (t.view == V_TABLE && id != null && id.startsWith("tb:plate:") && t.model != null) {
      try {
        int k = Integer.parseInt(id.substring(9));
        if (k >= 0 && k < t.model.shown().size()) {
          Entry e = t.model.shown().get(k);
          String ench = enchantments(e.stack());
          text = e.name() + " x" + e.stack().method_7947() + (ench.isEmpty() ? "" : " (" + ench + ")")
              + ": click to take it back, sneak-click for its card. " + RING_NAME[ring(k)] + ".";
        }
      } catch (NumberFormatException ignored) {
      }
    }
    // True only when the text changed, so the caller can skip rebuilding for hovers that say the
    // same thing.
    if (text.equals(t.hover)) return false;
    t.hover = text;
    return true;
  }

  private static final String[] RING_NAME = {"Near ring", "Middle ring", "Far ring"};

  /** Build the current view's fields; returns the board's message line. */
  static String build(GluttonySign.Sign sign, GluttonySignMenu.Open st) {
    State t = st.table;
    class_3222 p = sign.menu.owner();
    if (t.model == null || t.dirty) refresh(p, t);
    sign.flat();
    // A card whose stack is gone falls back to the table.
    if ((t.view == V_DETAIL || t.view == V_MOVE) && t.detail == null && t.pendingRow < 0 && t.model.available()) {
      t.view = V_TABLE;
      if (st.message.isBlank()) st.message = "That stack is no longer on the table.";
    }
    return switch (t.view) {
      case V_SIDEBOARD -> sideboard(sign, st);
      case V_PANTRY -> pantry(sign, st);
      case V_SHELVES -> shelves(sign, st);
      case V_DETAIL -> t.detail == null ? waiting(sign) : detail(sign, st);
      case V_MOVE -> t.detail == null ? waiting(sign) : movePage(sign, st);
      default -> table(sign, st);
    };
  }

  // A card whose row has not been read yet.
  private static String waiting(GluttonySign.Sign sign) {
    sign.header("tb-wait", "THE TABLE", 82f, 20f, 0.50f, sign.word(6), 40f, 124f, 6);
    return "Reading your stash...";
  }

  // The table itself: the course controls, the action chips, the stock and the plates.
  private static String table(GluttonySign.Sign sign, GluttonySignMenu.Open st) {
    State t = st.table;
    class_3222 p = sign.menu.owner();
    Model m = t.model;
    sign.header("tb-title", t.shelf == LIBRARY ? "THE LIBRARY" : "THE TABLE", 82f, 20f, 0.50f, sign.word(6), 40f, 124f, 6);

    // The course arrows, active only where there is a course to turn to.
    boolean back = m.course() > 0;
    boolean more = m.course() + 1 < m.courses();
    int prev = sign.chip("label-tb-prev", "◀", COURSE_PREV[0], COURSE_PREV[1], COURSE_PREV[2], COURSE_PREV[3], 4, back ? 0 : 2, 0.25f);
    if (back) sign.hitChip("button-tb-prev", "tb:prev", prev, "label-tb-prev");
    String course = "COURSE " + (m.course() + 1) + " / " + m.courses();
    sign.textD("tb-course", course, 66f, 44f, GluttonySign.fit(course, 62f, 0.26f), sign.ink());
    int next = sign.chip("label-tb-next", "▶", COURSE_NEXT[0], COURSE_NEXT[1], COURSE_NEXT[2], COURSE_NEXT[3], 4, more ? 0 : 2, 0.25f);
    if (more) sign.hitChip("button-tb-next", "tb:next", next, "label-tb-next");
    // Up to seven dots, the strip centred on the current course.
    int dots = Math.min(m.courses(), 7);
    // The window of at most seven dots keeps the current course centred where it can. With 10
    // courses on course 8 (index 7), first = max(0, min(4, 3)) = 3, so dots 3-9 are drawn.
    int first = Math.max(0, Math.min(m.course() - 3, m.courses() - 7));
    for (int d = 0; d < dots; d++) {
      // The dots are spaced 9 apart and centred on x 66 whatever their number.
      float dx = 66f + (d - (dots - 1) / 2f) * 9f;
      boolean on = first + d == m.course();
      sign.courseDot(sign.lean(dx, 59f), 59f, 2.7f, on ? GluttonySign.rgb(GOLD) : 5, on);
    }

    boolean empty = p.method_6047().method_7960();
    chip(sign, "tb-store", "STORE HELD", STORE, 3, empty ? 18 : 16, 0.25f, "tb:store");
    String findLabel = t.finding() ? cut("FIND: " + t.findLabel, STORE[2] - STORE[0] - 6f) : "FIND HELD";
    chip(sign, "tb-find", findLabel, FIND, t.finding() ? GluttonySign.rgb(BILE) : 4, t.finding() ? 16 : 0, 0.25f, "tb:find");
    if (t.shelf > 0) chip(sign, "tb-shelf", cut(SHELF[t.shelf] + "  ✕", SHELF_CHIP[2] - SHELF_CHIP[0] - 6f),
        SHELF_CHIP, GluttonySign.rgb(GOLD), 16, 0.24f, "tb:shelf-clear");

    // The filter row; the active filter is highlighted.
    for (int i = 0; i < FILTERS.length; i++) {
      float[] b = FILTER_BOX[i];
      boolean on = t.filter == i;
      chip(sign, "tb-filter-" + i, FILTERS[i], b, on ? 3 : (i == ALL ? 5 : GluttonySign.rgb(0xD9B98A)), on ? 16 : 0, 0.24f, "tb:filter:" + i);
    }
    chip(sign, "tb-letter-prev", "◀", LETTER_PREV, 4, 0, 0.23f, "tb:letter-prev");
    chip(sign, "tb-letter", "LETTER: " + letter(t.letter), LETTER_MID, t.letter > 0 ? 3 : 4, t.letter > 0 ? 16 : 0, 0.23f, "tb:letter");
    chip(sign, "tb-letter-next", "▶", LETTER_NEXT, 4, 0, 0.23f, "tb:letter-next");
    chip(sign, "tb-sort", "SORT: " + SORTS[sort(p)], SORT_BOX, 5, 0, 0.25f, "tb:sort");

    // The export label names what the export click moves.
    t.exportLabel = t.shelf > 0 ? "EXPORT SHELF"
        : t.filter == MEAT || t.filter == CROPS || t.filter == SWEETS ? "EXPORT BANK FOOD" : "EXPORT ALL";
    chip(sign, "tb-export", t.exportLabel, EXPORT, 4, 0, 0.24f, "tb:export");
    // The stock: a fill bar, used and free.
    sign.textD("tb-stock", "STOCK", 36f, 146f, 0.24f, GOLD);
    // If capacity is 0 the bar is empty and only the used count is shown. Used above capacity
    // fills the bar to 1 and shows 0 free.
    float fill = m.capacity() > 0 ? Math.min(1f, (float) m.used() / m.capacity()) : 0f;
    sign.bar(sign.lean(15f, 157f), 157f, 42f, 6f, fill, GluttonySign.rgb(GOLD), 6, 0);
    String used = m.capacity() > 0 ? m.used() + " / " + m.capacity() : String.valueOf(m.used());
    sign.textD("tb-used", used, 36f, 168f, GluttonySign.fit(used, 44f, 0.24f), sign.ink());
    String free = m.capacity() > 0 ? Math.max(0, m.capacity() - m.used()) + " FREE" : "";
    if (!free.isEmpty()) sign.textD("tb-free", free, 36f, 178f, GluttonySign.fit(free, 44f, 0.23f), sign.faint());
    chip(sign, "tb-bag", t.bag ? "STORING..." : "STORE BAG", BAG, t.bag ? GluttonySign.rgb(GOLD) : 4, t.bag ? 16 : 0, 0.23f,
        "tb:bag");
    chip(sign, "tb-tools", "TOOLS", TOOLS, 4, 0, 0.25f, "tb:tools");
    sign.textFitD("tb-tools-sub", "PANTRY, SHELVES", 396f, 191f, 46f, 0.23f, 1, sign.faint());

    // The table field: the plates and the timings the client animates from.
    class_2487 table = new class_2487();
    table.method_10556("on", true);
    table.method_10566("items", plates(m.shown(), t));
    table.method_10566("prev", t.prev); // the course it turns from
    table.method_10544("laid", t.laidAt);
    table.method_10544("turn", t.turnAt);
    table.method_10569("dir", t.turnDir);
    table.method_10544("reach", t.reachAt);
    table.method_10544("chew", t.chewAt);
    table.method_10569("just", t.justSlot);
    table.method_10544("justAt", t.justAt);
    table.method_10569("find", t.findSlot);
    table.method_25927("owner", p.method_5667());
    sign.table(table);

    // Plate hits, after the table field.
    for (int k = 0; k < m.shown().size(); k++) {
      float x = x(k, 0f), y = y(k, 0f), r = plateR(k) + 1.5f;
      float lx = sign.lean(x, y);
      sign.hit("button-tb-plate-" + k, "tb:plate:" + k, lx - r, y - r, lx + r, y + r, null, 7, k);
    }

    if (!m.available()) return STASH_BUSY;
    if (t.bag) return "Storing your main inventory. The table is laid again when it is done.";
    if (!t.hover.isEmpty()) return t.hover;
    if (m.total() == 0) return "The table is bare. Hold food and click STORE HELD to serve it.";
    if (m.matched() == 0) return t.shelf > 0 ? "Nothing on this shelf. Click its chip to see every shelf."
        : "Nothing on the table matches. Pick ALL, or step the letter back.";
    if ("EXPORT BANK FOOD".equals(t.exportLabel)) {
      return "EXPORT BANK FOOD moves the bank's Food shelf (meat, crops, sweets); crop blocks and seeds filed elsewhere stay.";
    }
    return "Click a plate to take that exact stack back. Sneak-click a plate for its card.";
  }

  // The plates as the table field carries them: item, count, hot, find mark and keep mark.
  static class_2499 plates(List<Entry> shown, State t) {
    class_2499 list = new class_2499();
    for (Entry e : shown) {
      class_2487 c = new class_2487();
      // The icon is the display copy, so only the listed look-changing tags go to the client; the
      // count goes separately in "n".
      c.method_10566("i", display(e.stack()).method_7953(new class_2487()));
      c.method_10569("n", e.stack().method_7947());
      c.method_10556("h", e.hot());
      // "f" is 1 for a found plate and 2 for one the find passes over, and absent when nothing is
      // being found.
      if (t.finding()) c.method_10569("f", found(e, t) ? 1 : 2);
      if (e.row().data().method_10577("keep")) c.method_10556("k", true);
      list.add(c);
    }
    return list;
  }

  /** A titled view, with an optional subtitle. */
  private static void title(GluttonySign.Sign sign, String key, String title, float cx, float x0, float x1, String sub) {
    sign.header(key, title, cx, 20f, 0.50f, sign.word(6), x0, x1, 6);
    if (sub != null && !sub.isEmpty()) sign.textFitD(key + "-sub", sub, 330f, 20f, 166f, 0.28f, 1, sign.soft());
  }

  private static void backChip(GluttonySign.Sign sign, String label, String id, float y0, float y1) {
    int c = sign.chip("label-tb-back-" + id.replace(':', '-'), label, 146f, y0, 290f, y1, 3, 16, 0.26f);
    sign.hitChip("button-tb-back-" + id.replace(':', '-'), id, c, "label-tb-back-" + id.replace(':', '-'));
  }

  // A card with an icon (or a creature), a name and body lines; the whole card is the hit.
  private static void card(GluttonySign.Sign sign, String key, String id, float cx, float cy, float w, float h,
      class_1799 icon, String entity, String name, String[] lines, boolean dim, boolean sel, float iconY, float nameY, float linesY) {
    float lx = sign.lean(cx, cy);
    int card = sign.card(lx, cy, w, h, (dim ? 2 : 0) | (sel ? 1 : 0));
    float room = GluttonySign.cardRoom(w, h);
    if (entity != null) sign.creature(entity, icon, lx, iconY, 22f, dim, true);
    else sign.mainIcon(icon, lx, iconY, 22f, dim);
    sign.textFit(key + "-name", name, lx, nameY, room, 0.28f, 1, dim ? sign.soft() : sign.ink());
    if (lines != null && lines.length > 0) sign.text(key + "-lines", String.join("\n", lines), lx, linesY, fitLines(lines, room), sign.soft());
    if (id != null) sign.hitCard("button-" + key, id, card, key + "-name");
  }

  // The SIDEBOARD: cards for the pantry, the library and the shelves.
  static String sideboard(GluttonySign.Sign sign, GluttonySignMenu.Open st) {
    State t = st.table;
    Model m = t.model;
    title(sign, "sb-title", "THE SIDEBOARD", 120f, 46f, 194f, "WHAT THE TABLE KEEPS ASIDE");
    int books = 0;
    for (Entry e : t.all) if (e.shelf() == LIBRARY) books++;
    float[] cx = {86f, 218f, 350f};
    String[] name = {"THE PANTRY", "THE LIBRARY", "THE SHELVES"};
    String[][] lines = {
      {"CRATES & CAPACITY", m.capacity() > 0 ? m.used() + " / " + m.capacity() + " STACKS" : "THE SHARED BANK"},
      {"YOUR ENCHANTED BOOKS", books + (books == 1 ? " BOOK" : " BOOKS") + " ON THEIR TABLE"},
      {"THE BANK'S CATEGORIES", "FOOD, WEAPONS, BLOCKS..."},
    };
    class_1799[] icon = {new class_1799(class_1802.field_8106), new class_1799(class_1802.field_8598), new class_1799(class_1802.field_8536)};
    String[] action = {"tb:open:pantry", "tb:open:library", "tb:open:shelves"};
    for (int i = 0; i < 3; i++) {
      String key = "sb-card-" + i;
      card(sign, key, action[i], cx[i], 92f, 124f, 104f, icon[i], null, name[i], lines[i], false, false, 64f, 92f, 116f);
      int c = sign.chip(key + "-chip", "OPEN", cx[i] - 30f, 150f, cx[i] + 24f, 165f, 3, 0, 0.25f);
      sign.hitChip("button-" + key + "-chip", action[i], c, key + "-chip");
    }
    backChip(sign, "BACK TO THE TABLE", "tb:table", 176f, 194f);
    return "The pantry, the library and the shelves. Sneak-click a plate on the table for its own card.";
  }

  // The PANTRY: the stock card, and the expand, pack and icon tools.
  static String pantry(GluttonySign.Sign sign, GluttonySignMenu.Open st) {
    State t = st.table;
    Model m = t.model;
    class_3222 p = sign.menu.owner();
    title(sign, "pn-title", "THE PANTRY", 110f, 46f, 176f, "CRATES & CAPACITY");

    float lx = sign.lean(86f, 102f);
    sign.card(lx, 102f, 124f, 124f, 0);
    float room = GluttonySign.cardRoom(124f, 124f);
    sign.text("pn-stock", "STOCK", lx, 56f, 0.28f, GOLD);
    String used = m.capacity() > 0 ? m.used() + " / " + m.capacity() : String.valueOf(m.used());
    sign.textFit("pn-used", used, lx, 78f, room, 0.38f, 1, sign.ink());
    sign.bar(lx - 46f, 98f, 92f, 7f, m.capacity() > 0 ? Math.min(1f, (float) m.used() / m.capacity()) : 0f, GluttonySign.rgb(GOLD), 8, 0);
    sign.textFit("pn-free", m.capacity() > 0 ? Math.max(0, m.capacity() - m.used()) + " STACKS FREE" : "", lx, 116f, room, 0.24f, 1, sign.faint());
    sign.text("pn-note", "THE SHARED\nHOARD BANK", lx, 142f, 0.24f, sign.soft());

    boolean chest = p.method_6047().method_31574(class_1802.field_8106);
    boolean held = !p.method_6047().method_7960();
    class_1799 mark = t.icon.method_7960() ? new class_1799(class_1802.field_8261) : t.icon.method_46651(1);
    tool(sign, "pn-expand", "tb:pantry:expand", 222f, 69f, new class_1799(class_1802.field_8106), "EXPAND", "HOLD EMPTY CHESTS", !chest);
    tool(sign, "pn-pack", "tb:pantry:pack", 356f, 69f, new class_1799(class_1802.field_16307), "PACK A CHEST", "HOLD ONE EMPTY CHEST", !chest || m.used() == 0);
    tool(sign, "pn-icon", "tb:pantry:icon", 222f, 135f, mark, "PERSONAL ICON",
        t.icon.method_7960() ? "HOLD AN ITEM TO MARK IT" : "NOW: " + GluttonySign.upper(t.icon.method_7964().getString()), !held);
    tool(sign, "pn-reset", "tb:pantry:reset", 356f, 135f, new class_1799(class_1802.field_8261), "RESET ICON",
        "THE CLEAVER'S OWN MARK", t.icon.method_7960());
    backChip(sign, "BACK TO THE SIDEBOARD", "tb:tools", 176f, 194f);
    return chest ? "EXPAND or PACK A CHEST use the chests you hold." : "Hold empty chests to expand or pack, or any item to make it your stash icon.";
  }

  private static void tool(GluttonySign.Sign sign, String key, String id, float cx, float cy, class_1799 icon, String name, String line, boolean dim) {
    float lx = sign.lean(cx, cy), w = 124f, h = 58f;
    int card = sign.card(lx, cy, w, h, dim ? 2 : 0);
    float ix = lx - w / 2f + 22f;
    sign.mainIcon(icon, ix, cy, 22f, dim);
    float[] room = GluttonySign.beside(lx, w, h, ix + 13f);
    sign.textFit(key + "-name", name, room[0], cy - 9f, room[1], 0.28f, 1, dim ? sign.soft() : sign.ink());
    sign.textFit(key + "-line", line, room[0], cy + 9f, room[1], 0.23f, 2, sign.soft());
    sign.hitCard("button-" + key, id, card, key + "-name");
  }

  // The SHELVES: one card per category with its stack count; a card lays that shelf.
  static String shelves(GluttonySign.Sign sign, GluttonySignMenu.Open st) {
    State t = st.table;
    title(sign, "sh-title", "THE SHELVES", 110f, 46f, 176f, "THE BANK'S OWN CATEGORIES");
    int[] count = new int[7];
    // Every entry counts toward ALL. A category outside 1..6 counts only there.
    for (Entry e : t.all) { count[ALL]++; if (e.shelf() > 0 && e.shelf() < 7) count[e.shelf()]++; }
    float[][] at = {{65f, 65f}, {167f, 65f}, {269f, 65f}, {371f, 65f}, {116f, 139f}, {218f, 139f}, {320f, 139f}};
    for (int c = 0; c < 7; c++) {
      String key = "sh-card-" + c;
      String n = count[c] + (count[c] == 1 ? " STACK" : " STACKS");
      card(sign, key, "tb:shelf:" + c, at[c][0], at[c][1], 92f, 66f, new class_1799(SHELF_ICON[c]), c == 6 ? "minecraft:pig" : null,
          c == ALL ? "EVERY SHELF" : SHELF[c], new String[]{n}, count[c] == 0 && c != ALL, t.shelf == c,
          at[c][1] - 12f, at[c][1] + 11f, at[c][1] + 22f);
    }
    backChip(sign, "BACK TO THE SIDEBOARD", "tb:tools", 180f, 196f);
    return "A shelf lays the table with only that shelf on it. EVERY SHELF puts the whole hoard back.";
  }

  // The PLATE's card: the stack, its shelf, kind and enchantments, and what can be done with it.
  static String detail(GluttonySign.Sign sign, GluttonySignMenu.Open st) {
    State t = st.table;
    Entry e = t.detail;
    title(sign, "dt-title", "THE PLATE", 100f, 46f, 160f, null);

    float lx = sign.lean(92f, 110f);
    sign.card(lx, 110f, 140f, 136f, 1);
    sign.mainIcon(display(e.stack()), lx, 92f, 48f, false);
    sign.textFit("dt-count", "x" + e.stack().method_7947(), lx, 148f, GluttonySign.cardRoom(140f, 136f), 0.30f, 1, sign.ink());

    Object[] nm = name(e.name(), 236f);
    sign.text("dt-name", (String) nm[0], sign.lean(296f, 48f), 48f, (Float) nm[1], sign.word(6));
    String ench = enchantments(e.stack());
    sign.textFitD("dt-stack", e.stack().method_7947() + " IN THE STACK", 296f, 80f, 236f, 0.24f, 1, sign.ink());
    // The shelf index is clamped, so an unexpected category still names a shelf.
    sign.textFitD("dt-shelf", "SHELF: " + SHELF[Math.max(0, Math.min(6, e.shelf()))], 296f, 94f, 236f, 0.24f, 1, sign.soft());
    sign.textFitD("dt-kind", "KIND: " + FILTERS[e.kind()] + (e.hot() ? ", HOT" : ""), 296f, 108f, 236f, 0.24f, 1, sign.soft());
    if (!ench.isEmpty()) sign.textFitD("dt-ench", GluttonySign.upper(ench), 296f, 124f, 236f, 0.23f, 2, GOLD);

    boolean book = e.stack().method_31574(class_1802.field_8598);
    int take = sign.chip("label-dt-take", "TAKE IT BACK", 176f, 142f, 264f, 158f, 3, 16, 0.25f);
    sign.hitChip("button-dt-take", "tb:detail:take", take, "label-dt-take");
    int move = sign.chip("label-dt-move", "MOVE SHELF", 270f, 142f, 342f, 158f, 4, book ? 2 : 0, 0.25f);
    sign.hitChip("button-dt-move", "tb:detail:move", move, "label-dt-move");
    int craft = sign.chip("label-dt-craft", "CRAFT", 348f, 142f, 410f, 158f, 5, 2, 0.25f);
    sign.hitChip("button-dt-craft", "tb:detail:craft", craft, "label-dt-craft");
    int back = sign.chip("label-dt-back", "BACK TO THE TABLE", 176f, 166f, 312f, 182f, 3, 0, 0.25f);
    sign.hitChip("button-dt-back", "tb:table", back, "label-dt-back");
    return book ? "Enchanted books stay in the Library. TAKE IT BACK puts exactly this book in your hands."
        : "TAKE IT BACK puts exactly this stack in your hands. MOVE SHELF files every copy elsewhere.";
  }

  // The MOVE page: one card per destination shelf.
  static String movePage(GluttonySign.Sign sign, GluttonySignMenu.Open st) {
    State t = st.table;
    Entry e = t.detail;
    title(sign, "mv-title", "MOVE TO A SHELF", 140f, 46f, 234f, null);
    sign.textFitD("mv-item", GluttonySign.upper(e.name()), 334f, 20f, 150f, 0.28f, 1, sign.soft());
    float[] cx = {86f, 218f, 350f};
    float[] cy = {70f, 140f};
    for (int i = 0; i < MOVE_TO.length; i++) {
      int dest = MOVE_TO[i];
      String key = "mv-card-" + dest;
      boolean here = dest != ALL && e.shelf() == dest;
      class_1799 icon = new class_1799(dest == ALL ? class_1802.field_8239 : SHELF_ICON[dest]);
      // MOVE_TO's six destinations fill two rows of three: i % 3 picks the column and i / 3 the
      // row. AUTOMATIC (0) is never marked as the current shelf.
      card(sign, key, "tb:move:" + dest, cx[i % 3], cy[i / 3], 124f, 60f, icon, dest == 6 ? "minecraft:pig" : null,
          dest == ALL ? "AUTOMATIC" : SHELF[dest], new String[]{here ? "IT IS ON THIS SHELF" : dest == ALL ? "THE BANK SORTS IT" : "MOVE IT HERE"},
          false, here, cy[i / 3] - 12f, cy[i / 3] + 9f, cy[i / 3] + 20f);
    }
    backChip(sign, "BACK TO THE PLATE", "tb:move:cancel", 178f, 194f);
    return "Every copy of this stack, and every one you store later, goes on the shelf you pick.";
  }

  // The card's name: one line or two at 0.32; otherwise two lines at 0.26, each cut with dots to fit.
  static Object[] name(String n, float room) {
    String u = GluttonySign.upper(n);
    // Scale 0.32 is kept if the name fits on one line, or wraps onto two without cutting. Only
    // then does it drop to 0.26 and cut each line.
    if (GluttonySign.width(u, 0.32f) <= room) return new Object[]{u, 0.32f};
    String w = GluttonySign.wrap(u, room, 0.32f, 2);
    boolean ok = !w.endsWith("...");
    for (String l : w.split("\n")) ok &= GluttonySign.width(l, 0.32f) <= room;
    if (ok) return new Object[]{w, 0.32f};
    float k = 0.26f;
    w = GluttonySign.wrap(u, room, k, 2);
    ArrayList<String> out = new ArrayList<>();
    for (String l : w.split("\n")) {
      while (l.length() > 1 && GluttonySign.width(l, k) > room)
        l = l.substring(0, l.length() - (l.endsWith("...") ? 4 : 1)) + "...";
      out.add(l);
    }
    return new Object[]{String.join("\n", out), k};
  }

  // The one scale that fits the widest line into the room, no smaller than 0.23.
  private static float fitLines(String[] lines, float room) {
    float k = 0.24f, widest = 0f;
    for (String l : lines) widest = Math.max(widest, GluttonySign.width(l, k));
    // The scale shrinks in proportion to the overflow, floored at 0.23. A widest line of 120 in a
    // room of 100 would give 0.2, so 0.23 is used.
    return widest <= room ? k : Math.max(0.23f, k * room / widest);
  }

  private static void chip(GluttonySign.Sign sign, String key, String label, float[] b, int code, int flags, float scale, String id) {
    int c = sign.chip("label-" + key, label, b[0], b[1], b[2], b[3], code, flags, scale);
    sign.hitChip("button-" + key, id, c, "label-" + key);
  }

  /** A copy of the stack for display only: its item plus the tags that change how it looks. */
  static class_1799 display(class_1799 stack) {
    class_1799 out = new class_1799(stack.method_7909());
    class_2487 tag = stack.method_7969();
    if (tag == null) return out;
    class_2487 keep = new class_2487();
    // Only tags present on the stack are copied. From "display" only the colour is kept, so names
    // and lore stay off the icon.
    for (String k : new String[] {"Enchantments", "StoredEnchantments", "CustomModelData", "Potion", "CustomPotionColor", "SkullOwner", "Trim"})
      if (tag.method_10545(k)) keep.method_10566(k, tag.method_10580(k).method_10707());
    class_2487 disp = tag.method_10562("display");
    if (disp.method_10545("color")) {
      class_2487 d = new class_2487();
      d.method_10566("color", disp.method_10580("color").method_10707());
      keep.method_10566("display", d);
    }
    // An item with none of these tags gets no tag at all.
    if (!keep.method_33133()) out.method_7980(keep);
    return out;
  }

  static String letter(int l) {
    return l <= 0 ? "ALL" : l <= 26 ? String.valueOf((char) ('A' + l - 1)) : "#";
  }

  // Cut a chip label to its room with three dots.
  static String cut(String s, float room) {
    if (GluttonySign.width(s, 0.23f) <= room) return s;
    while (s.length() > 1 && GluttonySign.width(s + "...", 0.23f) > room) s = s.substring(0, s.length() - 1);
    return s.strip() + "...";
  }

  /** A hash of what the table shows: view, course, filters, find, sort, the held item, the model, hover and card. */
  static long signature(GluttonySignMenu.Open st) {
    State t = st.table;
    class_3222 p = st.menu.owner();
    class_1799 held = p.method_6047();
    // The model and card enter by identity. Every refresh builds a new Model, so a re-read always
    // changes the signature even when the rows are the same.
    long h = 124L + t.view;
    h = h * 31 + t.course;
    h = h * 31 + t.filter;
    h = h * 31 + t.letter;
    h = h * 31 + t.shelf;
    h = h * 31 + sort(p);
    h = h * 31 + t.findItem.hashCode() + t.findText.hashCode();
    // The held item counts because the STORE chip's flags and the pantry tools depend on it.
    h = h * 31 + (held.method_7960() ? 0 : class_7923.field_41178.method_10221(held.method_7909()).hashCode() * 7 + held.method_7947());
    h = h * 31 + (t.bag ? 1 : 0);
    h = h * 31 + System.identityHashCode(t.model);
    h = h * 31 + t.hover.hashCode();
    h = h * 31 + System.identityHashCode(t.detail);
    return h;
  }

  /**
   * Watches STORE BAG while the bank's job runs. True on the tick it finishes, with the
   * number of items moved as the message.
   */
  static boolean tickBag(GluttonySignMenu.Open st) {
    State t = st.table;
    if (!t.bag) return false;
    class_3222 p = st.menu.owner();
    int job = GluttonySignPages.score(p.method_5682(), p, "hr.job");
    // While hr.job stays within 9..35 the bag is still being stored and nothing changes. Any other
    // value ends the watch and reports hr.moved.
    if (job >= 9 && job <= 35) return false;
    t.bag = false;
    t.dirty = true;
    int moved = GluttonySignPages.score(p.method_5682(), p, "hr.moved");
    st.message = moved > 0 ? "Stored " + moved + " items from your bag. Anything that did not fit stayed with you."
        : "Nothing in your main inventory could be stored.";
    t.chewAt = p.method_37908().method_8510();
    return true;
  }

  /** Test hook: the plates laid this course, as "id|count|row|kind|shelf", with "|hot" for hot food. */
  public static String[] shownForTests(class_3222 p) {
    GluttonySignMenu.Open st = GluttonySignMenu.openForTests(p);
    if (st == null || st.table.model == null) return new String[0];
    return st.table.model.shown().stream()
        .map(e -> e.id() + "|" + e.stack().method_7947() + "|" + e.row().index() + "|" + FILTERS[e.kind()] + "|" + e.shelf() + (e.hot() ? "|hot" : ""))
        .toArray(String[]::new);
  }

  /** Test hook: course, courses, matched, total, used, capacity, justSlot, findSlot, filter, letter, sort, view, bag, shelf, card row. */
  public static int[] stateForTests(class_3222 p) {
    GluttonySignMenu.Open st = GluttonySignMenu.openForTests(p);
    if (st == null || st.table.model == null) return null;
    State t = st.table;
    Model m = t.model;
    return new int[] {m.course(), m.courses(), m.matched(), m.total(), m.used(), m.capacity(),
      t.justSlot, t.findSlot, t.filter, t.letter, sort(p), t.view, t.bag ? 1 : 0, t.shelf,
      t.detail == null ? -1 : t.detail.row().index()};
  }

  /** Test hook: the export chip's current label. */
  public static String exportLabelForTests(class_3222 p) {
    GluttonySignMenu.Open st = GluttonySignMenu.openForTests(p);
    return st == null ? null : st.table.exportLabel;
  }

  /** Test hook: the table's last message. */
  public static String messageForTests(class_3222 p) {
    GluttonySignMenu.Open st = GluttonySignMenu.openForTests(p);
    return st == null ? null : st.message;
  }

  /** Test hook: the current hover text. */
  public static String hoverForTests(class_3222 p) {
    GluttonySignMenu.Open st = GluttonySignMenu.openForTests(p);
    return st == null ? null : st.table.hover;
  }

  /** Test hook: the open card's entry, "id|count|row|shelf", or "" for none. */
  public static String detailForTests(class_3222 p) {
    GluttonySignMenu.Open st = GluttonySignMenu.openForTests(p);
    Entry e = st == null ? null : st.table.detail;
    return e == null ? "" : e.id() + "|" + e.stack().method_7947() + "|" + e.row().index() + "|" + e.shelf();
  }

  /** Test hook: how many times a table has been laid. */
  public static int laysForTests() {
    return lays;
  }

  /** Test hook: every plate's at-rest centre and radius. */
  public static float[] platesForTests() {
    // Three floats per plate, x, y and radius, so 18 plates give 54 values.
    float[] out = new float[PER_COURSE * 3];
    for (int k = 0; k < PER_COURSE; k++) {
      out[k * 3] = x(k, 0f);
      out[k * 3 + 1] = y(k, 0f);
      out[k * 3 + 2] = plateR(k);
    }
    return out;
  }
}
