package dev.prince.grimwake.client;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Vertex consumer that draws the cobweb overlay over a model. A model part's cuboids hand
 * themselves to {@link #renderCuboid} (ModelPartCuboidWebMixin); each face is then drawn a little
 * outside the cuboid, with the web texture laid over it at the model's texel density. Anything
 * else written to it goes through to the wrapped consumer.
 */
public final class WebOverlayConsumer implements class_4588 {
    private final class_4588 out;
    private float textureSize = 64F;
    private float offset = 1F;
    private float scale = 1F;
    private boolean skipPlanes;
    private float red = 1F, green = 1F, blue = 1F, alpha = 1F;

    private WebOverlayConsumer(class_4588 out) {
        this.out = out;
    }

    public static WebOverlayConsumer of(class_4588 out) {
        return new WebOverlayConsumer(out);
    }

    /** Size in texels of one tile of the web texture. */
    public WebOverlayConsumer textureSize(int size) {
        textureSize = size;
        return this;
    }

    /** Growth of each cuboid about its centre, so the web sits just outside the model. */
    public WebOverlayConsumer offset(float factor) {
        offset = factor;
        return this;
    }

    /** Flat cuboids (planes without thickness) get no web. */
    public WebOverlayConsumer skipPlanes() {
        skipPlanes = true;
        return this;
    }

    /** Scale of the pose: the web tiles over fewer texels on a smaller model, so strands keep their size. */
    public WebOverlayConsumer scale(float poseScale) {
        scale = poseScale;
        return this;
    }

    /** Colour multiplied into every vertex. */
    public WebOverlayConsumer tint(float r, float g, float b, float a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
        return this;
    }

    /** Draws one cuboid's faces as web quads; tw and th are the model texture's size. */
    public void renderCuboid(class_630.class_593[] sides, boolean plane, float tw, float th, boolean mirror,
                             class_4587.class_4665 entry, int light, int overlay, float r, float g, float b, float a) {
        if (plane && skipPlanes || sides == null || sides.length == 0) return;
        Matrix4f pose = entry.method_23761();
        Matrix3f normals = entry.method_23762();
        // The cuboid's centre, from the corners of its faces.
        Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
        for (class_630.class_593 side : sides)
            for (class_630.class_618 corner : side.field_3502) {
                min.min(corner.field_3605);
                max.max(corner.field_3605);
            }
        Vector3f centre = min.add(max).mul(0.5F);
        // Model UVs are fractions of the model texture; the web repeats every textureSize texels.
        float perTexel = scale <= 0 ? 1F : scale;
        for (class_630.class_593 side : sides) {
            Vector3f n = normals.transform(new Vector3f(side.field_3501));
            for (class_630.class_618 corner : side.field_3502) {
                Vector3f p = new Vector3f(corner.field_3605).sub(centre).mul(offset).add(centre).div(16F);
                Vector4f at = pose.transform(new Vector4f(p, 1F));
                float u = (mirror ? 1F - corner.field_3604 : corner.field_3604) * tw / textureSize * perTexel;
                float v = corner.field_3603 * th / textureSize * perTexel;
                out.method_23919(at.x(), at.y(), at.z(), r * red, g * green, b * blue, a * alpha,
                        u, v, overlay, light, n.x(), n.y(), n.z());
            }
        }
    }

    @Override
    public class_4588 method_22912(double x, double y, double z) {
        out.method_22912(x, y, z);
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        out.method_1336(Math.round(r * red), Math.round(g * green), Math.round(b * blue), Math.round(a * alpha));
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        out.method_22913(u, v);
        return this;
    }

    @Override
    public class_4588 method_22917(int u, int v) {
        out.method_22917(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        out.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        out.method_22914(x, y, z);
        return this;
    }

    @Override
    public void method_1344() {
        out.method_1344();
    }

    @Override
    public void method_23919(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                             int overlay, int light, float nx, float ny, float nz) {
        out.method_23919(x, y, z, r * red, g * green, b * blue, a * alpha, u, v, overlay, light, nx, ny, nz);
    }
}
