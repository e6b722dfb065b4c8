/*
 * Rewrites an origin's icon JSON before Origins parses it, for the three listed namespaces only.
 * If the icon names an item that is not in the item registry, icons from the icarus and
 * deeperdarker namespaces are replaced with vanilla items. Any other unregistered icon is left as
 * it is.
 */
package dev.prince.grimwake.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Some shipped origins use icons from other mods; when that item isn't
 * registered, a vanilla stand-in is put in its place. A registered item is
 * left alone.
 */
@Pseudo
@Mixin(targets = "io.github.apace100.origins.origin.Origin", remap = false)
public abstract class GrimwakeIconFallbackMixin {

    @Inject(method = "fromJson", at = @At("HEAD"), remap = false)
    private static void grimwake$icon(class_2960 id, JsonObject json, CallbackInfoReturnable<?> cir) {
        // The icon may be a plain string or an object with an "item" field, and both forms are
        // read.
        if (!Set.of("basic_origins", "royal_origins", "sculk_lord").contains(id.method_12836())
                || !json.has("icon")) return;
        JsonElement icon = json.get("icon");
        String item = icon.isJsonPrimitive() ? icon.getAsString()
                : icon.isJsonObject() && icon.getAsJsonObject().has("item")
                        ? icon.getAsJsonObject().get("item").getAsString() : "";
        class_2960 key = class_2960.method_12829(item);
        // An unparsable id gives a null key, and both that case and a registered item leave the
        // JSON untouched.
        if (key == null || class_7923.field_41178.method_10250(key)) return;
        if (key.method_12836().equals("icarus")) {
            // Writing a plain string replaces the object form as well, because addProperty
            // overwrites the whole "icon" member.
            json.addProperty("icon", id.method_12832().contains("skyborn") ? "minecraft:feather" : "minecraft:redstone");
        } else if (key.method_12836().equals("deeperdarker")) {
            json.addProperty("icon", "minecraft:echo_shard");
        }
    }
}
