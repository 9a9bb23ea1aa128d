// Stand-in de l'hôte : remplace net.minecraft.network.protocol.PacketFlow de Minecraft 1.21.1 (voir README).
package net.minecraft.network.protocol;

/** Sens d'un paquet : vers le serveur ou vers le client. */
public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;

    public boolean isClientbound() {
        return this == CLIENTBOUND;
    }
}
