// Stand-in de l'hôte : remplace net.minecraft.world.level.levelgen.Heightmap de Minecraft 1.21.1 (voir README).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Hauteur par colonne d'un chunk (premier Y libre au-dessus du bloc le plus haut qui compte), 256 valeurs
 * de ceil(log2(hauteur + 1)) bits rangées dans des long (comme la BitStorage du jeu : pas de valeur à cheval).
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int bits;
    private final int valuesPerLong;
    private final long mask;
    private final long[] data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.bits = bitsFor(chunk.getHeight());
        this.valuesPerLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        this.data = new long[(256 + valuesPerLong - 1) / valuesPerLong];
    }

    private static int bitsFor(int height) {
        int v = height + 1;
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(v - 1));
    }

    private int get(int i) {
        int cell = i / valuesPerLong;
        int shift = (i - cell * valuesPerLong) * bits;
        return (int) ((data[cell] >>> shift) & mask);
    }

    private void set(int i, int value) {
        int cell = i / valuesPerLong;
        int shift = (i - cell * valuesPerLong) * bits;
        data[cell] = (data[cell] & ~(mask << shift)) | (((long) value & mask) << shift);
    }

    private void setHeight(int x, int z, int y) {
        set(x + z * 16, y - chunk.getMinBuildHeight());
    }

    /** Premier Y libre de la colonne (minY si la colonne est vide). */
    public int getFirstAvailable(int x, int z) {
        return get((x & 15) + (z & 15) * 16) + chunk.getMinBuildHeight();
    }

    /** Met à jour après la pose de {@code state} en (x, y, z) locaux ; vrai si la hauteur change. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
            return false;
        }
        if (first - 1 == y) {
            int wx = chunk.getPos().getMinBlockX() + (x & 15);
            int wz = chunk.getPos().getMinBlockZ() + (z & 15);
            for (int yy = y - 1; yy >= chunk.getMinBuildHeight(); yy--) {
                if (type.isOpaque().test(chunk.getBlockState(new net.minecraft.core.BlockPos(wx, yy, wz)))) {
                    setHeight(x, z, yy + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.getMinBuildHeight());
            return true;
        }
        return false;
    }

    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        // A shorter or longer array is copied in part, and the chunk and type arguments are
        // ignored; the game copies only an array of the exact length and otherwise logs a warning
        // and recomputes that heightmap from the chunk.
        System.arraycopy(raw, 0, data, 0, Math.min(raw.length, data.length));
    }

    public long[] getRawData() {
        return data;
    }

    /** Calcule entièrement les heightmaps demandées en parcourant les sections de haut en bas. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        int n = types.size();
        if (n == 0) return;
        Heightmap[] maps = new Heightmap[n];
        int k = 0;
        for (Types t : types) {
            maps[k++] = chunk.getOrCreateHeightmapUnprimed(t);
        }
        LevelChunkSection[] sections = chunk.getSections();
        int minY = chunk.getMinBuildHeight();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int remaining = n;
                boolean[] done = new boolean[n];
                for (int s = sections.length - 1; s >= 0 && remaining > 0; s--) {
                    LevelChunkSection section = sections[s];
                    if (section == null || section.hasOnlyAir()) continue;
                    int baseY = minY + s * 16;
                    for (int ly = 15; ly >= 0 && remaining > 0; ly--) {
                        BlockState state = section.getBlockState(x, ly, z);
                        if (state.isAir()) continue;
                        for (int i = 0; i < n; i++) {
                            if (!done[i] && maps[i].type.isOpaque().test(state)) {
                                maps[i].setHeight(x, z, baseY + ly + 1);
                                done[i] = true;
                                remaining--;
                            }
                        }
                    }
                }
                for (int i = 0; i < n; i++) {
                    if (!done[i]) maps[i].setHeight(x, z, minY);
                }
            }
        }
    }

    private static final Predicate<BlockState> P_NOT_AIR = s -> !s.isAir();
    private static final Predicate<BlockState> P_MATERIAL_MOTION_BLOCKING = BlockState::blocksMotion;
    private static final Predicate<BlockState> P_MOTION_BLOCKING = s -> s.blocksMotion() || !s.getFluidState().isEmpty();
    private static final Predicate<BlockState> P_MOTION_BLOCKING_NO_LEAVES =
        s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES);

    /** Les six heightmaps du jeu. */
    public enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", false, P_NOT_AIR),
        WORLD_SURFACE("WORLD_SURFACE", true, P_NOT_AIR),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", false, P_MATERIAL_MOTION_BLOCKING),
        OCEAN_FLOOR("OCEAN_FLOOR", true, P_MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING("MOTION_BLOCKING", true, P_MOTION_BLOCKING),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", true, P_MOTION_BLOCKING_NO_LEAVES);

        private final String serializationKey;
        private final boolean keepAfterWorldgen;
        private final Predicate<BlockState> isOpaque;

        Types(String key, boolean keepAfterWorldgen, Predicate<BlockState> isOpaque) {
            this.serializationKey = key;
            this.keepAfterWorldgen = keepAfterWorldgen;
            this.isOpaque = isOpaque;
        }

        /**
         * isOpaque is the only accessor; the game's Types also expose their serialization key and
         * whether they are kept after worldgen or sent to clients.
         */
        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
