// Stand-in de l'hôte : remplace net.neoforged.neoforge.network.PacketDistributor de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Envoi de payloads. Le sens doit être enregistré ; les payloads partent vers le point d'envoi que la
 * connexion réseau branche ({@link #setClientSink} côté client, {@link #setServerSink} côté serveur).
 * Sans connexion branchée, l'envoi échoue.
 */
public final class PacketDistributor {

    /** Côté client : la connexion vers le serveur. */
    @FunctionalInterface
    public interface ClientSink {
        void sendToServer(CustomPacketPayload payload);
    }

    /** Côté serveur : les connexions des joueurs. */
    public interface ServerSink {
        void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
    }

    private static volatile ClientSink clientSink;
    private static volatile ServerSink serverSink;

    public static void setClientSink(ClientSink sink) {
        clientSink = sink;
    }

    public static void setServerSink(ServerSink sink) {
        serverSink = sink;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientSink sink = clientSink;
        if (sink == null) throw new IllegalStateException("Aucune connexion au serveur");
        check(PacketFlow.SERVERBOUND, payload, payloads);
        sink.sendToServer(payload);
        for (CustomPacketPayload p : payloads) sink.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerSink sink = requireServer();
        check(PacketFlow.CLIENTBOUND, payload, payloads);
        sink.sendToPlayer(player, payload);
        for (CustomPacketPayload p : payloads) sink.sendToPlayer(player, p);
    }

    private static ServerSink requireServer() {
        ServerSink sink = serverSink;
        if (sink == null) throw new IllegalStateException("Aucun serveur réseau démarré");
        return sink;
    }

    private static void check(PacketFlow flow, CustomPacketPayload payload, CustomPacketPayload[] more) {
        checkOne(flow, payload);
        for (CustomPacketPayload p : more) checkOne(flow, p);
    }

    private static void checkOne(PacketFlow flow, CustomPacketPayload payload) {
        if (!NetworkRegistry.isRegistered(flow, payload)) {
            throw new IllegalArgumentException("Le payload " + payload.type().id() + " ne peut pas être envoyé dans le sens "
                + flow);
        }
    }
}
