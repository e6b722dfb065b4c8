/*
 * Uses the Icarus mod purely through reflection to draw the local player's wings with that mod's
 * own layer. available resolves and caches the wing layer found in the player's renderer, plus the
 * methods and fields it needs; draw calls it, picks a wing model from the item's wing type, poses
 * it with pose and renders two tinted texture passes. stack supplies the item to show. A
 * reflective failure in draw sets ok to false while tried stays true, so drawing stays off until
 * reset clears tried and resolution runs again.
 */
package dev.prince.grimwake.startpages.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1767;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_922;

/**
 * Draws the player's Icarus wings through Icarus's own WingsLayer.renderWings, reusing
 * its wing models and colour tinting so the mesh and unique skins match the player.
 */
final class IcarusWings {
    /**
     * tried marks that resolution was attempted; after that, available returns the cached ok
     * without retrying.
     */
    private static boolean tried, ok;
    private static Object layer;
    private static Method renderWings, getWings, wingType, primary, secondary, tex1, tex2;
    private static Field feathered, leather, light, flandres, discords, zanzas, rightWing, leftWing;
    private static Class<?> wingItem;

    private IcarusWings() {}

    static boolean available() {
        if (tried) return ok;
        tried = true;
        try {
            class_310 mc = class_310.method_1551();
            // tried goes back to false because the renderer lookup below needs a local player, so
            // the next call after joining tries again.
            if (mc.field_1724 == null) { tried = false; return false; } // retry once in game
            wingItem = Class.forName("dev.cammiescorner.icarus.item.WingItem");
            class_897<?> renderer = mc.method_1561().method_3953(mc.field_1724);
            // Any other renderer type fails without clearing tried, so it is not retried.
            if (!(renderer instanceof class_922<?, ?> living)) return false;
            // The layer list is found by scanning every List-typed declared field of class_922
            // instead of a named field; if several entries match, the last one is kept.
            for (Field f : class_922.class.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                f.setAccessible(true);
                for (Object fr : (List<?>) f.get(living))
                    if (fr instanceof class_3887<?, ?>
                            && fr.getClass().getName().equals("dev.cammiescorner.icarus.client.renderers.WingsLayer"))
                        layer = fr;
            }
            if (layer == null) return false;
            Class<?> lc = layer.getClass();
            Class<?> model = Class.forName("dev.cammiescorner.icarus.client.models.WingEntityModel");
            // Selected by name and by its nine parameters, matching the nine arguments draw
            // passes.
            for (Method m : lc.getMethods())
                if (m.getName().equals("renderWings") && m.getParameterCount() == 9) renderWings = m;
            feathered = field(lc, "featheredWings"); leather = field(lc, "leatherWings");
            light = field(lc, "lightWings"); flandres = field(lc, "flandresWings");
            discords = field(lc, "discordsWings"); zanzas = field(lc, "zanzasWings");
            rightWing = model.getField("rightWing"); leftWing = model.getField("leftWing");
            getWings = Class.forName("dev.cammiescorner.icarus.api.client.IcarusAPIClient")
                    .getMethod("getWingsForRendering", class_1309.class);
            wingType = wingItem.getMethod("getWingType");
            primary = wingItem.getMethod("getPrimaryColor", class_1799.class);
            secondary = wingItem.getMethod("getSecondaryColor", class_1799.class);
            Class<?> wt = Class.forName("dev.cammiescorner.icarus.item.WingItem$WingType");
            tex1 = wt.getMethod("getTextureLayer1", class_1799.class);
            tex2 = wt.getMethod("getTextureLayer2", class_1799.class);
            // Only renderWings and feathered decide success; a null light, leather or unique field
            // makes draw throw, and so turn drawing off, only when that model is chosen.
            ok = renderWings != null && feathered != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            ok = false;
        }
        return ok;
    }

