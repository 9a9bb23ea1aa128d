package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Registre des chunks produits de façon « dégradée » : terrain calculé par un worker
 * distant puis injecté, sans garantie que ses bords raccordent ceux des voisins générés
 * en local.
 *
 * <h2>Cycle</h2>
 * <ol>
 *   <li>{@link #markDegraded} — appelé par {@link DistributedChunkGenerator} à chaque injection.</li>
 *   <li>{@link #scanAndRepair} — thread serveur, toutes les 100 ticks : pour chaque chunk noté
 *       et chargé, compare ses 4 bords aux voisins chargés non dégradés (hauteur de surface
 *       colonne par colonne).</li>
 *   <li>Bords cohérents → le chunk sort du registre. Marche au bord → la colonne du côté
 *       dégradé est ramenée en rampe vers la hauteur du voisin sur {@link #RAMP_COLUMNS} colonnes,
 *       puis le chunk sort du registre.</li>
 * </ol>
 * Un chunk dont aucun voisin n'est disponible reste en attente au plus {@link #MAX_AGE_MS}.
 */
final class DegradedChunkRegistry {

    private static final DegradedChunkRegistry INSTANCE = new DegradedChunkRegistry();

    static DegradedChunkRegistry getInstance() { return INSTANCE; }

    private DegradedChunkRegistry() {}

    // ── Réglages ──────────────────────────────────────────────────────────────

    /** Écart de hauteur (blocs) toléré entre deux colonnes qui se touchent. */
    private static final int SEAM_TOLERANCE = 6;

    /** Une marche n'est réparée que si au moins ce nombre de colonnes du bord la présentent. */
    private static final int MIN_SEAM_COLUMNS = 4;

    /** Largeur de la rampe de raccord (colonnes, côté dégradé). */
    private static final int RAMP_COLUMNS = 4;

    /** Nombre max de chunks examinés par passe (borne le coût sur le thread serveur). */
    private static final int MAX_CHECKS_PER_SCAN = 32;

    /** Un chunk resté sans voisin vérifiable plus longtemps est oublié. */
    private static final long MAX_AGE_MS = 600_000L;

    /** Plafond d'entrées (au-delà, les plus anciennes sont oubliées). */
    private static final int MAX_ENTRIES = 8192;

    // ── État ──────────────────────────────────────────────────────────────────

    /** Clé {@code "dim|ChunkPos.asLong"} → instant d'injection (ms). */
    private final ConcurrentHashMap<String, Long> degraded = new ConcurrentHashMap<>();

    private long verified = 0;
    private long repaired = 0;
    private long expired  = 0;

    private static String key(ResourceKey<Level> dim, int cx, int cz) {
        return dim.location() + "|" + ChunkPos.asLong(cx, cz);
    }

    // ── API ───────────────────────────────────────────────────────────────────

    /** Note un chunk injecté depuis un worker (thread quelconque). */
    void markDegraded(ResourceKey<Level> dim, ChunkPos pos) {
        if (degraded.size() >= MAX_ENTRIES) {
            long cutoff = System.currentTimeMillis() - MAX_AGE_MS / 2;
            degraded.values().removeIf(t -> t < cutoff);
            if (degraded.size() >= MAX_ENTRIES) return;
        }
        degraded.put(key(dim, pos.x, pos.z), System.currentTimeMillis());
    }

    /** true si le chunk est noté dégradé (pas encore vérifié). */
    boolean isDegraded(ResourceKey<Level> dim, int cx, int cz) {
        return degraded.containsKey(key(dim, cx, cz));
    }

    /** Vide le registre (arrêt serveur). */
    void clear() {
        int n = degraded.size();
        degraded.clear();
        if (n > 0 || repaired > 0) {
            LordaTra.LOGGER.info("[DegradedChunks] Registre vidé ({} en attente, {} vérifiés, {} réparés, {} expirés).",
                    n, verified, repaired, expired);
        }
        verified = 0; repaired = 0; expired = 0;
    }

    /**
     * Passe de vérification/réparation — thread serveur uniquement (écrit des blocs).
     */
    void scanAndRepair(MinecraftServer server) {
        if (degraded.isEmpty()) return;
        long now = System.currentTimeMillis();
        int checks = 0;
        Iterator<Map.Entry<String, Long>> it = degraded.entrySet().iterator();
        while (it.hasNext() && checks < MAX_CHECKS_PER_SCAN) {
            Map.Entry<String, Long> e = it.next();
            String k = e.getKey();
            int sep = k.lastIndexOf('|');
            ChunkPos pos = new ChunkPos(Long.parseLong(k.substring(sep + 1)));
            ServerLevel level = levelOf(server, k.substring(0, sep));
            if (level == null) { it.remove(); continue; }

            ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) {
                if (now - e.getValue() > MAX_AGE_MS) { it.remove(); expired++; }
                continue;
            }
            checks++;
            int outcome = checkAndRepair(level, chunk, pos);
            if (outcome > 0) {
                it.remove();
                repaired++;
                LordaTra.LOGGER.info("[DegradedChunks] Raccord réparé sur le chunk ({},{}) dim={} — {} colonne(s) ajustée(s).",
                        pos.x, pos.z, level.dimension().location(), outcome);
            } else if (outcome == 0) {
                it.remove();
                verified++;
            } else if (now - e.getValue() > MAX_AGE_MS) {
                it.remove();
                expired++;
            }
        }
    }

    // ── Interne ───────────────────────────────────────────────────────────────

    private static ServerLevel levelOf(MinecraftServer server, String dimId) {
        for (ServerLevel l : server.getAllLevels()) {
            if (l.dimension().location().toString().equals(dimId)) return l;
        }
        return null;
    }

    /**
     * Compare les 4 bords du chunk à ses voisins chargés et non dégradés.
     *
     * @return {@code -1} si aucun voisin n'est vérifiable, {@code 0} si les bords sont
     *         cohérents, sinon le nombre de colonnes ajustées.
     */
    private int checkAndRepair(ServerLevel level, ChunkAccess chunk, ChunkPos pos) {
        /**
         * Bord partagé entre la région locale et une région voisine.
         *
         * @param dX décalage X de la région voisine ({@code -1}, {@code 0} ou {@code +1})
         * @param dZ décalage Z de la région voisine ({@code -1}, {@code 0} ou {@code +1})
         * @param axisX orientation du bord
         * @param localBorder coordonnée fixe du bord côté local
         * @param neighborBorder coordonnée fixe correspondante dans la région voisine
         * @param name nom du côté (debug)
         */
        record Border(int dX, int dZ, boolean axisX, int localBorder, int neighborBorder, String name) {}

        List<Border> borders = List.of(
                new Border(0, -1, true, 0, 15, "nord"),
                new Border(0, 1, true, 15, 0, "sud"),
                new Border(-1, 0, false, 0, 15, "ouest"),
                new Border(1, 0, false, 15, 0, "est"));

        ResourceKey<Level> dim = level.dimension();
        int checkedBorders = 0;
        int adjusted = 0;
        for (Border b : borders) {
            int ncx = pos.x + b.dX(), ncz = pos.z + b.dZ();
            if (isDegraded(dim, ncx, ncz)) continue;              // deux chunks dégradés : pas de référence
            ChunkAccess neighbor = level.getChunkSource().getChunkNow(ncx, ncz);
            if (neighbor == null) continue;
            checkedBorders++;

            // Hauteurs de part et d'autre du bord, colonne par colonne (i = position le long du bord).
            int[] local = new int[16];
            int[] other = new int[16];
            int seamColumns = 0;
            for (int i = 0; i < 16; i++) {
                int lx = b.axisX() ? i : b.localBorder();
                int lz = b.axisX() ? b.localBorder() : i;
                int nx = b.axisX() ? i : b.neighborBorder();
                int nz = b.axisX() ? b.neighborBorder() : i;
                local[i] = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
                other[i] = neighbor.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, nx, nz);
                if (Math.abs(local[i] - other[i]) > SEAM_TOLERANCE) seamColumns++;
            }
            if (seamColumns < MIN_SEAM_COLUMNS) continue;

            LordaTra.LOGGER.debug("[DegradedChunks] Marche détectée bord {} du chunk ({},{}) : {} colonnes hors tolérance.",
                    b.name(), pos.x, pos.z, seamColumns);
            for (int i = 0; i < 16; i++) {
                if (Math.abs(local[i] - other[i]) <= SEAM_TOLERANCE) continue;
                adjusted += rampColumn(level, chunk, pos, b.axisX(), b.localBorder(), i, other[i]);
            }
        }
        if (checkedBorders == 0) return -1;
        return adjusted;
    }

    /**
     * Ramène, sur {@link #RAMP_COLUMNS} colonnes depuis le bord, la surface du chunk local
     * vers la hauteur du voisin (interpolation linéaire vers la hauteur intérieure).
     *
     * @return nombre de colonnes modifiées
     */
    private static int rampColumn(ServerLevel level, ChunkAccess chunk, ChunkPos pos,
                                  boolean axisX, int localBorder, int along, int neighborHeight) {
        int inward = localBorder == 0 ? 1 : -1;
        int innerFixed = localBorder + inward * RAMP_COLUMNS;
        int ix = axisX ? along : innerFixed;
        int iz = axisX ? innerFixed : along;
        int innerHeight = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz);
        int changed = 0;
        for (int k = 0; k < RAMP_COLUMNS; k++) {
            int fixed = localBorder + inward * k;
            int lx = axisX ? along : fixed;
            int lz = axisX ? fixed : along;
            int current = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
            // k = 0 colle au voisin, k = RAMP_COLUMNS rejoindrait la hauteur intérieure.
            int target = neighborHeight + (innerHeight - neighborHeight) * k / RAMP_COLUMNS;
            if (target == current) continue;
            if (setColumnTop(level, pos.getMinBlockX() + lx, pos.getMinBlockZ() + lz, current, target)) changed++;
        }
        return changed;
    }

    /**
     * Déplace le sommet solide d'une colonne de {@code current} (y du bloc le plus haut) à
     * {@code target}. Les colonnes noyées (eau ou lave au sommet) ne sont pas touchées.
     */
    private static boolean setColumnTop(ServerLevel level, int x, int z, int current, int target) {
        BlockPos topPos = new BlockPos(x, current, z);
        BlockState top = level.getBlockState(topPos);
        BlockState above = level.getBlockState(topPos.above());
        if (top.isAir() || isLiquid(top) || isLiquid(above)) return false;
        BlockState filler = level.getBlockState(topPos.below());
        if (filler.isAir() || isLiquid(filler)) filler = top;
        if (target > current) {
            // Exhausse : remplit avec le bloc de sous-couche, remet le bloc de surface au sommet.
            for (int y = current; y < target; y++) {
                level.setBlock(new BlockPos(x, y, z), filler, 2);
            }
        } else {
            // Abaisse : vide au-dessus de la cible, pose le bloc de surface sur le nouveau sommet.
            for (int y = current; y > target; y--) {
                level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
        }
        level.setBlock(new BlockPos(x, target, z), top, 2);
        return true;
    }

    private static boolean isLiquid(BlockState s) {
        return s.getBlock() == Blocks.WATER || s.getBlock() == Blocks.LAVA;
    }
}
