package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * LordaTraServerConfig — configuration serveur persistée dans
 * {@code config/lordatra-server.properties}.
 *
 * <h3>Paramètre "anarchicGeneration"</h3>
 * <ul>
 *   <li>{@code false} (défaut) — mode PRO : attente des heightmaps voisines
 *       avant de dispatcher, pour un terrain cohérent.</li>
 *   <li>{@code true} — mode anarchique : des seams sont possibles en multijoueur.</li>
 * </ul>
 *
 * <p>Le fichier est lu au démarrage ; s'il n'existe pas, il est créé avec les valeurs par défaut.
 */
public final class LordaTraServerConfig {

    /**
     * This is a relative path, resolved against the server process's working directory.
     */
    private static final Path CONFIG_FILE = Paths.get("config", "lordatra-server.properties");

    /**
     * CONFIG_FILE must stay declared above this line. Static fields initialise in source order,
     * and this constructor already runs load() and save(). If the order were swapped, both would
     * see a null path.
     */
    private static final LordaTraServerConfig INSTANCE = new LordaTraServerConfig();

    /**
     * The first call triggers class initialisation, which reads the file, or creates it if it does
     * not exist yet.
     */
    public static LordaTraServerConfig get() { return INSTANCE; }

    // ── Valeurs actives (volatile pour accès thread-safe) ─────────────────────

    /** {@code true} = mode anarchique (pas d'attente voisins), {@code false} = mode PRO (défaut). */
    private volatile boolean anarchicGeneration = false;

    /**
     * Timeout max (ms) d'attente des heightmaps voisines avant de dispatcher en mode PRO.
     * Borné à 0–2000. Défaut : 200 ms.
     */
    private volatile int neighborWaitMaxMs = 200;

    /**
     * Intervalle de polling (ms) du cache des voisins en mode PRO.
     * Borné à 10–500. Défaut : 20 ms.
     */
    private volatile int neighborPollIntervalMs = 20;

    /**
     * Kick les joueurs qui n'ont pas le mod client LordaTra installé.
     * {@code true} (défaut) = seuls les joueurs avec LordaTra côté client sont autorisés.
     * {@code false} = tout le monde peut se connecter.
     */
    private volatile boolean workerKickEnabled = true;

    /**
     * Nombre de secondes accordées au client pour envoyer son premier heartbeat
     * avant d'être kické. Borné à 5–120. Défaut : 20 secondes.
     */
    private volatile int workerKickDelaySeconds = 20;

    /**
     * Bypass OPs : les opérateurs de niveau >= 2 ne sont jamais kickés, même sans le mod client.
     * Défaut : {@code true}.
     */
    private volatile boolean opBypassKick = true;

    /**
     * Autorise la distribution de chunks aux clients.
     * {@code false} (défaut) = génération 100% serveur, mode sûr pour les packs modés.
     * {@code true} = réservé au vanilla / sans mod worldgen tiers (risque d'incohérence sinon).
     */
    private volatile boolean distributionEnabled = false;

    // ── Chunk streaming ───────────────────────────────────────────────────────
    /** Rayon (chunks) du streaming terrain. Borné à 8–512. Défaut 128. */
    private volatile int lodStreamRadius = 128;

    // ── Anneaux LOD (Full Map) — curseur de génération persisté ───────────────
    /** Numéro d'anneau courant du backfill de l'atlas. */
    private volatile int atlasBackfillRing = 0;
    /** Index dans l'anneau courant du backfill de l'atlas. */
    private volatile int atlasBackfillRingIdx = 0;
    /** Demande de re-scan de l'atlas ; consommée par {@link #clearAtlasRescan()}. */
    private volatile boolean atlasRescan = false;

    // ── Pré-génération de fond ────────────────────────────────────────────────
    /** Active la pré-génération de fond. Défaut : {@code true}. */
    private volatile boolean backgroundPregenEnabled = true;

    /** Active la physique custom de gravité. Défaut : {@code true}. */
    private volatile boolean gravityEnabled = true;

    /** Rayon cible (en chunks) de la pré-génération de fond de l'Overworld. Défaut 625. */
    private volatile int bgRadiusOverworld = 625;
    /** Rayon cible (en chunks) de la pré-génération de fond du Nether. Défaut 94. */
    private volatile int bgRadiusNether = 94;
    /** Rayon cible (en chunks) de la pré-génération de fond de l'End. Défaut 313. */
    private volatile int bgRadiusEnd = 313;

    /** Curseur de la pré-gen de fond, par dimension (anneau + index dans l'anneau). */
    private volatile int bgRingOverworld = 0;
    private volatile int bgRingIdxOverworld = 0;

