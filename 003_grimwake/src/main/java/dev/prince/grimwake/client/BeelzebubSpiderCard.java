/*
 * Draws a card item as a live, slowly spinning preview of the entity type named by the stack's
 * "entity_type" tag, and draws a scaled item icon when that is not possible. render finds the id,
 * checks how far the card lies from the pose origin, and asks entry() for a cached mob, renderer
 * and Fit. entry builds that Fit through measure(), which renders the mob once into a Probe to
 * find its bounds. CACHE and FAILED are static and are emptied when the client world object
 * changes or reset() runs. Tint wraps the caller's buffers to multiply vertex colours unless
 * shaderPack() reports an Iris shader pack.
 */
package dev.prince.grimwake.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_156;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

public final class BeelzebubSpiderCard {
   /**
    * The 8-block radius corresponds to the squared limit of 64.0F used in render.
    */
   private static final float CULL = 8.0F;
   private static final float BASE_YAW = 145.0F;
   private static final float SPIN = 22.5F;
   private static final float FALLBACK_SCALE = 0.6F;
   private static final float REF = 0.5F;
   /**
    * Light value passed to every model and icon draw in this class.
    */
   private static final int FULL = 15728880;
   private static final int ROSE = 16763328;
   private static final int MAX_TYPES = 12;
   /**
    * Insertion-ordered, and get() does not reorder it, so eviction in entry() removes the type
    * that was added first, not the one used least recently.
    */
   private static final Map<class_2960, Entry> CACHE = new LinkedHashMap<>();
   /**
    * Ids whose preview threw once; render skips them until the world changes or reset() runs, and
    * fail() logs each id only on its first add.
    */
   private static final Set<class_2960> FAILED = new HashSet<>();
   /**
    * Scratch vector overwritten by every render call with the card centre after the pose
    * transform.
    */
   private static final Vector3f CENTER = new Vector3f();
   /**
    * One shared wrapper; its base is set just before a draw and nulled in render's finally block.
    */
   private static final Tint TINT = new Tint();
   /**
    * Compared by identity to notice a world switch, because cached mobs were created in the old
    * world.
    */
   private static class_638 world;
   private static long draws;
   private static long fallbacks;
   private static long creations;
   /**
    * Millisecond time of the last Iris query; shaderOn holds that query's answer until a second
    * has passed.
    */
   private static long shaderAt;
   private static boolean shaderOn;

   private BeelzebubSpiderCard() {
   }

   public static void render(class_1799 stack, class_4587 matrices, class_4597 providers, int overlay) {
      class_310 mc = class_310.method_1551();
      if (mc.field_1687 != null) {
         // A new world object drops every cached mob and every failure, so previews are rebuilt
         // against the current world.
         if (world != mc.field_1687) {
            CACHE.clear();
            FAILED.clear();
            world = mc.field_1687;
         }

         // A stack with no tag reads from an empty compound, so every lookup below returns its
         // default.
         class_2487 n = stack.method_7969() != null ? stack.method_7969() : new class_2487();
         if (n != null) {
            class_2960 id = class_2960.method_12829(n.method_10558("entity_type"));
            // Maps the block centre (0.5, 0.5, 0.5) through the current pose, so that
            // CENTER.lengthSquared() measures its distance from the pose origin.
            matrices.method_23760().method_23761().transformPosition(0.5F, 0.5F, 0.5F, CENTER);
            Entry e = null;
            // Only draw the live model when the card is close to the camera
            if (id != null && CENTER.lengthSquared() <= 64.0F && !FAILED.contains(id) && class_7923.field_41177.method_10250(id)) {
               e = entry(mc, id);
            }

            if (e == null) {
               fallback(mc, n, matrices, providers, overlay);
            } else {
               // "spin" is in degrees per second, with 22.5 used when the tag is absent.
               float spin = n.method_10545("spin") ? n.method_10583("spin") : 22.5F;
               // Example: with the default spin at 4000 ms, 4000·22.5/1000 = 90, so yaw = 235 +
               // phase; the modulo keeps the time term below 360.
               float yaw = 145.0F + n.method_10583("phase") + (float)((double)class_156.method_658() * (double)spin / 1000.0 % 360.0);
               // A detached copy keeps the caller's stack unchanged, so the fallback in the catch
               // block still starts from the original pose.
               class_4587 m = copy(matrices);
               Fit f = e.fit();

               try {
                  // Applied to vertices in reverse order: shift the measured model centre to the
                  // origin, scale by the fitted size, rotate by yaw, then move to the block
                  // centre.
                  m.method_46416(0.5F, 0.5F, 0.5F);
                  m.method_22907(class_7833.field_40716.rotationDegrees(yaw));
                  m.method_22905(f.size(), f.size(), f.size());
                  m.method_46416(-f.cx(), -f.cy(), -f.cz());
                  class_4597 out = providers;
                  // With a shader pack active, the caller's providers are used directly and no
                  // tint is applied.
                  if (!shaderPack()) {
                     // The mask keeps only the low 24 RGB bits and drops any alpha byte; a missing
                     // tag uses ROSE.
                     int rgb = n.method_10545("tint") ? n.method_10550("tint") & 16777215 : ROSE;
                     // set(16777215) would give factors of 1.0 on all channels, so pure white
                     // skips the wrapper.
                     if (rgb != 16777215) {
                        TINT.base = providers;
                        TINT.set(rgb);
                        out = TINT;
                     }
                  }

                  // Yaw and tick-delta arguments are zero because all rotation comes from the
                  // matrix.
                  e.renderer().method_3936(e.mob(), 0.0F, 0.0F, m, out, FULL);
                  ++draws;
               } catch (RuntimeException | LinkageError bad) {
                  fail(id, bad);
                  fallback(mc, n, matrices, providers, overlay);
               } finally {
                  // Clearing base stops TINT from keeping this frame's providers after the call.
                  TINT.base = null;
               }

            }
         }
      } else {
         fallback(mc, stack.method_7969() != null ? stack.method_7969() : new class_2487(), matrices, providers, overlay);
      }
   }

