// Stand-in for building and running the mod here: a plain replacement of GeckoLib, not its code.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/** One named animation channel of an animatable; its handler picks what it plays. */
public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    final String name;
    protected final int transitionLength;
    protected final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected RawAnimation triggeredAnimation;
    protected QueuedAnimation currentAnimation;
    protected State animationState = State.STOPPED;
    protected boolean shouldResetTick;
    protected double tickOffset;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    /** Registers an animation that can be started by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts a registered triggerable animation; false when the name is unknown. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        return true;
    }

    /** Drops what is playing so the next pick starts fresh. */
    public void forceAnimationReset() {
        currentAnimation = null;
        animationState = State.STOPPED;
    }

    public QueuedAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    public State getAnimationState() {
        return animationState;
    }

    /** The tick the controller plays at, from the animatable's tick. */
    protected double adjustTick(double tick) {
        return tick;
    }

    /** Picks what the controller plays, from the state it is given. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    /** A baked animation queued to play. */
    public record QueuedAnimation(Animation animation) {
    }

    public enum State {
        RUNNING,
        STOPPED
    }
}
