// Stand-in de l'hôte : remplace net.minecraft.world.level.biome.FixedBiomeSource de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.Set;

import net.minecraft.core.Holder;

/** Un seul biome partout. */
public class FixedBiomeSource extends BiomeSource {
    public static final MapCodec<FixedBiomeSource> CODEC = Biome.CODEC.fieldOf("biome")
        .xmap(FixedBiomeSource::new, s -> s.biome);

    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Set<Holder<Biome>> collectPossibleBiomes() {
        return Set.of(biome);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biome;
    }
}
