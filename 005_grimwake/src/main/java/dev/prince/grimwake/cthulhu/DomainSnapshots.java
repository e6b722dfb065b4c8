/*
 * Once per second, sends each live domain's state and its eye state to the players around it. The
 * eye message carries a mode, a subject entity id and a 0–100 pressure: mode 3 while mercy runs,
 * mode 2 while a living gaze target exists, otherwise 0.
 */
package dev.prince.grimwake.cthulhu;

import java.util.Collection;

import net.minecraft.class_1308;
import net.minecraft.class_3222;

/** Sends the domain and eye state to nearby players once a second. */
public final class DomainSnapshots {
    private DomainSnapshots() {}

    public static void tick(CthulhuDomain d) {
        // Age divisible by 20 limits sends to one tick in twenty; ending, expired or deregistered
        // domains are skipped.
        if (d == null || d.ending || d.age % 20 != 0 || d.remaining() <= 0
                || !CthulhuDomains.ACTIVE.contains(d)) return;
        class_3222 owner = d.player;
        if (owner == null || !owner.method_5805() || owner.method_51469() != d.world) return;
        // Sending runs under a guard, so a failed send does not break the domain tick.
        EldritchGuard.rule("dome-snapshot", () -> send(d, owner));
    }

    private static void send(CthulhuDomain d, class_3222 o) {
        Collection<class_3222> out = CthulhuNet.audience(d.world, d.center, o);
        CthulhuNet.sendAll(out, CthulhuNet.DOMAIN, CthulhuNet.write(CthulhuDomains.msg(d, 0)));
        int mode = 0;
        int subject = -1;
        int pressure = 0;
        if (d.mercyUntil > 0) {
            mode = 3;
            subject = o.method_5628();
            // Pressure is health above 1 as a percentage: 11 of 20 health gives 100 * 10 / 19 =
            // 53.
            pressure = Math.max(0, Math.min(100, Math.round(
                    100f * (o.method_6032() - 1f) / Math.max(1f, o.method_6063() - 1f))));
        } else if (d.gazeTarget != null) {
            class_1308 m = d.mob(d.gazeTarget);
            if (m != null && m.method_5805()) {
                mode = 2;
                subject = m.method_5628();
                // The gaze meter is treated as a fraction and clamped to 0–100.
                pressure = (int) Math.max(0, Math.min(100, Math.round(d.meter * 100)));
            }
        }
        CthulhuNet.sendAll(out, CthulhuNet.EYE, CthulhuNet.write(CthulhuEye.eye(d, mode, subject, pressure)));
    }
}
