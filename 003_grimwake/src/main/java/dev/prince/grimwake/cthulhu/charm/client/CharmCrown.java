/*
 * Draws rings of small fish circling above the heads of entities and players during world
 * rendering, under one crown cap and one fish cap shared by the whole frame. Whichever of render()
 * or berserk() first sees a new matrix stack calls frame(), which resets the per-frame tallies,
 * ranks nearby crowned players and reserves their crowns and fish. render() then draws those
 * player crowns, and after them the domain and follower crowns from what is left of the caps.
 * berserk() draws red crowns from whatever remains after that. Candidates live in shared static
 * scratch arrays, and their entity slots are nulled after each pass. setDomain and setPlayer fill
 * the crown state, and prune drops any entry that has not been refreshed within 400 ticks.
 */
package dev.prince.grimwake.cthulhu.charm.client;

import dev.prince.grimwake.client.FxCull;
import dev.prince.grimwake.client.GrimFxBudget;
import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.client.CthGlow;
import dev.prince.grimwake.cthulhu.client.GhostLayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Rings of orbiting fish drawn above called, entranced, follower, berserk and crowned player entities. */
public final class CharmCrown {
    /**
     * Fish body variant used until another is set; setVariant and setDomain keep variants in 0..1.
     */
    public static final int DEFAULT_VARIANT = 0;

    private CharmCrown() { }

    /**
     * Opaque ARGB tints: TEAL for called, spirit and follower fish, VIOLET for entranced fish,
     * BERSERK_GLOW for berserk fish.
     */
    public static final int TEAL = 0xFF58E8D8;
    public static final int VIOLET = 0xFF9C86F0;
    public static final int BERSERK_GLOW = 0xFFB06AA8;

    /**
     * One full turn in radians; ring angles and spin rates are expressed as fractions of it.
     */
    private static final double TAU = 2.0 * Math.PI;
    /** Draw range in blocks. */
    private static final double RANGE = 48.0;

    /**
     * RGB triples in 0..1 for glow discs: teal and violet under domain crowns, rose under berserk
     * crowns, red for the glint ahead of each berserk fish.
     */
    private static final float[] TEAL_GLOW = {0.35f, 0.90f, 0.85f};
    private static final float[] VIOLET_GLOW = {0.60f, 0.50f, 0.95f};
    private static final float[] ROSE_GLOW = {0.69f, 0.42f, 0.66f};
    private static final float[] RED_GLINT = {0.95f, 0.20f, 0.24f};
    /**
     * Base fish alpha for each crown type; each is multiplied by the distance fade before use.
     */
    private static final float A_CHARM = 0.65882355f;
    private static final float A_PLAYER = 0.65882355f;
    private static final float A_BERSERK = 0.65882355f;

    /** Fish in a player's crown at full level. */
    public static final int PLAYER_FISH = 6;
    /** Most player crowns ranked per frame. */
    public static final int PLAYER_MAX = 24;

    /**
     * The local player's fish body variant, kept in 0..1 by setVariant.
     */
    static int myVariant = DEFAULT_VARIANT;

    /** Cumulative draw counters. */
    public static long frames, crownsDrawn, fishDrawn;
    /**
     * These only ever grow; frames counts only the render passes that drew at least one domain or
     * follower crown.
     */
    public static long berserkCrownsDrawn, berserkFishDrawn,
            playerCrownsDrawn;

    /** Tallies of the current frame alone, reset when a new frame begins. */
    public static int lastCrowns, lastFish, lastBerserkCrowns, lastBerserkFish;
    /**
     * frame() resets all of these except lastPlayerTheme and lastPlayerVariant, which keep the
     * last drawn player's values and stay -1 until a player crown is drawn; lastDomainVariant
     * returns to -1 each frame.
     */
    public static int lastCalledFish, lastEntrFish, lastCalled, lastEntr,
            lastPlayerCrowns, lastPlayerFish, lastFollowerCrowns, lastFollowerFish,
            lastPlayerTheme = -1,
            lastPlayerVariant = -1;
    public static int lastDomainSpiritCrowns, lastDomainSpiritFish, lastDomainVariant = -1;

    /** The entities one domain owner asked to be crowned. */
    private static final class DomainCrown {
        /** Fish body variant, clamped to 0..1. */
        int variant;
        int[] called;
        int[] entranced;
        int[] spirits;
        long at;
    }

    /**
     * Keyed by the domain owner's UUID, which liveDomain matches against each DomainView entry's
     * owner.
     */
    private static final Map<UUID, DomainCrown> DOMAINS = new HashMap<>();

    /** Replaces a domain's crown lists; all lists empty removes the domain. */
    public static void setDomain(final UUID domain, final int variant, final int[] called, final int[] entranced,
                                 final int[] spirits, final long now) {
        // A null list throws NullPointerException here. When all three lists are empty, the entry
        // is removed rather than stored.
        if (called.length == 0 && entranced.length == 0 && spirits.length == 0) {
            DOMAINS.remove(domain);
            return;
        }
        // An existing entry is reused and overwritten in place.
        final DomainCrown d = DOMAINS.computeIfAbsent(domain, k -> new DomainCrown());
        // For example, variant 5 becomes 1 and variant -3 becomes 0.
        d.variant = Math.max(0, Math.min(1, variant));
        d.called = called;
        d.entranced = entranced;
        d.spirits = spirits;
        d.at = now;
    }

    /**
     * Returns -1 when the domain has no entry, which also happens after an all-empty setDomain
     * removed it.
     */
    public static int domainVariantForTests(final UUID domain) {
        final DomainCrown d = DOMAINS.get(domain);
        return d == null ? -1 : d.variant;
    }

    public static void clearDomains() {
        DOMAINS.clear();
    }

