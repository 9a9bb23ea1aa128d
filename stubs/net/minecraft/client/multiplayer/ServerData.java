// Stand-in de l'hôte : remplace net.minecraft.client.multiplayer.ServerData de Minecraft 1.21.1 (voir README).
package net.minecraft.client.multiplayer;

/** Serveur auquel le client est connecté : nom affiché et adresse. */
public class ServerData {

    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
