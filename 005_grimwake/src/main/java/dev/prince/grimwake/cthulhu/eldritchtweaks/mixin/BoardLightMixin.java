package dev.prince.grimwake.cthulhu.eldritchtweaks.mixin;

import dev.prince.grimwake.cthulhu.CthulhuMenu;
import dev.prince.grimwake.cthulhu.eldritchtweaks.EldritchLight;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds a LIGHT chip to the Cthulhu rift board: a plate, a label with a mode dot, and a control
 *  under the {@code "eldritch-light"} id. Clicking it cycles the owner's light mode and rebuilds
 *  the page; hovering it shows the current mode. Mode values: 0 = on, 1 = off, 2 = black light. */
@SuppressWarnings({"LocalCanBeFinal", "unused"})
@Mixin(targets = "dev/prince/grimwake/SculkRitualMenus", remap = false)
public abstract class BoardLightMixin {

  // One id ties the chip's control, the click handler and the hover tip together; all three must
  // match.
  private static final String GRIMWAKE$ID = "eldritch-light";
  // The chip's position and plate size on the board.
  private static final double GRIMWAKE$X = -1.16;
  // The plate and the control share X, Y, W and H, so the clickable area sits exactly on the
  // plate.
  private static final double GRIMWAKE$Y = -1.57;
  private static final float GRIMWAKE$W = 0.47F;
  private static final float GRIMWAKE$H = 0.21F;
  // Written to the session's msgAt when the chip is clicked.
  private static final long GRIMWAKE$KEEP = 2305843009213693951L;

  // Resolved on first use and then reused; control and pageArt are always stored together.
  private static Method grimwake$control;
  private static Method grimwake$pageArt;
  private static Method grimwake$page;

  /** The session whose rift is being built: set at the head of {@code cthulhuRift}, cleared at its return. */
  private static Object grimwake$riftSession;
  // Counters read only by grimwake$lightChipForTests.
  private static long grimwake$chips;
  private static long grimwake$clicks;
  /** How many page builders got wrapped with the chip. */
  private static long grimwake$wrapped;

  @Inject(
      method = "cthulhuRift(Ldev/prince/grimwake/SculkRitualMenus$Session;)V",
      at = @At("HEAD"), remap = false)
  private static void grimwake$riftStart(@Coerce Object session, CallbackInfo ci) {
    // Lets the page-argument hook know which session it is building for; no other call carries it.
    grimwake$riftSession = session;
  }

  @Inject(
      method = "cthulhuRift(Ldev/prince/grimwake/SculkRitualMenus$Session;)V",
      at = @At("RETURN"), remap = false)
  private static void grimwake$riftEnd(@Coerce Object session, CallbackInfo ci) {
    // Outside cthulhuRift the field is null, so WorldMenu.page calls elsewhere are left unwrapped.
    grimwake$riftSession = null;
  }

  // Wraps the page builder passed to WorldMenu.page so the chip is drawn after the page's own content.
  @ModifyArg(
      method = "cthulhuRift(Ldev/prince/grimwake/SculkRitualMenus$Session;)V",
      at = @At(value = "INVOKE",
          target = "Ldev/prince/grimwake/worldmenu/WorldMenu;page(Ljava/util/function/Consumer;)Ldev/prince/grimwake/worldmenu/WorldMenu;",
          remap = false),
      index = 0, remap = false)
  private static Consumer<WorldMenu> grimwake$withLightChip(Consumer<WorldMenu> page) {
    // The wrapper captures this session, so later runs of the builder still draw the chip for the
    // same session.
    Object session = grimwake$riftSession;
    // No rift in progress, or nothing to wrap: the original builder is passed on unchanged.
    if (session == null || page == null) return page;
    grimwake$wrapped++;
    return (WorldMenu m) -> {
      // The page's own content runs first, so the chip is drawn after it.
      page.accept(m);
      grimwake$lightChip(session, m);
    };
  }

