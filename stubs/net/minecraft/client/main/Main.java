// Stand-in de l'hôte : remplace net.minecraft.client.main.Main de Minecraft 1.21.1 (voir README).
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Client sans fenêtre : charge les mods, rejoint un serveur puis boucle (20 ticks/s, images à
 * {@code -Dclient.fps}, 30 par défaut). Clavier et souris sont remplacés par un script lu sur
 * l'entrée standard, une action par ligne (voir {@link #act}). Le mod lit {@code config/} relativement
 * au dossier courant : lancer le client depuis son {@code --gameDir}.
 */
public final class Main {

    private static final long TICK_NANOS = 50_000_000L;
    private static final float WALK_SPEED = 0.2158F; // blocs par tick (marche)
    private static final float EYE_HEIGHT = 1.62F;
    private static final String EOF = "\u0000fin";

    private final Minecraft mc;
    private final ClientPacketListener connection;
    private final LinkedBlockingQueue<String> script = new LinkedBlockingQueue<>();
    private final long frameNanos;
    private boolean running = true;
    private int exitCode;
    private int ticks;
    private int waitTicks;
    private Vec3 walkTarget;
    private double walkLastDist = -1.0;
    private float yRot;
    private float xRot;
    private double mouseX;
    private double mouseY;
    private BufferedImage lastGui;
    private GuiGraphics lastGraphics;
    private int framesThisSecond;
    private long fpsSince;

