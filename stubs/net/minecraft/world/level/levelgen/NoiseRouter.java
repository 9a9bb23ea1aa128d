// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.NoiseRouter de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Les fonctions de densité d'un générateur (record : le mod le reconstruit par réflexion). Les clés du codec sont
 * les noms des composants en snake_case, sauf barrier / fluid_level_floodedness / fluid_level_spread / lava.
 */
public record NoiseRouter(
    DensityFunction barrierNoise,
    DensityFunction fluidLevelFloodednessNoise,
    DensityFunction fluidLevelSpreadNoise,
    DensityFunction lavaNoise,
    DensityFunction temperature,
    DensityFunction vegetation,
    DensityFunction continents,
    DensityFunction erosion,
    DensityFunction depth,
    DensityFunction ridges,
    DensityFunction initialDensityWithoutJaggedness,
    DensityFunction finalDensity,
    DensityFunction veinToggle,
    DensityFunction veinRidged,
    DensityFunction veinGap
) {
    /**
     * Every field is read through DensityFunction.DIRECT_CODEC, whereas the real codec uses
     * DensityFunction.HOLDER_HELPER_CODEC, which also accepts a registered density function by id.
     */
    public static final MapCodec<NoiseRouter> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        DensityFunction.DIRECT_CODEC.fieldOf("barrier").forGetter(NoiseRouter::barrierNoise),
        DensityFunction.DIRECT_CODEC.fieldOf("fluid_level_floodedness").forGetter(NoiseRouter::fluidLevelFloodednessNoise),
        DensityFunction.DIRECT_CODEC.fieldOf("fluid_level_spread").forGetter(NoiseRouter::fluidLevelSpreadNoise),
        DensityFunction.DIRECT_CODEC.fieldOf("lava").forGetter(NoiseRouter::lavaNoise),
        DensityFunction.DIRECT_CODEC.fieldOf("temperature").forGetter(NoiseRouter::temperature),
        DensityFunction.DIRECT_CODEC.fieldOf("vegetation").forGetter(NoiseRouter::vegetation),
        DensityFunction.DIRECT_CODEC.fieldOf("continents").forGetter(NoiseRouter::continents),
        DensityFunction.DIRECT_CODEC.fieldOf("erosion").forGetter(NoiseRouter::erosion),
        DensityFunction.DIRECT_CODEC.fieldOf("depth").forGetter(NoiseRouter::depth),
        DensityFunction.DIRECT_CODEC.fieldOf("ridges").forGetter(NoiseRouter::ridges),
        DensityFunction.DIRECT_CODEC.fieldOf("initial_density_without_jaggedness")
            .forGetter(NoiseRouter::initialDensityWithoutJaggedness),
        DensityFunction.DIRECT_CODEC.fieldOf("final_density").forGetter(NoiseRouter::finalDensity),
        DensityFunction.DIRECT_CODEC.fieldOf("vein_toggle").forGetter(NoiseRouter::veinToggle),
        DensityFunction.DIRECT_CODEC.fieldOf("vein_ridged").forGetter(NoiseRouter::veinRidged),
        DensityFunction.DIRECT_CODEC.fieldOf("vein_gap").forGetter(NoiseRouter::veinGap)
    ).apply(i, NoiseRouter::new));

    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(
            barrierNoise.mapAll(visitor), fluidLevelFloodednessNoise.mapAll(visitor), fluidLevelSpreadNoise.mapAll(visitor),
            lavaNoise.mapAll(visitor), temperature.mapAll(visitor), vegetation.mapAll(visitor), continents.mapAll(visitor),
            erosion.mapAll(visitor), depth.mapAll(visitor), ridges.mapAll(visitor),
            initialDensityWithoutJaggedness.mapAll(visitor), finalDensity.mapAll(visitor), veinToggle.mapAll(visitor),
            veinRidged.mapAll(visitor), veinGap.mapAll(visitor));
    }
}
