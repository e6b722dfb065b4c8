package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owner and entry of the pumpkin sign, the Hollow Harvest world menu pages. It decides who may
 * open it, renders the current page onto the sign (page 7 shows the slot machine instead), and
 * sends each click to the rite, menu or store that owns it.
 *
 * <p>The sign closes after a minute unless the player keeps looking at it or clicking it. Every
 * ten ticks it checks the eye position, the eyes and the page signature, and the page is
 * rewritten only after one of those changes.</p>
 */
public final class HollowHarvestPumpkinControls {
    public static final class_2960 HEAD_ID = new class_2960("grimwake_reborn", "hollow_harvest_head");
    /** The carving (0..2) a head stack shows. */
    public static final String CARVING = "hh_carving";
    public static final int START = -1;
    /** The slot machine page. */
    public static final int FORTUNE = 7;
    /** The ritual chapter of the harvest book. */
    public static final int BOOK_RITUALS = 1;
    private static final Logger LOG = LoggerFactory.getLogger("HollowHarvestSign");
    private static final Map<UUID, Open> OPEN = new HashMap<>();
    private static class_1792 head;
    private static boolean initialized;

    private HollowHarvestPumpkinControls() {}

    /** Screen state. page is 0-8 for the tabs or -1 for the start screen. */
    static final class Open {
        WorldMenu menu;
        int page;
        List<HollowHarvestOrigin.EyeTarget> eyes = List.of();
        UUID selected;
        /** The gear card in focus on the weapons page, -1 for the bound one. */
        int focus = -1;
        /** Garden power last shown on the rituals page. */
        int garden;
        long reelStart;
        int reelMode;
        /** The tarot card in focus, -1 for none. */
        int card = -1;
        boolean dealing, slide;
        long dealUntil;
        String message = "";
        long expires, after, signature;
        class_243 eyeAt;
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        HollowHarvestSign.initialize();
        head = class_7923.field_41178.method_10250(HEAD_ID) ? class_7923.field_41178.method_10223(HEAD_ID)
                : class_2378.method_10230(class_7923.field_41178, HEAD_ID,
                        new class_1792(new class_1792.class_1793().method_7889(1)));
        // The items and handlers the pages show and click through.
        HollowHarvestFortune.initialize();
        HollowHarvestArmory.initialize();
        HollowHarvestGift.initialize();
        HollowHarvestStillness.initialize();
        HollowHarvestPumpkinSkins.initialize();
        HollowHarvestEffigyVisuals.initialize();
        HollowHarvestTravelSigil.initialize();
        HollowHarvestAbilityPanels.initialize();
        HollowHarvestAbilityUiLibrary.initialize();
        HollowHarvestControlIcons.initialize();
        WorldMenus.init();
        ServerTickEvents.END_SERVER_TICK.register(HollowHarvestPumpkinControls::tick);
        // Sign states from one server run must not carry into the next one in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> OPEN.clear());
    }

    /** The item a carved pumpkin head is drawn from. */
    public static class_1792 headItem() {
        return head;
    }

    /** A head showing one of the three original carvings. */
    public static class_1799 headStack(int carving) {
        class_1799 stack = new class_1799(head);
        stack.method_7948().method_10569(CARVING, Math.floorMod(carving, 3));
        return stack;
    }

    public static int carving(class_1799 stack) {
        class_2487 tag = stack.method_7969();
        return tag == null ? 0 : Math.floorMod(tag.method_10550(CARVING), 3);
    }

    private static boolean allowed(class_3222 player) {
        return HollowHarvestOrigin.selected(player) && player.method_5805() && !player.method_7325();
    }

    public static boolean isOpen(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        return state != null && state.menu.isOpen();
    }

    public static void close(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        if (state != null) state.menu.closeNow();
    }

    /** Opens the eyes page, or the start page while the origin is not active. */
    public static void open(class_3222 player) {
        open(player, 0);
    }

    public static void openPage(class_3222 player, int page) {
        open(player, page);
    }

    public static void openFortune(class_3222 player) {
        open(player, FORTUNE);
    }

    /** The harvest book's open request: the book opens on its ritual chapter. */
    public static void openRituals(class_3222 player) {
        HollowHarvestBookNetwork.open(player, BOOK_RITUALS);
    }

