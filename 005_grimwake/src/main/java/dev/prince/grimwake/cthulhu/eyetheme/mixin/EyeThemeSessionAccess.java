package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Accessors into SculkRitualMenus.Session: its status message, the
 *  message timestamp and the owning player. */
@Mixin(targets = "dev/prince/grimwake/SculkRitualMenus$Session",
       remap = false)
public interface EyeThemeSessionAccess {

    /**
     * Mixin generates these setters and the getter; cast a Session to this interface to use them.
     * The grimwake$ prefix keeps the names apart from Session's own.
     */
    @org.spongepowered.asm.mixin.gen.Accessor(value = "message", remap = false)
    void grimwake$eyeSetMessage(String message);

    @org.spongepowered.asm.mixin.gen.Accessor(value = "msgAt", remap = false)
    void grimwake$eyeSetMsgAt(long msgAt);

    @org.spongepowered.asm.mixin.gen.Accessor(value = "p", remap = false)
    net.minecraft.class_3222 grimwake$eyeOwner();
}
