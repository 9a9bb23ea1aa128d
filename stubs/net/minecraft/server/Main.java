// Stand-in de l'hôte : remplace net.minecraft.server.Main de Minecraft 1.21.1 (voir README).
package net.minecraft.server;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * Serveur dédié : {@code --world <dossier> --seed <graine> --port <port>} (et {@code --host}, {@code localhost}
 * par défaut). Charge les mods, crée les trois niveaux, écoute les clients et tourne à 20 ticks/s ; la console
 * (entrée standard) envoie ses lignes au dispatcher de commandes. {@code stop} arrête le serveur.
 */
public final class Main {

    private static final Logger LOGGER = LogManager.getLogger("Server");

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        // Options come only as --name value pairs, with --seed and --host among them; Minecraft's
        // dedicated server takes neither on its command line and reads the seed and address from
        // server.properties.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Argument inattendu : " + args[i]);
            }
            opts.put(args[i].substring(2), args[i + 1]);
        }
        Path world = Paths.get(opts.getOrDefault("world", "world"));
        long seed = Long.parseLong(opts.getOrDefault("seed", "0"));
        int port = Integer.parseInt(opts.getOrDefault("port", "25565"));
        InetAddress host = InetAddress.getByName(opts.getOrDefault("host", "localhost"));

        LOGGER.info("Démarrage du serveur : monde {}, graine {}", world.toAbsolutePath(), seed);
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(world, seed);
        Commands commands = new Commands();
        registerHostCommands(commands, server);
        registerSetBlock(commands, server);
        server.startServer();
        ServerConnectionListener connection = new ServerConnectionListener(server);
        server.setConnection(connection);
        connection.startTcpServerListener(host, port);
        CommandSourceStack console = new CommandSourceStack(new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                LOGGER.info(message.getString().replaceAll("§.", ""));
            }
        }, server, 4, "Server", null);
        startConsole(server, commands, console);
        LOGGER.info("Prêt (port {}) ; « help » n'existe pas, « stop » arrête.", connection.getPort());

        server.runServer();
        System.exit(0);
    }

    /** Commandes du jeu de base dont les essais ont besoin : {@code stop}, une explosion, la pose d'un bloc. */
    private static void registerHostCommands(Commands commands, MinecraftServer server) {
        commands.getDispatcher().register(Commands.literal("stop").requires(s -> s.hasPermission(4))
            .executes(ctx -> {
                ctx.getSource().sendSuccess(() -> Component.literal("Arrêt du serveur"), true);
                server.halt();
                return 1;
            }));
        commands.getDispatcher().register(Commands.literal("explode").requires(s -> s.hasPermission(2))
            .then(Commands.argument("x", IntegerArgumentType.integer())
                .then(Commands.argument("y", IntegerArgumentType.integer())
                    .then(Commands.argument("z", IntegerArgumentType.integer())
                        .executes(ctx -> {
                            BlockPos at = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"),
                                IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
                            int n = server.overworld().explode(at, 3).size();
                            ctx.getSource().sendSuccess(() -> Component.literal("Explosion en " + at.getX() + ", " + at.getY() + ", " + at.getZ()
                                + " : " + n + " bloc(s) détruit(s)"), true);
                            return n;
                        })))));
    }

    /** {@code setblock <x> <y> <z> <bloc>} dans le niveau où est le premier joueur (l'overworld sinon). */
    private static void registerSetBlock(Commands commands, MinecraftServer server) {
        // A bare identifier word, so the block-state properties and NBT that vanilla setblock
        // accepts are not parsed, and the block's default state is always placed.
        ArgumentType<String> blockId = StringReader::readUnquotedWord;
        commands.getDispatcher().register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
            .then(Commands.argument("x", IntegerArgumentType.integer())
                .then(Commands.argument("y", IntegerArgumentType.integer())
                    .then(Commands.argument("z", IntegerArgumentType.integer())
                        .then(Commands.argument("block", blockId)
                            .executes(ctx -> {
                                ResourceLocation id = ResourceLocation.parse(ctx.getArgument("block", String.class));
                                if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                                    ctx.getSource().sendFailure(Component.literal("Bloc inconnu : " + id));
                                    return 0;
                                }
                                BlockPos at = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"),
                                    IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"));
                                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                                // Vanilla setblock uses the command source's level; here it is the
                                // first connected player's level, or the overworld when no one is
                                // connected, even when the command comes from the console.
                                ServerLevel level = players.isEmpty() ? server.overworld() : players.get(0).serverLevel();
                                level.setBlock(at, BuiltInRegistries.BLOCK.get(id).defaultBlockState(), 3);
                                ctx.getSource().sendSuccess(() -> Component.literal("Bloc " + id + " posé en "
                                    + at.getX() + ", " + at.getY() + ", " + at.getZ()), true);
                                return 1;
                            }))))));
    }

    /** Lit la console sur un fil à part ; chaque ligne est exécutée sur le fil principal. */
    private static void startConsole(MinecraftServer server, Commands commands, CommandSourceStack console) {
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String cmd = line.strip();
                    if (!cmd.isEmpty()) {
                        server.execute(() -> commands.performPrefixedCommand(console, cmd));
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("Console interrompue : {}", e.toString());
            }
        }, "Server console handler");
        t.setDaemon(true);
        t.start();
    }
}
