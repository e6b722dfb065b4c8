// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_332 {
    public void method_25290(class_2960 a0, int a1, int a2, float a3, float a4, int a5, int a6, int a7, int a8) { }
    public void method_25292(int a0, int a1, int a2, int a3) { }
    public void method_25293(class_2960 a0, int a1, int a2, int a3, int a4, float a5, float a6, int a7, int a8, int a9, int a10) { }
    public void method_25294(int a0, int a1, int a2, int a3, int a4) { }
    public void method_25296(int a0, int a1, int a2, int a3, int a4, int a5) { }
    public void method_25300(class_327 a0, String a1, int a2, int a3, int a4) { }
    /**
     * Draws nothing and returns 0 in this stub, unlike the game's draw context, which draws the
     * text and returns an x position past it.
     */
    public int method_25303(class_327 a0, String a1, int a2, int a3, int a4) { return 0; }
    public void method_27534(class_327 a0, class_2561 a1, int a2, int a3, int a4) { }
    public int method_27535(class_327 a0, class_2561 a1, int a2, int a3, int a4) { return 0; }
    public int method_35720(class_327 a0, class_5481 a1, int a2, int a3, int a4) { return 0; }
    public void method_44379(int a0, int a1, int a2, int a3) { }
    public void method_44380() { }
    public void method_49601(int a0, int a1, int a2, int a3, int a4) { }
    public int method_51421() { return 0; }
    public void method_51422(float a0, float a1, float a2, float a3) { }
    public void method_51427(class_1799 a0, int a1, int a2) { }
    public int method_51430(class_327 a0, class_5481 a1, int a2, int a3, int a4, boolean a5) { return 0; }
    public void method_51432(class_327 a0, class_1799 a1, int a2, int a3, String a4) { }
    public int method_51433(class_327 a0, String a1, int a2, int a3, int a4, boolean a5) { return 0; }
    public void method_51434(class_327 a0, java.util.List<class_2561> a1, int a2, int a3) { }
    public void method_51438(class_327 a0, class_2561 a1, int a2, int a3) { }
    public int method_51439(class_327 a0, class_2561 a1, int a2, int a3, int a4, boolean a5) { return 0; }
    public int method_51443() { return 0; }
    public void method_51447(class_327 a0, java.util.List<? extends class_5481> a1, int a2, int a3) { }
    private final class_4587 matrices = new class_4587();
    public class_4587 method_51448() { return matrices; }
    /**
     * Null in this stub, whereas the game returns the context's buffered vertex consumer provider.
     */
    public class_4597.class_4598 method_51450() { return null; }
    public void method_51452() { }
    public class_332() {}
}
