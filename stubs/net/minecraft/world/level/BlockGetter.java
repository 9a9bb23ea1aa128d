// Stand-in de l'hôte : remplace net.minecraft.world.level.BlockGetter de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Lecture de blocs (chunk, niveau). */
public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    /**
     * Abstract in Minecraft; this stub derives it from the block state.
     */
    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }
}
