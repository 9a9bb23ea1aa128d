/*
 * Builds the textured terrain mesh and the cutout plant mesh for one 8×8-chunk region from
 * LodChunkCache entries. build reads the region's entries plus a one-chunk border and returns null
 * when none of the 64 region chunks has an entry. It then samples a border-padded height grid and
 * emits a top quad and side quads for each cell whose column has a top sprite, skipping chunks
 * flagged as really loaded. Plants go into a second buffer in BLOCK format, built only near the
 * player and below HIGH_ALTITUDE. In the returned Result, each non-null allocator backs a non-null
 * mesh.
 */
package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Maillage TEXTURÉ d'une région de 8×8 chunks (atlas de blocs + lightmap), et sa couche de
 * plantes en cutout.
 *
 * <ul>
 *   <li>Terrain : pour chaque cellule de {@link LodChunkCache} qui a un sprite, un dessus avec
 *       la texture du haut du bloc, teintée par le biome, et des flancs texturés bloc par bloc
 *       (texture du côté) jusqu'à la voisine plus basse. Les cellules sans sprite restent à la
 *       peinture unie.</li>
 *   <li>Plantes : voxels d'arbre des colonnes (bûches et feuilles en cubes, plantes en croix),
 *       seulement pour les régions proches et tant que le joueur n'est pas en haute altitude.</li>
 * </ul>
 * <p>Sommets en X/Z locaux à la région, Y monde. Renvoie null si la région n'a aucune donnée.</p>
 */
final class LodTexMeshBuilder {

    private LodTexMeshBuilder() {}

    /**
     * Region side in chunks; region-local X/Z therefore span 0..128 blocks.
     */
    private static final int CHUNKS = 8;
    /**
     * entries and loaded are both indexed as (dz + 1) * LOADED_SIDE + (dx + 1) for chunk offsets
     * -1..8.
     */
    private static final int LOADED_SIDE = CHUNKS + 2;
    /** Au-delà (distance de Chebyshev du centre de région, en chunks), pas de plantes. */
    private static final int TREES_MAX_CHUNKS = 24;
    /** Altitude au-dessus du sol à partir de laquelle les plantes ne sont plus construites. */
    private static final int HIGH_ALTITUDE = 128;
    /** Jupe face à une cellule inconnue, en blocs. */
    private static final int SKIRT = 4;
    /** Au-delà, un flanc n'est plus texturé bloc par bloc mais étiré en un seul quad. */
    private static final int MAX_TILED_SIDE = 16;

    private static final float SHADE_NS = 0.80F, SHADE_EW = 0.62F;

    /**
     * Either mesh may be null, but an allocator is null exactly when its mesh is null, because
     * build closes the allocator of any empty mesh.
     */
    static final class Result {
        final MeshData meshData;
        final MeshData plantMesh;
        final ByteBufferBuilder allocator;
        final ByteBufferBuilder plantAllocator;

        Result(MeshData meshData, MeshData plantMesh, ByteBufferBuilder allocator, ByteBufferBuilder plantAllocator) {
            this.meshData = meshData;
            this.plantMesh = plantMesh;
            this.allocator = allocator;
            this.plantAllocator = plantAllocator;
        }
    }

