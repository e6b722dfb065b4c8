// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A model part's data: its cuboids, its transform and its named children. */
public class class_5610 {
    private final class_5606 builder;
    private final class_5603 transform;
    private final java.util.Map<String, class_5610> children = new java.util.LinkedHashMap<>();
    public class_5610 method_32117(String a0, class_5606 a1, class_5603 a2) {
        class_5610 child = new class_5610(a1, a2);
        children.put(a0, child);
        return child;
    }
    public class_5610() { this(new class_5606(), class_5603.field_27701); }
    class_5610(class_5606 builder, class_5603 transform) { this.builder = builder; this.transform = transform; }

    /** The part this data describes, with its children. */
    class_630 createPart() {
        java.util.List<class_630.class_628> cuboids = new java.util.ArrayList<>();
        for (class_5606.Cuboid c : builder.cuboids) cuboids.add(new class_630.class_628(c));
        java.util.Map<String, class_630> parts = new java.util.LinkedHashMap<>();
        children.forEach((name, data) -> parts.put(name, data.createPart()));
        class_630 part = new class_630(cuboids, parts);
        part.setDefault(transform);
        return part;
    }
}
