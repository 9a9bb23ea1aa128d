// Stand-in de l'hôte : remplace net.minecraft.world.level.biome.Biomes de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.biome;

import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Clés des biomes du stand-in et leurs valeurs. */
public final class Biomes {
    public static final ResourceKey<Biome> THE_VOID = key("the_void");
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> TAIGA = key("taiga");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> SAVANNA = key("savanna");
    public static final ResourceKey<Biome> JUNGLE = key("jungle");
    public static final ResourceKey<Biome> SWAMP = key("swamp");
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = key("mushroom_fields");
    public static final ResourceKey<Biome> RIVER = key("river");
    public static final ResourceKey<Biome> BEACH = key("beach");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }

    /** Inscrit tous les biomes du stand-in. */
    public static void bootstrap(WritableRegistry<Biome> registry) {
        // Unlike Minecraft, where most biomes leave grass and foliage colors to a colormap, each
        // biome here gets a fixed color for both.
        reg(registry, THE_VOID, false, 0.5F, 0.5F, 0x7BA4FF, 0x91BD59, 0x77AB2F);
        reg(registry, PLAINS, true, 0.8F, 0.4F, 0x78A7FF, 0x91BD59, 0x77AB2F);
        reg(registry, FOREST, true, 0.7F, 0.8F, 0x79A6FF, 0x79C05A, 0x59AE30);
        reg(registry, TAIGA, true, 0.25F, 0.8F, 0x7DA3FF, 0x86B783, 0x68A464);
        reg(registry, SNOWY_PLAINS, true, 0.0F, 0.5F, 0x7FA1FF, 0x80B497, 0x60A17B);
        reg(registry, DESERT, false, 2.0F, 0.0F, 0x6EB1FF, 0xBFB755, 0xAEA42A);
        reg(registry, SAVANNA, false, 2.0F, 0.0F, 0x6EB1FF, 0xBFB755, 0xAEA42A);
        reg(registry, JUNGLE, true, 0.95F, 0.9F, 0x77A8FF, 0x59C93C, 0x30BB0B);
        reg(registry, SWAMP, true, 0.8F, 0.9F, 0x78A7FF, 0x6A7039, 0x6A7039);
        reg(registry, MUSHROOM_FIELDS, true, 0.9F, 1.0F, 0x77A8FF, 0x55C93F, 0x2BBB0F);
        reg(registry, RIVER, true, 0.5F, 0.5F, 0x7BA4FF, 0x8EB971, 0x71A74D);
        reg(registry, BEACH, true, 0.8F, 0.4F, 0x78A7FF, 0x91BD59, 0x77AB2F);
        reg(registry, OCEAN, true, 0.5F, 0.5F, 0x7BA4FF, 0x8EB971, 0x71A74D);
        reg(registry, DEEP_OCEAN, true, 0.5F, 0.5F, 0x7BA4FF, 0x8EB971, 0x71A74D);
        reg(registry, FROZEN_OCEAN, true, 0.0F, 0.5F, 0x7FA1FF, 0x80B497, 0x60A17B);
        reg(registry, NETHER_WASTES, false, 2.0F, 0.0F, 0x6EB1FF, 0xBFB755, 0xAEA42A);
        reg(registry, SOUL_SAND_VALLEY, false, 2.0F, 0.0F, 0x6EB1FF, 0xBFB755, 0xAEA42A);
        reg(registry, THE_END, false, 0.5F, 0.5F, 0x000000, 0x8EB971, 0x71A74D);
    }

    private static void reg(WritableRegistry<Biome> registry, ResourceKey<Biome> key, boolean rain, float temperature,
                            float downfall, int sky, int grass, int foliage) {
        // Every biome gets the same fog and water colors here, whereas Minecraft gives some biomes
        // their own, such as swamp water and nether fog.
        registry.register(key, new Biome(rain, temperature, downfall, sky, 0xC0D8FF, 0x3F76E4, grass, foliage),
            RegistrationInfo.BUILT_IN);
    }
}
