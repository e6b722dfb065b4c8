package dev.prince.grimwake;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_6335;
import net.minecraft.class_8113;

/**
 * The vampire menu UI, picked on the server.
 *
 * <p>Menu buttons are item displays tagged {@code bso.vpanel}. The player's
 * look ray is cast onto the panel plane, and the smallest button whose area
 * holds the hit point wins; its choice is written to {@code #choice bso.tmp}.</p>
 */
public final class VampireMenuPick {
    private VampireMenuPick() {}

    /**
     * Yields Integer.MIN_VALUE when the objective does not exist or the holder has no score on it.
     * Callers treat that value as "no score".
     */
    private static int score(class_269 sb, String holder, String name) {
        class_266 o = sb.method_1170(name);
        return (o != null && sb.method_1183(holder, o))
                ? sb.method_1180(holder, o).method_1126() : Integer.MIN_VALUE;
    }

    /**
     * Writes nothing when the objective does not exist. The caller cannot tell that case from a
     * successful write.
     */
    private static void set(class_269 sb, String holder, String name, int value) {
        class_266 o = sb.method_1170(name);
        if (o != null) {
            sb.method_1180(holder, o).method_1128(value);
        }
    }

    /**
     * Both scores must match. Two missing scores compare equal, so an entity with no bso.uigen
     * score still matches a player who also has none.
     */
    private static boolean mine(class_269 sb, class_1297 e, int owner, int gen) {
        return score(sb, e.method_5820(), "bso.owner") == owner
                && score(sb, e.method_5820(), "bso.uigen") == gen;
    }

    /** {side, up, forward} axes for a yaw/pitch. */
    static class_243[] basis(float yaw, float pitch) {
        // The up axis is the forward axis with pitch raised by 90 degrees, so the two stay
        // perpendicular. The side axis is the negated cross product of forward and up.
        float D = 0.017453292F; // degrees to radians
        float cy = class_3532.method_15362((yaw + 90.0F) * D);
        float sy = class_3532.method_15374((yaw + 90.0F) * D);
        float cp = class_3532.method_15362(-pitch * D);
        float sp = class_3532.method_15374(-pitch * D);
        float cu = class_3532.method_15362((-pitch + 90.0F) * D);
        float su = class_3532.method_15374((-pitch + 90.0F) * D);
        // Worked example for yaw 0, pitch 0: cy=0, sy=1, cp=1 gives f=(0,0,1). u=(0,1,0).
        // f×u=(-1,0,0), so side=(1,0,0).
        class_243 f = new class_243(cy * cp, sp, sy * cp);
        class_243 u = new class_243(cy * cu, su, sy * cu);
        return new class_243[] { f.method_1036(u).method_1021(-1.0), u, f };
    }

    /** the tag of the item a panel display carries. */
    static class_2487 tag(class_8113.class_8122 panel) {
        return panel.method_5647(new class_2487()).method_10562("item").method_10562("tag");
    }

