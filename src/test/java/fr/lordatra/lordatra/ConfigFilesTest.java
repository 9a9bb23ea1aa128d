/*
 * Checks that the server and client property files under config survive a restart. The @BeforeAll
 * step deletes both files, so the first get() has to create them with their defaults. Each test
 * then writes settings through setters or by editing the file by hand, builds a fresh instance by
 * reflection and reads the values back. Hand-edited values outside their range are expected to
 * come back clamped to a bound.
 */
package fr.lordatra.lordatra;

import static org.junit.jupiter.api.Assertions.*;

import fr.lordatra.lordatra.client.LordaTraConfig;
import fr.lordatra.lordatra.server.LordaTraServerConfig;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.io.Reader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Les deux fichiers de config relisent ce qu'ils ont écrit, bornes appliquées aux valeurs éditées à la main. */
class ConfigFilesTest {

    /**
     * The paths are relative to the working directory, so these tests read and write the run's
     * real config folder, not a temporary one.
     */
    private static final Path SERVER = Path.of("config", "lordatra-server.properties");
    private static final Path CLIENT = Path.of("config", "lordatra.properties");

    @BeforeAll
    static void cleanStart() throws Exception {
        // Without these deletes, a file left by an earlier run would satisfy the creation and
        // default assertions whatever the code does.
        Files.deleteIfExists(SERVER);
        Files.deleteIfExists(CLIENT);
    }

    /** Un nouveau démarrage : une instance neuve qui relit le fichier. */
    private static <T> T restart(Class<T> type) throws Exception {
        // Calls the no-argument constructor even if it is private, bypassing get(), so the new
        // instance loads the file the way a new start would.
        Constructor<T> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static Properties read(Path file) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) { p.load(r); }
        return p;
    }

    @Test
    void serverConfigIsCreatedThenReadsBackEdits() throws Exception {
        LordaTraServerConfig first = LordaTraServerConfig.get();
        assertTrue(Files.exists(SERVER), "fichier créé au premier démarrage");
        // A freshly created file has distribution off and a neighbor wait of 200 ms.
        assertFalse(first.isDistributionEnabled());
        assertEquals(200, first.getNeighborWaitMaxMs());

        // Un setter persiste
        first.setWorkerKickDelaySeconds(45);
        // Reads the file directly, which shows the setter wrote the value at once without any
        // restart.
        assertEquals("45", read(SERVER).getProperty("workerKickDelaySeconds"));

        // Édition à la main, relue au démarrage suivant (hors bornes → borné)
        Properties p = read(SERVER);
        p.setProperty("distributionEnabled", "true");
        // 99999 is past the upper bound, so the restart is expected to read it as 2000.
        p.setProperty("neighborWaitMaxMs", "99999");
        p.setProperty("gravityEnabled", "false");
        // store rewrites every key that was loaded, so workerKickDelaySeconds keeps the 45 written
        // above.
        try (var w = Files.newBufferedWriter(SERVER)) { p.store(w, null); }
        LordaTraServerConfig next = restart(LordaTraServerConfig.class);
        assertTrue(next.isDistributionEnabled());
        assertEquals(2000, next.getNeighborWaitMaxMs());
        assertFalse(next.isGravityEnabled());
        assertEquals(45, next.getWorkerKickDelaySeconds());
    }

    @Test
    void clientConfigKeepsSettingsAcrossRestart() throws Exception {
        LordaTraConfig cfg = LordaTraConfig.get();
        cfg.setPerfMode(LordaTraConfig.PerformanceMode.TURBO);
        cfg.setMinimapShape(LordaTraConfig.MinimapShape.RECTANGLE);
        cfg.setFogStartPercent(70);
        cfg.setAdvanced("lod_voxel", false);

        LordaTraConfig next = restart(LordaTraConfig.class);
        assertEquals(LordaTraConfig.PerformanceMode.TURBO, next.getPerfMode());
        // After reload, TURBO mode is expected to resolve to 8 threads.
        assertEquals(8, next.getEffectiveThreadCount());
        assertEquals(LordaTraConfig.MinimapShape.RECTANGLE, next.getMinimapShape());
        assertEquals(70, next.getFogStartPercent());
        assertEquals(Boolean.FALSE, next.getAdvanced("lod_voxel"));

        // Valeur éditée à la main hors bornes
        Properties p = read(CLIENT);
        // 5 is expected to be below the allowed view distance, so the reload gives VIEW_DIST_MIN.
        p.setProperty("lod_view_distance", "5");
        try (var w = Files.newBufferedWriter(CLIENT)) { p.store(w, null); }
        assertEquals(LordaTraConfig.VIEW_DIST_MIN, restart(LordaTraConfig.class).getLodViewDistance());
    }
}
