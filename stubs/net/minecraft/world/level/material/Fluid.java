// Stand-in de l'hôte : remplace net.minecraft.world.level.material.Fluid de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** Un fluide (vide, eau, lave) avec son état par défaut, ses tags et le bloc qui le porte. */
public class Fluid {
    private final String name;
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;

    Fluid(String name, Set<TagKey<Fluid>> tags, java.util.function.Supplier<BlockState> legacyBlock) {
        this.name = name;
        this.tags = tags;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    public boolean isEmpty() {
        return this == Fluids.EMPTY;
    }

    @Override
    public String toString() {
        return "Fluid{minecraft:" + name + "}";
    }
}
