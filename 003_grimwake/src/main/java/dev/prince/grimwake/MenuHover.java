/*
 * Tracks which choice of an in-world menu each player is aiming at, and runs the functions that
 * menu declares when the aim enters, holds on or leaves a choice. On each server tick, every
 * online player is checked against every registered menu. A menu counts as open when scoreboard
 * ranges and predicates hold, and a Track per player per menu keeps the current Hover. The aim ray
 * is tested against tagged button entities, or against boxes laid out on an anchor's Frame, and
 * the matching displays are collected. The displays are tagged with TAG and #choice is set while a
 * function runs. Display looks captured on enter are written back on leave, on server stop, and
 * when a player's track is pruned.
 */
package dev.prince.grimwake;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_173;
import net.minecraft.class_181;
import net.minecraft.class_2158;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_47;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_5341;
import net.minecraft.class_6335;
import net.minecraft.class_8113;
import net.minecraft.class_8150;
import net.minecraft.class_8488;
import net.minecraft.class_8490;
import net.minecraft.class_8567;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side hover handling for in-world menus: finds the choice a player is
 * aiming at and runs the on / off / tick functions the menu declares for it.
 */
public final class MenuHover {
    /** Tag put on the aimed displays while a hover function runs. */
    public static final String TAG = "gw.hov";
    /** Objective holding the #choice and #tick scores for hover functions. */
    public static final String OBJECTIVE = "gw.hover";
    /** Length of the aim ray. */
    static final double REACH = 5.0;
    /** Search radius for buttons, anchors and displays. */
    static final double SEARCH = 7.0;

    /**
     * The class holds only static state, so it is never instantiated.
     */
    private MenuHover() {}

    /** The declared menus. */
    private static void menus() {
        // Open while hx.menu is exactly 1. Button entities count only when their hx.own score
        // equals the player's hx.id score and their hx.mgen score equals the player's, and every
        // choice shares one on/off pair.
        register(menu("hex_witch")
                .openWhen("hx.menu", 1).player("hx.id").generation("hx.mgen")
                .buttons("hx.button", "hx.own", "hx.choice")
                .displays("hx.ui", "hx.own")
                .functions("hex_enchanter:menu/hover_on", "hex_enchanter:menu/hover_off"));

        // Choices 2 and 3 both run on_0/off_0, and choices 6 and 1 share on_3/off_3. With
        // restore(false) nothing is captured on enter, so any look change an on function makes
        // stays unless its off function reverts it.
        register(menu("candleborn")
                .openWhen("ro.ui", 1).when("royal_origins:candle").player("ro.id")
                .generation("ro.uigen").buttons("ro.button", "ro.owner", "ro.choice")
                .displays("ro.menu", "ro.owner")
                .choice(2, "candleborn:menu/hover/on_0", "candleborn:menu/hover/off_0")
                .choice(0, "candleborn:menu/hover/on_1", "candleborn:menu/hover/off_1")
                .choice(5, "candleborn:menu/hover/on_2", "candleborn:menu/hover/off_2")
                .choice(6, "candleborn:menu/hover/on_3", "candleborn:menu/hover/off_3")
                .choice(8, "candleborn:menu/hover/on_4", "candleborn:menu/hover/off_4")
                .choice(3, "candleborn:menu/hover/on_0", "candleborn:menu/hover/off_0")
                .choice(1, "candleborn:menu/hover/on_3", "candleborn:menu/hover/off_3")
                .choice(7, "candleborn:menu/hover/on_4", "candleborn:menu/hover/off_4")
                .restore(false));

        // Both openWhen ranges must hold at once. The null off function means leaving calls
        // nothing, while restore stays true so captured looks are still written back.
        register(menu("lich")
                .openWhen("li.menu", 1).openWhen("li.hov", 1).when("lich:origin").player("li.id")
                .generation("li.gen").buttons("li.button", "li.owner", "li.choice")
                .displays("li.menu", "li.owner")
                .functions("lich:menu/hover_on", null));

        // centers() makes cardDisplays aim at each text display's visual middle, and the breathe
        // function runs once per 20 ticks of held aim.
        register(menu("loot_goblin")
                .openWhen("lg.ui", 1).when("basic_origins:goblin").player("bso.id")
                .generation("bso.uigen").buttons("lg.button", "bso.owner", "bso.choice")
                .displays("lg.menu", "bso.owner").centers()
                .functions("lootgoblin:menu/hover_on", "lootgoblin:menu/hover_off")
                .hoverTick("lootgoblin:menu/hover_breathe", 20));
        // Shares bso.id, bso.owner, bso.choice and bso.uigen with loot_goblin but keeps its own
        // Track, keyed by id. Hovers wait 14 ticks after opening or after a bso.uigen change.
        register(menu("hoarder")
                .openWhen("hr.ui", 1).openWhen("hr.view", 0).when("hoarder:origin").player("bso.id")
                .generation("bso.uigen").buttons("hr.button", "bso.owner", "bso.choice")
                .displays("hr.menu", "bso.owner").centers()
                .functions("hoarder:ui/hover_on", "hoarder:ui/hover_off")
                .hoverTick("hoarder:ui/hover_tick", 2).settle(14));
    }

