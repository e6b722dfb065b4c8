package dev.prince.grimwake.cthulhu.client;

import dev.prince.grimwake.cthulhu.charm.client.CharmCrown;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

/**
 * Renders the charm crowns and records how many were drawn.
 */
public final class MarkFx {
	public static long draws;
	private MarkFx() {}

	public static void render(WorldRenderContext ctx) {
		CharmCrown.render(ctx);
		// Overwritten with each frame's count, not accumulated.
		draws = CharmCrown.crownsDrawn;
	}

}
