// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1656 {
    /** Players may change the world unless told otherwise (adventure and spectator modes). */
    public boolean field_7476 = true;
    public boolean field_7477;
    public boolean field_7478;
    public boolean field_7479;
    public boolean field_7480;
    public class_1656() {}
}
