// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

public class class_1309 extends class_1297 {
    /** Its type's loot table id, {@code <namespace>:entities/<path>}. */
    public class_2960 method_5989() { class_2960 id = class_7923.field_41177.method_10221(method_5864()); return new class_2960(id.method_12836(), "entities/" + id.method_12832()); }
    public class_1324 method_5996(class_1320 a0) { return attributes.method_26842(a0); }
    public class_1799 method_5998(class_1268 a0) { return method_6118(a0 == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171); }
    public boolean method_5999() { return false; }
    public int method_6003() { return 0; }
    /**
     * A knockback of the strength (lessened by its knockback resistance) away from the direction (x, z): half its
     * horizontal velocity is kept and the push taken off it; on the ground it is also lifted, by at most 0.4.
     */
    public void method_6005(double a0, double a1, double a2) {
        double strength = a0 * (1 - method_26825(class_5134.field_23718));
        if (strength <= 0) return;
        class_243 v = method_18798(), push = new class_243(a1, 0, a2).method_1029().method_1021(strength);
        method_18800(v.field_1352 / 2 - push.field_1352, method_24828() ? Math.min(0.4, v.field_1351 / 2 + strength) : v.field_1351, v.field_1350 / 2 - push.field_1350);
    }
    public void method_6007() { }
    public int method_6014() { return field_6222; }
    public void method_6015(class_1309 a0) { attacker = a0; lastAttackedTime = field_6012; }
    public boolean method_6016(class_1291 a0) {
        class_1293 removed = effects.remove(a0);
        if (removed == null) return false;
        a0.method_5562(this, attributes, removed.method_5578());
        return true;
    }
    /** Starts using the stack in that hand, for its maximum use time, unless it is empty or one is in use already. */
    public void method_6019(class_1268 a0) {
        class_1799 stack = method_5998(a0);
        if (stack.method_7960() || method_6115()) return;
        field_6277 = stack;
        field_6222 = stack.method_7935();
        method_6085(1, true);
        method_6085(2, a0 == class_1268.field_5810);
    }
    /** Stops using any stack. */
    public void method_6021() {
        field_6277 = class_1799.field_8037;
        field_6222 = 0;
        method_6085(1, false);
        method_6085(2, false);
    }
    public float method_6024(float a0) { return 0f; }
    public void method_6025(float a0) { if (health > 0) method_6033(health + a0); }
    public java.util.Collection<class_1293> method_6026() { return effects.values(); }
    public class_1799 method_6030() { return field_6277; }
    public float method_6032() { return health; }
    public void method_6033(float a0) { health = Math.max(0, Math.min(method_6063(), a0)); }
    public float method_6036(class_1282 a0, float a1) { return 0f; }
    public void method_6043() { }
    public class_1310 method_6046() { return DEFAULT_GROUP; }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public boolean method_6049(class_1293 a0) { return true; }
    public class_5819 method_6051() { return field_5974; }
    public class_1309 method_6052() { return attacking; }
    public float method_6055(float a0) { return 0f; }
    /** A clear line through the world's blocks from this eye to the other's, in the same world. */
    public boolean method_6057(class_1297 a0) {
        return a0.method_37908() == method_37908() && method_37908().method_17742(new class_3959(method_33571(), a0.method_33571(),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, this)).method_17783() == class_239.class_240.field_1333;
    }
    public class_1268 method_6058() { return null; }
    public boolean method_6059(class_1291 a0) { return effects.containsKey(a0); }
    public boolean method_6061(class_1282 a0) { return false; }
    public float method_6063() { return (float) method_26825(class_5134.field_23716); }
    public class_1309 method_6065() { return attacker; }
    public float method_6067() { return absorption; }
    public class_1306 method_6068() { return class_1306.field_6183; }
    /** Lets go of the stack in use: its item hears of it with the ticks of use left, and the use ends. */
    public void method_6075() {
        if (!field_6277.method_7960()) field_6277.method_7909().method_7840(field_6277, method_37908(), this, field_6222);
        method_6021();
    }
    /** Death: the loader API's after-death listeners hear of it. */
    public void method_6078(class_1282 a0) {
        if (dead) return;
        dead = true;
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, a0);
    }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1282 method_6081() { return null; }
    public boolean method_6082(double a0, double a1, double a2, boolean a3) { return false; }
    public int method_6083() { return lastAttackTime; }
    public boolean method_6086() { return false; }
    public void method_6091(class_243 a0) { }
    public boolean method_6092(class_1293 a0) { return method_37222(a0, null); }
    public boolean method_6094() { return false; }
    public boolean method_6095(class_1282 a0) { return false; }
    public int method_6096() { return (int) Math.floor(method_26825(class_5134.field_23724)); }
    public void method_6100(boolean a0) { }
    public boolean method_6101() { return false; }
    public void method_6103(class_1297 a0, int a1) { }
    public void method_6104(class_1268 a0) { }
    public void method_6105(class_1282 a0, float a1) { }
    public boolean method_6109() { return false; }
    public class_1293 method_6112(class_1291 a0) { return effects.get(a0); }
    public boolean method_6113() { return false; }
    public void method_6114(class_1297 a0) { attacking = a0 instanceof class_1309 l ? l : null; lastAttackTime = field_6012; }
    public boolean method_6115() { return (livingFlags & 1) != 0; }
    /** Sets or clears the given bits of the living flags (1: using an item, 2: off hand, 4: riptide). */
    protected void method_6085(int a0, boolean a1) { livingFlags = (byte) (a1 ? livingFlags | a0 : livingFlags & ~a0); }
    public int method_6117() { return lastAttackedTime; }
    public class_1799 method_6118(class_1304 a0) { return equipment.getOrDefault(a0, class_1799.field_8037); }
    public boolean method_6121(class_1297 a0) { return false; }
    public void method_6122(class_1268 a0, class_1799 a1) { method_5673(a0 == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, a1); }
    public boolean method_6123() { return false; }
    /** Who gets the kill: the player who hit it in the last 100 ticks, else its attacker. */
    public class_1309 method_6124() { return field_6258 != null ? field_6258 : attacker; }
    public void method_6125(float a0) { }
    public class_5131 method_6127() { return attributes; }
    public boolean method_6128() { return false; }
    protected void method_16077(class_1282 a0, boolean a1) { }
    public void method_16078() { }
    /** Any other living entity that is not a spectator. */
    public boolean method_18395(class_1309 a0) { return a0 != this && a0.method_5805() && !a0.method_7325(); }
    public java.util.Optional<class_2338> method_18398() { return null; }
    public void method_18399() { }
    public void method_18400() { }
    public void method_18402(class_2338 a0) { }
    public class_1799 method_18808(class_1799 a0) { return class_1799.field_8037; }
    public void method_18865(class_1799 a0, class_1937 a1, class_1309 a2) { }
    public class_1799 method_18866(class_1937 a0, class_1799 a1) { return a1; }
    public class_4095<?> method_18868() { return brain; }
    public void method_20235(class_1304 a0) { }
    public void method_20236(class_1268 a0) { }
    public void method_23667(class_1268 a0, boolean a1) { }
    protected void method_23883() { }
    public double method_26825(class_1320 a0) { return attributes.method_26852(a0); }
    public double method_26826(class_1320 a0) { return attributes.method_26856(a0); }
    public boolean method_29504() { return health <= 0; }
    public boolean method_33190() { return false; }
    public void method_36977(class_1282 a0, float a1) { }
    /** Adds the effect, or upgrades the one of its type (a higher amplifier, or a longer time at the same one). */
    public boolean method_37222(class_1293 a0, class_1297 a1) {
        if (!method_6049(a0)) return false;
        class_1291 type = a0.method_5579();
        class_1293 old = effects.get(type);
        if (old != null) {
            boolean longer = old.method_5584() != -1 && (a0.method_5584() == -1 || a0.method_5584() > old.method_5584());
            if (a0.method_5578() < old.method_5578() || a0.method_5578() == old.method_5578() && !longer) return false;
            type.method_5562(this, attributes, old.method_5578());
        }
        effects.put(type, a0);
        type.method_5555(this, attributes, a0.method_5578());
        return true;
    }
    public float method_37416() { return 0f; }
    public long method_51851() { return 0; }
    public float field_6212;
    public int field_6213;
    public float field_6220;
    public int field_6222;
    public float field_6229;
    public int field_6235;
    public int field_6238;
    public float field_6241;
    public float field_6243;
    public float field_6250;
    public float field_6251;
    public boolean field_6252;
    public float field_6253;
    public int field_6254;
    public class_1657 field_6258;
    public float field_6259;
    public float field_6264;
    public class_1268 field_6266;
    public class_1799 field_6277 = class_1799.field_8037;
    public int field_6279;
    public boolean field_6282;
    public float field_6283;
    public final class_8080 field_42108 = new class_8080();
    /** The group of entities that are neither undead, arthropods, illagers nor aquatic. */
    private static final class_1310 DEFAULT_GROUP = new class_1310();
    private final class_5131 attributes;
    private final java.util.Map<class_1291, class_1293> effects = new java.util.LinkedHashMap<>();
    private final java.util.Map<class_1304, class_1799> equipment = new java.util.EnumMap<>(class_1304.class);
    private final class_4095<?> brain = new class_4095<>();
    private float health, absorption;
    private boolean dead;
    private class_1309 attacker, attacking;
    private int lastAttackedTime, lastAttackTime;
    private byte livingFlags;

    public boolean method_5805() { return !method_31481() && health > 0; }
    public void method_5673(class_1304 a0, class_1799 a1) { equipment.put(a0, a1); }
    public void method_5847(float a0) { field_6241 = a0; }
    public void method_5636(float a0) { field_6283 = a0; }
    public float method_43078() { return field_6283; }

    /**
     * Damage as the game takes it: the loader API's allow-damage listeners may refuse it; for 10 ticks after a
     * hit only the part above that hit counts; armor lessens it, absorption takes it first; at 0 health the
     * allow-death listeners decide whether the entity dies.
     */
    public boolean method_5643(class_1282 a0, float a1) {
        if (method_5679(a0) || health <= 0 || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, a0, a1)) return false;
        float amount = a1;
        if (field_6008 > 10) {
            if (a1 <= field_6253) return false;
            amount = a1 - field_6253;
        } else {
            field_6008 = 20;
            field_6254 = field_6235 = 10;
        }
        field_6253 = a1;
        double armor = method_26825(class_5134.field_23724), toughness = method_26825(class_5134.field_23725);
        amount = class_1280.method_5496(amount, (float) armor, (float) toughness);
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        method_6033(health - (amount - absorbed));
        class_1297 source = a0 == null ? null : a0.method_5529();
        if (source instanceof class_1309 living) method_6015(living);
        if (source instanceof class_1657 player) { field_6258 = player; field_6238 = 100; }
        if (health <= 0 && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, a0, a1)) method_6078(a0);
        return true;
    }

    /** The entity tick, then its effects run and count down, and its hurt time and the death of a mob. */
    public void method_5773() {
        super.method_5773();
        for (class_1293 effect : new java.util.ArrayList<>(effects.values())) {
            if (!effect.method_5585(this) && effects.get(effect.method_5579()) == effect) method_6016(effect.method_5579());
        }
        if (method_6115() && field_6222 > 0) field_6222--;
        if (field_6235 > 0) field_6235--;
        if (field_6008 > 0) field_6008--;
        if (field_6238 > 0) field_6238--; else field_6258 = null;
        if (health <= 0 && !(this instanceof class_1657) && ++field_6213 >= 20) method_5650(class_1297.class_5529.field_26998);
    }

    public void method_5652(class_2487 a0) {
        a0.method_10548("Health", health);
        a0.method_10548("AbsorptionAmount", absorption);
        a0.method_10566("Attributes", attributes.method_26854());
        if (!effects.isEmpty()) {
            class_2499 list = new class_2499();
            for (class_1293 effect : effects.values()) list.add(effect.method_5582(new class_2487()));
            a0.method_10566("ActiveEffects", list);
        }
    }

    public void method_5749(class_2487 a0) {
        absorption = a0.method_10583("AbsorptionAmount");
        if (a0.method_10573("Attributes", 9)) attributes.method_26850(a0.method_10554("Attributes", 10));
        if (a0.method_10573("ActiveEffects", 9)) {
            for (class_2520 value : a0.method_10554("ActiveEffects", 10)) {
                class_1293 effect = class_1293.method_5583((class_2487) value);
                if (effect != null) method_6092(effect);
            }
        }
        if (a0.method_10573("Health", 99)) method_6033(a0.method_10583("Health"));
    }

    /** Max health, knockback resistance, movement speed, armor and armor toughness at their defaults. */
    public static class_5132.class_5133 method_26827() {
        return new class_5132.class_5133().method_26867(class_5134.field_23716).method_26867(class_5134.field_23718)
                .method_26867(class_5134.field_23719).method_26867(class_5134.field_23724).method_26867(class_5134.field_23725);
    }

    /** The attributes an entity of the type starts with: those registered for it through the loader API, or the defaults. */
    private static class_5132 defaults(class_1299<?> type, class_1309 entity) {
        class_5132.class_5133 registered = FabricDefaultAttributeRegistry.ATTRIBUTES.get(type);
        if (registered != null) return registered.method_26866();
        return (entity instanceof class_1657 ? class_1657.method_26956() : method_26827()).method_26866();
    }

    public class_1309() { this(null, null); }

    public class_1309(class_1299<?> a0, class_1937 a1) {
        super(a0, a1);
        attributes = new class_5131(defaults(a0, this));
        health = method_6063();
    }
}
