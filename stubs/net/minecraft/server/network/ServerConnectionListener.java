// Stand-in de l'hôte : remplace net.minecraft.server.network.ServerConnectionListener de Minecraft 1.21.1 (voir README).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Réseau du serveur : écoute TCP, un fil de lecture par connexion ; chaque trame est traitée sur le fil principal
 * ({@code server.execute}). Connexion → {@code PlayerList.placeNewPlayer} ; fermeture → {@code PlayerList.remove}.
 * À chaque tick, les chunks chargés autour de chaque joueur lui sont envoyés.
 */
public class ServerConnectionListener {
    private static final Logger LOGGER = LogManager.getLogger("ServerConnection");
    /** Chunks envoyés au plus par joueur et par tick. */
    private static final int CHUNKS_PER_TICK = 16;

    private final MinecraftServer server;
    private final List<ServerGamePacketListenerImpl> connections = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    /** Ouvre le port et branche l'envoi des payloads du mod vers les joueurs. */
    public void startTcpServerListener(InetAddress address, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        PacketDistributor.setServerSink(new PacketDistributor.ServerSink() {
            @Override
            public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
                if (player.connection != null) {
                    player.connection.send(payload);
                }
            }
        });
        Thread accept = new Thread(this::acceptLoop, "Server-Listener");
        accept.setDaemon(true);
        accept.start();
        LOGGER.info("Écoute sur {}:{}", address == null ? "*" : address.getHostAddress(), getPort());
    }

    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Connection conn = new Connection(socket);
                Handshake hs = new Handshake(conn);
                // Each connection goes straight from a login frame to play; Minecraft's handshake,
                // encryption and configuration phases do not exist here.
                conn.startReading("Netty Server IO " + socket.getPort(),
                    frame -> server.execute(() -> handle(hs, frame)),
                    cause -> server.execute(() -> closed(hs, cause)));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    LOGGER.warn("Connexion refusée : {}", e.toString());
                }
            }
        }
    }

    /** Une connexion, avant puis après la connexion du joueur. */
    private static final class Handshake {
        final Connection connection;
        ServerGamePacketListenerImpl listener;

        Handshake(Connection connection) {
            this.connection = connection;
        }
    }

    // ── Trames reçues (fil principal) ───────────────────────────────────

    private void handle(Handshake hs, Connection.Frame frame) {
        FriendlyByteBuf buf = frame.body();
        if (hs.listener == null) {
            if (frame.type() == Connection.LOGIN) {
                login(hs, buf.readUtf(16));
            }
            return;
        }
        ServerGamePacketListenerImpl listener = hs.listener;
        if (listener.isDisconnected()) {
            return;
        }
        ServerPlayer player = listener.player;
        switch (frame.type()) {
            // The three doubles are applied as sent, with none of the movement checks that
            // Minecraft's game packet listener makes.
            case Connection.POSITION -> player.moveTo(buf.readDouble(), buf.readDouble(), buf.readDouble());
            case Connection.BREAK_BLOCK -> breakBlock(player, BlockPos.of(buf.readLong()));
            case Connection.PAYLOAD -> {
                CustomPacketPayload payload = NetworkRegistry.decode(PacketFlow.SERVERBOUND, buf);
                NetworkRegistry.handle(payload, new Context(listener));
            }
            case Connection.DISCONNECT -> LOGGER.info("{} se déconnecte : {}", player.getGameProfile().getName(),
                buf.readUtf(262144));
            default -> LOGGER.warn("Trame inconnue {} de {}", frame.type(), player.getGameProfile().getName());
        }
    }

    /** UUID hors ligne dérivé du nom, joueur au point d'apparition de l'overworld, puis événement de connexion. */
    private void login(Handshake hs, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // A second login with a name already in use is refused here, whereas Minecraft disconnects
        // the player already online and lets the new one in.
        if (server.getPlayerList().getPlayer(id) != null) {
            hs.connection.send(Connection.DISCONNECT, b -> b.writeUtf("Un joueur nommé " + name + " est déjà connecté"));
            hs.connection.close();
            return;
        }
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, hs.connection, player);
        hs.listener = listener;
        int view = level.getChunkSource().getViewDistance();
        hs.connection.send(Connection.LOGIN_OK, b -> {
            b.writeUUID(id);
            b.writeResourceLocation(level.dimension().location());
            b.writeDouble(player.getX());
            b.writeDouble(player.getY());
            b.writeDouble(player.getZ());
            b.writeVarInt(view);
        });
        connections.add(listener);
        LOGGER.info("{} ({}) connecté depuis {} en {}", name, id, hs.connection.getRemoteAddress(), spawn);
        server.getPlayerList().placeNewPlayer(player);
    }

    private void closed(Handshake hs, String cause) {
        ServerGamePacketListenerImpl listener = hs.listener;
        if (listener == null) {
            return;
        }
        connections.remove(listener);
        if (!listener.isDisconnected()) {
            LOGGER.info("{} a perdu la connexion : {}", listener.player.getGameProfile().getName(), cause);
            listener.disconnect(Component.literal(cause));
        }
    }

    /** Cassage par un joueur : BreakEvent, puis le bloc devient air si l'événement n'est pas annulé. */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // No reach-distance or game-mode check is made, unlike Minecraft's ServerPlayerGameMode,
        // so any player can break any loaded non-air block.
        if (!level.hasChunkAt(pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) {
            // Le client a pu retirer le bloc de son côté : on lui renvoie l'état réel.
            player.connection.sendFrame(Connection.BLOCK, b -> {
                b.writeLong(pos.asLong());
                b.writeVarInt(Block.getId(state));
            });
            return;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Contexte d'un payload reçu d'un joueur. */
    private record Context(ServerGamePacketListenerImpl listener) implements IPayloadContext {
        @Override
        public Player player() {
            return listener.player;
        }

        @Override
        public PacketFlow flow() {
            return PacketFlow.SERVERBOUND;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, listener.player.server);
        }
    }

    // ── Envois du serveur ────────────────────────────────────────────────

    /** Un bloc a changé : les joueurs du niveau qui ont ce chunk reçoivent le nouvel état. */
    public void blockChanged(ServerLevel level, BlockPos pos, BlockState state) {
        long key = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        int id = Block.getId(state);
        for (ServerGamePacketListenerImpl l : connections) {
            if (l.player.serverLevel() == level && l.sentChunks.contains(key)) {
                l.sendFrame(Connection.BLOCK, b -> {
                    b.writeLong(pos.asLong());
                    b.writeVarInt(id);
                });
            }
        }
    }

    /** Un tick : chaque joueur reçoit les chunks chargés dans sa distance de vue et oublie ceux trop loin. */
    public void tick() {
        for (ServerGamePacketListenerImpl l : connections) {
            if (!l.isDisconnected()) {
                sendChunks(l);
            }
        }
    }

    private void sendChunks(ServerGamePacketListenerImpl l) {
        ServerLevel level = l.player.serverLevel();
        int view = level.getChunkSource().getViewDistance();
        ChunkPos center = l.player.chunkPosition();
        l.sentChunks.removeIf(key -> {
            int x = ChunkPos.getX(key);
            int z = ChunkPos.getZ(key);
            if (Math.max(Math.abs(x - center.x), Math.abs(z - center.z)) <= view + 1) {
                return false;
            }
            l.sendFrame(Connection.FORGET_CHUNK, b -> {
                b.writeInt(x);
                b.writeInt(z);
            });
            return true;
        });
        int sent = 0;
        // Rings of growing radius send at most 16 chunks per player per tick, nearest first;
        // Minecraft instead adjusts its chunk rate to the client's acknowledgements.
        for (int r = 0; r <= view && sent < CHUNKS_PER_TICK; r++) {
            for (int dx = -r; dx <= r && sent < CHUNKS_PER_TICK; dx++) {
                for (int dz = -r; dz <= r && sent < CHUNKS_PER_TICK; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = center.x + dx;
                    int z = center.z + dz;
                    long key = ChunkPos.asLong(x, z);
                    if (l.sentChunks.contains(key)) {
                        continue;
                    }
                    ChunkAccess chunk = level.getChunkSource().getChunkNow(x, z);
                    if (chunk == null) {
                        continue;
                    }
                    l.sentChunks.add(key);
                    l.sendFrame(Connection.CHUNK, b -> writeChunk(b, level, chunk));
                    sent++;
                }
            }
        }
    }

    private static void writeChunk(FriendlyByteBuf buf, ServerLevel level, ChunkAccess chunk) {
        // Only the dimension, the position and the section data are written; Minecraft's chunk
        // packet also carries heightmaps, block entities and light.
        buf.writeResourceLocation(level.dimension().location());
        buf.writeInt(chunk.getPos().x);
        buf.writeInt(chunk.getPos().z);
        LevelChunkSection[] sections = chunk.getSections();
        buf.writeVarInt(sections.length);
        for (LevelChunkSection section : sections) {
            section.write(buf);
        }
    }

    /** Ferme le port et les connexions (raison envoyée aux clients). */
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // déjà fermé
        }
        for (ServerGamePacketListenerImpl l : connections) {
            l.disconnect(Component.literal("Serveur arrêté"));
        }
        connections.clear();
    }
}
