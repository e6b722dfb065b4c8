// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/** A block entity: the data a placed block keeps, at its position, with the state it was placed with. */
public class class_2586 {
    class_2338 pos;
    class_2680 state;
    public void method_5431() { }
    public class_2680 method_11010() { return state; }
    /** Its data as NBT (what writeData puts in). */
    public class_2487 method_38244() {
        class_2487 nbt = new class_2487();
        writeData(nbt);
        return nbt;
    }
    void writeData(class_2487 nbt) { }
    public class_2586() {}
}
