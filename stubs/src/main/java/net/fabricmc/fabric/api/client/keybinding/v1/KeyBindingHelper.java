// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code. // hand
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;
import net.minecraft.class_310;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}
    public static final List<class_304> KEYS = new ArrayList<>();

    /** Adds the key to the list the game's options read, and to the options of a client already made. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        KEYS.add(keyBinding);
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1690 != null) {
            class_304[] all = java.util.Arrays.copyOf(client.field_1690.field_1839, client.field_1690.field_1839.length + 1);
            all[all.length - 1] = keyBinding;
            client.field_1690.field_1839 = all;
        }
        return keyBinding;
    }
}
