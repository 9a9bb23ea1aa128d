// Stand-in de l'hôte : remplace net.minecraft.world.level.material.FluidState de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** État d'un fluide (toujours une source pleine dans le stand-in). */
public final class FluidState {
    /**
     * Holds only the fluid, with no level or falling state as in Minecraft.
     */
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
