// Stand-in de l'hôte : remplace net.minecraft.client.resources.model.BakedModel de Minecraft 1.21.1 (voir README).
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Modèle cuit : faces par direction ({@code null} = faces générales) et icône de particule. */
public interface BakedModel {

    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    TextureAtlasSprite getParticleIcon();
}