    /**
     * level is clamped to 1..16, giving cells of 16 / lv blocks; for example level 4 gives cell =
     * 4, n = 32 cells per axis and side = 34 with the border.
     */
    static Result build(int rx, int rz, int level, int pcx, int pcz, int renderDist, float light,
                        int playerAboveGround, boolean[] loaded) {
        final int lv = Math.max(1, Math.min(16, level));
        final int cell = 16 / lv;
        final int n = CHUNKS * lv;
        final int side = n + 2;
        final int baseCx = rx * CHUNKS, baseCz = rz * CHUNKS;

        LodChunkCache.Entry[] entries = new LodChunkCache.Entry[LOADED_SIDE * LOADED_SIDE];
        boolean any = false;
        // All 100 entries are fetched so that the height pass and the plant pass share one lookup,
        // but only the inner 8×8 decide whether there is anything to build.
        for (int dz = -1; dz <= CHUNKS; dz++) {
            for (int dx = -1; dx <= CHUNKS; dx++) {
                LodChunkCache.Entry e = LodChunkCache.get(baseCx + dx, baseCz + dz);
                entries[(dz + 1) * LOADED_SIDE + (dx + 1)] = e;
                if (e != null && dx >= 0 && dz >= 0 && dx < CHUNKS && dz < CHUNKS) any = true;
            }
        }
        if (!any) return null;

        // Grille des hauteurs (bordure comprise) pour les flancs.
        final int[] h = new int[side * side];
        final boolean[] known = new boolean[side * side];
        // Heights are sampled at each cell's centre block; border cells reach into neighbour
        // chunks, e.g. cell 4 and gx = -1 gives bx = -2, which is chunk offset -1 at column
        // floorMod 14.
        for (int gz = -1; gz <= n; gz++) {
            for (int gx = -1; gx <= n; gx++) {
                int bx = gx * cell + cell / 2, bz = gz * cell + cell / 2;
                LodChunkCache.Entry e = entryAt(entries, bx, bz);
                if (e == null || e.res <= 0) continue;
                int gi = (gz + 1) * side + (gx + 1);
                h[gi] = e.heightAt(col(e, bx), col(e, bz));
                known[gi] = true;
            }
        }

        // light is scaled to a sky level clamped to 0..15, e.g. 0.5 gives round(7.5) = 8; block
        // light is packed as 0.
        final int sky = Math.max(0, Math.min(15, Math.round(15.0F * light)));
        final int packedLight = LightTexture.pack(0, sky);

        ByteBufferBuilder alloc = new ByteBufferBuilder(1 << 16);
        BufferBuilder bb = new BufferBuilder(alloc, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
        for (int gz = 0; gz < n; gz++) {
            for (int gx = 0; gx < n; gx++) {
                int bx = gx * cell + cell / 2, bz = gz * cell + cell / 2;
                // The loaded-grid index comes from the cell's centre block, so a cell belongs to
                // the chunk that holds its middle; the length check tolerates a shorter loaded
                // array.
                int li = (Math.floorDiv(bz, 16) + 1) * LOADED_SIDE + (Math.floorDiv(bx, 16) + 1);
                if (loaded != null && li < loaded.length && loaded[li]) continue; // vrai chunk
                LodChunkCache.Entry e = entries[li];
                if (e == null || e.res <= 0) continue;
                int ix = col(e, bx), iz = col(e, bz);
                LodBlockColor.Sprites sp = LodSpriteRegistry.get(e.spriteAt(ix, iz));
                // Columns without a top sprite get no textured geometry here.
                if (sp == null || sp.top() == null) continue;
                int tint = e.tintAt(ix, iz);
                // The tint is read as 0xRRGGBB with its top byte ignored, each channel divided by
                // 255.
                float r = (tint >> 16 & 0xFF) / 255f, g = (tint >> 8 & 0xFF) / 255f, b = (tint & 0xFF) / 255f;
                int gi = (gz + 1) * side + (gx + 1);
                int top = h[gi];
                float x0 = gx * cell, x1 = x0 + cell, z0 = gz * cell, z1 = z0 + cell;
                TextureAtlasSprite t = sp.top();
                texQuad(bb, packedLight, t, x0, top, z0, x0, top, z1, x1, top, z1, x1, top, z0, r, g, b);
                // A block with no distinct side texture reuses its top sprite on the flanks.
                TextureAtlasSprite s = sp.side() != null ? sp.side() : t;
                for (int dir = 0; dir < 4; dir++) {
                    // Directions are north (-Z), south (+Z), west (-X) and east (+X); the one-cell
                    // border keeps nj inside the grid for every interior cell.
                    int nj = dir == 0 ? gi - side : dir == 1 ? gi + side : dir == 2 ? gi - 1 : gi + 1;
                    // A known neighbour exposes the flank down to its own height; an unknown one
                    // gets a SKIRT-deep flank. For example, top 70 with a neighbour at 65 gives a
                    // 5-block flank, while a neighbour at 70 or higher gives none.
                    int lo = known[nj] ? h[nj] : top - SKIRT;
                    if (lo >= top) continue;
                    float shade = dir < 2 ? SHADE_NS : SHADE_EW;
                    sideQuads(bb, packedLight, s, dir, x0, x1, z0, z1, lo, top, r * shade, g * shade, b * shade);
                }
            }
        }
        MeshData mesh = bb.build();

        // Plantes : seulement près du joueur et pas en haute altitude.
        MeshData plants = null;
        ByteBufferBuilder plantAlloc = null;
        // Chebyshev distance in chunks from the region's centre chunk (base + 4) to the player's
        // chunk.
        int regionDist = Math.max(Math.abs(baseCx + CHUNKS / 2 - pcx), Math.abs(baseCz + CHUNKS / 2 - pcz));
        if (regionDist <= TREES_MAX_CHUNKS && playerAboveGround < HIGH_ALTITUDE) {
            plantAlloc = new ByteBufferBuilder(1 << 14);
            BufferBuilder pb = new BufferBuilder(plantAlloc, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            buildPlants(pb, entries, baseCx, baseCz, pcx, pcz, renderDist, loaded, packedLight);
            plants = pb.build();
            // An empty plant buffer yields null from build, so its allocator is released at once.
            if (plants == null) { plantAlloc.close(); plantAlloc = null; }
        }

        // The terrain allocator is released when no textured cell produced a vertex, e.g. when the
        // whole region is loaded or has no sprites.
        if (mesh == null) { alloc.close(); alloc = null; }
        if (mesh == null && plants == null) return null;
        return new Result(mesh, plants, alloc, plantAlloc);
    }

    /** Voxels d'arbre et plantes en croix de chaque colonne, hors rayon de rendu réel. */
    private static void buildPlants(BufferBuilder pb, LodChunkCache.Entry[] entries, int baseCx, int baseCz,
                                    int pcx, int pcz, int renderDist, boolean[] loaded, int packedLight) {
        LodBlockColor.Sprites logs = LodBlockColor.logSprites();
        for (int dz = 0; dz < CHUNKS; dz++) {
            for (int dx = 0; dx < CHUNKS; dx++) {
                int li = (dz + 1) * LOADED_SIDE + (dx + 1);
                if (loaded != null && li < loaded.length && loaded[li]) continue;
                int cx = baseCx + dx, cz = baseCz + dz;
                int ddx = cx - pcx, ddz = cz - pcz;
                // Chunks within the circular render distance (squared chunk distance) are skipped
                // because the real world draws their plants.
                if (ddx * ddx + ddz * ddz <= renderDist * renderDist) continue; // plantes réelles
                LodChunkCache.Entry e = entries[li];
                if (e == null || e.treeVoxels == null) continue;
                // Each cache column covers step × step blocks; res 4 gives 4-block columns and
                // 4-block-wide voxels.
                int step = 16 / e.res;
                for (int iz = 0; iz < e.res; iz++) {
                    for (int ix = 0; ix < e.res; ix++) {
                        long vox = e.treeVoxAt(ix, iz);
                        if (vox == 0L) continue;
                        LodBlockColor.Sprites canopy = LodSpriteRegistry.get(e.canopySpriteAt(ix, iz));
                        int leafTint = e.canopyColAt(ix, iz);
                        // A canopy colour of 0 is treated as unset and replaced by a fixed default
                        // leaf tint.
                        if (leafTint == 0) leafTint = 0x48B518;
                        float x0 = dx * 16 + ix * step, z0 = dz * 16 + iz * step;
                        // Voxel slices stack upward from the block above the ground height, one
                        // block tall each.
                        int base = e.heightAt(ix, iz) + 1;
                        for (int s = 0; s < LodChunkCache.Entry.VOX_SLICES; s++) {
                            int state = LodChunkCache.Entry.voxSlice(vox, s);
                            if (state == LodChunkCache.Entry.VOX_EMPTY) continue;
                            float y0 = base + s;
                            // Logs are drawn untinted (white); a voxel whose sprite set is null is
                            // skipped.
                            if (state == LodChunkCache.Entry.VOX_LOG && logs != null) {
                                cube(pb, packedLight, logs.top(), logs.side(), x0, y0, z0, step, 0xFFFFFF);
                            } else if (state == LodChunkCache.Entry.VOX_LEAF && canopy != null) {
                                cube(pb, packedLight, canopy.top(), canopy.side(), x0, y0, z0, step, leafTint);
                            } else if (state == LodChunkCache.Entry.VOX_XPLANT && canopy != null) {
                                cross(pb, packedLight, canopy.top(), x0, y0, z0, step, e.tintAt(ix, iz));
                            }
                        }
                    }
                }
            }
        }
    }

    private static LodChunkCache.Entry entryAt(LodChunkCache.Entry[] entries, int bx, int bz) {
        int dcx = Math.floorDiv(bx, 16), dcz = Math.floorDiv(bz, 16);
        // Offsets outside -1..8 have no entry and count as unknown.
        if (dcx < -1 || dcz < -1 || dcx > CHUNKS || dcz > CHUNKS) return null;
        return entries[(dcz + 1) * LOADED_SIDE + (dcx + 1)];
    }

    /** Colonne de la grille de l'entrée qui contient le bloc local {@code b}. */
    private static int col(LodChunkCache.Entry e, int b) {
        // floorMod keeps negative border coordinates in 0..15 before scaling; e.g. res 4 and b =
        // -2 gives 14 * 4 / 16 = 3.
        return Math.min(e.res - 1, (Math.floorMod(b, 16) * e.res) / 16);
    }

    /** Flanc texturé bloc par bloc (étiré au-delà de {@link #MAX_TILED_SIDE} blocs). */
    private static void sideQuads(BufferBuilder bb, int light, TextureAtlasSprite s, int dir,
                                  float x0, float x1, float z0, float z1, int lo, int top,
                                  float r, float g, float b) {
        // Flanks up to 16 blocks get one quad per block, laid from the top down; e.g. a height of
        // 5 gives 5 quads of dy = 1, while 40 gives one quad stretched over all 40 blocks.
        int height = top - lo;
        int steps = height <= MAX_TILED_SIDE ? height : 1;
        float dy = (float) height / steps;
        for (int i = 0; i < steps; i++) {
            float yb = top - i * dy, ya = yb - dy;
            switch (dir) {
                case 0 -> texQuad(bb, light, s, x0, ya, z0, x0, yb, z0, x1, yb, z0, x1, ya, z0, r, g, b);
                case 1 -> texQuad(bb, light, s, x1, ya, z1, x1, yb, z1, x0, yb, z1, x0, ya, z1, r, g, b);
                case 2 -> texQuad(bb, light, s, x0, ya, z1, x0, yb, z1, x0, yb, z0, x0, ya, z0, r, g, b);
                default -> texQuad(bb, light, s, x1, ya, z0, x1, yb, z0, x1, yb, z1, x1, ya, z1, r, g, b);
            }
        }
    }

    /** Quad texturé : a→b→c→d, la texture couvrant tout le sprite (a = coin bas-gauche). */
    private static void texQuad(BufferBuilder bb, int light, TextureAtlasSprite s,
                                float ax, float ay, float az, float bx, float by, float bz,
                                float cx, float cy, float cz, float dx, float dy, float dz,
                                float r, float g, float b) {
        // Vertices a and d take v1 and b and c take v0, so on flanks the sprite's bottom edge lies
        // at the lower Y.
        float u0 = s.getU0(), u1 = s.getU1(), v0 = s.getV0(), v1 = s.getV1();
        bb.addVertex(ax, ay, az).setColor(r, g, b, 1.0F).setUv(u0, v1).setLight(light);
        bb.addVertex(bx, by, bz).setColor(r, g, b, 1.0F).setUv(u0, v0).setLight(light);
        bb.addVertex(cx, cy, cz).setColor(r, g, b, 1.0F).setUv(u1, v0).setLight(light);
        bb.addVertex(dx, dy, dz).setColor(r, g, b, 1.0F).setUv(u1, v1).setLight(light);
    }

    /** Cube plein (format BLOCK, avec normales) : feuilles et bûches. */
    private static void cube(BufferBuilder pb, int light, TextureAtlasSprite top, TextureAtlasSprite side,
                             float x, float y, float z, float size, int tint) {
        // Each missing sprite falls back to the other one; when both are missing, the cube is not
        // drawn.
        if (top == null) top = side;
        if (side == null) side = top;
        if (top == null) return;
        float r = (tint >> 16 & 0xFF) / 255f, g = (tint >> 8 & 0xFF) / 255f, b = (tint & 0xFF) / 255f;
        float x1 = x + size, y1 = y + 1, z1 = z + size;
        blockQuad(pb, light, top, x, y1, z, x, y1, z1, x1, y1, z1, x1, y1, z, r, g, b, 0, 1, 0);
        // The bottom face is darkened to half; each face's normal matches the axis it faces.
        blockQuad(pb, light, top, x, y, z1, x, y, z, x1, y, z, x1, y, z1, r * 0.5f, g * 0.5f, b * 0.5f, 0, -1, 0);
        blockQuad(pb, light, side, x, y, z, x, y1, z, x1, y1, z, x1, y, z, r * SHADE_NS, g * SHADE_NS, b * SHADE_NS, 0, 0, -1);
        blockQuad(pb, light, side, x1, y, z1, x1, y1, z1, x, y1, z1, x, y, z1, r * SHADE_NS, g * SHADE_NS, b * SHADE_NS, 0, 0, 1);
        blockQuad(pb, light, side, x, y, z1, x, y1, z1, x, y1, z, x, y, z, r * SHADE_EW, g * SHADE_EW, b * SHADE_EW, -1, 0, 0);
        blockQuad(pb, light, side, x1, y, z, x1, y1, z, x1, y1, z1, x1, y, z1, r * SHADE_EW, g * SHADE_EW, b * SHADE_EW, 1, 0, 0);
    }

    /** Plante en croix : deux quads diagonaux. */
    private static void cross(BufferBuilder pb, int light, TextureAtlasSprite s, float x, float y, float z,
                              float size, int tint) {
        if (s == null) return;
        float r = (tint >> 16 & 0xFF) / 255f, g = (tint >> 8 & 0xFF) / 255f, b = (tint & 0xFF) / 255f;
        float x1 = x + size, z1 = z + size, y1 = y + 1;
        // The two quads run corner to corner across the column, with unit normals along the
        // diagonals in X/Z.
        blockQuad(pb, light, s, x, y, z, x, y1, z, x1, y1, z1, x1, y, z1, r, g, b, 0.707f, 0, -0.707f);
        blockQuad(pb, light, s, x1, y, z, x1, y1, z, x, y1, z1, x, y, z1, r, g, b, 0.707f, 0, 0.707f);
    }

    private static void blockQuad(BufferBuilder pb, int light, TextureAtlasSprite s,
                                  float ax, float ay, float az, float bx, float by, float bz,
                                  float cx, float cy, float cz, float dx, float dy, float dz,
                                  float r, float g, float b, float nx, float ny, float nz) {
        // Same UV layout as texQuad, plus the per-vertex normal that BLOCK format requires.
        float u0 = s.getU0(), u1 = s.getU1(), v0 = s.getV0(), v1 = s.getV1();
        pb.addVertex(ax, ay, az).setColor(r, g, b, 1.0F).setUv(u0, v1).setLight(light).setNormal(nx, ny, nz);
        pb.addVertex(bx, by, bz).setColor(r, g, b, 1.0F).setUv(u0, v0).setLight(light).setNormal(nx, ny, nz);
        pb.addVertex(cx, cy, cz).setColor(r, g, b, 1.0F).setUv(u1, v0).setLight(light).setNormal(nx, ny, nz);
        pb.addVertex(dx, dy, dz).setColor(r, g, b, 1.0F).setUv(u1, v1).setLight(light).setNormal(nx, ny, nz);
    }
}
