/*
 * Round-trips a hand-built ProtoChunk through ChunkDataSerializer. serialize produces a byte blob,
 * deserialize rebuilds a chunk against a registry access that holds only the biome registry, and
 * extractHeightmapPair reads two heightmaps straight from the blob. The first test compares
 * blocks, a biome set in an all-air section and three heightmaps. The second cuts the end off a
 * blob and expects deserialize to throw.
 */
package fr.lordatra.lordatra.util;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.serialization.Lifecycle;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** Le blob d'un chunk (résultat d'un worker) se relit à l'identique, biomes des sections d'air compris ; un blob tronqué est refusé. */
class ChunkDataSerializerTest {

    private static MappedRegistry<Biome> biomes() {
        MappedRegistry<Biome> reg = new MappedRegistry<>(Registries.BIOME, Lifecycle.stable());
        Biomes.bootstrap(reg);
        return reg;
    }

    private static ProtoChunk sampleChunk(MappedRegistry<Biome> biomes) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(3, -2), UpgradeData.EMPTY,
            LevelHeightAccessor.create(-64, 384), biomes, null);
        // Chunk (3,-2) starts at block x 3 × 16 = 48 and block z -2 × 16 = -32.
        int x0 = 48, z0 = -32;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            // Stone rises with x: the grass top sits at y 60 for local x 0 and at y 75 for local x
            // 15, so the heightmaps differ between columns.
            for (int y = -64; y < 60 + x; y++) chunk.setBlockState(new BlockPos(x0 + x, y, z0 + z), Blocks.STONE.defaultBlockState(), false);
            chunk.setBlockState(new BlockPos(x0 + x, 60 + x, z0 + z), Blocks.GRASS_BLOCK.defaultBlockState(), false);
        }
        chunk.setBlockState(new BlockPos(x0 + 2, 200, z0 + 3), Blocks.SAND.defaultBlockState(), false);
        Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
        return chunk;
    }

    @Test
    void serializedChunkReadsBackWithBlocksAndHeightmaps() throws IOException {
        MappedRegistry<Biome> biomes = biomes();
        ProtoChunk chunk = sampleChunk(biomes);
        // Section 20 covers y -64 + 20 × 16 = 256 up to 271, above the highest block (sand at
        // 200), so it holds only air yet must keep its biome.
        chunk.getSections()[20].setBiome(1, 2, 3, biomes.getHolder(Biomes.DESERT).orElseThrow()); // section d'air
        byte[] data = ChunkDataSerializer.serialize(chunk);

        ProtoChunk back = ChunkDataSerializer.deserialize(data, new RegistryAccess.ImmutableRegistryAccess(List.of(biomes)));
        assertEquals(chunk.getPos(), back.getPos());
        for (int y = -64; y < 320; y += 3) {
            // x steps through the 16 columns as y & 15 cycles, while z stays at local 5 for every
            // sample.
            BlockPos p = new BlockPos(48 + (y & 15), y, -32 + 5);
            assertSame(chunk.getBlockState(p), back.getBlockState(p), "bloc en " + p);
        }
        assertSame(Blocks.SAND, back.getBlockState(new BlockPos(50, 200, -29)).getBlock());
        assertEquals(Biomes.DESERT, back.getSections()[20].getNoiseBiome(1, 2, 3).unwrapKey().orElse(null), "biome d'une section d'air");
        for (Heightmap.Types t : List.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.MOTION_BLOCKING)) {
            // Column (7,9) has its grass top at y 67.
            assertEquals(chunk.getHeight(t, 7, 9), back.getHeight(t, 7, 9), t.name());
        }

        // Lecture rapide des deux heightmaps, sans registre : [WORLD_SURFACE, OCEAN_FLOOR]
        long[][] pair = ChunkDataSerializer.extractHeightmapPair(data);
        // Reads the heightmap filled by primeHeightmaps in sampleChunk.
        assertArrayEquals(chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getRawData(), pair[0]);
        assertArrayEquals(chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR).getRawData(), pair[1]);
    }

    @Test
    void truncatedBlobIsRejected() throws IOException {
        MappedRegistry<Biome> biomes = biomes();
        byte[] data = ChunkDataSerializer.serialize(sampleChunk(biomes));
        byte[] cut = Arrays.copyOf(data, data.length - 4); // plus de marqueur de fin
        assertThrows(IOException.class,
            () -> ChunkDataSerializer.deserialize(cut, new RegistryAccess.ImmutableRegistryAccess(List.of(biomes))));
        // A blob too short to read gives null from extractHeightmapPair instead of an exception.
        assertNull(ChunkDataSerializer.extractHeightmapPair(new byte[8]));
    }
}
