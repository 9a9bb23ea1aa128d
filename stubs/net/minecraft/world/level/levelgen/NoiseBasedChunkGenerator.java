// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

/**
 * Générateur à bruit : la densité finale du routeur est évaluée aux coins des cellules (largeur et hauteur des
 * NoiseSettings, alignées sur le monde) puis interpolée ; densité > 0 → bloc par défaut, sinon fluide sous le
 * niveau de la mer, sinon air. Même graine + mêmes réglages → mêmes blocs, sur le serveur comme sur un worker.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /**
     * Same codec fields and registry name as the game's noise generator, but the steps below
     * follow simplified rules: no aquifers, ore veins, structure terrain adaptation or blending,
     * hard-coded surfaces in place of the settings' surface rule, and caves from two noises in
     * place of the biomes' carvers.
     */
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
        NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(i, NoiseBasedChunkGenerator::new));

    private static volatile boolean typeRegistered;

    /** Inscrit le type « minecraft:noise » dans CHUNK_GENERATOR (une seule fois). */
    public static synchronized void bootstrapType() {
        if (typeRegistered) return;
        typeRegistered = true;
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, "minecraft:noise", CODEC);
    }

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    // ── Densité ──────────────────────────────────────────────────────────────

    /** Densités d'une colonne de coins de cellules, calculées à la demande (du haut vers le bas en pratique). */
    private static final class CornerColumn {
        private final DensityFunction density;
        private final int x;
        private final int z;
        private final int gridMinY;
        private final int cellHeight;
        private final double[] values;
        private final boolean[] known;

        CornerColumn(DensityFunction density, int x, int z, int gridMinY, int cellHeight, int count) {
            this.density = density;
            this.x = x;
            this.z = z;
            this.gridMinY = gridMinY;
            this.cellHeight = cellHeight;
            this.values = new double[count];
            this.known = new boolean[count];
        }

        double at(int k) {
            if (!known[k]) {
                values[k] = density.compute(new DensityFunction.SinglePointContext(x, gridMinY + k * cellHeight, z));
                known[k] = true;
            }
            return values[k];
        }
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Densité interpolée en (fx, fz) ∈ [0,1]² de la cellule, à la hauteur y. */
    private static double interpolate(CornerColumn c00, CornerColumn c10, CornerColumn c01, CornerColumn c11,
                                      double fx, double fz, int y, int gridMinY, int cellHeight) {
        int k = Math.floorDiv(y - gridMinY, cellHeight);
        double fy = (y - gridMinY - k * cellHeight) / (double) cellHeight;
        double lo = lerp(fz, lerp(fx, c00.at(k), c10.at(k)), lerp(fx, c01.at(k), c11.at(k)));
        if (fy == 0.0) return lo;
        double hi = lerp(fz, lerp(fx, c00.at(k + 1), c10.at(k + 1)), lerp(fx, c01.at(k + 1), c11.at(k + 1)));
        return lerp(fy, lo, hi);
    }

    private BlockState stateFor(double density, int y, NoiseGeneratorSettings s) {
        if (density > 0.0) return s.defaultBlock();
        // Every non-positive density below sea level becomes the default fluid; the game routes
        // this choice through its aquifer and fluid picker instead.
        if (y < s.seaLevel()) return s.defaultFluid();
        return Blocks.AIR.defaultBlockState();
    }

    // ── Étape NOISE ──────────────────────────────────────────────────────────

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        // Fills synchronously on the calling thread and returns an already finished future,
        // whereas the game runs the fill on a background executor; the blender and structure
        // manager are ignored.
        try {
            doFill(randomState, chunk);
            return CompletableFuture.completedFuture(chunk);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private void doFill(RandomState randomState, ChunkAccess chunk) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings ns = s.noiseSettings();
        int cellW = ns.getCellWidth();
        int cellH = ns.getCellHeight();
        int gridMinY = ns.minY();
        int minY = Math.max(ns.minY(), chunk.getMinBuildHeight());
        int maxY = Math.min(ns.minY() + ns.height(), chunk.getMaxBuildHeight());
        int count = (ns.height() + cellH - 1) / cellH + 1;
        DensityFunction density = randomState.router().finalDensity();
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        int cells = 16 / cellW;
        CornerColumn[][] corners = new CornerColumn[cells + 1][cells + 1];
        for (int i = 0; i <= cells; i++) {
            for (int j = 0; j <= cells; j++) {
                corners[i][j] = new CornerColumn(density, x0 + i * cellW, z0 + j * cellW, gridMinY, cellH, count);
            }
        }
        for (int y = maxY - 1; y >= minY; y--) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            for (int x = 0; x < 16; x++) {
                int ci = x / cellW;
                double fx = (x - ci * cellW) / (double) cellW;
                for (int z = 0; z < 16; z++) {
                    int cj = z / cellW;
                    double fz = (z - cj * cellW) / (double) cellW;
                    double d = interpolate(corners[ci][cj], corners[ci + 1][cj], corners[ci][cj + 1], corners[ci + 1][cj + 1],
                        fx, fz, y, gridMinY, cellH);
                    BlockState state = stateFor(d, y, s);
                    if (!state.isAir()) section.setBlockState(x, y & 15, z, state, false);
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings ns = s.noiseSettings();
        int cellW = ns.getCellWidth();
        int cellH = ns.getCellHeight();
        int gridMinY = ns.minY();
        int minY = Math.max(ns.minY(), level.getMinBuildHeight());
        int maxY = Math.min(ns.minY() + ns.height(), level.getMaxBuildHeight());
        int count = (ns.height() + cellH - 1) / cellH + 1;
        DensityFunction density = randomState.router().finalDensity();
        int cx = Math.floorDiv(x, cellW) * cellW;
        int cz = Math.floorDiv(z, cellW) * cellW;
        double fx = (x - cx) / (double) cellW;
        double fz = (z - cz) / (double) cellW;
        CornerColumn c00 = new CornerColumn(density, cx, cz, gridMinY, cellH, count);
        CornerColumn c10 = new CornerColumn(density, cx + cellW, cz, gridMinY, cellH, count);
        CornerColumn c01 = new CornerColumn(density, cx, cz + cellW, gridMinY, cellH, count);
        CornerColumn c11 = new CornerColumn(density, cx + cellW, cz + cellW, gridMinY, cellH, count);
        for (int y = maxY - 1; y >= minY; y--) {
            BlockState state = stateFor(interpolate(c00, c10, c01, c11, fx, fz, y, gridMinY, cellH), y, s);
            if (type.isOpaque().test(state)) return y + 1;
        }
        return minY;
    }

    // ── Étape SURFACE ────────────────────────────────────────────────────────

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                             ChunkAccess chunk) {
        // The region and structure manager are ignored, and surfaces come from applySurface rather
        // than from the settings' surface rule as in the game.
        applySurface(chunk, pos -> chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2));
    }

    /** Variante directe (sans WorldGenRegion) : biomes lus par le BiomeManager donné. */
    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState,
                             StructureManager structureManager, BiomeManager biomeManager, Registry<Biome> biomes,
                             Blender blender) {
        // The context, random state, biome registry and blender are ignored; only the biome
        // manager is used.
        applySurface(chunk, biomeManager::getBiome);
    }

    /**
     * Remplace le haut de chaque colonne de bloc par défaut selon le biome (herbe/terre, sable, mycélium…), pose la
     * neige des biomes froids et la bedrock du fond. Idempotent : une colonne déjà recouverte n'est plus touchée.
     */
    private void applySurface(ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeAt) {
        NoiseGeneratorSettings s = settings.value();
        BlockState def = s.defaultBlock();
        boolean overworld = def.is(Blocks.STONE);
        boolean nether = def.is(Blocks.NETHERRACK);
        if (!overworld && !nether) return; // End : pas de règle de surface
        int minY = Math.max(chunk.getMinBuildHeight(), s.noiseSettings().minY());
        int maxY = Math.min(chunk.getMaxBuildHeight(), s.noiseSettings().minY() + s.noiseSettings().height());
        int sea = s.seaLevel();
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = x0 + x;
                int wz = z0 + z;
                // Bedrock is one flat layer at the bottom, plus the nether roof, where the game's
                // surface rule spreads the bedrock floor over a gradient of several layers.
                chunk.setBlockState(pos.set(wx, minY, wz), Blocks.BEDROCK.defaultBlockState(), false);
                if (nether) chunk.setBlockState(pos.set(wx, maxY - 1, wz), Blocks.BEDROCK.defaultBlockState(), false);
                int top = maxY - (nether ? 2 : 1);
                if (nether) {
                    // sous le plafond : descend jusqu'au premier creux d'air
                    while (top > minY && !chunk.getBlockState(pos.set(wx, top, wz)).isAir()) top--;
                }
                while (top > minY) {
                    BlockState st = chunk.getBlockState(pos.set(wx, top, wz));
                    if (!st.isAir() && st.getFluidState().isEmpty()) break;
                    top--;
                }
                if (top <= minY || !chunk.getBlockState(pos.set(wx, top, wz)).is(def.getBlock())) continue;
                String biome = biomeAt.apply(new BlockPos(wx, top, wz)).unwrapKey()
                    .map(k -> k.location().getPath()).orElse("plains");
                BlockState topState;
                BlockState under;
                int depth;
                boolean snow = false;
                if (nether) {
                    if (!biome.equals("soul_sand_valley")) continue;
                    topState = Blocks.SOUL_SAND.defaultBlockState();
                    under = topState;
                    depth = 2;
                } else if (top < sea - 1) {
                    topState = biome.equals("deep_ocean") || biome.equals("frozen_ocean")
                        ? Blocks.GRAVEL.defaultBlockState() : Blocks.SAND.defaultBlockState();
                    under = topState;
                    depth = 3;
                } else if (biome.equals("desert")) {
                    topState = Blocks.SAND.defaultBlockState();
                    under = Blocks.SANDSTONE.defaultBlockState();
                    depth = 5;
                } else if (biome.equals("beach")) {
                    topState = Blocks.SAND.defaultBlockState();
                    under = topState;
                    depth = 4;
                } else if (biome.equals("mushroom_fields")) {
                    topState = Blocks.MYCELIUM.defaultBlockState();
                    under = Blocks.DIRT.defaultBlockState();
                    depth = 4;
                } else {
                    topState = Blocks.GRASS_BLOCK.defaultBlockState();
                    under = Blocks.DIRT.defaultBlockState();
                    depth = 4;
                    snow = biome.startsWith("snowy");
                }
                for (int d = 0; d < depth; d++) {
                    int y = top - d;
                    if (y <= minY || !chunk.getBlockState(pos.set(wx, y, wz)).is(def.getBlock())) break;
                    chunk.setBlockState(pos, d == 0 ? topState : under, false);
                }
                if (snow && top + 1 < maxY && chunk.getBlockState(pos.set(wx, top + 1, wz)).isAir()) {
                    chunk.setBlockState(pos, Blocks.SNOW.defaultBlockState(), false);
                }
                if (biome.equals("frozen_ocean") && sea - 1 > top
                        && !chunk.getBlockState(pos.set(wx, sea - 1, wz)).getFluidState().isEmpty()) {
                    chunk.setBlockState(pos, Blocks.ICE.defaultBlockState(), false);
                }
            }
        }
    }

    // ── Étape CARVERS ────────────────────────────────────────────────────────

    /**
     * AIR : tunnels là où deux bruits 3D tirés de la graine sont tous deux proches de zéro (sous la surface, sans
     * percer de fluide). LIQUID : la lave remplit les creux d'air des 9 couches du fond.
     */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
        // Caves come from two seeded noises of this stub; the game takes carvers from each biome's
        // generation settings and uses the region, biome manager and structure manager that are
        // ignored here.
        NoiseGeneratorSettings s = settings.value();
        BlockState def = s.defaultBlock();
        if (!def.is(Blocks.STONE) && !def.is(Blocks.NETHERRACK)) return; // End : pas de grottes
        int minY = Math.max(chunk.getMinBuildHeight(), s.noiseSettings().minY());
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        if (step == GenerationStep.Carving.LIQUID) {
            int lavaTop = minY + 9;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = minY + 1; y < lavaTop; y++) {
                        if (chunk.getBlockState(pos.set(x0 + x, y, z0 + z)).isAir()) {
                            chunk.setBlockState(pos, Blocks.LAVA.defaultBlockState(), false);
                        }
                    }
                }
            }
            return;
        }
        ImprovedNoise a = new ImprovedNoise(seed ^ 0x5DEECE66DL);
        ImprovedNoise b = new ImprovedNoise(seed * 31L + 0xB5L);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = x0 + x;
                int wz = z0 + z;
                int surface = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                int top = Math.min(surface - 6, s.noiseSettings().minY() + s.noiseSettings().height() - 8);
                for (int y = minY + 5; y < top; y++) {
                    double na = a.noise(wx / 24.0, y / 14.0, wz / 24.0);
                    if (Math.abs(na) > 0.07) continue;
                    double nb = b.noise(wx / 24.0, y / 14.0, wz / 24.0);
                    if (Math.abs(nb) > 0.07) continue;
                    BlockState here = chunk.getBlockState(pos.set(wx, y, wz));
                    if (here.isAir() || !here.getFluidState().isEmpty()) continue;
                    if (!chunk.getBlockState(pos.set(wx, y + 1, wz)).getFluidState().isEmpty()) continue;
                    chunk.setBlockState(pos.set(wx, y, wz), Blocks.AIR.defaultBlockState(), false);
                }
            }
        }
    }
}
