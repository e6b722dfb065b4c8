// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * Unlike the game's client, most methods here return null, false or zero and change nothing,
 * resources are read straight from the class path as assets/namespace/path, and a new screen is
 * always initialized at a fixed 427 by 240 rather than at the window's scaled size.
 */
public class class_310 extends class_1255<Runnable> {
    /** Reads the game's and the mod's resources from the class path, as assets/<namespace>/<path>. */
    private final class_3300 resources = new class_3300() {
        @Override
        public java.util.Optional<class_3298> method_14486(class_2960 id) {
            String name = "assets/" + id.method_12836() + "/" + id.method_12832();
            if (class_310.class.getClassLoader().getResource(name) == null) return java.util.Optional.empty();
            return java.util.Optional.of(new class_3298() {
                @Override public java.io.InputStream method_14482() { return class_310.class.getClassLoader().getResourceAsStream(name); }
                @Override public java.io.BufferedReader method_43039() {
                    return new java.io.BufferedReader(new java.io.InputStreamReader(method_14482(), java.nio.charset.StandardCharsets.UTF_8));
                }
            });
        }
    };
    private final class_1060 textures = new class_1060();
    public class_3300 method_1478() { return resources; }
    public class_918 method_1480() { return null; }
    public class_1144 method_1483() { return null; }
    public float method_1488() { return 0f; }
    public boolean method_1493() { return false; }
    public com.mojang.authlib.minecraft.MinecraftSessionService method_1495() { return null; }
    public boolean method_1496() { return false; }
    public void method_1504(class_1297 a0) { }
    public void method_1507(class_437 a0) { if (field_1755 != null) field_1755.method_25432(); field_1755 = a0; if (a0 != null) a0.method_25423(this, 427, 240); }
    public class_276 method_1522() { return null; }
    public class_1060 method_1531() { return textures; }
    public boolean method_1536() { return false; }
    public class_776 method_1541() { return null; }
    public class_320 method_1548() { return null; }
    public java.util.function.Function<class_2960, class_1058> method_1549(class_2960 a0) { return null; }
    private static class_310 instance;
    /** The client, once the stand-in's single player has made one. */
    public static class_310 method_1551() { return instance; }
    public class_1092 method_1554() { return null; }
    /** The entity the camera follows: the player unless another was set. */
    public class_1297 method_1560() { return field_1719 != null ? field_1719 : field_1724; }
    public class_898 method_1561() { return null; }
    public class_634 method_1562() { return networkHandler; }
    private final class_634 networkHandler = new class_634();
    public boolean method_1569() { return false; }
    public class_1132 method_1576() { return null; }
    public void method_1583() { }
    public void method_1590(boolean a0) { }
    public class_1041 method_22683() { return null; }
    public class_4599 method_22940() { return null; }
    public boolean method_27022(class_1297 a0) { return false; }
    public int method_47599() { return 0; }
    public class_638 field_1687;
    public class_315 field_1690 = new class_315();
    public com.mojang.authlib.properties.PropertyMap field_1694 = new com.mojang.authlib.properties.PropertyMap();
    public static boolean field_1703;
    public class_329 field_1705;
    public class_702 field_1713 = new class_702();
    public class_1297 field_1719;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_636 field_1761;
    public class_239 field_1765;
    public class_761 field_1769;
    public class_327 field_1772 = new class_327();
    public class_757 field_1773 = new class_757();
    /** The server-side player of this client in single player (stand-in only). */ public class_3222 serverPlayer;
    public class_310() { instance = this; }
}
