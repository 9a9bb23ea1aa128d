// Stand-in de l'hôte : remplace net.minecraft.server.level.ServerPlayer de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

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

    /** Déplace le joueur, éventuellement dans un autre niveau. */
    public void teleportTo(ServerLevel target, double x, double y, double z) {
        ServerLevel from = serverLevel();
        moveTo(x, y, z);
        if (from != target) {
            from.removePlayer(this);
            setLevel(target);
            target.addPlayer(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
        }
        if (connection != null) {
            connection.teleport(x, y, z);
        }
    }

    /** Message au joueur : gardé, et envoyé à son client (chat ou barre d'action). */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        if (connection != null) {
            connection.sendMessage(message, actionBar);
        }
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + getGameProfile().getName() + " @ " + serverLevel().dimension().location()
                + " " + position() + "]";
    }
}
