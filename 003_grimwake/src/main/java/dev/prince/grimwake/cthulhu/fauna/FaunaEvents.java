package dev.prince.grimwake.cthulhu.fauna;

import dev.prince.grimwake.cthulhu.CthulhuDomain;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1308;
import net.minecraft.class_1309;

/**
 * Domain fauna events. Both pass the dome the creature belongs to.
 */
public final class FaunaEvents {
    private FaunaEvents() {
    }

    /** A domain creature has killed {@code victim}. */
    public interface Kill {
        void onKill(CthulhuDomain dome, class_1308 fauna, class_1309 victim);
    }

    /**
     * Listeners run in registration order. An exception in one skips the rest and reaches the
     * caller.
     */
    public static final Event<Kill> KILL = EventFactory.createArrayBacked(Kill.class,
            listeners -> (dome, fauna, victim) -> {
                for (Kill k : listeners) k.onKill(dome, fauna, victim);
            });

    public interface Bite {
        /** A domain creature has struck {@code victim}; {@code dealt} is the damage. */
        void onBite(CthulhuDomain dome, class_1308 fauna, class_1309 victim, float dealt);
    }

    /**
     * Dispatch works like KILL: in order, and a throwing listener stops the others.
     */
    public static final Event<Bite> BITE = EventFactory.createArrayBacked(Bite.class,
            listeners -> (dome, fauna, victim, dealt) -> {
                for (Bite k : listeners) k.onBite(dome, fauna, victim, dealt);
            });
}
