/*
 * Holds the latest trial status as static volatile fields, so each read sees the newest write from
 * any thread; state is NONE, ACTIVE or GRACE, and the helpers derive remaining seconds, a progress
 * ratio and an m:ss clock from these fields.
 */
package dev.prince.grimwake.lichphyltrial;

public final class LichTrialState {
    public static final int NONE = 0;
    public static final int ACTIVE = 1;
    public static final int GRACE = 2;

    public static volatile int state = NONE;
    public static volatile int left;
    public static volatile int full;
    public static volatile int kills;
    public static volatile int killGoal = 50;
    public static volatile int area;
    public static volatile int great;
    public static volatile int greatHp = 200;
    public static volatile int rgb = 0x6EE1B9;
    public static volatile int theme;
    public static volatile int result;
    public static volatile int packets;
    public static volatile long receivedAt;

    private LichTrialState() {
    }

    public static boolean active() {
        return state == ACTIVE;
    }

    public static boolean grace() {
        return state == GRACE;
    }

    public static boolean none() {
        return !active() && !grace();
    }

    public static int leftNow() {
        if (none()) {
            return 0;
        }
        // At most one second is taken off left, however long ago receivedAt was: left 30 with 5 s
        // gone gives 29, and the result never drops below 0.
        long gone = (System.currentTimeMillis() - receivedAt) / 1000L;
        return (int) Math.max(0L, left - Math.min(gone, 1L));
    }

    public static float fraction() {
        // A full of 0 or less returns 0; left 45 of full 60 gives 0.75.
        return full <= 0 ? 0F : Math.max(0F, Math.min(1F, (float) left / full));
    }

    public static String clock(int secs) {
        secs = Math.max(0, secs);
        // 125 becomes 2:05, with the seconds padded to two digits; negative input prints 0:00.
        return (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60);
    }

    public static void reset() {
        // killGoal, greatHp, rgb and theme keep their values across a reset.
        state = NONE;
        result = 0;
        great = 0;
        area = 0;
        kills = 0;
        full = 0;
        left = 0;
        packets = 0;
        receivedAt = 0L;
    }

    public static String describe() {
        return "state " + state + " left " + left + " full " + full
                + " kills " + kills + "/" + killGoal + " area " + area + " great " + great
                + " rgb " + String.format("%06X", rgb) + " theme " + theme
                + " result " + result + " packets " + packets;
    }
}
