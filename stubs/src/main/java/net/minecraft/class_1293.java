// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** One effect on one entity: its type, ticks left (-1 for ever), amplifier and how it shows. */
public class class_1293 {
    private final class_1291 type;
    private int duration;
    private final int amplifier;
    private final boolean ambient, showParticles, showIcon;

    public int method_5578() { return amplifier; }
    public class_1291 method_5579() { return type; }

    public static class_1293 method_5583(class_2487 a0) {
        class_1291 type = class_7923.field_41174.method_10223(class_2960.method_12829(a0.method_10558("id")));
        if (type == null) return null;
        return new class_1293(type, a0.method_10550("Duration"), a0.method_10571("Amplifier"), a0.method_10577("Ambient"),
                a0.method_10577("ShowParticles"), a0.method_10577("ShowIcon"));
    }

    public class_2487 method_5582(class_2487 a0) {
        a0.method_10582("id", String.valueOf(class_7923.field_41174.method_10221(type)));
        a0.method_10567("Amplifier", (byte) amplifier);
        a0.method_10569("Duration", duration);
        a0.method_10556("Ambient", ambient);
        a0.method_10556("ShowParticles", showParticles);
        a0.method_10556("ShowIcon", showIcon);
        return a0;
    }

    public int method_5584() { return duration; }
    public boolean method_5591() { return ambient; }
    public boolean method_5581() { return showParticles; }
    public boolean method_5592() { return showIcon; }
    public boolean method_48559() { return duration == -1; }

    /** One tick on the entity: applies the effect when its type says so; false once it has run out. */
    public boolean method_5585(class_1309 entity) {
        if (duration == 0) return false;
        if (type.method_5552(duration, amplifier)) type.method_5572(entity, amplifier);
        if (duration > 0) duration--;
        return duration != 0;
    }

    public class_1293() { this(null, 0); }
    public class_1293(class_1291 a0, int a1) { this(a0, a1, 0); }
    public class_1293(class_1291 a0, int a1, int a2) { this(a0, a1, a2, false, true); }
    public class_1293(class_1291 a0, int a1, int a2, boolean a3, boolean a4) { this(a0, a1, a2, a3, a4, a4); }

    public class_1293(class_1291 a0, int a1, int a2, boolean a3, boolean a4, boolean a5) {
        this.type = a0;
        this.duration = a1;
        this.amplifier = a2;
        this.ambient = a3;
        this.showParticles = a4;
        this.showIcon = a5;
    }
}