   /**
    * Reuses a cached entry only while the dispatcher still returns the same renderer instance for
    * its mob; otherwise the stale entry is dropped and rebuilt.
    */
   private static BeelzebubSpiderCard.Entry entry(class_310 mc, class_2960 id) {
      class_898 dispatcher = mc.method_1561();
      Entry old = CACHE.get(id);
      if (old != null) {
         if (dispatcher.method_3953(old.mob()) == old.renderer()) {
            return old;
         }

         CACHE.remove(id);
      }

      try {
         class_1299<?> type = (class_1299)class_7923.field_41177.method_10223(id);
         // A type that creates nothing, or creates a non-class_1308 entity, throws here and ends
         // in the catch block, so it is added to FAILED.
         if (!(type.method_5883(mc.field_1687) instanceof class_1308 mob)) {
            throw new IllegalArgumentException("Preview type is not a mob");
         } else {
            // Give each preview mob its own entity id
            mob.method_5838(1806761984 + (int)(++creations & 65535L));
            class_897<? super class_1308> renderer = dispatcher.method_3953(mob);
            if (renderer == null) {
               throw new IllegalStateException("no renderer for " + String.valueOf(id));
            } else {
               // measure may throw, and the catch below then returns null without caching
               // anything.
               Entry made = new Entry(mob, renderer, measure(renderer, mob));
               // Evict the oldest cached type once the cache is full
               if (CACHE.size() >= 12) {
                  Iterator<class_2960> oldest = CACHE.keySet().iterator();
                  oldest.next();
                  oldest.remove();
               }

               CACHE.put(id, made);
               return made;
            }
         }
      } catch (RuntimeException | LinkageError bad) {
         fail(id, bad);
         return null;
      }
   }

   /**
    * Renders the mob once with an identity pose into a Probe and derives a centre and a uniform
    * scale from the bounds it collects. It needs at least 4 finite vertices and a non-zero width
    * and height. Otherwise it throws, and entry() turns that into a failure.
    */
   private static BeelzebubSpiderCard.Fit measure(class_897<? super class_1308> renderer, class_1308 mob) {
      BeelzebubSpiderCard.Probe probe = new BeelzebubSpiderCard.Probe();
      renderer.method_3936(mob, 0.0F, 0.0F, new class_4587(), probe, FULL);
      if (probe.count >= 4 && probe.maxX > probe.minX && probe.maxY > probe.minY) {
         float w = probe.maxX - probe.minX;
         float h = probe.maxY - probe.minY;
         float d = probe.maxZ - probe.minZ;
         // The horizontal diagonal keeps the model inside the width limit at any yaw, and the 0.01
         // floor prevents division by zero.
         float round = Math.max(0.01F, (float)Math.hypot((double)w, (double)d));
         // Example: w 0.6 and d 0.8 give round 1.0 and a limit of 0.95; h 0.9 gives 0.8; the cap
         // of 0.5 wins. A model 2.0 tall gives 0.72/2 = 0.36.
         float size = Math.min(0.5F, Math.min(0.95F / round, 0.72F / h));
         return new BeelzebubSpiderCard.Fit(
            (probe.minX + probe.maxX) / 2.0F, (probe.minY + probe.maxY) / 2.0F, (probe.minZ + probe.maxZ) / 2.0F, size
         );
      } else {
         throw new IllegalStateException("the model drew nothing");
      }
   }

