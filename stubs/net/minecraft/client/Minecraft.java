// Stand-in de l'hôte : remplace net.minecraft.client.Minecraft de Minecraft 1.21.1 (voir README).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;

/**
 * Le client : instance unique, joueur, niveau, options, police, écran ouvert, connexion et
 * services de rendu. Les tâches confiées par {@link #execute} d'un autre fil passent au fil
 * principal par {@link #runAllTasks()} (appelé par la boucle du client).
 */
public class Minecraft implements Executor {

    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager(textureManager);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper());
    private final BlockColors blockColors = new BlockColors();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    /**
     * Nothing in this stub updates these fixed values, so every screen is initialised at 854 by
     * 480; the game sizes screens from the window's scaled GUI width and height.
     */
    private int guiWidth = 854;
    private int guiHeight = 480;
    private final Window window = new Window();
    private int fps;

    /**
     * This constructor takes only a game directory, while the game's constructor takes a full
     * GameConfig.
     */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gameThread = Thread.currentThread();
        this.options = new Options(gameDirectory);
        this.gameRenderer = new GameRenderer(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ── Fil principal ──────────────────────────────────────────────────────

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Sur le fil principal : tout de suite ; sinon mis en file pour le prochain tour de boucle. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Exécute les tâches en attente (fil principal). */
    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try {
                r.run();
            } catch (Throwable t) {
                System.err.println("Tâche client en échec : " + t);
                t.printStackTrace();
            }
        }
    }

    // ── Écran ───────────────────────────────────────────────────────────────

    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null && old != newScreen) old.removed();
        // A null screen simply stays null here, whereas the game swaps in the title screen when no
        // level is loaded and the death screen when the player is dead or dying.
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, guiWidth, guiHeight);
    }

    public Window getWindow() {
        return window;
    }

    public int getGuiWidth() {
        return guiWidth;
    }

    public int getGuiHeight() {
        return guiHeight;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    // ── Connexion ───────────────────────────────────────────────────────────

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Connexion établie (ou null à la déconnexion) : serveur courant mis à jour. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
        this.currentServer = connection == null ? null : connection.getServerData();
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Monde hébergé par le joueur (ou null en multijoueur). */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    // ── Rendu ───────────────────────────────────────────────────────────────

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return modelManager.getAtlas(atlas)::getSprite;
    }
}
