package dev.prince.grimwake.cthulhu.charm;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.VisitService;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_18;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The Eldritch Charm fish variant, chosen per player with {@code /charmfish}
 * and stored in the overworld's saved data, so a relog keeps the fish. The
 * same fish is what the crown carries over the head: {@code /charmfish crown}
 * ({@code Crown} saved data plus the crown payload).
 *
 * <p>The owner alone gets the personal variant payload; the crown payload goes
 * to the wearer's audience and carries only wearer, on/off, fish and theme. The
 * crown's fish is taken server-side from the saved variant.
 */
public final class CharmVariant {
    public static final int TROPICAL = 0;
    public static final int SALMON = 1;
    public static final int DEFAULT = TROPICAL;
    public static final String[] NAMES = {"tropical", "salmon"};

    private CharmVariant() {
    }

    /**
     * World data. The origin a crown was set under is stored beside the flag so
     * {@link #validateCrown} can revoke a crown once the player's origin no
     * longer matches.
     */
    static final class Store extends class_18 {
        final Map<UUID, Integer> by = new HashMap<>();
        final Map<UUID, Boolean> crown = new HashMap<>();
        final Map<UUID, String> crownOrigin = new HashMap<>();

        @Override
        public class_2487 method_75(class_2487 nbt) {
            class_2487 c = new class_2487();
            for (Map.Entry<UUID, Integer> e : by.entrySet()) c.method_10569(e.getKey().toString(), e.getValue());
            nbt.method_10566("Fish", c);
            class_2487 w = new class_2487();
            for (Map.Entry<UUID, Boolean> e : crown.entrySet()) {
                // Only crowns that are on are written, so a false entry never reaches the save.
                if (e.getValue()) w.method_10567(e.getKey().toString(), (byte) 1);
            }
            nbt.method_10566("Crown", w);
            class_2487 o = new class_2487();
            for (Map.Entry<UUID, String> e : crownOrigin.entrySet()) {
                // Origins are written only for crowns that are on. An origin left behind without a
                // crown is dropped at the next save.
                if (crown.getOrDefault(e.getKey(), false)) o.method_10582(e.getKey().toString(), e.getValue());
            }
            nbt.method_10566("CrownOrigin", o);
            return nbt;
        }

