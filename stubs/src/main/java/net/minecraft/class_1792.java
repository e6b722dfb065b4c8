// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1792 implements class_1935 {
    public class_1271 method_7836(class_1937 a0, class_1657 a1, class_1268 a2) { return null; }
    public void method_7840(class_1799 a0, class_1937 a1, class_1309 a2, int a3) { }
    public int method_7841() { return 0; }
    public com.google.common.collect.Multimap method_7844(class_1304 a0) { return null; }
    public class_2561 method_7848() { return null; }
    public void method_7851(class_1799 a0, class_1937 a1, java.util.List<class_2561> a2, class_1836 a3) { }
    public class_1799 method_7854() { return null; }
    public boolean method_7857() { return false; }
    public class_2561 method_7864(class_1799 a0) { return null; }
    public String method_7866(class_1799 a0) { return null; }
    public String method_7876() { return null; }
    public int method_7881(class_1799 a0) { return 0; }
    public int method_7882() { return 0; }
    public class_1269 method_7884(class_1838 a0) { return null; }
    public boolean method_19263() { return false; }
    public class_4174 method_19264() { return null; }
    public boolean method_24358() { return false; }
    public static java.util.UUID field_8001;
    public int field_8013;
    public class_1792() {}
    public class_1792(class_1792.class_1793 a0) {}
    public static class class_1793 {
        public class_1792.class_1793 method_7889(int a0) { return null; }
        public class_1792.class_1793 method_7894(class_1814 a0) { return null; }
        public class_1792.class_1793 method_7895(int a0) { return null; }
        public class_1792.class_1793 method_24359() { return null; }
        public class_1793() {}
    }
}
