// Stand-in de l'hôte : remplace net.neoforged.neoforge.network.registration.NetworkRegistry de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Tables des payloads enregistrés, une par sens : CLIENTBOUND (serveur → client, traités par le client) et
 * SERVERBOUND (client → serveur, traités par le serveur). Chaque entrée garde le codec et le handler du mod ;
 * la connexion réseau s'en sert pour encoder, décoder et traiter chaque payload.
 */
public final class NetworkRegistry {

    /** Un type de payload enregistré pour un sens. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                       StreamCodec<? super FriendlyByteBuf, T> codec,
                                                       IPayloadHandler<T> handler,
                                                       String version,
                                                       boolean optional) {

        @SuppressWarnings("unchecked")
        void encode(FriendlyByteBuf buf, CustomPacketPayload payload) {
            codec.encode(buf, (T) payload);
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    private static final Map<ResourceLocation, Entry<?>> CLIENTBOUND = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> SERVERBOUND = new LinkedHashMap<>();

    private static Map<ResourceLocation, Entry<?>> table(PacketFlow flow) {
        return flow.isClientbound() ? CLIENTBOUND : SERVERBOUND;
    }

    static synchronized void register(PacketFlow flow, Entry<?> entry) {
        ResourceLocation id = entry.type().id();
        if (table(flow).putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Payload déjà enregistré (" + flow + ") : " + id);
        }
    }

    public static synchronized Entry<?> get(PacketFlow flow, ResourceLocation id) {
        return table(flow).get(id);
    }

    public static synchronized List<Entry<?>> entries(PacketFlow flow) {
        return List.copyOf(table(flow).values());
    }

    public static boolean isRegistered(PacketFlow flow, CustomPacketPayload payload) {
        return get(flow, payload.type().id()) != null;
    }

    private static Entry<?> require(PacketFlow flow, ResourceLocation id) {
        Entry<?> e = get(flow, id);
        if (e == null) {
            throw new IllegalArgumentException("Payload " + id + " non enregistré dans le sens " + flow);
        }
        return e;
    }

    /** Écrit l'identifiant du payload puis son contenu, par le codec enregistré. */
    public static void encode(PacketFlow flow, CustomPacketPayload payload, FriendlyByteBuf out) {
        Entry<?> e = require(flow, payload.type().id());
        out.writeResourceLocation(payload.type().id());
        e.encode(out, payload);
    }

    /** Relit un payload écrit par {@link #encode} ; tout le tampon doit être consommé. */
    public static CustomPacketPayload decode(PacketFlow flow, FriendlyByteBuf in) {
        ResourceLocation id = in.readResourceLocation();
        Entry<?> e = require(flow, id);
        CustomPacketPayload payload = e.codec().decode(in);
        if (in.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " : " + in.readableBytes() + " octet(s) non lus");
        }
        return payload;
    }

    /** Passe le payload reçu au handler enregistré pour le sens du contexte. */
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        require(context.flow(), payload.type().id()).handle(payload, context);
    }
}
