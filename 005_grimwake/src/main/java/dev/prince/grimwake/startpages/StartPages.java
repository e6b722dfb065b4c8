package dev.prince.grimwake.startpages;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.prince.grimwake.worldmenu.MenuClick;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenu;
import dev.prince.grimwake.worldmenu.WorldMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Páginas de início: abre a página de uma origem como menu no mundo, diante
 * do jogador; o clique em <i>begin</i> marca a página como iniciada e, após
 * {@code burstTicks}, a página fecha e o comando {@code then} é executado.
 */
public final class StartPages implements ModInitializer {

    public static final Logger LOG = LoggerFactory.getLogger("GrimwakeStartPages");

    /** Item usado para exibir a página. */
    public static final class_2960 ITEM_ID = new class_2960("grimwake_reborn", "start_page");

    /** Chave do NBT da página no item. */
    public static final String NBT = "sp";

    /** Objetivo do placar criado ao iniciar o servidor. */
    public static final String GATE = "gw.sp_gate";

    /** Distância máxima do olho até os botões quando ele avança sobre a página. */
    public static final double HIT_REACH = 1.9;

    // -- estado --------------------------------------------------------------

    public static class_1792 ITEM;

    /** Uma página aberta para um jogador. */
    static final class Session {
        final class_3222 player;
        final StartSpec spec;
        final WorldMenu menu;
        /** Altura do olho ao abrir; base para acompanhar o jogador na vertical. */
        final double eyeY0;
        /** Tick em que a página foi aberta. */
        final long t0;
        /** Tick em que o begin foi clicado; -1 enquanto não foi. */
        long burst = -1;
        /** Olho usado no último layout dos botões. */
        class_243 laidOutFrom;
        /** Deslocamento vertical atual da página. */
        double dy;
        boolean done;

        Session(class_3222 player, StartSpec spec, WorldMenu menu, long t0) {
            this.player = player;
            this.spec = spec;
            this.menu = menu;
            this.t0 = t0;
            this.eyeY0 = player.method_23320();
        }

        /** Deslocamento alvo: acompanha a altura do olho, sem deixar a base da
         * página abaixo do chão em que o jogador está. */
        double targetDy() {
            double follow = player.method_23320() - eyeY0;
            double bottom = menu.anchor().field_1351 + spec.my(spec.h) + follow;
            double floor = player.method_24828()
                    ? player.method_23318() + 0.06 : -1e9;
            return bottom < floor ? follow + (floor - bottom) : follow;
        }
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static MinecraftServer server;

    // -- métricas de teste ---------------------------------------------------

    private static int opened;
    private static int begun;

