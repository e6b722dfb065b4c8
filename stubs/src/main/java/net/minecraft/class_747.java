// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A screen handler factory with a title: the handler comes from the factory it was made with. */
public class class_747 implements class_3908 {
    private final class_1270 factory;
    private final class_2561 name;
    public class_1703 createMenu(int a0, class_1661 a1, class_1657 a2) { return factory == null ? null : factory.createMenu(a0, a1, a2); }
    @Override public class_2561 method_5476() { return name; }
    public class_747() { this(null, class_2561.method_43473()); }
    public class_747(class_1270 a0, class_2561 a1) { factory = a0; name = a1; }
}
