// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1011 implements AutoCloseable {
    /** Pixels in rows, each packed as the game packs them: alpha, blue, green, red from the top byte down. */
    private final int width, height;
    private final int[] pixels;
    /** Scales the image into the given box (nearest pixel). */
    public void method_4300(int a0, int a1, int a2, int a3, class_1011 a4) {
        for (int y = 0; y < a4.height; y++)
            for (int x = 0; x < a4.width; x++)
                a4.method_4305(x, y, method_4315(a0 + x * a2 / a4.width, a1 + y * a3 / a4.height));
    }
    public void method_4305(int a0, int a1, int a2) { pixels[a1 * width + a0] = a2; }
    public int method_4307() { return width; }
    /** Reads a PNG image. */
    public static class_1011 method_4309(java.io.InputStream a0) throws java.io.IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(a0);
        if (image == null) throw new java.io.IOException("Not an image");
        class_1011 out = new class_1011(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.method_4305(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF);
            }
        return out;
    }
    public int method_4315(int a0, int a1) { return pixels[a1 * width + a0]; }
    public int method_4323() { return height; }
    public void method_22619(int a0, int a1, int a2, int a3, int a4, int a5, int a6, boolean a7, boolean a8, boolean a9, boolean a10) { }
    public void close() {}
    public class_1011() { this(0, 0, false); }
    public class_1011(int a0, int a1, boolean a2) { width = a0; height = a1; pixels = new int[a0 * a1]; }
    public class_1011(class_1011.class_1012 a0, int a1, int a2, boolean a3) { this(a1, a2, a3); }
    public enum class_1012 {
        field_4997;
    }
}
