// Stand-in de l'hôte : remplace net.minecraft.server.players.PlayerList de Minecraft 1.21.1 (voir README).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Joueurs connectés et opérateurs. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    /** Fait entrer un joueur : dans son niveau, dans la liste, puis l'événement de connexion. */
    public void placeNewPlayer(ServerPlayer player) {
        // Unlike Minecraft, no login packets or join message are sent here; the player is only
        // listed and placed in its level.
        players.add(player);
        ServerLevel level = player.serverLevel();
        level.players().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Fait sortir un joueur : événement de déconnexion, puis retrait du niveau et de la liste. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        // Unlike Minecraft, the player's data is not saved here.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().players().remove(player);
        players.remove(player);
        player.markDisconnected();
    }
}
