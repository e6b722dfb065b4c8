/*
 * Wires the Hunter fixes into the Fabric server: commands, server start, stop and reload, entity
 * death, conversion and load, every tick, and player join, leave and respawn. Nearly every feature
 * call sits in its own try block, so one feature that throws does not stop the others in the same
 * event; kill credit, bounty and join failures are logged as warnings, most others only at debug
 * level. HunterFixState, fetched per server, holds the saved hunt records. Several classes also
 * keep in-memory state, which is cleared when the server stops. HunterWebWounds.init runs before
 * any hook is registered, and HunterBounty.init runs after all of them.
 */
package dev.prince.grimwake.hunterfix;

import dev.prince.grimwake.HunterRain;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registers the Hunter fixes' commands and server event hooks. */
public final class HunterFix implements ModInitializer {
    /**
     * Shared logger. Warnings here mark failures a player would notice; debug entries cover the
     * cosmetic hooks.
     */
    public static final Logger LOG = LoggerFactory.getLogger("Grimwake Hunter fixes");

    @Override
    public void onInitialize() {
        HunterWebWounds.init();

        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> {
            // Seals register their commands first, then the /hunter hunt branch is added.
            // Brigadier merges literal nodes of the same name, so this hunter literal joins any
            // other hunter literal registered on the same dispatcher.
            HunterSeals.register(dispatcher);
            // /hunter hunt: the progression report
            dispatcher.register(net.minecraft.class_2170.method_9247("hunter")
                    .then(net.minecraft.class_2170.method_9247("hunt")
                            .executes(ctx -> dev.prince.grimwake.hunterfix.HunterProgression.report(
                                    ctx.getSource().method_9207()))));
            // Bounty, bounty board and mid-air commands are added after the hunt report, in this
            // order.
            HunterBounty.register(dispatcher);
            HunterBountyBoard.register(dispatcher);
            HunterMidair.register(dispatcher);
        });

