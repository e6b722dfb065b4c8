package dev.prince.grimwake.lichdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1320;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8110;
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

/** The Death Knight bonus in the damage a zombie takes from a started lich's magic, through the damage hook's handler. */
class LichSpellScaleTest {
    @TempDir Path run;

    @Test
    void startedLichsMagicHitsWithTheUnholyBonus() throws Exception {
        // Eternal Attributes' unholy power, which its mod registers and gives players: 20 points is a bonus of 1.0.
        class_1320 unholy = class_2378.method_10230(class_7923.field_41190, LichDeathKnight.UNHOLY, new class_1320("attribute.unholy", 0, 0, 1024));
        FabricDefaultAttributeRegistry.register(class_1299.field_6097, class_1657.method_26956().method_26868(unholy, 20));
        Console console = new Console(false, run, line -> {}).start();
        class_3222 lich = console.join("Steve", 4);
        class_269 board = lich.method_7327();
        board.method_1180("Steve", board.method_1168("li.started", class_274.field_1468, class_2561.method_43470("li.started"),
                class_274.class_275.field_1472)).method_1128(1);
        console.run("/lichdk info");
        assertTrue(console.lines.get(console.lines.size() - 1).contains("Now: magic x2.00"), console.lines.toString());

        class_1309 zombie = patchedZombie(lich.method_51469());
        lich.method_51469().method_8649(zombie);
        // A damage type that the data pack files under grimwake:lich_flat.
        class_6880<class_8110> lichFlat = new class_6880<>() {
            public boolean method_40220(class_6862 tag) { return tag == LichDeathKnight.LICH_MAGIC; }
        };
        float health = zombie.method_6032();
        assertTrue(damage(zombie, new class_1282(lichFlat, lich), 3f));
        assertEquals(health - 6f, zombie.method_6032(), 1e-4);
        // Other damage from the same lich is left as it is.
        zombie.field_6008 = 0;
        assertTrue(damage(zombie, new class_1282(null, lich), 3f));
        assertEquals(health - 9f, zombie.method_6032(), 1e-4);
    }

    /** What the patched class_1309.method_5643 does: its amount first goes through the mixin's handler. */
    private static boolean damage(class_1309 victim, class_1282 source, float amount) throws Exception {
        Method handler = victim.getClass().getDeclaredMethod("grimwake$lichdkSpell", float.class, class_1282.class, float.class);
        handler.setAccessible(true);
        return victim.method_5643(source, (float) handler.invoke(victim, amount, source, amount));
    }

    /** A zombie whose class holds the mixin's handler, as the game's mixin step merges it into class_1309. */
    private static class_1309 patchedZombie(class_1937 world) throws Exception {
        String mixin = "dev/prince/grimwake/lichdk/mixin/LichSpellScaleMixin", name = "dev/prince/grimwake/lichdk/PatchedZombie";
        ClassNode read = new ClassNode(), node = new ClassNode();
        try (InputStream in = LichSpellScaleTest.class.getClassLoader().getResourceAsStream(mixin + ".class")) {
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
