// Stand-in de l'hôte : remplace net.minecraft.world.level.material.FluidState de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** État d'un fluide (toujours une source pleine dans le stand-in). */
public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean isSource() {
        return !isEmpty();
    }

    public int getAmount() {
        return isEmpty() ? 0 : 8;
    }

    public BlockState createLegacyBlock() {
        return fluid.defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
