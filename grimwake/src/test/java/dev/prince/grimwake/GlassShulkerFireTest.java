package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_1282;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Crystal Reliquary takes no fire, shell or not, as the fire tag of the data packs stands after /reload; a player of another origin burns. */
class GlassShulkerFireTest {
    @TempDir Path run;

    @Test
    void fireLeavesTheGlassShulkerWholeAndBurnsAnother() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        console.run("/grimwake cap origin " + GlassShulker.ORIGIN + " -1");
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = GlassShulker.ORIGIN;
        c.confirmed = true;
        class_3222 other = console.join("Alex", 4);

        class_1282 fire = p.method_51469().method_48963().method_48796(class_8111.field_42335, null);
        assertFalse(p.method_5643(fire, 4f));
        assertEquals(20f, p.method_6032());
        other.method_5643(fire, 4f);
        assertEquals(16f, other.method_6032());

        // A world data pack adds magic to minecraft:is_fire; after /reload the Reliquary takes no magic either.
        Path pack = console.server.method_27050(class_5218.field_24186).resolve("hotter");
        Files.createDirectories(pack.resolve("data/minecraft/tags/damage_type"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"\"}}");
        Files.writeString(pack.resolve("data/minecraft/tags/damage_type/is_fire.json"), "{\"values\":[\"minecraft:magic\"]}");
        console.run("/reload");
        assertFalse(p.method_5643(p.method_51469().method_48963().method_48796(class_8111.field_42349, null), 4f));
        assertFalse(p.method_5643(fire, 4f));
        assertEquals(20f, p.method_6032());
    }
}