    /** Whether the owner's domain is active in this dimension and not ending. */
    private static boolean liveDomain(final UUID owner, final net.minecraft.class_2960 dim) {
        // Linear scan of the active domains; a domain marked ending, or one in another dimension,
        // does not count.
        for (final dev.prince.grimwake.cthulhu.DomainView.D d : dev.prince.grimwake.cthulhu.DomainView.LIST) {
            if (d.owner.equals(owner) && d.dim.equals(dim) && !d.ending) {
                return true;
            }
        }
        return false;
    }

    /** The crown another player wears: fish body variant and colour theme. */
    static final class PlayerCrown {
        /**
         * A fresh entry starts on the default body and theme 1 until setPlayer overwrites both.
         */
        int variant = DEFAULT_VARIANT;
        int theme = 1;
        long at;
    }

    /**
     * Keyed by entity id, not UUID, so an entry only matches while the world resolves that id to
     * the same entity.
     */
    static final Map<Integer, PlayerCrown> PLAYERS = new HashMap<>();
    /**
     * Size of the domain, follower and berserk candidate scratch arrays; berserk() stops
     * collecting at this many.
     */
    private static final int CAP = 96;

    /**
     * Turning a crown off removes the entry outright. Variant and theme are stored as given;
     * bodyOf and rimOf clamp the theme when drawing.
     */
    static void setPlayer(final int entityId, final boolean on, final int variant,
            final int theme, final long now) {
        if (!on) {
            PLAYERS.remove(entityId);
            return;
        }
        final PlayerCrown p = PLAYERS.computeIfAbsent(entityId, k -> new PlayerCrown());
        p.variant = variant;
        p.theme = theme;
        p.at = now;
    }

    /** Drops entries not refreshed within 400 ticks, and domains that are not live in the current dimension. */
    static void prune(final long now) {
        // With now 1000, an entry stamped at 590 is dropped (410 > 400) and one stamped at 600 is
        // kept. Domains are also all dropped while no world is loaded, or when their owner has no
        // live domain in the current dimension.
        PLAYERS.values().removeIf(p -> now - p.at > 400L);
        DOMAINS.entrySet().removeIf(e -> now - e.getValue().at > 400L
                || (net.minecraft.class_310.method_1551().field_1687 == null
                    || !liveDomain(
                            e.getKey(),
                            net.minecraft.class_310.method_1551().field_1687.method_27983().method_29177())));
    }

    static void clearPlayers() {
        PLAYERS.clear();
    }

    /** The theme a known player wears; -1 when the client does not know them. */
    public static int themeOfPlayer(final int entityId) {
        // -1 distinguishes an unknown player from any palette index, since those are 0 or more.
        final PlayerCrown p = PLAYERS.get(entityId);
        return p == null ? -1 : p.theme;
    }

    public static int playersKnown() {
        return PLAYERS.size();
    }

    /** The opaque body colour of a theme, clamped to the palette. */
    public static int bodyOf(final int theme) {
        // Out-of-range themes fall to the nearest palette end; for example, theme -2 uses index 0.
        // The OR forces alpha to 0xFF whatever the palette stores.
        final int[] b = dev.prince.grimwake.cthulhu.CthulhuMenu.BODY;
        return 0xFF000000 | b[Math.max(0, Math.min(b.length - 1, theme))];
    }

    /** The opaque rim colour of a theme, clamped to the palette. */
    public static int rimOf(final int theme) {
        final int[] r = dev.prince.grimwake.cthulhu.CthulhuMenu.RIM;
        return 0xFF000000 | r[Math.max(0, Math.min(r.length - 1, theme))];
    }

