// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_3486 {
    public static class_6862<class_3611> field_15517 = class_6862.<class_3611>method_40092(class_5321.<class_3611>ofRegistry(new class_2960("fluid")), new class_2960("minecraft", "water"));
    public static class_6862<class_3611> field_15518 = class_6862.<class_3611>method_40092(class_5321.<class_3611>ofRegistry(new class_2960("fluid")), new class_2960("minecraft", "lava"));
    public class_3486() {}
}