        static Store read(class_2487 nbt) {
            Store s = new Store();
            class_2487 c = nbt.method_10562("Fish");
            for (String k : c.method_10541()) {
                try {
                    // Clamps a stored fish into 0..NAMES.length-1. For example, 7 loads as 1
                    // (salmon) and -3 loads as 0 (tropical).
                    s.by.put(UUID.fromString(k),
                            Math.max(0, Math.min(NAMES.length - 1, c.method_10550(k))));
                } catch (IllegalArgumentException ignored) {
                }
            }
            class_2487 w = nbt.method_10562("Crown");
            for (String k : w.method_10541()) {
                try {
                    // Any nonzero byte counts as a crown that is on.
                    if (w.method_10571(k) != 0) s.crown.put(UUID.fromString(k), true);
                } catch (IllegalArgumentException ignored) {
                }
            }
            class_2487 o = nbt.method_10562("CrownOrigin");
            for (String k : o.method_10541()) {
                try {
                    s.crownOrigin.put(UUID.fromString(k), o.method_10558(k));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return s;
        }
    }

    private static Store store(MinecraftServer s) {
        // This key names the saved data. Changing it would leave every player's stored fish and
        // crown behind.
        return s.method_30002().method_17983().method_17924(Store::read, Store::new,
                "grimwake_cth_charmfish");
    }

    /** A player's chosen fish (0 tropical, 1 salmon), defaulting to tropical. */
    public static int variantOf(MinecraftServer server, UUID player) {
        // A null server, or a player with no entry, falls back to DEFAULT.
        Integer v = server == null ? null : store(server).by.get(player);
        return v == null ? DEFAULT : v;
    }

    public static String nameOf(int v) {
        // Out-of-range values are clamped rather than thrown. For example, nameOf(5) is "salmon"
        // and nameOf(-1) is "tropical".
        return NAMES[Math.max(0, Math.min(NAMES.length - 1, v))];
    }

    /** Choose the fish and tell the player's client at once, if online. */
    public static void set(MinecraftServer server, UUID player, int variant) {
        // Clamped before it is stored, so the saved value and the value told to the client always
        // name an entry in NAMES.
        variant = Math.max(0, Math.min(NAMES.length - 1, variant));
        Store st = store(server);
        st.by.put(player, variant);
        st.method_80();
        class_3222 p = server.method_3760().method_14602(player);
        if (p != null) tell(p, variant);
    }

    /** The private variant update: the owner's fish, nothing else. */
    static void tell(class_3222 p, int variant) {
        CharmNet.send(p, CharmNet.VARIANT, CharmNet.writeVariant(variant));
    }

    // ---- fish crown ----

    public static boolean crownOn(MinecraftServer server, UUID player) {
        return server != null && store(server).crown.getOrDefault(player, false);
    }

    /** Set the crown, stamped with the player's current origin (see {@link #validateCrown}). */
    public static void setCrown(MinecraftServer server, UUID player, boolean on) {
        Store st = store(server);
        if (on) {
            st.crown.put(player, true);
            class_3222 online = server.method_3760().method_14602(player);
            // An offline player is stamped with "". That crown then survives validation only if
            // originKey also returns "" for them later.
            st.crownOrigin.put(player, online == null ? "" : originKey(online));
        } else {
            st.crown.remove(player);
            st.crownOrigin.remove(player);
        }
        st.method_80();
        // Pushes at once, so the change shows without waiting for the next timed push.
        pushNow(server);
    }

    /** The player's raw origin key, or "" when it is absent or the lookup fails. */
    public static String originKey(class_3222 p) {
        try {
            String o = VisitService.originOf(p);
            return o == null ? "" : o;
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /**
     * Who may use the crown: an operator, or a player whose Eldritch origin is
     * active. Used by the command tree's requires.
     */
    public static boolean crownAllowed(class_2168 s) {
        // && binds tighter than ||, so the pattern variable p is tested only when the source lacks
        // level 2.
        return s.method_9259(2)
                || s.method_9228() instanceof class_3222 p && CthulhuOrigin.active(p);
    }

    /**
     * A crown stands only while its owner is still allowed (operator or active
     * Eldritch) and still on the origin it was set under; otherwise it is
     * removed and the removal is saved. Returns whether the crown may display.
     */
    static boolean validateCrown(Store st, class_3222 p) {
        UUID id = p.method_5667();
        if (!st.crown.getOrDefault(id, false)) return false;
        // The same gate as crownAllowed, checked on the player, because no command source exists
        // here.
        boolean allowed = p.method_5687(2) || CthulhuOrigin.active(p);
        String under = st.crownOrigin.get(id);
        // A crown with no stored origin, or one stamped under a different origin key, is revoked
        // even for an operator.
        if (allowed && under != null && under.equals(originKey(p))) return true;
        st.crown.remove(id);
        st.crownOrigin.remove(id);
        st.method_80();
        return false;
    }

    /**
     * The owner's menu-theme ID, clamped to 0..4. Players without an active
     * Eldritch origin, or whose lookup fails, get 1.
     */
    public static int themeOf(class_3222 p) {
        try {
            // The theme is clamped to 0..4. For example, 7 becomes 4 and -1 becomes 0. Line 375
            // indexes THEME_NAMES with this value.
            return CthulhuOrigin.active(p) ? Math.max(0, Math.min(4, CthulhuMenu.theme(p))) : 1;
        } catch (RuntimeException | LinkageError e) {
            return 1;
        }
    }

    /** The last-sent crown state per wearer: [on, variant, theme, tick]. */
    private static final Map<UUID, int[]> SENT = new HashMap<>();
    /** Crown packets actually sent. */
    public static long crownPackets;

    private static void sendCrown(class_3222 p, boolean on, int variant, int theme) {
        // One crown packet to each player in the wearer's audience.
        for (class_3222 q : CharmNet.audience(p)) {
            CharmNet.send(q, CharmNet.CROWN,
                    CharmNet.write(new CharmNet.Crown(p.method_5628(), on,
                            variant, theme)));
            // Counts one packet per recipient, not one per wearer.
            crownPackets++;
        }
    }

    /** Ticks after which a still-worn, unchanged crown is sent again (~5 s). */
    static final int CROWN_REFRESH = 100;

    /**
     * Push crown state for every online player. A packet goes out when a
     * wearer's crown, fish or theme changes, and a still-worn crown is re-sent
     * every {@link #CROWN_REFRESH} ticks; a removed crown sends its off-packet
     * once. Dead or spectating wearers show no crown.
     */
    public static void pushNow(MinecraftServer server) {
        if (server == null) return;
        Store st = store(server);
        int now = server.method_3780();
        for (class_3222 p : server.method_3760().method_14571()) {
            UUID id = p.method_5667();
            int[] last = SENT.get(id);
            // validateCrown runs first, for every online player, so a crown that is no longer
            // allowed is revoked and saved even while its wearer is dead or spectating.
            boolean on = validateCrown(st, p) && p.method_5805() && !p.method_7325();
            if (!on) {
                // An off-packet goes out only if the last packet sent was on. SENT is then
                // cleared, so later pushes send nothing for this player. The fish and theme in an
                // off-packet carry no choice.
                if (last != null && last[0] == 1) sendCrown(p, false, DEFAULT, 1);
                SENT.remove(id);
                continue;
            }
            int variant = st.by.getOrDefault(id, DEFAULT);
            int theme = themeOf(p);
            // Skips a resend only while the crown, fish and theme all match the last packet and
            // fewer than CROWN_REFRESH ticks have passed. For example, a packet sent at tick 211
            // is skipped at pushes 231 through 291 and sent again at 311, since 311 - 211 = 100.
            if (last != null && last[0] == 1 && last[1] == variant && last[2] == theme
                    && now - last[3] < CROWN_REFRESH) {
                continue;
            }
            sendCrown(p, true, variant, theme);
            SENT.put(id, new int[]{1, variant, theme, now});
        }
    }

    /** Whether the crown flag survives a save round-trip. */
    static boolean crownRoundTrip(MinecraftServer server, UUID player) {
        // Serializes into a fresh compound and reads it back. Only crowns that are on come out
        // true.
        return Store.read(store(server).method_75(new class_2487()))
                .crown.getOrDefault(player, false);
    }

    /**
     * Registers the commands; on join sends the player's variant and
     * re-validates their crown; pushes crown state once a second.
     */
    public static void init() {
        CommandRegistrationCallback.EVENT.register(
                (d, r, env) -> register(d));

        ServerPlayConnectionEvents.JOIN.register((h, sender, server) -> {
            tell(h.field_14140, variantOf(server, h.field_14140.method_5667()));
            // Clearing the cache on join makes the first push after a relog send the full crown
            // state.
            SENT.remove(h.field_14140.method_5667());
            // Revokes a crown at join if the player's origin or permission changed while they were
            // away.
            validateCrown(store(server), h.field_14140);
        });
        // A relog reuses the UUID: never carry a crown's cache across a disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> SENT.remove(h.field_14140.method_5667()));
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Pushes once every 20 ticks, on ticks where tick % 20 == 11, and only while someone
            // is online.
            if (s.method_3780() % 20 == 11 && !s.method_3760().method_14571().isEmpty()) {
                pushNow(s);
            }
        });
    }

    /**
     * The crown verbs: bare {@code crown} toggles, {@code crown on|off} sets.
     * Hidden from anyone {@link #crownAllowed} refuses.
     */
    private static LiteralArgumentBuilder<class_2168> crownTree() {
        return class_2170.method_9247("crown")
                .requires(CharmVariant::crownAllowed)
                .executes(c -> flipCrown(c.getSource()))
                .then(class_2170.method_9247("on").executes(c -> chooseCrown(c.getSource(), true)))
                .then(class_2170.method_9247("off").executes(c -> chooseCrown(c.getSource(), false)));
    }

    private static LiteralArgumentBuilder<class_2168> tree(String word) {
        return class_2170.method_9247(word)
                .executes(c -> show(c.getSource()))
                .then(class_2170.method_9247("tropical").executes(c -> choose(c.getSource(), TROPICAL)))
                .then(class_2170.method_9247("salmon").executes(c -> choose(c.getSource(), SALMON)))
                .then(crownTree());
    }

    static void register(CommandDispatcher<class_2168> d) {
        // The bare charmfish verbs have no gate, but the crown subtree keeps its own requires.
        d.register(tree("charmfish"));
        // /eldritch carries the charmfish verbs and the crown, gated to the Eldritch or ops.
        d.register(class_2170.method_9247("eldritch")
                .requires(CharmVariant::mine)
                .then(tree("charmfish"))
                .then(crownTree()));
        // /cthulhu: the same verbs under another name, same gate.
        d.register(class_2170.method_9247("cthulhu")
                .requires(CharmVariant::mine)
                .then(tree("charmfish"))
                .then(crownTree()));
    }

    /** An active Eldritch origin, else op. */
    private static boolean mine(class_2168 s) {
        return s.method_9259(2)
                || s.method_9228() instanceof class_3222 p && CthulhuOrigin.active(p);
    }

    private static int show(class_2168 src) {
        class_3222 p = src.method_44023();
        if (p == null) {
            src.method_9213(class_2561.method_43470("Only a player has a charm fish."));
            return 0;
        }
        int v = variantOf(src.method_9211(), p.method_5667());
        src.method_9226(() -> class_2561.method_43470(
                "Your Eldritch Charm fish: "
                        + (v == SALMON ? "the Eldritch Piranha (salmon)" : "tropical (the default)")
                        + ". Choose with /charmfish tropical (the default) or "
                        + "/charmfish salmon (the Eldritch Piranha) (the same under /eldritch "
                        + "for the Eldritch). Your fish crown is "
                        + (crownOn(src.method_9211(), p.method_5667()) ? "on" : "off")
                        + (crownAllowed(src)
                        ? ": /charmfish crown on|off."
                        : " (the crown is for the Eldritch).")),
                false);
        return 1;
    }

    private static int choose(class_2168 src, int variant) {
        class_3222 p = src.method_44023();
        if (p == null) {
            src.method_9213(class_2561.method_43470("Only a player has a charm fish."));
            return 0;
        }
        set(src.method_9211(), p.method_5667(), variant);
        src.method_9226(() -> class_2561.method_43470(
                "Your Eldritch Charm fish are now " + nameOf(variant) + "."), false);
        return 1;
    }

    /** The bare verb: toggles the crown. */
    private static int flipCrown(class_2168 src) {
        class_3222 p = src.method_44023();
        if (p == null) {
            src.method_9213(class_2561.method_43470("Only a player has a fish crown."));
            return 0;
        }
        // Repeats the requires check, so the crown rule holds however this method is reached.
        if (!crownAllowed(src)) {
            src.method_9213(class_2561.method_43470("THE FISH CROWN IS FOR THE ELDRITCH \u00b7 NOTHING CHANGED"));
            return 0;
        }
        // The toggle reads the stored flag, which may not yet have been validated.
        return chooseCrown(src, !crownOn(src.method_9211(), p.method_5667()));
    }

    /** Turns the fish crown over the head on or off and reports the result. */
    private static int chooseCrown(class_2168 src, boolean on) {
        class_3222 p = src.method_44023();
        if (p == null) {
            src.method_9213(class_2561.method_43470("Only a player has a fish crown."));
            return 0;
        }
        if (!crownAllowed(src)) {
            src.method_9213(class_2561.method_43470("THE FISH CROWN IS FOR THE ELDRITCH \u00b7 NOTHING CHANGED"));
            return 0;
        }
        setCrown(src.method_9211(), p.method_5667(), on);
        String theme = CthulhuMenu.THEME_NAMES[themeOf(p)];
        // The fish is read again after setCrown, so the message names the stored variant.
        src.method_9226(() -> class_2561.method_43470(on
                ? "Your fish crown is ON: fish circle over your head, in your "
                + nameOf(variantOf(src.method_9211(), p.method_5667()))
                + " fish and your menu theme (" + theme + "). Others see it; "
                + "you see it in third person."
                : "Your fish crown is OFF."),
                false);
        return 1;
    }
}
