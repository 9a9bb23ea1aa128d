// Stand-in de l'hôte : remplace net.minecraft.network.protocol.common.custom.CustomPacketPayload de Minecraft 1.21.1 (voir README).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** Charge utile d'un paquet personnalisé, identifiée par son {@link Type}. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}
}
