/*
 * Builds server-side particle effects from vanilla particle types and two kinds of colored dust: a
 * single color, or a fade from one color to another. Every effect is a static call that emits
 * particles through the world's spawn method at positions computed from simple trigonometry. The
 * shape helpers ring and note are shared by the larger effects. Many effects take an age in ticks,
 * which advances their rotation, twist or growth, so calling them once per tick makes them
 * animate.
 */
package dev.prince.grimwake;

import net.minecraft.class_1297;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5743;

import org.joml.Vector3f;

/**
 * Server-side particle effects, built from vanilla particle types and colored dust.
 */
public final class EldritchFx {
  private EldritchFx() {}

  /**
   * Colors are RGB components in the 0 to 1 range, shared by the effects below.
   */
  public static final Vector3f TEAL = new Vector3f(0.12f, 0.85f, 0.78f);
  public static final Vector3f DEEP = new Vector3f(0.12f, 0.10f, 0.45f);
  public static final Vector3f PINK = new Vector3f(1.0f, 0.25f, 0.62f);
  public static final Vector3f BLOOD = new Vector3f(0.75f, 0.05f, 0.20f);
  public static final Vector3f LEAF = new Vector3f(0.10f, 0.50f, 0.30f);

  /**
   * Returns a particle whose color fades from the first vector to the second; scale sets its size.
   */
  public static class_5743 fade(Vector3f from, Vector3f to, float scale) {
    return new class_5743(from, to, scale);
  }

  /**
   * Returns a single-color dust particle of size s.
   */
  public static class_2390 dust(Vector3f c, float s) {
    return new class_2390(c, s);
  }

  /** count particles in a burst, all with the same speed/spread payload */
  public static void put(class_3218 world, class_2394 effect, class_243 at, int count, double spread, double speed) {
    // The same spread is applied on all three axes, so the burst scatters equally in every
    // direction.
    world.method_14199(effect, at.field_1352, at.field_1351, at.field_1350, count, spread, spread, spread, speed);
  }

  /** a single note; with a count of 0 the x offset is read as the note's color */
  public static void note(class_3218 world, class_243 at, float pitchHue) {
    world.method_14199(class_2398.field_11224, at.field_1352, at.field_1351, at.field_1350, 0, pitchHue, 0, 0, 1);
  }

