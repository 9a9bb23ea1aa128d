// Stand-in de l'hôte : remplace net.minecraft.world.level.chunk.ChunkAccess de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** Un chunk : sections de blocs et de biomes, heightmaps, statut de génération. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final Registry<Biome> biomeRegistry;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, Registry<Biome> biomeRegistry,
                          LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
        this.biomeRegistry = biomeRegistry;
        // Keeps the caller's array itself, even one of another length. Minecraft copies a
        // correctly sized array into its own and ignores one of another length.
        this.sections = sections != null ? sections : new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            if (this.sections[i] == null) this.sections[i] = new LevelChunkSection(biomeRegistry);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    public Registry<Biome> biomeRegistry() {
        return biomeRegistry;
    }

    /** Le tableau même (le mod y remplace des sections). */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        LevelChunkSection section = sections[getSectionIndex(y)];
        return section == null ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Pose un bloc ; met à jour les heightmaps déjà présentes. Renvoie l'ancien état (null si hors hauteur). */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        if (old != state) {
            for (Heightmap hm : heightmaps.values()) {
                hm.update(x, y, z, state);
            }
            unsaved = true;
        }
        return old;
    }

    /** Hauteur du bloc le plus haut qui compte pour {@code type} (x, z locaux). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap hm = heightmaps.get(type);
        if (hm == null) {
            Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
            hm = heightmaps.get(type);
        }
        return hm.getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinBuildHeight() >> 2;
        int maxQuart = minQuart + (getHeight() >> 2) - 1;
        int qy = Math.max(minQuart, Math.min(maxQuart, quartY));
        int index = getSectionIndex(qy << 2);
        return sections[index].getNoiseBiome(quartX & 3, qy & 3, quartZ & 3);
    }

    /** Remplit les biomes de toutes les sections depuis la source de biomes. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx = chunkPos.getMinBlockX() >> 2;
        int qz = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            int qy = getSectionYFromSectionIndex(i) << 2;
            sections[i].fillBiomesFromNoise(resolver, sampler, qx, qy, qz);
        }
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
        this.unsaved = true;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + chunkPos.x + ", " + chunkPos.z + " " + status + "]";
    }
}