    private static final Logger LOG = LoggerFactory.getLogger("grimwake/menu_hover");
    /**
     * Iteration order here is registration order, which is the order menus are handled in each
     * tick.
     */
    private static final List<Menu> MENUS = new ArrayList<>();
    /**
     * One track per menu per player: several menus can be open at the same
     * time, so open/hover state cannot be a single value per player.
     */
    private static final Map<UUID, Map<String, Track>> TRACKS = new HashMap<>();
    /**
     * Holds either a missing function id or "menuId/step", so each problem is logged once. Nothing
     * in this class clears it.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /** NBT keys that make up a display's look, captured on enter and put back on leave. */
    private static final String[] LOOK = {
            "transformation", "Glowing", "glow_color_override",
            "brightness", "text", "background", "text_opacity",
            "item", "block_state", "view_range"
    };
    /**
     * Guards init so listeners and menus are set up only on the first call.
     */
    private static boolean started;

    /** Starts declaring a menu with the given id. */
    public static Menu menu(String id) {
        // The builder does nothing until it is passed to register.
        return new Menu(id);
    }

    /**
     * A menu needs a player objective, at least one open condition, and either a button tag or
     * both an anchor tag and at least one box. For example, an anchor with no boxes and no buttons
     * is skipped with a warning.
     */
    public static synchronized void register(Menu menu) {
        if (menu.playerId == null
                || (menu.buttonTag == null && (menu.boxes.isEmpty() || menu.anchorTag == null))
                || menu.open.isEmpty()) {
            LOG.warn("menu hover '{}' is missing openWhen / player / buttons or anchor+box, skipped", menu.id);
            return;
        }
        // Re-registering an id replaces the earlier menu.
        MENUS.removeIf(m -> m.id.equals(menu.id));
        MENUS.add(menu);
    }