  private static void grimwake$lightChip(Object session, WorldMenu m) {
    // Only sessions carrying LightSessionAccess get a chip; a null menu draws nothing.
    if (!(session instanceof LightSessionAccess s) || m == null) return;
    try {
      class_3222 p = s.grimwake$lightOwner();
      // The mode lookup needs both the owner and its method_5682, so without either no chip is
      // drawn.
      if (p == null || p.method_5682() == null) return;
      // The board's private helpers are looked up once on the session's enclosing class.
      Class<?> cls = session.getClass().getEnclosingClass();
      // Both handles are stored only after both lookups succeed, so checking one is enough. A
      // failed lookup caches nothing and is tried again on the next build.
      if (grimwake$control == null) {
        Method c = cls.getDeclaredMethod("control", session.getClass(), WorldMenu.class, String.class,
            String.class, double.class, double.class, double.class, float.class, float.class, String.class);
        c.setAccessible(true);
        Method pa = cls.getDeclaredMethod("pageArt", session.getClass(), int.class, String.class,
            long.class, float[].class);
        pa.setAccessible(true);
        grimwake$control = c;
        grimwake$pageArt = pa;
      }
      // Calling equals on the constant makes a null hover simply count as not hovered.
      boolean hov = GRIMWAKE$ID.equals(s.grimwake$lightHover());
      // Read on every build, so the rebuild after a click shows the new mode.
      int mode = EldritchLight.modeOf(p.method_5682(), p.method_5667());
      // Masked to the low 24 bits so only the RGB part is used as a text colour.
      int soft = CthulhuMenu.softTint(p) & 0xFFFFFF;

      // Invoked with a null receiver, so pageArt must be static.
      class_1799 plate = (class_1799) grimwake$pageArt.invoke(null, session, 0, "plate", 0L, null);
      class_2487 pn = plate.method_7948();
      // Matches the plate scale: 0.47 / 0.21 ≈ 2.238.
      pn.method_10548("aspect", 2.238095238F);
      pn.method_10556("hover", hov);
      pn.method_10556("eldritchChip", true);
      pn.method_10569("fill", 0xEB021018);
      // The plate's id "m4-c-light-g" is passed as the control's last argument, so the two ids
      // must stay in step.
      m.item("m4-c-light-g", plate, GRIMWAKE$X, GRIMWAKE$Y, 0.03, 1.0F)
          .itemMode("gui").scale(GRIMWAKE$W, GRIMWAKE$H, 0.02F);

      // Label "LIGHT " plus a dot: hollow when off, filled otherwise, coloured by mode.
      int dot = mode == 1 ? 0x5A6670 : mode == 2 ? 0x9B5CFF : soft;
      net.minecraft.class_5250 label = class_2561.method_43473()
          .method_10852(class_2561.method_43470("LIGHT ")
              .method_27694(x -> x.method_36139(hov ? soft : 0xEEF8FF)))
          .method_10852(class_2561.method_43470(mode == 1 ? "\u25cb" : "\u25cf")
              .method_27694(x -> x.method_36139(dot)));
      m.text("m4-c-light-n", label, GRIMWAKE$X, -1.6, -0.04, 0.26F).lineWidth(100);
      // The clickable control under the canned id.
      grimwake$control.invoke(null, session, m, "m4-c-light-b", GRIMWAKE$ID,
          GRIMWAKE$X, GRIMWAKE$Y, -0.10, GRIMWAKE$W, GRIMWAKE$H, "m4-c-light-g");
      // Counted only when every step above succeeded; any failure leaves the page without the
      // chip.
      grimwake$chips++;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
  }

  // ---- the canned id's handlers: click cycles the board's owner; hover shows the mode ----

  @Inject(
      method = "cthulhuClick(Ldev/prince/grimwake/SculkRitualMenus$Session;Ljava/lang/String;)V",
      at = @At("HEAD"), cancellable = true, remap = false)
  private static void grimwake$lightClick(@Coerce Object session, String id, CallbackInfo ci) {
    // Any other id, or a session without the accessor, falls through to the original click
    // handler.
    if (!GRIMWAKE$ID.equals(id) || !(session instanceof LightSessionAccess s)) return;
    class_3222 p = s.grimwake$lightOwner();
    // Without an owner or its method_5682 the original handler runs instead.
    if (p == null || p.method_5682() == null) return;
    try {
      if (grimwake$page == null) {
        java.lang.reflect.Method m = session.getClass().getEnclosingClass()
            .getDeclaredMethod("cthulhuPage", session.getClass());
        m.setAccessible(true);
        grimwake$page = m;
      }
      // Stores the next mode and returns it; the tip gives the order ON → OFF → BLACK LIGHT.
      int mode = EldritchLight.cycle(p.method_5682(), p.method_5667());
      s.grimwake$lightSetMessage(EldritchLight.line(mode) + " \u00b7 /eldritch light on | off | black");
      // The message timestamp is set to this fixed value, not to the current time.
      s.grimwake$lightSetMsgAt(GRIMWAKE$KEEP);
      // Each mode has its own sound, and black light plays at a lower pitch (0.6 against 1.4).
      p.method_17356(mode == 2 ? class_3417.field_19344
          : mode == 1 ? class_3417.field_26955 : class_3417.field_14703,
          class_3419.field_15248, 0.45F, mode == 2 ? 0.6F : 1.4F);
      // Null receiver: cthulhuPage must be static.
      grimwake$page.invoke(null, session); // rebuild the page in place
      grimwake$clicks++;
      // Cancelled last, so a failure at any earlier step lets the original handler run.
      ci.cancel();
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
  }

  // The tip is replaced only while our chip is hovered; otherwise chipTip runs as usual.
  @Inject(
      method = "chipTip(Ldev/prince/grimwake/SculkRitualMenus$Session;Lnet/minecraft/class_3222;)Ljava/lang/String;",
      at = @At("HEAD"), cancellable = true, remap = false)
  private static void grimwake$lightTip(@Coerce Object session,
      class_3222 p, CallbackInfoReturnable<String> cir) {
    if (!(session instanceof LightSessionAccess s)) return;
    if (!GRIMWAKE$ID.equals(s.grimwake$lightHover()) || p == null || p.method_5682() == null) return;
    int mode = EldritchLight.modeOf(p.method_5682(), p.method_5667());
    cir.setReturnValue("LIGHT \u00b7 the light round your spirits, followers, fauna and the Eye \u00b7 now "
        + EldritchLight.wordOf(mode) + " \u00b7 click: ON \u2192 OFF \u2192 BLACK LIGHT");
  }

  /** {@code [chips built, clicks handled, page builders wrapped]}. */
  @SuppressWarnings("unused")
  private static long[] grimwake$lightChipForTests() {
    // The order of this array is fixed: chips, clicks, wrapped.
    return new long[] {grimwake$chips, grimwake$clicks, grimwake$wrapped};
  }
}
