// Stand-in de l'hôte : remplace net.minecraft.server.network.ServerGamePacketListenerImpl de Minecraft 1.21.1 (voir README).
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Connexion de jeu d'un joueur côté serveur. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private volatile Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /** Coupe la connexion : le joueur quitte la liste des joueurs (événement de déconnexion). */
    public void disconnect(Component reason) {
        if (disconnectReason != null) {
            return;
        }
        disconnectReason = reason;
        server.getPlayerList().remove(player);
    }

    public boolean isDisconnected() {
        return disconnectReason != null;
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
