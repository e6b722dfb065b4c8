// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Reads who a command targets: a player name, a UUID, or the selector @s (the source's entity), @p (the
 * nearest player), @r (a random player), @a (every player) or @e (every entity). Selector options in
 * brackets are not read.
 */
public class class_2186 implements com.mojang.brigadier.arguments.ArgumentType<class_2186.Selector> {
    private static final SimpleCommandExceptionType TOO_MANY_ENTITIES = error("Only one entity is allowed, but the provided selector allows more than one");
    private static final SimpleCommandExceptionType TOO_MANY_PLAYERS = error("Only one player is allowed, but the provided selector allows more than one");
    private static final SimpleCommandExceptionType PLAYER_SELECTOR_HAS_ENTITIES = error("Only players may be affected by this command, but the provided selector includes entities");
    private static final SimpleCommandExceptionType ENTITY_NOT_FOUND = error("No entity was found");
    private static final SimpleCommandExceptionType PLAYER_NOT_FOUND = error("No player was found");
    private static final SimpleCommandExceptionType NOT_ALLOWED = error("Selector not allowed");
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR = error("Unknown selector type");
    private static final SimpleCommandExceptionType NO_OPTIONS = error("Selector options are not read here");

    private final boolean single, playersOnly;

    private class_2186(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    static SimpleCommandExceptionType error(String text) { return new SimpleCommandExceptionType(class_2561.method_43470(text)); }

    /** What was read: a selector kind ('s', 'p', 'r', 'a', 'e'), or else a player's name or an entity's UUID. */
    public record Selector(char kind, String name, UUID uuid) {
        /** The entities meant, for the source; the selector kinds need operator level 2. */
        List<class_1297> resolve(class_2168 source) throws CommandSyntaxException {
            net.minecraft.server.MinecraftServer server = source.method_9211();
            List<class_1297> found = new ArrayList<>();
            List<class_3222> players = server.method_3760().method_14571();
            if (kind != 0 && !source.method_9259(2)) throw NOT_ALLOWED.createWithContext(new StringReader(""));
            switch (kind) {
                case 's' -> { if (source.method_9228() != null) found.add(source.method_9228()); }
                case 'a' -> found.addAll(players);
                case 'r' -> { if (!players.isEmpty()) found.add(players.get(new java.util.Random().nextInt(players.size()))); }
                case 'p' -> players.stream().filter(p -> !p.method_7325())
                        .min(java.util.Comparator.comparingDouble(p -> p.method_5707(source.method_9222()))).ifPresent(found::add);
                case 'e' -> { for (class_3218 w : server.method_3738()) for (class_1297 e : w.method_27909()) if (e.method_5805()) found.add(e); }
                default -> {
                    if (name != null) {
                        class_3222 p = server.method_3760().method_14566(name);
                        if (p != null) found.add(p);
                    } else {
                        class_3222 p = server.method_3760().method_14602(uuid);
                        if (p != null) found.add(p);
                        else for (class_3218 w : server.method_3738()) if (w.method_14190(uuid) != null) found.add(w.method_14190(uuid));
                    }
                }
            }
            return found;
        }
    }

    public class_2186.Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Selector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("spare".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            // Here any bracket after the selector letter fails with an error, while the game reads
            // options such as limit, sort, type and distance inside the brackets.
            if (reader.canRead() && reader.peek() == '[') throw NO_OPTIONS.createWithContext(reader);
            selector = new Selector(kind, null, null);
            boolean many = kind == 'a' || kind == 'e';
            if (single && many) {
                reader.setCursor(start);
                throw (playersOnly ? TOO_MANY_PLAYERS : TOO_MANY_ENTITIES).createWithContext(reader);
            }
            if (playersOnly && kind == 'e') {
                reader.setCursor(start);
                throw PLAYER_SELECTOR_HAS_ENTITIES.createWithContext(reader);
            }
        } else {
            // Here any unquoted text, even empty, becomes a player name, and a UUID needs exactly
            // 36 characters. The game also reads quoted text and refuses a name that is empty or
            // longer than 16 characters.
            String text = reader.readUnquotedString();
            UUID uuid = null;
            try {
                if (text.length() == 36) uuid = UUID.fromString(text);
            } catch (IllegalArgumentException notAUuid) {
                // A name, then.
            }
            selector = uuid != null ? new Selector((char) 0, null, uuid) : new Selector((char) 0, text, null);
        }
        return selector;
    }

    public static class_2186 method_9305() { return new class_2186(true, true); }
    public static class_2186 method_9306() { return new class_2186(false, false); }

    public static java.util.Collection<? extends class_1297> method_9307(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) throws CommandSyntaxException {
        return a0.getArgument(a1, Selector.class).resolve(a0.getSource());
    }

    public static class_2186 method_9308() { return new class_2186(false, true); }
    public static class_2186 method_9309() { return new class_2186(true, false); }

    public static java.util.Collection<class_3222> method_9312(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) throws CommandSyntaxException {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 e : method_9307(a0, a1)) if (e instanceof class_3222 p) players.add(p);
        if (players.isEmpty()) throw PLAYER_NOT_FOUND.createWithContext(new StringReader(""));
        return players;
    }

    @SuppressWarnings("unchecked")
    public static class_1297 method_9313(com.mojang.brigadier.context.CommandContext a0, String a1) throws CommandSyntaxException {
        Collection<? extends class_1297> found = method_9317(a0, a1);
        if (found.size() > 1) throw TOO_MANY_ENTITIES.createWithContext(new StringReader(""));
        return found.iterator().next();
    }

    @SuppressWarnings("unchecked")
    public static class_3222 method_9315(com.mojang.brigadier.context.CommandContext a0, String a1) throws CommandSyntaxException {
        Collection<class_3222> found = method_9312(a0, a1);
        if (found.size() > 1) throw TOO_MANY_PLAYERS.createWithContext(new StringReader(""));
        return found.iterator().next();
    }

    public static java.util.Collection<? extends class_1297> method_9317(com.mojang.brigadier.context.CommandContext<class_2168> a0, String a1) throws CommandSyntaxException {
        Collection<? extends class_1297> found = method_9307(a0, a1);
        if (found.isEmpty()) throw ENTITY_NOT_FOUND.createWithContext(new StringReader(""));
        return found;
    }

    public class_2186() { this(false, false); }
}
