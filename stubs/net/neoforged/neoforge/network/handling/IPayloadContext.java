// Stand-in de l'hôte : remplace net.neoforged.neoforge.network.handling.IPayloadContext de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/** Contexte d'un payload reçu ; fourni par la connexion réseau qui l'a décodé. */
public interface IPayloadContext {

    /** Serveur : le joueur émetteur. Client : le joueur local. */
    Player player();

    /** Sens du paquet reçu : CLIENTBOUND côté client, SERVERBOUND côté serveur. */
    PacketFlow flow();

    /** Exécute la tâche sur le fil principal du côté récepteur. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
