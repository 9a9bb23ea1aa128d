// Stand-in de l'hôte : remplace net.minecraft.server.network.ServerGamePacketListenerImpl de Minecraft 1.21.1 (voir README).
package net.minecraft.server.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Connexion de jeu d'un joueur côté serveur. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private volatile Component disconnectReason;
    /** Socket du joueur (null pour un joueur sans réseau, dans un test). */
    private final Connection connection;
    /** Chunks déjà envoyés au client (clés ChunkPos), pour le niveau où est le joueur. */
    final Set<Long> sentChunks = ConcurrentHashMap.newKeySet();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this(server, null, player);
    }

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    /** Envoie une trame au client ; sans socket, rien ne part. */
    public void sendFrame(int type, Consumer<FriendlyByteBuf> writer) {
        if (connection != null) {
            connection.send(type, writer);
        }
    }

    /** Envoie un payload du mod, encodé par le STREAM_CODEC enregistré. */
    public void send(CustomPacketPayload payload) {
        sendFrame(Connection.PAYLOAD, buf -> NetworkRegistry.encode(PacketFlow.CLIENTBOUND, payload, buf));
    }

    /** Message système ou barre d'action. */
    public void sendMessage(Component message, boolean actionBar) {
        sendFrame(Connection.MESSAGE, buf -> {
            buf.writeUtf(message.getString(), 262144);
            buf.writeBoolean(actionBar);
        });
    }

    /** Coupe la connexion : le joueur quitte la liste des joueurs (événement de déconnexion). */
    public void disconnect(Component reason) {
        if (disconnectReason != null) {
            return;
        }
        disconnectReason = reason;
        if (connection != null) {
            connection.send(Connection.DISCONNECT, buf -> buf.writeUtf(reason.getString(), 262144));
            connection.close();
        }
        server.getPlayerList().remove(player);
    }

    public boolean isDisconnected() {
        return disconnectReason != null;
    }
}
