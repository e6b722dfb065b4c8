// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1799 {
    public class_1792 method_7909() { return null; }
    public class_1799 method_7910(class_1937 a0, class_1309 a1) { return null; }
    public class_2487 method_7911(String a0) { return null; }
    public class_1271 method_7913(class_1937 a0, class_1657 a1, class_1268 a2) { return null; }
    public int method_7914() { return 0; }
    public static class_1799 method_7915(class_2487 a0) { return null; }
    public int method_7919() { return 0; }
    public void method_7925() { }
    public com.google.common.collect.Multimap method_7926(class_1304 a0) { return null; }
    public class_1814 method_7932() { return null; }
    public void method_7933(int a0) { }
    public void method_7934(int a0) { }
    public int method_7935() { return 0; }
    public int method_7936() { return 0; }
    public boolean method_7938() { return false; }
    public void method_7939(int a0) { }
    public class_2487 method_7941(String a0) { return null; }
    public boolean method_7942() { return false; }
    public boolean method_7946() { return false; }
    public int method_7947() { return 0; }
    public class_2487 method_7948() { return null; }
    public class_2487 method_7953(class_2487 a0) { return null; }
    public <T extends class_1309> void method_7956(int a0, T a1, java.util.function.Consumer<T> a2) { }
    public void method_7959(String a0, class_2520 a1) { }
    public boolean method_7960() { return false; }
    public boolean method_7963() { return false; }
    public class_2561 method_7964() { return null; }
    public class_2487 method_7969() { return null; }
    public boolean method_7970(int a0, class_5819 a1, class_3222 a2) { return false; }
    public class_1799 method_7971(int a0) { return null; }
    public class_1799 method_7972() { return null; }
    public static boolean method_7973(class_1799 a0, class_1799 a1) { return false; }
    public void method_7974(int a0) { }
    public class_1839 method_7976() { return null; }
    public class_1799 method_7977(class_2561 a0) { return null; }
    public void method_7978(class_1887 a0, int a1) { }
    public void method_7980(class_2487 a0) { }
    public void method_7982(class_1937 a0, class_1657 a1, int a2) { }
    public void method_7983(String a0) { }
    public boolean method_7985() { return false; }
    public boolean method_19267() { return false; }
    public boolean method_31573(class_6862 a0) { return false; }
    public boolean method_31574(class_1792 a0) { return false; }
    public static boolean method_31577(class_1799 a0, class_1799 a1) { return false; }
    public class_1799 method_46651(int a0) { return null; }
    public static java.text.DecimalFormat field_8029;
    public int field_8031;
    public static class_1799 field_8037;
    public class_1792 field_8038;
    public class_2487 field_8040;
    public class_1799() {}
    public class_1799(class_1935 a0) {}
    public class_1799(class_1935 a0, int a1) {}
}
