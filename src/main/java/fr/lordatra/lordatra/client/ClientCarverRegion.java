package fr.lordatra.lordatra.client;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import sun.misc.Unsafe;

/**
 * Double minimal de {@link WorldGenRegion} côté client, servant de région aux carvers.
 *
 * <p>L'instance est créée par {@link Unsafe#allocateInstance} sans passer par le
 * constructeur : c'est une vraie instance de {@code ClientCarverRegion extends WorldGenRegion}
 * dont seuls les champs de cette classe sont renseignés.
 *
 * <ul>
 *   <li>Avec un {@code ProtoChunk[]} (9 = 3×3 ou 25 = 5×5) fourni via
 *       {@link #create(ProtoChunk, RegistryAccess, Holder, long, ProtoChunk[])},
 *       les lectures et écritures sont servies par le proto-chunk voisin correspondant.</li>
 *   <li>Sans tableau ({@code protoArray == null}), seul {@code chunk} est utilisé :
 *       {@code getChunk} retourne toujours {@code chunk} et les positions hors de
 *       sa zone XZ sont ignorées.</li>
 * </ul>
 */
public final class ClientCarverRegion extends WorldGenRegion {

    // -----------------------------------------------------------------------
    // Champs injectés par Unsafe — non initialisés volontairement
    // -----------------------------------------------------------------------

    /** Proto-chunk central. */
    private ProtoChunk chunk = null;

    /**
     * Proto-chunks voisins centrés sur le chunk central — {@code null} = chunk central seul.
     * Longueur 25 : indice {@code (dX+2)*5 + (dZ+2)} (5×5) ; sinon indice
     * {@code (dX+1)*3 + (dZ+1)} (3×3).
     */
    private ProtoChunk[] protoArray = null;

    /** RegistryAccess du monde client. */
    private RegistryAccess registryAccess = null;

    /** Biome renvoyé par {@link #getBiome} et {@link #getNoiseBiome}. */
    private Holder<Biome> biomeHolder = null;

    /** Seed du monde. */
    private long seed = 0L;

