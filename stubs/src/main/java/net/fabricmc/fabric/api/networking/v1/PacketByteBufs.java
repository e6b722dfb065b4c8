// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.class_2540;

public final class PacketByteBufs {
    private PacketByteBufs() {}

    public static class_2540 create() { return new class_2540(Unpooled.buffer()); }

    public static class_2540 empty() { return new class_2540(Unpooled.EMPTY_BUFFER); }

    public static class_2540 copy(ByteBuf buf) { return new class_2540(buf.copy()); }
}