    /**
     * Alpha is discarded. For example, TEAL's red byte 0x58 = 88 gives 88/255 ≈ 0.345.
     */
    private static float[] rgb(final int argb) {
        return new float[] {((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f};
    }

    // Candidate scratch for one draw pass; entity references are cleared after each pass.
    private static final net.minecraft.class_1297[] EN = new net.minecraft.class_1297[CAP];
    /**
     * ID, D2, KIND, VARIANT and FADE are parallel to EN: slot i in each describes one candidate,
     * so any reorder must swap all of them together, as nearestFirst does.
     */
    private static final int[] ID = new int[CAP];
    private static final double[] D2 = new double[CAP];
    private static final byte[] KIND = new byte[CAP]; // 0 called, 1 entranced, 2 follower, 3 spirit
    private static final int[] VARIANT = new int[CAP];
    private static final float[] FADE = new float[CAP];

    // Player crown scratch, ranked nearest first by frame().
    private static final net.minecraft.class_1297[] PEN = new net.minecraft.class_1297[PLAYER_MAX];
    /**
     * PID and PD2 are parallel to PEN; playerPending is how many leading slots frame() filled for
     * players() to draw.
     */
    private static final int[] PID = new int[PLAYER_MAX];
    private static final double[] PD2 = new double[PLAYER_MAX];
    private static int playerPending;
    /**
     * The identity of the last matrix stack seen; a different stack object marks a new frame.
     */
    private static net.minecraft.class_4587 frameStack;
    /** Spent so far THIS frame against the whole-crown and whole-fish caps. */
    private static int usedCrowns, usedFish;

    /** Fish per crown, fewer as more crowns share the frame. */
    public static int fishFor(final boolean entranced, final int crownsInFrame, final int level) {
        // Level 1 always gives 3. At level 2, entranced crowns get 7 with up to 6 crowns in the
        // frame, 5 with up to 12, then 3 up to 20 and 2 beyond. For example, an entranced crown
        // among 8 gets 5.
        if (level <= 0) {
            return 0;
        }
        if (level == 1) {
            return 3;
        }
        return crownsInFrame <= 6 ? (entranced ? 7 : 5)
                : crownsInFrame <= 12 ? (entranced ? 5 : 4)
                : crownsInFrame <= 20 ? 3 : 2;
    }

    /**
     * Same bands as fishFor without the entranced bonus: 6, 4, 3 or 2 at level 2, and 3 at level
     * 1.
     */
    public static int berserkFishFor(final int crownsInFrame, final int level) {
        if (level <= 0) {
            return 0;
        }
        if (level == 1) {
            return 3;
        }
        return crownsInFrame <= 6 ? 6 : crownsInFrame <= 12 ? 4 : crownsInFrame <= 20 ? 3 : 2;
    }

    /**
     * The most fish one player crown may carry: 0 when effects are off, 3 at level 1, PLAYER_FISH
     * above that.
     */
    public static int playerFishFor(final int level) {
        return level <= 0 ? 0 : level == 1 ? 3 : PLAYER_FISH;
    }

    /** One player's share of the fish ceiling split across all player crowns; the remainder goes to the nearest. */
    private static int playerFishFor(final int level, final int crownsInFrame, final int rank) {
        // Guards the division below; no crowns means no share.
        if (crownsInFrame <= 0) {
            return 0;
        }
        // At level 2 with 24 crowns, each = min(6, 60/24) = 2 and the remainder 60 − 48 = 12 gives
        // ranks 0..11 a third fish. With 5 crowns, each = min(6, 12) = 6 reaches the maximum, so
        // no one gets an extra.
        final int max = playerFishFor(level);
        final int each = Math.min(max, fishCeiling(level) / crownsInFrame);
        return each + (each < max && rank < fishCeiling(level) - (each * crownsInFrame) ? 1 : 0);
    }

    /** Crowns per frame at each effect level. */
    public static int crownLimit(final int level) {
        // Level 1 allows 10 crowns and level 2 or more allows PLAYER_MAX (24); these counts cover
        // player, domain, follower and berserk crowns together.
        return level >= 2 ? PLAYER_MAX : level == 1 ? 10 : 0;
    }

    /** Fish per frame at each effect level, shared by every crown. */
    public static int fishCeiling(final int level) {
        // Level 1 allows 30 fish per frame and level 2 or more allows 60, across every crown type.
        return level >= 2 ? 60 : level == 1 ? 30 : 0;
    }

    static void setVariant(final int v) {
        myVariant = Math.max(0, Math.min(1, v));
    }

    /**
     * Smoothstep: clamps x to 0..1, then 3x² − 2x³, so 0 → 0, 0.5 → 0.5 and 1 → 1 with flat ends.
     */
    private static double sm(double x) {
        x = net.minecraft.class_3532.method_15350(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /** Height offsets cycling over a ring's members. */
    private static final double[] STEP = {0.0, 0.12, -0.08};

    /** Position of member {@code j} of {@code n} on a ring of radius {@code R} around {@code centre} at time
     *  {@code t}, written into {@code out} as {x, y, z}. */
    private static void crownPoint(final double[] out, final net.minecraft.class_243 centre, final double top, final double R,
                            final double omega, final double phase, final int j, final int n, final double t, final long seed) {
        // Members are spaced TAU/n apart; for example, with n = 5 they are 72° apart. The whole
        // ring turns at omega radians per second from the start angle phase, and each member bobs
        // by up to 0.025 on its own rhythm.
        final double a = phase + TAU * j / n + omega * t;
        out[0] = centre.field_1352 + Math.cos(a) * R;
        out[1] = top + STEP[j % 3] + 0.025 * Math.sin(t * 0.9 + j * 1.7);
        out[2] = centre.field_1350 + Math.sin(a) * R;
    }

    /** How many of the wanted fish fit around a ring of radius {@code R}, at least one. */
    private static int fitFish(final int want, final double R, final int variant) {
        // Spacing is 0.245 for variant 0 and 0.45 for variant 1. With R = 0.65 the circumference ≈
        // 4.084, so variant 0 fits 16 fish and variant 1 fits 9, and want is cut to that.
        return Math.max(1, Math.min(want, (int) Math.floor(TAU * R
                / (variant == 1 ? 0.45 : 0.245f))));
    }

    /** Scale that spreads {@code n} fish around a ring of {@code R}, clamped to [lo, hi]; variant 1 caps at 0.2. */
    private static float fitScale(final double R, final int n, final int variant,
                                  final double lo, final double hi) {
        // With R = 0.65 and n = 5, the gap is 0.817, so full = 0.694/2.9 ≈ 0.239 for variant 0 and
        // 0.694/3.6 ≈ 0.193 for variant 1; both stay inside [0.15, 0.30] and variant 1's 0.2 cap.
        final double full = 0.85 * (TAU * R / Math.max(1, n)) / (variant == 1 ? 3.6 : 2.9);
        return (float) net.minecraft.class_3532.method_15350(full, lo, variant == 1 ? Math.min(hi, 0.2) : hi);
    }

    // Ring quality: smallest spacing between members and largest relative radius deviation.
    public static double minPairDist = 99.0;
    public static double maxRingDev;
    /**
     * 99 is a start value larger than any spacing measured on these rings, so the first pair
     * measured replaces it.
     */
    public static void resetRingStats() {
        minPairDist = 99;
        maxRingDev = 0;
    }

    /** Member positions of the ring just drawn, at most 8. */
    private static final double[][] RING = new double[8][3];

    /**
     * Callers pass at most 8 because RING has 8 rows. Deviation is relative to R; for example, a
     * member 1.02 from the centre of a ring with R = 1 adds 0.02.
     */
    private static void ringStats(final int n, final double cx, final double cz, final double R) {
        for (int i = 0; i < n; i++) {
            maxRingDev = Math.max(maxRingDev, Math.abs(Math.hypot(RING[i][0] - cx, RING[i][2] - cz) - R) / R);
            for (int j = i + 1; j < n; j++) {
                final double dx = RING[i][0] - RING[j][0], dy = RING[i][1] - RING[j][1],
                        dz = RING[i][2] - RING[j][2];
                minPairDist = Math.min(minPairDist, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
        }
    }

    /**
     * Scratch for one fish: its position now and a moment later, whose difference the fish callers
     * use as its heading.
     */
    private static final double[] FISH_AT = new double[3], FISH_AHEAD = new double[3];

    /** Begins a frame once per matrix stack: resets the tallies, then ranks nearby crowned players and
     *  reserves their crowns and fish before any other crown is drawn. */
    private static void frame(final net.minecraft.class_310 c, final net.minecraft.class_4587 m, final net.minecraft.class_243 cam,
                              final float delta) {
        // A second call with the same stack returns here, so the tallies and reservations from the
        // first call survive.
        if (m == frameStack) {
            return;
        }
        frameStack = m;
        // Clearing these first means every early return below leaves a frame with nothing
        // reserved.
        usedCrowns = usedFish = 0;
        playerPending = 0;
        lastPlayerFish = 0;
        lastPlayerCrowns = 0;
        lastFollowerFish = 0;
        lastFollowerCrowns = 0;
        lastBerserkFish = 0;
        lastBerserkCrowns = 0;
        lastDomainSpiritFish = 0;
        lastDomainSpiritCrowns = 0;
        lastEntr = 0;
        lastCalled = 0;
        lastEntrFish = 0;
        lastCalledFish = 0;
        lastFish = 0;
        lastCrowns = 0;
        lastDomainVariant = -1;

        // At level 0 or below, or with no world or no known players, no player crown is ranked and
        // playerPending stays 0.
        final int level = OriginFxGate.level(3);
        final net.minecraft.class_638 world = c.field_1687;
        if (level <= 0 || world == null || PLAYERS.isEmpty()) {
            return;
        }

        // When fp holds, the camera entity me is left uncrowned.
        final boolean fp = c.field_1690.method_31044().method_31034();
        final net.minecraft.class_1297 me = c.method_1560();
        int n = 0;
        // 10 players at level 1 and 24 at level 2 or more.
        final int pcap = Math.min(PLAYER_MAX, crownLimit(level));
        for (final var en : PLAYERS.entrySet()) {
            final var e = world.method_8469(en.getKey());
            // Ids the world no longer resolves, and entities that fail either entity check, are
            // skipped.
            if (e == null || e.method_31481() || e.method_7325() || (fp && e == me)) {
                continue;
            }
            // Squared distance from the interpolated position, compared with RANGE² = 2304 so that
            // no square root is needed.
            final double d2 = e.method_30950(delta).method_1025(cam);
            if (d2 > RANGE * RANGE) {
                continue;
            }
            // Once full, the farthest is replaced; equal distances tie-break on entity id.
            if (n < pcap) {
                PEN[n] = e;
                PID[n] = en.getKey();
                PD2[n] = d2;
                ++n;
            } else {
                // On equal distance the higher id counts as farther, so lower ids are the ones
                // kept.
                int far = 0;
                for (int i = 1; i < n; i++) {
                    if (PD2[i] > PD2[far] || (PD2[i] == PD2[far] && PID[i] > PID[far])) {
                        far = i;
                    }
                }
                if (d2 < PD2[far] || (d2 == PD2[far] && en.getKey() < PID[far])) {
                    PEN[far] = e;
                    PID[far] = en.getKey();
                    PD2[far] = d2;
                }
            }
        }
        // Nearest first, ties by entity id.
        for (int i = 0; i < n; i++) {
            int best = i;
            for (int j = i + 1; j < n; j++) {
                if (PD2[j] < PD2[best] || (PD2[j] == PD2[best] && PID[j] < PID[best])) {
                    best = j;
                }
            }
            if (best != i) {
                final net.minecraft.class_1297 te = PEN[i];
                PEN[i] = PEN[best];
                PEN[best] = te;
                final int ti = PID[i];
                PID[i] = PID[best];
                PID[best] = ti;
                final double td = PD2[i];
                PD2[i] = PD2[best];
                PD2[best] = td;
            }
        }
        // Players claim their crowns and fish before any other crown type. At level 2, 24 players
        // reserve 12×3 + 12×2 = 60 fish and 24 crowns, which leaves both caps empty for domain,
        // follower and berserk crowns.
        playerPending = n;
        usedCrowns = n;
        for (int i = 0; i < n; i++) {
            usedFish += playerFishFor(level, n, i);
        }
    }

    private static boolean contains(final int[] xs, final int id) {
        // Linear search; the lists are expected to be short.
        for (final int x : xs) {
            if (x == id) {
                return true;
            }
        }
        return false;
    }

    private static boolean pendingId(final int n, final int id) {
        // Searches only the first n candidate slots, so an id dropped from a full table is not
        // found here.
        for (int i = 0; i < n; i++) {
            if (ID[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Adds a candidate; when full, it replaces the farthest one only if it is nearer. Returns the new count. */
    private static int candidate(int n, final net.minecraft.class_1297 e, final int id, final double d2, final int kind,
                                 final float fade, final int variant) {
        // When the table is full, the farthest slot is found; a newcomer at equal or greater
        // distance is dropped and n is returned unchanged at CAP.
        int at = n;
        if (n < CAP) {
            ++n;
        } else {
            at = 0;
            for (int i = 1; i < CAP; i++) {
                if (D2[i] > D2[at]) {
                    at = i;
                }
            }
            if (d2 >= D2[at]) {
                return n;
            }
        }
        EN[at] = e;
        ID[at] = id;
        D2[at] = d2;
        KIND[at] = (byte) kind;
        FADE[at] = fade;
        VARIANT[at] = variant;
        return n;
    }

    /** World render entry: player crowns first, then domain and follower crowns from what is left of the caps. */
    public static void render(final net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) {
        // Without a matrix stack there is nothing to draw into, and frame() is not begun.
        final net.minecraft.class_4587 m = ctx.matrixStack();
        if (m == null) {
            return;
        }
        final net.minecraft.class_310 c = net.minecraft.class_310.method_1551();
        final net.minecraft.class_638 world = c.field_1687;
        final net.minecraft.class_4597 vcp = ctx.consumers();
        if (world == null || vcp == null) {
            return;
        }
        final net.minecraft.class_243 cam = ctx.camera().method_19326();
        final float delta = ctx.tickDelta();
        // The frustum is handed to RenderSafe before anything is drawn.
        RenderSafe.frustum = ctx.frustum();
        // This must come before the level check so that the tallies reset even when effects are
        // off.
        frame(c, m, cam, delta);

        final int level = OriginFxGate.level(3);
        if (level <= 0) {
            return;
        }
        // t is in seconds (20 ticks per second) and drives motion; now is in ticks, matching the
        // follower groups' stamps.
        final double t = (world.method_8510() + delta) / 20.0;
        final double now = world.method_8510() + delta;

        // Players draw first because frame() already reserved their share.
        if (playerPending > 0) {
            players(m, vcp, cam, delta, level, t);
        }

        if (DOMAINS.isEmpty() && CharmFishFx.GROUPS.isEmpty()) {
            return;
        }

        final boolean fp = c.field_1690.method_31044().method_31034();
        final net.minecraft.class_1297 me = c.method_1560();

        int n = 0;
        final net.minecraft.class_2960 here = world.method_27983().method_29177();
        // Domain crowns: an entity in several lists is crowned once, entranced over called over spirit.
        for (final var entry : DOMAINS.entrySet()) {
            if (!liveDomain(entry.getKey(), here)) {
                continue;
            }
            final DomainCrown dom = entry.getValue();
            // Pass 0 is the called list, pass 1 the entranced list and pass 2 the spirits list.
            for (int pass = 0; pass < 3; ++pass) {
                final int[] ids = pass == 0 ? dom.called : pass == 1 ? dom.entranced : dom.spirits;
                for (final int id : ids) {
                    // && binds tighter than ||: a called id that is also entranced waits for pass
                    // 1, a spirit id in either other list is skipped, and any id already pending,
                    // from this or an earlier domain, is skipped.
                    if (pass == 0 && contains(dom.entranced, id)
                            || pass == 2 && (contains(dom.called, id) || contains(dom.entranced, id))
                            || pendingId(n, id)) {
                        continue;
                    }
                    final var e = world.method_8469(id);
                    if (e == null || e.method_31481()) {
                        continue;
                    }
                    if (fp && e == me) {
                        continue;
                    }
                    final double d2 = e.method_30950(delta).method_1025(cam);
                    if (d2 > RANGE * RANGE) {
                        continue;
                    }
                    // The spirit pass is stored as kind 3; passes 0 and 1 use their own number as
                    // the kind.
                    n = candidate(n, e, id, d2, pass == 2 ? 3 : pass, 1f, dom.variant);
                }
            }
        }

        if (!CharmFishFx.GROUPS.isEmpty()) {
            // Follower crowns fade out as each member's remaining time runs down.
            for (final var g : CharmFishFx.GROUPS.values()) {
                // Ticks since this group was stamped.
                final double elapsed = now - g.at;
                for (int k = 0; k < g.ids.length; ++k) {
                    final int id = g.ids[k];
                    // Entities in GhostLayer's CALLED or ENTRANCED sets, or already pending, get
                    // no follower crown, so each entity gets at most one crown.
                    if (GhostLayer.CALLED.contains(id) || GhostLayer.ENTRANCED.contains(id) || pendingId(n, id)) {
                        continue;
                    }
                    // The fade runs over the last 40 ticks: 20 ticks left gives sm(0.5) = 0.5, 40
                    // or more gives 1. Members at 0.01 or below are skipped.
                    final float fade = (float) sm((g.left[k] - elapsed) / 40.0);
                    if (fade <= 0.01f) {
                        continue;
                    }
                    final var e = world.method_8469(id);
                    if (e == null || e.method_31481()) {
                        continue;
                    }
                    final double d2 = e.method_30950(delta).method_1025(cam);
                    if (d2 > RANGE * RANGE) {
                        continue;
                    }
                    n = candidate(n, e, id, d2, 2, fade, g.variant);
                }
            }
        }

        if (n == 0) {
            return;
        }

        // Only what the crown cap leaves after earlier crowns. At level 1 with 3 player crowns, 10
        // − 3 = 7, so 12 candidates yield 7 crowns.
        final int crowns = Math.min(n, Math.max(0, crownLimit(level) - usedCrowns));
        // Only the first crowns slots need ordering, because only those are drawn.
        nearestFirst(n, crowns);

        int drawnCrowns = 0;
        for (int i = 0; i < crowns; ++i) {
            // Recomputed every crown because usedFish grows inside the loop; once it reaches the
            // ceiling, the rest are dropped.
            final int left = fishCeiling(level) - usedFish;
            if (left <= 0) {
                break;
            }
            final net.minecraft.class_1297 e = EN[i];
            final boolean ent = KIND[i] == 1, follower = KIND[i] == 2, spirit = KIND[i] == 3;
            final int id = ID[i];
            // The band uses every crown sharing the frame. For example, 3 player crowns plus 7
            // here gives 10, so a called crown at level 2 gets 4.
            int k = Math.min(fishFor(ent, usedCrowns + crowns, level), left);
            if (k <= 0) {
                continue;
            }
            final net.minecraft.class_243 at = e.method_30950(delta);
            final double dist = Math.sqrt(D2[i]);
            // Widths below 0.6 count as 0.6, so R is at least 0.65; width 0.6 gives 0.65 and width
            // 4 gives 2.35, which is clamped to 1.9.
            final double w = Math.max(e.method_17681(), 0.6), R = net.minecraft.class_3532.method_15350(0.5 * w + 0.35, 0.55, 1.9);
            // A crown rejected by FxCull.always, tested with a radius of R + 2.5 around the head,
            // is skipped without spending fish or counting as drawn.
            if (!FxCull.always(at.field_1352, at.field_1351 + e.method_17682(), at.field_1350, R + 2.5)) {
                continue;
            }
            // The request to GrimFxBudget costs 4 per fish; when it is refused, the crown is
            // skipped with nothing charged here.
            if (!GrimFxBudget.free(GrimFxBudget.cls(e == me, D2[i]), D2[i], id, 4 * k)) {
                continue;
            }
            final double top = at.field_1351 + e.method_17682() + 0.25 + 0.03 * Math.sin(t * 2.2 + id);
            // Entranced rings turn the opposite way, one turn per 6 s; the others turn one turn
            // per 5 s.
            final double om = (ent ? -1 : 1) * TAU / (ent ? 6.0 : 5.0);
            // The start angle depends only on the id, so each entity's ring keeps the same phase
            // from frame to frame.
            final double a0 = CharmFishFx.h(id * 31L + 7) * TAU;
            // fitFish can shrink k further, so the scale is computed from the final count.
            k = fitFish(k, R, VARIANT[i]);
            final float scale = fitScale(R, k, VARIANT[i], 0.15, 0.30);

            // Fades out over the last 10 blocks of range.
            final float fade = (float) sm((RANGE - dist) / 10.0) * FADE[i];
            // FADE[i] is 1 for domain crowns and the remaining-time fade for followers.
            final float alpha = A_CHARM * fade;
            final int tint = ent ? VIOLET : TEAL;

            int drew = 0;
            for (int j = 0; j < k; ++j) {
                // Each crown type XORs a different constant into its per-fish seeds.
                final long seed = 0x400000000000000L ^ (id * 7L + j);
                crownPoint(FISH_AT, at, top, R, om, a0, j, k, t, seed);
                // The point 0.06 s ahead on the same ring gives the fish its swim direction.
                crownPoint(FISH_AHEAD, at, top, R, om, a0, j, k, t + 0.06, seed);
                RING[j][0] = FISH_AT[0];
                RING[j][1] = FISH_AT[1];
                RING[j][2] = FISH_AT[2];
                // drew counts only the fish that CharmFishFx.fish reports as drawn; the caps below
                // charge all k.
                if (CharmFishFx.fish(m, vcp, cam, FISH_AT[0], FISH_AT[1], FISH_AT[2],
                        FISH_AHEAD[0] - FISH_AT[0], FISH_AHEAD[1] - FISH_AT[1], FISH_AHEAD[2] - FISH_AT[2],
                        scale, alpha, "swim", t + CharmFishFx.h(seed) * 3.0, seed, tint, VARIANT[i], false, false)) {
                    ++drew;
                }
            }
            ringStats(Math.min(k, 8), at.field_1352, at.field_1350, R);
            glow(m, vcp, cam, at.field_1352, top + 0.02, at.field_1350, (float) (R * 0.9),
                    ent ? VIOLET_GLOW : TEAL_GLOW, 0.07f * fade, t, id);
            // The full k is charged even when fewer fish were drawn, keeping the later crowns'
            // share fixed.
            usedFish += k;
            ++drawnCrowns;
            // Followers have their own tallies; every other kind counts as a domain crown, and
            // spirits are also counted under called because they are not entranced.
            if (follower) {
                lastFollowerCrowns++;
                lastFollowerFish += drew;
            } else {
                lastFish += drew;
                lastDomainVariant = VARIANT[i];
                if (spirit) {
                    ++lastDomainSpiritCrowns;
                    lastDomainSpiritFish += drew;
                }
                if (ent) {
                    ++lastEntr;
                    lastEntrFish += drew;
                } else {
                    ++lastCalled;
                    lastCalledFish += drew;
                }
            }
        }
        // Committed after the loop so that berserk(), later in the same frame, sees these crowns
        // as used.
        usedCrowns += drawnCrowns;
        // Drops entity references so the scratch does not keep entities alive between frames.
        for (int i = 0; i < n; ++i) {
            EN[i] = null;
        }
        // lastCrowns counts domain crowns only; followers are subtracted out.
        lastCrowns = drawnCrowns - lastFollowerCrowns;
        if (drawnCrowns > 0) {
            ++frames;
            crownsDrawn += drawnCrowns;
            fishDrawn += lastFish + lastFollowerFish;
        }
    }

    /** Draws the ranked player crowns, each in its own theme's body and rim colours. */
    private static void players(final net.minecraft.class_4587 m, final net.minecraft.class_4597 vcp, final net.minecraft.class_243 cam,
                                final float delta, final int level, final double t) {
        int drawn = 0, fishAll = 0;
        for (int i = 0; i < playerPending; ++i) {
            final net.minecraft.class_1297 e = PEN[i];
            // A player removed from PLAYERS after frame() ranked them is skipped.
            final PlayerCrown pc = PLAYERS.get(PID[i]);
            if (e == null || pc == null) {
                continue;
            }
            // frame() already charged these fish and crowns, so nothing here adds to usedFish or
            // usedCrowns, and a skipped player's reservation stays spent.
            int k = playerFishFor(level, playerPending, i);
            final net.minecraft.class_243 at = e.method_30950(delta);
            final double dist = Math.sqrt(PD2[i]);
            final double w = Math.max(e.method_17681(), 0.6), R = net.minecraft.class_3532.method_15350(0.5 * w + 0.35, 0.55, 1.9);
            if (!FxCull.always(at.field_1352, at.field_1351 + e.method_17682(), at.field_1350, R + 2.5)) {
                continue;
            }
            // The budget class depends on whether this player is the camera entity.
            if (!GrimFxBudget.free(GrimFxBudget.cls(e == net.minecraft.class_310.method_1551().method_1560(), PD2[i]), PD2[i], PID[i], 4 * k)) {
                continue;
            }
            final double top = at.field_1351 + e.method_17682() + 0.25 + 0.03 * Math.sin(t * 2.0 + PID[i]);
            final double om = TAU / 5.0;
            final double a0 = CharmFishFx.h(PID[i] * 29L + 11) * TAU;
            // The share is capped at 5 fish for variant 1 and 6 otherwise before fitting it to the
            // ring.
            k = fitFish(Math.min(k, pc.variant == 1 ? 5 : 6), R, pc.variant);
            final float scale = fitScale(R, k, pc.variant, 0.15, 0.30);
            final float fade = (float) sm((RANGE - dist) / 10.0);
            final float alpha = A_PLAYER * fade;
            // bodyOf forces alpha 0xFF; the mask keeps only RGB and sets alpha to 0xFE.
            final int body = (bodyOf(pc.theme) & 0xFFFFFF) | (0xFE << 24);
            final int rim = rimOf(pc.theme);
            int drew = 0;
            for (int j = 0; j < k; ++j) {
                final long seed = 0x500000000000000L ^ (PID[i] * 7L + j);
                crownPoint(FISH_AT, at, top, R, om, a0, j, k, t, seed);
                crownPoint(FISH_AHEAD, at, top, R, om, a0, j, k, t + 0.06, seed);
                RING[j][0] = FISH_AT[0];
                RING[j][1] = FISH_AT[1];
                RING[j][2] = FISH_AT[2];
                if (CharmFishFx.fish(m, vcp, cam, FISH_AT[0], FISH_AT[1], FISH_AT[2],
                        FISH_AHEAD[0] - FISH_AT[0], FISH_AHEAD[1] - FISH_AT[1], FISH_AHEAD[2] - FISH_AT[2],
                        scale, alpha, "swim", t + CharmFishFx.h(seed) * 3.0, seed, body, pc.variant, false, false)) {
                    ++drew;
                }
            }
            ringStats(Math.min(k, 8), at.field_1352, at.field_1350, R);
            // Each player gets a FishLight entry keyed by a constant plus the entity id, placed at
            // the player's feet position.
            FishLight.offer(0x50_0000_0000L + PID[i], at.field_1352, at.field_1351, at.field_1350);
            glow(m, vcp, cam, at.field_1352, top + 0.02, at.field_1350, (float) (R * 0.9),
                    rgb(rim), 0.08f * fade, t, PID[i]);
            ++drawn;
            fishAll += drew;
            // Players are drawn nearest first, so these end up holding the farthest drawn player's
            // values.
            lastPlayerTheme = pc.theme;
            lastPlayerVariant = pc.variant;
        }
        for (int i = 0; i < playerPending; ++i) {
            PEN[i] = null;
        }
        lastPlayerCrowns = drawn;
        lastPlayerFish = fishAll;
        if (drawn > 0) {
            playerCrownsDrawn += drawn;
        }
    }

    /** Draws fast red crowns over the given berserk entities, from what is left of the frame's caps.
     *  Returns the number of crowns drawn. */
    public static int berserk(final net.minecraft.class_310 c, final net.minecraft.class_4587 m, final net.minecraft.class_4597 vcp,
                              final net.minecraft.class_243 cam, final float delta, final int[] ids) {
        if (m == null) {
            return 0;
        }
        // Called before the other checks so that berserk() can begin the frame when it runs first.
        frame(c, m, cam, delta);
        if (ids == null || ids.length == 0 || vcp == null) {
            return 0;
        }
        final int level = OriginFxGate.level(3);
        if (level <= 0) {
            return 0;
        }
        final net.minecraft.class_638 world = c.field_1687;
        if (world == null) {
            return 0;
        }
        final boolean fp = c.field_1690.method_31044().method_31034();
        final net.minecraft.class_1297 me = c.method_1560();
        int n = 0;
        for (final int id : ids) {
            // Candidates are taken in the order of ids, and the table stops filling at CAP with no
            // nearest-first replacement.
            if (n >= CAP) {
                break;
            }
            final var e = world.method_8469(id);
            if (e == null || e.method_31481()) {
                continue;
            }
            if (fp && e == me) {
                continue;
            }
            final double d2 = e.method_30950(delta).method_1025(cam);
            if (d2 > RANGE * RANGE) {
                continue;
            }
            EN[n] = e;
            ID[n] = id;
            D2[n] = d2;
            // Berserk crowns use kind 0 and full fade; only these slots are read below.
            KIND[n] = 0;
            FADE[n] = 1f;
            ++n;
        }
        if (n == 0) {
            return 0;
        }
        // At most what the crown cap leaves after player, domain and follower crowns drawn earlier
        // in the frame.
        final int crowns = Math.min(n, Math.max(0, crownLimit(level) - usedCrowns));
        nearestFirst(n, crowns);
        final double t = (world.method_8510() + delta) / 20.0;
        int drawnCrowns = 0, drewAll = 0;
        for (int i = 0; i < crowns; ++i) {
            final int left = fishCeiling(level) - usedFish;
            if (left <= 0) {
                break;
            }
            final net.minecraft.class_1297 e = EN[i];
            final int id = ID[i];
            int k = Math.min(berserkFishFor(usedCrowns + crowns, level), left);
            if (k <= 0) {
                continue;
            }
            final net.minecraft.class_243 at = e.method_30950(delta);
            final double dist = Math.sqrt(D2[i]);
            // A tighter ring than other crowns: 0.5·w + 0.30, clamped to 0.50..1.5.
            final double w = Math.max(e.method_17681(), 0.6), R = net.minecraft.class_3532.method_15350(0.5 * w + 0.30, 0.50, 1.5);
            if (!FxCull.always(at.field_1352, at.field_1351 + e.method_17682(), at.field_1350, R + 2.5)) {
                continue;
            }
            // Berserk crowns are always classed as not the camera entity for the budget.
            if (!GrimFxBudget.free(GrimFxBudget.cls(false, D2[i]), D2[i], id, 4 * k)) {
                continue;
            }
            final double top = at.field_1351 + e.method_17682() + 0.20 + 0.02 * Math.sin(t * 3.1 + id);
            // One turn every 3 s, in the negative direction: faster than any other crown.
            final double om = -TAU / 3.0;
            final double a0 = CharmFishFx.h(id * 17L + 3) * TAU;
            // Always fitted and drawn as body variant 1.
            k = fitFish(k, R, 1);
            final float scale = fitScale(R, k, 1, 0.14, 0.24);
            final float fade = (float) sm((RANGE - dist) / 10.0);
            final float alpha = A_BERSERK * fade;
            int drew = 0;
            for (int j = 0; j < k; ++j) {
                final long seed = 0x600000000000000L ^ (id * 13L + j);
                crownPoint(FISH_AT, at, top, R, om, a0, j, k, t, seed);
                // A shorter lookahead than other crowns, to match the faster spin.
                crownPoint(FISH_AHEAD, at, top, R, om, a0, j, k, t + 0.045, seed);
                final double x = FISH_AT[0], y = FISH_AT[1], z = FISH_AT[2],
                    ax = FISH_AHEAD[0], ay = FISH_AHEAD[1], az = FISH_AHEAD[2];
                RING[j][0] = x;
                RING[j][1] = y;
                RING[j][2] = z;
                if (CharmFishFx.fish(m, vcp, cam, x, y, z, ax - x, ay - y, az - z, scale, alpha,
                        "fast_swim", t + CharmFishFx.h(seed) * 3.0, seed, BERSERK_GLOW, 1, false, false)) {
                    ++drew;
                    // A red glint just ahead of each fish, on the nearest crowns at full level.
                    if (level >= 2 && i < 8) {
                        // o scales the heading so the glint sits 0.4·scale ahead of the fish. For
                        // example, with scale 0.2 it sits 0.08 ahead with radius 0.08; a
                        // zero-length heading gets no glint.
                        final double hx = ax - x, hy = ay - y, hz = az - z;
                        final double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
                        if (hl > 1e-6) {
                            final double o = 0.4 * scale / hl;
                            glow(m, vcp, cam, x + hx * o, y + hy * o + 0.05 * scale, z + hz * o,
                                    (float) Math.max(0.035, 0.4 * scale), RED_GLINT, 0.30f * fade, t, seed);
                        }
                    }
                }
            }
            ringStats(Math.min(k, 8), at.field_1352, at.field_1350, R);
            glow(m, vcp, cam, at.field_1352, top + 0.02, at.field_1350, (float) (R * 0.9),
                    ROSE_GLOW, 0.06f * fade, t, id);
            usedFish += k;
            ++drawnCrowns;
            drewAll += drew;
        }

        // Berserk crowns count against the crown cap for anything drawn later in the same frame.
        usedCrowns += drawnCrowns;
        for (int i = 0; i < n; ++i) {
            EN[i] = null;
        }
        lastBerserkCrowns = drawnCrowns;
        lastBerserkFish = drewAll;
        if (drawnCrowns > 0) {
            berserkCrownsDrawn += drawnCrowns;
            berserkFishDrawn += drewAll;
        }
        return drawnCrowns;
    }

    /** Partial selection of the nearest {@code crowns} to the camera: swap the closest remaining into position i for the first {@code crowns} of {@link #EN}. */
    private static void nearestFirst(final int n, final int crowns) {
        // Only slots 0..crowns−1 end up ordered. On equal distance the earlier slot wins, and
        // later slots stay in whatever order the swaps leave.
        for (int i = 0; i < crowns; ++i) {
            int b = i;
            for (int j = i + 1; j < n; ++j) {
                if (D2[j] < D2[b]) {
                    b = j;
                }
            }
            if (b != i) {
                final net.minecraft.class_1297 te = EN[i];
                EN[i] = EN[b];
                EN[b] = te;
                final int ti = ID[i];
                ID[i] = ID[b];
                ID[b] = ti;
                final double td = D2[i];
                D2[i] = D2[b];
                D2[b] = td;
                final byte tk = KIND[i];
                KIND[i] = KIND[b];
                KIND[b] = tk;
                final float tf = FADE[i];
                FADE[i] = FADE[b];
                FADE[b] = tf;
                final int tv = VARIANT[i];
                VARIANT[i] = VARIANT[b];
                VARIANT[b] = tv;
            }
        }
    }

    /** A camera-facing glow disc at a world point; drawn only with custom glow enabled, a quality above
     *  zero and a visible alpha. */
    private static void glow(final net.minecraft.class_4587 m, final net.minecraft.class_4597 vcp, final net.minecraft.class_243 cam,
                             final double wx, final double wy, final double wz, final float s, float[] rgb, final float a,
                             final double t, final long seed) {
        // The glow is skipped entirely unless RenderSafe reports custom glow enabled, and when
        // quality is 0 or alpha is nearly invisible.
        if (!RenderSafe.customGlow()) {
            return;
        }
        final int q = CthGlow.quality();
        if (q <= 0 || a <= 0.01f) {
            return;
        }
        final net.minecraft.class_4184 camera = net.minecraft.class_310.method_1551().field_1773.method_19418();
        // The colour passes through FishGlow.neon before drawing.
        rgb = FishGlow.neon(rgb);
        // The push is paired with a pop in finally, so the caller's stack is restored even if
        // drawing throws.
        m.method_22903();
        try {
            // Translates relative to the camera, so the disc is drawn at the origin of the shifted
            // matrix.
            m.method_22904(wx - cam.field_1352, wy - cam.field_1351, wz - cam.field_1350);
            CthGlow.disc(vcp.getBuffer(CharmLayers.GLOW), m.method_23760().method_23761(), 0, 0, 0,
                    camera.method_19335(), camera.method_19336(), s, rgb[0], rgb[1], rgb[2], a, t, seed, q);
        } finally {
            m.method_22909();
        }
    }
}
