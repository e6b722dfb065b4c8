package dev.prince.grimwake.cthulhu.abilities;

/** Shaves a percentage off a player's ability cooldowns. */
public final class PatronCooldowns {
    private PatronCooldowns() {}
    /** Percent shaved off by the Leviathan. */
    public static final int LEVIATHAN_PERCENT = 5;

    /** Shave every ability ready: the registered ones by a share of their def
     *  cooldown (or of what is left when there is no def), the rest by a share
     *  of what they have left. Each cut is at least one tick. */
    public static void shavePercent(net.minecraft.class_3222 player, int percent) {
        // A runtime or linkage failure stops the rest silently, so the first store may be cut and
        // the second not.
        try {
            net.minecraft.server.MinecraftServer server = player.method_5682();
            long now = CthulhuAbilities.now(server);
            CthStore store = CthStore.get(server);
            var s = store.p(player);
            for (var e : s.ready.entrySet()) {
                if (e.getValue() <= now) continue;
                CthulhuAbilities.Def d = CthulhuAbilities.def(e.getKey());
                long cd = d != null ? d.cooldown() : e.getValue() - now;
                // A 600-tick def cooldown at 5% cuts 30 ticks; a 10-tick one would give 0, raised
                // to 1.
                long cut = Math.max(1, cd * percent / 100);
                // Never moves below now, so a cut can end the wait but never bank extra time.
                e.setValue(Math.max(now, e.getValue() - cut));
            }
            store.method_80();
            dev.prince.grimwake.cthulhu.CthulhuStore cs = dev.prince.grimwake.cthulhu.CthulhuStore.get(server);
            var p = cs.p(player);
            // This store is checked against its own clock, not CthulhuAbilities.now.
            long t = server.method_30002().method_8510();
            p.moonReady = cut(p.moonReady, t, percent);
            p.drainReady = cut(p.drainReady, t, percent);
            p.charmReady = cut(p.charmReady, t, percent);
            p.piranhaReady = cut(p.piranhaReady, t, percent);
            p.warpReady = cut(p.warpReady, t, percent);
            p.gazeReady = cut(p.gazeReady, t, percent);
            p.mercyReady = cut(p.mercyReady, t, percent);
            cs.method_80();
            CthulhuAbilities.sendState(player);
        } catch (RuntimeException | LinkageError ignored) {}
    }

    private static long cut(long ready, long now, int percent) {
        if (ready <= now) return ready;
        long left = ready - now;
        // The cut is a share of what is left: 200 ticks left at 5% removes 10.
        return ready - Math.max(1, left * percent / 100);
    }
}
