package fr.lordatra.lordatra.server;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** La soupape de pression s'ouvre sur un MSPT lissé haut et soutenu, et se referme avec hystérésis. */
class PressureMonitorTest {

    @BeforeAll
    static void distributionOn() throws Exception {
        // JVM neuve par classe de test : la config est lue au premier accès
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "lordatra-server.properties"), "distributionEnabled=true\n");
    }

    /** Un tick serveur qui a duré {@code ms} millisecondes. */
    private static void tick(double ms) throws Exception {
        // Moving lastTickNanos back by ms makes onTick measure a tick of that length without
        // sleeping.
        Field last = PressureMonitor.class.getDeclaredField("lastTickNanos");
        last.setAccessible(true);
        last.setLong(null, System.nanoTime() - (long) (ms * 1_000_000));
        PressureMonitor.onTick();
    }

    @Test
    void valveOpensOnlyWhenSustainedAndClosesWithHysteresis() throws Exception {
        assertTrue(LordaTraServerConfig.get().isDistributionEnabled());
        // This first call only starts the clock. Its measured duration means nothing.
        PressureMonitor.onTick(); // amorce le chrono
        // Une pointe isolée ne suffit pas
        tick(900);
        // A single 900 ms spike followed by a fast tick does not keep the smoothed value high for
        // long enough.
        tick(10);
        assertFalse(PressureMonitor.isPressureHigh());
        // Serveur lent : il faut SUSTAIN_TICKS ticks au-dessus du seuil
        for (int i = 0; i < PressureMonitor.SUSTAIN_TICKS / 2; i++) tick(120);
        assertFalse(PressureMonitor.isPressureHigh());
        for (int i = 0; i < PressureMonitor.SUSTAIN_TICKS; i++) tick(120);
        assertTrue(PressureMonitor.isPressureHigh());

        // Entre les deux seuils (52..60 ms) : la soupape reste ouverte
        for (int i = 0; i < 200; i++) tick(56);
        // Between the close and open thresholds, the state is kept as it is.
        assertTrue(PressureMonitor.isPressureHigh());
        // Sous MSPT_CLOSE, soutenu : fermeture
        for (int i = 0; i < 200; i++) tick(20);
        assertFalse(PressureMonitor.isPressureHigh());
    }
}
