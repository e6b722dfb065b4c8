// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_3917;

public class ExtendedScreenHandlerType<T extends class_1703> extends class_3917<T> {
    @FunctionalInterface
    public interface ExtendedFactory<T extends class_1703> {
        T create(int syncId, class_1661 inventory, class_2540 buf);
    }

    private final ExtendedFactory<T> factory;

    public ExtendedScreenHandlerType(ExtendedFactory<T> factory) { this.factory = factory; }

    public T create(int syncId, class_1661 inventory, class_2540 buf) { return factory.create(syncId, inventory, buf); }
}
