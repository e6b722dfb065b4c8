// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The server's command tree; runs a command line for a source and reports a failure to it. */
public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public com.mojang.brigadier.CommandDispatcher<class_2168> method_9235() { return dispatcher; }
    public void method_9241(class_3222 a0) { }

    public static <T> com.mojang.brigadier.builder.RequiredArgumentBuilder<class_2168, T> method_9244(String a0, com.mojang.brigadier.arguments.ArgumentType<T> a1) {
        return com.mojang.brigadier.builder.RequiredArgumentBuilder.argument(a0, a1);
    }

    public static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> method_9247(String a0) {
        return com.mojang.brigadier.builder.LiteralArgumentBuilder.literal(a0);
    }

    /** Runs the command (a leading slash is dropped) and gives its result; a failure goes to the source as an error and gives 0. */
    public int method_44252(class_2168 a0, String a1) {
        String command = a1.startsWith("/") ? a1.substring(1) : a1;
        try {
            return dispatcher.execute(command, a0);
        } catch (CommandSyntaxException e) {
            a0.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            a0.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    public class_2170() {}

    public enum class_5364 {
        field_25419, field_25420, field_25421;
    }
}