   /**
    * Builds a fresh stack holding only the top pose and normal matrices, so changes to the copy
    * never reach the caller.
    */
   private static class_4587 copy(class_4587 from) {
      class_4587 c = new class_4587();
      c.method_23760().method_23761().set(from.method_23760().method_23761());
      c.method_23760().method_23762().set(from.method_23760().method_23762());
      return c;
   }

   private static void fallback(class_310 mc, class_2487 n, class_4587 matrices, class_4597 providers, int overlay) {
      class_2960 fid = class_2960.method_12829(n.method_10558("fallback"));
      // Uses the "fallback" tag's item when it is registered, otherwise a fixed default item.
      class_1792 item = fid != null && class_7923.field_41178.method_10250(fid) ? (class_1792)class_7923.field_41178.method_10223(fid) : class_1802.field_8185;
      matrices.method_22903();

      try {
         matrices.method_46416(0.5F, 0.5F, 0.5F);
         matrices.method_22905(0.6F, 0.6F, 0.6F);
         mc.method_1480()
            .method_23178(new class_1799(item), class_811.field_4317, FULL, overlay, matrices, providers, mc.field_1687, 0);
      } finally {
         // Popping in finally keeps the caller's stack balanced even if the item render throws; in
         // that case the fallback counter is not incremented.
         matrices.method_22909();
      }

      ++fallbacks;
   }

   private static void fail(class_2960 id, Throwable why) {
      // A null id is neither recorded nor logged, and an id already in FAILED is not logged again.
      if (id != null && FAILED.add(id)) {
         LoggerFactory.getLogger("Grimwake Beelzebub Preview")
            .warn("Using icon fallback for spider card {}: {}", id, why.toString());
      }
   }

