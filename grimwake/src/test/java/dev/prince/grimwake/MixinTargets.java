/*
 * Test helpers that handle mixin classes with ASM rather than through the mixin runtime. check
 * reads the built target's bytes and uses JUnit assertions to match each @Inject or
 * @ModifyConstant handler's selectors, its parameter types and its string constants against them.
 * patchedZombie copies a mixin's bytecode under a new name, moves it onto the zombie class with a
 * constructor that only calls super, and defines the result, so its handler methods can be called
 * directly on a live entity.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1937;
import net.minecraft.class_4048;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** What the host's mixin step needs of the built target, which the stand-in does not apply: each selector names a
 *  method the class holds, an Inject handler takes that method's parameters, and a string @Constant is one it loads. */
public final class MixinTargets {
    private MixinTargets() {}

    /** The mixin's @Mixin target is given too, as that annotation is not kept at run time. */
    static void check(Class<?> mixin, Class<?> built) throws Exception {
        ClassNode target = new ClassNode();
        // The class file is looked up through the built class's own loader by internal name; for
        // example, a.b.C is read from a/b/C.class.
        try (InputStream in = built.getClassLoader().getResourceAsStream(Type.getInternalName(built) + ".class")) {
            new ClassReader(in).accept(target, 0);
        }
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            ModifyConstant modify = handler.getAnnotation(ModifyConstant.class);
            // A method with neither annotation gives an empty selector list and is skipped.
            // Selectors are compared with name plus descriptor, so each one must spell out the
            // full descriptor, such as foo(F)V, and not just the name.
            for (String selector : inject != null ? inject.method() : modify != null ? modify.method() : new String[0]) {
                MethodNode method = target.methods.stream().filter(m -> selector.equals(m.name + m.desc)).findFirst().orElse(null);
                assertNotNull(method, selector + " is not in the built " + target.name);
                if (inject != null) {
                    Type[] params = Type.getArgumentTypes(handler);
                    // The last parameter of an Inject handler is the callback info, so it is
                    // dropped before comparing: a target taking (float) needs a handler taking
                    // (float, callback). A handler with no parameters would make copyOf throw on a
                    // length of -1.
                    assertArrayEquals(Type.getArgumentTypes(method.desc), Arrays.copyOf(params, params.length - 1), handler.getName());
                }
                if (modify != null) for (Constant constant : modify.constant()) {
                    // Constants with no string value are skipped; only string constants are looked
                    // for among the method's LDC instructions.
                    if (constant.stringValue().isEmpty()) continue;
                    boolean held = false;
                    // Once an LDC loads an equal string, held stays true; the scan always runs to
                    // the end of the method.
                    for (AbstractInsnNode insn : method.instructions) held |= insn instanceof LdcInsnNode ldc && constant.stringValue().equals(ldc.cst);
                    assertTrue(held, selector + " holds no \"" + constant.stringValue() + "\"");
                }
            }
        }
    }

    /** A zombie whose class holds the handlers of a mixin on class_1309 (its internal name), as the game's mixin step
     *  merges them into the target. */
    public static class_1309 patchedZombie(String mixin, class_1937 world) throws Exception {
        // The new name keeps the mixin's simple name in this package, so
        // dev/prince/grimwake/mixin/RaceProjectileMixin becomes
        // dev/prince/grimwake/PatchedRaceProjectileMixin; defineClass on this class's lookup needs
        // that same package.
        String name = "dev/prince/grimwake/Patched" + mixin.substring(mixin.lastIndexOf('/') + 1);
        ClassNode read = new ClassNode(), node = new ClassNode();
        try (InputStream in = MixinTargets.class.getClassLoader().getResourceAsStream(mixin + ".class")) {
            new ClassReader(in).accept(read, 0);
        }
        // Remapping renames every reference to the mixin class, so handlers that refer to their
        // own class now point to the new one.
        read.accept(new ClassRemapper(node, new SimpleRemapper(mixin, name)));
        // Replacing the flags outright leaves the class public and not abstract, so it can be
        // instantiated.
        node.access = Opcodes.ACC_PUBLIC;
        node.superName = "net/minecraft/class_1642";
        // The mixin's constructors call its old superclass, so they are removed and replaced by a
        // two-argument constructor that forwards the entity type and world to the zombie's.
        node.methods.removeIf(m -> m.name.equals("<init>"));
        MethodNode init = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", "(Lnet/minecraft/class_1299;Lnet/minecraft/class_1937;)V", null, null);
        // Loads this, the entity type and the world from slots 0 to 2 for the super call.
        for (int i = 0; i < 3; i++) init.instructions.add(new VarInsnNode(Opcodes.ALOAD, i));
        init.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, node.superName, "<init>", init.desc, false));
        init.instructions.add(new InsnNode(Opcodes.RETURN));
        node.methods.add(init);
        // COMPUTE_MAXS fills in the maximum stack and locals for the hand-built constructor.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        Class<?> type = MethodHandles.lookup().defineClass(writer.toByteArray());
        // The entity type is only handed to the constructor, which is called by reflection, so its
        // factory can be null.
        return (class_1309) type.getConstructor(class_1299.class, class_1937.class).newInstance(
                new class_1299<>(null, class_1311.field_6302, class_4048.method_18384(0.6f, 1.95f)), world);
    }
}
