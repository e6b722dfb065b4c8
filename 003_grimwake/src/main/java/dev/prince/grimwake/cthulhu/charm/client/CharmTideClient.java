package dev.prince.grimwake.cthulhu.charm.client;

import dev.prince.grimwake.cthulhu.CthulhuEnchant;
import dev.prince.grimwake.cthulhu.charm.CharmNet;
import dev.prince.grimwake.cthulhu.charm.Tidebound;
import dev.prince.grimwake.cthulhu.client.GhostLayer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/** Client half of charm: the channel receivers, the tick and render hooks, the tooltips and
 *  the test hooks. */
public final class CharmTideClient {
    /** Packets applied on the client thread. */
    public static long packets;

    private CharmTideClient() {}

    /**
     * Guards init so a second call does not register every receiver and hook again, which would
     * run each tick, render and tooltip twice.
     */
    private static boolean ready;

    public static void init() {
        if (ready) {
            return;
        }
        ready = true;
        // Each receiver reads its packet into plain values here and returns a task that uses only
        // those values, never the buffer.
        receive(CharmNet.TIDE, buf -> {
            CharmNet.Tide tide = CharmNet.readTide(buf);
            // With no world loaded, the time passed on is 0.
            return client -> CharmFishFx.setTide(tide,
                    client.field_1687 == null ? 0L : client.field_1687.method_8510());
        });
        receive(CharmNet.FOLLOW, buf -> {
            CharmNet.Follow follow = CharmNet.readFollow(buf);
            return client -> {
                long now = client.field_1687 == null ? 0L : client.field_1687.method_8510();
                CharmFishFx.setFollow(follow, now);
                // The ghost layer's followers trail the same shoal from the same packet.
                GhostLayer.setFollowers(follow.owner(), follow.ids(), follow.left(), now,
                        client.field_1687 == null ? null : client.field_1687.method_27983().method_29177());
            };
        });
        receive(CharmNet.THROW, buf -> {
            CharmNet.Throw thrown = CharmNet.readThrow(buf);
            return client -> TideboundClient.put(thrown.entity(), thrown.stack(),
                    client.field_1687 == null ? 0L : client.field_1687.method_8510());
        });
        receive(CharmNet.VARIANT, buf -> {
            int variant = CharmNet.readVariant(buf);
            return client -> CharmCrown.setVariant(variant);
        });
        receive(CharmNet.CROWN, buf -> {
            CharmNet.Crown crown = CharmNet.readCrown(buf);
            return client -> CharmCrown.setPlayer(crown.entity(), crown.on(), crown.variant(), crown.theme(),
                    client.field_1687 == null ? 0L : client.field_1687.method_8510());
        });

        // A fault in one hook must not starve the others.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Only RuntimeException and LinkageError are swallowed, silently. Other errors still
            // propagate.
            try { tick(client); } catch (RuntimeException | LinkageError ignored) {}
        });
        // Fish and pets render in separate hooks, each with its own catch, so a throw in one still
        // lets the other draw.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            try { CharmFishFx.render(context); } catch (RuntimeException | LinkageError ignored) {}
        });
        // Pet schools.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            try { CharmPetsClient.render(context); } catch (RuntimeException | LinkageError ignored) {}
        });

        // Nothing carries over to the next world.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The crown variant goes back to 0. The packets counter is not reset.
            CharmFishFx.clear();
            CharmPetsClient.reset();
            FishLight.reset();
            TideboundClient.clear();
            CharmCrown.clearPlayers();
            CharmCrown.setVariant(0);
        });

        // Tooltips: the charm book's instructions and the charm state of armour.
        ItemTooltipCallback.EVENT.register((stack, context, lines) -> {
            // Empty stacks get no lines.
            if (stack.method_7960()) {
                return;
            }
            if (stack.method_31574(net.minecraft.class_1802.field_8598)) {
                // The null check keeps an unregistered CHARM out of getOrDefault. A stored charm
                // at level 0 or below adds nothing.
                if (CthulhuEnchant.CHARM != null
                        && net.minecraft.class_1890.method_22445(net.minecraft.class_1772.method_7806(stack))
                                .getOrDefault(CthulhuEnchant.CHARM, 0) > 0) {
                    // Gold instruction lines; absent while the enchantment is not registered.
                    for (int line = 1; line <= 4; line++) {
                        // Adds the keys ".1" to ".4". Each one needs a translation, or the raw key
                        // shows.
                        lines.add(net.minecraft.class_2561.method_43471("cthulhu_charm.tooltip.book." + line)
                                .method_27692(net.minecraft.class_124.field_1062));
                    }
                }
                return; // other enchanted books get nothing
            }
            // Stacks that fail this check get no charm lines at all, the tidebound line included.
            if (!stack.method_7942()) {
                return;
            }
            // This is checked before the stored test, so the tidebound line can appear alone.
            if (Tidebound.level(stack) > 0) { // shown whether or not a charm is stored
                lines.add(net.minecraft.class_2561.method_43471("cthulhu_charm.tooltip.tidebound")
                        .method_27692(net.minecraft.class_124.field_1062));
            }
            if (CthulhuEnchant.stored(stack) <= 0) {
                return;
            }
            if (CthulhuEnchant.carrier(stack)) {
                lines.add(net.minecraft.class_2561.method_43471("cthulhu_charm.tooltip.armor")
                        .method_27692(net.minecraft.class_124.field_1062));
            } else { // stored, but not on a carrier
                lines.add(net.minecraft.class_2561.method_43471("cthulhu_charm.tooltip.inert")
                        .method_27695(net.minecraft.class_124.field_1080, net.minecraft.class_124.field_1056));
            }
        });
    }

    /**
     * Turns a packet buffer into a task for the client thread. All reading of the buffer must
     * finish before this returns.
     */
    private interface Reader {
        java.util.function.Consumer<net.minecraft.class_310> read(net.minecraft.class_2540 buf);
    }

    /** Decode on the network thread, apply on the client thread, and only while the sending
     *  connection is still the current one. */
    private static void receive(net.minecraft.class_2960 id, Reader reader) {
        ClientPlayNetworking.registerGlobalReceiver(id, (client, handler, buf, responder) -> {
            java.util.function.Consumer<net.minecraft.class_310> task;
            try {
                task = reader.read(buf);
            } catch (RuntimeException badPacket) {
                // A packet that fails to decode is dropped without being counted, and the
                // connection stays open.
                return; // never kick over bytes we could not read
            }
            client.execute(() -> {
                // The handlers are compared by identity. A task queued under one connection is
                // dropped once another connection is current.
                if (client.method_1562() == handler) { // not a straggler for the next world
                    // Counts applied packets only. Nothing here resets it.
                    packets++;
                    task.accept(client);
                }
            });
        });
    }

    private static void tick(net.minecraft.class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            // Only the fish formation is cleared. Pets, crowns, thrown entries and light pools are
            // left as they are.
            CharmFishFx.clear(); // no world or player: the formation ends
            return;
        }
        // Runs every tick, ahead of the ten-tick gate below, and keeps its own four-tick gate.
        FishLight.tick(client); // floor raycasts for the light pools
        long now = client.field_1687.method_8510();
        // Prunes once every 10 ticks of world time, for example at 20, 30 and 40.
        if (now % 10 != 0) {
            return;
        }
        CharmFishFx.prune(now);
        GhostLayer.pruneFollowers(now); // the same sweep drains the ghost followers
        CharmCrown.prune(now);
        TideboundClient.prune(client, now);
    }

    /** Test hook: our own pet fish count; 0 without a player. */
    public static int petsNearbyForTests() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 == null ? 0 : CharmPetsClient.fishCountOf(client.field_1724.method_5667());
    }

    /** Test hook: schools drawn by the last pet render pass. */
    public static int petSchoolsLastFrame() {
        return CharmPetsClient.lastSchools;
    }

    public static int petFishLastFrame() {
        return CharmPetsClient.lastFish;
    }

    /** Test hook: whether our own school is idle. False without a player. */
    public static boolean petsIdle() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 != null && CharmPetsClient.idleOf(client.field_1724.method_5667());
    }

    public static double petsBlend() { // -1 without a player
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        return client.field_1724 == null ? -1 : CharmPetsClient.blendOf(client.field_1724.method_5667());
    }

    /** Test hook: the largest acceleration any pet has reached. */
    public static double petsMaxAccel() {
        return CharmPetsClient.maxAccel;
    }

    public static double petsMaxTurnDeg() {
        return CharmPetsClient.maxTurnDeg;
    }

    public static double petsMinSpeed() {
        return CharmPetsClient.minSpeed;
    }

    public static double petsMaxSpeed() {
        return CharmPetsClient.maxSpeed;
    }

    public static double petsMinAboveFeet() {
        return CharmPetsClient.minAboveFeet;
    }

    public static double petsMaxFromWearer() {
        return CharmPetsClient.maxFromWearer;
    }

    public static double petsMinFromWearer() {
        return CharmPetsClient.minFromWearer;
    }

    public static long petClockBreaks() {
        return CharmPetsClient.clockBreaks;
    }

    public static double petsMaxBlendRate() {
        return CharmPetsClient.maxBlendRate;
    }

    public static double petsCurFarthest() {
        return CharmPetsClient.curFarthest;
    }

    public static void petsResetStats() {
        CharmPetsClient.resetStats();
    }

    public static void petsReset() {
        CharmPetsClient.reset();
    }

    /** Test hook: the spread of our own school around the player; zeros without a player. */
    public static double[] petSpread() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) {
            // Four zeros stand for "no player".
            return new double[4];
        }
        net.minecraft.class_746 player = client.field_1724;
        return CharmPetsClient.spreadOf(player.method_5667(), player.method_23317(), player.method_23318(), player.method_23321());
    }

    /** Whether a shader pack is in use, as RenderSafe sees it. */
    public static boolean shaderPackInUse() {
        return RenderSafe.shaderPack();
    }

    /** Test hook: forces the shader-pack answer. */
    public static void forceShaderPack(boolean on) {
        // The forced value stays until this is called again. Nothing here resets it.
        RenderSafe.forceShaderPack = on;
    }

    /** Test hooks: decoy piranha draw counters. */
    public static long decoyDrawsForTests() {
        return dev.prince.grimwake.cthulhu.abilities.client.PiranhaRenderer.decoyDraws;
    }

    public static long decoyOddClipsForTests() {
        return dev.prince.grimwake.cthulhu.abilities.client.PiranhaRenderer.decoyOddClips;
    }

    /** Test hooks: tropical fish draws and the tail animation span; the span is 0 when the
     *  animator never ran. */
    public static long tropicalDrawsForTests() {
        return TropicalFishFx.draws;
    }

    public static float tropicalTailSpanForTests() {
        // tailMax below tailMin means the animator never ran. Otherwise, for example, a min of 0.1
        // and a max of 0.5 give 0.4.
        return TropicalFishFx.tailMax < TropicalFishFx.tailMin ? 0f
                : TropicalFishFx.tailMax - TropicalFishFx.tailMin;
    }

    /** Test hooks: the variants decoded from the tide and follow packets. */
    public static int tideVariantForTests() {
        return CharmFishFx.tideVariant;
    }

    public static int followVariantForTests() {
        // The result follows the map's iteration order. It stays -1 when GROUPS is empty.
        int variant = -1;
        // The last group's variant; -1 without groups.
        for (CharmFishFx.Group g : CharmFishFx.GROUPS.values()) {
            variant = g.variant;
        }
        return variant;
    }

    // --- Fish Crown ---

    /** Test hook: our own crown variant. */
    public static int crownVariantForTests() {
        return CharmCrown.myVariant;
    }

    /** Test hooks: ring formation statistics. */
    public static double crownMinPairDist() {
        return CharmCrown.minPairDist;
    }

    public static double crownMaxRingDev() {
        return CharmCrown.maxRingDev;
    }

    public static void crownResetRingStats() {
        CharmCrown.resetRingStats();
    }

    public static int crownsLastFrame() {
        return CharmCrown.lastCrowns;
    }

    public static int crownFishLastFrame() {
        return CharmCrown.lastFish;
    }

    public static int crownCalledFishLastFrame() {
        return CharmCrown.lastCalledFish;
    }

    public static int crownEntrFishLastFrame() {
        return CharmCrown.lastEntrFish;
    }

    /** Test hook: crowns ever drawn. */
    public static long crownsDrawnForTests() {
        return CharmCrown.crownsDrawn;
    }

    public static int playerCrownVariantLastDrawn() {
        return CharmCrown.lastPlayerVariant;
    }

    public static int followerCrownsLastFrame() {
        return CharmCrown.lastFollowerCrowns;
    }

    public static int followerCrownFishLastFrame() {
        return CharmCrown.lastFollowerFish;
    }

    public static int playerCrownsLastFrame() {
        return CharmCrown.lastPlayerCrowns;
    }

    public static int playerCrownFishLastFrame() {
        return CharmCrown.lastPlayerFish;
    }

    public static int playerCrownThemeLastDrawn() {
        return CharmCrown.lastPlayerTheme;
    }

    public static int playersWithCrownKnown() {
        return CharmCrown.playersKnown();
    }

    public static int crownThemeOf(int entity) {
        return CharmCrown.themeOfPlayer(entity);
    }

    public static int crownBodyTint(int themeIndex) {
        return CharmCrown.bodyOf(themeIndex);
    }

    public static int berserkCrownsLastFrame() {
        return CharmCrown.lastBerserkCrowns;
    }

    public static int berserkFishLastFrame() {
        return CharmCrown.lastBerserkFish;
    }

    public static long berserkCrownsDrawnForTests() {
        return CharmCrown.berserkCrownsDrawn;
    }

    public static int fishLastFrame() {
        return CharmFishFx.lastFrame;
    }

    public static int tideFishLastFrame() {
        return CharmFishFx.lastTideFish;
    }

    public static int followFishLastFrame() {
        return CharmFishFx.lastFollowFish;
    }

    public static long framesWithFish() {
        return CharmFishFx.frames;
    }

    public static int tideEntriesForTests() {
        return CharmFishFx.tideIds.length;
    }

    public static int followGroupsForTests() {
        return CharmFishFx.GROUPS.size();
    }

    // --- Tidebound (return) ---

    public static int thrownKnownForTests() {
        return TideboundClient.knownForTests();
    }

    public static long thrownDrawnForTests() {
        return TideboundClient.drawn;
    }
}
