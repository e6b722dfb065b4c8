// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2248 extends class_4970 implements class_1935 {
    public float method_9499() { return 0f; }
    public static class_2248 method_9503(class_1792 a0) { return new class_2248(); }
    public static class_265 method_9541(double a0, double a1, double a2, double a3, double a4, double a5) { return null; }
    private final class_2689<class_2248, class_2680> states;
    private class_2680 defaultState;
    public class_2680 method_9564() { return defaultState; }
    public void method_9590(class_2680 a0) { defaultState = a0; }
    public class_2689<class_2248, class_2680> method_9595() { return states; }
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> a0) {}
    public class_2248() { this(new class_4970.class_2251()); }
    /** Lists the block's properties (method_9515) and makes its first state, as the game does. */
    public class_2248(class_4970.class_2251 a0) {
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>();
        method_9515(builder);
        class_2680 first = new class_2680();
        first.owner = this;
        for (class_2769<?> property : builder.properties) first.values.put(property, null);
        states = new class_2689<>(first);
        defaultState = first;
    }
}
