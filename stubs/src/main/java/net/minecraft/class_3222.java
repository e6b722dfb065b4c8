// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_3222 extends class_1657 {
    public class_2985 method_14236() { return null; }
    public void method_14240() { }
    private final class_3442 stats = new class_3442();
    public class_3442 method_14248() { return stats; }
    @Override public void method_7342(class_3445 a0, int a1) { stats.increase(a0, a1); }
    public void method_14251(class_3218 a0, double a1, double a2, double a3, float a4, float a5) { method_48105(a0, a1, a2, a3, java.util.Set.of(), a4, a5); }
    private final class_3441 recipeBook = new class_3441();
    /** The player's recipe book. */
    public class_3441 method_14253() { return recipeBook; }
    /** Unlocks the recipes in the player's recipe book; gives how many were new there. */
    @Override public int method_7254(java.util.Collection<class_1860<?>> a0) {
        int added = 0;
        for (class_1860<?> recipe : a0) if (recipeBook.unlocked.add(recipe.method_8114())) added++;
        return added;
    }
    /** The player's data, then its recipe book under "recipeBook". */
    @Override public void method_5652(class_2487 a0) {
        super.method_5652(a0);
        a0.method_10566("recipeBook", recipeBook.method_14902());
    }
    @Override public void method_5749(class_2487 a0) {
        super.method_5749(a0);
        if (a0.method_10573("recipeBook", 10)) recipeBook.method_14901(a0.method_10562("recipeBook"), field_13995.method_3772());
    }
    /** Tells the open screen handler the player closed it, then goes back to the player's own. */
    @Override public void method_7346() {
        field_7512.method_7595(this);
        super.method_7346();
    }
    public class_2338 method_26280() { return null; }
    public class_5321 method_26281() { return class_1937.field_25179; }
    public boolean method_26282() { return false; }
    public float method_30631() { return 0f; }
    public class_3218 method_51469() { return (class_3218) method_37908(); }
    public class_3244 field_13987;
    public net.minecraft.server.MinecraftServer field_13995;
    /** The player of the profile on the server, in the world (not yet in it: the player manager's add puts it there). */
    public class_3222(net.minecraft.server.MinecraftServer server, class_3218 world, com.mojang.authlib.GameProfile profile) {
        super(world, profile);
        field_13995 = server;
        field_13987 = new class_3244(this);
    }

    public net.minecraft.server.MinecraftServer method_5682() { return field_13995; }

    /** The operator level the server's player manager gives the player. */
    public int method_5691() { return field_13995.method_3760().permissionLevel(method_5667()); }

    /** A message goes to the player's chat, or with a1 to the line above the hotbar, through the server's output hooks. */
    public void method_7353(class_2561 a0, boolean a1) {
        (a1 ? field_13995.actionBarOutput : field_13995.chatOutput).accept(this, a0.getString());
    }

    public void method_43496(class_2561 a0) { method_7353(a0, false); }

    public class_3222() {}
    public class_3222(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