    private volatile int bgRingNether = 0;
    private volatile int bgRingIdxNether = 0;
    private volatile int bgRingEnd = 0;
    private volatile int bgRingIdxEnd = 0;

    // ── Constructor ───────────────────────────────────────────────────────────

    private LordaTraServerConfig() {
        // Field initialisers have already run at this point, so every key that is missing or
        // unparsable keeps its declared default. load() only overwrites what the file supplies.
        load();
    }

    // ── Accesseurs ────────────────────────────────────────────────────────────

    /** {@code true} = mode anarchique, {@code false} = mode pro (défaut). */
    public boolean isAnarchicGeneration() { return anarchicGeneration; }

    /** Timeout max (ms) d'attente voisins avant de dispatcher quand même. */
    public int getNeighborWaitMaxMs() { return neighborWaitMaxMs; }

    /** Intervalle de polling (ms) du scan des voisins en attente. */
    public int getNeighborPollIntervalMs() { return neighborPollIntervalMs; }

    /** {@code true} = kick les joueurs sans mod LordaTra client après {@link #getWorkerKickDelaySeconds()}s. */
    public boolean isWorkerKickEnabled() { return workerKickEnabled; }

    /** Secondes accordées au client pour envoyer le premier heartbeat. */
    public int getWorkerKickDelaySeconds() { return workerKickDelaySeconds; }

    /** {@code true} = les OPs (permission >= 2) sont exemptés du kick. */
    public boolean isOpBypassKick() { return opBypassKick; }

    /** {@code true} = distribution de chunks aux clients active. {@code false} = 100% server-side. */
    public boolean isDistributionEnabled() { return distributionEnabled; }

    /** Rayon (chunks) du streaming terrain. */
    public int getLodStreamRadius() { return lodStreamRadius; }

    /** Anneau LOD courant du backfill d'anneaux. */
    public int getAtlasBackfillRing() { return atlasBackfillRing; }

    /** Index dans l'anneau courant du backfill d'anneaux. */
    public int getAtlasBackfillRingIndex() { return atlasBackfillRingIdx; }

    /** Met à jour le curseur de génération des anneaux LOD (écrit au prochain {@link #save()}). */
    public void setAtlasBackfillCursor(int ring, int ringIndex) {
        atlasBackfillRing = ring;
        atlasBackfillRingIdx = ringIndex;
    }

    /** {@code true} si un re-scan de l'atlas est demandé. */
    public boolean isAtlasRescan() { return atlasRescan; }

    /** Consomme le re-scan : curseur à (0,0), flag remis à false, persisté. */
    public void clearAtlasRescan() {
        // The flag and the cursor are reset together and then saved. Otherwise a restart would
        // either repeat the rescan or resume the old cursor. Within this class, atlasRescan only
        // becomes true through load().
        atlasRescan = false;
        atlasBackfillRing = 0;
        atlasBackfillRingIdx = 0;
        save();
    }

    /** {@code true} = pré-génération de fond active. */
    public boolean isBackgroundPregenEnabled() { return backgroundPregenEnabled; }

    /** {@code true} = physique custom de gravité active. */
    public boolean isGravityEnabled() { return gravityEnabled; }

    /** Rayon cible (chunks) de la pré-gen de fond pour cette dimension (0 = aucun). */
    public int getBackgroundPregenRadiusChunks(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
        if (net.minecraft.world.level.Level.NETHER.equals(dim)) return bgRadiusNether;
        if (net.minecraft.world.level.Level.END.equals(dim))    return bgRadiusEnd;
        if (net.minecraft.world.level.Level.OVERWORLD.equals(dim)) return bgRadiusOverworld;
        // Any dimension other than the three vanilla ones gets radius 0.
        return 0;   // autres dims : jamais de pré-gen de fond
    }

    /** Anneau courant de la pré-gen de fond. */
    public int getBackgroundPregenRing(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
        if (net.minecraft.world.level.Level.NETHER.equals(dim)) return bgRingNether;
        if (net.minecraft.world.level.Level.END.equals(dim))    return bgRingEnd;
        // Unlike the radius getter, any dimension that is not Nether or End reads the Overworld
        // cursor.
        return bgRingOverworld;
    }

    /** Index dans l'anneau courant de la pré-gen de fond. */
    public int getBackgroundPregenRingIndex(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
        if (net.minecraft.world.level.Level.NETHER.equals(dim)) return bgRingIdxNether;
        if (net.minecraft.world.level.Level.END.equals(dim))    return bgRingIdxEnd;
        return bgRingIdxOverworld;
    }

