package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Construit le maillage de PEINTURE d'une région de 8×8 chunks à partir des grilles de
 * {@link LodChunkCache} (hauteur de sol + couleur par colonne).
 *
 * <p>{@code level} cellules par axe de chunk (16, 8, 4, 2 ou 1) : chaque cellule est un pavé
 * dont le dessus est à la hauteur de sol. Les flancs ne sont posés que là où la cellule voisine
 * est plus basse ; face à une cellule inconnue, une jupe de {@link #SKIRT} blocs cache la
 * fente. Les chunks chargés ({@code loaded}, grille 10×10 avec bordure) sont laissés au vrai
 * terrain : rien n'y est dessiné, mais leur hauteur compte comme voisin.</p>
 *
 * <p>Sommets en X/Z locaux à la région (0..128) et en Y monde ; format de
 * {@link LodLightPass#format()}. Tourne sur un thread {@code LordaTra-LOD-Mesher}.</p>
 */
public final class LodMeshBuilder {

    private LodMeshBuilder() {}

    /** Ferme la face du dessous du terrain lointain (îles flottantes vues d'en bas). */
    public static volatile boolean PAINT_UNDERSIDE = true;

    /** Profondeur de la jupe face à une cellule inconnue, en blocs. */
    private static final int SKIRT = 8;
    /** Épaisseur sous la plus basse des cellules voisines quand le dessous est fermé. */
    private static final int UNDER_DEPTH = 4;
    /** Borne basse « sans fond » (le flanc descend jusqu'au voisin). */
    private static final int NO_BOTTOM = Integer.MIN_VALUE / 4;

    private static final int CHUNKS = 8;
    /** Grille des chunks chargés : région + bordure d'un chunk. */
    private static final int LOADED_SIDE = CHUNKS + 2;

    // Ombrage par face (dessus plein, flancs et dessous assombris).
    private static final float SHADE_NS = 0.80F, SHADE_EW = 0.62F, SHADE_BOTTOM = 0.50F;

    /** Résultat d'une construction : maillage (null = région vide), tampon à libérer, bornes Y. */
    public static final class Result {
        public final MeshData meshData;
        public final ByteBufferBuilder allocator;
        public final int minH, maxH;

        public Result(MeshData meshData, ByteBufferBuilder allocator, int minH, int maxH) {
            this.meshData = meshData;
            this.allocator = allocator;
            this.minH = minH;
            this.maxH = maxH;
        }
    }

    public static Result build(int rx, int rz, int level, boolean[] loaded) {
        final int lv = Math.max(1, Math.min(16, level));
        final int cell = 16 / lv;                 // côté d'une cellule, en blocs
        final int n = CHUNKS * lv;                // cellules par axe de région
        final int side = n + 2;                   // + une cellule de bordure (voisins)
        final int baseCx = rx * CHUNKS, baseCz = rz * CHUNKS;
        final boolean underside = PAINT_UNDERSIDE;

        // Échantillonnage : hauteur + couleur, bordure comprise.
        final int[] h = new int[side * side];
        final boolean[] known = new boolean[side * side];
        final boolean[] draw = new boolean[side * side];
        final float[] cr = new float[side * side], cg = new float[side * side], cb = new float[side * side];
        LodChunkCache.Entry[] entries = new LodChunkCache.Entry[LOADED_SIDE * LOADED_SIDE];
        boolean[] fetched = new boolean[LOADED_SIDE * LOADED_SIDE];
        for (int gz = -1; gz <= n; gz++) {
            for (int gx = -1; gx <= n; gx++) {
                int bx = gx * cell + cell / 2, bz = gz * cell + cell / 2;   // bloc central, local région
                int dcx = Math.floorDiv(bx, 16), dcz = Math.floorDiv(bz, 16); // -1..8
                int li = (dcz + 1) * LOADED_SIDE + (dcx + 1);
                if (!fetched[li]) {
                    fetched[li] = true;
                    entries[li] = LodChunkCache.get(baseCx + dcx, baseCz + dcz);
                }
                LodChunkCache.Entry e = entries[li];
                int gi = (gz + 1) * side + (gx + 1);
                if (e == null || e.res <= 0) continue;
                int ix = Math.min(e.res - 1, (Math.floorMod(bx, 16) * e.res) / 16);
                int iz = Math.min(e.res - 1, (Math.floorMod(bz, 16) * e.res) / 16);
                h[gi] = e.heightAt(ix, iz);
                cr[gi] = e.rAt(ix, iz);
                cg[gi] = e.gAt(ix, iz);
                cb[gi] = e.bAt(ix, iz);
                known[gi] = true;
                boolean real = loaded != null && li < loaded.length && loaded[li];
                // Seules les cellules de la région elle-même sont dessinées, jamais sous un vrai chunk.
                draw[gi] = !real && gx >= 0 && gz >= 0 && gx < n && gz < n;
            }
        }

        // Bas de colonne : fermé sous la plus basse des voisines connues, ou « sans fond ».
        final int[] bottom = new int[side * side];
        for (int gz = 0; gz < side; gz++) {
            for (int gx = 0; gx < side; gx++) {
                int gi = gz * side + gx;
                if (!known[gi]) continue;
                if (!underside || !draw[gi]) { bottom[gi] = NO_BOTTOM; continue; }
                int lo = h[gi];
                if (gx > 0 && known[gi - 1]) lo = Math.min(lo, h[gi - 1]);
                if (gx < side - 1 && known[gi + 1]) lo = Math.min(lo, h[gi + 1]);
                if (gz > 0 && known[gi - side]) lo = Math.min(lo, h[gi - side]);
                if (gz < side - 1 && known[gi + side]) lo = Math.min(lo, h[gi + side]);
                bottom[gi] = lo - UNDER_DEPTH;
            }
        }

        final VertexFormat format = LodLightPass.format();
        final boolean lit = LodLightPass.ENABLED;
        ByteBufferBuilder alloc = new ByteBufferBuilder(Math.max(1 << 14, n * n * 6 * 4 * format.getVertexSize()));
        BufferBuilder bb = new BufferBuilder(alloc, VertexFormat.Mode.QUADS, format);
        int minH = Integer.MAX_VALUE, maxH = Integer.MIN_VALUE;
        int[] piece = new int[4];

        for (int gz = 0; gz < n; gz++) {
            int gx = 0;
            while (gx < n) {
                int gi = (gz + 1) * side + (gx + 1);
                if (!draw[gi]) { gx++; continue; }
                // Dessus : fusion des cellules voisines de même hauteur et même couleur, sur la rangée.
                int run = 1;
                while (gx + run < n) {
                    int gj = gi + run;
                    if (!draw[gj] || h[gj] != h[gi] || !sameColor(cr, cg, cb, gi, gj)) break;
                    run++;
                }
                float y = h[gi];
                float x0 = gx * cell, x1 = (gx + run) * cell, z0 = gz * cell, z1 = (gz + 1) * cell;
                quad(bb, lit, x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, cr[gi], cg[gi], cb[gi]);
                gx += run;
            }
        }

        for (int gz = 0; gz < n; gz++) {
            for (int gx = 0; gx < n; gx++) {
                int gi = (gz + 1) * side + (gx + 1);
                if (!draw[gi]) continue;
                int top = h[gi];
                int bot = bottom[gi];
                float r = cr[gi], g = cg[gi], b = cb[gi];
                float x0 = gx * cell, x1 = x0 + cell, z0 = gz * cell, z1 = z0 + cell;
                int lowest = top;
                // Nord (-Z), Sud (+Z), Ouest (-X), Est (+X).
                for (int dir = 0; dir < 4; dir++) {
                    int nj = dir == 0 ? gi - side : dir == 1 ? gi + side : dir == 2 ? gi - 1 : gi + 1;
                    int pieces = exposed(top, bot, known[nj], h[nj], known[nj] ? bottom[nj] : 0, piece);
                    float shade = dir < 2 ? SHADE_NS : SHADE_EW;
                    for (int p = 0; p < pieces; p++) {
                        float ya = piece[p * 2], yb = piece[p * 2 + 1];
                        lowest = Math.min(lowest, piece[p * 2]);
                        switch (dir) {
                            case 0 -> quad(bb, lit, x0, ya, z0, x0, yb, z0, x1, yb, z0, x1, ya, z0, r * shade, g * shade, b * shade);
                            case 1 -> quad(bb, lit, x1, ya, z1, x1, yb, z1, x0, yb, z1, x0, ya, z1, r * shade, g * shade, b * shade);
                            case 2 -> quad(bb, lit, x0, ya, z1, x0, yb, z1, x0, yb, z0, x0, ya, z0, r * shade, g * shade, b * shade);
                            default -> quad(bb, lit, x1, ya, z0, x1, yb, z0, x1, yb, z1, x1, ya, z1, r * shade, g * shade, b * shade);
                        }
                    }
                }
                if (underside && bot != NO_BOTTOM) {
                    float yb = bot;
                    quad(bb, lit, x0, yb, z0, x1, yb, z0, x1, yb, z1, x0, yb, z1,
                            r * SHADE_BOTTOM, g * SHADE_BOTTOM, b * SHADE_BOTTOM);
                    lowest = Math.min(lowest, bot);
                }
                minH = Math.min(minH, lowest);
                maxH = Math.max(maxH, top);
            }
        }

        MeshData mesh = bb.build();
        if (mesh == null) {
            alloc.close();
            return new Result(null, null, 0, 0);
        }
        return new Result(mesh, alloc, minH, maxH);
    }

    /**
     * Parties du flanc [{@code bot}, {@code top}] d'une colonne qui ne sont pas cachées par la
     * voisine. Voisine inconnue : jupe de {@link #SKIRT} blocs. Écrit des paires (bas, haut)
     * dans {@code out} et renvoie leur nombre (0..2).
     */
    private static int exposed(int top, int bot, boolean nKnown, int nTop, int nBot, int[] out) {
        if (!nKnown) {
            int lo = bot == NO_BOTTOM ? top - SKIRT : Math.max(bot, top - SKIRT);
            if (lo >= top) return 0;
            out[0] = lo; out[1] = top;
            return 1;
        }
        if (bot == NO_BOTTOM) {
            // Colonne sans fond : seul ce qui dépasse la voisine se voit.
            if (nTop >= top) return 0;
            out[0] = nTop; out[1] = top;
            return 1;
        }
        int count = 0;
        // Au-dessus de la voisine.
        int a = Math.max(bot, nTop);
        if (a < top) { out[count * 2] = a; out[count * 2 + 1] = top; count++; }
        // Sous la voisine (sa base est plus haute que la nôtre).
        if (nBot != NO_BOTTOM && nBot > bot) {
            int b = Math.min(top, nBot);
            if (b > bot) { out[count * 2] = bot; out[count * 2 + 1] = b; count++; }
        }
        return count;
    }

    private static boolean sameColor(float[] r, float[] g, float[] b, int i, int j) {
        return (int) (r[i] * 255) == (int) (r[j] * 255) && (int) (g[i] * 255) == (int) (g[j] * 255)
                && (int) (b[i] * 255) == (int) (b[j] * 255);
    }

    private static void quad(BufferBuilder bb, boolean lit,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float r, float g, float b) {
        vertex(bb, lit, ax, ay, az, r, g, b);
        vertex(bb, lit, bx, by, bz, r, g, b);
        vertex(bb, lit, cx, cy, cz, r, g, b);
        vertex(bb, lit, dx, dy, dz, r, g, b);
    }

    private static void vertex(BufferBuilder bb, boolean lit, float x, float y, float z, float r, float g, float b) {
        bb.addVertex(x, y, z).setColor(r, g, b, 1.0F);
        if (lit) bb.setLight(LodLightPass.SKY_LIGHT);
    }
}