    /**
     * menus() runs before the tick listener is added, so the first tick already sees every
     * declared menu.
     */
    public static void init() {
        if (started) {
            return;
        }
        started = true;
        menus();
        ServerTickEvents.END_SERVER_TICK.register(MenuHover::tick);
        ServerLifecycleEvents.SERVER_STARTED.register(MenuHover::objective);
        // Only hovers still in TRACKS are put back. For menus with restore off, looks is empty, so
        // nothing is written for them.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Put back looks still edited by a hover, since the edits persist in the entities.
            for (Map<String, Track> byMenu : TRACKS.values()) {
                for (Track t : byMenu.values()) {
                    if (t.hover != null) {
                        putBackAll(t.hover);
                    }
                }
            }
            TRACKS.clear();
        });
        // Registers "grimwake_menu_hover accent <targets> [rgb]" for sources at permission level
        // 2. Without rgb, or with an rgb that fails to parse, the color is null and the first
        // lines are only made bold.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) ->
                dispatcher.register(class_2170.method_9247("grimwake_menu_hover").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("accent").then(class_2170.method_9244("targets", class_2186.method_9306())
                                .executes(c -> accent(class_2186.method_9307(c, "targets"), null))
                                .then(class_2170.method_9244("rgb", StringArgumentType.word())
                                        .executes(c -> accent(class_2186.method_9307(c, "targets"),
                                                rgb(StringArgumentType.getString(c, "rgb"))))))))
        );
    }

    /**
     * One declared menu. Its entities are found by tags and scores, not by id.
     */
    public static final class Menu {
        final String id;
        /**
         * Parallel to open: the range at index i belongs to the objective at index i, and both
         * lists grow together in openWhen.
         */
        final List<int[]> openRanges = new ArrayList<>();
        final List<String> open = new ArrayList<>();
        /**
         * Every predicate must pass for the menu to count as open.
         */
        final List<class_2960> predicates = new ArrayList<>();
        /**
         * Objective whose score on the player is the identity that owner scores on buttons,
         * anchors and displays must equal.
         */
        String playerId;
        /**
         * When set, buttons and anchors must carry the same score in this objective as the player,
         * and a change in the player's score restarts the settle clock.
         */
        String generation;
        String buttonTag;
        String buttonOwner;
        String buttonChoice;
        String anchorTag;
        String anchorOwner;
        String displayTag;
        String displayOwner;
        class_2960 on;
        class_2960 off;
        /**
         * Maps a choice to its {on, off} pair, which takes precedence over the menu-wide on and
         * off.
         */
        final Map<Integer, class_2960[]> perChoice = new HashMap<>();
        final List<Declared> boxes = new ArrayList<>();
        /**
         * When true, enter captures looks and leave writes them back.
         */
        boolean restore = true;
        /** Aim at each display's visual center instead of its pivot. */
        boolean centers;
        /** Called every tickPeriod ticks while the aim holds on the same choice. */
        class_2960 tickFn;
        /**
         * At least 1 once hoverTick has run, so the modulo in tick cannot divide by zero.
         */
        int tickPeriod;
        /**
         * Ticks to wait after opening, or after the menu's generation score
         * changes, before any hover is handled.
         */
        int settle;

        Menu(final String id) {
            this.id = id;
        }

        public Menu openWhen(final String objective, final int exactly) {
            return this.openWhen(objective, exactly, exactly);
        }

        /**
         * The range is inclusive, and each call adds one more condition that must hold together
         * with the others.
         */
        public Menu openWhen(final String objective, final int min, final int max) {
            this.open.add(objective);
            this.openRanges.add(new int[]{min, max});
            return this;
        }

        /**
         * When the parse gives null, the predicate is dropped without a warning and the menu is
         * checked without it.
         */
        public Menu when(final String predicate) {
            final class_2960 id = class_2960.method_12829(predicate);
            if (id != null) {
                this.predicates.add(id);
            }
            return this;
        }

        public Menu player(final String idObjective) {
            this.playerId = idObjective;
            return this;
        }

        public Menu generation(final String objective) {
            this.generation = objective;
            return this;
        }

        public Menu buttons(final String tag, final String owner, final String choice) {
            this.buttonTag = tag;
            this.buttonOwner = owner;
            this.buttonChoice = choice;
            return this;
        }

        public Menu anchor(final String tag, final String owner) {
            this.anchorTag = tag;
            this.anchorOwner = owner;
            return this;
        }

        /** An aim region on the anchor's frame. */
        public Menu box(final int choice, final double x, final double y, final double z, final double w,
                final double h) {
            return this.box(choice, x, y, z, w, h, null, null);
        }

        /** An aim region on the anchor's frame, with its own on / off functions if given. */
        public Menu box(final int choice, final double x, final double y, final double z, final double w,
                final double h, final String on, final String off) {
            // Only box menus use boxes, and several boxes may share a choice; aim then returns all
            // of their rects together.
            this.boxes.add(new Declared(choice, x, y, z, w, h));
            // Calling choice() here replaces any pair set earlier for the same choice. If only one
            // function is given, the other becomes null for that choice instead of falling back to
            // the menu-wide one.
            if (on != null || off != null) {
                choice(choice, on, off);
            }
            return this;
        }

        public Menu displays(final String tag, final String owner) {
            this.displayTag = tag;
            this.displayOwner = owner;
            return this;
        }

        /**
         * A null string gives a null id, and call() then does nothing for that step.
         */
        public Menu functions(final String on, final String off) {
            this.on = id(on);
            this.off = id(off);
            return this;
        }

        /**
         * A later call for the same choice replaces the earlier pair.
         */
        public Menu choice(final int choice, final String on, final String off) {
            this.perChoice.put(choice, new class_2960[]{ id(on), id(off) });
            return this;
        }

        /** Whether the look captured on enter is put back on leave. */
        public Menu restore(final boolean restore) {
            this.restore = restore;
            return this;
        }

        /** While the aim holds, call this function every periodTicks ticks. */
        public Menu hoverTick(final String function, final int periodTicks) {
            this.tickFn = id(function);
            // The clamp keeps the period at 1 or more; tick uses it in a modulo and a division.
            this.tickPeriod = Math.max(1, periodTicks);
            return this;
        }

        /** Wait this many ticks after opening; a change of the generation score resets the clock. */
        public Menu settle(final int ticks) {
            // Negative values become 0, which turns the settle wait off.
            this.settle = Math.max(0, ticks);
            return this;
        }

        public Menu centers() {
            this.centers = true;
            return this;
        }

        /**
         * If a per-choice pair exists, its entry wins even when null, so such a choice calls
         * nothing rather than falling back to the menu-wide function.
         */
        class_2960 onFor(final int choice) {
            final class_2960[] p = this.perChoice.get(choice);
            return p != null ? p[0] : this.on;
        }

        class_2960 offFor(final int choice) {
            final class_2960[] p = this.perChoice.get(choice);
            return p != null ? p[1] : this.off;
        }

        @Nullable
        private static class_2960 id(@Nullable final String s) {
            return s == null ? null : class_2960.method_12829(s);
        }

        /**
         * Scores are read under the player's scoreboard name. A missing score counts as closed,
         * just like one outside the range. For example, hoarder needs hr.ui = 1 and hr.view = 0,
         * and a player with no hr.view score is closed.
         */
        boolean isOpen(final MinecraftServer server, final class_269 board, final class_3222 player) {
            final String holder = player.method_5820();
            for (int i = 0; i < this.open.size(); i++) {
                final Integer score = MenuHover.score(board, holder, this.open.get(i));
                final int[] range = this.openRanges.get(i);
                if (score == null || score < range[0] || score > range[1]) {
                    return false;
                }
            }
            for (final class_2960 predicate : this.predicates) {
                if (!MenuHover.predicate(server, player, predicate)) {
                    return false;
                }
            }
            return true;
        }

        /** The aimed choice and its shapes, when the ray falls on anything this menu declared. */
        @Nullable
        Aim aim(final class_269 board, final class_3222 player, final Track track) {
            final String holder = player.method_5820();
            // Without an identity score, nothing can be matched by owner, so there is no aim.
            final Integer identity = MenuHover.score(board, holder, this.playerId);
            if (identity == null) {
                return null;
            }
            // Null either when no generation objective is declared or when the player has no score
            // in it, and in both cases the generation filter below is skipped.
            final Integer generation = this.generation == null ? null : MenuHover.score(board, holder, this.generation);
            final class_243 eye = player.method_33571();
            final class_243 dir = player.method_5828(1.0F);
            // The end point of the aim ray, REACH times dir from the eye.
            final class_243 end = eye.method_1019(dir.method_1021(REACH));

            Aim best = null;
            // Holds a squared distance: buttons store method_1025 results, and the box branch
            // below compares d * d against it.
            double bestDistance = Double.MAX_VALUE;
            if (this.buttonTag != null) {
                // Searches SEARCH blocks around the eye for tagged buttons owned by this player
                // and, when known, of the player's generation.
                final List<class_8150> pool = player.method_51469().method_8390(class_8150.class,
                        new class_238(eye, eye).method_1014(SEARCH),
                        e -> e.method_5752().contains(this.buttonTag)
                                && MenuHover.same(board, e, this.buttonOwner, identity)
                                && (generation == null || MenuHover.same(board, e, this.generation, generation)));
                class_8150 hit = null;
                Integer hitChoice = null;
                // Keeps the nearest bounding-box crossing. A crossed button with no choice score
                // is passed over even if it is nearer.
                for (final class_8150 e : pool) {
                    final Optional<class_243> hitPoint = e.method_5829().method_992(eye, end);
                    if (hitPoint.isEmpty()) {
                        continue;
                    }
                    final double d = hitPoint.get().method_1025(eye);
                    if (d < bestDistance) {
                        final Integer c = MenuHover.score(board, e.method_5820(), this.buttonChoice);
                        if (c != null) {
                            bestDistance = d;
                            hit = e;
                            hitChoice = c;
                        }
                    }
                }
                if (hit != null) {
                    // Gathers every pooled button with the same choice score, so a choice built
                    // from several entities becomes one aim, and any of them going away is watched
                    // by Hover.stale.
                    final List<class_1297> card = new ArrayList<>();
                    for (final class_8150 e : pool) {
                        if (hitChoice.equals(MenuHover.score(board, e.method_5820(), this.buttonChoice))) {
                            card.add(e);
                        }
                    }
                    best = new Aim(hitChoice, card, List.of(), null);
                }
            }
            // Boxes are tested after buttons and replace the button result only when strictly
            // nearer. For example, a button crossed at 2 blocks leaves 4, and a box hit at 1.5
            // gives 2.25, so the box wins.
            if (!this.boxes.isEmpty()) {
                final Frame frame = frame(board, player, track, identity, generation);
                if (frame != null) {
                    Declared pick = null;
                    for (final Declared box : this.boxes) {
                        final double d = frame.rect(box).hit(eye, dir, REACH);
                        if (d >= 0.0 && d * d < bestDistance) {
                            bestDistance = d * d;
                            pick = box;
                        }
                    }
                    if (pick != null) {
                        // All boxes of the picked choice are collected, so cardDisplays can see
                        // displays through any of them.
                        final List<Rect> rects = new ArrayList<>();
                        for (final Declared box : this.boxes) {
                            if (box.choice == pick.choice) {
                                rects.add(frame.rect(box));
                            }
                        }
                        best = new Aim(pick.choice, List.of(), rects, frame.anchor);
                    }
                }
            }
            return best;
        }

        /**
         * The frame of the nearest matching anchor. The eye height is captured
         * once per anchor, when the anchor changes, rather than read live.
         */
        @Nullable
        Frame frame(final class_269 board, final class_3222 player, final Track track, final int identity,
                @Nullable final Integer generation) {
            if (this.anchorTag == null) {
                return null;
            }
            class_6335 anchor = null;
            double anchorDistance = Double.MAX_VALUE;
            // Searches around the player's bounding box rather than the eye, and keeps the nearest
            // matching anchor.
            for (final class_6335 e : player.method_51469().method_8390(class_6335.class,
                    player.method_5829().method_1014(SEARCH),
                    e -> e.method_5752().contains(this.anchorTag)
                            && MenuHover.same(board, e, this.anchorOwner, identity)
                            && (generation == null || MenuHover.same(board, e, this.generation, generation)))) {
                final double d = e.method_5858(player);
                if (d < anchorDistance) {
                    anchorDistance = d;
                    anchor = e;
                }
            }
            if (anchor == null) {
                return null;
            }
            // The player's eye height is stored only when a different anchor is found. Later
            // changes in it do not shift the boxes until the anchor changes.
            if (!anchor.method_5667().equals(track.anchorId)) {
                track.anchorId = anchor.method_5667();
                track.eyeHeight = player.method_5751();
            }
            // The frame origin is the anchor position raised by the stored eye height, with axes
            // taken from the anchor's pitch and yaw.
            return new Frame(anchor, anchor.method_19538().method_1031(0.0, track.eyeHeight, 0.0),
                    anchor.method_36455(), anchor.method_36454());
        }

        /**
         * The player's displays whose line of sight from the eye passes through
         * the aimed boxes or rects.
         */
        List<class_1297> cardDisplays(final class_269 board, final class_3222 player, final Aim aim) {
            if (this.displayTag == null) {
                return List.of();
            }
            // Display owners are matched against the player's identity, but displays are not
            // filtered by generation.
            final Integer identity = MenuHover.score(board, player.method_5820(), this.playerId);
            if (identity == null) {
                return List.of();
            }
            final class_243 eye = player.method_33571();
            final List<class_1297> displays = new ArrayList<>();
            final List<class_8113> pool = player.method_51469().method_8390(class_8113.class,
                    new class_238(eye, eye).method_1014(SEARCH),
                    e -> e.method_5752().contains(this.displayTag)
                            && MenuHover.same(board, e, this.displayOwner, identity));
            for (final class_8113 display : pool) {
                // With centers, aim at the visual center instead of the pivot.
                final class_243 center = this.centers ? visualCenter(display) : display.method_19538();
                final class_243 to = center.method_1020(eye);
                final double len = to.method_1033();
                // A display sitting at the eye has no direction to aim along, so it is skipped
                // instead of dividing by a near-zero length.
                if (len < 1.0E-4) {
                    continue;
                }
                final class_243 dir = to.method_1021(1.0 / len);
                // The sight line runs 2 blocks past the display, so an aimed shape lying just
                // behind the display still counts.
                final class_243 far = eye.method_1019(dir.method_1021(len + 2.0));
                boolean sees = false;
                for (final class_1297 box : aim.boxes) {
                    // The 0.01 inflation lets a sight line that only grazes a button's box still
                    // count.
                    if (box.method_5829().method_1014(0.01).method_992(eye, far).isPresent()) {
                        sees = true;
                        break;
                    }
                }
                if (!sees) {
                    for (final Rect rect : aim.rects) {
                        // Uses the same reach as the box test above, len + 2.
                        if (rect.hit(eye, dir, len + 2.0) >= 0.0) {
                            sees = true;
                            break;
                        }
                    }
                }
                if (sees) {
                    displays.add(display);
                }
            }
            return displays;
        }
    }

    /**
     * The middle of a text display's text, estimated from its y scale and line
     * count; other displays use their position.
     */
    static class_243 visualCenter(final class_8113 display) {
        // Only text displays get an estimate; every other display returns its position unchanged.
        if (!(display instanceof class_8113.class_8123)) {
            return display.method_19538();
        }
        final class_2487 nbt = display.method_5647(new class_2487());
        double scale = 1.0;
        // Type 5 selects the float entries of the scale list. Without exactly three entries, the
        // scale stays 1.
        final class_2499 scales = nbt.method_10562("transformation").method_10554("scale", 5);
        if (scales.size() == 3) {
            scale = scales.method_10604(1); // y scale
        }
        int lines = 1;
        try {
            final class_2561 rendered = class_2561.class_2562.method_10877(nbt.method_10558("text"));
            if (rendered != null) {
                // Each newline in the parsed text adds one line to the starting count of 1.
                lines += (int) rendered.getString().chars().filter(c -> c == '\n').count();
            }
        } catch (final RuntimeException malformed) {
            // unreadable text counts as one line
        }
        // Half the estimated text height. For example, 3 lines at scale 1 give (30 + 1) * 0.025 /
        // 2 = 0.3875 blocks.
        final double half = (lines * 10 + 1) * 0.025 * scale / 2.0;
        final double yaw = Math.toRadians(display.method_36454());
        final double pitch = Math.toRadians(display.method_36455());
        // The display's up direction from its pitch and yaw. At pitch 0 this is (0, 1, 0), so the
        // center lies straight above the position by half.
        final class_243 up = new class_243(-Math.sin(pitch) * Math.sin(yaw), Math.cos(pitch),
                Math.sin(pitch) * Math.cos(yaw));
        return display.method_19538().method_1019(up.method_1021(half));
    }

    /** A declared box in the anchor's local axes: left, up, forward; width and height in blocks. */
    record Declared(int choice, double x, double y, double z, double w, double h) {
    }

    /** The aimed choice with the entities or rects that belong to it. */
    record Aim(int choice, List<class_1297> boxes, List<Rect> rects, @Nullable class_1297 anchor) {
    }

    /** Local axes of an anchor, built from its pitch and yaw around the captured eye. */
    static final class Frame {
        final class_1297 anchor;
        final class_243 eye;
        final class_243 fwd;
        final class_243 up;
        final class_243 left;

        Frame(final class_1297 anchor, final class_243 eye, final float pitch, final float yaw) {
            this.anchor = anchor;
            this.eye = eye;
            // 0.017453292 converts degrees to radians. For example, at yaw 0 and pitch 0, cosY = 0
            // and sinY = 1 give fwd = (0, 0, 1), and cosU = 0 and sinU = 1 give up = (0, 1, 0).
            final float cosY = class_3532.method_15362((yaw + 90.0F) * 0.017453292F);
            final float sinY = class_3532.method_15374((yaw + 90.0F) * 0.017453292F);
            final float cosP = class_3532.method_15362(-pitch * 0.017453292F);
            final float sinP = class_3532.method_15374(-pitch * 0.017453292F);
            final float cosU = class_3532.method_15362((-pitch + 90.0F) * 0.017453292F);
            final float sinU = class_3532.method_15374((-pitch + 90.0F) * 0.017453292F);
            this.fwd = new class_243(cosY * cosP, sinP, sinY * cosP);
            this.up = new class_243(cosY * cosU, sinU, sinY * cosU);
            // left is the product of fwd and up, negated, so it is perpendicular to both.
            this.left = this.fwd.method_1036(this.up).method_1021(-1.0);
        }

        /** Local offset from the anchor's eye. */
        class_243 at(final double r, final double u, final double f) {
            // r moves along left, u along up and f along fwd, each measured in blocks from the
            // captured eye point.
            return this.eye.method_1019(this.left.method_1021(r)).method_1019(this.up.method_1021(u))
                    .method_1019(this.fwd.method_1021(f));
        }

        Rect rect(final Declared box) {
            return new Rect(this.at(box.x, box.y, box.z), this.left, this.up, this.fwd,
                    box.w / 2.0, box.h / 2.0);
        }
    }

    /** A declared face in the anchor's frame, blocks. */
    record Rect(class_243 c, class_243 left, class_243 up, class_243 fwd, double hw, double hh) {
        /** Distance along the ray to the crossing, or -1 (parallel, behind, past reach, or off the face). */
        double hit(final class_243 eye, final class_243 dir, final double reach) {
            // The face is the plane through c with normal fwd. A ray nearly parallel to that plane
            // never crosses it usefully, so it misses.
            final double denom = dir.method_1026(this.fwd);
            if (Math.abs(denom) < 1.0E-6) {
                return -1.0;
            }
            // For example, with the eye at the origin, dir (0, 0, 1), c at (0, 0, 2) and fwd (0,
            // 0, 1), denom is 1 and t is 2.
            final double t = this.c.method_1020(eye).method_1026(this.fwd) / denom;
            if (t < 0.0 || t > reach) {
                return -1.0;
            }
            final class_243 hit = eye.method_1019(dir.method_1021(t)).method_1020(this.c);
            // The crossing point, measured from c, must lie within half the width along left and
            // half the height along up. In the example the offset is zero, so 2 is returned.
            return Math.abs(hit.method_1026(this.left)) <= this.hw && Math.abs(hit.method_1026(this.up)) <= this.hh
                    ? t : -1.0;
        }
    }

    /** Per player, per menu: what is open and what is hovered right now. */
    static final class Track {
        /**
         * UUID of the anchor whose frame was last built; eyeHeight is re-captured when a different
         * anchor is found.
         */
        UUID anchorId;
        float eyeHeight;
        /**
         * Null while nothing is hovered.
         */
        Hover hover;
        /** Server tick the menu opened, and the generation score it opened under. */
        int openedAt;
        Integer gen;
    }

    /** One hover, from entering a choice to leaving it. */
    static final class Hover {
        int choice;
        /** Ticks this aim has held, for the hover tick function. */
        int ticks;
        /**
         * Set from Aim.boxes on enter; empty for box-frame aims.
         */
        List<class_1297> boxes = List.of();
        List<class_1297> displays = List.of();
        @Nullable
        class_1297 anchor;
        /** Looks captured on enter, put back on leave. */
        Map<class_1297, class_2487> looks = Map.of();

        /** True once a display, every box, or the anchor has been removed. */
        boolean stale() {
            for (final class_1297 e : this.displays) {
                if (e.method_31481()) {
                    return true;
                }
            }
            // A button aim goes stale only when all of its boxes are gone; losing just some of
            // them keeps the hover.
            if (!this.boxes.isEmpty() && this.boxes.stream().allMatch(class_1297::method_31481)) {
                return true;
            }
            return this.anchor != null && this.anchor.method_31481();
        }
    }

    private static void tick(final MinecraftServer server) {
        if (MENUS.isEmpty()) {
            return;
        }
        final class_269 board = server.method_3845();

        for (final class_3222 player : server.method_3760().method_14571()) {
            for (final Menu menu : MENUS) {
                // Looked up without creating, so closed menus leave no tracks behind.
                Track track = track(player, menu, false);

                boolean open;
                try {
                    open = !player.method_7325() && menu.isOpen(server, board, player);
                } catch (final RuntimeException e) {
                    warn(menu, "open check", e);
                    open = false;
                }
                if (!open) {
                    // Forgetting the track means the next open starts a new settle clock and a new
                    // anchor capture.
                    if (track != null) {
                        if (track.hover != null) {
                            leave(server, player, menu, track.hover);
                        }
                        forget(player, menu);
                    }
                    continue;
                }
                // On the first open tick, the start tick and the generation score are recorded for
                // settle.
                if (track == null) {
                    track = track(player, menu, true);
                    track.openedAt = server.method_3780();
                    track.gen = menu.generation == null ? null : MenuHover.score(board, player.method_5820(), menu.generation);
                }

                // Settle: wait until settle ticks have passed since opening or the last generation change.
                if (menu.settle > 0) {
                    final Integer gen = menu.generation == null ? null
                            : MenuHover.score(board, player.method_5820(), menu.generation);
                    // A generation change restarts the clock and leaves the hover. For example,
                    // with settle 14, a menu opened at tick 100 is handled from tick 114. A change
                    // at 120 moves that to 134.
                    if (!Objects.equals(gen, track.gen)) {
                        track.gen = gen;
                        track.openedAt = server.method_3780();
                        if (track.hover != null) {
                            leave(server, player, menu, track.hover);
                            track.hover = null;
                        }
                    }
                    if (server.method_3780() - track.openedAt < menu.settle) {
                        continue;
                    }
                }

                Aim aim;
                try {
                    aim = menu.aim(board, player, track);
                } catch (final RuntimeException e) {
                    warn(menu, "aim", e);
                    aim = null;
                }

                final Hover hover = track.hover;
                if (hover != null) {
                    // Still aiming at the same choice.
                    if (aim != null && aim.choice() == hover.choice && !hover.stale()) {
                        hover.ticks++;
                        // With a period of 20, the tick function runs at held ticks 20, 40 and 60,
                        // with #tick set to 0, 1 and 2.
                        if (menu.tickFn != null && hover.ticks % menu.tickPeriod == 0) {
                            // Only displays that still exist are tagged for the tick function.
                            final List<class_1297> alive = new ArrayList<>();
                            for (final class_1297 e : hover.displays) {
                                if (!e.method_31481()) {
                                    alive.add(e);
                                }
                            }
                            setTick(server, (hover.ticks / menu.tickPeriod) - 1);
                            call(server, player, menu, menu.tickFn, hover.choice, alive);
                        }
                        continue; // still on it, nothing else to do this tick
                    }
                    // Aim moved or went stale: leave, then enter the new aim if there is one.
                    track.hover = null;
                    leave(server, player, menu, hover);
                }

                if (aim != null) {
                    track.hover = enter(server, player, menu, aim);
                }
            }
        }

        // Every 100 server ticks, tracks of players no longer online are dropped.
        if (server.method_3780() % 100 == 0) {
            prune(server);
        }
    }

    /**
     * Displays are found and looks captured before the on function runs, so the captured look is
     * the one from before the hover.
     */
    private static Hover enter(final MinecraftServer server, final class_3222 player, final Menu menu, final Aim aim) {
        final Hover hover = new Hover();
        hover.choice = aim.choice();
        hover.boxes = aim.boxes();
        hover.anchor = aim.anchor();
        try {
            hover.displays = menu.cardDisplays(server.method_3845(), player, aim);
        } catch (final RuntimeException e) {
            warn(menu, "displays", e);
            hover.displays = List.of();
        }
        // Looks are captured only with restore on, and only when displays were found.
        if (menu.restore && !hover.displays.isEmpty()) {
            hover.looks = new HashMap<>();
            for (final class_1297 e : hover.displays) {
                hover.looks.put(e, look(e));
            }
        }
        // Displays that the on function removes are still in looks; putBackAll skips removed
        // entities.
        call(server, player, menu, menu.onFor(hover.choice), hover.choice, hover.displays);
        // Displays the function removed are not kept.
        final List<class_1297> kept = new ArrayList<>();
        for (final class_1297 e : hover.displays) {
            if (!e.method_31481()) {
                kept.add(e);
            }
        }
        hover.displays = kept;
        return hover;
    }

    private static void leave(final MinecraftServer server, final class_3222 player, final Menu menu, final Hover hover) {
        // The off function is given only displays that still exist, and restoring runs after it,
        // so its edits to looked keys are overwritten with the captured look.
        final List<class_1297> alive = new ArrayList<>();
        for (final class_1297 e : hover.displays) {
            if (!e.method_31481()) {
                alive.add(e);
            }
        }
        call(server, player, menu, menu.offFor(hover.choice), hover.choice, alive);
        if (menu.restore) {
            putBackAll(hover);
        }
    }

    private static void call(final MinecraftServer server, final class_3222 player, final Menu menu,
            @Nullable final class_2960 functionId, final int choice, final List<class_1297> displays) {
        // A null id means the menu declared nothing for this step.
        if (functionId == null) {
            return;
        }
        final Optional<class_2158> function = server.method_3740().method_12905(functionId);
        if (function.isEmpty()) {
            // A missing function is warned about once per function id, across all menus.
            if (WARNED.add(functionId.toString())) {
                LOG.warn("menu hover '{}': function {} not found", menu.id, functionId);
            }
            return;
        }
        // #choice is a single shared score, overwritten before every call, so a function must read
        // it while it runs.
        setChoice(server, choice);
        // Tag the displays so the function can select them; the tag is removed afterwards.
        for (final class_1297 e : displays) {
            e.method_5780(TAG);
        }
        try {
            // Run as the player at permission level 2.
            server.method_3740().method_12904(function.get(),
                    player.method_5671().method_9206(2).method_9217());
        } catch (final RuntimeException e) {
            warn(menu, functionId.toString(), e);
            return;
        } finally {
            // Runs even when the function fails, so TAG never stays on a display after a call.
            for (final class_1297 e : displays) {
                e.method_5738(TAG);
            }
        }
    }

    @Nullable
    private static Track track(final class_3222 player, final Menu menu, final boolean create) {
        final Map<String, Track> byMenu = create
                ? TRACKS.computeIfAbsent(player.method_5667(), k -> new HashMap<>())
                : TRACKS.get(player.method_5667());
        if (byMenu == null) {
            return null;
        }
        return create ? byMenu.computeIfAbsent(menu.id, k -> new Track()) : byMenu.get(menu.id);
    }

    private static void forget(final class_3222 player, final Menu menu) {
        final Map<String, Track> byMenu = TRACKS.get(player.method_5667());
        if (byMenu != null) {
            byMenu.remove(menu.id);
            // Empty per-player maps are removed, so TRACKS holds only players with at least one
            // open menu.
            if (byMenu.isEmpty()) {
                TRACKS.remove(player.method_5667());
            }
        }
    }

    /** Drops the tracks of players who are gone, putting back their edited looks. */
    private static void prune(final MinecraftServer server) {
        TRACKS.entrySet().removeIf(entry -> {
            // A player still found by UUID in the player list keeps their tracks.
            if (server.method_3760().method_14602(entry.getKey()) != null) {
                return false;
            }
            for (final Track track : entry.getValue().values()) {
                if (track.hover != null) {
                    putBackAll(track.hover);
                }
            }
            return true;
        });
    }

    /** Snapshot of the look keys of an entity. */
    private static class_2487 look(final class_1297 entity) {
        // Copies each look key present on the entity. Absent keys are left out of the snapshot, so
        // putBack later removes them.
        final class_2487 nbt = entity.method_5647(new class_2487());
        final class_2487 look = new class_2487();
        for (final String key : LOOK) {
            final class_2520 value = nbt.method_10580(key);
            if (value != null) {
                look.method_10566(key, value.method_10707());
            }
        }
        return look;
    }

    private static void putBackAll(final Hover hover) {
        // Entities removed since capture are skipped.
        for (final Map.Entry<class_1297, class_2487> entry : hover.looks.entrySet()) {
            if (!entry.getKey().method_31481()) {
                putBack(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the captured look back only where the live look differs, with a
     * short interpolation; nothing is written when nothing changed.
     */
    private static void putBack(final class_1297 entity, final class_2487 want) {
        final class_2487 nbt = entity.method_5647(new class_2487());
        boolean changed = false;
        for (final String key : LOOK) {
            final class_2520 w = want.method_10580(key);
            final class_2520 have = nbt.method_10580(key);
            // For example, if an on function added Glowing that was absent at capture, want has no
            // Glowing while have does, so the key is removed.
            if (!Objects.equals(w, have)) {
                changed = true;
                if (w == null) {
                    nbt.method_10551(key);
                } else {
                    nbt.method_10566(key, w.method_10707());
                }
            }
        }
        if (!changed) {
            return;
        }
        // Interpolation starts at once and runs over 3, so a transformation change is eased rather
        // than snapped.
        nbt.method_10569("start_interpolation", 0);
        nbt.method_10569("interpolation_duration", 3);
        write(entity, nbt);
    }

    /** Loads the NBT into the entity, keeping its UUID. */
    private static void write(final class_1297 entity, final class_2487 nbt) {
        final UUID id = entity.method_5667();
        // The NBT is loaded into the live entity, and the id read beforehand is then set again.
        entity.method_5651(nbt);
        entity.method_5826(id);
    }

    /** Makes the first line of each text display bold, optionally recolored; returns how many changed. */
    private static int accent(final Collection<? extends class_1297> targets, @Nullable final Integer rgbColor) {
        int changed = 0;
        for (final class_1297 entity : targets) {
            // Only text displays are changed; every other target is skipped and not counted.
            if (!(entity instanceof class_8113.class_8123)) {
                continue;
            }
            final class_2487 nbt = entity.method_5647(new class_2487());
            final class_5250 old;
            try {
                // Text that cannot be parsed, or parses to null, is skipped and not counted.
                old = class_2561.class_2562.method_10877(nbt.method_10558("text"));
            } catch (final RuntimeException malformed) {
                continue;
            }
            if (old == null) {
                continue;
            }
            final class_5250 fresh = class_2561.method_43473();
            // Stays true until the first newline has been seen, across all styled segments.
            final boolean[] head = {true};
            old.method_27658((style, string) -> {
                if (!head[0]) { // past the first line break: keep the style
                    fresh.method_10852(class_2561.method_43470(string).method_10862(style));
                    return Optional.empty();
                }
                // For example, the single segment "Title\nBody" has nl = 5: "Title" gets the
                // accent, "\nBody" keeps its style, and later segments are copied as they are.
                final int nl = string.indexOf('\n');
                if (nl < 0) { // still the first line
                    fresh.method_10852(class_2561.method_43470(string).method_10862(lit(style, rgbColor)));
                    return Optional.empty();
                }
                // A segment that starts with the break lights nothing but still ends the first
                // line.
                if (nl > 0) { // the text before the break ends the first line
                    fresh.method_10852(class_2561.method_43470(string.substring(0, nl)).method_10862(lit(style, rgbColor)));
                }
                fresh.method_10852(class_2561.method_43470(string.substring(nl)).method_10862(style));
                head[0] = false;
                return Optional.empty();
            }, class_2583.field_24360);
            // The rebuilt text replaces the old one, and the count is returned as the command
            // result.
            nbt.method_10582("text", class_2561.class_2562.method_10867(fresh));
            write(entity, nbt);
            changed++;
        }
        return changed;
    }

    private static class_2583 lit(final class_2583 style, @Nullable final Integer rgbColor) {
        // Bold is always set; the color is replaced only when one was given.
        final class_2583 s = style.method_30938(true);
        return rgbColor == null ? s : s.method_27703(class_5251.method_27717(rgbColor));
    }

    @Nullable
    private static Integer rgb(final String text) {
        try {
            final String hex = text.startsWith("#") ? text.substring(1) : text;
            // The mask keeps 24 bits. For example, "#ff8800" gives 0xFF8800, and "-1" gives
            // 0xFFFFFF. Anything not hex gives null, which leaves bold only.
            return Integer.parseInt(hex, 16) & 0xFFFFFF;
        } catch (final NumberFormatException bad) {
            return null;
        }
    }

    @Nullable
    static Integer score(final class_269 board, final String holder, @Nullable final String objective) {
        if (objective == null) {
            return null;
        }
        final class_266 o = board.method_1170(objective);
        return o != null && board.method_1183(holder, o) ? board.method_1180(holder, o).method_1126() : null;
    }

    private static boolean same(final class_269 board, final class_1297 entity, @Nullable final String objective, final int identity) {
        final Integer score = MenuHover.score(board, entity.method_5820(), objective);
        // A missing score never matches, even when identity is 0.
        return score != null && score == identity;
    }

    private static boolean predicate(final MinecraftServer server, final class_3222 player, final class_2960 id) {
        // A predicate id with nothing registered for it fails, which keeps the menu closed.
        final class_5341 predicate = (class_5341) server.method_3857().getElement(new class_8488(class_8490.field_44496, id));
        if (predicate == null) {
            return false;
        }
        // The context is built around the player's position and the player.
        final class_8567 loot = new class_8567.class_8568(player.method_51469())
                .method_51874(class_181.field_24424, player.method_19538())
                .method_51877(class_181.field_1226, player)
                .method_51875(class_173.field_20761);
        final class_47 context = new class_47.class_48(loot).method_309(null);
        context.method_298(class_47.method_51187(predicate));
        return predicate.test(context);
    }

    /** Creates the hover objective if it does not exist yet. */
    private static void objective(final MinecraftServer server) {
        final class_269 board = server.method_3845();
        if (board.method_1170(OBJECTIVE) == null) {
            board.method_1168(OBJECTIVE, class_274.field_1468, class_2561.method_43470(OBJECTIVE), class_274.class_275.field_1472);
        }
    }

    /** Stores the hovered choice in #choice for the called function. */
    private static void setChoice(final MinecraftServer server, final int choice) {
        objective(server);
        final class_269 board = server.method_3845();
        board.method_1180("#choice", board.method_1170(OBJECTIVE)).method_1128(choice);
    }

    /** Stores the hover tick count in #tick for the tick function. */
    private static void setTick(final MinecraftServer server, final int frame) {
        objective(server);
        final class_269 board = server.method_3845();
        // Like #choice, #tick is one shared score across all players and menus, set just before
        // the tick function runs.
        board.method_1180("#tick", board.method_1170(OBJECTIVE)).method_1128(frame);
    }

    /** Logs each failure once per menu and step. */
    private static void warn(final Menu menu, final String what, final RuntimeException failure) {
        // For function failures, the step is the function id, so each failing function of a menu
        // is logged once.
        if (WARNED.add(menu.id + "/" + what)) {
            LOG.warn("menu hover '{}' {} failed", menu.id, what, failure);
        }
    }
}
