package dev.prince.grimwake;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * The visitation rite's speech in one book.
 *
 * <p>Every word the rite shows lives here. Each message is addressed by a short key
 * and dressed in the colour of its meaning:</p>
 *
 * <ul>
 *   <li>GOOD (green): the rite succeeded: opened, arrived, a door thrown open.</li>
 *   <li>BAD (red): no or failure: denied, broken, refused, a closed door.</li>
 *   <li>INFO (lavender): neutral notice: a pending ask, a withdrawal, the door toggled.</li>
 *   <li>PLAIN (pale white): command listings and inline hover text.</li>
 * </ul>
 *
 * <p>Each entry is looked up under the translation key {@code grimwake.visit.<key>};
 * the built-in English text is the fallback when no language entry defines it.</p>
 */
public final class VisitText {
  /**
   * Every key is looked up as PREFIX + key, so "ask.go" is read as "grimwake.visit.ask.go";
   * language entries must use that full form.
   */
  public static final String PREFIX = "grimwake.visit.";

  private VisitText() {}

  /** The meaning each line is dressed in. */
  public enum Kind {
    /** Neutral notice. */
    INFO(0xC9B8F2),
    /** The rite succeeded. */
    GOOD(0x9FE6B8),
    /** No, or failure. */
    BAD(0xF0A0A0),
    /** Command listings and inline hover text. */
    PLAIN(0xE6E0F5);

    /**
     * A 24-bit 0xRRGGBB value with no alpha byte.
     */
    public final int rgb;

    Kind(int rgb) {
      this.rgb = rgb;
    }
  }

  /** Built-in English text per key, in registration order. */
  private static final Map<String, String> TEXT = new LinkedHashMap<>();
  /**
   * Filled only through m together with TEXT, so both maps always hold the same keys.
   */
  private static final Map<String, Kind> KIND = new LinkedHashMap<>();

