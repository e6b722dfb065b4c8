package dev.prince.grimwake.cthulhu;

import java.util.Set;
import java.util.UUID;

/** Exposes a domain's fauna set to code outside the domain class. */
public final class CthulhuFaunaBridge {
    private CthulhuFaunaBridge() {}
    /**
     * Returns the domain's own set rather than a copy, so changes made through it act on the
     * domain.
     */
    public static Set<UUID> fauna(CthulhuDomain d) {
        return d.fauna;
    }
}