    /** Redraws an open slot machine page after a spin lands or a song ends. */
    public static void refreshFortune(class_3222 player) {
        Open state = OPEN.get(player.method_5667());
        if (state != null && state.menu.isOpen() && state.page == FORTUNE) page(state);
    }

    /** True when the target is a piece or click box of the player's open sign. */
    public static boolean ownsInteraction(class_3222 player, class_1297 target) {
        Open state = OPEN.get(player.method_5667());
        return target != null && state != null && state.menu.isOpen() && state.menu.entities().contains(target);
    }

    public static void open(class_3222 player, int page) {
        if (!allowed(player)) {
            close(player);
            return;
        }
        // Only one Hollow Harvest menu stands at a time.
        HollowHarvestWorldMenu.close(player.method_5667());
        Open state = OPEN.get(player.method_5667());
        if (state != null && state.menu.isOpen()) {
            go(state, page);
            return;
        }
        float yaw = player.method_36454();
        class_243 forward = new class_243(-Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
        // The sign stands 2.47 blocks ahead and 2.2 blocks up from the feet.
        class_243 anchor = player.method_19538().method_1019(forward.method_1021(2.47)).method_1031(0.0, 2.2, 0.0);
        Open fresh = new Open();
        fresh.menu = WorldMenus.openAt(player, anchor, yaw, 5.0);
        fresh.page = page;
        fresh.expires = now(player) + 1200L;
        OPEN.put(player.method_5667(), fresh);
        // The two-argument remove only deletes this exact state, so a sign closing late cannot
        // evict a newer one.
        fresh.menu.onClose(() -> OPEN.remove(player.method_5667(), fresh)).hoverGrow(1.05f);
        fresh.menu.onClick(click -> click(player, fresh, click.button(), click.sneaking()));
        page(fresh);
    }

    private static long now(class_3222 player) {
        return player.method_5682().method_30002().method_8510();
    }

    private static void tick(MinecraftServer server) {
        if (OPEN.isEmpty() || server.method_3780() % 10 != 0) return;
        long now = server.method_30002().method_8510();
        // Copied because closeNow fires onClose, which removes the entry.
        for (Open state : List.copyOf(OPEN.values())) {
            try {
                class_3222 owner = state.menu.owner();
                if (!state.menu.isOpen() || !allowed(owner) || now >= state.expires) {
                    state.menu.closeNow();
                    continue;
                }
                if (lookingAt(owner, state.menu)) state.expires = now + 1200L;
                if (state.dealing && now >= state.dealUntil) {
                    // The deal ends: the cards slide from the deck into their slots.
                    state.dealing = false;
                    state.slide = true;
                    page(state);
                    continue;
                }
                boolean drifted = state.eyeAt == null || owner.method_33571().method_1025(state.eyeAt) > 0.04;
                boolean eyes = HollowHarvestOrigin.active(owner)
                        && !HollowHarvestOrigin.eyeTargets(owner).equals(state.eyes);
                if (drifted || eyes || HollowHarvestSignPages.signature(state) != state.signature) page(state);
            } catch (RuntimeException error) {
                LOG.warn("Hollow sign failed, closing it", error);
                state.menu.closeNow();
            }
        }
    }

    private static boolean lookingAt(class_3222 player, WorldMenu menu) {
        class_243 to = menu.anchor().method_1020(player.method_33571());
        double d = to.method_1033();
        return d > 0.01 && d < 8.0 && player.method_5828(1f).method_1026(to.method_1021(1.0 / d)) > 0.64;
    }

    private static void click(class_3222 player, Open state, String id, boolean sneaking) {
        if (!allowed(player)) {
            state.menu.closeNow();
            return;
        }
        long now = now(player);
        // Clicks within 4 ticks of the last accepted one are dropped; each accepted click renews
        // the one-minute lease.
        if (now < state.after) return;
        state.after = now + 4L;
        state.expires = now + 1200L;
        if (id.equals("close")) {
            state.menu.closeNow();
            return;
        }
        if (state.page == START) {
            if (id.equals("start")) {
                state.message = HollowHarvestOrigin.start(player);
                if (HollowHarvestOrigin.active(player)) state.page = 0;
                page(state);
            }
            return;
        }
        int tab = tab(id);
        if (tab >= 0) {
            go(state, tab);
            return;
        }
        switch (id) {
            case "stash" -> {
                if (!HollowHarvestStorageMenu.open(player)) say(state, "The harvest stash cannot open here.");
                return;
            }
            case "fortune" -> {
                go(state, FORTUNE);
                return;
            }
            case "theme-prev" -> HollowHarvestWorldMenu.previousTheme(player);
            case "theme-next" -> HollowHarvestWorldMenu.cycleTheme(player);
            case "watch" -> {
                HollowHarvestOrigin.EyeTarget picked = HollowHarvestSignPages.picked(state);
                if (picked == null) {
                    say(state, "Pick a pumpkin or a host first.");
                    return;
                }
                String message = HollowHarvestOrigin.watchTarget(player, picked.id());
                if (picked.id().equals(HollowHarvestOrigin.watchingTarget(player))) state.menu.closeNow();
                else say(state, message);
                return;
            }
            case "teleport" -> {
                HollowHarvestOrigin.EyeTarget target = HollowHarvestSignPages.moonTarget(state);
                String message = target == null ? "Plant a pumpkin eye before Moon Step."
                        : HollowHarvestOrigin.teleportEye(player, target.id());
                say(state, message);
                return;
            }
            case "return" -> {
                say(state, HollowHarvestOrigin.action(player, 10));
                return;
            }
            case "circle" -> {
                say(state, HollowHarvestSignPages.circleInfo(player));
                return;
            }
            case "skin-prev", "skin-next", "skin-spin" -> {
                skin(player, state, id);
                return;
            }
            case "reshuffle" -> {
                reshuffle(player, state);
                return;
            }
            default -> {
                if (!id.contains(":")) return;
                String kind = id.substring(0, id.indexOf(':')), value = id.substring(id.indexOf(':') + 1);
                if (kind.equals("eye")) eye(player, state, value, sneaking);
                else {
                    int n;
                    try {
                        n = Integer.parseInt(value);
                    } catch (NumberFormatException invalid) {
                        return;
                    }
                    choice(player, state, kind, n);
                }
                return;
            }
        }
        page(state);
    }

    private static void eye(class_3222 player, Open state, String value, boolean sneaking) {
        UUID id;
        try {
            id = UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        // A sneak-click carves the eye; a plain click picks it for WATCH and MOON STEP.
        if (sneaking) {
            say(state, HollowHarvestOrigin.cycleEyeCarving(player, id));
            return;
        }
        state.selected = id;
        say(state, "");
    }

    private static void choice(class_3222 player, Open state, String kind, int n) {
        switch (kind) {
            case "cast" -> say(state, cast(player, n));
            case "weapon" -> {
                state.focus = n;
                say(state, HollowHarvestArmory.summon(player, n));
            }
            case "chalk" -> say(state, HollowHarvestSignPages.chalkInfo(n));
            case "card" -> {
                // The first click reads a card, a second click on it binds it.
                if (state.card == n) bind(player, state, n);
                else {
                    state.card = n;
                    say(state, "");
                }
            }
            case "bind" -> bind(player, state, n);
            case "bound" -> {
                List<HollowHarvestTarot.Offer> bound = HollowHarvestCrusade.boundCards(player);
                if (n >= 0 && n < bound.size())
                    say(state, bound.get(n).title() + ": " + bound.get(n).description());
            }
            default -> {
            }
        }
    }

    /** The page chips' actions, sent to the same owners the tarot world menu uses. */
    private static String cast(class_3222 player, int action) {
        String message = action >= 20 && action <= 22 ? HollowHarvestHelmet.select(player, action - 20)
                : action >= 220 && action <= 222 ? HollowHarvestRituals.perform(player, action - 220)
                : action == 223 ? HollowHarvestRitualScarecrows.attune(player)
                : action == 224 ? HollowHarvestRitualScarecrows.dismantle(player)
                : action == 230 ? HollowHarvestSpells.prepareVolley(player)
                : action == 231 ? HollowHarvestSpells.prepareCircle(player)
                : action >= 240 && action <= 251 ? HollowHarvestFortune.act(player, action)
                : HollowHarvestOrigin.action(player, action);
        HollowHarvestOrigin.send(player, false, message);
        return message;
    }

    private static void bind(class_3222 player, Open state, int index) {
        state.card = -1;
        say(state, HollowHarvestTarot.choose(player, index));
    }

    private static void reshuffle(class_3222 player, Open state) {
        int dread = HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).dread;
        int free = HollowHarvestCrusade.freeRerolls(player);
        String message = HollowHarvestTarot.reroll(player);
        // A reshuffle that spent dread or a free reroll deals the new hand from the deck.
        if (HollowHarvestStore.get(player.method_5682()).player(player.method_5667()).dread < dread
                || HollowHarvestCrusade.freeRerolls(player) < free) {
            state.dealing = true;
            state.dealUntil = now(player) + 10L;
            state.card = -1;
        }
        say(state, message);
    }

    private static void skin(class_3222 player, Open state, String id) {
        int count = HollowHarvestPumpkinSkins.skinCount();
        int current = HollowHarvestPumpkinSkins.selected(player);
        int next = switch (id) {
            case "skin-prev" -> Math.floorMod(current - 1, count);
            case "skin-next" -> Math.floorMod(current + 1, count);
            // A spin always lands on another head.
            default -> Math.floorMod(current + 1 + player.method_6051().method_43048(count - 1), count);
        };
        String message = HollowHarvestPumpkinSkins.select(player, next);
        if (HollowHarvestPumpkinSkins.selected(player) == next) {
            // Reel modes: 1 steps forward, 2 steps back, 3 spins.
            state.reelMode = id.equals("skin-prev") ? 2 : id.equals("skin-next") ? 1 : 3;
            state.reelStart = player.method_37908().method_8510();
        }
        say(state, message);
    }

    /** The index in TAB_IDS is the page number. Ids that are not tabs give -1. */
    private static int tab(String id) {
        for (int i = 0; i < HollowHarvestSign.TAB_IDS.length; i++)
            if (HollowHarvestSign.TAB_IDS[i].equals(id)) return i;
        return -1;
    }

    private static void go(Open state, int page) {
        state.page = page;
        state.message = "";
        state.card = -1;
        page(state);
    }

    private static void say(Open state, String text) {
        state.message = text == null ? "" : text;
        page(state);
    }

    /** Rebuilds the open page into the menu. Call only for a real state change or a page change. */
    private static void page(Open state) {
        class_3222 player = state.menu.owner();
        state.eyeAt = player.method_33571();
        boolean active = HollowHarvestOrigin.active(player);
        // Every page but the start page needs an active origin.
        if (!active) state.page = START;
        state.eyes = active ? HollowHarvestOrigin.eyeTargets(player) : List.of();
        state.menu.page(menu -> {
            HollowHarvestSign.Sign sign = new HollowHarvestSign.Sign(menu);
            String hint = state.page == FORTUNE ? machine(sign, player) : HollowHarvestSignPages.build(sign, state);
            sign.tab(state.page);
            if (state.page != START)
                HollowHarvestSign.bar(sign, state.page, state.message.isBlank() ? hint : state.message);
            class_1799 face = state.page == FORTUNE ? HollowHarvestSlots.machine(player, sign.theme) : sign.build();
            menu.item("sign", face, 0.0, HollowHarvestSign.SIGN_Y, 0.12, 1f)
                    .itemMode("gui").spin(180f).scale(4.4f, 2.6766667f, 0.02f).light(15);
        });
        state.menu.flush();
        // Taken after the flush, so tick() redraws only for changes after this render.
        state.signature = HollowHarvestSignPages.signature(state);
    }

    /** The slot machine's click boxes: lever chip, claim chip and turntable. */
    private static String machine(HollowHarvestSign.Sign sign, class_3222 player) {
        float[] spin = HollowHarvestSlots.SPIN_CHIP, claim = HollowHarvestSlots.CLAIM_CHIP;
        float[] platter = HollowHarvestSlots.PLATTER;
        HollowHarvestSign.hitChip(sign, "button-spin", "cast:240", spin[6], spin[1], spin[4], spin[5], null,
                HollowHarvestSign.K_CHIP, 0);
        if (!HollowHarvestFortune.bank(player).prizes.isEmpty())
            HollowHarvestSign.hitChip(sign, "button-claim", "cast:241", claim[6], claim[1], claim[4], claim[5], null,
                    HollowHarvestSign.K_CHIP, 1);
        sign.hit("button-disc", "cast:251", sign.lean(platter[0] - platter[2], platter[1]), platter[1] - platter[2],
                sign.lean(platter[0] + platter[2], platter[1]), platter[1] + platter[2], null,
                HollowHarvestSign.K_CARD, 0);
        return HollowHarvestSlots.resultLine(player);
    }
}
