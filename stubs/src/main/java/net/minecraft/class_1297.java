// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_1297 implements class_5568, class_2165, class_1275 {
    public boolean method_5624() { return false; }
    public boolean method_5626(class_1297 a0) { return false; }
    public void method_5636(float a0) { }
    public boolean method_5637() { return false; }
    public void method_5639(int a0) { }
    public static boolean method_5643(class_1282 a0, float a1) { return false; }
    public void method_5646() { }
    public class_2487 method_5647(class_2487 a0) { return null; }
    public void method_5648(boolean a0) { }
    public double method_5649(double a0, double a1, double a2) { return 0.0; }
    public void method_5650(class_1297.class_5529 a0) { }
    public void method_5651(class_2487 a0) { }
    public void method_5652(class_2487 a0) { }
    public boolean method_5655() { return false; }
    public boolean method_5659() { return false; }
    public void method_5660(boolean a0) { }
    public Iterable<class_1799> method_5661() { return null; }
    public boolean method_5662(class_2487 a0) { return false; }
    public class_1269 method_5664(class_1657 a0, class_243 a1, class_1268 a2) { return null; }
    public void method_5665(class_2561 a0) { }
    public class_1297 method_5668() { return null; }
    public int method_5669() { return 0; }
    public void method_5670() { }
    public class_2168 method_5671() { return null; }
    public void method_5673(class_1304 a0, class_1799 a1) { }
    public void method_5674(class_2940 a0) { }
    public boolean method_5675() { return false; }
    public boolean method_5679(class_1282 a0) { return false; }
    public boolean method_5681() { return false; }
    public net.minecraft.server.MinecraftServer method_5682() { return null; }
    public void method_5684(boolean a0) { }
    public boolean method_5687(int a0) { return false; }
    public class_1269 method_5688(class_1657 a0, class_1268 a1) { return null; }
    public void method_5693() { }
    public void method_5694(class_1657 a0) { }
    public float method_5695(float a0) { return 0f; }
    public void method_5697(class_1297 a0) { }
    public boolean method_5701() { return false; }
    public float method_5705(float a0) { return 0f; }
    public double method_5707(class_243 a0) { return 0.0; }
    public void method_5711(byte a0) { }
    public boolean method_5715() { return false; }
    public class_243 method_5720() { return null; }
    public boolean method_5721() { return false; }
    public boolean method_5722(class_1297 a0) { return false; }
    public void method_5724(float a0, class_243 a1) { }
    public void method_5728(boolean a0) { }
    public boolean method_5732() { return false; }
    public class_2350 method_5735() { return null; }
    public boolean method_5738(String a0) { return false; }
    public float method_5739(class_1297 a0) { return 0f; }
    public boolean method_5740() { return false; }
    public class_239 method_5745(double a0, float a1, boolean a2) { return null; }
    public boolean method_5747(float a0, float a1, class_1282 a2) { return false; }
    public int method_5748() { return 0; }
    public void method_5749(class_2487 a0) { }
    public float method_5751() { return 0f; }
    public java.util.Set<String> method_5752() { return null; }
    public boolean method_5753() { return false; }
    public boolean method_5756(class_1657 a0) { return false; }
    public void method_5762(double a0, double a1, double a2) { }
    public boolean method_5765() { return false; }
    public boolean method_5767() { return false; }
    public void method_5768() { }
    public boolean method_5771() { return false; }
    public void method_5773() { }
    public class_1542 method_5775(class_1799 a0) { return null; }
    public boolean method_5777(class_6862 a0) { return false; }
    public boolean method_5780(String a0) { return false; }
    public class_270 method_5781() { return null; }
    public boolean method_5782() { return false; }
    public void method_5783(class_3414 a0, float a1, float a2) { }
    public void method_5784(class_1313 a0, class_243 a1) { }
    public boolean method_5786(class_2487 a0) { return false; }
    public boolean method_5787() { return false; }
    public void method_5790() { }
    public void method_5796(boolean a0) { }
    public boolean method_5799() { return false; }
    public void method_5803(boolean a0) { }
    public boolean method_5805() { return false; }
    public void method_5808(double a0, double a1, double a2, float a3, float a4) { }
    public boolean method_5809() { return false; }
    public boolean method_5810() { return false; }
    public void method_5814(double a0, double a1, double a2) { }
    public boolean method_5816() { return false; }
    public boolean method_5818(class_1297 a0) { return false; }
    public String method_5820() { return null; }
    public void method_5826(java.util.UUID a0) { }
    public class_243 method_5828(float a0) { return null; }
    public void method_5834(boolean a0) { }
    public class_243 method_5836(float a0) { return null; }
    public void method_5838(int a0) { }
    public class_2945 method_5841() { return null; }
    public void method_5844(class_2680 a0, class_243 a1) { }
    public String method_5845() { return null; }
    public void method_5847(float a0) { }
    public void method_5848() { }
    public boolean method_5851() { return false; }
    public class_1297 method_5854() { return null; }
    public void method_5855(int a0) { }
    public double method_5858(class_1297 a0) { return 0.0; }
    public void method_5859(double a0, double a1, double a2) { }
    public double method_5861(class_6862 a0) { return 0.0; }
    public boolean method_5863() { return false; }
    public class_1299 method_5864() { return null; }
    public boolean method_5869() { return false; }
    public void method_5872(double a0, double a1) { }
    public boolean method_5873(class_1297 a0, boolean a1) { return false; }
    public void method_5875(boolean a0) { }
    public void method_5880(boolean a0) { }
    public boolean method_7325() { return false; }
    public float method_17681() { return 0f; }
    public float method_17682() { return 0f; }
    public boolean method_18276() { return false; }
    public class_4050 method_18376() { return null; }
    public class_4048 method_18377(class_4050 a0) { return null; }
    public void method_18380(class_4050 a0) { }
    public float method_18381(class_4050 a0) { return 0f; }
    public void method_18382() { }
    public class_243 method_18796(class_243 a0, class_1313 a1) { return null; }
    public class_243 method_18798() { return null; }
    public void method_18799(class_243 a0) { }
    public void method_18800(double a0, double a1, double a2) { }
    public class_243 method_19538() { return null; }
    public boolean method_20232() { return false; }
    public class_238 method_20343(class_4050 a0) { return null; }
    public void method_20620(double a0, double a1, double a2) { }
    public int method_20802() { return 0; }
    public void method_20803(int a0) { }
    public int method_22861() { return 0; }
    public class_2561 method_23315() { return null; }
    public double method_23317() { return 0.0; }
    public double method_23318() { return 0.0; }
    public double method_23320() { return 0.0; }
    public double method_23321() { return 0.0; }
    public double method_23323(double a0) { return 0.0; }
    public void method_24203(double a0, double a1, double a2) { }
    public boolean method_24828() { return false; }
    public void method_24830(boolean a0) { }
    public boolean method_30948() { return false; }
    public boolean method_30949(class_1297 a0) { return false; }
    public class_243 method_30950(float a0) { return null; }
    public void method_31472() { }
    public int method_31477() { return 0; }
    public int method_31478() { return 0; }
    public int method_31479() { return 0; }
    public boolean method_31481() { return false; }
    public class_1297 method_31483() { return null; }
    public int method_32312() { return 0; }
    public int method_32315() { return 0; }
    public boolean method_32316() { return false; }
    public void method_32317(int a0) { }
    public void method_33567(double a0, double a1, double a2) { }
    public class_243 method_33571() { return null; }
    public void method_33574(class_243 a0) { }
    public class_1297.class_5529 method_35049() { return null; }
    public float method_36454() { return 0f; }
    public float method_36455() { return 0f; }
    public void method_36456(float a0) { }
    public void method_36457(float a0) { }
    public boolean method_36971(class_1937 a0, class_2338 a1) { return false; }
    public class_1937 method_37908() { return null; }
    public void method_38785() { }
    public float method_43078() { return 0f; }
    public class_2338 method_43258(float a0) { return null; }
    public void method_45166(double a0, double a1, double a2) { }
    public boolean method_48105(class_3218 a0, double a1, double a2, double a3, java.util.Set<class_2709> a4, float a5, float a6) { return false; }
    public boolean method_48921() { return false; }
    public class_8109 method_48923() { return null; }
    public boolean method_49108() { return false; }
    public float method_49476() { return 0f; }
    public void method_49477(float a0) { }
    public float method_51152() { return 0f; }
    public void method_51295() { }
    public void method_51297(class_2338 a0, class_2680 a1) { }
    public boolean field_5960;
    public double field_5969;
    public double field_5971;
    public class_5819 field_5974;
    public boolean field_5976;
    public float field_5982;
    public double field_5989;
    public boolean field_5992;
    public class_2940 field_5995;
    public float field_6004;
    public boolean field_6007;
    public int field_6008;
    public class_2945 field_6011;
    public int field_6012;
    public double field_6014;
    public float field_6017;
    public double field_6036;
    public boolean field_6037;
    public double field_6038;
    public float field_18066;
    public java.util.Optional<class_2338> field_44784;
    public class_1297() {}
    public class_1297(class_1299<?> a0, class_1937 a1) {}
    public enum class_5529 {
        ;
        public boolean method_31486() { return false; }
    }
    public enum class_5799 {
        field_28630;
    }
}
