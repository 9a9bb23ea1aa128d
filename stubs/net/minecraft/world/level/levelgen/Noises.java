// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.Noises de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** Clés des bruits utilisés par les réglages du stand-in, et leurs paramètres. */
public final class Noises {
    public static final ResourceKey<NormalNoise.NoiseParameters> TEMPERATURE = key("temperature");
    public static final ResourceKey<NormalNoise.NoiseParameters> VEGETATION = key("vegetation");
    public static final ResourceKey<NormalNoise.NoiseParameters> CONTINENTALNESS = key("continentalness");
    public static final ResourceKey<NormalNoise.NoiseParameters> EROSION = key("erosion");
    public static final ResourceKey<NormalNoise.NoiseParameters> RIDGE = key("ridge");
    public static final ResourceKey<NormalNoise.NoiseParameters> JAGGED = key("jagged");
    public static final ResourceKey<NormalNoise.NoiseParameters> CAVE_CHEESE = key("cave_cheese");
    /**
     * NETHER_TERRAIN and END_TERRAIN have no counterpart among the real class's keys, and the real
     * class also defines many more keys than these nine.
     */
    public static final ResourceKey<NormalNoise.NoiseParameters> NETHER_TERRAIN = key("nether_terrain");
    public static final ResourceKey<NormalNoise.NoiseParameters> END_TERRAIN = key("end_terrain");

    private static ResourceKey<NormalNoise.NoiseParameters> key(String name) {
        return ResourceKey.create(Registries.NOISE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Inscrit les paramètres de chaque bruit. */
    public static void bootstrap(WritableRegistry<NormalNoise.NoiseParameters> registry) {
        registry.register(TEMPERATURE, new NormalNoise.NoiseParameters(-10, 1.5, 0.0, 1.0, 0.0, 0.0, 0.0), RegistrationInfo.BUILT_IN);
        registry.register(VEGETATION, new NormalNoise.NoiseParameters(-8, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0), RegistrationInfo.BUILT_IN);
        registry.register(CONTINENTALNESS, new NormalNoise.NoiseParameters(-9, 1.0, 1.0, 2.0, 2.0, 2.0, 1.0, 1.0, 1.0, 1.0),
            RegistrationInfo.BUILT_IN);
        registry.register(EROSION, new NormalNoise.NoiseParameters(-9, 1.0, 1.0, 0.0, 1.0, 1.0), RegistrationInfo.BUILT_IN);
        registry.register(RIDGE, new NormalNoise.NoiseParameters(-7, 1.0, 2.0, 1.0, 0.0, 0.0, 0.0), RegistrationInfo.BUILT_IN);
        registry.register(JAGGED, new NormalNoise.NoiseParameters(-5, 1.0, 1.0, 1.0), RegistrationInfo.BUILT_IN);
        registry.register(CAVE_CHEESE, new NormalNoise.NoiseParameters(-7, 0.5, 1.0, 2.0, 1.0), RegistrationInfo.BUILT_IN);
        registry.register(NETHER_TERRAIN, new NormalNoise.NoiseParameters(-5, 1.0, 1.0, 1.0, 0.5), RegistrationInfo.BUILT_IN);
        registry.register(END_TERRAIN, new NormalNoise.NoiseParameters(-6, 1.0, 1.0, 0.5), RegistrationInfo.BUILT_IN);
    }
}
