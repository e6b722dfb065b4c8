package dev.prince.grimwake.client;

import java.util.List;

/**
 * Pins two orderings in a list of origin entries: Eldritch first, Enderian last.
 * Each entry's id is read reflectively through its {@code id()} method.
 */
public final class OriginOrder {
    private OriginOrder() {}

    /**
     * Entries without a public id() read as an empty id and never match either origin.
     */
    private static String id(Object cat) {
        try {
            Object v = cat.getClass().getMethod("id").invoke(cat);
            return (String) v;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void order(List list) {
        // Eldritch to the very top, then Enderian last among whatever remains; a no-op if
        // either isn't present.
        int eld = -1, ender = -1;
        for (int i = 0; i < list.size(); i++) {
            String v = id(list.get(i));
            // Both a bare id and any namespaced id match. With duplicates, the last match is used.
            if (v.equals("eldritch") || v.endsWith(":eldritch")) eld = i;
            if (v.equals("enderian") || v.endsWith(":enderian")) ender = i;
        }
        // Removing the entry shifts every entry before it down by one, which is why Enderian is
        // searched again.
        if (eld >= 0 && eld != 0) list.add(0, list.remove(eld));

        // Re-locate Enderian after the Eldritch move (it may have shifted past it) and park it last.
        int en = -1;
        for (int i = 0; i < list.size(); i++) {
            String v = id(list.get(i));
            if (v.equals("enderian") || v.endsWith(":enderian")) en = i;
        }
        if (en >= 0 && en != list.size() - 1) list.add(list.remove(en));
    }
}