    /** Met à jour le curseur de la pré-gen de fond (écrit au prochain {@link #save()}). */
    public void setBackgroundPregenCursor(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                                          int ring, int ringIndex) {
        if (net.minecraft.world.level.Level.NETHER.equals(dim)) {
            bgRingNether = ring; bgRingIdxNether = ringIndex;
        } else if (net.minecraft.world.level.Level.END.equals(dim)) {
            bgRingEnd = ring; bgRingIdxEnd = ringIndex;
        } else {
            // Likewise, any dimension that is not Nether or End writes into the Overworld cursor
            // fields.
            bgRingOverworld = ring; bgRingIdxOverworld = ringIndex;
        }
    }

    // ── Setters ───────────────────────────────────────────────────────────────

    /** Active/désactive le mode anarchique. Persiste la nouvelle valeur dans le fichier. */
    public void setAnarchicGeneration(boolean v) {
        // When the value is unchanged, this returns early with no save and no warning. The other
        // setters always save and log, even when the value is the same.
        if (this.anarchicGeneration == v) return;
        this.anarchicGeneration = v;
        save();
        LordaTra.LOGGER.warn("[LordaTraServerConfig] anarchicGeneration → {} {}",
                v, v ? "(mode ANARCHIQUE — seams possibles en multi)" : "(mode PRO — terrain cohérent)");
    }

    /** Change le timeout max d'attente voisins. Min 0 ms, max 2000 ms. */
    public void setNeighborWaitMaxMs(int ms) {
        // Same 0–2000 clamp as in load(), so -5 becomes 0 and 3000 becomes 2000.
        if (ms < 0) ms = 0;
        if (ms > 2000) ms = 2000;
        this.neighborWaitMaxMs = ms;
        save();
        LordaTra.LOGGER.info("[LordaTraServerConfig] neighborWaitMaxMs → {} ms", ms);
    }

    /** Active/désactive le kick des joueurs sans mod LordaTra. */
    public void setWorkerKickEnabled(boolean v) {
        this.workerKickEnabled = v;
        save();
        LordaTra.LOGGER.info("[LordaTraServerConfig] workerKickEnabled → {}", v);
    }

    /** Délai en secondes accordé au client pour envoyer son premier heartbeat. */
    public void setWorkerKickDelaySeconds(int s) {
        // Same 5–120 clamp as in load().
        if (s < 5)   s = 5;
        if (s > 120) s = 120;
        this.workerKickDelaySeconds = s;
        save();
        LordaTra.LOGGER.info("[LordaTraServerConfig] workerKickDelaySeconds → {}s", s);
    }

    /** Bypass OPs : les admins (perm >= 2) sont-ils exemptés du kick ? */
    public void setOpBypassKick(boolean v) {
        this.opBypassKick = v;
        save();
        LordaTra.LOGGER.info("[LordaTraServerConfig] opBypassKick → {}", v);
    }

    // ── I/O ───────────────────────────────────────────────────────────────────

