package dev.prince.grimwake.client;

import dev.prince.grimwake.WerewolfColors;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1309;
import net.minecraft.class_2540;

/**
 * Client half of the fur-color channel: caches the colors received from the
 * server and applies them to proxy entities.
 */
public final class WerewolfColorClient implements ClientModInitializer {
    /**
     * Keyed by owner. A missing owner reads as -1, natural brown.
     */
    private static final Map<UUID, Integer> COLORS = new HashMap<>();
    /**
     * Weak keys let discarded proxies drop out of the cache.
     */
    private static final Map<class_1309, Integer> APPLIED = new WeakHashMap<>();

    // Looked up once, on the first apply; a miss stays null.
    private static Method setter;
    private static Method variantSetter;
    /**
     * Set before the lookups, so a failed lookup is never retried. variantSetter comes from the
     * first proxy's class.
     */
    private static boolean searched;

    public static int color(UUID owner) { return COLORS.getOrDefault(owner, -1); }

    /** Ask the server to save this fur color. */
    public static void request(int color) {
        // Skips invalid colors and servers that do not accept the channel.
        if (!WerewolfColors.valid(color) || !ClientPlayNetworking.canSend(WerewolfColors.CHANNEL)) return;
        class_2540 buf = PacketByteBufs.create();
        buf.writeInt(color);
        ClientPlayNetworking.send(WerewolfColors.CHANNEL, buf);
    }

    /** Apply the owner's color to the proxy, once per actual change: variant 1
     * first, then the color, both through reflection. */
    public static void apply(class_1309 proxy, UUID owner) {
        int color = color(owner);
        // An unapplied proxy maps to null, which never equals an int, so its first call always
        // applies.
        if (Objects.equals(APPLIED.get(proxy), color)) return;
        if (!searched) {
            searched = true;
            // looked up by name so clients without Besmirchment keep working
            try {
                setter = Class.forName("dev.mrsterner.besmirchment.common.entity.interfaces.DyeableEntity")
                        .getMethod("setColor", int.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
            try {
                variantSetter = proxy.getClass().getMethod("setVariant", int.class);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        try {
            if (variantSetter != null) variantSetter.invoke(proxy, 1);
            // Only proxies implementing the interface receive the color.
            if (setter != null && setter.getDeclaringClass().isInstance(proxy)) setter.invoke(proxy, color);
            // When invoke throws, nothing is cached and the next call tries again.
            APPLIED.put(proxy, color); // cache only real applications
        } catch (ReflectiveOperationException ignored) {
        }
    }

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(WerewolfColors.CHANNEL, (client, handler, buf, response) -> {
            UUID owner = buf.method_10790();
            int color = buf.readInt();
            // Invalid colors are dropped here. The map is written only on the client thread via
            // execute.
            if (!WerewolfColors.valid(color)) return;
            client.execute(() -> COLORS.put(owner, color));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Cleared so colors from one server never carry over to the next.
            COLORS.clear();
            APPLIED.clear();
        });
    }
}
