// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

/** The player's recipe book on the server, saved with the player as the ids of its unlocked recipes. */
public class class_3441 extends class_3439 {
    /** The unlocked recipes' ids under "recipes". */
    public class_2487 method_14902() {
        class_2487 nbt = new class_2487();
        class_2499 recipes = new class_2499();
        for (class_2960 id : unlocked) recipes.add(class_2519.method_23256(id.toString()));
        nbt.method_10566("recipes", recipes);
        return nbt;
    }

    /** Unlocks the saved recipes that the recipe manager holds. */
    public void method_14901(class_2487 a0, class_1863 a1) {
        class_2499 recipes = a0.method_10554("recipes", 8);
        for (int i = 0; i < recipes.size(); i++) {
            class_2960 id = class_2960.method_12829(recipes.method_10608(i));
            if (id != null && a1.method_8130(id).isPresent()) unlocked.add(id);
        }
    }

    public class_3441() {}
}
