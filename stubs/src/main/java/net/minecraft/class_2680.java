// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_2680 extends class_4970.class_4971 {
    public class_2680() {}
    @Override protected class_2688<class_2248, class_2680> blank() { return new class_2680(); }
}
