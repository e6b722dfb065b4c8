/*
 * Extends the CthulhuMenu art list and its state lookup with the glide art. A hook at the end of
 * the static initialiser appends EyeCards.glideArt() to ARTS once, and a hook on state returns
 * "sealed" for that art when EyeCards reports it locked for the player and the call is not helmed.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

/**
 * Appends the glide art to CthulhuMenu.ARTS after the class initialises,
 * unless an art with that id is already present, and reports the glide
 * art as "sealed" while it is locked for the player.
 */
@org.spongepowered.asm.mixin.Mixin(
        value = dev.prince.grimwake.cthulhu.CthulhuMenu.class,
        remap = false)
public abstract class GlideShardMixin {

    /** Replaced with a copy that has the glide art appended. */
    @org.spongepowered.asm.mixin.Mutable
    @org.spongepowered.asm.mixin.Shadow
    @org.spongepowered.asm.mixin.Final
    public static java.util.List<dev.prince.grimwake.cthulhu.CthulhuMenu.Art> ARTS;

    /**
     * TAIL of <clinit> runs after ARTS has its initial value, so the scan below sees the full
     * original list.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "<clinit>", at = @org.spongepowered.asm.mixin.injection
            .At("TAIL"), remap = false)
    private static void grimwake$glideShard(final
                                            org.spongepowered.asm.mixin
                                                    .injection.callback
                                                    .CallbackInfo ci) {
        for (final dev.prince.grimwake.cthulhu.CthulhuMenu.Art a : ARTS) {
            if (a.id().equals("glide")) return; // already present
        }
        // ARTS is copied rather than added to, and the final field can be reassigned only because
        // of the @Mutable shadow above.
        final java.util.ArrayList<dev.prince.grimwake.cthulhu.CthulhuMenu.Art>
                grown = new java.util.ArrayList<>(ARTS);
        grown.add(dev.prince.grimwake.cthulhu.eyetheme.EyeCards
                .glideArt());
        // List.copyOf stores an unmodifiable list, so later code cannot add to ARTS in place.
        ARTS = java.util.List.copyOf(grown);
    }

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "state", at = @org.spongepowered.asm.mixin.injection
            .At("RETURN"), cancellable = true, remap = false)
    private static void grimwake$glideSealed(final net.minecraft.class_3222 p,
                                             final dev.prince.grimwake.cthulhu
                                                     .CthulhuMenu.Art a,
                                             final boolean helmed,
                                             final org.spongepowered.asm.mixin
                                                     .injection.callback
                                                     .CallbackInfoReturnable
                                                     <String> cir) {
        // For helmed calls, other arts, a null art or an unlocked glide, the value state already
        // returned is kept.
        if (!helmed && a != null
                && "glide".equals(a.id())
                && dev.prince.grimwake.cthulhu.eyetheme.EyeCards
                .glideLocked(p)) {
            cir.setReturnValue("sealed");
        }
    }
}
