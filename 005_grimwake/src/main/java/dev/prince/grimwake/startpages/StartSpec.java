package dev.prince.grimwake.startpages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declaração de uma página de início
 * ({@code /assets/grimwake_reborn/startpages/<page>.json}). Medidas em pixels
 * de um quadro de referência de 1280×720; {@code cx}/{@code cy} são o centro
 * da página e {@code w}/{@code h} o seu tamanho.
 */

public final class StartSpec {

    /** Blocos por pixel: a {@link #DIST} blocos do olho, 720 pixels cobrem um
     * FOV vertical de 70°. */
    public static final double K = 5.2 * Math.tan(Math.toRadians(35.0)) / 720.0;

    /** Distância da página ao olho, em blocos. */
    public static final double DIST = 2.6;

    public final String page;
    /** Origem exigida (vazio = qualquer uma). */
    public final String origin;
    public final String title;
    /** Comando executado ao fim do burst. */
    public final String then;
    /** Som do {@code begin} (id de som); vazio ⇒ som padrão. */
    public final String sound;
    public final float w, h, cx, cy;
    /** Ticks entre o begin e o fechamento da página. */
    public final int burstTicks;
    public final List<Rect> buttons = new ArrayList<>();

    /** Caixa em pixels do quadro de referência + identificador do botão. */
    public record Rect(String id, float x0, float y0, float x1, float y1) {
        public float cx() {
            return (x0 + x1) / 2f;
        }
        public float cy() {
            return (y0 + y1) / 2f;
        }
        public boolean has(float px, float py) {
            return px >= x0 && px <= x1 && py >= y0 && py <= y1;
        }
    }

    private StartSpec(String page, JsonObject o) {
        this.page = page;
        this.raw = o;
        this.origin = s(o, "origin", "");
        this.title = s(o, "title", page);
        this.then = s(o, "then", "");
        this.sound = s(o, "sound", "");
        this.w = f(o, "w", 400f);
        this.h = f(o, "h", 240f);
        this.cx = f(o, "cx", 640f);
        this.cy = f(o, "cy", 300f);
        this.burstTicks = o.has("burst_ticks") ? o.get("burst_ticks").getAsInt() : 18;
        for (JsonElement el : arr(o, "buttons")) {
            JsonObject b = el.getAsJsonObject();
            float[] db = box(b, "box");
            buttons.add(new Rect(s(b, "id", ""), db[0], db[1], db[2], db[3]));
        }
    }

    /** O JSON cru. */
    public final JsonObject raw;

    // -- acesso tolerante ao JSON --------------------------------------------

        public static float f(JsonObject o, String k, float def) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsFloat() : def;
    }

    public static String s(JsonObject o, String k, String def) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    public static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

        public static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    public static float[] box(JsonObject o, String k) {
        JsonArray a = arr(o, k);
        float[] b = new float[4];
        for (int i = 0; i < 4 && i < a.size(); i++) {
            b[i] = a.get(i).getAsFloat();
        }
        return b;
    }

    public static float[] floats(JsonArray a) {
        float[] b = new float[a.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = a.get(i).getAsFloat();
        }
        return b;
    }

    public Rect button(String id) {
        for (Rect r : buttons) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** Largura da página em blocos. */
    public double widthBlocks() {
        return this.w * K;
    }

    /** Altura da página em blocos. */
    public double heightBlocks() {
        return this.h * K;
    }

    /** Pixel x da página → x em blocos, relativo ao centro do quadro. */
    public double mx(float px) {
        return (this.cx - 640f + (px - this.w / 2f)) * K;
    }

    /** Pixel y da página (de cima para baixo) → y em blocos, para cima,
     * relativo ao centro do quadro. */
    public double my(float py) {
        return (360f - this.cy - (py - this.h / 2f)) * K;
    }

    // -- carregamento --------------------------------------------------------

    private static final Map<String, StartSpec> CACHE = new HashMap<>();

    /** Lê {@code startpages/<page>.json} com cache; ausência ou erro ⇒ null. */
    public static synchronized StartSpec get(String page) {
        if (CACHE.containsKey(page)) {
            return CACHE.get(page);
        }
        StartSpec spec = null;
        if (page != null && page.matches("[a-z0-9_]+")) {
            try (InputStream in = StartSpec.class
                    .getResourceAsStream("/assets/grimwake_reborn/startpages/" + page + ".json")) {
                if (in != null) {
                    spec = parse(page, new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                StartPages.LOG.warn("Start page {} could not be read", page, e);
            }
        }
        CACHE.put(page, spec);
        return spec;
    }

    /** Lê uma página de um leitor. */
    public static StartSpec parse(String page, Reader reader) {
        return new StartSpec(page, JsonParser.parseReader(reader).getAsJsonObject());
    }

    public static synchronized void clear() {
        CACHE.clear();
    }
}
