/*
 * Builds a list of "forms" that each get black light, and draws them each frame. Every fourth
 * world tick, tick() rebuilds FORMS from tracked entities, piranhas during the cut, shown domes,
 * offered fish positions and LightForms sources, keeping only those whose owner's mode is 2, and
 * probes a floor and sometimes a wall to record pools relative to each form. renderGround draws
 * the small forms and renderBig the big ones, each in a dark pass then a tinted glow pass. Between
 * rebuilds the renderers re-resolve live positions through where(), so pools, halos and eyes
 * follow moving forms. The shared static state is FORMS, FISH, the per-frame quad and speck
 * counters and the one-way failed flag, and on() gates both collecting and drawing.
 */
package dev.prince.grimwake.cthulhu.eldritchtweaks.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.client.OriginFxGate;
import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.DomainView;
import dev.prince.grimwake.cthulhu.abilities.CthPiranha;
import dev.prince.grimwake.cthulhu.charm.client.RenderSafe;
import dev.prince.grimwake.cthulhu.client.CthGlow;
import dev.prince.grimwake.cthulhu.client.DomainVisuals;
import dev.prince.grimwake.cthulhu.client.GhostLayer;
import dev.prince.grimwake.cthulhu.client.LightSpill;
import dev.prince.grimwake.cthulhu.client.MoonModel;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/**
 * Black light: darkening pools, halos and eyes drawn around eldritch forms, each with a faint
 * coloured glow pass over the dark one.
 */
public final class BlackLight {
  private BlackLight() {}

  /**
   * tick stops adding entity forms once FORMS holds MAX, but dome, fish and extra forms are added
   * afterwards and can take the total past it.
   */
  static final int MAX = 24;
  static final int MAX_EXTRA = 12;
  /**
   * Distances in blocks, compared squared during collection; small forms are drawn within twice
   * SPECK_RANGE, and their specks only within SPECK_RANGE itself.
   */
  static final double RANGE = 40, BIG_RANGE = 64, SPECK_RANGE = 24;
  static final double WASH_RANGE = 32;
  /**
   * Colour of dark quads on the packed layers, where the darkening strength goes into alpha
   * instead.
   */
  static final float[] DARK_TINT = {0.035f, 0.008f, 0.085f};
  /**
   * Speck budget, reset only at the start of renderGround, so renderBig draws from whatever that
   * frame's ground pass left over.
   */
  static final int MAX_SPECKS = 96;

  /**
   * Offset from the form's centre to a probed surface hit, that face's normal, the hit distance
   * and the probe range; render turns dist/range into the falloff.
   */
  private static final class Pool {
    double ox, oy, oz;
    int nx, ny, nz;

    float dist, range;
  }
  /**
   * id selects how where() finds the form: an entity id, -1 for a dome, -2 for a fish keyed by
   * fish, -3 for the fixed point at; pools holds at most a floor and a wall pool.
   */
  private static final class Form {
    int id; DomainView.D dome; long fish; net.minecraft.class_243 at; UUID owner;

    double w, h;
    boolean big; int theme = -1; BlackLightStyle.Kind kind;
    final java.util.List<Pool> pools = new java.util.ArrayList<>(2);
  }
  private static final java.util.List<Form> FORMS = new java.util.ArrayList<>();
  /**
   * Fish key to {x, y, z, world time when offered}; tick evicts entries that have not been
   * refreshed for more than 10 ticks.
   */
  private static final java.util.Map<Long, double[]> FISH = new java.util.HashMap<>();
  // Counters for the test seams.
  public static long pools, halos, eyes, frames;
  /**
   * Results of the last rebuild: all forms, and how many came from LightForms sources.
   */
  public static int found, extra;
  /**
   * nanos and timed accumulate in end(); packFrames counts ground frames that drew a dark quad on
   * the packed layers.
   */
  public static long nanos, timed, packFrames;
  public static int quadsLast, quadsMax;

  /**
   * quads is reset at the start of each render call and read by end(); specksLeft is the remaining
   * speck budget for the frame.
   */
  private static int quads, specksLeft;
  /**
   * Once set, on() is false for the rest of the session; clear() does not reset it.
   */
  private static boolean failed;

  /** Switches the layer off for the rest of the session, logging the first cause once. */
  static void fail(Throwable t) {
    // Returning here keeps the log to the first cause only.
    if (failed) return;
    failed = true;
    LoggerFactory.getLogger("Grimwake/Eldritch light")
        .warn("black light switched off for this session: {}", t.toString());
  }

  /**
   * Leaves the failed flag and the cost counters alone.
   */
  static void clear() { FORMS.clear(); FISH.clear(); found = 0; extra = 0; }

