package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors on the rift Session used by {@link BoardLightMixin}: the owning player, the hovered
 *  chip id, and the message line with its timestamp. */
@SuppressWarnings("unused")
@Mixin(targets = "dev/prince/grimwake/SculkRitualMenus$Session", remap = false)
public interface LightSessionAccess {
  /**
   * The player who owns the session; null means no owner.
   */
  @Accessor(value = "p", remap = false)
  class_3222 grimwake$lightOwner();

  /** The id of the currently hovered chip. */
  @Accessor(value = "hover", remap = false)
  String grimwake$lightHover();

  /**
   * Sets the session's message line.
   */
  @Accessor(value = "message", remap = false)
  void grimwake$lightSetMessage(String message);

  /** The timestamp of {@link #grimwake$lightSetMessage the message}. */
  @Accessor(value = "msgAt", remap = false)
  void grimwake$lightSetMsgAt(long msgAt);
}
