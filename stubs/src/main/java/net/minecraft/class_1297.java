// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

public class class_1297 implements class_5568, class_2165, class_1275 {
    public boolean method_5624() { return sprinting; }
    public boolean method_5626(class_1297 a0) { return false; }
    public void method_5636(float a0) { }
    public boolean method_5637() { return false; }
    /**
     * Takes the larger of the current and new fire ticks (seconds × 20), with no reduction for
     * fire protection, unlike the game, which shortens the duration for living entities by their
     * armour's fire protection.
     */
    public void method_5639(int a0) { fireTicks = Math.max(fireTicks, a0 * 20); }
    public boolean method_5643(class_1282 a0, float a1) { return false; }
    public void method_5646() { fireTicks = 0; }
    /** Tags, rotation, UUID, name and flags, then the entity's own data (method_5652). */
    public class_2487 method_5647(class_2487 a0) {
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(yaw));
        rotation.add(class_2494.method_23244(pitch));
        a0.method_10566("Rotation", rotation);
        a0.method_10548("FallDistance", field_6017);
        a0.method_10575("Fire", (short) fireTicks);
        a0.method_10575("Air", (short) air);
        a0.method_10556("OnGround", onGround);
        a0.method_10556("Invulnerable", invulnerable);
        a0.method_25927("UUID", uuid);
        if (customName != null) a0.method_10582("CustomName", class_2561.class_2562.method_10867(customName));
        if (customNameVisible) a0.method_10556("CustomNameVisible", true);
        if (silent) a0.method_10556("Silent", true);
        if (noGravity) a0.method_10556("NoGravity", true);
        if (glowing) a0.method_10556("Glowing", true);
        if (!commandTags.isEmpty()) {
            class_2499 tags = new class_2499();
            for (String tag : commandTags) tags.add(class_2519.method_23256(tag));
            a0.method_10566("Tags", tags);
        }
        method_5652(a0);
        return a0;
    }
    public void method_5648(boolean a0) { invisible = a0; }
    public double method_5649(double a0, double a1, double a2) { double dx = x - a0, dy = y - a1, dz = z - a2; return dx * dx + dy * dy + dz * dz; }
    public void method_5650(class_1297.class_5529 a0) {
        if (removalReason == null) removalReason = a0;
        if (world != null) world.removeEntity(this);
    }
    public void method_5651(class_2487 a0) {
        if (a0.method_10545("Rotation")) {
            class_2499 rotation = a0.method_10554("Rotation", 5);
            method_36456(rotation.method_10604(0));
            method_36457(rotation.method_10604(1));
        }
        field_6017 = a0.method_10583("FallDistance");
        fireTicks = a0.method_10568("Fire");
        if (a0.method_10545("Air")) air = a0.method_10568("Air");
        onGround = a0.method_10577("OnGround");
        invulnerable = a0.method_10577("Invulnerable");
        if (a0.method_25928("UUID")) uuid = a0.method_25926("UUID");
        if (a0.method_10573("CustomName", 8)) customName = class_2561.class_2562.method_10877(a0.method_10558("CustomName"));
        customNameVisible = a0.method_10577("CustomNameVisible");
        silent = a0.method_10577("Silent");
        noGravity = a0.method_10577("NoGravity");
        glowing = a0.method_10577("Glowing");
        if (a0.method_10573("Tags", 9)) {
            commandTags.clear();
            class_2499 tags = a0.method_10554("Tags", 8);
            for (int i = 0; i < tags.size(); i++) commandTags.add(tags.method_10608(i));
        }
        method_5749(a0);
    }
    public void method_5652(class_2487 a0) { }
    public boolean method_5655() { return invulnerable; }
    public boolean method_5659() { return false; }
    public void method_5660(boolean a0) { sneaking = a0; }
    /** The armour it wears: none, unless it is one that wears armour. */
    public Iterable<class_1799> method_5661() { return java.util.List.of(); }
    /**
     * Refuses every removed entity, unlike the game, which still saves an entity whose removal
     * reason allows saving, such as being unloaded into its chunk. The stub's removal reasons
     * carry only the destroy flag, so that case can't be told apart here.
     */
    public boolean method_5662(class_2487 a0) { return !method_31481() && method_5786(a0); }
    public class_1269 method_5664(class_1657 a0, class_243 a1, class_1268 a2) { return null; }
    public void method_5665(class_2561 a0) { customName = a0; }
    public class_1297 method_5668() { return this; }
    public int method_5669() { return air; }
    /** Moves the previous position and rotation up to now, counts the entity's age, and touches water when the fluid at its feet is water. */
    public void method_5670() {
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        field_5982 = yaw;
        field_6004 = pitch;
        if (fireTicks > 0) fireTicks--;
        field_6012++;
        field_5957 = world != null && world.method_8316(method_24515()).method_15767(class_3486.field_15517);
    }
    public class_2168 method_5671() {
        return new class_2168(this, method_19538(), new class_241(pitch, yaw), world instanceof class_3218 w ? w : null,
                method_5691(), method_5477().getString(), method_5476(), method_5682(), this);
    }
    public void method_5673(class_1304 a0, class_1799 a1) { }
    public void method_5674(class_2940 a0) { }
    public boolean method_5675() { return false; }
    /**
     * Ignores the damage source: an invulnerable or removed entity is immune to everything, unlike
     * the game, where some damage types bypass invulnerability and a creative player can still
     * hurt an invulnerable entity.
     */
    public boolean method_5679(class_1282 a0) { return invulnerable || method_31481(); }
    public boolean method_5681() { return swimming; }
    public net.minecraft.server.MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }
    public void method_5684(boolean a0) { invulnerable = a0; }
    public boolean method_5687(int a0) { return method_5691() >= a0; }
    public class_1269 method_5688(class_1657 a0, class_1268 a1) { return null; }
    protected void method_5693() { }
    public void method_5694(class_1657 a0) { }
    public float method_5695(float a0) { return a0 == 1.0f ? pitch : field_6004 + (pitch - field_6004) * a0; }
    public void method_5697(class_1297 a0) { }
    public boolean method_5701() { return silent; }
    public float method_5705(float a0) { return a0 == 1.0f ? yaw : field_5982 + (yaw - field_5982) * a0; }
    public double method_5707(class_243 a0) { return method_5649(a0.field_1352, a0.field_1351, a0.field_1350); }
    public void method_5711(byte a0) { }
    public boolean method_5715() { return sneaking; }
    public class_243 method_5720() { return method_5828(1.0f); }
    public boolean method_5721() { return false; }
    public boolean method_5722(class_1297 a0) { return false; }
    public void method_5724(float a0, class_243 a1) { }
    public void method_5728(boolean a0) { sprinting = a0; }
    public boolean method_5732() { return false; }
    /** The horizontal direction its yaw is nearest: 0 south, 90 west, 180 north, 270 east. */
    public class_2350 method_5735() {
        class_2350[] byQuarter = {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034};
        return byQuarter[Math.floorMod((int) Math.floor(yaw / 90.0f + 0.5f), 4)];
    }
    public boolean method_5738(String a0) { return commandTags.remove(a0); }
    public float method_5739(class_1297 a0) { return (float) Math.sqrt(method_5858(a0)); }
    public boolean method_5740() { return noGravity; }
    /** The block the eye looks at within the reach (fluids too when a2 is set): a block hit, or a miss at the reach's end. */
    public class_239 method_5745(double a0, float a1, boolean a2) {
        class_243 eye = method_5836(a1);
        return world.method_17742(new class_3959(eye, eye.method_1019(method_5828(a1).method_1021(a0)), class_3959.class_3960.field_17559,
                a2 ? class_3959.class_242.field_1348 : class_3959.class_242.field_1347, this));
    }
    public boolean method_5747(float a0, float a1, class_1282 a2) { return false; }
    public int method_5748() { return 300; }
    public void method_5749(class_2487 a0) { }
    public float method_5751() { return field_18066; }
    public java.util.Set<String> method_5752() { return commandTags; }
    public boolean method_5753() { return false; }
    public boolean method_5756(class_1657 a0) { return false; }
    public void method_5762(double a0, double a1, double a2) { method_18800(velocity.field_1352 + a0, velocity.field_1351 + a1, velocity.field_1350 + a2); }
    public boolean method_5765() { return false; }
    public boolean method_5767() { return invisible; }
    public void method_5768() { method_5650(class_1297.class_5529.field_26998); }
    public boolean method_5771() { return false; }
    public void method_5773() { method_5670(); }
    /**
     * Always gives null and spawns nothing, unlike the game, which drops the stack as an item
     * entity in the world.
     */
    public class_1542 method_5775(class_1799 a0) { return null; }
    /** Submerged in a fluid of the tag: the block at the eyes holds it. */
    public boolean method_5777(class_6862 a0) { return world != null && world.method_8316(class_2338.method_49638(method_33571())).method_15767(a0); }
    public boolean method_5780(String a0) { return commandTags.size() < 1024 && commandTags.add(a0); }
    public class_270 method_5781() { return null; }
    public boolean method_5782() { return false; }
    public void method_5783(class_3414 a0, float a1, float a2) { }
    public void method_5784(class_1313 a0, class_243 a1) { }
    public boolean method_5786(class_2487 a0) {
        class_2960 id = class_7923.field_41177.method_10221(type);
        if (id == null) return false;
        a0.method_10582("id", id.toString());
        method_5647(a0);
        return true;
    }
    public boolean method_5787() { return false; }
    public void method_5790() { }
    public void method_5796(boolean a0) { swimming = a0; }
    public boolean method_5799() { return field_5957; }
    public void method_5803(boolean a0) { silent = a0; }
    public boolean method_5805() { return !method_31481(); }
    public void method_5808(double a0, double a1, double a2, float a3, float a4) {
        method_5814(a0, a1, a2);
        method_36456(a3);
        method_36457(a4);
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        field_5982 = yaw;
        field_6004 = pitch;
    }
    public boolean method_5809() { return fireTicks > 0; }
    public boolean method_5810() { return false; }
    public void method_5814(double a0, double a1, double a2) { x = a0; y = a1; z = a2; }
    public boolean method_5816() { return false; }
    protected boolean method_5818(class_1297 a0) { return true; }
    public String method_5820() { return method_5845(); }
    public void method_5826(java.util.UUID a0) { uuid = a0; }
    public class_243 method_5828(float a0) {
        double p = method_5695(a0) * Math.PI / 180, w = -method_5705(a0) * Math.PI / 180;
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public void method_5834(boolean a0) { glowing = a0; }
    public class_243 method_5836(float a0) { class_243 at = method_30950(a0); return new class_243(at.field_1352, at.field_1351 + field_18066, at.field_1350); }
    public void method_5838(int a0) { id = a0; }
    public class_2945 method_5841() { return field_6011; }
    public void method_5844(class_2680 a0, class_243 a1) { }
    public String method_5845() { return uuid.toString(); }
    public void method_5847(float a0) { }
    public void method_5848() { }
    public boolean method_5851() { return glowing; }
    public class_1297 method_5854() { return field_6034; }
    public void method_5855(int a0) { air = a0; }
    public double method_5858(class_1297 a0) { return method_5649(a0.x, a0.y, a0.z); }
    public void method_5859(double a0, double a1, double a2) { method_5808(a0, a1, a2, yaw, pitch); }
    public double method_5861(class_6862 a0) { return 0.0; }
    public boolean method_5863() { return false; }
    public class_1299<?> method_5864() { return type; }
    public boolean method_5869() { return false; }
    public void method_5872(double a0, double a1) { }
    public boolean method_5873(class_1297 a0, boolean a1) { return false; }
    public void method_5875(boolean a0) { noGravity = a0; }
    public void method_5880(boolean a0) { customNameVisible = a0; }
    public boolean method_7325() { return false; }
    public float method_17681() { return width; }
    public float method_17682() { return height; }
    public boolean method_18276() { return sneaking; }
    public class_4050 method_18376() { return pose; }
    /** The entity's size (its type's, or as set); one size for every pose. */
    public class_4048 method_18377(class_4050 a0) { return class_4048.method_18384(width, height); }
    public void method_18380(class_4050 a0) { pose = a0; }
    public float method_18381(class_4050 a0) { return 0f; }
    public void method_18382() { }
    public class_243 method_18796(class_243 a0, class_1313 a1) { return null; }
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 a0) { velocity = a0; }
    public void method_18800(double a0, double a1, double a2) { velocity = new class_243(a0, a1, a2); }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public boolean method_20232() { return false; }
    public class_238 method_20343(class_4050 a0) { return null; }
    public void method_20620(double a0, double a1, double a2) { method_5859(a0, a1, a2); }
    public int method_20802() { return fireTicks; }
    public void method_20803(int a0) { fireTicks = a0; }
    public int method_22861() { return 0; }
    protected class_2561 method_23315() { return type == null ? class_2561.method_43470("entity") : type.method_5897(); }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23320() { return y + field_18066; }
    public double method_23321() { return z; }
    public double method_23323(double a0) { return y + height * a0; }
    public void method_24203(double a0, double a1, double a2) { method_5808(a0, a1, a2, yaw, pitch); }
    public boolean method_24828() { return onGround; }
    public void method_24830(boolean a0) { onGround = a0; }
    public boolean method_30948() { return false; }
    public boolean method_30949(class_1297 a0) { return false; }
    public class_243 method_30950(float a0) { return new class_243(field_6014 + (x - field_6014) * a0, field_6036 + (y - field_6036) * a0, field_5969 + (z - field_5969) * a0); }
    public void method_31472() { method_5650(class_1297.class_5529.field_26999); }
    public int method_31477() { return (int) Math.floor(x); }
    public int method_31478() { return (int) Math.floor(y); }
    public int method_31479() { return (int) Math.floor(z); }
    public boolean method_31481() { return removalReason != null; }
    public class_1297 method_31483() { return null; }
    public int method_32312() { return frozenTicks; }
    public int method_32315() { return 0; }
    public boolean method_32316() { return false; }
    public void method_32317(int a0) { frozenTicks = a0; }
    public void method_33567(double a0, double a1, double a2) { method_5859(a0, a1, a2); }
    public class_243 method_33571() { return new class_243(x, y + field_18066, z); }
    public void method_33574(class_243 a0) { method_5814(a0.field_1352, a0.field_1351, a0.field_1350); }
    public class_1297.class_5529 method_35049() { return removalReason; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    /**
     * Wraps the yaw into (-360, 360) with %, unlike the game, which stores any finite yaw as given
     * and logs an error for one that is not finite. The pitch is wrapped and then clamped to ±90,
     * as the game does.
     */
    public void method_36456(float a0) { if (Float.isFinite(a0)) yaw = a0 % 360.0f; }
    public void method_36457(float a0) { if (Float.isFinite(a0)) pitch = Math.max(-90.0f, Math.min(90.0f, a0 % 360.0f)); }
    public boolean method_36971(class_1937 a0, class_2338 a1) { return a0.method_8621().method_11952(a1); }
    public class_1937 method_37908() { return world; }
    public void method_38785() { }
    public float method_43078() { return yaw; }
    public class_2338 method_43258(float a0) { return null; }
    public void method_45166(double a0, double a1, double a2) { method_5859(x + a0, y + a1, z + a2); }
    /** Moves the entity to the spot, into the given world when it is another. */
    public boolean method_48105(class_3218 a0, double a1, double a2, double a3, java.util.Set<class_2709> a4, float a5, float a6) {
        if (a0 != world) {
            if (world != null) world.removeEntity(this);
            a0.method_8649(this);
        }
        method_5808(a1, a2, a3, a5, a6);
        return true;
    }
    protected boolean method_48921() { return true; }
    public class_8109 method_48923() { return world == null ? null : world.method_48963(); }
    public boolean method_49108() { return false; }
    public float method_49476() { return stepHeight; }
    public void method_49477(float a0) { stepHeight = a0; }
    public float method_51152() { return 0f; }
    public void method_51295() { }
    public void method_51297(class_2338 a0, class_2680 a1) { }
    public boolean field_5957;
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
    public class_1297 field_6034;
    public double field_6036;
    public boolean field_6037;
    public double field_6038;
    public float field_18066;
    public java.util.Optional<class_2338> field_44784;
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private final class_1299<?> type;
    private class_1937 world;
    private int id = NEXT_ID.incrementAndGet();
    private java.util.UUID uuid = java.util.UUID.randomUUID();
    private double x, y, z;
    private class_243 velocity = new class_243(0, 0, 0);
    private float yaw, pitch, width = 0.6f, height = 1.8f, stepHeight;
    private final java.util.Set<String> commandTags = new java.util.HashSet<>();
    private class_2561 customName;
    private class_4050 pose = class_4050.field_18076;
    private class_1297.class_5529 removalReason;
    private int fireTicks, frozenTicks, air = 300;
    private boolean onGround, noGravity, invulnerable, silent, glowing, invisible, sneaking, sprinting, swimming, customNameVisible;

    public int method_5628() { return id; }
    public java.util.UUID method_5667() { return uuid; }
    public class_238 method_5829() { return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    public java.util.stream.Stream<class_1297> method_24204() { return java.util.stream.Stream.of(this); }
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    public boolean method_31746() { return removalReason == null; }
    public class_2561 method_5476() { return method_5477(); }
    public class_2561 method_5477() { return customName != null ? customName : method_23315(); }
    public class_2561 method_5797() { return customName; }
    public boolean method_16914() { return customName != null; }

    /** The operator level commands run by this entity get: 0 unless a player's is set. */
    public int method_5691() { return 0; }

    /** Resizes the entity, as an interaction entity's data does. */
    void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        field_18066 = height * 0.85f;
    }

    /** Puts the entity in the world; the world calls it when the entity is spawned there. */
    void setWorld(class_1937 world) { this.world = world; }

    public class_1297() { this(null, null); }

    /** Sizes the entity from its type and sets up its data, as the game does; spawning it is method_8649's. */
    public class_1297(class_1299<?> a0, class_1937 a1) {
        type = a0;
        world = a1;
        class_4048 dimensions = a0 == null ? null : a0.method_18386();
        if (dimensions != null) {
            width = dimensions.field_18067;
            height = dimensions.field_18068;
        }
        field_18066 = height * 0.85f;
        field_5974 = class_5819.method_43049(java.util.concurrent.ThreadLocalRandom.current().nextLong());
        field_6011 = new class_2945();
        method_5693();
    }

    public enum class_5529 {
        field_26998(true), field_26999(true), field_27000(false), field_27001(false), field_27002(false);

        private final boolean destroy;

        class_5529(boolean destroy) { this.destroy = destroy; }

        public boolean method_31486() { return destroy; }
    }
    public enum class_5799 {
        field_28630;
    }
}
