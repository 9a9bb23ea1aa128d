package fr.lordatra.lordatra.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/**
 * État de rendu côté client pour le mode debug des grilles.
 *
 * <p>On suit les chunks par état : en attente, en cours de génération, ou terminés par un
 * {@code worker}. Le worker ne sert qu'à teinter les cellules dans GridOverlayRenderer.
 */
public final class GridOverlayState {
    /**
     * There is a single shared instance. The backing map is concurrent, so reads and writes need
     * no outside lock.
     */
    private static final GridOverlayState INSTANCE = new GridOverlayState();
    public static GridOverlayState get() { return INSTANCE; }
    private GridOverlayState() {}

    // ----- API de géométrie pure. Le rendu la consomme. -----

    /**
     * Chaque grille fait 3 chunks de côté. Son centre est décalé de +1 chunk par rapport à son
     * coin.
     */
    public static final int GRID_SIDE = 3;
    public static final int GRID_OFFSET = 1;

    /**
     * Centre de la grille dans laquelle tombe le chunk ({@code cx, cz}).
     */
    public static ChunkPos gridCentre(int cx, int cz) {
        return new ChunkPos(centreCoord(cx), centreCoord(cz));
    }

    /**
     * Coordonnée centrale de la grille contenant {@code c} :
     * {@code floorDiv(c, GRID_SIDE) * GRID_SIDE + GRID_OFFSET}.
     */
    public static int centreCoord(int c) {
        // floorDiv keeps negative chunks in the right grid: c = -1 gives -2 (grid -3..-1), and c =
        // 5 gives 4 (grid 3..5). Plain division would place -1 in the grid centred at 1.
        return Math.floorDiv(c, GRID_SIDE) * GRID_SIDE + GRID_OFFSET;
    }

    /** Vrai si le chunk est le centre de sa grille. */
    public static boolean isCentre(int cx, int cz) {
        return cx == centreCoord(cx) && cz == centreCoord(cz);
    }

    // ----- État des cellules -----

    /** Chunk state as tracked by the overlay. */
    public enum State {
        /** Aucun statut reçu. */
        PENDING,
        /** Génération en cours. */
        GENERATING,
        /** Le worker a terminé la grille. */
        DONE_WORKER,
    }

    /**
     * Entrée d'une cellule de l'overlay.
     */
    public static final class Cell {
        public final State state;
        public final java.util.UUID worker; // may be null
        public final long updatedMs;        // System.currentTimeMillis(), used for expiry and eviction
        public final boolean isCentre;
        Cell(State state, java.util.UUID worker, long updatedMs, boolean isCentre) {
            this.state = state;
            this.worker = worker;
            this.updatedMs = updatedMs;
            this.isCentre = isCentre;
        }
    }

    /**
     * Clé : {@link ChunkPos#asLong}.
     */
    private final ConcurrentHashMap<Long, Cell> cells = new ConcurrentHashMap<>();

    // ----- Mutation -----

    /** Marks every cell of the 3×3 grid centred at ({@code centreX, centreZ}) as GENERATING for {@code worker}. */
    public void markGridGenerating(int centreX, int centreZ, java.util.UUID worker) {
        long now = System.currentTimeMillis();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = centreX + dx;
                int z = centreZ + dz;
                // The given coordinates are used as is. Only the middle cell is flagged as centre,
                // whether or not centreCoord agrees.
                put(x, z, new Cell(State.GENERATING, worker, now, dx == 0 && dz == 0));
            }
        }
        // Adding nine cells can push the map past the limit, so eviction runs once after the loop.
        evictIfNeeded();
    }

    /** Marks every cell of the 3×3 grid centred at ({@code centreX, centreZ}) as DONE_WORKER for {@code worker}. */
    public void markGridDone(int centreX, int centreZ, java.util.UUID worker) {
        long now = System.currentTimeMillis();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = centreX + dx;
                int z = centreZ + dz;
                put(x, z, new Cell(State.DONE_WORKER, worker, now, dx == 0 && dz == 0));
            }
        }
    }

    /**
     * A later put for the same chunk replaces the earlier cell.
     */
    private void put(int cx, int cz, Cell cell) {
        cells.put(ChunkPos.asLong(cx, cz), cell);
    }

    public Cell get(int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        Cell c = cells.get(key);
        if (c == null) return null;
        // Done-cell decay: drop after 30 s so the grid doesn't accumulate forever.
        if (c.state == State.DONE_WORKER && System.currentTimeMillis() - c.updatedMs > DONE_TTL_MS) {
            cells.remove(key);
            return null;
        }
        return c;
    }

    public java.util.Map<Long, Cell> snapshot() {
        // This is an immutable copy, and expired done cells are not filtered out of it.
        return java.util.Map.copyOf(cells);
    }

    public void clear() {
        cells.clear();
    }

    // ----- Éviction -----

    private static final long DONE_TTL_MS = 30_000;
    private static final int MAX_CELLS = 4096;

    private void evictIfNeeded() {
        if (cells.size() <= MAX_CELLS) return;
        long now = System.currentTimeMillis();
        // First pass: evict expired DONE_WORKER cells.
        cells.entrySet().removeIf(e -> e.getValue().state == State.DONE_WORKER && now - e.getValue().updatedMs > DONE_TTL_MS);
        if (cells.size() <= MAX_CELLS) return;
        // Second pass: evict the oldest cells, whatever their state, down to MAX_CELLS.
        cells.entrySet().stream()
                .sorted((a, b) -> Long.compare(a.getValue().updatedMs, b.getValue().updatedMs))
                .limit(cells.size() - MAX_CELLS)
                .map(Map.Entry::getKey)
                .forEach(cells::remove);
    }

    // ----- Rendu common -----

    /** Minimum X/Z block for a chunk (chunk coord << 4). */
    public static int chunkMinBlock(int chunkCoord) {
        // Example: chunk -1 starts at block -16, and chunk 3 starts at block 48.
        return SectionPos.sectionToBlockCoord(chunkCoord);
    }
}
