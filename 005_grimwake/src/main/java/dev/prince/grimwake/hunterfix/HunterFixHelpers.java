package dev.prince.grimwake.hunterfix;

/** Helpers the Hunter fixes share. */
public final class HunterFixHelpers {
    private HunterFixHelpers() {
    }

    public static final net.minecraft.class_2960 WOLF =
            new net.minecraft.class_2960("minecraft", "wolf");

    /** Creates a tamed wolf pup bound to {@code player}. Null if the wolf
     *  cannot be created or the binding did not take. */
    public static net.minecraft.class_1308 starterWolf(net.minecraft.class_3222 player) {
        // Returns null when the entity cannot be created or any binding check fails.
        net.minecraft.class_3218 world = player.method_51469();
        net.minecraft.class_1493 wolf =
                net.minecraft.class_1299.field_6055.method_5883(world);
        if (wolf == null) {
            return null;
        }
        wolf.method_5808(player.method_23317(), player.method_23318(),
                player.method_23321(), player.method_36454(), 0.0f);
        // spawn data first, then our binding on top
        wolf.method_5943(world, world.method_8404(player.method_24515()),
                net.minecraft.class_3730.field_16471, null, null);
        // starts as a pup
        wolf.method_5614(-24000);
        wolf.method_6170(player);
        wolf.method_6173(true);
        wolf.method_24346(false);
        wolf.method_6033(wolf.method_6063());
        wolf.method_5971();
        wolf.method_5980(null);
        // Two markers: a shared one, and a per-player one carrying the owner's uuid, so each
        // player's wolf can be told apart.
        wolf.method_5780("grimwake.hunter_starter");
        wolf.method_5780("grimwake.hunter_starter." + player.method_5667());
        // verify the binding by owner uuid
        return wolf.method_6109() && wolf.method_6181()
                && player.method_5667().equals(wolf.method_6139())
                ? wolf
                : null;
    }

    // ---- kill credit ----

    /** The player credited with a kill: whoever sent the attacker, else the
     *  victim's recorded player attacker. */
    public static net.minecraft.class_3222 creditedPlayer(
            net.minecraft.class_1309 victim, net.minecraft.class_1282 source) {
        // Without a server there is no player list to resolve owners, so no one is credited.
        net.minecraft.server.MinecraftServer server = victim.method_5682();
        if (server == null) {
            return null;
        }
        net.minecraft.class_1297 attacker = source == null ? null : source.method_5529();
        // An attacker's owner takes precedence over the victim's recorded player attacker.
        net.minecraft.class_3222 credited = ownerOf(server, attacker);
        if (credited != null) {
            return credited;
        }
        // fall back to the victim's recorded attacker
        try {
            // Only a player counts here. Errors reading the recorded attacker give null.
            return victim.method_6124() instanceof net.minecraft.class_3222 player
                    ? player : null;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** The player behind an attacker: the player itself, a tamed pet's owner,
     *  a soul summon's owner or a brood's owner. */
    public static net.minecraft.class_3222 ownerOf(net.minecraft.server.MinecraftServer server,
                                                   net.minecraft.class_1297 attacker) {
        if (attacker == null) {
            return null;
        }
        if (attacker instanceof net.minecraft.class_3222 player) {
            return player;
        }
        // Only a tamed pet with an owner uuid counts. The owner is looked up by uuid in the
        // server's player list.
        if (attacker instanceof net.minecraft.class_1321 tameable && tameable.method_6181()) {
            java.util.UUID masterId = tameable.method_6139();
            if (masterId != null) {
                return server.method_3760().method_14602(masterId);
            }
        }
        // The soul summon owner is checked before the brood. An error reading the summon falls
        // through to the brood check.
        if (attacker instanceof net.minecraft.class_1308 mob) {
            try {
                if (dev.prince.grimwake.blacksmith.BlacksmithSoulSummons.active(mob)
                        != null && mob instanceof
                        dev.prince.grimwake.blacksmith.BlacksmithSoulSummons.Carrier carrier
                        && carrier.grimwake$soulOwner() != null) {
                    return server.method_3760().method_14602(carrier.grimwake$soulOwner());
                }
            } catch (RuntimeException | LinkageError ignored) {
                // summon owner unreadable: try the brood
            }
            SoulBrood.Brood brood = SoulBrood.of(mob);
            if (brood != null) {
                return server.method_3760().method_14602(brood.owner());
            }
        }
        return null;
    }

    // ---- the chest menu ----

    /** While the player holds a category chest, resets the menu page score
     *  and re-renders the menu. Returns the command result, or null when
     *  nothing was done. */
    public static Integer heldChest(net.minecraft.class_2168 source) {
        // Null when the source has no player (for example, a console source) or the held item is
        // not a category chest.
        net.minecraft.class_3222 player = source.method_44023();
        if (player == null
                || !dev.prince.grimwake.blacksmith.BlacksmithChestCategories
                .isChest(player.method_6047())) {
            return null;
        }
        // reset the page score
        net.minecraft.class_269 scoreboard = player.method_7327();
        net.minecraft.class_266 page = scoreboard.method_1170("ht.page");
        // Without the page objective nothing is reset or re-rendered, and null is returned.
        if (page == null) {
            return null;
        }
        // The page score is set before the re-render runs, so the menu draws from the reset page.
        scoreboard.method_1180(player.method_5820(), page)
                .method_1128(-16);
        return player.method_5682().method_3734()
                .method_44252(source, "function hunter:menu/rerender");
    }
}
