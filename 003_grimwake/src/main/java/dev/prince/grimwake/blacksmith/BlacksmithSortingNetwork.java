/*
 * Coordinates copper stewards that carry items for one player between linked positions inside that
 * player's forge range. Per-player state lives in a weak map keyed by the player object. tick runs
 * once per steward: it first sweeps dead or expired jobs, then either advances that steward's
 * current job or, every fifth tick, looks for new work. Pending stash dispatches going to matching
 * linked targets come first, then items pulled from "uncategorized" inputs. Link checks and path
 * starts are budgets shared by all of a player's stewards and refilled every ten-tick window,
 * while targets that fail are blocked per steward for 100 ticks.
 */
package dev.prince.grimwake.blacksmith;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3959;

public final class BlacksmithSortingNetwork {
    /**
     * MAX_LINK_CHECKS caps destination lookups and MAX_PATHS caps path requests per player per
     * ten-tick window, so with MAX_PATHS at 1 only one of the player's stewards can start a path
     * in each window. ROUTE_TIMEOUT is how many ticks a job lives before the sweep drops it, and
     * LOCAL_ROUTE_RANGE bounds a target's reach from the steward's workstation.
     */
    public static final int MAX_LINK_CHECKS = 16, MAX_PATHS = 1, ROUTE_TIMEOUT = 400, LOCAL_ROUTE_RANGE = 64;
    /**
     * A WeakHashMap lets a Network be discarded once nothing else references its player object.
     */
    private static final Map<class_3222, Network> NETWORKS = new WeakHashMap<>();

    private BlacksmithSortingNetwork() {}

