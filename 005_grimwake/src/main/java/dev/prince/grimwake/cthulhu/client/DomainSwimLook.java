package dev.prince.grimwake.cthulhu.client;

import net.minecraft.class_1297;

/**
 * The domain's swim look: while an entity held in a domain's swim pose is being drawn, it is
 * drawn as if it were in water (SwimLookWaterMixin, FormPoseMixin). SwimLookRenderMixin sets it
 * around a living entity's render.
 */
public final class DomainSwimLook {

    private DomainSwimLook() {}

    /** The entity being drawn with the swim look, or null outside such a draw. */
    public static volatile class_1297 rendering;
}
