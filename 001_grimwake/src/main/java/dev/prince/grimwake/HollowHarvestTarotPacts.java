/*
 * Binds tarot pacts to a player's run: mob peace cards that clear hostile targeting, a
 * once-per-run death ward that cancels a lethal hit, and a phasing veil switched through an Apoli
 * power reached by reflection. Whether a card applies is decided by bound, which reads the
 * character, soul and run stores keyed by player UUID. A client packet toggles the veil, and a
 * server tick handler keeps a safe anchor and closes the veil once its binding lapses. Disconnect,
 * data pack reload and server stopping each close any open veil; PHASE_AFTER holds per-player
 * toggle cooldowns in memory only.
 */
package dev.prince.grimwake;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_8103;

public final class HollowHarvestTarotPacts {
    /**
     * Card ids shared with the rest of the tarot code; the four peace ids must stay consecutive
     * because refreshPeace and nativeCard loop or range-check from ZOMBIE_PEACE to ENDERMAN_PEACE.
     */
    public static final int ZOMBIE_PEACE = 26, SKELETON_PEACE = 27, CREEPER_PEACE = 28, ENDERMAN_PEACE = 29, PHASE = 30, FLIGHT = 31, DEATH_WARD = 32;
    public static final String PHASE_STATE = "hollow_harvest:tarot/phase_state", PHASE_WALK = "hollow_harvest:tarot/phase_walk";
    public static final class_2960 PHASE_TOGGLE = new class_2960("grimwake_reborn", "hollow_tarot_phase_toggle");
    /**
     * PHASE_AFTER maps a player UUID to the overworld tick before which another veil toggle is
     * refused; initialized keeps initialize from registering handlers twice.
     */
    private static final Map<UUID, Long> PHASE_AFTER = new HashMap<>(); private static boolean initialized;
    /**
     * True for ids 26 to 29, for 32, and for any id the relic check accepts; PHASE (30) and FLIGHT
     * (31) are not included.
     */
    public static boolean nativeCard(int id) { return id >= ZOMBIE_PEACE && id <= ENDERMAN_PEACE || id == DEATH_WARD || HollowHarvestTarotRelics.relic(id); }
    private static HollowHarvestRunStore.Run run(class_3222 player) { return HollowHarvestRunStore.get(player.method_5682()).player(player.method_5667()); } private static long now(class_3222 player) { return player.method_5682().method_30002().method_8510(); }
    private static void dirty(class_3222 player) { HollowHarvestRunStore.get(player.method_5682()).method_80(); }
    /**
     * Only the death ward has a limit: once its id is in the run's spent set it cannot be bound
     * again for that run. A null player passes.
     */
    public static boolean canBind(class_3222 player, int id) { return id != DEATH_WARD || player == null || !run(player).spent.contains(DEATH_WARD); }

    /**
     * Refuses stale player objects: the server's player list must return this exact instance for
     * the UUID, so a removed or replaced entity never counts as bound.
     */
    private static boolean bound(class_3222 player, int id, boolean dying) { if (player == null || player.method_5682() == null || player.method_31481() ||
        player.method_5682().method_3760().method_14602(player.method_5667()) != player) return false;
        // The dying flag skips the alive check, so the ward can still be tested while the lethal
        // hit is being resolved.
        CharacterStore.Character character = CharacterStore.get(player.method_5682()).player(player.method_5667()); if (!character.confirmed || character.paused || Capacity.originDisabled(player) || player.method_7325() || !dying && !player.method_5805()) return false;
        HollowHarvestStore.Soul soul = HollowHarvestStore.get(player.method_5682()).player(player.method_5667());
        // A tarot trade for this exact card returns true before the origin, awakened, creative and
        // earned checks are reached.
        if (soul.tarotTrade && soul.tarotChosen == id) return true;
        return "hollow_harvest:hollow_harvest".equals(character.origin) && soul.awakened && !player.method_7337() && run(player).earned.contains(id); }
    public static boolean bound(class_3222 player, int id) { return bound(player, id, false); }

