/*
 * Intercepts the card getters at their head: for the Moon and Glide cards, matched by id, it
 * returns text built by EyeCards for EyeCards.cardPlayer and cancels the original; every other
 * card falls through to its stored text. With no player set, EyeCards returns unscaled defaults
 * without a seal.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.eyetheme.EyeCards;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the Moon and Glide cards' words with ones worded for the window's owner. */
@Mixin(value = CthulhuMenu.Art.class, remap = false)
public abstract class CardWordsMixin {

  /** The card's id, which tells the Moon and Glide cards apart. */
  @Shadow @Final private String id;

  /**
   * Glide only gets its description replaced; its cost, cooldown and range stay as glideArt built
   * them.
   */
  @Inject(method = "desc", at = @At("HEAD"), cancellable = true, remap = false)
  private void cardDesc(CallbackInfoReturnable<String> cir) {
    if ("moon".equals(id)) { cir.setReturnValue(EyeCards.moonDesc(EyeCards.cardPlayer)); }
    else if ("glide".equals(id)) { cir.setReturnValue(EyeCards.glideDesc(EyeCards.cardPlayer)); }
  }

  @Inject(method = "cost", at = @At("HEAD"), cancellable = true, remap = false)
  private void cardCost(CallbackInfoReturnable<String> cir) {
    if ("moon".equals(id)) { cir.setReturnValue(EyeCards.moonCost(EyeCards.cardPlayer)); }
  }

  /**
   * The Moon's 150s cooldown text is shortened by the player's level.
   */
  @Inject(method = "cd", at = @At("HEAD"), cancellable = true, remap = false)
  private void cardCd(CallbackInfoReturnable<String> cir) {
    if ("moon".equals(id)) { cir.setReturnValue(EyeCards.moonCooldown(EyeCards.cardPlayer)); }
  }

  /**
   * The dome size text is capped at the hard maximum.
   */
  @Inject(method = "range", at = @At("HEAD"), cancellable = true, remap = false)
  private void cardRange(CallbackInfoReturnable<String> cir) {
    if ("moon".equals(id)) { cir.setReturnValue(EyeCards.moonRange(EyeCards.cardPlayer)); }
  }
}
