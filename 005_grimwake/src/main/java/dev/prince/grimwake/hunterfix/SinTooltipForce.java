package dev.prince.grimwake.hunterfix;

import java.util.Optional;

import net.minecraft.class_1799;

/**
 * Tracks whether Grimwake's optional Simply Tooltips content adapter owns the stack
 * currently being rendered.
 */
public final class SinTooltipForce {

    /**
     * volatile so every thread sees the latest value without locking.
     */
    private static volatile boolean ours;
    static final String ADAPTER = "Grimwake optional Simply Tooltips content adapter";

    private SinTooltipForce() {
    }

    private static class_1799 stack = class_1799.field_8037;

    /** Records the provider found for a stack; ownership stays while the same stack is seen. */
    public static void found(class_1799 s, Object optional) {
        // Anything other than a non-empty Optional counts as no provider.
        Object provider = optional instanceof Optional<?> o ? o.orElse(null) : null;
        boolean mine = provider != null && ADAPTER.equals(String.valueOf(provider));
        if (mine) {
            ours = true;
            stack = s == null ? class_1799.field_8037 : s;
        } else if (s == null || !class_1799.method_7973(s, stack)) {
            ours = false;
            stack = class_1799.field_8037;
        }
    }

    public static boolean forced() {
        return ours && !offForTests;
    }

    public static boolean oursForTests() {
        return ours;
    }

    public static volatile boolean offForTests;
}
