// Stand-in for building and running the mod here: a plain replacement of the loader API library, not its code.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Holds seven world render stages, each with a listener that calls every registered callback in
 * turn; Fabric API's class also has BEFORE_BLOCK_OUTLINE, BLOCK_OUTLINE and BEFORE_DEBUG_RENDER,
 * which this stub does not provide.
 */
public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class,
        ls -> (context) -> { for (Start l : ls) l.onStart(context); });
    public static final Event<AfterSetup> AFTER_SETUP = EventFactory.createArrayBacked(AfterSetup.class,
        ls -> (context) -> { for (AfterSetup l : ls) l.afterSetup(context); });
    public static final Event<BeforeEntities> BEFORE_ENTITIES = EventFactory.createArrayBacked(BeforeEntities.class,
        ls -> (context) -> { for (BeforeEntities l : ls) l.beforeEntities(context); });
    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class,
        ls -> (context) -> { for (AfterEntities l : ls) l.afterEntities(context); });
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(AfterTranslucent.class,
        ls -> (context) -> { for (AfterTranslucent l : ls) l.afterTranslucent(context); });
    public static final Event<Last> LAST = EventFactory.createArrayBacked(Last.class,
        ls -> (context) -> { for (Last l : ls) l.onLast(context); });
    public static final Event<End> END = EventFactory.createArrayBacked(End.class,
        ls -> (context) -> { for (End l : ls) l.onEnd(context); });

    @FunctionalInterface
    public interface Start { void onStart(WorldRenderContext context); }
    @FunctionalInterface
    public interface AfterSetup { void afterSetup(WorldRenderContext context); }
    @FunctionalInterface
    public interface BeforeEntities { void beforeEntities(WorldRenderContext context); }
    @FunctionalInterface
    public interface AfterEntities { void afterEntities(WorldRenderContext context); }
    @FunctionalInterface
    public interface AfterTranslucent { void afterTranslucent(WorldRenderContext context); }
    @FunctionalInterface
    public interface Last { void onLast(WorldRenderContext context); }
    @FunctionalInterface
    public interface End { void onEnd(WorldRenderContext context); }
}
