package fr.lordatra.lordatra.client;

import fr.lordatra.lordatra.LordaTra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration client LordaTra — persistée dans config/lordatra.properties.
 *
 * 1. PERFORMANCE — combien de threads de génération background ?
 *    AUTO  : utilise le résultat du benchmark CPU (2 par défaut tant qu'il n'est pas mesuré)
 *    ECO   : 2 workers
 *    TURBO : 8 workers
 *
 * 2. AFFICHAGE — quoi montrer dans le chat / action bar ?
 *    DEV      : chat + action bar
 *    STREAMER : action bar seulement
 *    DISCRET  : chat et action bar masqués
 *
 * Toute modification passant par un setter persistant est sauvegardée immédiatement.
 */
public final class LordaTraConfig {

    private static final Path CONFIG_FILE = Paths.get("config", "lordatra.properties");
    private static final LordaTraConfig INSTANCE = new LordaTraConfig();

    public static LordaTraConfig get() { return INSTANCE; }

    // ── Modes de performance ──────────────────────────────────────────────────

    public enum PerformanceMode {
        /** Nombre de slots choisi par le benchmark CPU. */
        AUTO(0),

        /** 2 workers. */
        ECO(2),

        /** 8 workers. */
        TURBO(8);

        /**
         * Nombre de threads de génération background.
         * 0 = déterminé par le benchmark automatique.
         */
        public final int threadCount;

        PerformanceMode(int threadCount) { this.threadCount = threadCount; }
    }

    // ── Modes d'affichage ─────────────────────────────────────────────────────

    public enum DisplayMode {
        /** Chat et action bar. */
        DEV,
        /** Action bar uniquement. */
        STREAMER,
        /** Chat et action bar masqués. */
        DISCRET
    }

    // ── État ──────────────────────────────────────────────────────────────────

    private volatile PerformanceMode perfMode    = PerformanceMode.AUTO;
    private volatile DisplayMode     displayMode = DisplayMode.DEV;

    /** Overlay grille chunks. Défaut off. */
    private volatile boolean gridOverlay = false;

    /** Pré-génération LOD background. Défaut on. */
    private volatile boolean lodPregen = true;

    /** Rayon de pré-génération LOD, en chunks depuis le joueur. Défaut 384,
        plage {@link #PREGEN_RADIUS_MIN}..{@link #PREGEN_RADIUS_MAX}. */
    private volatile int lodPregenRadius = 384;
    public static final int PREGEN_RADIUS_MIN = 32;
    public static final int PREGEN_RADIUS_MAX = 1024;

    /** Distance de vue LOD en chunks — défaut 48, plage 16..1024. */
    private volatile int lodViewDistance = 48;
    public static final int VIEW_DIST_MIN = 16;
    public static final int VIEW_DIST_MAX = 1024;

    /** Render distance auto. OFF par défaut. */
    private volatile boolean autoRenderDistance = false;
    public boolean isAutoRenderDistance() { return autoRenderDistance; }
    public void setAutoRenderDistance(boolean v) { autoRenderDistance = v; save(); }

    /** Formes possibles pour la minimap : rond, carré, rectangle. */
    public enum MinimapShape { ROND, CARRE, RECTANGLE }

    /** Côté de l'écran où la minimap s'ancre. */
    public enum MinimapSide  { DROITE, GAUCHE }

    /** Niveau de zoom minimap. Persistant. Défaut 1. */
    private volatile int minimapZoom = 1;
    public int getMinimapZoom() { return minimapZoom; }
    /** Set + save si la valeur change. */
    public void setMinimapZoom(int v) {
        if (minimapZoom == v) return;
        minimapZoom = v;
        save();
    }

    /** Forme actuelle de la minimap — persistant. */
    private volatile MinimapShape minimapShape = MinimapShape.CARRE;
    /** Côté de l'écran de la minimap — persistant. */
    private volatile MinimapSide  minimapSide  = MinimapSide.DROITE;

    public MinimapShape getMinimapShape() { return minimapShape; }
    public MinimapSide  getMinimapSide()  { return minimapSide;  }