    private void load() {
        if (!Files.exists(CONFIG_FILE)) {
            // On first start, the file is written with all defaults, so every key shows up for
            // editing.
            save(); // crée le fichier avec les valeurs par défaut
            return;
        }
        try {
            Properties p = new Properties();
            try (BufferedReader r = Files.newBufferedReader(CONFIG_FILE)) {
                p.load(r);
            }
            // Boolean.parseBoolean returns true only for "true", ignoring case. A typo such as
            // "yes" or "1" therefore reads as false, even for keys whose default is true.
            this.anarchicGeneration = Boolean.parseBoolean(p.getProperty("anarchicGeneration", "false").trim());

            // The field is assigned only if parsing succeeds. On a NumberFormatException it keeps
            // its previous value, which here is the declared default. Out-of-range values are
            // clamped, so "5000" becomes 2000 and "-3" becomes 0.
            try {
                this.neighborWaitMaxMs = Integer.parseInt(
                        p.getProperty("neighborWaitMaxMs", "200").trim());
                if (neighborWaitMaxMs < 0)    neighborWaitMaxMs = 0;
                if (neighborWaitMaxMs > 2000) neighborWaitMaxMs = 2000;
            } catch (NumberFormatException ignored) {}

            // Clamped to 10–500, so "0" becomes 10 and "900" becomes 500.
            try {
                this.neighborPollIntervalMs = Integer.parseInt(
                        p.getProperty("neighborPollIntervalMs", "20").trim());
                if (neighborPollIntervalMs < 10)  neighborPollIntervalMs = 10;
                if (neighborPollIntervalMs > 500) neighborPollIntervalMs = 500;
            } catch (NumberFormatException ignored) {}

            this.workerKickEnabled = Boolean.parseBoolean(
                    p.getProperty("workerKickEnabled", "true").trim());
            this.opBypassKick = Boolean.parseBoolean(
                    p.getProperty("opBypassKick", "true").trim());

            this.distributionEnabled = Boolean.parseBoolean(
                    p.getProperty("distributionEnabled", "false").trim());

            this.gravityEnabled = Boolean.parseBoolean(
                    p.getProperty("gravityEnabled", "true").trim());

            // neighborPollIntervalMs, distributionEnabled, gravityEnabled, lodStreamRadius,
            // backgroundPregenEnabled and the radii have no setter. They change only by editing
            // the file and reloading the class, which in practice means restarting.
            this.lodStreamRadius    = parseIntSafe(p, "lodStreamRadius",     128, 8, 512);
            // Cursors are clamped to at least 0, so a negative value in the file restarts that
            // cursor at 0 instead of failing.
            this.atlasBackfillRing   = parseIntSafe(p, "atlasBackfillRing",    0, 0, Integer.MAX_VALUE);
            this.atlasBackfillRingIdx = parseIntSafe(p, "atlasBackfillRingIdx", 0, 0, Integer.MAX_VALUE);
            this.atlasRescan         = Boolean.parseBoolean(p.getProperty("atlasRescan", "false").trim());

            this.backgroundPregenEnabled = Boolean.parseBoolean(
                    p.getProperty("backgroundPregenEnabled", "true").trim());
            // Radii are clamped to 0–100000 chunks, so a value of 0 disables background pregen for
            // that dimension.
            this.bgRadiusOverworld   = parseIntSafe(p, "bgRadiusOverworld",  625, 0, 100000);
            this.bgRadiusNether      = parseIntSafe(p, "bgRadiusNether",      94, 0, 100000);
            this.bgRadiusEnd         = parseIntSafe(p, "bgRadiusEnd",        313, 0, 100000);
            this.bgRingOverworld     = parseIntSafe(p, "bgRingOverworld",     0, 0, Integer.MAX_VALUE);
            this.bgRingIdxOverworld  = parseIntSafe(p, "bgRingIdxOverworld",  0, 0, Integer.MAX_VALUE);
            this.bgRingNether        = parseIntSafe(p, "bgRingNether",        0, 0, Integer.MAX_VALUE);
            this.bgRingIdxNether     = parseIntSafe(p, "bgRingIdxNether",     0, 0, Integer.MAX_VALUE);
            this.bgRingEnd           = parseIntSafe(p, "bgRingEnd",           0, 0, Integer.MAX_VALUE);
            this.bgRingIdxEnd        = parseIntSafe(p, "bgRingIdxEnd",        0, 0, Integer.MAX_VALUE);

            try {
                this.workerKickDelaySeconds = Integer.parseInt(
                        p.getProperty("workerKickDelaySeconds", "20").trim());
                // Clamped to 5–120, so "2" becomes 5 and "300" becomes 120.
                if (workerKickDelaySeconds < 5)   workerKickDelaySeconds = 5;
                if (workerKickDelaySeconds > 120) workerKickDelaySeconds = 120;
            } catch (NumberFormatException ignored) {}

            // This summary is logged only when an existing file was read. On first creation, the
            // early return above skips it.
            LordaTra.LOGGER.info("[LordaTraServerConfig] Loaded: anarchic={} waitMs={} pollMs={} kickEnabled={} kickDelay={}s opBypass={}",
                    anarchicGeneration, neighborWaitMaxMs, neighborPollIntervalMs,
                    workerKickEnabled, workerKickDelaySeconds, opBypassKick);
            if (anarchicGeneration) {
                LordaTra.LOGGER.warn("[LordaTraServerConfig] ⚠️ MODE ANARCHIQUE ACTIVÉ — les seams inter-workers sont attendus et non corrigés.");
            }
            if (distributionEnabled) {
                LordaTra.LOGGER.warn("[LordaTraServerConfig] Distribution AUX CLIENTS ACTIVÉE — réservé vanilla/sans mod worldgen tiers (risque d'incohérence sinon).");
            } else {
                LordaTra.LOGGER.info("[LordaTraServerConfig] Génération 100% SERVEUR (distribution désactivée) — mode SÛR pour packs modés.");
            }
        } catch (IOException e) {
            // If reading fails, every field keeps its default and the file is not rewritten.
            LordaTra.LOGGER.warn("[LordaTraServerConfig] Could not read {}: {}", CONFIG_FILE, e.getMessage());
        }
    }

