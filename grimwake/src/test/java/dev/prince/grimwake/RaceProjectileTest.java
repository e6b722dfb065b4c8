package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1667;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** The race's projectile bonus in a player's arrow hit on a zombie, through RaceProjectileMixin's damage hook. */
class RaceProjectileTest {
    @TempDir Path run;

    @Test
    void skeletonsArrowHitsWithTheRaceBonusUnlessPaused() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.body = "skeleton";
        c.confirmed = true;

        class_1309 zombie = patchedZombie(p.method_51469());
        class_1282 arrow = p.method_48923().method_48811(new class_1667(p.method_51469(), p), p);
        // The chooser's PROJECTILE line for a skeleton: +30%.
        assertEquals(4f * 1.3f, amount(zombie, arrow, 4f), 1e-4);
        c.paused = true;
        assertEquals(4f, amount(zombie, arrow, 4f));
    }

    /** What the patched class_1309.method_5643 does first: its amount goes through the mixin's handler. */
    private static float amount(class_1309 victim, class_1282 source, float amount) throws Exception {
        Method handler = victim.getClass().getDeclaredMethod("grimwake$raceProjectile", float.class, class_1282.class, float.class);
        handler.setAccessible(true);
        return (float) handler.invoke(victim, amount, source, amount);
    }

    /** A zombie whose class holds the mixin's handler, as the game's mixin step merges it into class_1309. */
    private static class_1309 patchedZombie(class_1937 world) throws Exception {
        String mixin = "dev/prince/grimwake/mixin/RaceProjectileMixin", name = "dev/prince/grimwake/RangedPatchedZombie";
        ClassNode read = new ClassNode(), node = new ClassNode();
        try (InputStream in = RaceProjectileTest.class.getClassLoader().getResourceAsStream(mixin + ".class")) {
            new ClassReader(in).accept(read, 0);
        }
        read.accept(new ClassRemapper(node, new SimpleRemapper(mixin, name)));
        node.access = Opcodes.ACC_PUBLIC;
        node.superName = "net/minecraft/class_1642";
        node.methods.removeIf(m -> m.name.equals("<init>"));
        MethodNode init = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", "(Lnet/minecraft/class_1299;Lnet/minecraft/class_1937;)V", null, null);
        for (int i = 0; i < 3; i++) init.instructions.add(new VarInsnNode(Opcodes.ALOAD, i));
        init.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, node.superName, "<init>", init.desc, false));
        init.instructions.add(new InsnNode(Opcodes.RETURN));
        node.methods.add(init);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        Class<?> type = MethodHandles.lookup().defineClass(writer.toByteArray());
        return (class_1309) type.getConstructor(class_1299.class, class_1937.class).newInstance(
                new class_1299<>(null, class_1311.field_6302, class_4048.method_18384(0.6f, 1.95f)), world);
    }
}