    private Main(Minecraft mc, ClientPacketListener connection) {
        this.mc = mc;
        this.connection = connection;
        int fps = Integer.getInteger("client.fps", 30);
        this.frameNanos = 1_000_000_000L / Math.max(1, fps);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = parseArgs(args);
        String username = opts.getOrDefault("username", "Joueur");
        String server = opts.getOrDefault("server", "localhost:25565");
        File gameDir = new File(opts.getOrDefault("gameDir", ".")).getAbsoluteFile();
        Files.createDirectories(gameDir.toPath());
        if (!Files.isSameFile(gameDir.toPath(), Paths.get("").toAbsolutePath())) {
            System.err.println("[client] Attention : dossier courant ≠ --gameDir (" + gameDir
                    + ") ; la config du mod sera lue dans " + Paths.get("config").toAbsolutePath());
        }
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? 25565 : Integer.parseInt(server.substring(colon + 1));

        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft mc = new Minecraft(gameDir);
        ModLoader.loadMods(Dist.CLIENT);
        mc.runAllTasks();

        // --world : monde hébergé par le joueur, serveur intégré dans cette JVM, rejoint par la boucle locale
        IntegratedServer hosted = null;
        Thread serverThread = null;
        if (opts.containsKey("world")) {
            CompletableFuture<IntegratedServer> started = new CompletableFuture<>();
            Path world = Paths.get(opts.get("world"));
            long seed = Long.parseLong(opts.getOrDefault("seed", "0"));
            int hostPort = Integer.parseInt(opts.getOrDefault("port", "0"));
            serverThread = new Thread(() -> {
                try {
                    IntegratedServer s = new IntegratedServer(world, seed);
                    s.startServer();
                    ServerConnectionListener listener = new ServerConnectionListener(s);
                    s.setConnection(listener);
                    listener.startTcpServerListener(InetAddress.getLoopbackAddress(), hostPort);
                    started.complete(s);
                    s.runServer();
                } catch (Throwable t) {
                    started.completeExceptionally(t);
                }
            }, "Server thread");
            serverThread.start();
            hosted = started.join();
            mc.setSingleplayerServer(hosted);
            host = "localhost";
            port = hosted.getConnection().getPort();
            System.out.println("[client] Monde " + world + " hébergé sur le port " + port);
        }

        System.out.println("[client] " + username + " se connecte à " + host + ":" + port + "…");
        ClientPacketListener conn = ClientPacketListener.connect(mc, host, port, username);
        System.out.println("[client] Connecté.");
        Main client = new Main(mc, conn);
        client.startScriptReader();
        client.run();
        if (hosted != null) {
            hosted.halt();
            serverThread.join();
        }
        System.exit(client.exitCode);
    }

    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("Argument inattendu : " + args[i]);
            if (i + 1 >= args.length) throw new IllegalArgumentException("Valeur manquante après " + args[i]);
            m.put(args[i].substring(2), args[++i]);
        }
        return m;
    }

    /** Lit l'entrée standard sur un fil à part ; la fin du flux vaut « quit ». */
    private void startScriptReader() {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String s = line.strip();
                    if (!s.isEmpty() && !s.startsWith("#")) script.add(s);
                }
            } catch (IOException e) {
                System.err.println("[client] Lecture du script interrompue : " + e);
            }
            script.add(EOF);
        }, "client-script");
        t.setDaemon(true);
        t.start();
    }

    // ── Boucle ──────────────────────────────────────────────────────────────

    private void run() {
        long nextTick = System.nanoTime();
        long nextFrame = nextTick;
        fpsSince = nextTick;
        while (running) {
            mc.runAllTasks();
            long now = System.nanoTime();
            if (now - nextTick > 10 * TICK_NANOS) nextTick = now; // trop de retard : on ne rattrape pas
            while (running && now >= nextTick) {
                tick();
                nextTick += TICK_NANOS;
            }
            if (!running) break;
            now = System.nanoTime();
            if (now >= nextFrame) {
                float partial = Mth.clamp(1.0F - (nextTick - now) / (float) TICK_NANOS, 0.0F, 1.0F);
                renderFrame(partial);
                nextFrame = now + frameNanos;
                countFrame(now);
            }
            long sleep = Math.min(nextTick, nextFrame) - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        mc.runAllTasks();
    }

    private void countFrame(long now) {
        framesThisSecond++;
        if (now - fpsSince >= 1_000_000_000L) {
            mc.setFps(framesThisSecond);
            framesThisSecond = 0;
            fpsSince = now;
        }
    }

    /** Un tick client : script, événements de tick, niveau et joueur, position envoyée. */
    private void tick() {
        ticks++;
        runScript();
        if (!running) return;
        if (!connection.isConnected()) {
            System.out.println("[client] Connexion perdue.");
            leave(false);
            exitCode = 2;
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (mc.screen != null) mc.screen.tick();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level != null && player != null) {
            walk(player);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            if (!contains(level, player)) player.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            connection.sendPosition();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static boolean contains(ClientLevel level, Entity e) {
        for (Entity x : level.entitiesForRendering()) {
            if (x == e) return true;
        }
        return false;
    }

    /** Marche vers la cible de « move » : vitesse de marche, à hauteur constante. */
    private void walk(LocalPlayer player) {
        if (walkTarget == null) return;
        double dx = walkTarget.x - player.getX(), dz = walkTarget.z - player.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        boolean blocked = walkLastDist >= 0.0 && dist > walkLastDist - 1.0E-3; // retenu (mur, barrière du mod)
        if (dist < 1.0E-3 || blocked) {
            if (blocked) System.out.println(String.format(Locale.ROOT, "[client] Marche arrêtée en %.2f %.2f",
                    player.getX(), player.getZ()));
            player.setDeltaMovement(Vec3.ZERO);
            walkTarget = null;
            return;
        }
        walkLastDist = dist;
        double step = Math.min(WALK_SPEED, dist);
        player.setDeltaMovement(dx / dist * step, 0.0, dz / dist * step);
        yRot = (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    // ── Image ───────────────────────────────────────────────────────────────

    /** Une image : caméra, balancement, brume, étapes du monde, interface puis écran ouvert. */
    private void renderFrame(float partial) {
        RenderSystem.resetRecording(); // « log » décrit la dernière image
        LocalPlayer p = mc.player;
        Camera camera = mc.gameRenderer.getMainCamera();
        if (p != null && mc.level != null) {
            Vec3 eye = new Vec3(Mth.lerp(partial, p.xo, p.getX()), Mth.lerp(partial, p.yo, p.getY()) + EYE_HEIGHT,
                    Mth.lerp(partial, p.zo, p.getZ()));
            camera.setup(eye, yRot, xRot, false);

            PoseStack bob = new PoseStack();
            mc.gameRenderer.bobHurt(bob, partial);
            if (mc.options.bobView().get()) mc.gameRenderer.bobView(bob, partial);

            float renderBlocks = mc.options.getEffectiveRenderDistance() * 16.0F;
            FogRenderer.setupFog(FogRenderer.FogMode.FOG_TERRAIN, renderBlocks);
            ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(camera, FogRenderer.FogMode.FOG_TERRAIN,
                    RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
            NeoForge.EVENT_BUS.post(fog);
            if (fog.isCanceled()) {
                RenderSystem.setShaderFogStart(fog.getNearPlaneDistance());
                RenderSystem.setShaderFogEnd(fog.getFarPlaneDistance());
            }

            float aspect = mc.getGuiWidth() / (float) mc.getGuiHeight();
            Matrix4f projection = new Matrix4f()
                    .perspective((float) Math.toRadians(70.0), aspect, 0.05F, Math.max(renderBlocks * 4.0F, 256.0F))
                    .mul(bob.last().pose());
            Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
            RenderSystem.setProjectionMatrix(projection);
            RenderSystem.setModelViewMatrix(modelView);
            PoseStack levelPose = new PoseStack();
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, levelPose,
                        new Matrix4f(modelView), new Matrix4f(projection)));
            }
            NeoForge.EVENT_BUS.post(new RenderHandEvent(new PoseStack(), partial));
        }

        BufferedImage image = new BufferedImage(mc.getGuiWidth(), mc.getGuiHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        graphics.fill(0, 0, image.getWidth(), image.getHeight(), 0xFF000000);
        if (!mc.options.hideGui && p != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        Screen screen = mc.screen;
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, partial);
        graphics.flush();
        lastGui = image;
        lastGraphics = graphics;
    }

    // ── Script ──────────────────────────────────────────────────────────────

    private void runScript() {
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        while (running && waitTicks == 0 && walkTarget == null) {
            String line = script.poll();
            if (line == null) return;
            try {
                act(line);
            } catch (RuntimeException e) {
                System.err.println("[client] Action « " + line + " » en échec : " + e);
                e.printStackTrace();
            }
        }
    }

    /** Une action du script. */
    private void act(String line) {
        if (line.equals(EOF)) {
            leave(true);
            return;
        }
        String[] a = line.split("\\s+");
        String cmd = a[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "key" -> pressKey(keyCode(a[1]));
            case "click" -> click(d(a[1]), d(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "drag" -> drag(d(a[1]), d(a[2]), d(a[3]), d(a[4]));
            case "scroll" -> {
                mouseX = d(a[1]);
                mouseY = d(a[2]);
                if (mc.screen != null) mc.screen.mouseScrolled(mouseX, mouseY, 0.0, d(a[3]));
            }
            case "type" -> {
                String text = line.strip().substring(4).strip();
                if (mc.screen != null) {
                    for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
                }
            }
            case "move" -> {
                LocalPlayer p = mc.player;
                if (p != null) {
                    walkTarget = new Vec3(p.getX() + d(a[1]), p.getY(), p.getZ() + d(a[2]));
                    walkLastDist = -1.0;
                }
            }
            case "tp" -> {
                LocalPlayer p = mc.player;
                if (p != null) {
                    walkTarget = null;
                    p.setDeltaMovement(Vec3.ZERO);
                    p.moveTo(d(a[1]), d(a[2]), d(a[3]));
                    connection.sendPosition();
                }
            }
            case "break" -> connection.sendBreakBlock(
                    new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])));
            case "wait" -> waitTicks = Integer.parseInt(a[1]);
            case "screenshot" -> screenshot(line.strip().substring(10).strip());
            case "config" -> openConfig(a.length > 1 ? a[1] : null);
            case "log" -> log();
            case "quit" -> leave(true);
            default -> System.err.println("[client] Action inconnue : " + line);
        }
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /**
     * Code GLFW d'un nom de touche (A–Z, 0–9, ou un nom de la table) ou un code numérique.
     * La classe GLFW n'est pas chargée (elle chargerait la bibliothèque native) : ses constantes
     * sont recopiées par le compilateur.
     */
    private static int keyCode(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("GLFW_KEY_")) n = n.substring(9);
        if (n.length() == 1 && (Character.isLetterOrDigit(n.charAt(0)))) return n.charAt(0); // GLFW = ASCII
        Integer code = switch (n) {
            case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "KP_ADD" -> GLFW.GLFW_KEY_KP_ADD;
            case "KP_SUBTRACT" -> GLFW.GLFW_KEY_KP_SUBTRACT;
            default -> null;
        };
        if (code != null) return code;
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Touche inconnue : " + name);
        }
    }

    /** Appuie puis relâche : l'écran ouvert reçoit la touche, sinon les raccourcis. */
    private void pressKey(int code) {
        Screen screen = mc.screen;
        if (screen != null) {
            screen.keyPressed(code, 0, 0);
            return;
        }
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(code);
        KeyMapping.set(key, true);
        KeyMapping.click(key);
        KeyMapping.set(key, false);
    }

    private void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        Screen screen = mc.screen;
        if (screen == null) return;
        screen.mouseClicked(x, y, button);
        if (mc.screen == screen) screen.mouseReleased(x, y, button);
    }

    /** Glisser en 10 pas, bouton gauche. */
    private void drag(double x1, double y1, double x2, double y2) {
        Screen screen = mc.screen;
        mouseX = x2;
        mouseY = y2;
        if (screen == null) return;
        screen.mouseClicked(x1, y1, 0);
        double px = x1, py = y1;
        for (int i = 1; i <= 10; i++) {
            double x = x1 + (x2 - x1) * i / 10.0, y = y1 + (y2 - y1) * i / 10.0;
            screen.mouseDragged(x, y, 0, x - px, y - py);
            px = x;
            py = y;
        }
        screen.mouseReleased(x2, y2, 0);
    }

    /** Image fraîche de la couche interface, en PNG. */
    private void screenshot(String file) {
        renderFrame(1.0F);
        File out = new File(file);
        try {
            File dir = out.getAbsoluteFile().getParentFile();
            if (dir != null) Files.createDirectories(dir.toPath());
            ImageIO.write(lastGui, "png", out);
            System.out.println("[client] Capture : " + out.getAbsolutePath() + " (" + lastGui.getWidth() + "×"
                    + lastGui.getHeight() + ")");
        } catch (IOException e) {
            System.err.println("[client] Capture impossible : " + e);
        }
    }

    /** Comme le bouton « Config » de la liste des mods (mod « lordatra » si aucun n'est nommé). */
    private void openConfig(String modId) {
        String id = modId == null ? "lordatra" : modId;
        ModContainer container = ModLoader.container(id);
        if (container == null) {
            System.err.println("[client] Mod non chargé : " + id);
            return;
        }
        container.getCustomExtension(IConfigScreenFactory.class).ifPresentOrElse(
                f -> mc.setScreen(f.createScreen(container, mc.screen)),
                () -> System.err.println("[client] " + id + " n'a pas d'écran de configuration"));
    }

    private void log() {
        LocalPlayer p = mc.player;
        Map<String, float[]> byShader = new java.util.TreeMap<>(); // dessins, sommets, brume début, fin
        for (RenderSystem.DrawCall c : RenderSystem.recentDrawCalls()) {
            float[] a = byShader.computeIfAbsent(c.shader(), k -> new float[4]);
            a[0]++;
            a[1] += c.vertexCount();
            a[2] = c.fogStart();
            a[3] = c.fogEnd();
        }
        byShader.forEach((shader, a) -> System.out.println(String.format(Locale.ROOT,
                "[client]   %s : %d dessins, %d sommets, brume %.0f–%.0f", shader, (int) a[0], (int) a[1], a[2], a[3])));
        System.out.println("[client] tick " + ticks + " fps " + mc.getFps()
                + " | image : dessins " + RenderSystem.drawCalls() + " sommets " + RenderSystem.verticesDrawn()
                + " octets " + RenderSystem.bytesUploaded()
                + (lastGraphics == null ? "" : " | GUI rect " + lastGraphics.fillCount() + " textes "
                        + lastGraphics.textCount() + " blits " + lastGraphics.blitCount())
                + " | écran " + (mc.screen == null ? "aucun" : mc.screen.getClass().getSimpleName())
                + (p == null ? "" : String.format(Locale.ROOT, " | joueur %.2f %.2f %.2f", p.getX(), p.getY(), p.getZ())));
    }

    /** Déconnexion propre puis fin de la boucle. */
    private void leave(boolean disconnect) {
        if (mc.screen != null) mc.setScreen(null);
        if (disconnect && connection.isConnected()) connection.disconnect();
        mc.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        mc.setConnection(null);
        mc.level = null;
        mc.player = null;
        running = false;
        System.out.println("[client] Déconnecté.");
    }
}
