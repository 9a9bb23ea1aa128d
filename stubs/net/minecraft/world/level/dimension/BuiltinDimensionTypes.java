// Stand-in de l'hôte : remplace net.minecraft.world.level.dimension.BuiltinDimensionTypes de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.dimension;

import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Clés des types de dimension du jeu et leurs valeurs. */
public final class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD = key("overworld");
    public static final ResourceKey<DimensionType> NETHER = key("the_nether");
    public static final ResourceKey<DimensionType> END = key("the_end");

    private static ResourceKey<DimensionType> key(String name) {
        return ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    public static void bootstrap(WritableRegistry<DimensionType> registry) {
        // The game's DimensionType also carries fixed time, bed and respawn-anchor rules,
        // infiniburn, effects and monster settings, none of which these nine values hold.
        registry.register(OVERWORLD, new DimensionType(true, false, false, true, 1.0, -64, 384, 384, 0.0F),
            RegistrationInfo.BUILT_IN);
        registry.register(NETHER, new DimensionType(false, true, true, false, 8.0, 0, 256, 128, 0.1F),
            RegistrationInfo.BUILT_IN);
        registry.register(END, new DimensionType(false, false, false, false, 1.0, 0, 256, 256, 0.0F),
            RegistrationInfo.BUILT_IN);
    }
}