    private static final Unsafe UNSAFE;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (Throwable t) {
            // Without Unsafe the class cannot initialise. Any later use then fails instead of
            // running with a null UNSAFE.
            throw new ExceptionInInitializerError(t);
        }
    }

    // -----------------------------------------------------------------------
    // Constructeur privé — ne jamais instancier directement
    // -----------------------------------------------------------------------

    private ClientCarverRegion() {
        // Jamais appelé : les instances sont créées par Unsafe.allocateInstance dans create().
        super(null, null, null, null);
    }

    // -----------------------------------------------------------------------
    // Factory publique
    // -----------------------------------------------------------------------

    /**
     * Crée un {@code ClientCarverRegion} minimal autour du <b>proto-chunk central</b> seul
     * ({@code getChunk} retourne toujours le chunk central).
     *
     * @param chunk           proto-chunk central (non-null)
     * @param registryAccess  accès au registre du monde client
     * @param biomeHolder     biome renvoyé pour toute position
     * @param seed            seed du monde
     */
    public static ClientCarverRegion create(
            ProtoChunk chunk,
            RegistryAccess registryAccess,
            Holder<Biome> biomeHolder,
            long seed) {
        return create(chunk, registryAccess, biomeHolder, seed, null);
    }

    /**
     * Crée un {@code ClientCarverRegion} avec la vue {@code protoArray} sur les voisins.
     *
     * <p>{@link #getChunk(int,int)} sert le vrai {@link ProtoChunk} pour chaque position
     * couverte par le tableau, relative au chunk central.
     *
     * @param chunk           proto-chunk central (non-null)
     * @param registryAccess  accès au registre du monde client
     * @param biomeHolder     biome renvoyé pour toute position
     * @param seed            seed du monde
     * @param protoArray      tableau 3×3 ou 5×5 de proto-chunks, ou {@code null} (chunk central seul)
     */
    public static ClientCarverRegion create(
            ProtoChunk chunk,
            RegistryAccess registryAccess,
            Holder<Biome> biomeHolder,
            long seed,
            ProtoChunk[] protoArray) {
        try {
            // allocateInstance skips every constructor, WorldGenRegion's included. Inherited
            // fields stay null or zero, and field initializers here do not run, so only the
            // injected fields below are set.
            ClientCarverRegion r = (ClientCarverRegion) UNSAFE.allocateInstance(ClientCarverRegion.class);
            // The fields are written through Unsafe field offsets because no constructor ran. A
            // wrong field name throws NoSuchFieldException, which is wrapped below.
            injectObject(r, "chunk", chunk);
            injectObject(r, "registryAccess", registryAccess);
            injectObject(r, "biomeHolder", biomeHolder);
            injectLong(r, "seed", seed);
            // A null array keeps the single-chunk mode. Any non-null length other than 25 is read
            // with 3×3 indexing.
            injectObject(r, "protoArray", protoArray); // null = chunk central seul
            return r;
        } catch (Throwable t) {
            throw new RuntimeException("[LordaTra] ClientCarverRegion.create() failed", t);
        }
    }

    private static void injectObject(ClientCarverRegion obj, String fieldName, Object value)
            throws NoSuchFieldException {
        Field f = ClientCarverRegion.class.getDeclaredField(fieldName);
        f.setAccessible(true);
        UNSAFE.putObject(obj, UNSAFE.objectFieldOffset(f), value);
    }

    private static void injectLong(ClientCarverRegion obj, String fieldName, long value)
            throws NoSuchFieldException {
        Field f = ClientCarverRegion.class.getDeclaredField(fieldName);
        f.setAccessible(true);
        UNSAFE.putLong(obj, UNSAFE.objectFieldOffset(f), value);
    }

    // -----------------------------------------------------------------------
    // Surcharges WorldGenRegion
    // -----------------------------------------------------------------------

    @Override
    public ChunkPos getCenter() {
        return chunk.getPos();
    }

    @Override
    public ChunkAccess getChunk(int cx, int cz) {
        return findChunk(cx, cz);
    }

    @Override
    public ChunkAccess getChunk(int cx, int cz, ChunkStatus status) {
        return findChunk(cx, cz);
    }

    @Override
    public ChunkAccess getChunk(int cx, int cz, ChunkStatus status, boolean required) {
        return findChunk(cx, cz);
    }

    /**
     * Résout le proto-chunk correspondant aux coordonnées de chunk {@code (cx, cz)}.
     *
     * <p>Avec {@code protoArray} : retourne l'entrée correspondante si elle existe,
     * sinon (hors portée ou entrée nulle) le chunk central.
     * Sans {@code protoArray} : retourne toujours {@code chunk}.
     */
    private ChunkAccess findChunk(int cx, int cz) {
        // Unlike findChunkForPos, this never returns null. Positions outside the grid, or null
        // entries, fall back to the central chunk.
        if (protoArray != null) {
            int centralCx = chunk.getPos().x;
            int centralCz = chunk.getPos().z;
            int dX = cx - centralCx;
            int dZ = cz - centralCz;
            if (protoArray.length == 25) {
                if (dX < -2 || dX > 2 || dZ < -2 || dZ > 2) return chunk; // hors 5×5
                // Row-major on dX then dZ. Example: dX=1, dZ=-2 gives 3*5+0 = 15; the centre (0,0)
                // is 12.
                int idx = (dX + 2) * 5 + (dZ + 2);
                if (idx >= 0 && idx < protoArray.length && protoArray[idx] != null) return protoArray[idx];
            } else {
                if (dX < -1 || dX > 1 || dZ < -1 || dZ > 1) return chunk; // hors 3×3
                // Example: the centre (0,0) gives 1*3+1 = 4. The bounds check keeps arrays shorter
                // than 9 from overflowing.
                int idx = (dX + 1) * 3 + (dZ + 1);
                if (idx >= 0 && idx < protoArray.length && protoArray[idx] != null) return protoArray[idx];
            }
        }
        return chunk;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ProtoChunk target = findChunkForPos(pos);
        // Positions with no backing chunk or outside build height read as air rather than failing.
        if (target == null || target.isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        try {
            return target.getBlockState(pos);
        } catch (Throwable t) {
            return Blocks.AIR.defaultBlockState();
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        ProtoChunk target = findChunkForPos(pos);
        if (target == null || target.isOutsideBuildHeight(pos)) {
            return false;
        }
        try {
            // The flags are ignored; every write is a plain proto-chunk state set. Positions with
            // no backing chunk return false and change nothing.
            target.setBlockState(pos, state, false);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // recursionLeft is ignored; it delegates to the three-argument form.
        return setBlock(pos, state, flags);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, 0);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Y is irrelevant here; the position only selects the chunk by X and Z.
        ProtoChunk target = findChunkForPos(new BlockPos(x, 0, z));
        // Columns with no backing chunk report the central chunk's minimum build height.
        if (target == null) return chunk.getMinBuildHeight();
        try {
            // x & 15 gives the local column even for negative X. For example, x = -1 gives 15 in
            // chunk -1, matching blockToSectionCoord.
            return target.getHeight(type, x & 15, z & 15);
        } catch (Throwable t) {
            return chunk.getMinBuildHeight();
        }
    }

    @Override
    public int getMinBuildHeight() {
        // All neighbours are assumed to share the central chunk's vertical bounds.
        return chunk.getMinBuildHeight();
    }

    @Override
    public int getMaxBuildHeight() {
        return chunk.getMaxBuildHeight();
    }

    @Override
    public int getSectionsCount() {
        return chunk.getSectionsCount();
    }

    /**
     * Retourne le même biome pour toute position.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biomeHolder;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomeHolder;
    }

    public boolean isLoaded(BlockPos pos) {
        // True only where a proto-chunk actually backs the position.
        return isInChunk(pos);
    }

    // -----------------------------------------------------------------------
    // Utilitaire privé
    // -----------------------------------------------------------------------

    /**
     * Résout le {@link ProtoChunk} correspondant à la position monde {@code pos}.
     *
     * <p>Avec {@code protoArray} : calcule le chunk {@code pcx/pcz} et retourne
     * l'entrée correspondante, ou {@code null} si hors portée.
     * Sans {@code protoArray} : retourne {@code chunk} si la position est dans sa
     * zone XZ, sinon {@code null}.
     */
    private ProtoChunk findChunkForPos(BlockPos pos) {
        if (protoArray != null) {
            int centralCx = chunk.getPos().x;
            int centralCz = chunk.getPos().z;
            int pcx = SectionPos.blockToSectionCoord(pos.getX());
            int pcz = SectionPos.blockToSectionCoord(pos.getZ());
            int dX = pcx - centralCx;
            int dZ = pcz - centralCz;
            if (protoArray.length == 25) {
                // Unlike findChunk, positions outside the grid give null here, so reads return air
                // and writes are refused.
                if (dX < -2 || dX > 2 || dZ < -2 || dZ > 2) return null;
                int idx = (dX + 2) * 5 + (dZ + 2);
                return (idx >= 0 && idx < protoArray.length) ? protoArray[idx] : null;
            } else {
                if (dX < -1 || dX > 1 || dZ < -1 || dZ > 1) return null;
                int idx = (dX + 1) * 3 + (dZ + 1);
                return (idx >= 0 && idx < protoArray.length) ? protoArray[idx] : null;
            }
        }
        // Sans protoArray : vérification XZ dans le chunk central
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        // Half-open range: a chunk covers minX..minX+15 and the same for Z.
        boolean inChunk = pos.getX() >= minX && pos.getX() < minX + 16
                && pos.getZ() >= minZ && pos.getZ() < minZ + 16;
        return inChunk ? chunk : null;
    }

    @Deprecated
    private boolean isInChunk(BlockPos pos) {
        return findChunkForPos(pos) != null;
    }
}
