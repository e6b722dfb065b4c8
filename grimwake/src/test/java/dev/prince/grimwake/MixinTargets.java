package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** What the host's mixin step needs of the built target, which the stand-in does not apply: each selector names a
 *  method the class holds, an Inject handler takes that method's parameters, and a string @Constant is one it loads. */
final class MixinTargets {
    private MixinTargets() {}

    /** The mixin's @Mixin target is given too, as that annotation is not kept at run time. */
    static void check(Class<?> mixin, Class<?> built) throws Exception {
        ClassNode target = new ClassNode();
        try (InputStream in = built.getClassLoader().getResourceAsStream(Type.getInternalName(built) + ".class")) {
            new ClassReader(in).accept(target, 0);
        }
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            ModifyConstant modify = handler.getAnnotation(ModifyConstant.class);
            for (String selector : inject != null ? inject.method() : modify != null ? modify.method() : new String[0]) {
                MethodNode method = target.methods.stream().filter(m -> selector.equals(m.name + m.desc)).findFirst().orElse(null);
                assertNotNull(method, selector + " is not in the built " + target.name);
                if (inject != null) {
                    Type[] params = Type.getArgumentTypes(handler);
                    assertArrayEquals(Type.getArgumentTypes(method.desc), Arrays.copyOf(params, params.length - 1), handler.getName());
                }
                if (modify != null) for (Constant constant : modify.constant()) {
                    if (constant.stringValue().isEmpty()) continue;
                    boolean held = false;
                    for (AbstractInsnNode insn : method.instructions) held |= insn instanceof LdcInsnNode ldc && constant.stringValue().equals(ldc.cst);
                    assertTrue(held, selector + " holds no \"" + constant.stringValue() + "\"");
                }
            }
        }
    }
}
