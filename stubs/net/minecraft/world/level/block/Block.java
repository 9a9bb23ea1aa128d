// Stand-in de l'hôte : remplace net.minecraft.world.level.block.Block de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Un type de bloc : propriétés fixes (couleur de carte, forme, tags, fluide) et un seul état. */
public class Block {
    /** Identifiants globaux des états, dans l'ordre de création (AIR = 0). */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        synchronized (STATE_IDS) {
            // Each block gets exactly one state here, with the next global id, where a Minecraft
            // block gets one state per combination of its property values.
            this.defaultState = new BlockState(this, STATE_IDS.size());
            STATE_IDS.add(defaultState);
        }
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public MapColor defaultMapColor() {
        return properties.mapColor;
    }

    public Properties properties() {
        return properties;
    }

    /** Identifiant global d'un état (celui qu'écrivent les palettes des sections). */
    public static int getId(BlockState state) {
        return state == null ? 0 : state.stateId();
    }

    public static BlockState stateById(int id) {
        BlockState air = Blocks.AIR.defaultBlockState(); // force l'initialisation de Blocks
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : air;
        }
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return shape != null && shape.isFullBlock();
    }

    /** Forme de l'état, d'après les propriétés. */
    public VoxelShape shape() {
        if (!properties.hasCollision) {
            return properties.outlineHeight > 0 ? Shapes.box(0, 0, 0, 1, properties.outlineHeight, 1) : Shapes.empty();
        }
        return properties.height < 1.0 ? Shapes.box(0, 0, 0, 1, properties.height, 1) : Shapes.block();
    }

    @Override
    public String toString() {
        return "Block{" + properties.name + "}";
    }

    /** Propriétés d'un bloc, posées à la construction de {@link Blocks}. */
    public static class Properties {
        String name = "?";
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean air = false;
        boolean hasBlockEntity = false;
        double height = 1.0;
        double outlineHeight = 0.0;
        float destroyTime = 1.0F;
        Fluid fluid = Fluids.EMPTY;
        final Set<TagKey<Block>> tags = new HashSet<>();

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** Sans collision (plantes, lianes) ; {@code outline} = hauteur de la forme visible. */
        public Properties noCollission(double outline) {
            // Minecraft's noCollission takes no argument; the outline height here replaces the
            // shape that a Minecraft block class would supply.
            this.hasCollision = false;
            this.canOcclude = false;
            this.outlineHeight = outline;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        /** Bloc plus bas qu'un cube (couche de neige). */
        public Properties height(double h) {
            this.height = h;
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            // Also clears collision and occlusion, which Minecraft's air() leaves untouched.
            this.air = true;
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties strength(float destroyTime) {
            // Sets only the destroy time; Minecraft's one-argument strength also sets explosion
            // resistance to the same value.
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties blockEntity() {
            this.hasBlockEntity = true;
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... keys) {
            for (TagKey<Block> k : keys) tags.add(k);
            return this;
        }

        public String name() { return name; }
        public boolean hasCollision() { return hasCollision; }
        public boolean canOcclude() { return canOcclude; }
        public boolean isAir() { return air; }
        public boolean hasBlockEntity() { return hasBlockEntity; }
        public float destroyTime() { return destroyTime; }
        public Fluid fluid() { return fluid; }
        public Set<TagKey<Block>> tagSet() { return tags; }
    }
}
