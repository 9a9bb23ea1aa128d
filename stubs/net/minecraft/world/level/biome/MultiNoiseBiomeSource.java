// Stand-in de l'hôte : remplace net.minecraft.world.level.biome.MultiNoiseBiomeSource de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;

/** Biome le plus proche du point climatique échantillonné, parmi une liste (paramètres, biome). */
public class MultiNoiseBiomeSource extends BiomeSource {
    /** La liste elle-même : {biomes: [{parameters: {...}, biome: "minecraft:plains"}, ...]}. */
    public static final MapCodec<Climate.ParameterList<Holder<Biome>>> DIRECT_CODEC =
        Climate.ParameterList.codec(Biome.CODEC.fieldOf("biome")).fieldOf("biomes");
    /**
     * Reads only the inline biome list; Minecraft's codec also accepts a reference to a named
     * parameter-list preset in its place.
     */
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = DIRECT_CODEC.xmap(MultiNoiseBiomeSource::new,
        MultiNoiseBiomeSource::parameters);

    private final Climate.ParameterList<Holder<Biome>> parameters;

    private MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) {
        this.parameters = parameters;
    }

    public static MultiNoiseBiomeSource createFromList(Climate.ParameterList<Holder<Biome>> parameters) {
        return new MultiNoiseBiomeSource(parameters);
    }

    public Climate.ParameterList<Holder<Biome>> parameters() {
        return parameters;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Set<Holder<Biome>> collectPossibleBiomes() {
        Set<Holder<Biome>> out = new LinkedHashSet<>();
        for (Pair<Climate.ParameterPoint, Holder<Biome>> p : parameters.values()) out.add(p.getSecond());
        return out;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return parameters.findValue(sampler.sample(x, y, z));
    }

    // ── Préréglages ─────────────────────────────────────────────────────────

    /** Surface : océans / plages / terres selon la continentalité, terres par température et humidité. */
    public static MultiNoiseBiomeSource overworld(HolderGetter<Biome> biomes) {
        // Builds a far smaller table than Minecraft's overworld layout, with erosion, depth and
        // offset fixed by add, so biome placement here does not match the real game.
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> list = new ArrayList<>();
        Climate.Parameter full = Climate.Parameter.span(-1.0F, 1.0F);
        Climate.Parameter land = Climate.Parameter.span(-0.2F, 1.0F);
        add(list, biomes, Biomes.MUSHROOM_FIELDS, full, full, Climate.Parameter.span(-1.2F, -1.05F), full);
        add(list, biomes, Biomes.DEEP_OCEAN, Climate.Parameter.span(-0.45F, 1.0F), full, Climate.Parameter.span(-1.05F, -0.6F), full);
        add(list, biomes, Biomes.FROZEN_OCEAN, Climate.Parameter.span(-1.0F, -0.45F), full, Climate.Parameter.span(-1.05F, -0.35F), full);
        add(list, biomes, Biomes.OCEAN, Climate.Parameter.span(-0.45F, 1.0F), full, Climate.Parameter.span(-0.6F, -0.35F), full);
        add(list, biomes, Biomes.BEACH, full, full, Climate.Parameter.span(-0.35F, -0.2F), full);
        add(list, biomes, Biomes.RIVER, full, full, land, Climate.Parameter.span(-0.03F, 0.03F));
        Climate.Parameter[] temps = {Climate.Parameter.span(-1.0F, -0.45F), Climate.Parameter.span(-0.45F, -0.15F),
            Climate.Parameter.span(-0.15F, 0.2F), Climate.Parameter.span(0.2F, 0.55F), Climate.Parameter.span(0.55F, 1.0F)};
        Climate.Parameter dry = Climate.Parameter.span(-1.0F, -0.1F);
        Climate.Parameter mid = Climate.Parameter.span(-0.1F, 0.3F);
        Climate.Parameter wet = Climate.Parameter.span(0.3F, 1.0F);
        @SuppressWarnings("unchecked")
        ResourceKey<Biome>[][] table = new ResourceKey[][] {
            {Biomes.SNOWY_PLAINS, Biomes.SNOWY_PLAINS, Biomes.TAIGA},
            {Biomes.PLAINS, Biomes.TAIGA, Biomes.TAIGA},
            {Biomes.PLAINS, Biomes.FOREST, Biomes.SWAMP},
            {Biomes.SAVANNA, Biomes.PLAINS, Biomes.JUNGLE},
            {Biomes.DESERT, Biomes.SAVANNA, Biomes.JUNGLE}};
        Climate.Parameter[] hums = {dry, mid, wet};
        for (int t = 0; t < temps.length; t++) {
            for (int h = 0; h < hums.length; h++) {
                add(list, biomes, table[t][h], temps[t], hums[h], land, full);
            }
        }
        return createFromList(new Climate.ParameterList<>(list));
    }

    /** Nether : terres désolées, vallées des âmes là où l'humidité est forte. */
    public static MultiNoiseBiomeSource nether(HolderGetter<Biome> biomes) {
        // Uses two biomes split on humidity alone, where Minecraft's nether preset places five
        // biomes by temperature and humidity.
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> list = new ArrayList<>();
        Climate.Parameter full = Climate.Parameter.span(-1.0F, 1.0F);
        add(list, biomes, Biomes.NETHER_WASTES, full, Climate.Parameter.span(-1.0F, 0.25F), Climate.Parameter.point(0.0F), full);
        add(list, biomes, Biomes.SOUL_SAND_VALLEY, full, Climate.Parameter.span(0.25F, 1.0F), Climate.Parameter.point(0.0F), full);
        return createFromList(new Climate.ParameterList<>(list));
    }

    private static void add(List<Pair<Climate.ParameterPoint, Holder<Biome>>> list, HolderGetter<Biome> biomes,
                            ResourceKey<Biome> key, Climate.Parameter temperature, Climate.Parameter humidity,
                            Climate.Parameter continentalness, Climate.Parameter weirdness) {
        Climate.ParameterPoint point = new Climate.ParameterPoint(temperature, humidity, continentalness,
            Climate.Parameter.span(-1.0F, 1.0F), Climate.Parameter.span(-2.0F, 2.0F), weirdness, 0L);
        list.add(Pair.of(point, biomes.getOrThrow(key)));
    }
}
