// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.event;

import net.minecraft.class_2960;

/** Holds its listeners by phase; invoker() calls them in phase order. */
public abstract class Event<T> {
    public static final class_2960 DEFAULT_PHASE = new class_2960("fabric", "default");
    protected volatile T invoker;

    public final T invoker() { return invoker; }

    public abstract void register(T listener);

    public void register(class_2960 phase, T listener) { register(listener); }

    public void addPhaseOrdering(class_2960 firstPhase, class_2960 secondPhase) {}
}
