// Stand-in de l'hôte : remplace net.minecraft.world.level.chunk.status.WorldGenContext de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Contexte de génération d'un niveau, tenu par le ChunkMap (record : le mod le reconstruit par réflexion). */
public record WorldGenContext(ServerLevel level, ChunkGenerator generator) {
}
