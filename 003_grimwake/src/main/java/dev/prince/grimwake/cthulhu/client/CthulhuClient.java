/*
 * Wires the client side of the Cthulhu features into Fabric: it runs each subsystem's init,
 * registers the packet receivers, and adds the tick, world-render and HUD hooks. Every step goes
 * through EldritchGuard.guard under its own label. Each packet is parsed as soon as it arrives,
 * and its effect runs later on the client thread, and only while the same connection is still
 * current. A disconnect calls clearAll so that domain, HUD, moon, effect and light state does not
 * carry over into the next session.
 */
package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.GrimProfiler;
import dev.prince.grimwake.cthulhu.CthulhuNet;
import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.EldritchGuard;
import dev.prince.grimwake.cthulhu.charm.client.CharmCrown;
import dev.prince.grimwake.cthulhu.charm.client.CharmTideClient;

import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CthulhuClient implements ClientModInitializer {
	/**
	 * Counts tasks that passed the connection check in receive. Payloads that fail to parse and
	 * stale tasks are not counted, and clearAll never resets it.
	 */
	public static long packets;

	@Override
	public void onInitializeClient() {
		EldritchGuard.guard("init-charm", CharmTideClient::init);
                EldritchGuard.guard("init-bestiary", dev.prince.grimwake.cthulhu.bestiary.client.CthulhuBestiaryClient::init);
                EldritchGuard.guard("init-fauna", dev.prince.grimwake.cthulhu.fauna.CthulhuFaunaClient::init);
                EldritchGuard.guard("init-abilities", dev.prince.grimwake.cthulhu.abilities.client.CthulhuAbilitiesClient::init);
		EldritchGuard.guard("init-moon", MoonModel::init);
		EldritchGuard.guard("init-icon", IconRenderer::init);
                EldritchGuard.guard("init-light", CthulhuLight::init);
		// Installs CthulhuHud::climbOn as the climb hook, so climbing is reported only while a
		// fresh state says so.
		EldritchGuard.guard("init-climb", () -> dev.prince.grimwake.cthulhu.CthulhuClimb.client = CthulhuHud::climbOn);

		// Each reader consumes the buffer inside the network callback and captures only the parsed
		// record in the task it returns.
		receive(CthulhuNet.DOMAIN, buf -> { var m = CthulhuNet.readDomain(buf); return c -> DomainVisuals.packet(c, m); });
		receive(CthulhuNet.STATE, buf -> { var m = CthulhuNet.readState(buf); return c -> CthulhuHud.set(c, m); });
		receive(CthulhuNet.SETS, buf -> { var m = CthulhuNet.readSets(buf); return c -> {
			// When there is no world, the ghost update is skipped, but CharmCrown still receives
			// the domain with time 0.
			if (c.field_1687 != null) GhostLayer.set(m.owner(), c.field_1687.method_27983().method_29177(), m.spirits(), m.called(), m.entranced(), m.fauna());
			CharmCrown.setDomain(m.owner(), m.variant(), m.called(), m.entranced(),
					m.charmSpirits(), c.field_1687 == null ? 0 : c.field_1687.method_8510());
		}; });
		receive(CthulhuNet.EYE, buf -> { var m = CthulhuNet.readEye(buf); return c -> DomainVisuals.eyePacket(c, m); });
		receive(CthulhuNet.EVENT, buf -> { var m = CthulhuNet.readEvent(buf); return c -> MoonModel.event(c, m); });

		ClientTickEvents.END_CLIENT_TICK.register(c -> EldritchGuard.guard("tick-domain", () -> DomainVisuals.tick(c)));
		ClientTickEvents.END_CLIENT_TICK.register(c -> EldritchGuard.guard("tick-fx", () -> DomainFx.tick(c)));
		ClientTickEvents.END_CLIENT_TICK.register(c -> EldritchGuard.guard("tick-moon", () -> MoonModel.tick(c)));
		ClientTickEvents.END_CLIENT_TICK.register(c -> {
			EldritchGuard.guard("tick-light", () -> CthulhuLight.tick(c));
			EldritchGuard.guard("tick-spill", () -> LightSpill.tick(c));
		});
		// Resets every cleared subsystem at disconnect, so stale domains and HUD data cannot show
		// on the next server.
		ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> EldritchGuard.guard("clear", CthulhuClient::clearAll));

		// Stopping in finally closes the profiler sample even if one of the renders throws past
		// its guard.
		WorldRenderEvents.AFTER_ENTITIES.register(ctx -> { long pf = GrimProfiler.start(); try {
			EldritchGuard.guard("render-dome", () -> DomainVisuals.render(ctx));
			EldritchGuard.guard("render-domain-rays", () -> DomainRays.render(ctx));
			EldritchGuard.guard("render-moon", () -> MoonModel.render(ctx));
			EldritchGuard.guard("render-marks", () -> MarkFx.render(ctx));
			EldritchGuard.guard("render-fx", () -> DomainFx.render(ctx));
			EldritchGuard.guard("render-beam", () -> GuardianBeam.render(ctx));
		} finally { GrimProfiler.stop(3, pf); } });
		HudRenderCallback.EVENT.register((ctx, delta) -> EldritchGuard.guard("hud-vignette", () -> DomainFx.hud(ctx, delta)));
		HudRenderCallback.EVENT.register((ctx, delta) -> EldritchGuard.guard("hud", () -> CthulhuHud.draw(ctx, delta)));
	}

	/**
	 * The guard label comes from the id's path: an id whose path is "eye" is logged as
	 * "packet-eye".
	 */
	private static void receive(class_2960 id, Reader reader) {
		String name = "packet-" + id.method_12832();
		ClientPlayNetworking.registerGlobalReceiver(id, (client, handler, buf, sender) -> {
			Consumer<class_310> task;
			try { task = reader.read(buf); } catch (Throwable e) { EldritchGuard.fail(name, e, Integer.MAX_VALUE); return; } // unreadable payloads are logged and dropped
			client.execute(() -> {
				// The handler is compared by identity, so a task queued before a reconnect is
				// dropped instead of applying old data to the new session.
				if (client.method_1562() == handler) {
					packets++;
					EldritchGuard.guard(name, () -> task.accept(client));
				}
			});
		});
	}

	/**
	 * Also safe to call directly, since each subsystem only has its own state reset.
	 */
	public static void clearAll() {
		DomainVisuals.clear();
		DomainRays.clear();
		GhostLayer.clear();
		CharmCrown.clearDomains();
		CthulhuHud.clear();
		MoonModel.clear();
		DomainFx.clear();
		GuardianBeam.clear();
                CthulhuLight.clear();
	}

	/**
	 * Reports the size of the shared DomainView list, not anything that clearAll maintains.
	 */
	public static int domainsForTests() { return DomainView.LIST.size(); }

	/**
	 * Splits handling into a parse step that may throw, caught in receive, and a deferred task
	 * that runs with the client.
	 */
	private interface Reader { Consumer<class_310> read(class_2540 buf); }
}