    public static void init() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
            class_2170.method_9247("grimwake_steward")
                .then(class_2170.method_9247("station")
                    .executes(context -> {
                        var player = context.getSource().method_9207();
                        String message = assignStation(player);
                        player.method_7353(class_2561.method_43470(message), false);
                        // The command reports success (1) only when the reply is the assignment
                        // message, so every refusal string counts as 0.
                        return message.startsWith("Copper steward assigned") ? 1 : 0;
                    })))
        );
    }

    /**
     * The player must have stewards active and stand inside their recorded forge range on a
     * permitted position. The closest usable steward inside the player's box grown by 8 is then
     * picked, and its in-flight job is cancelled before the new workstation is set, so it cannot
     * finish a route chosen for the old station.
     */
    public static String assignStation(class_3222 player) {
        var state = BlacksmithState.get(player).player(player.method_5667());
        if (!CopperStewards.active(player) || !BlacksmithForgeRange.contains(state.forge, player.method_24515()) || !BlacksmithForge.allowed(player, player.method_24515())) {
            return "Stand inside your established copper workshop.";
        }
        var steward = player.method_51469().method_8390(
                ForgeGolemEntity.class,
                player.method_5829().method_1014(8),
                semantic -> usable(semantic, player, state)
        ).stream().min(Comparator.comparingDouble(semantic -> semantic.method_5858(player))).orElse(null);
        if (steward == null) return "Bring an owned copper steward within eight blocks.";
        cancel(steward, player);
        steward.workstation(player.method_24515());
        return "Copper steward assigned to this floor. It shares your forge stash with other stewards.";
    }

    /**
     * Uses the same checks and closest-steward choice as assignStation, but drops the workstation
     * after cancelling the current job.
     */
    public static String clearStation(class_3222 player) {
        var state = BlacksmithState.get(player).player(player.method_5667());
        if (!CopperStewards.active(player) || !BlacksmithForgeRange.contains(state.forge, player.method_24515()) || !BlacksmithForge.allowed(player, player.method_24515())) {
            return "Stand inside your established copper workshop.";
        }
        var steward = player.method_51469().method_8390(ForgeGolemEntity.class, player.method_5829().method_1014(8), semantic -> usable(semantic, player, state))
            .stream().min(Comparator.comparingDouble(semantic -> semantic.method_5858(player))).orElse(null);
        if (steward == null) return "Bring an owned copper steward within eight blocks.";
        cancel(steward, player);
        steward.clearWorkstation();
        return "Copper steward released from its floor station. Queued items remain in your shared stash.";
    }

    /**
     * Forgets both the job and the Worker, so retry delays, blocked targets and scan cursors all
     * restart; before a network exists it does nothing.
     */
    public static void cancel(ForgeGolemEntity steward, class_3222 player) {
        var network = NETWORKS.get(player);
        if (network != null) {
            network.jobs.remove(steward.method_5667());
            network.workers.remove(steward.method_5667());
        }
    }

    /**
     * Counts in-flight jobs across all of the player's stewards, and returns 0 until the first
     * tick creates a network.
     */
    public static int jobs(class_3222 player) {
        var network = NETWORKS.get(player);
        return network == null ? 0 : network.jobs.size();
    }

    /**
     * Every check must hold: the steward is copper and owned by this player, shares the player's
     * world, has a null method_5968(), and stands inside the forge range. The stored state's
     * dimension string must also equal the player's current world key. tick cancels the job of any
     * steward that fails.
     */
    private static boolean usable(ForgeGolemEntity semantic, class_3222 player, BlacksmithState.State state) {
        return semantic.copper() && semantic.method_5805() && !semantic.method_31481()
                && player.method_5667().equals(semantic.ownerId()) && CopperStewards.active(player)
                && player.method_37908() == semantic.method_37908() && semantic.method_5968() == null
                && !semantic.method_5765() && !semantic.method_5782() && !semantic.method_5934()
                && state.dimension.equals(player.method_37908().method_27983().method_29177().toString())
                && BlacksmithForgeRange.contains(state.forge, semantic.method_24515());
    }

    /**
     * Reach is measured from the assigned workstation, not from where the steward stands, so each
     * steward only serves links around its own station.
     */
    private static boolean local(ForgeGolemEntity semantic, class_2338 pos) {
        return pos.method_19771(semantic.workstation(), LOCAL_ROUTE_RANGE);
    }

    /**
     * Needs one slot that accepts the stack and is empty or holds a method_31577-matching stack.
     * That slot's count must be below the smaller of the two limits: with a stack limit of 64 and
     * an inventory limit of 16, a slot holding 16 counts as full. A null inventory means no room,
     * so the caller blocks that target.
     */
    private static boolean room(class_1263 inventory, class_1799 stack) {
        if (inventory == null) return false;
        for (int index = 0; index < inventory.method_5439(); index++) {
            var current = inventory.method_5438(index);
            if (inventory.method_5437(index, stack)
                    && (current.method_7960() || class_1799.method_31577(current, stack))
                    && current.method_7947() < Math.min(stack.method_7914(), inventory.method_5444())) return true;
        }
        return false;
    }

    /**
     * Close enough to transfer means within 1.5 vertically, method_5707 to the target point at
     * most 7.5625, and a ray that hits nothing or hits the target block itself, so a wall in
     * between forces pathing.
     */
    private static boolean near(ForgeGolemEntity steward, class_2338 pos) {
        if (Math.abs(steward.method_23318() - pos.method_10264()) > 1.5
                || steward.method_5707(class_243.method_24953(pos)) > 7.5625) return false;
        var clip = steward.method_37908().method_17742(new class_3959(
                steward.method_33571(), class_243.method_24953(pos),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, steward
        ));
        return clip.method_17783() == class_239.class_240.field_1333 || clip.method_17777().equals(pos);
    }

    /**
     * Drops the job, calls method_6340 on the navigator, blocks the target for 100 ticks and
     * delays this worker's next search by 10 ticks. Once the block map passes 512 entries it is
     * wiped wholesale to bound its size.
     */
    private static void reject(Network network, Worker worker, ForgeGolemEntity steward, class_2338 pos, long tick) {
        network.jobs.remove(steward.method_5667());
        steward.method_5942().method_6340();
        if (worker.blocked.size() > 512) worker.blocked.clear();
        worker.blocked.put(pos, tick + 100);
        worker.retryAt = tick + 10;
    }

    /**
     * Dispatches are matched by token, so once one steward's job holds a dispatch, the other
     * stewards' searches skip it.
     */
    private static boolean reserved(Network network, BlacksmithHunterStash.Dispatch dispatch) {
        return network.jobs.values().stream().anyMatch(job ->
            job.dispatch() != null && job.dispatch().token().equals(dispatch.token()));
    }

    /**
     * Yields only to another of the player's stewards that has no job, is not waiting on retryAt
     * or blocked on this target, is usable, and is local to the target. That steward must also be
     * closer by more than 0.01, so two equidistant stewards do not each defer to the other.
     * Stewards with no Worker entry yet still count.
     */
    private static boolean nearerWorker(Network network, ForgeGolemEntity steward, class_3222 player,
                                        BlacksmithState.State state, class_2338 target) {
        long tick = player.method_5682().method_3780();
        double distance = steward.method_5707(class_243.method_24953(target));
        for (var id : state.golems) if (!id.equals(steward.method_5667()) && !network.jobs.containsKey(id)) {
            var availability = network.workers.get(id);
            if (availability != null && (availability.retryAt > tick || availability.blocked.getOrDefault(target, 0L) > tick)) continue;
            var entity = player.method_51469().method_14190(id);
            if (entity instanceof ForgeGolemEntity other && usable(other, player, state)
                    && local(other, target) && other.method_5707(class_243.method_24953(target)) + .01 < distance) return true;
        }
        return false;
    }

    /**
     * A steward already near the target takes the job without pathing. Otherwise one unit of the
     * path budget is spent before the path is built, even if building it fails. The job is
     * recorded only when a path exists, passes method_21655, and is accepted by method_6334.
     */
    private static boolean route(Network network, ForgeGolemEntity steward, Job job) {
        if (near(steward, job.target())) {
            network.jobs.put(steward.method_5667(), job);
            return true;
        }
        if (network.paths >= MAX_PATHS) return false;
        network.paths++;
        var path = steward.method_5942().method_6348(job.target(), 1);
        if (path == null || !path.method_21655()) return false;
        if (!steward.method_5942().method_6334(path, 1.1)) return false;
        network.jobs.put(steward.method_5667(), job);
        return true;
    }

    /**
     * Returns true while the steward holds a job or has just finished one, and false when it is
     * unusable, idle, or its job was rejected.
     */
    public static boolean tick(ForgeGolemEntity steward, class_3222 player) {
        var state = BlacksmithState.get(player).player(player.method_5667());
        if (!usable(steward, player, state)) {
            cancel(steward, player);
            return false;
        }
        long tick = player.method_5682().method_3780();
        var network = NETWORKS.computeIfAbsent(player, ignored -> new Network());
        // The window must be refreshed before any budget counter is read, so that a new ten-tick
        // window starts from zero.
        network.budget(tick);
        var worker = network.workers.computeIfAbsent(steward.method_5667(), ignored -> new Worker());
        // The stash is pruned once per window per player, eight entries at a time, from a cursor
        // that moves forward by 8 each window.
        if (network.pruned != network.window) {
            network.pruned = network.window;
            BlacksmithHunterStash.prune(player, network.pruneCursor, 8);
            network.pruneCursor += 8;
        }
        // This sweeps the jobs of every steward, not just the ticking one, dropping those whose
        // steward is gone or unusable and those past their expiry tick. Navigation is halted only
        // for stewards whose method_5968() is null.
        network.jobs.entrySet().removeIf(entry -> {
            var entity = player.method_51469().method_14190(entry.getKey());
            boolean remove = !(entity instanceof ForgeGolemEntity semantic) || !usable(semantic, player, state)
                    || entry.getValue().expires() < tick;
            if (remove && entity instanceof ForgeGolemEntity semantic && semantic.method_5968() == null)
                semantic.method_5942().method_6340();
            return remove;
        });
        var activeJob = network.jobs.get(steward.method_5667());
        // Work happens only on ticks divisible by 5 (1005 yes, 1006 no); on the other ticks the
        // steward just reports whether it is busy.
        if (tick % 5 != 0) return activeJob != null;
        // Expired blocks are purged only once the map exceeds 512 entries; if it is still too
        // large afterwards, it is cleared completely.
        if (worker.blocked.size() > 512) {
            worker.blocked.entrySet().removeIf(entry -> entry.getValue() <= tick);
            if (worker.blocked.size() > 512) worker.blocked.clear();
        }
        if (activeJob != null) {
            // The job is abandoned if the target was unlinked, is no longer permitted, or its
            // dispatch is no longer current in the stash.
            if (!state.links.containsKey(activeJob.target())
                    || !BlacksmithForge.allowed(player, activeJob.target())
                    || (activeJob.dispatch() != null
                        && !BlacksmithHunterStash.current(player, activeJob.dispatch()))) {
                reject(network, worker, steward, activeJob.target(), tick);
                return false;
            }
            if (near(steward, activeJob.target())) {
                // A job without a dispatch is a collect job from an input slot; a job with a
                // dispatch is a delivery to the target.
                boolean moved = activeJob.dispatch() == null
                    ? BlacksmithHunterStash.collect(player, activeJob.target(), activeJob.slot(), activeJob.source())
                    : BlacksmithHunterStash.deliver(player, activeJob.dispatch(), activeJob.target());
                network.jobs.remove(steward.method_5667());
                steward.method_5942().method_6340();
                worker.retryAt = tick + 10;
                // Every finished attempt delays the worker by 10 ticks, and a failed transfer also
                // blocks that target for 100 ticks.
                if (!moved) worker.blocked.put(activeJob.target(), tick + 100);
                return true;
            }
            // Re-routing happens only when method_6357() reports true and path budget remains;
            // with the budget spent, the steward keeps its job until a later window or until the
            // job expires.
            if (steward.method_5942().method_6357() && network.paths < MAX_PATHS && !route(network, steward, activeJob)) {
                reject(network, worker, steward, activeJob.target(), tick);
            }
            return true;
        }
        if (tick < worker.retryAt || tick % 5 != 0 || network.links >= MAX_LINK_CHECKS) return false;

        // The worker's request counter goes up on every search and is passed along with 4 to
        // dispatches.
        for (var dispatch : BlacksmithHunterStash.dispatches(player, worker.request++, 4)) {
            if (reserved(network, dispatch)) continue;
            var stack = class_1799.method_7915(dispatch.expected().method_10562("item"));
            String category = BlacksmithForge.category(stack);
            // Candidates accept the item's category, lie within reach of this steward's
            // workstation and are not blocked; they are sorted nearest first.
            var targets = state.links.entrySet().stream()
                .filter(entry -> BlacksmithForge.matches(entry.getValue(), category)
                        && local(steward, entry.getKey()) && worker.blocked.getOrDefault(entry.getKey(), 0L) <= tick)
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparingDouble(pos -> steward.method_5707(class_243.method_24953(pos))))
                .toList();
            for (var target : targets) {
                // When the shared link budget runs out mid-search, the steward gives up until the
                // next window.
                if (network.links >= MAX_LINK_CHECKS) return false;
                if (nearerWorker(network, steward, player, state, target)) continue;
                network.links++;
                var destination = BlacksmithForge.destination(player, target);
                if (!room(destination, stack)) {
                    worker.blocked.put(target, tick + 100);
                    continue;
                }
                // With no path budget left and the target out of reach, no later candidate can be
                // routed this window either, so the search stops instead of spending more link
                // checks.
                if (network.paths >= MAX_PATHS && !near(steward, target)) return false;
                // Delivery jobs use slot -1 because the item comes from the dispatch, not from a
                // slot.
                var job = new Job(target, -1, class_1799.field_8037, dispatch, tick + ROUTE_TIMEOUT);
                if (route(network, steward, job)) return true;
                worker.blocked.put(target, tick + 100);
            }
        }
        // Inputs are linked positions marked "uncategorized" that are local and unblocked, sorted
        // by distance.
        var inputs = state.links.entrySet().stream()
            .filter(entry -> entry.getValue().equals("uncategorized")
                    && local(steward, entry.getKey()) && worker.blocked.getOrDefault(entry.getKey(), 0L) <= tick)
            .map(Map.Entry::getKey)
            .sorted(Comparator.comparingDouble(pos -> steward.method_5707(class_243.method_24953(pos))))
            .toList();
        if (inputs.isEmpty() || network.links >= MAX_LINK_CHECKS) return false;
        // Each search rotates to the next input; for example, counter 7 with 3 inputs picks index
        // 1, and floorMod keeps the index non-negative.
        var target = inputs.get(Math.floorMod(worker.input++, inputs.size()));
        if (nearerWorker(network, steward, player, state, target)) return false;
        network.links++;
        var source = BlacksmithForge.destination(player, target);
        if (source == null) return false;
        // Resume cursors for positions that are no longer linked are discarded, so the map cannot
        // grow past the current links.
        worker.inputSlots.keySet().removeIf(pos -> !state.links.containsKey(pos));
        // Scan at most eight slots per pass, resuming where the previous pass stopped.
        int start = Math.floorMod(worker.inputSlots.getOrDefault(target, 0), source.method_5439());
        // Example: with 27 slots and a saved start of 24, this pass scans 24, 25, 26 and 0 to 4,
        // and stores 5.
        worker.inputSlots.put(target, (start + Math.min(8, source.method_5439())) % source.method_5439());
        for (int offset = 0; offset < Math.min(8, source.method_5439()); offset++) {
            int slot = (start + offset) % source.method_5439();
            var stack = source.method_5438(slot);
            // A slot is skipped when it is empty or when another collect job already claims the
            // same target and slot.
            if (stack.method_7960() || network.jobs.values().stream().anyMatch(job ->
                    job.dispatch() == null && job.target().equals(target) && job.slot() == slot)) continue;
            var job = new Job(target, slot, stack.method_7972(), null, tick + ROUTE_TIMEOUT);
            if (network.paths >= MAX_PATHS && !near(steward, target)) return false;
            if (route(network, steward, job)) return true;
            worker.blocked.put(target, tick + 100);
            // Only the first eligible slot is tried; if routing to it fails, the whole input is
            // blocked for 100 ticks.
            return false;
        }
        return false;
    }

    /**
     * slot and source matter only to collect jobs, whose dispatch is null; expires is an absolute
     * tick.
     */
    private record Job(class_2338 target, int slot, class_1799 source,
                       BlacksmithHunterStash.Dispatch dispatch, long expires) {}

    /**
     * Per-steward search state: request and input are rotating cursors, retryAt is the earliest
     * tick for the next search, blocked maps targets to the tick when they become usable again,
     * and inputSlots stores where each input's slot scan resumes.
     */
    private static final class Worker {
        int request;
        int input;
        long retryAt;
        final Map<class_2338, Long> blocked = new HashMap<>();
        final Map<class_2338, Integer> inputSlots = new HashMap<>();
    }

    /**
     * Shared by all of one player's stewards: window holds tick/10, and pruned holds the last
     * window in which stash pruning ran.
     */
    private static final class Network {
        long window = -1, pruned = -1;
        int links, paths, pruneCursor;
        final Map<UUID, Job> jobs = new HashMap<>();
        final Map<UUID, Worker> workers = new HashMap<>();

        // Link and path budgets are shared per player and reset every 10 ticks.
        void budget(long tick) {
            // For example, ticks 120 through 129 all share window 12.
            long next = tick / 10;
            if (window != next) {
                window = next;
                links = 0;
                paths = 0;
            }
        }
    }
}
