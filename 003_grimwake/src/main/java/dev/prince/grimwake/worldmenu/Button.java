package dev.prince.grimwake.worldmenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_8150;

/**
 * One button in a menu.
 *
 * <p>The clickable part is a row of interaction entities spread across the
 * button's width. A button wider than {@link #MAX_BOX} is split across several
 * of them.</p>
 */
public final class Button {

    /** Widest single hit box, in blocks. */
    public static final float MAX_BOX = 0.28f;

    final WorldMenu menu;
    final String key;
    /**
     * Set when the world refused an entity. The next layout turns it into a full pass to retry the
     * spawn.
     */
    boolean spawnPending;

    String id;
    /** Plane-local position and size, in blocks. */
    double x, y, z;
    float w, h;
    String hoverKey = "";
    boolean enabled = true;

    boolean dirty = true;
    boolean layoutDirty = true;
    String layer = "frame";
    boolean seen = true;

    final List<class_1297> boxes = new ArrayList<>();
    final List<class_238> bounds = new ArrayList<>();

    Button(WorldMenu menu, String key) {
        this.menu = menu;
        this.key = key;
    }

    public String key() {
        return key;
    }

    public Button id(String id) {
        this.id = id;
        return this;
    }

    public Button area(double x, double y, double z, float w, float h) {
        // Only a real change marks the layout dirty, so calling this every frame with equal values
        // causes no relayout.
        if (this.x != x || this.y != y || this.z != z || this.w != w || this.h != h) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
            this.h = h;
            layoutDirty = true;
        }
        return this;
    }

    public Button hover(String pieceKey) {
        this.hoverKey = pieceKey == null ? "" : pieceKey;
        return this;
    }

    String itemKey = "";
    String liftKey = "";
    class_1799 hoverStack;
    float lift;

    public Button hoverItem(String pieceKey, class_1799 stack) {
        this.itemKey = pieceKey == null ? "" : pieceKey;
        this.hoverStack = stack;
        return this;
    }

    public Button hoverLift(String pieceKey, double dz) {
        this.liftKey = pieceKey == null ? "" : pieceKey;
        this.lift = (float) dz;
        return this;
    }

    /** A disabled button has no hit entities, so nothing can be clicked. */
    public Button enabled(boolean e) {
        if (enabled != e) {
            enabled = e;
            layoutDirty = true;
        }
        return this;
    }

    public Button layer(String l) {
        this.layer = l;
        return this;
    }

    public int boxCount() {
        return boxes.size();
    }

    public List<class_1297> entities() {
        return boxes;
    }

    /** The world-space hit boxes, one per entity. */
    public List<class_238> bounds() {
        return bounds;
    }

    static int split(float w) {
        // The small epsilon absorbs float error. For example, 0.56 gives 2 boxes rather than 3,
        // 0.6 gives 3, and 0 still gives 1.
        return Math.max(1, (int) Math.ceil(w / MAX_BOX - 1.0e-4));
    }

    /** Matches the hit entities to the button's rect, spawning or removing them as needed. */
    void layout() {
        // Folded into layoutDirty so the retry runs even when nothing else changed.
        if (spawnPending) {
            spawnPending = false;
            layoutDirty = true;
        }
        if (!layoutDirty) return;
        layoutDirty = false;

        // A disabled button or a closing menu keeps no hit entities at all.
        if (!enabled || menu.closing) {
            removeBoxes();
            return;
        }

        int n = split(w);
        // Each box is w / n wide. For example, 0.6 over 3 boxes gives 0.2.
        float bw = w / n;
        class_243 center = menu.world(x, y, z);
        class_243 side = menu.right();

        // The segment count has to track the width, or a resize leaves stale entities behind.
        if (boxes.size() != n) {
            removeBoxes();
            for (int i = 0; i < n; i++) {
                class_8150 e = class_1299.field_42623.method_5883(menu.serverWorld());
                // A failed create leaves fewer than n boxes. The centring below uses boxes.size(),
                // so the row stays centred.
                if (e == null) continue;
                e.method_5875(true);
                e.method_5684(true);
                // One tag shared by every menu hit entity, one per owner.
                e.method_5780("gw.menu");
                e.method_5780("gw.menu." + menu.owner.method_5845());
                boxes.add(e);
                WorldMenus.track(e.method_5667());
                WorldMenus.button(e.method_5667(), this);
            }
            for (class_1297 e : boxes) {
                class_2487 c = e.method_5647(new class_2487());
                c.method_10548("width", Math.min(bw, MAX_BOX));
                c.method_10548("height", h);
                // Set only on freshly created entities. The resize branch below leaves it as
                // loaded.
                c.method_10556("response", true);
                UUID u = e.method_5667();
                // The UUID is put back after loading, so the WorldMenus entries keyed by it still
                // match.
                e.method_5651(c);
                e.method_5826(u);
            }
        } else {
            // Same count: resized in place, keeping entities and UUIDs.
            for (class_1297 e : boxes) {
                class_2487 c = e.method_5647(new class_2487());
                c.method_10548("width", Math.min(bw, MAX_BOX));
                c.method_10548("height", h);
                UUID u = e.method_5667();
                e.method_5651(c);
                e.method_5826(u);
            }
        }

        // Every layout, not only on a rebuild: the plane may have moved.
        bounds.clear();
        for (int i = 0; i < boxes.size(); i++) {
            // Centre the row on the button.
            double off = (i - (boxes.size() - 1) / 2.0) * bw;
            class_243 p = center.method_1019(side.method_1021(off));
            class_1297 e = boxes.get(i);
            // Feet sit half the height below centre, so the entity spans the same vertical range
            // as the bounds added below.
            e.method_5808(p.field_1352, p.field_1351 - h / 2, p.field_1350, menu.yaw, 0);
            // If the world refuses the entity, try again on the next layout.
            if (!e.method_31481() && menu.serverWorld().method_14190(e.method_5667()) == null
                    && !menu.serverWorld().method_8649(e)) {
                spawnPending = true;
            }
            double half = Math.min(bw, MAX_BOX) / 2;
            bounds.add(new class_238(p.field_1352 - half, p.field_1351 - h / 2, p.field_1350 - half,
                    p.field_1352 + half, p.field_1351 + h / 2, p.field_1350 + half));
        }
    }

    /** Squared distance from the ray start to this button's nearest box, or {@link Double#MAX_VALUE}. */
    double ray(class_243 from, class_243 to) {
        double best = Double.MAX_VALUE;
        for (class_238 b : bounds) {
            Optional<class_243> hit = b.method_992(from, to);
            if (hit.isPresent()) best = Math.min(best, hit.get().method_1025(from));
            else if (b.method_1006(from)) best = 0;
        }
        return best;
    }

    void removeBoxes() {
        for (class_1297 e : boxes) {
            WorldMenus.untrack(e.method_5667());
            WorldMenus.unbutton(e.method_5667());
            // Entities that are already removed are not removed again. Tracking is always dropped.
            if (!e.method_31481()) e.method_31472();
        }
        boxes.clear();
        bounds.clear();
    }

    void remove() {
        removeBoxes();
    }
}
