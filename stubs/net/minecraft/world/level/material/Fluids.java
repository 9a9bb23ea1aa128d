// Stand-in de l'hôte : remplace net.minecraft.world.level.material.Fluids de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

/** Les fluides du stand-in. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", Set.of(), () -> Blocks.AIR.defaultBlockState());
    public static final Fluid WATER = new Fluid("water", Set.of(FluidTags.WATER), () -> Blocks.WATER.defaultBlockState());
    public static final Fluid LAVA = new Fluid("lava", Set.of(FluidTags.LAVA), () -> Blocks.LAVA.defaultBlockState());

    static {
        Registry.register(BuiltInRegistries.FLUID, "minecraft:empty", EMPTY);
        Registry.register(BuiltInRegistries.FLUID, "minecraft:water", WATER);
        Registry.register(BuiltInRegistries.FLUID, "minecraft:lava", LAVA);
    }

    /** Appel sans effet propre : force l'initialisation de la classe, donc l'inscription des fluides. */
    public static void bootstrap() {
        bootstrapped = true;
    }

    private static boolean bootstrapped;
}