  /** Records or refreshes a fish light position, stamped with the world time. */
  public static void offerFish(long key, double x, double y, double z) {
    class_310 c = class_310.method_1551();

    // With no world the offer is dropped; the map only grows while it has 12 or fewer entries, so
    // it never holds more than 13, though known keys are still refreshed.
    if (c.field_1687 == null || (FISH.size() > 12 && !FISH.containsKey(key))) return;
    FISH.put(key, new double[] {x, y, z, c.field_1687.method_8510()});
  }

  private static boolean on() {

    // All four must hold, so a failure, the client switch, the absence of any black mode, or the
    // effects gate each hides the whole layer.
    return !failed && EldritchLightClient.enabled && EldritchLightClient.anyBlack
        && (OriginFxGate.cthFree() || OriginFxGate.level(3) > 0);
  }
  /**
   * Chooses the packed layers unless custom glow is on; this changes the layers, the vertex format
   * in put() and how dark quads are coloured.
   */
  static boolean pack() { return !RenderSafe.customGlow(); }
  //-----
  // Collect
  //-----

  static void tick(class_310 client) {
    // Clearing here stops the renderers from drawing stale forms while the layer is off.
    if (client.field_1687 == null || client.field_1724 == null || !on()) { FORMS.clear(); FISH.clear(); found = 0; return; }
    long now = client.field_1687.method_8510();

    // Runs every tick, before the every-fourth-tick gate, so stale fish drop out of where()
    // promptly.
    FISH.values().removeIf(a -> now - a[3] > 10);
    // Forms are rebuilt only when the world time is a multiple of 4.
    if (now % 4 != 0) return;
    FORMS.clear();
    // Later puts overwrite earlier ones, so an id in both FAUNA and SPIRITS ends as "spirit", and
    // a piranha always ends as "piranha".
    Int2ObjectOpenHashMap<String> kinds = new Int2ObjectOpenHashMap<>();

    // Tag every tracked entity id with the kind of light it gives.

    for (int id : EldritchLightClient.followerIds()) kinds.put(id, "follower");

    for (int id : GhostLayer.FAUNA) kinds.put(id, "fauna");

    for (int id : GhostLayer.CALLED) kinds.put(id, "spirit");

    for (int id : GhostLayer.ENTRANCED) kinds.put(id, "spirit");

    for (int id : GhostLayer.SPIRITS) kinds.put(id, "spirit");

    // Piranhas only give light while the cut is active.
    if (DomainVisuals.cutActive()) {
      // Searches a box around the player grown by RANGE on each side, leaving out removed
      // piranhas.
      for (CthPiranha f : client.field_1687.method_8390(CthPiranha.class,
          client.field_1724.method_5829().method_1014(RANGE), f -> !f.method_31481())) {

        kinds.put(f.method_5628(), "piranha");
      }
    }
    java.util.List<class_1297> list = new java.util.ArrayList<>();

    for (int id : kinds.keySet()) {
      class_1297 e = client.field_1687.method_8469(id);

      // Keeps live entities within RANGE of the player; the squared distance is compared with
      // RANGE squared.
      if (e != null && !e.method_31481()
          && !(e.method_5858(client.field_1724) > RANGE * RANGE)) list.add(e);
    }
    // Nearest first, so the MAX cap keeps the closest forms and the eight wall probes go to the
    // nearest ones.
    list.sort((a, b) -> Double.compare(a.method_5858(client.field_1724), b.method_5858(client.field_1724)));
    // walls++ runs only for accepted forms, so exactly the first eight accepted entity forms get a
    // wall probe.
    int walls = 0;

    for (class_1297 e : list) {
      if (FORMS.size() >= MAX) break;

      // Entities other than piranhas must also be active in the ghost layer.
      if (!(e instanceof CthPiranha) && !GhostLayer.active(e)) continue;
      UUID owner = EldritchLightClient.ownerOfId(e.method_5628());

      // Every source below uses the same rule: only owners whose mode is 2 give black light.
      if (EldritchLightClient.modeOf(owner) != 2) continue;
      Form f = entityForm(client, e, owner, BlackLightStyle.kind(kinds.get(e.method_5628())), 0, 0, walls++ < 8);

      f.theme = domeTheme(e, owner);
      FORMS.add(f);
    }
    // Shown domes in this dimension get a big eye form.
    class_2960 dim = client.field_1687.method_27983().method_29177();

    for (DomainView.D d : DomainView.LIST) {
      // Skips domes that are ending, shown below 2, in another dimension, or more than BIG_RANGE
      // from the player.
      if (d.ending || d.shown < 2.0F || !d.dim.equals(dim)) continue;
      if (client.field_1724.method_5649(d.ex, d.ey, d.ez) > BIG_RANGE * BIG_RANGE) continue;
      if (EldritchLightClient.modeOf(d.owner) != 2) continue;
      Form f = new Form();
      f.id = -1; f.dome = d; f.owner = d.owner;
      f.big = true; f.theme = d.theme;
      f.kind = BlackLightStyle.kind("eye");
      float sc = MoonModel.scale(d);
      // Both sides are twice the moon scale, so a scale of 1.5 gives a 3 by 3 form.
      f.w = f.h = 2.0F * sc;
      // A dome gets a floor probe reaching 9 times the pool size, with no wall probe.
      scan(client, f, new class_243(d.ex, d.ey, d.ez), 9.0F * f.kind.poolSize, false);
      FORMS.add(f);
    }
    // Fish positions offered this tick.
    for (Map.Entry<Long, double[]> en : FISH.entrySet()) {
      UUID owner = EldritchLightClient.ownerOfFishKey(en.getKey());

      if (EldritchLightClient.modeOf(owner) != 2) continue;
      double[] a = en.getValue();
      Form f = new Form();
      f.id = -2; f.fish = en.getKey(); f.owner = owner;
      f.w = 1.2; f.h = 1.0;
      f.kind = BlackLightStyle.kind("fish");
      f.theme = domeTheme(client, a[0], a[1], a[2], owner);
      // The probe starts one block above the offered point, matching the lift that where() applies
      // for fish.
      scan(client, f, new class_243(a[0], a[1] + 1.0, a[2]), 6.0, false);
      FORMS.add(f);
    }
    // Extra forms from the registered LightForms sources, at most MAX_EXTRA of them.
    int ex = 0;
    if (!LightForms.SOURCES.isEmpty()) {
      java.util.List<LightForms.Form> got = new java.util.ArrayList<>();

      // A source that throws is skipped without stopping the tick; forms it added before throwing
      // stay in the list.
      for (LightForms.Source src : LightForms.SOURCES.values()) try { src.collect(client, got::add); } catch (RuntimeException ignored) {}

      for (LightForms.Form lf : got) {
        if (ex >= MAX_EXTRA) break;

        if (lf == null || EldritchLightClient.modeOf(lf.owner()) != 2) continue;
        var kind = BlackLightStyle.kind(lf.kind());

        // A non-negative entity id follows that entity; otherwise the form stays at its fixed
        // point.
        if (lf.entityId() >= 0) {
          class_1297 e = client.field_1687.method_8469(lf.entityId());

          // Big forms may be as far away as BIG_RANGE, others only as far as RANGE.
          if (e == null || e.method_31481()
              || e.method_5858(client.field_1724) > (lf.big() ? BIG_RANGE * BIG_RANGE : RANGE * RANGE)) continue;
          // Entity-backed extras always get a wall probe, outside the eight-probe limit used for
          // followers and spirits.
          Form f = entityForm(client, e, lf.owner(), kind, lf.w(), lf.h(), true);

          f.big = lf.big();

          f.theme = domeTheme(e, lf.owner());
          FORMS.add(f);
          ex++;
        } else {
          if (lf.at() == null) continue;

          if (client.field_1724.method_5707(lf.at()) > (lf.big() ? BIG_RANGE * BIG_RANGE : RANGE * RANGE)) continue;
          Form f = new Form();
          f.id = -3; f.at = lf.at(); f.owner = lf.owner();
          // Sizes are clamped to at least 0.5 wide and 0.4 tall, as in entityForm.
          f.w = Math.max(0.5, lf.w()); f.h = Math.max(0.4, lf.h());
          f.big = lf.big(); f.kind = kind;
          f.theme = domeTheme(client, f.at.field_1352, f.at.field_1351, f.at.field_1350, f.owner);
          // Only small forms look for a nearby wall.
          scan(client, f, f.at, (f.big ? 9.0 : 4.5) * kind.poolSize, !f.big);
          FORMS.add(f);
          ex++;
        }
      }
    }
    extra = ex;
    found = FORMS.size();

  }
  /** Theme of the owner's dome the entity is inside, or -1. */
  private static int domeTheme(class_1297 e, UUID owner) {
    if (DomainView.LIST.isEmpty()) return -1;
    class_2960 dim = e.method_37908().method_27983().method_29177();
    for (DomainView.D d : DomainView.LIST) {
      if (d.ending || !d.dim.equals(dim)) continue;
      if (owner != null && !owner.equals(d.owner)) continue;
      if (d.contains(e)) return d.theme;
    }
    return -1;
  }
  /**
   * Same search by position, using the dimension of the client's current world.
   */
  private static int domeTheme(class_310 client, double x, double y, double z, UUID owner) {
    if (DomainView.LIST.isEmpty() || client.field_1687 == null) return -1;
    class_2960 dim = client.field_1687.method_27983().method_29177();
    for (DomainView.D d : DomainView.LIST) {
      if (d.ending || !d.dim.equals(dim)) continue;
      if (owner != null && !owner.equals(d.owner)) continue;
      if (d.contains(x, y, z)) return d.theme;
    }
    return -1;
  }

