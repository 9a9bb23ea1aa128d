// Stand-in de l'hôte : remplace net.minecraft.world.level.chunk.LevelChunkSection de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Section 16×16×16 d'un chunk : palette de blocs + index par case, et 4×4×4 biomes.
 * {@link #write}/{@link #read} écrivent et relisent l'ensemble (palette par id global d'état, biomes par clé).
 */
public class LevelChunkSection {
    /**
     * Keeps blocks as a growing list palette with one short index per cell and biomes as a plain
     * array, not as the game's paletted containers, so write and read use a byte layout of their
     * own rather than the game's section layout.
     */
    public static final int SECTION_SIZE = 4096;
    private static final int BIOME_COUNT = 64;

    private final Registry<Biome> biomeRegistry;
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> paletteIndex = new HashMap<>();
    private short[] indices = new short[SECTION_SIZE];
    private int nonEmptyBlockCount;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[BIOME_COUNT];

    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        this.biomeRegistry = biomeRegistry;
        addToPalette(Blocks.AIR.defaultBlockState());
        Holder<Biome> plains = null;
        if (biomeRegistry != null) {
            try {
                plains = biomeRegistry.getHolder(Biomes.PLAINS).orElse(null);
            } catch (RuntimeException ignored) {
                plains = null;
            }
        }
        // A null registry, a missing plains entry or a lookup that throws leaves every biome null
        // here, whereas the game's constructor requires the plains holder.
        java.util.Arrays.fill(biomes, plains);
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    private int addToPalette(BlockState state) {
        Integer idx = paletteIndex.get(state);
        if (idx != null) return idx;
        int i = palette.size();
        palette.add(state);
        paletteIndex.put(state, i);
        return i;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return palette.get(indices[index(x & 15, y & 15, z & 15)]);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * useLocks is ignored and only the non-air count is kept, whereas the game's section locks its
     * container and also tracks ticking block and ticking fluid counts.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        int i = index(x & 15, y & 15, z & 15);
        BlockState old = palette.get(indices[i]);
        if (old == state) return old;
        indices[i] = (short) addToPalette(state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[((y & 3) << 4) | ((z & 3) << 2) | (x & 3)];
    }

    public void setBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes[((y & 3) << 4) | ((z & 3) << 2) | (x & 3)] = biome;
    }

    /** Remplit les 64 biomes depuis la source ; (qx, qy, qz) = coin de la section en coordonnées « quart ». */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int qx, int qy, int qz) {
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    setBiome(x, y, z, resolver.getNoiseBiome(qx + x, qy + y, qz + z, sampler));
                }
            }
        }
    }

    /** Palette (ids globaux), index de chaque case, puis biomes (palette de clés + index). */
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(nonEmptyBlockCount);
        buf.writeVarInt(palette.size());
        for (BlockState s : palette) {
            buf.writeVarInt(Block.getId(s));
        }
        if (palette.size() > 1) {
            boolean wide = palette.size() > 256;
            buf.writeBoolean(wide);
            for (int i = 0; i < SECTION_SIZE; i++) {
                if (wide) buf.writeShort(indices[i]);
                else buf.writeByte(indices[i]);
            }
        }
        List<String> biomeKeys = new ArrayList<>();
        byte[] biomeIdx = new byte[BIOME_COUNT];
        for (int i = 0; i < BIOME_COUNT; i++) {
            String key = biomes[i] == null ? "" : biomes[i].unwrapKey().map(k -> k.location().toString()).orElse("");
            int at = biomeKeys.indexOf(key);
            if (at < 0) {
                at = biomeKeys.size();
                biomeKeys.add(key);
            }
            biomeIdx[i] = (byte) at;
        }
        buf.writeVarInt(biomeKeys.size());
        for (String k : biomeKeys) buf.writeUtf(k);
        buf.writeBytes(biomeIdx);
    }

    public void read(FriendlyByteBuf buf) {
        nonEmptyBlockCount = buf.readVarInt();
        int paletteSize = buf.readVarInt();
        palette.clear();
        paletteIndex.clear();
        List<BlockState> read = new ArrayList<>(paletteSize);
        for (int i = 0; i < paletteSize; i++) {
            BlockState s = Block.stateById(buf.readVarInt());
            read.add(s);
        }
        // La palette relue est gardée telle quelle (les index s'y réfèrent).
        for (BlockState s : read) {
            paletteIndex.putIfAbsent(s, palette.size());
            palette.add(s);
        }
        indices = new short[SECTION_SIZE];
        if (paletteSize > 1) {
            boolean wide = buf.readBoolean();
            for (int i = 0; i < SECTION_SIZE; i++) {
                indices[i] = wide ? buf.readShort() : (short) (buf.readByte() & 0xFF);
            }
        }
        if (palette.isEmpty()) {
            addToPalette(Blocks.AIR.defaultBlockState());
        }
        int biomeKeys = buf.readVarInt();
        List<Holder<Biome>> holders = new ArrayList<>(biomeKeys);
        for (int i = 0; i < biomeKeys; i++) {
            holders.add(lookupBiome(buf.readUtf()));
        }
        for (int i = 0; i < BIOME_COUNT; i++) {
            int at = buf.readByte() & 0xFF;
            Holder<Biome> h = at < holders.size() ? holders.get(at) : null;
            if (h != null) biomes[i] = h;
        }
        recount();
    }

    private Holder<Biome> lookupBiome(String key) {
        if (key.isEmpty() || biomeRegistry == null) return null;
        try {
            ResourceKey<Biome> rk = ResourceKey.create(Registries.BIOME, ResourceLocation.parse(key));
            return biomeRegistry.getHolder(rk).orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Counts only non-air blocks; the game's recount also rebuilds the ticking block and ticking
     * fluid counts.
     */
    public void recount() {
        int n = 0;
        for (int i = 0; i < SECTION_SIZE; i++) {
            if (!palette.get(indices[i]).isAir()) n++;
        }
        nonEmptyBlockCount = n;
    }
}
