// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_746 extends class_742 {
    public float method_3140() { return 0f; }
    public class_746() {}
    /** The client-side player of the stand-in's single player. */
    public class_746(class_638 a0, com.mojang.authlib.GameProfile a1) { super(a0, a1); }
    /** A local message shows in the same chat as the server's (single player): it goes out as the joined player's. */
    @Override public void method_7353(class_2561 a0, boolean a1) {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.serverPlayer != null) mc.serverPlayer.method_7353(a0, a1);
    }
    public class_746(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
    /** The operator level the server gives this client's player (the game sends it at join). */
    @Override public int method_5691() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.serverPlayer != null ? mc.serverPlayer.method_5691() : 0;
    }
}
