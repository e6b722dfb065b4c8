/*
 * Server side of a glint-style selector: /grimwake glint, and each /grimwake glint style
 * subcommand, sends one byte to the player on the PACKET channel. Codes 0 to 5 select a style by
 * index into the parallel KEYS and TITLES arrays, and the negative constants ask for status, next,
 * reset or off. key, title and parse convert between index, display text and user input. init
 * registers the command callback once.
 */
package dev.prince.grimwake.blacksmith;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class SinGlintStyle {
    public static final class_2960 PACKET = new class_2960("grimwake_reborn", "sin_glint_style");
    /**
     * KEYS and TITLES are parallel, and index i is shown as "S(i+1)" in title.
     */
    public static final String[] KEYS = {"s1", "s2", "s3", "s4", "s5", "s6"};
    public static final String[] TITLES = {
            "Classic Tint",
            "Living Taint",
            "Pulse Coat",
            "Veins",
            "Ember Shimmer",
            "Ember Pulse"};
    public static final int COUNT = KEYS.length;
    /**
     * Index 5 is the last style, s6 "Ember Pulse".
     */
    public static final int DEFAULT = 5;
    public static final int OFF = -1;
    public static final int STATUS = -2;
    public static final int NEXT = -3;
    public static final int RESET = -4;
    /**
     * parse returns NONE for unrecognised input; no command sends it.
     */
    public static final int NONE = -9;

    private static boolean initialized;

    private SinGlintStyle() {
    }

    public static String key(int style) {
        // Any out-of-range code, including every negative constant, maps to "off" here and "Off"
        // in title; title(0) gives "S1 Classic Tint".
        return style >= 0 && style < COUNT ? KEYS[style] : "off";
    }

    public static String title(int style) {
        return style >= 0 && style < COUNT ? "S" + (style + 1) + " " + TITLES[style] : "Off";
    }

    public static int parse(String key) {
        // Input is trimmed and lower-cased, so " S3 " and "3" both give 2. Null becomes "" and
        // falls through to NONE.
        String normalized = key == null ? "" : key.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.equals("off")) return OFF;
        if (normalized.equals("default")) return DEFAULT;
        for (int i = 0; i < COUNT; i++) {
            if (normalized.equals(KEYS[i]) || normalized.equals(String.valueOf(i + 1))) return i;
        }
        return NONE;
    }

    public static void init() {
        // Guards against registering the command callback twice, which would register the same
        // command tree twice.
        if (initialized) return;
        initialized = true;
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
                dispatcher.register(class_2170.method_9247("grimwake").then(node())));
    }

    private static LiteralArgumentBuilder<class_2168> node() {
        LiteralArgumentBuilder<class_2168> style = class_2170.method_9247("style")
                .executes(context -> send(context, STATUS));
        for (int i = 0; i < COUNT; i++) {
            // The loop index is copied so each lambda captures its own value.
            int pick = i;
            style.then(class_2170.method_9247(KEYS[i])
                    .executes(context -> send(context, pick)));
        }
        style.then(class_2170.method_9247("next").executes(context -> send(context, NEXT)))
                .then(class_2170.method_9247("default").executes(context -> send(context, RESET)))
                .then(class_2170.method_9247("off").executes(context -> send(context, OFF)));
        return class_2170.method_9247("glint")
                .executes(context -> send(context, STATUS))
                .then(style);
    }

    private static int send(CommandContext<class_2168> context, int code)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        // A player whose client cannot receive PACKET gets an error and result 0. writeByte keeps
        // the low 8 bits, so codes down to -4 still fit.
        if (!ServerPlayNetworking.canSend(player, PACKET)) {
            context.getSource().method_9213(class_2561.method_43470(
                    "Your game has no sin weapon coats yet. Update Origins: Races & Bloodlines to use this."));
            return 0;
        }
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(code);
        ServerPlayNetworking.send(player, PACKET, buf);
        return 1;
    }
}
