// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1309 extends class_1297 {
    public class_2960 method_5989() { return null; }
    public class_1324 method_5996(class_1320 a0) { return null; }
    public class_1799 method_5998(class_1268 a0) { return null; }
    public boolean method_5999() { return false; }
    public int method_6003() { return 0; }
    public void method_6005(double a0, double a1, double a2) { }
    public void method_6007() { }
    public int method_6014() { return 0; }
    public void method_6015(class_1309 a0) { }
    public boolean method_6016(class_1291 a0) { return false; }
    public void method_6019(class_1268 a0) { }
    public void method_6021() { }
    public float method_6024(float a0) { return 0f; }
    public void method_6025(float a0) { }
    public java.util.Collection<class_1293> method_6026() { return null; }
    public class_1799 method_6030() { return null; }
    public float method_6032() { return 0f; }
    public void method_6033(float a0) { }
    public float method_6036(class_1282 a0, float a1) { return 0f; }
    public void method_6043() { }
    public class_1310 method_6046() { return null; }
    public class_1799 method_6047() { return null; }
    public boolean method_6049(class_1293 a0) { return false; }
    public class_5819 method_6051() { return null; }
    public class_1309 method_6052() { return null; }
    public float method_6055(float a0) { return 0f; }
    public boolean method_6057(class_1297 a0) { return false; }
    public class_1268 method_6058() { return null; }
    public boolean method_6059(class_1291 a0) { return false; }
    public boolean method_6061(class_1282 a0) { return false; }
    public float method_6063() { return 0f; }
    public class_1309 method_6065() { return null; }
    public float method_6067() { return 0f; }
    public class_1306 method_6068() { return null; }
    public void method_6075() { }
    public void method_6078(class_1282 a0) { }
    public class_1799 method_6079() { return null; }
    public class_1282 method_6081() { return null; }
    public boolean method_6082(double a0, double a1, double a2, boolean a3) { return false; }
    public int method_6083() { return 0; }
    public boolean method_6086() { return false; }
    public void method_6091(class_243 a0) { }
    public boolean method_6092(class_1293 a0) { return false; }
    public boolean method_6094() { return false; }
    public boolean method_6095(class_1282 a0) { return false; }
    public int method_6096() { return 0; }
    public void method_6100(boolean a0) { }
    public boolean method_6101() { return false; }
    public void method_6103(class_1297 a0, int a1) { }
    public void method_6104(class_1268 a0) { }
    public void method_6105(class_1282 a0, float a1) { }
    public boolean method_6109() { return false; }
    public class_1293 method_6112(class_1291 a0) { return null; }
    public boolean method_6113() { return false; }
    public void method_6114(class_1297 a0) { }
    public boolean method_6115() { return false; }
    public int method_6117() { return 0; }
    public class_1799 method_6118(class_1304 a0) { return null; }
    public boolean method_6121(class_1297 a0) { return false; }
    public void method_6122(class_1268 a0, class_1799 a1) { }
    public boolean method_6123() { return false; }
    public class_1309 method_6124() { return null; }
    public void method_6125(float a0) { }
    public class_5131 method_6127() { return null; }
    public boolean method_6128() { return false; }
    public void method_16077(class_1282 a0, boolean a1) { }
    public void method_16078() { }
    public boolean method_18395(class_1309 a0) { return false; }
    public java.util.Optional<class_2338> method_18398() { return null; }
    public void method_18399() { }
    public void method_18400() { }
    public void method_18402(class_2338 a0) { }
    public class_1799 method_18808(class_1799 a0) { return null; }
    public void method_18865(class_1799 a0, class_1937 a1, class_1309 a2) { }
    public class_1799 method_18866(class_1937 a0, class_1799 a1) { return null; }
    public class_4095 method_18868() { return null; }
    public void method_20235(class_1304 a0) { }
    public void method_20236(class_1268 a0) { }
    public void method_23667(class_1268 a0, boolean a1) { }
    public void method_23883() { }
    public double method_26825(class_1320 a0) { return 0.0; }
    public double method_26826(class_1320 a0) { return 0.0; }
    public boolean method_29504() { return false; }
    public boolean method_33190() { return false; }
    public void method_36977(class_1282 a0, float a1) { }
    public boolean method_37222(class_1293 a0, class_1297 a1) { return false; }
    public float method_37416() { return 0f; }
    public long method_51851() { return 0; }
    public float field_6212;
    public int field_6213;
    public float field_6220;
    public float field_6229;
    public int field_6235;
    public float field_6241;
    public float field_6250;
    public float field_6251;
    public boolean field_6252;
    public float field_6253;
    public int field_6254;
    public float field_6259;
    public class_1268 field_6266;
    public int field_6279;
    public boolean field_6282;
    public float field_6283;
    public class_8080 field_42108;
    public class_1309() {}
    public class_1309(class_1299<?> a0, class_1937 a1) { super(a0, a1); }
}