        // drop in-memory state when the server stops
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> {
                    // None of these resets has its own try block, and they run in this order.
                    // HunterCraftMastery.reset also empties EXPLAINED, so after a restart every
                    // player gets the one-time novice explanation in chat again.
                    HunterProgression.reset();
                    HunterBounty.reset();
                    HerDarknessSeals.reset();
                    HunterCraftMastery.reset();
                    // The mid-air and bounty board redraw collections are cleared directly, not
                    // through a reset method.
                    HunterMidair.REDRAW.clear();
                    HunterBountyBoard.REDRAW.clear();
                    HunterWebWounds.reset();
                });

        // a successful reload may change what progression reads; recompute it
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.END_DATA_PACK_RELOAD
                .register((server, manager, ok) -> {
                    // Recomputes only when the reload succeeded and HunterProgression.species is
                    // above zero. Any failure inside compute is swallowed here.
                    if (ok && HunterProgression.species > 0) {
                        try {
                            HunterProgression.compute(server);
                        } catch (RuntimeException | LinkageError e) {
                            // keep the previous data
                        }
                    }
                });

        // kill credit, bounty kills and wound cleanup
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH
                .register((victim, source) -> {
                    // The death handlers run in order: kill credit, then bounty, then wound
                    // cleanup. Separate try blocks let a failed kill credit still pay out the
                    // bounty and clear wounds.
                    try {
                        HunterProgression.onDeath(victim, source);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.warn("Hunter kill credit failed", e);
                    }
                    try {
                        HunterBounty.onDeath(victim, source);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.warn("Hunter bounty kill failed", e);
                    }
                    try {
                        // Wound cleanup failures are ignored without logging.
                        HunterWebWounds.onDeath(victim);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                });
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.MOB_CONVERSION
                .register((previous, converted, keep) -> {
                    try {
                        // Conversion failures are logged at debug level only.
                        HunterBounty.onConvert(previous, converted);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("conversion", e);
                    }
                });

        // entity load hooks, each guarded on its own
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD
                .register((entity, world) -> {
            // Five load hooks run for every loaded entity. Each is guarded on its own, so one
            // failing never blocks the rest.
            try {
                SoulShots.onLoad(entity, world);
            } catch (RuntimeException | LinkageError e) {
                LOG.debug("soul shot", e);
            }
            try {
                SoulBrood.onLoad(entity, world);
            } catch (RuntimeException | LinkageError e) {
                LOG.debug("soul brood", e);
            }
            try {
                HunterBounty.onLoad(entity, world);
            } catch (RuntimeException | LinkageError e) {
                LOG.debug("bounty creature", e);
            }
            try {
                HunterTexts.onLoad(entity);
            } catch (RuntimeException | LinkageError e) {
                LOG.debug("hunter text", e);
            }
            try {
                HunterWebWounds.onLoad(entity, world);
            } catch (RuntimeException | LinkageError e) {
                LOG.debug("webbed wounds", e);
            }
        });

        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED
                .register(server -> {
                    try {
                        // On start, captives are repaired first. The mid-air objective is set up
                        // on the server scoreboard next, and the migration report comes last.
                        HunterSeals.repairCaptives(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("captive repair", e);
                    }
                    try {
                        HunterMidair.objective(server.method_3845());
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("mid-air objective", e);
                    }
                    // report bounties migrated back into offers
                    try {
                        // The migration count comes from the saved hunt state. The info line is
                        // logged only when it is above zero.
                        int restored = HunterFixState.get(server).migratedOffers;
                        if (restored > 0) {
                            LOG.info("Hunter bounties: {} running bounty(ies) from an earlier test build became offers again (nothing at stake until accepted)", restored);
                        }
                    } catch (RuntimeException | LinkageError e) {
                        // report skipped
                    }
                });

        // per-tick hooks, each guarded on its own
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK
                .register(server -> {
                    // Tick hooks run in a fixed order each server tick. Only a bounty tick failure
                    // is logged as a warning.
                    try {
                        HunterSeals.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("seal sweep", e);
                    }
                    try {
                        SoulBrood.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("soul brood tick", e);
                    }
                    try {
                        HunterBounty.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.warn("Hunter bounty tick failed", e);
                    }
                    try {
                        HerDarknessSeals.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("Her Darkness seal look", e);
                    }
                    try {
                        HunterMidair.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("mid-air switch", e);
                    }
                    // the novice double-cost notice at crafting grids
                    try {
                        // HunterCraftMastery.tick returns at once unless the tick count is a
                        // multiple of 5. At 20 ticks a second it reads crafting grids on ticks 0,
                        // 5, 10 and 15, so four times a second.
                        HunterCraftMastery.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("novice craft notice", e);
                    }
                    try {
                        HunterSeals.noticeTick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("seal notice", e);
                    }
                    try {
                        HunterBountyBoard.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("bounty board", e);
                    }
                    try {
                        HunterWebWounds.tick(server);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.debug("webbed wounds tick", e);
                    }
                });

        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN
                .register((handler, sender, server) -> {
                    // The joining player is taken from the connection handler.
                    net.minecraft.class_3222 player = handler.field_14140;
                    try {
                        // The hunt record is fetched for every joining player. Seeding progression
                        // and the bounty reminder and send run only when HunterRain.eligible
                        // accepts the player. The mid-air sync and seal notice run for everyone.
                        HunterFixState.Hunt hunt = HunterFixState.get(server).hunt(player.method_5667());
                        if (HunterRain.eligible(player)) {
                            HunterProgression.seed(player, hunt);
                            HunterBounty.remind(player, hunt);
                            HunterBounty.send(player, hunt);
                        }
                        HunterMidair.sync(player);
                        HunterSeals.queueNotice(player);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.warn("Hunter join handling failed", e);
                    }
                });
        // per-player notice state leaves with the player
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT
                .register((handler, server) -> {
                    // forget drops the player's TOLD and GRID entries but keeps EXPLAINED. A
                    // rejoining player therefore sees the status-bar notice again, while the chat
                    // explanation stays once per server run.
                    HunterCraftMastery.forget(handler.field_14140.method_5667());
                    // mark the saved state dirty
                    try {
                        // Runs after forget and marks the saved state dirty. Failures are dropped
                        // without logging.
                        HunterFixState.get(server).method_80();
                    } catch (RuntimeException | LinkageError e) {
                    }
                });

        // resync the mid-air switch; a death also clears the wounds
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN
                .register((oldPlayer, newPlayer, alive) -> {
                    // The mid-air switch is resynced after every respawn, including a return from
                    // the End, where alive is true. Wounds are cleared only when the respawn
                    // follows a death.
                    HunterMidair.sync(newPlayer);
                    if (!alive) {
                        try {
                            HunterWebWounds.onDeath(newPlayer);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                });

        // Bounty setup runs after every hook above has been registered.
        HunterBounty.init();
    }
}