    /**
     * Returns 2 when there is nothing to pick (no player, no id, no owned panels, no buttons), 0
     * on a miss, and 1 on a hit after #choice bso.tmp is written.
     */
    public static int pick(class_2168 src) {
        class_3222 player = src.method_44023();
        if (player == null) return 2;
        class_269 sb = player.method_7327();
        String name = player.method_5820();
        int id = score(sb, name, "bso.id");
        int gen = score(sb, name, "bso.uigen");
        if (id == Integer.MIN_VALUE) return 2; // the player has no id: nothing to pick
        class_3218 world = player.method_51469();
        class_238 near = player.method_5829().method_1014(12.0);

        // the facing comes from the player's own eye marker, else from any own anchor
        class_8113.class_8122 bestP = null;
        double bestT = Double.MAX_VALUE;
        int buttons = 0;
        class_1297 origin = null;
        for (class_6335 g : world.method_8390(class_6335.class, near, g ->
                (g.method_5752().contains("bso.veye") || g.method_5752().contains("bso.ui_anchor")
                        || g.method_5752().contains("brw.anchor"))
                        && mine(sb, g, id, gen))) {
            // An eye marker always replaces an anchor. Among anchors the first one found is kept,
            // and among several eye markers the last one wins.
            if (origin == null || g.method_5752().contains("bso.veye")) {
                origin = g;
            }
        }
        List<class_8113.class_8122> panels = world.method_8390(class_8113.class_8122.class, near,
                d -> d.method_5752().contains("bso.vpanel") && mine(sb, d, id, gen));
        if (panels.isEmpty()) return 2;
        // With no marker, the facing is the first panel's yaw turned half a circle, since the
        // panel faces the player.
        float yaw = origin != null ? origin.method_36454() : panels.get(0).method_36454() - 180.0F;
        class_243[] u = basis(yaw, 0.0f);
        // rt is the negated side axis, so a grows toward the player's right as seen facing the
        // panel.
        class_243 rt = u[0].method_1021(-1.0), up = u[1], fw = u[2];
        class_243 eye = player.method_33571();
        class_243 look = player.method_5828(1.0f);
        // This is the cosine between the look ray and the panel normal. Only values above 0.001
        // can reach the plane from the front.
        double dn = look.method_1026(fw);
        for (class_8113.class_8122 d : panels) {
            class_2487 t = tag(d);
            if (!t.method_10577("btn")) continue;
            // Buttons are counted before the facing test. A menu seen from behind therefore
            // reports a miss (0), not "no layout" (2).
            buttons++;
            if (dn < 0.001) continue; // aimed along or away from the panel's face
            class_243 c = d.method_19538();
            // Ray-plane distance: (centre - eye)·normal divided by look·normal. A value of 0 or
            // less puts the plane at or behind the eye.
            double t0 = c.method_1020(eye).method_1026(fw) / dn;
            if (t0 <= 0.0) continue;
            // This is the hit point's offset from the button centre. Projecting it onto rt and up
            // gives panel coordinates a and b.
            class_243 e = eye.method_1019(look.method_1021(t0)).method_1020(c);
            double a = e.method_1026(rt), b = e.method_1026(up);
            double area = VampireMenuPanels.area(t);
            // Strict less-than: among equal areas, the panel listed first wins. Nested buttons
            // resolve to the innermost one.
            if (VampireMenuPanels.inside(t, a, b) && area < bestT) {
                bestT = area;
                bestP = d;
            }
        }
        if (buttons == 0) return 2; // not a menu layout
        if (bestP == null) {
            lastPick = Integer.MIN_VALUE; // miss
            return 0;
        }
        int choice = tag(bestP).method_10550("choice");
        set(sb, "#choice", "bso.tmp", choice);
        lastPick = choice;
        picks++;
        return 1;
    }

    /**
     * Moves every new UI eye marker within six blocks to the source's position
     * at the player's standing eye height, facing the source's yaw.
     */
    public static int eye(class_2168 src) {
        class_3222 p = src.method_44023();
        if (p == null) return 0;
        class_243 at = src.method_9222();
        float yaw = src.method_9210().field_1342;
        // Uses the standing-pose eye height, not the current pose, so a crouching player does not
        // lower the marker.
        double h = p.method_18381(class_4050.field_18076);
        int n = 0;
        for (class_6335 e : p.method_51469().method_8390(class_6335.class,
                class_238.method_30048(at, 6.0, 6.0, 6.0),
                g -> g.method_5752().contains("bso.veye")
                        && g.method_5752().contains("bso.new_ui"))) {
            // Pitch is set to 0 so the marker's basis stays level; pick() also builds its basis
            // with pitch 0.
            e.method_5808(at.field_1352, at.field_1351 + h, at.field_1350, yaw, 0.0f);
            n++;
        }
        return n;
    }

    /** test shim: the choice the last pick wrote (Integer.MIN_VALUE = miss). */
    private static int lastPick = Integer.MIN_VALUE;
    /**
     * Counts hits only; misses and early returns leave it unchanged.
     */
    private static int picks = 0;
    public static int lastPickForTests() { return lastPick; }
    public static int picksForTests() { return picks; }
}
