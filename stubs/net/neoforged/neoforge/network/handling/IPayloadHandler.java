// Stand-in de l'hôte : remplace net.neoforged.neoforge.network.handling.IPayloadHandler de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Traite un payload reçu. */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {

    void handle(T payload, IPayloadContext context);
}
