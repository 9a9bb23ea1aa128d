// Stand-in de l'hôte : remplace net.minecraft.client.multiplayer.ClientPacketListener de Minecraft 1.21.1 (voir README).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Connexion de jeu côté client : registres (construits à l'identique du serveur), serveur joint, et trames
 * reçues du serveur traitées sur le fil principal (chunks, blocs, téléportations, messages, payloads du mod).
 */
public class ClientPacketListener {

    private final RegistryAccess registryAccess;
    private final ServerData serverData;
    private Minecraft minecraft;
    private Connection connection;
    private GameProfile profile;

    public ClientPacketListener(RegistryAccess registryAccess, ServerData serverData) {
        this.registryAccess = registryAccess;
        this.serverData = serverData;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerData getServerData() {
        return serverData;
    }

    /** Rejoint le serveur : trame de connexion, niveau et joueur créés, puis {@code LoggingIn}. */
    public static ClientPacketListener connect(Minecraft mc, String host, int port, String name) throws IOException {
        // In this stub a plain socket carries one login frame holding the name, and one reply.
        // Minecraft instead runs handshake, login and configuration phases over Netty before a
        // game listener is created.
        Connection conn = new Connection(new Socket(host, port));
        conn.send(Connection.LOGIN, b -> b.writeUtf(name, 16));
        Connection.Frame answer = conn.read();
        FriendlyByteBuf buf = answer.body();
        if (answer.type() != Connection.LOGIN_OK) {
            conn.close();
            throw new IOException(answer.type() == Connection.DISCONNECT ? "Connexion refusée : " + buf.readUtf(262144)
                : "Réponse inattendue du serveur (" + answer.type() + ")");
        }
        UUID id = buf.readUUID();
        ResourceLocation dim = buf.readResourceLocation();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        mc.options.setServerRenderDistance(buf.readVarInt());

        // The registries are built locally from the vanilla data, whereas a Minecraft client uses
        // the registries the server synchronizes during configuration.
        ClientPacketListener l = new ClientPacketListener(VanillaRegistries.createLookup(),
            new ServerData(host, host + ":" + port));
        l.minecraft = mc;
        l.connection = conn;
        l.profile = new GameProfile(id, name);
        l.changeLevel(dim, x, y, z);
        mc.setConnection(l);
        PacketDistributor.setClientSink(l::send);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn(mc.player));
        conn.startReading("Netty Client IO", frame -> mc.execute(() -> l.handle(frame)),
            cause -> System.out.println("[client] " + cause));
        return l;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /** Envoie un payload du mod, encodé par le STREAM_CODEC enregistré. */
    public void send(CustomPacketPayload payload) {
        if (connection != null) {
            connection.send(Connection.PAYLOAD, b -> NetworkRegistry.encode(PacketFlow.SERVERBOUND, payload, b));
        }
    }

    public void sendPosition() {
        LocalPlayer p = minecraft.player;
        if (p != null && connection != null) {
            connection.send(Connection.POSITION, b -> {
                b.writeDouble(p.getX());
                b.writeDouble(p.getY());
                b.writeDouble(p.getZ());
            });
        }
    }

    /** Cassage : le bloc disparaît tout de suite chez le client, le serveur confirme ou renvoie l'état réel. */
    public void sendBreakBlock(BlockPos pos) {
        if (minecraft.level != null) {
            minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        if (connection != null) {
            connection.send(Connection.BREAK_BLOCK, b -> b.writeLong(pos.asLong()));
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.send(Connection.DISCONNECT, b -> b.writeUtf("Déconnexion", 262144));
            connection.close();
        }
    }

    // ── Trames du serveur (fil principal) ────────────────────────────────

    private void handle(Connection.Frame frame) {
        FriendlyByteBuf buf = frame.body();
        ClientLevel level = minecraft.level;
        switch (frame.type()) {
            case Connection.PAYLOAD -> NetworkRegistry.handle(NetworkRegistry.decode(PacketFlow.CLIENTBOUND, buf),
                new Context());
            case Connection.CHUNK -> {
                ResourceLocation dim = buf.readResourceLocation();
                ChunkPos pos = new ChunkPos(buf.readInt(), buf.readInt());
                if (level == null || !level.dimension().location().equals(dim)) {
                    return;
                }
                LevelChunk chunk = new LevelChunk(level, pos);
                LevelChunkSection[] sections = chunk.getSections();
                int count = buf.readVarInt();
                for (int i = 0; i < count; i++) {
                    sections[i].read(buf);
                }
                // Heightmaps are rebuilt here from the received sections. Minecraft's chunk packet
                // carries heightmaps, block entities and light data, and this frame holds none of
                // them.
                Heightmap.primeHeightmaps(chunk, java.util.EnumSet.allOf(Heightmap.Types.class));
                level.getChunkSource().put(pos.x, pos.z, chunk);
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
            }
            case Connection.FORGET_CHUNK -> {
                int x = buf.readInt();
                int z = buf.readInt();
                ChunkAccess chunk = level == null ? null : level.getChunkSource().getChunk(x, z, false);
                if (chunk != null) {
                    level.getChunkSource().drop(x, z);
                    NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
                }
            }
            case Connection.BLOCK -> {
                BlockPos pos = BlockPos.of(buf.readLong());
                int state = buf.readVarInt();
                if (level != null) {
                    level.setBlock(pos, Block.stateById(state), 3);
                }
            }
            case Connection.TELEPORT -> changeLevel(buf.readResourceLocation(), buf.readDouble(), buf.readDouble(),
                buf.readDouble());
            case Connection.MESSAGE -> {
                String text = buf.readUtf(262144);
                boolean actionBar = buf.readBoolean();
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(Component.literal(text), actionBar);
                }
            }
            case Connection.DISCONNECT -> {
                System.out.println("[client] Déconnecté par le serveur : " + buf.readUtf(262144));
                connection.close();
            }
            default -> System.err.println("[client] Trame inconnue " + frame.type());
        }
    }

    /** Place le joueur ; un autre niveau (changement de dimension) remplace le niveau et ses chunks. */
    private void changeLevel(ResourceLocation dim, double x, double y, double z) {
        ClientLevel level = minecraft.level;
        if (level == null || !level.dimension().location().equals(dim)) {
            DimensionType type = VanillaRegistries.dimensionType(registryAccess, dim);
            level = new ClientLevel(this, ResourceKey.create(Registries.DIMENSION, dim), type, type.minY(),
                type.height());
            LocalPlayer player = new LocalPlayer(level, profile);
            level.addEntity(player);
            minecraft.level = level;
            minecraft.player = player;
        }
        // The player is only moved. A Minecraft client answers a position packet with a teleport
        // confirmation, but no frame is sent back here.
        minecraft.player.moveTo(x, y, z);
    }

    /** Contexte d'un payload reçu du serveur. */
    private final class Context implements IPayloadContext {
        @Override
        public Player player() {
            return minecraft.player;
        }

        @Override
        public PacketFlow flow() {
            return PacketFlow.CLIENTBOUND;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, minecraft);
        }
    }
}