    /** Persiste la configuration courante dans le fichier properties. */
    public void save() {
        try {
            // Creates the config directory if it is missing. Files.createDirectories does nothing
            // when it already exists.
            Files.createDirectories(CONFIG_FILE.getParent());
            Properties p = new Properties();
            // Every key is written on each save. Keys absent from an older file are added with
            // their current in-memory values.
            p.setProperty("anarchicGeneration",     String.valueOf(anarchicGeneration));
            p.setProperty("neighborWaitMaxMs",      String.valueOf(neighborWaitMaxMs));
            p.setProperty("neighborPollIntervalMs", String.valueOf(neighborPollIntervalMs));
            p.setProperty("workerKickEnabled",      String.valueOf(workerKickEnabled));
            p.setProperty("workerKickDelaySeconds", String.valueOf(workerKickDelaySeconds));
            p.setProperty("opBypassKick",            String.valueOf(opBypassKick));
            p.setProperty("distributionEnabled",     String.valueOf(distributionEnabled));
            p.setProperty("gravityEnabled",          String.valueOf(gravityEnabled));
            p.setProperty("lodStreamRadius",         String.valueOf(lodStreamRadius));
            p.setProperty("atlasBackfillRing",       String.valueOf(atlasBackfillRing));
            p.setProperty("atlasBackfillRingIdx",    String.valueOf(atlasBackfillRingIdx));
            p.setProperty("atlasRescan",               String.valueOf(atlasRescan));
            p.setProperty("backgroundPregenEnabled",    String.valueOf(backgroundPregenEnabled));
            p.setProperty("bgRadiusOverworld",         String.valueOf(bgRadiusOverworld));
            p.setProperty("bgRadiusNether",            String.valueOf(bgRadiusNether));
            p.setProperty("bgRadiusEnd",               String.valueOf(bgRadiusEnd));
            p.setProperty("bgRingOverworld",           String.valueOf(bgRingOverworld));
            p.setProperty("bgRingIdxOverworld",        String.valueOf(bgRingIdxOverworld));
            p.setProperty("bgRingNether",              String.valueOf(bgRingNether));
            p.setProperty("bgRingIdxNether",           String.valueOf(bgRingIdxNether));
            p.setProperty("bgRingEnd",                 String.valueOf(bgRingEnd));
            p.setProperty("bgRingIdxEnd",              String.valueOf(bgRingIdxEnd));
            // Files.newBufferedWriter truncates the existing file before writing. If a write fails
            // partway, any keys lost are read back as defaults on the next load.
            try (BufferedWriter w = Files.newBufferedWriter(CONFIG_FILE)) {
                // Properties.store writes keys in hash order, not in this order. It prefixes each
                // comment line with '#' and adds a timestamp line, so this header is never parsed
                // back as keys.
                p.store(w, "LordaTra Server Configuration\n"
                        + "================================\n"
                        + "anarchicGeneration     = false (PRO mode, coherent terrain) | true (anarchic, fast, seams in multi)\n"
                        + "neighborWaitMaxMs      = max ms to wait for neighbor heightmaps before dispatching (PRO mode only, 0-2000)\n"
                        + "neighborPollIntervalMs = polling interval in ms for neighbor cache check (PRO mode only, 10-500)\n"
                        + "workerKickEnabled      = true (kick players without LordaTra client) | false (allow non-workers)\n"
                        + "workerKickDelaySeconds = seconds to wait for first heartbeat before kicking (5-120, default 20)\n"
                        + "opBypassKick           = true (OPs level 2+ are never kicked even without the mod) | false (everyone kicked)\n");
            }
        } catch (IOException e) {
            // A failed save is only logged. The in-memory value set by the caller stays changed
            // for this run but is lost on restart.
            LordaTra.LOGGER.warn("[LordaTraServerConfig] Could not save: {}", e.getMessage());
        }
    }

    /** Parse un int depuis les props avec bornes ; valeur défaut si absent/invalide. */
    private static int parseIntSafe(Properties p, String key, int def, int min, int max) {
        try {
            // A missing key parses String.valueOf(def), which yields def.
            int v = Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
            // Clamps into [min, max]. With min 8 and max 512, "1000" gives 512 and "3" gives 8.
            return Math.max(min, Math.min(max, v));
        } catch (NumberFormatException ignored) {
            // def is returned unclamped, so callers must pass a default that already lies within
            // [min, max].
            return def;
        }
    }
}