    public static void initialize() { if (initialized) return; initialized = true;
        // Toggle packets that carry any readable bytes are ignored; the toggle runs on the server
        // thread and its reply goes back to the player as a message.
        ServerPlayNetworking.registerGlobalReceiver(PHASE_TOGGLE, (server, player, handler, buffer, sender) -> { if (buffer.isReadable()) return;
            server.execute(() -> player.method_7353(class_2561.method_43470(togglePhase(player)), true)); });
        // Runs on every tenth server tick; peace is refreshed only when the tick is also a
        // multiple of 20, so about once a second.
        ServerTickEvents.END_SERVER_TICK.register(server -> { if (server.method_3780() % 10 != 0) return; for (class_3222 player : server.method_3760().method_14571()) {
                // While the veil is open and the player is alive, the current position is offered
                // as the anchor; losing the PHASE binding forces the veil closed.
                if (phaseActive(player)) { if (player.method_5805()) rememberSafe(player); if (!bound(player, PHASE)) releasePhase(player); }
                if (server.method_3780() % 20 == 0 && player.method_5805()) refreshPeace(player); } });
        // A lethal hit on a player holding the Last Candle is refused once the ward saves them.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> !(entity instanceof class_3222 player) || !tryLethalWard(player, source));
        // Closes the veil and drops the player's cooldown entry so PHASE_AFTER does not keep
        // departed players.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> { releasePhase(handler.field_14140); PHASE_AFTER.remove(handler.field_14140.method_5667()); });
        ServerLifecycleEvents.START_DATA_PACK_RELOAD.register((server, resources) -> { for (class_3222 player : server.method_3760().method_14571()) releasePhase(player); });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> { for (class_3222 player : server.method_3760().method_14571()) releasePhase(player); });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PHASE_AFTER.clear()); }

    /**
     * Maps entity types to the peace card that pacifies them: four types map to zombie peace,
     * three to skeleton peace, one each to creeper and enderman peace, and every other type gives
     * -1.
     */
    public static int peaceCard(class_1299<?> type) { return type == class_1299.field_6051 || type == class_1299.field_6071 || type == class_1299.field_6123 || type == class_1299.field_6054 ? ZOMBIE_PEACE :
        type == class_1299.field_6137 || type == class_1299.field_6098 || type == class_1299.field_6076 ? SKELETON_PEACE : type == class_1299.field_6046 ? CREEPER_PEACE :
        type == class_1299.field_6091 ? ENDERMAN_PEACE : -1; }
    /**
     * A mob is blocked only when the target is a player in the same world who is bound to that
     * mob's peace card.
     */
    public static boolean blocksTarget(class_1308 mob, class_1297 target) { if (!(target instanceof class_3222 player)) return false; int card = peaceCard(mob.method_5864()); return mob.method_37908() == player.method_37908() && card >= 0 && bound(player, card); }
    /**
     * Returns early unless at least one peace card is bound, which skips the entity search for
     * most players.
     */
    public static void refreshPeace(class_3222 player) { boolean any = false; for (int id = ZOMBIE_PEACE; id <= ENDERMAN_PEACE; id++) any |= bound(player, id); if (!any) return; ArrayList<class_1308> mobs = new ArrayList<>();
        // Collects up to 128 mobs within 96 blocks of the player's box that currently target this
        // player and are blocked by a peace card.
        player.method_51469().method_47575(class_5575.method_31795(class_1308.class), player.method_5829().method_1014(96.0), mob -> mob.method_5968() == player && blocksTarget(mob, player), mobs, 128);
        // Clearing the target alone would leave a path toward the player, so navigation is stopped
        // as well.
        for (class_1308 mob : mobs) { mob.method_5980(null); mob.method_5942().method_6340(); } }
    /**
     * The ward acts only once health has fallen to zero or below, for damage sources without the
     * tagged damage type, and while the ward is bound and unspent.
     */
    public static boolean tryLethalWard(class_3222 player, class_1282 source) { if (player.method_6032() > 0.0F || source.method_48789(class_8103.field_42242) || !bound(player, DEATH_WARD, true) || !canBind(player, DEATH_WARD)) return false;
        // Marking the ward spent and the store dirty before healing keeps it to one use per run.
        // Health is set to at most 4, or to the maximum if that is lower, and fall distance is
        // reset.
        run(player).spent.add(DEATH_WARD); dirty(player); player.method_6033(Math.min(4.0F, player.method_6063())); player.field_6017 = 0.0F;
        player.method_6092(new class_1293(class_1294.field_5924, 100, 0, false, false)); player.method_6092(new class_1293(class_1294.field_5898, 100, 0, false, false));
        player.method_37908().method_8421(player, (byte) 35); player.method_7353(class_2561.method_43470("The Last Candle saves you. This life's death ward is spent."), true); return true; }

    private static Object holder(class_3222 player) throws ReflectiveOperationException { return OriginsCompat.call(Class.forName("io.github.apace100.apoli.component.PowerHolderComponent").getField("KEY").get(null), "get", new Object[]{player}); }
    private static Object powerType(String id) throws ReflectiveOperationException { return OriginsCompat.call(Class.forName("io.github.apace100.apoli.power.PowerTypeRegistry"), "get", new Object[]{new class_2960(id)}); }
    private static Object phaseState(class_3222 player) throws ReflectiveOperationException { return OriginsCompat.call(holder(player), "getPower", new Object[]{powerType(PHASE_STATE)}); }
    /**
     * Any reflection, runtime or linkage failure reads as an inactive veil, so a missing provider
     * never blocks the tick handler.
     */
    public static boolean phaseActive(class_3222 player) { if (!OriginsCompat.enabled()) return false; try { Object power = phaseState(player); return power != null && ((Number) OriginsCompat.call(power, "getValue", new Object[0])).intValue() > 0; }
        catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return false; } }
    /**
     * Writes 1 or 0 into the phase state power and then syncs the holder; returns false if the
     * power is absent or any call fails.
     */
    private static boolean setPhase(class_3222 player, boolean enabled) { try { Object power = phaseState(player); if (power == null) return false;
            power.getClass().getMethod("setValue", int.class).invoke(power, enabled ? 1 : 0); OriginsCompat.call(holder(player), "sync", new Object[0]); return true; }
        catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return false; } }

    public static String togglePhase(class_3222 player) { if (!bound(player, PHASE) || HollowHarvestOrigin.borrowing(player)) return "Bind Between the Veil and return to your own body first.";
        // Cooldown uses overworld time; the stamp is written once this check passes, so every
        // accepted attempt, including ones refused for position, starts a new five-tick wait.
        long tick = now(player); if (tick < PHASE_AFTER.getOrDefault(player.method_5667(), 0L)) return "Let the veil settle.";
        PHASE_AFTER.put(player.method_5667(), tick + 5L);
        // Closing is refused while the player overlaps a block, since leaving the veil there would
        // trap them.
        if (phaseActive(player)) { if (!safePosition(player, player.method_19538())) return "Step clear of solid blocks before closing the veil.";
            return setPhase(player, false) ? "The veil closes." : "The phasing provider is unavailable."; }
        if (!safePosition(player, player.method_19538())) return "Open the veil from a clear position first.";
        // Stores the opening spot as the first anchor, so releasePhase has a fallback even before
        // the tick handler runs.
        rememberSafe(player);
        return setPhase(player, true) ? "The veil opens. Sneak to descend; protected blocks remain solid." : "The phasing provider is unavailable."; }

    /**
     * Non-finite coordinates are rejected before any block lookup.
     */
    private static boolean safePosition(class_3222 player, class_243 position) { if (!Double.isFinite(position.field_1352) || !Double.isFinite(position.field_1351) || !Double.isFinite(position.field_1350)) return false;
        // The player's box is moved so it sits at the candidate and is shrunk by 0.001, so
        // touching a neighbouring block does not count as a collision.
        class_3218 world = player.method_51469(); class_2338 feet = class_2338.method_49638(position); class_238 body = player.method_5829().method_997(position.method_1020(player.method_19538())).method_1011(0.001);
        // Requires feet at or above the world bottom with two more blocks below the top limit, the
        // box inside the world border, the feet and head blocks loaded, and no block collision for
        // the box.
        return feet.method_10264() >= world.method_31607() && feet.method_10264() + 2 < world.method_31600() && world.method_8621().method_11966(body) && world.method_22340(feet) && world.method_22340(feet.method_10084()) && !world.method_20812(null, body).iterator().hasNext(); }

    /**
     * Dry means no fluid at the feet block or the block above it.
     */
    private static boolean dryPosition(class_3222 player, class_243 position) { class_2338 feet = class_2338.method_49638(position);
        return player.method_51469().method_8316(feet).method_15769() && player.method_51469().method_8316(feet.method_10084()).method_15769(); }

    private static void rememberSafe(class_3222 player) { if (!safePosition(player, player.method_19538()) || !dryPosition(player, player.method_19538())) return; HollowHarvestRunStore.Run state = run(player); class_243 position = player.method_19538();
        String dimension = player.method_37908().method_27983().method_29177().toString();
        // The change test compares packed block positions, so moving within a block, such as from
        // x 10.2 to 10.8, updates the stored coordinates without marking the store dirty.
        boolean changed = !state.phaseAnchor || !dimension.equals(state.phaseDimension) || class_2338.method_49638(position).method_10063() != class_2338.method_49637(state.phaseX, state.phaseY, state.phaseZ).method_10063();
        state.phaseAnchor = true; state.phaseDimension = dimension; state.phaseX = position.field_1352; state.phaseY = position.field_1351; state.phaseZ = position.field_1350;
        if (changed) dirty(player); }

    /**
     * Returns true when the veil is closed or already inactive, and false when no safe spot can be
     * found, in which case the veil stays open.
     */
    public static boolean releasePhase(class_3222 player) { if (!phaseActive(player)) return true;
        // A dead player is not moved; the veil is simply closed.
        if (!player.method_5805()) return setPhase(player, false);
        if (safePosition(player, player.method_19538())) return setPhase(player, false);
        HollowHarvestRunStore.Run state = run(player); class_243 safe = null;
        // The stored anchor is used only if it is in the player's current dimension and is still
        // clear and dry.
        if (state.phaseAnchor && state.phaseDimension.equals(player.method_37908().method_27983().method_29177().toString())) {
            class_243 candidate = new class_243(state.phaseX, state.phaseY, state.phaseZ); if (safePosition(player, candidate) && dryPosition(player, candidate)) safe = candidate; }
        // Otherwise scan square rings of growing radius around the player for a clear, dry spot.
        if (safe == null) { class_2338 origin = player.method_24515(); search: for (int radius = 1; radius <= 4; radius++) for (int dy = -2; dy <= 2; dy++)
                for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells on the ring's edge are tested, since inner cells were checked at
                    // smaller radii; a ring of radius r has 8r cells per layer across five layers,
                    // so up to 400 candidates in all.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue; class_243 candidate = class_243.method_24955(origin.method_10069(dx, dy, dz));
                    if (safePosition(player, candidate) && dryPosition(player, candidate)) { safe = candidate; break search; } } }
        // The player keeps their yaw and pitch while being moved onto the safe spot.
        if (safe == null) return false; player.method_14251(player.method_51469(), safe.field_1352, safe.field_1351, safe.field_1350, player.method_36454(), player.method_36455());
        // Velocity is zeroed and flagged as changed, and fall distance is cleared, before the veil
        // is closed.
        player.method_18799(class_243.field_1353); player.field_6037 = true; player.field_6017 = 0.0F; return setPhase(player, false); }

    /**
     * Called before a power source is removed; returning true lets removal go ahead.
     */
    public static boolean beforeRemovingSource(class_3222 player, class_2960 source) {
        if (!phaseActive(player)) return true;
        try { Collection<?> sources = (Collection<?>) OriginsCompat.call(holder(player), "getSources", new Object[]{powerType(PHASE_WALK)});
            // Removal proceeds untouched when the source does not grant phase walk or another
            // source still does; only the last source forces the veil to close first.
            if (!sources.contains(source) || sources.stream().anyMatch(candidate -> !source.equals(candidate))) return true; }
        catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return false; }
        return releasePhase(player); }

    private HollowHarvestTarotPacts() { }
}
