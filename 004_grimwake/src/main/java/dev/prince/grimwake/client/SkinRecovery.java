package dev.prince.grimwake.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.PropertyMap;

import dev.prince.grimwake.mixin.PlayerListEntryAccessor;
import dev.prince.grimwake.mixin.SessionPropertiesAccessor;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * The client half of keeping skins working: fetching the own skin again when
 * it failed to load, and clearing cached textures so they load again.
 */
public final class SkinRecovery {
    /** Delay before the first check after joining. */
    private static final long FIRST_MS = 5_000;
    /** Delay between later checks. */
    private static final long RETRY_MS = 60_000;
    /** Most automatic attempts per session. */
    private static final int RETRY_CAP = 5;

    private static int attempts;
    private static long nextTry;
    /** Set while a profile fetch is running. */
    private static volatile boolean busy;

    /** Result of the last check, for display. */
    public static String status = "";

    /** Starts the retry cycle over. */
    public static void reset() {
        attempts = 0;
        nextTry = 0;
        status = "";
    }

    static void tick(final class_310 client) {
        if (client.field_1724 == null || client.method_1562() == null || busy) return;
        final long now = System.currentTimeMillis();
        // nextTry of 0 means unscheduled. The first tick only schedules a check 5 s out.
        if (nextTry == 0) { nextTry = now + FIRST_MS; return; }
        // At most RETRY_CAP automatic attempts run per reset.
        if (now < nextTry || attempts >= RETRY_CAP) return;
        // The next check is scheduled before testing, so a healthy skin also waits 60 s before the
        // next look.
        nextTry = now + RETRY_MS;

        final class_640 entry = client.method_1562().method_2871(client.field_1724.method_5667());
        // Attempts are only counted when the skin is really missing.
        if (entry == null || !missing(entry)) return;

        attempts++;
        refresh(client, false);
    }

    private static boolean missing(final class_640 entry) {
        // Textures counted as loaded, yet without a skin: the broken state.
        final PlayerListEntryAccessor accessor = (PlayerListEntryAccessor) entry;
        // Textures that are not loaded yet are still pending, not broken.
        if (!accessor.grimwake$texturesLoaded()) return false;
        return !accessor.grimwake$textures().containsKey(MinecraftProfileTexture.Type.SKIN);
    }

    /**
     * Fetches the session profile's properties again off the game thread, stores
     * them in the session cache and reloads the affected skins.
     */
    public static void refresh(final class_310 client, final boolean everyone) {
        if (busy) return;
        // busy is set on the caller's thread and cleared on the client thread, hence volatile.
        busy = true;
        status = "Checking skins...";

        final GameProfile session = client.method_1548().method_1677();
        CompletableFuture
                .supplyAsync(() -> client.method_1495()
                        .fillProfileProperties(new GameProfile(session.getId(), session.getName()), false),
                        class_156.method_18349())
                .whenComplete((filled, error) -> client.execute(() -> {
                    busy = false;

                    final boolean fetched = error == null && filled != null
                            && filled.getProperties().containsKey("textures");
                    if (fetched) {
                        final PropertyMap cache = ((SessionPropertiesAccessor) client).grimwake$sessionProperties();
                        // The cache is replaced only when textures came back. A failed fetch keeps
                        // the old properties.
                        cache.clear();
                        cache.putAll(filled.getProperties());
                    }

                    // If the own fetch failed and everyone is false, nothing is cleared.
                    final int cleared = (fetched || everyone) ? reload(client, everyone) : 0;
                    status = fetched
                            ? "Skins reloaded (" + cleared + ")."
                            : error != null || filled == null
                            ? "Couldn't reach Mojang's skin server. Check your internet, VPN or firewall. Trying again later."
                            : "This account has no skin, so it uses a default one."
                            + (everyone ? " Other skins reloaded." : "");
                }));
    }

    /** Clears cached textures so they load again. */
    private static int reload(final class_310 client, final boolean everyone) {
        final class_634 connection = client.method_1562();
        if (connection == null || client.field_1724 == null) return 0;
        int cleared = 0;
        for (final class_640 entry : connection.method_2880()) {
            // Only the own entry is cleared unless everyone is set.
            if (!everyone && !entry.method_2966().getId().equals(client.field_1724.method_5667())) continue;
            final PlayerListEntryAccessor accessor = (PlayerListEntryAccessor) entry;
            accessor.grimwake$textures().clear();
            // Clearing the map and marking it unloaded makes the entry load its textures again.
            accessor.grimwake$setTexturesLoaded(false);
            cleared++;
        }
        return cleared;
    }
}
