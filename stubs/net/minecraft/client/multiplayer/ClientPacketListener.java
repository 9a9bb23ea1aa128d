// Stand-in de l'hôte : remplace net.minecraft.client.multiplayer.ClientPacketListener de Minecraft 1.21.1 (voir README).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

/** Connexion de jeu côté client : registres reçus du serveur et serveur joint. */
public class ClientPacketListener {

    private final RegistryAccess registryAccess;
    private final ServerData serverData;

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
}
