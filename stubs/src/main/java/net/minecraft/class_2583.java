// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_2583 {
    public class_2583 method_10949(class_2568 a0) { return null; }
    public class_2583 method_10958(class_2558 a0) { return null; }
    public class_5251 method_10973() { return null; }
    public class_2583 method_10975(String a0) { return null; }
    public class_2583 method_10978(Boolean a0) { return null; }
    public class_2583 method_10982(Boolean a0) { return null; }
    public class_2583 method_27703(class_5251 a0) { return null; }
    public class_2583 method_27704(class_2960 a0) { return null; }
    public class_2960 method_27708() { return null; }
    public class_2583 method_30938(Boolean a0) { return null; }
    public class_2583 method_36139(int a0) { return null; }
    public static class_2583 field_24360;
    public class_2583() {}
}
