// Stand-in de l'hôte : remplace net.neoforged.neoforge.network.registration.PayloadRegistrar de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Enregistre des payloads (version de canal, facultatifs ou non) dans le {@link NetworkRegistry}. */
public class PayloadRegistrar {

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** Registrar dont les payloads ne sont pas exigés de l'autre côté. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(PacketFlow.SERVERBOUND, entry(type, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(PacketFlow.CLIENTBOUND, entry(type, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(PacketFlow.CLIENTBOUND, entry(type, codec, handler));
        NetworkRegistry.register(PacketFlow.SERVERBOUND, entry(type, codec, handler));
        return this;
    }

    /**
     * Entries built here carry no connection protocol, unlike NeoForge, whose play* methods
     * register each payload for the play phase only.
     */
    private <T extends CustomPacketPayload> NetworkRegistry.Entry<T> entry(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return new NetworkRegistry.Entry<>(type, codec, handler, version, optional);
    }
}
