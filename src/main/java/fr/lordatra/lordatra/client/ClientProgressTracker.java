package fr.lordatra.lordatra.client;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Affiche la progression de génération d'LordaTra dans la barre
 * d'actions (au-dessus de la hotbar) via un scheduler dédié à 200ms — 5fps.
 *
 * <p>La barre reste visible tant qu'il y a une tâche active <em>ou</em> dans les
 * 800ms suivant la dernière complétion.
 */
public final class ClientProgressTracker {

    private static final ClientProgressTracker INSTANCE = new ClientProgressTracker();
    public static ClientProgressTracker get() { return INSTANCE; }
    private ClientProgressTracker() {}

    /** taskId → chunk coordonnées [cx, cz] — non vide = LordaTra travaille. */
    private final ConcurrentHashMap<UUID, int[]> activeTasks = new ConcurrentHashMap<>();

    /** Timestamp (ms) jusqu'auquel la barre reste visible après complétion. */
    private volatile long flashUntilMs = 0L;

    /** [cx, cz] du dernier chunk complété pendant le flash — null = plusieurs. */
    private volatile int[] flashCoords = null;

    /** Nombre de chunks complétés pendant le flash courant. */
    private volatile int flashCount = 0;

    /** Durée de visibilité après la fin de la dernière tâche. */
    private static final long FLASH_DURATION_MS = 800L;

    /** Nombre de █ dans la barre de progression visuelle. */
    private static final int BAR_WIDTH = 24;

    /**
     * Daemon thread, so the display loop never keeps the JVM alive on exit.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lordatra-progress-display");
        t.setDaemon(true);
        return t;
    });
    /**
     * Refreshes start as soon as INSTANCE is created and repeat every 200 ms for the life of the
     * process.
     */
    private final ScheduledFuture<?> refreshTask = scheduler.scheduleAtFixedRate(
            this::pushActionBar, 0L, 200L, TimeUnit.MILLISECONDS);

    // ── API publique ───────────────────────────────────────────────────────────

    public void startTask(java.util.UUID taskId, int chunkX, int chunkZ, int totalSteps) {
        activeTasks.put(taskId, new int[]{chunkX, chunkZ});
    }

    public void startTask(java.util.UUID taskId, int chunkX, int chunkZ) {
        startTask(taskId, chunkX, chunkZ, 0);
    }

    public void updateStep(java.util.UUID taskId, int step) {}

    public void finishTask(java.util.UUID taskId) {
        // An unknown id still counts as a completion. coords is then null and the count form of
        // the message is shown.
        int[] coords = activeTasks.remove(taskId);
        long now = System.currentTimeMillis();
        // Completions less than 800 ms apart pile up into one flash. For example, three finishes
        // 500 ms apart show "3 chunks générés".
        if (now < flashUntilMs) {
            // Plusieurs chunks dans la fenêtre de flash
            flashCount++;
            flashCoords = null;
        } else {
            // Premier chunk du flash
            flashCount = 1;
            flashCoords = coords;
        }
        // Each completion pushes the end of the flash to 800 ms from now.
        flashUntilMs = now + FLASH_DURATION_MS;
    }

    // ── Boucle d'affichage ─────────────────────────────────────────────────────

    private void pushActionBar() {
        // The option is read on every refresh, so toggling it takes effect within 200 ms.
        if (!LordaTraConfig.get().isActionBarVisible()) return;
        boolean hasActive = !activeTasks.isEmpty();
        long now = System.currentTimeMillis();
        boolean inFlash = now < flashUntilMs;
        if (!hasActive && !inFlash) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;

        int activeCount = activeTasks.size();

        // ── Barre visuelle ─────────────────────────────────────────────────────
        // La barre est toujours pleine.
        String greenBar;
        if (hasActive) {
            greenBar = "§a" + "█".repeat(BAR_WIDTH);
        } else {
            greenBar = "§a" + "█".repeat(BAR_WIDTH); // 24 pleins (flash = tout complet)
        }

        // ── Info contextuelle ──────────────────────────────────────────────────
        String info;
        if (hasActive && inFlash) {
            // Tâches actives ET flash de complétion récente
            if (activeCount == 1) {
                // The task may finish between size() and this read; the null case then shows "?".
                int[] pos = activeTasks.values().stream().findFirst().orElse(null);
                String coords = pos != null ? "(" + pos[0] + "," + pos[1] + ")" : "?";
                info = "§f" + coords + " §7en génération";
            } else {
                info = "§f" + activeCount + " §7en génération";
            }
        } else if (hasActive) {
            if (activeCount == 1) {
                int[] pos = activeTasks.values().stream().findFirst().orElse(null);
                String coords = pos != null ? "(" + pos[0] + "," + pos[1] + ")" : "?";
                info = "§f" + coords + " §7en génération";
            } else {
                info = "§f" + activeCount + " §7en génération";
            }
        } else {
            // Flash de fin (aucune tâche active, juste après completion)
            int count = flashCount;
            int[] coords = flashCoords;
            if (count == 1 && coords != null) {
                info = "§a✓ §f(" + coords[0] + "," + coords[1] + ") §7généré";
            } else {
                info = "§a✓ §f" + count + " §7chunks générés";
            }
        }

        // ── Assemblage ─────────────────────────────────────────────────────────
        Component actionBar = Component.literal(
                "§bLordaTra §8| " + greenBar + " §8| " + info
        );

        // The message is built on the scheduler thread but shown on the client thread. The player
        // is checked again there because it may be gone by then.
        mc.execute(() -> {
            if (mc.player != null) mc.player.displayClientMessage(actionBar, true);
        });
    }
}
