// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;

import java.util.Map;

/**
 * One parsed command: the source, the whole input, the arguments read by name and the command to
 * run. After a redirect the rest of the input is held by a child context.
 */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandContext<S> child;
    private final RedirectModifier<S> modifier;
    private final boolean forks;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command,
                          CommandContext<S> child, RedirectModifier<S> modifier, boolean forks) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.child = child;
        this.modifier = modifier;
        this.forks = forks;
    }

    /** The same command for another source. */
    public CommandContext<S> copyFor(S source) {
        return new CommandContext<>(source, input, arguments, command, child, modifier, forks);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContext<S> getChild() {
        return child;
    }

    public RedirectModifier<S> getRedirectModifier() {
        return modifier;
    }

    public boolean isForked() {
        return forks;
    }

    /** The value parsed for the named argument. */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("The command has no argument '" + name + "'");
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' holds " + value.getClass().getName()
                    + ", not " + clazz.getName());
        }
        return clazz.cast(value);
    }
}