   // Checks for an active Iris shader pack at most once per second
   private static boolean shaderPack() {
      long now = class_156.method_658();
      // Calls within 1000 ms of the last query reuse the cached answer.
      if (now - shaderAt < 1000L) {
         return shaderOn;
      } else {
         shaderAt = now;
         // Reset before probing, so any failure below reports false for the next second.
         shaderOn = false;

         try {
            // Reflection lets this work without Iris installed; a missing class is caught as a
            // ReflectiveOperationException.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // equals also treats a null or non-Boolean result as false.
            shaderOn = Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(api.getMethod("getInstance").invoke(null)));
            return shaderOn;
         } catch (ReflectiveOperationException | RuntimeException e) {
            return shaderOn;
         } catch (LinkageError e) {
            return shaderOn;
         }
      }
   }

   /**
    * Clears the cached previews, the failures and the world reference; the counters and the shader
    * check are kept.
    */
   public static void reset() {
      CACHE.clear();
      FAILED.clear();
      world = null;
   }

   /**
    * Counts successful model draws since class load; reset() does not clear it.
    */
   public static long drawsForTests() {
      return draws;
   }

   public static long fallbacksForTests() {
      return fallbacks;
   }

   public static long creationsForTests() {
      return creations;
   }

   private record Entry(class_1308 mob, class_897<? super class_1308> renderer, BeelzebubSpiderCard.Fit fit) {
   }

   /**
    * Model-space centre of the measured bounds and the uniform scale that fits the card.
    */
   private record Fit(float cx, float cy, float cz, float size) {
   }

   // Collects the bounds of every vertex a model emits
   private static final class Probe implements class_4597, class_4588 {
      /**
       * Extreme starting values let the first finite vertex set both the minimum and the maximum.
       */
      float minX = Float.MAX_VALUE;
      float minY = Float.MAX_VALUE;
      float minZ = Float.MAX_VALUE;
      float maxX = -3.4028235E38F;
      float maxY = -3.4028235E38F;
      float maxZ = -3.4028235E38F;
      int count;

      @Override
      public class_4588 getBuffer(class_1921 layer) {
         return this;
      }

      @Override
      public class_4588 method_22912(double x, double y, double z) {
         // Non-finite positions are ignored and not counted toward the minimum of 4 vertices.
         if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
            this.minX = Math.min(this.minX, (float)x);
            this.minY = Math.min(this.minY, (float)y);
            this.minZ = Math.min(this.minZ, (float)z);
            this.maxX = Math.max(this.maxX, (float)x);
            this.maxY = Math.max(this.maxY, (float)y);
            this.maxZ = Math.max(this.maxZ, (float)z);
            ++this.count;
         }

         return this;
      }

      @Override
      public class_4588 method_1336(int red, int green, int blue, int alpha) {
         return this;
      }

      @Override
      public class_4588 method_22913(float u, float v) {
         return this;
      }

      @Override
      public class_4588 method_22917(int u, int v) {
         return this;
      }

      @Override
      public class_4588 method_22921(int u, int v) {
         return this;
      }

      @Override
      public class_4588 method_22914(float x, float y, float z) {
         return this;
      }

      @Override
      public void method_1344() {
      }

      @Override
      public void method_22901(int red, int green, int blue, int alpha) {
      }

      @Override
      public void method_35666() {
      }
   }

   /**
    * Provider wrapper that hands out colour-scaling consumers over base, using the factors last
    * passed to set().
    */
   private static final class Tint implements class_4597 {
      class_4597 base;
      float r = 1.0F;
      float g = 1.0F;
      float b = 1.0F;

      void set(int rgb) {
         // Splits the packed RGB into factors from 0 to 1; for example, 16711680 gives r = 1, g =
         // 0, b = 0.
         this.r = (float)(rgb >> 16 & 0xFF) / 255.0F;
         this.g = (float)(rgb >> 8 & 0xFF) / 255.0F;
         this.b = (float)(rgb & 0xFF) / 255.0F;
      }

      @Override
      public class_4588 getBuffer(class_1921 layer) {
         // Each call wraps a fresh consumer that keeps the factors in force at that moment.
         return new BeelzebubSpiderCard.Tinted(this.base.getBuffer(layer), this.r, this.g, this.b);
      }
   }

   /**
    * Passes every vertex call on to d, scaling only the red, green and blue values by fixed
    * factors and leaving alpha unchanged.
    */
   private static final class Tinted implements class_4588 {
      private final class_4588 d;
      private final float r;
      private final float g;
      private final float b;

      Tinted(class_4588 d, float r, float g, float b) {
         this.d = d;
         this.r = r;
         this.g = g;
         this.b = b;
      }

      @Override
      public class_4588 method_22912(double x, double y, double z) {
         this.d.method_22912(x, y, z);
         return this;
      }

      @Override
      public class_4588 method_1336(int red, int green, int blue, int alpha) {
         // Integer channels are scaled and truncated; for example, 200 × 0.5 gives 100.
         this.d.method_1336((int)((float)red * this.r), (int)((float)green * this.g), (int)((float)blue * this.b), alpha);
         return this;
      }

      @Override
      public class_4588 method_22913(float u, float v) {
         this.d.method_22913(u, v);
         return this;
      }

      @Override
      public class_4588 method_22917(int u, int v) {
         this.d.method_22917(u, v);
         return this;
      }

      @Override
      public class_4588 method_22921(int u, int v) {
         this.d.method_22921(u, v);
         return this;
      }

      @Override
      public class_4588 method_22914(float x, float y, float z) {
         this.d.method_22914(x, y, z);
         return this;
      }

      @Override
      public void method_1344() {
         this.d.method_1344();
      }

      @Override
      public void method_22901(int red, int green, int blue, int alpha) {
         this.d.method_22901((int)((float)red * this.r), (int)((float)green * this.g), (int)((float)blue * this.b), alpha);
      }

      @Override
      public void method_35666() {
         this.d.method_35666();
      }

      @Override
      public void method_23919(
         float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float nx, float ny, float nz
      ) {
         // The bulk vertex call scales its float colours without truncation.
         this.d.method_23919(x, y, z, red * this.r, green * this.g, blue * this.b, alpha, u, v, overlay, light, nx, ny, nz);
      }
   }
}
