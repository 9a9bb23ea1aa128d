// Stand-in de l'hôte : remplace net.minecraft.world.level.block.state.BlockState de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** État d'un bloc ; le stand-in n'a qu'un état par bloc (sans propriétés). */
public final class BlockState {
    /** {Name: "minecraft:stone"} (les états n'ont pas de propriétés dans le stand-in). */
    public static final Codec<BlockState> CODEC = Codec.lazyInitialized(() -> {
        net.minecraft.world.level.block.Blocks.bootstrap();
        // Reads and writes only the Name field; Minecraft's codec also carries a Properties map of
        // the state's values.
        return BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").codec().xmap(Block::defaultBlockState, BlockState::getBlock);
    });

    private final Block block;
    private final int id;

    public BlockState(Block block, int id) {
        this.block = block;
        this.id = id;
    }

    /** Identifiant global (voir {@link Block#getId}). */
    public int stateId() {
        return id;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.properties().tagSet().contains(tag);
    }

    public boolean isAir() {
        return block.properties().isAir();
    }

    public FluidState getFluidState() {
        return block.properties().fluid().defaultFluidState();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.defaultMapColor();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.shape();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision() ? block.shape() : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    public boolean canOcclude() {
        return block.properties().canOcclude();
    }

    /** Bloque le mouvement (collision non vide) : sert aux heightmaps MOTION_BLOCKING. */
    public boolean blocksMotion() {
        return block.properties().hasCollision();
    }

    public boolean hasBlockEntity() {
        return block.properties().hasBlockEntity();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime();
    }

    @Override
    public String toString() {
        return "Block{" + block.properties().name() + "}";
    }
}
