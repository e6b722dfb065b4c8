// Stand-in for building and running the mod here: a plain replacement of the game class, not its code.
package net.minecraft;

public class class_4668 {
    /**
     * Every static phase here is left null, unlike the game, where each holds a built phase.
     */
    public static class_4668.class_4671 field_21344;
    public static class_4668.class_4671 field_21345;
    public static class_4668.class_4672 field_21346;
    public static class_4668.class_4672 field_21347;
    public static class_4668.class_4672 field_21348;
    public static class_4668.class_4686 field_21349;
    public static class_4668.class_4686 field_21350;
    public static class_4668.class_4686 field_21351;
    public static class_4668.class_4685 field_21366;
    public static class_4668.class_4685 field_21367;
    public static class_4668.class_4685 field_21368;
    public static class_4668.class_4685 field_21370;
    public static class_4668.class_4676 field_21383;
    public static class_4668.class_4679 field_21385;
    public static class_4668.class_4675 field_22241;
    public static class_4668.class_5942 field_29407;
    public static class_4668.class_5942 field_29409;
    public static class_4668.class_5942 field_29414;
    public static class_4668.class_5942 field_29423;
    public static class_4668.class_5942 field_29425;
    public static class_4668.class_5942 field_29427;
    public static class_4668.class_5942 field_29429;
    public static class_4668.class_5942 field_29439;
    public static class_4668.class_5942 field_29442;
    public static class_4668.class_5942 field_38344;
    public class_4668() {}
    public static class class_4671 extends class_4668 {
        public class_4671() {}
    }
    public static class class_4672 extends class_4668 {
        public class_4672() {}
    }
    public static class class_4675 extends class_4668 {
        public class_4675() {}
    }
    public static class class_4676 extends class_4668 {
        public class_4676() {}
    }
    public static class class_4679 extends class_4668 {
        public class_4679() {}
    }
    public static class class_4683 extends class_4668.class_5939 {
        public class_4683() {}
        public class_4683(class_2960 a0, boolean a1, boolean a2) {}
    }
    public static class class_4684 extends class_4668 {
        public class_4684() {}
        /**
         * The name and both runnables are dropped in this stub; a game phase keeps them and runs
         * them when it is set up and cleared.
         */
        public class_4684(String a0, Runnable a1, Runnable a2) {}
    }
    public static class class_4685 extends class_4668 {
        public class_4685() {}
        public class_4685(String a0, Runnable a1, Runnable a2) {}
    }
    public static class class_4686 extends class_4668 {
        public class_4686() {}
    }
    public static class class_5939 extends class_4668 {
        public class_5939() {}
    }
    public static class class_5942 extends class_4668 {
        public class_5942() {}
        public class_5942(java.util.function.Supplier<class_5944> a0) {}
    }
}
