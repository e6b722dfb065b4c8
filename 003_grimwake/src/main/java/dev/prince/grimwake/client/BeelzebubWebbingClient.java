/*
 * Draws cobweb quads around living entities that carry the COBWEBBED effect, after the world's
 * entities have been rendered. The initializer registers the HUD overlay, then hooks
 * AFTER_ENTITIES. That hook runs only when OriginFxGate.level(10) is non-zero. Each pass is timed
 * with GrimProfiler under the same id 10, walks the client world's entities, filters them and
 * emits two crossed quads per entity, with more faces at higher effect tiers.
 */
package dev.prince.grimwake.client;

import dev.prince.grimwake.BeelzebubWebbing;
import dev.prince.grimwake.GrimProfiler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_922;

public final class BeelzebubWebbingClient implements ClientModInitializer {
   /**
    * Layer built from the vanilla cobweb texture; all quads in this class draw into it.
    */
   private static final class_1921 WEB = class_1921.method_23578(new class_2960("minecraft", "textures/block/cobweb.png"));
   private static long draws;

   /**
    * Every vertex gets the same warm colour, no overlay, a fixed light value and an upward normal,
    * whichever way its quad faces.
    */
   private static void vertex(class_4588 out, class_4587 matrices, float x, float y, float z, float u, float v) {
      class_4587.class_4665 m = matrices.method_23760();
      out.method_22918(m.method_23761(), x, y, z)
         .method_1336(245, 240, 222, 255)
         .method_22913(u, v)
         .method_22922(class_4608.field_21444)
         .method_22916(15728880)
         .method_23763(m.method_23762(), 0.0F, 1.0F, 0.0F)
         .method_1344();
   }

   /**
    * Corners receive UVs (0,0), (1,0), (1,1) and (0,1) in order, so each points array lists
    * top-left, top-right, bottom-right, bottom-left for the texture to stand upright.
    */
   private static void quad(class_4588 out, class_4587 m, float[][] points) {
      for (int i = 0; i < 4; i++) {
         vertex(out, m, points[i][0], points[i][1], points[i][2], i == 0 || i == 3 ? 0.0F : 1.0F, i < 2 ? 0.0F : 1.0F);
      }
   }

   /**
    * Entities for which this returns true are left to WebOverlayRender, which is used only while
    * it is armed and not broken and the target's renderer is a class_922.
    */
   private static boolean overlayHandles(class_310 c, class_1309 target) {
      return WebOverlayRender.armed() && !WebOverlayRender.broken() && c.method_1561().method_3953(target) instanceof class_922;
   }

   public void onInitializeClient() {
      WebOverlayHud.register();
      WorldRenderEvents.AFTER_ENTITIES.register(context -> {
         class_310 c = class_310.method_1551();
         if (c.field_1687 != null && context.consumers() != null) {
            // Level 0 turns the effect off; level 2 or above raises the per-frame cap from 24 to
            // 48.
            int fx = OriginFxGate.level(10);
            if (fx != 0) {
               long pf = GrimProfiler.start();
               class_243 camera = context.camera().method_19326();
               int count = 0;

               for (class_1297 entity : c.field_1687.method_18112()) {
                  // Keeps living entities with the effect within 32 blocks (1024 is 32²), and
                  // skips the camera entity only when the view is first person.
                  if (entity instanceof class_1309 target
                     && target.method_5805()
                     && target.method_6059(BeelzebubWebbing.COBWEBBED)
                     && !(target.method_5707(camera) > 1024.0)
                     && (target != c.method_1560() || !c.field_1690.method_31044().method_31034())
                     && !overlayHandles(c, target)) {
                     // The count rises before drawing, so the loop stops on the first entity past
                     // the cap and at most 24 or 48 webs are drawn.
                     if (++count > (fx >= 2 ? 48 : 24)) {
                        break;
                     }

                     class_4587 m = context.matrixStack();
                     m.method_22903();
                     float tick = context.tickDelta();
                     // Interpolates between the previous and current position and subtracts the
                     // camera; for example, x 10 → 11 at tick 0.25 gives 10.25 minus the camera x.
                     m.method_22904(
                        class_3532.method_16436(tick, target.field_6014, target.method_23317()) - camera.field_1352,
                        class_3532.method_16436(tick, target.field_6036, target.method_23318()) - camera.field_1351,
                        class_3532.method_16436(tick, target.field_5969, target.method_23321()) - camera.field_1350
                     );
                     // Example: a width of 0.6 gives w = 0.342, so the quads span corners at
                     // ±0.342.
                     float w = target.method_17681() * 0.57F;
                     float h = target.method_17682();
                     // Amplifier 0 gives tier 1, which draws only the two diagonals; tier 2 adds
                     // the faces at z = ±w; tier 3 and above also add the faces at x = ±w.
                     int tier = target.method_6112(BeelzebubWebbing.COBWEBBED).method_5578() + 1;
                     class_4588 out = context.consumers().getBuffer(WEB);
                     quad(
                        out,
                        m,
                        new float[][]{
                           {-w, h, -w},
                           {w, h, w},
                           {w, 0.0F, w},
                           {-w, 0.0F, -w}
                        }
                     );
                     quad(
                        out,
                        m,
                        new float[][]{
                           {w, h, -w},
                           {-w, h, w},
                           {-w, 0.0F, w},
                           {w, 0.0F, -w}
                        }
                     );
                     if (tier >= 2) {
                        quad(
                           out,
                           m,
                           new float[][]{
                              {-w, h, -w},
                              {w, h, -w},
                              {w, 0.0F, -w},
                              {-w, 0.0F, -w}
                           }
                        );
                        quad(
                           out,
                           m,
                           new float[][]{
                              {w, h, w},
                              {-w, h, w},
                              {-w, 0.0F, w},
                              {w, 0.0F, w}
                           }
                        );
                     }

                     if (tier >= 3) {
                        quad(
                           out,
                           m,
                           new float[][]{
                              {-w, h, w},
                              {-w, h, -w},
                              {-w, 0.0F, -w},
                              {-w, 0.0F, w}
                           }
                        );
                        quad(
                           out,
                           m,
                           new float[][]{
                              {w, h, -w},
                              {w, h, w},
                              {w, 0.0F, w},
                              {w, 0.0F, -w}
                           }
                        );
                     }

                     m.method_22909();
                     draws++;
                  }
               }

               GrimProfiler.stop(10, pf);
            }
         }
      });
   }

   public static long drawsForTests() {
      return draws;
   }
}
