/*
 * Tilts the text displays of open book menus so each line follows the slope of its page. attach
 * records, per menu owner, a text piece's key with its page position, scale and label. At the end
 * of each server tick, apply rebuilds each bound display's transformation with a rotation and
 * offset taken from that position. It keeps the untilted transform it started from and the one it
 * last wrote, so a transform is never tilted twice. Bindings are dropped when the piece changes,
 * the entity goes away, the owner leaves or dies, or the menu is neither open nor closing. The
 * whole registry is cleared when the server stops.
 */
package dev.prince.grimwake;

import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenu;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_4590;
import net.minecraft.class_8113;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-side registry of Hollow Harvest page text displays. Each server tick
 * the bound text transformations are re-tilted to follow the slope of the
 * book leaf they sit on.
 */
public final class HollowHarvestPageText {
    /**
     * Hard caps: at most 64 owners and 96 texts per menu. New entries past a cap are silently
     * ignored.
     */
    private static final int MAX_MENUS = 64;
    private static final int MAX_TEXTS = 96;
    /**
     * Keyed by owner UUID, so each owner has at most one bound menu at a time.
     */
    private static final Map<UUID, BoundMenu> MENUS = new LinkedHashMap<>();

    private static final class BoundMenu {
        final WorldMenu menu;
        final Map<String, Binding> texts = new LinkedHashMap<>();

        BoundMenu(WorldMenu menu) {
            this.menu = menu;
        }
    }

    private static final class Binding {
        final Piece piece;
        double x;
        double y;
        float scale;
        String label;
        /**
         * Starts true so a new or updated binding is applied on the next tick.
         */
        boolean changed = true;
        /**
         * lastApplied is a copy of the transformation as read back after the last write. lastInput
         * is the untilted transformation that write started from.
         */
        class_2520 lastApplied;
        class_2487 lastInput;

        Binding(Piece piece, double x, double y, float scale, String label) {
            this.piece = piece;
            update(x, y, scale, label);
        }

        void update(double x, double y, float scale, String label) {
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.label = label;
            changed = true;
        }
    }

    private static boolean initialized;
    private static long applies;

