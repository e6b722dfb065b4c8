/*
 * Builds and caches the item stacks used as icons. Tab and preset icons come from fixed id lists,
 * while origin icons are looked up in the client's current snapshot catalogue and are cleared
 * whenever that snapshot object changes. Every icon goes through item(), which resolves an id
 * through the item registry and substitutes one fallback item. draw() renders a stack scaled
 * around a centre point, gray() desaturates a colour, and nothing else here keeps state.
 */
package dev.prince.grimwake.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.Grimwake;

import java.util.Arrays;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7923;

/**
 * Item icons for the HUD and GUI. All item construction is lazy and cached.
 */
final class AntiLagIcons {
    private AntiLagIcons() {
    }

    /**
     * Indexed by tab(i); its six entries match the length of TABS.
     */
    static final String[] TAB_ITEMS = {
            "minecraft:clock",
            "minecraft:firework_star",
            "minecraft:armor_stand",
            "minecraft:ender_eye",
            "minecraft:spyglass",
            "minecraft:totem_of_undying"
    };

    /**
     * Indexed by preset(i); its four entries match the length of PRESETS.
     */
    static final String[] PRESET_ITEMS = {
            "minecraft:diamond", "minecraft:iron_ingot", "minecraft:redstone", "minecraft:potato"
    };

    // Icons for origins the loaded catalogue gives none for; null falls back to the default item.
    private static final String[] ORIGIN_FALLBACK = {
        null, null, null, "grimwake_reborn:cthulhu_icon",
        null, null, null, null,
        null, null, null, "minecraft:sculk_catalyst", null, null, null
    };

    /**
     * Each slot stays null until its icon is first requested.
     */
    private static final class_1799[] TABS = new class_1799[6];
    private static final class_1799[] PRESETS = new class_1799[4];
    private static final class_1799[] ORIGINS = new class_1799[ORIGIN_FALLBACK.length];
    /**
     * The snapshot the origin cache was built from. It is compared by identity, so any new
     * snapshot object clears the cache, even one with equal contents.
     */
    private static Object seen;

    /**
     * A null id, an id that does not parse, an unregistered id and air all yield the same fallback
     * item.
     */
    static class_1799 item(String id) {
        class_2960 key = id == null ? null : class_2960.method_12829(id);
        class_1792 item = key == null || !class_7923.field_41178.method_10250(key) ? class_1802.field_8077
                : class_7923.field_41178.method_10223(key);
        // Air gets the same fallback item as a missing id.
        return new class_1799(item == class_1802.field_8162 ? class_1802.field_8077 : item);
    }

    static class_1799 tab(int i) {
        class_1799 cached = TABS[i];
        if (cached != null) return cached;
        TABS[i] = item(TAB_ITEMS[i]);
        return TABS[i];
    }

    static class_1799 preset(int i) {
        class_1799 cached = PRESETS[i];
        if (cached != null) return cached;
        PRESETS[i] = item(PRESET_ITEMS[i]);
        return PRESETS[i];
    }

    /**
     * The icon is found by an exact match against any of the entry's ids, then by the first origin
     * id containing its key, then from ORIGIN_FALLBACK. The index must be below that array's
     * length of 15.
     */
    static class_1799 origin(int index) {
        Grimwake.Snapshot snapshot = GrimwakeClient.snapshot;
        if (snapshot != seen) { // a new snapshot drops all cached origin icons
            seen = snapshot;
            Arrays.fill(ORIGINS, null);
        }
        class_1799 cached = ORIGINS[index];
        if (cached != null) return cached;

        Performance.OriginInfo info = Performance.ORIGINS.get(index);
        String icon = null;
        if (snapshot != null && snapshot.catalog() != null) {
            lookup:
            for (Catalog.Origin origin : snapshot.catalog().origins()) {
                for (String id : info.ids())
                    if (origin.id().equals(id)) {
                        icon = origin.icon();
                        break lookup;
                    }
            }
            if (icon == null) // no exact id match: take the first origin whose id contains the key
                for (Catalog.Origin origin : snapshot.catalog().origins())
                    if (origin.id().contains(info.key())) {
                        icon = origin.icon();
                        break;
                    }
        }
        if (icon == null) icon = ORIGIN_FALLBACK[index];
        class_1799 made = item(icon);
        // Stacks built before any snapshot exists are not cached, so they are rebuilt once one
        // arrives.
        if (snapshot != null) ORIGINS[index] = made;
        return made;
    }

    /**
     * Blends each channel toward the luminance by amount, and any alpha byte is dropped. For
     * 0xFF0000 at 0.5, l is 76 and r becomes 255 + round(-89.5), which is 166, giving 0xA62626.
     */
    static int gray(int rgb, float amount) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        int l = (r * 3 + g * 6 + b) / 10;
        r += Math.round((l - r) * amount);
        g += Math.round((l - g) * amount);
        b += Math.round((l - b) * amount);
        return (r << 16) | (g << 8) | b;
    }

    /** Draw a 16px item centred on (cx, cy) scaled to {@code size}, optionally darkened. */
    static void draw(class_332 ctx, class_1799 stack, double cx, double cy, double size, boolean darken) {
        class_4587 matrices = ctx.method_51448();
        matrices.method_22903();
        matrices.method_22904(cx, cy, 0.0);
        // A size of 24 gives a scale of 1.5.
        float scale = (float) (size / 16.0);
        matrices.method_22905(scale, scale, 1.0F);
        if (darken) RenderSystem.setShaderColor(0.55F, 0.55F, 0.55F, 1.0F);
        try {
            // Drawing at -8,-8 centres the 16px item on the translated point.
            ctx.method_51427(stack, -8, -8);
        } finally {
            if (darken) RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            matrices.method_22909();
        }
    }
}