  /**
   * Positive w or h override the entity's own size; the probe starts at mid-height with range 4.5
   * times the pool size, so a pool size of 1 gives a 4.5 reach down and 3.6 sideways.
   */
  private static Form entityForm(class_310 client, class_1297 e, UUID owner,
                                 BlackLightStyle.Kind kind, double w, double h, boolean wall) {
    Form f = new Form();
    f.id = e.method_5628(); f.owner = owner; f.kind = kind;

    f.w = Math.max(0.5, w > 0 ? w : e.method_17681()); f.h = Math.max(0.4, h > 0 ? h : e.method_17682());
    scan(client, f, new net.minecraft.class_243(e.method_23317(), e.method_23318() + f.h * 0.5, e.method_23321()), 4.5 * kind.poolSize, wall);
    return f;
  }
  private static final class_2350[] SIDES =
      {class_2350.field_11034, class_2350.field_11039, class_2350.field_11035, class_2350.field_11043};

  /**
   * A range of 0.1 or less, for example from a zero pool size, adds no pools.
   */
  private static void scan(class_310 client, Form f, net.minecraft.class_243 at, double range, boolean wall) {
    if (range <= 0.1) return;
    class_3965 down = LightSpill.floorUnder(client, at, range);
    if (down != null) f.pools.add(pool(at, down, range));
    if (wall) {
      class_3965 near = null;
      // Starting at the ray length means only hits closer than the reach count; for range 4.5 each
      // ray runs 3.6 blocks along one horizontal side.
      double nd = range * 0.8;

      for (class_2350 s : SIDES) {
        class_3965 hit = client.field_1687.method_17742(new class_3959(at,
            at.method_1031(s.method_10148() * range * 0.8, 0, s.method_10165() * range * 0.8),
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
        // Misses and other hit kinds are ignored; only the nearest remaining hit becomes the wall
        // pool.
        if (hit == null || hit.method_17783() != class_239.class_240.field_1332) continue;
        double q = hit.method_17784().method_1022(at);
        if (q < nd) { nd = q; near = hit; }
      }
      if (near != null) f.pools.add(pool(at, near, range));
    }
  }
  /**
   * Offsets are kept relative so the pool follows the form's live position; a floor 1.5 below with
   * range 4.5 gives a falloff of 1 - 1.5/4.5, about 0.67.
   */
  private static Pool pool(net.minecraft.class_243 at, class_3965 hit, double range) {
    Pool p = new Pool();
    net.minecraft.class_243 hp = hit.method_17784();
    p.ox = hp.field_1352 - at.field_1352; p.oy = hp.field_1351 - at.field_1351; p.oz = hp.field_1350 - at.field_1350;
    class_2350 s = hit.method_17780();
    p.nx = s.method_10148(); p.ny = s.method_10164(); p.nz = s.method_10165();
    p.dist = (float) hp.method_1022(at); p.range = (float) range;
    return p;
  }
  //-----
  // Placement
  //-----

  private static net.minecraft.class_243 where(class_310 client, Form f, float delta) {
    if (f.dome != null) return f.dome.ending ? null : new net.minecraft.class_243(f.dome.ex, f.dome.ey, f.dome.ez);
    if (f.id == -2) { double[] a = FISH.get(f.fish); return a == null ? null : new net.minecraft.class_243(a[0], a[1] + 1.0, a[2]); }
    if (f.id == -3) return f.at;
    class_1297 e = client.field_1687.method_8469(f.id);
    if (e == null || e.method_31481()) return null;
    return e.method_30950(delta).method_1031(0, f.h * 0.5, 0);
  }
  static float[] uv(Form f) {
    // A dome theme picks from ACCENT, otherwise the owner's theme picks from RIM; both indices are
    // clamped into their arrays.
    int r = f.theme >= 0 ? DomainVisuals.ACCENT[Math.max(0, Math.min(DomainVisuals.ACCENT.length - 1, f.theme))]
        : CthulhuMenu.RIM[Math.max(0, Math.min(CthulhuMenu.RIM.length - 1, EldritchLightClient.themeOf(f.owner)))];
    return lean(r);
  }
  /**
   * Blends the base glow colour towards the packed RGB by themeLean: with a lean of 0.5, a base
   * red of 0.2 and a red byte of 255, red becomes 0.6.
   */
  static float[] lean(int r) {
    float k = BlackLightStyle.themeLean;
    float[] b = BlackLightStyle.uv;
    return new float[] {b[0] * (1 - k) + ((r >> 16) & 0xff) / 255f * k,
        b[1] * (1 - k) + ((r >> 8) & 0xff) / 255f * k, b[2] * (1 - k) + (r & 0xff) / 255f * k};
  }
  /** Tint of the first dome eye and of the first small themed form, as packed RGB, or -1. */

  public static int[] uvForTests() {
    int eye = -1, inner = -1;

    for (Form f : FORMS) {
      float[] u = uv(f);
      int rgb = ((int) (u[0] * 255) << 16) | ((int) (u[1] * 255) << 8) | (int) (u[2] * 255);

      if (f.big && f.dome != null && eye < 0) eye = rgb;
      else if (!f.big && f.theme >= 0 && inner < 0) inner = rgb;
    }
    return new int[] {eye, inner};
  }
  //-----
  // Render
  //-----

  /** The immediate buffers to draw into, or null when the provider is of another kind. */

  private static class_4597.class_4598 immediate(WorldRenderContext ctx, class_310 client) {
    // Falls back to the client's own buffers when the context supplies none.
    class_4597 c = ctx.consumers() != null ? ctx.consumers() : client.method_22940().method_23000();
    return c instanceof class_4597.class_4598 im ? im : null;
  }
  /** Everything a quad needs: the layer choice, the pose matrices and the current buffer. */

  private static final class Pen {
    final boolean pack;

    final Matrix4f mat;

    final Matrix3f nmat; class_4588 vc; double rx, ry, rz;
    Pen(boolean pack, Matrix4f mat, Matrix3f nmat) {
      this.pack = pack; this.mat = mat; this.nmat = nmat;
    }
    class_1921 dark() { return pack ? BlackLayers.PACK_DARK : BlackLayers.SHADE; }
    class_1921 light() { return pack ? BlackLayers.PACK_UV : BlackLayers.UV; }
  }
  /**
   * Draws pools, specks and halos for small forms; renderBig handles forms marked big.
   */
  static void renderGround(WorldRenderContext ctx) {
    if (FORMS.isEmpty() || !on()) return;
    class_310 client = class_310.method_1551();
    class_4587 stack = ctx.matrixStack();

    if (client.field_1687 == null || stack == null) return;
    class_4597.class_4598 buffers = immediate(ctx, client);

    if (buffers == null) return;
    long t0 = System.nanoTime(); quads = 0;
    BlackLayers.ensure(client);

    net.minecraft.class_243 cam = ctx.camera().method_19326();
    float delta = ctx.tickDelta();
    // World time over 20 is the animation clock for speck twinkle.
    double t = (client.field_1687.method_8510() + delta) / 20.0;


    // The camera's left and up vectors span the halos, so they always face the camera.
    Vector3f left = new Vector3f(ctx.camera().method_35689());
    Vector3f up = new Vector3f(ctx.camera().method_19336());

    Pen pen = new Pen(pack(), stack.method_23760().method_23761(), stack.method_23760().method_23762());

    boolean any = false;

    specksLeft = MAX_SPECKS;

    // Dark pass first, then the light pass.
    for (int pass = 0; pass < 2; pass++) {
      class_1921 layer = pass == 0 ? pen.dark() : pen.light();
      pen.vc = buffers.getBuffer(layer);
      for (Form f : FORMS) {
        if (f.big) continue;
        net.minecraft.class_243 at = where(client, f, delta);
        if (at == null) continue;
        double cd = at.method_1022(cam);

        // Beyond 48 blocks the form is skipped; fade is full at 32 blocks or nearer, and at 40
        // blocks it is (48 - 40) / 16 = 0.5.
        if (cd > SPECK_RANGE * 2) continue;

        float fade = (float) class_3532.method_15350((SPECK_RANGE * 2 - cd) / 16.0, 0, 1);
        float[] uv = uv(f);
        BlackLightStyle.Kind k = f.kind;

        for (Pool p : f.pools) {
          float fall = Math.max(0, 1.0F - p.dist / p.range);
          if (fall <= 0.02F) continue;

          // Camera-relative centre, lifted 0.04 off the hit surface along its normal.
          double cx = at.field_1352 + p.ox + p.nx * 0.04 - cam.field_1352;
          double cy = at.field_1351 + p.oy + p.ny * 0.04 - cam.field_1351;
          double cz = at.field_1350 + p.oz + p.nz * 0.04 - cam.field_1350;
          Vector3f u = new Vector3f(), v = new Vector3f();
          // u and v, filled by CthGlow.basis from the face normal, are the quad's half-axes.
          CthGlow.basis(p.nx, p.ny, p.nz, u, v);
          // With fall 0.67, width 0.6 (raised to 1) and pool size 1, the radius is 1.5 + 1.6 *
          // 0.67, about 2.57.
          float radius = (float) (1.5 + 1.6 * fall) * (float) Math.max(1.0, Math.min(1.8, f.w)) * Math.max(0.3F, k.poolSize);


          if (pass == 0) {
            float d = k.poolDark * (float) Math.pow(fall, 0.8) * fade;

            // The pools counter counts only each form's first pool, and any records that a dark
            // quad was drawn.
            if (d > 0.005F) { dark(pen, cx, cy, cz, u, v, radius, d, 0); if (p == f.pools.get(0)) pools++; any = true; }

            // The dark pass never draws glow or specks.
            continue;
          }
          float w = k.poolUv * fall * fade;

          if (w > 0.002F) glow(pen, cx, cy, cz, u, v, radius * 1.05F, uv[0] * w, uv[1] * w, uv[2] * w, BlackLayers.ringCell(0.62F));
          // The seed mixes the form id with the face normal, so each pool keeps the same speck
          // layout from frame to frame.
          if (cd < SPECK_RANGE) specks(pen, cx, cy, cz, u, v, radius * 0.72F, uv, fall * fade, t, f.id * 131L + p.nx * 7 + p.ny * 13 + p.nz * 17, k.specks);
        }
        // Fish forms and kinds with no halo size skip the halo.
        if (f.id == -2 || k.haloSize <= 0.0f) continue;

        double feet = at.field_1351 - f.h * 0.5;
        // With width 0.6, height 2 and halo size 1: rx = 1.54 and ry = 2.0, so the centre sits
        // 1.84 above the feet.
        float rx = (float) ((0.9 * f.w + 1.0) * k.haloSize), ry = (float) ((0.6 * f.h + 0.8) * k.haloSize);
        net.minecraft.class_243 mid = new net.minecraft.class_243(at.field_1352, feet + Math.max(f.h * 0.5, ry * 0.92), at.field_1350);
        net.minecraft.class_243 rel = mid.method_1020(cam);
        double rl = Math.max(0.001, rel.method_1033());
        // Pushes the halo 0.55 times the width further along the view ray, behind the form.
        net.minecraft.class_243 back = rel.method_1019(rel.method_1021(0.55 * f.w / rl));
        Vector3f hu = new Vector3f(left).mul(rx), hv = new Vector3f(up).mul(ry);
        if (pass == 0) {
          float d = k.haloDark * fade;

          if (d > 0.005F) { dark(pen, back.field_1352, back.field_1351, back.field_1350, hu, hv, 1, d, 1); halos++; any = true; }

        } else if (cd < WASH_RANGE) {
          float w = k.haloUv * fade;

          if (w > 0.002F) glow(pen, back.field_1352, back.field_1351, back.field_1350, hu, hv, 0.92F, uv[0] * w, uv[1] * w, uv[2] * w, BlackLayers.ringCell(0.42F));
        }
      }
      // Flushing before the next pass fixes the draw order of dark and glow.
      flush(buffers, layer, pen.pack, pass);
    }
    // Only frames that drew a dark quad are counted; glow alone does not count.
    if (any) { frames++; if (pen.pack) packFrames++; }
    end(t0);
  }
  static void renderBig(WorldRenderContext ctx) {
    if (FORMS.isEmpty() || !on()) return;
    boolean has = false;

    // Returns early unless at least one big form exists.
    for (Form f : FORMS) if (f.big) { has = true; break; }
    if (!has) return;
    class_310 client = class_310.method_1551(); class_4587 stack = ctx.matrixStack();
    if (client.field_1687 == null || stack == null) return;
    class_4597.class_4598 buffers = immediate(ctx, client);
    if (buffers == null) return;
    long t0 = System.nanoTime(); quads = 0;
    BlackLayers.ensure(client);
    net.minecraft.class_243 cam = ctx.camera().method_19326();
    float delta = ctx.tickDelta();
    double t = (client.field_1687.method_8510() + delta) / 20.0;
    Vector3f left = new Vector3f(ctx.camera().method_35689());
    Vector3f up = new Vector3f(ctx.camera().method_19336());
    Pen pen = new Pen(pack(), stack.method_23760().method_23761(), stack.method_23760().method_23762());
    for (int pass = 0; pass < 2; pass++) {
      class_1921 layer = pass == 0 ? pen.dark() : pen.light();
      pen.vc = buffers.getBuffer(layer);
      for (Form f : FORMS) {
        if (!f.big) continue;
        net.minecraft.class_243 at = where(client, f, delta);
        if (at == null) continue;
        // Domes use their moon scale; other big forms use half their larger side.
        float sc = f.dome != null ? MoonModel.scale(f.dome) : (float) Math.max(f.w, f.h) * 0.5f;
        float[] uv = uv(f);
        BlackLightStyle.Kind k = f.kind;
        net.minecraft.class_243 rel = at.method_1020(cam);
        double rl = Math.max(0.001, rel.method_1033());
        // The dark eye is pushed 0.9 * scale behind the centre, while the glow ring stays at the
        // centre itself.
        net.minecraft.class_243 back = rel.method_1019(rel.method_1021(0.9 * sc / rl));
        // Radius 7.5 * scale, breathing between 0.96 and 1.0 of that size over time.
        float R = 7.5F * sc, breathe = (float) (0.96 + 0.04 * Math.sin(t * 1.7));
        if (pass == 0) {
          float d = k.ringDark;
          if (d > 0.005F) { dark(pen, back.field_1352, back.field_1351, back.field_1350, left, up, R * breathe, d, BlackLayers.holeCell(k.hole)); eyes++; }
        } else {
          float w = k.ringUv;
          // The ring cell grows with the hole size, capped at 0.9.
          if (w > 0.002F) glow(pen, rel.field_1352, rel.field_1351, rel.field_1350, left, up, R * breathe, uv[0] * w, uv[1] * w, uv[2] * w, BlackLayers.ringCell(Math.min(0.9F, k.hole * 1.3F)));
        }
        for (Pool p : f.pools) {
          float fall = Math.max(0, 1.0F - p.dist / p.range);
          if (fall <= 0.02F) continue;
          double cx = at.field_1352 + p.ox + p.nx * 0.04 - cam.field_1352;
          double cy = at.field_1351 + p.oy + p.ny * 0.04 - cam.field_1351;
          double cz = at.field_1350 + p.oz + p.nz * 0.04 - cam.field_1350;
          Vector3f u = new Vector3f(), v = new Vector3f();
          CthGlow.basis(p.nx, p.ny, p.nz, u, v);
          // Big pools have no distance fade or width factor, and every pool is counted, not only
          // the first.
          float radius = (2.6F + 3.0F * fall) * Math.max(0.3F, k.poolSize);
          if (pass == 0) {
            float d = k.poolDark * fall;
            if (d > 0.005F) { dark(pen, cx, cy, cz, u, v, radius, d, 0); pools++; }
          } else {
            float w = k.poolUv * fall;
            if (w > 0.002F) glow(pen, cx, cy, cz, u, v, radius, uv[0] * w, uv[1] * w, uv[2] * w, BlackLayers.ringCell(0.6F));
            // Specks here are not limited by distance; a null owner seeds with 7.
            specks(pen, cx, cy, cz, u, v, radius * 0.7F, uv, fall, t, f.owner == null ? 7 : f.owner.hashCode(), k.specks);
          }
        }
      }
      flush(buffers, layer, pen.pack, pass);
    }
    end(t0);
  }
  /**
   * Adds this call's time to the running total and tracks the last and largest quad counts.
   */
  private static void end(long t0) {
    nanos += System.nanoTime() - t0; timed++;

    quadsLast = quads; if (quads > quadsMax) quadsMax = quads;
  }
  /** Draws the layer now; the packed dark pass is drawn with the fog start pushed out of reach. */
  private static void flush(class_4597.class_4598 buffers, class_1921 layer, boolean pack, int pass) {
    if (pack && pass == 0) {
      float fs = RenderSystem.getShaderFogStart();
      RenderSystem.setShaderFogStart(Float.MAX_VALUE);
      // The finally block restores the fog start even if drawing throws.
      try { buffers.method_22994(layer); } finally { RenderSystem.setShaderFogStart(fs); }
      return;
    }
    buffers.method_22994(layer);
  }
  //-----
  // Quads
  //-----
  /** A darkening quad: the dark tint with strength as alpha on the packed layers, otherwise the
   *  strength itself as an opaque colour. */
  private static void dark(Pen pen, double cx, double cy, double cz, Vector3f u, Vector3f v, float radius, float d, int cell) {
    if (pen.pack) quad(pen, cx, cy, cz, u, v, radius, DARK_TINT[0], DARK_TINT[1], DARK_TINT[2], Math.min(1, d), cell);
    else quad(pen, cx, cy, cz, u, v, radius, d, d * 1.04F, d * 0.72F, 1, cell);
  }
  /** A coloured glow quad at full alpha. */

  private static void glow(Pen pen, double cx, double cy, double cz, Vector3f u, Vector3f v, float radius, float r, float g, float b, int cell) {
    quad(pen, cx, cy, cz, u, v, radius, r, g, b, 1, cell);
  }
  /**
   * Channels are clamped to 0..1; the corners are centre ± u ± v scaled by radius, so each side is
   * twice the radius.
   */
  private static void quad(Pen pen, double cx, double cy, double cz, Vector3f u, Vector3f v, float radius, float r, float g, float b, float a, int cell) {
    r = class_3532.method_15363(r, 0, 1);
    g = class_3532.method_15363(g, 0, 1);
    b = class_3532.method_15363(b, 0, 1);
    a = class_3532.method_15363(a, 0, 1);
    float ux = u.x() * radius, uy = u.y() * radius, uz = u.z() * radius;

    float vx = v.x() * radius, vy = v.y() * radius, vz = v.z() * radius;
    // Each cell is 0.125 by 0.25 of the texture, taken from BlackLayers.u0 and v0.
    float s0 = BlackLayers.u0(cell), t0 = BlackLayers.v0(cell);
    float s1 = s0 + 0.125F, t1 = t0 + 0.25F;

    float nx = 0, ny = 1, nz = 0;

    // Only the packed layers write a normal: the normalized cross product of u and v, with a
    // zero-length result replaced by straight up.
    if (pen.pack) {
      nx = uy * vz - uz * vy;
      ny = uz * vx - ux * vz;
      nz = ux * vy - uy * vx;

      float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);

      if (l < 1e-6f) { nx = 0; ny = 1; nz = 0; }
      else { nx /= l; ny /= l; nz /= l; }

      // Face the normal towards the camera.
      if (nx * cx + ny * cy + nz * cz > 0) { nx = -nx; ny = -ny; nz = -nz; }
    }
    put(pen, cx - ux - vx, cy - uy - vy, cz - uz - vz, r, g, b, a, s0, t0, nx, ny, nz);
    put(pen, cx + ux - vx, cy + uy - vy, cz + uz - vz, r, g, b, a, s1, t0, nx, ny, nz);

    put(pen, cx + ux + vx, cy + uy + vy, cz + uz + vz, r, g, b, a, s1, t1, nx, ny, nz);
    put(pen, cx - ux + vx, cy - uy + vy, cz - uz + vz, r, g, b, a, s0, t1, nx, ny, nz);
    quads++;
  }
  /**
   * Position and colour are always written; the extra elements follow the layer format chosen by
   * pack.
   */
  private static void put(Pen pen, double x, double y, double z, float r, float g, float b, float a, float s, float t, float nx, float ny, float nz) {
    class_4588 vc = pen.vc.method_22918(pen.mat, (float) x, (float) y, (float) z).method_22915(r, g, b, a).method_22913(s, t);

    // The packed layers also take overlay, full-bright light and a normal.
    if (pen.pack) vc.method_22922(class_4608.field_21444).method_22916(15728880).method_23763(pen.nmat, nx, ny, nz);
    vc.method_1344();
  }

  private static void specks(Pen pen, double cx, double cy, double cz, Vector3f u, Vector3f v,
                             float radius, float[] uv, float k, double t, long seed, int n) {
    // Weak pools and kinds without specks draw none; the loop also stops when the frame's budget
    // runs out.
    if (k <= 0.05F || n <= 0) return;
    for (int i = 0; i < n && specksLeft > 0; i++) {
      // Hash bits choose the speck: bits 0 to 9 give the angle, bits 10 to 19 the radius, bits 20
      // to 22 the twinkle rate and bits 24 to 31 the phase.
      long h = seed * -7046029254386353131L + i * -4417276706812531889L;
      h ^= h >>> 29;
      // Each speck twinkles at its own rate and phase, both taken from the hash.
      float tw = (float) Math.max(0, Math.sin(t * (1.3 + ((h >>> 20) & 7) * 0.21)
          + ((h >>> 24) & 0xff) * 0.1));
      // Squaring sharpens the twinkle; dim specks below 0.05 are skipped without using budget.
      tw *= tw;
      if (tw < 0.05F) continue;
      double ang = ((h & 0x3ffL) / 1024.0) * Math.PI * 2.0;
      // The square root spreads specks evenly over the disc instead of bunching them at the
      // centre.
      double rr = Math.sqrt(((h >>> 10) & 0x3ffL) / 1024.0) * radius;
      double ca = Math.cos(ang) * rr, sa = Math.sin(ang) * rr;
      double px = cx + u.x() * ca + v.x() * sa;
      double py = cy + u.y() * ca + v.y() * sa;
      double pz = cz + u.z() * ca + v.z() * sa;
      float a = 0.55F * tw * k;
      // Each speck is a 0.09-radius quad in cell 1, with the theme colour lifted towards pale
      // tones.
      glow(pen, px, py, pz, u, v, 0.09F, (uv[0] * 0.6F + 0.4F) * a,
          (uv[1] * 0.6F + 0.35F) * a, (uv[2] * 0.5F + 0.5F) * a, 1);
      specksLeft--;
    }
  }
  //-----
  // Test seams
  //-----

  public static String costForTests() {
    // Reports the mean milliseconds per timed render, the call count, the last and largest quad
    // counts and packFrames; the mean is 0 before any render is timed.
    return String.format(Locale.ROOT, "%.4f %d %d %d %d",
        timed == 0 ? 0.0 : nanos / 1e6 / timed, timed, quadsLast, quadsMax, packFrames);
  }

  /**
   * Leaves the pools, halos, eyes and frames counters untouched.
   */
  public static void resetCostForTests() { nanos = 0; timed = 0; quadsLast = 0; quadsMax = 0; packFrames = 0; }

  public static int atlasForTests() { return BlackLayers.atlasMade; }
}
