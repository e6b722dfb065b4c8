// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1682 extends class_1676 {
    protected float method_7490() { return 0f; }

    /**
     * The entity tick, then the flight: the way to the next position ends at the first block it meets
     * (a block raycast) and, nearer still, at an entity it can hit; a hit calls method_7488. Unless that
     * removed it, the entity moves on by its velocity, which drag (0.99 in air, 0.8 in water) slows and
     * gravity (method_7490) pulls down unless it has none.
     */
    public void method_5773() {
        super.method_5773();
        class_1937 world = method_37908();
        class_243 from = method_19538(), velocity = method_18798(), to = from.method_1019(velocity);
        if (world != null) {
            class_239 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
            class_243 end = hit.method_17783() == class_239.class_240.field_1333 ? to : hit.method_17784();
            class_3966 entity = class_1675.method_18075(this, from, end, method_5829().method_18804(velocity).method_1014(1.0), this::method_26958, Double.MAX_VALUE);
            if (entity != null) hit = entity;
            if (hit.method_17783() != class_239.class_240.field_1333) method_7488(hit);
            if (method_31481()) return;
        }
        double drag = method_5799() ? 0.8 : 0.99;
        class_243 next = velocity.method_1021(drag);
        method_18799(method_5740() ? next : next.method_1023(0, method_7490(), 0));
        method_33574(to);
    }

    public class_1682() {}
    public class_1682(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
