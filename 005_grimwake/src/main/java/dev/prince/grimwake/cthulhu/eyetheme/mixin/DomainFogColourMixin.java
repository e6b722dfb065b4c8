/*
 * Overwrites the terrain fog colour with the domain theme's colour after the vanilla fog-colour
 * method finishes; a null from terrainFog leaves the vanilla colour in place.
 */
package dev.prince.grimwake.cthulhu.eyetheme.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.cthulhu.eyetheme.DomainTheme;

import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sets the terrain fog to the domain theme's colour when there is one. */
@Mixin(class_758.class)
public abstract class DomainFogColourMixin {

  /**
   * require = 0 lets loading go on if this target is not found.
   */
  @Inject(method = "method_3212()V", at = @At("TAIL"), require = 0)
  private static void themedTerrainFog(CallbackInfo ci) {
    float[] tile = DomainTheme.terrainFog();
    if (tile != null) RenderSystem.setShaderFogColor(tile[0], tile[1], tile[2]);
  }
}
