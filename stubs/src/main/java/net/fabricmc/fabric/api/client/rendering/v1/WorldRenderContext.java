// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.rendering.v1;

import org.joml.Matrix4f;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

public interface WorldRenderContext {
    class_761 worldRenderer();
    class_4587 matrixStack();
    float tickDelta();
    class_4184 camera();
    class_757 gameRenderer();
    class_765 lightmapTextureManager();
    Matrix4f projectionMatrix();
    class_638 world();
    class_4597 consumers();
    class_4604 frustum();
}