  static {
    // --- the seat's sealed and open talk ------------------------------------
    m("sealed", Kind.BAD, "The rites are sealed. An admin must open them.");
    // The %s here is the command name; every placeholder takes the arguments in the order the
    // caller passes them.
    m("sealed.op", Kind.BAD, "The rites are sealed. Speak /%s enable to open them.");
    m("enabled", Kind.GOOD, "The rites are open.");
    m("enabled.again", Kind.INFO, "The rites are already open.");
    m("disabled", Kind.INFO, "The rites are sealed.");
    m("disabled.again", Kind.INFO, "The rites are already sealed.");
    m("lost", Kind.INFO, "The offer between you and %s was lost when the rites were sealed.");
    // --- asks ---------------------------------------------------------------
    m("ask.go", Kind.INFO, "%s seeks passage to your side.");
    m("ask.call", Kind.INFO, "%s calls you to their side.");
    m("ask.fade", Kind.INFO, "The offer fades in %s seconds.");
    // --- the replier's buttons ------------------------------------------------
    m("btn.accept", Kind.GOOD, "[ACCEPT]");
    m("btn.deny", Kind.BAD, "[DENY]");
    m("hover.accept", Kind.PLAIN, "Open the way for %s");
    m("hover.deny", Kind.PLAIN, "Turn %s away");
    // --- the asker's confirmation ---------------------------------------------
    m("sent.go", Kind.INFO, "Your petition is cast to %s. It fades in %s seconds; /%s cancel withdraws it.");
    m("sent.call", Kind.INFO, "Your call is sent to %s. It fades in %s seconds; /%s cancel withdraws it.");
    // --- the rite and its ending ---------------------------------------------
    m("opened", Kind.GOOD, "The way is open. %s must stand still for %s seconds.");
    m("opened.you", Kind.GOOD, "The way is open. Stand still for %s seconds.");
    m("hold", Kind.INFO, "The rite holds you... %s");
    m("hold.other", Kind.INFO, "The way opens for %s... %s");
    m("arrive", Kind.GOOD, "The way opens. You stand beside %s.");
    m("arrive.other", Kind.GOOD, "%s steps out of the dark beside you.");
    m("broke.moved", Kind.BAD, "The rite broke: %s moved.");
    m("broke.hurt", Kind.BAD, "The rite broke: %s was struck.");
    m("broke.mount", Kind.BAD, "The rite broke: %s climbed on or off a mount.");
    m("broke.world", Kind.BAD, "The rite broke: %s crossed into another world.");
    m("broke.left", Kind.BAD, "The rite broke: %s is no longer here.");
    m("broke.sealed", Kind.BAD, "The rite broke: the rites were sealed.");
    m("broke.nospot", Kind.BAD, "The rite broke: there is no safe ground beside %s.");
    m("broke.cancel", Kind.BAD, "The rite broke: %s withdrew.");
    m("broke.xdim", Kind.BAD, "The rite broke: the way between worlds is shut.");
    // --- the replier's answer, and the withdrawal ------------------------------
    m("deny.to", Kind.BAD, "%s turned the offer away.");
    m("deny.me", Kind.INFO, "You turned %s away.");
    m("withdrawn.to", Kind.INFO, "%s withdrew the offer.");
    m("withdrawn.me", Kind.INFO, "You withdrew your offer to %s.");
    m("expired.from", Kind.INFO, "Your offer to %s faded unanswered.");
    m("expired.to", Kind.INFO, "The offer from %s faded.");
    // --- the opt-out door -------------------------------------------------------
    m("dnd.on", Kind.INFO, "Your door is sealed: offers are turned away.");
    m("dnd.off", Kind.INFO, "Your door is open again: offers may reach you.");
    m("dnd.them", Kind.BAD, "%s has sealed their door against offers.");
    // --- refusals -----------------------------------------------------------------
    m("cooldown", Kind.BAD, "The rite is still cooling: %s seconds.");
    m("rate", Kind.BAD, "Slow down; the rites need a breath between offers.");
    m("dup", Kind.BAD, "You already have an offer waiting with %s.");
    m("maxp", Kind.BAD, "%s already holds too many waiting offers.");
    m("self", Kind.BAD, "You cannot reach for yourself.");
    m("busy.me", Kind.BAD, "You are already bound in a rite.");
    m("busy.them", Kind.BAD, "%s is bound in a rite already.");
    m("none", Kind.BAD, "No offer is waiting for you.");
    m("none.from", Kind.BAD, "No offer from %s is waiting for you.");
    m("none.out", Kind.BAD, "You have nothing to withdraw.");
    m("xdim", Kind.BAD, "The rites do not cross between worlds here.");
    m("gone", Kind.BAD, "%s is no longer here.");
    // --- the force command ----------------------------------------------------------
    m("force.me", Kind.INFO, "The Hand compels %s; the way opens in %s seconds.");
    m("force.you", Kind.INFO, "A greater hand draws you onward. Stand still for %s seconds.");
    // --- help and usage ----------------------------------------------------------------
    m("help.title", Kind.PLAIN, "Walk to another soul, or call them to you:");
    m("help.go", Kind.PLAIN, "/%s <player>  ask to go to them");
    m("help.call", Kind.PLAIN, "/%s call <player>  call them to you");
    m("help.accept", Kind.PLAIN, "/%s accept [player]  open the way");
    m("help.deny", Kind.PLAIN, "/%s deny [player]  turn an offer away");
    m("help.cancel", Kind.PLAIN, "/%s cancel  withdraw your offer or break a rite");
    m("help.toggle", Kind.PLAIN, "/%s toggle  seal or open your door to offers");
    m("help.force", Kind.PLAIN, "/%s force <player>  draw a player to you, no consent (ops)");
    m("help.enable", Kind.PLAIN, "/%s enable | disable  open or seal the rites (ops)");
    m("help.open", Kind.GOOD, "State: ENABLED");
    m("help.sealed", Kind.BAD, "State: SEALED");
    // Two arguments: first the seconds the traveller must stand still, then the cooldown seconds.
    m("help.rules", Kind.INFO,
        "The one who travels must stand still for %s seconds. Moving, taking damage or mounting breaks the rite, and a broken rite costs no cooldown. Cooldown %s seconds.");
    // The command is written out here rather than as %s, so this line takes no arguments.
    m("help.more", Kind.INFO, "More: /grimwake help");
    m("help.grimwake", Kind.PLAIN, "/%s  walk to another soul, or call them to you");
  }

  /**
   * Registering a key twice overwrites both its text and its kind; the later call wins.
   */
  private static void m(String key, Kind kind, String text) {
    TEXT.put(key, text);
    KIND.put(key, kind);
  }

  /** Build the text a key speaks, dressed in its kind's colour; unknown keys show themselves. */
  public static class_5250 of(String key, Object... args) {
    // An unregistered key becomes its own fallback text, so a mistyped key shows up as the raw key
    // rather than failing.
    String fallback = TEXT.get(key);
    if (fallback == null) {
      fallback = key;
    }
    // Unregistered keys fall back to INFO, the lavender notice colour.
    int rgb = KIND.getOrDefault(key, Kind.INFO).rgb;
    return class_2561.method_48322(PREFIX + key, fallback, args)
        .method_27694(s -> s.method_36139(rgb));
  }

  /** A player's name, dressed white to sit between colours. */
  public static class_2561 name(String playerName) {
    // Pure white is not one of the Kind colours, so a name stands apart from the line around it.
    return class_2561.method_43470(playerName).method_27694(s -> s.method_36139(0xFFFFFF));
  }

  /** The plain string of a key's text. */
  public static String plain(String key, Object... args) {
    // Only the text is kept; the colour is dropped.
    return of(key, args).getString();
  }

  /** The built-in table, read-only. */
  public static Map<String, String> table() {
    // TEXT is filled only in the static block, so this view never changes after class load, and
    // callers cannot add keys through it.
    return Collections.unmodifiableMap(TEXT);
  }

  /**
   * Checks only the built-in table, not keys that exist only in a language entry.
   */
  public static boolean has(String key) {
    return TEXT.containsKey(key);
  }
}