    @Override
    public void onInitialize() {
        // Reaproveita o item se já estiver registrado.
        ITEM = class_7923.field_41178.method_10250(ITEM_ID)
                ? class_7923.field_41178.method_10223(ITEM_ID)
                : class_2378.method_10230(class_7923.field_41178, ITEM_ID,
                new class_1792(new class_1792.class_1793().method_7889(1)));

        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            StartSpec.clear();
            objective(s);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            SESSIONS.clear();
            server = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(StartPages::tick);

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(
                class_2170.method_9247("grimwake_start")
                        .then(class_2170.method_9247("gate")
                                .then(class_2170.method_9244("page", StringArgumentType.word())
                                        .suggests((c, b) -> class_2172.method_9265(PAGES, b))
                                        .executes(c -> gate(((class_2168) c.getSource()).method_9207(),
                                                page(c)))))
                        .then(class_2170.method_9247("open")
                                .then(class_2170.method_9244("page", StringArgumentType.word())
                                        .suggests((c, b) -> class_2172.method_9265(PAGES, b))
                                        .executes(c -> open(((class_2168) c.getSource()).method_9207(),
                                        page(c), c.getSource().method_9259(2)) ? 1 : 0)))
                        .then(class_2170.method_9247("close")
                                .executes(c -> close(((class_2168) c.getSource()).method_9207()) ? 1 : 0))
                        .then(class_2170.method_9247("status")
                                .executes(c -> status(c.getSource(),
                                        c.getSource().method_9207()))
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .requires(s -> s.method_9259(2))
                                        .executes(c -> status(c.getSource(),
                                                class_2186.method_9315(c, "player")))))
                        .then(class_2170.method_9247("reset").requires(s -> s.method_9259(2))
                                .then(class_2170.method_9244("players", class_2186.method_9308())
                                        .executes(c -> reset(c, null))
                                        .then(class_2170.method_9244("page", StringArgumentType.word())
                                                .suggests((c, b) -> class_2172.method_9265(PAGES, b))
                                                .executes(c -> reset(c, page(c))))))));
    }

    /** Páginas conhecidas, na ordem usada pelo status. */
    public static final List<String> PAGES = List.of(
            "gluttony", "hunter", "vampire", "beelzebub", "hex", "goblin", "hoarder",
            "reanimator", "icarus", "candleborn");

    private static String page(CommandContext<class_2168> c) {
        return StringArgumentType.getString(c, "page");
    }

    private static void objective(MinecraftServer s) {
        try {
            class_2995 objectives = s.method_3845();
            if (objectives.method_1170(GATE) == null) {
                objectives.method_1168(GATE, class_274.field_1468,
                        class_2561.method_43470(GATE), class_274.class_275.field_1472);
            }
        } catch (RuntimeException e) {
            LOG.warn("Could not add the {} objective", GATE, e);
        }
    }

    // -- abertura ------------------------------------------------------------

    /**
     * Abre a página se ela existe, ainda não foi iniciada e a origem do
     * jogador confere. Se a mesma página já está aberta, fecha-a (a menos que
     * o begin já tenha sido clicado).
     */
        public static int gate(class_3222 p, String page) {
        StartSpec spec = StartSpec.get(page);
        if (spec == null || started(p, page) || !originMatches(p, spec))
            return 0;
        Session s = SESSIONS.get(p.method_5667());
        if (s != null && s.spec.page.equals(page) && s.menu.isOpen()) {
            if (s.burst < 0) {
                s.menu.close();
            }
            return 1;
        }
        return open(p, page, false) ? 1 : 0;
    }

    /** Confere a origem do jogador pelo comando do Origins; origem vazia
     * aceita qualquer um e qualquer erro conta como não. */
    static boolean originMatches(class_3222 p, StartSpec spec) {
        if (spec.origin.isEmpty())
            return true;
        try {
            class_2168 src = p.method_5671().method_9217().method_9206(2);
            CommandDispatcher<class_2168> d = p.method_5682().method_3734().method_9235();
            return d.execute("origin has @s origins:origin " + spec.origin, src) > 0;
        } catch (CommandSyntaxException | RuntimeException e) {
            return false;
        }
    }

    /** Se o jogador já iniciou a página. */
    public static boolean started(class_3222 p, String page) {
        return StartStore.get(p.method_5682()).has(p.method_5667(), page);
    }

    /**
     * Abre a página diante do olhar; {@code force} ignora a origem.
     * @return false se a página não existe ou a origem não confere.
     */
        public static boolean open(class_3222 p, String page, boolean force) {
        StartSpec spec = StartSpec.get(page);
        if (spec == null) {
            LOG.warn("No start page {} in this build", page);
            return false;
        }
        if (!force && (started(p, page) || !originMatches(p, spec)))
            return false;

        float yaw = p.method_36454();
        double rad = Math.toRadians(yaw);
        class_243 lateral = new class_243(-Math.sin(rad), 0.0, Math.cos(rad));
        class_243 pEnd = p.method_33571();
        class_243 top = pEnd.method_1019(lateral.method_1021(StartSpec.DIST));

        Session old = SESSIONS.remove(p.method_5667());
        if (old != null && old.burst >= 0)
            finish(old); // a sessão anterior já iniciada é concluída agora
        else if (old != null)
            old.done = true; // a sessão anterior é descartada

            WorldMenu m = WorldMenus.openAt(p, top, yaw, 5.0);
        long t0 = p.method_51469().method_8510();
        Session s = new Session(p, spec, m, t0);
        SESSIONS.put(p.method_5667(), s);

        m.clickSound(class_3417.field_15015.comp_349(), 1.1f).hoverGrow(1f);
        s.dy = s.targetDy();
        m.frame(f -> f.item("page", stack(spec, t0, -1), spec.mx(spec.w / 2f),
                            spec.my(spec.h / 2f) + s.dy, 0, 1f)
                    .itemMode("gui").spin(180).scale((float) spec.widthBlocks(),
                            (float) spec.heightBlocks(), 0.02f).light(15));
            layout(s);
            m.onClick(ev -> click(s, ev));
        m.onClose(() -> {
            s.done = true;
            SESSIONS.remove(p.method_5667(), s);
        });
        m.flush();
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                class_3417.field_15119, class_3419.field_15248, 0.45f, 1.25f);
        opened++;
        return true;
    }

    /** Item da página, com a página, {@code t0} e {@code burst} no NBT. */
    static class_1799 stack(StartSpec spec, long t0, long burst) {
        class_1799 st = new class_1799(StartPages.ITEM);
        class_2487 n = st.method_7911(NBT);
        n.method_10582("page", spec.page);
        n.method_10544("t0", t0);
        n.method_10544("b", burst);
        return st;
    }

    // -- layout & clique -----------------------------------------------------

    /**
     * Posiciona os botões da página a partir do olho atual; quando o olho está
     * além de {@link #HIT_REACH} à frente, aproxima os botões dele.
     */
    static void layout(Session s) {
        WorldMenu m = s.menu;
        class_243 r = s.player.method_33571();
        s.laidOutFrom = r;
        class_243 off = r.method_1020(m.anchor());
        class_243 rt = m.right();
        double t = off.field_1352 * rt.field_1352 + off.field_1350 * rt.field_1350; // distância lateral
        double u = off.field_1351;                                                  // altura
        double du = off.field_1352 * rt.field_1350 - off.field_1350 * rt.field_1352; // profundidade
        double w = -du;
        double recuo = w > 0.3 ? Math.min(1.0, HIT_REACH / w) : 1.0;
        for (StartSpec.Rect b : s.spec.buttons) {
            double ndx = s.spec.mx(b.cx());
            double ndy = s.spec.my(b.cy()) + s.dy;
            double ddx = (b.x1() - b.x0()) * StartSpec.K;
            double ddy = (b.y1() - b.y0()) * StartSpec.K;
            m.button("button-" + b.id(), b.id(),
                    t + (ndx - t) * recuo, u + (ndy - u) * recuo,
                    recuo < 1.0 ? du + w * recuo : 0.05,
                    (float) (ddx * recuo), (float) (ddy * recuo));
        }
    }

    static void click(Session s, MenuClick ev) {
        if (s.done || s.burst >= 0) {
            return; // após o begin, cliques são ignorados.
        }
        class_3222 p = s.player;
        if (ev.button().equals("close")) {
            s.menu.close();
            return;
        }
        if (!ev.button().equals("begin")) {
            return;
        }

        StartStore.get(p.method_5682()).mark(p.method_5667(), s.spec.page);
        s.burst = p.method_51469().method_8510();
        begun++;
        Piece pc = s.menu.piece("page");
        if (pc != null)
            pc.stack(stack(s.spec, s.t0, s.burst));
        s.menu.flush();
        class_3414 snd = s.spec.sound.isEmpty() ? null
                : class_7923.field_41172.method_10223(class_2960.method_12829(s.spec.sound));
        p.method_51469().method_43128(null, p.method_23317(), p.method_23318(), p.method_23321(),
                snd != null ? snd : class_3417.field_14709,
                class_3419.field_15248, 0.7f, 1.0f);
    }

    // -- tick ----------------------------------------------------------------

    static void tick(MinecraftServer s) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        for (Session ses : List.copyOf(SESSIONS.values())) {
            if (ses.done || !ses.menu.isOpen() && ses.burst < 0) {
                SESSIONS.remove(ses.player.method_5667(), ses);
                continue;
            }
            if (ses.burst >= 0) {
                if (ses.player.method_51469().method_8510() - ses.burst >= ses.spec.burstTicks) {
                    finish(ses);
                }
                continue;
            }
            // A página acompanha a altura do olho; se só o olho se moveu,
            // refaz apenas o layout dos botões.
            double dy = ses.targetDy();
            if (Math.abs(dy - ses.dy) > 0.04) {
                ses.dy = dy;
                Piece pc = ses.menu.piece("page");
                if (pc != null)
                    pc.at(ses.spec.mx(ses.spec.w / 2f),
                            ses.spec.my(ses.spec.h / 2f) + ses.dy, 0);
                layout(ses);
                ses.menu.flush();
            } else if (ses.laidOutFrom != null
                    && ses.player.method_33571().method_1025(ses.laidOutFrom) > 0.0025) {
                layout(ses);
            }
        }
    }

    /** Fecha a página e executa o comando {@code then} como o jogador. */
    static void finish(Session s) {
        s.done = true;
        SESSIONS.remove(s.player.method_5667(), s);
        try {
            s.menu.closeNow(); }catch (RuntimeException e) {
            LOG.warn("closing the start page failed", e);
        }

            class_3222 p = s.player;
        if (!p.method_31481() && !s.spec.then.isEmpty()) {
            try {
                class_2168 src = p.method_5671().method_9217().method_9206(2);
                p.method_5682().method_3734().method_44252(src,
                        "execute as @s at @s rotated as @s run " + s.spec.then);
            } catch (RuntimeException e) {
                LOG.warn("Start page {}: {} failed", s.spec.page, s.spec.then, e);
            }
        }
    }

    // -- comandos ------------------------------------------------------------

    public static boolean close(class_3222 p) {
        Session s = SESSIONS.get(p.method_5667());
        if (s == null) {
            return false;
        }
        if (s.burst < 0) {
            s.menu.close(); // burst não cancela.
        }
        return true;
    }

    private static int status(class_2168 s, class_3222 p) {
        StartStore st = StartStore.get(p.method_5682());
        StringBuilder sb = new StringBuilder("Start pages for " + p.method_5477().getString() + ":");
        for (String page : PAGES) {
            sb.append("\n ").append(page).append(": ")
                    .append(st.has(p.method_5667(), page) ? "started" : "not started")
                    .append(StartSpec.get(page) == null ? " (no page in this build)" : "");
        }
        Session cur = SESSIONS.get(p.method_5667());
        if (cur != null)
            sb.append("\nOpen now: ").append(cur.spec.page)
                    .append(cur.burst >= 0 ? " (beginning)" : "");
        s.method_9226(() -> class_2561.method_43470(sb.toString()).method_27692(class_124.field_1080), false);
        return 1;
    }

    private static int reset(CommandContext<class_2168> c, String page) throws CommandSyntaxException {
        int n = 0;
        for (class_3222 p : class_2186.method_9312(c, "players")) {
            StartStore.get(p.method_5682()).clear(p.method_5667(), page);
            n++;
        }
        final int count = n;
        c.getSource().method_9226(() -> class_2561.method_43470("Start pages reset for " + count
                + " player" + (count == 1 ? "" : "s") + (page == null ? "" : " (" + page + ")")), true);
        return n;
    }

    // -- leitura para testes -------------------------------------------------

    /** Página aberta (com ":begun" após o begin); vazio sem sessão viva. */
        public static String openPageForTests(class_3222 p) {
        Session s = SESSIONS.get(p.method_5667());
        return s == null || s.done ? "" : s.spec.page + (s.burst >= 0 ? ":begun" : "");
    }

    public static int openedForTests() {
        return opened;
    }

    public static int begunForTests() {
        return begun;
    }
}
