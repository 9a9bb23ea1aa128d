package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.client.LordaTraConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Source d'image de la grande carte et de la minimap.
 *
 * <h3>Convention d'échelle ({@code step})</h3>
 * <ul>
 *   <li>{@code step > 0} : un pixel couvre {@code step} × {@code step} chunks ;</li>
 *   <li>{@code step < 0} : un chunk occupe {@code -step} × {@code -step} pixels (à −16, un pixel = un bloc).</li>
 * </ul>
 * Le pixel {@code (w/2, h/2)} de l'image est le bloc {@code (cx*16, cz*16)} : le coin nord-ouest du chunk
 * central. L'image est en ARGB, rangée par rangée ; un pixel inconnu reste transparent (alpha 0).
 *
 * <h3>Données lues</h3>
 * <ol>
 *   <li>la couche de surface sur disque ({@link SurfaceMapLayer}, « Carte détaillée ») ;</li>
 *   <li>le cache voxel du terrain lointain ({@link VoxelLodCache}), préféré quand il est plus fin et réel ;</li>
 *   <li>la grille de peinture ({@link LodChunkCache}) en dernier recours.</li>
 * </ol>
 *
 * <p>La grande carte appelle {@link #render} sur son propre thread ; la minimap appelle {@link #request}
 * à chaque image et récupère la dernière image prête par {@link #ready} : le rendu de la minimap se fait
 * sur un thread de fond et ne bloque jamais le rendu.</p>
 */
public final class LodMapSource {

    private LodMapSource() {}

    // ═══ Minimap : réglages publics ════════════════════════════════════════

    /** Empreinte demandée par la minimap (pixels), écrite à chaque image par l'overlay. */
    public static volatile int miniW = 128, miniH = 128;

    /** Échelle de l'image minimap rendue par {@link #ready()} (même convention que {@code step}). */
    public static volatile int minimapStep = 1;

    /** Paliers de zoom de la minimap : du bloc par pixel à 8 chunks par pixel. */
    private static final int[] MINI_ZOOMS = {-16, -8, -4, -2, 1, 2, 4, 8};

    /** Échelle voulue (zoom courant) ; {@code Integer.MIN_VALUE} tant que la config n'a pas été lue. */
    private static volatile int wantedStep = Integer.MIN_VALUE;

    /** Rafraîchissement de la minimap quand rien ne bouge (nouvelles données reçues entre-temps). */
    private static final long MINI_REFRESH_MS = 1_000L;

    /** Côté d'une région de la couche de surface, en chunks (parcours de l'image région par région). */
    private static final int REGION_CHUNKS = SurfaceTile.REGION_CHUNKS;

    /** Eau : couleur fixe, assombrie avec la profondeur quand elle est connue. */
    private static final int WATER_RGB = 0x3F76E4;

    // ═══ Minimap : image prête ═════════════════════════════════════════════

    /** Image minimap rendue, avec la vue qu'elle représente. */
    private record MiniFrame(int[] px, int w, int h, int cx, int cz, int step, Object level) {}

    /** Dernière image rendue par le thread de fond. */
    private static volatile MiniFrame READY = null;
    /** Image rendue au dernier {@link #ready()} : readyW/H/Cx/Cz la décrivent, sur le thread de rendu. */
    private static volatile MiniFrame SHOWN = null;
    private static final AtomicBoolean MINI_BUSY = new AtomicBoolean(false);
    private static volatile long lastMiniRenderMs = 0L;
    /** Monde pour lequel l'image minimap a été calculée. */
    private static volatile Object lastLevel = null;

    /** Un seul rendu à la fois (grande carte et minimap) : la couche de surface n'aime pas les lectures croisées. */
    private static final Object PAINT_LOCK = new Object();

    // ═══ Conversions échelle ⇄ pixels ══════════════════════════════════════

    /** Nombre de pixels couverts par {@code chunks} chunks à l'échelle {@code step}. */
    public static int chunksToPixels(int chunks, int step) {
        if (step == 0) step = 1;
        return step > 0 ? Math.floorDiv(chunks, step) : chunks * -step;
    }

    /**
     * Nombre de chunks couverts par {@code px} pixels : inverse exact de {@link #chunksToPixels}
     * (arrondi vers le bas, pour que le pixel cliqué désigne le chunk qui s'y trouve). À
     * {@code step > 0} le résultat est un multiple de {@code step} : le reste d'un glissement
     * ({@code px − chunksToPixels(résultat)}) reste alors exact.
     */
    public static int pixelsToChunks(double px, int step) {
        if (step == 0) step = 1;
        if (step > 0) return (int) Math.floor(px) * step;
        return (int) Math.floor(px / -step);
    }

    /** Libellé de l'échelle : taille au sol d'un pixel. */
    public static String scaleLabel(int step) {
        if (step == 0) step = 1;
        if (step > 0) return "1 px = " + step + (step == 1 ? " chunk" : " chunks");
        int blocks = Math.max(1, 16 / -step);
        return "1 px = " + blocks + (blocks == 1 ? " bloc" : " blocs");
    }

    // ═══ Grande carte ══════════════════════════════════════════════════════

    /**
     * Rend la vue centrée sur le chunk {@code (cx, cz)} à l'échelle {@code step}, en {@code w} × {@code h}
     * pixels. Synchrone (thread de la grande carte). {@code null} = pas de monde, rien à mettre à jour.
     */
    public static int[] render(int cx, int cz, int step, int w, int h) {
        if (w <= 0 || h <= 0) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // La zone regardée est signalée au serveur (affinage à la demande).
        try { LodMapFocus.onMapView(cx, cz, step, w, h); } catch (Throwable ignored) {}
        return paint(cx, cz, step, w, h);
    }

    // ═══ Minimap ═══════════════════════════════════════════════════════════

    /**
     * Demande une image minimap centrée sur {@code (cx, cz)} à l'empreinte {@link #miniW} × {@link #miniH}.
     * Appelée à chaque image sur le thread de rendu : ne fait que lancer, au besoin, un rendu de fond.
     */
    public static void request(int cx, int cz) {
        Minecraft mc = Minecraft.getInstance();
        final Object level = mc.level;
        if (level != lastLevel) {
            // Nouveau monde ou dimension : l'ancienne image et les couleurs ne valent plus.
            lastLevel = level;
            READY = null;
            SHOWN = null;
        }
        if (level == null) return;
        final int step = wantedStep();
        final int w = Math.max(16, miniW), h = Math.max(16, miniH);
        long now = System.currentTimeMillis();
        MiniFrame r = READY;
        boolean changed = r == null || r.cx() != cx || r.cz() != cz || r.step() != step
                || r.w() != w || r.h() != h || r.level() != level;
        if (!changed && now - lastMiniRenderMs < MINI_REFRESH_MS) return;
        if (!MINI_BUSY.compareAndSet(false, true)) return; // un rendu est déjà en cours
        lastMiniRenderMs = now;
        try {
            Thread t = new Thread(() -> {
                try {
                    int[] img = paint(cx, cz, step, w, h);
                    // Jeté si le monde a changé pendant le rendu.
                    if (img != null && Minecraft.getInstance().level == level) {
                        READY = new MiniFrame(img, w, h, cx, cz, step, level);
                    }
                } catch (Throwable ex) {
                    LordaTra.LOGGER.debug("[LordaTra/Carte] Rendu de la minimap interrompu : {}", ex.toString());
                } finally {
                    MINI_BUSY.set(false);
                }
            }, "LordaTra-Minimap");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 1);
            t.start();
        } catch (Throwable ex) {
            MINI_BUSY.set(false);
        }
    }

    /** Dernière image minimap (même instance tant qu'aucune nouvelle image n'est prête), ou null. */
    public static int[] ready() {
        MiniFrame f = READY;
        SHOWN = f;
        if (f == null) return null;
        minimapStep = f.step(); // les marqueurs suivent l'échelle de l'image affichée
        return f.px();
    }

    public static int readyW() { MiniFrame f = SHOWN; return f == null ? 0 : f.w(); }
    public static int readyH() { MiniFrame f = SHOWN; return f == null ? 0 : f.h(); }
    /** Chunk central de l'image affichée. */
    public static int readyCx() { MiniFrame f = SHOWN; return f == null ? 0 : f.cx(); }
    public static int readyCz() { MiniFrame f = SHOWN; return f == null ? 0 : f.cz(); }

    /**
     * Change le zoom de la minimap : {@code +1} rapproche, {@code −1} éloigne. Le palier est gardé dans
     * la config ({@code minimap_zoom}). Renvoie le libellé du nouveau palier.
     */
    public static String zoomMinimap(int dir) {
        int i = indexOf(wantedStep());
        if (dir > 0) i = Math.max(0, i - 1);
        else if (dir < 0) i = Math.min(MINI_ZOOMS.length - 1, i + 1);
        int step = MINI_ZOOMS[i];
        wantedStep = step;
        if (READY == null) minimapStep = step;
        try { LordaTraConfig.get().setMinimapZoom(step); }
        catch (Throwable ex) {
            LordaTra.LOGGER.debug("[LordaTra/Carte] Zoom de la minimap non enregistré : {}", ex.toString());
        }
        return scaleLabel(step);
    }

    /** Zoom courant de la minimap, lu une fois dans la config (palier inconnu → 1 chunk par pixel). */
    private static int wantedStep() {
        int s = wantedStep;
        if (s != Integer.MIN_VALUE) return s;
        int cfg = 1;
        try { cfg = LordaTraConfig.get().getMinimapZoom(); } catch (Throwable ignored) {}
        s = MINI_ZOOMS[indexOf(cfg)];
        wantedStep = s;
        if (READY == null) minimapStep = s;
        return s;
    }

    private static int indexOf(int step) {
        for (int i = 0; i < MINI_ZOOMS.length; i++) if (MINI_ZOOMS[i] == step) return i;
        for (int i = 0; i < MINI_ZOOMS.length; i++) if (MINI_ZOOMS[i] == 1) return i;
        return 0;
    }

    // ═══ Rendu de l'image ══════════════════════════════════════════════════

    /** Surface lue pour un point : altitude, bloc (ou couleur directe) et profondeur d'eau. */
    private static final class Sample {
        int y;
        int blockId;
        /** Couleur RGB directe (grille de peinture), −1 = à déduire du bloc. */
        int rgb;
        /** Épaisseur d'eau connue (blocs), −1 = inconnue. */
        int depth;
        // Mémo du dernier chunk lu dans le cache voxel (pixels voisins du même chunk).
        boolean memoValid;
        int memoCx, memoCz;
        VoxelLodCache.Entry memoEntry;
        boolean memoPredicted;
    }

    /** Peint l'image ; sérialisé par {@link #PAINT_LOCK}. */
    private static int[] paint(int cx, int cz, int step, int w, int h) {
        synchronized (PAINT_LOCK) {
            return paintLocked(cx, cz, step == 0 ? 1 : step, w, h);
        }
    }

    private static int[] paintLocked(int cx, int cz, int step, int w, int h) {
        Object level = Minecraft.getInstance().level;
        if (level != colorsLevel) {
            // Les identifiants de blocs valent pour une connexion : couleurs recalculées au changement de monde.
            colorsLevel = level;
            COLORS.clear();
        }
        final int halfW = w / 2, halfH = h / 2;
        final int n = w * h;
        final int[] out = new int[n];
        final int[] hgt = new int[n];       // altitude, MIN_VALUE = inconnue
        final byte[] kind = new byte[n];    // 0 inconnu, 1 terre, 2 eau
        final int[] depth = new int[n];

        // Coordonnées lues par colonne et par rangée (en chunks et en fraction de chunk).
        final int[] colChunk = new int[w];
        final double[] colFrac = new double[w];
        final int[] rowChunk = new int[h];
        final double[] rowFrac = new double[h];
        for (int px = 0; px < w; px++) axis(cx, px - halfW, step, colChunk, colFrac, px);
        for (int py = 0; py < h; py++) axis(cz, py - halfH, step, rowChunk, rowFrac, py);

        // Parcours par régions de la couche de surface : chaque tuile n'est lue qu'une fois par rendu.
        final List<int[]> colRuns = runs(colChunk);
        final List<int[]> rowRuns = runs(rowChunk);
        final Sample s = new Sample();
        for (int[] rr : rowRuns) {
            for (int[] cr : colRuns) {
                for (int py = rr[0]; py < rr[1]; py++) {
                    for (int px = cr[0]; px < cr[1]; px++) {
                        int i = py * w + px;
                        hgt[i] = Integer.MIN_VALUE;
                        if (!samplePixel(colChunk[px], colFrac[px], rowChunk[py], rowFrac[py], step, s)) continue;
                        int rgb = s.rgb;
                        boolean water = false;
                        if (rgb < 0) {
                            int c = colorOfBlock(s.blockId);
                            if (c == NO_COLOR) continue;
                            water = (c & WATER_FLAG) != 0;
                            rgb = c & 0xFFFFFF;
                        }
                        out[i] = rgb;
                        hgt[i] = s.y;
                        kind[i] = (byte) (water ? 2 : 1);
                        depth[i] = s.depth;
                    }
                }
            }
        }

        // Ombrage du relief (comme les cartes de Minecraft : plus clair face au nord quand on monte),
        // adouci quand un pixel couvre beaucoup de blocs ; l'eau s'assombrit avec la profondeur.
        final double blocksPerPixel = step > 0 ? 16.0 * step : 16.0 / -step;
        final double slopeScale = 2.0 * Math.sqrt(Math.max(1.0, blocksPerPixel));
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int i = py * w + px;
                if (kind[i] == 0) { out[i] = 0; continue; } // inconnu : transparent
                double f;
                if (kind[i] == 2) {
                    f = depth[i] < 0 ? 0.85 : 1.0 - Math.min(0.45, depth[i] * 0.03);
                } else {
                    int north = py > 0 ? hgt[i - w] : Integer.MIN_VALUE;
                    if (north == Integer.MIN_VALUE || kind[i - w] != 1) f = 0.92;
                    else f = 0.90 + Math.max(-0.14, Math.min(0.10, (hgt[i] - north) / slopeScale));
                }
                out[i] = 0xFF000000 | shade(out[i], f);
            }
        }
        return out;
    }

    /**
     * Coordonnée lue sur un axe pour le pixel à {@code d} pixels du centre : chunk et fraction (0..1)
     * du chunk. À {@code step > 0}, la fraction vaut −1 : l'échantillon se fait au centre de chunks
     * choisis dans le carré du pixel.
     */
    private static void axis(int c, int d, int step, int[] chunk, double[] frac, int idx) {
        if (step > 0) {
            chunk[idx] = c + d * step;
            frac[idx] = -1;
            return;
        }
        int k = -step;
        double b = (d + 0.5) * 16.0 / k;     // centre du pixel, en blocs depuis le bord du chunk central
        int bi = (int) Math.floor(b);
        chunk[idx] = c + Math.floorDiv(bi, 16);
        frac[idx] = (Math.floorMod(bi, 16) + 0.5) / 16.0;
    }

    /** Plages contiguës d'indices dont le chunk tombe dans la même région de surface. */
    private static List<int[]> runs(int[] chunks) {
        List<int[]> out = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= chunks.length; i++) {
            if (i == chunks.length || Math.floorDiv(chunks[i], REGION_CHUNKS) != Math.floorDiv(chunks[start], REGION_CHUNKS)) {
                out.add(new int[] {start, i});
                start = i;
            }
        }
        return out;
    }

    /** Échantillonne un pixel ; à {@code step > 0}, essaie plusieurs chunks du carré couvert par le pixel. */
    private static boolean samplePixel(int chunkX, double fx, int chunkZ, double fz, int step, Sample s) {
        if (step < 0) return sample(chunkX, chunkZ, fx, fz, s);
        if (sample(chunkX + step / 2, chunkZ + step / 2, 0.5, 0.5, s)) return true;
        if (step == 1) return false;
        if (sample(chunkX, chunkZ, 0.5, 0.5, s)) return true;
        int far = step - 1;
        return sample(chunkX + far, chunkZ + far, 0.5, 0.5, s)
                || sample(chunkX + far, chunkZ, 0.5, 0.5, s)
                || sample(chunkX, chunkZ + far, 0.5, 0.5, s);
    }

    /** Surface connue au point {@code (fx, fz)} du chunk {@code (cx, cz)}. */
    private static boolean sample(int cx, int cz, double fx, double fz, Sample s) {
        long packed = Long.MIN_VALUE;
        int res = 0;
        if (SurfaceMapLayer.isReady()) {
            packed = SurfaceMapLayer.surfaceAt(cx, cz, fx, fz);
            if (packed != Long.MIN_VALUE) res = SurfaceMapLayer.resAt(cx, cz, fx, fz);
        }
        if (!s.memoValid || s.memoCx != cx || s.memoCz != cz) {
            s.memoEntry = VoxelLodCache.get(cx, cz);
            s.memoPredicted = s.memoEntry != null && VoxelLodCache.isPredicted(cx, cz);
            s.memoCx = cx;
            s.memoCz = cz;
            s.memoValid = true;
        }
        VoxelLodCache.Entry e = s.memoEntry;
        // Le cache voxel passe devant la couche de surface s'il est plus fin et réel (pas une prédiction).
        if (e != null && (packed == Long.MIN_VALUE || (e.res() > res && !s.memoPredicted))) {
            if (voxelSurface(e, fx, fz, s)) return true;
        }
        if (packed != Long.MIN_VALUE) {
            s.y = (int) (packed >> 32);
            s.blockId = (int) (packed & 0xFFFFFFFFL);
            s.rgb = -1;
            s.depth = -1;
            return true;
        }
        // Dernier recours : la grille de peinture (couleur déjà calculée).
        LodChunkCache.Entry pe = LodChunkCache.get(cx, cz);
        if (pe == null || pe.res <= 0 || pe.heights == null || pe.rArr == null) return false;
        int ix = Math.max(0, Math.min(pe.res - 1, (int) (fx * pe.res)));
        int iz = Math.max(0, Math.min(pe.res - 1, (int) (fz * pe.res)));
        s.y = pe.heightAt(ix, iz);
        s.blockId = -1;
        s.rgb = (channel(pe.rAt(ix, iz)) << 16) | (channel(pe.gAt(ix, iz)) << 8) | channel(pe.bAt(ix, iz));
        s.depth = -1;
        return true;
    }

    /** Surface d'une cellule voxel : le span le plus haut ; son épaisseur donne la profondeur de l'eau. */
    private static boolean voxelSurface(VoxelLodCache.Entry e, double fx, double fz, Sample s) {
        int res = e.res();
        int[] start = e.cellStart(), count = e.cellCount(), y0 = e.spanY0(), y1 = e.spanY1(), bid = e.spanBlockId();
        if (res <= 0 || start == null || count == null || y0 == null || y1 == null || bid == null) return false;
        if (start.length < res * res || count.length < res * res) return false;
        int gx = Math.max(0, Math.min(res - 1, (int) (fx * res)));
        int gz = Math.max(0, Math.min(res - 1, (int) (fz * res)));
        int cell = gz * res + gx;
        int a = start[cell], c = count[cell];
        if (c <= 0 || a < 0 || a + c > y1.length || a + c > bid.length || a + c > y0.length) return false;
        int best = -1;
        for (int i = a; i < a + c; i++) if (best < 0 || y1[i] > y1[best]) best = i;
        if (best < 0) return false;
        s.y = y1[best];
        s.blockId = bid[best];
        s.rgb = -1;
        s.depth = y1[best] - y0[best] + 1;
        return true;
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    private static int shade(int rgb, double f) {
        int r = Math.max(0, Math.min(255, (int) Math.round(((rgb >> 16) & 0xFF) * f)));
        int g = Math.max(0, Math.min(255, (int) Math.round(((rgb >> 8) & 0xFF) * f)));
        int b = Math.max(0, Math.min(255, (int) Math.round((rgb & 0xFF) * f)));
        return (r << 16) | (g << 8) | b;
    }

    // ═══ Couleurs des blocs ════════════════════════════════════════════════

    /** Couleur par identifiant de bloc : RGB, plus {@link #WATER_FLAG} pour l'eau. */
    private static final ConcurrentHashMap<Integer, Integer> COLORS = new ConcurrentHashMap<>();
    private static final int WATER_FLAG = 1 << 24;
    /** Bloc sans couleur (air, identifiant inconnu) : le pixel reste inconnu. */
    private static final int NO_COLOR = -1;
    /** Monde pour lequel {@link #COLORS} a été rempli. */
    private static Object colorsLevel = null;
    /** Position passée au calcul de la couleur carte (indépendante de la position pour les blocs usuels). */
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    private static int colorOfBlock(int blockId) {
        if (blockId < 0) return NO_COLOR;
        return COLORS.computeIfAbsent(blockId, LodMapSource::computeColor);
    }

    /** Couleur « carte » du bloc, repli sur la moyenne de sa texture (sans teinte), sinon gris. */
    private static int computeColor(int blockId) {
        BlockState st;
        try {
            st = BuiltInRegistries.BLOCK.byId(blockId).defaultBlockState();
        } catch (Throwable t) {
            return NO_COLOR;
        }
        try {
            if (st.isAir()) return NO_COLOR;
            if (st.getFluidState().is(FluidTags.WATER)) return WATER_FLAG | WATER_RGB;
        } catch (Throwable ignored) {}
        try {
            MapColor mapColor = st.getMapColor(Minecraft.getInstance().level, ORIGIN);
            if (mapColor != null && mapColor != MapColor.NONE) return mapColor.col & 0xFFFFFF;
        } catch (Throwable ignored) {
            // état exotique : on tente la texture
        }
        try {
            int base = LodBlockColor.baseColorOf(st);
            if (base >= 0) return base & 0xFFFFFF;
        } catch (Throwable ignored) {}
        return 0x808080;
    }
}