    private static void initialize() {
        if (initialized) return;
        initialized = true;
        // The tick hook does the actual tilting, and the stop hook makes sure no bindings outlive
        // the server.
        ServerTickEvents.END_SERVER_TICK.register(server -> apply());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MENUS.clear());
    }

    /** Bind one exact live text piece; it is dropped once the menu closes or the owner is gone. */
    public static void attach(WorldMenu menu, String key, double x, double y, float scale, String label) {
        // Bad input is dropped without error: null arguments, oversized strings, non-finite
        // coordinates, |x| > 2.28, |y| > 2.94, or a scale outside (0, 2].
        if (menu == null || key == null || label == null
            || key.length() > 160 || label.length() > 2048
            || !Double.isFinite(x) || !Double.isFinite(y)
            || Math.abs(x) > 2.28f || Math.abs(y) > 2.94f
            || !Float.isFinite(scale) || scale <= 0.0f || scale > 2.0f) return;
        Piece piece = menu.piece(key);
        if (piece == null) return;
        initialize();
        UUID owner = menu.owner().method_5667();
        BoundMenu bound = MENUS.get(owner);
        // A different menu for the same owner replaces the old binding set. The cap check only
        // blocks owners not yet in the map.
        if (bound == null || bound.menu != menu) {
            if (!MENUS.containsKey(owner) && MENUS.size() >= MAX_MENUS) return;
            bound = new BoundMenu(menu);
            MENUS.put(owner, bound);
        }
        Binding binding = bound.texts.get(key);
        // The same key with the same piece updates in place. A replaced piece under an existing
        // key is rebound even at the cap, while a new key is added only below 96.
        if (binding != null && binding.piece == piece) binding.update(x, y, scale, label);
        else if (binding != null || bound.texts.size() < MAX_TEXTS)
            bound.texts.put(key, new Binding(piece, x, y, scale, label));
    }

    /** Leaf slope at (x, y): zero at the spine, its sign follows the side of the book. */
    public static double slopeAt(double x, double y) {
        // At the spine, or with non-finite input, the page is flat.
        if (!Double.isFinite(x) || !Double.isFinite(y) || Math.abs(x) < 0.0001) return 0.0;
        double low = HollowHarvestAbilityBookFrame.leafBottomY(x);
        double high = HollowHarvestAbilityBookFrame.leafTopY(x);
        // t is 0 at the leaf's bottom edge and 1 at its top.
        double t = (y - low) / (high - low);
        // The slope grows linearly with t: about 0.0270 at t = 0 and about 0.0607 at t = 1,
        // negative on the left page.
        return Math.signum(x) * 2.94f
            / 2.18f * (0.020 + t * 0.024999999999999998);
    }

    public static double angleDegreesForTests(double x, double y) {
        // For example, a slope of 0.0607 gives about 3.47 degrees.
        return Math.toDegrees(Math.atan(slopeAt(x, y)));
    }

    public static long appliedCountForTests() {
        return applies;
    }

    public static int boundCountForTests() {
        int count = 0;
        for (BoundMenu bound : MENUS.values()) count += bound.texts.size();
        return count;
    }

    private static void apply() {
        Iterator<BoundMenu> menus = MENUS.values().iterator();
        while (menus.hasNext()) {
            BoundMenu bound = menus.next();
            WorldMenu menu = bound.menu;
            class_3222 owner = menu.owner();
            // A menu is dropped if its owner is removed or dead, has no server, is no longer the
            // player registered under that UUID, or the menu is neither open nor closing.
            if (owner.method_31481() || !owner.method_5805() || owner.method_5682() == null
                || owner.method_5682().method_3760().method_14602(owner.method_5667()) != owner
                || (!menu.isOpen() && !menu.isClosing())) { menus.remove(); continue; }
            Iterator<Map.Entry<String, Binding>> texts = bound.texts.entrySet().iterator();
            while (texts.hasNext()) {
                Map.Entry<String, Binding> entry = texts.next();
                Binding binding = entry.getValue();
                Piece piece = binding.piece;
                // If the menu now holds a different piece under this key, the binding is stale and
                // is removed.
                if (menu.piece(entry.getKey()) != piece) { texts.remove(); continue; }
                // The entity is not spawned yet, so the binding is kept and tried again next tick.
                if (piece.entity() == null) continue;
                if (!(piece.entity() instanceof class_8113.class_8123 text)
                    || text.method_31481()) { texts.remove(); continue; }
                // Skips the full tag read when the binding is unchanged, was applied before, and
                // method_12786 on the entity's method_5841 reports false.
                if (!binding.changed && binding.lastApplied != null
                    && !text.method_5841().method_12786()) continue;
                class_2487 nbt = text.method_5647(new class_2487());
                class_2520 currentFull = nbt.method_10580("transformation");
                // The transformation is still exactly what was written last time, so there is
                // nothing to redo.
                if (!binding.changed && currentFull != null
                    && currentFull.equals(binding.lastApplied)) continue;
                // When the stored transform is still our own output, the saved untilted input is
                // reused so the tilt does not build up. Any other transform becomes the new base.
                class_2487 current = currentFull != null && currentFull.equals(binding.lastApplied)
                    && binding.lastInput != null
                    ? binding.lastInput : nbt.method_10562("transformation");
                binding.lastInput = current.method_10553();
                // List type 5 is the NBT float list. Both vectors must have exactly three entries,
                // or the display is left alone.
                class_2499 scaleVector = current.method_10554("scale", 5);
                class_2499 translationVector = current.method_10554("translation", 5);
                if (scaleVector.size() != 3 || translationVector.size() != 3) continue;
                // Signs are dropped, so a negative scale still gives a positive size.
                float sx = Math.abs(scaleVector.method_10604(0));
                float sy = Math.abs(scaleVector.method_10604(1));
                float sz = Math.abs(scaleVector.method_10604(2));
                if (!Float.isFinite(sx) || !Float.isFinite(sy) || !Float.isFinite(sz)) continue;

                int lines = 1;
                // Counts lines in the label: "a\nb" gives 2.
                for (int i = 0; i < binding.label.length(); i++) if (binding.label.charAt(i) == '\n') lines++;
                double slope = slopeAt(binding.x, binding.y);
                // A small fixed lean toward the viewer, with its sign following the page side, and
                // none at the spine.
                double outward = Math.abs(binding.x) < 0.0001 ? 0.0
                    : Math.signum(binding.x) * 0.025229357182979584;
                // Text containing the hollow_harvest id is lifted by one line's height.
                float headerLift = nbt.method_10558("text").contains(
                    "grimwake_reborn:hollow_harvest") ? 0.125f : 0.0f;
                // x runs along the line, leaning by the slope and the outward lean. y is world up
                // with its x component removed, and z = x × y, so together they form an
                // orthonormal basis for the rotation.
                Vector3f x = new Vector3f(-1.0f, (float) slope, (float) outward).normalize();
                Vector3f y = new Vector3f(0.0f, 1.0f, 0.0f)
                    .sub(new Vector3f(x).mul(x.y)).normalize();
                Vector3f z = new Vector3f(x).cross(y).normalize();
                Matrix3f basis = new Matrix3f().setColumn(0, x).setColumn(1, y).setColumn(2, z);
                Quaternionf rotation = new Quaternionf().setFromNormalized(basis).normalize();
                // The anchor shifts 0.025 × sx back along the line and down 0.125 × sy per line,
                // less any header lift. For two lines without a header the shift is -0.25 × sy
                // along y.
                Vector3f translation = new Vector3f(translationVector.method_10604(0), translationVector.method_10604(1), translationVector.method_10604(2))
                    .add(new Vector3f(x).mul(-0.025f * sx))
                    .add(new Vector3f(y).mul((headerLift - 0.125f * lines) * sy));
                class_4590 transform = new class_4590(translation, rotation,
                    new Vector3f(sx, sy, sz), new Quaternionf());
                // If encoding the new transform fails, the display keeps its old one.
                var encoded = class_4590.field_42532.encodeStart(class_2509.field_11560, transform).result();
                if (encoded.isEmpty()) continue;
                nbt.method_10566("transformation", encoded.get());
                // The UUID is saved before the tag is loaded back and set again afterwards, so the
                // entity keeps the same id.
                UUID uuid = text.method_5667();
                text.method_5651(nbt);
                text.method_5826(uuid);
                // The transform is read back from the entity rather than taken from `encoded`, so
                // the next tick compares against what the entity actually stored.
                class_2520 appliedFull = text.method_5647(new class_2487()).method_10580("transformation");
                binding.lastApplied = appliedFull == null ? null : appliedFull.method_10707();
                binding.changed = false;
                applies++;
            }
            // A menu with no texts left is dropped from the registry.
            if (bound.texts.isEmpty()) menus.remove();
        }
    }

    private HollowHarvestPageText() {
    }
}
