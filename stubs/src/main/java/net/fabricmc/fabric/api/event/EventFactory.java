// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.class_2960;

public final class EventFactory {
    private EventFactory() {}

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new PhasedEvent<>(type, invokerFactory);
    }

    /**
     * The emptyInvoker argument is ignored here, so with no listeners the factory is applied to an
     * empty array, whereas Fabric API hands back emptyInvoker in that case.
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        return new PhasedEvent<>(type, invokerFactory);
    }

    /** Listeners kept per phase; phases ordered by the orderings added, the rest by first use. */
    static final class PhasedEvent<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> factory;
        private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();
        private final Map<class_2960, Set<class_2960>> after = new HashMap<>();

        PhasedEvent(Class<? super T> type, Function<T[], T> factory) {
            this.type = type;
            this.factory = factory;
            phases.put(DEFAULT_PHASE, new ArrayList<>());
            rebuild();
        }

        @Override public void register(T listener) { register(DEFAULT_PHASE, listener); }

        /**
         * This stub accepts a null listener or phase without a check; Fabric API throws on either.
         */
        @Override public synchronized void register(class_2960 phase, T listener) {
            phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
            rebuild();
        }

        /**
         * Ordering a phase after itself passes silently here; Fabric API throws an exception.
         */
        @Override public synchronized void addPhaseOrdering(class_2960 first, class_2960 second) {
            phases.computeIfAbsent(first, p -> new ArrayList<>());
            phases.computeIfAbsent(second, p -> new ArrayList<>());
            after.computeIfAbsent(second, p -> new LinkedHashSet<>()).add(first);
            rebuild();
        }

        private void visit(class_2960 phase, Set<class_2960> done, List<class_2960> order) {
            if (!done.add(phase)) return;
            for (class_2960 before : after.getOrDefault(phase, Set.of())) visit(before, done, order);
            order.add(phase);
        }

        @SuppressWarnings("unchecked")
        private void rebuild() {
            List<class_2960> order = new ArrayList<>();
            Set<class_2960> done = new HashSet<>();
            for (class_2960 phase : phases.keySet()) visit(phase, done, order);
            List<T> all = new ArrayList<>();
            for (class_2960 phase : order) all.addAll(phases.get(phase));
            T[] array = (T[]) Array.newInstance(type, all.size());
            invoker = factory.apply(all.toArray(array));
        }
    }
}
