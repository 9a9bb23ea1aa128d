// Stand-in de l'hôte : remplace net.minecraft.server.level.ServerPlayer de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** Joueur côté serveur : son serveur, son niveau, sa connexion. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private volatile boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** Vrai une fois le joueur sorti de la liste des joueurs (déconnexion, expulsion). */
    public boolean hasDisconnected() {
        return disconnected;
    }

    public void markDisconnected() {
        this.disconnected = true;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Message au joueur : gardé, et envoyé à son client (chat ou barre d'action). */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        if (connection != null) {
            connection.sendMessage(message, actionBar);
        }
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + getGameProfile().getName() + " @ " + serverLevel().dimension().location()
                + " " + position() + "]";
    }
}
