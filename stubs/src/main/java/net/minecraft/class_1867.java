// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** A shapeless crafting recipe: its ingredients, each taking one of the grid's stacks wherever it lies. */
public class class_1867 implements class_3955 {
    private final class_2960 id;
    private final class_1799 output;
    private final class_2371<class_1856> input;
    public class_1867(class_2960 id, class_1799 output, class_2371<class_1856> input) { this.id = id; this.output = output; this.input = input; }
    @Override public class_2960 method_8114() { return id; }
    @Override public class_2371<class_1856> method_8117() { return input; }
    @Override public class_1799 method_8110(class_5455 a0) { return output; }
    @Override public class_1799 method_8116(class_8566 a0, class_5455 a1) { return output.method_7972(); }
    @Override public boolean method_8113(int a0, int a1) { return a0 * a1 >= input.size(); }
    /** The grid's stacks, as many as the ingredients, each taken by a different ingredient. */
    @Override public boolean method_8115(class_8566 a0, class_1937 a1) {
        java.util.List<class_1799> stacks = new java.util.ArrayList<>();
        for (int i = 0; i < a0.method_5439(); i++) if (!a0.method_5438(i).method_7960()) stacks.add(a0.method_5438(i));
        return stacks.size() == input.size() && takes(stacks, new boolean[stacks.size()], 0);
    }
    private boolean takes(java.util.List<class_1799> stacks, boolean[] taken, int ingredient) {
        if (ingredient == input.size()) return true;
        for (int i = 0; i < stacks.size(); i++) if (!taken[i] && input.get(ingredient).method_8093(stacks.get(i))) {
            taken[i] = true;
            if (takes(stacks, taken, ingredient + 1)) return true;
            taken[i] = false;
        }
        return false;
    }
}
