/*
 * Rewrites the icon entry of an origin's JSON before the target Origin class parses it. Two
 * specific ids get a fixed grimwake_reborn icon. For the basic_origins, royal_origins and
 * sculk_lord namespaces, an icon naming an unregistered item is swapped for a vanilla item when it
 * comes from the icarus or deeperdarker namespace. @Pseudo and remap = false let the mixin target
 * a class that may be absent and is not remapped.
 */
package dev.prince.grimwake.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "io.github.apace100.origins.origin.Origin", remap = false)
public abstract class GrimwakeIconFallbackMixin {
	@Inject(method = "fromJson", at = @At("HEAD"), remap = false)
	private static void grimwake$icon(net.minecraft.class_2960 id, JsonObject json, CallbackInfoReturnable<?> cir) {
		if (id.method_12836().equals("hunter") && id.method_12832().equals("hunter")) {
			json.addProperty("icon", "grimwake_reborn:hunter_origin_icon");
			return;
		}
		if (id.method_12836().equals("royal_origins") && id.method_12832().equals("hex_initiate")) {
			json.addProperty("icon", "grimwake_reborn:hex_witch_origin_icon");
			return;
		}
		// Origins outside the three listed namespaces, or JSON without an icon entry, are left
		// exactly as written.
		if (!Set.of("basic_origins", "royal_origins", "sculk_lord").contains(id.method_12836()) || !json.has("icon")) {
			return;
		}
		JsonElement icon = json.get("icon");
		// A string icon is used directly, an object icon uses its item field, and anything else
		// yields an empty string; an object whose item is icarus:wings gives icarus:wings.
		String item = icon.isJsonPrimitive() ? icon.getAsString()
				: icon.isJsonObject() && icon.getAsJsonObject().has("item")
						? icon.getAsJsonObject().get("item").getAsString() : "";
		net.minecraft.class_2960 key = net.minecraft.class_2960.method_12829(item);
		// A null key means the text is not a valid identifier, and a key already in field_41178
		// needs no fallback; both leave the icon unchanged.
		if (key == null || net.minecraft.class_7923.field_41178.method_10250(key)) {
			return;
		}
		// Only icarus and deeperdarker items are swapped. For icarus, ids whose path contains
		// skyborn get a feather and all others get redstone; unregistered items from other
		// namespaces stay as they are.
		if (key.method_12836().equals("icarus")) {
			json.addProperty("icon",
					id.method_12832().contains("skyborn") ? "minecraft:feather" : "minecraft:redstone");
		} else if (key.method_12836().equals("deeperdarker")) {
			json.addProperty("icon", "minecraft:echo_shard");
		}
	}
}
