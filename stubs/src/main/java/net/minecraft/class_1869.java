// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A shaped crafting recipe: a width × height pattern of ingredients that a grid holds at any place, as it is or mirrored. */
public class class_1869 implements class_3955 {
    private final class_2960 id;
    private final int width, height;
    private final class_2371<class_1856> input;
    private final class_1799 output;
    public int method_8150() { return width; }
    public int method_8158() { return height; }
    public class_1869(class_2960 id, int width, int height, class_2371<class_1856> input, class_1799 output) {
        this.id = id; this.width = width; this.height = height; this.input = input; this.output = output;
    }
    @Override public class_2960 method_8114() { return id; }
    /** The pattern's ingredients row by row, the empty ingredient at its blanks. */
    @Override public class_2371<class_1856> method_8117() { return input; }
    @Override public class_1799 method_8110(class_5455 a0) { return output; }
    @Override public class_1799 method_8116(class_8566 a0, class_5455 a1) { return output.method_7972(); }
    @Override public boolean method_8113(int a0, int a1) { return a0 >= width && a1 >= height; }
    /** The grid (square: 2×2 or 3×3) holds the pattern at some place, as it is or mirrored, and nothing else. */
    @Override public boolean method_8115(class_8566 a0, class_1937 a1) {
        int side = (int) Math.round(Math.sqrt(a0.method_5439()));
        for (int dx = 0; dx <= side - width; dx++)
            for (int dy = 0; dy <= side - height; dy++)
                if (holds(a0, side, dx, dy, false) || holds(a0, side, dx, dy, true)) return true;
        return false;
    }
    private boolean holds(class_8566 grid, int side, int dx, int dy, boolean mirrored) {
        for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) {
            int px = x - dx, py = y - dy;
            class_1856 want = px < 0 || py < 0 || px >= width || py >= height ? class_1856.field_9017
                : input.get((mirrored ? width - 1 - px : px) + py * width);
            if (!want.method_8093(grid.method_5438(x + y * side))) return false;
        }
        return true;
    }
}