  /** evenly spaced points on a horizontal circle, one particle per point */
  public static void ring(
    class_3218 world,
    class_2394 effect,
    class_243 center,
    double radius,
    int segments,
    double phase
  ) {
    for (int i = 0; i < segments; i++) {
      // Angles step by a full turn divided by segments, so 4 segments at phase 0 give 0, π/2, π
      // and 3π/2; a segments value of zero or less draws nothing.
      double angle = phase + Math.PI * 2 * i / segments;
      world.method_14199(effect, center.field_1352 + Math.cos(angle) * radius, center.field_1351,
                         center.field_1350 + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
    }
  }

  /**
   * One tendril from start to head. Two dust strands twist around the line, with an occasional extra particle on
   * the center line, and an extra burst at the head when striking.
   */
  public static void tendril(class_3218 world, class_243 start, class_243 head, int age, boolean striking) {
    // The line from start to head is split into its length and a unit direction, which the points
    // below are placed along.
    class_243 along = head.method_1020(start);
    double length = along.method_1033();
    // Tendrils shorter than 0.3 draw nothing at all, not even the strike burst.
    if (length < 0.3)
      return;
    class_243 dir = along.method_1021(1 / length);
    // When the direction is almost vertical, the flattened vector (-z, 0, x) is close to zero, so
    // a fixed x axis is used as the side vector instead.
    class_243 side = Math.abs(dir.field_1351) > 0.95 ? new class_243(1, 0, 0)
                                                     : new class_243(-dir.field_1350, 0, dir.field_1352).method_1029();
    // Crossing the direction with the side vector gives a third vector perpendicular to both, so
    // side and up span the circle the strands twist around.
    class_243 up = dir.method_1036(side);
    class_5743 body = fade(TEAL, new Vector3f(0.65f, 0.5f, 1.0f), 0.75f);
    // Points start 1.3 from the origin and step by 0.4, so a tendril of length 3 has points at
    // 1.3, 1.7, 2.1, 2.5 and 2.9, and one shorter than 1.3 draws no strands.
    for (double d = 1.3; d < length; d += 0.4) {
      // Spin falls as age rises, so on each tick the twist appears to travel along the tendril.
      double spin = d * 2.3 - age * 0.9;
      // The twist radius swells along the tendril, from 0.10 at either end to 0.32 at the
      // midpoint.
      double r = 0.10 + 0.22 * Math.sin(Math.min(1, d / length) * Math.PI);
      class_243 c = start.method_1019(dir.method_1021(d));
      for (int strand = 0; strand < 2; strand++) {
        // The two strands are half a turn apart, so they always sit on opposite sides of the
        // center line.
        double a = spin + strand * Math.PI;
        class_243 p = c.method_1019(side.method_1021(Math.cos(a) * r)).method_1019(up.method_1021(Math.sin(a) * r));
        world.method_14199(body, p.field_1352, p.field_1351, p.field_1350, 1, 0, 0, 0, 0);
      }
      // The extra center particle appears at about one point in five, and the choice shifts with
      // age; for example, d = 1.3 gives 2, which with age 3 sums to 5 and fires.
      if (((int) (d / 0.45) + age) % 5 == 0)
        world.method_14199(class_2398.field_22246, c.field_1352, c.field_1351, c.field_1350, 1, 0.03, 0.03, 0.03, 0.004);
    }
    if (striking) {
      world.method_14199(class_2398.field_28479, head.field_1352, head.field_1351, head.field_1350, 4, 0.09, 0.09, 0.09,
                         0.02);
      world.method_14199(class_2398.field_11207, head.field_1352, head.field_1351, head.field_1350, 1, 0.02, 0.02, 0.02,
                         0.01);
      world.method_14199(fade(new Vector3f(0.8f, 1.0f, 0.95f), TEAL, 1.0f), head.field_1352, head.field_1351,
                         head.field_1350, 3, 0.06, 0.06, 0.06, 0);
    }
  }

  public static void lashHit(class_3218 world, class_243 at) {
    world.method_14199(dust(new Vector3f(0.15f, 0.2f, 0.5f), 0.8f), at.field_1352, at.field_1351, at.field_1350, 22,
                       0.30, 0.35, 0.30, 0.12);
    world.method_14199(dust(TEAL, 0.7f), at.field_1352, at.field_1351, at.field_1350, 14, 0.25, 0.30, 0.25, 0.08);
    world.method_14199(class_2398.field_11209, at.field_1352, at.field_1351, at.field_1350, 5, 0.2, 0.2, 0.2, 0.1);
    world.method_14199(class_2398.field_38002, at.field_1352, at.field_1351, at.field_1350, 4, 0.2, 0.3, 0.2, 0.03);
    // The ring uses the same violet end color as the tendril body, tying the hit to the lash.
    ring(world, fade(TEAL, new Vector3f(0.65f, 0.5f, 1.0f), 0.9f), at, 0.5, 14, 0);
  }

  /** motes circling above the head */
  public static void mark(class_3218 world, class_243 head, int age) {
    // Four motes a quarter turn apart circle at radius 0.35 above the head, each bobbing up to
    // 0.06.
    double spin = age * 0.35;
    for (int i = 0; i < 4; i++) {
      double a = spin + i * Math.PI / 2;
      world.method_14199(fade(PINK, TEAL, 1), head.field_1352 + Math.cos(a) * 0.35,
                         head.field_1351 + 0.35 + Math.sin(age * 0.2 + i) * 0.06, head.field_1350 + Math.sin(a) * 0.35,
                         1, 0, 0, 0, 0);
    }
    world.method_14199(class_2398.field_28479, head.field_1352, head.field_1351 + 0.35, head.field_1350, 1, 0.05, 0.05,
                       0.05, 0);
  }

  /**
   * A ring wave at the given radius with notes placed around it. 'wave' offsets every phase so consecutive waves
   * don't line up.
   */
  public static void choirWave(class_3218 world, class_243 center, double radius, int wave) {
    ring(world, fade(TEAL, PINK, 0.6f), center.method_1031(0, 0.15, 0), radius,
         Math.max(10, (int) (radius * 7)), wave * 0.4);
    ring(world, class_2398.field_11207, center.method_1031(0, 0.15, 0), radius * 0.96,
         Math.max(6, (int) (radius * 2)), wave);
    for (int i = 0; i < 4; i++) {
      // Each wave turns the four notes by a sixteenth of a circle, and adding the radius shifts
      // them further as the wave widens.
      double a = Math.PI * 2 * (i + wave * 0.25) / 4 + radius;
      note(world, center.method_1031(Math.cos(a) * radius, 0.5 + radius * 0.06, Math.sin(a) * radius),
           (float) ((radius / 9 + wave * 0.2) % 1));
    }
  }

  public static void burst(class_3218 world, class_243 at) {
    world.method_14199(class_2398.field_38908, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
    world.method_14199(class_2398.field_38002, at.field_1352, at.field_1351, at.field_1350, 10, 0.3, 0.5, 0.3, 0.08);
    // Since 0.785 is about π/4, the eight notes circle once at radius 0.6, rising 0.08 each and
    // running through hues 0 to 7/8.
    for (int i = 0; i < 8; i++)
      note(world, at.method_1031(Math.cos(i * 0.785) * 0.6, 0.2 + i * 0.08, Math.sin(i * 0.785) * 0.6), i / 8f);
    ring(world, fade(PINK, DEEP, 0.8f), at, 0.9, 20, 0);
  }

  /**
   * A blossom: three strands spiral up a short trunk and six petals open outward, with extra particles at the
   * center. 'open' grows with age and is full after 14 ticks.
   */
  public static void blossom(class_3218 world, class_243 c, int age) {
    // At age 7, open is 0.5, so the trunk reaches about 1.05 high and the petals sit at half their
    // radius; at age 0 the trunk loop never runs and the petals collapse onto the center.
    double open = Math.min(1.0, age / 14.0);
    for (int strand = 0; strand < 3; strand++) {
      for (double h = 0; h < 2.1 * open; h += 0.22) {
        double a = h * 3.0 + age * 0.12 + strand * Math.PI * 2 / 3;
        // Strand radius narrows with height, from 0.55 at the ground to about 0.165 at the full
        // trunk height of 2.1.
        double r = 0.55 * (1 - h / 3.0);
        world.method_14199(fade(new Vector3f(0.3f, 1.0f, 0.5f), BLOOD, 1), c.field_1352 + Math.cos(a) * r,
                           c.field_1351 + h, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0);
      }
    }
    for (int petal = 0; petal < 6; petal++) {
      double base = age * 0.16 + petal * Math.PI / 3;
      // Each petal is nine samples spread over 0.56 radians. They move outward from 1.5 to 2.3
      // times open and shrink in size from 1.9 to 0.94, and the first two are a deeper red.
      for (int s = 0; s < 9; s++) {
        double a = base + s * 0.07;
        double r = (1.5 + s * 0.10) * open;
        world.method_14199(dust(s < 2 ? new Vector3f(1.0f, 0.15f, 0.3f) : new Vector3f(1.0f, 0.45f, 0.8f),
                                1.9f - s * 0.12f), c.field_1352 + Math.cos(a) * r,
                           c.field_1351 + 0.9 + Math.sin(petal + age * 0.1) * 0.15, c.field_1350 + Math.sin(a) * r, 1, 0,
                           0, 0, 0);
      }
      // For a non-negative age, exactly one of the six petals gets the extra tip particle on each
      // tick, and the chosen petal cycles with age.
      if (age % 6 == petal % 6)
        world.method_14199(class_2398.field_11227, c.field_1352 + Math.cos(base) * 1.6 * open, c.field_1351 + 0.9,
                           c.field_1350 + Math.sin(base) * 1.6 * open, 1, 0, 0, 0, 0);
    }
    world.method_14199(dust(new Vector3f(1.0f, 0.5f, 0.85f), 2.0f), c.field_1352, c.field_1351 + 1.9 * open,
                       c.field_1350, 3, 0.12, 0.12, 0.12, 0);
    world.method_14199(class_2398.field_28479, c.field_1352, c.field_1351 + 1.9 * open, c.field_1350, 1, 0.15, 0.15,
                       0.15, 0.02);
    world.method_14199(class_2398.field_22248, c.field_1352, c.field_1351 + 1.2, c.field_1350, 6, 1.6, 0.7, 1.6, 0);
    world.method_14199(class_2398.field_28803, c.field_1352, c.field_1351 + 2.2, c.field_1350, 4, 1.8, 0.5, 1.8, 0);
  }

  /** two concentric rings on the ground, a blast at the center and particles drifting above */
  public static void rootsErupt(class_3218 world, class_243 c) {
    // Both ground rings sit 0.1 above the center; the inner one is rotated by 0.3 so its points
    // don't line up with the outer ring.
    ring(world, fade(BLOOD, LEAF, 0.9f), c.method_1031(0, 0.1, 0), 3.0, 30, 0);
    ring(world, fade(BLOOD, LEAF, 0.7f), c.method_1031(0, 0.1, 0), 1.6, 18, 0.3);
    world.method_14199(class_2398.field_11236, c.field_1352, c.field_1351 + 0.3, c.field_1350, 1, 0, 0, 0, 0);
    world.method_14199(class_2398.field_28802, c.field_1352, c.field_1351 + 2.4, c.field_1350, 24, 2.0, 0.3, 2.0, 0);
  }

  /** a blood-colored stream arcing from one point to another */
  public static void drink(class_3218 world, class_243 from, class_243 to) {
    class_5743 blood = fade(BLOOD, PINK, 0.9f);
    for (int point = 0; point < 12; point++) {
      // Dividing by 11 includes both endpoints, so the stream starts exactly at from and ends
      // exactly at to.
      double t = point / 11.0;
      // The stream is raised by sin(tπ) times 0.6, which is zero at both ends and about 0.59 at
      // the two middle points.
      class_243 sip = from.method_35590(to, t).method_1031(0, Math.sin(t * Math.PI) * 0.6, 0);
      world.method_14199(blood, sip.field_1352, sip.field_1351, sip.field_1350, 1, 0.02, 0.02, 0.02, 0);
    }
    world.method_14199(class_2398.field_11209, from.field_1352, from.field_1351, from.field_1350, 3, 0.2, 0.2, 0.2,
                       0.05);
  }

  /** four stacked rings widening upward, plus a burst in the middle */
  public static void frenzyBurst(class_3218 world, class_243 at) {
    for (int k = 0; k < 4; k++)
      ring(world, fade(PINK, TEAL, 0.9f), at.method_1031(0, 0.2 + k * 0.5, 0), 1.2 + k * 0.5, 22, k * 0.5);
    world.method_14199(class_2398.field_11207, at.field_1352, at.field_1351 + 1.0, at.field_1350, 24, 0.5, 0.8, 0.5,
                       0.12);
    world.method_14199(class_2398.field_38908, at.field_1352, at.field_1351 + 1.0, at.field_1350, 1, 0, 0, 0, 0);
  }

  /** two motes on opposite sides circling an entity while rising */
  public static void frenzyAura(class_3218 world, class_1297 body, int age) {
    for (int strand = 0; strand < 2; strand++) {
      double a = age * 0.5 + strand * Math.PI;
      // Height wraps every 1.8, and the 0.9 offset keeps the two motes half a cycle apart: at age
      // 20 they sit at 1.4 and 0.5.
      double y = (age * 0.07 + strand * 0.9) % 1.8;
      world.method_14199(strand == 0 ? fade(PINK, BLOOD, 0.8f) : fade(TEAL, VIOLETISH, 0.8f),
                         body.method_23317() + Math.cos(a) * 0.7, body.method_23318() + y,
                         body.method_23321() + Math.sin(a) * 0.7, 1, 0, 0, 0, 0);
    }
  }

  /**
   * This is the violet used as the fade end color of the second aura strand.
   */
  private static final Vector3f VIOLETISH = new Vector3f(0.65f, 0.5f, 1.0f);
}
