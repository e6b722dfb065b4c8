/*
 * Feature layer for `WerewolfForm` whose render layer is `WerewolfRenderer.EYES`. It keeps a
 * reference to its outer `WerewolfRenderer`.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.WerewolfForm;

import net.minecraft.class_1921;
import net.minecraft.class_3883;
import net.minecraft.class_4606;

class WerewolfRenderer$1 extends class_4606<WerewolfForm, WerewolfModel> {
   final WerewolfRenderer renderer;

   WerewolfRenderer$1(final WerewolfRenderer renderer, class_3883 featureRendererContext) {
      super(featureRendererContext);
      this.renderer = renderer;
   }

   public class_1921 method_23193() {
      return WerewolfRenderer.EYES;
   }
}
