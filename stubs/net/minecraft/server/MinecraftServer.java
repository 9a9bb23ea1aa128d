// Stand-in de l'hôte : remplace net.minecraft.server.MinecraftServer de Minecraft 1.21.1 (voir README).
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.RegistryAccess;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Serveur : dossier du monde, graine, trois niveaux (overworld, Nether, End), liste des joueurs, file de tâches
 * du fil principal et tick. Aucun réseau ici.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogManager.getLogger("MinecraftServer");

    private final Path worldDir;
    private final long seed;
    private final RegistryAccess registryAccess;
    private final WorldData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;
    private volatile ServerConnectionListener connection;

    /** Serveur avec les registres du jeu de base et le générateur déclaré pour chaque dimension (tests). */
    public MinecraftServer(Path worldDir, long seed) {
        this(worldDir, seed, VanillaRegistries.createLookup());
    }

    private MinecraftServer(Path worldDir, long seed, RegistryAccess registryAccess) {
        this(worldDir, seed, registryAccess, dim -> VanillaRegistries.generator(registryAccess, dim));
    }

    /**
     * Serveur simple pour un test ou la boucle principale : le générateur de chaque dimension est donné par
     * {@code generators}. Le fil qui construit le serveur est son fil principal (jusqu'à {@link #setServerThread}).
     */
    public MinecraftServer(Path worldDir, long seed, RegistryAccess registryAccess,
                           Function<ResourceKey<Level>, ChunkGenerator> generators) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.seed = seed;
        this.registryAccess = registryAccess;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        this.worldData = new WorldData(this.worldDir.getFileName().toString(), new WorldOptions(seed, false, false));
        try {
            Files.createDirectories(this.worldDir);
        } catch (IOException e) {
            throw new IllegalStateException("Dossier du monde inutilisable : " + this.worldDir, e);
        }
        for (ResourceKey<Level> dim : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dim, new ServerLevel(this, dim, generators.apply(dim), seed));
        }
    }

    public String name() {
        return worldDir.getFileName().toString();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    /** Réseau du serveur, ou null s'il n'a pas été démarré. */
    public ServerConnectionListener getConnection() {
        return connection;
    }

    public void setConnection(ServerConnectionListener connection) {
        this.connection = connection;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Demande l'arrêt : la boucle principale finit son tick puis appelle {@link #stopServer()}. */
    public void halt() {
        running = false;
    }

    // ── Fil principal ─────────────────────────────────────────────────

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Exécute la tâche sur le fil principal (tout de suite si on y est déjà). */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Exécute les tâches en file ; renvoie le nombre exécuté. */
    public int runAllTasks() {
        int n = 0;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                logError("Tâche du fil principal en échec", t);
            }
            n++;
        }
        return n;
    }

    /** Attend {@code done} en exécutant les tâches du fil principal (pour ne pas se bloquer soi-même). */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (runAllTasks() == 0) {
                Thread.onSpinWait();
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void logError(String message, Throwable t) {
        LOGGER.error(message, t);
    }

    // ── Tick ──────────────────────────────────────────────────────────

    /** Un tick : tâches en file, ServerTickEvent.Pre, tick des niveaux et des joueurs, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            level.tick();
            level.players().forEach(p -> p.tick());
        }
        runAllTasks();
        ServerConnectionListener net = connection;
        if (net != null) {
            net.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Boucle principale sur le fil courant : 20 ticks/s jusqu'à {@link #halt()}, puis {@link #stopServer()}. */
    public void runServer() {
        setServerThread(Thread.currentThread());
        long tickNanos = 50_000_000L;
        long next = System.nanoTime();
        while (running) {
            long deadline = next + tickNanos;
            tickServer(() -> System.nanoTime() < deadline);
            long now = System.nanoTime();
            next = Math.max(next + tickNanos, now - 10 * tickNanos);
            long sleep = next - now;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        LOGGER.info("Arrêt du serveur");
        stopServer();
    }

    /** Enregistre les chunks chargés de chaque niveau dans le dossier du monde. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        boolean ok = true;
        for (ServerLevel level : levels.values()) {
            ok &= level.getChunkSource().save(flush);
            if (!suppressLog) {
                LOGGER.info("Chunks enregistrés pour {}", level.dimension().location());
            }
        }
        return ok;
    }

    /** Démarrage : ServerStartingEvent (les niveaux et leurs générateurs existent déjà). */
    public void startServer() {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    /** Arrêt : ServerStoppingEvent, enregistrement, puis arrêt des fils de génération. */
    public void stopServer() {
        running = false;
        ServerConnectionListener net = connection;
        if (net != null) {
            net.stop();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        saveAllChunks(false, true, true);
        List<ServerLevel> all = new ArrayList<>(levels.values());
        for (ServerLevel level : all) {
            level.close();
        }
    }
}
