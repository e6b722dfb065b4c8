// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/** A chat text; the one kind here is {@link class_5250}, built by the statics below. */
public interface class_2561 extends class_5348, com.mojang.brigadier.Message {
    default java.util.List<class_2561> method_10855() { return java.util.List.of(); }
    default class_2583 method_10866() { return class_2583.field_24360; }
    default class_5250 method_27661() { return method_27662().method_10862(method_10866()); }
    default class_5250 method_27662() { return method_43470(getString()); }
    /**
     * The ordered text made here has no content of its own, unlike the game, where it carries each
     * character of the text with its style.
     */
    default class_5481 method_30937() { return new class_5481() {}; }
    static class_5250 method_43470(String a0) { return new class_5250('l', a0, null, new Object[0]); }
    static class_5250 method_43471(String a0) { return new class_5250('t', a0, null, new Object[0]); }
    static class_5250 method_43472(String a0) { return new class_5250('k', a0, null, new Object[0]); }
    static class_5250 method_43473() { return method_43470(""); }
    static class_5250 method_48321(String a0, String a1) { return new class_5250('t', a0, a1, new Object[0]); }
    static class_5250 method_48322(String a0, String a1, Object... a2) { return new class_5250('t', a0, a1, a2); }
    default String getString() { return ""; }

    /** The JSON form of texts, as stored in item names, lore and display entities. */
    public static class class_2562 {
        public static String method_10867(class_2561 a0) { return json(a0).toString(); }
        /** The text a JSON string holds; null for JSON null or an empty string. */
        public static class_5250 method_10877(String a0) {
            JsonElement e = JsonParser.parseString(a0);
            return e.isJsonNull() ? null : parse(e);
        }
        public class_2562() {}

        private static JsonElement json(class_2561 t) {
            JsonObject o = new JsonObject();
            if (!(t instanceof class_5250 m)) o.addProperty("text", t.getString());
            else if (m.kind == 'l') o.addProperty("text", m.text);
            else if (m.kind == 'k') o.addProperty("keybind", m.text);
            else {
                o.addProperty("translate", m.text);
                if (m.fallback != null) o.addProperty("fallback", m.fallback);
                if (m.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : m.args) with.add(arg instanceof class_2561 a ? json(a) : new JsonPrimitive(String.valueOf(arg)));
                    o.add("with", with);
                }
            }
            // Click and hover events of the style are not written here, unlike the game's
            // serializer, which writes them as clickEvent and hoverEvent.
            class_2583 s = t.method_10866();
            if (s.color != null) o.addProperty("color", s.color.name());
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.insertion != null) o.addProperty("insertion", s.insertion);
            if (s.font != null) o.addProperty("font", s.font.toString());
            if (!t.method_10855().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (class_2561 sibling : t.method_10855()) extra.add(json(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static class_5250 parse(JsonElement e) {
            if (e.isJsonPrimitive()) return method_43470(e.getAsString());
            if (e.isJsonArray()) {
                class_5250 t = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    if (t == null) t = parse(part); else t.method_10852(parse(part));
                }
                if (t == null) throw new JsonParseException("Empty text array");
                return t;
            }
            JsonObject o = e.getAsJsonObject();
            class_5250 t;
            if (o.has("text")) t = method_43470(o.get("text").getAsString());
            else if (o.has("translate")) {
                java.util.List<Object> args = new java.util.ArrayList<>();
                if (o.has("with")) for (JsonElement a : o.getAsJsonArray("with")) args.add(a.isJsonPrimitive() ? a.getAsString() : parse(a));
                t = method_48322(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args.toArray());
            } else if (o.has("keybind")) t = method_43472(o.get("keybind").getAsString());
            else throw new JsonParseException("Don't know how to turn " + e + " into a text");
            // Any clickEvent or hoverEvent key is ignored in this stub, whereas the game reads
            // both into the style.
            class_2583 s = class_2583.field_24360;
            if (o.has("color")) s = s.method_27703(class_5251.parse(o.get("color").getAsString()));
            if (o.has("bold")) s = s.method_10982(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.method_10978(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.method_30938(o.get("underlined").getAsBoolean());
            if (o.has("insertion")) s = s.method_10975(o.get("insertion").getAsString());
            if (o.has("font")) s = s.method_27704(class_2960.method_12829(o.get("font").getAsString()));
            t.method_10862(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) t.method_10852(parse(x));
            return t;
        }
    }
}