    private static Field field(Class<?> c, String n) {
        // Returns null instead of throwing for an absent field, so one missing model does not
        // abort resolution.
        try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f; }
        catch (NoSuchFieldException e) { return null; }
    }

    /** Forget the resolved state so the reflected handles are re-resolved on next use. */
    static void reset() {
        // Only layer is cleared; the other handles are overwritten when available runs again.
        tried = false;
        ok = false;
        layer = null;
    }

    /** The wings to show: the player's equipped wings, else white feathered wings. */
    static class_1799 stack(class_742 p) {
        try {
            class_1799 s = (class_1799) getWings.invoke(null, p);
            // Kept only if non-empty and a wing item, since draw calls wingItem methods on it.
            if (s != null && !s.method_7960() && wingItem.isInstance(s.method_7909())) return s;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // Fallback when getWings gives nothing usable or throws; a null registry result yields the
        // empty stack, and draw then returns false.
        class_1792 item = class_7923.field_41178.method_10223(new class_2960("icarus", "white_feathered_wings"));
        return item == null ? class_1799.field_8037 : new class_1799(item);
    }

    /** Renders the wings with the given matrices; returns true if drawn. */
    static boolean draw(class_4587 m, class_4597 v, int lightCoords, float sec, float spread) {
        if (!available()) return false;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;
        try {
            class_1799 s = stack(mc.field_1724);
            if (s.method_7960()) return false;
            Object type = wingType.invoke(s.method_7909());
            String name = String.valueOf(type);
            Object model;
            // The wing type is known only reflectively, so its name is matched as a string: UNIQUE
            // chooses by registry path prefix, then LIGHT, then LEATHER or DRAGON, else feathered.
            // For example, a path starting with "discords" selects discordsWings, and any other
            // unique path falls to zanzasWings.
            if (name.equals("UNIQUE")) {
                String id = class_7923.field_41178.method_10221(s.method_7909()).method_12832();
                model = (id.startsWith("flandres") ? flandres : id.startsWith("discords") ? discords : zanzas).get(layer);
            } else if (name.contains("LIGHT")) {
                model = light.get(layer);
            } else if (name.contains("LEATHER") || name.contains("DRAGON")) {
                model = leather.get(layer);
            } else {
                model = feathered.get(layer);
            }
            if (model == null) return false;
            // The pose is written into the shared model parts before rendering, so both passes use
            // it.
            pose(model, sec, spread);
            float[] c1 = ((class_1767) primary.invoke(s.method_7909(), s)).method_7787();
            float[] c2 = ((class_1767) secondary.invoke(s.method_7909(), s)).method_7787();
            class_2960 t1 = (class_2960) tex1.invoke(type, s);
            class_2960 t2 = (class_2960) tex2.invoke(type, s);
            // Texture layer 2 with the secondary colour goes down first, then layer 1 with the
            // primary colour over it.
            renderWings.invoke(layer, model, m, v, s, class_1921.method_23580(t2), lightCoords, c2[0], c2[1], c2[2]);
            renderWings.invoke(layer, model, m, v, s, class_1921.method_23580(t1), lightCoords, c1[0], c1[1], c1[2]);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Drawing stays disabled from here until reset, because tried remains true.
            ok = false;
            return false;
        }
    }

    /** Held-back wing pose: swept behind, opening wider with spread. */
    private static void pose(Object model, float sec, float spread) throws ReflectiveOperationException {
        class_630 l = (class_630) leftWing.get(model), r = (class_630) rightWing.get(model);
        // Pitch swings between 0.23 and 0.47 around 0.35, one cycle every 2π/2.2, about 2.86 units
        // of sec.
        float pitch = 0.35f + (float) Math.sin(sec * 2.2) * 0.12f;           // swept back + gentle breathe
        // With spread 0 roll is -1.25, with spread 1 it is -1.55; the right wing takes the negated
        // roll and mirrored offsets so the two match.
        float roll  = -1.25f - 0.30f * spread;                               // opens further with spread
        float yaw   = 0f;
        l.field_3657 = 7f; l.field_3656 = -1f;
        l.field_3654 = pitch; l.field_3674 = roll; l.field_3675 = yaw;
        r.field_3657 = -7f; r.field_3656 = -1f;
        r.field_3654 = pitch; r.field_3674 = -roll; r.field_3675 = -yaw;
        // lower outer feather group splayed, both wings the same way
        try {
            // Only some models declare these 03 parts; if they are absent the main pose above
            // still applies.
            Field f3 = model.getClass().getDeclaredField("leftWing03");
            f3.setAccessible(true);
            Field r3 = model.getClass().getDeclaredField("rightWing03");
            r3.setAccessible(true);
            // About -0.567 radians, set unmirrored on both sides so the groups splay the same way.
            float a = (float) Math.toRadians(-32.5);
            ((class_630) f3.get(model)).field_3654 = a;
            ((class_630) r3.get(model)).field_3654 = a;
        } catch (NoSuchFieldException ignored) {}
    }
}
