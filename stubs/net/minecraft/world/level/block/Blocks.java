// Stand-in de l'hôte : remplace net.minecraft.world.level.block.Blocks de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** Le petit jeu fixe de blocs du stand-in, enregistrés dans {@link BuiltInRegistries#BLOCK} (AIR en premier). */
public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block STONE = register("stone", Block.Properties.of().mapColor(MapColor.STONE).strength(1.5F));
    public static final Block DEEPSLATE = register("deepslate",
        Block.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.0F));
    public static final Block BEDROCK = register("bedrock", Block.Properties.of().mapColor(MapColor.STONE).strength(-1.0F));
    public static final Block GRASS_BLOCK = register("grass_block", Block.Properties.of().mapColor(MapColor.GRASS).strength(0.6F));
    public static final Block DIRT = register("dirt", Block.Properties.of().mapColor(MapColor.DIRT).strength(0.5F));
    public static final Block PODZOL = register("podzol", Block.Properties.of().mapColor(MapColor.PODZOL).strength(0.5F));
    public static final Block MYCELIUM = register("mycelium",
        Block.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.6F));
    public static final Block SAND = register("sand", Block.Properties.of().mapColor(MapColor.SAND).strength(0.5F));
    public static final Block SANDSTONE = register("sandstone", Block.Properties.of().mapColor(MapColor.SAND).strength(0.8F));
    public static final Block GRAVEL = register("gravel", Block.Properties.of().mapColor(MapColor.STONE).strength(0.6F));
    public static final Block CLAY = register("clay", Block.Properties.of().mapColor(MapColor.CLAY).strength(0.6F));
    public static final Block SNOW_BLOCK = register("snow_block", Block.Properties.of().mapColor(MapColor.SNOW).strength(0.2F));
    public static final Block ICE = register("ice", Block.Properties.of().mapColor(MapColor.ICE).noOcclusion().strength(0.5F));
    /**
     * Water is a plain Block that carries its fluid through liquid() in this stub, whereas
     * Minecraft makes it a LiquidBlock; LAVA below is built the same way.
     */
    public static final Block WATER = register("water", Block.Properties.of().mapColor(MapColor.WATER).liquid(Fluids.WATER)
        .strength(100.0F));
    public static final Block LAVA = register("lava", Block.Properties.of().mapColor(MapColor.FIRE).liquid(Fluids.LAVA)
        .strength(100.0F));
    /**
     * Tag membership is set here through Properties.tags, unlike Minecraft, where block tags come
     * from data-pack tag files; OAK_LOG is also a plain Block here rather than a
     * RotatedPillarBlock.
     */
    public static final Block OAK_LOG = register("oak_log",
        Block.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).tags(BlockTags.LOGS));
    public static final Block OAK_LEAVES = register("oak_leaves",
        Block.Properties.of().mapColor(MapColor.PLANT).noOcclusion().strength(0.2F).tags(BlockTags.LEAVES));
    /**
     * The sapling is a BushBlock in this stub, while Minecraft uses SaplingBlock, which can also
     * grow into a tree.
     */
    public static final Block OAK_SAPLING = registerBush("oak_sapling",
        Block.Properties.of().mapColor(MapColor.PLANT).noCollission(0.8).strength(0.0F).tags(BlockTags.SAPLINGS));
    public static final Block SHORT_GRASS = registerBush("short_grass",
        Block.Properties.of().mapColor(MapColor.PLANT).noCollission(0.8).strength(0.0F));
    public static final Block TALL_GRASS = registerBush("tall_grass",
        Block.Properties.of().mapColor(MapColor.PLANT).noCollission(1.0).strength(0.0F));
    public static final Block FERN = registerBush("fern", Block.Properties.of().mapColor(MapColor.PLANT).noCollission(0.8)
        .strength(0.0F));
    public static final Block LARGE_FERN = registerBush("large_fern",
        Block.Properties.of().mapColor(MapColor.PLANT).noCollission(1.0).strength(0.0F));
    public static final Block DEAD_BUSH = registerBush("dead_bush",
        Block.Properties.of().mapColor(MapColor.WOOD).noCollission(0.8).strength(0.0F));
    public static final Block DANDELION = registerBush("dandelion",
        Block.Properties.of().mapColor(MapColor.PLANT).noCollission(0.6).strength(0.0F).tags(BlockTags.FLOWERS));
    public static final Block POPPY = registerBush("poppy",
        Block.Properties.of().mapColor(MapColor.PLANT).noCollission(0.6).strength(0.0F).tags(BlockTags.FLOWERS));
    public static final Block VINE = register("vine", Block.Properties.of().mapColor(MapColor.PLANT).noCollission(0.0)
        .strength(0.2F));
    public static final Block BAMBOO = register("bamboo", Block.Properties.of().mapColor(MapColor.PLANT).noCollission(1.0)
        .strength(1.0F));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling",
        Block.Properties.of().mapColor(MapColor.WOOD).noCollission(0.8).strength(1.0F));
    /**
     * Snow is a plain Block with a fixed height of 0.125 here, unlike Minecraft's SnowLayerBlock,
     * whose height follows its layer count.
     */
    public static final Block SNOW = register("snow", Block.Properties.of().mapColor(MapColor.SNOW).height(0.125)
        .strength(0.1F));
    public static final Block MUSHROOM_STEM = register("mushroom_stem",
        Block.Properties.of().mapColor(MapColor.WOOL).strength(0.2F));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block",
        Block.Properties.of().mapColor(MapColor.DIRT).strength(0.2F));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block",
        Block.Properties.of().mapColor(MapColor.COLOR_RED).strength(0.2F));
    public static final Block NETHERRACK = register("netherrack",
        Block.Properties.of().mapColor(MapColor.NETHER).strength(0.4F));
    public static final Block SOUL_SAND = register("soul_sand", Block.Properties.of().mapColor(MapColor.PODZOL).strength(0.5F));
    public static final Block END_STONE = register("end_stone",
        Block.Properties.of().mapColor(MapColor.SAND).strength(3.0F));
    public static final Block OBSIDIAN = register("obsidian",
        Block.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F));
    public static final Block NETHER_PORTAL = registerPortal("nether_portal",
        Block.Properties.of().mapColor(MapColor.COLOR_PURPLE).noCollission(1.0).strength(-1.0F));
    /**
     * The chest is a plain Block flagged by blockEntity() in this stub, whereas Minecraft uses
     * ChestBlock.
     */
    public static final Block CHEST = register("chest", Block.Properties.of().mapColor(MapColor.WOOD).noOcclusion()
        .height(0.875).strength(2.5F).blockEntity());
    public static final Block RED_SAND = register("red_sand", Block.Properties.of().mapColor(MapColor.COLOR_RED).strength(0.5F));

    private static Block register(String name, Block.Properties props) {
        return add(name, new Block(named(name, props)));
    }

    private static Block registerBush(String name, Block.Properties props) {
        return add(name, new BushBlock(named(name, props)));
    }

    private static Block registerPortal(String name, Block.Properties props) {
        return add(name, new NetherPortalBlock(named(name, props)));
    }

    private static Block.Properties named(String name, Block.Properties props) {
        props.name = "minecraft:" + name;
        return props;
    }

    private static Block add(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    /**
     * Force l'initialisation de la classe, donc l'inscription de tous les blocs. Rappelé pendant cette
     * initialisation (par BuiltInRegistries), il ne touche à rien : les champs peuvent être encore nuls.
     */
    public static void bootstrap() {
        bootstrapped = true;
    }

    private static boolean bootstrapped;
}
