/*
 * Drives a Child of Cthulhu through one shared client run, in a fixed order: the Moon and Charm
 * costs, the board, domain packets for a late arrival, the Frenzy, fractures on a bitten target,
 * and the board's readiness line. The console, the player and the store's Abyss all carry over
 * from one test to the next, which is why the class sets a method order. By the asserted numbers,
 * a missing Abyss cost is paid from health at 10 Abyss per health point above 1. For example, 14
 * health is worth 130, which is what the first refusal reports.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.abilities.CthPiranha;
import dev.prince.grimwake.cthulhu.abilities.CthPiranhas;
import dev.prince.grimwake.cthulhu.abilities.FractureCombat;
import dev.prince.grimwake.cthulhu.abilities.FrenzyBalance;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_1667;
import net.minecraft.class_1738;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_5134;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A Child of Cthulhu picked through the chooser: the Moon and the Charm, the board, the domain's snapshots, the frenzy and its fractures. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChildOfCthulhuTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        // The player is given a patron grant after the pick so that later commands work; the pick
        // itself is asserted through the stored origin.
        console = new Console(true, run, line -> {}).start();
        p = console.join("Steve", 4);
        Chooser.pick(console, "Child of Cthulhu");
        assertEquals("cthulhu:child_of_cthulhu", CharacterStore.get(console.server).player(p.method_5667()).origin);
        console.run("/patron grant 1000");
    }

    /**
     * Returns the newest console line, where the chat reply of the most recent command lands.
     */
    private static String last() { return console.lines.get(console.lines.size() - 1); }

    /**
     * Reads p's current Abyss from the server's CthulhuStore.
     */
    private static int abyss() { return CthulhuStore.get(console.server).p(p).abyss; }

    @Test @Order(1)
    void moonAndCharmPayWhatTheAbyssLacksInHealth() {
        p.method_6033(14f);
        // With 0 Abyss and 14 health the Moon sees 130 of its 200, so the command is refused and
        // health stays as it is.
        console.run("/eldritch admin abyss 0");
        console.run("/eldritch moon");
        assertEquals("[chat] NEEDS 200 ABYSS \u00b7 ABYSS 130/800", last());
        // With 100 Abyss, the remaining 100 comes from health: 10 points, taking 14 down to 4, and
        // the Abyss is spent down to 0.
        console.run("/eldritch admin abyss 100");
        console.run("/eldritch moon");
        assertNotNull(CthulhuDomains.of(p));
        assertEquals(0, abyss());
        assertEquals(4f, p.method_6032(), 1e-4);

        p.method_6033(14f);
        // An armour piece: the stand-in's item table holds none.
        p.method_6122(class_1268.field_5808, new class_1799(new class_1738()));
        // The Charm's 25 Abyss is paid entirely from health since the Abyss is at 0: 2.5 points,
        // so 14 becomes 11.5, while the chat still reports 25 Abyss spent.
        console.run("/eldritch charm");
        assertTrue(console.lines.contains("[chat] Eldritch Charm I: spent 25 Abyss and 25% of the piece's durability. The next upgrade is 10 minutes away."),
            console.lines.toString());
        assertEquals(11.5f, p.method_6032(), 1e-4);
    }

    @Test @Order(2)
    void boardShowsTheMoonsOwnCost() throws Exception {
        console.run("/eldritch menu");
        // The board is given five ticks to appear before its button entities are looked up.
        for (int i = 0; i < 5; i++) console.tick();
        // This simulates using the first entity of the "m4-c-growth-b" button, which is meant to
        // point the caption at the Moon.
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            WorldMenus.get(p).findButton("m4-c-growth-b").entities().get(0), null);
        // The caption's text, as its text display shows it.
        Field text = Piece.class.getDeclaredField("text");
        // The caption's text is a private field of Piece, so it is read by reflection.
        text.setAccessible(true);
        Piece caption = WorldMenus.get(p).piece("creature-caption");
        assertEquals("MOON \u00b7 THE DROWNED MOON \u00b7 200 ABYSS", ((class_2561) text.get(caption)).getString());
    }

    @Test @Order(3)
    void risenMoonTellsAPlayerWhoWalksInLater() {
        // Joining within reach of a moon is answered at once; a player who joins far off and walks in waits for the snapshots.
        class_3222 alex = console.join("Alex", 0);
        // The console's player is set to p again so that later tests' commands still act for
        // Steve.
        console.player = p;
        // Alex is moved 300 blocks away and left for 20 ticks before the send log is cleared, so
        // only packets that follow the walk back toward the moon are counted.
        alex.method_5808(300, 64, 0, 0, 0);
        for (int i = 0; i < 20; i++) console.tick();
        Wire.SENT.clear();
        alex.method_5808(0, 64, 8, 0, 0);
        for (int i = 0; i < 20; i++) console.tick();
        // Passes only if some DOMAIN packet went to Alex after he came within reach.
        assertTrue(Wire.SENT.stream().anyMatch(s -> s.player() == alex && s.channel().equals(CthulhuNet.DOMAIN)));
    }

    @Test @Order(4)
    void frenzyIsCastThroughFrenzyBalance() {
        // Ends the Moon raised in the first test, so the Frenzy is cast without an active domain.
        console.run("/eldritch admin end");
        p.method_5808(0, 64, 0, 180, 0);
        p.method_6033(20f);
        // At 0 Abyss the whole Frenzy cost comes from health: 20 falls to 16.5, which is 35 Abyss
        // at 10 per point. This matches the 300-to-265 drop in CthulhuArtsTest.
        console.run("/eldritch admin abyss 0");
        console.run("/eldritch piranha");
        assertEquals(8, CthPiranhas.countFor(p.method_5667()));
        assertEquals(16.5f, p.method_6032(), 1e-4);
        // A second cast straight away is refused with the rest message instead of summoning more
        // fish.
        console.run("/eldritch piranha");
        assertEquals("[chat] FRENZY RESTS: 5s", last());
    }

    @Test @Order(5)
    void commandedBitesFractureAndTheDamageHandlerReadsIt() throws Exception {
        // The zombie's class is defined at runtime, so it is built through its reflected (entity
        // type, world) constructor.
        Class<?> type = patchedZombie();
        class_1309 zombie = (class_1309) type.getConstructor(class_1299.class, class_1937.class).newInstance(
            new class_1299<>(class_1642::new, class_1311.field_6302, class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        // The zombie is raised to 500 so that it outlasts the school's bites and the shot while
        // the fracture is being checked.
        zombie.method_5996(class_5134.field_23716).method_6192(500);
        zombie.method_6033(500f);
        zombie.method_5808(0, 64, -6, 0, 0);
        p.method_51469().method_8649(zombie);
        // The test ticks through FrenzyBalance.SUMMON_ONLY_TICKS before casting again; the next
        // line then checks that the school was aimed at the zombie.
        for (int i = 0; i < FrenzyBalance.SUMMON_ONLY_TICKS; i++) console.tick();
        console.run("/eldritch piranha");
        assertEquals(zombie.method_5667(), CthPiranhas.targetForTests(p.method_5667()));
        // The game's movement carries the school onto its target; the stand-in moves nothing.
        for (CthPiranha fish : CthPiranhas.of(p.method_5667())) fish.method_5808(0, 65, -6, 0, 0);
        // The loop runs AGGRO + 1 ticks so that the AGGRO threshold is fully passed before the
        // fracture modifier is looked for.
        for (int i = 0; i <= CthPiranhas.AGGRO; i++) console.tick();
        assertNotNull(zombie.method_5996(class_5134.field_23724).method_6199(FractureCombat.ARMOR_ID));

        // The recalled school's owner shoots the fractured zombie: the handlers run as its patched damage method calls them.
        class_1667 arrow = new class_1667();
        // The arrow is owned by p, so the shot's source traces back to the school's owner.
        arrow.method_7432(p);
        class_1282 shot = p.method_48923().method_48811(arrow, p);
        Method head = type.getDeclaredMethod("grimwake$riftDamage", float.class, class_1282.class, float.class);
        Method tail = type.getDeclaredMethod("grimwake$riftAfter", class_1282.class, float.class, CallbackInfoReturnable.class);
        head.setAccessible(true);
        tail.setAccessible(true);
        // The head handler returns the raised damage, which must lie above the base 10 and at most
        // 10 times the multiplier at MAX_STACKS.
        float boosted = (float) head.invoke(zombie, 10f, shot, 10f);
        assertTrue(boosted > 10f && boosted <= 10f * FractureCombat.followupMultiplier(FractureCombat.MAX_STACKS), "" + boosted);
        int before = abyss();
        // The real method_5643 is called while the callback is being built, so it runs before the
        // tail handler, in the same order as in the patched method. The tail then reads its
        // result.
        zombie.field_6008 = 0;
        tail.invoke(zombie, shot, boosted, new CallbackInfoReturnable<>("method_5643", true, zombie.method_5643(shot, boosted)));
        // The tail handler must credit p with Abyss for the hit on the fractured zombie.
        assertTrue(abyss() > before);
        // The loop runs DURATION + 1 ticks so the fracture runs out and its modifier is removed.
        for (int i = 0; i <= FractureCombat.DURATION; i++) console.tick();
        assertNull(zombie.method_5996(class_5134.field_23724).method_6199(FractureCombat.ARMOR_ID));
    }

    @Test @Order(6)
    void boardSaysMoonReadyExactlyWhenTheMoonRises() throws Exception {
        // The Moon ended in test 4 has recovered.
        CthulhuStore.get(console.server).p(p).moonReady = 0;
        // 90 Abyss and 5 health make 130 of the Moon's 200; 50 Abyss and full health make 240.
        p.method_6033(5f);
        // 90 Abyss plus 40 from 5 health gives 130, short of 200. The board and the command must
        // both show NEEDS, and no domain is raised.
        console.run("/eldritch admin abyss 90");
        String status = boardStatus();
        assertTrue(status.startsWith("NEEDS 200 ABYSS \u00b7 ABYSS 90 / 800"), status);
        console.run("/eldritch moon");
        assertTrue(last().startsWith("[chat] NEEDS 200 ABYSS"), last());
        assertNull(CthulhuDomains.of(p));

        p.method_6033(20f);
        // 50 Abyss plus 190 from 20 health gives 240, which covers 200. The board says MOON READY
        // and the Moon does rise.
        console.run("/eldritch admin abyss 50");
        status = boardStatus();
        assertTrue(status.startsWith("MOON READY \u00b7 ABYSS 50 / 800"), status);
        console.run("/eldritch moon");
        assertNotNull(CthulhuDomains.of(p));
    }

    /** The board's status line, as its text display shows it on a freshly opened board. */
    private static String boardStatus() throws Exception {
        // The board is closed and opened again so that its status line is built from the current
        // Abyss and health, not left over from an earlier opening.
        WorldMenus.closeNow(p);
        console.run("/eldritch menu");
        for (int i = 0; i < 5; i++) console.tick();
        Field text = Piece.class.getDeclaredField("text");
        text.setAccessible(true);
        return ((class_2561) text.get(WorldMenus.get(p).piece("m4-status"))).getString();
    }

    /** A zombie as the host's mixin step leaves every living entity: FractureDamageMixin's field and handlers on it. */
    private static Class<?> patchedZombie() throws Exception {
        // The mixin's compiled class is read from the test classpath, and every reference to its
        // own name is remapped to the host name.
        String mixin = "dev/prince/grimwake/riftbalance/mixin/FractureDamageMixin", host = "dev/prince/grimwake/cthulhu/PatchedZombie";
        ClassNode node = new ClassNode();
        try (InputStream in = ChildOfCthulhuTest.class.getClassLoader().getResourceAsStream(mixin + ".class")) {
            new ClassReader(in).accept(new ClassRemapper(node, new SimpleRemapper(mixin, host)), 0);
        }
        // The class becomes public and extends class_1642, so its fields and handlers sit on a
        // real zombie.
        node.access = Opcodes.ACC_PUBLIC;
        node.superName = "net/minecraft/class_1642";
        // The mixin's own constructors are dropped and replaced by one that only passes (entity
        // type, world) on to the superclass.
        node.methods.removeIf(m -> m.name.equals("<init>"));
        String desc = "(Lnet/minecraft/class_1299;Lnet/minecraft/class_1937;)V";
        MethodVisitor init = node.visitMethod(Opcodes.ACC_PUBLIC, "<init>", desc, null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitVarInsn(Opcodes.ALOAD, 2);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, node.superName, "<init>", desc, false);
        init.visitInsn(Opcodes.RETURN);
        // The stack limit of 3 covers this plus two arguments, and the local limit of 3 covers the
        // same slots. The body has no branches, so ClassWriter(0) needs no computed frames.
        init.visitMaxs(3, 3);
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        byte[] bytes = writer.toByteArray();
        // A child loader of the test's loader defines the bytes, so class_1642 and the mod's types
        // resolve from the parent. The null name is taken from the bytes.
        return new ClassLoader(ChildOfCthulhuTest.class.getClassLoader()) {
            Class<?> define() { return defineClass(null, bytes, 0, bytes.length); }
        }.define();
    }
}
