// Stand-in de l'hôte : remplace net.minecraft.world.level.biome.BiomeSource de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Source de biomes ; le codec écrit {type: "minecraft:fixed" | "minecraft:multi_noise", ...}. */
public abstract class BiomeSource implements BiomeResolver {
    public static final Codec<BiomeSource> CODEC = Codec.lazyInitialized(() -> {
        bootstrap();
        return BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatch(BiomeSource::codec, Function.identity());
    });

    private static volatile boolean registered;

    /** Inscrit les types de sources (une seule fois). */
    public static synchronized void bootstrap() {
        // Only fixed and multi-noise sources are registered here; Minecraft also has checkerboard
        // and end sources.
        if (registered) return;
        registered = true;
        Registry.register(BuiltInRegistries.BIOME_SOURCE, "minecraft:fixed", FixedBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, "minecraft:multi_noise", MultiNoiseBiomeSource.CODEC);
    }

    private volatile Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {}

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Set<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> s = possibleBiomes;
        if (s == null) possibleBiomes = s = Set.copyOf(collectPossibleBiomes());
        return s;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
