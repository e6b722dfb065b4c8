/*
 * Runs the Child of Cthulhu arts on a Fabric server. It holds the table of arts, registers the
 * server, network, damage and command hooks, and sends each Child of Cthulhu player a rate-limited
 * state packet. A key press, a glide packet or a command resolves to an art id, which `cast` sends
 * to the matching art class. Those classes check `refuse` and charge through `pay`, which stores
 * cooldowns as ready times on the `now()` clock. Combat times and resend timing use the server
 * tick counter instead. Per-player combat and last-sent state live in static maps that are cleared
 * on disconnect and when the server stops.
 */
package dev.prince.grimwake.cthulhu.abilities;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.prince.grimwake.cthulhu.CthulhuConfig;
import dev.prince.grimwake.cthulhu.CthulhuOrigin;
import dev.prince.grimwake.cthulhu.CthulhuScale;
import dev.prince.grimwake.cthulhu.CthulhuStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class CthulhuAbilities {
    private CthulhuAbilities() {}

    /**
     * Every registration failure and every art or tick exception is logged here rather than
     * thrown.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Grimwake/Cthulhu2");

    /** The abilities data pack, shipped inside the mod as a built-in pack. */
    public static final class_2960 PACK = new class_2960("grimwake_reborn", "cthulhu_abilities");

    public static final String BUBBLE = "pressure_bubble";
    public static final String BERSERKER = "berserker";
    public static final String DROWN = "drown";
    public static final String WARP = "warp_tide";
    public static final String WELL = "pressure_well";
    public static final String ROAR = "hadal_roar";
    public static final String GLIDE = "abyssal_glide";
    public static final String GATE = "tidal_gate";
    public static final String PIRANHA = "piranha_frenzy";
    public static final String FEEDING = "feeding_frenzy";

    /* ═══════════════════════════ THE ARTS ═══════════════════════════════ */

    public enum Kind { ART, TOGGLE, RULE, PORTAL }

    /** One power, its price, and the words it tells a player.
     *  @param art   the art's slot code */
    public record Def(String id, int art, String name, String icon, int tide, Kind kind,
                      int cost, int cooldown, int range, String blurb, String desc) {}

    /** Retired arts; a binding that still names one counts as empty. */
    public static final Set<String> RETIRED = Set.of("shoal_ward");

    /**
     * Order matters: `sendState` puts cooldowns on the wire by table position, and `cycle` steps
     * bindable arts in this order. Adding or reordering entries changes which packet index carries
     * which art. The two RULE entries, Feeding Frenzy and Berserker, are skipped by binding and
     * cycling.
     */
    public static final List<Def> TABLE = List.of(
        new Def(PIRANHA, 0x19, "Piranha Frenzy", "minecraft:salmon", 1, Kind.ART, 35, 600, 24,
            "Summoned Eldritch Piranhas", "Summons eight translucent Eldritch Piranhas that swim round you for 40 seconds and never touch your allies. Cast again while aiming at a creature and they swarm it and bite until it dies or 12 seconds pass, then come back to you. While they only follow you each also eats one arrow, trident or spell flying at you (then rests 4 seconds) and the nearest bites anything that strikes you. Up to 12 at once. Bites keep dealing damage without a cumulative health cap. Base bite: 2 HP + 1% of current health at ability level 1; +0.5 HP and +0.25 percentage points per level. Size and DAMAGE Growth still apply."),
        new Def(BUBBLE, 0x10, "Pressure Bubble", "minecraft:nautilus_shell", 2, Kind.ART, 45, 700, 20,
            "A pearl round one creature", "Wraps one creature in a pressure pearl that fits it, for 20 seconds (6 for a player, 10 for a boss). Inside it is blind, held at the heart of the pearl and cannot hurt you or your allies. Every 2 seconds the tide may charm one creature within 20 blocks outside."),
        new Def(ROAR, 0x16, "Hadal Roar", "minecraft:goat_horn", 2, Kind.ART, 45, 400, 8,
            "An implosion of the deep", "An implosion wave within 8 blocks: 24 pressure damage that pierces shields, pulls each foe 2 blocks in, blinds for 3 seconds and slows for 4."),
        new Def("feeding_frenzy", 0x1A, "Feeding Frenzy", "minecraft:sea_pickle", 1, Kind.RULE, 0, 0, 0,
            "Their bites heal you", "Passive: every point of damage your Eldritch Piranhas deal heals you one for one, up to about 5 health a second (15% of the damage beyond that; the LEECH Growth axis raises both). It replaces the Abyssal Drain."),
        new Def(DROWN, 0x12, "Drown", "minecraft:water_bucket", 2, Kind.ART, 60, 1200, 24,
            "Drown it in the open air", "Lifts one creature in a sphere of water and drowns it in the open air: its breath is gone in a second, then the deep crushes it for 16 damage over 4 seconds. The undead, golems and bosses take half and bosses are not lifted."),
        new Def(WARP, 0x13, "Warp Tide", "minecraft:ender_pearl", 2, Kind.ART, 40, 800, 12,
            "Reality slips", "Every foe within 12 blocks (20 inside your own dome) is flung 4 to 9 blocks to a safe spot, turned about and blinded for 3 seconds: it cannot see you, so it cannot attack you meanwhile, and it reels with nausea and slowness. Bosses go half as far, feel no nausea and lose sight of you for only 2 seconds."),
        new Def(WELL, 0x14, "Pressure Well", "minecraft:anvil", 2, Kind.ART, 50, 900, 20,
            "Gravity doubles", "A column of crushing deep at the aimed point, radius 8, for 6 seconds: gravity doubles, fliers fall, jumps and elytra fail, foes are slowed and take 18 damage in all. Your allies feel nothing."),
        new Def(BERSERKER, 0x11, "Berserker", "minecraft:fermented_spider_eye", 2, Kind.RULE, 0, 0, 16,
            "They turn on each other", "A rule of the dome and the pearl, no key: inside your dome (large) and round a pearl (small) creatures treat whatever is nearest as an enemy, their own kind too. Never players, never tamed pets, never your allies."),
        new Def(GLIDE, 0x17, "Abyssal Glide", "minecraft:phantom_membrane", 2, Kind.TOGGLE, 0, 0, 0,
            "Swim the air", "Double jump to swim the air with the physics of the ocean. Free in water or inside your dome, 1 Abyss a second elsewhere. Double jump again to settle."),
        new Def(GATE, 0x18, "Tidal Gate", "minecraft:conduit", 0, Kind.PORTAL, 20, 1200, 0,
            "Step back to a bound place", "Bind a place only while your eyes are under water (the seabed under you), or for 30 minutes anywhere your dome or its scar touched. Three permanent binds and one temporary. Travel costs 20 Abyss, 60 seconds apart, not in combat; you arrive with water breathing and slow falling."));

    /**
     * Linear search by id; unknown ids, including retired ones no longer in the table, give null.
     */
    public static Def def(String id) {
        for (Def d : TABLE) if (d.id().equals(id)) return d;
        return null;
    }

    /** The art behind a slot code; codes 3, 4 and 1 map to fixed arts
     *  before the table is searched. */
    public static Def byArt(int art) {
        // The fixed codes win over the table search. Code 3 gives Hadal Roar even though its table
        // code differs, so a slot holding 3 and one holding Roar's own code both fire the roar.
        if (art == 3) return def("hadal_roar");
        if (art == 4) return def(PIRANHA);
        if (art == 1) return def("feeding_frenzy");
        for (Def d : TABLE) if (d.art() == art) return d;
        return null;
    }

    /**
     * Returns the same immutable list, not a copy.
     */
    public static java.util.List<Def> table() { return TABLE; }

    /* ═══════════════════════════ KNOWLEDGE ═══════════════════════════════ */

    /** Server tick at which each player last dealt or took damage. */
    private static final Map<UUID, Integer> COMBAT = new HashMap<>();

    /** Last state sent to each player: nothing is sent while nothing the
     *  player can see has changed, and a forced resend every two seconds
     *  heals any lost packet. */
    private static final Map<UUID, long[]> SENT = new HashMap<>();

    /** When false no art can be cast. */
    public static boolean enabled = true;

    /* ═══════════════════════════ WIRING ═══════════════════════════════════ */

    public static void init() {
        // The piranha and combat hooks are registered before this class's own events, and the
        // power data is loaded before any cast can read levels.
        CthPiranhas.init();
        FractureCombat.init();
        CthPower.load();

        // The abilities data ship as a built-in, always enabled pack.
        try {
            // With no container under this id the pack is skipped silently. A container that
            // exists but has no pack only logs a warning.
            var mod = FabricLoader.getInstance().getModContainer("grimwake_reborn").orElse(null);
            // Errors from the loader are caught so a pack problem never stops the other hooks from
            // registering.
            if (mod != null && !ResourceManagerHelper.registerBuiltinResourcePack(PACK, mod,
                    ResourcePackActivationType.ALWAYS_ENABLED))
                LOG.warn("The Child of Cthulhu abilities data pack is missing from the mod.");
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Could not register the Child of Cthulhu abilities data pack", e);
        }

        // Runs after every server tick; see `tick` for which sweeps run each tick.
        ServerTickEvents.END_SERVER_TICK.register(CthulhuAbilities::tick);

        // A stopping server keeps nothing alive.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> endAll("the server is stopping"));
        // Stopping ends the live arts. Stopped then also wipes the static maps, so nothing carries
        // into the next server in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearAll());

        // Sign-in and sign-out.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            sendState(handler.field_14140));
        // The owner's arts are ended before the maps are cleared, so nothing later reads stale
        // combat or sent state for this UUID.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The player's UUID keys every per-player map and every art's owner records.
            endOwner(handler.field_14140.method_5667(), "left the game");
            SENT.remove(handler.field_14140.method_5667());
            COMBAT.remove(handler.field_14140.method_5667());
        });

        // Dimension travel — every live effect stays in its own dimension.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((p, from, to) -> {
            // Glide is not ended here and survives a change of dimension. The well, piranhas,
            // bubble and drown are all tied to the old world.
            CthWell.endOwner(p.method_5667());
            CthPiranhas.endOwner(p.method_5667());
            CthBubble.endOwner(p.method_5667(), "changed dimension");
            CthDrown.endOwner(p.method_5667(), "changed dimension");
        });

        // One damage check for every art; it also records when players
        // were last in combat.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, src, amount) -> damaged(entity, src, amount));

        // Death and unload release whatever the arts hold.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, src) -> {
            // Only players own arts. Any dying creature still goes to `gone` to release a bubble,
            // drown or berserker hold on it.
            if (entity instanceof class_3222 p) {
                endOwner(p.method_5667(), "died");
                CthGlide.end(p, "");
            }
            // Runs for every dying creature, players included, after their owned arts have been
            // ended.
            gone(entity, "died");
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // Only the server side holds arts, so client-world unloads are ignored.
            if (!world.field_9236) gone(entity, "unloaded");
        });

        // Creatures that load still wearing an art's tags are freed,
        // no operator command required.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Only living entities can wear the bubble or drown tags, so other entities are not
            // checked.
            if (entity instanceof class_1309 l && !world.field_9236) cleanup(l);
        });

        // A player strike counts as combat.
        AttackEntityCallback.EVENT.register((pl, world, hand, target, hit) -> {
            // Records the strike on the tick counter that `sinceCombat` reads.
            if (!world.field_9236 && pl instanceof class_3222 p && p.method_5682() != null) {
                COMBAT.put(p.method_5667(), p.method_5682().method_3780());
            }
            // The returned result is the same in every case; the callback only records combat.
            return class_1269.field_5811;
        });

        // Glide toggle from the client: exactly one byte, 0 or 1.
        ServerPlayNetworking.registerGlobalReceiver(CthNet.GLIDE, (server, p, handler, buf, sender) -> {
            // Decoding happens on the network thread. Anything but a single byte of 0 or 1 is
            // dropped without a reply.
            int want;
            try {
                // A read past the end throws, and the catch below ignores it.
                want = buf.readUnsignedByte();
                // Trailing bytes make the packet invalid even when the first byte is 0 or 1.
                if (buf.readableBytes() != 0 || want > 1) return;
            } catch (RuntimeException e) {
                return;
            }
            // The toggle runs on the server thread because it touches the world and the player.
            server.execute(() -> {
                // The player may be gone by the time the queued task runs.
                if (p.method_31481()) return;
                String r = CthGlide.toggle(p, want == 1);
                // An empty reply from the toggle shows nothing.
                if (!r.isEmpty()) p.method_7353(class_2561.method_43470(r).method_27692(
                    class_124.field_1075), true);
            });
        });

        // /eldritch and /cthulhu carry the same commands.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Both roots come from `commands`, so they share one permission rule and one set of
            // subcommands.
            dispatcher.register(commands("eldritch"));
            dispatcher.register(commands("cthulhu"));
        });
    }

    /* ═══════════════════════════ QUERIES ═════════════════════════════════ */

    public static boolean active(class_3222 p) { return enabled && CthulhuOrigin.active(p); }

    /**
     * Both queries hand straight to `CthPower`.
     */
    public static int level(class_3222 p) { return CthPower.level(p); }
    public static double power(class_3222 p) { return CthPower.power(p); }

    /**
     * Returns `rec.ready(id, now)` on the `now()` clock. Callers treat a value above zero as ticks
     * left; zero or less means the art is ready.
     */
    public static long cooldownLeft(class_3222 p, String id) {
        return CthStore.get(p.method_5682()).p(p).ready(id, now(p.method_5682()));
    }

    /**
     * Cooldown ready times are stored on this clock, read from one fixed world. Combat marks use
     * the server tick counter, so the two values must not be mixed.
     */
    public static long now(MinecraftServer s) {
        return s.method_30002().method_8510();
    }

    /** The refusal words, or null when the art may be spent. */
    static String refuse(class_3222 p, Def d) {
        // The tide switched off in the config refuses every art.
        if (!CthulhuConfig.enabled) return "THE TIDE IS STILL";
        // Checks run in order: config off, then cooldown, then Abyss. A recovering art reports its
        // cooldown even when the Abyss is also short.
        long left = cooldownLeft(p, d.id());
        // Ticks are rounded up to whole seconds: 21 ticks left gives (21+19)/20 = 2s, 20 gives 1s,
        // and 1 gives 1s, so a cooling art never shows 0s.
        if (left > 0) return d.name().toUpperCase(Locale.ROOT)
            + " RECOVERING \u00b7 " + ((left + 19) / 20) + "s";
        // The cost test uses the current Abyss. Spending happens only in `pay`, so a caller must
        // pay after refusing returns null.
        int have = CthulhuOrigin.abyss(p);
        // The 800 in the message is fixed text; only the current Abyss is read.
        if (have < d.cost()) return "NEEDS " + d.cost() + " ABYSS \u00b7 ABYSS " + have + "/800";
        return null;
    }

    /** Charge the Abyss and start the cooldown; false when the Abyss
     *  falls short. */
    static boolean pay(class_3222 p, Def d, long cooldown) {
        // Free arts skip spending. A failed spend returns before the cooldown or use count is
        // touched.
        if (d.cost() > 0 && !CthulhuOrigin.spend(p, d.cost())) return false;
        CthStore store = CthStore.get(p.method_5682());
        CthStore.P rec = store.p(p);
        // The ready time is now plus the cooldown, with a negative cooldown treated as zero. For
        // example, a cast at time 5000 with a cooldown of 900 is ready at 5900.
        rec.ready.put(d.id(), now(p.method_5682()) + Math.max(0L, cooldown));
        // Counts each paid cast per art id, starting at 1.
        rec.uses.merge(d.id(), 1, Integer::sum);
        store.method_80();
        sendState(p);
        return true;
    }

    /** The cooldown the axis grants at the player's own level. */
    static long cooldownFor(class_3222 p, Def d) {
        // Reads the level from `CthulhuStore`, a different store from the `CthStore` that holds
        // cooldowns and binds.
        var rec = CthulhuStore.get(p.method_5682()).p(p);
        // Axis 5 of the art's own tide sets the shortening. For example, Drown's 1200 ticks with a
        // factor of 0.75 rounds to 900 ticks, which `stats` shows as 45s.
        return Math.round(d.cooldown() * CthulhuScale.shorten(rec.level(d.tide(), 5)));
    }

    /* ═══════════════════════════ CASTING ══════════════════════════════════ */

    /** The Growth factor of one axis at the player's level in a tide. */
    static double growth(class_3222 p, int tide, int axis) {
        // The axis level comes from the player's record in `CthulhuStore` for the given tide.
        // `stats` passes tide 2 for most arts and tide 1 for the piranha arts.
        return CthulhuScale.growth(CthulhuStore.get(p.method_5682()).p(p).level(tide, axis));
    }

    /**
     * Read straight from the player's `CthulhuStore` record.
     */
    static int theme(class_3222 p) {
        return CthulhuStore.get(p.method_5682()).p(p).theme;
    }

    /* ═══════════════════════════ THE WORDS ════════════════════════════════ */

    static String x(double v) { return String.format(Locale.ROOT, "%.1f", v); }
    /**
     * Empty when the factor is within 0.005 of 1. Otherwise it gives, for example, factor 1.25
     * with a rounded p.method_6063() of 40 as " (x1.25 from 40 HP)".
     */
    static String from(class_3222 p, double factor) {
        return Math.abs(factor - 1.0) < 0.005 ? "" : " (x" + String.format(Locale.ROOT, "%.2f", factor)
            + " from " + Math.round(p.method_6063()) + " HP)";
    }

    /* ═══════════════════════════ SYNCHRONISATION ══════════════════════════ */

    /** Send the player's arts state, rate limited, a payload leaves
     *  when something a player can see has changed or every two
     *  seconds. */
    public static void sendState(class_3222 p) {
        // Silently skips null, serverless or method_31481() players, so callers may pass any
        // player.
        if (p == null || p.method_5682() == null || p.method_31481()) return;
        var server = p.method_5682();
        // Players who fail `CthulhuOrigin.holds` never receive a packet, and their SENT entry is
        // not touched.
        if (!CthulhuOrigin.holds(p)) return;
        CthStore.P rec = CthStore.get(server).p(p);
        long now = now(server);

        // At most 16 cooldowns go on the wire.
        int[] left = new int[Math.min(16, TABLE.size())];
        // The hash covers only what the client shows: glide state, both binds, and each cooldown
        // in 10-tick steps.
        long hash = CthView.GLIDE.contains(p.method_5667()) ? 1 : 0;
        hash = hash * 31 + rec.bindA.hashCode();
        hash = hash * 31 + rec.bindB.hashCode();
        for (int i = 0; i < left.length; i++) {
            // Caps each cooldown at 200000 ticks so the int cast cannot overflow. Cooldowns at
            // zero or below are sent as they stand.
            left[i] = (int) Math.min(200_000, rec.ready(TABLE.get(i).id(), now));
            // Dividing by 10 makes a running cooldown change the hash only every 10 ticks, so it
            // resends about twice a second rather than every tick.
            hash = hash * 31 + (left[i] / 10);
        }
        long[] last = SENT.get(p.method_5667());
        int tick = server.method_3780();
        // Sends when the hash changed or 40 or more server ticks have passed since the last send.
        // A forced send from `tick` exactly 40 ticks later always passes.
        if (last != null && last[1] == hash && tick - last[0] < 40) return;
        // Holds {server tick, hash} so the next call can compare both.
        SENT.put(p.method_5667(), new long[] { tick, hash });
        // The packet carries the full cooldown array even when only one value changed.
        CthNet.send(p, CthNet.STATE, CthNet.write(new CthNet.State(
            CthView.GLIDE.contains(p.method_5667()), rec.bindA, rec.bindB, left)));
    }

    /* ═══════════════════════════ THE KEYS ════════════════════════════════ */

    /** Fire one art by id, the casting the binding keys and the
     *  commands share. Returns the words to show the player. */
    public static String cast(class_3222 p, String id) {
        // Returns an empty reply, not a refusal, when there is no player or server.
        if (p == null || p.method_5682() == null) return "";
        // `active` also checks the `enabled` switch, so switching it off gives this same reply.
        if (!active(p)) return "ONLY A CHILD OF CTHULHU";
        // Each art class does its own refusal and payment. The two RULE arts only return an
        // explanation, and glide toggles with no desired state given.
        try { return switch (id) {
            case BUBBLE -> CthBubble.cast(p);
            case DROWN -> CthDrown.cast(p);
            case WARP -> CthWarp.cast(p);
            case WELL -> CthWell.cast(p);
            case ROAR -> CthRoar.cast(p);
            case PIRANHA -> FrenzyBalance.cast(p);
            case "feeding_frenzy" -> "FEEDING FRENZY IS PASSIVE \u00b7 YOUR ELDRITCH PIRANHAS HEAL YOU AS THEY BITE";
            case GATE -> CthGate.use(p);
            case GLIDE -> CthGlide.toggle(p, null);
            case "berserker" -> "BERSERKER IS A RULE OF THE DOME AND THE PEARL \u00b7 NO KEY";
            default -> "UNKNOWN ART";
        };
        } catch (RuntimeException | LinkageError e) {
            // Any failure inside an art, linkage errors included, becomes a generic reply so a key
            // press or command never throws.
            LOG.warn("Child of Cthulhu art {} failed: {}", id, e.toString());
            return "THE TIDE FAILS";
        }
    }

    /** Fire whatever art sits on a slot, by its art code. */
    public static String castArt(class_3222 p, int art) {
        // Code 1 casts Piranha Frenzy here, while `byArt` maps code 1 to Feeding Frenzy.
        if (art == 1) return cast(p, PIRANHA);
        Def d = byArt(art);
        return d == null ? "NO ART EQUIPPED" : cast(p, d.id());
    }

    /**
     * Returns the slot's id, or "" when the stored id is null, retired or no longer in the table.
     * For example, a slot still holding "shoal_ward" reads as empty.
     */
    public static String bound(class_3222 p, boolean slotA) {
        CthStore.P rec = CthStore.get(p.method_5682()).p(p);
        String id = slotA ? rec.bindA : rec.bindB;
        return id != null && !RETIRED.contains(id)
            && (id.isEmpty() || def(id) != null) ? id : "";
    }

    /** Cast whatever a slot holds; null when the slot is empty. */
    public static String press(class_3222 p, boolean slotA) {
        // The second check repeats `bound`'s table test, so only an empty or known id gets past
        // it.
        String id = bound(p, slotA);
        if (id.isEmpty() || def(id) == null) return null;
        return cast(p, id);
    }

    public static String bind(class_3222 p, String id, boolean slotA) {
        Def d = def(id);
        // Unknown ids and RULE arts are refused before anything is written.
        if (d == null || d.kind() == Kind.RULE) return "THAT ART HAS NO KEY";
        CthStore store = CthStore.get(p.method_5682());
        CthStore.P rec = store.p(p);
        // The id is stored as given. It has already been found in the table, so `bound` will
        // accept it.
        if (slotA) rec.bindA = id; else rec.bindB = id;
        store.method_80();
        sendState(p);
        // Slot B is reported as "TERNARY"; the returned line always counts as a reply, not as
        // success, in `say`.
        return (slotA ? "PRIMARY: " : "TERNARY: ") + d.name().toUpperCase(Locale.ROOT);
    }

    /**
     * Clears a slot. Nothing is saved or sent when the slot is already empty.
     */
    public static void unbind(class_3222 p, boolean slotA) {
        CthStore store = CthStore.get(p.method_5682());
        CthStore.P rec = store.p(p);
        // Returns early when the slot is already empty.
        if (slotA ? rec.bindA.isEmpty() : rec.bindB.isEmpty()) return;
        if (slotA) rec.bindA = ""; else rec.bindB = "";
        store.method_80();
        sendState(p);
    }

    /** Step a slot along the keyable arts, to the first, then the rest,
     *  then empty. */
    public static String cycle(class_3222 p, boolean slotA) {
        // Returns `bind`'s reply when a slot is set, and null when the slot is emptied or left
        // empty.
        CthStore store = CthStore.get(p.method_5682());
        CthStore.P rec = store.p(p);
        ArrayList<Def> order = new ArrayList<>();
        // Bindable order from the table: piranha, bubble, roar, drown, warp, well, glide, gate.
        // After gate the slot empties.
        for (Def d : TABLE) if (!(d.kind() == Kind.RULE)) order.add(d);
        String cur = slotA ? rec.bindA : rec.bindB;
        if (cur.isEmpty()) {
            // Nothing bound: start at the first art only when the slot's
            // phase is 2.
            var p1 = CthulhuStore.get(p.method_5682()).p(p);
            // The phase is read from `CthulhuStore`, separate from the bind itself; only phase 2
            // lets an empty slot start the cycle.
            int phase = slotA ? p1.slotA : p1.slotB;
            if (phase == 2 && !order.isEmpty()) return bind(p, order.get(0).id(), slotA);
            return null;
        }
        // If the same id appeared twice in the table, the last match would win.
        int i = -1;
        for (int k = 0; k < order.size(); k++) if (order.get(k).id().equals(cur)) i = k;
        // An id not in the order, such as a retired one, is cleared rather than stepped.
        if (i < 0 || i + 1 >= order.size()) { unbind(p, slotA); return null; }
        return bind(p, order.get(i + 1).id(), slotA);
    }

    /* ═══════════════════════════ STATS ════════════════════════════════════ */

    /** The stat lines one art shows for this player. */
    public static List<String> stats(class_3222 p, String id) {
        // `v` drives every `CthulhuScale` factor below. `from` labels only the factor that scales
        // by it, not the Growth factor.
        double v = CthulhuScale.v(p);
        Def d = def(id);
        ArrayList<String> out = new ArrayList<>();
        if (d == null) return out;
        // Free or cooldown-less arts omit those lines.
        if (d.cost() > 0) out.add("COST " + d.cost() + " ABYSS");
        // `cooldownFor` is in ticks; dividing by 20 and rounding gives seconds.
        if (d.cooldown() > 0) out.add("COOLDOWN " + Math.round(cooldownFor(p, d) / 20.0) + "s");
        // These four arts get the power line before their own lines. Piranha's is a special no-cap
        // line.
        if (id.equals(PIRANHA) || id.equals(ROAR) || id.equals(DROWN) || id.equals(WELL))
            out.add(balancedPowerLine(p, id));
        switch (id) {
            case BUBBLE -> {
                // For example, with rad and growth both 1 this reads "RANGE 20.0" with no suffix.
                out.add("RANGE " + x(20 * CthulhuScale.rad(v) * growth(p, 2, 0)) + from(p, CthulhuScale.rad(v)));
                out.add("LASTS " + x(20 * CthulhuScale.dur(v) * growth(p, 2, 1)) + "s" + from(p, CthulhuScale.dur(v)));
                out.add("CHARM REACH " + x(20 * CthulhuScale.rad(v)) + " \u00b7 CHANCE x" + x(CthulhuScale.chm(v)));
            }
            case DROWN -> {
                // Damage also scales by `CthPower.power`, unlike the range line below.
                out.add("DAMAGE " + x(16 * CthulhuScale.dmg(v) * growth(p, 2, 3) * CthPower.power(p)) + from(p, CthulhuScale.dmg(v)));
                out.add("RANGE " + x(24 * CthulhuScale.rad(v) * growth(p, 2, 0)));
            }
            case WARP -> {
                out.add("RADIUS " + x(12 * CthulhuScale.rad(v) * growth(p, 2, 0)) + from(p, CthulhuScale.rad(v)));
                out.add("BLINDNESS 3s");
                out.add("NAUSEA " + x(5 * CthulhuScale.dur(v)) + "s");
            }
            case WELL -> {
                out.add("RADIUS " + x(8 * CthulhuScale.rad(v) * growth(p, 2, 0)) + from(p, CthulhuScale.rad(v)));
                out.add("LASTS " + x(6 * CthulhuScale.dur(v) * growth(p, 2, 1)) + "s");
                out.add("DAMAGE " + x(18 * CthulhuScale.dmg(v) * growth(p, 2, 3) * CthPower.power(p)) + from(p, CthulhuScale.dmg(v)));
            }
            case PIRANHA -> {
                // The send range uses axis 2 of tide 1.
                double sr = growth(p, 1, 2);
                // The fish count comes from `v` and the tide 1 axis 3 level.
                out.add("FISH " + CthPiranhas.fishFor(v, CthulhuStore.get(p.method_5682()).p(p).level(1, 3)) + " \u00b7 LAST 40s");
                out.add("BITE EVERY 16 TICKS: 2 HP + 1% CURRENT HP AT LV1; +0.5 HP / +0.25% PER LEVEL");
                out.add("SEND RANGE " + x(24 * CthulhuScale.rad(v) * sr) + " \u00b7 AGGRO 12s");
                out.add("IDLE FISH: EAT 1 PROJECTILE EACH (REST 4s) \u00b7 BITE WHAT STRIKES YOU");
            }
            case "feeding_frenzy" -> {
                // The leech level sets both the soft-cap factor and the over-cap share shown.
                int lc = CthPiranhas.leech(p);
                // The base cap of 5 HP a second matches the table text and is then scaled by
                // damage, axis 1 of tide 1 and the leech factor.
                out.add("HEAL 1:1 \u00b7 SOFT CAP " + x(5 * CthulhuScale.dmg(v) * growth(p, 1, 1)
                    * CthPiranhas.capFactor(lc)) + " HP/S" + from(p, CthulhuScale.dmg(v)));
                out.add("OVER THE CAP " + Math.round(100 * CthPiranhas.overCapRatio(lc))
                    + "% HEALS \u00b7 LEECH LEVEL " + lc);
            }
            case ROAR -> {
                out.add("RADIUS " + x(8 * CthulhuScale.rad(v) * growth(p, 2, 0)) + from(p, CthulhuScale.rad(v)));
                out.add("DAMAGE " + x(24 * CthulhuScale.dmg(v) * growth(p, 2, 3) * CthPower.power(p)) + from(p, CthulhuScale.dmg(v)));
            }
            // Only the pearl radius scales; the 32 and 8 limits are fixed text.
            case BERSERKER -> out.add("DOME: up to 32 creatures \u00b7 PEARL: up to 8 within "
                + x(6 * CthulhuScale.rad(v)) + " blocks");
            case GLIDE -> out.add("FREE IN WATER OR YOUR DOME \u00b7 1 ABYSS/S ELSEWHERE");
            case GATE -> out.add("BINDS 3 PERMANENT + 1 TEMPORARY (30 MIN)");
        }
        return out;
    }

    /* ═══════════════════════════ TICK & HURT ══════════════════════════════ */

    private static void tick(MinecraftServer server) {
        // The server tick counter, the clock used by combat marks and the resend timing.
        int now = server.method_3780();
        // Runs every tick, before the sweeps.
        CthMind.tick(now);
        // The sweeps are skipped while no art is live.
        boolean any = !CthBubble.ACTIVE.isEmpty() || !CthDrown.ACTIVE.isEmpty()
            || !CthWell.ACTIVE.isEmpty() || !CthView.GLIDE.isEmpty();
        // Bubble, drown, well and glide are skipped together while none of them is live.
        if (any) {
            // The four sweeps share one try, so an exception in one skips the remaining ones for
            // that tick.
            try {
                CthBubble.tick(server);
                CthDrown.tick(server);
                CthWell.tick(server);
                CthGlide.tick(server);
            } catch (RuntimeException e) {
                LOG.error("An ability tick failed", e);
            }
        }
        // Piranhas tick every tick, outside the `any` check and outside any try.
        CthPiranhas.tick(server);
        // Berserker runs every tick in its own try, so its failures are logged without affecting
        // the sweeps above.
        try { CthBerserk.tick(server); } catch (RuntimeException e) { LOG.error("Berserker failed", e); }
        // Repair any lost state packet every 40 ticks.
        if (now % 40 == 0)
            for (class_3222 p : server.method_3760().method_14571())
                if (CthulhuOrigin.holds(p)) sendState(p);
    }

    /** False cancels the hit. */
    private static boolean damaged(class_1309 entity, class_1282 source, float amount) {
        // Zero or negative damage and client worlds pass untouched, and nothing is recorded.
        if (amount <= 0 || entity.method_37908().field_9236) return true;
        // An entity with no server lets the hit through unchanged.
        MinecraftServer server = entity.method_5682();
        if (server == null) return true;
        // A mind the arts set may cancel the hit.
        if (CthMind.cancels(entity, source)) return false;

        // The combat marks come after the mind check, so a hit cancelled there is not recorded. A
        // hit later blocked by a pearl is still recorded.
        if (entity instanceof class_3222 pl) COMBAT.put(pl.method_5667(), server.method_3780());
        // Only a player as the source entity counts the attacker as in combat.
        if (source.method_5529() instanceof class_3222 attacker)
            COMBAT.put(attacker.method_5667(), server.method_3780());

        // A pearl may block the hit.
        if (CthBubble.blocks(entity, source)) return false;

        // Piranhas react only to hits that survived both cancels.
        CthPiranhas.hurt(entity, source);
        return true;
    }

    /** Ticks since the player last dealt or took damage. */
    public static int sinceCombat(class_3222 p) {
        // A player with no entry gets Integer.MAX_VALUE / 2, a very large gap that reads as long
        // out of combat.
        Integer t = COMBAT.get(p.method_5667());
        // Both marks come from method_3780(), so the difference is whole server ticks.
        return t == null ? Integer.MAX_VALUE / 2 : p.method_5682().method_3780() - t;
    }

    /** Count the player as in combat from this tick. */
    public static void markCombat(class_3222 p) {
        // Same clock and same map as the damage and attack hooks.
        COMBAT.put(p.method_5667(), p.method_5682().method_3780());
    }

    /* ═══════════════════════════ RELEASE ══════════════════════════════════ */

    private static void gone(class_1297 entity, String why) {
        // Each art clears its own hold on the entity. Berserker only forgets it.
        CthBubble.onGone(entity, why);
        CthDrown.onGone(entity, why);
        CthBerserk.forget(entity);
    }

    /** A freshly loaded creature wearing an art's tags that no live art
     *  still holds is restored. */
    private static void cleanup(class_1309 entity) {
        // Tags stay on the creature when it unloads. This lets a creature saved mid-art be freed
        // when it loads again.
        Set<String> tags = entity.method_5752();
        // Untagged entities return at once, the common case on load.
        if (tags.isEmpty()) return;
        // Only tagged creatures that no live bubble or drown still holds are restored, so a live
        // art keeps its target.
        if (!(tags.contains("gw.cth2.bubbled") || tags.contains("gw.cth2.hadng") || tags.contains("gw.cth2.drowned")) || CthBubble.holds(entity) || CthDrown.holds(entity)) return;
        CthBubble.restore(entity);
        CthDrown.restore(entity);
    }

    /**
     * Releases every art a player owns except glide, which the death hook ends on its own.
     */
    static void endOwner(UUID owner, String why) {
        CthBubble.endOwner(owner, why);
        CthDrown.endOwner(owner, why);
        CthWell.endOwner(owner);
        CthPiranhas.endOwner(owner);
    }

    /**
     * Ends every art for every owner. Unlike `clearAll`, it leaves combat, sent state and glide
     * flags.
     */
    public static void endAll(String why) {
        CthBubble.endAll(why);
        CthDrown.endAll(why);
        CthWell.endAll();
        CthGlide.endAll();
        CthBerserk.endAll();
        CthPiranhas.endAll();
    }

    /**
     * Runs after the server stops. It ends the arts again and then empties every static map and
     * flag so nothing stays tied to the old server.
     */
    private static void clearAll() {
        // `endAll` already ran while the server was stopping; running it again here catches
        // anything started after that.
        endAll("stopped");
        CthMind.clearAll();
        COMBAT.clear();
        SENT.clear();
        CthView.GLIDE.clear();
        // Resets the glide flag next to the set, which is cleared above.
        CthView.anyGlide = false;
    }

    /* ═══════════════════════════ COMMANDS ═════════════════════════════════ */

    private static boolean mine(class_2168 source) {
        // Operators at level 2 or higher, or active Child of Cthulhu players, may use the command
        // roots.
        return source.method_9259(2)
            || source.method_9228() instanceof class_3222 p && CthulhuOrigin.active(p);
    }

    /**
     * Shows nothing for an empty line, so a successful art prints no chat line.
     */
    private static int say(class_2168 source, String line) {
        // Sends to the source only; the false flag keeps it out of operator broadcasts.
        if (!line.isEmpty()) source.method_9226(() -> class_2561.method_43470(line), false);
        // The arts answer an empty line on success and a refusal otherwise.
        return line.isEmpty() ? 1 : 0;
    }

    /** Binding answers its success with a line, so the result follows whether the art has a key. */
    private static int bindSay(class_2168 source, String id, boolean slotA)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // `bind` always returns a nonempty line, so `say` would return 0 even on success. The
        // result is therefore worked out below.
        say(source, bind(source.method_9207(), id, slotA));
        Def d = def(id);
        // Mirrors `bind`'s refusal test: unknown or RULE ids give 0, any other known id gives 1.
        return d == null || d.kind() == Kind.RULE ? 0 : 1;
    }

    private static LiteralArgumentBuilder<class_2168> art(
            String word, String id) {
        // method_9207() needs a player source; a console caller gets a command error before `cast`
        // runs.
        return class_2170.method_9247(word).executes(c -> say(c.getSource(), cast(c.getSource().method_9207(), id)));
    }

    private static LiteralArgumentBuilder<class_2168> commands(String word) {
        // The root's requirement covers every subcommand; `admin` adds its own operator check on
        // top.
        var root = class_2170.method_9247(word).requires(CthulhuAbilities::mine);
        root.then(art("piranha", PIRANHA));
        root.then(art("bubble", BUBBLE));
        root.then(art("drown", DROWN));
        root.then(art("warp", WARP));
        root.then(art("pressure", WELL));
        root.then(art("roar", ROAR));
        root.then(art("glide", GLIDE));
        root.then(class_2170.method_9247("berserker")
            .then(class_2170.method_9247("on").executes(c -> berserk(c.getSource(), true)))
            .then(class_2170.method_9247("off").executes(c -> berserk(c.getSource(), false))));
        // Returns the level as the command result, so it can be read by other commands.
        root.then(class_2170.method_9247("level").executes(c -> {
            class_3222 p = c.getSource().method_9207();
            c.getSource().method_9226(() -> class_2561.method_43470(CthPower.line(p)), false);
            // Returns whatever `CthPower.level` gives after the line is shown.
            return CthPower.level(p);
        }));
        // method_9207() is called only to demand a player source; its value is unused. The result
        // is the number of arts listed.
        root.then(class_2170.method_9247("abilities").executes(c -> {
            c.getSource().method_9207();
            for (Def d : TABLE) c.getSource().method_9226(() -> class_2561.method_43470(
                d.name() + " \u00b7 " + d.blurb() + (d.cost() > 0 ? " \u00b7 " + d.cost() + " Abyss" : "")), false);
            // Counts every table entry, RULE arts included.
            return TABLE.size();
        }));
        // Binds by raw id, so the argument must match a table id such as pressure_bubble, not the
        // short command word.
        root.then(class_2170.method_9247("bind").then(class_2170.method_9244("art", StringArgumentType.word())
            .then(class_2170.method_9247("a").executes(c -> bindSay(c.getSource(),
                StringArgumentType.getString(c, "art"), true)))
            .then(class_2170.method_9247("b").executes(c -> bindSay(c.getSource(),
                StringArgumentType.getString(c, "art"), false)))));
        // Always returns 1, even when the slot was already empty.
        root.then(class_2170.method_9247("unbind")
            .then(class_2170.method_9247("a").executes(c -> { unbind(c.getSource().method_9207(), true); return 1; }))
            .then(class_2170.method_9247("b").executes(c -> { unbind(c.getSource().method_9207(), false); return 1; })));
        // Gate slots are numbered 1 to 4 here and passed as 0 to 3. "go" with no slot passes -1.
        root.then(class_2170.method_9247("gate")
            .then(class_2170.method_9247("bind").then(class_2170.method_9244("slot", IntegerArgumentType.integer(1, 4))
                .executes(c -> say(c.getSource(), CthGate.bind(c.getSource().method_9207(),
                    IntegerArgumentType.getInteger(c, "slot") - 1)))))
            .then(class_2170.method_9247("go").executes(c -> say(c.getSource(), CthGate.travel(
                    c.getSource().method_9207(), -1)))
                .then(class_2170.method_9244("slot", IntegerArgumentType.integer(1, 4))
                    .executes(c -> say(c.getSource(), CthGate.travel(c.getSource().method_9207(),
                        IntegerArgumentType.getInteger(c, "slot") - 1)))))
            .then(class_2170.method_9247("back").executes(c -> say(c.getSource(), CthGate.back(
                c.getSource().method_9207()))))
            .then(class_2170.method_9247("select").then(class_2170.method_9244("slot", IntegerArgumentType.integer(1, 4))
                .executes(c -> say(c.getSource(), CthGate.select(c.getSource().method_9207(),
                    IntegerArgumentType.getInteger(c, "slot") - 1)))))
            .then(class_2170.method_9247("unbind").then(class_2170.method_9244("slot", IntegerArgumentType.integer(1, 4))
                .executes(c -> say(c.getSource(), CthGate.unbind(c.getSource().method_9207(),
                    IntegerArgumentType.getInteger(c, "slot") - 1)))))
            .then(class_2170.method_9247("list").executes(c -> {
                // Lists each line of `CthGate.describe` to the caller in order.
                for (String line : CthGate.describe(c.getSource().method_9207()))
                    c.getSource().method_9226(() -> class_2561.method_43470(line), false);
                return 1;
            })));
        // Admin needs operator level 2, on top of the root's check.
        root.then(class_2170.method_9247("admin").requires(s -> s.method_9259(2))
            .then(class_2170.method_9247("cooldowns").executes(c -> {
                class_3222 p = c.getSource().method_9207();
                var st = CthStore.get(p.method_5682());
                // Clears every art cooldown, but only for the operator running the command.
                st.p(p).ready.clear();
                // The gate's ready time is held apart from the art cooldown map, so it is reset
                // separately.
                st.p(p).gateReady = 0;
                st.method_80();
                sendState(p);
                return 1;
            }))
            .then(class_2170.method_9247("endarts").executes(c -> { endAll("an operator ended it"); return 1; }))
            // Set any player's Child of Cthulhu level, or hand it back to
            // automatic.
            .then(class_2170.method_9247("level")
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .then(class_2170.method_9247("auto").executes(c -> setLevel(c.getSource(),
                        class_2186.method_9315(c, "player"), 0)))
                    .then(class_2170.method_9244("level", IntegerArgumentType.integer(1, 10)).executes(c -> setLevel(
                        c.getSource(), class_2186.method_9315(c, "player"),
                        IntegerArgumentType.getInteger(c, "level")))))));
        // The caller registers the same tree under each root word.
        return root;
    }

    /**
     * Level 0, from "auto", hands the level back to automatic; 1 to 10 sets it.
     */
    private static int setLevel(class_2168 source,
                                class_3222 p, int level) {
        // The new level is applied before the line and the result are read, so both show the new
        // level.
        CthPower.setLevel(p, level);
        source.method_9226(() -> class_2561.method_43470(p.method_5820() + ": "
            + (level == 0 ? "level automatic, " : "") + CthPower.line(p)), true);
        // Returns the resulting level, which under automatic is whatever `CthPower` works out.
        return CthPower.level(p);
    }
    /**
     * Sets the caller's own berserker flag in `CthStore` and always returns 1.
     */
    private static int berserk(class_2168 source, boolean on)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        class_3222 p = source.method_9207();
        CthStore st = CthStore.get(p.method_5682());
        // Only the flag is stored; `CthBerserk` reads it on its own tick.
        st.p(p).berserk = on;
        st.method_80();
        source.method_9226(() -> class_2561.method_43470("Berserker " + (on
            ? "on: your dome and your pearls turn creatures on each other."
            : "off: creatures keep their own minds.")), false);
        return 1;
    }

    /** Piranha Frenzy shows its no-total-cap line, every other art the
     *  usual ability-level summary. */
    static String balancedPowerLine(class_3222 player, String id) {
        // Piranha gets its own text; every other art falls back to `CthPower.line`.
        if (PIRANHA.equals(id)) return "ABILITY LEVEL " + CthPower.level(player)
            + " / 10 | PIRANHA BITES HAVE NO TOTAL DAMAGE CAP";
        return CthPower.line(player);
    }
}
