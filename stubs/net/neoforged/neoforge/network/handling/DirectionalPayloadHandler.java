// Stand-in de l'hôte : remplace net.neoforged.neoforge.network.handling.DirectionalPayloadHandler de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Handler d'un payload bidirectionnel : un traitement par sens de réception. */
public record DirectionalPayloadHandler<T extends CustomPacketPayload>(IPayloadHandler<T> clientSide,
                                                                       IPayloadHandler<T> serverSide)
        implements IPayloadHandler<T> {

    @Override
    public void handle(T payload, IPayloadContext context) {
        if (context.flow().isClientbound()) {
            clientSide.handle(payload, context);
        } else {
            serverSide.handle(payload, context);
        }
    }
}
