// Stand-in for building and running the mod here: a small replacement of the command library, not its code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered command tree, parses a command line against it and runs the command found. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the command; a root of the same word is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the input (without a leading slash) for the source and runs it; the result is the command's. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failures failures = new Failures();
        CommandContext<S> context = descend(root, new StringReader(input), source, new LinkedHashMap<>(), failures);
        if (context == null) throw failures.best;
        return run(context);
    }

    /** The error that got furthest into the input, reported when no reading of it works. */
    private static final class Failures {
        CommandSyntaxException best;

        void note(CommandSyntaxException e) {
            if (best == null || e.getCursor() > best.getCursor()) best = e;
        }
    }

    /**
     * Tries the children of the node at the reader's cursor, which the source may use: the literal
     * naming the next word, or else every argument. Returns the context of the first reading that
     * ends at a command, or null.
     */
    private CommandContext<S> descend(CommandNode<S> node, StringReader reader, S source,
                                      Map<String, Object> arguments, Failures failures) {
        int start = reader.getCursor();
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> found = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, found);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
                CommandContext<S> context = after(child, reader, source, found, failures);
                if (context != null) return context;
            } catch (CommandSyntaxException e) {
                failures.note(e);
            }
            reader.setCursor(start);
        }
        failures.note((node == root ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader));
        return null;
    }

    /** Goes on after a parsed node: runs it at the end of the input, else continues at its redirect or children. */
    private CommandContext<S> after(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                                    Failures failures) throws CommandSyntaxException {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            }
            return new CommandContext<>(source, input, arguments, node.getCommand(), null, null, false);
        }
        reader.skip();
        if (node.getRedirect() == null) return descend(node, reader, source, arguments, failures);
        CommandContext<S> rest = descend(node.getRedirect(), reader, source, new LinkedHashMap<>(), failures);
        return rest == null ? null : new CommandContext<>(source, input, arguments, node.getCommand(), rest,
                node.getRedirectModifier(), node.isFork());
    }

    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String text = reader.getString();
        int end = text.indexOf(' ', reader.getCursor());
        CommandNode<S> literal = node.getChild(text.substring(reader.getCursor(), end < 0 ? text.length() : end));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) arguments.add(child);
        }
        return arguments;
    }

    /** Runs the command, or after a redirect the rest of it once for each source the modifier gives. */
    private int run(CommandContext<S> context) throws CommandSyntaxException {
        CommandContext<S> child = context.getChild();
        if (child == null) return context.getCommand().run(context);
        RedirectModifier<S> modifier = context.getRedirectModifier();
        Collection<S> sources = modifier == null ? Collections.singletonList(context.getSource()) : modifier.apply(context);
        int result = 0;
        for (S source : sources) {
            try {
                result += run(child.copyFor(source));
            } catch (CommandSyntaxException e) {
                // A fork goes on with its other sources.
                if (!context.isForked()) throw e;
            }
        }
        return result;
    }
}
