// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1772 extends class_1792 {
    /** The book's stored enchantments. */
    public static class_2499 method_7806(class_1799 a0) { return a0.method_7969() == null ? new class_2499() : a0.method_7969().method_10554("StoredEnchantments", 10); }
    /** An enchanted book storing the one enchantment. */
    public static class_1799 method_7808(class_1889 a0) {
        class_1799 book = new class_1799(class_1802.field_8598);
        class_1890.method_8214(java.util.Map.of(a0.field_9093, a0.level), book);
        return book;
    }
    public class_1772() {}
    public class_1772(class_1792.class_1793 a0) { super(a0); }
}