    public void setMinimapShape(MinimapShape v) {
        if (v == null || minimapShape == v) return;
        minimapShape = v;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] Forme de la minimap → {}", v);
    }
    public void setMinimapSide(MinimapSide v) {
        if (v == null || minimapSide == v) return;
        minimapSide = v;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] Côté de la minimap → {}", v);
    }

    /** Passe à la forme suivante dans l'ordre de l'enum (rond → carré → rectangle → rond). */
    public void cycleMinimapShape() {
        MinimapShape[] all = MinimapShape.values();
        setMinimapShape(all[(minimapShape.ordinal() + 1) % all.length]);
    }

    /** Alterne entre DROITE / GAUCHE. */
    public void cycleMinimapSide() {
        MinimapSide[] all = MinimapSide.values();
        setMinimapSide(all[(minimapSide.ordinal() + 1) % all.length]);
    }

    /** Minimap globale ON/OFF. Persistant. Défaut true. */
    private volatile boolean minimap = true;
    public boolean isMinimap() { return minimap; }
    public void setMinimap(boolean v) {
        if (minimap == v) return;
        minimap = v;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] Minimap → {}", v ? "ON" : "OFF");
    }

    /** Mode overlay FPS : 0 = off, cycle sur 0/1/2. Persistant. */
    private volatile int fpsOverlay = 0;
    public int  getFpsOverlay() { return fpsOverlay; }
    public void cycleFpsOverlay() {
        fpsOverlay = (fpsOverlay + 1) % 3;
        save();
    }

    /** Rayon TEXTURÉ des LODs en chunks autour du joueur.
        Défaut = 6 chunks, plage 0..64. */
    private volatile int lodTexturedRadius = 6;
    public static final int TEX_RADIUS_MIN = 0;
    public static final int TEX_RADIUS_MAX = 64;

    /** Toggle global LOD. Défaut on. */
    private volatile boolean lodEnabled = true;

    /** Tiers de détail LOD. ON par défaut. */
    private volatile boolean lodDetailTiers = true;

    /** Liste de substrings de packs/shaders, stockée en CSV. Défaut "vibrant". */
    private volatile String lodShaderBlocklist =
            "vibrant";

    // ── Constructor + persistence ─────────────────────────────────────────────

    private LordaTraConfig() { load(); }

    // ── API publique ──────────────────────────────────────────────────────────

    public PerformanceMode getPerfMode() { return perfMode; }
    public DisplayMode     getDisplayMode() { return displayMode; }

    /**
     * Overlay grille chunks.
     * Par défaut false.
     */
    public boolean isGridOverlay() { return gridOverlay; }

    /** Pré-génération LOD active ? */
    public boolean isLodPregen() { return lodPregen; }

    /** Rayon de pré-gen LOD en chunks, autour du joueur. */
    public int getLodPregenRadius() { return lodPregenRadius; }

    /** LODs texturés ON/OFF. */
    public boolean isLodTextured() { return lodTextured; }

    /** État "advanced" lu depuis les clés préfixées {@code adv.} du properties. */
    private final Map<String, Boolean> advanced =
            new ConcurrentHashMap<>();
    /** Récupère l'état pour {@code key}. Retourne
        {@code null} si la clé n'est pas dans le properties. */
    public Boolean getAdvanced(String key) { return advanced.get(key); }

    /** Set + persist. */
    public void setAdvanced(String key, boolean value) {
        advanced.put(key, value);
        save();
    }

    private volatile boolean lodTextured = true;

    /** Set in-process + persist. */
    public void setLodTextured(boolean on) {
        if (lodTextured == on) return;
        lodTextured = on;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] LOD textured → {}", on ? "ON" : "OFF");
    }

    /** Set in-process + persist le rayon texturé LOD (toujours sauvegardé, 0 légal). */
    public void setLodTexturedRadius(int chunks) {
        int clamped = Math.max(TEX_RADIUS_MIN, Math.min(TEX_RADIUS_MAX, chunks));
        boolean changed = (lodTexturedRadius != clamped);
        lodTexturedRadius = clamped;
        save();
        if (changed)
            LordaTra.LOGGER.info("[LordaTraConfig] LOD textured radius → {} chunks", clamped);
    }

    /** Set sans persist. Retourne true si la valeur a changé. */
    public boolean setLodTexturedRadiusLive(int chunks) {
        int clamped = Math.max(TEX_RADIUS_MIN, Math.min(TEX_RADIUS_MAX, chunks));
        if (lodTexturedRadius == clamped) return false;
        lodTexturedRadius = clamped;
        return true;
    }

    /** Lecture du rayon de l'anneau texturé LOD. */
    public int getLodTexturedRadius() { return lodTexturedRadius; }

    // ── Fog start (% de VD où commence le brouillard) ─────────────────────────
    private volatile int fogStartPercent = 30;
    public static final int FOG_START_MIN = 5;
    public static final int FOG_START_MAX = 95;
    /** % de la view distance où commence le fog. Défaut 30%. */
    public int getFogStartPercent() { return fogStartPercent; }
    /** Set sans persist. Retourne true si la valeur a changé. */
    public boolean setFogStartPercentLive(int pct) {
        int clamped = Math.max(FOG_START_MIN, Math.min(FOG_START_MAX, pct));
        if (fogStartPercent == clamped) return false;
        fogStartPercent = clamped;
        return true;
    }
    /** Set + persist. */
    public void setFogStartPercent(int pct) {
        setFogStartPercentLive(pct);
        save();
    }

    public boolean isLodEnabled()    { return lodEnabled; }

    /** Tiers de détail ON/OFF. ON par défaut. */
    public boolean isLodDetailTiers(){ return lodDetailTiers; }

    /** Liste CSV des substrings de packs/shaders. */
    public String getLodShaderBlocklist() { return lodShaderBlocklist; }

    /** Distance de vue LOD en chunks (plage {@link #VIEW_DIST_MIN}..{@link #VIEW_DIST_MAX}). */
    public int getLodViewDistance() { return lodViewDistance; }

    /**
     * Retourne le nombre de threads à utiliser dans le pool de génération.
     * En AUTO : consulte {@link CpuBenchmark} (2 si pas encore mesuré).
     * En ECO / TURBO : retourne directement le nombre du mode.
     */
    public int getEffectiveThreadCount() {
        if (perfMode == PerformanceMode.AUTO) {
            int benchResult = CpuBenchmark.getLastResult();
            return benchResult > 0 ? benchResult : 2; // 2 = fallback si benchmark pas encore lancé
        }
        return perfMode.threadCount;
    }

    /** Vrai si les messages de chat doivent être supprimés (modes STREAMER et DISCRET). */
    public boolean isSilentChat() {
        return displayMode != DisplayMode.DEV;
    }

    /** Vrai si l'action bar live doit apparaître (modes DEV et STREAMER). */
    public boolean isActionBarVisible() {
        return displayMode != DisplayMode.DISCRET;
    }

    /**
     * Applique un nouveau mode de performance en mémoire + persiste.
     */
    public void setPerfMode(PerformanceMode mode) {
        if (perfMode == mode) return;
        perfMode = mode;
        save();
        if (mode == PerformanceMode.AUTO) {
            int bench = CpuBenchmark.getLastResult();
            LordaTra.LOGGER.info("[LordaTraConfig] Performance mode → AUTO ({} slots, benchmark={})",
                    getEffectiveThreadCount(), bench > 0 ? bench + " mesuré" : "pas encore effectué");
        } else {
            LordaTra.LOGGER.info("[LordaTraConfig] Performance mode → {} ({} workers)", mode, mode.threadCount);
        }
    }

    public void setDisplayMode(DisplayMode mode) {
        if (displayMode == mode) return;
        displayMode = mode;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] Display mode → {}", mode);
    }

    public void setGridOverlay(boolean on) {
        if (gridOverlay == on) return;
        gridOverlay = on;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] Grid overlay → {}", on ? "ON" : "OFF");
    }

    /** Toggle la grille chunks et retourne le nouvel état. */
    public boolean toggleGridOverlay() { setGridOverlay(!gridOverlay); return gridOverlay; }

    public void setLodPregen(boolean on) {
        if (lodPregen == on) return;
        lodPregen = on;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] LOD pregen → {}", on ? "ON" : "OFF");
    }

    public void setLodPregenRadius(int radius) {
        int clamped = Math.max(PREGEN_RADIUS_MIN, Math.min(PREGEN_RADIUS_MAX, radius));
        if (lodPregenRadius == clamped) return;
        lodPregenRadius = clamped;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] LOD pregen radius → {} chunks", clamped);
    }

    public void setLodEnabled(boolean on) {
        if (lodEnabled == on) return;
        lodEnabled = on;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] LOD global → {}", on ? "ON" : "OFF");
    }

    public void setLodDetailTiers(boolean on) {
        if (lodDetailTiers == on) return;
        lodDetailTiers = on;
        save();
        LordaTra.LOGGER.info("[LordaTraConfig] LOD detail tiers → {}", on ? "ON" : "OFF");
    }

    /** Set sans persist. Retourne true si la valeur a changé. */
    public boolean setLodViewDistanceLive(int chunks) {
        int clamped = Math.max(VIEW_DIST_MIN, Math.min(VIEW_DIST_MAX, chunks));
        if (lodViewDistance == clamped) return false;
        lodViewDistance = clamped;
        return true;
    }

    /** Set LOD view distance + persist immédiatement. */
    public void setLodViewDistance(int chunks) {
        int clamped = Math.max(VIEW_DIST_MIN, Math.min(VIEW_DIST_MAX, chunks));
        boolean changed = (lodViewDistance != clamped);
        lodViewDistance = clamped;
        save();
        if (changed) LordaTra.LOGGER.info("[LordaTraConfig] LOD view distance → {} chunks", clamped);
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private void load() {
        if (!Files.exists(CONFIG_FILE)) return;
        try {
            Properties p = new Properties();
            try (BufferedReader r = Files.newBufferedReader(CONFIG_FILE)) { p.load(r); }
            try { perfMode = PerformanceMode.valueOf(p.getProperty("perf_mode", "AUTO")); }
            catch (IllegalArgumentException ignored) { perfMode = PerformanceMode.AUTO; }
            try { displayMode = DisplayMode.valueOf(p.getProperty("display_mode", "DEV")); }
            catch (IllegalArgumentException ignored) {}
            gridOverlay        = Boolean.parseBoolean(p.getProperty("grid_overlay", "false"));
            lodPregen          = Boolean.parseBoolean(p.getProperty("lod_pregen", "true"));
            lodTextured        = Boolean.parseBoolean(p.getProperty("lod_textured", "true"));
            try {
                int r = Integer.parseInt(p.getProperty("lod_pregen_radius", "384").trim());
                lodPregenRadius = Math.max(PREGEN_RADIUS_MIN, Math.min(PREGEN_RADIUS_MAX, r));
            } catch (NumberFormatException ignored) {}

            // Paramètres overlay LOD.
            lodEnabled         = Boolean.parseBoolean(p.getProperty("lod_enabled", "true"));
            lodDetailTiers     = Boolean.parseBoolean(p.getProperty("lod_detail_tiers", "true"));
            lodShaderBlocklist = p.getProperty("lod_shader_blocklist", "vibrant").trim();
            try {
                int v = Integer.parseInt(p.getProperty("lod_view_distance", "48").trim());
                lodViewDistance = Math.max(VIEW_DIST_MIN, Math.min(VIEW_DIST_MAX, v));
            } catch (NumberFormatException ignored) {}

            // Render distance auto.
            autoRenderDistance = Boolean.parseBoolean(p.getProperty("auto_render_distance", "false"));

            // Visibilité minimap. Default true.
            minimap = Boolean.parseBoolean(p.getProperty("minimap", "true"));

            // Zoom minimap. Default 1.
            try { minimapZoom = Integer.parseInt(p.getProperty("minimap_zoom", "1")); }
            catch (Throwable ignored) { minimapZoom = 1; }

            // Forme + côté minimap.
            try { minimapShape = MinimapShape.valueOf(p.getProperty("minimap_shape", "CARRE")); }
            catch (Throwable ignored) { minimapShape = MinimapShape.CARRE; }
            try { minimapSide = MinimapSide.valueOf(p.getProperty("minimap_side", "DROITE")); }
            catch (Throwable ignored) { minimapSide = MinimapSide.DROITE; }

            // Fog start % (5..95).
            try {
                int fs = Integer.parseInt(p.getProperty("fog_start_percent", "30").trim());
                fogStartPercent = Math.max(FOG_START_MIN, Math.min(FOG_START_MAX, fs));
            } catch (NumberFormatException ignored) {}

            // État "advanced" : clés préfixées `adv.` dans le properties.
            advanced.clear();
            for (String name : p.stringPropertyNames()) {
                if (!name.startsWith("adv.")) continue;
                advanced.put(name.substring(4), Boolean.parseBoolean(p.getProperty(name)));
            }

            // Overlay FPS — persisté comme int 0/1/2.
            try {
                int fo = Integer.parseInt(p.getProperty("fps_overlay", "0").trim());
                fpsOverlay = Math.max(0, Math.min(2, fo));
            } catch (NumberFormatException ignored) {}

            try {
                int tr = Integer.parseInt(p.getProperty("lod_textured_radius", "6").trim());
                lodTexturedRadius = Math.max(TEX_RADIUS_MIN, Math.min(TEX_RADIUS_MAX, tr));
            } catch (NumberFormatException ignored) {}
            // Restaure le résultat benchmark mis en cache.
            try {
                int cached = Integer.parseInt(p.getProperty("auto_slots", "-1").trim());
                if (cached > 0) {
                    CpuBenchmark.injectCachedResult(cached);
                    LordaTra.LOGGER.info("[LordaTraConfig] AUTO slots restaurés depuis cache : {} slots.", cached);
                }
            } catch (NumberFormatException ignored) {}
            LordaTra.LOGGER.info("[LordaTraConfig] Loaded: perf={} display={} effectiveSlots={}",
                    perfMode, displayMode, getEffectiveThreadCount());
        } catch (IOException e) {
            LordaTra.LOGGER.warn("[LordaTraConfig] Could not read {}: {}", CONFIG_FILE, e.getMessage());
        }
    }

    public void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            Properties p = new Properties();
            p.setProperty("perf_mode",    perfMode.name());
            p.setProperty("display_mode", displayMode.name());
            p.setProperty("grid_overlay", String.valueOf(gridOverlay));
            p.setProperty("lod_pregen",   String.valueOf(lodPregen));
            p.setProperty("lod_textured", String.valueOf(lodTextured));
            p.setProperty("lod_pregen_radius", String.valueOf(lodPregenRadius));
            p.setProperty("lod_enabled",       String.valueOf(lodEnabled));
            p.setProperty("lod_detail_tiers",  String.valueOf(lodDetailTiers));
            p.setProperty("lod_shader_blocklist", lodShaderBlocklist != null ? lodShaderBlocklist : "");
            p.setProperty("lod_view_distance", String.valueOf(lodViewDistance));
            p.setProperty("lod_textured_radius", String.valueOf(lodTexturedRadius));
            p.setProperty("fps_overlay", String.valueOf(fpsOverlay));
            p.setProperty("auto_render_distance", String.valueOf(autoRenderDistance));
            p.setProperty("minimap", String.valueOf(minimap));
            p.setProperty("minimap_zoom", String.valueOf(minimapZoom));
            p.setProperty("minimap_shape", minimapShape.name());
            p.setProperty("minimap_side", minimapSide.name());
            p.setProperty("fog_start_percent", String.valueOf(fogStartPercent));
            // État "advanced" (clés préfixées `adv.`).
            for (Map.Entry<String, Boolean> e : advanced.entrySet()) {
                p.setProperty("adv." + e.getKey(), String.valueOf(e.getValue()));
            }
            // Persister le résultat benchmark — évite de relancer le benchmark à chaque login.
            int benchSlots = CpuBenchmark.getLastResult();
            if (benchSlots > 0) {
                p.setProperty("auto_slots", String.valueOf(benchSlots));
            }

            try (BufferedWriter w = Files.newBufferedWriter(CONFIG_FILE)) {
                p.store(w, "LordaTra client configuration\n" +
                        "perf_mode = AUTO (recommande) | ECO (2 workers) | TURBO (8 workers)\n" +
                        "display_mode = DEV | STREAMER | DISCRET\n" +
                        "auto_slots = resultat du benchmark CPU (ne pas modifier manuellement)");
            }
        } catch (IOException e) {
            LordaTra.LOGGER.warn("[LordaTraConfig] Could not save: {}", e.getMessage());
        }
    }

}
