package fr.lordatra.lordatra.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import fr.lordatra.lordatra.network.payload.WorkerCapacityPayload;
import fr.lordatra.lordatra.server.NeighborContextBuffer;
import fr.lordatra.lordatra.server.LordaTraServerConfig;
import fr.lordatra.lordatra.server.PendingChunkTask;
import fr.lordatra.lordatra.server.PressureMonitor;
import fr.lordatra.lordatra.server.ServerOrchestratorManager;
import fr.lordatra.lordatra.server.WorkerRegistry;

import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /lordatra (alias /cc) — inspection et contrôle du cluster.
 *
 * Sous-commandes :
 *   /lordatra status           — résumé rapide du cluster
 *   /lordatra workers          — liste détaillée des workers connectés
 *   /lordatra workers set-cap <N> — limite le nombre max de workers actifs (0 = illimité)
 *   /lordatra tasks            — tâches en attente (état, deadline, retries)
 *   /lordatra mode [pro|anarchic] — change le mode de génération
 *   /lordatra tps              — santé du serveur (temps de calcul par tick)
 *
 * Raccourci :
 *   /cc status|workers|tasks|mode|tps|workers set-cap
 */
public final class ClusterStatusCommand {

    private ClusterStatusCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Construction du tronc commun
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                Commands.literal("lordatra")
                        .requires(src -> src.hasPermission(2)) // OP
                        .then(Commands.literal("status")
                                .executes(ClusterStatusCommand::executeStatus))
                        .then(Commands.literal("workers")
                                .executes(ClusterStatusCommand::executeWorkers)
                                .then(Commands.literal("set-cap")
                                        .then(Commands.argument("max", IntegerArgumentType.integer(0, 100))
                                                .executes(ClusterStatusCommand::executeSetWorkerCap))))
                        .then(Commands.literal("tasks")
                                .executes(ClusterStatusCommand::executeTasks))
                        .then(Commands.literal("mode")
                                .then(Commands.literal("pro")
                                        .executes(ctx -> executeSetMode(ctx, false)))
                                .then(Commands.literal("anarchic")
                                        .executes(ctx -> executeSetMode(ctx, true))))
                        .then(Commands.literal("tps")
                                .executes(ClusterStatusCommand::executeTps))
        );

        // Alias /cc
        dispatcher.register(
                Commands.literal("cc")
                        .requires(src -> src.hasPermission(2))
                        .redirect(root)
        );
    }

    /**
     * /lordatra tps — santé réelle du serveur : temps de calcul par tick rapporté au budget de 50 ms.
     *
     * Affiche le temps de calcul par tick, le PIRE tick depuis le précédent appel, le TPS
     * soutenable et l'intervalle entre ticks (EMA). Le maximum est remis à zéro à chaque
     * appel, donc chaque lecture couvre la fenêtre écoulée depuis la précédente.
     */
    private static int executeTps(CommandContext<CommandSourceStack> ctx) {
        double tickMs = PressureMonitor.currentTickMs();
        // Pourcentage du budget occupé lu sur le TICK lui-même, pas sur le TPS soutenable.
        double maxMs = PressureMonitor.maxTickMs();
        double mspt  = PressureMonitor.currentMspt();
        double tps   = PressureMonitor.sustainableTps();

        double usage = Math.min(999, tickMs / 50.0 * 100.0);
        String color = usage < 50 ? "§a" : (usage < 80 ? "§e" : "§c");
        String verdict = usage < 50  ? "confortable"
                : (usage < 80  ? "chargé mais tient"
                : (usage < 100 ? "au bord du décrochage" : "SATURÉ (ticks en retard)"));

        final StringBuilder sb = new StringBuilder();
        sb.append("§b━━━ LordaTra — santé serveur ━━━§r\n");
        sb.append(String.format("§7Calcul par tick : %s%.1f ms§7 sur 50 ms (%s%.0f %%§7 du budget)%n",
                color, tickMs, color, usage));
        sb.append(String.format("§7Pire tick       : §f%.1f ms%n", maxMs));
        sb.append(String.format("§7TPS soutenable  : %s%.1f§7 / 20%n", color, tps));
        sb.append(String.format("§7Intervalle (EMA): §f%.1f ms §8(pollué par les sauvegardes/TP)%n", mspt));
        sb.append("§8Le « 20 TPS » de /neoforge dit que le serveur suit ; ceci dit ce que ça lui coûte.");
        final String msg = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        PressureMonitor.resetMaxTick();
        return 1;
    }

    /**
     * /lordatra status — résumé rapide : workers actifs, tâches, mode, buffer voisins.
     */
    private static int executeStatus(CommandContext<CommandSourceStack> ctx) {
        ServerOrchestratorManager mgr = ServerOrchestratorManager.getInstance();
        if (mgr == null) {
            ctx.getSource().sendFailure(Component.literal("[LordaTra] Orchestrator not running."));
            return 0;
        }

        WorkerRegistry reg = mgr.getWorkerRegistry();
        int cap = reg.getMaxActiveWorkers();
        LordaTraServerConfig cfg = LordaTraServerConfig.get();
        boolean anarchic = cfg.isAnarchicGeneration();
        int bufferSize = NeighborContextBuffer.getInstance().size();

        ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                """
                §6[LordaTra] Status§r
                  Génération        : %s
                  Workers actifs    : §a%d§r / %s
                  Slots disponibles : §a%d§r
                  Tâches en vol     : §e%d§r
                  Tâches en queue   : §e%d§r
                  Buffer voisins    : §e%d§r
                  §7/cc workers set-cap <N>  /cc mode [pro|anarchic]§r""",
                anarchic ? "§cANARCHIC§r (seams possibles)" : "§aPRO§r (cohérent)",
                reg.workerCount(),
                cap == 0 ? "§eillimité§r" : "§a" + cap + "§r",
                reg.totalAvailableSlots(),
                mgr.getPendingTaskCount(),
                mgr.getQueuedTaskCount(),
                bufferSize
        )), false);

        return 1;
    }

    /**
     * /lordatra workers — liste tous les workers connectés avec leurs capacités.
     */
    private static int executeWorkers(CommandContext<CommandSourceStack> ctx) {
        ServerOrchestratorManager mgr = ServerOrchestratorManager.getInstance();
        if (mgr == null) {
            ctx.getSource().sendFailure(Component.literal("[LordaTra] Orchestrator not running."));
            return 0;
        }

        Map<UUID, WorkerCapacityPayload> snap = mgr.getWorkerRegistry().snapshot();
        if (snap.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§e[LordaTra] No workers connected.§r"), false);
            return 1;
        }

        StringBuilder sb = new StringBuilder("§6[LordaTra] Workers§r\n");
        snap.forEach((playerId, cap) -> {
            // Résolution du nom côté serveur (best-effort)
            String name = playerId.toString().substring(0, 8) + "...";
            ServerPlayer p =
                    ctx.getSource().getServer().getPlayerList().getPlayer(playerId);
            if (p != null) name = p.getGameProfile().getName();

            int assigned = mgr.getWorkerRegistry().getAssignedCount(playerId);
            sb.append(String.format(
                    "  §b%s§r slots=%d/%d busy=%d avgGen=%dms mem=%dMiB dim=%s\n",
                    name,
                    cap.availableSlots(), cap.workerThreads(), assigned,
                    cap.avgGenerationMs(), cap.freeMemoryMiB(),
                    cap.optimalDimension() != null ? cap.optimalDimension() : "any"
            ));
        });

        final String msg = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * /lordatra workers set-cap <N> — limite le nombre de workers actifs dans l'orchestrateur.
     *
     * N=0 supprime la limite ; N>0 limite à au plus N workers.
     */
    private static int executeSetWorkerCap(CommandContext<CommandSourceStack> ctx) {
        ServerOrchestratorManager mgr = ServerOrchestratorManager.getInstance();
        if (mgr == null) {
            ctx.getSource().sendFailure(Component.literal("[LordaTra] Orchestrator not running."));
            return 0;
        }

        int newCap = IntegerArgumentType.getInteger(ctx, "max");
        mgr.getWorkerRegistry().setMaxActiveWorkers(newCap);

        String msg = newCap == 0
                ? "§a[LordaTra] Cap workers : illimité.§r"
                : String.format("§a[LordaTra] Cap workers mis à %d (actifs: %d).§r",
                        newCap, mgr.getWorkerRegistry().workerCount());

        ctx.getSource().sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    /**
     * /lordatra tasks — liste les tâches en attente avec leur deadline et état.
     */
    private static int executeTasks(CommandContext<CommandSourceStack> ctx) {
        ServerOrchestratorManager mgr = ServerOrchestratorManager.getInstance();
        if (mgr == null) {
            ctx.getSource().sendFailure(Component.literal("[LordaTra] Orchestrator not running."));
            return 0;
        }

        Map<UUID, PendingChunkTask> tasks = mgr.getPendingTasks();
        if (tasks.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§a[LordaTra] No pending tasks.§r"), false);
            return 1;
        }

        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(String.format(
                "§6[LordaTra] Pending tasks (%d)§r\n", tasks.size()));

        tasks.values().stream()
                .sorted((a, b) -> Long.compare(a.getDeadlineMs(), b.getDeadlineMs()))
                .forEach(t -> {
                    long remaining = t.getDeadlineMs() - now;
                    String color = remaining > 3000 ? "§a" : (remaining > 0 ? "§e" : "§c");
                    sb.append(String.format("  %s(%d,%d) %s §7ttl=%dms retry=%d worker=%s§r\n",
                            color,
                            t.getChunkPos().x, t.getChunkPos().z,
                            t.getState(),
                            remaining,
                            t.getRetryCount(),
                            t.getAssignedWorker() != null
                                    ? t.getAssignedWorker().toString().substring(0, 8)
                                    : "none"
                    ));
                });

        final String msg = sb.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * /lordatra mode [pro|anarchic] — bascule le mode de génération.
     *
     * pro      : synchronisation des voisins active, terrain cohérent.
     * anarchic : toutes les tâches distribuées immédiatement (seams possibles).
     */
    private static int executeSetMode(CommandContext<CommandSourceStack> ctx, boolean anarchic) {
        LordaTraServerConfig cfg = LordaTraServerConfig.get();
        cfg.setAnarchicGeneration(anarchic);

        int bufferSize = NeighborContextBuffer.getInstance().size();
        String modeStr = anarchic
                ? "§c⚠ MODE ANARCHIQUE§r — dispatch immédiat, seams possibles en multi."
                : "§aMODE PRO§r — synchronisation des voisins active, terrain cohérent.";

        String extra = anarchic && bufferSize > 0
                ? String.format("\n  §e%d tâches dans le buffer seront relâchées immédiatement.§r", bufferSize)
                : "";

        // Si on passe en anarchic, relâche immédiatement les tâches bloquées
        if (anarchic && bufferSize > 0) {
            ServerOrchestratorManager mgr = ServerOrchestratorManager.getInstance();
            if (mgr != null) mgr.drainNeighborBuffer();
        }

        final String finalMsg = "§6[LordaTra] Génération mode :§r " + modeStr + extra;
        ctx.getSource().sendSuccess(() -> Component.literal(finalMsg), true);
        return 1;
    }
}
