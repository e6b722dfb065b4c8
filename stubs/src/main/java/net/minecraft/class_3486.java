// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3486 {
    public static class_6862<class_3611> field_15517;
    public static class_6862<class_3611> field_15518;
    public class_3486() {}
}
