package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import dev.prince.grimwake.cthulhu.eyetheme.EyeCards;

import java.lang.reflect.Method;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes the window's owner to {@link EyeCards} while the cards are built, and answers a click on
 * the glide card with its message.
 */
@Mixin(targets = "dev/prince/grimwake/SculkRitualMenus", remap = false)
public abstract class BoardGlideMixin {

  /** How long the glide message stays up. */
  private static final long KEEP = 2305843009213693951L;
  /**
   * Looked up once on the session's enclosing class and then reused.
   */
  private static Method pageMethod;

  /** Publish the player whose cards are drawn, for the time they are drawn. */
  @Inject(
      method = "cthulhuRift(Ldev/prince/grimwake/SculkRitualMenus$Session;)V",
      at = @At("HEAD"),
      remap = false)
  private static void cardsFor(@Coerce Object session, CallbackInfo ci) {
    // A session without the accessor publishes null, so its cards get the player-less wording.
    EyeCards.cardPlayer =
        session instanceof EyeThemeSessionAccess access ? access.grimwake$eyeOwner() : null;
  }

  @Inject(
      method = "cthulhuRift(Ldev/prince/grimwake/SculkRitualMenus$Session;)V",
      at = @At("RETURN"),
      remap = false)
  private static void cardsDone(@Coerce Object session, CallbackInfo ci) {
    // Cleared on return, so cards built outside this window are not worded for this player.
    EyeCards.cardPlayer = null;
  }

  /** A click on the glide card shows its message and redraws the page instead of casting. */
  @Inject(
      method = "cthulhuClick(Ldev/prince/grimwake/SculkRitualMenus$Session;Ljava/lang/String;)V",
      at = @At("HEAD"),
      cancellable = true,
      remap = false)
  private static void glideClick(@Coerce Object session, String id, CallbackInfo ci) {
    if (!"art-glide".equals(id)) return;
    if (!(session instanceof EyeThemeSessionAccess access)) return;
    class_3222 p = access.grimwake$eyeOwner();
    // With no owner or no server, the original click handling runs.
    if (p == null || p.method_5682() == null) return;
    try {
      if (pageMethod == null) {
        Method m = session.getClass().getEnclosingClass()
            .getDeclaredMethod("cthulhuPage", session.getClass());
        m.setAccessible(true);
        pageMethod = m;
      }
      access.grimwake$eyeSetMessage(EyeCards.glideMessage(p));
      access.grimwake$eyeSetMsgAt(KEEP);
      pageMethod.invoke(null, session);
      // The click is cancelled only after the page is redrawn. Any failure lets the original
      // handling run.
      ci.cancel();
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
    }
  }
}
